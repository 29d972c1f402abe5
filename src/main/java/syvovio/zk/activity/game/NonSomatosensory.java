/*
 * A remote-control pad whose six buttons each write a fixed code string to the application's
 * shared TCP socket. A separate toggle button starts or stops SensorService. mSensorFlag is the
 * state shared by the toggle and onDestroy. It records whether this screen has the service
 * running, so the toggle knows which way to switch and onDestroy can stop a service left on.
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
import android.widget.ImageButton;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.service.SensorService;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class NonSomatosensory extends Activity implements OnClickListener {
	private Context mContext;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;

	private ImageButton up;
	private ImageButton down;
	private ImageButton left;
	private ImageButton right;
	private ImageButton ok;
	private ImageButton back;

	private Button mSensor;
	/**
	 * True only between a start and a stop issued from this screen. It starts false, so the first
	 * press starts the service.
	 */
	private boolean mSensorFlag = false;

	public static void launch(Context context) {
		Intent i = new Intent(context, NonSomatosensory.class);
		context.startActivity(i);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game_nonsomato_layout);
		mContext = this;
		((SyvovioApplication) getApplication()).mActivityList.add(this);

		this.up = (ImageButton) findViewById(R.id.game_up);
		this.up.setOnClickListener(this);
		this.down = (ImageButton) findViewById(R.id.game_down);
		this.down.setOnClickListener(this);
		this.left = (ImageButton) findViewById(R.id.game_left);
		this.left.setOnClickListener(this);
		this.right = (ImageButton) findViewById(R.id.game_right);
		this.right.setOnClickListener(this);
		this.ok = (ImageButton) findViewById(R.id.game_ok);
		this.ok.setOnClickListener(this);
		this.back = (ImageButton) findViewById(R.id.game_back);
		this.back.setOnClickListener(this);

		this.mSensor = (Button) findViewById(R.id.sensor_button);
		this.mSensor.setOnClickListener(mSensorClick);

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(
				R.string.titlebar_game));
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}

	private OnClickListener mSensorClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The first press starts the service, switches the button to its open drawable and
			// other label, and sets the flag; the second press reverses all three. The stop intent
			// needs no action because stopService matches the service by its component class.
			if (!mSensorFlag) {
				Intent mIntent = new Intent(mContext, SensorService.class);
				mIntent.setAction("syvovio.zk.service.SENSOR_SERVICE");
				mContext.startService(mIntent);
				mSensor.setBackgroundResource(R.drawable.game_sensor_open);
				mSensor.setText("\u5173\u95ed");
				mSensorFlag = true;
			} else {
				Intent mIntent = new Intent();
				mIntent.setClass(mContext, SensorService.class);
				mContext.stopService(mIntent);
				mSensor.setBackgroundResource(R.drawable.game_sensor_close);
				mSensor.setText("\u6253\u5f00");
				mSensorFlag = false;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (!((SyvovioApplication) getApplication()).isConnected) {
			Toast.makeText(this,
					this.getResources().getString(R.string.connect_tv_frist),
					Toast.LENGTH_SHORT).show();
		}
		final int id = v.getId();
		// Each button id maps to one fixed code string. Ids not listed here send nothing.
		switch (id) {
		case R.id.game_ok: {
			sendCode("22");
			break;
		}

		case R.id.game_back: {
			sendCode("24");
			break;
		}

		case R.id.game_up: {
			sendCode("18");
			break;
		}

		case R.id.game_down: {
			sendCode("19");
			break;
		}

		case R.id.game_left: {
			sendCode("20");
			break;
		}

		case R.id.game_right: {
			sendCode("21");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Writes the code with no line terminator to the socket held by the application. PrintWriter's
	 * autoflush applies only to println, printf and format, so the explicit flush is what pushes
	 * the write out. The writer is left unclosed, because closing it would close the socket's
	 * output stream. Any exception is printed and swallowed, including the NullPointerException
	 * when the socket field is null, so the press has no visible effect.
	 */
	private void sendCode(String strParameter) {
		Socket socket = ((SyvovioApplication) getApplication()).socket;
		try {
			PrintWriter socketWriter = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream()), true);
			socketWriter.write(strParameter);
			socketWriter.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void onDestroy() {
		// Stops the service only if this screen started it and the toggle has not stopped it
		// since.
		if (mSensorFlag) {
			Intent mIntent = new Intent();
			mIntent.setClass(mContext, SensorService.class);
			mContext.stopService(mIntent);
		}
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}

}
