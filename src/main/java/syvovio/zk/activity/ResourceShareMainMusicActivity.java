/*
 * Finds mp3, wma and wav files on the device's storage, lists them newest first, and opens a play
 * window for the entry the user taps. onCreate keeps the screen on and chooses a primary root f
 * and an optional second root f_flash. A background thread walks both roots into the parallel
 * buffers fpath1, flen1 and data, counted by fsize. The thread brackets the walk with handler
 * messages 0 and 1. When message 1 arrives on the main thread, musicList sorts the buffers and the
 * entries become Movie items tagged "music" in the list.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.RShareMusicAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.WindowFactory;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceShareMainMusicActivity extends Activity{
	private ListView listview;
	/**
	 * Three aligned buffers with 600 slots: size in whole megabytes, modification minute, and
	 * path, each written at index fsize.
	 */
	float[] flen1 = new float[600];
	long[] data=new long[600];
	String[] fpath1 = new String[600];
	/**
	 * Exact-length copies that musicList makes of the sorted buffers; the handler reads these.
	 */
	private String[] fpath ;
	private float[] flen;
	String fipath ;
	String path;
	
	private ProgressDialog progDialog = null;
	
	private List<Movie> mListMusic;
	private Movie mMusic;
	
	int fsize = 0;
	private PopupWindow pop;
	
	private File f=null;
	private File f_flash=null;
	private boolean findSdcard=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);
		// Stops the display from sleeping while this activity is in front, for example during a
		// long scan.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.resource_share_main_comm_layout);
		listview = (ListView)findViewById(R.id.rshare_listview);
		findSdcard=true;
		//查找存储卡目录
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		f=Environment.getExternalStorageDirectory();
    		f_flash=new File("/flash");
    		if(!f_flash.exists()){
    			f_flash=new File("/mnt/flash");
    			if(!f_flash.exists()){
    				f_flash=new File("/mnt/sdcard2");
    				if(!f_flash.exists()){
    					f_flash=new File("/mnt/sdcard-ext");
    					if(!f_flash.exists()){
    						f_flash=null;
    					}
    				}
    			}
    		}
    	}else{
    		// Without mounted storage, /sdcard, /flash and /mnt/flash are tried as the primary
    		// root. Only the /mnt/flash case looks for a second root.
    		f=new File("/sdcard");
    		if(!f.exists()){
    			f=new File("/flash");
    			if(!f.exists()){
    				f=new File("/mnt/flash");
    				if(f.exists()){
    					f_flash=new File("/mnt/sdcard2");
    					if(!f_flash.exists()){
    						f_flash=new File("/mnt/sdcard-ext");
    						if(!f_flash.exists()){
    							f_flash=null;
    						}
    					}
    				}else{
    					// No primary root was found, so the activity shows a toast and finishes.
    					findSdcard=false;
    				}
    			}
    		}
    	}

		
		if(findSdcard){
			 scan_media_files();
		}else{
			Toast.makeText(ResourceShareMainMusicActivity.this, "找不到存储卡", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Message 0 makes the handler show the progress dialog before the walk; message 1 makes it
	 * close the dialog and build the list after both walks.
	 */
	private void scan_media_files(){
		new Thread(){
			
			@Override
			public void run() {
				message = handler.obtainMessage(0);
				handler.sendMessage(message);
				
				listResources(f);
				if(f_flash !=null){
					listResources(f_flash);
				}
				
				message = handler.obtainMessage(1);
				handler.sendMessage(message);
			}
			
		}.start();
	}
	private Message message = null;
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch(message.what){
			case 0:
				progDialog = ProgressDialog.show(ResourceShareMainMusicActivity.this, "扫描音乐文件", "正在扫描,请稍候!");
				progDialog.setCancelable(true);
				break;
			// Reached only after listResources has returned for both roots, so the buffers are
			// complete.
			case 1:
				progDialog.dismiss();
				mListMusic = new ArrayList<Movie>();
				if(musicList()){
					for (int i = 0; i < fsize; i++) {
						File temfile = new File(fpath[i]);
						mMusic = new Movie();
						mMusic.setName(temfile.getName());
						// Sizes are whole megabytes, so a 4.6 MB song shows as "4.0M".
						mMusic.setDesc(flen[i]+"M");
						mMusic.setUrl(fpath[i]);
						mMusic.setId("music");
						mListMusic.add(mMusic);
					}
					display_music();
				}else{
					Toast t = Toast.makeText(ResourceShareMainMusicActivity.this, "找不到文件", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				break;
			}
		}
	};
	
	private void display_music(){
		RShareMusicAdapter adapter = new RShareMusicAdapter(this, mListMusic);
		listview.setAdapter(adapter);
		listview.setCacheColorHint(Color.TRANSPARENT);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The play window receives the chosen item. Keeping it in pop lets onTouchEvent
				// dismiss it.
				mMusic = mListMusic.get(position);
				WindowFactory wf = new WindowFactory(ResourceShareMainMusicActivity.this);
				pop = wf.RShareLocalPlayWindow(ResourceShareMainMusicActivity.this, mMusic, view);
			}
		});
	}
	
	
	/**
	 * Walks directories depth first and skips any path containing "thumbnails" or "thumbs". An
	 * exception inside one directory's loop is swallowed, ending that directory only.
	 */
	private void listResources(File path) {
		boolean directory=path.isDirectory();
		try {
			if (directory) //获得当前选择目录下的所有文件
			{
				File[] files = path.listFiles();
				for(int x=0;x<files.length;x++){
					if(files[x].isDirectory() && !files[x].getPath().contains("thumbnails") && !files[x].getPath().contains("thumbs")){
						listResources(files[x]);
					}
					else{
						String filePath = files[x].getPath();
						if(getMusicFile(filePath)){
							// 不大于600KB的文件不显示
							if((files[x].length() / 1024) > 600){
								fpath1[fsize] = files[x].getPath();
								// Truncated on the long before the cast: 3,500,000 bytes records
								// 3.0.
								flen1[fsize] = (float) (files[x].length() / (1024 * 1024));
								// Minutes since the epoch, used as the sort key in musicList.
								data[fsize]= (long)files[x].lastModified()/(long)60000;
								fsize = fsize + 1;
								if(fsize >599)
									break;
							}
						}
					}
				}
			}

		}
		catch (Exception e) {
		}
	}
	/**
	 * Exchange-sorts the first fsize entries by modification minute, largest first, swapping each
	 * path and size together with its time. Times 2, 8, 4 become 8, 2, 4 and then 8, 4, 2. The
	 * sorted entries are copied to fpath and flen. Returns false when the scan found nothing.
	 */
	private boolean musicList(){
		long temp; 
		int i,j;
		String tempPath;
		float tempLen;
		if(fsize>0){
			for (i = 0; i < fsize; i++) {
				for (j = i + 1; j < fsize; j++) {
					if (data[i] < data[j]) {// 交换文件在数组的位置
						temp = data[i];
						data[i] = data[j];
						data[j] = temp;
						tempPath = fpath1[i];
						fpath1[i] = fpath1[j];
						fpath1[j] = tempPath;
						tempLen = flen1[i];
						flen1[i] = flen1[j];
						flen1[j] = tempLen;
					}
				}
			}
			fpath = new String[fsize];
			for (i = 0; i < fsize; i++) {
				fpath[i] = fpath1[i];
			}
			flen = new float[fsize];
			for(i = 0; i < fsize; i++){
				flen[i] = flen1[i];
			}
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean getMusicFile(String path) {
		// Uses the lower-cased text after the last dot; with no dot the whole path is compared.
		// For example, "song.MP3" gives "mp3" and matches.
		String end = path.substring(path.lastIndexOf(".") + 1, path.length())
				.toLowerCase();
		if (end.equals("mp3") || end.equals("wma") || end.equals("wav"))
			return true;
		return false;
	}
	
	void play(String path) {
		// Asks any app that handles audio to open the path as a file URI.
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + path);
		it.setDataAndType(uri, "audio/*");
		startActivity(it);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch closes an open play window, and the event is consumed either way.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
			pop = null;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The scan may outlive this window: its dialog closes with it, and the scan's finish
		// message then dismisses it again, which does nothing.
		if (progDialog != null) {
			progDialog.dismiss();
		}
		super.onDestroy();
	}
}
