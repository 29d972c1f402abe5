/*
 * Lists devices by name, each row with an icon taken from a fixed table of drawable ids. The icon
 * depends only on the row's position: position 0 gets bitmaps[2] and every other row gets
 * bitmaps[1].
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.device.Device;

import java.util.ArrayList;
import java.util.List;

public class ShareAdapter extends ArrayListAdapter<Device> {

	private int[] bitmaps;

	public ShareAdapter(Activity context, List<Device> deviceList) {
		super(context);

		this.mContext = context;
		mList = new ArrayList<Device>();

		// Copies each device into the adapter's own list and logs the list size and the device
		// name on every pass.
		for (int i = 0; i < deviceList.size(); i++) {
			mList.add(deviceList.get(i));
			Log.i("size", "" + deviceList.size());
			Log.i("name", deviceList.get(i).getDeviceName());
		}
		// Drawable ids that getView indexes by position.
		bitmaps = new int[] { R.drawable.connect_tv_online,
				R.drawable.share_pc_online, R.drawable.share_phone_online };
	}

	public class ViewHolder {
		ImageView mTVIcon;
		TextView mTVName;

		/**
		 * The icon is applied as the view's background, not its image source, and getIcon reads
		 * that background back.
		 */
		public void setIcon(int resId) {
			mTVIcon.setBackgroundResource(resId);
		}

		public Drawable getIcon() {
			return mTVIcon.getBackground();
		}

		public void setTVName(CharSequence ch) {
			mTVName.setText(ch);
		}

		public String getTVName() {
			return mTVName.getText().toString();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		final ViewHolder holder;

		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.share_connect_item,
					null);
			holder = new ViewHolder();

			holder.mTVIcon = (ImageView) view.findViewById(R.id.image);
			holder.mTVName = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The icon is chosen by position alone and set on every call, so a recycled row never
		// keeps the icon it had for an earlier position.
		if(position == 0){
			holder.setIcon(bitmaps[2]);
		}else{
			holder.setIcon(bitmaps[1]);
		}
		holder.setTVName(mList.get(position).getDeviceName());
		return view;
	}

}
