/*
 * Startup screen that resets shared application state and routes to the guide on first run, or to
 * the TV search otherwise, then finishes itself. When a network is active, it reads a remote
 * switch on a background thread and stores it in the application as isOnlineHuanMovie, which
 * starts as "0". It also copies the prompt, tone and vibrator settings from preferences into the
 * application before finishing.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class main extends Activity {	
    /**
     * CheckHuanMovie appends a file name to this base address.
     */
    private String serverUrl = "http://open.tv-portal.example/remote/androidapk/set/";//远端服务器访问的地址
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
        ((SyvovioApplication) getApplication()).myAppIconFlag = -1;//保存应用当前选中的图标
        ((SyvovioApplication) getApplication()).isConnected = false;//保存网络是否连接
        
        SharedPreferences startSettings = getSharedPreferences("CHZK_start", MODE_PRIVATE);
        // Defaults to true, so the first launch, or a launch after the app data is cleared, takes
        // the guide path and then stores false.
        Boolean firstRun = startSettings.getBoolean("5.21.start", true);
        
        if (firstRun) {
        	SharedPreferences.Editor editor = startSettings.edit();
        	editor.putBoolean("5.21.start", false);
            // commit writes synchronously, so the flag is saved before the next activity starts.
            editor.commit();
            	
            Intent intent = new Intent();
    		intent.setClass(this, GuideViewActivity.class);
    		startActivity(intent);
    	} else {
    		Intent intent = new Intent();
    		intent.setClass(this, ConnectSearchActivity.class);
    		startActivity(intent);
    	}
        
        ((SyvovioApplication) getApplication()).isOnlineHuanMovie = "0";
        boolean flag = this.NetworkTest();
  	  	if(flag)
  		  checkThread();
		
        //////////读取基础配置信息文件
        SharedPreferences baseSettings = getSharedPreferences("CHZK_base", MODE_PRIVATE);  
        ((SyvovioApplication)main.this.getApplication()).isInfo = baseSettings.getBoolean("isPrompt", false);
        ((SyvovioApplication)main.this.getApplication()).bTone = baseSettings.getBoolean("isTone", true);
        ((SyvovioApplication)main.this.getApplication()).bVibrator = baseSettings.getBoolean("isVibrator", false);
        
        // finish runs right after the next activity is started; the background fetch keeps running
        // and writes to the application object, not to this activity.
        finish();
	}
	
	private boolean NetworkTest(){
  	  boolean netstate = false;  
        ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (connectivity != null)   
        {  
            // 获取当前活动的网络信息  
            NetworkInfo info = connectivity.getActiveNetworkInfo();  
            // Only an active network that reports itself available counts; this says nothing about
            // whether the server can be reached.
            if (info != null && info.isAvailable()) {  
                 netstate =true;
            }  
        }
	  return netstate;
	}
	  
	private void checkThread() {
		  // 启动线程获取数据
		  new Thread() {
			  public void run() {
				  CheckHuanMovie();
			  };
		  }.start();
    }
	
	  // 从服务器获取在线影视开关标志
    private void CheckHuanMovie() {
        try {
            URL mVersionUrl;
            mVersionUrl = new URL(this.serverUrl + "huanmovie.txt");
            URLConnection mConnection = mVersionUrl.openConnection();
            mConnection.connect();
            InputStream in = mConnection.getInputStream();
            BufferedReader mReader = new BufferedReader(
                    new InputStreamReader(in));
            // Only the first line is used. If the file is empty, readLine returns null, the trim
            // call throws, the last catch swallows it, and the flag stays "0". For a line "1 x",
            // the first field stored is "1".
            String onLineInfo = mReader.readLine();
            in.close();

            // 按空白拆分第一行，取第一个字段
            String[] msg = onLineInfo.trim().split("\\s+");
            
            ((SyvovioApplication) getApplication()).isOnlineHuanMovie = msg[0];
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }
}
