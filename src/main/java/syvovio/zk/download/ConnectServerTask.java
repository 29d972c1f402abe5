/*
 * Reports a ConnectServerJob's outcome through an AsyncTask without opening any connection itself:
 * the background step only reads the job's state, treating 1 as success and 2 as failure, and
 * onPostExecute sends the matching notification.
 */
package syvovio.zk.download;

import android.os.AsyncTask;

/**
 * ConnectServerTask.
 *
 */
public class ConnectServerTask extends AsyncTask<Void, Integer, Boolean>  {

	private ConnectServerJob mJob;
	public ConnectServerTask(ConnectServerJob job){
		mJob = job;
	}
	@Override
	protected void onPreExecute() {
		// This sets the job's state to 0, which the background check then reads.
		mJob.notifyConnectStarted();
		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean bRet = false;
		
		if(mJob.mState == 1){
			bRet = true;
		}else if(mJob.mState == 2){
			mJob.notifyConnectFail();
		}
		
		return bRet;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		//Notify the job's result; a failure seen in the background was notified there.
		if (result) {
			mJob.notifyConnectSuccess();
		} else if (mJob.mState != 2) {
			mJob.notifyConnectFail();
		}
		
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();
	}

}
