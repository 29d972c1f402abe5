/*
 * Finds photo files in the device's external image store and shows them in a grid, in reverse of
 * the query's order, with thumbnails loaded in the background. A tap writes a handshake code to
 * the application's shared socket. After a one-second pause on a helper thread, it reads the
 * application's isConnected flag and starts a sending loop on a thread of its own. myAppIconFlag
 * picks the loop. mtk_picture_display moves through pictures as the application sets pictureState
 * and pictureOk, while continue_picture_display sends on each pictureOk until the list ends. Both
 * loops read mListImage and end once pictureThreadExit or continuePictureExit is set.
 */
package syvovio.zk.activity.share;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.SharePhotoAdapter;
import syvovio.zk.api.Image;
import syvovio.zk.util.AsyncPhotoThumbLoader;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Photo extends Activity{
	private GridView mGridView;
	private RelativeLayout loadingLayout;
	private List<Image> mListImage;
	private SharePhotoAdapter mAdapter;
	private Context mContext;
	/**
	 * Set only in onDestroy; each sending loop ends on its next check of it.
	 */
	private boolean pictureThreadExit = false;
	/**
	 * Each tap sets this to true so that a loop from an earlier tap leaves its while; a new loop
	 * sets it back to false as it starts.
	 */
	private boolean continuePictureExit = true;
	/**
	 * True between onResume and onPause; only the mtk loop reads it, so leaving the screen ends
	 * that loop.
	 */
	private boolean isPhotoPage = true;
	/**
	 * Counts the taps, so that only the last one starts a show once its pause is over.
	 */
	private int mTap;
	
	 protected void onPause() {
			Log.i("onPause", "onPause");
			isPhotoPage = false;
			super.onPause();
		}
	 protected void onResume() {
			Log.i("onResume", "onResume");
			isPhotoPage = true;
			super.onResume();
		}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_photo_layout);	
		mContext=this;
		mGridView=(GridView)findViewById(R.id.gridview);
		loadingLayout=(RelativeLayout)findViewById(R.id.loading);
		
		mListImage=new ArrayList<Image>();
		// The query runs on the main thread, before onCreate returns.
		search();
	}
	//search
	private void search(){
		loadingLayout.setVisibility(View.VISIBLE);
		String[] STAR={"*"};
		Cursor cursor = getContentResolver().query(
				Images.Media.EXTERNAL_CONTENT_URI, STAR, null, null, null);
		// A null or closed cursor leaves mListImage empty and only shows the toast.
		if(cursor!=null&&!cursor.isClosed()){
				if (cursor.moveToFirst()) {
					do {
						// 获得图片的路径
						String path = cursor.getString(cursor
								.getColumnIndex(Images.Media.DATA));
						// 获得图片名称
						String name = cursor.getString(cursor
								.getColumnIndex(Images.Media.DISPLAY_NAME));
						String size=cursor.getString(cursor
								.getColumnIndex(Images.Media.SIZE));
						// 获得图片ID
						String fileId = cursor.getString(cursor
								.getColumnIndex(Images.Media._ID));
						// Only jpg, jpeg, bmp and png files larger than 30 KB are kept; 30 * 1024
						// = 30720 bytes, so a 30720-byte file is skipped and a 30721-byte file is
						// kept.
						// An entry without a path or a size is skipped.
						if (path!=null&&size!=null&&isPhotoFile(path)&&Integer.parseInt(size)>30*1024) {
								Image mImage = new Image();
								mImage.setUrl(path);
								mImage.setName(name);
								mImage.setId(fileId);
								mListImage.add(mImage);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				
                  // Posting instead of calling display directly makes it run on a later pass of
                  // the main loop, after this method has hidden the loading layout; 0 is the only
                  // code the handler acts on.
                  Message mMessage = mHandler.obtainMessage(0);
	              mHandler.sendMessage(mMessage);
			
			}	else {
				Toast mToast=Toast.makeText(this, this.getResources().getString(R.string.share_cannot_find_file), Toast.LENGTH_LONG);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
			// Reached in both branches, so the loading layout never stays visible after a search.
			loadingLayout.setVisibility(View.GONE);
		
	}
	Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// With no photos found, no adapter is set and the grid stays empty.
				if(mListImage!=null&&mListImage.size()!=0){
					display();
				}
				break;
			}
		}
	};
	//display
	private void display(){
		// The reversal is in place, so the grid positions, the thumbnail loader and the sending
		// loops all index this same reversed list.
		Collections.reverse(mListImage);
		mAdapter=new SharePhotoAdapter(this, mListImage);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(ItemClickListener);
		
		// Thumbnails are requested for the whole range, from 0 up to the adapter's count.
		AsyncPhotoThumbLoader mPhotoLoader=new AsyncPhotoThumbLoader(mContext, mAdapter, 0, mAdapter.getCount());
		mPhotoLoader.execute(mListImage);
	}
	
	/**
	 * Compares the lowercased text after the last dot; "photo.JPG" gives "jpg" and is kept, and
	 * "x.tar.png" gives "png". A path with no dot is compared whole.
	 */
	private boolean isPhotoFile(String path) {
		String end = path
				.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
		if (end.equals("jpg")||end.equals("jpeg")||end.equals("bmp")||end.equals("png")) 
			return true;	
		else
			return false;
	}
	private OnItemClickListener ItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// A value of 3 or more takes the pictureState-driven loop; any lower value takes the
			// older code-based start.
			if(((SyvovioApplication)mContext.getApplicationContext()).myAppIconFlag>= 3){
				/*TV play*/
				play_on_tv(position);
			}else{
				play_on_tv_old(position);
			}
		}
	};
	
	private void play_on_tv(final int position){
		// The code is written before the pause; its result is kept for the check that runs after
		// it.
		final boolean sent = sendCode("online");
		continuePictureExit=true;
		((SyvovioApplication)mContext.getApplicationContext()).askGetflag=true;
		final int tap = ++mTap;
		// isConnected is read only after this one-second pause, which a thread of its own waits
		// out so that the screen stays responsive; a later tap takes over.
		afterPause(new Runnable() {
			public void run() {
				// Two taps half a second apart give tap 1 and tap 2; when the first runnable runs,
				// mTap is already 2, so it returns and only the second tap starts a show.
				if (tap != mTap) return;
				if(sent && ((SyvovioApplication) getApplicationContext()).isConnected){
					((SyvovioApplication) getApplicationContext()).pictureOk=true;
					mtk_picture_display(position, true);
					Toast.makeText(mContext, getResources().getString(R.string.movie_play_wait),
							Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, getResources().getString(R.string.connect_tv_frist),
							Toast.LENGTH_LONG).show();
				
				}
			}
		});
	}
	
	/** Runs then on the main thread after a one-second pause. */
	private void afterPause(final Runnable then) {
		// An interrupted sleep is ignored, and the runnable is still posted.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				mHandler.post(then);
			}
		}.start();
	}
	
	private void sendurl(String url) {
		try {
			// "/sdcard/My Pic.jpg" encodes to "%2Fsdcard%2FMy+Pic.jpg", and the three replacements
			// turn it back into "/sdcard/My%20Pic.jpg". If encoding throws, the raw path is used.
			url = URLEncoder.encode(url, "UTF-8");
			url = url.replaceAll("\\+", "%20");
			url = url.replaceAll("%3A", ":");
			url = url.replaceAll("%2F", "/");
			Log.i("str1", url);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String localaddr = ((SyvovioApplication) getApplicationContext())
				.getLocalIpAddress();
		url = "/URL:" + "http://" + localaddr + ":7676" + url;
		Log.i("url", url);
		Socket mSocket = null;
		mSocket = ((SyvovioApplication) getApplicationContext()).socket;
		// The message is written with no line ending after it.
		String message = "TVSHARE:2" + url;
		try {

				// A new writer wraps the shared socket's stream on each call. Autoflush acts only
				// on println, so the flush below is what sends the text. Any exception, including
				// one from a null socket, is only logged.
				PrintWriter mPrintWriter = new PrintWriter(
						new BufferedWriter(new OutputStreamWriter(
								mSocket.getOutputStream())), true);
				mPrintWriter.write(message);
				mPrintWriter.flush();
			

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	//连续不停发送图片
	private void continue_picture_display(final int n,final boolean flg){
		new Thread(){
			public void run(){
				int i=n;
				continuePictureExit = false;
				// The loop polls every 200 ms and sends only when pictureOk is set, clearing it
				// first so that one signal sends one picture.
				while (!pictureThreadExit && !continuePictureExit) {
					if (((SyvovioApplication) getApplicationContext()).pictureOk) {
							((SyvovioApplication) getApplicationContext()).pictureOk = false;
							sendurl(mListImage.get(i).getUrl());
							i++;
							// Starting at n = 3 with 5 pictures, it sends 3 and then 4, and breaks
							// once i reaches 5; with flg false, it breaks after the first send.
							if(i<mListImage.size()&&flg==true){
								
							}else{
								break;
							}
						}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * Returns whether the code was written; PrintWriter keeps a write error to itself, so it is asked.
	 */
	private boolean sendCode(String KeyCode) {
		Socket mSocket = null;
		mSocket = ((SyvovioApplication) getApplicationContext()).socket;
		try {
				PrintWriter mPrintWriter = new PrintWriter(
						new OutputStreamWriter(mSocket.getOutputStream()), true);
				mPrintWriter.write(KeyCode);
				mPrintWriter.flush();
				return !mPrintWriter.checkError();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after any exception, for example from a null socket.
		return false;
	}
	
	private void play_on_tv_old(final int position){
		continuePictureExit=true;
		boolean sent = true;
		// Only flags 1 and 2 write a code. For any other value nothing is sent, and sent stays
		// true.
		if (((SyvovioApplication) getApplicationContext()).myAppIconFlag == 1){
			sent = sendCode("16");
		} else if (((SyvovioApplication) getApplicationContext()).myAppIconFlag == 2) {
			sent = sendCode("76");
		}
		final boolean fsent = sent;
		final int tap = ++mTap;
		// The same pause as play_on_tv, off the main thread.
		afterPause(new Runnable() {
			public void run() {
				if (tap != mTap) return;
				if(fsent && ((SyvovioApplication) getApplicationContext()).isConnected){
					Toast.makeText(mContext, getResources().getString(R.string.movie_play_wait), Toast.LENGTH_LONG).show();
					((SyvovioApplication) getApplicationContext()).pictureOk=true;
					continue_picture_display(position, true);
				}else{
					Toast.makeText(mContext, getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	//for mtk
	private void mtk_picture_display(final int n,final boolean flg){
		new Thread(){
			public void run(){
				// i starts at the tapped position. cont counts pictureOk signals so that the first
				// one sends position n itself.
				int i=n;
				boolean sending=true;
				continuePictureExit = false;
				int cont=0;
				while (!pictureThreadExit && !continuePictureExit && isPhotoPage) {

					// State 1 only turns sending back on; every handled state is reset to 0 so
					// that it acts once.
					if (((SyvovioApplication) getApplicationContext()).pictureState==1) {
						((SyvovioApplication) getApplicationContext()).pictureState=0;
						sending=true;
						
					}else if(((SyvovioApplication) getApplicationContext()).pictureState==2){
						((SyvovioApplication) getApplicationContext()).pictureOk = false;
						((SyvovioApplication) getApplicationContext()).pictureState=0;
						
						// Moving forward wraps, so with 5 pictures, i = 4 becomes 0.
						i++;
						if(i>mListImage.size()-1){
								i=0;
						}
						mtksendurl(mListImage.get(i).getUrl(),0);
					}else if(((SyvovioApplication) getApplicationContext()).pictureState==3){
						((SyvovioApplication) getApplicationContext()).pictureOk = false;
						((SyvovioApplication) getApplicationContext()).pictureState=0;
						
						// Moving back wraps, so i = 0 becomes 4 when there are 5 pictures.
						i--;
						if(i<0){
							i=mListImage.size()-1;
						}
						mtksendurl(mListImage.get(i).getUrl(),0);
					}else{
						
					}
					// The first pictureOk (cont == 0) resends the chosen picture itself, and later
					// ones advance by one. Past the end, the index stays on the last picture and
					// only the bare prefix is sent. Clearing sending then blocks further sends until
					// pictureState 1 sets it again.
					if (((SyvovioApplication) getApplicationContext()).pictureOk) {
							((SyvovioApplication) getApplicationContext()).pictureOk = false;
							if(cont>0){
								i++;
								if(i>mListImage.size()-1){
										i=mListImage.size()-1;
										sending=false;
										mtksendurl(mListImage.get(i).getUrl(),1);
								}
							}
							cont++;
							if(sending){
								mtksendurl(mListImage.get(i).getUrl(),0);
							}
						}
					try {
						// The loop polls every 100 ms.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}
	
	
	private void mtksendurl(String url,int send_flg){
		try {
			url = URLEncoder.encode(url, "UTF-8");
			url = url.replaceAll("\\+", "%20");
			url = url.replaceAll("%3A", ":");
			url = url.replaceAll("%2F", "/");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String localaddr = ((SyvovioApplication) getApplicationContext()).getLocalIpAddress();
		url = "/URL:" + "http://" + localaddr + ":7676" + url;
		Socket mSocket = null;
		mSocket = ((SyvovioApplication) getApplicationContext()).socket;
		
		String message = "TVSHARE:2" + url;

		try {

				PrintWriter mPrintWriter = new PrintWriter(
						new OutputStreamWriter(mSocket.getOutputStream()), true);
				// Flag 0 sends the full message; any other value sends only the bare prefix, with
				// no address.
				if(send_flg==0){
					mPrintWriter.write(message);
				}else{
					mPrintWriter.write("TVSHARE:2/URL:");
				}
				mPrintWriter.flush();
			

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	
	
	protected void onDestroy() {
		// Every sending loop reads this flag; the 50 ms sleep gives them a chance to see it before
		// the thumbnails are recycled.
		pictureThreadExit = true;
		Log.i("pictureThreadExit", pictureThreadExit+"");
		try {
			Thread.sleep(50);
		} catch (Exception e) {
			
		}
		if(mListImage!=null&&mListImage.size()!=0){
			// The walk starts at index 0 and stops at the first entry whose thumbnail is null or
			// already recycled; any entries after that one are left as they are.
			for(int i=0;i<mListImage.size();i++){
				if(mListImage.get(i).getThumb()!=null&&!mListImage.get(i).getThumb().isRecycled()){
					mListImage.get(i).getThumb().recycle();
					mListImage.get(i).setThumb(null);
				}else{
					break;
				}
			}
			
		}
	
		super.onDestroy();
	}
}
