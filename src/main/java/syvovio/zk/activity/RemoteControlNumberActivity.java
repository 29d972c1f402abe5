/*
 * A numeric keypad remote: each button writes a fixed code string to the socket held by the
 * application object, then gives feedback. Digit buttons send their digit, back sends "24", menu
 * "17", start "10", and the voice checkbox "11". After sending, a short vibration plays when the
 * application's bVibrator flag is set, and a tone plays when bTone is set. sendCode writes through
 * a new writer on each call and prints and swallows any exception, including the
 * NullPointerException from a null socket.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.Service;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import dalvik.system.VMRuntime;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class RemoteControlNumberActivity extends Activity implements View.OnClickListener {

	private ImageButton start;
	private CheckBox voice;
	private ImageButton number0,number1,number2,number3,number4,number5,number6,number7,number8,number9,back,menu;
	/**
	 * Used both as the tone duration and as the length of the final vibration segment.
	 */
	private static final int TONE_LENGTH_MS = 100;
    private Vibrator mVibrator;
    private ToneGenerator mToneGenerator;

	/**
	 * 发送数据到机顶盒
	 */
	private void sendCode(String code) {
		// The writer is never closed, so the shared socket stays open for later codes. write adds
		// no separator, and the explicit flush is needed because auto-flush applies only to
		// println.
		Socket socket = ((SyvovioApplication)getApplication()).socket;
		Log.i("socket",socket+"");
		PrintWriter out;
		try {
			out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())),
					true);
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime()
				.setTargetHeapUtilization(
						((SyvovioApplication) getApplication()).TARGER_HEAP_UTILIZATION);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remotecontrol_number_layout);

        mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		// Tones play on the music stream at volume 80 of ToneGenerator's 0–100 range.
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		start = (ImageButton) this.findViewById(R.id.ibt_control_start);
		voice = (CheckBox) this.findViewById(R.id.ibt_control_voice_silence);

		number0 = (ImageButton) this.findViewById(R.id.ibt_number0);
		number0.setOnClickListener(this);

		number1 = (ImageButton) this.findViewById(R.id.ibt_number1);
		number1.setOnClickListener(this);

		number2 = (ImageButton) this.findViewById(R.id.ibt_number2);
		number2.setOnClickListener(this);

		number3 = (ImageButton) this.findViewById(R.id.ibt_number3);
		number3.setOnClickListener(this);

		number4 = (ImageButton) this.findViewById(R.id.ibt_number4);
		number4.setOnClickListener(this);

		number5 = (ImageButton) this.findViewById(R.id.ibt_number5);
		number5.setOnClickListener(this);

		number6 = (ImageButton) this.findViewById(R.id.ibt_number6);
		number6.setOnClickListener(this);

		number7 = (ImageButton) this.findViewById(R.id.ibt_number7);
		number7.setOnClickListener(this);

		number8 = (ImageButton) this.findViewById(R.id.ibt_number8);
		number8.setOnClickListener(this);

		number9 = (ImageButton) this.findViewById(R.id.ibt_number9);
		number9.setOnClickListener(this);

		back = (ImageButton) this.findViewById(R.id.ibt_number_back);
		back.setOnClickListener(this);

		menu = (ImageButton) this.findViewById(R.id.ibt_number_menu);
		menu.setOnClickListener(this);

		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!((SyvovioApplication)getApplication()).isConnected)
					Toast.makeText(RemoteControlNumberActivity.this, "请先连接电视", Toast.LENGTH_SHORT).show();
				sendCode("10");
				if (((SyvovioApplication) getApplication()).bVibrator) {
					// The pattern alternates off and on durations starting with off: 0 off, 0 on,
					// 0 off, then 100 ms on. Repeat index -1 plays it once.
					mVibrator.vibrate(new long[] { 0, 0, 0, TONE_LENGTH_MS }, -1);
				}
				if (((SyvovioApplication) getApplication()).bTone)
					mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
			}
		});

		// Sends "11" on every checked change in either direction, including changes made through
		// setChecked.
		voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(!((SyvovioApplication)getApplication()).isConnected)
					Toast.makeText(RemoteControlNumberActivity.this, "请先连接电视", Toast.LENGTH_SHORT).show();
				sendCode("11");
				if (((SyvovioApplication) getApplication()).bVibrator) {
					mVibrator.vibrate(new long[] { 0, 0, 0, TONE_LENGTH_MS }, -1);
				}
				if (((SyvovioApplication) getApplication()).bTone)
					mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// One listener serves all twelve keypad buttons. The feedback after the switch runs for
		// any id, even an unmatched one.
		if(!((SyvovioApplication)getApplication()).isConnected)
			Toast.makeText(RemoteControlNumberActivity.this, "请先连接电视", Toast.LENGTH_SHORT).show();

		switch (v.getId()) {
		//number
			case R.id.ibt_number1:
				sendCode("1");
				break;
			case R.id.ibt_number2:
				sendCode("2");
				break;
			case R.id.ibt_number3:
				sendCode("3");
				break;
			case R.id.ibt_number4:
				sendCode("4");
			break;
			case R.id.ibt_number5:
				sendCode("5");
				break;
			case R.id.ibt_number6:
				sendCode("6");
				break;
			case R.id.ibt_number7:
				sendCode("7");
				break;
			case R.id.ibt_number8:
				sendCode("8");
				break;
			case R.id.ibt_number9:
				sendCode("9");
				break;
			case R.id.ibt_number_back:
				sendCode("24");
				Log.i("back", "24");
				break;
			case R.id.ibt_number0:
				sendCode("0");
				Log.i("0","0");
				break;
			case R.id.ibt_number_menu:
				sendCode("17");
				Log.i("meun","17");
				break;
			default:break;
		}
		if(((SyvovioApplication)getApplication()).bVibrator) {
			mVibrator.vibrate(new long[]{0, 0, 0, TONE_LENGTH_MS}, -1);
		}
		if (((SyvovioApplication) getApplication()).bTone)
			mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests a collection after teardown; the VM may ignore it.
		System.gc();
	}
}
