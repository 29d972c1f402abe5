/*
 * Shows photo thumbnails in an adapter view, one image per row or cell, each a fifth of the screen
 * height tall. The constructor copies the list and reads the screen height once. getView recycles
 * views through a ViewHolder and sets the image's background from the item's thumbnail bitmap, or
 * from a default drawable when the thumbnail is null.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import syvovio.zk.R;
import syvovio.zk.api.Image;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoAdapter extends ArrayListAdapter<Image> {
	/**
	 * Read once from the default display at construction, so a later change of screen height is
	 * not picked up. For example, 1920 gives rows 384 pixels tall.
	 */
	private int mScreenHight;

	public class ViewHolder {
		ImageView mShareImg;
	}

	public SharePhotoAdapter(Activity context, List<Image> photoList) {
		super(context);
		mContext = context;
		mList = new ArrayList<Image>();
		mList.addAll(photoList);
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
					R.layout.share_photo_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, mScreenHight / 5);
			convertView.setLayoutParams(param);
			holder = new ViewHolder();
			holder.mShareImg = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		if (mList.get(position).getThumb() != null)
			holder.mShareImg.setBackgroundDrawable(new BitmapDrawable(mList
					.get(position).getThumb()));
		else
			holder.mShareImg.setBackgroundResource(R.drawable.movie_default);
		return convertView;
	}
}
