/*
 * Shows movies as playlist rows, each with the movie's name and description. The constructor
 * copies the movies into a new mList. getView inflates a row once, keeps its two TextViews in a
 * ViewHolder stored as the row's tag, and writes the name and description on every bind.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.api.Movie;

import java.util.ArrayList;
import java.util.List;

public class MovieGuidPlayListAdapter extends ArrayListAdapter<Movie> {

	public static Movie mMovie;

	/**
	 * Holds the row's two TextViews so a reused row skips findViewById.
	 */
	public class ViewHolder {
		TextView mMovieName;
		TextView mMovieDesc;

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

	public MovieGuidPlayListAdapter(Activity context, List<Movie> movieList) {
		super(context);
		this.mContext = context;
		this.mList = new ArrayList<Movie>();
		// Logged before addAll on a fresh list, so the value logged is always 0.
		Log.i("size",mList.size()+"");
		mList.addAll(movieList);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// A null convertView means a new row. Otherwise the holder is read back from the row's tag
		// and only the texts change.
		if (convertView == null) {

			convertView = mContext.getLayoutInflater().inflate(
					R.layout.movie_guid_playlist_row_layout, null);

			holder = new ViewHolder();

			holder.mMovieName = (TextView) convertView
					.findViewById(R.id.tv_playlist_name);
			holder.mMovieDesc = (TextView) convertView
					.findViewById(R.id.tv_playlist_desc);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.setMovieName(mList.get(position).getName());
		holder.setMovieDesc(mList.get(position).getDesc());

		return convertView;
	}

}
