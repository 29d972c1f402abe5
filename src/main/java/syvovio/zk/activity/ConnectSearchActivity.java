/*
 * Startup search screen that shows a spinner and a stored ad image. 300 ms after creation, a timer
 * thread checks the network and then either runs the application's autoSearch or gives up. Results
 * reach the UI thread through mHandler. Message 0 picks the next screen from how many devices
 * mTVDeviceList holds, and message 1 adds an offline placeholder device. Paths that go straight to
 * ControlActivity first add or mark a device in mTVDeviceList; several devices lead to
 * ConnectTVActivity for a manual choice.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.activity.control.ControlActivity;
import syvovio.zk.device.Device;
import syvovio.zk.device.TVDevice;
import syvovio.zk.util.GetAdFile;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectSearchActivity extends Activity{
	private ImageView mImageView;
	private ImageView mAdImageView;
	private Bitmap mAdBitmap;
	private boolean keepSearching = true;
	/**
	 * Last value computed by setType; it is copied into the application's myAppIconFlag.
	 */
	private int IconFlag = 0;
	private Handler handler;
	
	private boolean NetworkTest(){
		boolean isResponse;
		ConnectivityManager cManager;
		cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		
		if(info != null && info.isAvailable()){
			isResponse = true;
		}
		else{
			isResponse = false;
			// The toast is posted to the main looper because this check runs on the Timer's
			// thread.
			handler=new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				public void run() {
					Toast.makeText(ConnectSearchActivity.this,
						ConnectSearchActivity.this.getResources().getString(R.string.
							unnetwork_info),Toast.LENGTH_SHORT).show();
				}			
			});
		}
		return isResponse;
	}
	
	Handler mHandler = new Handler(){
		public void handleMessage(final Message message){
			switch(message.what){
			case 0:
				autosearch_display();
				break;
			case 1:
				unNetwork_display();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.connect_search_layout);
		
		mImageView = (ImageView)findViewById(R.id.wait_search);
		mAdImageView = (ImageView)findViewById(R.id.ad);
		SharedPreferences mSharedPreferences = this.getSharedPreferences("CHZK_ad",
				Context.MODE_PRIVATE);
		// The default "chad" means no ad name has been stored, so only another name leads to a
		// file lookup under dataDir/ad/.
		String mLocalAdName = mSharedPreferences.getString("ad_name", "chad");
		if(!mLocalAdName.equals("chad")){
			String filePath = getApplicationInfo().dataDir + "/ad/" + mLocalAdName;
			File mfile = new File(filePath);
			// If the file is missing, the ad view keeps whatever its layout gives it.
			if(mfile.exists()){
				mAdBitmap = BitmapFactory.decodeFile(filePath);
				mAdImageView.setImageBitmap(mAdBitmap);
			}
		}
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_progress_layer);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {	
			mImageView.startAnimation(operatingAnim); 
		} 

		new GetAdFile(this);

		Timer timer = new Timer();
		TimerTask task = new TimerTask(){
			// Runs on the Timer's own thread, so all screen changes go through mHandler messages.
			public void run(){
					if(NetworkTest()){
						((SyvovioApplication)getApplication()).autoSearch();
						// Back clears keepSearching, so a search that finishes later posts no message 0.
						// The no-network branch does not check this flag.
						if(keepSearching){					
							Message message = mHandler.obtainMessage(0);
							mHandler.sendMessage(message);
						}
					}
					else{
						final Message message = mHandler.obtainMessage(1);
						mHandler.sendMessage(message);
					}
				}		
		};
		// Runs once, 300 ms after onCreate; the task is not repeated.
		timer.schedule(task, 300);
	}
	
	@Override
	protected void onDestroy() {
		if(mAdBitmap != null){
			// Recycling frees the ad's pixel memory; the field is nulled so the recycled bitmap is
			// not used again.
			mAdBitmap.recycle();
			mAdBitmap = null;
		}
		super.onDestroy();
	}
	
	private void unNetwork_display(){	
		Device tvdevice = new TVDevice();
		tvdevice.mDeviceName = getResources().getString(R.string.connect_unnetwork_name);
		tvdevice.mDeviceType = "unnetwork";
		tvdevice.mDeviceIP = "0.0.0.0";
		// State 1 is the same value the other paths set on a real device chosen for control.
		tvdevice.mState = 1;		
		((SyvovioApplication)getApplication()).mTVDeviceList.add(tvdevice);
		ControlActivity.launch(this);
		finish();
	}
	
	private void autosearch_display(){
		// Three cases by device count: none gives an "unsearch" placeholder, exactly one is
		// connected directly, and more than one goes to the selection list.
		if(((SyvovioApplication)getApplication()).mTVDeviceList == null ||
				((SyvovioApplication)getApplication()).mTVDeviceList.size() == 0) {
			Toast.makeText(this,getResources().getString(
					R.string.connect_unsearch_info), Toast.LENGTH_SHORT).show();
			Device tvdevice = new TVDevice();
			tvdevice.mDeviceName = getResources().getString(R.string.connect_unsearch_name);
			tvdevice.mDeviceType = "unsearch";
			tvdevice.mDeviceIP = "0.0.0.0";
			tvdevice.mState = 1;		
			((SyvovioApplication)getApplication()).mTVDeviceList.add(tvdevice);
			ControlActivity.launch(this);
			finish();
		} else{
			if(((SyvovioApplication)getApplication()).mTVDeviceList.size() == 1){
				// socketConnect runs on its own thread, so ControlActivity is launched without
				// waiting for the connection.
				new Thread(){
					public void run() { 
						((SyvovioApplication)getApplication()).socketConnect(
						((SyvovioApplication)getApplication()).mTVDeviceList.get(0).getDeviceIP());
				   }
				}.start();
				((SyvovioApplication)getApplication()).mTVDeviceList.get(0).mState = 1;
				setType(((SyvovioApplication)getApplication()).mTVDeviceList.get(0).getDeviceType());
				ControlActivity.launch(this);
				finish();
			} else {
				// With two or more devices the user picks one in ConnectTVActivity, which does its
				// own connect and setType.
				goNext();
			}
		}
	}
	
	private void goNext() {
		ConnectTVActivity.launch(this);
		finish();
	}
	
	// Maps the device type to the icon flag kept in the application
	private void setType(String type){
		// Example: "CH_SMART" gives 1, "CH_UMAX" gives 5, and an unlisted type gives 4 like
		// "CH_ANDROID4.0". A null type skips the mapping, and the current IconFlag (0 at start) is
		// still written to the application.
		if(type != null){
			if(type.equals("CH_LCD") || type.equals("CH_PDP")
					|| type.equals("Syvovio") 
					|| type.equals("CH_LED")){
				IconFlag = 0;
			} else if(type.equals("CH_SMART")){
				IconFlag = 1;
			} else if(type.equals("CH_SETBOX")){
				IconFlag = 2;
			} else if(type.equals("CH_ANDROID")){
				IconFlag = 3;
			} else if(type.equals("CH_ANDROID4.0")){
				IconFlag = 4;
			} else if(type.equals("CH_UMAX")){
				IconFlag = 5;
			} else {
				IconFlag = 4;
			}
		}
		((SyvovioApplication)getApplication()).myAppIconFlag = IconFlag;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean result = true;	
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back inverts the flag rather than setting it, then closes the screen; all other keys
			// get the default handling.
			keepSearching = !keepSearching;
			finish();
		}
		else { 
			result = super.onKeyDown(keyCode, event); 	
		}
		return result;
	}
}
