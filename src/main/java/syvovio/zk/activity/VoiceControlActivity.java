/*
 * Remote-control screen that sends key codes and push-to-talk voice to a TV. The direction and OK
 * buttons write short text codes over the TCP socket shared through the application object.
 * Holding the speak button writes "voice:open" and starts a thread that records 16 kHz mono 16-bit
 * PCM from the microphone, sending each buffer as a UDP packet to the TV on port 7878. Releasing
 * the button writes "voice:close" and clears the flag that ends that loop. onCreate opens the UDP
 * socket and resolves the TV address, but only while the application reports a connection.
 * onResume places the buttons by screen width, and onDestroy closes the UDP socket.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.VerticalSeekBarLayoutView;

import dalvik.system.VMRuntime;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;

public class VoiceControlActivity extends Activity implements OnClickListener,
		 OnTouchListener {
	private static String TAG = "VoiceControlActivity";
	private ImageButton ibt_ciri_up, ibt_ciri_down, ibt_ciri_left,
			ibt_ciri_right, ibt_ciri_ok, ciri_voice_change,btnSpeak;
	private Handler handler;
	// 采样率16000，单声道，16位PCM
	private int frequence = 16000;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Both the local UDP port bound in onCreate and the destination port of every voice packet.
	 */
	private static final int PORT = 7878;
	// UDP numSocket
	private DatagramSocket client = null;
	private DatagramPacket sendPacket = null;
	private InetAddress tvAddress;

	// 当前是否在说话
	private boolean isSpeaking = false;
	
	public static PopupWindow pop;
	private Context mContext;
	
	/**
	 * Writes key as plain text to the socket shared through the application object. The
	 * PrintWriter's auto-flush acts only on println, so flush is needed after write. The writer is
	 * not closed, because closing it would close the shared socket's stream. Any failure,
	 * including a missing socket, is printed and dropped.
	 */
	private void sendCode(String key){
		Socket mSocket = ((SyvovioApplication)getApplication()).socket;
		Log.i("socket",""+mSocket);
		PrintWriter mPrintWriter;
		try {
			mPrintWriter = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(mSocket.getOutputStream())), true);
			mPrintWriter.write(key);
			mPrintWriter.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);  
		
		setContentView(R.layout.voicecontrol_layout);
		
		mContext = this;
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int screenWidth = mDisplayMetrics.widthPixels;
		int screenHeight = mDisplayMetrics.heightPixels;
		Log.i(screenWidth+"", screenHeight+"");
		
		// Worked example: a 1080 x 1920 screen gives popwidth 1080/14 = 77 and popheight 1920/4 =
		// 480.
		popwidth=screenWidth/14;
		popheight = screenHeight/4;
		
		mVibrator=(Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);//获得震动对象
		// Tone on the music stream at volume 80 of ToneGenerator's 0 to 100 range.
		mToneGenerator=new ToneGenerator(AudioManager.STREAM_MUSIC, 80);//获得提示音对象
		
		// If not connected, or if socket creation fails silently, client and tvAddress stay null.
		// sendVoiceData then ends in its catch.
		if(((SyvovioApplication) getApplication()).isConnected){
			try{
				// Binds local port 7878; if that bind fails, for example because another socket
				// still holds the port, the exception is swallowed and client stays null.
				client = new DatagramSocket(PORT);			
				client.setSoTimeout(2000);
				tvAddress = InetAddress.getByName(((SyvovioApplication) getApplication()).currentIp);
			}catch(Exception e){}	
		}
		else{
			Toast.makeText(this, "请先连接电视", Toast.LENGTH_SHORT).show();
		}
		
		
		btnSpeak = (ImageButton) findViewById(R.id.ciri_phone);
		btnSpeak.setOnTouchListener(this);

		ibt_ciri_up = (ImageButton) findViewById(R.id.ibt_ciri_up);
		ibt_ciri_up.setOnClickListener(this);
		ibt_ciri_down = (ImageButton) findViewById(R.id.ibt_ciri_down);
		ibt_ciri_down.setOnClickListener(this);
		ibt_ciri_left = (ImageButton) findViewById(R.id.ibt_ciri_left);
		ibt_ciri_left.setOnClickListener(this);
		ibt_ciri_right = (ImageButton) findViewById(R.id.ibt_ciri_right);
		ibt_ciri_right.setOnClickListener(this);
		ibt_ciri_ok = (ImageButton) findViewById(R.id.ibt_ciri_ok);
		ibt_ciri_ok.setOnClickListener(this);
		// The help dialog keeps appearing on each creation until the user picks the button that
		// clears HomeActivity.voiceInfo.
		if(HomeActivity.voiceInfo)
			info();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The toast does not stop processing; the touch is still handled below.
		if(!((SyvovioApplication) getApplication()).isConnected){
			Toast.makeText(this, "请先连接电视", Toast.LENGTH_SHORT).show();
		}
		int id=v.getId();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 可以自动进行震动和鸣响	
			switch (id) {
			case R.id.ciri_phone:	
				// Voice starts only when the application's myAppIconFlag is 3 or 4. Otherwise a
				// toast is shown, but vibration and tone still follow when enabled.
				if(((SyvovioApplication) getApplication()).myAppIconFlag == 3 || ((SyvovioApplication) getApplication()).myAppIconFlag == 4){
					// The open command is written before isSpeaking is set and the sender thread
					// is started, so the loop sees true on its first check.
					sendCode("voice:open");
					isSpeaking = true;
					Log.i("open", "open");
					// 开启子线程进行UDP数据的发送
					new Thread() {
						@Override
						public void run() {
							sendVoiceData();
						};
					}.start();
				}else{
					Toast.makeText(this, "请连接支持语音电视", Toast.LENGTH_SHORT).show();
				}
				if(((SyvovioApplication) getApplication()).bVibrator==true){
					// The pattern alternates off and on times: off 0, on 0, off 0, then on for
					// TONE_LENGTH_MS, giving one 100 ms buzz; -1 means no repeat.
					mVibrator.vibrate(new long[]{0,0,0,TONE_LENGTH_MS}, -1);//震动100ms
				}
				if(((SyvovioApplication) getApplication()).bTone==true){
					mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);//播放声音
				}
				break;
			default:
				break;
			}
		} 
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {		
			switch (id) {
			case R.id.ciri_phone:
				Log.i("close", "close");
				// Sent on every release, even when no voice session was opened. Clearing
				// isSpeaking lets the sender thread leave its loop after its current read and
				// send.
				sendCode("voice:close");
				isSpeaking = false;
				break;
			default:
				break;
			}

		}

			// Returning false lets the button handle ACTION_DOWN itself. It stays the touch target
			// and receives the matching ACTION_UP (or ACTION_CANCEL) that ends speaking.
			return false;

	}
        
	@Override
	public void onClick(View v) {
		if(!((SyvovioApplication) getApplication()).isConnected){
			Toast.makeText(this, "请先连接电视", Toast.LENGTH_SHORT).show();
		}
		int id = v.getId();
		// Each direction button and OK sends its own numeric string. Vibration and tone follow
		// whichever button was pressed.
		switch (id) {
		case R.id.ibt_ciri_up:
			sendCode("18");
			Log.i("up", "18");
			break;
		case R.id.ibt_ciri_down:
			sendCode("19");
			break;
		case R.id.ibt_ciri_left:
			sendCode("20");
			break;
		case R.id.ibt_ciri_right:
			sendCode("21");
			break;
		case R.id.ibt_ciri_ok:
			sendCode("22");
			break;
		}
		if(((SyvovioApplication) getApplication()).bVibrator==true){
			mVibrator.vibrate(new long[]{0,0,0,TONE_LENGTH_MS}, -1);//震动100ms
		}
		if(((SyvovioApplication) getApplication()).bTone==true){
			mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);//播放声音
		}
		
	}

	
	/**
	 * 发送语音
	 */
	private void sendVoiceData() {
		AudioRecord audioRecord = null;
		try {
			// 获得缓冲区字节大小
			int bufferSize = AudioRecord.getMinBufferSize(frequence,
					channelConfig, audioEncoding);
			// 创建AudioRecord对象
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					frequence, channelConfig, audioEncoding, bufferSize);

			byte[] buffer = new byte[bufferSize];
			int state = audioRecord.getState();
			// The toast is posted to the main looper because this runs on the sender thread.
			if(state!=AudioRecord.STATE_INITIALIZED){			
				handler=new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(VoiceControlActivity.this, "语音初始化失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
			Log.i("state",state+"");
			// If the recorder did not initialize, the toast is posted but the code goes on;
			// startRecording then throws, and the catch ends the thread.
			audioRecord.startRecording();

			int r = 0; // 存储录制进度
           // 定义循环，根据isSpeaking的值来判断是否继续录制
			while (isSpeaking) {
				int bufferReadResult = audioRecord.read(buffer, 0,buffer.length);
			    r++; // 自增进度值
				Log.d(TAG, "the buffer read len is " + bufferReadResult);
				Log.d(TAG, "the buffer num is " + r);
				// A negative error code from read makes the DatagramPacket constructor throw,
				// which ends the stream in the catch.
				sendPacket = new DatagramPacket(buffer, bufferReadResult, tvAddress,
				PORT);
				client.send(sendPacket);
			}
		// 录制结束
		audioRecord.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Frees the microphone, and stops it too when a failed send skipped the stop above.
			if (audioRecord != null)
				audioRecord.release();
		}
	} 
		

/**
 * Shows usage help. The positive button clears the static HomeActivity.voiceInfo flag so onCreate
 * skips the dialog next time; the negative button only closes it.
 */
private void info() {
    new AlertDialog.Builder(this)
                    .setTitle("操作方法")
                    .setIcon(R.drawable.logo)
                    .setMessage("1.使用语音需将电视端软件升级到最新\n2.长按语音键待电视提示可以说话时再说话\n3.说话结束再松开语音键\n4.语音初始化失败可能是手机芯片不支持")
                    .setPositiveButton("不再提示", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            	HomeActivity.voiceInfo = false;
                                }
                            })
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();

}

protected void onResume() {
	DisplayMetrics dm = new DisplayMetrics();
	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	int screen_width = dm.widthPixels; // 获得当前屏幕的宽度
	int ciri_up_x=0,ciri_up_y=0;	
	
	// Places the five buttons in an absolute layout by width band. Worked example at 1080 px:
	// ciri_up_x = 540 - 240 = 300, so up sits at (300, 0), left at (75, 225), OK at (225, 150),
	// right at (500, 230) and down at (300, 420).
	if(screen_width>=1000){
		ciri_up_x= screen_width/2-240;
		ibt_ciri_up.setLayoutParams(new AbsoluteLayout.LayoutParams(150,180, ciri_up_x,ciri_up_y));
		ibt_ciri_left.setLayoutParams(new AbsoluteLayout.LayoutParams(180, 150,ciri_up_x-225, 225));
		ibt_ciri_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(300,300, ciri_up_x-75, 150));
		ibt_ciri_right.setLayoutParams(new AbsoluteLayout.LayoutParams(180, 150, ciri_up_x+200, 230));
		ibt_ciri_down.setLayoutParams(new AbsoluteLayout.LayoutParams(150, 180, ciri_up_x, 420));
	}
	else if(screen_width>=600&&screen_width<1000){
			// At 720 px: ciri_up_x = 360 - 150 = 210, giving left at x 60, OK at 160 and right at
			// 340.
			ciri_up_x= screen_width/2-150; // up按钮顶部开始的宽度
			ibt_ciri_up.setLayoutParams(new AbsoluteLayout.LayoutParams(100,120, ciri_up_x,ciri_up_y));
			ibt_ciri_left.setLayoutParams(new AbsoluteLayout.LayoutParams(120, 100,ciri_up_x-150, 150));
			ibt_ciri_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(200,200, ciri_up_x-50, 100));
			ibt_ciri_right.setLayoutParams(new AbsoluteLayout.LayoutParams(120, 100, ciri_up_x+130, 150));
			ibt_ciri_down.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 120, ciri_up_x, 280));
	}
	else if(screen_width>=500&&screen_width<600){
			// At 540 px: ciri_up_x = 270 - 130 = 140, giving left at x 30, OK at 110 and right at
			// 240.
			ciri_up_x= screen_width/2-130;
			ibt_ciri_up.setLayoutParams(new AbsoluteLayout.LayoutParams(80,90, ciri_up_x,ciri_up_y));
			ibt_ciri_left.setLayoutParams(new AbsoluteLayout.LayoutParams(90, 80,ciri_up_x-110, 105));
			ibt_ciri_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(140,140, ciri_up_x-30, 75));
			ibt_ciri_right.setLayoutParams(new AbsoluteLayout.LayoutParams(90, 80, ciri_up_x+100, 105));
			ibt_ciri_down.setLayoutParams(new AbsoluteLayout.LayoutParams(80, 90, ciri_up_x, 200));
	}
	else if(screen_width<500){
		// At 480 px: ciri_up_x = 240 - 110 = 130. Left's x here is 150 - 130 = 20, OK is at 100
		// and right at 230.
		ciri_up_x= screen_width/2-110;
		ibt_ciri_up.setLayoutParams(new AbsoluteLayout.LayoutParams(80,90, ciri_up_x,ciri_up_y));
		ibt_ciri_left.setLayoutParams(new AbsoluteLayout.LayoutParams(90, 80,150-ciri_up_x, 105));
		ibt_ciri_ok.setLayoutParams(new AbsoluteLayout.LayoutParams(140,140, ciri_up_x-30, 75));
		ibt_ciri_right.setLayoutParams(new AbsoluteLayout.LayoutParams(90, 80, ciri_up_x+100, 105));
		ibt_ciri_down.setLayoutParams(new AbsoluteLayout.LayoutParams(80, 90, ciri_up_x, 200));
	}
super.onResume();
}

@Override
protected void onDestroy(){
	super.onDestroy();
	// 释放UDP端口，以便再次进入时可以重新绑定
	if(client != null){
		client.close();
	}
	System.gc();
}
	private int popwidth,popheight;
	private Timer timer;
	public int currentVol;
	private Vibrator mVibrator;//手机震动
	private ToneGenerator mToneGenerator;//产生声音提示
	/**
	 * Length in milliseconds of both the vibration pulse and the tone.
	 */
	private static final int TONE_LENGTH_MS=100;
	public VerticalSeekBarLayoutView seekbarview;
	
}
