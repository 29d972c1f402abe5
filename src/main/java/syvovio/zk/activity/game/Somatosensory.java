/*
 * A game-mode controller. On creation it decides whether to send GAME_CONTROL:ON over the shared
 * TCP socket, using the current TV's device flag or, when that is missing, the application's icon
 * flag, and it toasts which mode applies. Its seven buttons report both press and release: onTouch
 * sends a GAMEREMOTE message with ACTION=0 on finger down and ACTION=1 on finger up, each with a
 * fixed VALUE per button. SensorService runs for the whole life of the screen, started in onCreate
 * and stopped in onDestroy, which also sends GAME_CONTROL:OFF.
 */
package syvovio.zk.activity.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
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

public class Somatosensory extends Activity implements OnTouchListener {
	private Context mContext;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;

	private ImageButton up;
	private ImageButton down;
	private ImageButton left;
	private ImageButton right;
	private ImageButton ok;
	private ImageButton back;
	private Button menu;

	public static void launch(Context context) {
		Intent i = new Intent(context, Somatosensory.class);
		context.startActivity(i);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game_somatosensory_layout);
		mContext = this;
		((SyvovioApplication) getApplication()).mActivityList.add(this);
		// The length check guards subSequence(3, 4), which reads the fourth character. A null or
		// shorter flag falls through to the icon-flag branch. Example: flag "0001" has '1' at
		// index 3, so game mode is switched on; "0010" shows the other toast.
		if (((SyvovioApplication) getApplication()).mCurrentTV != null
				&& ((SyvovioApplication) getApplication()).mCurrentTV.mDeviceFlag != null
				&& ((SyvovioApplication) getApplication()).mCurrentTV.mDeviceFlag
						.length() >= 4) {
			if (((SyvovioApplication) getApplication()).mCurrentTV.mDeviceFlag
					.subSequence(3, 4).equals("1")) {
				// The message goes out before the buttons are wired; sendCode needs only the
				// application's socket.
				this.sendCode("GAME_CONTROL:ON");
				Toast.makeText(
						this,
						this.getResources().getString(
								R.string.game_in_gamemode),
						Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(
						this,
						this.getResources().getString(
								R.string.game_for_gamemode),
						Toast.LENGTH_SHORT).show();
		} else {
			// Without a usable device flag, an icon flag of 3 or more counts the same as a '1' in
			// the device flag.
			if (((SyvovioApplication) getApplication()).myAppIconFlag >= 3) {
				this.sendCode("GAME_CONTROL:ON");
				Toast.makeText(
						this,
						this.getResources().getString(
								R.string.game_in_gamemode),
						Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(
						this,
						this.getResources().getString(
								R.string.game_for_gamemode),
						Toast.LENGTH_SHORT).show();
		}

		this.up = (ImageButton) findViewById(R.id.game_up);
		this.up.setOnTouchListener(this);
		this.down = (ImageButton) findViewById(R.id.game_down);
		this.down.setOnTouchListener(this);
		this.left = (ImageButton) findViewById(R.id.game_left);
		this.left.setOnTouchListener(this);
		this.right = (ImageButton) findViewById(R.id.game_right);
		this.right.setOnTouchListener(this);
		this.ok = (ImageButton) findViewById(R.id.game_ok);
		this.ok.setOnTouchListener(this);
		this.back = (ImageButton) findViewById(R.id.game_back);
		this.back.setOnTouchListener(this);
		this.menu = (Button) findViewById(R.id.game_menu);
		this.menu.setOnTouchListener(this);

		// Started unconditionally, unlike the toggle on the non-somatosensory screen; onDestroy
		// stops it.
		Intent mIntent = new Intent(mContext, SensorService.class);
		mIntent.setAction("syvovio.zk.service.SENSOR_SERVICE");
		mContext.startService(mIntent);

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(
				R.string.titlebar_game));
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}

	/**
	 * The explicit flush is needed because PrintWriter autoflush covers only println, printf and
	 * format. The writer stays unclosed so the shared socket's stream stays open. Any failure,
	 * including a null socket, is printed and dropped.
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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int id = v.getId();
		// Only ACTION_DOWN and ACTION_UP send anything; moves and cancels send nothing. Example:
		// tapping up sends ACTION=0,VALUE=18 on touch and ACTION=1,VALUE=18 on release.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (id) {
			case R.id.game_ok: {
				this.sendCode("GAMEREMOTE:ACTION=0,VALUE=22");
				break;
			}
			case R.id.game_back: {
				this.sendCode("GAMEREMOTE:ACTION=0,VALUE=24");
				break;
			}
			case R.id.game_up: {
				this.sendCode("GAMEREMOTE:ACTION=0,VALUE=18");
				Log.i("", "GAMEREMOTE:ACTION=DOWN,VALUE=18");
				break;
			}
			case R.id.game_down: {
				this.sendCode("GAMEREMOTE:ACTION=0,VALUE=19");
				break;
			}
			case R.id.game_left: {
				this.sendCode("GAMEREMOTE:ACTION=0,VALUE=20");
				break;
			}
			case R.id.game_right: {
				this.sendCode("GAMEREMOTE:ACTION=0,VALUE=21");
				break;
			}
			case R.id.game_menu: {
				this.sendCode("GAMEREMOTE:ACTION=0,VALUE=17");
				break;
			}
			default:
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (id) {
			case R.id.game_ok: {
				this.sendCode("GAMEREMOTE:ACTION=1,VALUE=22");
				break;
			}
			case R.id.game_back: {
				this.sendCode("GAMEREMOTE:ACTION=1,VALUE=24");
				break;
			}
			case R.id.game_up: {
				this.sendCode("GAMEREMOTE:ACTION=1,VALUE=18");
				break;
			}
			case R.id.game_down: {
				this.sendCode("GAMEREMOTE:ACTION=1,VALUE=19");
				break;
			}
			case R.id.game_left: {
				this.sendCode("GAMEREMOTE:ACTION=1,VALUE=20");
				break;
			}
			case R.id.game_right: {
				this.sendCode("GAMEREMOTE:ACTION=1,VALUE=21");
				break;
			}
			case R.id.game_menu: {
				this.sendCode("GAMEREMOTE:ACTION=1,VALUE=17");
				break;
			}
			default:
				break;
			}
		}
		// Returning false lets each button run its own touch handling, so its pressed state still
		// shows. Because the buttons are clickable, that handling consumes ACTION_DOWN, which
		// keeps the matching ACTION_UP coming back through this listener.
		return false;
	}

	protected void onDestroy() {
		Intent mIntent = new Intent();
		mIntent.setClass(mContext, SensorService.class);
		mContext.stopService(mIntent);
		// Stops the service, then sends OFF on the socket, then releases the bottom bar. All three
		// happen before super.onDestroy.
		sendCode("GAME_CONTROL:OFF");
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}

}
