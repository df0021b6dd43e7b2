/*
 * Callback contract for download completion and percentage progress updates.
 */
package com.valmevia.download;

public interface FileDownloadInterface {

	public void downloadFinished();
	public void updateDownloadProgress(int percent);
}
