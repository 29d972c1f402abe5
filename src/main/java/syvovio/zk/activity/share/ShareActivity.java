/*
 * Lists a phone entry and a PC search entry, with the phone entry opening SharePhoneActivity.
 * Tapping the search entry runs the application's pcAutoSearch on a background thread. Handler
 * messages 2 and then 3 bring the result back to the main thread, where the search row is swapped
 * for the PCs that were found, or an info text is shown. Once PCs are listed, tapping any row
 * after the first stores its IP in the application's currentPcIp and opens SharePCFileActivity.
 */
package syvovio.zk.activity.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.ShareAdapter;
import syvovio.zk.device.Device;
import syvovio.zk.device.PCDevice;
import syvovio.zk.device.PhoneDevice;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {
	private ListView mListView;
	private List<Device> mDeviceList;
	private ShareAdapter radapter;
	/**
	 * Cleared by the back key so that search results arriving later leave the list and text alone.
	 */
	private boolean isActive = true;
	private TextView mTextView;
	/**
	 * Set by device_display; once true, every tap on a row other than the first opens a PC instead
	 * of searching.
	 */
	private boolean isHavePC = false;
	/**
	 * Keeps a second search thread from starting while one is running; message 2 clears it.
	 */
	private boolean isSearchPC = false;
	private List<Device> mPCDeviceList;
	private String mPCIP;

	public static void launch(Activity activity) {
		Intent mIntent = new Intent(activity, ShareActivity.class);
		activity.startActivity(mIntent);
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.share_layout);
		mListView = (ListView) findViewById(R.id.listview);
		mTextView = (TextView) findViewById(R.id.info);
		((SyvovioApplication) getApplication()).mActivityList.add(this);
		mDeviceList = new ArrayList<Device>();
		PhoneDevice mPhoneDevice = new PhoneDevice();
		mPhoneDevice.setDeviceName(getResources().getString(
				R.string.share_my_phone));
		// The phone entry must stay at position 0, since the click handler opens the phone screen
		// for that position.
		mDeviceList.add(mPhoneDevice);
		PCDevice mPCDevice = new PCDevice();
		mPCDevice.setDeviceName("搜索PC");
		mPCDevice.setDeviceFlag("search");
		mDeviceList.add(mPCDevice);
		initDeviceDisplay();
	}

	private void initDeviceDisplay() {
		radapter = new ShareAdapter(this, mDeviceList);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setAdapter(radapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// 我的手机
				if (position == 0) {
					SharePhoneActivity.launch(ShareActivity.this);
				} else {
					if (isHavePC) {
						mPCIP = radapter.mList.get(position).getDeviceIP();
						((SyvovioApplication) getApplication()).currentPcIp = mPCIP;
						SharePCFileActivity.launch(ShareActivity.this);
					} else {
						if (!isHavePC
								&& radapter.mList.get(position).mDeviceFlag
										.equals("search") && isActive) {
							// Taps while a search is running only rename the row again.
							if (!isSearchPC) {
								waitforpc();
							}
							isSearchPC = true;
							radapter.mList.get(position)
									.setDeviceName("正在搜索PC...");
							radapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}

	// 查找可分享的PC设备
	private void waitforpc() {
		new Thread() {
			public void run() {
				((SyvovioApplication) getApplication()).pcAutoSearch();
				// Sent only after pcAutoSearch returns, so the list is read and changed on the
				// main thread.
				Message mMessage = pichandler.obtainMessage(2);
				pichandler.sendMessage(mMessage);
			}
		}.start();
	}

	Handler pichandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				isSearchPC = false;
				if (isActive) {
					pcautosearchlist();
				}
				break;
			case 3:
				if (isActive)
					device_display();
				break;
			}
		}
	};

	private void pcautosearchlist() {
		int pci;
		// The application's list is used as it is; an empty result renames the search row so that
		// it can be tapped again.
		mPCDeviceList = ((SyvovioApplication) getApplication()).mPCDeviceList;
		pci = mPCDeviceList.size();
		if (pci == 0) {
			if (isActive) {
				for (int i = 0; i < radapter.mList.size(); i++) {
					if (radapter.mList.get(i).getDeviceFlag() != null) {
						if (radapter.mList.get(i).getDeviceFlag().equals("search")) {
							radapter.mList.get(i).setDeviceName("重新搜索PC");
							radapter.notifyDataSetChanged();
						}
					}
				}
			}
		} else {

			mTextView.setText("");
		}
		// Message 3 always follows, so device_display runs even when nothing was found and then
		// shows the info text.
		Message mMessage = pichandler.obtainMessage(3);
		pichandler.sendMessage(mMessage);
	}

	private void device_display() {
		if (mPCDeviceList != null && mPCDeviceList.size() > 0) {
			isHavePC = true;
			for (int i = 0; i < radapter.mList.size(); i++) {
				if (radapter.mList.get(i).getDeviceFlag() != null) {
					if (radapter.mList.get(i).getDeviceFlag().equals("search")) {
						// With the list [phone, search], index 1 is removed and the loop ends.
						radapter.mList.remove(i);
						radapter.notifyDataSetChanged();
					}
				}
			}
			// Every PC found is appended after the phone entry, in the application's order.
			for (int i = 0; i < mPCDeviceList.size(); i++) {
				radapter.mList.add(mPCDeviceList.get(i));
				radapter.notifyDataSetChanged();
			}
		} else {
			isHavePC = false;
			if (isActive) {
				info();
			}
		}

	}

	/**
	 * The text is made from three string resources followed by an address string.
	 */
	private void info() {
		String downAddr = getResources().getString(R.string.share_pc_address)
				+ "http://files.example/pc/setup.exe";
		mTextView.setText(getResources().getString(
				R.string.share_cannot_scan_pc)
				+ getResources().getString(R.string.share_canot_scan_pc_info)
				+ downAddr);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key clears isActive before finishing; any other key goes to the default
		// handling.
		boolean result=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isActive = false;
			ShareActivity.this.finish();
			break;
		default:
			result=super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
