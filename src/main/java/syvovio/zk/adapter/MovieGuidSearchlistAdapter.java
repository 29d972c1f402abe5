/*
 * Lists movies by name and description in rows of the classify row layout. The constructor copies
 * every movie from the given list into the adapter's own list. getView reuses recycled rows
 * through a ViewHolder kept as the view's tag, and sets its two text views from the movie at the
 * row's position.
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
public class MovieGuidSearchlistAdapter extends ArrayListAdapter<Movie>
{
	public static Movie         mMovie    = null;
	
	public MovieGuidSearchlistAdapter(final Activity context, List<Movie> mlist)
	{
		super(context);
		mContext = context;
		mList =  new ArrayList<Movie>();
		// Copies all items at once, so mlist must not be null; an empty list gives an adapter with
		// no items.
		mList.addAll(mlist);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// Child lookups run once per inflated row; recycled rows reuse the holder from their tag,
		// which saves findViewById calls on every scroll.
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
