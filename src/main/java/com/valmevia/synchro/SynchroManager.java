/*
 * Runs the app's server synchronization in both directions on AsyncTask background threads and
 * reports progress, completion and errors to a SynchroInterface listener. A sync up posts a JSON
 * body and reports as soon as the server answers. A sync down fetches a gzip JSON response, copies
 * its raw body to a cache file, then streams it into SQLite inside one transaction, applying
 * per-table update and delete rules. While rows are written, icons, covers, avatars, note files
 * and thumbnails are queued on the shared graphics download manager, and afterwards two reader
 * packages are checked for newer versions. Runs share state through static fields reset by
 * launchSyncroRequest and through the singleton's httpResponse and tempFilePath, so the request
 * task must finish before the write task reads them.
 */
package com.valmevia.synchro;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.DownloadManagerGraphicsResources;
import com.valmevia.download.DownloadableGraphicResource;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelTable;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clase utilizada para realizar todo lo referente a los Sync Ups/Downs y sincronizaciones completas
 */
public class SynchroManager {

    /**
     * Single shared instance created by getInstance; because httpResponse and tempFilePath live on
     * it, every sync run in the process uses the same two fields.
     */
    private static SynchroManager instance;
    /**
     * Listener for the current run; each launchSyncroRequest call overwrites it, so a run still in
     * flight reports to whichever listener was set last.
     */
    private static SynchroInterface synchroInterfaceObject;
    /**
     * Outcome shared by both background tasks and read in their onPostExecute; reset to NO_ERROR
     * at launch, and any step that fails overwrites it, so the last failure recorded is the one
     * reported.
     */
    private static SynchroInterface.SynchroErrorType errorWhileSynchro;
    /**
     * Maps a quoted package guid to its package_identifier; filled while i2c_s_packages rows are
     * written and read afterwards by addThumbnailsToDownloadsList. A new map is made per launch,
     * and a guid seen twice keeps only its last identifier.
     */
    private static Map<String, String> thumbParameters;
    /**
     * Raw sync down response set on the request task's background thread and read by
     * WriteResponseOnDDBB; null when the request failed or was never sent.
     */
    HttpResponse httpResponse;
    /**
     * Absolute path of the cache file holding the raw response body; written by
     * createAndWriteTempFile and read by the streamed writeResponseOnDDBB, so the copy has to run
     * first.
     */
    private String tempFilePath;

    /**
     * Constant names are compared with params[0] through toString, so callers pass
     * SynchroType.SYNC_DOWN.toString() or SYNC_UP.toString() as the first parameter.
     */
    public enum SynchroType {
        SYNC_DOWN, SYNC_UP;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." segments and follows
     * links, and accepts the target only when it equals the base or lies below it. Adding the
     * separator stops a sibling with the same prefix from passing: base /s/app accepts
     * /s/app/x.png but rejects /s/appX/x.png, and /s/app/../other/x.png resolves to /s/other/x.png
     * and is rejected too.
     */
    private static boolean isInsideFolder(String basePath, String path) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder, so the caller drops the
            // resource.
            return false;
        }
    }

    /**
     * Queues one file whose server URL is the prefix plus the stored relative path, saved under
     * that same relative path inside the prefixSave folder of external storage. Example: prefix P,
     * folder AV and path a/b.png request P + "a/b.png" and store it at <external>/AV/a/b.png; a
     * path such as ../x.png that would leave AV after resolution is logged and dropped.
     */
    public void addResourceForDownload(String prefixForDownload, String prefixSave,
            String imagePathOnBBDD, boolean forceOverride) {
        String urlForDownload = prefixForDownload + imagePathOnBBDD;
        String completeInternalPath = Environment.getExternalStorageDirectory() + File.separator
                + prefixSave + File.separator + imagePathOnBBDD;
        // Checked before anything is queued, so a relative path coming from the server cannot
        // place a file outside prefixSave.
        if (!isInsideFolder(Environment.getExternalStorageDirectory() + File.separator + prefixSave,
                completeInternalPath)) {
            l.e("resource path outside storage folder: " + imagePathOnBBDD);
            return;
        }
        // The full local path is split back into folder and file name because setDownloadInfo
        // takes them as separate arguments.
        String pathToSaveFileDownloaded = Tools.getStringBeforeLastSlash(completeInternalPath);
        String fileName = Tools.getStringAfterLastSlash(completeInternalPath);
        l.i("fileName resource: " + urlForDownload);
        DownloadableGraphicResource dgr = new DownloadableGraphicResource();
        // The last flag carries forceOverride; the two flags before it have the same fixed values
        // for every resource queued in this class.
        dgr.setDownloadInfo(urlForDownload, pathToSaveFileDownloaded, fileName, false, true,
                forceOverride);
        DownloadManagerGraphicsResources.getInstance().addGraphicResouresList(dgr);
    }

    /**
     * Works like addResourceForDownload except that the URL is prefixForDownload alone: the stored
     * path only decides where the file lands under prefixSave, not what is requested.
     */
    public void addResourceForDownloadNoteFiles(String prefixForDownload, String prefixSave,
            String imagePathOnBBDD, boolean forceOverride) {
        String urlForDownload = prefixForDownload;
        String completeInternalPath = Environment.getExternalStorageDirectory() + File.separator
                + prefixSave + File.separator + imagePathOnBBDD;
        if (!isInsideFolder(Environment.getExternalStorageDirectory() + File.separator + prefixSave,
                completeInternalPath)) {
            l.e("resource path outside storage folder: " + imagePathOnBBDD);
            return;
        }
        String pathToSaveFileDownloaded = Tools.getStringBeforeLastSlash(completeInternalPath);
        String fileName = Tools.getStringAfterLastSlash(completeInternalPath);
        l.i("fileName resource: " + urlForDownload);
        DownloadableGraphicResource dgr = new DownloadableGraphicResource();
        dgr.setDownloadInfo(urlForDownload, pathToSaveFileDownloaded, fileName, false, true,
                forceOverride);
        DownloadManagerGraphicsResources.getInstance().addGraphicResouresList(dgr);
    }

    /**
     * Queues a reader package download to a folder and file name built by the caller, with no
     * containment check and with the override flag always false.
     */
    public void addReaderForDownload(String urlDirectoryForDownload, String pathToSaveFileDownloaded, String fileName) {
        String urlForDownload = urlDirectoryForDownload;
        l.i("url download reader: " + urlForDownload);
        DownloadableGraphicResource dgr = new DownloadableGraphicResource();
        dgr.setDownloadInfo(urlForDownload, pathToSaveFileDownloaded, fileName, false, true,
                false);
        l.i("añado un nuevo reader " + urlDirectoryForDownload);
        DownloadManagerGraphicsResources.getInstance().addGraphicResouresList(dgr);
    }

    /**
     * Runs after all rows are parsed: for each package collected in thumbParameters it queries
     * i2c_aux_packages_thumbnails by package_guid and queues each thumbnail row's path under
     * <identifier>/version_web/sources/, used both for the server URL and for the folder under
     * PATH_STORAGE.
     */
    private void addThumbnailsToDownloadsList() {
        Cursor cursorThumbnails = null;
        try {
            Iterator<Map.Entry<String, String>> iteratorThumbs = thumbParameters.entrySet().iterator();
            while (iteratorThumbs.hasNext()) {
                Map.Entry<String, String> pairs = iteratorThumbs.next();
                String guid = pairs.getKey();
                String pckgIdentifier = pairs.getValue();
                // The guid is concatenated straight into the SQL; it was wrapped in quotes by
                // addCuotesAtStartAndEnd before being stored in thumbParameters, which makes it a
                // string literal in this query.
                cursorThumbnails = SQLiteManager
                        .getInstance()
                        .launchQuery(
                                "SELECT DISTINCT * FROM i2c_aux_packages_thumbnails where package_guid="
                                        + guid);
                while (cursorThumbnails.moveToNext()) {
                    String thumbnailPath = Tools.getDataFromDDBB(cursorThumbnails, "path");
                    // Example: identifier PK and thumbnail path t/1.png give
                    // PK/version_web/sources/t/1.png, appended to URL_FOR_DOWNLOAD_PREFIX for the
                    // request and to <external>/<PATH_STORAGE>/ for the local copy.
                    String commonPath = pckgIdentifier + "/version_web/sources/"
                            + thumbnailPath;
                    String urlForDownload = Configuration.URL_FOR_DOWNLOAD_PREFIX + commonPath;
                    String completedInternalPath = Environment.getExternalStorageDirectory()
                            + File.separator + Configuration.PATH_STORAGE + File.separator
                            + commonPath;
                    String pathToSaveFileDownloaded = Tools
                            .getStringBeforeLastSlash(completedInternalPath);
                    String fileName = Tools.getStringAfterLastSlash(completedInternalPath);
                    // A thumbnail whose resolved path leaves PATH_STORAGE is skipped with
                    // continue; the remaining rows of that package are still processed.
                    if (!isInsideFolder(Environment.getExternalStorageDirectory()
                            + File.separator + Configuration.PATH_STORAGE, completedInternalPath)) {
                        l.e("thumbnail path outside storage folder: " + commonPath);
                        continue;
                    }
                    DownloadableGraphicResource thumbs = new DownloadableGraphicResource();
                    thumbs.setDownloadInfo(urlForDownload, pathToSaveFileDownloaded, fileName,
                            false, true, false);
                    DownloadManagerGraphicsResources.getInstance()
                            .addGraphicResouresList(thumbs);
                }
                // Closed per package because the next query reassigns the variable; the close in
                // finally covers the cursor left open when an exception stops the loop early.
                cursorThumbnails.close();
            }
        } catch (Exception e) {
            // One failure ends the whole pass, so packages after the failing one get no thumbnails
            // queued, and the sync itself is not marked as failed.
            l.e("SychroManager.addThumbnailsToDownloadsList: " + e.toString());
            e.toString();
        } finally {
            if (cursorThumbnails != null)
                cursorThumbnails.close();
        }
    }

    /**
     * Lazily creates the singleton on first call; every later call returns the same object.
     */
    public static SynchroManager getInstance() {
        if (instance == null)
            instance = new SynchroManager();
        return instance;
    }

    /**
     * Lanza la petición de sincronización en un hilo separado
     * 
     * @param synchroInterfaceObject
     *            Objeto al que se notifica el progreso y el resultado
     * @param params
     *            Tipo de sincronización seguido de sus parámetros
     */
    public void launchSyncroRequest(SynchroInterface synchroInterfaceObject, String... params) {
        // All three statics are reset before the task starts so the new run does not see the
        // previous run's listener, error code or package map.
        SynchroManager.synchroInterfaceObject = synchroInterfaceObject;
        errorWhileSynchro = SynchroInterface.SynchroErrorType.NO_ERROR;
        thumbParameters = new HashMap<String, String>();
        // A new task is created per launch because an AsyncTask instance can be executed only
        // once; Android also requires execute to be called from the main thread.
        SynchronizationRequest requestForSend = new SynchronizationRequest();
        // Expected params: type, url, header name and header value for SYNC_DOWN, plus the JSON
        // body as a fifth entry for SYNC_UP; missing entries throw inside doInBackground and are
        // reported as ERROR_SYNCHRONIZING_FIRST_TIME.
        requestForSend.execute(params);
    }

    /**
     * Sends one request on a background thread and then, back on the main thread, either hands a
     * sync down response to WriteResponseOnDDBB or reports the sync up result or the recorded
     * error to the listener.
     */
    private class SynchronizationRequest extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Holds the sync up server answer as text; the sync down path keeps its result in the
         * outer httpResponse field instead.
         */
        String response;

        @Override
        protected String doInBackground(String... params) {
            // Read outside the try so the finally block can return it; when params[0] is null, the
            // equals call below throws inside the try, the error is recorded and null is returned.
            String requestType = params[0];
            try {
                String url;
                String headerKey;
                String headerVal;
                String json;
                // Sincronización de bajada
                if (requestType.equals(SynchroType.SYNC_DOWN.toString())) {
                    url = params[1];
                    headerKey = params[2];
                    headerVal = params[3];
                    l.i("SYNC_DOWN_COMPLETE url " + url);
                    l.i("SYNC_DOWN_COMPLETE headerKey " + headerKey);
                    l.i("SYNC_DOWN_COMPLETE headerVal defined " + Tools.isDefined(headerVal));
                    // The HttpResponse is kept whole; WriteResponseOnDDBB later copies its entity
                    // stream to a file instead of holding the body as a string.
                    httpResponse = completeRequest(url, headerKey, headerVal);
                    l.i("SYNC_DOWN_COMPLETE response " + response);
                } // Fin sincronización bajada
                  // Sincronización subida
                else if (requestType.equals(SynchroType.SYNC_UP.toString())) {
                    url = params[1];
                    headerKey = params[2];
                    headerVal = params[3];
                    json = params[4];
                    l.i("SYNC_UP url " + url);
                    l.i("SYNC_UP headerKey " + headerKey);
                    l.i("SYNC_UP headerVal defined " + Tools.isDefined(headerVal));
                    l.i("SYNC_UP json " + json);
                    // syncUpRequest reads the whole answer into a String through
                    // BasicResponseHandler, so the full reply is held in memory.
                    response = syncUpRequest(url, headerKey, headerVal, json);
                    l.i("REspuesta del servidor a la app " + response);
                }// Fin Sincronización de subida
            } catch (Exception e) {
                // Catches failures outside the request helpers, such as a missing params entry;
                // the helpers catch their own network errors and set their own codes.
                l.e("SynchronizationRequest.doInBackground " + e.toString());
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_FIRST_TIME;
                e.printStackTrace();
            } finally {
                // Returning from finally discards any exception, so onPostExecute always receives
                // the request type and decides the outcome from errorWhileSynchro alone.
                return requestType;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Manage de error in case that has occurs while Synchronising
            String requestType = result;
            l.i("sincro request type: " + requestType);
            // Runs on the main thread. With no error, a sync down continues with the database
            // write and a sync up reports completion; a request type matching neither constant
            // reaches no branch, so the listener gets no callback at all.
            if (errorWhileSynchro.equals(SynchroInterface.SynchroErrorType.NO_ERROR)) {
                if (requestType.equals(SynchroType.SYNC_DOWN.toString())) {
                    // Escribir la respuesta en la BBDD
                    WriteResponseOnDDBB writeResponseOnDDBB = new WriteResponseOnDDBB();
                    // The argument is not read by WriteResponseOnDDBB; its background step works
                    // from the httpResponse field filled by completeRequest.
                    writeResponseOnDDBB.execute(response);
                } else if (requestType.equals(SynchroType.SYNC_UP.toString())) {
                    // Sync up ends here; the server's answer in response is not inspected beyond
                    // the request having succeeded.
                    synchroInterfaceObject.syncUpFinished();
                }
            } else {
                // The listener receives the error type set by whichever step failed last.
                l.e("error while syncro");
                // Nose ha podido realizar la sincronización inicial porque
                // ha ocurrido un error en algún punto del proceso
                synchroInterfaceObject.errorWhileSyncro(errorWhileSynchro);
            }
        }

        /**
         * Runs on the main thread for each publishProgress call and forwards only the first value
         * to the listener.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Actualizar el progreso del proceso
            synchroInterfaceObject.syncPublishProgress(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * GET whose body comes back as a String, with 30 second connect and read timeouts.
         * BasicResponseHandler throws for a status of 300 or higher, so only a success status
         * yields a body; any failure sets ERROR_SYNCHRONIZING_FIRST_TIME and returns null.
         */
        private String initialRequest(String url) {
            HttpParams httpParameters = new BasicHttpParams();

            int timeoutSeconds = 30;
            // Both timeouts are given in milliseconds: 30 * 1000 = 30000.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSeconds * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSeconds * 1000);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Prepare a request object
            HttpGet httpGet = new HttpGet(url);

            // Execute the request
            String responseBody = null;

            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                responseBody = httpclient.execute(httpGet, responseHandler);
                // Progress 5 marks the request stage as done; the table loop of the string writer
                // also starts counting from 5.
                publishProgress(5);

            } catch (ClientProtocolException e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_FIRST_TIME;
                Log.e("Error: ", "Error while SyncInitial: ClientProtocolException "
                        + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_FIRST_TIME;
                Log.e("Error: ", "Error while SyncInitial: IOException " + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_FIRST_TIME;
                Log.e("Error: ", "Error while SyncInitial: Exception " + e.toString());
                e.printStackTrace();
            } finally {
                // Because of the return in finally, the caller gets null on any failure and has to
                // use errorWhileSynchro to tell the cases apart.
                return responseBody;
            }
        }

        /**
         * Sends the sync down GET with the session header and a gzip request, returning the raw
         * HttpResponse. No response handler is used, so a non-success HTTP status is not turned
         * into an error here and its body is passed on as it is. Returns null when the header
         * value is not defined or when any failure occurs.
         */
        private HttpResponse completeRequest(String url, String headerKey, String headerValue) {
            HttpParams httpParameters = new BasicHttpParams();

            int timeoutSeconds = 30;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSeconds * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSeconds * 1000);

            l.i("**********************ENTRO EN SINCRO COMPLETA");
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Prepare a request object
            HttpGet httpGet = new HttpGet(url);

            // Execute the request
            HttpResponse responseBody = null;

            try {
                // The header is attached before the check below, but the request is only executed
                // when headerValue is defined.
                httpGet.addHeader(headerKey, headerValue);
                // Requests a gzip body; DefaultHttpClient does not decompress it, which is why the
                // streamed writer wraps the stored file in GZIPInputStream.
                httpGet.addHeader("Accept-Encoding", "gzip");
                l.i("**********************CABECERA AÑADIDA");
                if (Tools.isDefined(headerValue)) {
                    l.i("********************** ENTRO EN SINCRO COMPLETA DEFINIDO");
                    responseBody = httpclient.execute(httpGet);
                } else {
                    // A missing session value is reported as not logged in, and no network call is
                    // made.
                    errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_NO_LOGGED;
                }
            } catch (ClientProtocolException e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_FIRST_TIME;
                Log.e("Error: ", "Error while SyncComplete: ClientProtocolException "
                        + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_FIRST_TIME;
                Log.e("Error: ", "Error while SyncComplete: IOException " + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_FIRST_TIME;
                Log.e("Error: ", "Error while SyncComplete: Exception " + e.toString());
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
                // turned into an error code instead of ending the task.
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_FIRST_TIME;
                Log.e("Error: ", "Error de memoria " + e.getMessage());
                e.printStackTrace();
            } finally {
                l.i("responseBody: " + responseBody);
                return responseBody;
            }
        }

        /**
         * Opens the same sync down request through HttpURLConnection, gunzips the stream and walks
         * the same JSON layout as the streamed writer, logging every table field but writing
         * nothing to the database. Only a missing header value sets errorWhileSynchro; any other
         * failure is just logged.
         */
        public void completeRequestGzip(String url, String headerKey, String headerValue) {
            l.i("Entro en complete request de pruebas");
            HttpURLConnection myURLConnection = null;
            try {
                if (!Tools.isDefined(headerValue)) {
                    errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_NO_LOGGED;
                    l.e("header value not defined");
                    return;
                }
                URL myURL = new URL(url);
                myURLConnection = (HttpURLConnection) myURL.openConnection();
                myURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                myURLConnection.setRequestProperty(headerKey, headerValue);
                myURLConnection.setRequestMethod("GET");
                // Only the connect timeout is set here; reads use the connection's default.
                myURLConnection.setConnectTimeout(30000);
                
                // Expects a gzip body; a plain body makes GZIPInputStream throw, and the outer
                // catch logs it.
                InputStream is = new GZIPInputStream(myURLConnection.getInputStream());
                Reader reader = new InputStreamReader(is);
                JsonReader jReader = new JsonReader(reader);
                // Lenient mode lets JsonReader accept slightly malformed JSON instead of failing
                // on it.
                jReader.setLenient(true);
                String name = "";
                jReader.beginObject();

                while (jReader.hasNext()) {
                    name = jReader.nextName();
                    if (name.equals("status")) {
                        l.i("# inicio name: " + name);
                        try {
                            // nextString throws when the value is an object or array, and the
                            // catch keeps the key loop going.
                            l.i("status nextString: " + jReader.nextString());
                        } catch (Exception e) {
                            l.i("status no es nombre ");
                        }
                        l.i("# final name: " + name);
                        // The status value has been consumed, so continue moves straight to the
                        // next key.
                        continue;
                    } else if (name.equals("data")) {
                        l.i("## inicio name : " + name);
                    } else {
                        // Any top-level key other than status and data has its value skipped
                        // whole.
                        jReader.skipValue();
                        continue;
                    }
                    try {

                        jReader.beginObject();
                        while (jReader.hasNext()) {
                            
                            name = jReader.nextName();
                            l.i("name inside data: " + name);
                            if (name.equals("download")) {
                                l.i("### inicio name : " + name);
                                jReader.beginObject();
                                l.i("download empiezo");
                                while (jReader.hasNext()) {
                                    String tableName = jReader.nextName();
                                    l.i(" ----- table name:  " + tableName);
                                    ModelTable tableModel = new ModelTable(tableName);
                                    // Only array values are read as rows; the inner loops expect
                                    // each row to be a flat object of scalar values.
                                    if (jReader.peek() == JsonToken.BEGIN_ARRAY) {
                                        jReader.beginArray();
                                        l.i("array empiezo");
                                        while (jReader.hasNext()) {
                                            jReader.beginObject();
                                            while (jReader.hasNext()) {
                                                l.i("data");
                                                String fieldName = jReader.nextName();
                                                String value;
                                                if (jReader.peek() != JsonToken.NULL) {
                                                    value = jReader.nextString();
                                                } else {
                                                    // A JSON null is shown as the text "null", the same
                                                    // form the writer stores.
                                                    value = "null";
                                                    jReader.nextNull();
                                                }

                                                l.i("tableName: " + tableName + " || " + fieldName + " : " + value);
                                            }
                                            jReader.endObject();
                                        }
                                        jReader.endArray();
                                    }
                                }
                                jReader.endObject();
                                l.i("### final name : " + name);
                            }
                            // These are plain ifs: after the download block the name still holds
                            // "download", so they only match when the key itself is start_time or
                            // time_elapsed.
                            if (name.equals("start_time")) {
                                String serverTime = jReader.nextString();
                                l.i("start_time: " + serverTime);
                            }
                            if (name.equals("time_elapsed")) {
                                String timeElapsed = jReader.nextString();
                                l.i("start_time: " + timeElapsed);
                            }
                            
                        }
                        jReader.endObject();
                        l.i("## final name : " + name);
                    } catch (Exception e) {
                        // A failure anywhere inside data is logged and the loop goes on with the
                        // next top-level key.
                        l.i(" c " + e.toString());
                    }
                }
                jReader.endObject();
                jReader.close();
                l.i("********************** SINCRO COMPLETA");
            } catch (Exception e) {
                Log.e("Error: ", "Error while SyncComplete: ClientProtocolException "
                        + e.toString());
                e.printStackTrace();

            } finally {
                if (myURLConnection != null) {
                    myURLConnection.disconnect();
                }
            }
        }

        /**
         * POSTs the JSON body as UTF-8 with the session header and returns the answer as a String.
         * BasicResponseHandler throws for a status of 300 or higher, so a non-success answer, like
         * a network failure, sets ERROR_SYNCHRONIZING_UP and returns null.
         */
        private String syncUpRequest(String url, String headerKey, String headerValue, String json) {
            HttpParams httpParameters = new BasicHttpParams();

            int timeoutSeconds = 30;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSeconds * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSeconds * 1000);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Prepare a request object
            HttpPost httpPost = new HttpPost(url);

            // Execute the request
            String responseBody = null;

            l.i("json update widget " + json);

            try {
                // setHeader replaces any existing Content-type header, while addHeader below adds
                // the session header alongside it.
                httpPost.setHeader("Content-type", "application/json");
                // Unlike completeRequest, the header value is not checked here, so the request is
                // sent even when the value is undefined.
                httpPost.addHeader(headerKey, headerValue);

                StringEntity sEntity = new StringEntity(json, "UTF-8");
                httpPost.setEntity(sEntity);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                responseBody = httpclient.execute(httpPost, responseHandler);

            } catch (ClientProtocolException e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_UP;
                Log.e("Error: ", "Error while SyncUp: ClientProtocolException " + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_UP;
                Log.e("Error: ", "Error while SyncUp: IOException " + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_UP;
                Log.e("Error: ", "Error while SyncUp: Exception " + e.toString());
                e.printStackTrace();
            } finally {
                return responseBody;
            }
        }

    }

    /**
     * Second stage of a sync down: on a background thread it copies the stored response into a
     * temp file and streams that file into the database, then on the main thread it reports
     * success or the recorded error.
     */
    private class WriteResponseOnDDBB extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                l.i("antes de escribir");
                // Must run before writeResponseOnDDBB, which reads the file named by tempFilePath
                // rather than the HTTP stream.
                createAndWriteTempFile(httpResponse);
                writeResponseOnDDBB(httpResponse);
                l.i("después de escribir");
            } catch (Exception e) {
                l.e("error writing on DDBB");
                // Only exceptions escaping both calls reach here; each of them catches its own
                // errors and records or logs them.
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_WRITTING_ON_INNER_DDBB;
            } finally {
                // The result is always null; onPostExecute decides from errorWhileSynchro, not
                // from this value.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Reports 100 through the listener at the end of the write stage.
            publishProgress(100);
                // errorWhileSynchro can hold a code set during the write, such as
                // ERROR_WRITTING_RESPONSE, even though the HTTP request itself succeeded.
                if (errorWhileSynchro.equals(SynchroInterface.SynchroErrorType.NO_ERROR)) {
                    synchroInterfaceObject.syncDownFinished();

                } else {
                    l.e("error while syncro " + errorWhileSynchro);
                    // Nose ha podido realizar la sincronización inicial porque
                    // ha ocurrido un error en algún punto del proceso
                    synchroInterfaceObject.errorWhileSyncro(errorWhileSynchro);
                }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Actualizar el progreso del proceso
            synchroInterfaceObject.syncPublishProgress(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Works out how far the device clock is ahead of the server from data.start_time and
         * data.time_elapsed and stores the result; a missing field or bad value stores 0 instead.
         * Example: device time 1000000 ms, server start 990000 ms and elapsed 2500 give 1000000 -
         * (990000 + 2500) = 7500 ms. Unlike the streamed writer, no extra 1000 ms is subtracted.
         */
        private void setDelayWithServer(JSONObject jsonResult) {
            try {
                JSONObject jsonData = jsonResult.getJSONObject("data");
                String serverDateString = jsonData.getString("start_time");
                // Parsed as a float, then truncated to whole milliseconds by the long cast below,
                // so "2500.9" counts as 2500.
                float timeElapsed = Float.parseFloat(jsonData.getString("time_elapsed"));
                Date serverDate = Tools.convertDateStringToDateObject(serverDateString);
                Date currentDate = new Date();
                // difference is returned in milliseconds
                long dif = currentDate.getTime() - (serverDate.getTime() + (long)timeElapsed);
                l.i("delay with server: " + dif);
                UserPreferences.getInstance().setServerDelay(dif);
            } catch (Exception e) {
                l.e("setDelayWithServer " + e.toString());
                UserPreferences.getInstance().setServerDelay(0L);
            }
        }

        /**
         * Brings the local schema up to what the sync data needs: creates i2c_reader_files when
         * absent, otherwise makes sure it has a downloaded column, and adds reader_identifier and
         * reader_included to i2c_s_packages when missing. Errors are only logged, so a failed
         * change does not stop the sync; it runs inside the caller's transaction.
         */
        private void updateDDBBFieldsAndTables() {
            // comprobamos si la tabla existe y la creamos si es necesario
            try {
                if (!SQLiteManager.getInstance().existTable("i2c_reader_files")) {
                    l.i("no encontraba la reader-files ");
                    // The guid column is NOT NULL UNIQUE, so the table cannot hold two rows with
                    // the same guid.
                    SQLiteManager.getInstance().execCommand(
                            "CREATE TABLE IF NOT EXISTS i2c_reader_files (id INTEGER PRIMARY KEY, s_id INTEGER, reader_identifier VARCHAR (250),\tpath VARCHAR (250),\tdownloaded INTEGER, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\tmodified_at TIMESTAMP NULL,\tdeleted_at TIMESTAMP NULL,\tsynced_at TIMESTAMP NULL,\tguid VARCHAR(38) NOT NULL UNIQUE);");
                    l.i("la ha creado " + SQLiteManager.getInstance().existTable("i2c_reader_files"));
                } else {
                    l.i("Sí existía reader-files");
                    // si existe comprobamos que tenga el campo de downloaded y lo añadimos si no lo está
                    SQLiteManager.getInstance().addFieldInTableIfNotExists("i2c_reader_files", "downloaded", "INTEGER");
                    // Runs on every sync down where the table already exists, writing 0 to
                    // downloaded through the three-argument updateRecord.
                    SQLiteManager.getInstance().updateRecord("i2c_reader_files", "downloaded", "0");
                }
                // añadir campo reader_identifier en i2c_s_packages si no existe
                SQLiteManager.getInstance().addFieldInTableIfNotExists("i2c_s_packages", "reader_identifier", "VARCHAR(250)");
                SQLiteManager.getInstance().addFieldInTableIfNotExists("i2c_s_packages", "reader_included", "INTEGER");
            } catch (Exception e) {
                l.e("updateDDBBFieldsAndTables " + e.toString());
                e.printStackTrace();
            }

        }

        /**
         * Copies the raw response entity into a new cache file in 10240-byte chunks, unchanged, so
         * the gzip body stays compressed on disk. Its path goes into tempFilePath for the parser.
         * Any failure, including a null response, is only logged; the parse that follows then
         * meets an empty or incomplete file and reports ERROR_WRITTING_RESPONSE.
         */
        protected void createAndWriteTempFile(HttpResponse responseBody) {
            try {            
                File tempFile = File.createTempFile("json", ".txt", ValmeviaApplication.getAppContext().getCacheDir());
                tempFilePath = tempFile.getAbsolutePath();
                l.i("tempfile path: " + tempFilePath);
                FileOutputStream fos = new FileOutputStream(tempFile);
                InputStream is = responseBody.getEntity().getContent();
                byte[] buffer = new byte[10240];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
                fos.close();
                is.close();
                l.i("JSON FILE SAVED " + tempFile.length());
            } catch (Exception e) {
                l.e("Exception writting/creating temp file: " + e);
            } 
        }
        /**
         * Streams the stored gzip JSON into SQLite row by row inside one transaction, so the body
         * never has to fit in memory as a string. Expected layout: top-level status and data, with
         * data holding download (table name to an array of flat row objects), start_time and
         * time_elapsed. The transaction is marked successful only when parsing reaches the end; in
         * every case the finally block checks both readers and then ends the transaction.
         */
        protected void writeResponseOnDDBB(HttpResponse responseBody) {
            try {
                // Everything from here through the reader checks in finally happens within this
                // transaction, including the schema changes made next.
                SQLiteManager.getInstance().initTransaction();
                // Comprobamos y cargamos los cambios necesarios en la BBDD
                updateDDBBFieldsAndTables();
                l.i("body size " + responseBody);

                // The file holds the raw gzip bytes written by createAndWriteTempFile, so they are
                // decompressed while reading.
                InputStream is = new GZIPInputStream(new FileInputStream(tempFilePath));
                InputStreamReader reader = new InputStreamReader(is);
                JsonReader jReader = new JsonReader(reader);
                jReader.setLenient(true);
                String name = "";
                String status = "";
                String serverTime = "";
                jReader.beginObject();
                while (jReader.hasNext()) {
                    name = jReader.nextName();
                    if (name.equals("status")) {
                        l.i("--> inicio name: " + name);
                        try {
                            // nextSring lanza exception en caso de que en vez de
                            // String sea otro Tipo de dato
                            status = jReader.nextString();
                            l.i("status: " + status);
                            // Returning here skips setTransactionSuccessful, so the finally block
                            // ends the transaction without marking it successful;
                            // errorWhileSynchro is not changed, so the listener still receives
                            // syncDownFinished.
                            if (status.equals("must-update")) {
                                Tools.showToast(ValmeviaApplication.getAppContext(),
                                        R.string.version_deprecated);
                                return;
                            }
                        } catch (Exception e) {
                            l.e("status exception: " + e);
                        }
                        l.i("--> final name: " + name);
                    }
                    // Cuando se comprueba que la respuesta ha sido exitosa, se recogen los datos
                    if (status.equals("success")) {
                        // status keeps its value across keys, so rows are only written when status
                        // success was read before data; with status first, every later key comes
                        // through this branch.
                        if (name.equals("data")) {
                            l.i("----> inicio name : " + name);
                            try {
                            // Any failure inside data is logged and rethrown, so the outer catch
                            // records it and the transaction is not marked successful.
                            jReader.beginObject();
                            while (jReader.hasNext()) {
                                name = jReader.nextName();
                                l.i("name inside data: " + name);
                                if (name.equals("download")) {
                                    l.i("------> inicio name : " + name);
                                    // Each key inside download is a table name, and rows are
                                    // applied in the order they arrive.
                                    jReader.beginObject();
                                    l.i("download empiezo");
                                    while (jReader.hasNext()) {
                                        String tableName = jReader.nextName();
                                        l.i(" ----- table name:  " + tableName);
                                        // One ContentValues per table that is not cleared between
                                        // rows, so each row starts with the fields of the rows
                                        // before it and overwrites only the fields it carries.
                                        ContentValues values = new ContentValues();
                                        // Only array values are read; each array element is one
                                        // row.
                                        if (jReader.peek() == JsonToken.BEGIN_ARRAY) {
                                            jReader.beginArray();
                                            l.i("array empiezo");
                                            while (jReader.hasNext()) {
                                                jReader.beginObject();
                                                l.i("empiezo a recorrer datos de las tablas");
                                                while (jReader.hasNext()) {
                                                    // Guardamos el nombre del campo
                                                    String fieldName = jReader.nextName();

                                                    // Guardamos el valor del campo
                                                    String value;
                                                    // A JSON null becomes the text "null" so every field
                                                    // can be stored as a String in ContentValues.
                                                    if (jReader.peek() != JsonToken.NULL) {
                                                        value = jReader.nextString();
                                                    } else {
                                                        // Si el valor es null, lo transformamos a un string
                                                        // para poder guardarlo en el ContentValues
                                                        value = "null";
                                                        jReader.nextNull();
                                                    }
                                                    l.i("tableName: " + tableName + " || " + fieldName + " : " + value);
                                                    // Comprobamos si el campo es null o vacío y si es de tipo fecha.
                                                    // En caso de que se cumpla se realiza la conversión necesaria
                                                    if (Tools.isATimeField(fieldName) && Tools.isDefined(value)) {
                                                        value = Tools.convertDateFromServerToDevice(value);
                                                    }
                                                    // Guardamos el campo en el ContentValues
                                                    values.put(fieldName, value);
                                                }

                                                // Si son los datos del profesor, solo se MODIFICAN (no se pueden borrar
                                                // ni añadir)
                                                if (tableName.equals("i2c_s_users")) {
                                                    // i2c_s_users rows go through the two-argument
                                                    // updateRecord with no guid match and never reach
                                                    // the delete branch.
                                                    l.i("guardo datos de user");
                                                    SQLiteManager.getInstance().updateRecord(tableName, values);
                                                    this.addResourceToDownloadList(tableName, values);
                                                } else {
                                                // Per-row try: a failing row, for example one
                                                // without the fieldKeyToChangeRecords key, so that
                                                // toString throws, is logged and skipped while the
                                                // rest of the table goes on.
                                                try {
                                                    // Comprobamos si el registro se MODIFICA o se BORRA
                                                    String guidToFind = Tools.addCuotesAtStartAndEnd(values
                                                            .getAsString(Configuration.fieldKeyToChangeRecords)
                                                            .toString());
                                                    l.i("guidToFind: " + guidToFind);
                                                    // The stored value is a String; the row counts as
                                                    // deleted when Tools.isDefined accepts it.
                                                    String deletedAt = (String) values.get("deleted_at");
                                                    if (tableName.equals("i2c_reader_files")) {
                                                        l.i("la tabla reader files con deletedAt " + deletedAt);
                                                    }
                                                    String guidOfPackage;
                                                    // i2c_files rows are always updated, even with
                                                    // deleted_at set. For other tables, a set deleted_at
                                                    // deletes the local row only for i2c_reader_files
                                                    // and i2c_s_groups; rows of any other table that
                                                    // carry deleted_at are neither deleted nor updated.
                                                    if (!tableName.equals("i2c_files") && Tools.isDefined(deletedAt)) {
                                                        l.i("esta entrando aquiiiii");
                                                        // Solo se borran los registros de reader files y de grupos
                                                        if (tableName.equals("i2c_reader_files")) {
                                                            l.i("Borro el registro de reader file");
                                                            SQLiteManager
                                                                    .getInstance()
                                                                    .deleteRecord(
                                                                            tableName,
                                                                            Configuration.fieldKeyToChangeRecords,
                                                                            guidToFind);
                                                        }
                                                        if (tableName.equals("i2c_s_groups")) {
                                                            SQLiteManager
                                                                    .getInstance()
                                                                    .deleteRecord(
                                                                            tableName,
                                                                            Configuration.fieldKeyToChangeRecords,
                                                                            guidToFind);
                                                        }
                                                        // For widgets and exercise results the package guid
                                                        // is resolved, switching to the one from
                                                        // Tools.getPackageByAreaGuid when
                                                        // Tools.getPackageState returns false, and it is
                                                        // only logged; nothing is written for it.
                                                        if (tableName.equals("i2c_r_widgets")
                                                                || tableName
                                                                        .equals("i2c_r_exercise_results")) {
                                                            l.i("hay tabla widget o exercises");
                                                            guidOfPackage = Tools.addCuotesAtStartAndEnd(values
                                                                                    .getAsString(
                                                                                            Configuration.fieldKeyToChangeSyncedAtPackage)
                                                                                    .toString());
                                                            l.i("guidOfPackage: "
                                                                    + guidOfPackage);
                                                            if (Tools
                                                                    .getPackageState(guidOfPackage)) {
                                                            } else {
                                                                l.i("estamos usando el guid de estudiante, vamos a coger el de profe");
                                                                guidOfPackage = Tools
                                                                        .getPackageByAreaGuid(guidOfPackage);
                                                                l.i("guidOfPackage de profe: "
                                                                        + guidOfPackage);
                                                            }
                                                            l.i("guidOfPackage: " + guidOfPackage);
                                                            l.i("encuentro una de estas tablas asi que actualizo el synced at del package");

                                                        }
                                                    } else {
                                                        if (tableName.equals("i2c_reader_files")) {
                                                            l.i("Actualizo el registro de reader file "
                                                                            + values);
                                                        }
                                                        // For i2c_aux_items the package guid is read and
                                                        // logged only when Tools.getPackageState returns
                                                        // true; no package record is written.
                                                        if (tableName.equals("i2c_aux_items")) {
                                                            guidOfPackage = Tools.addCuotesAtStartAndEnd(values
                                                                            .getAsString(
                                                                                    Configuration.fieldKeyToChangeSyncedAtPackage)
                                                                            .toString());
                                                            if (Tools
                                                                    .getPackageState(guidOfPackage)) {
                                                                l.i("guidOfPackage: "
                                                                        + guidOfPackage);
                                                                l.i("encuentro una de estas tablas asi que actualizo el synced at del package: "
                                                                        + guidOfPackage);
                                                            }
                                                        }
                                                        if (tableName.equals("i2c_r_widgets")
                                                                || tableName
                                                                        .equals("i2c_r_exercise_results")) {
                                                            l.i("hay tabla widget o exercises");
                                                            guidOfPackage = Tools.addCuotesAtStartAndEnd(values
                                                                    .getAsString(
                                                                            Configuration.fieldKeyToChangeSyncedAtPackage)
                                                                    .toString());
                                                            l.i("guidOfPackage: "
                                                                    + guidOfPackage);
                                                            if (Tools
                                                                    .getPackageState(guidOfPackage)) {
                                                            } else {
                                                                l.i("estamos usando el guid de estudiante, vamos a coger el de profe");
                                                                guidOfPackage = Tools.addCuotesAtStartAndEnd(Tools
                                                                                .getPackageByAreaGuid(guidOfPackage));
                                                                l.i("guidOfPackage de profe: "
                                                                        + guidOfPackage);
                                                            }
                                                            l.i("guidOfPackage: "
                                                                    + guidOfPackage);
                                                            l.i("encuentro una de estas tablas asi que actualizo el synced at del package: "
                                                                    + guidOfPackage);
                                                        }
                                                        // Rows without deleted_at, and all i2c_files rows,
                                                        // are written by guid match; their downloads are
                                                        // queued right after, so files are only queued for
                                                        // rows that reach this point.
                                                        SQLiteManager
                                                                .getInstance()
                                                                .updateRecord(
                                                                        tableName,
                                                                        Configuration.fieldKeyToChangeRecords,
                                                                        guidToFind, values);
                                                        this.addResourceToDownloadList(tableName,
                                                                values);
                                                    }
                                                } catch (Exception e) {
                                                    l.e("SynchroManager.writeResponseOnDDBB "
                                                            + e.toString());
                                                }
                                                }
                                                
                                                // Closes the row object after the per-row try, so a
                                                // failed row still leaves the reader positioned at
                                                // the next row.
                                                jReader.endObject();
                                            }
                                            jReader.endArray();
                                        }
                                    }
                                    jReader.endObject();
                                    l.i("------> final name : " + name);
                                }
                                else if (name.equals("start_time")) {
                                    serverTime = jReader.nextString();
                                    l.i("start_time: " + serverTime);
                                }

                                else if (name.equals("time_elapsed")) {
                                    // start_time must come before time_elapsed inside data, since
                                    // serverTime is only used once time_elapsed is reached.
                                    float timeElapsed = Float.parseFloat(jReader.nextString());
                                    l.i("time_elapsed: " + timeElapsed);
                                    try {
                                        // Example: device 1000000 ms, start 990000 ms and elapsed
                                        // 2500 give 1000000 - (990000 + 2500 + 1000) = 6500 ms
                                        // stored as the server delay; any parse or conversion
                                        // failure stores 0.
                                        Date serverDate = Tools
                                                .convertDateStringToDateObject(serverTime);
                                        // difference is returned in milliseconds
                                        long dif = new Date().getTime()
                                                - (serverDate.getTime() + (long) timeElapsed + 1000L);
                                        l.i("server delay: " + dif);

                                        UserPreferences.getInstance().setServerDelay(dif);
                                    } catch (Exception e) {
                                        l.e("setDelayWithServer " + e.toString());
                                        UserPreferences.getInstance().setServerDelay(0L);
                                    }
                                } else {
                                    // Any other key inside data has its value skipped whole.
                                    jReader.skipValue();
                                }
                            }
                            jReader.endObject();
                            } catch (Exception e) {
                                l.e("Streaming JSON exception: " + e);
                                // the outer catch reports the error and nothing is committed
                                throw e;
                            }
                        } else if (!name.equals("status")) {
                            // Once status is success, top-level keys other than data and status
                            // are skipped.
                            jReader.skipValue();
                        }

                    } else {
                        l.e("ERROR WHILE SYNCRO");
                        // Reached for each top-level key read while status is not success,
                        // including the status key itself when its value is something else.
                        errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_RESPONSE_FIRST_SYNCHRONIZING_NOT_SUCCESS;
                    }
                }
                jReader.endObject();
                jReader.close();
                // thumbnails of the packages just written
                addThumbnailsToDownloadsList();

                // Only reached when the whole document was parsed; any exception jumps to the
                // catch, so the writes are not marked successful.
                SQLiteManager.getInstance().setTransactionSuccessful();
                
            } catch (Exception e) {
                // Overwrites any earlier code, so a parse failure is reported as
                // ERROR_WRITTING_RESPONSE.
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_WRITTING_RESPONSE;
                Log.e("aError: ", "Error writting response." + e.toString());
                e.printStackTrace();
            } finally {

                // The reader checks sit in finally, so they run on success, failure and the
                // must-update return alike, and before the transaction ends, so their
                // version_local writes fall within it.
                updateReader("R0_VALMEVIA");
                updateReader("R1_VALMEVIA");
                SQLiteManager.getInstance().endTransaction();
            }
        }

        /**
         * Checks one reader package, only when i2c_s_packages has at least one row. If the local
         * folder for the current local version exists, version_local is set to the server version;
         * if an update is also reported and the versions differ, a download URL is fetched and the
         * new version is queued into the reader's folder. Any failure is logged and queues
         * nothing.
         */
        public void updateReader(String readerIdentifier) {
            int count = 0;
            try {
                Cursor cursor = SQLiteManager
                        .getInstance()
                        .launchQuery(
                                "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages");
                // A failed query leaves count at 0, which skips the whole check.
                count = cursor.getCount();
                l.i("package count: " + count);
            } catch (Exception e) {
                
            }
            try {
                if (count > 0) {
                    boolean needsToUpdate = Tools
                            .compareReaderLocalWithServerVersion(readerIdentifier);
                    l.i("updateReader needsToUpdate: " + needsToUpdate);
                    String localVersion;
                    String lastVersion;
                    String readerGuid;
                    localVersion = Tools.getReaderLocalVersion(readerIdentifier);
                    l.i("updateReader localVersion: " + localVersion);
                    lastVersion = Tools.getReaderVersion(readerIdentifier);
                    l.i("updateReader lastVersion: " + lastVersion);

                    readerGuid = Tools.getReaderGuid(readerIdentifier);
                    // The folder path is built from localVersion before the "null" replacement
                    // below, so a missing local version looks for a folder named null.
                    String pathOutput = Configuration.PATH_SD + Configuration.PATH_STORAGE_READERS
                            + readerIdentifier + File.separator;
                    String absolutePathOutput = pathOutput + localVersion;
                    // From here on a missing local version counts as "0" for the comparison and
                    // for the URL request.
                    if (localVersion.equals("null")) {
                        localVersion = "0";
                    }
                    File file = new File(absolutePathOutput);
                    l.i("local reader exists: " + file.exists());
                    // Runs whenever the folder exists, whether or not a download is queued
                    // afterwards.
                    if (file.exists()) {
                        SQLiteManager.getInstance().updateRecord("i2c_s_readers", "guid",
                                Tools.addCuotesAtStartAndEnd(readerGuid),
                                "version_local", lastVersion);
                    }
                    // si existe y hay otra versión, lo actualizamos
                    if (file.exists() && needsToUpdate && !localVersion.equals(lastVersion)) {
                        // Example: local "3", server "5" and an update reported ask getReaderUrl
                        // for 3 to 5 and queue the result as file 5 in
                        // <PATH_SD><PATH_STORAGE_READERS>R0_VALMEVIA/. With no local folder,
                        // nothing is queued.
                        String urlForDownload = getReaderUrl(readerIdentifier, localVersion, lastVersion);
                        l.i("url for download reader: " + urlForDownload);

                        l.i("updateReader descargamos  reader");
                        // Both inner branches queue the same download; only the log differs.
                        // Non-numeric versions make parseInt throw, so the outer catch skips the
                        // download and the second version_local update.
                        if (file.length() > 0) {
                            // Versión del servidor es mayor a la local
                            if (Integer.parseInt(lastVersion) > Integer.parseInt(localVersion)) {
                                addReaderForDownload(urlForDownload, Configuration.PATH_SD
                                        + Configuration.PATH_STORAGE_READERS
                                        + readerIdentifier + File.separator, lastVersion);
                            } else {
                                // Versión del servidor inferior a la versión local
                                l.i("la version del server es menor a la local, bajamos reader desd e 0");
                                addReaderForDownload(urlForDownload, Configuration.PATH_SD
                                        + Configuration.PATH_STORAGE_READERS
                                        + readerIdentifier + File.separator, lastVersion);
                            }
                        } else {
                            l.i("file name: " + file.getName());
                            // A leftover entry named null is deleted before the download is
                            // queued.
                            if (file.getName().equals("null")) {
                                file.delete();
                            }
                            addReaderForDownload(urlForDownload, Configuration.PATH_SD
                                    + Configuration.PATH_STORAGE_READERS
                                    + readerIdentifier + File.separator, lastVersion);

                        }
                        // version_local is recorded when the download is queued, not when it
                        // finishes.
                        SQLiteManager.getInstance().updateRecord("i2c_s_readers", "guid",
                                Tools.addCuotesAtStartAndEnd(readerGuid),
                                "version_local", lastVersion);
                    } else {
                        l.i("updateReader NO descargamos reader");
                    }
                }
            } catch (Exception e) {
                l.e("Exception updating reader: " + e);
            }

        }

        /**
         * Asks the server for a reader download URL with a GET to CurrentUser.api plus
         * api/url_reader_files/<id>/<local>/<version>, sending the session header. Returns
         * data.url when status is success, an empty string for any other status, and null on any
         * failure; this client has no timeouts set.
         */
        public String getReaderUrl(String readerIdentifier, String versionLocal, String version) {
            try {
                // File.separator serves as the URL separator; on Android it is "/".
                String url = CurrentUser.api + "api/url_reader_files" + File.separator + readerIdentifier
                        + File.separator + versionLocal + File.separator + version;
                l.i("url get reader: " + url);
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                request.setHeader("Accept", "application/json");
                request.setHeader("X-i2c-session", CurrentUser.session_id);
                HttpResponse response = client.execute(request);
                String json = EntityUtils.toString(response.getEntity());
                l.i("json for get package: " + json);
                JSONObject jsonObj = new JSONObject(json);
                String value = "";
                if (jsonObj.get("status").equals("success")) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    value = data.getString("url");
                } else if (jsonObj.get("status").equals("success")) {
                    value = jsonObj.getString("data");
                }
                l.i("value: " + value);
                return value;
            } catch (Exception e) {
                l.e("Error getPackageUrl: " + e);
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Whole-string variant of the writer: parses the body as one JSONObject, stores the server
         * delay and applies data.download table by table inside one transaction. Unlike the
         * streamed version, rows with deleted_at set are deleted for every table except i2c_files,
         * and a row missing the guid key aborts the whole write with ERROR_WRITTING_RESPONSE.
         */
        protected void writeResponseOnDDBB(String responseBody) {
            try {
                SQLiteManager.getInstance().initTransaction();
                // Comprobamos y cargamos los cambios necesarios en la BBDD
                updateDDBBFieldsAndTables();
                // A null body throws here and ends as ERROR_WRITTING_RESPONSE, with the
                // transaction not marked successful.
                l.i("body size " + responseBody.length());

                l.i("_responseBody " + responseBody);

                JSONObject jsonResponse = new JSONObject(responseBody);
                if (jsonResponse.getString("status").equals("success")) {

                    // Runs only for a success status; the delay is computed without the extra 1000
                    // ms used by the streamed writer.
                    setDelayWithServer(jsonResponse);

                    JSONObject jsonDownload = null;

                    try {
                        // A failure writing the copy or a missing data.download is reported as
                        // ERROR_SYNCDOWN_EMPTY, and no tables are written.
                        Tools.LoadFile(Environment.getExternalStorageDirectory() + "/DCIM",
                                "json-generated.txt", responseBody);
                        jsonDownload = jsonResponse.getJSONObject("data")
                                .getJSONObject("download");

                    } catch (Exception e) {
                        errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_SYNCDOWN_EMPTY;
                        l.e("writeResponseOnDDBB: Syncdown empty A: " + e.toString());
                    }
                    if (jsonDownload != null) {
                        // Para cada una de las tablas
                        Iterator<String> tablesIterator = jsonDownload.keys();
                        int counter = 0;
                        while (tablesIterator.hasNext()) {
                            // Progress rises from 5 per table using integer division: with 4
                            // tables it reports 5, 30, 55 and 80, each before that table's rows
                            // are written.
                            publishProgress((counter * 100 / jsonDownload.length()) + 5);
                            counter++;

                            String tableName = tablesIterator.next();
                            // Se recogen los datos de la tabla actual
                            JSONArray jsonArray = jsonDownload.getJSONArray(tableName);
                            // A partir del JSONArray, se obtiene un array con los registros a
                            // modificar/añadir en la tabla actual
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                // Se almacenan todos los fields de la tabla con sus
                                // valores
                                Iterator<String> fieldsIterator = jsonObj.keys();
                                ContentValues values = new ContentValues();
                                while (fieldsIterator.hasNext()) {
                                    String fieldName = fieldsIterator.next();
                                    String fieldValue = Tools.parseNullStringInsteadOfNullValue(jsonObj.getString(fieldName));
                                    // Comprobamos si el campo es null y si es de tipo fecha.
                                    // En caso de que se cumpla se realiza la conversión necesaria
                                    if (Tools.isATimeField(fieldName) && Tools.isDefined(fieldValue)) {
                                        fieldValue = Tools.convertDateFromServerToDevice(fieldValue);
                                    }
                                    // Guardamos el campo en el ContentValues
                                    values.put(fieldName, fieldValue);
                                }

                                // Si son los datos del profesor, solo se MODIFICAN (no se pueden borrar
                                // ni añadir)
                                if (tableName.equals("i2c_s_users")) {
                                    SQLiteManager.getInstance().updateRecord(tableName, values);
                                    this.addResourceToDownloadList(tableName, values);
                                    // continue skips the guid lookup, so user rows need no
                                    // fieldKeyToChangeRecords value.
                                    continue;
                                }
                                // Comprobamos si el registro se MODIFICA o se BORRA
                                String guidToFind = Tools.addCuotesAtStartAndEnd(values.get(Configuration.fieldKeyToChangeRecords)
                                        .toString());
                                // The guid was read just above, outside this try: a row without
                                // that key throws to the outer catch and ends the whole write,
                                // while a failing update or delete only skips its own row.
                                try {
                                    String deletedAt = (String) values.get("deleted_at");
                                    if (tableName.equals("i2c_reader_files")) {
                                        l.i("la tabla reader files con deletedAt " + deletedAt);
                                    }
                                    // i2c_files rows and rows without deleted_at are updated by
                                    // guid and get their files queued; every other row is deleted
                                    // by guid.
                                    if (tableName.equals("i2c_files") || !Tools.isDefined(deletedAt)) {
                                        if (tableName.equals("i2c_reader_files")) {
                                            l.i("Acrualizo el registro de reader file "
                                                            + values);
                                        }
                                        // Actualizamos el registro
                                        SQLiteManager.getInstance().updateRecord(tableName,
                                                Configuration.fieldKeyToChangeRecords, guidToFind,
                                                values);
                                        this.addResourceToDownloadList(tableName, values);
                                    } else {
                                        if (tableName.equals("i2c_reader_files")) {
                                            l.i("Borro el registro de reader file");
                                        }
                                        // Borramos el registro
                                        SQLiteManager.getInstance().deleteRecord(tableName,
                                                Configuration.fieldKeyToChangeRecords, guidToFind);
                                    }
                                } catch (Exception e) {
                                    l.e("SynchroManager.writeResponseOnDDBB " + e.toString());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_RESPONSE_FIRST_SYNCHRONIZING_NOT_SUCCESS;
                }
                // Also reached when status was not success or download was missing, so those runs
                // still mark the transaction successful while errorWhileSynchro carries the error.
                SQLiteManager.getInstance().setTransactionSuccessful();
            } catch (Exception e) {
                errorWhileSynchro = SynchroInterface.SynchroErrorType.ERROR_WRITTING_RESPONSE;
                Log.e("aError: ", "Error writting response." + e.toString());
                e.printStackTrace();
            } finally {
                SQLiteManager.getInstance().endTransaction();
            }
        }

        /**
         * Queues the files a written row points to, by table: package icon and cover, group and
         * member avatars, the user's avatar and widget note files; reader rows only log a version
         * comparison. Any exception, such as a missing column making getAsString return null, is
         * logged and drops the rest of that row's resources without touching the database write.
         */
        private void addResourceToDownloadList(String table, ContentValues values) {
            try {
                if (table.equals("i2c_s_packages")) {
                	// The quoted guid becomes the thumbParameters key, ready for the SQL in
                	// addThumbnailsToDownloadsList; the entry is added even when the icon and
                	// cover are rejected.
                	String guid = Tools.addCuotesAtStartAndEnd(values.getAsString("guid"));
                    String webPath = values.getAsString("webpath");
                    String iconPath = values.getAsString("icon");
                    String filePath = values.getAsString("image");
                    String pckgIdentifier = values.getAsString("package_identifier");
                    // A package with a defined reader_identifier is treated as secondary, and its
                    // files are taken from version_web/ instead of version_web/sources/.
                    boolean isSecondaryBook = false;
                    try {
                        String reader_identifier = values.getAsString("reader_identifier");
                        if (Tools.isDefined(reader_identifier)) {
                            isSecondaryBook = true;
                        }
                        l.i("webpath " + webPath + " isSecondaryBook " + isSecondaryBook);
                    } catch (Exception e) {
                        l.e("Error al buscar el reader en la sincro");
                        e.printStackTrace();
                    }

                    String downloadSufix = "";

                    if (isSecondaryBook) {
                        downloadSufix = "/version_web/";
                    } else {
                        downloadSufix = "/version_web/sources/";
                        // Descargamos el icono de la carpeta sources
                    }
                    l.i("es secundaría " + isSecondaryBook + " downloadSufix " + downloadSufix);
                    // Creamos el path de descarga del icono
                    String commonPath = pckgIdentifier + downloadSufix + iconPath;
                    // Example: identifier PK and icon img/i.png on a non-secondary package give
                    // PK/version_web/sources/img/i.png, appended to URL_FOR_DOWNLOAD_PREFIX and
                    // saved under <external>/<PATH_STORAGE>/.
                    String urlForDownload = Configuration.URL_FOR_DOWNLOAD_PREFIX
                            + commonPath;
                    String completedInternalPath = Environment.getExternalStorageDirectory()
                            + File.separator + Configuration.PATH_STORAGE + File.separator
                            + commonPath;
                    String pathToSaveFileDownloaded = Tools
                            .getStringBeforeLastSlash(completedInternalPath);
                    String fileName = Tools.getStringAfterLastSlash(completedInternalPath);
                    // Icon and cover are checked separately, so a rejected icon path does not stop
                    // the cover from being queued.
                    if (isInsideFolder(Environment.getExternalStorageDirectory()
                            + File.separator + Configuration.PATH_STORAGE, completedInternalPath)) {
                        DownloadableGraphicResource icon = new DownloadableGraphicResource();
                        icon.setDownloadInfo(urlForDownload, pathToSaveFileDownloaded, fileName,
                                false, true, false);
                        DownloadManagerGraphicsResources.getInstance()
                                .addGraphicResouresList(icon);
                    } else {
                        l.e("icon path outside storage folder: " + commonPath);
                    }

                    // Creamos el path de descarga de la imagen
                    commonPath = pckgIdentifier + downloadSufix + filePath;
                    String coverUrl = Configuration.URL_FOR_DOWNLOAD_PREFIX
                            + commonPath;
                    completedInternalPath = Environment.getExternalStorageDirectory()
                            + File.separator + Configuration.PATH_STORAGE + File.separator
                            + commonPath;
                    pathToSaveFileDownloaded = Tools
                            .getStringBeforeLastSlash(completedInternalPath);
                    fileName = Tools.getStringAfterLastSlash(completedInternalPath);
                    l.i("cover fileName: " + fileName);
                    if (isInsideFolder(Environment.getExternalStorageDirectory()
                            + File.separator + Configuration.PATH_STORAGE, completedInternalPath)) {
                        DownloadableGraphicResource cover = new DownloadableGraphicResource();
                        cover.setDownloadInfo(coverUrl, pathToSaveFileDownloaded, fileName, false, true, false);
                        DownloadManagerGraphicsResources.getInstance().addGraphicResouresList(cover);
                    }
                    // Añadimos el guid y el identificador al Map de thumbnails
                    thumbParameters.put(guid, pckgIdentifier);
                } // Group
                else if (table.equals("i2c_s_groups")) {
                    String avatarImage = values.getAsString("avatar");
                    // An empty avatar name queues nothing; a missing column gives null and the
                    // equals call throws, which the catch logs.
                    if (!avatarImage.equals("")) {
                        // Group and owner avatars share PATH_STORAGE_AVATARS and are queued with
                        // forceOverride true.
                        addResourceForDownload(CurrentUser.api + "avatars/",
                                Configuration.PATH_STORAGE_AVATARS, avatarImage, true);
                    }
                    String ownerAvatarImage = values.getAsString("owner_avatar");
                    if (!ownerAvatarImage.equals("")) {
                        addResourceForDownload(CurrentUser.api + "avatars/",
                                Configuration.PATH_STORAGE_AVATARS, ownerAvatarImage, true);
                    }
                } // Users x group
                else if (table.equals("i2c_aux_users_x_group")) {
                    String avatarImage = values.getAsString("user_avatar");
                    if (!avatarImage.equals("")) {
                        addResourceForDownload(CurrentUser.api + "avatars/",
                                Configuration.PATH_STORAGE_AVATARS, avatarImage, true);
                    }
                } // users
                else if (table.equals("i2c_s_users")) {
                    // The user's own avatar goes to PATH_STORAGE_USER rather than the avatars
                    // folder.
                    String avatarImage = values.getAsString("avatar");

                    if (!avatarImage.equals("")) {
                        addResourceForDownload(CurrentUser.api + "avatars/",
                                Configuration.PATH_STORAGE_USER, avatarImage, true);
                    }
                } else if (table.equals("i2c_r_widgets")) {
                    String noteFile = values.getAsString("file");
                    l.i("noteFile: " + noteFile);
                    if (Tools.isDefined(noteFile)) {
                        l.i("descargamos noteFiles");
                        // The note file is requested by widget guid with the session id as a query
                        // parameter; the file value only sets the local name under
                        // PATH_STORAGE_NOTEFILES.
                        addResourceForDownloadNoteFiles(CurrentUser.api + "api/widget_uploads/"
                                + values.get("guid").toString() + "?session_id=" + CurrentUser.session_id,
                                Configuration.PATH_STORAGE_NOTEFILES, noteFile, true);
                    }
                }
                else if (table.equals("i2c_s_readers")) {
                    l.i("Hay tabla reader_files");
                    String readerIdentifier = values.getAsString("reader_identifier");
                    l.i("su reader id es: " + readerIdentifier);
                    // A missing version makes toString throw, which the catch logs.
                    String lastVersion = values.get("version").toString();
                    l.i("la ultima version es: " + lastVersion);
                    String localVersion = Tools.getReaderLocalVersionInFile(readerIdentifier);
                    l.i("su version local es: " + localVersion);
                    l.i("---------------------------------------readerID: " + readerIdentifier);
                    if(Tools.isDefined(readerIdentifier)){
                        // Only logs whether the local reader version differs; nothing is queued
                        // here, since reader downloads are queued by updateReader.
                        if (!localVersion.equals(lastVersion)) {
                            l.i("La version local de reader es inferior, hay que bajarla " + readerIdentifier);
                         } else {
                             l.i("Tenemos la ultima version del reader");
                         }
                    }
                }
            } catch (Exception e) {
                Log.e("Error: ", "Error saving images of table " + table + ". Error: "
                        + e.toString());
                e.printStackTrace();
            }
        }

    }

}
