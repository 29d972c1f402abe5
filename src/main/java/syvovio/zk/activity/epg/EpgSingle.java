/*
 * Shows the program guide for one channel. launch stores the channel in a static field and starts
 * the activity; onCreate then opens a listening socket on a fixed port, starts ServerThread and
 * sends a PRLST request for that channel. ServerThread reads one connection until the peer closes
 * it, stores the text in mEpgData and posts message 0. mHandler then parses it on a worker thread
 * with getList and posts message 1, whose updateList fills the list on the main thread. Empty
 * replies or empty parse results show a toast instead, and the back key returns 1 if the adapter
 * reported playback, else 0.
 */
package syvovio.zk.activity.epg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.EPGSingleAdapter;
import syvovio.zk.api.DtvEPG;
import syvovio.zk.api.DtvPrEPG;
import syvovio.zk.util.AsyncImageLoader;
import syvovio.zk.util.HanyuPinyin;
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

/**
 * 单个频道的EPG
 * 
 */
public class EpgSingle extends Activity {
	/**
	 * Fixed local port the listener binds; if the port is already bound, the constructor throws an
	 * IOException that onCreate catches, and then no request is sent.
	 */
	private static final int PORT = 6789;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;
	private ListView mListView;
	private String mEpgData;
	/**
	 * Static hand-off from launch to onCreate, because the channel is not put into the Intent; it
	 * keeps the last launched channel after the activity ends.
	 */
	private static DtvEPG mOldDtvEPG = null;
	private Context mContext;

	private List<DtvEPG> mListDtv;
	/**
	 * Rebuilt for every channel in getList, so after parsing it holds only the last channel's
	 * programs, which is what updateList shows.
	 */
	private List<DtvPrEPG> mListPrDtv;
	private DtvEPG mDtvEPG;
	private DtvPrEPG mDtvPrEPG;

	private ImageView mImageView;
	private TextView mTextView;

	private RelativeLayout loadingLayout;
	/**
	 * Returned by onBackPressed: 0 by default, 1 once the adapter reports playback.
	 */
	private int ResultCode = 0;
	/**
	 * Set in onDestroy so that a reply read afterwards posts nothing to the UI.
	 */
	private boolean isExit = false;

	private ServerThread mServerThread;
	private ServerSocket mServerSocket;
	private Socket mSocket;
	private DataInputStream in;
	private DataOutputStream out;

	/**
	 * startActivityForResult only schedules the new activity, so assigning mOldDtvEPG after it
	 * still happens before onCreate reads it on the main thread.
	 */
	public static void launch(Activity activity, DtvEPG dtvEPG) {
		Intent intent = new Intent(activity, EpgSingle.class);
		activity.startActivityForResult(intent, 0);
		mOldDtvEPG = dtvEPG;
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.epg_single_layout);
		mContext = this;
		((SyvovioApplication) getApplication()).mActivityList.add(this);

		mListView = (ListView) findViewById(R.id.listview);
		mImageView = (ImageView) findViewById(R.id.image);
		mTextView = (TextView) findViewById(R.id.chname);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading);
		// Without a TV connection no socket is opened and no request is sent, so the spinner is
		// hidden at once.
		if (!((SyvovioApplication) getApplication()).isConnected) {
			loadingLayout.setVisibility(View.GONE);
			Toast.makeText(
					mContext,
					mContext.getResources().getString(
							R.string.connect_tv_frist), Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				// The listener is opened and its thread started before the request goes out, so a
				// connection made in reply finds it accepting.
				mServerSocket = new ServerSocket(PORT, 0);
				mServerSocket.setReuseAddress(true);
				mServerThread = new ServerThread();
				mServerThread.start();
				// With no stored channel the socket still listens, but nothing is requested and
				// the spinner stays visible.
				if (mOldDtvEPG != null) {
					request(mOldDtvEPG);
					creatChImg(mOldDtvEPG);
					mTextView.setText(mOldDtvEPG.getChName());
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(R.string.titlebar_epg));
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}

	/**
	 * Builds a PRLST request for the DTV source from the channel's name and id, leaves the
	 * remaining eleven fields empty, and hands it to EpgRequset to send.
	 */
	private void request(DtvEPG dtv) {
		EpgRequset mEpgRequset = new EpgRequset(mContext);
		String request = mEpgRequset.creatRequset("PRLST", "DTV", dtv.chName,
				dtv.chId, "", "", "", "", "", "", "", "", "", "", "");
		mEpgRequset.sendRequset(request);
	}

	/**
	 * Parses the CONTNT array: each entry becomes a DtvEPG whose program list is built from its
	 * PROGRAM array, and optString reads every missing string field as empty. A missing CONTNT or
	 * PROGRAM key throws JSONException, which is logged and leaves only the channels parsed so far
	 * in mListDtv. Example: with two channels in CONTNT, mListDtv has two entries and mListPrDtv
	 * holds the second channel's programs.
	 */
	private void getList(String epgData) {
		mListDtv = new ArrayList<DtvEPG>();
		try {
			JSONObject mJsonObject = new JSONObject(epgData);
			JSONArray mJsonArray = mJsonObject.getJSONArray("CONTNT");
			int length = mJsonArray.length();
			JSONObject mJson = null;
			for (int i = 0; i < length; i++) {
				mJson = (JSONObject) mJsonArray.opt(i);
				String chName = mJson.optString("CHNAME");
				String chId = mJson.optString("CHID");
				JSONArray mJsonArrayPr = mJson.getJSONArray("PROGRAM");
				mListPrDtv = new ArrayList<DtvPrEPG>();
				for (int j = 0; j < mJsonArrayPr.length(); j++) {
					JSONObject mJsonPr = (JSONObject) mJsonArrayPr.opt(j);
					String prName = mJsonPr.optString("PRNAME");
					String prId = mJsonPr.optString("PRID");
					String isOrder = mJsonPr.optString("ISORDER");
					String isPlaying = mJsonPr.optString("ISPLAYING");
					String shortText = mJsonPr.optString("SHORTTEXT");
					String text = mJsonPr.optString("TEXT");
					String week = mJsonPr.optString("WEEK");
					String strDate_y = mJsonPr.optString("STRDATE_Y");
					String strDate_m = mJsonPr.optString("STRDATE_M");
					String strDate_d = mJsonPr.optString("STRDATE_D");
					String strTime_h = mJsonPr.optString("STRTIME_H");
					String strTime_m = mJsonPr.optString("STRTIME_M");
					String strTime_s = mJsonPr.optString("STRTIME_S");
					String durTime_h = mJsonPr.optString("DURTIME_H");
					String durTime_m = mJsonPr.optString("DURTIME_M");
					String durTime_s = mJsonPr.optString("DURTIME_S");

					mDtvPrEPG = new DtvPrEPG();
					mDtvPrEPG.setPrName(prName);
					mDtvPrEPG.setPrId(prId);
					mDtvPrEPG.setIsOrder(isOrder);
					mDtvPrEPG.setIsPlaying(isPlaying);
					mDtvPrEPG.setShortText(shortText);
					mDtvPrEPG.setText(text);
					mDtvPrEPG.setWeek(week);
					mDtvPrEPG.setStrDate_y(strDate_y);
					mDtvPrEPG.setStrDate_m(strDate_m);
					mDtvPrEPG.setStrDate_d(strDate_d);
					mDtvPrEPG.setStrTime_h(strTime_h);
					mDtvPrEPG.setStrTime_m(strTime_m);
					mDtvPrEPG.setStrTime_s(strTime_s);
					mDtvPrEPG.setDurTime_h(durTime_h);
					mDtvPrEPG.setDurTime_m(durTime_m);
					mDtvPrEPG.setDurTime_s(durTime_s);

					mListPrDtv.add(mDtvPrEPG);

				}
				mDtvEPG = new DtvEPG();
				mDtvEPG.setChId(chId);
				mDtvEPG.setChName(chName);
				mDtvEPG.setPrList(mListPrDtv);
				mListDtv.add(mDtvEPG);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread from message 1; the adapter receives the program list, the ListView
	 * and the launched channel.
	 */
	private void updateList() {
		loadingLayout.setVisibility(View.GONE);
		EPGSingleAdapter mEPGSingleAdapter = new EPGSingleAdapter(this,
				mListPrDtv, mListView, mOldDtvEPG);
		mListView.setAdapter(mEPGSingleAdapter);
		mListView.setCacheColorHint(Color.TRANSPARENT);// 设置滚动时，背景色透明

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});

		// 节目开始播放时，将返回结果码置为1
		mEPGSingleAdapter.setOnPlaying(new EPGSingleAdapter.onPlaying() {

			@Override
			public Void play() {
				ResultCode = 1;
				return null;
			}
		});

	}

	/**
	 * 刷新控件，重要！！！！！！！！！！！！
	 */
	Handler mHandler = new Handler() {
		// mHandler is created while the activity is constructed on the main thread, so
		// handleMessage runs there; message 0 moves parsing to a new thread and message 1 updates
		// the views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new Thread() {
					@Override
					public void run() {
						getList(mEpgData);
						// Both lists must be non-empty; because mListPrDtv belongs to the last
						// channel, a reply whose last channel has an empty PROGRAM array ends in
						// the toast.
						if (mListDtv != null && mListDtv.size() != 0
								&& mListPrDtv != null && mListPrDtv.size() != 0) {
							Message msg = mHandler.obtainMessage(1);
							mHandler.sendMessage(msg);
						} else {
							// Views may only be touched on the main thread, so the toast is posted
							// to the main looper instead of being shown from this worker.
							Handler handler = new Handler(Looper
									.getMainLooper());
							handler.post(new Runnable() {
								public void run() {
									loadingLayout.setVisibility(View.GONE);
									Toast.makeText(
											EpgSingle.this,
											getResources().getString(
													R.string.epg_list_null),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}.start();
				break;
			case 1:
				updateList();

				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		// isExit is set before the socket is closed, so a read still finishing in ServerThread
		// skips posting to the UI.
		isExit = true;
		stopServerSocket();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// ResultCode goes back to the activity that called startActivityForResult.
		setResult(ResultCode);
		super.onBackPressed();
	}

	/**
	 * Closing the server socket is what ends ServerThread: a blocked accept then throws, and the
	 * thread catches the exception and exits, whereas interrupt alone does not unblock accept. The
	 * thread field is cleared only if the thread is still alive.
	 */
	public void stopServerSocket() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServerSocket = null;
		}

		if (mServerThread != null) {
			if (mServerThread.isAlive()) {
				mServerThread.interrupt();
				mServerThread = null;
			}
		}
	}

	/**
	 * Accepts a connection, reads it to end of stream into one UTF-8 string and posts it. The
	 * listener is then closed, so the next accept throws and the loop ends through the catch; at
	 * most one connection is accepted per activity.
	 */
	class ServerThread extends Thread {

		@Override
		public void run() {

			try {
				while (true) {
					if (mServerSocket != null) {
						mSocket = mServerSocket.accept();
					}
					if (mSocket != null && !mSocket.isClosed()) {
						in = new DataInputStream(new BufferedInputStream(
								mSocket.getInputStream()));
						out = new DataOutputStream(
								mSocket.getOutputStream());
						byte[] SockBuf = new byte[4096];
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						if (in != null) {
							int bytes;
							do {
								// read returns -1 only when the peer closes its output, so the
								// reply is complete only after the sender closes; chunks of up to
								// 4096 bytes are appended to bout.
								bytes = in.read(SockBuf, 0, SockBuf.length);
								if (bytes == -1)
									break;
								bout.write(SockBuf, 0, bytes);
							} while (bytes > 0);
						}

						byte[] requestbuf = bout.toByteArray();
						mEpgData = new String(requestbuf, 0, requestbuf.length,
								"UTF-8");
						if (!isExit) {
							// An empty body, or an empty JSON array or object, counts as no data
							// and shows the toast instead of being parsed.
							if (mEpgData != null && !mEpgData.equals("")
									&& !mEpgData.equals("[]")
									&& !mEpgData.equals("{}")) {
								Message msg = mHandler.obtainMessage(0);
								mHandler.sendMessage(msg);
							} else {
								Handler handler = new Handler(Looper
										.getMainLooper());
								handler.post(new Runnable() {
									public void run() {
										loadingLayout.setVisibility(View.GONE);
										Toast.makeText(
												EpgSingle.this,
												getResources()
														.getString(
																R.string.epg_list_null),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						if (mServerSocket != null) {
							mServerSocket.close();
						}
					}
				}

			} catch (IOException e1) {
				e1.printStackTrace();
				if (mServerSocket != null) {
					try {
						mServerSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} finally {
				try {
					// The streams are closed only when both were opened, that is, after a
					// connection was accepted.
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
	 * Asks the shared loader for the logo. A null return shows the default drawable, and the
	 * callback sets whatever drawable it is handed if the image view exists.
	 */
	private void creatChImg(DtvEPG channel) {
		AsyncImageLoader.ImageCallback imageCallback = new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (mImageView != null) {
					mImageView.setImageDrawable(imageDrawable);
				}
			}
		};
		String url = creatImgUrl(channel.getChName());
		Drawable cacheDrawable = ((SyvovioApplication) getApplication()).asyncImageLoader
				.loadDrawable(url, imageCallback);

		if (cacheDrawable == null) {
			mImageView.setImageResource(R.drawable.movie_default);

		} else {
			mImageView.setImageDrawable(cacheDrawable);

		}

	}

	/**
	 * Forms the logo address from a fixed prefix, the pinyin of the channel name from HanyuPinyin
	 * and a .png suffix, and logs it before returning.
	 */
	private String creatImgUrl(String chName) {
		// 拼接频道台标的网络下载地址
		String chLogoImagePrefix;
		String chLogoImageUrl;
		chLogoImagePrefix = "http://logos.example/chzk/ch_logo/";
		// 获取频道名称的拼音作为图片的文件名
		String chNamePinYin = HanyuPinyin.toPinyin(chName);
		chLogoImageUrl = chLogoImagePrefix + chNamePinYin + ".png";
		Log.i("imgUrl", chLogoImageUrl);
		return chLogoImageUrl;
	}

}
