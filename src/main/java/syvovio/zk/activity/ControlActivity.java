/*
 * Hosts the control screen: four tab buttons, a device list panel, and a page area where each
 * tab's page is the window view of an embedded activity run by the local activity manager. launch
 * stores the device list and the current device in static fields and makes the tab buttons before
 * the activity exists. onCreate adds those buttons to the tab group and shows the checked tab's
 * page, the remote tab by default. The remote tab's three pages sit in one ViewPager that is built
 * on first use and kept for later switches.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import syvovio.zk.R;
import syvovio.zk.activity.control.KeyboardControl;
import syvovio.zk.adapter.ControlPageAdapter;
import syvovio.zk.api.SliderPannelBind;
import syvovio.zk.device.Device;
import syvovio.zk.widget.NavigateView;

import java.util.ArrayList;
import java.util.List;

/**
 * 控制：遥控、语音、鼠标、键盘四个页签，选中的页签显示其页面。遥控页左右滑动出现遥控器第二和第三个界面。
 * The tabs are made by launch, so a caller can check one as soon as launch returns; onCreate adopts them.
 */
public class ControlActivity extends ActivityGroup implements CompoundButton.OnCheckedChangeListener {
	/**
	 * These are static so launch can make them before onCreate runs; a second launch replaces them
	 * with new buttons.
	 */
	public static RadioButton iv_remote, iv_voice, iv_mouse, iv_keyboard;
	private static Device mCurrent;
	private static List<Device> mDeviceList;
	private FrameLayout mContainer;
	private ViewPager mRemotePager;
	private NavigateView navigateview;
	private LinearLayout innercontainer;
	private RelativeLayout ll_slidder;

	public static void launch(Activity activity, Device current, List<Device> list) {
		// The current device is the one HomeActivity picks out of the list.
		mCurrent = HomeActivity.getCurrentDevice(list);
		mDeviceList = list;
		iv_remote = new RadioButton(activity);
		iv_voice = new RadioButton(activity);
		iv_mouse = new RadioButton(activity);
		iv_keyboard = new RadioButton(activity);
		Intent intent = new Intent(activity, ControlActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate needs launch to have run first, because mCurrent, mDeviceList and the tab
		// buttons all come from it.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.control_group_layout);
		mContainer = (FrameLayout) findViewById(R.id.control_container);
		RadioGroup tabs = (RadioGroup) findViewById(R.id.control_tabs);
		addTab(tabs, iv_remote, R.string.control_remotecontrol, R.drawable.control_select_remotecontrol_selector);
		addTab(tabs, iv_voice, R.string.control_voice, R.drawable.control_select_voice_selector);
		addTab(tabs, iv_mouse, R.string.control_mouse, R.drawable.control_select_mouse_selector);
		addTab(tabs, iv_keyboard, R.string.control_keyboard, R.drawable.control_select_keyboard_selector);

		innercontainer = (LinearLayout) findViewById(R.id.innercontainer);
		ll_slidder = (RelativeLayout) findViewById(R.id.global_slidder);
		ListView listview = (ListView) findViewById(R.id.sliderpannel_listview);
		listview.setAdapter(new SliderPannelBind(this, listview, mCurrent, mDeviceList));
		navigateview = (NavigateView) findViewById(R.id.navigate_view);
		navigateview.init(mCurrent.mDeviceName);
		navigateview.setDeviceBind(mDeviceList, R.layout.spinner_device_item, R.id.spinner_iv_icon, R.id.spinner_tv_icon);
		navigateview.SetSlidderAction(innercontainer, ll_slidder, 1);

		// A button checked before onCreate fired no listener, since it had none yet, so its page
		// is shown by calling onCheckedChanged directly. When none is checked, checking the remote
		// tab fires the listener that addTab set.
		if (tabs.getCheckedRadioButtonId() == View.NO_ID) {
			iv_remote.setChecked(true);
		} else {
			onCheckedChanged((CompoundButton) findViewById(tabs.getCheckedRadioButtonId()), true);
		}
	}

	private void addTab(RadioGroup tabs, RadioButton tab, int text, int icon) {
		tab.setId(icon); // an id before it joins the group, so the group knows which one is checked
		tab.setText(text);
		tab.setButtonDrawable(icon);
		tab.setOnCheckedChangeListener(this);
		tabs.addView(tab, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	/** Shows the page of the tab just checked. */
	public void onCheckedChanged(CompoundButton tab, boolean isChecked) {
		if (!isChecked) {
			return;
		}
		// Only one page shows at a time. Removing the views leaves the remote pager in its field
		// so it can be added back.
		mContainer.removeAllViews();
		if (tab == iv_voice) {
			mContainer.addView(getView("Voice", VoiceControlActivity.class));
		} else if (tab == iv_mouse) {
			mContainer.addView(getView("Mouse", MouseControlActivity.class));
		} else if (tab == iv_keyboard) {
			mContainer.addView(getView("KeyBoard", KeyboardControl.class));
		} else {
			// The pager and its three pages are built on the first remote selection and reused
			// afterwards.
			if (mRemotePager == null) {
				List<View> pages = new ArrayList<View>();
				pages.add(getView("RemotePV", RemoteControlPVActivity.class));
				pages.add(getView("RemoteNumber", RemoteControlNumberActivity.class));
				pages.add(getView("RemoteThird", RemoteControlThirdActivity.class));
				mRemotePager = new ViewPager(this);
				mRemotePager.setAdapter(new ControlPageAdapter(pages));
			}
			mContainer.addView(mRemotePager);
		}
	}

	/**
	 * Each page has a fixed id in the local activity manager, so the id names its embedded
	 * activity, and that activity's window view is what the container shows.
	 */
	private View getView(String id, Class<?> page) {
		return getLocalActivityManager().startActivity(id, new Intent(this, page)).getDecorView();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the keyboard tab is checked, Enter and Delete go to KeyboardControl on key down
		// and are consumed, so they never reach the focused view. Other keys pass on.
		if (iv_keyboard.isChecked() && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				KeyboardControl.input();
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				KeyboardControl.delete();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Index 1 is the slot this screen gave SetSlidderAction. When that panel is open, Back
		// closes it instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && HomeActivity.isSlide[1] == 1) {
			navigateview.Disslider(innercontainer, ll_slidder, 1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
