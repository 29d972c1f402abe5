/*
 * Power and volume remote screen. On create it shows an info toast if the application's isInfo
 * flag is set, then wires six image buttons. Each click writes a numeric code to the application's
 * shared TCP socket: power 10, sound 11, volume up and down 25 and 26, and p up and down 29 and
 * 30. It then vibrates and plays a short tone when those settings are on.
 */
package syvovio.zk.activity.control;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class RemoteControl_pv extends Activity implements OnClickListener {
	
	private ToneGenerator mToneGenerator;
	private Vibrator mVibrator;
	private static final int TONE_LENGTH_MS = 100;
	
	private ImageButton power,sound,v_add,v_reduce,p_add,p_reduce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_remote_pv_layout);
        if(((SyvovioApplication)getApplication()).isInfo){
        	Toast.makeText(this, getResources().getString(R.string.control_remote_info), Toast.LENGTH_SHORT).show();
        }
        mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        
        power=(ImageButton)findViewById(R.id.control_power);
        power.setOnClickListener(this);
        sound=(ImageButton)findViewById(R.id.control_sound);
        sound.setOnClickListener(this);
        p_add=(ImageButton)findViewById(R.id.control_p_add);
        p_add.setOnClickListener(this);
        p_reduce=(ImageButton)findViewById(R.id.control_p_reduce);
        p_reduce.setOnClickListener(this);
        v_add=(ImageButton)findViewById(R.id.control_v_add);
        v_add.setOnClickListener(this);
        v_reduce=(ImageButton)findViewById(R.id.control_v_reduce);
        v_reduce.setOnClickListener(this);
    }

	public void onClick(View v) {
		// The notice does not stop the click; the code is still sent.
		if(!((SyvovioApplication)getApplication()).isConnected){
			Toast.makeText(this, getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_SHORT).show();			
		}
		switch(v.getId()){
		case R.id.control_power:
			sendCode("10");
			break;
		case R.id.control_sound:
			sendCode("11");
			break;
		case R.id.control_p_reduce:
			sendCode("30");
			break;
		case R.id.control_p_add:
			sendCode("29");
			break;
		case R.id.control_v_reduce:
			sendCode("26");
			break;
		case R.id.control_v_add:
			sendCode("25");
			break;
		}
		if(((SyvovioApplication)getApplication()).bVibrator){
			// Plays once: zero waits, then one 100 ms buzz.
			mVibrator.vibrate(new long[] { 0, 0, 0, TONE_LENGTH_MS }, -1);
		}
		if(((SyvovioApplication)getApplication()).bTone){
			try {
				// One generator serves every click of the screen.
				if(mToneGenerator==null){
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,80);
				}
	            // Created lazily at volume 80; any tone failure is swallowed.
	            mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0,TONE_LENGTH_MS);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The code goes out as bare text with no terminator. The explicit flush is needed because
	 * write does not trigger auto-flush.
	 */
	private void sendCode(String code){
		Socket socket=((SyvovioApplication)getApplication()).socket;
		try {
			// Not closed, since closing it would close the shared socket's output stream.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()),true);
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
