/*
 * Shows the list of apps reported by the connected TV. onCreate checks the application's
 * connection state and the current TV's device flag. If the TV is allowed, initServer opens a
 * listening socket on PORT, starts ServerThread, sends the list request over the application's
 * shared socket and starts a 12-second watchdog. ServerThread accepts the reply from the TV's
 * address, reads it to end of stream and hands it to mHandler. mHandler parses the JSON off the
 * main thread (message 0), fills the ListView (1) or shows the unavailable dialog (2). onDestroy
 * sets isExit and closes the server socket to stop the thread.
 */
package syvovio.zk.activity.app;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.AppLocalAdapter;
import syvovio.zk.api.AppGroup;
import syvovio.zk.api.AppItem;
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

public class AppActivity extends Activity{
	/**
	 * Port the server socket listens on; AppRequset puts the same number, as a string, into the
	 * request it sends.
	 */
	private static final int PORT = 6789;
	
	private List<AppGroup> mListGroup;
	private List<AppItem> mListApp;
	private AppGroup mAppGroup;
	private AppItem mAppItem;
	private ListView mListView;
	/**
	 * Raw UTF-8 text of the last payload, written by ServerThread and read by getList when message
	 * 0 is handled.
	 */
	private String mAppData;
	private RelativeLayout loadingLayout;
	private boolean isCanUse = false;//判断应用是否可用，不可用要提示“应用市场暂不可用”
	/**
	 * Set only in onDestroy; ServerThread and the watchdog thread check it so nothing is shown
	 * once the activity is closing.
	 */
	private boolean isExit = false;
	
	private Context mContext;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;
	
	/**
	 * Starts this screen from another activity; the gc call afterwards is only a hint to the
	 * runtime.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, AppActivity.class);
		activity.startActivity(intent);
		System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after content is
		// added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.app_local_layout);
		mContext = this;
		
		((SyvovioApplication) getApplication()).mActivityList.add(this);
		
		mListView = (ListView) findViewById(R.id.listview);
		loadingLayout = (RelativeLayout) this.findViewById(R.id.loading);	
////判断应用是否可用，不可用提示应用市场暂不可用	
		if (!((SyvovioApplication)AppActivity.this.getApplication()).isConnected) {
        	// Not connected: the spinner is hidden, the user is asked to connect first, and no
        	// server is started.
        	loadingLayout.setVisibility(View.GONE);
        	Toast.makeText(mContext,
					mContext.getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_SHORT).show();
        	
        } else if (((SyvovioApplication)AppActivity.this.getApplication()).mCurrentTV.mDeviceFlag != null && 
        		((SyvovioApplication)AppActivity.this.getApplication()).mCurrentTV.mDeviceFlag.length() >= 4 ) {	//返回的数据不少于4个字节
			
			// With at least four characters, index 2 decides. For "0010", subSequence(2,3) is "1",
			// so the server starts; any other character shows the unavailable toast.
			if(((SyvovioApplication)AppActivity.this.getApplication()).mCurrentTV.mDeviceFlag.subSequence(2, 3).equals("1")) {
				initServer();				
			} else {
				loadingLayout.setVisibility(View.GONE);
				Toast.makeText(this, this.getResources().getString(R.string.app_cannot_use), Toast.LENGTH_SHORT).show();
			}
			
		} else {	//mDeviceFlag为空或不足4个字节时按myAppIconFlag判断
			
			// Shorter or null flags fall back to index 1, and only when myAppIconFlag is at least
			// 3. For "01", subSequence(1,2) is "1" and the server starts; a null or one-character
			// flag is refused by the length check.
			String deviceFlag = ((SyvovioApplication)AppActivity.this.getApplication()).mCurrentTV.mDeviceFlag;
			if(((SyvovioApplication)AppActivity.this.getApplication()).myAppIconFlag >= 3) {	//应用
				if(deviceFlag != null && deviceFlag.length() >= 2 && deviceFlag.subSequence(1, 2).equals("1")) {
					initServer();				
				} else {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(this, this.getResources().getString(R.string.app_cannot_use), Toast.LENGTH_SHORT).show();
				}				
			} else {
				loadingLayout.setVisibility(View.GONE);
				Toast.makeText(this, this.getResources().getString(R.string.app_cannot_use), Toast.LENGTH_SHORT).show();
			}
       }
		
		// The title and bottom bars are set up on every path, including the refused ones.
		mTitleBar = (TitleBar)findViewById(R.id.titlebar);
		mTitleBar.init(mContext, this.getResources().getString(R.string.titlebar_app));
		mBottomBar = (BottomBar)findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}
	
	//启动服务端	
	private void initServer() {
		try {
			// Backlog 0 leaves the queue length to the platform default. The socket is listening
			// and the thread is running before request() asks for data, so a fast reply is not
			// refused.
			mServerSocket = new ServerSocket(PORT,0);		
			mServerSocket.setReuseAddress(true);
			mServerThread = new ServerThread();
			mServerThread.start();
			
			request();
			checkUse();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
    private void request() {
    	AppRequset mAPPRequset = new AppRequset(mContext); 	
    	// Only the request type and source are filled in; the six app fields are sent as empty
    	// strings.
    	String requset = mAPPRequset.creatRequset("APPLST" , "APPLOCAL","","","","","","");
    	mAPPRequset.sendRequset(requset);
    }
    
    /*
     * 启动线程判断应用是否可用
     */
   private void checkUse() {
	   new Thread() {
		   public void run() {
			   try {	 
				  isCanUse = false;  
				  // After 12000 ms, message 2 shows the blocking dialog unless isCanUse has become
				  // true or the activity is closing.
				  Thread.sleep(12000);
				  if(!isCanUse && !isExit){
					  Message message = mHandler.obtainMessage(2);
					  mHandler.sendMessage(message);  
				  }
			   } catch (InterruptedException e) {
				e.printStackTrace();
			}	
		   };
	   }.start();
   }
    
    /*
     * 解析JSON数据
     */
    private void getList(String appData) {   	
    	// New lists on each call, so a later payload replaces the earlier groups instead of adding
    	// to them.
    	mListGroup = new ArrayList<AppGroup>();
    	mListApp = new ArrayList<AppItem>();
    	
    	// A JSONException, such as a missing CONTNT or APPITEM array, stops parsing at that point;
    	// groups and items read before it stay in the lists.
    	try {
    		JSONObject data = new JSONObject(appData);
    		JSONArray   contents = data.getJSONArray("CONTNT");
			int len = contents.length();
			
			for (int i = 0; i < len; i++) {
				JSONObject content = (JSONObject) contents.opt(i);
				String typename = content.optString("TYPENAME");
				String typeid = content.optString("TYPEID");
				JSONArray programs = content.getJSONArray("APPITEM");
				
				// Each group keeps its own items, and mListApp, which updateList() shows, gathers
				// the items of every group.
				List<AppItem> items = new ArrayList<AppItem>();
				
				for(int j=0; j<programs.length(); j++){
					// optString returns an empty string for an absent key, so an entry missing
					// some fields still yields an item.
					JSONObject program = (JSONObject)programs.opt(j);
					String appname = program.optString("APPNAME");
					String appid = program.optString("APPID");
					String appstate = program.optString("APPSTATE");
					String appicon = program.optString("APPICON");
					String shorttext = program.optString("SHORTTEXT");
					String text = program.optString("TEXT");
					String apppackeg = program.optString("APP_PACKEG");
					String appversion = program.optString("APP_VERSION");
					String appsystem = program.optString("APP_SYSTEM");
					String apptype = program.optString("APP_TYPE");
					String apptime = program.optString("APPTIME");
					String appispay = program.optString("APPISPAY");
					String appprice = program.optString("APP_PRICE");
					String appscore = program.optString("APP_SCORE");
					String appsize = program.optString("APP_SIZE");
					
					// mAppItem and mAppGroup are fields reused on each pass, so after parsing they
					// hold the last item and group read.
					mAppItem = new AppItem();
					mAppItem.setAppName(appname);
					mAppItem.setAppId(appid);
					mAppItem.setAppIsPay(appispay);
					mAppItem.setAppIcon(appicon);
					mAppItem.setShortText(shorttext);
					mAppItem.setText(text);
					mAppItem.setAppPackeg(apppackeg);
					mAppItem.setAppPrice(appprice);
					mAppItem.setAppScore(appscore);
					mAppItem.setAppSize(appsize);
					mAppItem.setAppState(appstate);
					mAppItem.setAppSystem(appsystem);
					mAppItem.setAppTime(apptime);
					mAppItem.setAppType(apptype);
					mAppItem.setAppVersion(appversion);
					items.add(mAppItem);
					mListApp.add(mAppItem);				
				}	
											
				mAppGroup = new AppGroup();
				mAppGroup.setTypeName(typename);
				mAppGroup.setTypeId(typeid);
				mAppGroup.setAppItemList(items);
				mListGroup.add(mAppGroup);
			}
			
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
       
    
    private void updateList() {  
    	// Runs on the main thread through message 1; the adapter gets only the flat mListApp, not
    	// the groups.
    	loadingLayout.setVisibility(View.GONE);
    	AppLocalAdapter adapter = new AppLocalAdapter(AppActivity.this, mListApp, mListView);
		mListView.setAdapter(adapter);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		});
    }
     
    private void appInfo() {
    	// The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
    	new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(this.getResources().getString(R.string.share_info))
		.setIcon(R.drawable.logo)
		.setMessage(this.getResources().getString(R.string.app_info))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				loadingLayout.setVisibility(View.GONE);
				finish();
			}
		})
		.show();
    }
 
	private ServerSocket mServerSocket;   
	private Socket mSocket;
	private ServerThread mServerThread;
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * Built during construction on the main thread, so its messages run there; ServerThread and
	 * the watchdog send to it from background threads.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Parsing runs on a new thread to keep JSON work off the main thread; the result
				// comes back as a posted Runnable or as message 1.
				new Thread() {
					public void run() {
						getList(mAppData);
						// An empty group list and groups without any app both count as no data.
						if (mListGroup == null || mListGroup.size() == 0 || mListApp == null || mListApp.size() == 0) {
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								public void run() {
									loadingLayout.setVisibility(View.GONE);
									Toast.makeText(AppActivity.this,
											AppActivity.this.getResources().getString(R.string.epg_list_null), Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							Message message = mHandler.obtainMessage(1);
							mHandler.sendMessage(message);
						}
					};
				}.start();
				break;
				
			case 1:
				updateList();
				break;
				
			// Sent by the watchdog started in checkUse.
			case 2:
				appInfo();
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Accepts connections on mServerSocket, closes peers whose address differs from the
	 * application's socket, and reads one payload.
	 */
	class ServerThread extends Thread {
		public void run() {
			try {
				while(true) {
					// The flag is set each time the loop is about to wait in accept; the 12-second
					// watchdog reads this flag.
					isCanUse = true;
					mSocket = mServerSocket.accept();
					
					// A peer from another host is closed, and the loop waits for the next
					// connection.
					if(mSocket != null && !mSocket.isClosed() && !isFromCurrentTV(mSocket)) {
						mSocket.close();
						continue;
					}
					
					if(mSocket != null && !mSocket.isClosed()) {
						in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
						out = new DataOutputStream(mSocket.getOutputStream());
				
						byte[] SockBuf = new byte[4096];
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int Size = -1;
				
						// 读取直到对端关闭连接
						if(in != null) {
							// Chunks are kept as bytes and decoded only once below, so a
							// multi-byte UTF-8 character split across two 4096-byte reads is still
							// decoded correctly.
							while ( (Size = in.read(SockBuf, 0, SockBuf.length)) != -1 ) {
								bout.write(SockBuf, 0, Size);					
								if ( Size <= 0 ) {
									break;
								}
							}
						}
					
						byte[] buffer = bout.toByteArray();
						mAppData = new String(buffer, 0, buffer.length, "UTF-8");
					
						if(!isExit) {
							// Empty text, or an empty JSON array or object, counts as no data and
							// shows the empty-list toast instead of parsing.
							if ( (mAppData == null) || mAppData.equals("") || mAppData.equals("[]") || mAppData.equals("{}")) { 
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									public void run(){
    							  	  	loadingLayout.setVisibility(View.GONE);
    							  	  	Toast.makeText(AppActivity.this, 
    							  			AppActivity.this.getResources().getString(R.string.epg_list_null), Toast.LENGTH_SHORT).show();
									}
								});	
							} else {
								Message message = mHandler.obtainMessage(0);
								mHandler.sendMessage(message);
							}
						}
						// Closing the server socket after one payload makes the next accept throw,
						// so the loop ends through the IOException branch.
						mServerSocket.close();
					}		
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(mServerSocket != null) { //避免关闭socket异常且未关闭的可能
					try {
						mServerSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} finally {
				// in and out belong to the last accepted socket and are closed only when both were
				// created.
				try {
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
	 * Compares the peer's IP with the address of the application's shared socket; a null shared
	 * socket or address rejects every peer.
	 */
	private boolean isFromCurrentTV(Socket peer) {
		Socket tv = ((SyvovioApplication) AppActivity.this.getApplication()).socket;
		return tv != null && tv.getInetAddress() != null
				&& tv.getInetAddress().equals(peer.getInetAddress());
	}
	
	@Override
	protected void onDestroy() {
		// isExit is set first, so a payload or a watchdog timeout during teardown shows nothing.
		isExit = true;
		stopServerSocket();
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}
	
	//停服务
	public void stopServerSocket()
	{		
		if (mServerSocket != null)
		{
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServerSocket = null;
		}
		// Closing mServerSocket above is what unblocks the thread waiting in accept; the interrupt
		// and the null reference follow it.
		if (mServerThread != null && mServerThread.isAlive())
		{
			mServerThread.interrupt();
			mServerThread = null;
		}
	}
}
