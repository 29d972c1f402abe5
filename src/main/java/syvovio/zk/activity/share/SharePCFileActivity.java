/*
 * Lets a user browse a PC's shared folders over a TCP connection to port 6677 and play or download
 * the chosen files over HTTP on port 7676. onCreate connects on a worker thread, sends the device
 * IP and starts a reader thread (recvformpc). The reader decodes each chunk, sorts it by prefix
 * (ROOT, PATH, FILEOK, LINEON or continuation) and posts codes to mHandler on the main thread. The
 * handler splits the listing on "*" into mPCPath (handlerecv) and rebuilds the list
 * (handlelayout1). Clicks, the dialog and the back key send PATH, CFILEPATH, BACKTRACE or EXITPC,
 * and both threads share the flag and path fields.
 */
package syvovio.zk.activity.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.SharePCFileAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SharePCFileActivity extends Activity {
	
	private ListView mListview;
	private List<Movie> mListMovie;
	private Movie mMovie;
	private Context mContext;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;
	/**
	 * Opened by the connect thread, also stored on the application object, and read and written by
	 * the reader, the click handlers and the back key.
	 */
	private Socket mPCSocket;
	private InputStream mInput;
	private RelativeLayout loadingLayout;
	private String mPCIP;
	/**
	 * Loop condition of the reader thread; cleared by onDestroy and by the back key's exit path.
	 */
	private boolean mReceiveFlag = true;
	/**
	 * 1 after a successful connect, 0 after a failed connect or on exit; clicks act only at 1, and
	 * the reader stops when it sees 0.
	 */
	private int mConnectFlag;
	private final String TAG = "yangyitest";
	/**
	 * Set to 0 when a read returns no bytes; after that, the back key finishes at once without
	 * sending anything.
	 */
	private int mDateNullFlag = 1;
	/**
	 * 1 when the last chunk read began with ROOT, case-insensitive, else 0; it decides how a
	 * folder click builds its path and whether back goes up or exits.
	 */
	private int mRootFlag = 0;
	/**
	 * Unsplit remainder of the current listing; handlerecv removes entries from its front.
	 */
	private String mRoot = "";
	/**
	 * 0 while a request or a posted message is pending and 1 once the handler has dealt with it;
	 * the reader's timeout branch checks it.
	 */
	private int mValidFlag = 0;
	/**
	 * Entry names in listing order, filled by handlerecv, with the count in mReceiveSize; a list
	 * position indexes this array and fileStyles alike.
	 */
	private String[] mPCPath = new String[1000];
	private int mReceiveSize = 0;
	/**
	 * Display path: starts as the share_path string, gains "/name" on each click and loses its
	 * last segment on back or after a file click.
	 */
	private String mDirect = "";
	public ProgressDialog pBar;
	/**
	 * Codes are 0 folder, 1 other, 2 picture, 3 music and 4 video, which is filetype()'s result
	 * plus one for files.
	 */
	private int[] fileStyles = new int[1000];	// 每一项的文件类型
	/**
	 * mDirect without its first three characters, taken on each click; it forms the HTTP path and
	 * the CFILEPATH command.
	 */
	private String relPcPath = null; 
	private String pathCommand = null; 
	/**
	 * Message codes are: 0 rebuild the list; 1 show loading; 2 split the received listing (or its
	 * next chunk) and rebuild; 4 show the empty-folder item; 5 only hide loading. Messages are sent
	 * from the reader thread, and this handler runs them on the main thread.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				handlelayout1();
				mValidFlag = 1;
				loadingLayout.setVisibility(View.GONE);
				break;
				
			case 1:
				loadingLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				// obj is the text after a PATH or ROOT prefix (arg1 0), or a chunk that continues
				// that listing (arg1 1), appended to what handlerecv left unsplit.
				if (msg.arg1 == 0) mReceiveSize = 0;
				// After a reset, splitting starts again at entry 0. A continuation keeps the
				// entries already split and joins the leftover text, so a name cut across two
				// reads is rebuilt before splitting.
				mRoot = msg.arg1 == 0 ? (String) msg.obj : mRoot.concat((String) msg.obj);
				handlerecv();
				handlelayout1();
				mValidFlag = 1;
				loadingLayout.setVisibility(View.GONE);
				break;
			case 4:
				handlelayout2();
				mValidFlag = 1;
				loadingLayout.setVisibility(View.GONE);
				break;
			case 5:
				mValidFlag = 1;
				loadingLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Starts this activity from the caller; System.gc() is only a hint to the VM.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, SharePCFileActivity.class);
		activity.startActivity(intent);
		System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.share_pc_layout);

		mListview = (ListView) findViewById(R.id.listview);
		
		loadingLayout = (RelativeLayout) findViewById(R.id.loading);

		mContext = this;
		((SyvovioApplication)getApplication()).mActivityList.add(this);
		
		mDirect = getResources().getString(R.string.share_path);

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(R.string.titlebar_share));
		
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
		
		// With no PC IP, no connection is tried, the list stays empty and the back key simply
		// finishes.
		mPCIP = ((SyvovioApplication)getApplication()).currentPcIp;

		if (mPCIP != null) {
			// Connecting runs off the main thread because Android does not allow network calls
			// there.
			new Thread()
			{
				public void run()
				{
					try
					{
						if ((mPCSocket != null) && (!mPCSocket.isClosed())) {
							mPCSocket.close();
						}
						mPCSocket = new Socket();
						SocketAddress remoteaddr = new InetSocketAddress(mPCIP, 6677);
						// Fails after 3500 ms if the PC does not accept, which lands in the catch
						// below.
						mPCSocket.connect(remoteaddr, 3500);
						mInput = new DataInputStream(mPCSocket.getInputStream());
						mConnectFlag = 1;
						((SyvovioApplication)getApplication()).PCSocket = mPCSocket;
						// Sent before the reader starts; the reader then runs on its own thread,
						// and this thread ends.
						sendtopc("TVIP:"+((SyvovioApplication)getApplication()).currentIp);
						mReceiveFlag = true;
						mDateNullFlag = 1;
						recvformpc();
					} catch (Exception e1)
					{
						mValidFlag = 0;
						// The toast must be shown on the main thread, so it is posted to the main
						// looper.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable(){
							@Override
							public void run()
							{
								Toast toast = Toast.makeText(SharePCFileActivity.this, getResources().getString(R.string.network_fail), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.TOP, 0, 100);
								toast.show();
							}
						});
						
						mConnectFlag = 0;
						try {
							mPCSocket.close();
						} catch (IOException e) {
						}
					} 

				}
			}.start();
		}
	}

	/**
	 * Reads from the PC in a loop on a new thread and turns each decoded chunk into a handler
	 * message, so all list and view changes happen on the main thread. Example: the chunk
	 * "ROOT:C:*D:*" sets mRootFlag to 1 and posts "C:*D:*" with arg1 0, which handlerecv splits
	 * into "C:" and "D:".
	 */
	private void recvformpc() {

		Thread readTh = new Thread() {
			@Override
			public void run() {
				int failedReads = 0;
				byte[] buffer;
				while (mReceiveFlag) {

					// After a disconnect the list is rebuilt once from the entries already held,
					// and the loop ends.
					if (mConnectFlag == 0) {
						Message msg = mHandler.obtainMessage(0);
						mHandler.sendMessage(msg);
						mValidFlag = 0;
						break;
					}

					try {
						// The timeout makes read throw every 2500 ms instead of blocking, so the
						// loop can check the flags and count failures. If setting it throws, the
						// reader ends.
						mPCSocket.setSoTimeout(2500);
					} catch (Exception e) {
						break;
					} 

					try
					{
						// One read may return only part of a reply, or more than one; the
						// continuation handling below depends on this.
						buffer = new byte[5000];
						int length = mInput.read(buffer);
						String tempString;
						if (length > 0) {
							tempString = new String(buffer, 0, length);
							tempString = URLDecoder.decode(tempString,"UTF-8");
							// Every chunk sets this flag, continuation chunks included, so it
							// reflects the last chunk read.
							if (tempString.regionMatches(true, 0, "ROOT", 0, 4)) {
								mRootFlag = 1;
							}
							else {
								mRootFlag = 0;
							}
							// The PC's acknowledgement only hides the loading view.
							if (tempString.equalsIgnoreCase("FILEOK")) {
								Message msg = mHandler.obtainMessage(5);
								mHandler.sendMessage(msg);
								mValidFlag = 0;
								continue;
							}
							// A bare "PATH:" with nothing after it means an empty folder and shows
							// the placeholder item.
							if (tempString.equalsIgnoreCase("PATH:")) {
								Message msg = mHandler.obtainMessage(4);
								mHandler.sendMessage(msg);
								mValidFlag = 0;
								continue;
							}

							// A chunk with neither prefix (nor LINEON) continues the previous listing
							// and is handed on to be appended to mRoot. A PATH or ROOT chunk then
							// replaces mRoot with everything after its five-character prefix.
							if ((!tempString.regionMatches(true, 0, "PATH", 0, 4)) && (!tempString.regionMatches(true, 0, "ROOT", 0, 4))
									&& (!tempString.regionMatches(true, 0, "LINEON", 0, 6)))
								mHandler.sendMessage(mHandler.obtainMessage(2, 1, 0, tempString));
							if ((tempString.regionMatches(true, 0, "PATH", 0, 4))	|| (tempString.regionMatches(true, 0, "ROOT", 0, 4))) {
								//字符串接收完整
								failedReads = 0;
								// substring(5) drops the four-letter prefix and the character
								// after it.
								Message msg = mHandler.obtainMessage(2, 0, 0, tempString.substring(5));
								mHandler.sendMessage(msg);
								mValidFlag = 0;
							}
							// The PC's keep-alive is answered with the same word.
							if (tempString.regionMatches(true, 0, "LINEON", 0, 6)) {
								sendtopc("LINEON");
							}

						} else {
							// A read of -1 (end of stream) or 0 hides the loading view and marks
							// the link as ended for the back key.
							Message msg = mHandler.obtainMessage(5);
							mHandler.sendMessage(msg);
							mValidFlag = 0;
							mDateNullFlag = 0;
						}

					} catch (Exception e2) {
						// failedReads counts failed reads. With the 2500 ms timeout, more than 8
						// failures is roughly 22 s. It resets only when a full listing arrives or
						// after 100 failures, when a LINEON probe is sent.
						failedReads++;
						// Message 5 sets mValidFlag back to 1, so the loading view is hidden once
						// per unanswered request instead of on every later timeout.
						if ((failedReads > 8) && (mValidFlag == 0)) {
							Message msg = mHandler.obtainMessage(5);
							mHandler.sendMessage(msg);
							mValidFlag = 0;
						}

						if (failedReads > 100) {
							failedReads = 0;
							sendtopc("LINEON"); // 发送测试指令
						}
					}
				}
			}

		};

		readTh.start();
	}

	/**
	 * URL-encodes the whole string as UTF-8, so ":" is sent as %3A and a space as "+", with no
	 * line terminator. It returns false only on an IOException. Calls come from the reader,
	 * connect and main threads.
	 */
	private boolean sendtopc(final String string) {
		boolean ret = true;
		PrintWriter out = null;
		try {
			// A new writer wraps the socket stream on each call and is left open, since closing it
			// would close the socket's stream.
			out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(mPCSocket.getOutputStream())), true);

			out.write(URLEncoder.encode(string,"utf-8"));

			// autoFlush acts only on println and format, so write needs this explicit flush.
			out.flush();
		} catch (IOException e) {
			ret = false;
		}
		return ret;
	}

	// 按"*"拆分收到的路径列表
	private void handlerecv() {

		int index;

		// Splits from where the last call stopped. Example: with 0 entries and mRoot
		// "a.mp3*dir*par", entries 0 and 1 become "a.mp3" and "dir", "par" stays, and mReceiveSize
		// is 2. A later "t*" makes "part*", so entry 2 becomes "part". It stops when no "*"
		// follows position 0, the text is at most one character, or 1000 entries are filled.
		int i = mReceiveSize;
		if (mRoot != null)
			while (mRoot.length() > 1 && i < mPCPath.length && i < fileStyles.length) {
				index = mRoot.indexOf("*");

				if (index > 0) {
					mPCPath[i] = mRoot.substring(0, index);
					mRoot = mRoot.substring(index + 1);
					i++;
				} else {
					break;
				}
			}
		mReceiveSize = i;
	}

	/**
	 * Builds a fresh item list from the first mReceiveSize names, records each item's style code,
	 * and sets a new adapter and click listener. If there are no names but the link is up, it
	 * shows one empty-folder item instead.
	 */
	private void handlelayout1() {
		mListMovie = new ArrayList<Movie>();
		if (mReceiveSize > 0) {
			for (int i = 0; i < mReceiveSize; i++)
			{
				mMovie = new Movie();

				String filename = mPCPath[i];

				// A name is a file only if it has a dot after position 0 and at least two
				// characters after its last dot. Example: "song.MP3" gives "mp3", filetype 2 and
				// style 3 (music); "photos", ".cfg" and "a.b" all count as folders.
				if (filename.lastIndexOf(".") > 0) {
					String filespec = filename.substring(
							filename.lastIndexOf(".") + 1, filename.length()).toLowerCase();
					if (filespec.length() >= 2) {

						int filetp = filetype(filespec);
						if (filetp == 0) {
							mMovie.setDesc(getResources().getString(R.string.share_other));
							mMovie.setType("other");
							fileStyles[i] = 1;
						}
						if (filetp == 1) {
							mMovie.setDesc(getResources().getString(R.string.share_photo));
							mMovie.setType("picture");
							fileStyles[i] = 2;
						}
						if (filetp == 2) {
							mMovie.setDesc(getResources().getString(R.string.share_music));
							mMovie.setType("music");
							fileStyles[i] = 3;
						}
						if (filetp == 3) {
							mMovie.setDesc(getResources().getString(R.string.share_movie));
							mMovie.setType("video");
							fileStyles[i] = 4;
						}
					} else {
						mMovie.setDesc(getResources().getString(R.string.share_folder));
						mMovie.setType("folder");
						fileStyles[i] = 0;
					}
				} else {
					mMovie.setDesc(getResources().getString(R.string.share_folder));
					mMovie.setType("folder");
					fileStyles[i] = 0;
				}
				mMovie.setName(mPCPath[i]);
				// Clicked items send this URL to the PC for TV playback in the dialog.
				mMovie.setUrl("PATH:" + mPCPath[i]);
				mListMovie.add(mMovie);
			}
		} else if (mConnectFlag > 0) {
			mMovie = new Movie();
			mMovie.setName(getResources().getString(R.string.share_folder_null));
			mMovie.setDesc(getResources().getString(R.string.share_null));
			mMovie.setType("other");
			mListMovie.add(mMovie);
		}
		SharePCFileAdapter adapter = new SharePCFileAdapter((Activity)mContext, mListMovie);
		mListview.setAdapter(adapter);
		mListview.setCacheColorHint(Color.TRANSPARENT);
		mListview.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
					// List positions match mPCPath and fileStyles indexes because items are added
					// in entry order.
					if (mConnectFlag == 1) {
						String path;
						if (fileStyles[position] == 0) {
							if (mRootFlag > 0)
								path = mPCPath[position];
							else
								path = "/" + mPCPath[position];
							// At root level the entry name is appended as it is; deeper down a "/"
							// is put before it.
							mDirect = mDirect.concat(path);
							Message msg = mHandler.obtainMessage(1);
							mHandler.sendMessage(msg);
							mValidFlag = 0;
							// Asked last: the reply resets mRootFlag and hides the loading view.
							sendtopc("PATH:" + mPCPath[position]);
						} else {
							path = "/" + mPCPath[position];

							pathCommand = "PATH:" + mPCPath[position];
							mDirect = mDirect.concat(path);
							mMovie = mListMovie.get(position);
							// show() returns at once, so relPcPath below is set before any dialog
							// button can read it.
							dialog(mDirect,fileStyles[position]);
						}
						//提取路径
						relPcPath = mDirect.substring(3);
						
						// For a file, the name just added is removed again, so mDirect goes back
						// to the folder being shown.
						if(fileStyles[position] > 0){
							int index = mDirect.lastIndexOf("/");
							if(index > 0)
								mDirect = mDirect.substring(0, index);
						}
					}
			}

		});
	}
	
	/**
	 * Shows the single empty-folder item; its listener does nothing, so clicks on it are ignored.
	 */
	private void handlelayout2() {
		mListMovie = new ArrayList<Movie>();
		mMovie = new Movie();
		mMovie.setName(getResources().getString(R.string.share_folder_null));
		mMovie.setDesc(getResources().getString(R.string.share_null));
		mMovie.setType("other");
		mListMovie.add(mMovie);
		SharePCFileAdapter adapter = new SharePCFileAdapter((Activity)mContext, mListMovie);
		mListview.setAdapter(adapter);
		mListview.setCacheColorHint(Color.TRANSPARENT);
		mListview.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {}
		});
			}
	/**
	 * The positive button asks the PC to play mMovie's "PATH:" URL on the TV. The neutral button
	 * plays locally from the PC's HTTP server on port 7676. The negative button only closes the
	 * dialog.
	 */
	void dialog(String str,final int fileStyle){
		new AlertDialog.Builder(this)    
		.setTitle("文件共享")    
		.setCancelable(false)
		.setMessage("选择文件:")    
		.setPositiveButton("电视播放", new DialogInterface.OnClickListener() {    
			public void onClick(DialogInterface dialog, int whichButton) {    
				sendtopc(mMovie.getUrl());
			}     
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {    
			public void onClick(DialogInterface dialog, int whichButton) {    
			dialog.cancel();                              
			}    
		}) 
		.setNeutralButton("本地播放", new DialogInterface.OnClickListener() {
	       @Override
	       public void onClick(DialogInterface dialog, int which) {
			String mediaUrl;

	       mediaUrl = "http://"+mPCIP+":"+"7676/"+relPcPath;
	       Log.v("yangyitest", "redir:"+mediaUrl);
	       
	          // fileStyle is the fileStyles code, not the return value of filetype().
	          if(fileStyle == 1)
		      playother(mediaUrl);
	          
	          if(fileStyle == 2)
	          {
	        	  pBar = new ProgressDialog(SharePCFileActivity.this);    
	        	  pBar.setTitle("正在下载");    
	        	  pBar.setMessage("请稍候...");    
	        	  pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);    
	        	  // Spaces and non-ASCII names are encoded because HttpGet needs a valid ASCII URI;
	        	  // the Uri.parse paths below do not need this.
	        	  mediaUrl = Uri.encode(mediaUrl, ":/");
	        	  downFile(mediaUrl);
	        	  
	          }
	          
	          if(fileStyle == 3)
	          {
	              // Audio and video send CFILEPATH with the file's path to the PC before the
	              // player is opened with the same URL.
	              String currFileName="CFILEPATH:/" + relPcPath;
	              sendtopc(currFileName);
		       playaudio(mediaUrl);
		      }
	         if(fileStyle == 4)
	         {
	              String currFileName="CFILEPATH:/" + relPcPath;
	              sendtopc(currFileName);
		      playvideo(mediaUrl);
	         }
	       }
	          })
		.show();
	}
	
	void playvideo(String url){
		try {         
			Intent intent = new Intent("android.intent.action.VIEW");         
			Uri uri = Uri.parse(url);         
			intent.setDataAndType(uri, "video/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(intent);     
		}catch(Exception e){
		}    
	}
	
		void playaudio(String url){
			try {         
				Intent intent = new Intent("android.intent.action.VIEW");         
				Uri uri = Uri.parse(url); 
				intent.setDataAndType(uri, "audio/*"); 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(intent);     
			}catch(Exception e){
			}    
		}	
		
		void playother(String url){
			try {         
				Intent intent = new Intent("android.intent.action.VIEW");         
				Uri uri = Uri.parse(url);         
				intent.setDataAndType(uri, "*/*");             
				startActivity(intent);     
			}catch(Exception e){
			}    
		}
		
	/**
	 * Shows the spinner on the main thread, then downloads on a worker thread in 1 KB blocks into
	 * pictureTmp.jpg at the root of external storage, replacing any earlier copy. After that,
	 * down() shows the result.
	 */
	void downFile(final String url){
		pBar.show();
		new Thread(){
			public void run(){
				HttpClient client = new DefaultHttpClient();
				// 参数为远程文件路径
				HttpGet get = new HttpGet(url);            
				HttpResponse response;
				try {                
					FileOutputStream fileOutputStream = null;
					response = client.execute(get);
					HttpEntity entity = response.getEntity();                
					entity.getContentLength();                
					InputStream is = entity.getContent();
					if (is != null) {                    
						File file = new File(Environment.getExternalStorageDirectory(),"pictureTmp.jpg");                    
						fileOutputStream = new FileOutputStream(file);                           
						// 将文件流读到缓存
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
		 * Created with the activity on the main thread, so work posted here runs on the main
		 * thread.
		 */
		Handler handler = new Handler();
				
	/**
	 * Posts to the main thread because the dialog and startActivity must not be touched from the
	 * download thread.
	 */
	void down() {               
		handler.post(new Runnable() {
		public void run() {                   
			pBar.cancel();
			Picturedisplay();                
			}               
			});            
		} 
		//把pictureTmp.jpg进行图片显示
		void Picturedisplay(){
			try {         
				Intent intent = new Intent("android.intent.action.VIEW");
				String pathTmp = "file://" + Environment.getExternalStorageDirectory() + "/pictureTmp.jpg";
				Uri uri = Uri.parse(pathTmp);         
				intent.setDataAndType(uri, "image/*");             
				startActivity(intent);     
			}catch(Exception e){
			}    
		}
		

	/**
	 * Matches the extension without regard to case: 1 image, 2 audio, 3 video, 0 anything else.
	 * Example: "rmvb" returns 3.
	 */
	private int filetype(String filespec){
		if (filespec.equalsIgnoreCase("jpeg") || filespec.equalsIgnoreCase("jpg") || filespec.equalsIgnoreCase("bmp")
				|| filespec.equalsIgnoreCase("gif") || filespec.equalsIgnoreCase("png"))
			return 1;
		else if (filespec.equalsIgnoreCase("mp3") || filespec.equalsIgnoreCase("wma") || filespec.equalsIgnoreCase("wav"))
			return 2;
		else if (filespec.equalsIgnoreCase("mp4") || filespec.equalsIgnoreCase("rmvb") || filespec.equalsIgnoreCase("rm") 
				|| filespec.equalsIgnoreCase("wmv") || filespec.equalsIgnoreCase("mkv") || filespec.equalsIgnoreCase("flv") || 
				filespec.equalsIgnoreCase("avi") || filespec.equalsIgnoreCase("mpeg") || filespec.equalsIgnoreCase("3gp") ||
				filespec.equalsIgnoreCase("mov") || filespec.equalsIgnoreCase("ts"))
			return 3;
		else 
			return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false lets the system handle the key as well.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENDCALL) {
			Log.v("yangyitest", "socket: "+mPCSocket);
			// The end-call key is handled the same way as back.
			if (mDateNullFlag == 0) {
				finish();
			} else if (mConnectFlag > 0) {
				// Inside a folder, back trims the last path segment, or resets to share_path when
				// no "/" is left past position 0, and asks the PC for the parent listing.
				if (mRootFlag == 0) {
					int index = mDirect.lastIndexOf("/");
					if (index > 0) {
						mDirect = mDirect.substring(0, index);						
					} else {
						mDirect = getResources().getString(R.string.share_path);
					}
					Message msg = mHandler.obtainMessage(1);
					mHandler.sendMessage(msg);
					mValidFlag = 0;
					sendtopc("BACKTRACE");
				} else {
					// At root, back stops the reader, tells the PC to exit and closes the socket.
					mReceiveFlag = false;
					sendtopc("EXITPC");
					mConnectFlag = 0;
					try {
						// Waits 200 ms on the main thread between sending EXITPC and closing the
						// socket.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mPCSocket != null)
					{
						Log.v("yangyitest", "socket close");
						try
						{
							mPCSocket.close();
						} catch (IOException e) { }
					}
					finish();
				}
			} else {
				if (mPCSocket != null)
				{
					Log.v("yangyitest", "socket close");
					try
					{
						mPCSocket.close();
					} catch (IOException e) { }
				}
				finish();
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// The reader sees these flags only after its current read returns or times out, which
		// takes at most about 2.5 s.
		mReceiveFlag = false;
		mConnectFlag = 0;
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}

}
