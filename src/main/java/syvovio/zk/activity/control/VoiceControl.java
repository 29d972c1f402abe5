/*
 * Sends button codes to a TV over the application's shared TCP socket, and streams microphone
 * audio to it over UDP while the voice button is held. Pressing the voice button sends
 * "voice:open", sets isSpeaking and starts a thread. That thread binds a UDP socket, reads 16 kHz
 * mono 16-bit PCM in a loop, posts loudness levels to mHandler for the eight-dot meter and sends
 * each buffer as a datagram. Releasing or cancelling the touch clears isSpeaking and sends
 * "voice:close", which ends the loop; the thread then sends the packet count and closes the
 * socket. The volume button opens a popup slider whose value a timer polls and forwards.
 */
package syvovio.zk.activity.control;

import android.app.Activity;
import android.app.Service;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.VerticalSeekBarLayoutView;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clicks handle the direction, OK, back and volume buttons; touch handles only the push-to-talk
 * voice button, because it must see both press and release.
 */
public class VoiceControl extends Activity implements android.view.View.OnClickListener,View.OnTouchListener {
	
	private ImageButton ok,voice,left,right,up,down,adjust_sound;
	private Button back;
	private ImageView[] mImages;
	private LinearLayout voice_ing;
	
	//录音相关参数
	private int sampleRate = 16000;	//录制频率
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * Bound to local PORT for one voice session, closed when the session ends and reopened by
	 * openVoice on each press.
	 */
	private DatagramSocket client = null;
	private DatagramPacket sendPacket = null;
	private InetAddress tvAddress;
	
	private Vibrator mVibrator;
	private ToneGenerator mToneGenerator;
	
	/**
	 * Static so it outlives this activity instance; built in initVoice, started and stopped per
	 * press in startRecord, and released only by initVoice or stopVoice.
	 */
	private static AudioRecord record = null;	//录音句柄
	private Handler handler;
	/**录音最小buffer大小 */
	private int minBufferSize;
	/**已发送的语音包数*/
	private int dataNum = 0;
	
	/**
	 * Created on the main thread during construction, so handleMessage runs there and the record
	 * thread can drive the meter views through it; what 0 carries the dB value as a boxed Integer.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				int x = (Integer) msg.obj;
				displayVoiceSize(x);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_voice_layout);
		mVibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		// Volume 80 of 100 on the music stream, used for the 100 ms key-press beep.
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,80);
		voice_ing = (LinearLayout) findViewById(R.id.control_voice_ing);
		
		voice = (ImageButton) findViewById(R.id.control_voice);
		voice.setOnTouchListener(this);
		
		ok = (ImageButton) findViewById(R.id.control_ok);
		ok.setOnClickListener(this);
		up = (ImageButton) findViewById(R.id.control_up);
		up.setOnClickListener(this);
		down = (ImageButton) findViewById(R.id.control_down);
		down.setOnClickListener(this);
		left = (ImageButton) findViewById(R.id.control_left);
		left.setOnClickListener(this);
		right = (ImageButton) findViewById(R.id.control_right);
		right.setOnClickListener(this);
		
		adjust_sound = (ImageButton) findViewById(R.id.control_adjust_sound);
		adjust_sound.setOnClickListener(this);
		back = (Button) findViewById(R.id.voice_back);
		back.setOnClickListener(this);
		// Order matters: initVoiceSizeView needs voice_ing found above, and initVoice must build
		// the recorder before any press reaches startRecord.
		initVoiceSizeView();
		initVoice();
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		if(!((SyvovioApplication) getApplication()).isConnected){
			Toast.makeText(VoiceControl.this, VoiceControl.this.getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_SHORT).show();
		}else{
			int id = v.getId();
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				switch (id) {
				case R.id.control_voice:
					// A device flag of at least four characters decides support by its first
					// character: "1010" enables voice, "0110" shows the unsupported toast. Without
					// such a flag, a myAppIconFlag of 3 or more is used instead.
					if(((SyvovioApplication) getApplication()).mCurrentTV.mDeviceFlag!=null && ((SyvovioApplication) getApplication()).mCurrentTV.mDeviceFlag.length()>=4){
						String flag = ((SyvovioApplication) getApplication()).mCurrentTV.mDeviceFlag;
						if(flag.subSequence(0, 1).equals("1")){
							sendCode("voice:open");
							isSpeaking = true;
							displayVoiceSize(0);
							voice_ing.setVisibility(View.VISIBLE);
							openVoice();
						}else{
							Toast.makeText(VoiceControl.this, VoiceControl.this.getResources().getString(R.string.control_tv_for_voice), Toast.LENGTH_SHORT).show();
						}
					}else{
						if(((SyvovioApplication) getApplication()).myAppIconFlag>= 3){
							sendCode("voice:open");
							isSpeaking = true;
							displayVoiceSize(0);
							voice_ing.setVisibility(View.VISIBLE);
							openVoice();
						}else{
							Toast.makeText(VoiceControl.this, VoiceControl.this.getResources().getString(R.string.control_tv_for_voice), Toast.LENGTH_SHORT).show();
						}
					}
					// Feedback plays on every press of the voice button, whether voice is
					// supported or not.
					try{
						if(((SyvovioApplication)getApplication()).bVibrator){
							mVibrator.vibrate(new long[]{0,0,0,100},-1);
						}
						if(((SyvovioApplication)getApplication()).bTone){
							mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0,100);
						}
					}catch(Exception e){
						
					}

					break;
				default:
					break;
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				switch (id) {
				case R.id.control_voice:
					isSpeaking = false;
					sendCode("voice:close");
					voice_ing.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		}
		
		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}
	
	/**打开UDP连接并开始录音发送*/
	private void openVoice(){
		Thread recordThread = new Thread(){
			public void run() {
				try {
					
					// A socket left from an earlier press still holds PORT, so it is closed first;
					// binding the same local port again would throw.
					if(client!=null){
						client.close();
						client = null;
					}
					client = new DatagramSocket(PORT);
					 client.setSoTimeout(2000);
					tvAddress = InetAddress.getByName(((SyvovioApplication)getApplication()).currentIp);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (SocketException e) {
					e.printStackTrace();
				}
				// Failures above are only printed and recording still starts; a null client makes
				// the first send throw into startRecord's catch, which ends the session with a
				// toast.
				startRecord();
			};
		};
		recordThread.start();
	}

	public void onClick(View v) {
		// The toast does not return, so the button code below is still attempted.
		if(!((SyvovioApplication) getApplication()).isConnected){
			Toast.makeText(VoiceControl.this, VoiceControl.this.getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_SHORT).show();
		}
		int id = v.getId();
		// Each button maps to a fixed numeric code string; only the volume button sends a text
		// command.
		switch (id) {
		case R.id.control_power:
			sendCode("10");
			break;
		case R.id.control_sound:
			sendCode("11");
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
		case R.id.voice_back:
			sendCode("24");
			break;
		case R.id.control_adjust_sound:
		{
			// A second press on the volume button closes the open slider and cancels its timer,
			// returning before the feedback below.
			if (pop != null && pop.isShowing()) {
				try {
					pop.dismiss();
					pop = null;
					timer.cancel();
					return;
				} catch (Exception e) {
					return;
				}
			}
			else {
				((SyvovioApplication)getApplication()).volume = -1;
				// volume is reset to -1 first so initSoundBar can tell the TV's reply apart from
				// an older value.
				sendCode("TV_CONTROL:GET_VOLUME");
				initSoundBar(v);
			}
			break;
		}
		default:
			break;
		}
		try{
			// Pattern {0,0,0,100} waits 0, buzzes 0, waits 0, then buzzes 100 ms; -1 means no
			// repeat. Feedback failures are ignored because the code has already been sent.
			if(((SyvovioApplication)getApplication()).bVibrator){
				mVibrator.vibrate(new long[]{0,0,0,100},-1);
			}
			if(((SyvovioApplication)getApplication()).bTone){
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0,100);
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Last slider value seen by the timer task, which reads and writes it on the timer thread.
	 */
	public int currentVol = 0;
	/**
	 * Static, like pop, so the slider state is shared by every instance of this screen.
	 */
	public static Timer timer;
	private void initSoundBar(View v) {
		try {
			pop = new PopupWindow(VoiceControl.this);
			seekbarview = new VerticalSeekBarLayoutView(VoiceControl.this);
			// the TV's reply sets volume on the reader thread: wait for it, at most 1 s
			for (int i = 0; i < 20 && ((SyvovioApplication)getApplication()).volume < 0; i++) {
				// This sleep runs on the UI thread, so opening the slider can hold the screen for
				// up to 20 × 50 ms; with no reply, the bar is given -1.
				Thread.sleep(50);
			}
			seekbarview.setBarProgress(((SyvovioApplication)getApplication()).volume);
			// only a drag sends: the shared slider value may be an earlier screen's
			currentVol = seekbarview.getBarProgress();
			pop.setWidth(v.getWidth());
			// Four button-heights tall, placed so the popup's bottom sits 10 px below the button's
			// top edge.
			pop.setHeight(v.getHeight()*4);
			pop.setBackgroundDrawable(null);
			pop.setContentView(seekbarview);
			int[] location = new int[4];
			v.getLocationOnScreen(location);
			pop.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - pop.getHeight()+10);
			pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			timer = new Timer();
			// Every 300 ms the slider is polled and only a change is sent: a drag from 10 to 12
			// sends "TV_CONTROL:SET_VOLUME=12" once.
			TimerTask task = new TimerTask() {
				public void run() {
					int preVol = currentVol;
					currentVol = seekbarview.getBarProgress();
					if (preVol != currentVol) {
						sendCode("TV_CONTROL:SET_VOLUME="+currentVol);
					}
				}
			};
			timer.schedule(task, 0, 300);
		} catch (Exception e1) {
		}
	}
	
	public VerticalSeekBarLayoutView seekbarview;
	public static PopupWindow pop;
	
	private void initVoice(){
		// The static recorder may still hold the microphone from an earlier instance, so it is
		// released before a new one is made.
		if(record!=null){
			record.release();
			record = null;
		}
		try{
			// Platform minimum for 16 kHz mono 16-bit; startRecord reads and sends one buffer of
			// this size at a time. A failure leaves record null, and startRecord then falls into
			// its catch.
			minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioEncoding, minBufferSize);
		}catch(Exception e){
			
		}
	}
	
	/** 录音并通过UDP发送语音数据，结束后发送语音包总数 */
	private void startRecord() {
		try{
			byte[] buffer = new byte[minBufferSize];
			
			int state = record.getState();
			dataNum = 0;
			// If the recorder did not initialize, nothing is sent over UDP and a toast is posted
			// to the main looper.
			if (state == AudioRecord.STATE_INITIALIZED) {
				record.startRecording();
				while (isSpeaking && record != null) {
					int bufferReadResult = record.read(buffer, 0,
							buffer.length);
					int i = 0, s, w;
					// 按半个缓冲区计算音量(dB)，通知界面显示声量柱
					for (; i < bufferReadResult;) {
						s = 0;
						// Each read yields two levels: for 1280 bytes, w is 640 and the loop runs
						// at i = 0 and i = 640. Bytes are squared one by one, not as 16-bit
						// samples.
						w = bufferReadResult / 2;
						for (int j = i; j < i + w; j++) {
							s += buffer[j] * buffer[j];
						}
						// A sum of 640000 over w = 640 gives log10(1000) = 3, so 30, which lights
						// one dot; silence gives log10(0), negative infinity, which casts to
						// Integer.MIN_VALUE and clamps to no dots.
						s = (int) (10 * Math.log10(s / w));
						Message message = mHandler.obtainMessage(0, s);
						mHandler.sendMessage(message);
						i += w;
					}
					// The whole read goes out as one datagram to the TV, on the same port number
					// the socket is bound to.
					sendPacket = new DatagramPacket(
							buffer, bufferReadResult, tvAddress, PORT);
					Log.i("client", "" + client);
					client.send(sendPacket);
					dataNum++;
					Log.i("Num", String.valueOf(dataNum));
				}
				
				// The recorder is stopped but not released, so the next press can start it again
				// without initVoice.
				if (record != null) {
					if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						record.stop();
					}
				}
				// The trailing count tells the TV how many audio datagrams were sent; the text is
				// ASCII, so its length equals its byte count.
				String packetdata = "VoicePacketNum:"+dataNum;
				DatagramPacket num = new DatagramPacket(
						packetdata.getBytes(), packetdata.length(), tvAddress, PORT);
				client.send(num);
				Log.i("Num1", String.valueOf(dataNum));
				client.close();
			}else{
				handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(VoiceControl.this, VoiceControl.this.getResources().getString(R.string.control_voice_fail), Toast.LENGTH_SHORT).show();
					};
				});
			}
			
		}catch(Exception e){
			// A socket that failed to open or to send ends the recording, and the user is told.
			if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				record.stop();
			}
			if (client != null) {
				client.close();
			}
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(VoiceControl.this, VoiceControl.this.getResources().getString(R.string.control_voice_fail), Toast.LENGTH_SHORT).show();
				};
			});
		}
		
	}
	
	/**
	 * After this, record is null, so a later press reaches startRecord's catch and shows the
	 * failure toast until initVoice runs again.
	 */
	public static void stopVoice(){
		if (record != null) {
			if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				record.stop();
			}
			record.release();
			record = null;
		}
	}
	
	/**
	 * Volatile because the UI thread writes it on press and release while the record thread reads
	 * it on each loop pass.
	 */
	private volatile boolean isSpeaking = false;

	/**
	 * Builds its own AudioRecord on each call and releases it when the loop ends, leaving record
	 * null; it neither counts packets nor sends a total, and failures are only printed.
	 */
	private void sendVoiceData() {
		if(record!=null){
			record.release();
			record = null;
		}
		try{
			int status;
			int bufferSize=AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate,channelConfig,audioEncoding,bufferSize);  
			byte[] buffer = new byte[bufferSize];
			status = record.getState();
			Log.i("状态",String.valueOf(status));
			if(status == AudioRecord.STATE_INITIALIZED){
				record.startRecording();  
				while (isSpeaking && record!=null) {
					int bufferReadResult=record.read(buffer,0,buffer.length);
					int i=0,s,w;
					for(;i<bufferReadResult;){
						s=0;
						w=bufferReadResult/2;
						for(int j=i;j<i+w;j++){
							s+=buffer[j]*buffer[j];
						}
						s=(int) (10*Math.log10(s/w));
						Message message = mHandler.obtainMessage(0, s);
						mHandler.sendMessage(message);
						i+=w;
					}
					sendPacket=new DatagramPacket(buffer,bufferReadResult,tvAddress,PORT);
					Log.i("client", ""+client);
					client.send(sendPacket);
				}
				if (record!=null) {
					if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						record.stop();
					}
					record.release();
					record = null;
				}
				client.close();
			}else{
				handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(VoiceControl.this, VoiceControl.this.getResources().getString(R.string.control_voice_fail), Toast.LENGTH_SHORT).show();
					};
				});
				if (record!=null) {
					record.release();
					record = null;
				}
			}
		} catch(Exception e){
			if (record!=null) {
				record.release();
				record = null;
			}
			e.printStackTrace();
		}

	}
	
	/** 显示语音声量柱*/
	private void displayVoiceSize(int x){
		// Clamping to 28–44 dB yields levels 0 to 8, one per dot: 44 lights all eight, 36 lights
		// four, and anything under 30 lights none.
		if(x>44){
			x = 44;
		}
		if(x<28){
			x = 28;
		}
		int level = (x-28)/2;
		for(int i=0;i<level;i++){
			mImages[i].setBackgroundResource(R.drawable.control_point_focuse);
		}
		for(int i=level;i<8;i++){
			mImages[i].setBackgroundResource(R.drawable.control_point_default);
		}
	}
	
	/** 初始化显示语音声量柱*/
	private void initVoiceSizeView(){
		// Eight meter dots, each 5×50 px, with a 5 px-wide, zero-height spacer on either side, so
		// neighbouring dots sit 10 px apart.
		mImages = new ImageView[8];
		for(int i=0;i<mImages.length;i++){
			ImageView mImage = new ImageView(this);
			mImage.setLayoutParams(new ViewGroup.LayoutParams(5, 50));
			ImageView spaceBefore = new ImageView(this);
			spaceBefore.setLayoutParams(new ViewGroup.LayoutParams(5, 0));
			ImageView spaceAfter = new ImageView(this);
			spaceAfter.setLayoutParams(new ViewGroup.LayoutParams(5, 0));
			mImage.setBackgroundResource(R.drawable.control_point_default);
			mImages[i] = mImage;
			voice_ing.addView(spaceBefore);
			voice_ing.addView(mImages[i]);
			voice_ing.addView(spaceAfter);
		}
	}

	private void sendCode(String code) {
		Socket socket = ((SyvovioApplication)getApplication()).socket;
		try {
			// A fresh writer wraps the shared socket's stream on each call and is left open,
			// because closing it would close the socket. The text is written without a line
			// ending; a missing socket or a failed write is only printed.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()),true);
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Used both as the local UDP bind port and as the TV's destination port.
	 */
	private final static int PORT = 7878;
	
}
