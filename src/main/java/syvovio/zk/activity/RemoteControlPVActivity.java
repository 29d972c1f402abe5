/*
 * The program and volume page of the remote. Program up and down send "29" and "30", volume up and
 * down "25" and "26", start "10" and the voice checkbox "11", all through the same sendCode path
 * and feedback flags as the keypad page. voiceFlag tracks the checkbox and is flipped on every
 * checked change. A volume press while it is set unchecks the box and clears the flag.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import dalvik.system.VMRuntime;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class RemoteControlPVActivity extends Activity implements View.OnClickListener {

	private ImageButton start;
	private CheckBox voice;
	private ImageButton ibt_pup, ibt_pdown, ibt_vup, ibt_vdown;
	private RelativeLayout layout_v;
	private RelativeLayout layout_p;
	private FrameLayout flstart;
	private static final int TONE_LENGTH_MS = 100;
    private Vibrator mVibrator;
    private ToneGenerator mToneGenerator;

	/**
	 * Flipped on each checked change, so it is true after an odd number of changes since creation.
	 */
	private boolean voiceFlag = false;

	/**
	 * 发送数据到机顶盒
	 */
	private void sendCode(String code) {
		// Each call wraps the shared socket in a new writer that is not closed, so the connection
		// stays open. Exceptions are printed and dropped.
		Socket socket = ((SyvovioApplication) getApplication()).socket;
		PrintWriter out;
		try {
			out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())),true);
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
		setContentView(R.layout.remotecontrol_pv_layout);

		mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		start = (ImageButton) this.findViewById(R.id.ibt_control_start);
		voice = (CheckBox) this.findViewById(R.id.ibt_control_voice_silence);
		ibt_pup = (ImageButton) this.findViewById(R.id.ibt_control_p_up);
		ibt_pup.setOnClickListener(this);
		ibt_pdown = (ImageButton) this.findViewById(R.id.ibt_control_p_down);
		ibt_pdown.setOnClickListener(this);
		ibt_vup = (ImageButton) this.findViewById(R.id.ibt_control_v_up);
		ibt_vup.setOnClickListener(this);
		ibt_vdown = (ImageButton) this.findViewById(R.id.ibt_control_v_down);
		ibt_vdown.setOnClickListener(this);

		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!((SyvovioApplication)getApplication()).isConnected)
					Toast.makeText(RemoteControlPVActivity.this, "请先连接电视", Toast.LENGTH_SHORT).show();
				sendCode("10");
				if(((SyvovioApplication)getApplication()).bVibrator) {
					mVibrator.vibrate(new long[]{0, 0, 0, TONE_LENGTH_MS}, -1);
				}
				if (((SyvovioApplication) getApplication()).bTone)
					mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
			}
		});

		voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(!((SyvovioApplication)getApplication()).isConnected)
					Toast.makeText(RemoteControlPVActivity.this, "请先连接电视", Toast.LENGTH_SHORT).show();
				sendCode("11");
				// Also runs when onClick unchecks the box in code, so that path sends "11" and
				// produces feedback too.
				voiceFlag = !voiceFlag;
				if(((SyvovioApplication)getApplication()).bVibrator) {
					mVibrator.vibrate(new long[]{0, 0, 0, TONE_LENGTH_MS}, -1);
				}
				if (((SyvovioApplication) getApplication()).bTone)
					mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
			}
		});
	}
	@Override
	public void onClick(View v) {
		if(!((SyvovioApplication)getApplication()).isConnected)
			Toast.makeText(RemoteControlPVActivity.this, "请先连接电视", Toast.LENGTH_SHORT).show();
		
		switch (v.getId()) {
			case R.id.ibt_control_p_up:
				sendCode("29");
				Log.i("up", "29");
				break;
			case R.id.ibt_control_p_down:
				sendCode("30");
				break;
			case R.id.ibt_control_v_up:
				Log.i("voiceFlag", voiceFlag + "");
				// While the flag is set, setChecked(false) fires the checkbox listener first. That
				// sends "11" and flips voiceFlag to false, so volume up sends "11" then "25", with
				// feedback twice.
				if (voiceFlag) {
					voice.setChecked(false);
					voiceFlag = false;
				}
				sendCode("25");
				break;
			case R.id.ibt_control_v_down:
				sendCode("26");
				// Here the order is reversed: volume down while the flag is set sends "26" first,
				// and "11" then follows from the listener.
				if (voiceFlag) {
					voice.setChecked(false);
					voiceFlag = false;
				}
				break;
		}

		// Runs after every click, including the checkbox-driven send above, so a volume press that
		// unchecks the box vibrates or beeps twice.
		if(((SyvovioApplication)getApplication()).bVibrator) {
			mVibrator.vibrate(new long[]{0, 0, 0, TONE_LENGTH_MS}, -1);
		}
		if (((SyvovioApplication) getApplication()).bTone)
			mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests a collection after teardown, as the keypad page does; the VM may ignore it.
		System.gc();
	}
}
