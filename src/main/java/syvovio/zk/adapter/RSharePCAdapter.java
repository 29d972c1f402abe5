/*
 * Shows shared entries, held as Movie objects, by name and description in rows of the classify row
 * layout. The constructor copies the given items one by one into a new list. getView fills each
 * row through a ViewHolder stored as the row view's tag, reading the name and description at that
 * position.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.api.Movie;

import java.util.ArrayList;
import java.util.List;

/**
 * 电影列表适配器
 * 
 * 
 */
public class RSharePCAdapter extends ArrayListAdapter<Movie>
{
	public static Movie         mMovie    = null;
	public RSharePCAdapter(final Activity context, List<Movie> mlist)
	{
		super(context);
		mContext = context;
		mList =  new ArrayList<Movie>();
		// Copies every element in order; mlist must not be null, and an empty list leaves the
		// adapter with no items.
		for(int i = 0; i < mlist.size(); i++)
		{
			mList.add(mlist.get(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// A new row is inflated and its two text views are looked up once; on recycled rows the
		// holder comes back from the tag instead.
		if (convertView == null)
		{
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.movie_guid_classify_row_layout, null);
			holder = new ViewHolder();
			holder.mMovieName = (TextView) convertView
					.findViewById(R.id.tv_classify_movie_name);
			holder.mMovieDesc = (TextView) convertView
					.findViewById(R.id.tv_classify_movie_desc);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.setMovieName(mList.get(position).getName());
		holder.setMovieDesc(mList.get(position).getDesc());
		return convertView;
	}
	public class ViewHolder
	{
		TextView mMovieName;
		TextView mMovieDesc;
		
		public void setMovieName(CharSequence ch)
		{
			mMovieName.setText(ch);
		}
		public String getMovieName()
		{
			return mMovieName.getText().toString();
		}
		
		public void setMovieDesc(CharSequence ch)
		{
			mMovieDesc.setText(ch);
		}
		
		public String getMovieDesc()
		{
			return mMovieDesc.getText().toString();
		}
		
	}
}
