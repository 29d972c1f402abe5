/*
 * Hosts the PC resource-sharing screen as an ActivityGroup that embeds one of two child
 * activities, a full list or a playlist, in one shared container, and switches between them with
 * two radio buttons. The caller passes the TV device, the PC device and the device list through
 * launch, which stores them in static fields that onCreate later reads, so launch must run before
 * the activity is created. Static references to the buttons, the container and the context let
 * restart_playlist be called from other classes once onCreate has run. The back key first closes
 * an open slider panel, then either defers to the list child or finishes the screen.
 */
package syvovio.zk.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.SliderPannelBind;
import syvovio.zk.device.Device;
import syvovio.zk.widget.NavigateView;

import dalvik.system.VMRuntime;

import java.util.List;

public class ResourceShareMainPCActivity extends ActivityGroup {
	private LinearLayout innercontainer, mMainContainer;
	private ImageButton home_banner_slidingdraw;

	private ImageView imv_photo, imv_movie, imv_music;// 图片，视频，音乐
	private static RadioButton iv_showall, iv_playlist;// 本地，列表
	private RelativeLayout ll_slidder;
	private ListView listview;
	private RelativeLayout rl_mguid_suggest, rl_mguid_ranglist, rl_mguid_classify;
	public static RelativeLayout mguid_activitycontainer;
	private NavigateView navigateview;
	private SliderPannelBind pannelBind;
	private static Context mContext;
	private static Device mCurrentTV;
	private static Device mCurrentPC;
	/**
	 * Set by launch and shared with the navigate view's device spinner and the slider panel
	 * adapter.
	 */
	public static List<Device> mDeviceList;

	public static void launch(Context context, Device currentDevice, Device pc,
			List<Device> deviceList) {
		ResourceShareMainPCActivity.mCurrentTV = currentDevice;
		ResourceShareMainPCActivity.mCurrentPC = pc;
		ResourceShareMainPCActivity.mDeviceList = deviceList;
		Intent intent = new Intent(context, ResourceShareMainPCActivity.class);
		context.startActivity(intent);
	}

	/**
	 * True while the playlist child is shown and false while the full list is shown;
	 * dispatchKeyEvent uses it to decide where the back key goes.
	 */
	private boolean flag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VMRuntime.getRuntime().setTargetHeapUtilization(
                ((SyvovioApplication) getApplication()).TARGER_HEAP_UTILIZATION);
		// Must come before setContentView, because window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resource_share_main_pc_layout);
		mContext = this;
		mguid_activitycontainer = (RelativeLayout) findViewById(R.id.mguid_activitycontainer);
		iv_showall = (RadioButton) findViewById(R.id.iv_showall);
		iv_playlist = (RadioButton) findViewById(R.id.iv_playlist);
		// Checked before any listener is attached, so no callback fires here; the call to firstIn
		// at the end of onCreate loads the matching child instead.
		iv_showall.setChecked(true);
		iv_showall.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rshare_local_focuse));
		
		innercontainer = (LinearLayout) findViewById(R.id.mguid_innercontainer);
		ll_slidder = (RelativeLayout) findViewById(R.id.global_slidder);
		listview = (ListView) findViewById(R.id.sliderpannel_listview);

		navigateview = (NavigateView) findViewById(R.id.navigate_view);
		// Depends on launch having already set mCurrentTV.
		navigateview.init(mCurrentTV.mDeviceName);
		navigateview.setDeviceBind(mDeviceList, R.layout.spinner_device_item,
				R.id.spinner_iv_icon, R.id.spinner_tv_icon);
		// Slot 5 ties this screen's slider to HomeActivity.isSlide[5], which dispatchKeyEvent
		// checks.
		navigateview.SetSlidderAction(innercontainer, ll_slidder,
				5);

		pannelBind = new SliderPannelBind(this, listview, mCurrentTV,
				mDeviceList);
		listview.setAdapter(pannelBind);

		iv_showall
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							flag = false;
							iv_showall.setChecked(false);
							iv_showall.setChecked(true);
							// Each handler swaps both backgrounds, so only the selected button
							// shows its focused drawable.
							iv_showall.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.rshare_local_focuse));
							iv_playlist.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.rshare_list_default));
							firstIn();
						}
					}
				});
		iv_playlist
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							flag = true;
							iv_playlist.setChecked(false);
							iv_playlist.setChecked(true);
							iv_showall.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.rshare_local_default));
							iv_playlist.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.rshare_list_focuse));
							// Clearing the container first keeps a single child's decor view
							// embedded; the id "phoneplaylist" names this child in the
							// LocalActivityManager.
							mguid_activitycontainer.removeAllViews();
							mguid_activitycontainer.addView(((ActivityGroup)mContext)
									.getLocalActivityManager()
									.startActivity(
											"phoneplaylist",
											new Intent(
													mContext,
													ResourceSharePCPlaylistActivity.class)
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView());
						}
					}
				});
	
		firstIn();
		
	}
	/**
	 * Embeds the full-list child under the id "all" after clearing the container, and marks the
	 * list state in flag.
	 */
	private void firstIn(){
		flag = false;
		mguid_activitycontainer.removeAllViews();
		mguid_activitycontainer.addView(getLocalActivityManager()
				.startActivity(
						"all",
						new Intent(ResourceShareMainPCActivity.this,
								ResourceShareMainPCListActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
	}
	/**
	 * Switches back to the playlist child from a static context; it relies on the static mContext
	 * and views, so onCreate must have run first, and it does not set flag itself.
	 */
	public static void restart_playlist(){
		iv_playlist.setChecked(false);
		iv_playlist.setChecked(true);
		iv_showall.setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.rshare_local_default));
		iv_playlist.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rshare_list_focuse));
		mguid_activitycontainer.removeAllViews();
		mguid_activitycontainer.addView(((ActivityGroup)mContext)
				.getLocalActivityManager()
				.startActivity(
						"phoneplaylist",
						new Intent(
								mContext,
								ResourceSharePCPlaylistActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isback = true;
		// Only the ACTION_DOWN of back is handled here and consumed by returning true; the
		// matching ACTION_UP and all other keys go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!flag) {
				// An open slider (isSlide[5] == 1) is closed first, so a single back press never
				// both closes the panel and leaves the screen.
				if (HomeActivity.isSlide[5] == 1) {
					navigateview
							.Disslider(
									innercontainer,
									ll_slidder,
									5);
				} else {
					// While the full list is showing, back is handed to that child's static
					// keyback instead of finishing.
					ResourceShareMainPCListActivity.keyback();
				}
			} else {
				if (HomeActivity.isSlide[5] == 1) {
					navigateview
							.Disslider(
									innercontainer,
									ll_slidder,
									5);
				} else {
					// While the playlist is showing and no slider is open, back finishes the whole
					// group.
					this.finish();
				}
			}
		} else {
			isback = super.dispatchKeyEvent(event);

		}
		return isback;
	}
}
