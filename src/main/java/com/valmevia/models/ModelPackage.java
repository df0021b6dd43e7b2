/*
 * Holds one package row and keeps its download bookkeeping. fillWithCursor copies a cursor row
 * into the fields, adds a school level name and a school year from two auxiliary tables, turns the
 * stored downloaded ordinal into a DownloadState, and builds the reader paths.
 * updatedBytesDownloaded and setDownloadState write progress and state back to i2c_s_packages,
 * matched by guid. When a container was given, both also refresh its adapters. delete aborts
 * downloads, resets the package and every file to ON_CLOUD, and removes the files from disk. The
 * guid fields are kept wrapped by addCuotesAtStartAndEnd, and fillWithCursor concatenates the
 * quoted values straight into its query text.
 */
package com.valmevia.models;

import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityContainer;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.DownloadManagerPackages;
import com.valmevia.download.Downloadable.DownloadState;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;

import java.io.File;
import java.util.ArrayList;

public class ModelPackage {
    public String id;
    public String title;
    public String publisher_id;
    public String publisher_guid;
    public Spanned description;
    public String isbn;
    public String size;
    public String icon;
    public String image;
    public String school_level_id;
    public String school_level_guid;
    public String language_id;
    public String language_guid;
    public String area_id;
    public String area_guid;
    public String package_identifier;
    public String created_at;
    public String modified_at;
    public String deleted_at;
    public String guid;
    public String webpath;
    public String project;
    public String expires_at;
    public String reader_parent = "";
    public String reader_path = "";
    public String schoolLevelName;
    public String school_year_guid;
    public String school_year_id;
    public String downloaded;
    public DownloadState downloadState;
    public String version, version_local;
    public int download_progress, bytesDownloaded = 0, totalSizeOfItsFiles = 0;
    public String downloading;
    public String synced_at, manifest, needs_update;
    public String path_to_xml;
    public String reader_identifier;
    public String reader_included;
    public ArrayList<ModelFile> files;
    public ArrayList<ModelItem> items;
    public String status;
    public String demo_package_id;
    public String demo_package_guid;
    public String promotionalCode;
    public String type;
    /**
     * Optional UI container; it is null when the no-arg constructor is used, and then no adapter
     * refresh, sync notification or download error forwarding happens.
     */
    private ActivityContainer kioskContainer;
    /**
     * Last state passed to setDownloadState. It starts as null, so the first move into DOWNLOADED
     * also counts as a transition.
     */
    private DownloadState prevDownloadState;


    /**
     * Delegates with a null container, so this package only updates the database and never touches
     * the UI.
     */
    public ModelPackage() {
        this(null);
    }

    /**
     * files and items start empty, so the loops in updatedBytesDownloaded, setDownloadState and
     * delete run zero times until a caller fills them.
     */
    public ModelPackage(ActivityContainer kioskContainer) {
        this.kioskContainer = kioskContainer;
        files = new ArrayList<>();
        items = new ArrayList<>();
    }


    /**
     * Reads the row the cursor is already positioned on, so the caller must move it first. The
     * whole body sits in one try, so an exception partway leaves the earlier fields set and the
     * later ones at their old values, and it is only logged.
     */
    public void fillWithCursor(Cursor cursorModelPackages) {
        try {
            this.id = Tools.getDataFromDDBB(cursorModelPackages, "id");
            this.title = Tools.getDataFromDDBB(cursorModelPackages, "title");
            this.publisher_id = Tools.getDataFromDDBB(cursorModelPackages, "publisher_id");
            // Guid columns are stored in their quoted form, so they can be concatenated directly
            // into the SQL below and passed to getExpirationDate.
            this.publisher_guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "publisher_guid"));
            try {
                // The regex matches the literal two-character text backslash-n, or
                // backslash-r-backslash-n, and turns each into a real newline before HTML parsing.
                // Any failure, such as a null column, leaves description null instead of aborting
                // the fill.
                this.description = Html.fromHtml(Tools.getDataFromDDBB(cursorModelPackages, "description").replaceAll("(\\\\r\\\\n|\\\\n)", "\\\n"));
            } catch (Exception e) {
                this.description = null;
                l.e("Error en la descripción " + e.toString());
                e.printStackTrace();
            }
            this.isbn = Tools.getDataFromDDBB(cursorModelPackages, "isbn");
            this.size = Tools.getDataFromDDBB(cursorModelPackages, "size");
            this.icon = Tools.getDataFromDDBB(cursorModelPackages, "icon");
            this.image = Tools.getDataFromDDBB(cursorModelPackages, "image");
            this.school_level_id = Tools.getDataFromDDBB(cursorModelPackages, "school_level_id");
            this.school_level_guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "school_level_guid"));
            this.language_id = Tools.getDataFromDDBB(cursorModelPackages, "language_id");
            this.language_guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "language_guid"));
            this.area_id = Tools.getDataFromDDBB(cursorModelPackages, "area_id");
            this.area_guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "area_guid"));
            this.package_identifier = Tools.getDataFromDDBB(cursorModelPackages, "package_identifier");
            this.created_at = Tools.getDataFromDDBB(cursorModelPackages, "created_at");
            this.modified_at = Tools.getDataFromDDBB(cursorModelPackages, "modified_at");
            this.deleted_at = Tools.getDataFromDDBB(cursorModelPackages, "deleted_at");
            this.guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "guid"));
            this.webpath = Tools.getDataFromDDBB(cursorModelPackages, "webpath");
            this.project = Tools.getDataFromDDBB(cursorModelPackages, "project");
            this.status = Tools.getDataFromDDBB(cursorModelPackages, "status");
            this.demo_package_id = Tools.getDataFromDDBB(cursorModelPackages, "demo_package_id");
            this.demo_package_guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelPackages, "demo_package_guid"));
            this.promotionalCode = Tools.getDataFromDDBB(cursorModelPackages, "promotionalcode");
            this.type = Tools.getDataFromDDBB(cursorModelPackages, "type");
            this.downloaded = Tools.getDataFromDDBB(cursorModelPackages, "downloaded");
            this.version = Tools.getDataFromDDBB(cursorModelPackages, "version");
            this.version_local = Tools.getDataFromDDBB(cursorModelPackages, "version_local");
            try {
                // A null or non-numeric progress value falls back to 0 instead of aborting the
                // rest of the fill.
                this.download_progress = Integer.parseInt(Tools.getDataFromDDBB(cursorModelPackages, "download_progress"));
            } catch (Exception e) {
                this.download_progress = 0;
                l.e("Error en download_progress");
                e.printStackTrace();
            }
            this.downloading = Tools.getDataFromDDBB(cursorModelPackages, "downloading");
            this.needs_update = Tools.getDataFromDDBB(cursorModelPackages, "needs_update");
            this.manifest = Tools.getDataFromDDBB(cursorModelPackages, "manifest");
            this.synced_at = Tools.getDataFromDDBB(cursorModelPackages, "synced_at");
            this.path_to_xml = Tools.getDataFromDDBB(cursorModelPackages, "pathtoxml");

            // Looks up the level name using both quoted guids, so the name matches the package's
            // language; only the first returned row is read.
            String querySchoolLevelName = "select distinct * " +
                    "from i2c_aux_school_levels_x_language " +
                    "where " +
                    "school_level_guid = " + school_level_guid + " " +
                    "and language_guid = " + language_guid;
            l.i("querySchoolLevelName: " + querySchoolLevelName + "el libro está en: " + language_guid);

            Cursor cursorSchoolLevelName = SQLiteManager.getInstance().launchQuery(querySchoolLevelName);
            l.i("querySchoolLevelName count: " + cursorSchoolLevelName.getCount());

            l.i("cursorSchoolLevelName ENCUENTRO ALGÚN DATO " + cursorSchoolLevelName.getCount());

            // With no matching row, schoolLevelName keeps its earlier value, which is null on a
            // fresh object.
            if (cursorSchoolLevelName.getCount() > 0) {
                cursorSchoolLevelName.moveToNext();
                this.schoolLevelName = Tools.getDataFromDDBB(cursorSchoolLevelName, "name");
            }


            // Gets the school year for the package's school level; the year guid is quoted the
            // same way as the other guids.
            Cursor cursorSchoolLevel = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_aux_school_levels WHERE guid = " + school_level_guid);
            l.i("cursorSchoolLevel ENCUENTRO ALGÚN DATO " + cursorSchoolLevel.getCount());
            if (cursorSchoolLevel.getCount() > 0) {
                cursorSchoolLevel.moveToNext();
                this.school_year_guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorSchoolLevel, "school_year_guid"));
                this.school_year_id = Tools.getDataFromDDBB(cursorSchoolLevel, "school_year_id");
            }

            // Both cursors are closed only after both lookups have been read.
            if (cursorSchoolLevelName != null) cursorSchoolLevelName.close();
            if (cursorSchoolLevel != null) cursorSchoolLevel.close();

            // The downloaded column holds a DownloadState ordinal as text, the same value
            // setDownloadState writes; for example "2" gives values()[2]. A non-numeric or
            // out-of-range value throws into the outer catch, which skips expires_at and the
            // reader fields.
            downloadState = DownloadState.values()[Integer.valueOf(downloaded)];


            // Expiration is looked up with the quoted guid.
            this.expires_at = Tools.getExpirationDate(this.guid);


            try {

                reader_identifier = Tools.getDataFromDDBB(cursorModelPackages, "reader_identifier");
                reader_included = Tools.getDataFromDDBB(cursorModelPackages, "reader_included");


                // The local reader version is read before checking whether reader_identifier is
                // defined; any failure is caught by the inner handler, so the package stays loaded
                // without reader paths.
                String readerLocalVersion = Tools.getReaderLocalVersionInFile(reader_identifier);

                l.i("PRUEBA ACTUAL reader_identifier " + reader_identifier + " reader_included " + reader_included);
                if (Tools.isDefined(reader_identifier)) {
                    String query = "SELECT * FROM i2c_reader_files WHERE i2c_reader_files.reader_identifier = '" + reader_identifier + "'";
                    l.i("reader query " + query);
                    // For an identifier R with local version V, reader_path is PATH_SD +
                    // PATH_STORAGE_READERS + R + separator + V, and reader_parent is the same path
                    // without V. Without a reader, both stay as empty strings.
                    this.reader_path = Configuration.PATH_SD + Configuration.PATH_STORAGE_READERS + reader_identifier + File.separator + readerLocalVersion;
                    this.reader_parent = Configuration.PATH_SD + Configuration.PATH_STORAGE_READERS + reader_identifier + File.separator;
                    l.i("Tiene reader externo: " + this.reader_path);
                }
            } catch (Exception e) {
                l.e("Error al tratar el reader identifier " + e.toString());
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("Error: ", "Error filling package");
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the totals from zero over every file, then maps the ratio onto 1..100. For
     * example, 250 of 1000 bytes gives 1 + 99 × 0.25 = 25.75, which is cast to 25; a complete
     * download gives 100. With no files, 0/0 is NaN and the cast yields 0.
     */
    public void updatedBytesDownloaded() {
        this.totalSizeOfItsFiles = 0;
        this.bytesDownloaded = 0;
        int fileCounter = 0;
        for (ModelFile file : files) {
            fileCounter++;
            this.totalSizeOfItsFiles += file.file_size;
            this.bytesDownloaded += file.downloaded_bytes;
        }
        float downloadRate = (float) this.bytesDownloaded / this.totalSizeOfItsFiles;
        this.download_progress = (int) (1.f + 99.f * downloadRate); //para iniciar desde 1%
        // Persists the progress to the package row matched by guid, then refreshes the container
        // if there is one.
        SQLiteManager.getInstance().updateRecord("i2c_s_packages", "guid", this.guid, "download_progress", String.valueOf(this.download_progress));
        if (this.kioskContainer != null) this.kioskContainer.updateFragmentsAdapters();
    }

    /**
     * Runs the side effects for the new state, then stores it in both fields, persists its ordinal
     * to the downloaded column and refreshes the UI. DOWNLOAD_PAUSED cascades the pause to every
     * file.
     */
    public void setDownloadState(DownloadState downloadState) {
        switch (downloadState) {
            case DOWNLOADING:
                l.i("downloading package with version: " + version);
                break;
            case DOWNLOAD_PAUSED:
                for (ModelFile modelFile : this.files) {
                    l.i("pausamos el file");
                    modelFile.setDownloadState(DownloadState.DOWNLOAD_PAUSED);
                }
                break;
            case DOWNLOADED:
                if (this.kioskContainer != null) {
                    // The guard compares with the previous call, so the sync check and the
                    // version_local write run once per move into DOWNLOADED, not on repeated
                    // DOWNLOADED calls.
                    if (prevDownloadState != DownloadState.DOWNLOADED) {
                        l.i("tablet btn notification");
                        // If the book needs syncing, the container shows a sync notification and
                        // the user is marked as not synchronized.
                        if (ActivityContainer.askIfBookNeedSync(this.guid)) {
                            this.kioskContainer.addSyncButtonNotification();
                            UserPreferences.getInstance(ValmeviaApplication.getAppContext()).setIsSynchronized(false);
                        }
                        // Records the server version as the installed local version.
                        SQLiteManager.getInstance().updateRecord("i2c_s_packages", "guid", this.guid, "version_local", version);
                    }
                    // With a container, a DOWNLOADED call refreshes the adapters here and again
                    // after persisting.
                    this.kioskContainer.updateFragmentsAdapters();
                }
                break;
            default:
                break;
        }
        this.prevDownloadState = downloadState;
        this.downloadState = downloadState;
        // Saved as an ordinal, which fillWithCursor reads back by index, so reordering
        // DownloadState constants changes the meaning of rows already stored.
        SQLiteManager.getInstance().updateRecord("i2c_s_packages", "guid", this.guid, "downloaded", String.valueOf(downloadState.ordinal()));
        if (this.kioskContainer != null) this.kioskContainer.updateFragmentsAdapters();
    }

    /**
     * The downloadState check runs before the state is set to paused, so the message reaches the
     * container only when the error interrupts an active download.
     */
    public void downloadException(String msg, ModelFile model) {
        l.e("Download exception " + msg);
        if (this.downloadState == DownloadState.DOWNLOADING && kioskContainer != null)
            this.kioskContainer.downloadException(msg);
        setDownloadState(DownloadState.DOWNLOAD_PAUSED);
    }

    /**
     * Downloads are aborted before any state or file changes. Then the package moves to ON_CLOUD
     * and version_local becomes "0" in both the database and the field. Each file is reset to
     * ON_CLOUD with zero bytes and removed from
     * PATH_ABSOLUTE_FILES_DOWNLOADED/package_identifier/path if it exists. Errors are only logged.
     */
    public void delete() {
        try {
            DownloadManagerPackages.getInstance().abortDownloads(this);
            if(downloadState != DownloadState.ON_CLOUD) this.setDownloadState(DownloadState.ON_CLOUD);

            l.i("vamos a borrar libro");

            SQLiteManager.getInstance().updateRecord("i2c_s_packages", "guid", this.guid, "version_local", "0");
            this.version_local = "0";
            for (ModelFile modelFile : this.files) {
                String path = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + this.package_identifier + File.separator + modelFile.path;

                modelFile.setDownloadState(DownloadState.ON_CLOUD);
                modelFile.downloaded_bytes = 0;
                File file = new File(path);

                if (file != null && file.exists()) {
                    file.delete();

                    // The counters are reset only when at least one file existed on disk;
                    // otherwise they keep their previous values.
                    download_progress = 0;
                    this.bytesDownloaded = 0;
                    this.totalSizeOfItsFiles = 0;
                }
            }
            if (this.kioskContainer != null) {
                l.i("antes update");
                this.kioskContainer.updateFragmentsAdapters();
                l.i("despues update");
            }
        } catch (Exception e) {
            l.e("ModelPackage.delete: " + e.toString());
            e.printStackTrace();
        }
    }
}
