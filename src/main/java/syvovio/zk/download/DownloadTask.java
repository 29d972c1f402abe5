/*
 * Runs a DownloadJob as an AsyncTask: onPreExecute resets progress and signals the start,
 * doInBackground runs downloadFile, and onPostExecute reports ended or disabled from its boolean
 * result. downloadFile streams an HTTP GET body into a file in 1024-byte chunks, updating the
 * job's byte count and percent after every chunk.
 */
package syvovio.zk.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * DownloadTask.
 * 
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean>  {

	DownloadJob mJob;

	public DownloadTask(DownloadJob job){
		mJob = job;
	}

	@Override
	protected void onPreExecute() {
		mJob.notifyDownloadStarted();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean b = false;

		try {
			// An IOException leaves this false, and onPostExecute then reports the job disabled.
			b = downloadFile(mJob);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		//Notify the job is done, or that it failed.
		if (result) {
			mJob.notifyDownloadEnded();
		} else {
			mJob.notifyDownloadDisable();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	public static Boolean downloadFile(DownloadJob job) throws IOException{

		job.getMedia();
		job.getDestination();

		URL url = new URL("");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoOutput(true);
		conn.connect();

		// setDownloadedSize divides by this total to get the percent; for example 512 of 2048
		// bytes gives 25.
		job.setTotalSize(conn.getContentLength());

		String path = "";
		String fileName = "";

		try {
			// mkdirs returns false when the directory already exists, so false only skips the log;
			// just a thrown exception aborts.
			boolean success = (new File(path)).mkdirs();
			if (success) {
				Log.i("Syvovio", "Directory: " + path + "已创建");
			}
		} catch (Exception e) {
			Log.e("Syvovio", "创建目录时出错", e);
			return false;
		}

		FileOutputStream fo = new FileOutputStream(new File(path, fileName));
		InputStream is = conn.getInputStream();

		byte[] buffer = new byte[1024];
		int lenght = 0;

		boolean result;
		while (true) {
			lenght = is.read(buffer);
			// Any read of zero or less ends the loop and counts as success.
			if (lenght > 0) {
				fo.write(buffer, 0, lenght);
				job.setDownloadedSize(job.getDownloadedSize() + lenght);
			} else {
				result = true;
				break;
			}
		}

		fo.close();

		return result;
	}
}
