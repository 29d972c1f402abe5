/*
 * Browses a PC's shared folders over a TCP socket and shows them as a list. onCreate connects on a
 * worker thread, sends a TVIP line, then starts recvformpc, whose loop reads URL-encoded text and
 * turns each chunk into a message for pichandler. There, handlerecv splits the '*'-separated
 * listing into pcpath and handlelayout1 rebuilds the ListView from it. Clicking a folder sends a
 * PATH request whose reply restarts that cycle, clicking a file opens a play window, and keyback
 * steps back with BACKTRACE or leaves with EXITPC. All of this works through static fields shared
 * by the threads, the handler and the list listeners.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.RSharePCAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.WindowFactory;

import dalvik.system.VMRuntime;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ResourceShareMainPCListActivity extends Activity{
private ProgressDialog progDialog = null;

private static final String TAG = "yangyitest";
private static Context mContext;
/**
 * 1 once the socket connects; 0 after a failed connect, on EXITPC and in onDestroy. The receive
 * loop, item clicks and keyback all branch on it.
 */
private static int connectState;
static Socket socketpc = null;
private static ListView listview;
/**
 * Keeps the receive loop running; keyback clears it on exit and onDestroy clears it, so the loop
 * stops at its next check, at most one 2500 ms read later.
 */
public static boolean recvflag=true;
private static List<Movie> mListMovie;
private static Movie mMovie;
/**
 * 1 while a session runs, 0 once the PC closed the stream; keyback then only finishes the
 * activity.
 */
static int Type=1;
/**
 * 1 only when the latest received chunk began with ROOT; clicks use it to join paths and keyback
 * to choose between stepping back and exiting.
 */
static int rootflag=0;

/**
 * Listing text not yet split into pcpath; a trailing entry without its '*' stays here until the
 * next chunk completes it.
 */
private static String root="";
/**
 * A sender sets it to 0 when it posts a message and pichandler sets it to 1 when handling it; the
 * timeout branch checks it so code 5 is posted once per wait.
 */
static int diaflag=0;
/**
 * Entry names of the current listing, at most 1000; filsty holds each entry's kind at the same
 * index.
 */
static String[] pcpath=new String[1000];
/**
 * Count of entries of the current listing already stored in pcpath.
 */
private static int recvsize=0;
/**
 * Shown path; it starts with the three-character prefix that substring(3) in the click listener
 * cuts off.
 */
private static String direc="路径:";
/**
 * Entry kinds: 0 folder, 1 other file, 2 image, 3 music, 4 video.
 */
static int filsty[]=new int[1000];
private static String sbsopcpath=null;
private static PopupWindow pop; 
private static String relapcpath=null;
private Handler handler;
private String ip;
private ImageView ibt_first;
private ImageView ibt_second;
private InputStream input;
/**
 * Message codes: 0 no connection, 2 parse root (or its next chunk) and draw, 4 empty folder, 5 stop
 * waiting. Every handled code sets diaflag to 1.
 */
static final  Handler pichandler = new Handler() {
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) { 
		case 0: //没有连接上pc
			handlelayout1();
			diaflag=1;
	        break; 
		case 2: //开始解析pc端发送来的数据 同时绘制第一层布局 第一个路径界面
			// obj is the text after a PATH or ROOT tag (arg1 0), or a chunk that continues that
			// listing (arg1 1), appended to what handlerecv left in root.
			if(msg.arg1==0) recvsize=0;
			root=msg.arg1==0?(String)msg.obj:root.concat((String)msg.obj);
			handlerecv();
			handlelayout1();
			diaflag=1;
			break;
		case 4: //文件夹为空
			handlelayout2();
			diaflag=1;
			break;
		case 5:
			diaflag=1;
			break;
		default:
			break;
	  }
	}
};

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)this.getApplication()).TARGER_HEAP_UTILIZATION);
	setContentView(R.layout.resource_share_pclist_layout);
	listview =(ListView) this.findViewById(R.id.mguid_ranglist_listview);
	mContext=this;
	ip=((SyvovioApplication)this.getApplication()).currentPcIp;
	Log.i("ip", String.valueOf(ip));
	 if(ip!=null)
	 {
		 new Thread()
			{
				public void run()
				{
					try {
					 	// A socket left open by an earlier visit is closed before a new one
					 	// replaces it.
					 	if(socketpc != null && !socketpc.isClosed() )  
				        	socketpc.close();
					 	Log.i("ip111", ip);
						socketpc = new Socket() ;
						SocketAddress clinetAddress = new InetSocketAddress(ip,6677);
						// Connects to port 6677 of the PC address, failing after 3500 ms.
						socketpc.connect(clinetAddress, 3500);
						input = new DataInputStream(socketpc.getInputStream());
						connectState = 1;
						((SyvovioApplication)ResourceShareMainPCListActivity.this.getApplication()).PCsocket = socketpc;
						ResourceShareMainPCListActivity.sendtopc("TVIP:"+((SyvovioApplication)ResourceShareMainPCListActivity.this.getApplication()).currentIp);
						recvflag=true;
						Type=1;
						// recvformpc starts its own thread, so this connecting thread ends right
						// after.
						recvformpc();
					} catch (Exception e) {
						diaflag=0;
						// A Toast must be shown on the main thread, so it is posted to the main
						// looper.
						handler=new Handler(Looper.getMainLooper()); 
				        handler.post(new Runnable(){ 
		                public void run(){ 
		                	    Toast toast=Toast.makeText(ResourceShareMainPCListActivity.this, "连接失败，请重试！", Toast.LENGTH_LONG); 
		                        toast.setGravity(Gravity.TOP, 0, 100); 
		                        toast.show(); 
		                } 
				        });
						connectState = 0 ;
						try {
							socketpc.close();
						} catch (IOException e1) {
						}
					} 					
				}
			}.start();
	 }
}
/******** netkernal *****************************************************************************/
public void recvformpc(){
	new Thread()
	{
		public void run()
		{
			int exi=0;
			Log.i("recvflag", ""+recvflag);
			while(recvflag==true)
			{
				if(connectState==0)
				{
					Log.i("fff", ""+connectState);
					Message msg = pichandler.obtainMessage(0);
					pichandler.sendMessage(msg);
					diaflag=0;
					break;
				}
				
				try{
					// The 2500 ms timeout makes read return control regularly so recvflag and
					// connectState are rechecked.
					socketpc.setSoTimeout(2500);
				}catch(Exception e){
					break;
				}
				 
				
				try{
					byte[] bytebuf = new byte[5000];
					// One read may hold part of a listing or several fields; each chunk is
					// URL-decoded on its own.
					int len = input.read(bytebuf);
					String str;
					String recvstr;
					Log.v(TAG,"==="+len);
					if(len>0)
					{
						str=new String(bytebuf,0,len);
	    				recvstr= java.net.URLDecoder.decode(str,"UTF-8");
	    				
	    				Log.v(TAG+"111",recvstr);
	    				
	    				// Set for every chunk, so any chunk not starting with ROOT, including a
	    				// continuation or LINEON, clears rootflag.
	    				if(recvstr.regionMatches(true, 0, "ROOT", 0, 4))
	    				{
	    					rootflag=1;
	    				}
	    				else
	    				{
	    					rootflag=0;
	    				}
	    				
	    				if(recvstr.equalsIgnoreCase("FILEOK"))
	    				{
	    					Message msg = pichandler.obtainMessage(5);
		    		        pichandler.sendMessage(msg);
		    		        diaflag=0;
	    				}
	    				
	    				else if(recvstr.equalsIgnoreCase("PATH:"))
	    				{
	    					Message msg = pichandler.obtainMessage(4);
		    		        pichandler.sendMessage(msg);
		    		        diaflag=0;
	    				}
	    				else
	    				{
	    					// A chunk without a PATH or ROOT tag (nor LINEON) is posted with message 2
	    					// to be appended to root; a tagged chunk posts the text that replaces root.
	    					if(!(recvstr.regionMatches(true, 0, "PATH", 0, 4))&&(!(recvstr.regionMatches(true, 0, "ROOT", 0, 4)))&&!recvstr.regionMatches(true, 0, "LINEON", 0, 6))
		            	   		pichandler.sendMessage(pichandler.obtainMessage(2, 1, 0, recvstr));
	    					if(recvstr.regionMatches(true, 0, "PATH", 0, 4)||recvstr.regionMatches(true, 0, "ROOT", 0, 4))
		    		        {	
	    						{
	    							exi=0;
	    							// Drops the first five characters, the tag and the character
	    							// after it; exi restarts only here.
	    							Message msg = pichandler.obtainMessage(2, 0, 0, recvstr.substring(5));
			    		   	        pichandler.sendMessage(msg);
			    		   	        diaflag=0;
		    					}
		    		        }
	    					if(recvstr.regionMatches(true, 0, "LINEON", 0, 6))
	    					{
	    						// LINEON is echoed back to the PC.
	    						sendtopc("LINEON");
	    					}
	    				}
	    			} 
					else
					{
						// The PC closed the connection: nothing more can arrive.
						Message msg = pichandler.obtainMessage(5);
	    		        pichandler.sendMessage(msg);
	    		        diaflag=0;
	    				Type=0;
	    				break;
					}
				}
				catch(Exception e)
			    {
					// Only a read timeout is waited out; a reset or closed socket ends the loop.
					if(e instanceof IOException && !(e instanceof java.net.SocketTimeoutException))
						break;
					// exi counts failed reads since the last PATH or ROOT chunk; a non-IO
					// exception, such as a malformed escape from URLDecoder, is counted like a
					// timeout.
					exi++;
					// Nine timeouts, about 22.5 s, end the wait with code 5.
					if(exi>8)
					{
						if(diaflag==0)
						{
							Message msg = pichandler.obtainMessage(5);
		    		        pichandler.sendMessage(msg);
		    		        diaflag=0;
						}
					}
					// After 101 timeouts, about 252.5 s, the counter restarts and LINEON is sent.
					if(exi>100){
						exi=0;
						sendtopc("LINEON");
					}
				}
			}
		}
	}.start();
}
/****send string to pc*********************************************************************************************************************************************/
public static boolean sendtopc(String send)
{
	boolean flag=true;
	try{
		// A new auto-flushing writer wraps the socket stream on each call. PrintWriter records
		// write errors internally instead of throwing, so false comes back only when getting the
		// stream or encoding throws.
		PrintWriter out=new PrintWriter(new BufferedWriter(new OutputStreamWriter(socketpc.getOutputStream())),true);
		out.write(java.net.URLEncoder.encode(send,"utf-8"));
		out.flush();
	}
	catch(IOException e)
	{
		flag=false;
	}
	return flag;
}
// splits the '*'-separated list received from the pc into pcpath
public static void handlerecv()
{

	int recvcnt=recvsize;
	int length=0;
	int head=0;
	if(root!=null)
	{
		length=root.length();
		// Only entries ending in '*' at index above 0 are taken, after the recvsize already taken,
		// up to the 1000 slots of pcpath. Example: root "a*b*c" with recvsize 0 gives
		// pcpath[0]="a", pcpath[1]="b", leaves root "c" and sets recvsize to 2.
		while(length>1 && recvcnt<pcpath.length)
		{
			head=root.indexOf("*");
			if(head>0)
			{
				pcpath[recvcnt]=root.substring(0, head);
				Log.v(TAG,recvcnt+":"+pcpath[recvcnt]);
				root=root.substring(head+1);
				recvcnt++;
			}
			else
			{
				break;
			}
			length=root.length();
		}
	}
	// recvsize now covers every entry of the current listing, so an appended chunk continues
	// filling pcpath after them.
	recvsize=recvcnt;
	Log.v(TAG,"recvsize:"+recvsize);
}
public static void handlelayout1()
{
	int i=0;
	String img;
	mListMovie=new ArrayList<Movie>();
	if(recvsize>0)
	{
		Log.v(TAG,"layout");
		for(i=0;i<recvsize;i++)
		{
			mMovie = new Movie();
			img=pcpath[i];
			// The kind comes from the text after the last dot. Example: "song.MP3" gives "mp3",
			// filetype 2, filsty 3. "a.b" (one-letter extension) and ".profile" (dot at index 0)
			// count as folders.
			int inx=img.lastIndexOf(".");
			if(inx>0)
			{
				img=img.substring(img.lastIndexOf(".")+1, img.length());
				img=img.toLowerCase();
				if(img.length()>=2)
				{
					int k=filetype(img);
					if(k==0) {mMovie.setDesc("其他");filsty[i]=1;}
					if(k==1) {mMovie.setDesc("图片");filsty[i]=2;}
					if(k==2) {mMovie.setDesc("音乐");filsty[i]=3;}
					if(k==3) {mMovie.setDesc("视频");filsty[i]=4;}
				}else {mMovie.setDesc("文件夹");filsty[i]=0;}
			}else {mMovie.setDesc("文件夹");filsty[i]=0;}
			mMovie.setName(pcpath[i]); 
			Log.i("path", pcpath[i]);
			mMovie.setUrl("PATH:"+pcpath[i]);
			mListMovie.add(mMovie);
		}
	}else{
		// When not connected, the list stays empty instead of showing the placeholder.
		if(connectState>0){
		mMovie=new Movie();
		mMovie.setName("文件夹为空");
		mMovie.setDesc("未知");
		mListMovie.add(mMovie);
		}
	}
	RSharePCAdapter rsharepcadapter=new RSharePCAdapter((Activity) mContext,mListMovie);
	listview.setAdapter(rsharepcadapter);
	listview.setCacheColorHint(Color.TRANSPARENT);
	listview.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String dirf;
			// Clicks do nothing unless the socket is connected.
			if(connectState==1){
			if(filsty[position]==0)
			{

				sendtopc("PATH:"+pcpath[position]);
				
				// On the root listing, the entry is appended without a leading slash; deeper
				// levels join with "/".
				if(rootflag>0)
				{
					dirf=pcpath[position];
				}
				else
				{
					dirf="/"+pcpath[position];
				}
				direc=direc.concat(dirf);
				Message msg = pichandler.obtainMessage(1);
    		 	pichandler.sendMessage(msg);
    		 	diaflag=0;
				
			}
			
			else
			{
				WindowFactory wf=new WindowFactory(mContext);
				dirf="/"+pcpath[position];
				relapcpath="PATH:"+pcpath[position];
				direc=direc.concat(dirf);
				mMovie=mListMovie.get(position);
				
				pop=wf.RSharePCPlayWindow(mContext,mMovie,view);
			}
			// Strips the prefix. Example: direc "路径:D:/a" plus a click on "x.mp3" gives
			// "D:/a/x.mp3".
			sbsopcpath = direc.substring(3);
			Log.v("yangyitest","dir:"+sbsopcpath);
			// The file name appended for a file click is removed again, so direc keeps naming the
			// folder, e.g. back to "路径:D:/a".
			if(filsty[position]>0){
				int dex=direc.lastIndexOf("/");
				if(dex>0)
				{
					direc=direc.substring(0, dex);
				}
			}
		}	
		}
	});
}

public static void handlelayout2()
{
	mListMovie=new ArrayList<Movie>();
	mMovie = new Movie();
	mMovie.setName("文件夹为空");
	mMovie.setDesc("未知");
	mListMovie.add(mMovie);
	
	RSharePCAdapter rsharepcadapter=new RSharePCAdapter((Activity) mContext,mListMovie);
	listview.setAdapter(rsharepcadapter);
	listview.setCacheColorHint(Color.TRANSPARENT);
	// Replaces the previous listener so stale entries of an earlier listing cannot be clicked.
	listview.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {	
		}
	});
}

/**
 * Maps an extension to 1 image, 2 music, 3 video or 0 for anything else, ignoring case.
 */
public static int filetype(String filename)
{
	int fileStyle = 0 ;
	if(filename.equalsIgnoreCase("jpeg") || filename.equalsIgnoreCase("jpg") || filename.equalsIgnoreCase("bmp") || filename.equalsIgnoreCase("gif")
			|| filename.equalsIgnoreCase("png"))
		fileStyle = 1 ; //img
	else if(filename.equalsIgnoreCase("mp3") || filename.equalsIgnoreCase("wma"))
		fileStyle = 2 ; //music
	else if(filename.equalsIgnoreCase("mp4") || filename.equalsIgnoreCase("rmvb") || filename.equalsIgnoreCase("rm") || filename.equalsIgnoreCase("wmv")
		|| filename.equalsIgnoreCase("mkv") || filename.equalsIgnoreCase("flv") || filename.equalsIgnoreCase("avi") || filename.equalsIgnoreCase("mpeg")
		|| filename.equalsIgnoreCase("3gp") || filename.equalsIgnoreCase("mov")|| filename.equalsIgnoreCase("ts"))
		fileStyle = 3 ; //video
	return fileStyle ;
}
public static void keyback()
{ 
	Log.i(TAG,"socket: "+socketpc);
	Log.i("type", ""+Type);
	// If the PC already closed the stream or the loop was stopped, back only finishes the
	// activity.
	if(Type==0||recvflag==false)
	{
		((Activity)mContext).finish();
	}
	else
	{
	if(connectState > 0)
	{
		// Below the root listing, back asks the PC for the parent folder and trims direc to match.
		if(rootflag==0)
		{
			sendtopc("BACKTRACE");
			int dex;
			// Example: "路径:C:/music" is cut at its last slash to "路径:C:". A path with no slash
			// after index 0 resets to the bare prefix.
			dex=direc.lastIndexOf("/");
			if(dex>0)
			{
				direc=direc.substring(0, dex);
			}
			else
			{
				direc="路径:";
			}
			Message msg = pichandler.obtainMessage(1);
		 	pichandler.sendMessage(msg);
		 	diaflag=0;
		}
		else
		{
			// At the root, back ends the session: the loop flag is cleared before EXITPC so the
			// receive thread stops.
			recvflag=false;
			sendtopc("EXITPC");
			connectState = 0 ;
			Log.i("///", ""+recvflag);
			try {
				// Waits 200 ms after sending EXITPC before the socket is closed.
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(socketpc != null){
				Log.v(TAG,"socket close");
				try {
					socketpc.close();
				} catch (IOException e) {}
			}
			((Activity)mContext).finish(); 
		}
	}
	else
	{
	if(socketpc != null){
		Log.v(TAG,"socket close");
		try {
			socketpc.close();
		} catch (IOException e) {}
	}
	((Activity)mContext).finish(); 
	}
}
}
@Override
protected void onDestroy() {
	// The socket is not closed here; clearing the flags only lets the receive loop end.
	recvflag=false;
	connectState = 0 ;
	Log.i("onD", ""+recvflag);
	super.onDestroy();
}
}
