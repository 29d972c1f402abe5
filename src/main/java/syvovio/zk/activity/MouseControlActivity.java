/*
 * Acts as a remote mouse: touch gestures become text commands sent by UDP to port 7777 at the
 * application's currentIp. onCreate opens the socket and resolves the address. onTouchEvent reads
 * one-finger taps, double taps and drags, and two-finger taps and vertical swipes, keeping gesture
 * state in fields from one event to the next. Each command has the form
 * "MOUSESIM:EVENT=n,X=...Y=...", where n picks the action. send writes every command from its own
 * thread, and onDestroy closes the socket.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import dalvik.system.VMRuntime;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MouseControlActivity
		extends Activity {
	/**
	 * The same port is used for the local bind and for the destination.
	 */
	private static final int PORT = 7777;
	float touchX;
	float touchY;
	private AbsoluteLayout abs;
	private DatagramSocket client = null;
	private Context mContext;
	int deltaX;
	int deltaY;
	String sendstr;
	InetAddress address;
	int lastx = 0;
	int lasty = 0;
	float downX;
	float downY;
	float upX;
	float upY;
	/**
	 * Counts finger-downs for double-tap detection, together with time1 and time2.
	 */
	int touchcount = 0;
	float pointerX1;
	float pointerY1;
	float pointerX2;
	float pointerY2;
	int yDiff1;
	int yDiff2;
	int wheely1 = 0;
	int wheely2 = 0;
	int xOffset1;
	int wheelx1 = 0;
	int xOffset2;
	int wheelx2 = 0;
	long time1 = 0;
	long time2 = 0;
	long time3 = 0;
	/**
	 * Becomes 1 after a double tap. Moves then send event 11 with deltas tripled, until the finger
	 * lifts.
	 */
	int left = 0;
	int yOffset1;
	int yOffset2;
	float pointerX3;
	float pointerY3;
	float pointerX4;
	float pointerY4;
	/**
	 * Limits scrolling to one message for every four two-finger move events.
	 */
	int movecount = 0;

	/**
	 * True only while one finger is down; sendMovelocation sends nothing while it is false.
	 */
	private boolean flag = false;

	/**
	 * Every message runs on a new thread, and nothing here orders messages sent close together. If
	 * onCreate failed, a null client throws inside the try, and the error is only printed.
	 */
	private void send(final String msg) {
		new Thread() {

			@Override
			public void run() {
				try {
					byte[] sendBuf = msg.getBytes();
					DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length,
							address, PORT);
					client.send(sendPacket);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * Example: deltaX=5, deltaY=-3, left=0 gives "MOUSESIM:EVENT=1,X=5Y=-3". With left=1 it gives
	 * "MOUSESIM:EVENT=11,X=15Y=-9".
	 */
	private void sendMovelocation() {
		int move_register = 1;
		String msString = "1";
		if (left == 1) {
			msString = "11";
			move_register = 3;
		}

		sendstr = "";
		sendstr = "MOUSESIM:EVENT=" + msString + ",X=";
		sendstr = sendstr.concat(Integer.toString(deltaX * move_register));
		sendstr = sendstr.concat("Y=");
		sendstr = sendstr.concat(Integer.toString(deltaY * move_register));
		if (flag) {

			if (deltaX != 0 || deltaY != 0) {
				send(sendstr);
			}
			// Deltas are zeroed after each send so the same movement is never sent twice.
			deltaX = 0;
			deltaY = 0;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(
				((SyvovioApplication) getApplication()).TARGER_HEAP_UTILIZATION);
		setContentView(R.layout.mousecontrol_layout);
		abs = (AbsoluteLayout) findViewById(R.id.abs);
		mContext = this;
		if (HomeActivity.mouseInfo) {
			info();
		}
		try {
			// The 2000 ms timeout only affects receives. Any failure is swallowed, which leaves
			// client or address null.
			client = new DatagramSocket(PORT);
			client.setSoTimeout(2000);
			address = InetAddress
					.getByName(((SyvovioApplication) getApplication()).currentIp);
		} catch (Exception e) {

		}
	}

	/**
	 * Clears the layout first, so only one 100x100 touch indicator, placed at the finger, is ever
	 * shown.
	 */
	private void showTouchAnimation(int x, int y) {
		if (abs != null) {
			abs.removeAllViews();
			Animation operatingAnim = AnimationUtils.loadAnimation(this,
					R.anim.scale_anim);
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 100, x, y));
			iv.setBackgroundResource(R.drawable.mouse_control_touch_anim);
			iv.startAnimation(operatingAnim);
			abs.addView(iv);
		}
	}

	private void showMoveAnimation(int x, int y) {
		if (abs != null) {
			abs.removeAllViews();
			Animation operatingAnim = AnimationUtils.loadAnimation(this,
					R.anim.scale_anim);
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 100, x, y));
			iv.setBackgroundResource(R.drawable.mouse_control_touch_anim);
			iv.startAnimation(operatingAnim);
			abs.addView(iv);
		}
	}

	private void DisAnimation(int x, int y) {
		if (abs != null)
			abs.removeAllViews();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only one or two pointers are handled; all events are still consumed by returning true.
		int pointerCount = event.getPointerCount();
		int startx = (int) event.getX();
		int starty = (int) event.getY();
		if (pointerCount == 1) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showTouchAnimation(startx, starty);
					downX = event.getX();
					downY = event.getY();
					flag = true;
					lastx = (int) downX;
					lasty = (int) downY;
					touchcount++;
					// A second down within 700 ms of the first counts as a double tap, e.g. downs
					// at 1000 and 1500 ms. Downs at 1000 and 1900 ms only reset the counter, and
					// that second tap does not start a new pair.
					if (touchcount == 1) {
						time1 = System.currentTimeMillis();

					} else if (touchcount == 2) {
						time2 = System.currentTimeMillis();
						if ((time2 - time1) < 700) {
							touchcount = 0;
							time1 = 0;
							time2 = 0;
							left = 1;
							send("MOUSESIM:EVENT=9,X=0Y=0");
							Log.i("zuoshuang", "zuoshuang");
						} else {
							touchcount = 0;
							time1 = 0;
							time2 = 0;
							left = 0;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					DisAnimation(startx, starty);
					flag = false;
					// Every lift sends event 10 and ends drag mode. A lift less than 10 px from
					// the down point on both axes also sends event 7.
					send("MOUSESIM:EVENT=10,X=0Y=0");
					left = 0;
					upX = event.getX();
					upY = event.getY();
					if (Math.abs(upX - downX) < 10
							&& Math.abs(upY - downY) < 10) {
						Log.i("zuodan", "zuodan");
						send("MOUSESIM:EVENT=7,X=0Y=0");
					}
					break;
				case MotionEvent.ACTION_MOVE: {
					showMoveAnimation(startx, starty);
					touchX = event.getX();
					touchY = event.getY();

					if ((lastx == (int) touchX) && lasty == (int) touchY) {
						deltaX = 0;
						deltaY = 0;

					} else {
						// Moving more than 20 px from the down point cancels a pending double tap.
						if (Math.abs(touchX - downX) > 20
								|| Math.abs(touchY - downY) > 20) {
							touchcount = 0;
							time1 = 0;
							time2 = 0;
						}

						// Deltas are taken from the previous move, not from the down point:
						// lastx=100 and touchX=108 give deltaX=8.
						deltaX = (int) (touchX - lastx);
						deltaY = (int) (touchY - lasty);
						lastx = (int) touchX;
						lasty = (int) touchY;

						sendMovelocation();
					}
				}
					break;

			}
		} else if (pointerCount == 2) {
			switch (event.getAction()) {
				// Raw getAction() values carry the pointer index: ACTION_POINTER_2_DOWN is the second
				// finger going down, ACTION_POINTER_1_UP the first finger lifting and
				// ACTION_POINTER_2_UP the second.
				// downX/downY and upX/upY are reused as the two fingers' start points.
				case MotionEvent.ACTION_POINTER_2_DOWN: {
					downX = (int) event.getX(0);
					downY = (int) event.getY(0);
					upX = (int) event.getX(1);
					upY = (int) event.getY(1);
					Log.i("bbbx1" + downX + ":y1=" + downY, "x2=" + upX + ":y2="
							+ upY);
				}
					break;
				case MotionEvent.ACTION_MOVE: {
					pointerX1 = (int) event.getX(0);
					pointerY1 = (int) event.getY(0);
					pointerX2 = (int) event.getX(1);
					pointerY2 = (int) event.getY(1);
					// Both offsets are measured from where the fingers went down, so the scroll
					// size grows with the total distance swiped.
					yDiff1 = (int) (pointerY1 - downY);
					yDiff2 = (int) (pointerY2 - upY);
					Log.i("y31=" + yDiff1, "y42=" + yDiff2);
					if (movecount % 4 == 0) {
						// The two offsets are averaged, divided by 10 (truncating toward zero) and
						// flipped in sign. Offsets -30 and -50 give -40, then -4, sent as "4".
						// Offsets 30 and 50 send "-4". An average between -9 and 9 still sends 1
						// or -1.
						int step = (yDiff1 + yDiff2);
						step = step / 2;
						int xflag = 0;// 1,正数，0负数
						if(step < 0)
							xflag = 1;
						step = step / 10;
						String strV = null;
						if (step == 0) {
							if(xflag == 1)
							{
								step = 1;
							}
							else
							{
								step = -1;
							}
						} else if(xflag == 1) {
							step = Math.abs(step);
						} else {
							strV = "-";
						}
						if (strV != null) {
							strV += Integer.toString(step);
						} else {
							strV = Integer.toString(step);
						}
						send("MOUSESIM:EVENT=12,X=" + strV + "Y=0");
						movecount = 0;
					}
					movecount++;
				}
					break;
				case MotionEvent.ACTION_POINTER_1_UP:
				case MotionEvent.ACTION_POINTER_2_UP: {
					pointerX3 = (int) event.getX(0);
					pointerY3 = (int) event.getY(0);
					pointerX4 = (int) event.getX(1);
					pointerY4 = (int) event.getY(1);
					xOffset1 = (int) Math.abs(pointerX3 - downX);
					xOffset2 = (int) Math.abs(pointerX4 - upX);
					yOffset1 = (int) Math.abs(pointerY3 - downY);
					yOffset2 = (int) Math.abs(pointerY4 - upY);
					Log.i("bx51=" + xOffset1 + ":y51=" + yOffset1,
							"x62=" + xOffset2 + ":y62=" + yOffset2);
					// Both fingers staying within 10 px of their start points counts as a
					// two-finger tap and sends event 2.
					if (xOffset1 < 10 && yOffset1 < 10 && xOffset2 < 10
							&& yOffset2 < 10) {
						send("MOUSESIM:EVENT=2,X=0Y=0");
						Log.i("youdan", "youdan");
					}
					// The finger left down is compared on its lift with the one lifted here, so
					// that lift is no left click.
					downX = event.getX(event.getActionIndex());
					downY = event.getY(event.getActionIndex());
				}
					break;
			}

		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Closing here frees port 7777, so that the next onCreate can bind it again.
		if (null != client && !client.isClosed()) {
			client.close();
		}
		super.onDestroy();
		System.gc();
	}

	private void info() {
		new AlertDialog.Builder(this)
				.setTitle("操作方法")
				.setIcon(R.drawable.logo)
				.setMessage(
						"左键：单指点击\n右键：双指单击\n滚轮：双指滑动")
				.setPositiveButton("不再提示",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Sets the static flag that onCreate checks, so the dialog is
								// skipped while the flag stays false.
								HomeActivity.mouseInfo = false;
							}
						})
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

}
