/*
 * Models one downloadable file of a package and tracks its download lifecycle. It is loaded from
 * an i2c_files row or from a server package version. Each download callback maps to a
 * DownloadState, and setDownloadState saves that state's ordinal in the downloaded column keyed by
 * guid. Reaching DOWNLOADED also marks the owning package downloaded. Byte progress and errors are
 * forwarded to modelPackage, so modelPackage must be set before callbacks fire, and items must be
 * non-empty before delete.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.Downloadable;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.io.File;
import java.util.ArrayList;

public class ModelFile extends Downloadable {
    public String id;
    public String path;
    /**
     * Holds a DownloadState ordinal as text; "0" maps to the first constant of
     * DownloadState.values().
     */
    public String downloaded;
    public int download_progress;
    public String downloading;
    public String needs_update;
    public String created_at;
    public String modified_at;
    public String deleted_at;
    public String synced_at;
    public String expires_at;
    public String guid;
    public ArrayList<ModelItem> items = new ArrayList<>();
    public ModelPackage modelPackage;
    public int downloaded_bytes;
    public int file_size;

    /**
     * Sets a flag inherited from Downloadable that allows the file to be downloaded in fragments.
     */
    public ModelFile(){
        allowFragementedDownload = true;
    }

    @Override
    public void setDownloadInfo(String urlForDownload, String pathToSaveFileDownloaded, boolean allowNotifyProgress, boolean isGraphicResource, boolean forceOverride){
        super.setDownloadInfo(urlForDownload, pathToSaveFileDownloaded, allowNotifyProgress, isGraphicResource, forceOverride);
        // Replaces whatever fileName the base call set with path, after super has stored the other
        // download details.
        fileName =  path;
    }

    public void fillWithCursor(Cursor cursorModelPackages){
        try {
            id = Tools.getDataFromDDBB(cursorModelPackages, "id");
            path = Tools.getDataFromDDBB(cursorModelPackages, "path");
            downloaded = Tools.getDataFromDDBB(cursorModelPackages, "downloaded");
            // parseInt throws on an empty or non-numeric value. The catch then leaves downloading,
            // the timestamps, guid and downloadState unset.
            download_progress =  Integer.parseInt(Tools.getDataFromDDBB(cursorModelPackages, "download_progress"));
            downloading = Tools.getDataFromDDBB(cursorModelPackages, "downloading");
            needs_update = Tools.getDataFromDDBB(cursorModelPackages, "needs_update");
            created_at = Tools.getDataFromDDBB(cursorModelPackages, "created_at");
            modified_at = Tools.getDataFromDDBB(cursorModelPackages, "modified_at");
            deleted_at = Tools.getDataFromDDBB(cursorModelPackages, "deleted_at");
            synced_at = Tools.getDataFromDDBB(cursorModelPackages, "synced_at");
            // The guid is kept in the form produced by Tools.addCuotesAtStartAndEnd, and the
            // updateRecord calls below use this form as their key.
            guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "guid"));
            // Indexes the enum by the stored ordinal; a value past the last constant throws, and
            // the catch below logs it.
            downloadState = DownloadState.values()[Integer.valueOf(downloaded)];
        }
        catch (Exception e){
            l.e("ModelFile.fillWithCursor: " + e.toString());
        }
    }

    /**
     * Builds the file from server data: path becomes the package version, and the state starts at
     * ordinal 0. modelPackage must already be assigned.
     */
    public void fillWithServerResponse(){
        path = modelPackage.version;
        downloaded = "0";
        downloadState = DownloadState.values()[Integer.valueOf(downloaded)];
        l.i("downloadState en modelFile: " + downloadState);
    }

    synchronized private void notifyToItemsThatFileIsDownloaded(){
        boolean isDownloadPackageFinished = false;

        for(ModelItem modelItem : items){
            for(ModelFile modelFile : modelItem.files){
                if (modelFile != this && modelFile.downloadState != DownloadState.DOWNLOADED)
                    isDownloadPackageFinished = true;
            }

            // if all the other files are downloaded, set the item to downloaded
            if (!isDownloadPackageFinished)
                modelItem.setDownloadState(DownloadState.DOWNLOADED);
        }
    }

    @Override
    public void downloadFinished() {
        l.i("modelFile downloadFinished");
        // Unlike the other callbacks, this one goes through setDownloadState's DOWNLOADED branch,
        // which can mark the whole package downloaded.
        setDownloadState(DownloadState.DOWNLOADED);
    }

    @Override
    public void downloadStarted() {
        setDownloadState(DownloadState.DOWNLOADING);
    }

    @Override
    public void downloadPaused() {
        l.i("pause ModelFile");
        setDownloadState(DownloadState.DOWNLOAD_PAUSED);
    }

    @Override
    public void downloadResume() {
        setDownloadState(DownloadState.DOWNLOADING);
    }

    @Override
    public void downloadAbort() {
        // An abort returns the file to ON_CLOUD and stores that ordinal.
        setDownloadState(DownloadState.ON_CLOUD);
    }

    @Override
    public void downloadException(String errorMessage) {
        // Tells the package about the failure first, passing this file, and then resets the file's
        // own state to ON_CLOUD.
        modelPackage.downloadException(errorMessage, this);
        setDownloadState(ModelFile.DownloadState.ON_CLOUD);
        String filePath = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + modelPackage.package_identifier + File.separator + path;
        l.i("filePath: " + filePath);
        File file = new File(filePath);
        if (file != null && file.exists()){
        }
    }

    @Override
    public void setFileSize(int fileSize) {
        this.file_size = fileSize;
    }


    @Override
    public void setDownloadedBytes(int downloadedBytes) {
        this.downloaded_bytes = downloadedBytes;
        // Every byte update asks the package to recompute its overall progress, so the package
        // must be set.
        modelPackage.updatedBytesDownloaded();
    }

    @Override
    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
        // Stores the new ordinal in the row whose guid matches, before the per-state handling
        // below runs.
        SQLiteManager.getInstance().updateRecord("i2c_files", "guid", guid, "downloaded", String.valueOf(downloadState.ordinal()));

        switch (downloadState){
            case DOWNLOADING:
                l.i("downloaded: " + downloaded + " progress: " + download_progress);
                break;
            case DOWNLOAD_PAUSED:
                l.i("Vamos a pausar el modelPackage");
                break;
            case DOWNLOADED:
                // Any single file reaching DOWNLOADED marks its package downloaded. This check
                // only stops the package from being set again when it already is.
                if (modelPackage.downloadState != DownloadState.DOWNLOADED) {
                    l.i("el modelPackage no está downloaded, vamos a ponerlo");
                    modelPackage.setDownloadState(DownloadState.DOWNLOADED);
                }
                break;
        }
    }

    /**
     * Saves the state without the switch in setDownloadState, so nothing propagates to the
     * package.
     */
    public void onlySetDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
        SQLiteManager.getInstance().updateRecord("i2c_files", "guid", guid, "downloaded", String.valueOf(downloadState.ordinal()));
    }

    // borra los ficheros agregados al model
    public void delete(){
        // The package folder comes from the first item's package, so items must hold at least one
        // entry.
        String package_identifier = items.get(0).modelPackage.package_identifier;
        String pathFile = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + package_identifier + File.separator + path;
        l.i("intento borrar " + pathFile);
        File file = new File(pathFile);
        if (file != null && file.exists()){
            l.i("borro " + pathFile);
            file.delete();
        }

        // The state goes back to ON_CLOUD and is stored even when no file existed on disk.
        downloadState = DownloadState.ON_CLOUD;
        SQLiteManager.getInstance().updateRecord("i2c_files", "guid", guid, "downloaded", String.valueOf(downloadState.ordinal()));

        // Removing a file whose path contains book_0.itw also deletes the package of every item
        // that lists this file.
        if (pathFile.contains("book_0.itw"))
            for (ModelItem modelItem : items) {
                l.i("borro el paquete entero");
                modelItem.modelPackage.delete();
            }
    }
}
