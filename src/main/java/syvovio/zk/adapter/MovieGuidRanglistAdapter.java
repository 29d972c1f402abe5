/*
 * Shows up to five movies as a ranked list, each row pairing a fixed rank badge with the movie's
 * name and an episode line. The constructor copies the first five movies of the given list into
 * mList. getView fills new or recycled row views through a ViewHolder kept as the view's tag, and
 * takes the badge for row n from entry n of bitmaps.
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

/**
 * 电影列表适配器
 * 
 * 
 */
public class MovieGuidRanglistAdapter extends ArrayListAdapter<Movie>
{
	public static Movie         mMovie    = null;
	/**
	 * Rank badge drawables in rank order, so index 0 is the first row's badge; its five entries
	 * match the five-item cap on mList.
	 */
	private int   bitmaps[];
	public MovieGuidRanglistAdapter(final Activity context, List<Movie> mlist)
	{
		super(context);
		mContext = context;
		// The adapter builds its own list and copies items into it; a null argument leaves that
		// list empty.
		mList =  new ArrayList<Movie>();
		if(mlist!= null)
		{
			// Copies at most five items: a list of eight yields its first five, and a list of
			// three yields all three.
			for(int i = 0 ; i < 5 && i < mlist.size() ; i++)
			{
				mList.add(mlist.get(i));
			}
		}
		bitmaps    = new int[] {R.drawable.mguid_ranglist_top1, R.drawable.mguid_ranglist_top2, R.drawable.mguid_ranglist_top3, R.drawable.mguid_ranglist_top4, R.drawable.mguid_ranglist_top5};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// Inflating the row and looking up its three child views only happens for a new row; a
		// recycled row gets its holder back from the tag set below.
		if (convertView == null)
		{
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.movie_guid_ranglist_row_layout, null);
			holder = new ViewHolder();
			holder.mStaticIcon = (ImageView) convertView
					.findViewById(R.id.iv_mguid_ranglist_toprang);
			holder.mMovieName = (TextView) convertView
					.findViewById(R.id.tv_movie_name);
			holder.mMovieDesc = (TextView) convertView
					.findViewById(R.id.tv_movie_desc);

			convertView.setTag(holder);

		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setIcon(bitmaps[position]);
		holder.setMovieName(mList.get(position).getName());
		// The episode state becomes text through String.valueOf, and setMovieDesc wraps it in the
		// fixed episode wording, so a state of 12 shows as updated to episode 12.
		holder.setMovieDesc(String.valueOf(mList.get(position).getEpisodeState()));
		return convertView;
	}
	public class ViewHolder
	{
		ImageView mStaticIcon;
		TextView mMovieName;
		TextView mMovieDesc;
		
		public void setIcon(int iconResource)
		{
			mStaticIcon.setBackgroundResource(iconResource);
		}
		public Drawable getIcon()
		{
			return mStaticIcon.getBackground();
		}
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
			mMovieDesc.setText("更新至第"+ch+"集");
		}
		
		public String getMovieDesc()
		{
			return mMovieDesc.getText().toString();
		}
		
	}
}
