/*
 * Presents a remote-control pad of ten image buttons, and turns each tap into a short text code
 * written to a socket held by the application object. onCreate inflates the layout, gets the
 * vibrator and a tone generator, and registers the activity as the click listener on each button.
 * onClick maps the tapped button's id to a code, passes it to sendCode, then gives vibration and
 * tone feedback according to flags on the application. onResume moves every button to absolute
 * pixel coordinates chosen from five screen-width bands before the activity is shown. The
 * application object is the shared state: it supplies the socket, the connection flag, the
 * feedback flags and the heap-utilization target.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import dalvik.system.VMRuntime;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * 遥控第三风格
 */
public class RemoteControlThirdActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Duration in milliseconds used both for the feedback tone and for the single vibration pulse
	 * after each tap.
	 */
	private static final int TONE_LENGTH_MS = 100;
	private Vibrator mVibrator;
	/**
	 * Created once in onCreate on the music stream at volume 80, on the ToneGenerator scale of 0
	 * to 100.
	 */
	private ToneGenerator mToneGenerator;
	
	private ImageButton ibt_third_up, ibt_third_down, ibt_third_left, ibt_third_right, ibt_third_ok,
									ibt_third_main, ibt_third_return, ibt_third_app, ibt_third_setting, ibt_third_menu;
	
	/**
	 * Writes the code exactly as given; write() adds no line ending, so consecutive codes go out
	 * back to back on the stream. Any exception is only printed, including the
	 * NullPointerException from a null socket when no connection exists, so the user sees no error
	 * from a failed send.
	 */
	private void sendCode(String code) {
		Socket socket = ((SyvovioApplication)getApplication()).socket;
		Log.i("socket",""+socket);
		PrintWriter out;
		try {
			// A new writer chain is wrapped around the socket's stream on every call. The
			// autoflush flag only acts on println, printf and format, so the explicit flush below
			// is what pushes the written bytes out.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			out.write(code);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the application's heap-utilization target to the Dalvik runtime before the
		// layout is inflated.
		VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)this.getApplication()).TARGER_HEAP_UTILIZATION);
		setContentView(R.layout.remotecontrol_third_layout);
		
		// VIBRATOR_SERVICE is a static Context constant, reached here through the application
		// instance.
		mVibrator = (Vibrator) getApplication().getSystemService(getApplication().VIBRATOR_SERVICE);  
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		
		ibt_third_up = (ImageButton)findViewById(R.id.ibt_third_up);
		ibt_third_up.setOnClickListener(this);
		ibt_third_down = (ImageButton)findViewById(R.id.ibt_third_down);
		ibt_third_down.setOnClickListener(this);
		ibt_third_left = (ImageButton)findViewById(R.id.ibt_third_left);
		ibt_third_left.setOnClickListener(this);
		ibt_third_right = (ImageButton)findViewById(R.id.ibt_third_right);
		ibt_third_right.setOnClickListener(this);
		ibt_third_ok = (ImageButton)findViewById(R.id.ibt_third_ok);
		ibt_third_ok.setOnClickListener(this);
		ibt_third_main = (ImageButton)findViewById(R.id.ibt_third_main);
		ibt_third_main.setOnClickListener(this);
		ibt_third_return = (ImageButton)findViewById(R.id.ibt_third_return);
		ibt_third_return.setOnClickListener(this);
		ibt_third_app = (ImageButton)findViewById(R.id.ibt_third_app);
		ibt_third_app.setOnClickListener(this);
		ibt_third_setting = (ImageButton)findViewById(R.id.ibt_third_setting);
		ibt_third_setting.setOnClickListener(this);
		ibt_third_menu = (ImageButton)findViewById(R.id.ibt_third_menu);
		ibt_third_menu.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(!((SyvovioApplication) getApplication()).isConnected){
			Toast.makeText(this, "请先连接电视", Toast.LENGTH_SHORT).show();
		}
		// Each of the ten buttons maps to one fixed code string. An id not listed falls to default
		// and sends nothing, but the feedback below still plays.
		switch (v.getId()) {
			case R.id.ibt_third_up:
				sendCode("18");
				break;
			case R.id.ibt_third_down:
				sendCode("19");
				break;
			case R.id.ibt_third_left:
				sendCode("20");
				break;
			case R.id.ibt_third_right:
				sendCode("21");
				break;
			case R.id.ibt_third_ok:
				sendCode("22");
				break;
			case R.id.ibt_third_main:
				sendCode("65");
				break;
			case R.id.ibt_third_return:
				sendCode("24");
				break;
			case R.id.ibt_third_app:
				sendCode("62");
				break;
			case R.id.ibt_third_setting:
				sendCode("77");
				break;
			case R.id.ibt_third_menu:
				sendCode("17");
				break;
			default:
				break;
		}

		// Feedback runs after the send attempt on every click, whether or not a connection exists.
		if(((SyvovioApplication) getApplication()).bVibrator){
		    // The pattern alternates off and on durations starting with off: wait 0, vibrate 0,
		    // wait 0, vibrate 100, so the net effect is one 100 ms pulse. A repeat index of -1
		    // plays it only once.
		    mVibrator.vibrate( new long[]{0, 0, 0, TONE_LENGTH_MS}, -1); 
		}
		if(((SyvovioApplication) getApplication()).bTone){
			// Plays the DTMF 0 tone for TONE_LENGTH_MS; it is heard only if the tone flag is set,
			// independently of vibration.
			mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
		}
	}

	/**
	 * Widths fall into exactly one band: 1000 and above, 601 to 999, 560 to 600, 500 to 559, and
	 * below 500. Every value is in raw pixels, so the coordinates do not scale with density.
	 */
	@Override
	protected void onResume() {
		 DisplayMetrics dm = new DisplayMetrics();   
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 int screen_width = dm.widthPixels;
		 if(screen_width >= 1000){
			 int layoutfirst_height = 327;
			 // The up, down and ok buttons share this x. For example, at width 1080, third_up_x =
			 // 540 - 116 = 424, so the 231-wide up button spans 424 to 655, and ok starts at 324
			 // and spans 324 to 748.
			 int third_up_x = screen_width / 2 - 116;
			 ibt_third_up.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (231), (398), third_up_x, (layoutfirst_height)));
			 ibt_third_down.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (231), (398), third_up_x, (1035)));
			 ibt_third_left.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (398), (208), (third_up_x - 462), (747)));
			 ibt_third_right.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (398), (208), (third_up_x + 293), (747)));
			 ibt_third_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (424), (424), (third_up_x - 100), (647)));
			 ibt_third_return.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (347), (224), (10), (327)));
			 ibt_third_setting.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (347), (224), 10, (1143)));
			 ibt_third_app.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (347), (224), (833), (327)));
			 ibt_third_menu.setLayoutParams(new AbsoluteLayout.LayoutParams(
				     (347), (224), (833), (1143)));
	     }else if(screen_width > 600 && screen_width < 1000){
	    	 int layoutfirst_height = 201;
			 // Division binds tighter than subtraction, so 138 / 2 = 69 is taken first. At width
			 // 720 this gives 360 - 69 = 291.
			 int third_up_x = screen_width / 2 - 138 /2;
			 ibt_third_up.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (139), (211), third_up_x, (layoutfirst_height)));
			 ibt_third_down.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (139), (211), third_up_x, (625)));
			 ibt_third_left.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (239), (135), (third_up_x - 277), (449)));
			 ibt_third_right.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (239), (135), (third_up_x + 176), (449)));
			 ibt_third_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (255), (255), (third_up_x - 60), (390)));
			 ibt_third_return.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (208), (132), (10), (201)));
			 ibt_third_setting.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (208), (132), 10, (683)));
			 ibt_third_app.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (208), (132), (500), (201)));
			 ibt_third_menu.setLayoutParams(new AbsoluteLayout.LayoutParams(
				     (208), (132), (500), (683)));
	     }else if(screen_width >= 560 && screen_width <= 600){
	    	 int layoutfirst_height = 181;
			 // At width 600, third_up_x = 300 - 52 = 248, and the left and right arrows sit at 27
			 // and 393.
			 int third_up_x = screen_width / 2 - 104/2;
			 ibt_third_up.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (116), (191), third_up_x, (layoutfirst_height)));
			 ibt_third_left.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (191), (111), (third_up_x - 221), (405)));
			 ibt_third_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (212), (212), (third_up_x - 50), (352)));
			 ibt_third_right.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (191), (111), (third_up_x + 145), (405)));
			 ibt_third_down.setLayoutParams(new AbsoluteLayout.LayoutParams(
				     (116), (191), (third_up_x), (544)));
			 ibt_third_return.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (173), (119), (10), (181)));
			 ibt_third_setting.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (173), (119), 10, (616)));
			 ibt_third_app.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (173), (119), (417), (181)));
			 ibt_third_menu.setLayoutParams(new AbsoluteLayout.LayoutParams(
				     (173), (119), (417), (616)));
	     }else if(screen_width >= 500 && screen_width < 560){
	    	 int layoutfirst_height = 170;
			 // At width 540, third_up_x = 270 - 58 = 212, and the ok button starts at 167.
			 int third_up_x = screen_width / 2 - 58;
			 ibt_third_up.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (104), (179), third_up_x, (layoutfirst_height)));
			 ibt_third_left.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (179), (104), (third_up_x - 208), (380)));
			 ibt_third_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (191), (191), (third_up_x - 45), (330)));
			 ibt_third_right.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (179), (104), (third_up_x + 130), (378)));
			 ibt_third_down.setLayoutParams(new AbsoluteLayout.LayoutParams(
				     (104), (179), (third_up_x), (505)));
			 ibt_third_return.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (156), (112), (10), (170)));
			 ibt_third_setting.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (156), (112), 10, (578)));
			 ibt_third_app.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (156), (112), (375), (170)));
			 ibt_third_menu.setLayoutParams(new AbsoluteLayout.LayoutParams(
				     (156), (112), (375), (578)));
	     }else if(screen_width < 500){
	    	 int layoutfirst_height = 142;
			 // At width 480, third_up_x = 240 - 46 = 194, so the 92-wide up and down buttons span
			 // 194 to 286, centred on 240.
			 int third_up_x = screen_width / 2 - 92/2;
			 ibt_third_up.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (92), (149), third_up_x, (layoutfirst_height)));
			 ibt_third_down.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (92), (149), third_up_x, (431)));
			 ibt_third_left.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (159), (87), (third_up_x - 185), (317)));
			 ibt_third_right.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (159), (87), (third_up_x + 117), (317)));
			 ibt_third_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (170), (170), (third_up_x - 40), (275)));
			 ibt_third_return.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (139), (93), (10), (142)));
			 ibt_third_setting.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (139), (93), (10), (482)));
			 ibt_third_app.setLayoutParams(new AbsoluteLayout.LayoutParams(
			     (139), (93), (333), (142)));
			 ibt_third_menu.setLayoutParams(new AbsoluteLayout.LayoutParams(
				     (139), (93), (333), (482)));
	     }
		// The base onResume is called only after every button has been positioned.
		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the view's normal handling, including
		// click dispatch, still takes place.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
