package syvovio.zk.download;

/**
 * A general listener for connection events.
 * 
 */
public interface ConnectServerJobListener {

	public void ConnectStarted();
	/**
	 * Callbacks receive the job before its mState is updated.
	 */
	public void ConnectSuccess( ConnectServerJob job );
	public void ConnectFail( ConnectServerJob job );
}
