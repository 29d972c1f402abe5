/*
 * Shows an on-screen gamepad whose button presses and releases are sent as text commands over a
 * socket held by the application object. launch stores the current device and device list in
 * static fields and then starts the activity; onCreate reads those statics, so launch must run
 * first. onCreate also asks the remote side to enter game mode when the application's icon flag is
 * 3 or 4, starts SensorService and builds the slider panel and navigation view. Back either closes
 * slider 3 or confirms an exit that sends GAME_CONTROL_OFF, and onDestroy stops SensorService.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.SliderPannelBind;
import syvovio.zk.device.Device;
import syvovio.zk.service.SensorService;
import syvovio.zk.util.Client;
import syvovio.zk.widget.NavigateView;

import dalvik.system.VMRuntime;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

public class GameActivity extends Activity  implements View.OnTouchListener{
	private ImageButton btnup,btndown,btnleft,btnright,btnA,btnB,btnmeun;
	private Context mContext;
	
	
	private SliderPannelBind pannelBind;
	private NavigateView navigateview;
	private LinearLayout innercontainer;
	private RelativeLayout ll_slidder;
	private ListView listview;
	/**
	 * Static so launch can hand the list over before the activity instance exists; onCreate passes
	 * it to both the slider adapter and the navigation view.
	 */
	public static List<Device> mDeviceList ;
	/**
	 * Read in onCreate for the navigation view's title, so it must be non-null before the activity
	 * is created.
	 */
	private static Device mCurrent;
	
	private ImageButton home_banner_slidingdraw;
	private String remoteaddr = null;
	private String ipAddr = null;
	public static void launch(Context context,Device current,List<Device> list){
		mCurrent = HomeActivity.getCurrentDevice(list);
		mDeviceList = list;
		Intent intent = new Intent (context,GameActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing GameActivity in the task to the front and
		// clears the activities above it, instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		System.gc();
	}
	/**
	 * Writes the raw command, with no terminator added, to the application-wide socket. Any
	 * failure, including a socket that was never opened, is caught here and only printed.
	 */
	private void sendCode(String code) {
		SyvovioApplication mApplication = (SyvovioApplication)getApplication();
		Socket mClient = mApplication.socket;
		try {
			// The writer is not closed, since closing it would also close the shared socket's
			// output stream that later commands still need.
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(mClient.getOutputStream())), true);
			out.write(code);
			// PrintWriter's autoflush only acts on println, printf and format, so this explicit
			// flush is what pushes a write() out to the socket.
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_pad_layout);
		mContext = this;
		int iconFlag = ((SyvovioApplication)getApplication()).myAppIconFlag;
		// Flags 3 and 4 are the only values that switch game mode on. For any other value a short
		// warning is shown, but the pad is still set up and touches are still sent.
		if(iconFlag == 3 || iconFlag == 4){
			sendCode("GAME_CONTROL_ON");//控制游戏模式开启
			Toast.makeText(this, "正在进入游戏模式，请稍后。。。", Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, "请连接支持游戏模式的电视", Toast.LENGTH_SHORT).show();
		}
	    btnup = (ImageButton)this.findViewById(R.id.game_ibt_up);
	    btnup.setOnTouchListener(this);
	    btndown = (ImageButton)this.findViewById(R.id.game_ibt_down);
	    btndown.setOnTouchListener(this);
	    btnleft= (ImageButton)this.findViewById(R.id.game_ibt_left);
	    btnleft.setOnTouchListener(this);
	    btnright = (ImageButton)this.findViewById(R.id.game_ibt_right);
	    btnright.setOnTouchListener(this);
	    btnA = (ImageButton)this.findViewById(R.id.ibt_gamea);
	    btnA.setOnTouchListener(this);
	    btnB = (ImageButton)this.findViewById(R.id.ibt_gameb);
	    btnB.setOnTouchListener(this);
	    btnmeun = (ImageButton)this.findViewById(R.id.game_ibt_menu);
	    btnmeun.setOnTouchListener(this);
	    ipAddr=((SyvovioApplication)getApplication()).currentIp;
        Client.getInstatnce().setIPAddress(ipAddr);
	    Log.i("Sensor", "open");
	    Intent sensorService = new Intent(mContext,SensorService.class);    
		// The action is set alongside the explicit class; the same service is stopped again in
		// onDestroy.
		sensorService.setAction("syvovio.zk.service.SENSOR_SERVICE");
		mContext.startService(sensorService);
		innercontainer = (LinearLayout) this.findViewById(R.id.innercontainer);
		ll_slidder = (RelativeLayout) this.findViewById(R.id.global_slidder);	
		
		listview = (ListView) this.findViewById(R.id.sliderpannel_listview);
		pannelBind = new SliderPannelBind(this,listview,mCurrent,mDeviceList);
		listview.setAdapter(pannelBind);
		
	    navigateview = (NavigateView) this.findViewById(R.id.navigate_view);
	    navigateview.init(mCurrent.mDeviceName);
	    navigateview.setDeviceBind(mDeviceList, R.layout.spinner_device_item, R.id.spinner_iv_icon, R.id.spinner_tv_icon);
	    // Index 3 identifies this screen's slider. onKeyDown checks HomeActivity.isSlide[3] and
	    // passes the same index to Disslider, so these must stay in step.
	    navigateview.SetSlidderAction(innercontainer, ll_slidder, 3);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press sends ACTION=0 and a release sends ACTION=1 with the same VALUE for each button.
		// For example, touching and lifting A gives ACTION=0,VALUE=22 and then ACTION=1,VALUE=22.
		// Other actions, such as moves, send nothing.
		int  id = v.getId();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		   switch(id){
		   case R.id.ibt_gamea:
			  sendCode("GAMEREMOTE:ACTION=0,VALUE=22");
			  Log.i("","GAMEREMOTE:ACTION=DOWN,VALUE=22");
			   break;
		   case R.id.ibt_gameb:		
			  sendCode("GAMEREMOTE:ACTION=0,VALUE=24");
			  Log.i("","GAMEREMOTE:ACTION=DOWN,VALUE=24");
			   break;
		   case R.id.game_ibt_up:
			  sendCode("GAMEREMOTE:ACTION=0,VALUE=18");
			  Log.i("","GAMEREMOTE:ACTION=DOWN,VALUE=18");
			   break;
		   case R.id.game_ibt_left:
			  sendCode("GAMEREMOTE:ACTION=0,VALUE=20");
			  Log.i("","GAMEREMOTE:ACTION=DOWN,VALUE=20");
			   break;
		   case R.id.game_ibt_down:
			  sendCode("GAMEREMOTE:ACTION=0,VALUE=19");
			  Log.i("","GAMEREMOTE:ACTION=DOWN,VALUE=19");
				 break;
		   case R.id.game_ibt_right:
			  sendCode("GAMEREMOTE:ACTION=0,VALUE=21");
			  Log.i("","GAMEREMOTE:ACTION=DOWN,VALUE=21");
			   break;
		   case R.id.game_ibt_menu:
			  sendCode("GAMEREMOTE:ACTION=0,VALUE=17");
			  Log.i("","GAMEREMOTE:ACTION=DOWN,VALUE=17");
				 break;
		   default:
			   break;
		   }
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			switch(id){
			   case R.id.ibt_gamea:
				  sendCode("GAMEREMOTE:ACTION=1,VALUE=22");
				  Log.i("","GAMEREMOTE:ACTION=UP,VALUE=22");
				   break;
			   case R.id.ibt_gameb:
				  sendCode("GAMEREMOTE:ACTION=1,VALUE=24");
				  Log.i("","GAMEREMOTE:ACTION=UP,VALUE=24");
				   break;
			   case R.id.game_ibt_up:
				  sendCode("GAMEREMOTE:ACTION=1,VALUE=18");
				  Log.i("","GAMEREMOTE:ACTION=UP,VALUE=18");
				   break;
			   case R.id.game_ibt_left:
				  sendCode("GAMEREMOTE:ACTION=1,VALUE=20");
				  Log.i("","GAMEREMOTE:ACTION=UP,VALUE=20");
				   break;
			   case R.id.game_ibt_down:
				  sendCode("GAMEREMOTE:ACTION=1,VALUE=19");
				  Log.i("","GAMEREMOTE:ACTION=UP,VALUE=19");
					 break;
			   case R.id.game_ibt_right:
				  sendCode("GAMEREMOTE:ACTION=1,VALUE=21");
				  Log.i("","GAMEREMOTE:ACTION=UP,VALUE=21");
				   break;
			   case R.id.game_ibt_menu:
				  sendCode("GAMEREMOTE:ACTION=1,VALUE=17");
				  Log.i("","GAMEREMOTE:ACTION=UP,VALUE=17");
					 break;
			   default:
				   break;
			   }
		}
		// Returning false leaves the event unconsumed, so each ImageButton still runs its own
		// touch handling, such as showing its pressed state.
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean isConsumed = false;
		// Back is always consumed. If slider 3 is open it is closed; otherwise the exit dialog is
		// shown. Every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(HomeActivity.isSlide[3] == 1){
					navigateview.Disslider(innercontainer, ll_slidder, 3);
					
				}
				else{
					ExitProgram();
				}
			
			isConsumed = true;
		}else{
			isConsumed = super.onKeyDown(keyCode, event);
		}
		return isConsumed;

	}
    
    /**
     * Only the confirm button sends GAME_CONTROL_OFF, sets RESULT_OK and finishes. Cancel just
     * dismisses the dialog and leaves game mode on.
     */
    private void ExitProgram(){
    	new AlertDialog.Builder(this)
		.setTitle("提示")
		.setIcon(R.drawable.logo)
		.setMessage("确定退出游戏模式?")
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						sendCode("GAME_CONTROL_OFF");//控制游戏模式关闭
						GameActivity.this.setResult(RESULT_OK);					
						finish();																				
					}
				})
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				}).show();
    }
    @Override
	protected void onDestroy() {
		// Stops the SensorService started in onCreate so that it does not keep running after this
		// screen is destroyed.
		Intent mIntent = new Intent();    
		mIntent.setClass(mContext, SensorService.class);    
		mContext.stopService(mIntent);
		Log.i("sensor", "stop");
		super.onDestroy();
		
	}
}
