/*
 * Lists shared PC entries as rows with a name, a description and an icon chosen by the entry's
 * type string. The constructor copies the given list and builds a five-slot icon table. getView
 * recycles rows through a ViewHolder in the row tag and picks the icon slot by testing the type
 * against "folder", "video", "music" and "picture", in that order.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.api.Movie;

import java.util.ArrayList;
import java.util.List;

public class SharePCFileAdapter extends ArrayListAdapter<Movie> {
	/**
	 * Icon resource ids indexed 0 to 4 in the same order that getView tests the types; slot 4 is
	 * the fallback.
	 */
	private int[] bitmaps = null;

	public class ViewHolder {
		TextView mMovieName;
		TextView mMovieDesc;
		ImageView mMovieImg;

		public void setIcon(int imgID) {
			// The icon goes into the view's background rather than its image, which is why getIcon
			// reads the background back.
			mMovieImg.setBackgroundResource(imgID);
		}

		public Drawable getIcon() {
			return mMovieImg.getBackground();
		}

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

	public SharePCFileAdapter(Activity context, List<Movie> movieList) {

		super(context);
		mContext = context;
		mList = new ArrayList<Movie>();
		for (int i = 0; i < movieList.size(); i++) {
			mList.add(movieList.get(i));
		}
		// 按类型取图标：文件夹、视频、音乐、图片、其他
		bitmaps = new int[] { R.drawable.share_folder,
				R.drawable.share_movie_default, R.drawable.share_music_default,
				R.drawable.share_photo_default, R.drawable.movie_default };

	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.share_pc_item, null);
			holder = new ViewHolder();
			holder.mMovieName = (TextView) convertView.findViewById(R.id.title);
			holder.mMovieDesc = (TextView) convertView.findViewById(R.id.desc);
			holder.mMovieImg = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		holder.setMovieName(mList.get(position).getName());
		holder.setMovieDesc(mList.get(position).getDesc());
		// Any other type falls to slot 4, including one that differs only in case. A null type
		// throws here because equals is called on it.
		if (mList.get(position).getType().equals("folder")) {
			holder.setIcon(bitmaps[0]);
		} else if (mList.get(position).getType().equals("video")) {
			holder.setIcon(bitmaps[1]);
		} else if (mList.get(position).getType().equals("music")) {
			holder.setIcon(bitmaps[2]);
		} else if (mList.get(position).getType().equals("picture")) {
			holder.setIcon(bitmaps[3]);
		} else {
			holder.setIcon(bitmaps[4]);
		}
		return convertView;
	}
}
