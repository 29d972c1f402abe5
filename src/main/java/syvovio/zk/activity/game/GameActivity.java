/*
 * A menu screen with three buttons that open the Somatosensory, NonSomatosensory or Touch screen,
 * but only while the application reports a connection; otherwise it shows a short toast instead.
 * onCreate builds the title and bottom bars, onResume refreshes the title's device label, and
 * onDestroy unregisters the bottom bar's broadcast receiver.
 */
package syvovio.zk.activity.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

public class GameActivity extends Activity implements OnClickListener {
	private Context mContext;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;

	private Button mSomatosensory;
	private Button mNon_somatosensory;
	private Button mTouch;

	@Override
	protected void onDestroy() {
		// mBottomBar is only assigned in onCreate, so this call assumes onCreate got that far.
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}

	/**
	 * Takes an Activity, so startActivity runs from an activity context and needs no new-task
	 * flag.
	 */
	public static void launch(Activity context) {
		Intent i = new Intent(context, GameActivity.class);
		context.startActivity(i);
		System.gc();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game_layout);
		mContext = this;
		((SyvovioApplication) getApplication()).mActivityList.add(this);

		mSomatosensory = (Button) findViewById(R.id.game_somatosensory);
		mSomatosensory.setOnClickListener(this);
		mNon_somatosensory = (Button) findViewById(R.id.game_non_somatosensory);
		mNon_somatosensory.setOnClickListener(this);
		mTouch = (Button) findViewById(R.id.game_touch);
		mTouch.setOnClickListener(this);

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(
				R.string.titlebar_game));
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}

	@Override
	protected void onResume() {
		// The label is rewritten on every return to this screen. It falls back to the
		// not-connected string whenever the application has no current device.
		if (((SyvovioApplication) getApplication()).getCurrentDevice() != null)
			mTitleBar.mDeviceName
					.setText(((SyvovioApplication) getApplication())
							.getCurrentDevice().mDeviceName);
		else
			mTitleBar.mDeviceName.setText(this.getResources().getString(
					R.string.connect_unconnect_tv));
		super.onResume();
	}

	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.game_somatosensory:
			// All three cases test the same application-wide isConnected flag. On false they toast
			// and break, so no game screen opens.
			if (!((SyvovioApplication) mContext.getApplicationContext()).isConnected) {
				Toast.makeText(mContext,
						getResources().getString(R.string.connect_tv_frist),
						Toast.LENGTH_SHORT).show();
				break;
			}
			Somatosensory.launch(mContext);
			break;
		case R.id.game_non_somatosensory:
			if (!((SyvovioApplication) mContext.getApplicationContext()).isConnected) {
				Toast.makeText(mContext,
						getResources().getString(R.string.connect_tv_frist),
						Toast.LENGTH_SHORT).show();
				break;
			}
			NonSomatosensory.launch(mContext);
			break;
		case R.id.game_touch:
			if (!((SyvovioApplication) mContext.getApplicationContext()).isConnected) {
				Toast.makeText(mContext,
						getResources().getString(R.string.connect_tv_frist),
						Toast.LENGTH_SHORT).show();
				break;
			}
			Touch.launch(mContext);
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}
	}

}
