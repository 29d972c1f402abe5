/*
 * Lists the PC playlist held in HomeActivity.mPCPlayList; tapping a row opens a popup for that
 * movie built by WindowFactory, and a touch on the activity itself closes it. With a null playlist
 * only an empty-list toast is shown.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.MovieGuidPlayListAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.WindowFactory;

import dalvik.system.VMRuntime;

import java.util.ArrayList;

/**
 * PC播放列表播放页面
 *
 */
public class ResourceSharePCPlaylistActivity extends Activity {
	
	private PopupWindow pop;// 弹出框
	private ListView listview;
	private Movie mMovie;
	private ArrayList<Movie> mListMovie;
	/**
	 * Holds the activity so the anonymous click listener can pass it to WindowFactory.
	 */
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);
		// 去标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rshare_pc_playlist_layout);
		listview = (ListView) findViewById(R.id.mguid_playlist_listview);
		Log.i("mPlayList", "" + HomeActivity.mPCPlayList);
		// Set before the null check because the empty-list toast below uses it.
		mContext=this;
		if (HomeActivity.mPCPlayList != null){
			MovieGuidPlayListAdapter adapter = new MovieGuidPlayListAdapter(this, HomeActivity.mPCPlayList);
			listview.setAdapter(adapter);
			listview.setCacheColorHint(Color.TRANSPARENT);
			listview.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the same list given to the adapter.
					mMovie = HomeActivity.mPCPlayList.get(position);
					WindowFactory wf = new WindowFactory(mContext);
					pop = wf.RSharePCPlayListWindow(mContext, mMovie, view);
				}
			});
		}
		//播放列表为空提示
		else {
			Toast.makeText(mContext, "播放列表为空", Toast.LENGTH_SHORT).show();
		}
 		
	}
	
	/**
	 * Any touch reaching the activity closes an open popup and is consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
			pop = null;
		}
		return true;

	}
}
