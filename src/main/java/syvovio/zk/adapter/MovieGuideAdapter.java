/*
 * Lists movie group names as a guide column, drawing the item at mSelected in black and every
 * other item in white. changView only stores the new position and does not notify the adapter, so
 * the caller must refresh the list to see the new highlight.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.api.MovieGroup;

import java.util.ArrayList;
import java.util.List;

public class MovieGuideAdapter extends ArrayListAdapter<MovieGroup> {
	private int mSelected = 0;

	/**
	 * Copies the entries into the adapter's own list, so later additions to or removals from
	 * groupList do not change what is shown.
	 */
	public MovieGuideAdapter(Activity context, List<MovieGroup> groupList) {
		super(context);

		this.mContext = context;
		mList = new ArrayList<MovieGroup>();
		
		for ( int i=0; i<groupList.size(); i++ )
		{
			mList.add(groupList.get(i));
		}
	}

	public class ViewHolder {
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
		if (view != null) {
			holder = (ViewHolder) view.getTag();
		}else{
			view = mContext.getLayoutInflater().inflate(R.layout.movie_rank_guide_item, null);
			holder = new ViewHolder();
			holder.mMovieName = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		}
		
		// Both branches set a colour because a recycled view keeps whatever colour it had for its
		// previous position.
		if( position == mSelected )
		{
			holder.mMovieName.setTextColor(mContext.getResources().getColor(R.color.black));
		}
		else
		{
			holder.mMovieName.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		holder.setMovieName(mList.get(position).getName());


		return view;
	}
	public void changView( int position )
	{
		mSelected = position;
	}
}
