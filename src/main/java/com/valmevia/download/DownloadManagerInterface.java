package com.valmevia.download;

/**
 * Listener for overall download progress as a percentage and for completion of the whole queue.
 */
public interface DownloadManagerInterface {
	
	public void allDownloadsFinished();
	public void downloadsPublishProgress(int porcentage);

}
