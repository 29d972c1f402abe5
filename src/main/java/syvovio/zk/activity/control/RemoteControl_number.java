/*
 * Number-pad remote screen. Each button writes a short numeric code as text to the TCP socket that
 * the application holds, and then gives feedback by vibration and a tone when those settings are
 * on. Digit buttons send their own digit; back, quick, power and sound send 24, 17, 10 and 11.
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
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class RemoteControl_number extends Activity implements OnClickListener {
	
	private ToneGenerator mToneGenerator;
	private Vibrator mVibrator;
	/**
	 * Duration of both the vibration and the tone, in milliseconds.
	 */
	private static final int TONE_LENGTH_MS = 100;
	
	private Button power,back,sound,quick;
	private Button number0,number1,number2,number3,number4,number5,number6,number7,number8,number9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_remote_number_layout);
        
        mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        
        number0=(Button)findViewById(R.id.control_0);
        number0.setOnClickListener(this);
        number1=(Button)findViewById(R.id.control_1);
        number1.setOnClickListener(this);
        number2=(Button)findViewById(R.id.control_2);
        number2.setOnClickListener(this);
        number3=(Button)findViewById(R.id.control_3);
        number3.setOnClickListener(this);
        number4=(Button)findViewById(R.id.control_4);
        number4.setOnClickListener(this);
        number5=(Button)findViewById(R.id.control_5);
        number5.setOnClickListener(this);
        number6=(Button)findViewById(R.id.control_6);
        number6.setOnClickListener(this);
        number7=(Button)findViewById(R.id.control_7);
        number7.setOnClickListener(this);
        number8=(Button)findViewById(R.id.control_8);
        number8.setOnClickListener(this);
        number9=(Button)findViewById(R.id.control_9);
        number9.setOnClickListener(this);
        
        back=(Button)findViewById(R.id.control_back);
        back.setOnClickListener(this);
        quick=(Button)findViewById(R.id.control_quick);
        quick.setOnClickListener(this);
        power=(Button)findViewById(R.id.control_power);
        power.setOnClickListener(this);
        sound=(Button)findViewById(R.id.control_sound);
        sound.setOnClickListener(this);
    }

	public void onClick(View v) {
		// Only shows a notice; the switch below still runs and sendCode still writes.
		if(!((SyvovioApplication)getApplication()).isConnected){
			Toast.makeText(this, getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_SHORT).show();			
		}
		switch(v.getId()){
		case R.id.control_0:
			sendCode("0");
			break;
		case R.id.control_1:
			sendCode("1");
			break;
		case R.id.control_2:
			sendCode("2");
			break;
		case R.id.control_3:
			sendCode("3");
			break;
		case R.id.control_4:
			sendCode("4");
			break;
		case R.id.control_5:
			sendCode("5");
			break;
		case R.id.control_6:
			sendCode("6");
			break;
		case R.id.control_7:
			sendCode("7");
			break;
		case R.id.control_8:
			sendCode("8");
			break;
		case R.id.control_9:
			sendCode("9");
			break;
			
		case R.id.control_back:
			sendCode("24");
			break;
		case R.id.control_quick:
			sendCode("17");
			break;
		case R.id.control_power:
			sendCode("10");
			break;
		case R.id.control_sound:
			sendCode("11");
			break;
		}
		if(((SyvovioApplication)getApplication()).bVibrator){
			// The pattern alternates off and on times starting with off: wait 0, buzz 0, wait 0,
			// buzz 100 ms. Repeat index -1 plays it once.
			mVibrator.vibrate(new long[] { 0, 0, 0, TONE_LENGTH_MS }, -1);
		}
		if(((SyvovioApplication)getApplication()).bTone){
			try {
				// A tone failure is ignored so that the click still counts.
				// One generator serves every click of the screen.
				if(mToneGenerator==null){
					// Volume 80 on the 0 to 100 scale, on the music stream.
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,80);
				}
	            mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0,TONE_LENGTH_MS);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Writes the bare code with no line ending or separator over the socket shared through the
	 * application.
	 */
	private void sendCode(String code){
		Socket socket=((SyvovioApplication)getApplication()).socket;
		try {
			// Auto-flush only fires on println, printf or format, so the write needs the explicit
			// flush. The writer is left open because closing it would close the socket's stream.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()),true);
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
