/*
 * Lists the videos in external MediaStore as a grid. Tapping one asks a connected TV, over the
 * application's shared socket, to play the file from an HTTP URL on this phone's local address,
 * port 7676. onCreate calls search on the UI thread, and search fills mListMovie from a MediaStore
 * query. When the query returns a cursor, search posts message 0 to mHandler, which calls display
 * only if the list is non-empty. display reverses the list, binds the adapter and sets the click
 * handler. That handler may first send a code chosen by the application's myAppIconFlag, waits one
 * second, and then sends the TVSHARE URL.
 */
package syvovio.zk.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.ShareVideoAdapter;
import syvovio.zk.api.Movie;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Video extends Activity {

	private GridView mGridView;
	private List<syvovio.zk.api.Movie> mListMovie;
	private Context mContext;
	private RelativeLayout loadingLayout;
	/**
	 * The handler is created when the activity is constructed on the main thread, so handleMessage
	 * runs there too; an empty list leaves the grid without an adapter.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				if (mListMovie != null && mListMovie.size() != 0) {
					display();
				}

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_video_layout);
		mContext = this;
		mGridView = (GridView) findViewById(R.id.gridview);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading);
		mListMovie = new ArrayList<syvovio.zk.api.Movie>();
		search();

	}

	/**
	 * The query asks for every column with no filter or sort order, and runs synchronously on the
	 * calling thread.
	 */
	private void search() {
		loadingLayout.setVisibility(View.VISIBLE);
		String STAR[] = { "*" };
		Cursor cursor = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STAR, null, null, null);
		// A null or closed cursor shows the not-found toast, and no message is posted.
		if (cursor != null && !cursor.isClosed()) {
			if (cursor.moveToFirst()) {
				do {
					String filePath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.DATA));
					String title = cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.TITLE));
					// The file extension decides inclusion, not the MediaStore type; an entry
					// without a path is skipped.
					if (filePath != null && isVideoFile(filePath)) {
						Movie item = new Movie();
						item.setUrl(filePath);
						item.setName(title);
						mListMovie.add(item);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			// display is reached through the message queue, so it runs after onCreate has returned
			// rather than inside search.
			Message msg = mHandler.obtainMessage(0);
			mHandler.sendMessage(msg);
		} else {
			Toast toast = Toast.makeText(this,
					getResources().getString(R.string.share_cannot_find_file),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		loadingLayout.setVisibility(View.GONE);
	}

	private void display() {
		// The list is reversed in place, and the click handler reads mListMovie by position, so
		// both follow the reversed order.
		Collections.reverse(mListMovie) ;
		ShareVideoAdapter adapter = new ShareVideoAdapter(this, mListMovie,
				mGridView);
		mGridView.setAdapter(adapter);
		mGridView.setCacheColorHint(Color.TRANSPARENT);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Movie item = mListMovie.get(position);
				// A code is sent only for flag values 1, 2 and 3 ("16", "76", "24"); any other
				// value goes straight to the URL.
				if(((SyvovioApplication)mContext.getApplicationContext()).isConnected){
					if(((SyvovioApplication)getApplicationContext()).myAppIconFlag == 1){
						sendCode("16");
					}
					else if(((SyvovioApplication)getApplicationContext()).myAppIconFlag == 2){
						sendCode("76");
					}
					else if(((SyvovioApplication)getApplicationContext()).myAppIconFlag == 3){
						sendCode("24");
					}
					
					try {
						// This blocks the UI thread for one second between the two socket writes,
						// and an interrupt is ignored.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					// A failed write shows the same connect-first toast as the not-connected
					// branch.
					if (sendMovieUrl(item.getUrl())) {
						Toast.makeText(mContext, getResources().getString(R.string.movie_play_wait), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(mContext, getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	private boolean sendMovieUrl(String url) {
		String localAddr = ((SyvovioApplication) (mContext
				.getApplicationContext())).getLocalIpAddress();
		String urlPart = "/URL:" + "http://" + localAddr + ":" + "7676" + url;
		String send = "TVSHARE:4" + urlPart;
		return sendCode(send);
	}

	/**
	 * Writes raw text with no line terminator to the application's shared socket. A null socket or
	 * a write error is only printed, and returned as false.
	 */
	private boolean sendCode(String str) {
		Socket socket = ((SyvovioApplication) (mContext
				.getApplicationContext())).socket;
		try {
			// The writer is never closed, because closing it would also close the shared socket's
			// output stream.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream()), true);
			out.write(str);
			out.flush();
			// PrintWriter hides IOExceptions from write and flush, so checkError is what turns a
			// failed write into false.
			return !out.checkError();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private void play(String path) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + path);
		it.setDataAndType(uri, "video/*");
		startActivity(it);
	}

	/**
	 * Compares the text after the last dot, in lower case, with a fixed list of extensions. For
	 * example, "/a/b.MP4" gives "mp4", which matches, while "/a/clip" has no dot and compares the
	 * whole path, which does not.
	 */
	private boolean isVideoFile(String fName) {

		boolean flag = false;
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("mp4") || end.equals("wmv") || end.equals("rm")
				|| end.equals("rmvb") || end.equals("avi") || end.equals("3gp")
				|| end.equals("mkv") || end.equals("mov") || end.equals("ts")
				|| end.equals("flv") || end.equals("vob") || end.equals("mpg")
				|| end.equals("mpeg") || end.equals("tp") || end.equals("asf")) {
			flag = true;
		}

		return flag;
	}

}
