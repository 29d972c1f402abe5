package syvovio.zk.download;

import syvovio.zk.api.Media;

/**
 * Represents a download job.
 * 
 */
public class DownloadJob {

	//Path of file which it will be download
	private String mDestination;

	//Progress of the download
	private int mProgress;

	//Total size of the file
	private int mTotalSize;

	//Downloaded size
	private int mDownloadedSize;
	
	//Format of the file which will be download
	private String mFormat; 

	//Media object
	private Media mMedia;

	//Task
	private DownloadTask mDownloadTask;

	//Events
	private DownloadJobListener mListener;
	
	/**
	 * create a new downloadjob.
	 * @param *
	 */
	public DownloadJob(Media media, String destination, int startId,
			String downloadFormat) {
		
		// Sizes start at 0, so setTotalSize must get a non-zero value before setDownloadedSize is
		// called.
		mDestination = destination;
		mProgress = 0;
		mFormat = downloadFormat;
		mMedia = media;
	}
	
	/**
	 * Retrieve the media.
	 * @return *
	 */
	public Media getMedia() {
		return mMedia;
	}

	/**
	 * Sets the media.
	 * @param *
	 */
	public void setMedia(Media media) {
		this.mMedia = media;
	}
	
	/**
	 * Retrieve the destination path.
	 * @return *
	 */
	public String getDestination() {
		return mDestination;
	}

	/**
	 * Sets the destination path.
	 * @param path
	 */
	public void setDestination(String path) {
		this.mDestination = path;
	}

	/**
	 * Retrieve the progress of the download.
	 * @return *
	 */
	public int getProgress() {
		return mProgress;
	}

	/**
	 * Sets the progress of the download.
	 * @param progress *
	 */
	public void setProgress(int progress) {
		// This value is independent of the sizes, and the next setDownloadedSize call overwrites
		// it.
		this.mProgress = progress;
	}

	/**
	 * Sets the total size.
	 * @param totalSize *
	 */
	public void setTotalSize(int totalSize) {
		this.mTotalSize = totalSize;
	}

	/**
	 * Retrieve the total size.
	 * @return *
	 */
	public int getTotalSize() {
		return mTotalSize;
	}

	/**
	 * Sets the downloaded size.
	 * @param downloadedSize *
	 */
	public void setDownloadedSize(int downloadedSize) {
		this.mDownloadedSize = downloadedSize;
		// Integer percent, rounded down: 512 of 2048 bytes gives 25. A total of 0 throws
		// ArithmeticException, and the int product wraps once downloaded sizes pass about 21 MB.
		mProgress = (mDownloadedSize * 100) / mTotalSize;
	}

	/**
	 * Retrieve the downloaded size.
	 * @return *
	 */
	public int getDownloadedSize() {
		return mDownloadedSize;
	}

	/**
	 * Sets the format of the downloaded file.
	 * @param format *
	 */
	public void setFormat(String format) {
		mFormat = format;
	}

	/**
	 * Retrieve the downloaded file format.
	 * @return *
	 */
	public String getFormat() {
		return mFormat;
	}

	/**
	 * Sets the listener.
	 * @param listener *
	 */
	public void setListener(DownloadJobListener listener) {
		mListener = listener;
	}

	/**
	 * Notify listener that the job was started.
	 */
	public void notifyDownloadStarted(){
		if (mListener != null)
			mListener.downloadStarted();
		// The listener runs before the reset, so it still sees the previous progress.
		mProgress = 0;
	}

	/**
	 * Notify listener that the job was ended.
	 */
	public void notifyDownloadEnded(){
		if (mListener != null)
			mListener.downloadEnded(this);
		// This is set only after the listener has run, so the listener sees the old value.
		mProgress = 100;
	}

	/**
	 * Notify listener that the job failed.
	 */
	public void notifyDownloadDisable(){
		if (mListener != null)
			mListener.downloadDisable(this);
	}
}
