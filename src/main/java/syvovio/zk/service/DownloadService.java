/*
 * Downloads the app's APK to external storage on a background thread and shows its progress in one
 * notification with id 0. onCreate builds the notification and starts updateRunnable; downFile
 * streams the file and posts message 0 for progress, 1 for a complete file with a matching
 * signature, or 2 for failure to updateHandler. The handler runs on the thread that created the
 * service, redraws the notification, starts the installer on 1, and stops the service on 1 and 2.
 */
package syvovio.zk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import syvovio.zk.R;
import syvovio.zk.activity.main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载程序.
 * 
 */
public class DownloadService extends Service {

	// notification.
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private PendingIntent mDownIntent;
	private PendingIntent mInstallIntent;
	/**
	 * Last reported percent, raised in steps of 2 by downFile on the worker thread and read by
	 * updateHandler when drawing the bar.
	 */
	private int mDownProgress = 0;

	/**
	 * External storage root; the APK is written as ZK.apk directly under it, and the install
	 * intents point at that same file.
	 */
	private File root;
	private String serverUrl = "http://downloads.example/apk/";
	@Override
	public void onCreate() {

		root = Environment.getExternalStorageDirectory();
		mNotificationManager = (NotificationManager)
				getSystemService(android.content.Context.NOTIFICATION_SERVICE); 

		// 定义Notification的各种属性
		mNotification = new Notification();
		Intent downIntent = new Intent(Intent.ACTION_MAIN); // 下载时点击
		downIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		downIntent.setClass(this, main.class); // 目标窗口
		downIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); // 设置标志
		mDownIntent = PendingIntent.getActivity(
				DownloadService.this, 0, downIntent, 0);

		Intent installIntent = new Intent(Intent.ACTION_VIEW); // 下载完成点击进行安装
		installIntent.setDataAndType(  
				Uri.fromFile(new File(root, "ZK.apk")),  
				"application/vnd.android.package-archive");  

		// Becomes contentIntent only after message 1, so tapping the notification before then
		// reopens the main activity instead.
		mInstallIntent = PendingIntent.getActivity(
				DownloadService.this, 0, installIntent, 0);

		mNotification.icon = R.drawable.logo; // 定义图标
		mNotification.tickerText = getResources()
				.getString(R.string.update_download_ready); // 初始标题
		mNotification.contentView = new RemoteViews(getPackageName(), R.layout.notif_layout); // 通知显示内容
		mNotification.contentView.setTextViewText(R.id.text, getResources()
				.getString(R.string.update_download_ready));
		mNotification.contentView.setProgressBar(R.id.progress, 100, mDownProgress,
				false);
		mNotification.contentIntent = mDownIntent; // 点击的意图
		// Posted before the download thread starts, so later progress updates replace it under the
		// same id 0.
		mNotificationManager.notify(0, mNotification); // 发出通知

		// The download runs off the main thread because it does blocking network and file I/O;
		// onCreate returns at once.
		new Thread(new updateRunnable()).start();// 执行更新
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding is not supported.
		return null;
	}

	/**
	 * Unchecked exceptions from downFile end up here and post message 2. IOException and
	 * ClientProtocolException are caught inside downFile, which posts message 2 for them.
	 */
	private class updateRunnable implements Runnable { // 线程执行方法
		@Override
		public void run() {
			try{
				downFile(serverUrl + "ZK.apk");
			}catch(Exception e){
				// 发送下载失败消息
				Message message = updateHandler.obtainMessage(2);
				updateHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 文件下载
	 * 
	 * @param url
	 */
	private void downFile(final String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response;
		try {
			response = client.execute(get);

			HttpEntity entity = response.getEntity();

			// This is -1 when the server sends no length. Progress then never updates, and the
			// end of the stream completes the file.
			final long totalSize = entity.getContentLength(); // 返回内容长度，估计下载文件大小

			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			boolean completed = false;
			// Opening this stream overwrites any earlier ZK.apk at the same path.
			File file = new File(root, "ZK.apk");
			if (is != null) {
				fileOutputStream = new FileOutputStream(file); // 创建新文件

				byte[] buf = new byte[1024];
				int ch = -1; // 字节大小
				int count = 0;
				// Reads up to 1024 bytes per call; read returns -1 only at end of stream.
				while ((ch = is.read(buf)) != -1) { // 如果可以读取到字节

					fileOutputStream.write(buf, 0, ch);
					count += ch;
					if (totalSize > 0) { // 文件大小为正，有些不知道文件长度的时候为负
						// Example: with totalSize 1000, count 31 gives 3 - 0 > 2, so progress
						// moves to 2. One chunk moves it at most 2, even when the real percent
						// jumps further.
						if ((count * 100L / totalSize) - mDownProgress > 2) { // 每增长2%
																				// 设置并刷新进度栏
							mDownProgress += 2;
							// 发送更新进度信息
							Message message = updateHandler.obtainMessage(0); 
							updateHandler.sendMessage(message);
						}
					}
					// Completion requires the byte count to equal the declared length exactly, or the
					// stream to end when no length is declared.
					if (totalSize < 0 || count == totalSize) {
						completed = true;
					}
				}
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			// Message 1 is sent only when all bytes arrived and hasOwnSignature accepts the file;
			// a mismatching APK is reported as a failure.
			if (completed) {
				// 校验安装包签名与本程序一致后发送下载完成消息，否则发送下载失败消息
				Message message = updateHandler.obtainMessage(
						hasOwnSignature(file) ? 1 : 2);
				updateHandler.sendMessage(message);
			} else {
				updateHandler.sendMessage(updateHandler.obtainMessage(2));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			updateHandler.sendMessage(updateHandler.obtainMessage(2));
		} catch (IOException e) {
			e.printStackTrace();
			updateHandler.sendMessage(updateHandler.obtainMessage(2));
		}
	}

	/**
	 * 判断安装包的签名是否与本程序的签名一致
	 */
	private boolean hasOwnSignature(File apk) {
		// Reads the archive's signing certificates with GET_SIGNATURES and compares them to the
		// installed package's own as sets, so order and duplicates don't matter: archive {A,B}
		// against own {B,A} matches, {A} against {A,B} does not.
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
				PackageManager.GET_SIGNATURES);
		// An unreadable or unsigned archive is rejected before the installed package is looked up.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			// Signature.equals and hashCode both work on the raw certificate bytes, which is what
			// the HashSet comparison relies on.
			return new HashSet<Object>(Arrays.asList((Object[]) archive.signatures))
					.equals(new HashSet<Object>(Arrays.asList((Object[]) own.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 安装软件
	 */
	private void install() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required to start an activity from a Service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(root, "ZK.apk")),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}


	// 增加跟新任务栏进度，
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Case 0 redraws the bar at mDownProgress, 1 installs and marks success, 2 marks
			// failure at the last percent reached; any other value just stops the service.
			switch (msg.what) {
			case 0:
				mNotification.contentView.setTextViewText(R.id.text, getResources()
						.getString(R.string.update_downloading) + "   " + mDownProgress + "%"); // 刷新进度
				mNotification.contentView.setProgressBar(R.id.progress, 100, mDownProgress,
						false);
				mNotification.contentIntent = mDownIntent;
				mNotificationManager.notify(0, mNotification); // 发出通知
				break;
			case 1:
				// Starts the installer before updating the notification; tapping the finished
				// notification then sends mInstallIntent, which opens the same file again.
				install(); // 安装程序
				mNotification.defaults = Notification.DEFAULT_SOUND;
				mNotification.defaults = Notification.DEFAULT_LIGHTS;
				mNotification.contentView.setTextViewText(R.id.text, getResources()
						.getString(R.string.update_download_success)); // 刷新显示
				mNotification.contentView.setProgressBar(R.id.progress, 100, 100, false);
				// Replaces any earlier flags rather than adding to them, so the notification
				// clears when tapped.
				mNotification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后只显示一次
				mNotification.contentIntent = mInstallIntent;
				mNotificationManager.notify(0, mNotification); // 发出通知
				// Ends the service after the result is shown; notification id 0 stays visible
				// until tapped.
				stopSelf();
				break;
			case 2:

				mNotification.contentView.setTextViewText(R.id.text, getResources()
						.getString(R.string.update_download_fail));
				// Keeps the bar at the last percent reached, showing how far the download got.
				mNotification.contentView.setProgressBar(R.id.progress, 100, mDownProgress,
						false);
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.contentIntent = mDownIntent;
				mNotificationManager.notify(0, mNotification); // 发出通知
				stopSelf();
				break;
			default:
				stopSelf();
			}
		}
	};
}
