/*
 * Runs the home screen of a remote-control client: it starts MainService, sends eight feature
 * buttons to ControlActivity, MovieGuidActivity, GameActivity and ResourceShareActivity, and binds
 * a sliding device panel. Static fields share the device list, current device, slide states and
 * playlists with other screens. A background thread loads a serialized playlist from external
 * storage at startup, and another writes it back when the user confirms exit. When a network is
 * up, a version-check thread reads one remote text line and posts the result to Checkhandler. On
 * request it downloads an APK, checks that its signatures match the installed app, and hands it to
 * the package installer.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.Movie;
import syvovio.zk.api.SliderPannelBind;
import syvovio.zk.api.SpinnerBind;
import syvovio.zk.device.Device;
import syvovio.zk.service.MainService;
import syvovio.zk.util.AsyncImageLoader;
import syvovio.zk.widget.NavigateView;

import dalvik.system.VMRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HomeActivity extends Activity {
	private ImageButton mRemote;
	private ImageButton mVoice;
	private ImageButton mMouse;
	private ImageButton mKeyboard;
	private ImageButton mMovie;
	private ImageButton mGame;
	private ImageButton mResourceShare;
	private ImageButton mApp;
	/**
	 * Shared with other screens through launch calls; getCurrentDevice picks mCurrent out of this
	 * list.
	 */
	public  static  List<Device> mDeviceList; //设备列表
	public static Device mCurrent=null;//当前设备信息，静态

	private NavigateView navigateview;
	public static Spinner mSpinnerDeviceName;// 设备下拉列表
	private static Activity mContext;

	private LinearLayout innercontainer;// 滑动栏容器id
	private RelativeLayout ll_slidder;
	private static ListView listview;
	private SpinnerBind spinnerbind;
	private static SliderPannelBind pannelBind;

	// 录音开关的状态,true开，false关闭
	public static boolean mouseInfo = true;
	public static boolean voiceInfo = true;

	// 视频文件列表
	public static List<Movie> mPlayList;
	public static List<Movie> mPCPlayList;
	public static List<Movie> mPhonePlayList;

	/**
	 * Scratch slot reused by both readplaylist and writeplaylist, each running on its own
	 * background thread.
	 */
	private Movie mPlay;
	// 各个界面滑动状态：0= idle, 1 = sliding
	// 0首页、1控制、2录音、3鼠标、4键盘、5网页、6游戏、7资源分享
	public static int[] isSlide = null;
	public static final int MENU_MANUAL = Menu.FIRST;
	public static final int MENU_UPDATE = Menu.FIRST + 1;
	/**
	 * Decides two things when a check finishes: which Checkhandler message is sent, and which
	 * progress dialog downFile and down use (pBar here or SliderPannelBind.pBar).
	 */
	public static boolean isAutoCheck = false; // 是否自动检查更新,默认为手动检查,在网络可用时，设置为true
	public static String localVersionName; // 本地版本名
	public static String onlineVersionName; // 最新版本名
	/**
	 * Created when the class loads; NetworkTest replaces it with a main-looper Handler whenever
	 * the network is down, and down() posts through whichever instance is current.
	 */
	private static Handler handler = new Handler();
	public static String serverUrl = "http://apps.example/chzk/androidapk/";
	/**
	 * Only assigned when the user accepts the automatic update dialog in CheckResultAuto.
	 */
	public static ProgressDialog pBar;
	private static String adUrl = "http://apps.example/chzk/androidapk/ad/ad.png";
	/**
	 * Second whitespace-separated token of the remote version line; CheckResultAuto parses it and
	 * loads the ad image only when it equals 1.
	 */
	private static String adInfo;
	private static ImageView adImage;

	/**
	 * A null list leaves the previous static mDeviceList and mCurrent untouched, so the new screen
	 * reuses them.
	 */
	public static void launch(Context context,List<Device> list) {
		if(list!=null){
			mDeviceList=list;
			mCurrent=getCurrentDevice(list);
		}
		Intent launcher = new Intent(context, HomeActivity.class);
		// 仅仅启动一次，不会重复启动
		launcher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(launcher);

		System.gc();
	}
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applies the heap utilization target held by the application object before any layout is
		// inflated.
		VMRuntime.getRuntime().setTargetHeapUtilization(
				((SyvovioApplication) getApplication()).TARGER_HEAP_UTILIZATION);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
		setContentView(R.layout.home_layout);

		// Set before CheckThread runs, because CheckVersion, CheckResultAuto and update all read
		// the static mContext.
		mContext = this;

        mPCPlayList = new ArrayList<Movie>();
        mPhonePlayList = new ArrayList<Movie>();
		Intent mainsvr = new Intent(mContext, MainService.class);
		mainsvr.setAction("syvovio.zk.service.MAIN_SERVICE");
		mContext.startService(mainsvr);
		Log.i("syvovio", "启动主服务");

		// On false, NetworkTest has already posted an offline toast, so the automatic check is
		// simply skipped.
		if (NetworkTest())	{
		isAutoCheck = true;
		CheckThread();
		}

		innercontainer = (LinearLayout) findViewById(R.id.innercontainer);
		ll_slidder = (RelativeLayout) findViewById(R.id.global_slidder);
		listview = (ListView) findViewById(R.id.sliderpannel_listview);
		navigateview = (NavigateView) findViewById(R.id.navigate_view);
		// Dereferences mCurrent, so launch must earlier have received a list containing a device
		// whose mState is 1.
		navigateview.init(mCurrent.mDeviceName);
		navigateview.setDeviceBind(mDeviceList, R.layout.spinner_device_item,
				R.id.spinner_iv_icon, R.id.spinner_tv_icon);
		navigateview.SetSlidderAction(innercontainer, ll_slidder, 0);

		pannelBind = new SliderPannelBind(HomeActivity.this, listview, mCurrent,mDeviceList);
		listview.setAdapter(pannelBind);

		adImage =(ImageView)findViewById(R.id.adImg);
		mRemote = (ImageButton) findViewById(R.id.ibt_control);
		mVoice = (ImageButton) findViewById(R.id.ibt_ciri);
		mMouse = (ImageButton) findViewById(R.id.ibt_mouse);
		mKeyboard = (ImageButton) findViewById(R.id.ibt_keyboard);
		mMovie = (ImageButton) findViewById(R.id.ibt_movieguid);
		mGame = (ImageButton) findViewById(R.id.ibt_game);
		mResourceShare = (ImageButton) findViewById(R.id.ibt_resourceShare);
		mApp = (ImageButton) findViewById(R.id.ibt_app);

		mRemote.setOnClickListener(new myOnClickListener());
		mVoice.setOnClickListener(new myOnClickListener());
		mMouse.setOnClickListener(new myOnClickListener());
		mKeyboard.setOnClickListener(new myOnClickListener());
		mMovie.setOnClickListener(new myOnClickListener());
		mGame.setOnClickListener(new myOnClickListener());
		mResourceShare.setOnClickListener(new myOnClickListener());
		mApp.setOnClickListener(new myOnClickListener());

		// 设置播放列表
		readplaylistThread();

		// One slot per screen as listed above; onKeyDown reads slot 0 to tell whether the home
		// slider is open.
		isSlide = new int[8];

		// 默认鼠标开
		mouseInfo = true;
		voiceInfo = true;
	}
	/**
	 * Scans the whole list, so the last match wins: states [0,1,1] return the element at index 2;
	 * if no device has state 1 the result is null.
	 */
	protected static Device getCurrentDevice(List<Device> list) {
		Device d=null;
		for(int i=0;i<list.size();i++){
			if(list.get(i).mState==1){//当前设备
				d=list.get(i);
			}
		}
		return d;
	}
	@Override
	protected void onResume() {
		// Rebuilds the panel adapter on every resume so it is bound to whatever the static
		// mCurrent and mDeviceList hold at that moment.
		navigateview.mSpinnerDeviceName.setText(mCurrent.mDeviceName);
		pannelBind=new SliderPannelBind(HomeActivity.this, listview, mCurrent,mDeviceList);
		listview.setAdapter(pannelBind);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		((SyvovioApplication) getApplication()).exitThread = true;
		if (((SyvovioApplication) getApplication()).socket != null) {
			Socket socket = ((SyvovioApplication) getApplication()).socket;
			if (!socket.isClosed()) {
				try {
					((SyvovioApplication) getApplication()).socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Stops the same service component and action that onCreate started.
		Intent mainsvr = new Intent(mContext, MainService.class);
		mainsvr.setAction("syvovio.zk.service.MAIN_SERVICE");
		mContext.stopService(mainsvr);
		Log.i("syvovio", "关闭主服务");

		super.onDestroy();
	}

	public class myOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			
			switch (v.getId()) {
			// Only the remote-control entry requires isConnected; the voice, mouse and keyboard
			// entries open ControlActivity regardless.
			case R.id.ibt_control:
				if (((SyvovioApplication) getApplication()).isConnected) {
					ControlActivity.launch(HomeActivity.this, mCurrent,mDeviceList);
					// Ticks a static toggle on ControlActivity right after launching it, which
					// selects the tab to show.
					ControlActivity.iv_remote.setChecked(true);
				} else
					Toast.makeText(HomeActivity.this, "请先连接电视", Toast.LENGTH_SHORT)
							.show();
				break;
			case R.id.ibt_ciri:
				ControlActivity.launch(HomeActivity.this, mCurrent,mDeviceList);
				ControlActivity.iv_voice.setChecked(true);
				break;
			case R.id.ibt_mouse:
				ControlActivity.launch(HomeActivity.this, mCurrent,mDeviceList);
				ControlActivity.iv_mouse.setChecked(true);
				break;
			case R.id.ibt_keyboard:
				ControlActivity.launch(HomeActivity.this, mCurrent,mDeviceList);
				ControlActivity.iv_keyboard.setChecked(true);
				break;
			case R.id.ibt_movieguid:
				MovieGuidActivity.launch(HomeActivity.this,mCurrent,mDeviceList);
				break;
			case R.id.ibt_game:
				GameActivity.launch(HomeActivity.this,mCurrent,mDeviceList);
				break;
			case R.id.ibt_resourceShare:
				ResourceShareActivity.launch(HomeActivity.this,mCurrent,mDeviceList);
				break;
			case R.id.ibt_app:
				Toast.makeText(HomeActivity.this, "敬请期待。。。", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private void readplaylistThread() {
		new Thread() {
			public void run() {
				readplaylist();
			}
		}.start();
	}

	/**
	 * Expects an int count followed by that many serialized Movie objects, the layout
	 * writeplaylist produces. mPlayList is replaced first, so a missing file leaves it empty. If
	 * opening or reading the count fails, num stays 0 and the loop is skipped; a failed object
	 * read is logged and the loop moves on to the next index.
	 */
	private void readplaylist() {
		final String ALBUM_PATH = Environment.getExternalStorageDirectory()
				.toString();
		ObjectInputStream in = null;
		int num = 0;
		File f;
		f = new File(ALBUM_PATH + "//playlist.dat");
		mPlayList = new ArrayList<Movie>();
		if (f.exists() != false) {
			try {
				in = new ObjectInputStream(new FileInputStream(ALBUM_PATH
						+ "//playlist.dat"));
				num = in.readInt();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			for (int i = 0; i < num; i++) {
				try {
					mPlay = (Movie) in.readObject();
					mPlayList.add(mPlay);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}

			// 文件损坏或为空时流可能未打开
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Overwrites the file with the current list: three movies produce the int 3 followed by three
	 * Movie objects. readplaylist relies on this count-then-objects order.
	 */
	private void writeplaylist() {
		final String ALBUM_PATH = Environment.getExternalStorageDirectory()
				.toString();
		ObjectOutputStream out;
		int num;
		Log.i("写文件", "写文件");
		try {
			out = new ObjectOutputStream(new FileOutputStream(ALBUM_PATH
					+ "//playlist.dat"));
			if (out != null) {
				num = mPlayList.size();
				Log.i("num", "" + num);
				out.writeInt(num);
				for (int i = 0; i < num; i++) {
					mPlay = mPlayList.get(i);
					out.writeObject(mPlay);
				}
				out.flush();
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open home slider; only when it is idle does it ask about exiting.
		// Either way the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSlide[0] == 1)
				navigateview.Disslider(innercontainer, ll_slidder, 0);
			else
				ExitProgram();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void ExitProgram() {
		new AlertDialog.Builder(this).setTitle("提示")
				.setIcon(R.drawable.logo).setMessage("确定退出?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// The playlist save runs on its own thread, started before finish, so the
						// dialog click does not wait on file output.
						isSlide = null;
						new Thread() {
							public void run() {
								writeplaylist();
							}
						}.start();
						HomeActivity.this.setResult(RESULT_OK);
						HomeActivity.this.finish();
					}
				}).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MANUAL, 0, "使用说明");
		menu.add(0, MENU_UPDATE, 0, "检查更新");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MANUAL:
			Intent intent = new Intent();
			intent.setClass(HomeActivity.this, ManualActivity.class);
			HomeActivity.this.startActivity(intent);
			break;
		case MENU_UPDATE:
			if (NetworkTest()) {
			    isAutoCheck = false;
			    CheckThread();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads the active network's info; when none is available it shows a toast through a new
	 * main-looper handler and returns false.
	 */
	private boolean NetworkTest() {
		ConnectivityManager cManager;
		cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		} else {
			handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				public void run() {
					Toast.makeText(HomeActivity.this, "未连接网络，请连网后重试。。。", Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}

	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class.
	 * Message 0 (automatic check) shows a result only on success, so a failed automatic check
	 * stays silent. Message 1 (manual check) defers to SliderPannelBind.CheckResult or reports
	 * failure.
	 */
	static Handler Checkhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (onlineVersionName != null)
				    CheckResultAuto();
				break;
			case 1:
				if (onlineVersionName != null)
				    SliderPannelBind.CheckResult();
				else
					Toast.makeText(mContext, "检查版本失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Does the network reads off the calling thread, then picks the message from isAutoCheck as it
	 * stands when CheckVersion returns; onCreate sets it to true and the menu sets it to false
	 * before calling.
	 */
	public static void CheckThread() {
		new Thread() {
			public void run() {
				CheckVersion();
				if (isAutoCheck) {
					Message msg = Checkhandler.obtainMessage(0);
					Checkhandler.sendMessage(msg);
				}
				else {
					Message msg = Checkhandler.obtainMessage(1);
					Checkhandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Reads only the first line of versionname.txt, trims it and splits it on runs of whitespace:
	 * "2.1   1" yields onlineVersionName "2.1" and adInfo "1". An IOException leaves
	 * onlineVersionName at its previous value.
	 */
	private static void CheckVersion() {
		try { // 获取本地版本名
			localVersionName = mContext
					.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			Log.i("localVersionName", localVersionName);
			// 获取在线版本名
			URL url = new URL(serverUrl + "versionname.txt");
			URLConnection con = url.openConnection();
			con.connect();
			InputStream is = con.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String onLineinfo = reader.readLine();
			is.close();
			onLineinfo = onLineinfo.trim();
			String[] resultArray = onLineinfo.split("\\s+");
			onlineVersionName = resultArray[0];
            adInfo = resultArray[1];
			Log.v("f", "f:" + adInfo);
			Log.v("versiontest","onlineversion:"+ onlineVersionName);
			Log.v("versiontest", "localversion:"+ localVersionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) { // an empty file, or a line without the version and the ad flag: the check failed
			e.printStackTrace();
			onlineVersionName = null;
		}
		
	}
	
	/**
	 * Compares versions through SliderPannelBind.isNewer and shows a dialog that cannot be
	 * cancelled with Back. Only its confirm button creates pBar, which downFile then shows because
	 * isAutoCheck is true here.
	 */
	private static void CheckResultAuto() {
		if (SliderPannelBind.isNewer(onlineVersionName, localVersionName)) { // 判断是否需要更新
			Dialog dialog = new AlertDialog.Builder(mContext)
					.setTitle("系统更新")
					.setMessage("发现新版本，请更新！\n新版本号："+onlineVersionName)
					.setCancelable(false)
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									pBar = new ProgressDialog(mContext);
									pBar.setTitle("正在下载");
									pBar.setMessage("请稍候...");
									pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									downFile(serverUrl + "ZK.apk");
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dialog.show();
		}
		// The ad check runs whether or not an update was offered.
		if((Integer.parseInt(adInfo)==1) ){

	        // A drawable already cached by the loader is applied at once; otherwise the callback
	        // later finds the adImg view through mContext and sets the image.
	        Drawable cachedImage= ((SyvovioApplication)mContext.getApplication()).asyncImageLoader.loadDrawable(adUrl, new AsyncImageLoader.ImageCallback(){
				public void imageLoaded(Drawable imageDrawable, String imageUrl) 
				{
					ImageView imageViewByTag = (ImageView)mContext.findViewById(R.id.adImg);
					if(imageViewByTag!=null)
					 imageViewByTag.setImageDrawable(imageDrawable);
				}
	        });
	        if(cachedImage!=null)
	         adImage.setImageDrawable(cachedImage);
		 }
		 
	}
	
	/**
	 * Shows the progress dialog on the calling thread, then streams the response body into ZK.apk
	 * in external storage in reads of up to 1024 bytes, replacing any earlier file. A 2500-byte
	 * body typically arrives as 1024, 1024 and 452. down() runs only after the stream is fully
	 * written and closed.
	 */
	public static void downFile(final String url) {
		if (isAutoCheck)
		     pBar.show();
		else SliderPannelBind.pBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null)
					{
						File file = new File(
								Environment.getExternalStorageDirectory(),
								"ZK.apk");
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Posts through the static handler so that closing the dialog and starting the installer run
	 * on that handler's looper rather than on the download thread.
	 */
	private static void down() {
		handler.post(new Runnable() {
			public void run() {
				if (isAutoCheck)
				    pBar.cancel();
				else SliderPannelBind.pBar.cancel();
				update();
			}
		});

	}

	/**
	 * The downloaded file is deleted and never installed unless its signatures match the installed
	 * app; only then is it opened with the APK MIME type.
	 */
	static void update() {
		File apk = new File(Environment.getExternalStorageDirectory(), "ZK.apk");
		if (!isSignedLikeThisApp(apk)) {
			apk.delete();
			Toast.makeText(mContext, "更新文件校验失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * The archive must parse, carry at least one signature and declare this app's own package
	 * name. The installed and archived signature arrays are then compared element by element in
	 * order, so a different count or any differing certificate gives false, as does failing to
	 * look up the installed package.
	 */
	private static boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
}
