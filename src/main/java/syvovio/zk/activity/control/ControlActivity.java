/*
 * Hosts four control pages (remote, voice, mouse, keyboard) as activities run by a
 * LocalActivityManager. Their decor views fill a ViewPager, and a TabHost whose tabs only hold
 * EmptyActivity acts as the indicator row. Tab changes and page changes drive each other, and
 * onPageSelected adds per-page effects: it closes the voice popup, shows method hints and hides
 * the soft keyboard. On page 0 a vertical fling cycles the remote page between three layouts. At
 * creation it starts MainService and, when a network is up, runs a background version check whose
 * result reaches a UI-thread Handler; Back opens an exit dialog that tears the connections down.
 */
package syvovio.zk.activity.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.ControlPageAdapter;
import syvovio.zk.service.DownloadService;
import syvovio.zk.service.MainService;
import syvovio.zk.util.StatisticsInfo;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ControlActivity  extends Activity implements View.OnTouchListener {

	/**
	 * If an instance already sits in the task, FLAG_ACTIVITY_CLEAR_TOP removes the activities
	 * above it rather than stacking another copy; System.gc only requests a collection.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, ControlActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		System.gc();
	}

	private Context mContext;
	private TabHost mTabHost;
	private ViewPager mViewPager; 
	/**
	 * Page views in pager order: 0 remote, 1 voice, 2 mouse, 3 keyboard; flipUp and flipDown
	 * replace slot 0 only.
	 */
	private List<View> mListView;
	/**
	 * Runs the embedded page activities; it must exist and have received dispatchCreate before
	 * initView calls getView.
	 */
	private LocalActivityManager mManager;
	/**
	 * True only while page 0 is selected; it gates the vertical fling that swaps remote layouts.
	 */
	private boolean isFlip = true; 
	private GestureDetector mDetector;
	/**
	 * Which layout fills page 0: 0 RemoteControl_pv, 1 RemoteControl_number, 2
	 * RemoteControl_smart.
	 */
	private int mPosition = 0;
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;
	private int mLocalVersionCode ;
	private String mLocalVersionName ;
	/**
	 * Written by the check thread and read by Checkhandler after its message; mOnlineVersionName
	 * stays null when the check fails before parsing.
	 */
	private int mOnlineVersionCode ;
	private String mOnlineVersionName ;
	/**
	 * CheckVersion appends versionname.txt to this base.
	 */
	private String serverUrl = "http://updates.example/apk/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.control_layout); 
		mContext = this;
		
		/* start main service */
		Intent mService = new Intent(mContext, MainService.class);
		mService.setAction("syvovio.zk.service.MAIN_SERVICE");
		mContext.startService(mService);

		
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mDetector = new GestureDetector(new myGestureListener());
		
		mManager = new LocalActivityManager(this, true);
		mManager.dispatchCreate(savedInstanceState);
		// initView needs mManager ready, because each page view comes from starting its activity.
		initView();
		
		mTitleBar = (TitleBar)findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(R.string.titlebar_control));
		
		mBottomBar = (BottomBar)findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
		/* 判断网络 */
		if(NetworkTest()){
			try{
				checkThread();
				statisticsThread();
			}
			catch(Exception e){
				
			}
		}
		
		
	}
	

	/**
	 * Builds four pages and four tabs with the same ids in the same order, so a tab index always
	 * equals a page index; the two listeners below rely on that to keep pager and tabs in step.
	 */
	private void initView(){
		mListView = new ArrayList<View>();
		Intent mRemote = new Intent(mContext, RemoteControl_pv.class);
		mListView.add(getView("ReomteControl", mRemote));
		
		Intent mVoice = new Intent(mContext, VoiceControl.class);
		mListView.add(getView("Vocie", mVoice));
		
		Intent mMouse = new Intent(mContext, MouseControl.class);
		mListView.add(getView("Mouse", mMouse));
		
		Intent mKeyboard = new Intent(mContext, KeyboardControl.class);
		mListView.add(getView("KeyBoard", mKeyboard));
		
		mTabHost = (TabHost)findViewById(R.id.tabhost);
		mTabHost.setup();
		// The setup(LocalActivityManager) form lets tab contents be intents run by the manager,
		// which createTab needs for its EmptyActivity content.
		mTabHost.setup(mManager);
		
		createTab("ReomteControl", getResources().getString(R.string.control_remotecontrol),
				R.drawable.control_select_remotecontrol_selector);
		
		createTab("Vocie", getResources().getString(R.string.control_voice),
				R.drawable.control_select_voice_selector);

		createTab("Mouse", getResources().getString(R.string.control_mouse),
				R.drawable.control_select_mouse_selector);
		
		createTab("KeyBoard", getResources().getString(R.string.control_keyboard), 
				R.drawable.control_select_keyboard_selector);

		
		// setShowDividers exists only from API 11 on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mTabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		}		
		mViewPager.setAdapter(new ControlPageAdapter(mListView));	
		mViewPager.setOnTouchListener(this);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Fires for swipes and for tab clicks routed through onTabChanged; setting a tab or
			// page that is already current triggers no further callback, so the two listeners do
			// not loop.
			public void onPageSelected(int position) {
				mTabHost.setCurrentTab(position);
				if(position == 0){
					isFlip = true;
				}else{
					isFlip = false;
				}
				
				// Leaving the voice page closes its popup and cancels its timer; arriving on it
				// shows the voice hint while both application flags are set.
				if(position != 1){
					if(VoiceControl.pop != null && VoiceControl.pop.isShowing()){ 
						VoiceControl.pop.dismiss();
						VoiceControl.pop = null;
						VoiceControl.timer.cancel();
					}
				}else{
					if((((SyvovioApplication)getApplication()).isInfo)
					   && (((SyvovioApplication)getApplication()).isVoiceInfo))
					{
						voiceInfo();
					}
				}
				
				// The toast shows whenever isInfo is set, while the dialog also needs isMouseInfo,
				// which the dialog's positive button clears.
				if(position == 2){
					if(((SyvovioApplication)getApplication()).isInfo){
						if(((SyvovioApplication)getApplication()).isMouseInfo){
							mouseInfo();
						}
						Toast.makeText(ControlActivity.this, getResources()
								.getString(R.string.control_mouse_info), Toast.LENGTH_SHORT).show();
					}
				}
				// Hides the soft keyboard on every page except the keyboard page, and only while
				// softInputMode is still unspecified.
				if((position != 3) && (getWindow().getAttributes().softInputMode 
						== WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)){
					InputMethodManager imm = (InputMethodManager) getApplicationContext() 
			    		      .getSystemService(INPUT_METHOD_SERVICE); 
			    		   imm.hideSoftInputFromWindow(mTabHost.getWindowToken(), 0); 
				}
			}
			
		});
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			// Tab ids must match those given in initView, or a tab click leaves the pager where it
			// is.
			public void onTabChanged(String tabId) {
				if ("ReomteControl".equals(tabId)) {
					mViewPager.setCurrentItem(0);
				}
				if ("Vocie".equals(tabId)) {
					mViewPager.setCurrentItem(1);
				}
				if ("Mouse".equals(tabId)) {
					mViewPager.setCurrentItem(2);
				}
				if ("KeyBoard".equals(tabId)) {
					mViewPager.setCurrentItem(3);
				}
			}
		});
		
	}
	
	
	/**
	 * Each tab's content is an empty activity; what the user sees comes from the ViewPager, so the
	 * tab only supplies its indicator view.
	 */
	private void createTab(String tabID, String textID, int imageID){
		
		Intent mIntent = new Intent(mContext, EmptyActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec(tabID).setIndicator(createTabView(textID,imageID)).setContent(mIntent));	
	}
	
	private View createTabView(String textID, int imageID){
		View view = LayoutInflater.from(this).inflate(R.layout.control_tab_item, null);
		ImageView mImageView = (ImageView)view.findViewById(R.id.control_image);
		mImageView.setBackgroundResource(imageID);
		TextView mTextView = (TextView)view.findViewById(R.id.control_text);
		mTextView.setText(textID);
		return view;
		
	}

	/**
	 * On the mouse page (index 2) returning true consumes the event before the pager's own touch
	 * handling, so the pager does not swipe there; requestDisallowInterceptTouchEvent(false) still
	 * leaves parents free to intercept.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean mDisallow = false;
		if(mViewPager.getCurrentItem() == 2){
			mViewPager.requestDisallowInterceptTouchEvent(false);
			mDisallow = true;
		}
		return mDisallow;	
	}
	
	
	/**
	 * Starts or switches the activity registered under ID and returns its window's decor view;
	 * reusing "ReomteControl" with another class replaces the activity under that id.
	 */
	private View getView(String ID, Intent intent){
		return mManager.startActivity(ID, intent).getDecorView();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector first; a recognised fling (possible only on
		// page 0) is consumed here and never reaches the views.
		if(mDetector.onTouchEvent(ev))
            return true;
        else
           return super.dispatchTouchEvent(ev);

	}
	
	@Override
	protected void onResume() {

		// Shows the connected device's name, or the unconnected text when there is no current
		// device.
		if(((SyvovioApplication)getApplication()).getCurrentDevice() != null) {
			mTitleBar.mDeviceName.setText(((SyvovioApplication)getApplication()).getCurrentDevice().mDeviceName);
		} else {
			mTitleBar.mDeviceName.setText(getResources().getString(R.string.connect_unconnect_tv));
		}
		// BottomBar is re-initialised on every resume, not only in onCreate.
		mBottomBar.init(mContext);
		super.onResume();
	}

	
	private class myGestureListener implements GestureDetector.OnGestureListener{

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			boolean isFling = false;
			if(isFlip){ 
				// The vertical move must exceed 100 px and also the horizontal move; e.g. from
				// y=500 to y=350 with x moving 40 gives 150 > 100 and 150 > 40, so flipUp runs.
				if(e1.getY() - e2.getY() > 100 && Math.abs(e1.getY()-e2.getY()) > Math.abs(e1.getX()-e2.getX())){
					flipUp();
					isFling = true;
				}else if(e1.getY()- e2.getY() < -100 && Math.abs(e1.getY()-e2.getY()) > Math.abs(e1.getX()-e2.getX())){
					flipDown(); 
					isFling = true;
				}
			}
			return isFling;
				
		}
		
		/**
		 * Cycles mPosition 0→1→2→0, loading the matching remote class into slot 0; a new adapter
		 * is set so the pager rebuilds its pages from the list.
		 */
		private void flipDown(){
			if(mPosition == 2){
				Intent mRemote = new Intent(mContext, RemoteControl_pv.class);
				mListView.set(0, getView("ReomteControl", mRemote));
				mViewPager.setAdapter(new ControlPageAdapter(mListView));	
				mPosition = 0;
			}else if(mPosition == 0){
				Intent mRemote = new Intent(mContext, RemoteControl_number.class);
				mListView.set(0, getView("ReomteControl", mRemote));
				mViewPager.setAdapter(new ControlPageAdapter(mListView));	
				mPosition = 1;				
			}else{
				Intent mRemote = new Intent(mContext, RemoteControl_smart.class);
				mListView.set(0, getView("ReomteControl", mRemote));
				mViewPager.setAdapter(new ControlPageAdapter(mListView));	
				mPosition = 2;				
			}
			
		}
		
		/**
		 * Reverse cycle 0→2→1→0, with the same slot replacement and adapter reset as flipDown.
		 */
		private void flipUp(){
			if(mPosition == 1){
				Intent mRemote = new Intent(mContext, RemoteControl_pv.class);
				mListView.set(0, getView("ReomteControl", mRemote));
				mViewPager.setAdapter(new ControlPageAdapter(mListView));	
				mPosition = 0;
			}else if(mPosition == 2){
				Intent mRemote = new Intent(mContext, RemoteControl_number.class);
				mListView.set(0, getView("ReomteControl", mRemote));
				mViewPager.setAdapter(new ControlPageAdapter(mListView));	
				mPosition = 1;				
			}else{
				Intent mRemote = new Intent(mContext, RemoteControl_smart.class);
				mListView.set(0, getView("ReomteControl", mRemote));
				mViewPager.setAdapter(new ControlPageAdapter(mListView));	
				mPosition = 2;				
			}
			
		}

		public void onLongPress(MotionEvent e) {
		
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
			
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		
	}
	
	/**
	 * Enter and Delete key-downs go to the keyboard page's static methods whatever page is shown;
	 * Back closes the bottom bar if it is up, otherwise opens the exit dialog. Handled keys return
	 * true and skip default dispatch, so Back never finishes the activity directly.
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean isExit = true;
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
			KeyboardControl.input();
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction()== KeyEvent.ACTION_DOWN)
		{
			if (!mBottomBar.isBottomBarUp){
				ExitProgram();
			}else{
				mBottomBar.bottomBarGone();
			}		
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
			KeyboardControl.delete();
		}
		else {
			isExit = super.dispatchKeyEvent(event); 
		}
		return isExit;
	}

	private void ExitProgram(){
		
		new AlertDialog.Builder(this)
		        .setTitle(getResources().getString(R.string.control_info))
		        .setIcon(R.drawable.logo)
		        .setMessage(getResources().getString(R.string.control_exit_info))
		        .setPositiveButton(getResources().getString(R.string.control_exit_ok), 
		        		new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	/* stop voice */
		                	VoiceControl.stopVoice();
		                	
		                	/* unregister broadcast */		                	
				            mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		                	
		                	/* set guard thread exit */
				            ((SyvovioApplication)getApplication()).exitThread = true;              
				            
				            /* close socket connection */
				            Socket s = ((SyvovioApplication)getApplication()).socket;
				            // A close failure is only logged, so the rest of the teardown still
				            // runs.
				            if (s != null && !s.isClosed()) {
				                try {
				                    s.close();
				                } catch (IOException err) {
				                	err.printStackTrace();
				                }
				            }

		                	/* stop main service */
		 					Intent mService = new Intent(mContext, MainService.class);
		 					mService.setAction("syvovio.zk.service.MAIN_SERVICE");
		 					mContext.stopService(mService);
		 					
		 					if(((SyvovioApplication)getApplication()).mUDPClient != null){
		 						((SyvovioApplication)getApplication()).mUDPClient.close();
		 					}
		 					// The result reaches a caller only if this activity was started for a
		 					// result.
		 					ControlActivity.this.setResult(RESULT_OK);
		 					finish();
		
		                }
		            })
		            .setNegativeButton(getResources().getString(R.string.control_exit_cancel), 
		            		new DialogInterface.OnClickListener(){
		        		public void onClick(DialogInterface dialog, int whichButton){
		                
		            }
		        }).show();
		

	}
	
	/* statistics thread */
	private void statisticsThread(){
		// All the work happens in the StatisticsInfo constructor, kept off the UI thread; the
		// instance itself is discarded.
		new Thread(){
	    	@Override
	    	public void run() {	
	    		@SuppressWarnings("unused")
				StatisticsInfo mInfo = new StatisticsInfo(mContext);
	    	}	
	    	
	    }.start();		
	}
	
	// 检查更新	
		private void checkThread(){
			// Network I/O runs on this thread; message 0 is sent whether or not the check
			// succeeded, and the handler decides what to show.
			new Thread(){
				@Override
				public void run(){
					CheckVersion();
					Message mMessage = Checkhandler.obtainMessage(0);
					Checkhandler.sendMessage(mMessage);
				}
			}.start();
		} 
		
		/**
		 * Built on the UI thread and bound to its looper, so checkResult and its dialog run on the
		 * UI thread.
		 */
		Handler Checkhandler = new Handler(){
			@Override
			public void handleMessage(Message message){
				switch (message.what) {
                case 0:
                    if(mOnlineVersionName != null){
    		    		checkResult();
    		    	}
                	break;

                default:
                    break;
            }
			}
			
		};
		
		/**
		 * Expects the first reply line to hold a version name and an integer code separated by
		 * whitespace, e.g. "1.2 5" gives name 1.2 and code 5. An empty reply throws before
		 * anything is set; if the name parses but the code does not, mOnlineVersionCode stays 0
		 * and checkResult shows nothing.
		 */
		private void CheckVersion(){
		
			try{
					PackageInfo mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					mLocalVersionName = mPackageInfo.versionName;
					mLocalVersionCode = mPackageInfo.versionCode;
					URL mVersionUrl = new URL(serverUrl + "versionname.txt");
					URLConnection mConnection = mVersionUrl.openConnection();
					mConnection.connect(); 
					InputStream in = mConnection.getInputStream();
					BufferedReader mReader = new BufferedReader(new InputStreamReader(in));
                    String onLineInfo = mReader.readLine();          
                    in.close();
                    String[] msg = onLineInfo.trim().split("\\s+");
                    mOnlineVersionName = msg[0];
                    mOnlineVersionCode = Integer.parseInt(msg[1]);
                }catch (PackageManager.NameNotFoundException e){
                	e.printStackTrace();
                }catch (MalformedURLException e){
                	e.printStackTrace();
                }
                catch (IOException e) {
                	e.printStackTrace();
                	
                }
			catch(Exception e){
				
			}
		
			
	}
		
   private void checkResult(){
	   // Only the integer codes are compared; the name is just displayed. Back cannot cancel the
	   // dialog, and accepting starts DownloadService.
	   if(mOnlineVersionCode > mLocalVersionCode){   
   		   Dialog dialog = new AlertDialog.Builder(mContext)
           .setTitle(getResources().getString(R.string.update_info))
           .setMessage(getResources().getString(R.string.update_find_new) + 
           		getResources().getString(R.string.update_new_version) + mOnlineVersionName)
           .setCancelable(false)
           .setPositiveButton(getResources().getString(R.string.update_ok), new DialogInterface.OnClickListener(){
           	public void onClick(DialogInterface dialog, int which){
           		Intent mIntent = new Intent(mContext, DownloadService.class);
       			mContext.startService(mIntent);
           	}
           })
           .setNegativeButton(getResources().getString(R.string.update_cancel), 
           		new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
                
				}
           }).create();
           dialog.show();        
   	}
	
   }
   /* voice control method info */
   private void voiceInfo(){
	   // The positive button clears isVoiceInfo so this hint stops appearing; the negative "OK"
	   // closes it for now only.
	   new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.control_method_info))
        .setIcon(R.drawable.logo)
        .setMessage(getResources().getString(R.string.control_voice_method))
        .setPositiveButton(getResources().getString(R.string.control_method_cancel), 
         		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

             	  ((SyvovioApplication)getApplication()).isVoiceInfo = false;
  
                }
            })
           .setNegativeButton("OK", 
           		new DialogInterface.OnClickListener(){
       		public void onClick(DialogInterface dialog, int whichButton){
               
           }
       }).show();
   }
   
   /* mouse control method info */
   private void mouseInfo(){
	   // Same pattern as voiceInfo, clearing isMouseInfo instead.
	   new AlertDialog.Builder(this)
       .setTitle(getResources().getString(R.string.control_method_info))
       .setIcon(R.drawable.logo)
       .setMessage(getResources().getString(R.string.control_mouse_method))
       .setPositiveButton(getResources().getString(R.string.control_method_cancel), 
        		new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {

            	  ((SyvovioApplication)getApplication()).isMouseInfo = false;
 
               }
           })
          .setNegativeButton("OK", 
          		new DialogInterface.OnClickListener(){
      		public void onClick(DialogInterface dialog, int whichButton){
              
          }
      }).show();
   }
   
   /**
    * True when an active network exists and reports itself available; server reachability is not
    * tested.
    */
   private boolean NetworkTest(){
		boolean result = false;
		ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cManager != null){
			NetworkInfo mInfo = cManager.getActiveNetworkInfo();
			if(mInfo != null && mInfo.isAvailable()){
				result = true;
			}
		}
		return result;
	}
		
}
