/*
 * A click builds a fresh DropDownPopupWindow whose rows come from MakeDataSource, sized from the
 * screen height that getDataSouce must have stored earlier. Choosing a TV row marks that TV as the
 * only selected entry (mState 1), sets the app icon flag through setType, connects on a worker
 * thread and sends a bottom-bar broadcast; choosing the last row calls reAutoSearch. The search
 * runs on a worker thread that posts messages 1 and 0 to mHandler, which shows and hides a
 * progress dialog. After the search it connects a lone result, lists several, or adds an
 * "unsearch" placeholder when none came back. All device state lives in the shared
 * SyvovioApplication object, not in this view.
 */
package syvovio.zk.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.device.Device;
import syvovio.zk.device.TVDevice;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Button that opens a drop-down of the TVs in SyvovioApplication.mTVDeviceList, with one extra
 * last row that starts a new search.
 */
public class DeviceSpinner extends Button {
	/**
	 * IP of the TV last chosen; the connect threads read this field when they run, not a local
	 * copy.
	 */
	private String mTVIP;
	private Context mContext;
	/**
	 * Screen height in pixels, 0 until getDataSouce runs; every popup height is a fraction of it.
	 */
	private int mHeight;
	/**
	 * Created when mHandler gets message 1 and dismissed when it gets message 0.
	 */
	private ProgressDialog mSearchDialog;
	/**
	 * Device count written by MakeDataSource; it does not include the extra search row.
	 */
	private int mListNum;

	public DeviceSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.mContext = getContext();

		setOnClickListener(new SpinnerButtonOnClickListener());

	}

	public DeviceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = getContext();

		setOnClickListener(new SpinnerButtonOnClickListener());
	}

	public DeviceSpinner(Context context, int resourceId) {
		super(context);

		this.mContext = getContext();

		setOnClickListener(new SpinnerButtonOnClickListener());

	}

	// 获得屏幕的高 决定弹出框的高度
	public void getDataSouce() {

		// The cast needs mContext to be an Activity, so this view must be built with an Activity
		// context.
		WindowManager windowManager = ((Activity) mContext).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		this.mHeight = display.getHeight();
	}

	// 下拉弹出框类
	public class DropDownPopupWindow extends PopupWindow {
		private View mMenuView;
		private Context mContext;
		private ListView mListView;

		// 构造函数 参数为Context上下文
		public DropDownPopupWindow(Context context) {
			super(context);

			this.mContext = context;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater.inflate(
					R.layout.control_poupuwindow_layout, null);

			// 找到layout布局中的ListView
			mListView = (ListView) this.mMenuView
					.findViewById(R.id.poupu_listview);
			mListView.setDivider(null);
			mListView.setCacheColorHint(Color.TRANSPARENT);
			// 拉绑数据源
			SpinnerDataSourceBind(mListView);

			int popuHight = 0; // popuwindow弹出框的高度
			int ListHight = 0; // ListView的高度
			// Height grows with the row count, which is devices plus the search row. With mHeight
			// 800: 1 row gives list 133 and popup 153; 3 rows give 296 and 366; 4 or more give 400
			// and 440.
			if (DeviceSpinner.this.mListNum + 1 == 1) {
				ListHight = mHeight / 6;
				popuHight = mHeight / 6 + 20;
			} else if (DeviceSpinner.this.mListNum + 1 == 2) {
				ListHight = mHeight / 4;
				popuHight = mHeight / 4 + 40;
			} else if (DeviceSpinner.this.mListNum + 1 == 3) {
				ListHight = mHeight / 3 + 30;
				popuHight = mHeight / 3 + 100;
			} else if (DeviceSpinner.this.mListNum + 1 >= 4) {
				ListHight = mHeight / 2;
				popuHight = mHeight / 2 + 40;
			}

			mListView = new ListView(context);
			mListView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, ListHight));

			SpinnerDataSourceBind(mListView);

			this.setContentView(mMenuView);

			this.setWidth(LinearLayout.LayoutParams.FILL_PARENT);

			this.setHeight(popuHight);

			this.setFocusable(true);

		}

		// ListView数据列表的绑定
		private void SpinnerDataSourceBind(ListView list) {
			// 设置简单适配器
			SimpleAdapter sadapter = new SimpleAdapter(mContext,
					MakeDataSource(), R.layout.title_device_item,
					new String[] { "ItemText" },
					new int[] { R.id.spinner_tv_name });
			// 适配器同ListView关联对应
			list.setAdapter(sadapter);

			// The count includes the search row, so the last position, size - 1, is that row. With
			// two TVs, size is 3 and position 2 starts a search.
			final int size = MakeDataSource().size();

			// ListView监听事件
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TextView mTextView = (TextView) view
							.findViewById(R.id.spinner_tv_name);

					// setText here is the outer button's method, so the chosen row text, or the
					// search label, becomes the button label.
					String content = mTextView.getText().toString();
					// 获得电视名字并且放在Button上
					setText(content);

					if (position == size - 1) {
						DeviceSpinner.this.reAutoSearch();
					} else {
						// Choosing the TV already in state 1 skips the reset and the icon update,
						// but the connect below still runs.
						if (((SyvovioApplication) mContext
								.getApplicationContext()).mTVDeviceList
								.get(position).mState != 1) {
							// Clears state 1 from every other entry so that the chosen TV becomes
							// the only one marked selected.
							for (int i = 0; i < mListNum; i++) {
								if (((SyvovioApplication) mContext
										.getApplicationContext()).mTVDeviceList
										.get(i).mState == 1) {
									((SyvovioApplication) mContext
											.getApplicationContext()).mTVDeviceList
											.get(i).mState = 0;

								}
							}

							((SyvovioApplication) mContext
									.getApplicationContext()).mTVDeviceList
									.get(position).mState = 1;

							setType(((SyvovioApplication) mContext
									.getApplicationContext()).mTVDeviceList
									.get(position).mDeviceType);

						}

						mTVIP = ((SyvovioApplication) mContext
								.getApplicationContext()).mTVDeviceList.get(
								position).getDeviceIP();

						// Placeholder entries typed "unsearch" or "unnetwork" have no real IP, so
						// they skip the connect and leave mCurrentTV unchanged.
						if (!((SyvovioApplication) mContext
								.getApplicationContext()).mTVDeviceList.get(
								position).getDeviceType().equals("unsearch")
								&& !((SyvovioApplication) mContext
										.getApplicationContext()).mTVDeviceList
										.get(position).getDeviceType().equals(
												"unnetwork")) {

							// preConnect and then socketConnect run off the UI thread, in that
							// order, using the IP stored just above.
							new Thread() {

								public void run() {
									((SyvovioApplication) mContext
											.getApplicationContext())
											.preConnect(mTVIP);
									((SyvovioApplication) mContext
											.getApplicationContext())
											.socketConnect(mTVIP);

								}
							}.start();

							((SyvovioApplication) mContext
									.getApplicationContext()).mCurrentTV = ((SyvovioApplication) mContext
									.getApplicationContext()).mTVDeviceList
									.get(position);

						}

					}

					// Sent for every row, including the search row, so the bottom bar is told to
					// change after any choice.
					Intent intent = new Intent();
					intent.setAction("com.syvovio.zk.bottombar.change");
					intent.putExtra("chang", true);

					mContext.sendBroadcast(intent);
					Log.i("xxxxx", "xxxxxx");

					DropDownPopupWindow.this.dismiss();
				}
			});

		}

		// Spinner 的数据源生成
		private ArrayList<HashMap<String, Object>> MakeDataSource() {

			ArrayList<HashMap<String, Object>> mDataSource = new ArrayList<HashMap<String, Object>>();

			// This call also refreshes mListNum, so the popup height and the click handling follow
			// the device list as it is now.
			mListNum = ((SyvovioApplication) mContext.getApplicationContext()).mTVDeviceList
					.size();

			for (int i = 0; i < mListNum; i++) {

				HashMap<String, Object> map = new HashMap<String, Object>();

				int mIPIndex = ((SyvovioApplication) mContext
						.getApplicationContext()).mTVDeviceList.get(i)
						.getDeviceIP().lastIndexOf(".");

				String mIpPart = ((SyvovioApplication) mContext
						.getApplicationContext()).mTVDeviceList.get(i)
						.getDeviceIP().substring(mIPIndex + 1);

				map.put(
						"ItemText",
						((SyvovioApplication) mContext
								.getApplicationContext()).mTVDeviceList.get(i)
								.getDeviceName()
								+ "[" + mIpPart + "]");

				mDataSource.add(map);
			}

			// The search row is always appended last, which the click handler relies on.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", getResources().getString(
					R.string.connect_research));

			mDataSource.add(map);

			return mDataSource;
		}

	}

	// Button的事件监听类 点击后弹出下拉弹出框
	public class SpinnerButtonOnClickListener implements OnClickListener {

		public void onClick(View v) {

			// A new popup is built on each click, so its list reflects the devices known at that
			// moment.
			DropDownPopupWindow mSpinnerDropDrown = new DropDownPopupWindow(
					mContext);
			if (!mSpinnerDropDrown.isShowing()) {
				// 设置弹出显示动画
				mSpinnerDropDrown.setAnimationStyle(R.style.Animation_dropdown);
				mSpinnerDropDrown.showAtLocation(DeviceSpinner.this
						.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			}

		}
	}

	/**
	 * Created on the thread that builds the view, so messages posted from the search thread are
	 * handled there. Message 1 always comes before 0 because both are sent in order from one
	 * thread, so mSearchDialog exists when 0 dismisses it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				((SyvovioApplication) mContext.getApplicationContext()).isSearch = true;
				mSearchDialog = ProgressDialog.show(mContext, getResources()
						.getString(R.string.connect_research), getResources()
						.getString(R.string.connect_search_info));
				mSearchDialog.setIcon(R.drawable.logo);
				mSearchDialog.setCancelable(false);
				break;
			case 0:
				((SyvovioApplication) mContext.getApplicationContext()).isSearch = false;
				mSearchDialog.dismiss();

				if ((((SyvovioApplication) mContext.getApplicationContext()).mTVDeviceList != null)
						&& (((SyvovioApplication) mContext
								.getApplicationContext()).mTVDeviceList.size() != 0)) {

					// When exactly one TV is found, it is connected to directly without showing
					// the list.
					if (((SyvovioApplication) mContext
							.getApplicationContext()).mTVDeviceList.size() == 1) {

						DeviceSpinner.this.oneSearch();

					} else {
						DeviceSpinner.this.setText(getResources().getString(
								R.string.connect_unconnect_tv));

						DropDownPopupWindow mSpinnerDropDrown = new DropDownPopupWindow(
								mContext);

						if (!mSpinnerDropDrown.isShowing()) {
							// 设置弹出显示动画
							mSpinnerDropDrown
									.setAnimationStyle(R.style.Animation_dropdown);
							mSpinnerDropDrown.showAtLocation(DeviceSpinner.this
									.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

						}
					}

				} else {

					// When no TV is found, a placeholder entry is added, and the popup then shows
					// it with the search row.
					DeviceSpinner.this.unSreach();

					DropDownPopupWindow mSpinnerDropDrown = new DropDownPopupWindow(
							mContext);

					if (!mSpinnerDropDrown.isShowing()) {
						// 设置弹出显示动画
						mSpinnerDropDrown
								.setAnimationStyle(R.style.Animation_dropdown);
						mSpinnerDropDrown.showAtLocation(DeviceSpinner.this
								.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

					}

				}

				break;

			default:
				break;

			}
		}

	};

	/**
	 * Maps a device type to the application's icon flag: null and the LCD, PDP, LED and Syvovio
	 * types give 0, CH_SMART 1, CH_SETBOX 2, CH_ANDROID 3, CH_ANDROID4.0 and any unknown type 4,
	 * CH_UMAX 5.
	 */
	private void setType(String type) {

		int IconFlag = 0; // myAppIconFlag为0默认为logo图标 1， 2，3，4，5分别为不同的图标

		if (type != null) {

			if (type.equals("CH_LCD") || type.equals("CH_PDP")
					|| type.equals("Syvovio") || type.equals("CH_LED")) {
				IconFlag = 0;
			} else if (type.equals("CH_SMART")) {
				IconFlag = 1;
			} else if (type.equals("CH_SETBOX")) {
				IconFlag = 2;
			} else if (type.equals("CH_ANDROID")) {
				IconFlag = 3;
			} else if (type.equals("CH_ANDROID4.0")) {
				IconFlag = 4;
			} else if (type.equals("CH_UMAX")) {
				IconFlag = 5;
			} else {
				IconFlag = 4;
			}

		}

		((SyvovioApplication) mContext.getApplicationContext()).myAppIconFlag = IconFlag;

	}

	/**
	 * Resets the icon flag to the default before searching. The worker sends 1, runs autoSearch,
	 * then sends 0; when NetworkTest fails, nothing is sent and only a toast appears.
	 */
	private void reAutoSearch() {
		// 点击重新搜索时调用的搜索方法

		((SyvovioApplication) mContext.getApplicationContext()).myAppIconFlag = 0;

		new Thread() {

			public void run() {

				if (NetworkTest()) {
					Message message = mHandler.obtainMessage(1);
					mHandler.sendMessage(message);

					((SyvovioApplication) mContext.getApplicationContext())
							.autoSearch();

					message = mHandler.obtainMessage(0);
					mHandler.sendMessage(message);
				}

			}

		}.start();

	}

	private void unSreach() {

		Device tvdevice = new TVDevice();

		tvdevice.mDeviceName = getResources().getString(
				R.string.connect_unsearch_name);

		tvdevice.mDeviceType = "unsearch";

		tvdevice.mDeviceIP = "0.0.0.0";

		tvdevice.mState = 1;

		((SyvovioApplication) mContext.getApplicationContext()).mTVDeviceList
				.add(tvdevice);

		setText(tvdevice.mDeviceName);

	}

	/**
	 * The label is set on the calling thread. The worker then connects to entry 0, marks it
	 * selected, sets the icon flag and makes it the current TV.
	 */
	private void oneSearch() {
		setText(((SyvovioApplication) mContext.getApplicationContext()).mTVDeviceList
				.get(0).getDeviceName());

		new Thread() {

			public void run() {
				mTVIP = ((SyvovioApplication) mContext
						.getApplicationContext()).mTVDeviceList.get(0)
						.getDeviceIP();
				((SyvovioApplication) mContext.getApplicationContext())
						.preConnect(mTVIP);
				((SyvovioApplication) mContext.getApplicationContext())
						.socketConnect(mTVIP);

				((SyvovioApplication) mContext.getApplicationContext()).mTVDeviceList
						.get(0).mState = 1;

				setType(((SyvovioApplication) mContext.getApplicationContext()).mTVDeviceList
						.get(0).mDeviceType);

				((SyvovioApplication) mContext.getApplicationContext()).mCurrentTV = ((SyvovioApplication) mContext
						.getApplicationContext()).mTVDeviceList.get(0);

			}

		}.start();

	}

	/**
	 * Runs on a worker thread, so the toast is posted to the main looper.
	 */
	private boolean NetworkTest() {
		boolean isOnline = true;

		ConnectivityManager cManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// No active network, or one that is not available, counts as offline.
		if (info == null || !info.isAvailable()) {
			isOnline = false;

			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(
							mContext,
							getResources().getString(R.string.unnetwork_info),
							Toast.LENGTH_SHORT).show();
				}
			});

		}

		return isOnline;
	}

}
