/*
 * Shows the playlist held in the static HomeActivity.mPhonePlayList in a list with no title bar,
 * or only a toast when that list is null. Tapping a row opens a popup built by WindowFactory for
 * that movie. A touch that no view consumes closes the popup.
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

public class ResourceSharePhonePlaylistActivity extends Activity  {

	private  ArrayList<Movie> mListMovie;
	private  Context mContext;
	private  ListView listview;
	/**
	 * Popup from the last row tap, kept so onTouchEvent can dismiss it; reset to null once
	 * dismissed.
	 */
	private  PopupWindow pop;
	private  Movie mMovie;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Sets the VM's target heap utilization to the value held by the application object,
        // before the layout is inflated.
        VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);  
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.resource_share_main_comm_layout);
        
        listview = (ListView)findViewById(R.id.rshare_listview);
        mContext = this;
        
        Log.i("mPlayList", ""+HomeActivity.mPhonePlayList);
        if(HomeActivity.mPhonePlayList != null){
        	// The adapter and the click handler read the same static list, so a row position maps
        	// straight to the movie at that index.
        	MovieGuidPlayListAdapter mAdapter = new MovieGuidPlayListAdapter(this, HomeActivity.mPhonePlayList);
			listview.setAdapter(mAdapter);
			listview.setCacheColorHint(Color.TRANSPARENT);
			listview.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Returning false reports the long press as not handled.
					return false;
				}
			});
			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) { 
					mMovie = HomeActivity.mPhonePlayList.get(position);
					  WindowFactory wf = new WindowFactory(mContext);
					  // Builds the popup for the tapped movie, anchored to the tapped row, and
					  // replaces the stored reference.
					  pop=wf.RShareLocalPlayListWindow(mContext, mMovie, view);
				}
			});
        }else{
        	Toast.makeText(mContext, "播放列表为空", Toast.LENGTH_SHORT).show();
        }
        
    }
	
    @Override
	public boolean onTouchEvent(MotionEvent event) {	//屏幕触摸事件
		// Only touches that no view consumed reach here; an open popup is closed, and the event is
		// always consumed.
		if(pop != null && pop.isShowing()){
			pop.dismiss();
			pop = null;
		}
		return true;
	}
    


}
