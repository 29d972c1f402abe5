/*
 * Builds the small popup menus shown over a tapped item on the movie guide and resource-share
 * screens. Their buttons edit playlists, open local viewers or write commands to the TV socket.
 * Each builder stores its movie in mMovie, sometimes also mContext, and overwrites the shared
 * add/play/tv/phone button fields. Episode windows let the user pick an episode, which sets
 * selected. A play tap then runs getListDataThread, whose worker thread calls getList to fetch and
 * parse episode data, and Listhandler brings the result back to start playback through startPlayer
 * and sendCode.
 */
package syvovio.zk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.activity.HomeActivity;
import syvovio.zk.activity.MovieGuidActivity;
import syvovio.zk.activity.ResourceShareMainActivity;
import syvovio.zk.activity.ResourceShareMainPCActivity;
import syvovio.zk.activity.ResourceShareMainPCListActivity;
import syvovio.zk.activity.ResourceShareMainPhotoActivity;
import syvovio.zk.api.Movie;

import com.zalnera.android.player.PlayCodeUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All builders share the mutable fields below, so windows built from one instance are not
 * independent of one another.
 */
public class WindowFactory {
	
	private ImageButton btConnect, btCancel;
	private ImageButton add, play;
	private ImageButton tv, phone;
	private PopupWindow movie_ranglist_window;
	private PopupWindow movie_suggest_window;
	private PopupWindow rshare_localplay_window;
	private PopupWindow photo_local_window;

	/**
	 * Set by the constructor and replaced by some builders. Toasts, dialogs and the application
	 * lookup all go through it, so builders that don't reset it keep using the previous context.
	 */
	private Context mContext;
	private Activity mActivity;
	private AlertDialog dlg;
	private ViewFlipper viewflipper;
	private LinearLayout tv_rshare_device;
	private RadioGroup radiogroup;
	private LinearLayout ll;
	private List<Movie> mmListMovie;
	/**
	 * Result of getList: null after a failed request, or a Movie whose URL is null when the
	 * episode could not be resolved. Listhandler plays it only when both are non-null.
	 */
	private Movie mmMovie;
	/**
	 * Zero-based episode index read by getList. It is set by myOnCheckedChangeListener and kept
	 * across windows until the next pick; 0 means the first episode.
	 */
	private int selected = 0;
	/**
	 * Non-null only while a getListDataThread request is pending; Listhandler dismisses and clears
	 * it.
	 */
	private ProgressDialog progDialog = null;
	private Boolean Dataloading = false;
	/**
	 * View id of the last checked episode button, -1 before any pick.
	 */
	private int mPosition = -1;
	/**
	 * URL captured when a PC window is built; only the two PC builders overwrite it.
	 */
	private String fipath;
	/**
	 * Movie of the most recently built window. Every listener reads it at click time, so building
	 * another window from the same instance retargets the buttons of any window still showing.
	 */
	private Movie mMovie;

	private String type;

	/**
	 * Used only by getList, to post its failure toast to the main looper.
	 */
	private Handler handler;


	/**
	 * The context must be an Activity: it is cast here and later used by the episode listener for
	 * view lookups, so a plain Context throws ClassCastException.
	 */
	public WindowFactory(Context context) {
		mContext = context;
		mActivity = (Activity) context;
	}

	/** 客户端播放(list添加窗口) **/
	public PopupWindow RShareLocalPlayWindow(Context context, Movie movie, View parent) {
		mMovie = movie;
		mContext = context;
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.rshare_localplay_layout, null);
		add = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_add);
		play = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_view);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// contains uses Movie's equals, so a movie equal to one already in mPhonePlayList
				// is refused with a toast instead of added twice.
				if (HomeActivity.mPhonePlayList.contains(mMovie)) {
					Toast.makeText(mContext, "已添加列表", Toast.LENGTH_LONG).show();
				} else {
					HomeActivity.mPhonePlayList.add(mMovie);
					Toast.makeText(mContext, "添加成功", Toast.LENGTH_LONG).show();
				}

			}
		});
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The application's isConnected flag decides between sending a command and asking
				// the user to connect first.
				if (((SyvovioApplication) mContext.getApplicationContext())
						.isConnected) {
					// Only the ids "movie" and "music" produce a command; for any other id nothing
					// is sent, yet the wait toast still shows.
					if("movie".equals(mMovie.getId()))
					    sendmovieurl(mMovie.getUrl());
					else if("music".equals(mMovie.getId()))
						sendmusicurl(mMovie.getUrl());
					Toast.makeText(mContext, "请稍候...", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "请先连接电视!", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The width is the anchor's width minus 40 px and the height is fixed at 120 px; a 720 px
		// wide anchor gives a 680 px window.
		rshare_localplay_window = new PopupWindow(v, parent.getWidth() - 40,
				120);
		rshare_localplay_window.setFocusable(true);
		rshare_localplay_window.setOutsideTouchable(true);
		rshare_localplay_window.update();
		// A background drawable is set so outside touches can dismiss the window. The window is
		// then centred horizontally with y = top + height - 240; for example, top 100 and height
		// 800 give y 660.
		rshare_localplay_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		rshare_localplay_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return rshare_localplay_window;
	}
	
	
	/** 客户端播放(list播放窗口) **/
	public PopupWindow RShareLocalPlayListWindow(Context context, Movie movie, View parent) {
		mMovie = movie;
		mContext = context;
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.rshare_playlist_layout, null);
		// Here "add" holds the remove button (ibt_min). A tap drops the movie from mPhonePlayList
		// and has ResourceShareMainActivity rebuild its list.
		add = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_min);
		play = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_view);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.mPhonePlayList.remove(mMovie);
				ResourceShareMainActivity.restart_playlist();

			}
		});
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before the play command, a preliminary code chosen by myAppIconFlag is written
				// (flag 1 or 2; other values send none), then the click pauses one second. An
				// interrupted sleep is ignored.
				if (Integer.valueOf(((SyvovioApplication) mContext
						.getApplicationContext()).myAppIconFlag) == 1) {
					sendCode("16");
					try {
						Thread.sleep(1000);// 休眠1秒钟
					} catch (InterruptedException e) {
						
					}
				} else if (Integer.valueOf(((SyvovioApplication) mContext
						.getApplicationContext()).myAppIconFlag) == 2) {
					sendCode("76");
					try {
						Thread.sleep(1000);// 休眠1秒钟
					} catch (InterruptedException e) {
						
					}
				}
				if (((SyvovioApplication) mContext.getApplicationContext())
						.isConnected) {
					if("movie".equals(mMovie.getId()))
					    sendmovieurl(mMovie.getUrl());
					else if("music".equals(mMovie.getId()))
						sendmusicurl(mMovie.getUrl());
					Toast.makeText(mContext, "请稍候...", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "请先连接电视!", Toast.LENGTH_LONG).show();
				}
			}
		});
		rshare_localplay_window = new PopupWindow(v, parent.getWidth() - 40,
				120);
		rshare_localplay_window.setFocusable(true);
		rshare_localplay_window.setOutsideTouchable(true);
		rshare_localplay_window.update();
		rshare_localplay_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		rshare_localplay_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return rshare_localplay_window;
	}
	
	
	//发送电影，url前缀格式
	private void sendmovieurl(String path){
		String localaddr = ((SyvovioApplication)mContext.getApplicationContext()).getLocalIpAddress();
		String url = "/URL:http://" +localaddr+":7676"+path;
		Log.i("url",url);
		String filename = "TVSHARE:4" + url;
		sendCode(filename);
	}
	//发送音乐，url前缀格式
	private void sendmusicurl(String path){
		// Same shape as sendmovieurl and differs only in the TVSHARE:3 prefix.
		String localaddr = ((SyvovioApplication)mContext.getApplicationContext()).getLocalIpAddress();
		String url = "/URL:http://" +localaddr+":7676"+path;
		Log.i("url2",url);
		String filename = "TVSHARE:3" + url;
		sendCode(filename);
	}
	
	
	/** 本地照片播放 **/
	public PopupWindow RShareLocalPhotoPlayWindow(final Context context, final String photoPath, final int position, View parent) {
		final String photo = photoPath;
		final int index = position;
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.mguid_suggest_playwhere_layout, null);
		tv = (ImageButton) v.findViewById(R.id.mguid_suggest_play_tv);
		phone = (ImageButton) v.findViewById(R.id.mguid_suggest_play_phone);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// myAppIconFlag 3 or 4 selects play_on_tv and every other value play_on_tv_old.
				// Both receive the position captured when the window was built.
				if(((SyvovioApplication) mContext
						.getApplicationContext()).myAppIconFlag==3||((SyvovioApplication) mContext
								.getApplicationContext()).myAppIconFlag==4){
					ResourceShareMainPhotoActivity.play_on_tv(index);
				}else
				     ResourceShareMainPhotoActivity.play_on_tv_old(index);
			}
		});
		phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				String path="file://"+photo;
				intent.setDataAndType(Uri.parse(path),
						"image/*");
				mContext.startActivity(intent);
			}
		});
		// The width is three times the anchor's width, so a 240 px anchor gives 720 px.
		photo_local_window = new PopupWindow(v, parent.getWidth() * 3, 120);
		photo_local_window.setOutsideTouchable(true);
		photo_local_window.update();
		photo_local_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		photo_local_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return photo_local_window;
	}

	/** 客户端播放(list添加窗口) **/
	public PopupWindow RSharePCPlayWindow(Context context, Movie movie, View parent) {
		// mContext is not updated here, so the toasts use the context from the constructor or from
		// the last builder that set it.
		mMovie = movie;
		// The URL is copied now, so play sends this movie's URL unless another PC builder runs
		// first.
		fipath = mMovie.getUrl();
		View v = ((LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.rshare_localplay_layout, null);
		add = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_add);
		play = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_view);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (HomeActivity.mPCPlayList.contains(mMovie)) {
					Toast.makeText(mContext, "已添加列表", Toast.LENGTH_LONG).show();
				} else {
					HomeActivity.mPCPlayList.add(mMovie);
					Toast.makeText(mContext, "添加成功", Toast.LENGTH_LONG).show();
				}

			}
		});
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((SyvovioApplication) mContext.getApplicationContext())
						.isConnected) {
					// PC playback hands the stored URL to ResourceShareMainPCListActivity.sendtopc
					// instead of going through sendCode.
					ResourceShareMainPCListActivity.sendtopc(fipath);
					Toast.makeText(mContext, "请稍候...", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "请先连接电视!", Toast.LENGTH_LONG).show();
				}
			}
		});
		rshare_localplay_window = new PopupWindow(v, parent.getWidth() - 40,
				120);
		rshare_localplay_window.setFocusable(true);
		rshare_localplay_window.setOutsideTouchable(true);
		rshare_localplay_window.update();
		rshare_localplay_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		rshare_localplay_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return rshare_localplay_window;
	}

	/** 客户端播放(list播放窗口) **/
	public PopupWindow RSharePCPlayListWindow(Context context, Movie movie, View parent) {
		mMovie = movie;
		fipath = mMovie.getUrl();
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.rshare_playlist_layout, null);
		add = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_min);
		play = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_view);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left button removes from the PC list and has ResourceShareMainPCActivity
				// rebuild it.
				HomeActivity.mPCPlayList.remove(mMovie);
				ResourceShareMainPCActivity.restart_playlist();

			}
		});
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((SyvovioApplication) mContext.getApplicationContext())
						.isConnected) {
					ResourceShareMainPCListActivity.sendtopc(fipath);
					Toast.makeText(mContext, "请稍候...", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "请先连接电视!", Toast.LENGTH_LONG).show();
				}
			}
		});
		rshare_localplay_window = new PopupWindow(v, parent.getWidth() - 40,
				120);
		rshare_localplay_window.setFocusable(true);
		rshare_localplay_window.setOutsideTouchable(true);
		rshare_localplay_window.update();
		rshare_localplay_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		rshare_localplay_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return rshare_localplay_window;
	}

	/** 查看剧集popupwindow **/
	@SuppressWarnings("deprecation")
	public PopupWindow showRanglistPopWindow(Context context, Movie movie,
			View parent) {
		mMovie = movie;
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.movie_guid_ranglist_epsi_layout, null);
		ll = (LinearLayout) v.findViewById(R.id.ll_ranglist_epis);
		List<RadioButton> list = new ArrayList<RadioButton>();
		// Adds one toggle per episode, numbered from 1. A total of zero or less adds no buttons,
		// so selected keeps its last value and play requests that episode.
		int num = movie.getTotalEpis();
		for (int i = 0; i < num; i++) {
			RadioButton b = new RadioButton(context);
			// The transparent button drawable hides the radio circle, so only the selector
			// background shows the checked state.
			b.setButtonDrawable(android.R.color.transparent);
			b.setBackgroundResource(R.drawable.mguid_ranglist_epsi_btn_selector);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					150, 100);
			params.gravity = Gravity.CENTER_VERTICAL;
			// The label is the only record of the episode number: the listener parses it back, so
			// label 3 sets selected to 2.
			b.setText(Integer.toString(i + 1));
			// The buttons live in a LinearLayout rather than a RadioGroup, so the listener handles
			// unchecking the previous pick, not the platform.
			b.setOnCheckedChangeListener(new myOnCheckedChangeListener());
			ll.addView(b, params);
		}
		add = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_add);
		play = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_view);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("mMovie", "" + String.valueOf(mMovie));
				// Episode windows add to mPlayList, separate from the phone and PC lists.
				if (HomeActivity.mPlayList.contains(mMovie)) {
					Toast.makeText(mContext, "已添加列表", Toast.LENGTH_LONG).show();
				} else {
					HomeActivity.mPlayList.add(mMovie);
					Toast.makeText(mContext, "添加成功", Toast.LENGTH_LONG).show();
				}

			}
		});

		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fetches the chosen episode on a worker thread; playback starts later from
				// Listhandler.
				getListDataThread();
			}

		});

		// Twice as tall as the single-row windows (240 px) to fit the episode row.
		movie_ranglist_window = new PopupWindow(v, parent.getWidth() - 40, 240);
		movie_ranglist_window.setFocusable(true);
		movie_ranglist_window.setOutsideTouchable(true);
		movie_ranglist_window.update();
		movie_ranglist_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		movie_ranglist_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return movie_ranglist_window;
	}

	/**
	 * Single-item variant of the episode window with no episode buttons. Play fetches the episode
	 * at selected, which is 0 unless a pick was made in another window of this instance.
	 */
	public PopupWindow showMoviePopWindow(Context context, Movie movie, View parent) {
		mMovie = movie;
		mContext = context;
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.rshare_localplay_layout, null);
		add = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_add);
		play = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_view);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("mMovie", "" + String.valueOf(mMovie));
				if (HomeActivity.mPlayList.contains(mMovie)) {
					Toast.makeText(mContext, "已添加列表", Toast.LENGTH_LONG).show();
				} else {
					HomeActivity.mPlayList.add(mMovie);
					Toast.makeText(mContext, "添加成功", Toast.LENGTH_LONG).show();
				}

			}
		});
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getListDataThread();
			}
		});
		rshare_localplay_window = new PopupWindow(v, parent.getWidth() - 40,
				120);
		rshare_localplay_window.setFocusable(true);
		rshare_localplay_window.setOutsideTouchable(true);
		rshare_localplay_window.update();
		rshare_localplay_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		rshare_localplay_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return rshare_localplay_window;
	}

	/** 查看剧集popupwindow **/
	@SuppressWarnings("deprecation")
	public PopupWindow showPlaylistPopWindow(Context context, Movie movie,
			View parent) {
		mMovie = movie;
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.movie_guid_playlist_epsi_layout, null);
		/* 自动布局 */
		ll = (LinearLayout) v.findViewById(R.id.ll_ranglist_epis);
		List<RadioButton> list = new ArrayList<RadioButton>();
		int num = movie.getTotalEpis();
		for (int i = 0; i < num; i++) {
			RadioButton b = new RadioButton(context);
			b.setButtonDrawable(android.R.color.transparent);
			b.setBackgroundResource(R.drawable.mguid_ranglist_epsi_btn_selector);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					150, 100);
			// Centred on both axes, unlike the rank-list window, which centres vertically only.
			params.gravity = Gravity.CENTER;
			b.setText(Integer.toString(i + 1));
			b.setOnCheckedChangeListener(new myOnCheckedChangeListener());
			ll.addView(b, params);
		}
		add = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_min);
		play = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_view);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes from mPlayList and has MovieGuidActivity rebuild the shown playlist.
				HomeActivity.mPlayList.remove(mMovie);
				MovieGuidActivity.restart_playlist();

			}
		});

		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getListDataThread();
			}

		});

		movie_ranglist_window = new PopupWindow(v, parent.getWidth() - 40, 240);
		movie_ranglist_window.setFocusable(true);
		movie_ranglist_window.setOutsideTouchable(true);
		movie_ranglist_window.update();
		movie_ranglist_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		movie_ranglist_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return movie_ranglist_window;
	}
	
	
	/**
	 * Playlist counterpart of showMoviePopWindow. The left button removes the movie from mPlayList
	 * and refreshes MovieGuidActivity; play goes through getListDataThread.
	 */
	public PopupWindow showMoviePlayListWindow(Context context, Movie movie, View parent) {
		mMovie = movie;
		mContext = context;
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.rshare_playlist_layout, null);
		add = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_min);
		play = (ImageButton) v.findViewById(R.id.mguid_ranglist_ibt_view);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.mPlayList.remove(mMovie);
				MovieGuidActivity.restart_playlist();

			}
		});
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getListDataThread();
			}
		});
		rshare_localplay_window = new PopupWindow(v, parent.getWidth() - 40,
				120);
		rshare_localplay_window.setFocusable(true);
		rshare_localplay_window.setOutsideTouchable(true);
		rshare_localplay_window.update();
		rshare_localplay_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		rshare_localplay_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return rshare_localplay_window;
	}


	/** 播放位置popupwindow **/
	public PopupWindow showPlayLocationWindow(Context context, Movie movie,
			View parent) {
		mMovie = movie;
		View v = ((LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.mguid_suggest_playwhere_layout, null);
		tv = (ImageButton) v.findViewById(R.id.mguid_suggest_play_tv);
		phone = (ImageButton) v.findViewById(R.id.mguid_suggest_play_phone);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Integer.valueOf(((SyvovioApplication) mContext
						.getApplicationContext()).myAppIconFlag) == 1) {
					sendCode("16");
					try {
						Thread.sleep(1000);// 休眠1秒钟
					} catch (InterruptedException e) {
									}
				}  else if (Integer.valueOf(((SyvovioApplication) mContext
						.getApplicationContext()).myAppIconFlag) == 2) {
					sendCode("76");
					try {
						Thread.sleep(1000);// 休眠1秒钟
					} catch (InterruptedException e) {
									}
				}
				if (((SyvovioApplication) mContext.getApplicationContext())
						.isConnected) {
					// Sends the movie URL unchanged after the movie prefix, without the local
					// address and port that sendmovieurl adds.
					sendCode("TVSHARE:4" + "/URL:" + mMovie.getUrl());
					Toast.makeText(mContext, "请稍候...", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "请先连接电视", Toast.LENGTH_SHORT).show();
				}
			}
		});
		phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(mMovie.getUrl()), "video/*");
				mContext.startActivity(intent);

			}
		});
		movie_suggest_window = new PopupWindow(v, parent.getWidth() - 40, 120);
		movie_suggest_window.setOutsideTouchable(true);
		movie_suggest_window.update();
		movie_suggest_window.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		movie_suggest_window.showAtLocation(parent, Gravity.CENTER_HORIZONTAL,
				parent.getLeft(), parent.getTop() + parent.getHeight() - 240);
		return movie_suggest_window;
	}

	private void closeWindow() {
		if (movie_suggest_window != null) {
			movie_suggest_window.dismiss();
		}
	}

	/**
	 * Shows a cancelable progress dialog, then runs getList off the calling thread with mMovie's
	 * id and selected, both read when the thread runs. Cancelling the dialog only hides it; the
	 * request continues.
	 */
	private void getListDataThread() {
		progDialog = ProgressDialog.show(mContext, "下载影视信息", "正在下载,请稍候!");
		progDialog.setCancelable(true);
		Dataloading = true;
		new Thread() {
			public void run() {
				Log.i("mMovie.getId() ", mMovie.getId());
				getList(mMovie.getId(), selected);
				// Sent once getList returns, whether or not it found a URL; Listhandler tells
				// success from failure by mmMovie alone.
				Message message = Listhandler.obtainMessage(0);
				Listhandler.sendMessage(message);
			}

		}.start();
	}

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this
	 * WindowFactory. The dialog and toast calls below rely on that being the main thread.
	 */
	Handler Listhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mmMovie != null && mmMovie.getUrl() != null) {
				startPlayer();
			}
			// Dismisses even if the user already cancelled the dialog. Clearing the field leaves
			// no stale dialog for the next request.
			if (progDialog != null) {
				progDialog.dismiss();
				progDialog = null;
				Dataloading = false;
			}
		}
	};

	/**
	 * Same two-step send as the list play buttons, but using the URL getList resolved into
	 * mmMovie. It sends the preliminary code for flag 1 or 2, pauses one second, then sends the
	 * movie command if connected.
	 */
	private void startPlayer() {
		if (Integer.valueOf(((SyvovioApplication) mContext
				.getApplicationContext()).myAppIconFlag) == 1) {
			sendCode("16");
			try {
				Thread.sleep(1000);// 休眠1秒钟
			} catch (InterruptedException e) {
							}
		} else if (Integer.valueOf(((SyvovioApplication) mContext
				.getApplicationContext()).myAppIconFlag) == 2) {
			sendCode("76");
			try {
				Thread.sleep(1000);// 休眠1秒钟
			} catch (InterruptedException e) {
							}
		}
		if (((SyvovioApplication) mContext.getApplicationContext())
				.isConnected) {
			sendCode("TVSHARE:4" + "/URL:" + mmMovie.getUrl());
			Toast.makeText(mContext, "请稍候...", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mContext, "请先连接电视", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the command as is to the application's shared socket, with no newline, and flushes.
	 * Autoflush applies only to println, so the explicit flush is what sends it. Failures,
	 * including a null socket, are only printed. The writer is left open because closing it would
	 * close the socket's stream.
	 */
	private void sendCode(String code) {
		// 发送命令
		Socket soc = ((SyvovioApplication) mContext.getApplicationContext()).socket;
		try {

			final PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(soc.getOutputStream())), true);
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
	}

	/** 自选剧集播放（RadioButton点击监听） **/
	private class myOnCheckedChangeListener implements
			OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Uncheck events are ignored; only a newly checked button updates state.
			if (isChecked) {

				// Looks up the previously checked id in mActivity and unchecks that button if
				// found. That call fires this listener again with isChecked false, which the guard
				// above ignores.
				if (mPosition != -1) {
					RadioButton bt = (RadioButton) mActivity
							.findViewById(mPosition);
					if (bt != null) {
						bt.setChecked(false);
					}
				}
				mPosition = buttonView.getId();
				RadioButton b = (RadioButton) buttonView;
				// Converts the label to a zero-based index, so 5 becomes 4; the cast assumes the
				// text is a String, as the builders set it.
				Integer integer = Integer.valueOf((String) b.getText());
				selected = integer.intValue() - 1;
				Log.i("selected", String.valueOf(selected));
			}
		}
	}

	/**
	 * Accumulates query parameters as "&name=value" pairs, appending values exactly as given.
	 */
	class httpHeader {
		private String header = "";

		public httpHeader() {
			header = "";
		}

		void setHttpHeader(String item, String value) {
			// Starting empty, setHttpHeader("vid", "42") yields &vid=42, and a second call appends
			// another pair after it.
			header = header + "&" + item + "=" + value;
		}

		String getHttpHeader() {
			return header;
		}
	}

	// Set URL and id
	private String setvlParameter(String vid) {
		// Appends the vid pair to a fixed base query, so the result ends in &vid= followed by the
		// id.
		httpHeader httphead = new httpHeader();
		httphead.setHttpHeader("vid", vid);
		String httpurl = httphead.getHttpHeader();
		String url = "http://vod.example/detail.ashx?"
				+ "auth=YOUR_AUTH_KEY" + httpurl;
		Log.i("url is: ", url);
		return url;
	}

	/**
	 * Runs on the worker thread started by getListDataThread. It reports only through mmMovie,
	 * which Listhandler reads after the completion message.
	 */
	@SuppressWarnings("deprecation")
	private void getList(String id, int epis) {
		mmListMovie = new ArrayList<Movie>();
		// a failed request leaves no earlier result for Listhandler to play
		mmMovie = null;
		// 创建网络请求对象，参数为请求地址
		try {
			String headerurl = setvlParameter(id);
			HttpGet request = new HttpGet(headerurl);
			// 创建客户端对象，用来发送请求
			HttpClient client = new DefaultHttpClient();
			// 发送请求到服务端，并且获取返回值
			HttpResponse response = client.execute(request);
			// 获取返回的内容
			InputStream in = response.getEntity().getContent();
			// 解析XML的工厂类
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 解析XML的解析器
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 解析XML得到Document对象
			Document doc = builder.parse(in);
			// 通过Document对象获取根元素
			Element root = doc.getDocumentElement();
			// 获取所有video元素
			NodeList video = root.getElementsByTagName("video");
			// Created before the URL is known, so a failed resolve leaves a Movie with a null URL,
			// which Listhandler skips.
			mmMovie = new Movie();
			// getElementsByTagName matches video elements at any depth in document order, so epis
			// 2 reads the third one. Past the last element, item returns null; the next call then
			// throws inside the inner try and ends in the failure toast.
			Element v = (Element) video.item(epis);
			try {
				// The element's first child, its text, goes through PlayCodeUtil.getVideoUrlStr,
				// and the returned string becomes the play URL.
				mmMovie.setUrl(PlayCodeUtil.getVideoUrlStr(v.getFirstChild()
						.getNodeValue()));
			} catch (Exception e) {
				// Posted to the main looper because this code runs on the worker thread.
				handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "获取数据失败，资源可能已下架", Toast.LENGTH_SHORT).show();
					}
				});
			}
			mmListMovie.add(mmMovie);
		} catch (IOException e) {
			
			// Network and parse failures are only printed. mmMovie stays null, so Listhandler just
			// closes the dialog.
			e.printStackTrace();
		} catch (SAXException e) {
			
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			
			e.printStackTrace();
		}

	}

}
