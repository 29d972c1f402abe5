package syvovio.zk.download;

/**
 * A general listener for download events.
 *
 */
public interface DownloadJobListener {

	/**
	 * Mandatory method. Event when the job is started.
	 */
	public void downloadStarted();

	/**
	 * Mandatory method. Event when the job is ended.
	 * @param job
	 */
	public void downloadEnded(DownloadJob job);
	
	/**
	 * Mandatory method. Event when the job is disabled.
	 * @param job
	 */
	public void downloadDisable(DownloadJob job);
}
