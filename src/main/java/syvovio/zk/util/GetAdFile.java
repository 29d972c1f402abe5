/*
 * Keeps a locally stored ad file in step with a version published on a web server. The constructor
 * starts a worker thread that reads adinfo.txt, which holds a version code and a file name, and
 * then posts message 0 to checkhandler. If the online code is greater than the one saved in the
 * "CHZK_ad" preferences, a second thread downloads the file into the app's data dir under "ad" and
 * posts message 1, which deletes the old file and saves the new code and name. The online and
 * local fields are written on worker threads and read in the handler, and the handler runs on the
 * looper of the thread that built the object.
 */
package syvovio.zk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GetAdFile {
	 /**
	  * File names are appended directly, so the value must end with "/".
	  */
	 private String serverUrl="http://open.vendor.example/chzk/androidapk/ad/";//广告路径
     private Context mContext;
     private String mOnlineAdName;//请求的广告文件名
     /**
      * Stays 0 when the fetch fails, so no download is started.
      */
     private int mOnlineAdCode=0;//在线的广告版本号
     private String mLocalAdName;//本地广告文件名
     private int mLocalAdCode=0;//本地广告版本号
     
	 public GetAdFile(Context context) {  
		 mContext=context;
		 // Field initializers run before this body, so checkhandler already exists when the thread
		 // posts to it.
		 checkOnlineAdFlieThread();     
	 } 
	 
	 private void checkOnlineAdFlieThread(){
		  new Thread(){  
			    public void run() {  
			         checkOnlineAdFile();    
			         // Message 0 is sent even after a failed fetch; the handler then does nothing
			         // because mOnlineAdName is still null.
			         Message message = checkhandler.obtainMessage(0);  
			         checkhandler.sendMessage(message);
			    }  
		  }.start();
	 } 
	
	 Handler checkhandler = new Handler() {  
		    @Override  
		    public void handleMessage(Message msg) {  
		        switch (msg.what) {  	     
			    case 0:  
		        if(mOnlineAdName!=null)
		        	checkAdResult();   //请求最新广告的版本号后，判断是否需要下载						     
		        	 	break;              
			    case 1:          
			           changeLocalAdInfo();  ////广告文件下载完成后更新下记载本地广告的文件            
			           
		        	    break;      
		        }  
		    }  
	  };
	  
	  private void changeLocalAdInfo(){
		   //删除旧的本地广告文件（与新广告同名时保留）
		  	String adpath = mContext.getApplicationInfo().dataDir+"/ad/"+mLocalAdName;
		  	File removeFile=new File(adpath);
			if(removeFile.exists() && !mLocalAdName.equals(mOnlineAdName)){
				removeFile.delete();
			}
			
			 SharedPreferences sharedPre=mContext.getSharedPreferences("CHZK_ad",Context.MODE_PRIVATE);
			 SharedPreferences.Editor editor=sharedPre.edit();
			 editor.putInt("ad_code", mOnlineAdCode);
			 editor.putString("ad_name", mOnlineAdName);
			 editor.commit();                  
	  }
	  
	  private void checkAdResult(){
		///判断最新的广告版本号，如果比本地大，则说明需要更新广告
		   
			  checkLocalAdFlie();
			  // Example: local 3 and online 4 start a download, while equal codes do nothing.
			  if(mOnlineAdCode > mLocalAdCode){
				  checkSdcard();
				  // Creates the ad folder before the download writes into it. mkdir makes only
				  // this last level, under the existing data dir.
				  checkFileFloder();
				  downAdFlieThread();
			  }
	  }
	  
	  
	  /* 请求广告，并返回最新的广告版本号*/
	  public int checkOnlineAdFile()       {
			 
		  // Expects the first line to be "<code> <name>", for example "5 ad5.png", which gives
		  // code 5 and name ad5.png. An empty file makes the line null, the split throws, and the
		  // generic catch keeps the previous values. The code is stored before the name check, so
		  // a rejected name still updates the code but leaves mOnlineAdName null.
		  try
          {	 
              URL mVersionUrl = new URL(serverUrl+"adinfo.txt");
              URLConnection mConnection = mVersionUrl.openConnection(); 
              mConnection.connect();
              InputStream in = mConnection.getInputStream();
              BufferedReader mReader=new BufferedReader(new InputStreamReader(in));
		      String onLineInfo=null;
			  onLineInfo=mReader.readLine();
			  in.close();   	
			  String[ ] msg=onLineInfo.trim().split("\\s+");
			  mOnlineAdCode=Integer.parseInt(msg[0]);
			  if(isInAdFolder(msg[1]))
				  mOnlineAdName=msg[1];
         }
         catch (MalformedURLException e)
         {
              e.printStackTrace();
         }catch (IOException e)
         {
              e.printStackTrace();
         }catch (Exception e)
         {
        	
         }
		 return mOnlineAdCode;
	  }
	  ////通过线程下载广告
	  private void downAdFlieThread(){
			
		    new Thread(){  
		                 public void run() { 
            		           // Message 1 is posted only when the download finished without an
            		           // exception.
            		           if(downloadAdFile()){    
		                     Message message = checkhandler.obtainMessage(1);  
			                 checkhandler.sendMessage(message);
            		           }
		                 }  
		    }.start();
      }  
	  
	  public boolean downloadAdFile() {
		  
	   	  // Any file with the same name is deleted first. On an exception the method returns false
	   	  // and may leave a partly written file.
	   	  String adpath = mContext.getApplicationInfo().dataDir+"/ad/"+mOnlineAdName;
	   	  File removeFile=new File(adpath);
	   	  if(removeFile.exists())
	   	        removeFile.delete();
		
		try {	
			URL url = new URL(serverUrl+mOnlineAdName);
            URLConnection con = url.openConnection();
            
            // Only logged; it is -1 when the server sends no length.
            int contentLength = con.getContentLength();
            Log.i("contentLength",contentLength+"");
			
            InputStream is = con.getInputStream();
            byte[] bs = new byte[1024];
            int len;

            FileOutputStream os = new FileOutputStream(adpath);
            while ((len = is.read(bs)) != -1) {
                os.write(bs, 0, len);
            }
            os.close();
            is.close();
            return true;
		 
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	  
	 ///检测本地广告版本号
	 private int checkLocalAdFlie(){
 
		// With nothing saved yet, the code is 0 and the name is "chad".
		SharedPreferences sharedPre=mContext.getSharedPreferences("CHZK_ad",Context.MODE_PRIVATE);
		mLocalAdCode=sharedPre.getInt("ad_code", 0);
		mLocalAdName=sharedPre.getString("ad_name","chad");
        return mLocalAdCode;
	}
	 
	 private boolean checkSdcard()      {
			
			// True only when external storage reports MEDIA_MOUNTED.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			   return true;
		   }else{
			    return false;
		   }
	}
	 
	 
	 private void checkFileFloder(){
	   	   String path = mContext.getApplicationInfo().dataDir+"/ad";
	   	   File mURLFirstFile = new File(path);
					  
		   if (!mURLFirstFile.exists()){
			   mURLFirstFile.mkdir();  
			  }
		   
    }
	
   
	  private void checkFlie(){
	   	   // Creates an empty file for the online name if none exists, and ignores any error.
	   	   String path = mContext.getApplicationInfo().dataDir+"/ad/"+mOnlineAdName;
	   	   File mURLFirstFile = new File(path);
					  
		   if (!mURLFirstFile.exists()){
			   try {
			       mURLFirstFile.createNewFile();  
			   }catch (Exception e) {   	
				
			    }
		    }
    }
	  
	private boolean isInAdFolder(String name) {
		// Canonical paths resolve ".." and symbolic links. "x.png" resolves under the folder and
		// passes, "../x" resolves outside and fails, and "." resolves to the folder itself, which
		// lacks the trailing separator, and fails. An IOException also rejects the name.
		File adDir = new File(mContext.getApplicationInfo().dataDir, "ad");
		try {
			String base = adDir.getCanonicalPath();
			String target = new File(adDir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
