/*
 * Lets the user choose between a phone and a PC target for resource sharing, then opens the
 * matching follow-up screen. launch stores the current device and the device list in static fields
 * before starting the activity, and onCreate dereferences mCurrent, so launch must have run first.
 * The two radio buttons clear each other so they act as one choice; Connect starts the next
 * activity and finishes this one. A side panel driven by NavigateView uses slot 6 of
 * HomeActivity.isSlide, and Back closes that panel before it leaves the screen.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.SliderPannelBind;
import syvovio.zk.device.Device;
import syvovio.zk.widget.NavigateView;

import dalvik.system.VMRuntime;

import java.util.List;

/**
 * 资源分享连接截面
 */
public class ResourceShareActivity extends Activity {

	private ImageButton home_banner_slidingdraw;
	
	private ViewFlipper vf;
	private RadioButton rb_phone_check;
	private RadioButton rb_pc_check;
	private Button btConnect;
	private Button btCancel;
	
	private LinearLayout innercontainer;//侧滑的内部变化布局
	private RelativeLayout ll_slidder;//侧滑的变化布局

	private ListView listview;//侧滑中的listview
	private SliderPannelBind pannelBind;
	
	private NavigateView navigateview;
	
	private int position = -1;
	
	/**
	 * Static, so the value persists across instances until the next launch call overwrites it.
	 */
	private static Device mCurrent;
	public static List<Device> mDeviceList;
	
	/**
	 * mCurrent is taken from HomeActivity.getCurrentDevice(deviceList) rather than from the device
	 * argument.
	 */
	public static void launch(Context context, Device device, List<Device> deviceList){
		mCurrent = HomeActivity.getCurrentDevice(deviceList);
		mDeviceList = deviceList;
		Intent intent = new Intent(context, ResourceShareActivity.class);  
	    // With CLEAR_TOP, if an instance already exists in the task, the activities above it are
	    // removed and that instance is brought forward.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    context.startActivity(intent);
	    System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)this.getApplication()).TARGER_HEAP_UTILIZATION);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.resource_share_layout);
		rb_phone_check = (RadioButton)findViewById(R.id.rshare_iv_phone_check);
		rb_pc_check = (RadioButton)findViewById(R.id.rshare_iv_pc_check);
		btConnect = (Button)findViewById(R.id.btConnect);
		btCancel = (Button)findViewById(R.id.btCancel);
		vf = (ViewFlipper)findViewById(R.id.vf_01);
		listview = (ListView) findViewById(R.id.sliderpannel_listview);
		pannelBind = new SliderPannelBind(this, listview, mCurrent, mDeviceList);
		innercontainer = (LinearLayout)findViewById(R.id.innercontainer);
		ll_slidder = (RelativeLayout) findViewById(R.id.global_slidder); //侧滑布局
		navigateview = (NavigateView)findViewById(R.id.navigate_view);
		navigateview.init(mCurrent.mDeviceName);
		navigateview.setDeviceBind(mDeviceList, R.layout.spinner_device_item, R.id.spinner_iv_icon, R.id.spinner_tv_icon);
		// Index 6 is this screen's slot in the shared slider state, the same slot that onKeyDown
		// checks.
		navigateview.SetSlidderAction(innercontainer, ll_slidder, 6);
		pannelBind = new SliderPannelBind(this,listview, mCurrent, mDeviceList);
		listview.setAdapter(pannelBind);
        
        // Each listener acts only when its button becomes checked. Unchecking the other button
        // fires that button's listener with false, which does nothing, so the two listeners cannot
        // loop.
        rb_phone_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(rb_pc_check.isChecked()){
						rb_pc_check.setChecked(false);
					}
					rb_phone_check.setButtonDrawable(android.R.color.transparent);
				}
			}
		});
        rb_pc_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(rb_phone_check.isChecked()){
						rb_phone_check.setChecked(false);
					}
					rb_pc_check.setButtonDrawable(android.R.color.transparent);
				}
			}
        });
        
        btConnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The phone option is tested first. If neither option is checked, the choice is
				// only logged and the screen stays open.
				if(rb_phone_check.isChecked()){
					ResourceShareMainActivity.launch(ResourceShareActivity.this, mCurrent, mDeviceList);
					// The flipper is switched before finish(); onResume resets it to child 0
					// whenever this screen is shown again.
					vf.setDisplayedChild(1);
					finish();
				}else if(rb_pc_check.isChecked()){
					ResourceShareDeviceActivity.launch(ResourceShareActivity.this, mCurrent, mDeviceList);
					vf.setDisplayedChild(2);
					finish();
				}else{
					Log.i("提示", "请选择您要连接的设备类型!");
				}
			}
		});
        btCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		vf.setDisplayedChild(0);
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A value of 1 in slot 6 means the side panel is open. Back then closes the panel and
			// is consumed; otherwise the default Back handling runs.
			if (HomeActivity.isSlide[6] == 1) {
				navigateview.Disslider(innercontainer,ll_slidder,6);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
