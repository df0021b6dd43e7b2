/*
 * Base download object. Public fields say where to fetch a file and where to store it, alongside a
 * state and a fragmented-download flag. Every DownloadInterface callback is an empty default for
 * subclasses to override. Both setDownloadInfo overloads fill the fields, but only the
 * six-argument one sets fileName.
 */
package com.valmevia.download;

import java.io.File;

public class Downloadable implements DownloadInterface {

	public String urlForDownload;
	public String pathToSaveFileDownloaded;
	public String fileName;
	public boolean allowNotifyProgress;
	public boolean isGraphicResource;
	public boolean forceOverride;
	/**
	 * Null until setDownloadState is called; the constructor sets no state.
	 */
	public DownloadState downloadState;
	/**
	 * False unless a subclass assigns it; allowFragementedDownload returns it.
	 */
	protected boolean allowFragementedDownload;


	public enum DownloadState{
		ON_CLOUD,     // no descargado, en la "nube"
		DOWNLOADED,   // descargado
		DOWNLOAD_PAUSED,
		DOWNLOADING,
		NEEDS_UPDATE,
	}

	public Downloadable(){

	}

	public void setDownloadInfo(String urlForDownload, String pathToSaveFileDownloaded, String fileName, boolean allowNotifyProgress, boolean isGraphicResource, boolean forceOverride){
		this.urlForDownload = urlForDownload;
		this.pathToSaveFileDownloaded = pathToSaveFileDownloaded;
		this.fileName = fileName;
		this.allowNotifyProgress = allowNotifyProgress;
		this.isGraphicResource = isGraphicResource;
		this.forceOverride = forceOverride;

	}
//HINT usado por las descargas de paquetes
	public void setDownloadInfo(String urlForDownload, String pathToSaveFileDownloaded, boolean allowNotifyProgress, boolean isGraphicResource, boolean forceOverride){
		this.urlForDownload = urlForDownload;
		this.pathToSaveFileDownloaded = pathToSaveFileDownloaded;
		this.allowNotifyProgress = allowNotifyProgress;
		this.isGraphicResource = isGraphicResource;
		this.forceOverride = forceOverride;

	}


	public String getURLForDownload(){
		return urlForDownload;
	}

	/**
	 * Returns the directory alone, without the file name.
	 */
	public String getRootPathToSaveFileDownloaded(){
		return pathToSaveFileDownloaded;
	}

	/**
	 * Joins root and name with the separator: root "/files/p1/" and name "a.zip" give
	 * "/files/p1//a.zip".
	 */
	public String getPathToSaveFileDownloaded(){
		return pathToSaveFileDownloaded+File.separator+getFileName();
	}

	public String getFileName(){
		return fileName;
	}


	public void setDownloadState(DownloadState downloadState){
		this.downloadState = downloadState;
	}


	/**
	 *
	 *  FUNCIONES QUE DEBERíAN SER USADAS POR LAS CLASES QUE HEREDAN, PERO PUEDEN SOBRESCRIBIRSE
	 *
	 */

	@Override
	public boolean allowFragementedDownload() {
		return allowFragementedDownload;
	}

	@Override
	public void setDownloadProgress(int progress) {}
	@Override
	public void downloadFinished(){}

	@Override
	public void downloadStarted() {}

	@Override
	public void downloadPaused() {}

	@Override
	public void downloadResume() {}

	@Override
	public void downloadAbort() {}
	@Override
	public void downloadException(String exception){}

	@Override
	public void setFileSize(int size){}

	@Override
	public void setDownloadedBytes(int bytes){}
}
