/*
 * Shows the first three movies of a recommendation list as poster cells, each filled from the
 * application's shared AsyncImageLoader. The default poster shows until the image arrives. On
 * screens taller than 1280 px each poster's height is pinned to minGridHigh, which the constructor
 * computes once from the screen height. Late images are matched to their cell by URL tag inside
 * mGridView.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.Movie;
import syvovio.zk.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MovieRecommendAdapter extends ArrayListAdapter<Movie> {
	
	private GridView mGridView;
	private int mScreenHight;
	/**
	 * Poster height in pixels used only on screens taller than 1280 px.
	 */
	private int minGridHigh;

	public MovieRecommendAdapter(Activity context, List<Movie> movieList, GridView gridView) {
		super(context);
		
		mContext = context;
		mGridView = gridView;
		mList = new ArrayList<Movie>();
		if ((movieList != null) && (movieList.size() != 0)) {
			// At most three movies are kept; a null or empty list gives an empty adapter.
			for (int i = 0; i < 3 && i < movieList.size(); i++) {
				mList.add(movieList.get(i));
			}
		}
		WindowManager windowManager = mContext.getWindowManager();   
		Display display = windowManager.getDefaultDisplay();   
		mScreenHight= display.getHeight();
		// Integer arithmetic: a 1920 px screen gives 1920/1280 = 1, so 1*90*3 = 270 dp, which is
		// 810 px at density 3.0; a 2560 px screen gives 540 dp.
		minGridHigh = dip2px(mContext, mScreenHight/1280*90*3);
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
			view = mContext.getLayoutInflater().inflate(R.layout.movie_recommend_item, null);
			
			holder = new ViewHolder();
			holder.mMovieImg = (ImageView) view.findViewById(R.id.image);
			// fix the poster height on tall screens
			if(mScreenHight > 1280){
				holder.mMovieImg.setMaxHeight(minGridHigh);
				holder.mMovieImg.setMinimumHeight(minGridHigh);
			}
			
			holder.mMovieName = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		String imageUrl = mList.get(position).getImgurl();
        // The URL tag lets the callback find only a view still bound to this image after
        // recycling.
        holder.mMovieImg.setTag(imageUrl);
        AsyncImageLoader asyncImageLoader = ((SyvovioApplication) mContext.getApplication()).asyncImageLoader;
        Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                ImageView imageViewByTag = (ImageView) mGridView.findViewWithTag(imageUrl);
                if (imageViewByTag != null) {
                    // The drawable is applied as delivered, so a null drawable clears the default
                    // poster.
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
            // Divides by density and adds 0.5 before truncating to round; e.g. 300 px at density
            // 2.0 gives 150.
            final float scale = mContext.getResources().getDisplayMetrics().density;  
            return (int) (pxValue / scale + 0.5f);  
    }

	/**
	 * Takes a double so the constructor's product is passed through unchanged; e.g. 270 dp at
	 * density 2.0 gives 540 px after rounding.
	 */
	public int dip2px(Activity context,double dpValue){      
        final float scale= context.getResources().getDisplayMetrics().density;        
        return (int) (dpValue*scale+0.5);    
	}

}
