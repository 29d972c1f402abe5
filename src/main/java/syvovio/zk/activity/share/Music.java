/*
 * Lists audio files from the device's media store and, when one is tapped, asks the connected TV
 * to play it over the socket held by the application object. onCreate runs search(), which fills
 * mListMusic from a MediaStore query and posts message 0 to mHandler. The handler calls display()
 * once onCreate has returned, and only if a file was found. display() reverses the list, shows it,
 * and wires clicks to sendCode and sendMusicUrl, which write plain-text commands onto that socket.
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
import android.provider.MediaStore.Audio.Media;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.ShareMusicAdapter;
import syvovio.zk.api.Audio;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * My music
 */
public class Music extends Activity {

    private ListView mListview;
    /**
     * Filled by search, reversed in place by display, and indexed by the click listener with the
     * positions the adapter shows.
     */
    private List<Audio> mListMusic;
    private Context mContext;
    
    private RelativeLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_music_layout);
        mContext = this;
        mListview = (ListView) findViewById(R.id.listview);
        loadingLayout = (RelativeLayout)findViewById(R.id.loading);
        mListMusic = new ArrayList<Audio>();
        search();
    }

    private void search() {
        loadingLayout.setVisibility(View.VISIBLE);
        Audio mMusic = null;
        String[] STAR = { "*" };
        // Requests every column of external-storage audio with no filter or sort order, so rows
        // come in the provider's default order.
        Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, STAR, null, null, null);
        // When the query returns no cursor, a toast is shown and no message is posted, so no list
        // appears.
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                    String art = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                    String size = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
                    // The null check comes first because isMusicFile calls substring on the path.
                    boolean mp3 = path != null && isMusicFile(path);
                    // Keeps only mp3, wma or wav files larger than 600 * 1024 = 614400 bytes. An
                    // entry without a path or a size is skipped.
                    if (mp3 && size != null && (Integer.parseInt(size) > 600 * 1024)) {
                        mMusic = new Audio();
                        mMusic.setUrl(path);
                        mMusic.setName(name);
                        mMusic.setActors(art);
                        mListMusic.add(mMusic);
                    }
                } while ((cursor.moveToNext()));
            }
            cursor.close();
            // Posting instead of calling display directly defers it until the main thread has
            // finished onCreate.
            Message mMessage = mHandler.obtainMessage(0);
            mHandler.sendMessage(mMessage);
        } else {
            Toast mToast = Toast.makeText(this, getResources().getString(R.string.share_cannot_find_file),
                    Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        }
        loadingLayout.setVisibility(View.GONE);
    }

    private void display() {
        // Reverses mListMusic itself, so the adapter and the click positions both use the reversed
        // order.
        Collections.reverse(mListMusic);
        ShareMusicAdapter mAdapter = new ShareMusicAdapter(this, mListMusic, mListview);
        mListview.setAdapter(mAdapter);
        mListview.setCacheColorHint(Color.TRANSPARENT);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Audio mMusic = mListMusic.get(position);
                if (((SyvovioApplication) mContext.getApplicationContext()).isConnected) {
                    // A code chosen by myAppIconFlag is sent first: 1 sends "16", 2 sends "76", 3
                    // sends "24", and any other value sends nothing.
                    if (((SyvovioApplication)getApplicationContext()).myAppIconFlag==1) {
                        sendCode("16");
                    } else if (((SyvovioApplication)getApplicationContext()).myAppIconFlag==2) {
                        sendCode("76");
                    }else if(((SyvovioApplication)getApplicationContext()).myAppIconFlag==3){
                    	sendCode("24");
                    }
                    try {
                        // Pauses one second between the two writes; the pause runs on the main
                        // thread, and an interrupt just ends it early.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                    // Only the URL write decides which toast appears; the result of the first
                    // sendCode is not checked.
                    if (sendMusicUrl(mMusic.getUrl())) {
                        Toast.makeText(mContext, getResources().getString(R.string.movie_play_wait), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, getResources().getString(R.string.connect_tv_frist),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.connect_tv_frist),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private boolean sendMusicUrl(String url) {
		String local = ((SyvovioApplication) mContext.getApplicationContext()).getLocalIpAddress();
		url = "/URL:" + "http://" + local + ":7676" + url;
		url = "TVSHARE:3" + url;
		return sendCode(url);
	}
    
    /**
     * Returns whether the code was written; PrintWriter keeps a write error to itself, so it is asked.
     */
    private boolean sendCode(String code) {
		Socket socket = ((SyvovioApplication) mContext.getApplicationContext()).socket;
		try {
			// A new writer wraps the shared socket on each call. Autoflush applies only to
			// println, printf and format, so the explicit flush is what sends text passed to
			// write.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
			out.write(code);
			out.flush();
			return !out.checkError();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 0, posted by search, is handled.
            switch (msg.what) {
                case 0:
                    if (mListMusic != null && mListMusic.size() != 0) {
                        display();
                    }
                    break;
            }
        }
    };

    private boolean isMusicFile(String file) {
        // Takes the text after the last dot, lowercased, so "Song.MP3" gives "mp3". A path with no
        // dot is compared whole, because lastIndexOf returns -1.
        String end = file.substring(file.lastIndexOf(".") + 1, file.length()).toLowerCase();
        if (end.equals("mp3") || end.equals("wma") || end.equals("wav")) {
            return true;
        } else {
            return false;
        }
    }

    void play(String file) {
        Intent it = new Intent(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + file);
        it.setDataAndType(uri, "audio/*");
        startActivity(it);
    }
}
