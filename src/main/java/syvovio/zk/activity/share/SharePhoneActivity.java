/*
 * Shows photo, music and video sharing as three tabs of a TabActivity, with a title bar above them
 * and a bottom bar below. Each tab's content is a separate activity (Photo, Music or Video)
 * started from an Intent inside the tab host. onCreate removes the window title, inflates the
 * layout, adds this instance to the application's activity list, builds the tabs in initView and
 * then sets up the two bars. onDestroy unregisters the bottom bar's broadcast receiver before the
 * platform teardown runs.
 */
package syvovio.zk.activity.share;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

public class SharePhoneActivity extends TabActivity  {
	private Context mContext;
	private TabHost mTabHost;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;
	
	public static void launch(Activity context) {
		Intent intent = new Intent(context, SharePhoneActivity.class);
		// With CLEAR_TOP, if this activity is already in the task, the activities above it are
		// finished and that instance is reused instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.share_phone_layout);
		mContext = this;
		((SyvovioApplication)getApplication()).mActivityList.add(this);
		initView();
		
		 mTitleBar = (TitleBar) findViewById(R.id.titlebar);
			mTitleBar.init(mContext, getResources().getString(R.string.titlebar_share));
		
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	private void initView(){
		mTabHost = (TabHost) findViewById( R.id.tabhost );
		// The lookup on the previous line is overwritten here, so only the host returned by
		// getTabHost() is used.
		mTabHost = getTabHost();
		mTabHost.setup();
		Intent PhotoIntent = new Intent( this , Photo.class ) ;
		createTab("Photo", getResources().getString(R.string.share_photo), R.drawable.share_photo_selector, PhotoIntent);
		
		Intent MusicIntent = new Intent( this , Music.class ) ;
		createTab("Music", getResources().getString(R.string.share_music), R.drawable.share_music_selector, MusicIntent);
		
		Intent VideoIntent = new Intent( this , Video.class ) ;
		createTab("Video", getResources().getString(R.string.share_movie), R.drawable.share_movie_selector, VideoIntent);
		
		// setShowDividers only exists from Honeycomb (API 11) on, so the version check keeps older
		// devices from failing on a missing method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mTabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		}
		
		// Index 0 is the Photo tab, because the tabs are added in the order Photo, Music, Video.
		mTabHost.setCurrentTab(0) ;
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				"Photo".equals(tabId);
				"Music".equals(tabId);
				"Video".equals(tabId);
			}
        });
	}
	
	/**
	 * The tabID becomes the tag passed to onTabChanged, and setContent(intent) runs the given
	 * activity in this tab's content area.
	 */
	private void createTab(String tabID, String text, int imageID, Intent intent) {
		mTabHost.addTab(mTabHost.newTabSpec(tabID).setIndicator(createTabView(text, imageID)).setContent(intent));
	}
	
	/**
	 * Each tab indicator is a movie_guide_item view: the drawable is set as the image's background
	 * and the text as its title.
	 */
	private View createTabView(String text, int imageID) {
		View view = LayoutInflater.from(this).inflate(R.layout.movie_guide_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.base_image);
		
		imageView.setBackgroundResource(imageID);
		
		TextView textView = (TextView) view.findViewById(R.id.base_title);
		textView.setText(text);
		return view;
	}
	
	@Override
	protected void onDestroy() {
		// mBottomBar is assigned in onCreate, so this call relies on onCreate having completed
		// before the activity is destroyed.
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}

}
