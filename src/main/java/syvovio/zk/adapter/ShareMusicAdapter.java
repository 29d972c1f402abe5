/*
 * Shows a list of audio entries for a ListView that the adapter keeps a reference to. Each row has
 * a title, a performer line and a thumbnail. getView reuses rows through a ViewHolder stored in
 * each row's tag and fills the text from the item at that position. It asks the application's
 * shared music thumbnail loader for the image keyed by the item's url. A bitmap returned at once
 * is shown directly; otherwise a placeholder is shown, and the loader's callback later finds the
 * image view again by searching the list for that url tag.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.Audio;
import syvovio.zk.util.AsyncMusicThumbLoader;

import java.util.ArrayList;
import java.util.List;

public class ShareMusicAdapter extends ArrayListAdapter<Audio>{
	/**
	 * Searched by the load callback to find the row still showing a given url, so it must be the
	 * list this adapter feeds.
	 */
	private ListView mListView;
	/**
	 * Cached child views of one row, kept in the row's tag so a recycled row skips findViewById.
	 */
	public class ViewHolder {
		TextView mMusicName;
		TextView mMusicDesc;
		ImageView mMusicImg;

		public void setMusicName(CharSequence ch) {
			mMusicName.setText(ch);
		}

		public String getMusicName() {
			return mMusicName.getText().toString();
		}

		public void setMusicDesc(CharSequence ch) {
			mMusicDesc.setText(ch);
		}

		public String getMusicDesc() {
			return mMusicDesc.getText().toString();
		}

	}

	/**
	 * The list is copied, so later changes to audioList do not reach the rows; a null list throws
	 * here.
	 */
	public ShareMusicAdapter(Activity context, List<Audio> audioList,ListView listView) {
		super(context);
		mContext = context;
		mListView = listView;
		mList = new ArrayList<Audio>();
		for (int i = 0; i < audioList.size(); i++) {
			mList.add(audioList.get(i));
		}
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.share_music_item, null);
			holder = new ViewHolder();
			holder.mMusicName = (TextView) convertView.findViewById(R.id.title);
			holder.mMusicDesc = (TextView) convertView.findViewById(R.id.desc);
			holder.mMusicImg = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		holder.setMusicName(mList.get(position).getName());
		// An actors value of exactly "<unknown>" is replaced by the fixed 未知 text; any other value
		// is shown as it is.
		if(!mList.get(position).getActors().equals("<unknown>"))
			holder.setMusicDesc(mList.get(position).getActors());
		else
			holder.setMusicDesc("未知");
		ImageView imageView = holder.mMusicImg;
		String poster = mList.get(position).getUrl();
		// The tag follows the row's current item. When a row is recycled for another item the tag
		// changes, so a late bitmap for the old url finds no match and is dropped. If two rows
		// share one url, findViewWithTag returns only the first it meets.
		imageView.setTag(poster);
		// Set the poster image
		Bitmap cachedImage = ((SyvovioApplication) mContext.getApplication())
				.asyncMusicThumbLoader.loadDrawable(poster,
						new AsyncMusicThumbLoader.MusicCallback() {

							@Override
							public void imageLoaded(Bitmap bitmap,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) mListView
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									if (bitmap != null) {
										imageViewByTag
												.setImageBitmap(bitmap);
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
