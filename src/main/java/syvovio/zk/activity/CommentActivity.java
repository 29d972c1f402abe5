/*
 * Shows a list of comments fetched page by page through CommentInfo and lets the user post a new
 * one. Network work runs on plain threads. Each thread reports back to the UI through mHandler
 * with message 0 (list ready), 1 (post finished) or 2 (post started). A post is sent under a name
 * built from the application's wifiMac. A finished post starts a reload from page 0, so the new
 * comment shows up after a fresh fetch. Loading is signalled by toggling mLoading and the More
 * button around each fetch.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.CommentAdapter;
import syvovio.zk.api.Comment;
import syvovio.zk.util.CommentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentActivity extends Activity{
	private ListView mListView;
	private ViewGroup mLoading;
	private Context mContext;
	private List<Comment> mCommentList;
	private Button mButton;
	private CommentInfo mComment;
	private EditText mEditText;
	private Button mMore;
	/**
	 * Set true at the start of the post thread and false after appendRegister returns;
	 * commentMessage starts no new thread while it is true.
	 */
	private Boolean isSend = false;
	/**
	 * Page passed to the first fetch in onCreate; nothing in this class changes it from 0, and
	 * getMessage's parameter of the same name shadows it.
	 */
	private int index = 0;
	/**
	 * Cleared by the More button, so once the second page has been requested, message 0 no longer
	 * shows More.
	 */
	private boolean isMore = true;
	
	public static void launch(Activity activity) {
		Intent intent=new Intent(activity,CommentActivity.class);
		// CLEAR_TOP removes any activities above an existing CommentActivity in the task instead
		// of stacking a second copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		setContentView(R.layout.comment_layout);
		mContext = this;
		mComment = new CommentInfo();
		mCommentList = new ArrayList<Comment>();
		mListView = (ListView)findViewById(R.id.listview);
		mLoading = (ViewGroup)findViewById(R.id.loading);
		mButton = (Button)findViewById(R.id.ok);
		mMore = (Button)findViewById(R.id.more);
		mMore.setVisibility(View.GONE);
		mLoading.setVisibility(View.GONE);
		mEditText = (EditText)findViewById(R.id.edit);
		mButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				commentMessage();
			}			
		});
		mMore.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Page 1 is appended to the current list. isMore is cleared at once, before the
				// fetch thread finishes, so the handler keeps More hidden from this point on.
				getMessage(1);
				isMore = false;
			}
			
		});
		// The first fetch runs only with an active network; otherwise NetworkTest shows the
		// offline toast and the list stays empty.
		if(NetworkTest()){
			getMessage(index);
			mLoading.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean NetworkTest(){
		boolean isResponse;
		ConnectivityManager cManager;
		cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		
		if(info != null && info.isAvailable()){
			isResponse = true;
		}
		else{
			isResponse = false;
			// Posting the toast to the main looper lets it be shown no matter which thread runs
			// this check.
			Handler handler =new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				public void run() {
					Toast.makeText(CommentActivity.this,
						CommentActivity.this.getResources().getString(R.string.
							unnetwork_info),Toast.LENGTH_SHORT).show();
				}
			});
		}
		return isResponse;
	}
	
	private void getMessage(final int index){
		mLoading.setVisibility(View.VISIBLE);
		mMore.setVisibility(View.GONE);
		new Thread(new Runnable(){
			public void run() {
				// Page 0 starts a new list, so a reload after posting replaces the earlier rows;
				// any other page appends to the existing list.
				if(index == 0){
					mCommentList = new ArrayList<Comment>();
				}
				ArrayList<Comment> mList = mComment.dispMessages(index);
				// Each page is reversed before it is appended, so its items show in the opposite
				// order from what dispMessages returns.
				Collections.reverse(mList);
				mCommentList.addAll(mList);
				// Message 0 hands the UI update back to the main thread once the list has been
				// filled.
				Message mMessage = mHandler.obtainMessage(0);
				mHandler.sendMessage(mMessage);
			}
		}).start();		
	}
	
	Handler mHandler = new Handler(){
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				mLoading.setVisibility(View.GONE);
				// More is offered only when something has loaded and the More button has not been
				// used yet.
				if(mCommentList != null && mCommentList.size() > 0 && isMore){
					mMore.setVisibility(View.VISIBLE);
				}
				displayComment();
				break;
			case 1:
				mButton.setText("提交");
				mEditText.setText("");
				// After a post the list is rebuilt from page 0; since isMore stays false once More
				// has been used, a second page can't be loaded again.
				getMessage(0);
				break;
			case 2:
				mButton.setText("提交中...");
				break;
			}
		}
	};
	
	private void displayComment(){
		if(mCommentList != null){
			// A new adapter is built over the whole list on each display, so appended pages show
			// up without notifyDataSetChanged.
			CommentAdapter radapter = new CommentAdapter((Activity)mContext,mCommentList);
			mListView.setCacheColorHint(Color.TRANSPARENT);
			mListView.setAdapter(radapter);
		}
	}
	
	private void commentMessage(){
		if(mEditText.getText() != null && mEditText.getText().toString() != null){
			// Only plain spaces are removed before the empty check; the toast below shows when
			// nothing else is left.
			if(!mEditText.getText().toString().replace(" ", "").equals("")){
				if(!isSend){
						new Thread(new Runnable(){
							public void run() {
								isSend = true;
								Message mMessage = mHandler.obtainMessage(2);
								mHandler.sendMessage(mMessage);
								// The raw MAC is logged, then converted by replaceMac into the
								// name sent with the comment.
								String mac = ((SyvovioApplication)getApplication()).wifiMac;
								Log.i("mac",mac);
								mac = replaceMac(mac);
								// The comment text is read here on the background thread; the
								// field is cleared only later by message 1, after the post
								// returns.
								mComment.appendRegister(mac,mEditText.getText().toString());
								isSend = false;
								Message mMessage1 = mHandler.obtainMessage(1);
								mHandler.sendMessage(mMessage1);
							}
						}).start();
				}
			} else{
				Toast.makeText(CommentActivity.this, "内容为空", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// Builds a user name from the MAC: colons dropped, hex letters a-f replaced by 10-15
	private String replaceMac(String mac){
		// Example: "0a:1b" loses its colons to "0a1b", "a" becomes "10" giving "0101b", then "b"
		// becomes "11" giving "01011". The digits produced contain no letters, so later
		// replacements never touch them. Upper-case hex letters are left as they are.
		String userName = mac.replace(":", "").replace("a", "10").replace("b", "11").
	    replace("c", "12").replace("d", "13").replace("e", "14").replace("f", "15");
		return userName;
	}
}
