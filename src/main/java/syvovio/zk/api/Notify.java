/*
 * Listens for connection and download events and shows one toast with a fixed message and duration
 * when a download starts. Every other callback does nothing.
 */
package syvovio.zk.api;

import android.content.Context;
import android.widget.Toast;

import syvovio.zk.download.ConnectServerJob;
import syvovio.zk.download.ConnectServerJobListener;
import syvovio.zk.download.DownloadJob;
import syvovio.zk.download.DownloadJobListener;

/**
 * 下载开始时提示
 * 
 * 
 */
public class Notify implements ConnectServerJobListener, DownloadJobListener {
	private Context mContext;
	private int notifyDuration;
	private CharSequence notifyMessage;

	/**
	 * duration goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public Notify(Context context, CharSequence message, int duration) {
		mContext = context;
		notifyMessage = message;
		notifyDuration = duration;
	}

	@Override
	public void ConnectStarted() {

	}

	@Override
	public void ConnectFail(ConnectServerJob Connector) {

	}

	@Override
	public void ConnectSuccess(ConnectServerJob Connector) {

	}

	@Override
	public void downloadDisable(DownloadJob downloader) {

	}

	@Override
	public void downloadEnded(DownloadJob downloader) {

	}

	@Override
	public void downloadStarted() {
		// Toast.show needs a thread with a Looper, normally the main thread, so downloadStarted
		// must be called there.
		Toast.makeText(mContext, notifyMessage, notifyDuration).show();
	}

}
