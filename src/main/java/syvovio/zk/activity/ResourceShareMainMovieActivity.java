/*
 * Finds video files on the device's storage, lists them newest first, and opens a play window for
 * the one the user taps. onCreate picks a primary storage root f and an optional second root
 * f_flash. scan_media_files then walks both roots on a background thread, filling the parallel
 * arrays fpath1, flen1 and data, with fsize as the shared count. The thread posts message 0 before
 * the walk and message 1 after it. On the main thread, the handler for message 1 sorts the arrays
 * with movieList, builds Movie items and gives them to the list adapter.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.RShareMovieAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.WindowFactory;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceShareMainMovieActivity extends Activity{
	private ListView listview;
	/**
	 * Parallel buffers with 500 slots, filled at index fsize: size in whole megabytes,
	 * last-modified time in minutes, and the path of each accepted file.
	 */
	float[] flen1 = new float[500];
	long[] data=new long[500];
	String[] fpath1 = new String[500];
	/**
	 * Trimmed copies of the first fsize entries of fpath1 and flen1, made by movieList after it
	 * sorts them.
	 */
	private String[] fpath ;
	private float[] flen;
	String fipath ;
	private int fsize = 0;
	
	private ProgressDialog progDialog = null;
	
	private List<Movie> mListMovie;
	private Movie mMovie;
	
	private PopupWindow pop;
	
	private File f=null;
	private File f_flash=null;
	File f1=null;
	File f2=null;
	/**
	 * Set to false when no storage root exists; the activity then finishes instead of scanning.
	 */
	private boolean findSdcard=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);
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
    		// Otherwise fixed paths are tried in turn. A second root is looked for only when
    		// /mnt/flash ends up as the primary root.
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
    					findSdcard=false;
    				}
    			}
    		}
    	}

		 if(findSdcard){
			 scan_media_files();
		}else{
			Toast.makeText(this, "找不到存储卡", Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	
	/**
	 * Both walks run off the main thread. Because the two messages bracket them, the dialog is
	 * shown before scanning and closed after it.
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
			};
		}.start();
	}
	/**
	 * Holds the last message the scan thread obtained; handleMessage works from its own parameter
	 * instead.
	 */
	private Message message = null;
	private final Handler handler = new Handler(){
		public void handleMessage(Message message){
			super.handleMessage(message);
			switch(message.what){
			case 0:
				progDialog = ProgressDialog.show(ResourceShareMainMovieActivity.this, "扫描视频文件", "正在扫描,请稍候!");
				progDialog.setCancelable(true);
				break;
			// Sent only after both walks return, so fsize and the buffers are complete when this
			// case reads them.
			case 1:
				progDialog.dismiss();
				mListMovie = new ArrayList<Movie>();
				if(movieList()){
					for (int i = 0; i < fsize; i++) {
						mMovie = new Movie();
						File temfile = new File(fpath[i]);
						mMovie.setName(temfile.getName());
						// flen holds whole megabytes as a float, so a 12.7 MB file shows as
						// "12.0M".
						mMovie.setDesc(flen[i]+"M");
						mMovie.setUrl(fpath[i]);
						mMovie.setId("movie");
						mListMovie.add(mMovie);
					}
					display_movie();
				}else{
					Toast t = Toast.makeText(ResourceShareMainMovieActivity.this, "找不到文件", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				break;
			}
		}
	};
	
	private void display_movie(){
		RShareMovieAdapter adapter = new RShareMovieAdapter(this, mListMovie);
		listview.setAdapter(adapter);
		listview.setCacheColorHint(Color.TRANSPARENT);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The created window is kept in pop so that a touch on the activity can close it.
				mMovie = mListMovie.get(position);
				WindowFactory wf = new WindowFactory(ResourceShareMainMovieActivity.this);
				pop = wf.RShareLocalPlayWindow(ResourceShareMainMovieActivity.this, mMovie, view);
			}
		});
	}
	
	
	/**
	 * Recursive depth-first walk. Any directory whose path contains "thumbnails" or "thumbs" is
	 * skipped along with everything below it. An exception inside one directory's loop is
	 * swallowed, which ends that directory's walk but keeps the entries already recorded.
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
						if(isVideoFile(filePath)){
							// 不大于600KB的文件不显示
							if((files[x].length() / 1024) > 600){
								fpath1[fsize] = files[x].getPath();
								// The long division runs before the cast, so a 1.9 MB file records
								// 1.0.
								flen1[fsize] = (float) (files[x].length() / (1024 * 1024));
								// Minutes since the epoch, used as the sort key in movieList.
								data[fsize]= (long)files[x].lastModified()/(long)60000;
								fsize = fsize + 1;
								if(fsize >499)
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
	 * Sorts the first fsize entries by modification minute, newest first, using an exchange sort.
	 * Each path and size moves with its time, so the three arrays stay aligned. For example, times
	 * 5, 9, 7 become 9, 5, 7 after i=0 and 9, 7, 5 after i=1. The sorted entries are then copied
	 * into fpath and flen. Returns false and changes nothing when no file was found.
	 */
	private boolean movieList(){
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
	
	void play(String path) {
		// Lets any app that views video open the path as a file URI.
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + path);
		it.setDataAndType(uri, "video/*");
		startActivity(it);
	}
	
	public static boolean isVideoFile(String path) {
		// Takes the text after the last dot in lower case. Without a dot, lastIndexOf gives -1, so
		// the whole path is compared. For example, "clip.MKV" gives "mkv" and matches.
		String end = path.substring(path.lastIndexOf(".") + 1, path.length())
				.toLowerCase();
		if (end.equals("mp4") || end.equals("wmv") || end.equals("rm")
				|| end.equals("rmvb") || end.equals("avi") || end.equals("3gp")
				|| end.equals("mkv") || end.equals("mov") || end.equals("ts")
				|| end.equals("flv") || end.equals("vob") || end.equals("mpg")
				|| end.equals("mpeg") || end.equals("tp")
				|| end.equals("asf"))
			return true;
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch anywhere on the activity closes an open play window, and the touch is consumed
		// either way.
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
