/*
 * Models one item of a package, which groups the files it needs and tracks their shared download
 * state. fillWithCursor loads an i2c_items row and derives downloadState from the downloaded
 * column's ordinal. setDownloadState stores the ordinal back by guid and pushes DOWNLOADING or
 * DOWNLOAD_PAUSED down to every file. On DOWNLOADED it checks whether the whole package can be
 * marked downloaded. Both modelPackage and files are used without null checks, so they must be set
 * before any state change.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.download.Downloadable;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

import java.util.ArrayList;

public class ModelItem {
    public String id;
    public String title;
    public String package_id;
    public String package_guid;
    public String item_identifier;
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
    /**
     * The enum form of downloaded, kept in step with the column by setDownloadState.
     */
    public Downloadable.DownloadState downloadState;

    public ArrayList<ModelFile> files = new ArrayList<>();
    public ModelPackage modelPackage;

    public void fillWithCursor(Cursor cursorModelPackages){
        try {
            id = Tools.getDataFromDDBB(cursorModelPackages, "id");
            title = Tools.getDataFromDDBB(cursorModelPackages, "title");
            package_id = Tools.getDataFromDDBB(cursorModelPackages, "package_id");
            package_guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "package_guid"));
            item_identifier = Tools.getDataFromDDBB(cursorModelPackages, "item_identifier");
            downloaded = Tools.getDataFromDDBB(cursorModelPackages, "downloaded");
            // A non-numeric progress value throws here, and the catch then leaves the fields that
            // follow unset.
            download_progress =  Integer.parseInt(Tools.getDataFromDDBB(cursorModelPackages, "download_progress"));
            downloading = Tools.getDataFromDDBB(cursorModelPackages, "downloading");
            needs_update = Tools.getDataFromDDBB(cursorModelPackages, "needs_update");
            created_at = Tools.getDataFromDDBB(cursorModelPackages, "created_at");
            modified_at = Tools.getDataFromDDBB(cursorModelPackages, "modified_at");
            deleted_at = Tools.getDataFromDDBB(cursorModelPackages, "deleted_at");
            synced_at = Tools.getDataFromDDBB(cursorModelPackages, "synced_at");
            expires_at = Tools.getDataFromDDBB(cursorModelPackages, "expires_at");
            guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "guid"));
            // For example, a downloaded value of "2" selects DownloadState.values()[2]; an
            // out-of-range ordinal throws and is logged.
            downloadState = Downloadable.DownloadState.values()[Integer.valueOf(downloaded)];
        }
        catch (Exception e){
            l.e("ModelItem.fillWithCursor: " + e.toString());
        }
    }

    public void setDownloadState(Downloadable.DownloadState downloadState){
        this.downloadState = downloadState;
        SQLiteManager.getInstance().updateRecord("i2c_items", "guid", guid, "downloaded", String.valueOf(downloadState.ordinal()));

        switch (downloadState){
            case DOWNLOADING:
                // Each file's setDownloadState also writes that file's own row. DOWNLOADED and
                // ON_CLOUD are not pushed down to the files.
                for (ModelFile modelFile : files)
                    modelFile.setDownloadState(Downloadable.DownloadState.DOWNLOADING);
                break;
            case DOWNLOAD_PAUSED:
                for (ModelFile modelFile : files)
                    modelFile.setDownloadState(Downloadable.DownloadState.DOWNLOAD_PAUSED);
                break;
            case DOWNLOADED:
                // Only this state looks upward at the package; the others leave the package
                // untouched.
                notifyToPackagesThatItemIsDownloaded();
                break;
            default:
                break;
        }

    }

    /**
     * isDownloadPackageFinished turns true when another item is not yet DOWNLOADED. For example,
     * with three items where two are DOWNLOADED and this one was just set, nothing is pending and
     * the package is marked downloaded. If one other item is still DOWNLOADING, nothing happens.
     */
    private void notifyToPackagesThatItemIsDownloaded(){
        boolean isDownloadPackageFinished = false;

        for(ModelItem modelItem : modelPackage.items){
            if (modelItem != this && modelItem.downloadState != Downloadable.DownloadState.DOWNLOADED)
                isDownloadPackageFinished = true;
        }

        // Skips the call when the package is already DOWNLOADED, so the package is not set again
        // as each remaining item finishes.
        if (!isDownloadPackageFinished && modelPackage.downloadState != Downloadable.DownloadState.DOWNLOADED){
            modelPackage.setDownloadState(Downloadable.DownloadState.DOWNLOADED);
        }
    }

    private void notifyToPackagesThatFileIsDownloading(){
        modelPackage.setDownloadState(Downloadable.DownloadState.DOWNLOADING);
    }

    private void notifyToPackagesThatFileIsPaused(){

        // Starts true and turns false when any other item of the package is DOWNLOADING.
        boolean isDownloadPackageFinished = true;
        for(ModelItem modelItem : modelPackage.items){
            if (modelItem != this && modelItem.downloadState == Downloadable.DownloadState.DOWNLOADING)
                isDownloadPackageFinished = false;
        }

        // if no other item of the package is downloading, set the package to paused
        if (isDownloadPackageFinished)
            modelPackage.setDownloadState(Downloadable.DownloadState.DOWNLOAD_PAUSED);
    }

    // method called when downloading resource (this case the file failed)
    public void downloadException(String errorMessage, ModelFile modelFile){
        // ON_CLOUD takes the default branch, so the item's files keep their states; the package is
        // then told which file failed.
        setDownloadState(Downloadable.DownloadState.ON_CLOUD);
        modelPackage.downloadException(errorMessage, modelFile);
    }
}
