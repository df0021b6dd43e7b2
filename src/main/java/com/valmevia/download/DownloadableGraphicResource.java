/*
 * Graphic-resource download object that turns fragmented download off and records each lifecycle
 * callback as a state: start and resume set DOWNLOADING, pause sets DOWNLOAD_PAUSED, finish sets
 * DOWNLOADED, and abort and failure set ON_CLOUD, while progress is ignored.
 */
package com.valmevia.download;

public class DownloadableGraphicResource extends Downloadable {



	public DownloadableGraphicResource(){
		allowFragementedDownload = false;
	}

	@Override
	public void setDownloadProgress(int progress) {
	}

	@Override
	public void downloadFinished(){
		setDownloadState(DownloadState.DOWNLOADED);
	}

	@Override
	public void downloadStarted() {
		setDownloadState(DownloadState.DOWNLOADING);
	}

	@Override
	public void downloadPaused() {
		setDownloadState(DownloadState.DOWNLOAD_PAUSED);
	}

	@Override
	public void downloadResume() {
		setDownloadState(DownloadState.DOWNLOADING);
	}

	@Override
	public void downloadAbort() {
		setDownloadState(DownloadState.ON_CLOUD);
	}

	@Override
	public void downloadException(String exception){
		setDownloadState(DownloadState.ON_CLOUD);
	}
}
