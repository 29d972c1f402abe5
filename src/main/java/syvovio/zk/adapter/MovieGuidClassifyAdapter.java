/*
 * Shows movie groups as rows, each with the group's name and description. The constructor copies
 * the groups into a new mList. getView inflates a row once, keeps its two TextViews in a
 * ViewHolder stored as the row's tag, and writes the group's name and description on every bind.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.api.Movie;
import syvovio.zk.api.MovieGroup;

import java.util.ArrayList;
import java.util.List;

public class MovieGuidClassifyAdapter extends ArrayListAdapter<MovieGroup> {

	private int[] bitmaps;
	public static Movie mMovie;

	/**
	 * Holds the row's two TextViews so a reused row skips findViewById.
	 */
	public class ViewHolder {
		TextView mGroupName;
		TextView mGroupDesc;

		public void setMovieName(CharSequence ch) {
			mGroupName.setText(ch);
		}

		public String getMovieName() {
			return mGroupName.getText().toString();
		}

		public void setGroupDesc(CharSequence ch) {
			mGroupDesc.setText(ch);
		}

		public String getGroupDesc() {
			return mGroupDesc.getText().toString();
		}
	}

	public MovieGuidClassifyAdapter(Activity context,
			List<MovieGroup> groupList) {
		super(context);
		this.mContext = context;
		// A new list holds the groups, so later changes to groupList's membership do not reach the
		// rows.
		this.mList = new ArrayList<MovieGroup>();
		mList.addAll(groupList);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A null convertView means a new row. Otherwise the holder is read back from the row's
		// tag.
		if (convertView == null) {

			convertView = mContext.getLayoutInflater().inflate(
					R.layout.movie_guid_classify_row_layout, null);

			holder = new ViewHolder();

			holder.mGroupName = (TextView) convertView
					.findViewById(R.id.tv_classify_movie_name);
			holder.mGroupDesc = (TextView) convertView
					.findViewById(R.id.tv_classify_movie_desc);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.setMovieName(mList.get(position).getName());
		// Concatenating with "" turns a null description into the text "null" and any other value
		// into its string form.
		holder.setGroupDesc(mList.get(position).getDesc() + "");

		return convertView;
	}

}
