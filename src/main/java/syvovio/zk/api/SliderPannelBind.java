/*
 * Drives a side-panel ListView of eight fixed menu rows, each with an icon and a label, and sends
 * a tap on either a row or its icon to the matching screen or action. The constructor builds the
 * row maps, installs the row click listener and stores the activity in a static field. The static
 * CheckResult later uses that field as the context for its update dialogs, so an instance must be
 * constructed before CheckResult runs. getView fills each row through a ViewHolder whose icon
 * carries its own listener with the same branches as the row listener.
 */
package syvovio.zk.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.activity.ControlActivity;
import syvovio.zk.activity.GameActivity;
import syvovio.zk.activity.HomeActivity;
import syvovio.zk.activity.ManualActivity;
import syvovio.zk.activity.MovieGuidActivity;
import syvovio.zk.activity.ResourceShareActivity;
import syvovio.zk.adapter.ArrayListAdapter;
import syvovio.zk.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows are HashMaps keyed "ItemImage" (a drawable resource id as Integer) and "ItemText" (a label
 * string), and getView casts the values to those types.
 */
public class SliderPannelBind extends ArrayListAdapter<HashMap<String, Object>> {
	/**
	 * Static, so every instance shares it and each new construction replaces it; both click
	 * listeners and CheckResult use whichever activity was stored last.
	 */
	private static Activity mActivity;
	/**
	 * Overwritten on every getView call, so it refers to the holder of the last row bound, not to
	 * any particular row.
	 */
	public ViewHolder holder = null;
	private ListView mListView;

	private Device mDevice;
	private List<Device> mListDevice;

	/**
	 * Assigned a fresh spinner-style ProgressDialog each time the update button is tapped, just
	 * before HomeActivity.downFile is called.
	 */
	public static ProgressDialog pBar;

	public SliderPannelBind(Activity activity, ListView list, Device device, List<Device> listdevice) {
		super(activity);
		mActivity = activity;
		mListView = list;
		mDevice = device;
		mListDevice = listdevice;

		mList = new ArrayList<HashMap<String, Object>>();
		// makeDataSource reads strings through mActivity, so it must run after mActivity is
		// assigned above.
		mList = makeDataSource();
		// This listener and ViewHolder.setListener branch on the same positions 0 to 7, which
		// follow the row order in makeDataSource, so a change to one should be matched in the
		// other.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {

					// Position 0 opens the control screen only when the application's isConnected
					// flag is set; otherwise it shows a toast and stays on the current screen.
					if (((SyvovioApplication) mActivity.getApplication()).isConnected) {
						ControlActivity.launch(mActivity, mDevice, mListDevice);
						ControlActivity.iv_remote.setChecked(true);
						// getLocalClassName drops the package prefix, so HomeActivity stays on the
						// back stack while any other screen is finished after launching.
						if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
							mActivity.finish();
						}
					} else {
						Toast.makeText(mActivity, "请先连接电视", Toast.LENGTH_SHORT).show();
					}
				}
				if (position == 1) {
					MovieGuidActivity.launch(mActivity, mDevice, mListDevice);
					if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
						mActivity.finish();
					}
				}
				if (position == 2) {
					GameActivity.launch(mActivity, mDevice, mListDevice);
					if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
						mActivity.finish();
					}
				}
				if (position == 3) {
					ResourceShareActivity.launch(mActivity, mDevice, mListDevice);
					if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
						mActivity.finish();
					}

				}
				// Rows 4 and 5 only show a placeholder toast.
				if (position == 4) {
					Toast.makeText(mActivity, "敬请期待。。。", Toast.LENGTH_SHORT).show();
				}
				if (position == 5) {
					Toast.makeText(mActivity, "敬请期待。。。", Toast.LENGTH_SHORT).show();
				}
				if (position == 6) {
					// Clears HomeActivity's static isAutoCheck flag before starting its check
					// thread, so the check runs with the flag false.
					HomeActivity.isAutoCheck = false;
					HomeActivity.CheckThread();
				}
				if (position == 7) {
					Intent intent = new Intent();
					intent.setClass(mActivity, ManualActivity.class);
					mActivity.startActivity(intent);
					if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
						mActivity.finish();
					}

				}
			}
		});
	}

	/**
	 * A recycled row's holder comes back from its tag, and a new row is inflated and tagged;
	 * either way every field is reset for this position, so recycled rows never keep stale
	 * content.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated with a null parent, so layout params from the ListView are not applied to
			// the row's root view.
			convertView = mActivity.getLayoutInflater().inflate(R.layout.sliderpannel_item_layout, null);
			holder = new ViewHolder();
			holder.itemImage = (ImageView) convertView.findViewById(R.id.ibt_slider);
			holder.itemText = (TextView) convertView.findViewById(R.id.tv_slider);
			convertView.setTag(holder);
		}

		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The "ItemImage" value must be an Integer resource id; a missing key would throw when
		// unboxed.
		holder.setImage((Integer) mList.get(position).get("ItemImage"));
		// The row position is stored as the icon's view id, which is how the icon's click listener
		// tells which row was tapped.
		holder.setPosition(position);
		// A new listener is attached on every bind, replacing the one left from the row's previous
		// position.
		holder.setListener();
		holder.setText((CharSequence) mList.get(position).get("ItemText"));

		return convertView;
	}

	/**
	 * Builds the rows in display order; each map's index is the position the click listeners test,
	 * so inserting or reordering a row shifts every branch.
	 */
	private ArrayList<HashMap<String, Object>> makeDataSource() {
		ArrayList<HashMap<String, Object>> mDataSource = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.slider_icon_control_selector);
		map.put("ItemText", mActivity.getString(R.string.slider_control));
		mDataSource.add(map);

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("ItemImage", R.drawable.slider_icon_mguid_selector);
		map1.put("ItemText", mActivity.getString(R.string.slider_mguid));
		mDataSource.add(map1);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("ItemImage", R.drawable.slider_icon_game_selector);
		map2.put("ItemText", mActivity.getString(R.string.slider_game));
		mDataSource.add(map2);

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("ItemImage", R.drawable.slider_icon_rshare_layer);
		map3.put("ItemText", mActivity.getString(R.string.slider_resource));
		mDataSource.add(map3);

		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("ItemImage", R.drawable.slider_icon_app_selector);
		map4.put("ItemText", mActivity.getString(R.string.slider_app));
		mDataSource.add(map4);

		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("ItemImage", R.drawable.slider_icon_addapp_selector);
		map5.put("ItemText", mActivity.getString(R.string.slider_addapp));
		mDataSource.add(map5);

		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("ItemImage", R.drawable.slider_icon_check_selector);
		map6.put("ItemText", mActivity.getString(R.string.slider_check));
		mDataSource.add(map6);

		HashMap<String, Object> map7 = new HashMap<String, Object>();
		map7.put("ItemImage", R.drawable.slider_icon_help_selector);
		map7.put("ItemText", mActivity.getString(R.string.slider_help));
		mDataSource.add(map7);

		return mDataSource;
	}

	/**
	 * Non-static inner class, so its listener can reach the adapter's mDevice and mListDevice.
	 */
	public class ViewHolder {
		ImageView itemImage;
		TextView itemText;

		public void setImage(int resID) {
			itemImage.setBackgroundResource(resID);
		}

		public void setPosition(int position) {
			// Overwrites the id inflated from R.id.ibt_slider, so findViewById(R.id.ibt_slider) on
			// this row no longer finds the view; the holder keeps its own reference instead.
			itemImage.setId(position);
		}

		public void setListener() {
			itemImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads back the position stored by setPosition; values 0 to 7 select the same
					// actions as the row listener.
					int position = v.getId();
					if (position == 0) {

						if (((SyvovioApplication) mActivity.getApplication()).isConnected) {
							ControlActivity.launch(mActivity, mDevice, mListDevice);
							ControlActivity.iv_remote.setChecked(true);
							if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
								mActivity.finish();
							}
						} else {
							Toast.makeText(mActivity, "请先连接电视", Toast.LENGTH_SHORT).show();
						}
					}
					if (position == 1) {
						MovieGuidActivity.launch(mActivity, mDevice, mListDevice);
						if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
							mActivity.finish();
						}
					}
					if (position == 2) {
						GameActivity.launch(mActivity, mDevice, mListDevice);
						if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
							mActivity.finish();
						}
					}
					if (position == 3) {
						ResourceShareActivity.launch(mActivity, mDevice, mListDevice);
						if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
							mActivity.finish();
						}

					}
					if (position == 4) {
						Toast.makeText(mActivity, "敬请期待。。。", Toast.LENGTH_SHORT).show();
					}
					if (position == 5) {
						Toast.makeText(mActivity, "敬请期待。。。", Toast.LENGTH_SHORT).show();
					}
					if (position == 6) {
						HomeActivity.isAutoCheck = false;
						HomeActivity.CheckThread();
					}
					if (position == 7) {
						Intent intent = new Intent();
						intent.setClass(mActivity, ManualActivity.class);
						mActivity.startActivity(intent);
						if (!mActivity.getLocalClassName().equalsIgnoreCase("activity.HomeActivity")) {
							mActivity.finish();
						}

					}
				}
			});
		}

		public void setText(CharSequence text) {
			itemText.setText(text);
		}
	}

	/**
	 * These overrides only delegate to ArrayListAdapter and add no behaviour.
	 */
	public int getCount() {
		return super.getCount();
	}

	public Object getItem(int position) {
		return super.getItem(position);
	}

	public long getItemId(int position) {
		return super.getItemId(position);
	}

	public void setList(ArrayList<HashMap<String, Object>> list) {
		super.setList(list);
	}

	public ArrayList<HashMap<String, Object>> getList() {

		return super.getList();
	}

	public void setList(HashMap<String, Object>[] list) {
		super.setList(list);
	}

	public ListView getListView() {

		return super.getListView();
	}

	public void setListView(ListView listView) {
		super.setListView(listView);
	}

	/** Whether version name online is newer than local, compared as CheckResult describes. */
	public static boolean isNewer(String onlineName, String localName) {
		// split takes a regular expression, so the dot is escaped; an unescaped dot would match
		// every character.
		String[] online = onlineName.split("\\."), local = localName.split("\\.");
		int newer = 0;
		// The loop stops at the first unequal part: for "5.10" against "5.9", part 0 gives 5 vs 5
		// (0) and part 1 gives 10 vs 9 (1), so the result is true; "5" against "5.0" pads the
		// missing part with 0 and returns false.
		for (int i = 0; newer == 0 && i < Math.max(online.length, local.length); i++) {
			newer = Integer.compare(i < online.length ? Integer.parseInt(online[i]) : 0, i < local.length ? Integer.parseInt(local[i]) : 0);
		}
		return newer > 0;
	}

	/**
	 * The version names are compared part by part between the dots, each part as a whole number
	 * (5.10 is newer than 5.9; a missing part counts as 0). A non-numeric part throws a
	 * NumberFormatException. An equal or lower online version shows the up-to-date dialog.
	 */
	public static void CheckResult(){
		// Both version names come from HomeActivity's static fields, so they must be set before
		// this runs; a null name throws at split.
		if (isNewer(HomeActivity.onlineVersionName, HomeActivity.localVersionName)) {
			// Built on the static mActivity, so the dialog appears over the activity of the most
			// recently constructed adapter; setCancelable(false) means the back key cannot dismiss
			// it and a button must be chosen.
			Dialog dialog1 = new AlertDialog.Builder(mActivity).setTitle("系统更新")
					.setMessage("发现新版本，请更新！"  + "\n新版本号：" + HomeActivity.onlineVersionName).setCancelable(false)
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							// Each tap replaces the previous pBar, and the download URL is
							// serverUrl followed by ZK.apk.
							pBar = new ProgressDialog(mActivity);
							pBar.setTitle("正在下载");
							pBar.setMessage("请稍候...");
							pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							HomeActivity.downFile(HomeActivity.serverUrl + "ZK" + ".apk");
	
						}
	
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	
						// The empty body still closes the dialog, because AlertDialog dismisses
						// itself after a button is handled.
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			dialog1.show();
		} else {
			Dialog dialog = new AlertDialog.Builder(mActivity).setTitle("系统更新")
					.setMessage("已经是最新版本!" + " 版本号:" + HomeActivity.localVersionName).setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
				dialog.show();
		}
	}

}
