/*
 * Shows up to the first 12 movies of a ranking as fixed-height poster cells, each one fifth of the
 * screen height. Each cell asks the application's shared AsyncImageLoader for its poster and shows
 * the default poster until the image arrives. The image callback finds its target by URL tag
 * inside mGridView, so the grid passed in must be the one this adapter fills for late images to
 * appear.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.Movie;
import syvovio.zk.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MovieRankAdapter extends ArrayListAdapter<Movie> {
	
	private GridView mGridView;
	private int mScreenHight;

	public MovieRankAdapter(Activity context, List<Movie> movieList, GridView gridView) {
		super(context);
		
		mContext = context;
		mGridView = gridView;
		mList = new ArrayList<Movie>();
		// Copies at most 12 entries: a 20-item list gives 12 cells and a 5-item list gives 5; a
		// null or empty list gives an empty adapter.
		if ((movieList != null) && (movieList.size() != 0)) {
			for (int i = 0; i < 12 && i < movieList.size(); i++) {
				mList.add(movieList.get(i));
			}
		}
		//电影列表高度		
		WindowManager windowManager = mContext.getWindowManager();   
		Display display = windowManager.getDefaultDisplay();   
		// Pixel height of the default display, read once here and reused for every cell.
		mScreenHight= display.getHeight();  
	}

	public class ViewHolder {
		ImageView mMovieImg;
		TextView mMovieName;

		public void setMovieName(CharSequence ch) {
			mMovieName.setText(ch);
		}

		public String getMovieName() {
			return mMovieName.getText().toString();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		final ViewHolder holder;
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.movie_rank_content_item, null);
			//电影列表高度		
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, mScreenHight/5);   
			view.setLayoutParams(param);
			holder = new ViewHolder();
			holder.mMovieImg = (ImageView) view.findViewById(R.id.image);
			holder.mMovieName = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		String imageUrl = mList.get(position).getImgurl();
		
        // Tagging with the URL lets the callback skip views that were recycled for another movie
        // before the image arrived.
        holder.mMovieImg.setTag(imageUrl);
        AsyncImageLoader asyncImageLoader = ((SyvovioApplication) mContext.getApplication()).asyncImageLoader;
        Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                ImageView imageViewByTag = (ImageView) mGridView.findViewWithTag(imageUrl);
                if (imageViewByTag != null) {
                    // The drawable is set as delivered, so a null drawable leaves the ImageView
                    // without an image instead of the default poster.
                    imageViewByTag.setImageDrawable(imageDrawable);
                }
               
            }
        });
        if (cachedImage == null) {
            holder.mMovieImg.setImageResource(R.drawable.movie_default);
        }
        else{
        	holder.mMovieImg.setImageDrawable(cachedImage);
        }
		
		holder.setMovieName(mList.get(position).getName());


		return view;
	}
	//px转换成dip
			private int px2dip( Activity mContext, float pxValue )
		    {
		            // Divides pixels by density and adds 0.5 before truncating to round to the
		            // nearest value; e.g. 300 px at density 2.0 gives 150.
		            final float scale = mContext.getResources().getDisplayMetrics().density;  
		            return (int) (pxValue / scale + 0.5f);  
		    }

			/**
			 * Multiplies by density and rounds the same way, e.g. 48 dp at density 1.5 gives 72;
			 * the density is also logged under the tag "scale".
			 */
			public int dip2px(Activity context,float dpValue){      
		        final float scale= context.getResources().getDisplayMetrics().density;      
		        Log.i("scale", scale+"");
		        return (int) (dpValue*scale+0.5f);    
		}
		
}
