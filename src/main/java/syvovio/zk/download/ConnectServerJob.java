package syvovio.zk.download;

/**
 * ConnectServerJob.
 * 
 */
public class ConnectServerJob {

	//IpAddress
	private String ip = "";

	//Events
	private ConnectServerJobListener mListener;
	
	/**
	 * 0 means connecting, 1 connected and 2 failed; only the notify methods change it.
	 */
	public int mState = 0;
	
	/**
	 * create a new connect job.
	 * @param *
	 */
	public ConnectServerJob(String ip,
			ConnectServerJobListener listener) {		
		this.ip = ip;		
		this.mListener = null;
		this.mState = 0;
		setListener( listener );
	}
	
	/**
	 * Sets the listeners.
	 */
	private void setListener( ConnectServerJobListener listener ) {
		this.mListener = listener;
	}
	
	/**
	 * Notify listener that the job was started.
	 */
	public void notifyConnectStarted(){
		// The listener may be null. Each notify calls it before mState changes, so it sees the
		// previous state.
		if (mListener != null)
			mListener.ConnectStarted();
		mState = 0;//正在连接
	}
	
	/**
	 * Notify listener that the connection succeeded.
	 */
	public void notifyConnectSuccess(){
		if (mListener != null)
			mListener.ConnectSuccess(this);
		mState = 1;//连接成功
	}	

	/**
	 * Notify listener that the connection failed.
	 */
	public void notifyConnectFail(){
		if (mListener != null)
			mListener.ConnectFail(this);
		mState = 2;//连接失败
	}
}
