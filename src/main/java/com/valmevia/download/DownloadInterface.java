package com.valmevia.download;

/**
 * Callbacks a downloadable object receives during one download: start, progress, pause, resume,
 * finish, abort and failure, byte and size counts, and whether fragmented download is allowed.
 */
public interface DownloadInterface {

	public boolean allowFragementedDownload();
	public void setDownloadProgress(int progress);
	public void downloadFinished();
	public void downloadStarted();
	public void downloadPaused();
	public void downloadResume();
	public void downloadAbort();
	public void downloadException(String exception); 
	public void setFileSize(int size);
	public void setDownloadedBytes(int bytes);
	
}
