/*
 * Lists the TVs in the application's mTVDeviceList so the user can pick one, and offers a rename
 * mode. Tapping a row starts socketConnect to that device's IP on a new thread, stores the icon
 * flag for its type, sets its state to 1 and hands over to ControlActivity. The rename button
 * toggles isChangName and its own label, then calls isCanChangName and notifyDataSetChanged on
 * ConnectTVAdapter to redraw the rows. The adapter's UDP client is closed in onDestroy.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.activity.control.ControlActivity;
import syvovio.zk.adapter.ConnectTVAdapter;

public class ConnectTVActivity extends Activity{
	private ListView mListView;
	private TextView mTextView;
	private ConnectTVAdapter mAdapter;
	private TextView mSSIDText;
	private Button mChangName;
	private int IconFlag = 0;
	/**
	 * Set from the tapped row before the connect thread starts; the thread reads the IP from this
	 * field.
	 */
	private String mTVIP;
	/**
	 * True while the rename mode is shown; flipped on each press of the rename button.
	 */
	private boolean isChangName = false;
	
	public static void launch(Activity activity) {
		Intent intent=new Intent(activity, ConnectTVActivity.class);
		// CLEAR_TOP reuses an existing ConnectTVActivity in the task, removing activities above it
		// instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		System.gc();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		setContentView(R.layout.connect_tv_layout);
		mListView = (ListView)findViewById(R.id.listview);
		mTextView = (TextView)findViewById(R.id.connect_title);
		mSSIDText = (TextView)findViewById(R.id.ssid);
		mChangName = (Button)findViewById(R.id.chang_name);
		mTextView.setText(getResources().getString(R.string.connect_tv));
		mSSIDText.setText("[" + ((SyvovioApplication)getApplication()).SSID + "]");
		mAdapter = new ConnectTVAdapter(this,((SyvovioApplication)getApplication()).mTVDeviceList);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position indexes mTVDeviceList, the same list the adapter shows, so the row position
				// and list order must match.
				mTVIP = ((SyvovioApplication)getApplication()).mTVDeviceList.get(position).getDeviceIP();				
				// The connection runs on a separate thread, so the type, state and launch below go
				// ahead without waiting for it.
				new Thread(){
					public void run() { 
						((SyvovioApplication)getApplication()).socketConnect(mTVIP);
				   }
				}.start();
				setType(((SyvovioApplication)getApplication()).mTVDeviceList.get(position).getDeviceType());
				((SyvovioApplication)getApplication()).mTVDeviceList.get(position).setState(1);
				ControlActivity.launch(ConnectTVActivity.this);
				finish();
			}
		});
		
		mChangName.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!isChangName){
					mChangName.setText(getResources().getString(R.string.connect_back_list));
					// The loop stops at the first device with a non-empty MAC, so the count can
					// only be 0 or 1 and works as a yes/no test.
					int mCanChangNameNum = 0;
					for(int i = 0;i < ((SyvovioApplication)getApplication()).mTVDeviceList.size();i++){
						if(((SyvovioApplication)getApplication()).mTVDeviceList.get(i).getDeviceMac() != null 
								&& !((SyvovioApplication)getApplication()).
									mTVDeviceList.get(i).getDeviceMac().equals("")){
							mCanChangNameNum ++;
							break;
						}
					}
					// The toast warns that no device can be renamed, but the mode and label still
					// switch below.
					if(mCanChangNameNum == 0){
						Toast.makeText(ConnectTVActivity.this, 
							getResources().getString(R.string.connect_rename_null)
							, Toast.LENGTH_SHORT).show();
					}
				} else{
					mChangName.setText(getResources().getString(R.string.connect_rename));
				}
				// The flag is flipped after the label change, so the label shown always names the
				// action the next press will take.
				isChangName = !isChangName;
				mAdapter.isCanChangName();
				mAdapter.notifyDataSetChanged();
			}	
		});
	}
	@Override
	protected void onDestroy() {
		// The adapter's UDP client is closed before the activity is torn down, while the adapter
		// is still reachable.
		mAdapter.closeUdpClient();
		super.onDestroy();
	}
	
	// Maps the device type to the icon flag kept in the application
	private void setType(String type){
		// Example: "CH_LED" gives 0, "CH_SETBOX" gives 2, and an unlisted type gives 4. A null
		// type leaves IconFlag at its last value, which is still written to the application.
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
}
