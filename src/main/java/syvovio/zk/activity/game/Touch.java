/*
 * A touch pad that maps finger positions on one layout onto a target screen resolution and sends
 * them as text datagrams over UDP to the application's current IP. onCreate reuses or opens the
 * application's UDP socket and resolves that address. It then sets xScale and yScale: a resolution
 * reported by the device, or one chosen from the icon flag, divided by the local display size. The
 * touch listener scales each event's coordinates and passes a DOWN, MOVE, UP or MTOUCH string to
 * sendlocation, which queues the datagram on a single-thread executor. onDestroy shuts that
 * executor down.
 */
package syvovio.zk.activity.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Touch extends Activity {
	private Context mContext;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;

	private LinearLayout touch;

	/**
	 * Last single-pointer position after scaling, in target-resolution units.
	 */
	private int x;
	private int y;

	/**
	 * Target resolution width and height that touches are mapped onto.
	 */
	private int xStandard;
	private int yStandard;

	/**
	 * Target units per local pixel, multiplied into every event coordinate.
	 */
	private float xScale;
	private float yScale;

	public static void launch(Context context) {
		Intent i = new Intent(context, Touch.class);
		context.startActivity(i);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game_touch_layout);
		mContext = this;
		((SyvovioApplication) getApplication()).mActivityList.add(this);
		touch = (LinearLayout) findViewById(R.id.game_touch);
		touch.setOnTouchListener(mTouchListener);

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(
				R.string.titlebar_game));
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);

		// Reuses the application's UDP socket if it is open. Otherwise it binds a new one on local
		// port PORT and stores it there for later screens. PORT is usable here because field
		// initializers run at construction, before onCreate. On failure, the exception is printed
		// and mUDPSocket or tvAddress stays unset, so each send fails and is printed on the sender thread.
		try {
			if (((SyvovioApplication) getApplication()).mUDPClient == null
					|| ((SyvovioApplication) getApplication()).mUDPClient
							.isClosed()) {
				((SyvovioApplication) getApplication()).mUDPClient = new DatagramSocket(
						PORT);
				mUDPSocket = ((SyvovioApplication) getApplication()).mUDPClient;
			} else {
				mUDPSocket = ((SyvovioApplication) getApplication()).mUDPClient;
			}
			tvAddress = InetAddress
					.getByName(((SyvovioApplication) getApplication()).currentIp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Both sizes come from the Display getters in pixels, with 150 taken off the height before
		// scaling.
		int mScreenHight = display.getHeight() - 150;
		int mScreenWidth = display.getWidth();

		if (((SyvovioApplication) getApplication()).mCurrentTV != null
				&& ((SyvovioApplication) getApplication()).mCurrentTV.mDeviceRslt != null
				&& !((SyvovioApplication) getApplication()).mCurrentTV.mDeviceRslt
						.equals("")) {
			// mDeviceRslt holds width and height joined by '*'. Example: "1920*1080" gives index
			// 4, so xStandard is 1920 and yStandard is 1080.
			int index = ((SyvovioApplication) getApplication()).mCurrentTV.mDeviceRslt
					.indexOf("*");
			xStandard = Integer
					.parseInt(((SyvovioApplication) getApplication()).mCurrentTV.mDeviceRslt
							.substring(0, index));
			yStandard = Integer
					.parseInt(((SyvovioApplication) getApplication()).mCurrentTV.mDeviceRslt
							.substring(index + 1));
		} else {
			// Without that string the icon flag picks the target: 5 or more gives 3840x2160,
			// exactly 4 gives 1920x1080, and anything lower gives 1280x720.
			if (((SyvovioApplication) getApplication()).myAppIconFlag >= 5) {
				xStandard = 3840;
				yStandard = 2160;
			} else if (((SyvovioApplication) getApplication()).myAppIconFlag == 4) {
				xStandard = 1920;
				yStandard = 1080;
			} else {
				xStandard = 1280;
				yStandard = 720;
			}
		}
		// This flag test is separate from the resolution choice above, so a device-reported size
		// is also divided by 1.8 and 2.1 when the flag is 4 or more. Example: on a 1080 by 1920
		// display, mScreenHight is 1770. With yStandard 1080 and flag 4, yScale is 1080 / 1770 /
		// 1.8 ≈ 0.339; with a flag below 4 it would be 1080 / 1770 ≈ 0.610.
		if (((SyvovioApplication) getApplication()).myAppIconFlag < 4) {
			yScale = (float) yStandard / mScreenHight;
			xScale = (float) xStandard / mScreenWidth;
		} else {
			yScale = (float) ((float) yStandard / mScreenHight / 1.8);
			xScale = (float) ((float) xStandard / mScreenWidth / 2.1);
		}
	}

	/**
	 * Used both as the local bind port and as the destination port of every datagram.
	 */
	private final int PORT = 7777;
	private DatagramSocket mUDPSocket = null;
	private DatagramPacket sendPacket;
	private InetAddress tvAddress;
	/**
	 * A single worker thread, so datagrams leave in the order the touches produced them.
	 */
	private ExecutorService mSender = Executors.newSingleThreadExecutor();

	private OnTouchListener mTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// With one pointer, getAction carries no pointer index, so it compares directly with
			// DOWN, MOVE and UP. Example: a down at (100, 200) with xScale 1.5 and yScale 2 sends
			// "DOWN:X0=150Y0=400".
			int pointerCount = event.getPointerCount();
			if (pointerCount <= 1) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = (int) (event.getX() * xScale);
					y = (int) (event.getY() * yScale);
					String downdata = "DOWN:";
					downdata = downdata.concat(("X0=" + x + "Y0=" + y));
					sendlocation(downdata);
					break;
				case MotionEvent.ACTION_MOVE:
					x = (int) (event.getX() * xScale);
					y = (int) (event.getY() * yScale);
					String movedata = "MOVE:";
					movedata = movedata.concat(("X0=" + x + "Y0=" + y));
					sendlocation(movedata);
					break;
				case MotionEvent.ACTION_UP:
					x = (int) (event.getX() * xScale);
					y = (int) (event.getY() * yScale);
					String updata = "UP:";
					updata = updata.concat(("X0=" + x + "Y0=" + y));
					sendlocation(updata);
					break;
				default:
					break;
				}
			} else {
				// With two to five pointers, every event of any action is sent as MTOUCH, listing
				// each pointer's scaled position in index order. The local x and y arrays shadow
				// the fields, which keep the last single-pointer position. Six pointers only show
				// a toast, and more than six send nothing.
				if (pointerCount == 2) {
					int x[] = new int[2];
					int y[] = new int[2];
					for (int i = 0; i < pointerCount; i++) {
						x[i] = (int) (event.getX(i) * xScale);
						y[i] = (int) (event.getY(i) * yScale);
					}
					String touchdata = "MTOUCH:";
					touchdata = touchdata.concat(("X0=" + x[0] + "Y0=" + y[0]
							+ "X1=" + x[1] + "Y1=" + y[1]));
					sendlocation(touchdata);
					return true;
				} else if (pointerCount == 3) {
					int x[] = new int[3];
					int y[] = new int[3];
					for (int i = 0; i < pointerCount; i++) {
						x[i] = (int) (event.getX(i) * xScale);
						y[i] = (int) (event.getY(i) * yScale);
					}
					String touchdata = "MTOUCH:";
					touchdata = touchdata.concat(("X0=" + x[0] + "Y0=" + y[0]
							+ "X1=" + x[1] + "Y1=" + y[1] + "X2=" + x[2]
							+ "Y2=" + y[2]));
					sendlocation(touchdata);
					return true;
				} else if (pointerCount == 4) {
					int x[] = new int[4];
					int y[] = new int[4];
					for (int i = 0; i < pointerCount; i++) {
						x[i] = (int) (event.getX(i) * xScale);
						y[i] = (int) (event.getY(i) * yScale);
					}
					String touchdata = "MTOUCH:";
					touchdata = touchdata.concat(("X0=" + x[0] + "Y0=" + y[0]
							+ "X1=" + x[1] + "Y1=" + y[1] + "X2=" + x[2]
							+ "Y2=" + y[2] + "X3=" + x[3] + "Y3=" + y[3]));
					sendlocation(touchdata);
					return true;
				} else if (pointerCount == 5) {
					int x[] = new int[5];
					int y[] = new int[5];
					for (int i = 0; i < pointerCount; i++) {
						x[i] = (int) (event.getX(i) * xScale);
						y[i] = (int) (event.getY(i) * yScale);
					}
					String touchdata = "MTOUCH:";
					touchdata = touchdata.concat(("X0=" + x[0] + "Y0=" + y[0]
							+ "X1=" + x[1] + "Y1=" + y[1] + "X2=" + x[2]
							+ "Y2=" + y[2] + "X3=" + x[3] + "Y3=" + y[3]
							+ "X4=" + x[4] + "Y4=" + y[4]));
					sendlocation(touchdata);
					return true;
				} else if (pointerCount == 6) {
					Toast.makeText(Touch.this, "6 points detected...",
							Toast.LENGTH_LONG).show();
				}
			}
			// Consuming every event keeps the later MOVE and UP events coming to this listener.
			return true;
		}

	};

	/**
	 * getBytes uses the platform default charset, which is harmless since the text is ASCII. The
	 * packets go out in order on the screen's one sender thread, so no network I/O runs on the UI
	 * thread. UDP gives no delivery guarantee.
	 */
	public void sendlocation(String text) {
		try {
			byte[] sendBuf = text.getBytes();
			// The packet is built on the calling thread, and only the send runs on mSender.
			sendPacket = new DatagramPacket(sendBuf, sendBuf.length, tvAddress,
					PORT);
			// each send takes its own packet, not whatever the field holds later
			final DatagramPacket packet = sendPacket;
			mSender.execute(new Runnable() {
				public void run() {
					try {
						mUDPSocket.send(packet);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shutting down lets datagrams already queued go out but accepts no new ones. The UDP socket
	 * stays open in the application field, where the next onCreate reuses it.
	 */
	protected void onDestroy() {
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		mSender.shutdown();
		super.onDestroy();
	}

}
