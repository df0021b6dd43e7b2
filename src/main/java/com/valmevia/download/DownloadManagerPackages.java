/*
 * Queues the files of packages for download and keeps at most three running. downloadPackage asks
 * the server for each file's URL, wraps the file in a Downloader appended to the shared list, and
 * calls downloadFile to fill free slots. fileDownloaded and fileException remove finished or
 * failed entries and refill the slots, while pause and abortDownloads remove a package's entries.
 * Configuration.downloaderCount is set to the list size after these changes.
 */
package com.valmevia.download;

import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelFile;
import com.valmevia.models.ModelPackage;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Singleton queue for package files. Up to three downloads run at once, and most list changes
 * synchronize on downloaders.
 */
public class DownloadManagerPackages implements Observer {
	
    enum DownloadManagerState {DOWNLOADING, NOTHING_TO_DOWNLOAD}
	/**
	 * Public and static, but written only through setState: DOWNLOADING once a downloader is
	 * started, NOTHING_TO_DOWNLOAD when the list is found empty.
	 */
	public static DownloadManagerState downloadManagerState = DownloadManagerState.NOTHING_TO_DOWNLOAD;	

	
	private static DownloadManagerPackages instance = null;
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Raised for each downloader that downloadFile starts and lowered by the removal paths below;
	 * no new start happens while it is 3 or more.
	 */
	private int activeDownloads = 0;
	public ArrayList<Downloader> downloaders = new ArrayList<Downloader>();

	protected DownloadManagerPackages() {
	}
	
	public static DownloadManagerPackages getInstance(){
		if(instance == null){
			l.i("instancia downloader");
			instance = new DownloadManagerPackages();
		}
		
		return instance;
	}
	
	/**
	 * For each file this starts a thread that copies the package's reader. It fetches the file's
	 * URL on the calling thread and queues the file unless the package version is "0", in which
	 * case the package is marked ON_CLOUD. The result reflects the last file checked. An empty
	 * file list returns false without fetching or queuing anything.
	 */
	public boolean downloadPackage(final ModelPackage modelPackage){

		boolean downloadAvailable = false;

        for (ModelFile modelFile : modelPackage.files) {
    		
            new Thread(new Runnable() {

                @Override
                public void run() {
                	readerManager(modelPackage);
                }
            }).start();
            
    		l.i("version local: " + modelPackage.version_local);
    		
    		if(!Tools.isDefined(modelPackage.version_local)){
    			modelPackage.version_local = "0";
    		}

    		Tools.enableStrictMode();

    		String urlForDownload = getPackageUrl(modelPackage.package_identifier, modelPackage.version_local, modelPackage.version);
    		
    		l.i("urlForDownload: " + urlForDownload);
    		
    		String rootPathToSave = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED+ File.separator+modelPackage.package_identifier + File.separator;

    		modelFile.setDownloadInfo(urlForDownload, rootPathToSave, true, false, false);

    		// The URL has already been requested by this point, so a version-"0" package still
    		// costs one request per file; a null version throws NullPointerException here.
    		if(modelPackage.version.equals("0")){
				l.e("el libro tiene version 0");
				downloadAvailable = false;
				modelPackage.setDownloadState(Downloadable.DownloadState.ON_CLOUD);
    		} else {
				downloadAvailable = true;
				addFileToDownloaders(modelFile);
    		}
        }
		
		if(downloadAvailable){
			modelPackage.setDownloadState(Downloadable.DownloadState.DOWNLOADING);
			downloadFile();
		} else {
			downloaders.remove(modelPackage);
		}
		
		return downloadAvailable;
	}
	
	/**
	 * Builds the path with File.separator, which is "/" on Android: pack_id "P1", local version
	 * "0" and version "3" give a URL ending in api/url_package_files/P1/0/3. A "success" status
	 * returns data.url and any other status returns an empty string. Any exception, including a
	 * missing status or url key, is logged and returns null.
	 */
	public String getPackageUrl(String pack_id, String local_version, String version){
		try {
			String value="";
			String url = CurrentUser.api+"api/url_package_files"+File.separator+pack_id+File.separator+local_version+File.separator+version;
			l.i("url get package: " + url);				
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			get.setHeader("Accept", "application/json");
			get.setHeader("X-i2c-session", CurrentUser.session_id);
			HttpResponse response = httpclient.execute(get);
			HttpEntity resultado = response.getEntity();
			String json_books = EntityUtils.toString(resultado);		
			l.i("json for get package: " + json_books);
			JSONObject json = new JSONObject(json_books);
			if (json.get("status").equals("success")) {
				JSONObject j = json.getJSONObject("data");
				value = j.getString("url");						
			} else if (json.get("status").equals("success")) {
				value = json.getString("data");						
			}
			l.i("value: " + value);
			return value;
			
			
		} catch (Exception e) {
			l.e("Error getPackageUrl: " + e);
			e.printStackTrace();
			return null;
		}
	}
	
	public int showDownloadersList(){    
		int count = 0;
        Iterator<Downloader> it = downloaders.iterator();
        while (it.hasNext()) {
           Downloader s = it.next();
           l.e("----  downloaders "+s.getDownloadableObject().urlForDownload);
           count = downloaders.size();
        }
        l.e("----- count: "+count);
        return count;
	}
	/**
	 * Appends under the list lock whether or not an entry with the same URL exists, so a file
	 * added twice is queued twice; a failure is logged and the object stays unqueued.
	 */
	public void addFileToDownloaders(Downloadable aDownloadableObject){
		
		try {
			synchronized(downloaders)
			{
				Downloader downloader = new Downloader(aDownloadableObject);
				l.i("addFile urlForDownload: "+Downloader.checkUrl);
				for(int i=0;i<downloaders.size();i++)
				{
					if(java.util.Objects.equals(Downloader.checkUrl, downloaders.get(i).downloadableObject.urlForDownload)){
					}
				}
				downloaders.add(downloader);
			}
		} catch (Exception e) {
			l.e("DownloadManagerPackages.downloadFile: " + e.toString());
			e.printStackTrace();
		}
	}

	
	@Override
	public void update(Observable observable, Object data) {
	}
	
	/**
	 * Marks the package paused, then stops and removes every downloader whose object equals one of
	 * its files. Each started one that is removed decrements activeDownloads. Only Error is caught, so exceptions
	 * reach the caller.
	 */
	public void pause( ModelPackage modelPackage ) {
		
		try{
			
			l.i("pause downloadManagerPackages");
			
			modelPackage.setDownloadState(Downloadable.DownloadState.DOWNLOAD_PAUSED);
			
			synchronized(downloaders)
			{
				for( ModelFile modelFile : modelPackage.files ){
					
				    for (Iterator<Downloader> iterator = downloaders.iterator(); iterator.hasNext(); ) {
		
				    	l.i("pause downloadManagerPackages downloader size: " + downloaders.size());
				    	
				    	try{
				    		Downloader s = iterator.next();
							if(s.downloadableObject.equals(modelFile)){
								// only a started download holds one of the running slots
								if(s.downloadFileThread != null)
									activeDownloads--;
                                s.pauseConnection();
								iterator.remove();
								l.i("pause downloadManagerPackages package paused");
							}else{
								l.e( "package paused. el objeto de descarga y el file no coinciden: " + s.downloadableObject.toString() + " != " + modelFile.toString());
							}
				    	}catch (ConcurrentModificationException e) {
				    		l.e("ConcurrentModificationException ");
				    		e.printStackTrace();
				    		return;
				    	}
				    }
				}	
	
				// downloadFile re-enters the downloaders monitor this thread already holds, so the
				// refill runs without blocking.
				if(downloaders.size() <= 0)
				{
				    setState(DownloadManagerState.NOTHING_TO_DOWNLOAD);
				}
				else
				{
			        downloadFile();
			    }
			}
		}catch (Error e) {
			l.e("Error pausing download "+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * pause runs first and already removes every entry matching the package's files, so the loop
	 * below only finds entries for those files that were queued after pause released the lock.
	 * This loop holds no lock and decrements activeDownloads for each match, started or not. Slots
	 * are refilled only when a match was at the head of the list.
	 */
	public void abortDownloads( ModelPackage modelPackage ) {

		l.i("abort download");
		try{

			boolean aPackageWasPaused = false;
			pause(modelPackage);

			for( ModelFile modelFile : modelPackage.files ){
				
				int index = 0;
			    for (Iterator<Downloader> iterator = downloaders.iterator(); iterator.hasNext(); ) {
	
			    	Downloader s = iterator.next();
					if(s.downloadableObject.equals(modelFile)){
                        s.pauseConnection();
						iterator.remove();
                        if (index == 0) {
                            aPackageWasPaused = true;
                        }
						activeDownloads--;
					}
					index++;
			    }
    		
			}
	
			if(downloaders.size() <= 0)
			{
			    setState(DownloadManagerState.NOTHING_TO_DOWNLOAD);
			}
			else
			{
				//hay otras descargas pendientes -> poner en marcha la siguiente
				if (aPackageWasPaused) {
				    downloadFile();
                }
		    }
	        Configuration.downloaderCount = downloaders.size();
		}catch (Error e) {
			l.e("Error pausing download "+e.toString());
			e.printStackTrace();
		}
	}
		

	/**
	 * Scans the whole list and starts each entry whose status is neither "DOWNLOADING" nor
	 * "DOWNLOADED" while activeDownloads is below 3. With five new entries and no active ones, the
	 * first three start, activeDownloads ends at 3, and the last two wait.
	 */
	public void downloadFile() {
		
		 try{
			 synchronized(downloaders)
			 {
			 	l.i("downloaders size: " + downloaders.size());
				
				if(downloaders.size() > 0 )
				{
					for(int i=0; i<downloaders.size(); i++ ){
						l.i("status: " + downloaders.get(i).getDownloadStatus());
						if(downloaders.get(i).getDownloadStatus() != "DOWNLOADING" && downloaders.get(i).getDownloadStatus() != "DOWNLOADED" ){
                            l.i("ENTRO");
                            if(activeDownloads < 3){
                                downloaders.get(i).downloadFileTask();
                                setState(DownloadManagerState.DOWNLOADING);
                                activeDownloads++;
							}
						}
					}
				}
				else
				{
					setState(DownloadManagerState.NOTHING_TO_DOWNLOAD);
				}
		        
		        Configuration.downloaderCount = downloaders.size();
			 }
		 }catch (Exception e) {
			l.e("DownloadManagerPackages.downloadFile "+e.toString());
		}
	}
	/**
	 * Removes every entry whose status reads DOWNLOADED, not just one, and decrements
	 * activeDownloads for each removal. It scans backwards so a removal never shifts an unvisited
	 * index, and it runs outside the list lock.
	 */
	public void fileDownloaded(){
		l.i("se ha descargado el libro, lo borro de la lista");
		if(downloaders.size() > 0)
		{
			for(int i=downloaders.size()-1; i>=0; i-- ){
				if(downloaders.get(i).getDownloadStatus() == Downloadable.DownloadState.DOWNLOADED.toString()){
					downloaders.remove(i);
					activeDownloads --;
				}
			}
		}
        downloadFile();
        Configuration.downloaderCount = downloaders.size();

	}
	

	/**
	 * Called after a failed file. Removes the failed downloader with one activeDownloads decrement,
	 * then refills the running slots.
	 */
	public void fileException(Downloader failed){
		if(downloaders.size() > 0)
		{
			for(int i=downloaders.size()-1; i>=0; i-- ){
				// Matched by identity, so a downloader already removed by pause or abort is not
				// found and the count is not lowered again.
				if(downloaders.get(i) == failed){
					downloaders.remove(i);
					activeDownloads --;
				}
			}
		}
        downloadFile();
        Configuration.downloaderCount = downloaders.size();
	}
	
	
	
     private void setState( DownloadManagerState state ){
        downloadManagerState = state;
    }
     	
    /**
     * Runs on a thread started by downloadPackage. An identifier containing "R0_" takes the
     * primaria copy, any other defined identifier takes the secundaria copy, and an undefined one
     * copies nothing.
     */
    private void readerManager(ModelPackage modelPackage){

     	String reader_version = Tools.getReaderLocalVersionInFile(modelPackage.reader_identifier);

     	if (Tools.isDefined(modelPackage.reader_identifier)) {
 			if(modelPackage.reader_identifier.contains("R0_")){
 				l.i("copiamos reader primaria con version: "+ reader_version);
 				Tools.copyReaderPrimaria(modelPackage.reader_identifier, reader_version); 	 			 
 			}else {
 				l.i("copiamos reader secundaria con version: "+ reader_version);
 				Tools.copyReaderSecundaria(modelPackage.reader_identifier, reader_version);
 			}
     	}
    }
}
