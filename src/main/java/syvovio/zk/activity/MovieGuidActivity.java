/*
 * An ActivityGroup that hosts one child screen at a time (suggestions, rank list, categories,
 * search results or playlist) inside a single container. It does this by clearing the container
 * and adding the decor view of a child started through the local activity manager. The static
 * launch stores the device list and current device before the activity starts, because onCreate
 * reads both to set up the navigation view and the slider panel. onCreate also fills the static
 * container, context and radio-button fields, so restart_playlist only works after an instance has
 * been created.
 */
package syvovio.zk.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.SliderPannelBind;
import syvovio.zk.device.Device;
import syvovio.zk.widget.NavigateView;

import dalvik.system.VMRuntime;

import java.util.List;

public class MovieGuidActivity extends ActivityGroup {
	/**
	 * Set by launch and read in onCreate to bind the navigation spinner and the slider panel list.
	 */
	public static   List<Device> mDeviceList;
	/**
	 * Static so that restart_playlist and other screens can swap what is shown in the content
	 * area.
	 */
	public static RelativeLayout mguid_activitycontainer;
	/**
	 * Chosen from the list by HomeActivity.getCurrentDevice in launch; onCreate reads its
	 * mDeviceName, so launch must have run first.
	 */
	private static Device mCurrent;
	/**
	 * Holds the most recently created instance; restart_playlist casts it back to ActivityGroup to
	 * reach its local activity manager.
	 */
	private static Context mContext;
	private NavigateView navigateview;
	private EditText et_mguid_search;
	private ImageButton ibt_search;
	private ImageView imv_suggest,imv_ranglist,imv_classify;
	private RelativeLayout rl_mguid_suggest,rl_mguid_ranglist,rl_mguid_classify;
	private RelativeLayout ll_slidder;
	private LinearLayout innercontainer,mMainContainer;
	private ImageButton home_banner_slidingdraw;
	private ListView listview;
	private SliderPannelBind pannelBind;
    private static RadioButton iv_showall,iv_playlist;
    /**
     * Stores the statics before starting the activity, so they are in place when onCreate runs;
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance by clearing the activities above it.
     */
    static public void launch(Context context,Device device,List<Device> deviceList){
    	mCurrent = HomeActivity.getCurrentDevice(deviceList);	
		mDeviceList = deviceList;
		Intent intent =new Intent(context,MovieGuidActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		  System.gc();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION); 
		// Android requires the window feature to be requested before setContentView, so this order
		// must stay.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.movie_guid_layout);
		mContext = this;
		mguid_activitycontainer = (RelativeLayout)findViewById(R.id.mguid_activitycontainer);
		iv_showall = (RadioButton)findViewById(R.id.iv_showall);
        iv_playlist = (RadioButton)findViewById(R.id.iv_playlist);
        // Checked before its listener is attached, so no callback fires here; firstIn is called
        // explicitly at the end of onCreate instead.
        iv_showall.setChecked(true);
        iv_showall.setBackgroundDrawable(getResources().getDrawable(R.drawable.mguid_show_focuse));
		ibt_search = (ImageButton)findViewById(R.id.ibt_search);
		imv_suggest = (ImageView)findViewById(R.id.iv_suggest);
		imv_ranglist = (ImageView)findViewById(R.id.iv_ranglist);
		imv_classify = (ImageView)findViewById(R.id.iv_class);
		et_mguid_search = (EditText)findViewById(R.id.et_mguid_search);
		imv_suggest.setOnClickListener(new myOnClickListener());
		imv_ranglist.setOnClickListener(new myOnClickListener());
		imv_classify.setOnClickListener(new myOnClickListener());
		ibt_search.setOnClickListener(new myOnClickListener());
		  innercontainer = (LinearLayout)this.findViewById(R.id.mguid_innercontainer);
         ll_slidder = (RelativeLayout)this.findViewById(R.id.global_slidder); 
         listview = (ListView)findViewById(R.id.sliderpannel_listview);
        navigateview = (NavigateView)this.findViewById(R.id.navigate_view);
		navigateview.init(mCurrent.mDeviceName);
        navigateview.setDeviceBind(mDeviceList, R.layout.spinner_device_item, R.id.spinner_iv_icon, R.id.spinner_tv_icon);
        // Slider index 2 is the same index that onKeyDown checks in HomeActivity.isSlide.
        navigateview.SetSlidderAction(innercontainer,ll_slidder,2);
        pannelBind = new SliderPannelBind(this,listview, mCurrent, mDeviceList);
		listview.setAdapter(pannelBind); 
		// Returning true consumes the touch, so the EditText's own handling never runs; focus and
		// the soft keyboard are therefore requested by hand.
		et_mguid_search.setOnTouchListener(new View.OnTouchListener()
		   {  
		   public boolean onTouch(View v, MotionEvent event) 
		   {   
			      v.setFocusable(true);
			      v. requestFocus();
				   InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				   imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		           return true;   
		   }   
		});
		 iv_showall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	     {
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		  {
			  // Only the newly checked state acts; unchecking does nothing, and the other button's
			  // listener repaints the backgrounds.
			  if(isChecked){
				  iv_showall.setBackgroundDrawable(getResources().getDrawable(R.drawable.mguid_show_focuse));
		    	     iv_playlist.setBackgroundDrawable(getResources().getDrawable(R.drawable.mguid_ranglist_listdefault));
				    firstIn();} 
		  }
	     });
	     // When checked, highlights the playlist button, resets all three tab images and shows
	     // MovieGuidPlaylistActivity, started under the "suggest" id.
	     iv_playlist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	     {
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		  {   
			  if(isChecked){
			iv_showall.setBackgroundDrawable(getResources().getDrawable(R.drawable.mguid_show_default));
	    	     iv_playlist.setBackgroundDrawable(getResources().getDrawable(R.drawable.mguid_ranglist_listfocuse));
	    	     mguid_activitycontainer.removeAllViews();
				 mguid_activitycontainer.setGravity(Gravity.RIGHT);
				 imv_suggest.setBackgroundResource(R.drawable.mguid_suggest_default);
				 imv_ranglist.setBackgroundResource(R.drawable.mguid_ranglist_default);
				 imv_classify.setBackgroundResource(R.drawable.mguid_class_default);
		    	   mguid_activitycontainer.addView(MovieGuidActivity.this.getLocalActivityManager().startActivity("suggest", 
	        			   new Intent(MovieGuidActivity.this,MovieGuidPlaylistActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView()); 
		    	   // Makes "show all" clickable again so the user can switch back from the
		    	   // playlist.
		    	   iv_showall.setClickable(true);
				  }
		  }
	     });
		firstIn();
	}
	   /**
	    * Static copy of the playlist branch for callers outside this instance; it does not reset
	    * the tab images or change the checked states, and it relies on the statics set in
	    * onCreate.
	    */
	   public static void restart_playlist(){
			 iv_showall.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mguid_show_default));
	    	 iv_playlist.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mguid_ranglist_listfocuse));
	    	 mguid_activitycontainer.removeAllViews();
			 mguid_activitycontainer.setGravity(Gravity.RIGHT);
	    	   mguid_activitycontainer.addView(((ActivityGroup)mContext).getLocalActivityManager().startActivity("suggest", 
	    			   new Intent(mContext,MovieGuidPlaylistActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());  
		   }
	@SuppressWarnings("deprecation")
	private void firstIn() {
        mguid_activitycontainer.removeAllViews();
  		imv_suggest.setBackgroundResource(R.drawable.mguid_suggest_focuse);
		imv_ranglist.setBackgroundResource(R.drawable.mguid_ranglist_default);
		imv_classify.setBackgroundResource(R.drawable.mguid_class_default);
	      mguid_activitycontainer.addView(getLocalActivityManager().startActivity("suggest", 
 			  new Intent(this,MovieGuidSuggestActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView()); 
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean ret = false;
	          if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	  // While slider 2 is open, Back closes it and ret stays false; otherwise Back
	        	  // gets the normal handling from super.
	        	  if(HomeActivity.isSlide[2] == 1){
	        		  navigateview.Disslider(innercontainer, ll_slidder,2);
	        	  }else{
	              	  ret = super.onKeyDown(keyCode, event);
	              }  
		        } else{
		        		ret = super.onKeyDown(keyCode, event);		        	
		        }
	          return ret;
	}
    
	/**
	 * Shared by the three tab images and the search button; every click first repaints the radio
	 * buttons in their "show all" state, then swaps the content by view id.
	 */
	private class myOnClickListener implements View.OnClickListener{
		 
		@Override
		public void onClick(View v) {
			iv_showall.setBackgroundDrawable(getResources().getDrawable(R.drawable.mguid_show_focuse));
	    	iv_playlist.setBackgroundDrawable(getResources().getDrawable(R.drawable.mguid_ranglist_listdefault));
			switch(v.getId()){
		    case R.id.ibt_search:
		    	// The ideographic full stop is replaced with a space and then trimmed, so "abc。"
		    	// becomes "abc" and "。" alone becomes empty.
		    	String keyWord = et_mguid_search.getText().toString().replace('。', ' ').trim();
		    	Log.i("keyWord1", keyWord);
		    	if(!keyWord.equals("")&&keyWord != null){
		    		mguid_activitycontainer.removeAllViews();
		    		mguid_activitycontainer.setGravity(Gravity.RIGHT);
		    		mguid_activitycontainer.addView(getLocalActivityManager().startActivity("search", 
 			  new Intent(MovieGuidActivity.this,MovieGuidSearchActivity.class).
 			  putExtra("keyword", keyWord).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
		    	 }else{
		    		 // On an empty keyword the container keeps its current child and only a toast
		    		 // is shown.
		    		 Toast.makeText(MovieGuidActivity.this, "请输入有效的关键词", Toast.LENGTH_SHORT).show();
		    	 }
		    	 // Every branch ends by unchecking playlist and disabling "show all", so it cannot
		    	 // be reselected while a tab or search result is shown.
		    	 iv_playlist.setChecked(false);
		    	   iv_showall.setClickable(false);
		    	 break;
		    case R.id.iv_suggest: mguid_activitycontainer.removeAllViews();
		          mguid_activitycontainer.setGravity(Gravity.RIGHT);
		          mguid_activitycontainer.addView(getLocalActivityManager().startActivity("suggest", 
		   			  new Intent(MovieGuidActivity.this,MovieGuidSuggestActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
		    	  imv_suggest.setBackgroundResource(R.drawable.mguid_suggest_focuse);
		    	  imv_ranglist.setBackgroundResource(R.drawable.mguid_ranglist_default);
		    	  imv_classify.setBackgroundResource(R.drawable.mguid_class_default);
		    	  iv_playlist.setChecked(false);
		    	   iv_showall.setClickable(false);
			     break;
		    case R.id.iv_ranglist: mguid_activitycontainer.removeAllViews();
		               mguid_activitycontainer.setGravity(Gravity.RIGHT);
		               mguid_activitycontainer.addView(getLocalActivityManager().startActivity("ranglist", 
		   			  new Intent(MovieGuidActivity.this,MovieGuidRanglistActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
		    	    imv_suggest.setBackgroundResource(R.drawable.mguid_suggest_default);
		    	    imv_ranglist.setBackgroundResource(R.drawable.mguid_ranglist_focuse);
		    	    imv_classify.setBackgroundResource(R.drawable.mguid_class_default);
		    	    iv_playlist.setChecked(false);
		    	     iv_showall.setClickable(false);
		    	    break;	
		    case R.id.iv_class: mguid_activitycontainer.removeAllViews();
            mguid_activitycontainer.setGravity(Gravity.RIGHT);
            // Hands this group and the container to the classify screen, so its item clicks can
            // later replace the container contents with their own child.
            MovieGuidClassifyActivity.launch(MovieGuidActivity.this, MovieGuidActivity.this,mguid_activitycontainer);
            mguid_activitycontainer.addView(getLocalActivityManager().startActivity("ranglist", 
			  new Intent(MovieGuidActivity.this,MovieGuidClassifyActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
            imv_suggest.setBackgroundResource(R.drawable.mguid_suggest_default);
            imv_ranglist.setBackgroundResource(R.drawable.mguid_ranglist_default);
            imv_classify.setBackgroundResource(R.drawable.mguid_class_focuse);
            iv_playlist.setChecked(false);
            iv_showall.setClickable(false);
		    	break;
		    default:  break;
			}
		}};
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
	        ViewGroup.LayoutParams params = imv_suggest.getLayoutParams();  
	        int width = params.width;
	        int height = params.height;	
	        imv_suggest.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,0, 0));
	        imv_ranglist.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, width-15,0));
	        imv_classify.setLayoutParams(new AbsoluteLayout.LayoutParams(width+30, height, width*2-30,0));

			super.onWindowFocusChanged(hasFocus);
		}
      @Override
	public boolean dispatchKeyEvent(KeyEvent event) { 
		boolean isHandled = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {  
				String keyWord = et_mguid_search.getText().toString().replace('。', ' ').trim();
				Log.i("keyWord1", keyWord);
		         if(!keyWord.equals("")&&keyWord != null){
		        	 mguid_activitycontainer.removeAllViews();
		        	 mguid_activitycontainer.setGravity(Gravity.RIGHT);
				    	mguid_activitycontainer.addView(getLocalActivityManager().startActivity("search", 
					    	 new Intent(MovieGuidActivity.this,MovieGuidSearchActivity.class).putExtra("keyword", keyWord).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
		         }else{
			      Toast.makeText(MovieGuidActivity.this, "请输入有效的关键词", Toast.LENGTH_SHORT).show();
		         }
		         // The Enter press is consumed even when the keyword is empty; Enter key-up and
		         // all other keys pass to super.
		         isHandled = true;
		         iv_playlist.setChecked(false);
		         iv_showall.setClickable(false);
		}else{
		        isHandled = super.dispatchKeyEvent(event);} 
		return isHandled;
	}}
