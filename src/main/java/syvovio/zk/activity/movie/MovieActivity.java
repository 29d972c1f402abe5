/*
 * Hosts the movie section as a tab screen with recommend, rank and classify tabs, each backed by
 * its own activity, plus a shared title bar and bottom bar. onCreate registers the activity in the
 * application's list, builds the tabs and then initialises both bars. onResume refreshes the title
 * bar with the current device's name. An Enter key press is routed to the recommend screen instead
 * of normal dispatch.
 */
package syvovio.zk.activity.movie;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

public class MovieActivity extends TabActivity {

	private Context mContext;
	private TabHost mTabHost = null;

	private TitleBar mTitleBar;
	private BottomBar mBottomBar;

	/**
	 * Starts the screen with CLEAR_TOP, so an existing instance in the task has the activities
	 * above it removed, then requests a garbage collection.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, MovieActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.movie_layout);

		mContext = this;

		((SyvovioApplication) getApplication()).mActivityList.add(this);
		initView();

		// Titlebar
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(
				R.string.titlebar_movie));
		// Bottombar
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}

	@Override
	protected void onDestroy() {
		// The bottom bar's broadcast receiver is unregistered before the activity is torn down.
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume; with no current device, the title shows the not-connected
		// string.
		if (((SyvovioApplication) getApplication()).getCurrentDevice() != null) {
			mTitleBar.mDeviceName
					.setText(((SyvovioApplication) getApplication())
							.getCurrentDevice().mDeviceName);
		} else {
			mTitleBar.mDeviceName.setText(getResources().getString(
					R.string.connect_unconnect_tv));
		}
		super.onResume();
	}

	private void initView() {
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// The TabHost from getTabHost replaces the one found by id, and setup must run before any
		// tab is added.
		mTabHost = getTabHost();
		mTabHost.setup();

		// TAB1-------推荐
		Intent recommendIntent = new Intent(this, Recommend.class);
		createTab(getResources().getString(R.string.movie_recommend),
				R.drawable.movie_recommend_selector, recommendIntent);

		// TAB2---------排行
		Intent rankIntent = new Intent(this, Rank.class);
		createTab(getResources().getString(R.string.movie_rank),
				R.drawable.movie_rank_selector, rankIntent);

		// TAB3----------分类
		Intent classifyIntent = new Intent(this,Classify.class);
		createTab(getResources().getString(R.string.movie_classify),
				R.drawable.movie_class_selector, classifyIntent);

		
		// setShowDividers exists only from API level 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mTabHost.getTabWidget().setShowDividers(
					TabWidget.SHOW_DIVIDER_MIDDLE);
		}
		// Tab 0 is the recommend tab, the first one added.
		mTabHost.setCurrentTab(0);

	}

	private void createTab(String strTitle, int DrawableId,
			final Intent intent) {
		// The title doubles as the tab tag, and the indicator is an inflated view holding an icon
		// and a label.
		mTabHost.addTab(mTabHost.newTabSpec(strTitle).setIndicator(
				createTabView(strTitle, DrawableId)).setContent(intent));
	}

	private View createTabView(String strTitle, int DrawableId) {
		LayoutInflater inflater = LayoutInflater.from(this);

		View view = inflater.inflate(R.layout.movie_guide_item, null);
		ImageView iv = (ImageView) view.findViewById(R.id.base_image);
		iv.setBackgroundResource(DrawableId);
		TextView tv = (TextView) view.findViewById(R.id.base_title);
		tv.setText(strTitle);

		return view;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean result =false;
		int keyCode = event.getKeyCode();
		// Only the key-down of Enter is consumed; its key-up and every other key go to the default
		// dispatch.
		if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
			Recommend.input();
			result = true;
		}else{
			result =  super.dispatchKeyEvent(event);	
		}
		return result;
	}
}
