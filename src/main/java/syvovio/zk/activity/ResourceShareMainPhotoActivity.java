/*
 * Scans device storage on a background thread for image files over 100 KB, sorts them newest
 * first, shows them in a grid, decodes downsampled bitmaps on a second thread, and casts chosen
 * pictures to a TV over the application's socket. The scan thread posts message 1 to pichandler,
 * which opens a progress dialog. It then posts message 2, which sorts through photoList, allocates
 * bget and starts compressPictureThread, whose message 0 refreshes the adapter. Casting uses
 * static state (mContext, myImageURL, fsize and the exit flags) shared by static methods and
 * slideshow threads, which poll SyvovioApplication fields such as pictureOk and pictureState.
 * onDestroy and exitPhoto set pictureThreadExit to stop these threads and recycle the bitmaps.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.RSharePhotoAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.WindowFactory;

import dalvik.system.VMRuntime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

public class ResourceShareMainPhotoActivity extends Activity {
    private GridView gridview;
    String imagePath = null;
    /**
     * Number of images found by the scan, used as the fill index of myImageURL1 and data. It is
     * static, so the static casting threads can read it and it outlives an instance; only
     * onDestroy and exitPhoto reset it to 0.
     */
    private static int fsize = 0;
    private List<Movie> mListMovie;
    private Movie mMovie;
    private PopupWindow pop;// 弹出框

    private RSharePhotoAdapter myadapter;
    /**
     * Decoded bitmaps, one slot per entry of myImageURL at the same index. Allocated in message 2,
     * filled by compressPictureThread and recycled on exit.
     */
    public static Bitmap[] bget = null;
    private static boolean findSdcard=true;
    /**
     * Stop flag read by the decode loop, display_photo and both slideshow loops. Set true on
     * teardown and cleared again when a new list is shown.
     */
    private static boolean pictureThreadExit=false;
    /**
     * True ends a running slideshow loop. Each new slideshow thread clears it, and play_on_tv sets
     * it first so the previous loop stops during the one-second pause.
     */
    private static boolean continuePictureExit=true;
    private File sdcardDir = null;
    private File flashDir=null;

    /**
     * Sorted paths of length fsize built by photoList; grid positions and bget slots use the same
     * indexes.
     */
    public static String[] myImageURL; // 存储图片地址
    /**
     * Unsorted scan buffers with a fixed capacity of 800, filled in step with data, which holds
     * each file's last-modified time in minutes.
     */
    String[] myImageURL1 = new String[800];
    long[] data = new long[800];
    File selectfile = null;
    int width = 0;
    /**
     * Static so the static casting methods can reach the application object; set in onCreate.
     */
    private static Context mContext;

    private File fget = null;
    private ProgressDialog progDialog = null;
    /**
     * Depth of the directory currently being listed, used by listResources to limit recursion.
     */
    private int levelcount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.resource_share_main_photo_layout);

        mContext = this;

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        gridview = (GridView) findViewById(R.id.rshare_gridview);
        int ANDROID_WIDTH = display.getWidth();
        int numsCol;
        if (ANDROID_WIDTH < 400)
            numsCol = 3;
        else if (ANDROID_WIDTH < 600)
            numsCol = 4;
        else if (ANDROID_WIDTH < 1000)
            numsCol = 5;
        else
            numsCol = 8;

        // For a 480-pixel-wide display, 4 columns give a cell width of 480 / 4 - 15 = 105, which
        // is passed to RSharePhotoAdapter.
        width = ANDROID_WIDTH / numsCol - 15;
        gridview.setNumColumns(numsCol);
        findSdcard= true;
        // When storage is mounted, its directory is scanned and flashDir is the first existing path from
        // /flash, /mnt/flash, /mnt/sdcard2, /mnt/sdcard-ext, or null. Otherwise sdcardDir falls
        // back through /sdcard, /flash, /mnt/flash, and findSdcard is false only when none of
        // these exist.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            sdcardDir = Environment.getExternalStorageDirectory();
            flashDir=new File("/flash");
            if (flashDir.exists() == false) 
            {
            	flashDir=new File("/mnt/flash");
            	if (flashDir.exists() == false) 
            	{
                	flashDir = new File("/mnt/sdcard2");
                	if (flashDir.exists() == false)
                	{
                		flashDir = new File("/mnt/sdcard-ext");
                    	if (flashDir.exists() == false)
                    	{
                    		flashDir=null;
                    	}
                	}
            	}
            }          	
        }
        else
        {
        	sdcardDir = new File("/sdcard");
        	if (sdcardDir.exists() == false) 
        	{
                sdcardDir = new File("/flash"); 
                if (sdcardDir.exists() == false) 
                {
                    sdcardDir = new File("/mnt/flash");
                    if (sdcardDir.exists() == true) 
                    {
                    	flashDir = new File("/mnt/sdcard2");
                    	if (flashDir.exists() == false)
                    	{
                    		flashDir = new File("/mnt/sdcard-ext");
                        	if (flashDir.exists() == false)
                        	{
                        		flashDir=null;
                        	}
                    	}
                    }
                    else
                    {
                    	findSdcard=false;
                    }
                }
            }
        }
        
        // The adapter is built and the scan started only when a storage directory was found.
        if (findSdcard) {
        	myadapter = new RSharePhotoAdapter(this,width);
            scan_media_files();
        } else {
            Toast.makeText(this, "找不到存储卡", Toast.LENGTH_LONG).show();
            if (progDialog != null)
                progDialog.dismiss();
        }
    }

    // 图片数据绑定显示+进度条刷新
    final Handler pichandler = new Handler() {
        // The handler is created with the activity on the main thread, so the scan and decode
        // threads reach the dialog and views only through these messages. Messages are handled in
        // queue order, so 1 always opens the dialog before 2 dismisses it.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:// 刷新图片
                display_photo();
                break;
            case 1:// 开启对话框,显示正在扫描
                progDialog = ProgressDialog.show(ResourceShareMainPhotoActivity.this, "扫描图片文件", "正在扫描,请稍候!");
                progDialog.setCancelable(true);
                break;
            case 2:// 扫描完毕，关闭对话框并且显示图片文件
                progDialog.dismiss();
                // photoList returns false when the scan found no image.
                if (photoList()) {                		
                		// Sized after the sort, so bget[i] belongs to myImageURL[i].
                		bget = new Bitmap[fsize];
                		gridview.setAdapter(myadapter);
                        gridview.setOnItemClickListener(ItemClickListener1);
                        // After the sort, index 0 is the most recently modified image.
                        selectfile = new File(myImageURL[0]);
                        // The flag is static and may still be true from an earlier onDestroy; left
                        // set, it would make the decode loop and display_photo stop at once.
                        pictureThreadExit=false;
                        ((SyvovioApplication) getApplication()).pictureOk = true;
                        if (!pictureThreadExit)
                        {
                            compressPictureThread();
                        }	
                }                	
                else {
                    Toast toast = Toast.makeText(ResourceShareMainPhotoActivity.this, "找不到文件",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    progDialog.dismiss();
                }
                break;
            }
        }
    };

    // 刷新适配器绑定的内容
    private void display_photo() {
    	// Once teardown has begun, the adapter is no longer refreshed.
    	if(!pictureThreadExit)
    	{
	        myadapter.notifyDataSetChanged(); 
    	}
    }

    // 图片扫描
    private void scan_media_files() {
        // Posts 1 so the dialog appears, scans sdcardDir and then flashDir, and posts 2 when done.
        new Thread() {
            public void run() {
            	Message msg = pichandler.obtainMessage(1);
            	pichandler.sendMessage(msg);
            	if (sdcardDir.isHidden()==false && sdcardDir!=null)
            		listResources(sdcardDir);
            	
            	// Resets the depth so the flashDir scan is limited from zero, whatever state the
            	// first scan left.
            	levelcount=0;
            	if(flashDir!=null)
            	{
                  	if (flashDir.isHidden()==false)
                		listResources(flashDir);
            	}
            	// A closed screen shows and decodes nothing.
            	if (isFinishing())
            		return;
            	msg = pichandler.obtainMessage(2);
            	pichandler.sendMessage(msg);
  
            }
        }.start();
    }
    private void compressPictureThread() {
        new Thread() {
        	public void run() {
        		// The exit flag is checked before each decode, so teardown stops the loop within
        		// one image.
        		for(int i=0; i<fsize; i++){
        			if(pictureThreadExit)return;
        			if(myImageURL[i] != null){
            			fget = new File(myImageURL[i]);
            			bget[i] = compress(fget);               		
                		// With integer division, i / 4 > 1 holds from i = 8 on (7 / 4 = 1, 8 / 4 =
                		// 2). From the ninth image each decode posts a refresh; the final post
                		// below covers the earlier ones.
                		if(i/4>1){
                			Message msg = pichandler.obtainMessage(0);
                        	pichandler.sendMessage(msg);
                		}
        			}
        		}	
    			Message msg = pichandler.obtainMessage(0);
            	pichandler.sendMessage(msg);        		
        	}          
        }.start();
    }
    
    
    /**
     * gridview 点击播放回调
     */
    AdapterView.OnItemClickListener ItemClickListener1 = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // position is used directly as the index into myImageURL. The popup is kept in pop so
            // onTouchEvent can close it.
            selectfile = new File(myImageURL[position]);
            WindowFactory wf = new WindowFactory(ResourceShareMainPhotoActivity.this);
            pop = wf.RShareLocalPhotoPlayWindow(ResourceShareMainPhotoActivity.this, myImageURL[position], position,v);
        }
    };

    /**
     * Sends "online", stops any running slideshow and sets askGetflag. It then blocks the calling
     * thread for one second before reading isConnected and starting mtk_picture_display at index.
     */
    public static void play_on_tv(int index) {
        sendCode("online");
        continuePictureExit = true;
        ((SyvovioApplication) mContext.getApplicationContext()).askGetflag = true;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (((SyvovioApplication) mContext.getApplicationContext()).isConnected) {
            ((SyvovioApplication) mContext.getApplicationContext()).pictureOk = true;
            mtk_picture_display(index, true);
            Toast.makeText(mContext, "请稍候...", Toast.LENGTH_LONG).show();
        } else {
            // 未连接电视
            Toast.makeText(mContext, "连接已断开，请重新连接！", Toast.LENGTH_LONG).show();
        }
    }

    // 投影发送图片地址到电视
    private static void sendurl(String path) {
        String localaddr = ((SyvovioApplication) mContext.getApplicationContext())
                .getLocalIpAddress();
        String url = "/URL:http://" + localaddr + ":7676" + path;
        Socket socket = ((SyvovioApplication) mContext.getApplicationContext()).socket;
        String command="TVSHARE:2"+url;
        try {
            // Each call wraps the socket's stream anew without closing it, so the socket stays
            // open. write adds no line terminator, and the explicit flush sends the bytes.
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket
                    .getOutputStream())), true);
            out.write(command);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 递归扫描目录中的图片文件
    private void listResources(File path) {
        // Paths that are not directories add nothing.
        if (path.isDirectory()) {
            try {
                File listFile[] = path.listFiles();
                Log.i("files.length", listFile.length + "");
                // A screen that is closing stops its scan, so it adds nothing to the shared fsize.
                for (int i = 0; i < listFile.length && !isFinishing(); i++) 
                {
                    File file = listFile[i];
                    // Skips hidden directories and any whose full path contains "thumbnails" or
                    // "thumbs" (case-sensitive substring).
                    if (file.isDirectory() 
                    		&& !file.getPath().contains("thumbnails") 
                    		&& !file.getPath().contains("thumbs")
                    		&& !file.isHidden())
                    {
                    	// The depth is raised before descending. Past 4 the raise is undone and
                    	// the directory skipped, and the decrement at the end of each call
                    	// restores it. This scans subdirectories up to four levels below the
                    	// starting directory.
                    	levelcount++;
                    	if(levelcount>4)
                    	{
                    		levelcount--;
                    	}
                    	else
                    		listResources(file);
                    }
                    else {
                        if (isImageFile(file.getPath())) {
                        	// Integer division means only files of at least 101 * 1024 = 103,424
                        	// bytes pass; a 103,423-byte file gives 100 and is skipped.
                        	if((file.length()/1024)>100){
	                            myImageURL1[fsize] = file.getPath();
	                            // Milliseconds divided by 60000 give the sort key at one-minute
	                            // resolution.
	                            data[fsize] = file.lastModified() / 60000;
	                            fsize++;
	                            Log.i("fsize", fsize + "");
	                            if (fsize > 799) { // 最多支持800张图片
	                                break;
	                            }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            	// listFiles returns null for unreadable directories; the exception ends this
            	// directory's scan, and its level is given back below.
            }
            if(levelcount>0)levelcount--;
        }
    }

    // 媒体文件排序
    private boolean photoList() {
        // Exchange sort in descending order of data, swapping the paths in step, so the newest
        // file ends up first. At most 800 entries keep the quadratic cost bounded. The sorted
        // prefix is then copied into myImageURL.
        if (fsize > 0) {
            long temp = 0;
            String tempPath = "";
            for (int i = 0; i < fsize; i++) {
                for (int j = i + 1; j < fsize; j++) {

                    if (data[i] < data[j]) {
                        temp = data[i];
                        data[i] = data[j];
                        data[j] = temp;
                        tempPath = myImageURL1[i];
                        myImageURL1[i] = myImageURL1[j];
                        myImageURL1[j] = tempPath;
                    }

                }
            }
            myImageURL = new String[fsize];
            for (int i = 0; i < fsize; i++) {
                myImageURL[i] = myImageURL1[i];
            }
            return true;
        } else {
            return false;
        }
    }

    // 媒体文件过滤
    public static boolean isImageFile(String file) {
        // Takes the text after the last dot, lowercased: "/sdcard/DCIM/IMG.JPG" gives "jpg" and is
        // accepted. A path with no dot yields the whole lowercased path.
        String ext = file.substring(file.lastIndexOf(".") + 1, file.length()).toLowerCase();

        return (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
                || ext.equals("bmp") || ext.equals("gif"));
    }

    // 图片缩放处理
    Bitmap compress(File comfile) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // The cast applies to the length before dividing. A 1,000,000-byte file gives 1000000 /
        // 20480 = 48, which BitmapFactory rounds down to a sample size of 32. Below 20 KB the
        // result is 0 and is raised to 1.
        int sampleSize = (int) comfile.length() / (20 * 1024);
        if (sampleSize <= 0)
            sampleSize = 1;
        op.inJustDecodeBounds = false;
        op.inSampleSize = sampleSize;
        // BitmapFactory returns null when the file cannot be decoded, leaving that bget slot null.
        return BitmapFactory.decodeFile(comfile.getPath(), op);
    }

    //图片连播
    private static void continue_picture_display(final int start,final boolean flg) {
      // Legacy slideshow. Every 200 ms it checks pictureOk; when set, it clears the flag, sends
      // the next path and advances. It stops after one picture when flg is false, at the end of
      // the list, or on either exit flag. Each later picture waits until pictureOk is set true
      // again.
      new Thread(){
    	public void run() {
            int i=start;
            continuePictureExit = false;
            while(!pictureThreadExit && !continuePictureExit) {
            	if (((SyvovioApplication) mContext.getApplicationContext()).pictureOk ){
            	    ((SyvovioApplication) mContext.getApplicationContext()).pictureOk=false;
            	    sendurl(myImageURL[i]);
            	    i++;
            	    if(i>=fsize || !flg) {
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
     * 发送控制命令函数
     */
    private static void sendCode(String code) {
        // Writes the raw code with no terminator; errors are printed and swallowed as in sendurl.
        Socket socket = ((SyvovioApplication) mContext.getApplicationContext()).socket;
        try {
            PrintWriter out = new PrintWriter(
                    new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            out.write(code);
            out.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        Log.i("findSdcard", findSdcard+"");
        // Dismisses the dialog so it does not outlive the activity window.
        if (progDialog != null)
            progDialog.dismiss();
    	if(findSdcard){
    		Log.i("pictureThreadExit1", pictureThreadExit+"");
	    	// Stops the decode and slideshow threads. The 50 ms sleep gives the decode thread time
	    	// to see the flag before its bitmaps are recycled.
	    	pictureThreadExit = true;
	        try {
	            Thread.sleep(50);
	        } catch (InterruptedException e1) {
	        }
			for (int i = 0; i < fsize; i++) {

	            try {
	                // Null slots, or a bget that was never allocated, throw inside the try and are
	                // skipped.
	                if (!bget[i].isRecycled()) {
	                    bget[i].recycle();
	                    bget[i] = null;
	                }
	            } catch (Exception e) {
	            }       
	        }	
			// Empties the list for the static slideshow loops and for a later instance.
			fsize=0;    		
    	}
        super.onDestroy();
    }
    // 退出相册调用此函数，释放内存
    public static void exitPhoto() {
    	// Static counterpart of the onDestroy cleanup for callers without the activity. It neither
    	// dismisses the dialog nor finishes the activity.
    	if(findSdcard){
	    	pictureThreadExit = true;
	        Log.i("exit", "111");
	        Log.i("pictureThreadExit", pictureThreadExit+"");
	        try {
	            Thread.sleep(50);
	        } catch (InterruptedException e1) {
	        }
	        for (int i = 0; i < fsize; i++) {
	            try {
	                if (!bget[i].isRecycled()) {
	                    bget[i].recycle();
	                    bget[i] = null;
	                }
	            } catch (Exception e) {
	            }
	        }
	        fsize = 0;
    	}
    }
    
    /**
     * Main casting loop, polling every 100 ms until an exit flag is set. pictureState 1 re-enables
     * sending. States 2 and 3 step forward or back with wraparound and send at once; with fsize 3,
     * forward from 2 goes to 0 and back from 0 goes to 2. Each pictureOk sends start first, then
     * advances.
     */
    public static void mtk_picture_display(final int start,final boolean flg) {
        new Thread() {
            public void run() {
                int i = start;
                boolean fflg=true;
                continuePictureExit = false;
                int cont=0;
                while (!pictureThreadExit && !continuePictureExit) {
                    if (((SyvovioApplication) mContext.getApplicationContext()).pictureState == 1) {
                        Log.d("yangyitest", "pictureState1");
                        ((SyvovioApplication) mContext.getApplicationContext()).pictureState = 0;
                        fflg=true;
                    }
                    else if (((SyvovioApplication) mContext.getApplicationContext()).pictureState == 2) {
                    	Log.d("yangyitest", "pictureState2");
                        ((SyvovioApplication) mContext.getApplicationContext()).pictureOk = false;
                        ((SyvovioApplication) mContext.getApplicationContext()).pictureState = 0;
                        i++;
                        if (i > fsize - 1)
                            i = 0;
                        mtksendurl(myImageURL[i], 0);
                    }
                    else if (((SyvovioApplication) mContext.getApplicationContext()).pictureState == 3) {
                    	Log.d("yangyitest", "pictureState3");
                        ((SyvovioApplication) mContext.getApplicationContext()).pictureOk = false;
                        ((SyvovioApplication) mContext.getApplicationContext()).pictureState = 0;
                        i--;
                        if (i < 0)
                            i = fsize - 1;
                        mtksendurl(myImageURL[i], 0);
                    }
                    if (((SyvovioApplication) mContext.getApplicationContext()).pictureOk) {
                        ((SyvovioApplication) mContext.getApplicationContext()).pictureOk = false;
                        // At the end, i stays on the last index, fflg is cleared and the bare
                        // prefix is sent instead of a URL. Each further pictureOk repeats that
                        // until state 1 sets fflg again. With fsize 3 and start 1, the sends are
                        // 1, 2, then the prefix.
                        if(cont>0){
	                        i++;
	                        if (i>fsize-1){
	                        	i= fsize-1;
	                        	fflg=false;
	                        	mtksendurl(myImageURL[i], 1);
	                        }
                        }
                        cont++;
                        if(fflg)mtksendurl(myImageURL[i], 0);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }
    // 投影发送图片地址到电视
    private static void mtksendurl(String path,int sendflg) {
        String localaddr = ((SyvovioApplication) mContext.getApplicationContext())
                .getLocalIpAddress();
        String url = "/URL:http://" + localaddr + ":7676" + path;
        Socket socket = ((SyvovioApplication) mContext.getApplicationContext()).socket;
        String command="TVSHARE:2"+url;
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket
                    .getOutputStream())), true);
            // sendflg 0 sends the full URL command as sendurl does; any other value sends the
            // prefix with no URL.
            if(sendflg==0)out.write(command);
            else out.write("TVSHARE:2/URL:");
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //触屏事件
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
            pop = null;
        }
        return true;
    }

    // 旧版投屏方式
    public static void play_on_tv_old(int index) {
    	// Stops any running slideshow and sends "16" or "76" according to myAppIconFlag, or
    	// nothing for other values. It waits one second, then, if connected, starts
    	// continue_picture_display at index.
    	continuePictureExit = true;
        if (((SyvovioApplication) mContext.getApplicationContext()).myAppIconFlag == 1) {
            sendCode("16");
        } else if (((SyvovioApplication) mContext.getApplicationContext()).myAppIconFlag == 2) {
            sendCode("76");
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (((SyvovioApplication) mContext.getApplicationContext()).isConnected) {
            Toast.makeText(mContext, "请稍候...", Toast.LENGTH_LONG).show();
            ((SyvovioApplication) mContext.getApplicationContext()).pictureOk = true;
            continue_picture_display(index, true);
        } else {
            // 未连接电视
            Toast.makeText(mContext, "请先连接电视!", Toast.LENGTH_LONG).show();
        }
    }
}
