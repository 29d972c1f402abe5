/*
 * Turns touches on a full-screen pad into mouse messages and sends them as UDP datagrams to port
 * 7777 at the application's current IP. onCreate reuses or creates the UDP socket that the
 * application holds. onTouch then classifies each event: one finger moves, taps, double-tap drags,
 * two-finger scrolls and two-finger taps. Each case builds a "MOUSESIM:EVENT=n,X=aY=b" string and
 * passes it to send, which queues it on one static sender thread. State carries between calls:
 * down points, last position, double-tap timing, drag mode and a scroll throttle counter.
 */
package syvovio.zk.activity.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MouseControl extends Activity implements OnTouchListener{
	
	/**
	 * Pending move delta in whole pixels; sendMovelocation sends it and then zeroes it.
	 */
	private int x, y;
	/**
	 * With one finger, x1/y1 is the down point and x2/y2 the lift point. In a two-finger gesture
	 * they become the start points of the first and second finger, so the two uses overwrite each
	 * other.
	 */
	private float x1, x2, moveX1, y1, y2, moveY1;
	private float moveX2, upX1, upX2, moveY2, upY1, upY2;
	private int offsetY1, offsetY2,driftX1,driftX2,driftY1,driftY2;
	private float touchX, touchY;
	private DatagramSocket client = null; 
	private DatagramPacket sendPacket = null;
	/**
	 * Last position already turned into a delta, truncated to int.
	 */
	private int lastx = 0, lasty = 0;
	private String sendstr;
	private LinearLayout mouse;
	private static final int PORT = 7777;
	private InetAddress mAddress;
	/**
	 * Counts downs toward a double tap; time1 and time2 hold the times of the first and second
	 * down.
	 */
	private int touchcount=0;
	private long time1=0, time2=0,time3=0;
	/**
	 * Set to 1 by a double tap and back to 0 on lift; while it is 1, moves go out as EVENT=11 with
	 * the delta tripled.
	 */
	private int left=0;
	/**
	 * Throttles scrolling so that only every fourth two-finger move sends.
	 */
	private int movecount=0;
	/**
	 * True from down to up; sendMovelocation sends only while it is set.
	 */
	private boolean flag=false;
	private static final ExecutorService mSender = Executors.newSingleThreadExecutor();
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_mouse_layout);
        mouse=(LinearLayout)findViewById(R.id.control_mouse);
        mouse.setOnTouchListener(this);
        mouse.requestDisallowInterceptTouchEvent(true);
        
        try {
        	// Reuses the application's socket while it is open, or else binds a new one to port
        	// 7777 and stores it on the application for the next screen. Any failure is swallowed,
        	// which can leave client or mAddress null, and every later send then fails inside
        	// send.
        	if(((SyvovioApplication)getApplication()).mUDPClient!=null&&!((SyvovioApplication)getApplication()).mUDPClient.isClosed()){
        		client=((SyvovioApplication)getApplication()).mUDPClient;
        	}else{
        		((SyvovioApplication)getApplication()).mUDPClient=new DatagramSocket(PORT);
        		client=((SyvovioApplication)getApplication()).mUDPClient;
        	}
			mAddress=InetAddress.getByName(((SyvovioApplication)getApplication()).currentIp);
		} catch (Exception e) {
		}
    }
    
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Asked again on each event because a ViewGroup clears this request when a new gesture
		// starts.
		mouse.requestDisallowInterceptTouchEvent(true);
		int pointerCount = event.getPointerCount(); 
		if(pointerCount == 1){
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				x1=event.getX();
	        	y1=event.getY();
	        	flag=true;
	        	lastx = (int) x1;
				lasty = (int) y1;
	        	touchcount++;
				if(touchcount==1){
					time1 = System.currentTimeMillis();
					}
				else if(touchcount==2){
					time2 = System.currentTimeMillis();
					// Example: first down at 1000 ms and second at 1500 ms gives 500 < 700, so
					// EVENT=9 is sent and drag mode starts. A second down at 2000 ms only resets
					// the counter, so that down does not start a new pair.
					if((time2-time1)<700){
							touchcount=0;
							time1=0;
							time2=0;
							left=1;
							send("MOUSESIM:EVENT=9,X=0Y=0");
					}else{
						touchcount=0;
						time1=0;
						time2=0;
						left=0;
					}
				}
				break;
				
			case MotionEvent.ACTION_UP:
	        	flag=false;
	        	// Every lift sends EVENT=10. If the finger stayed within 10 px of its down point
	        	// on both axes, EVENT=7 is sent after it.
	        	send("MOUSESIM:EVENT=10,X=0Y=0");
				left=0;
	        	x2=event.getX();
	        	y2=event.getY();	
	        	if(Math.abs(x2-x1)<10&&Math.abs(y2-y1)<10){
	        		send("MOUSESIM:EVENT=7,X=0Y=0");
	        	}
				break;
				
			case MotionEvent.ACTION_MOVE:
	        	touchX = event.getX();
	        	touchY = event.getY();
				// An unchanged integer position sends nothing.
				if(lastx == (int)touchX&&lasty == (int)touchY){
					x=0;
					y=0;
				}else{
					// Straying more than 20 px from the down point cancels a pending double tap.
					if(Math.abs(touchX-x1)>20||Math.abs(touchY-y1)>20){
					touchcount=0;
					time1=0;
					time2=0;
					}
					// Example: last (100,200) and touch (112.7,195.2) give x=12 and y=-4, because
					// the cast truncates toward zero.
					x=(int)(touchX-lastx);
					y=(int)(touchY-lasty);
					lastx = (int)touchX;
		        	lasty = (int)touchY;
					sendMovelocation();
				}	
				break;
			}
			
		}else if(pointerCount == 2){
			// getAction is compared whole, pointer index bits included, so each constant matches
			// only the finger index it encodes.
			switch(event.getAction()){
			case MotionEvent.ACTION_POINTER_2_DOWN :
				x1 = (int)event.getX(0);
	        	y1 = (int)event.getY(0);
	        	x2 = (int)event.getX(1);
	        	y2 = (int)event.getY(1);
				break;
				
			case MotionEvent.ACTION_MOVE :
	        	moveX1 = (int)event.getX(0);
	        	moveY1 = (int)event.getY(0);
	        	moveX2 = (int)event.getX(1);
	        	moveY2 = (int)event.getY(1);
	        	// Offsets are measured from the start points, not from the previous event, so they
	        	// grow over the gesture.
	        	offsetY1=(int)(moveY1-y1);
	        	offsetY2=(int)(moveY2-y2);
	        	// movecount starts at 0, so the first move sends; after the reset and increment it
	        	// reads 1, and the next send comes at 4.
	        	if(movecount%4==0){
	        		// Example: offsets -35 and -45 average -40, which becomes -4 and is sent as
	        		// "X=4". Offsets 30 and 50 send "X=-4". Any average from -9 to 9 sends "1" if
	        		// negative and "-1" otherwise, zero included.
	        		int scroll=(offsetY1+offsetY2)/2;
					int upward=0;
					if(scroll<0){
						upward=1;
					}
					scroll =scroll/10;
					String strV = null;
					if(scroll==0){
						if(upward==1){
							scroll=1;
						}else{
							scroll=-1;
						}
					}else{
						if(upward==1){
							scroll=Math.abs(scroll);
						}else{
							strV="-";
						}
					}
					if (strV != null) {
						strV = strV + Integer.toString(scroll);
					} else {
						strV = Integer.toString(scroll);
					}
					send("MOUSESIM:EVENT=12,X="+strV+"Y=0");	   
					movecount=0;
	        	}
	        	movecount++;
	        	break;
	        	
			// Either finger may lift first. If both fingers stayed within 10 px, this is a
			// two-finger tap and sends EVENT=2.
			case MotionEvent.ACTION_POINTER_2_UP :
			case MotionEvent.ACTION_POINTER_UP : 
	        	upX1 = (int)event.getX(0);
	        	upY1 = (int)event.getY(0);
	        	upX2 = (int)event.getX(1);
	        	upY2 = (int)event.getY(1);
	        	driftX1=(int)Math.abs(upX1-x1);
	        	driftX2=(int)Math.abs(upX2-x2);
	        	driftY1=(int)Math.abs(upY1-y1);
	        	driftY2=(int)Math.abs(upY2-y2);
				if(driftX1<10&&driftY1<10&&driftX2<10&&driftY2<10){
					send("MOUSESIM:EVENT=2,X=0Y=0");
				}
				break;
			}
		}
		// Consuming the down is what lets this view receive the rest of the gesture.
		return true;
	}
	
	/**
	 * Messages are sent one at a time, in order, on one sender thread, off the UI thread. It is
	 * shared and never stopped: the control screen destroys this hosted screen while its page
	 * still takes touches. The address is resolved again for every send, so a change to currentIp
	 * takes effect. Failures are only logged.
	 */
	private void send(final String msg) {
		mSender.execute(new Runnable() {
			public void run() {
				try {
					// getBytes uses the platform default charset. mAddress and sendPacket are
					// written here on the sender thread.
					byte[] sendBuf = msg.getBytes();
					mAddress=InetAddress.getByName(((SyvovioApplication)getApplication()).currentIp);
					sendPacket = new DatagramPacket(sendBuf, sendBuf.length,
							mAddress, PORT);
					client.send(sendPacket);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		});
	}
	
	private void sendMovelocation() {
		// Example: x=12, y=-4 in drag mode sends "MOUSESIM:EVENT=11,X=36Y=-12"; outside drag mode
		// the same delta sends "MOUSESIM:EVENT=1,X=12Y=-4".
		int i=1;		
		String event="1";
		if (left == 1) {
			event="11";
			i=3;
		}
		sendstr = "MOUSESIM:EVENT=";
		sendstr = sendstr + event + ",X=";
		sendstr = sendstr + Integer.toString(x*i);
		sendstr = sendstr + "Y=";
		sendstr = sendstr + Integer.toString(y*i);
		if(flag){
			if(!(x==0&&y==0)){
				send(sendstr);
			}	
			x = 0;
			y = 0;
		}
	}
}
