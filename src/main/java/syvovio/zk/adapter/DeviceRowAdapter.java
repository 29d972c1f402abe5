/*
 * Shows devices as list rows, each with an editable name, a radio button for picking one device,
 * and a button that reveals the device's IP. The constructor copies the devices into mList.
 * getView builds or reuses a row, rebinds all of its ViewHolder listeners, and gives the radio
 * button the id position + 1000 and the IP button the id position, so the listeners can map ids
 * back to mList and find other rows' buttons. Picking a row sets the static mDevice and uncheck
 * the button picked before it. The caller's map records which IP is currently shown, so the next
 * IP click can hide it first.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.device.Device;
import syvovio.zk.util.UtilHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceRowAdapter extends ArrayListAdapter<Device> {

	/**
	 * Device of the row whose radio button was checked most recently, with its mState set to 1.
	 * The field is static, so every instance of this adapter shares it.
	 */
	public static Device mDevice;
	/**
	 * View id (position + 1000) of the last checked radio button, or -1 before any pick. The check
	 * listener uses it to find that button and uncheck it.
	 */
	private int mPosition = -1;
	private ListView mglist;
	public ViewHolder holder = null;
	/**
	 * Shared with the caller. While an IP is shown, it holds "状态值" = 1 and "ID号" = the id of that
	 * row's IP button, which is the row position.
	 */
	private Map<String, Integer> mmap;

	public DeviceRowAdapter(Activity context, List<Device> deviceList,
			ListView group, Map<String, Integer> map) {
		super(context);
		this.mContext = context;
		this.mglist = group;
		this.mmap = map;
		// The rows live in a new list, so later adds or removes on deviceList do not change what
		// this adapter shows.
		mList = new ArrayList<Device>();
		 for (int i = 0; i < deviceList.size(); i++) {
			 this.mList.add(deviceList.get(i));
		 }
	}

	/**
	 * One holder per inflated row, stored as the row's tag. getView rebinds it each time the row
	 * is reused for another position.
	 */
	public class ViewHolder {
		ImageView mDeviceIcon;
		EditText mDeviceName;
		ImageButton mIbtIP;
		public RadioButton mSelected;
		String ip = null;
		public TextView ipShow;
		/**
		 * Last watcher added by setDeviceNameListener. It is kept so setDeviceName can detach it
		 * before writing text.
		 */
		TextWatcher mWatcher;

		// 先摘下上次绑定的名称监听，复用的行设名称时不写客户端
		public void setDeviceName(CharSequence ch) {
			mDeviceName.removeTextChangedListener(mWatcher);
			mDeviceName.setText(ch);
		}

		public String getDeviceName() {
			return mDeviceName.getText().toString();
		}

		public void setIP(CharSequence ch) {
			this.ip = ch.toString();
		}

		public String getIP() {
			return ip;
		}

		// 单选按钮的 id 为位置加 1000，IP 按钮的 id 为位置本身
		public void setSelectedID(int id) {
			mSelected.setId(id + 1000);
			mIbtIP.setId(id);
		}

		public void setGroup(ListView list) {
			mglist = list;
		}

		// 返回radiobutton状态
		public boolean getChecked() {
			return mSelected.isChecked();
		}

		// 设置radiobutton状态
		public void setChecked(boolean b) {
			mSelected.setChecked(b);
		}

		public void clearFocuse() {
			mSelected.setButtonDrawable(android.R.color.transparent); // 使用透明圆圈替换原有radiobutton
		}

		// 配置名称监听
		public void setDeviceNameListener() {
			// onTextChanged passes the full current text to UtilHelper.writeToClient on every
			// change. getView detaches the old watcher, sets the text and only then attaches a new
			// one, so only the user's own edits reach the client.
			mDeviceName.addTextChangedListener(mWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					Log.i(SyvovioApplication.TAG, "成功写入客户端,配置已更改!");
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					Log.i(SyvovioApplication.TAG, s.toString());
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					UtilHelper.writeToClient(s);
					Log.i(SyvovioApplication.TAG, "成功写入客户端,配置已更改!");
				}
			});
		}

		public void setCheckedListener() {

			mSelected
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only the checked transition does anything. Unchecking, including the
							// bt.setChecked(false) below, passes through.
							if (isChecked) {
								if (mPosition != -1) {
									// Searches the whole activity for the previous button by id.
									// If that row is no longer among the inflated views, the
									// lookup yields null and nothing is unchecked.
									RadioButton bt = (RadioButton) mContext
											.findViewById(mPosition);
									if (bt != null) {
										bt.setChecked(false);
									}
								}
								mPosition = buttonView.getId();

								// Subtracting 1000 from the view id gives the row position. For
								// example, id 1003 selects mList.get(3).
								mDevice = mList.get(buttonView.getId() - 1000);
								mDevice.mState = 1;
								Log.i(SyvovioApplication.TAG, "已选择一个设备!");

							}

						}
					});
		}

		public void stateChangeListener() {

		}

		public void setIpClickListener() {
			
			mIbtIP.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	
					// 隐藏之前显示的 IP
					for (int i = 0; i < mmap.size(); i++) {
						if (mmap.get("状态值").intValue() == 1) {
							ImageButton ibt = (ImageButton) mContext
									.findViewById(mmap.get("ID号"));
							if (ibt != null) {
								RelativeLayout rel = (RelativeLayout) ibt
										.getParent();
								LinearLayout linear = (LinearLayout) rel
										.getParent();
								((TextView) linear.getChildAt(1))
										.setVisibility(View.GONE);
								mmap.clear();
							}
						}
					}

					// Records this button as the one whose IP is now visible.
					mmap.put("状态值", 1);
					mmap.put("ID号", v.getId());

					// The clicked button's id is the row position set by setSelectedID, so it
					// indexes mList directly.
					ipShow.setText("IP:"+ mList.get(v.getId()).mDeviceIP);
					ipShow.setBackgroundResource(
							R.drawable.device_connect_ip_bg);
					ipShow.setVisibility(View.VISIBLE);
				}
			});
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates and looks up the row views only for a new row. A recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {

			convertView = mContext.getLayoutInflater().inflate(
					R.layout.device_conn_row, null);

			holder = new ViewHolder();

			holder.mDeviceIcon = (ImageView) convertView
					.findViewById(R.id.iv_deviceicon);
			holder.mDeviceName = (EditText) convertView
					.findViewById(R.id.et_devicename);
			holder.mIbtIP = (ImageButton) convertView
					.findViewById(R.id.ibt_deviceIP);
			holder.mSelected = (RadioButton) convertView
					.findViewById(R.id.buttonChecked);
			holder.ipShow = (TextView) convertView.findViewById(R.id.ip_show);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mDeviceIcon = null;
		holder.setDeviceName(mList.get(position).mDeviceName);
		holder.setIpClickListener();
		holder.ip = mList.get(position).mDeviceIP;
		// Every bind resets the row: IP hidden, radio unchecked, listeners replaced, and ids moved
		// to this position, because a recycled row may have shown another device.
		holder.ipShow.setVisibility(View.GONE);
		holder.setDeviceNameListener();
		// Runs before setCheckedListener. On a reused row the previous listener is still attached,
		// but it ignores unchecking, so this clears the row without touching mDevice.
		holder.setChecked(false);
		holder.setCheckedListener();
		holder.setSelectedID(position);
		holder.setGroup(mglist);
		holder.clearFocuse();
		

		return convertView;

	}

	/**
	 * The overrides from here on only delegate to ArrayListAdapter.
	 */
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public void setList(ArrayList<Device> list) {
		super.setList(list);
	}

	@Override
	public ArrayList<Device> getList() {
		return super.getList();
	}

	@Override
	public void setList(Device[] list) {
		super.setList(list);
	}

	@Override
	public ListView getListView() {
		return super.getListView();
	}

	@Override
	public void setListView(ListView listView) {
		super.setListView(listView);
	}
}
