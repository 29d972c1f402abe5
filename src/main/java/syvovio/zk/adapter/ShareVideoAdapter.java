/*
 * Shows shared videos in a GridView as cells one fifth of the screen height tall, each with a
 * name, a description and a poster. getView reuses cells through a ViewHolder kept in the cell's
 * tag. It then asks the application's shared video thumbnail loader for the poster keyed by the
 * item's url. A bitmap returned at once is shown directly; otherwise a placeholder is shown, and
 * the loader's callback later looks the image view up in mGridView by the url tag.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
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
import syvovio.zk.util.AsyncVideoThumbLoader;

import java.util.ArrayList;
import java.util.List;

public class ShareVideoAdapter extends ArrayListAdapter<Movie> {
	/**
	 * Must be the grid this adapter feeds, since the load callback searches it for the image view
	 * tagged with a url.
	 */
	private GridView mGridView;
	/**
	 * Taken from the default display in the constructor. Each new cell gets height mScreenHight /
	 * 5; for example, 1280 gives 256.
	 */
	private int mScreenHight;

	public class ViewHolder {
		TextView mMovieName;
		TextView mMovieDesc;
		ImageView mMovieImg;

		public void setMovieName(CharSequence ch) {
			mMovieName.setText(ch);
		}

		public String getMovieName() {
			return mMovieName.getText().toString();
		}

		public void setMovieDesc(CharSequence ch) {
			mMovieDesc.setText(ch);
		}

		public String getMovieDesc() {
			return mMovieDesc.getText().toString();
		}
	}

	public ShareVideoAdapter(Activity context, List<Movie> movieList,
			GridView gridView) {
		super(context);
		mContext = context;
		mList = new ArrayList<Movie>();
		mGridView = gridView;
		for (int i = 0; i < movieList.size(); i++) {
			mList.add(movieList.get(i));
		}

		// 获得屏幕高度
		WindowManager windowManager = mContext.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		mScreenHight = display.getHeight();

	}

	@Override
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.share_video_item, null);

			// Set only on newly inflated cells; recycled cells keep the height they were first
			// given.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, mScreenHight / 5);
			convertView.setLayoutParams(param);

			holder = new ViewHolder();
			holder.mMovieName = (TextView) convertView.findViewById(R.id.title);
			holder.mMovieDesc = (TextView) convertView.findViewById(R.id.desc);

			holder.mMovieImg = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.setMovieName(mList.get(position).getName());
		holder.setMovieDesc(mList.get(position).getDesc());

		ImageView imageView = holder.mMovieImg;
		String poster = mList.get(position).getUrl();
		// The tag follows the cell's current item. A late callback for a url the cell no longer
		// shows therefore finds no match and changes nothing.
		imageView.setTag(poster);
		// Set the poster image
		Bitmap cachedImage = ((SyvovioApplication) mContext.getApplication())
				.asyncVideoThumbLoader.loadDrawable(poster, new AsyncVideoThumbLoader.ThumbCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) mGridView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							if (bitmap != null) {
								imageViewByTag.setImageBitmap(bitmap);
							} else {
								imageViewByTag
										.setImageResource(R.drawable.movie_default);
							}
						}

					}

				});
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.movie_default);
		} else {
			imageView.setImageBitmap(cachedImage);
		}

		return convertView;
	}

}
