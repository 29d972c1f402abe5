/*
 * Shows the program guide that the connected TV sends back on request. If the app is connected and
 * the current device's flag (or, failing that, myAppIconFlag) allows it, the activity opens a
 * ServerSocket on PORT, starts ServerThread, and sends a CHLST request over the application's
 * shared TV socket through EpgRequset. ServerThread collects the reply into mEpgData and posts
 * message 0 to mHandler. A worker thread then parses it into DtvEPG channels and moves playing
 * channels to the front, and message 1 binds the list to the ListView. A 12-second watchdog posts
 * message 2, which shows an info dialog and finishes the activity, unless isCanUse is true by
 * then.
 */
package syvovio.zk.activity.epg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.EPGAdapter;
import syvovio.zk.api.DtvEPG;
import syvovio.zk.api.DtvPrEPG;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgActivity extends Activity {
	/**
	 * The same port is written as the string "6789" into every request built by EpgRequset, so the
	 * two values must match for the TV's reply to reach this listener.
	 */
	private static final int PORT = 6789;

	private ListView mListView;
	private EPGAdapter adapter;
	private List<DtvEPG> mListDtv;
	private List<DtvPrEPG> mListPrDtv;
	private DtvEPG mDtvEPG;
	private DtvPrEPG mDtvPrEPG;
	private RelativeLayout loadingLayout;
	private Context mContext;

	private TitleBar mTitleBar;
	private BottomBar mBottomBar;

	/**
	 * Written by ServerThread once the whole reply has been read, and read by the parsing thread
	 * that message 0 starts.
	 */
	private String mEpgData;
	private ServerSocket mServerSocket;
	private ServerThread mServerThread;
	private Socket mSocket;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	/**
	 * Set to true by ServerThread at the top of each accept loop and reset by checkUse; the
	 * watchdog reads it after its 12-second sleep to decide whether to post message 2.
	 */
	private boolean isCanUse = false;
	/**
	 * Set in onDestroy so that a late reply or an expired watchdog posts no UI work to an activity
	 * that is going away.
	 */
	private boolean isExit = false;
	/**
	 * Created as a field on the main thread, so it dispatches on the main looper. Message codes: 0
	 * means a non-empty reply arrived and must be parsed, 1 means mListDtv is ready to show, 2
	 * means the watchdog expired.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Parsing runs on a separate thread so the JSON work stays off the UI thread.
				// getList must run before reorderList, because reorderList reads the mListDtv that
				// getList rebuilds. If parsing fails at the start, mListDtv is empty and the toast
				// branch runs.
				new Thread() {
					public void run() {
						getList(mEpgData);
						reorderList();
						if (mListDtv == null || mListDtv.size() == 0) {
							// This worker thread has no looper of its own, so the view change and
							// the toast are posted to the main looper.
							Handler handler = new Handler(Looper
									.getMainLooper());
							handler.post(new Runnable() {
								public void run() {
									loadingLayout.setVisibility(View.GONE);
									Toast.makeText(
											EpgActivity.this,
											getResources().getString(
													R.string.epg_list_null), Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else {
							Message message = mHandler.obtainMessage(1);
							mHandler.sendMessage(message);
						}
					}
				}.start();
				break;
			case 1:
				updateList();
				break;
			case 2:
				epgInfo();
				break;

			}
		};
	};

	public static void launch(Activity activity) {
		Intent i = new Intent(activity, EpgActivity.class);
		activity.startActivity(i);
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.epg_layout);

		mListView = (ListView) findViewById(R.id.listview);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading);

		mContext = this;
		((SyvovioApplication) this.getApplication()).mActivityList.add(this);
		// There are three cases. If the app is not connected, a toast asks the user to connect. If
		// the device flag has at least 4 characters, its second character decides: "0100" gives
		// "1" and starts the server, while "1000" gives "0" and shows epg_cannot_use. Otherwise
		// myAppIconFlag must be at least 3.
		if (!((SyvovioApplication) this.getApplication()).isConnected) {
			loadingLayout.setVisibility(View.GONE);
			Toast.makeText(
					mContext,
					mContext.getResources().getString(
							R.string.connect_tv_frist), Toast.LENGTH_SHORT)
					.show();
		} else if (((SyvovioApplication) this.getApplication()).mCurrentTV.mDeviceFlag != null
				&& ((SyvovioApplication) this.getApplication()).mCurrentTV.mDeviceFlag
						.length() >= 4) {
			if (((SyvovioApplication) this.getApplication()).mCurrentTV.mDeviceFlag
					.subSequence(1, 2).equals("1")) {
				initServer();
			} else {
				loadingLayout.setVisibility(View.GONE);
				Toast.makeText(
						EpgActivity.this,
						EpgActivity.this.getResources().getString(
								R.string.epg_cannot_use), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (((SyvovioApplication) getApplication()).myAppIconFlag >= 3) {
				initServer();
			} else {
				loadingLayout.setVisibility(View.GONE);
				Toast.makeText(
						EpgActivity.this,
						EpgActivity.this.getResources().getString(
								R.string.epg_cannot_use), Toast.LENGTH_SHORT).show();
			}
		}

		// The title and bottom bars are set up whichever branch ran above, so onResume and
		// onDestroy can rely on them.
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext,
				getResources().getString(R.string.titlebar_epg));
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}

	private void initServer() {
		try {
			mServerSocket = new ServerSocket(PORT, 0);
			mServerSocket.setReuseAddress(true);
			mServerThread = new ServerThread();
			mServerThread.start();
			// The server thread is started before the request is sent, so the listener already
			// exists when the TV connects back.
			request();
			checkUse();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	protected void onResume() {
		if (((SyvovioApplication) this.getApplication()).getCurrentDevice() != null) {
			mTitleBar.mDeviceName
					.setText(((SyvovioApplication) this.getApplication())
							.getCurrentDevice().mDeviceName);
		} else {
			mTitleBar.mDeviceName.setText(getResources().getString(
					R.string.connect_unconnect_tv));
		}
		super.onResume();
	}

	/**
	 * A channel-list request for the DTV source. Every content field is empty because the request
	 * asks for the whole guide, not one program.
	 */
	private void request() {
		EpgRequset mEpgRequset = new EpgRequset(mContext);
		mEpgRequset
				.sendRequset(mEpgRequset.creatRequset("CHLST", "DTV", "", "",
						"", "", "", "", "", "", "", "", "", "", ""));
	}

	/**
	 * The watchdog thread clears isCanUse and sleeps 12 s. It posts message 2 only if ServerThread
	 * has not set the flag again and the activity is not exiting.
	 */
	private void checkUse() {
		new Thread() {
			public void run() {
				try {
					isCanUse = false;
					Thread.sleep(12000);
					if (!isCanUse && !isExit) {
						Message message = mHandler.obtainMessage(2);
						mHandler.sendMessage(message);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Each CONTNT element becomes one DtvEPG, and its PROGRAM array becomes that channel's
	 * DtvPrEPG list. Absent string fields become "" through optString. A missing CONTNT or PROGRAM
	 * array throws JSONException, which ends parsing and keeps only the channels added before it.
	 */
	private void getList(String epgData) {
		mListDtv = new ArrayList<DtvEPG>();
		try {
			JSONObject data = new JSONObject(epgData);
			JSONArray mSyvovioProgramList = data.getJSONArray("CONTNT");
			int ln = mSyvovioProgramList.length();
			for (int i = 0; i < ln; i++) {
				JSONObject jsonObj = (JSONObject) mSyvovioProgramList.opt(i);
				String chname = jsonObj.optString("CHNAME");
				Log.i("chname", chname);
				String chid = jsonObj.optString("CHID");
				Log.i("chid", chid);
				String chisplaying = jsonObj.optString("CHISPLAYING");

				JSONArray mPrList = jsonObj.getJSONArray("PROGRAM");
				// A fresh list is made for each channel so that channels never share one program
				// list.
				mListPrDtv = new ArrayList<DtvPrEPG>();
				for (int j = 0; j < mPrList.length(); j++) {
					JSONObject jsonObjPr = (JSONObject) mPrList.opt(j);

					String prname = jsonObjPr.optString("PRNAME");
					String prid = jsonObjPr.optString("PRID");
					String isorder = jsonObjPr.optString("ISORDER");
					String isplaying = jsonObjPr.optString("ISPLAYING");
					String shorttext = jsonObjPr.optString("SHORTTEXT");
					String text = jsonObjPr.optString("TEXT");
					String week = jsonObjPr.optString("WEEK");
					String strdata_y = jsonObjPr.optString("STRDATE_Y");
					String strdata_m = jsonObjPr.optString("STRDATE_M");
					String strdata_d = jsonObjPr.optString("STRDATE_D");
					String strtime_h = jsonObjPr.optString("STRTIME_H");
					String strtime_m = jsonObjPr.optString("STRTIME_M");
					String strtime_s = jsonObjPr.optString("STRTIME_S");
					String durtime_h = jsonObjPr.optString("DURTIME_H");
					String durtime_m = jsonObjPr.optString("DURTIME_M");
					String durtime_s = jsonObjPr.optString("DURTIME_S");

					mDtvPrEPG = new DtvPrEPG();
					mDtvPrEPG.setPrName(prname);
					mDtvPrEPG.setPrId(prid);
					mDtvPrEPG.setIsOrder(isorder);
					mDtvPrEPG.setIsPlaying(isplaying);
					mDtvPrEPG.setShortText(shorttext);
					mDtvPrEPG.setText(text);
					mDtvPrEPG.setWeek(week);
					mDtvPrEPG.setStrDate_y(strdata_y);
					mDtvPrEPG.setStrDate_m(strdata_m);
					mDtvPrEPG.setStrDate_d(strdata_d);
					mDtvPrEPG.setStrTime_h(strtime_h);
					mDtvPrEPG.setStrTime_m(strtime_m);
					mDtvPrEPG.setStrTime_s(strtime_s);
					mDtvPrEPG.setDurTime_h(durtime_h);
					mDtvPrEPG.setDurTime_m(durtime_m);
					mDtvPrEPG.setDurTime_s(durtime_s);

					mListPrDtv.add(mDtvPrEPG);
				}

				mDtvEPG = new DtvEPG();
				mDtvEPG.setChId(chid);
				mDtvEPG.setChIsPlaying(chisplaying);
				mDtvEPG.setChName(chname);
				mDtvEPG.setPrList(mListPrDtv);
				mListDtv.add(mDtvEPG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A channel whose CHISPLAYING is "1" is inserted at index 0, and any other channel is
	 * appended. Several playing channels therefore end up in reverse input order ahead of the
	 * rest, for example [A, B*, C, D*] becomes [D*, B*, A, C].
	 */
	private void reorderList() {
		List<DtvEPG> mList = new ArrayList<DtvEPG>();
		for (int i = 0; i < mListDtv.size(); i++) {

			if (mListDtv.get(i).getChIsPlaying().equals("1")) {
				mList.add(0, mListDtv.get(i));
			} else {
				mList.add(mListDtv.get(i));
			}
		}
		mListDtv = mList;
	}

	/**
	 * Runs on the main thread through message 1, after mListDtv has been rebuilt and reordered.
	 */
	private void updateList() {
		loadingLayout.setVisibility(View.GONE);
		adapter = new EPGAdapter(this, mListDtv, mListView);

		mListView.setAdapter(adapter);
		mListView.setDivider(null);
		mListView.setCacheColorHint(Color.TRANSPARENT);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked channel is kept in mDtvEPG so that onActivityResult can update that
				// same entry in the adapter.
				mDtvEPG = mListDtv.get(position);
				EpgSingle.launch((Activity) mContext, mDtvEPG);
			}
		});
	}

	private void epgInfo() {
		// The dialog cannot be cancelled, so OK, which hides the spinner and finishes, is the only
		// way out.
		new AlertDialog.Builder(EpgActivity.this)
				.setCancelable(false)
				.setTitle(getResources().getString(R.string.share_info))
				.setIcon(R.drawable.logo)
				.setMessage(getResources().getString(R.string.epg_info))
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								loadingLayout.setVisibility(View.GONE);
								finish();
							}
						}).show();
	}

	/**
	 * Accepts connections and reads each accepted one until end of stream. After handling a reply
	 * it closes the server socket, so the next accept() throws IOException and the thread ends
	 * through the catch block.
	 */
	class ServerThread extends Thread {
		public void run() {
			try {
				while (true) {
					isCanUse = true;
					mSocket = mServerSocket.accept();
					// A connection whose address differs from the TV socket's address is closed,
					// and the thread waits for the next one.
					if (mSocket != null && !mSocket.isClosed()
							&& !isFromCurrentTv(mSocket)) {
						mSocket.close();
						continue;
					}
					if (mSocket != null && !mSocket.isClosed()) {
						in = new DataInputStream(new BufferedInputStream(
								mSocket.getInputStream()));
						out = new DataOutputStream(mSocket.getOutputStream());
						byte[] SockBuf = new byte[4096];
						int nRecv = 0;
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						// read the whole EPG reply until the sender closes the stream
						if (in != null) {
							// A blocking read returns -1 only at end of stream, so the whole reply
							// is buffered before anything is decoded.
							do {
								nRecv = in.read(SockBuf, 0, SockBuf.length);
								if (nRecv == -1)
									break;
								bout.write(SockBuf, 0, nRecv);
							} while (nRecv > 0);
						}
						byte[] buffer = bout.toByteArray();
						// The text is decoded only once all bytes are collected, so a multi-byte
						// UTF-8 character split across two reads still decodes correctly.
						mEpgData = new String(buffer, 0, buffer.length, "UTF-8");
						if (!isExit) {
							// "", "[]" and "{}" all count as an empty guide and show the
							// epg_list_null toast instead of parsing.
							if (mEpgData != null && !mEpgData.equals("")
									&& !mEpgData.equals("[]")
									&& !mEpgData.equals("{}")) {
								Message message = mHandler.obtainMessage(0);
								mHandler.sendMessage(message);
							} else {
								Handler handler = new Handler(Looper
										.getMainLooper());
								handler.post(new Runnable() {
									public void run() {
										loadingLayout.setVisibility(View.GONE);
										Toast.makeText(
												EpgActivity.this,
												getResources()
														.getString(
																R.string.epg_list_null),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						mServerSocket.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (mServerSocket != null && !mServerSocket.isClosed()) {
					try {
						mServerSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} finally {
				try {
					// These are the streams of the last accepted socket, and they are closed only
					// when both were opened.
					if (in != null && out != null) {
						in.close();
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Only the IP addresses are compared, not the ports. With no TV socket this returns false, so
	 * every incoming connection is then rejected.
	 */
	private boolean isFromCurrentTv(Socket peer) {
		Socket tv = ((SyvovioApplication) getApplication()).socket;
		if (tv == null || tv.getInetAddress() == null) {
			return false;
		}
		return tv.getInetAddress().equals(peer.getInetAddress());
	}

	/**
	 * Closes the server socket and stops the server thread.
	 */
	public void stopServerSocket() {
		// Closing the server socket makes a blocked accept() throw, which is what ends
		// ServerThread; the interrupt below would not unblock accept() on its own.
		if (mServerSocket != null && !mServerSocket.isClosed()) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServerSocket = null;
		}
		if (mServerThread != null && mServerThread.isAlive()) {
			mServerThread.interrupt();
			mServerThread = null;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 from the single-channel screen tells the adapter to update the
		// playing state of the last clicked channel.
		if (resultCode == 1 && mDtvEPG != null) {
			adapter.OutChangIsPlay(mDtvEPG);
		}
	}

	protected void onDestroy() {
		// isExit is set before the socket is closed, so the IOException this causes in
		// ServerThread, or a pending watchdog, posts nothing to the UI.
		isExit = true;
		stopServerSocket();
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}

}
