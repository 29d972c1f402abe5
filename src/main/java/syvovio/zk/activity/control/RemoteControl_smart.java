/*
 * Smart-TV navigation remote screen. It has a directional pad with ok, plus power, sound, home,
 * toolbox, back and menu buttons. Each click maps the view id to a numeric code and writes it as
 * text to the TCP socket kept on the application: up, down, left and right send 18 to 21, ok 22,
 * home 65, toolbox 78, menu 17, back 24, power 10 and sound 11. Vibration and a short tone then
 * follow, as the application's settings allow.
 */
package syvovio.zk.activity.control;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class RemoteControl_smart extends Activity implements OnClickListener {
	
	private ToneGenerator mToneGenerator;
	private Vibrator mVibrator;
	private static final int TONE_LENGTH_MS = 100;
	
	/**
	 * The field named left is a button here, not a gesture state.
	 */
	private ImageButton ok,up,down,left,right;
	private ImageButton power,sound;
	private Button main,box,back,menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_remote_smart_layout);
        mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        
        ok=(ImageButton)findViewById(R.id.control_ok);
        ok.setOnClickListener(this);
        up=(ImageButton)findViewById(R.id.control_up);
        up.setOnClickListener(this);
        down=(ImageButton)findViewById(R.id.control_down);
        down.setOnClickListener(this);
        left=(ImageButton)findViewById(R.id.control_left);
        left.setOnClickListener(this);
        right=(ImageButton)findViewById(R.id.control_right);
        right.setOnClickListener(this);
        power=(ImageButton)findViewById(R.id.control_power);
        power.setOnClickListener(this);
        sound=(ImageButton)findViewById(R.id.control_sound);
        sound.setOnClickListener(this);
        
        main=(Button)findViewById(R.id.control_home);
        main.setOnClickListener(this);
        box=(Button)findViewById(R.id.control_toolbox);
        box.setOnClickListener(this);
        back=(Button)findViewById(R.id.control_back);
        back.setOnClickListener(this);
        menu=(Button)findViewById(R.id.control_menu);
        menu.setOnClickListener(this);
    }

	public void onClick(View v) {
		// Shows a notice when not connected but does not return, so the code below is still sent.
		if(!((SyvovioApplication)getApplication()).isConnected){
			Toast.makeText(this, getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_SHORT).show();			
		}
		switch(v.getId()){
		case R.id.control_back:
			sendCode("24");
			break;
		case R.id.control_toolbox:
			sendCode("78");
			break;
		case R.id.control_ok:
			sendCode("22");
			break;
		case R.id.control_up:
			sendCode("18");
			break;
		case R.id.control_down:
			sendCode("19");
			break;
		case R.id.control_left:
			sendCode("20");
			break;
		case R.id.control_right:
			sendCode("21");
			break;
		case R.id.control_power:
			sendCode("10");
			break;
		case R.id.control_sound:
			sendCode("11");
			break;
		case R.id.control_home:
			sendCode("65");
			break;
		case R.id.control_menu:
			sendCode("17");
			break;
		}
		if(((SyvovioApplication)getApplication()).bVibrator){
			// A single 100 ms buzz: the pattern starts with zero-length off and on steps, and -1
			// means no repeat.
			mVibrator.vibrate(new long[] { 0, 0, 0, TONE_LENGTH_MS }, -1);
		}
		if(((SyvovioApplication)getApplication()).bTone){
			try {
				// One generator serves every click of the screen.
				if(mToneGenerator==null){
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,80);
				}
	            // A 100 ms DTMF tone at volume 80 on the music stream.
	            mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0,TONE_LENGTH_MS);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The same wire format as the other remote screens: the bare code, no terminator.
	 */
	private void sendCode(String code){
		Socket socket=((SyvovioApplication)getApplication()).socket;
		try {
			// The explicit flush is needed because auto-flush ignores write. The writer stays
			// unclosed so the shared socket stays open.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()),true);
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			// Failures, including a null socket, are only logged.
			ex.printStackTrace();
		}
	}
}
