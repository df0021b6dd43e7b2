/*
 * Runs graphic-resource downloads one at a time through a lazily created singleton. download
 * starts only the head of the list. downloadFinished or downloadException removes the reported
 * downloader and calls download again until the list drains. allGraphicResourcesDownloaded then
 * resets the counters and notifies the static listener, which setContextAndListener must set
 * before the first completion.
 */
package com.valmevia.download;

import android.content.Context;

import com.valmevia.tools.l;

import java.util.ArrayList;

public class DownloadManagerGraphicsResources  {

	private static DownloadManagerGraphicsResources instance = null;
	private static Context context = null;
	private static DownloadManagerInterface downloadManagerInterface = null;

	private Downloader downloader;
	public ArrayList<Downloader> downloaders = new ArrayList<Downloader>();
	private int numOfDownloadsAtStart;
	private int downloadCounter = 0;


	protected DownloadManagerGraphicsResources() {
	}

	/**
	 * Stores only the listener; the returned instance is null if getInstance has not run yet.
	 */
	public static DownloadManagerGraphicsResources setContextAndListener(DownloadManagerInterface _downloadManagerInterface){
		downloadManagerInterface = _downloadManagerInterface;
		return instance;
	}

	public static DownloadManagerGraphicsResources getInstance(){

		if(instance == null) {
			instance = new DownloadManagerGraphicsResources();
		}

		return instance;
	}
	
	public void addGraphicResouresList(Downloadable aDownloadableObject){
		
		numOfDownloadsAtStart ++;
		
		downloader = new Downloader(aDownloadableObject);
		downloaders.add(downloader);
	}

	public void download(){
		
		if(downloaders.isEmpty() == false){
			try {
				downloaders.get(0).downloadFileTask();
			} catch (Exception e) {
				l.e("DownloadManagerGraphicsResources.download: " + e.toString());
				e.printStackTrace();
				downloadException(downloaders.get(0));
			}
		} else {
			allGraphicResourcesDownloaded();
		}
	}
	
	
	public void downloadFinished(Downloader downloader){
		// Reports the counter before incrementing it: with four files it publishes 0, 25, 50 and
		// 75, and the last finish notifies completion instead of publishing 100.
		downloadManagerInterface.downloadsPublishProgress(downloadCounter*100/numOfDownloadsAtStart);
		downloader.downloadableObject.setDownloadState(Downloadable.DownloadState.DOWNLOADED);
		
		downloaders.remove(downloader);		
		if(downloaders.isEmpty() == false){
			downloadCounter++;
			download();
		}else{
			allGraphicResourcesDownloaded();
		}
	}
	
	/**
	 * A failure publishes no progress and leaves downloadCounter unchanged.
	 */
	public void downloadException(Downloader downloader){
		downloaders.remove(downloader);
		if(downloaders.isEmpty() == false){
			download();
		} else{
			allGraphicResourcesDownloaded();
		}
	}

	public void allGraphicResourcesDownloaded(){
		// the next batch counts its own progress
		numOfDownloadsAtStart = 0;
		downloadCounter = 0;
		downloadManagerInterface.allDownloadsFinished();
	}
}
