/*
 * Shows a list of Comment items, each row with an icon, a name and an info line. Row views are
 * reused through a ViewHolder stored in the view tag, and the constructor copies the given
 * comments into mList. Every row gets the same icon, the second of the three drawables in bitmaps.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.api.Comment;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends ArrayListAdapter<Comment> {

	private int[] bitmaps;

	public CommentAdapter(Activity context, List<Comment> commentList) {
		super(context);
		this.mContext = context;
		mList = new ArrayList<Comment>();
		for (int i = 0; i < commentList.size(); i++) {
			mList.add(commentList.get(i));
		}
		// getView only ever reads index 1 of this array.
		bitmaps = new int[] {R.drawable.connect_tv_online,
				R.drawable.share_pc_online, R.drawable.share_phone_online };
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.comment_item, null);
			holder = new ViewHolder();
			holder.mIcon = (ImageView) convertView.findViewById(R.id.image);
			holder.mName = (TextView) convertView.findViewById(R.id.title);
			holder.mInfo = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon is set as the ImageView's background, not its image source, and getIcon reads
		// it back from there.
		holder.setIcon(bitmaps[1]);
		holder.setTVName(mList.get(position).getName());
		// When info is null the text field is emptied, so a recycled row shows no earlier info.
		if (mList.get(position).getInfo() != null) {
			holder.mInfo.setText(mList.get(position).getInfo());
		} else {
			holder.mInfo.setText("");
		}
		return convertView;
	}

	/**
	 * Caches a row's three views and wraps setting the icon and name, as well as reading them
	 * back.
	 */
	public class ViewHolder {
		ImageView mIcon;
		TextView mName;
		TextView mInfo;

		public void setIcon(int id) {
			mIcon.setBackgroundResource(id);
		}

		public Drawable getIcon() {

			return mIcon.getBackground();

		}

		public void setTVName(CharSequence name) {
			mName.setText(name);
		}

		public String getTVName() {
			return mName.getText().toString();
		}

	}
}
