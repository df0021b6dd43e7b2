/*
 * Answers the reader WebView's API calls locally. shouldInterceptRequest matches each URL against
 * known substrings; for exercise results, widgets, statistics, groups, group members and avatars
 * it builds a JSON or image WebResourceResponse from the SQLite database, and a few URLs instead
 * start native activities or the image picker. The single-URL callback carries no method or body,
 * so the JavascriptPostIntercept callbacks store them in fields just before the matching request,
 * and shouldInterceptRequest clears them afterwards. Query parameters are pulled from the URL as
 * SQL-quoted literals and concatenated into queries run through SQLiteManager, and the cursor rows
 * become models serialized by TraceHandler or Gson. When no handler produces a response the
 * request goes to the base WebViewClient, and page start and finish show and hide the activity's
 * loading dialog.
 */
package com.valmevia.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityReader;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelActivityStatsResponse;
import com.valmevia.models.ModelGroupForBook;
import com.valmevia.models.ModelNativeWidgets;
import com.valmevia.models.ModelQualificationsStatsResponse;
import com.valmevia.models.ModelQualificationsStatsUser;
import com.valmevia.models.ModelStatsExercise;
import com.valmevia.models.ModelTraceExerciseResultForReader;
import com.valmevia.models.ModelUserGroup;
import com.valmevia.models.ModelWidget;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.server.ServerManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.traces.TraceHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import widgets.AudioPlayer;
import widgets.MediaPlayer;
import widgets.Mindmap;

/**
 * Implements the intercept interface so the JavaScript bridge can hand over each pending request's
 * method and body. One instance serves one ActivityReader and keeps that request data in instance
 * fields shared between the bridge callbacks and shouldInterceptRequest.
 */
public class MyWebViewClient extends WebViewClient implements  JavascriptPostIntercept.JavascriptPostInterceptInterface
{
    /**
     * Method of the latest request reported by either intercept callback; it starts as GET and,
     * unlike method, is not reset after a request is handled.
     */
    private String mLastRequestMethod = "GET";
    /**
     * Performs the write operations (completed and updated exercises, widget create, update and
     * delete) and returns the JSON text sent back to the page.
     */
    private TraceHandler traceHandler;
    /**
     * HTTP method of the request announced by the last intercept callback, or null when none is
     * pending; the widget fallback branch of the routing runs only when it is defined, and it is
     * cleared after every intercepted request.
     */
    private String method;
    /**
     * Raw request body paired with method; it is read by the openWidget branch and by the exercise
     * and widget write handlers, and it is cleared together with method.
     */
    private String body;
    /**
     * Owning reader activity, used for UI-thread work, the loading dialog, back navigation, the
     * image picker and opening note files.
     */
    private ActivityReader activityReader;


    public static boolean allowGet = true;

    public MyWebViewClient(ActivityReader activityReader)
    {
        traceHandler = new TraceHandler(activityReader);
        this.activityReader = activityReader;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The dialog text is changed inside a runOnUiThread task, while showLoading is called
        // directly; any exception is only logged, so a dialog problem does not interrupt the page
        // load.
        try{
                activityReader.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activityReader.loadingDialog.setMessage("Abriendo libro...");
                }
            });

            activityReader.showLoading();
            super.onPageStarted(view, url, favicon);

        }catch (Exception e){
            l.e("Error onPageStarted " + e.toString());
            e.printStackTrace();
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        try{

            super.onPageFinished(view, url);
            // clearCache(true) also deletes the WebView's disk cache files, so each finished page
            // leaves nothing cached for the next load; this happens before the loading dialog is
            // hidden.
            view.clearCache(true);
            activityReader.hideLoading();
            l.i("onPageFinished");
        }catch (Exception e){
            l.e("Error onPageFinished " + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * The first six checks are independent ifs that cause side effects (back press, file chooser,
     * native activities) or set response, and the URL then still goes through the
     * method=get/put/delete chain, whose later assignment wins. Example:
     * .../api/widgets?method=get&package_identifier=P1 skips the early checks and reaches
     * getResponseToGetForWidget. If every branch leaves the response null, the base class is asked
     * instead.
     */
    @TargetApi(11)
    @Override
    public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {

        Log.i("urls", "method " + method +" url " + url + " body " + body );
        WebResourceResponse response = null;
        try{

            // Back navigation is triggered but routing continues, so the exit URL itself is still
            // answered by the base class unless another pattern also matches.
            if(url.contains("api/exit")){
                activityReader.customOnBackPressed();
            }

            // Only on a device whose release string is exactly 4.4.2 does loading the listed font
            // or bookmark icon trigger the page's manual file chooser; releases such as 4.4.1 or
            // 4.4.4 skip it.
            if(url.contains("Typodermic-SteelfishLt-Regular") || url.contains("ico-bookmark")){
                l.i("aqui llamo a la funcion js para el filechooser");
                if(Build.VERSION.RELEASE.equals("4.4.2")){
                    // WebView calls shouldInterceptRequest off the UI thread, while loadUrl has to
                    // run on the UI thread, so the JavaScript call is posted there.
                    activityReader.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            l.i("llamo a la funcion del reader");
                            view.loadUrl("javascript:androidManualFileChooser()");
                        }
                    });

                }
            }

            // Opens the system picker for any openable image; request code 1 identifies the result
            // when it returns to ActivityReader. No response is set, so the URL itself goes to the
            // base class.
            if(url.contains("openFileChooser")){
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                activityReader.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);


            }

            // The native widget list is built in memory without a database query; a later matching
            // branch can still replace this response.
            if(url.contains("getNativeWidgets")){
                l.i("-----GET NATIVE WIDGETS " + url);
                response = getNativeWidgets();

            }

            if(url.contains("createWidget?type=mindmap")){
                // Uri.getQueryParameter returns the decoded value, unlike the helper methods
                // below, which return SQL-quoted literals. FLAG_ACTIVITY_NEW_TASK is needed
                // because the activity is started from the application context and not from an
                // activity.
                Uri uri = Uri.parse(url);
                String itemId = uri.getQueryParameter("item_identifier");
                Intent intent = new Intent(ValmeviaApplication.getAppContext(), Mindmap.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("itemId", itemId);
                ValmeviaApplication.getAppContext().startActivity(intent);
            }

            if(url.contains("openWidget")) {

                    // The body captured by the intercept callback must be JSON with a type field.
                    // A null or non-JSON body throws, and the catch below logs it and hides the
                    // loading dialog. Types other than mindmap, video and audio start nothing, and
                    // the chosen activity receives the whole body as its json extra.
                    JSONObject jObject = new JSONObject(body);
                    String type = jObject.getString("type");
                    l.i("URL for open widgets: " + url + " type: " + type);
                    if(type.equals("mindmap")){
                        Intent intent = new Intent(ValmeviaApplication.getAppContext(), Mindmap.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("json", body);
                        ValmeviaApplication.getAppContext().startActivity(intent);
                    } else if(type.equals("video")){
                        Intent intent = new Intent(ValmeviaApplication.getAppContext(), MediaPlayer.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("json", body);
                        ValmeviaApplication.getAppContext().startActivity(intent);
                    } else if(type.equals("audio")){
                        Intent intent = new Intent(ValmeviaApplication.getAppContext(), AudioPlayer.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("json", body);
                        ValmeviaApplication.getAppContext().startActivity(intent);
                    }

            }


            // The query marker decides the operation. Order inside each group matters:
            // widget_uploads is tested before widget because it also contains that word, and
            // exercise_results comes before widget, so a URL holding both words is treated as an
            // exercise.
            if(url.contains("method=get")){
                if(url.contains("widget_uploads")){
                    l.i("-----WIDGETUPLOADS");
                    openNoteFile(url);
                    // Returning null directly lets the WebView load the URL itself, as the base
                    // class would, but it skips the reset of method and body further down.
                    return null;
                }else if(url.contains("exercise_results")){
                    l.i("-----GET EXERCISE RESULTS " + url);
                    response = getResponseToEnterTheExcercise(url);
                }else if(url.contains("widget")){
                    l.i("-----GET WIDGETS " + url);
                    response = getResponseToGetForWidget(url);
                }else if(url.contains("user_stats")){
                    l.i("-----GET USER STATS " + url);
                    response = getUserStats(url);
                }else if(url.contains("group_stats")){
                    l.i("-----GET GROUP STATS " + url);
                    response = getGroupStats(url);
                }else if(url.contains("users_group")){
                    l.i("-----GET USERS GROUP " + url);
                    // Each value is either an SQL-quoted literal or an empty string when the
                    // parameter is absent; getUserGroupQuery picks its query from which of the
                    // three are defined.
                    String packageIdentifier = getPackageIdentifier(url);
                    String itemIdentifier = getItemIdentifier(url);
                    String userId = getUserId(url);

                    Tools.isDefined(packageIdentifier);
                    Tools.isDefined(itemIdentifier);
                    Tools.isDefined(userId);

                    response = getUsersGroup(userId, itemIdentifier, packageIdentifier);
                }

            }else if(url.contains("method=put")){
                // PUT is signalled here through the URL marker, not through the captured method,
                // and the exercise and widget updates read the body captured for this request.
                if(url.contains("exercise_results")){
                    l.i("/////PUT EXERCISE " + url);
                    response = getResposeAfterUpdateExercise(url);
                }else if(url.contains("widget")){
                    l.i("/////PUT WIDGET method " + method + " url " + url);
                    response = getResponseToPutForWidget(url);
                }

            }else if(url.contains("method=delete")){
                if (url.contains("widget")){
                    l.i("/////DELETE WIDGET " + url);
                    response = getResponseToDeleteForWidget(url);
                }
            }else if (url.contains("api/groups/")){
                l.i("/////GROUPS " + url);
                response = getResponseGroupInfo(url);
            }else if (url.contains("customAvatarWeb")){
                l.i("/////CUSTOM_AVATAR_WEB " + url);
                response = getResposeCustomAvatarWeb(url);
            }else if(url.contains("exercise_results")){
                l.i("/////EXERCISE COMPLETED " + url);
                response = getResposeAfterCompletedExercise(url);
            }else if (url.contains("widget") && !url.contains("oc_widgets") && Tools.isDefined(method)){
                if (method.equalsIgnoreCase("put")){
                    l.i("/////PUT WIDGET method " + method + " url " + url);
                    response = getResponseToPutForWidget(url);
                }else if (method.equalsIgnoreCase("delete")){
                    l.i("/////DELETE WIDGET " + url);
                    response = getResponseToDeleteForWidget(url);
                }else if(url.contains("widget_uploads")){
                    //es la foto
                    l.i("///ACTUALIZO UN WIDGET " + url );
                    response = getResponseToPutForWidget(url);
                }else{
                    l.i("/////POST WIDGET method " + method + " url " + url);
                    response = getResponseAfterMakeWidget(url);
                }
            }

        }catch (Exception e){
            l.e("MyWebViewClient.shouldIntercepRequest " + e.toString());
            e.printStackTrace();
            // The loading dialog is hidden on failure, so a request that threw does not leave the
            // spinner on screen.
            activityReader.hideLoading();
        }

        //El método y el body valen solo para esta petición
        method = null;
        body = null;
        //Si no tenemos respuesta propia, la sirve el servidor local
        if(response == null){
            // The base WebViewClient implementation returns null, which lets the WebView perform
            // the load itself.
            response = super.shouldInterceptRequest (view, url);
        }



        return response;
    }

    /*
    PETICIÓN GET EXCERCISE
     */
    private WebResourceResponse getResponseToEnterTheExcercise(String url){

        // Answers exercise-result GETs. A path that does not return early (no matching package,
        // zero rows or an exception) ends in the empty exercise_results JSON built after the
        // finally block. Identifiers from the URL are already quoted SQL literals, so they are
        // concatenated into the queries without further quoting.
        WebResourceResponse wr = null;
        Cursor cExcer = null;
        l.i("--- getResponseToEnterTheExcercise" + url );
        try{
            String item_identifier = getItemIdentifier(url);
            l.i("---item_identifier: " + item_identifier);
            String package_identifier = getPackageIdentifier(url);
            int package_id = Tools.getPackageIdWithPackageIdentifier(package_identifier);
            l.i("---package_id: " + package_id);
            String package_guid = Tools.getPackageGUIDWithPackageIdentifier(package_identifier);
            l.i("---package_guid: " + package_guid);
            String urlModule = Tools.deleteSimpleCuotes(getModule(url));
            l.i("urlModule " + urlModule);
            // Only a non-negative package id lets the queries run; otherwise the empty response is
            // returned.
            if(package_id >= 0){

                if(!url.contains("attempt=all")){

                    // The cover view is recognised by the literal substring
                    // limit=10&module=libro-digital, so those two parameters must be adjacent and
                    // in that order for the ten-result query to be used.
                    boolean isForCover = url.contains("limit=10&module=libro-digital");

                    String query;
                    if (Tools.isDefined(item_identifier)){
                        l.i("item_id definido");
                        // With an item identifier, every stored result for that item and package
                        // is selected, whatever the user.
                        query = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results " +
                                "WHERE i2c_r_exercise_results.item_identifier = " + item_identifier +
                                " AND i2c_r_exercise_results.package_guid = " + package_guid;
                    }else{
                    //Sin item_identifier se piden los ejercicios del libro digital del usuario actual
                        l.i("item_id NO definido");
                        // Joins each libro-digital item to its child units through parent_guid,
                        // then to the results whose unit_item_identifier matches, filtered by the
                        // signed-in user and the package.
                        query = "SELECT er.* FROM i2c_aux_items im " +
                                "INNER JOIN i2c_aux_items iu ON iu.parent_guid = im.guid " +
                                "INNER JOIN i2c_r_exercise_results er ON er.unit_item_identifier = iu.item_identifier " +
                                "WHERE " +
                                "im.module = 'libro-digital'" +
                                " AND er.user_guid = " + Tools.addCuotesAtStartAndEnd(CurrentUser.guid) +
                                " AND er.package_guid = "+ package_guid;
                        //SI hay que devolver los ultimos 10 ejercicios se hace asi, sino devoovemos todos
                        if(isForCover){
                            // GROUP BY guid keeps one row per result guid before the ten newest by
                            // date_created are taken.
                            query = query +  " GROUP BY er.guid ORDER BY er.date_created DESC limit 10";
                        }

                    }

                    l.i("query for get exercises: " + query);

                    cExcer = SQLiteManager.getInstance().launchQuery(query);
                    int numOfExercises = cExcer.getCount();

                    l.i("numOfExercises: " +numOfExercises);

                    if(numOfExercises > 0){

                        String jsonTraces = null;

                        //Si no es para el libro, devolvemos solo el último ejercicio
                        if(isForCover==false){
                            // Outside the cover view only the cursor's last row is returned.
                            // Neither query on this path has an ORDER BY, so which row comes last
                            // follows the order SQLite returns.
                            cExcer.moveToPosition(cExcer.getCount()-1);
                            ModelTraceExerciseResultForReader modelTrace = new ModelTraceExerciseResultForReader();

                            modelTrace.fillWithCursor(cExcer);
                            modelTrace.setPackageIdentifier(package_identifier);

                            jsonTraces = TraceHandler.getJsonResponseToEnterExercise(modelTrace);
                        }else{
                            l.i("exercise results para escritorio libro");
                            ArrayList<ModelTraceExerciseResultForReader> modelTraces = new ArrayList<>();
                            String itemModule = "";
                            // Each row of the cover query becomes a model tagged with the package
                            // identifier from the URL, and the whole list is serialized into one
                            // response.
                            while(cExcer.moveToNext()){

                                String unitIdentifier = Tools.getDataFromDDBB(cExcer, "unit_item_identifier");
                                if(Tools.isDefined(unitIdentifier)){
                                   itemModule = urlModule;
                                   l.i("itemModule: "+itemModule);
                                }

                                if(!Tools.isDefined(itemModule)|| itemModule.equals(urlModule))
                                {

                                    ModelTraceExerciseResultForReader modelTrace = new ModelTraceExerciseResultForReader();

                                    modelTrace.fillWithCursor(cExcer);
                                    modelTrace.setPackageIdentifier(package_identifier);
                                    modelTraces.add(modelTrace);
                                }
                            }
                            jsonTraces = TraceHandler.getJsonResponseToAllEnterExercise(modelTraces);
                        }

                        l.i("GET EXERCISES RESULTS RESPONSE " + jsonTraces);
                        ByteArrayInputStream stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));
                        wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);

                        return wr;
                    }

                    }else{

                    // attempt=all returns every attempt of one item for one user, newest first.
                    String userId = getUserId(url);
                    String userGuid = getUserGuid(url);
                    userGuid = Tools.deleteQuotes(userGuid);
                    // A missing user_guid, or the values 0 or 1, falls back to the signed-in user;
                    // for example user_guid=0 in the URL selects CurrentUser.guid.
                    if(!Tools.isDefined(userGuid) || userGuid.equals("0") || userGuid.equals("1")){
                        l.i("no estaba definido el userGuid "+ userGuid);
                        userGuid = CurrentUser.guid;

                    }
                    l.i("userGuid " + userGuid);
                    boolean isStudent = ModelsLibrary.getInstance().getPackageSelected().type.equals(Configuration.keyStudent);
                    l.i("isStudent? " + isStudent);
                    String query = null;

                    String package_identifier_mod = package_identifier;
                    String package_guid_mod = package_guid;
                    String package_id_mod = String.valueOf(Tools.getPackageIdWithPackageIdentifier(package_identifier_mod));

                    // A package whose type is not the student key reads from its student edition
                    // instead: for identifier P1 the id and guid of STU-VERSION-P1 are looked up,
                    // so results stored under that edition are returned.
                    if(!isStudent)
                    {
                        package_identifier_mod =Tools.addCuotesAtStartAndEnd("STU-VERSION-" + Tools.deleteQuotes(package_identifier));
                        package_id_mod = String.valueOf(Tools.getPackageIdWithPackageIdentifier(package_identifier_mod));
                        package_guid_mod = Tools.addCuotesAtStartAndEnd(Tools.getPackageGuidWithPackageIdentifier(package_identifier_mod));
                    }else{
                        l.i("es student");
                    }

                        query = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results " +
                                "WHERE i2c_r_exercise_results.item_identifier = " + item_identifier +
                                " AND i2c_r_exercise_results.package_guid = " + package_guid_mod + " AND i2c_r_exercise_results.user_guid = " +
                                Tools.addCuotesAtStartAndEnd(userGuid) + " order by date_created desc";


                    l.i("query for get exercise: " + query);

                    cExcer = SQLiteManager.getInstance().launchQuery(query);
                    int numOfExercises = cExcer.getCount();
                    l.i("numOfExercises: " +numOfExercises);
                    if(numOfExercises > 0){

                        // The array is sized from getCount and filled by cursor position, so row n
                        // of the result lands at index n.
                        ModelTraceExerciseResultForReader[] modelTraces = new ModelTraceExerciseResultForReader[numOfExercises];

                        while(cExcer.moveToNext()){
                            ModelTraceExerciseResultForReader modelTrace = new ModelTraceExerciseResultForReader();

                            modelTrace.fillWithCursor(cExcer);

                            Tools.getDataFromDDBB(cExcer, "package_guid");

                            // Each model's package_guid field is overwritten with the numeric
                            // package id as text, and user_id and package_identifier come from the
                            // URL rather than from the row.
                            modelTrace.package_guid = package_id_mod;
                            modelTrace.user_id = Tools.deleteQuotes(userId);
                            modelTrace.package_identifier = Tools.deleteQuotes(package_identifier_mod);

                            modelTraces[cExcer.getPosition()]=modelTrace;

                        }



                        String jsonTraces = TraceHandler.getJsonResponseToAllEnterExercise(modelTraces);

                        l.i("RESPUESTA PARA VER EJERCICIO: " + jsonTraces);

                        ByteArrayInputStream stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));
                        wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);

                        return wr;
                    }

                }

            }

        }catch (Exception e){
            l.e("getResponseToEnterTheExcercise " + e.toString());
            e.printStackTrace();
        }finally {
            // Closes whichever cursor was opened, including when a response was already returned
            // from inside the try.
            if(cExcer != null)
                cExcer.close();
        }

            ByteArrayInputStream stream = null;
        try {
            // A success status with an empty exercise_results array, so the page receives an empty
            // list for every unanswered case.
            String jsonTraces = "{\"status\":\"success\",\"data\":{\"exercise_results\":[]}}";
             stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));
        }catch (Exception e){
            l.e("josontraces getResponseToEnterTheExcercise: " + e.toString());
            e.printStackTrace();
        }



        if(stream != null){
            wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);
        }else{
            l.e("getResponseToEnterTheExcercise envio null");
        }

        return wr;
    }
    /*
    PETICIÓN GET WIDGET
     */
    synchronized private WebResourceResponse getResponseToGetForWidget(String url){

        // Synchronized on this client, so two widget GETs on the same instance never build
        // responses at once. A widget id after the widget path returns that single widget;
        // otherwise the list for the package and item is returned. Any path that does not return
        // (a deleted or missing widget, no rows or an exception) ends in an empty widgets array.
        WebResourceResponse wr = null;
        Cursor cExcer = null;
        Cursor cExam = null;
        l.i("---getResponseToGetForWidget: "+url);

        try {

            String widgetId = Tools.getStringAfterLastSlashAfterWidget(url);
            l.i("widget id "+ widgetId);
            //Si tenemos un ID, hacemos el get del widget
            if(Tools.isDefined(widgetId)){
                // sqlEscapeString wraps the id in single quotes and doubles any quote inside it,
                // so 12'3 becomes '12''3'.
                String query = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets WHERE i2c_r_widgets.id = " + DatabaseUtils.sqlEscapeString(widgetId);
                cExam = SQLiteManager.getInstance().launchQuery(query);
                int numOfExam = cExam.getCount();
                if(numOfExam > 0){
                    cExam.moveToFirst();
                    ModelWidget modelWidget = new ModelWidget();
                    modelWidget.fillWithCursor(cExam, false);
                    // A widget flagged as deleted is answered with the empty list, not with its
                    // data.
                    if(!modelWidget.isDeleted()){
                        String jsonTraces = TraceHandler.getJsonResponseToSingleWidget(modelWidget, true);
                        ByteArrayInputStream stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));
                        wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);

                        return wr;
                    }else{
                        l.e("no encontramos single widget porque está borrado");
                    }

                }else{
                    l.e("no encontramos single widget");
                }

            }else{

                // The list also includes the package's other edition: a student package adds the
                // package whose identifier drops the STU-VERSION- prefix, and any other package
                // adds the one with the prefix, each only when its guid is found.
                boolean isStudent = ModelsLibrary.getInstance().getPackageSelected().type.equals(Configuration.keyStudent);

                String item_identifier = getItemIdentifier(url);
                String package_identifier = getPackageIdentifier(url);
                l.i("package_id en url: " + package_identifier)  ;
                int package_id = Tools.getPackageIdWithPackageIdentifier(package_identifier);
                String package_guid = Tools.getPackageGUIDWithPackageIdentifier(package_identifier);


                String group_guid = getGroupGuid(url);
                l.i("isStudent ? " + isStudent);
                String package_teacher_guid = "";
                String teacherGUID = "";
                String studentGUID = "";


                if(isStudent){

                    //Si es alumno, buscamos también el paquete sin el prefijo STU-VERSION- para traer sus widgets
                    teacherGUID = Tools.getPackageGUIDWithPackageIdentifier(package_identifier.replace("STU-VERSION-" ,""));
                    studentGUID = package_guid;

                    l.i("es maestro, teacherGUID " + teacherGUID);

                    if(Tools.isDefined(teacherGUID)){
                        l.i("es maestro definido, teacherGUID " + teacherGUID);
                        package_teacher_guid = " OR i2c_r_widgets.package_guid = " + teacherGUID;
                    }

                }else{

                    String auxPackageIdentifier = Tools.addCuotesAtStartAndEnd("STU-VERSION-" + Tools.deleteQuotes(package_identifier));
                    studentGUID = Tools.getPackageGUIDWithPackageIdentifier(auxPackageIdentifier);
                    teacherGUID = package_guid;
                    l.i("es alumno, studentGUID " + studentGUID);

                    if(Tools.isDefined(studentGUID)){
                        l.i("es alumno, y está definido studentGUID " + studentGUID);
                        package_teacher_guid = " OR i2c_r_widgets.package_guid = " + studentGUID;
                    }

                }

                l.i("es maestro, y está definido package_teacher_guid " + package_teacher_guid);


                // At least one of the item or package identifiers must be present and the package
                // id must be non-negative; otherwise the empty list is returned.
                if((Tools.isDefined(item_identifier) || Tools.isDefined(package_identifier)) && package_id >= 0){

                    String queryAddedForType = Tools.AddToQueryForWidgetType(url);
                    l.i("widget type for query: " + queryAddedForType);

                    String queryAddedForItemIdentifier = "";
                    if(Tools.isDefined(item_identifier)){
                        queryAddedForItemIdentifier = " AND i2c_r_widgets.item_identifier = " + item_identifier;
                    }

                    // Example: package guid G1 with other edition G2, no item and no type filter
                    // gives WHERE (package_guid = G1 OR package_guid = G2);
                    // Tools.AddToQueryForWidgetType supplies the type clause taken from the URL.
                    String query = "SELECT i2c_r_widgets.* FROM i2c_r_widgets WHERE (i2c_r_widgets.package_guid = " + package_guid + package_teacher_guid + ") " + queryAddedForType +  queryAddedForItemIdentifier;
                    l.i("**********query " +query);

                    cExcer = SQLiteManager.getInstance().launchQuery(query);
                    int numOfWidget = cExcer.getCount();
                    l.i("numOfWidget: " +numOfWidget);

                     if(numOfWidget > 0){


                        ArrayList<ModelWidget> modelWidgets = new ArrayList<>();

                        while(cExcer.moveToNext()){

                            ModelWidget modelTrace = new ModelWidget();
                            modelTrace.fillWithCursor(cExcer, false);
                            l.i("modelTrace isDeleted: " + modelTrace.isDeleted());
                            if(!modelTrace.isDeleted()){
                                String userGuid =Tools.getDataFromDDBB(cExcer, "user_guid");

                                l.i("user_guid from widget: " + userGuid);
                                // The widget's package guid is quoted before being compared with
                                // teacherGUID and studentGUID; a match tags the widget as teacher
                                // or alumno, and a widget matching neither is still returned
                                // untagged.
                                String guidToCompare  = Tools.addCuotesAtStartAndEnd(modelTrace.getPackageGuid());
                                l.i("guidToCompare " + guidToCompare + " teacherGUID " + teacherGUID + " studentGUID " + studentGUID);
                                if (guidToCompare.equals(teacherGUID)){
                                    modelTrace.setPackageType("teacher");
                                    l.i("-----es teacher");
                                }else if (guidToCompare.equals(studentGUID)){
                                    modelTrace.setPackageType("alumno");
                                    l.i("-----------es alumno");
                                }else{
                                    l.i("no afecta nada guidToCompare " + guidToCompare + " teacherGUID " + teacherGUID + " studentGUID " + studentGUID);
                                }

                                // When the current role is teacher, a student-edition widget
                                // written by another user is kept only if that user belongs to the
                                // group given by group_guid in the URL; every other non-deleted
                                // widget is kept directly.
                                if(!userGuid.equals(CurrentUser.guid) && guidToCompare.equals(studentGUID) && ModelsLibrary.getInstance().getRoleType().equals(Configuration.RoleType.TEACHER)){
                                    l.i("este widget no es del usuario actual");
                                    //Mirar si el usuario está dentro del grupo seleccionado
                                    String subQuery =  "Select * from i2c_aux_users_x_group where user_guid = " + Tools.addCuotesAtStartAndEnd(userGuid) + " AND group_guid = " + group_guid ;
                                    Cursor cursor = SQLiteManager.getInstance().launchQuery(subQuery);
                                    numOfWidget = cursor.getCount();
                                    //Si el usuario está dentro del grupo, guardo este widget
                                    if(cursor.moveToNext()){
                                        modelWidgets.add(modelTrace);
                                    }
                                    cursor.close();

                                    l.i("numOfWidgetsssss: " +numOfWidget);
                                }else{
                                    //añadimos el widget
                                    modelWidgets.add(modelTrace);
                                }

                            }
                        }

                        //Comprobamos los widgets de comentario
                        checkForComments(modelWidgets);

                        // Replies were nested by checkForComments just before this, so the JSON
                        // lists only top-level widgets, each carrying its replies in comments.
                        String jsonTraces = TraceHandler.getJsonResponseToEnterWidget(modelWidgets);
                        l.i("GET WIDGET RESPONSE " + jsonTraces);
                        ByteArrayInputStream stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));
                        wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);

                        return wr;
                    }

                }

            }

        }catch (Exception e){
            l.e("getResponseToGetForWidget " + e.toString());
            e.printStackTrace();
        }finally {
            // Both cursors are closed here, which also covers the early returns of a found widget
            // or list.
            if(cExcer != null)
                cExcer.close();

            if(cExam != null)
                cExam.close();
        }


            String jsonTraces ;
            ByteArrayInputStream stream = null;

        try {

             // Success with an empty widgets array, used by every path that did not return above.
             jsonTraces = "{\"status\":\"success\",\"data\":{\"widgets\":[]}}";
             stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));

        }catch (Exception e){
            l.e("getResponseToGetForWidget: " + e.toString());
            e.printStackTrace();
        }

        if(stream != null){
            wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);
        }else{
            l.e("getResponseToGetForWidget envio null");
        }

        return wr;
    }

    /**
     * Revisa los comentarios de los widgets, añadiendo el array de los comentarios correspondientes
     */
    private void checkForComments(ArrayList<ModelWidget> modelWidgets){
        // Makes two passes over the same list. First each widget with a parent_guid is appended to
        // its parent's comments when that parent is in the list; then deleteWidgetsComments
        // removes every widget with a parent_guid from the top level, including those whose parent
        // was not loaded. Example: A, B with parent A and C with parent X leave [A] with
        // A.comments = [B], and C is dropped. A reply to B stays reachable through B.comments.
        try {
            for (ModelWidget modelWidget : modelWidgets) {
                String parent_guid = modelWidget.parent_guid;
                if(Tools.isDefined(parent_guid)){
                    ModelWidget parentModelWidget = getWidgetParent(parent_guid ,modelWidgets);
                    if(parentModelWidget != null){
                        // The list is created only when the first reply arrives, so a widget
                        // without replies keeps comments null.
                        if(parentModelWidget.comments == null)
                            parentModelWidget.comments = new ArrayList<>();

                           parentModelWidget.comments.add(modelWidget);
                    }
                }
            }

            deleteWidgetsComments(modelWidgets);
        }catch (Exception e) {
            l.e("checkFormComments: " + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Linear search that returns the first widget whose guid equals parent_guid, or null when none
     * matches; it runs once per reply, so the linking cost grows with the square of the list size.
     */
    private ModelWidget getWidgetParent(String parent_guid, ArrayList<ModelWidget> modelWidgets) {
        try {
            for (ModelWidget modelWidget : modelWidgets) {
                if(modelWidget.getGuid().equals(parent_guid)){
                    return modelWidget;
                }
            }
        }catch (Exception e) {
            l.e("getWidgetParent: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    private void deleteWidgetsComments(ArrayList<ModelWidget> modelWidgets) {

        try {

            // Removal goes through the iterator because removing from the list inside a for-each
            // loop throws ConcurrentModificationException. This must run after the linking pass,
            // or replies would be gone before they are attached.
            Iterator<ModelWidget> iter = modelWidgets.iterator();
            while (iter.hasNext()) {
               ModelWidget modelWidget =  iter.next();
                if(Tools.isDefined(modelWidget.parent_guid)){
                    l.i("------------borro " + modelWidget.getGuid());
                    iter.remove();
                }
            }
        }catch (Exception e) {
            l.e("deleteWidgetsComments: " + e.toString());
            e.printStackTrace();
        }
    }

    private void showWidgetsArray(ArrayList<ModelWidget> modelWidgets, String comment){
        // Logs each widget's position, guid and parent guid.
        int count = 0;
        for (ModelWidget modelWidget : modelWidgets) {
            l.i(count + " guid " + modelWidget.getGuid() + " parent_guid " + modelWidget.parent_guid );
            count++;
        }
    }



    /*
    IMPORTANTE: ES POSIBLE QUE LOS CAMPOS ITEM_IDENTIFIER PUEDAN TENER DEL MISMO TIPO CON EDELVIVE_*
     */
    private WebResourceResponse getUserStats(String url){

        // Builds activity statistics for the signed-in user in the selected package and the module
        // named in the URL, or actividades when none is given. The result is the output of
        // exercisesToStats wrapped in ModelActivityStatsResponse, and a failure before the stream
        // exists returns null, so the request goes to the base class.
        WebResourceResponse wr = null;
        ByteArrayInputStream stream = null;
        l.i("---getUserStats: " + url);
        try {

                String module = getModule(url);

                l.i("A module " + module);

                ArrayList<ModelStatsExercise> modelStatsExercises = getModelStatsExecisesForActivities(module);

                if(modelStatsExercises == null)
                    modelStatsExercises = new ArrayList<>();

                if(modelStatsExercises != null){
                    l.i("modelStatsExercises: "+modelStatsExercises);
                    JsonObject data = exercisesToStats(modelStatsExercises);

                    ModelActivityStatsResponse response =  new ModelActivityStatsResponse(data);

                    GsonBuilder builder = new GsonBuilder();
                    // By default Gson writes characters such as <, >, = and & as unicode escapes;
                    // disabling that keeps them literal in the JSON sent to the page.
                    builder.disableHtmlEscaping();
                    Gson gson = builder.create();
                    String jsonTraces = gson.toJson(response);
                    l.i("RESPUESTA AL LIBRO AL ENTRAR EN ACTIVIDADES " + jsonTraces);

                    stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));
                }

        } catch (Exception e) {
            l.e("getResponseToEnterTheExcercise: " + e.toString());
            e.printStackTrace();
        }

        if(stream != null){
            wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);
        }else{
            l.e("getResponseToEnterTheExcercise envio null");
        }

        return wr;

    }

    /*
     * IMPORTANTE: ES POSIBLE QUE LOS CAMPOS ITEM_IDENTIFIER PUEDAN TENER DEL MISMO TIPO CON EDELVIVE_*
     */
    private WebResourceResponse getGroupStats(String url){

        // Builds per-user statistics for the selected group. Exercises are loaded for the group
        // and package, split by the user guid stored in user_id, and each user's list goes through
        // exercisesToStats into the response's users list.
        WebResourceResponse wr = null;
        ByteArrayInputStream stream = null;
        l.i("----getGroupStats: " + url);

        try {
            String packageIdentifier = getPackageIdentifier(url);
            String groupGuid =Tools.deleteQuotes(ModelsLibrary.getInstance().getGroupGuidSelected());
            ModelQualificationsStatsResponse response = new ModelQualificationsStatsResponse(groupGuid);

                ArrayList<ModelStatsExercise> modelStatsExercises = getModelStatsExecisesForQualifications(packageIdentifier);
                HashMap<String, ArrayList<ModelStatsExercise>> userStats = groupExercisesByUserId(modelStatsExercises);

                for(String userId : userStats.keySet()) {
                    JsonObject data = exercisesToStats(userStats.get(userId));
                    response.data.group_stats.users.add(new ModelQualificationsStatsUser(userId, data));
                }

            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            Gson gson = builder.create();
            String jsonTraces = gson.toJson(response);
            l.i("response group stats "+jsonTraces);



            // exercisesToStats writes a sentinel string for exercises without a positive total;
            // the quoted sentinel is swapped for a bare JSON null, so "ex1":"Esto es un nulo"
            // becomes "ex1":null.
            if(jsonTraces.contains("Esto es un nulo")){
                l.i("encontramos el nulo");
                jsonTraces = jsonTraces.replace("\"Esto es un nulo\"", "null");
            }

            stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));


        } catch (Exception e) {
            l.e("getResponseToEnterTheExcercise: " + e.toString());
            e.printStackTrace();
        }

        if(stream != null){
            wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);
        }else{
            l.e("getResponseToEnterTheExcercise envio null");
        }

        return wr;

    }
    /*
    PARA LA GESTIÓN DE SERIES Y PAQUETES
     */
    private WebResourceResponse getUsersGroup(String userId, String itemIdentifier, String packageIdentifier){
        // Lists the members of the selected group in the shape the reader expects. A selected guid
        // of -1, or a group not found in i2c_s_groups, gives the empty users JSON, and only an
        // exception leaves the response null.
        l.i("----Entro en getUsersGroup");
        WebResourceResponse wr = null;
        ByteArrayInputStream stream = null;
        Cursor cGroup = null;
        Cursor cUsers = null;
        l.i("userId " + userId);
        l.i("itemIdentifier " + itemIdentifier);
        l.i("packageIdentifier " + packageIdentifier);
        try {

            //buscamos primero el grupo
            String groupSGuidSelected = ModelsLibrary.getInstance().getGroupGuidSelected();
            l.i("groupSGuidSelected " + groupSGuidSelected);
            String groupGuid = "";

            String json = "{\"status\":\"success\",\"data\":{\"users\":[]}}";

            if(!"-1".equals(groupSGuidSelected)){
                l.i("groupSGuidSelected " + groupSGuidSelected);

                cGroup = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_s_groups WHERE i2c_s_groups.guid = " + groupSGuidSelected);

                l.i("groupSGuidSelected count" + cGroup.getCount());

                if(cGroup.getCount() > 0){
                    cGroup.moveToFirst();
                    groupGuid = Tools.getDataFromDDBB(cGroup, "guid");
                    l.i("groupGuid " + groupGuid);
                    cGroup.close();
                }

                if(Tools.isDefined(groupGuid)) {
                    l.i("def groupGuid " + groupGuid);
                    // The guid read from the group row is quoted again before it goes to
                    // getUserGroupQuery, which concatenates it directly into SQL.
                    cUsers = SQLiteManager.getInstance().launchQuery(getUserGroupQuery(Tools.addCuotesAtStartAndEnd(groupGuid), userId, itemIdentifier, packageIdentifier));
                    l.i("número de ejrcicios " +cUsers.getCount());
                    ArrayList<ModelUserGroup> users = new ArrayList<ModelUserGroup>();
                    while (cUsers.moveToNext()) {
                        ModelUserGroup modelUserGroup = new ModelUserGroup();
                        //CAMPOS DE LA BBDD

                        modelUserGroup.name = Tools.getDataFromDDBB(cUsers, "user_name");
                        // An empty user_name falls back to the username, so a blank name is
                        // replaced when a username exists.
                        if(modelUserGroup.name.equals("")){
                            modelUserGroup.name = Tools.getDataFromDDBB(cUsers, "user_username");
                        }
                        modelUserGroup.username = Tools.getDataFromDDBB(cUsers, "user_username");
                        modelUserGroup.surname = Tools.getDataFromDDBB(cUsers, "user_surname");
                        modelUserGroup.surname2 = Tools.getDataFromDDBB(cUsers, "user_surname2");
                        modelUserGroup.avatar = Tools.getDataFromDDBB(cUsers, "user_avatar");
                        modelUserGroup.guid = Tools.getDataFromDDBB(cUsers, "user_guid");
                        modelUserGroup.group_owner_id = "1";


                        // The avatar URL points back at the local server on its current port; its
                        // customAvatarWeb path is then answered by getResposeCustomAvatarWeb.
                        modelUserGroup.avatar_href = "http://localhost:" + ServerManager.getInstance().getPort()+"/customAvatarWeb/"+modelUserGroup.avatar;


                        // The web-side id comes from the guid-to-id map shared through
                        // ActivityReader; a guid missing from the map leaves id null.
                        String newId =  ActivityReader.hmUsersGuidUsersId.get(modelUserGroup.guid);
                        modelUserGroup.id = newId;

                        String groupSid = Tools.deleteSimpleCuotes(groupSGuidSelected);
                        modelUserGroup.group_id =groupSid;
                        l.i("add groupGuid " + groupGuid);

                        users.add(modelUserGroup);
                    }

                    GsonBuilder builder = new GsonBuilder();
                    builder.disableHtmlEscaping();
                    Gson gson = builder.create();

                     // Gson serializes only the users array, which is spliced into a fixed
                     // envelope string with the same status and data layout as the empty default.
                     json = "{\"status\":\"success\",\"data\":{\"users\":" + gson.toJson(users) + "}}";
                    l.i("RESPONSE USER_GROUP " + json);

                }
            }
            stream = new ByteArrayInputStream(json.getBytes("UTF-8"));

        } catch (Exception e) {
            l.e("getUsersGroup: " + e.toString());
            e.printStackTrace();
        }finally {
            if (cGroup != null)
                cGroup.close();
            if(cUsers != null)
                cUsers.close();
        }

        if(stream != null){
            wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);
        }else{
            l.e("getUsersGroup envio null");
        }

        return wr;

    }

    /**
     * Buscamos un GUID correspondiente al ID de usuario del web
     */
    private String getHmUserGuidByUserId(String id){
        // Reverse lookup in the guid-to-id map: entries are scanned in map order, and the key of
        // the first entry whose value equals the id after Tools.deleteQuotes is returned. An
        // unmatched id logs an error and yields an empty string.
        String guid= "";
        Iterator<Map.Entry<String, String>> it = ActivityReader.hmUsersGuidUsersId.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();

            if(pairs.getValue().equals(Tools.deleteQuotes(id))){
                guid = pairs.getKey();
                return guid;
            }

        }

        l.e("getHmUserGuidByUserId: No encontramos GUID para id " + id);

        return guid;
    }



    /**
     * Picks a query from which identifiers are defined. None gives all members of the group; only
     * userId gives that member, found by reverse lookup in the guid-to-id map; otherwise both item
     * and package identifiers must be defined, Configuration builds the query, and any userId is
     * ignored. Every other combination, an unknown userId or an exception leaves the empty string.
     */
    private String getUserGroupQuery(String groupGuid, String userId, String itemIdentifier, String packageIdentifier){
        String query = "";
        try{
           boolean isDefinedPackageIdentifier = Tools.isDefined(packageIdentifier);
            boolean isDefinedItemIdentifier = Tools.isDefined(itemIdentifier);
            boolean isDefinedUserId = Tools.isDefined(userId);

            //1º Comprobamos si todos los id's están vacios, si es así es una query sencilla que devuelve todos los que pertenecen al grupo seleccionado
            if(!isDefinedUserId && !isDefinedItemIdentifier && !isDefinedPackageIdentifier){
               query = "SELECT DISTINCT * FROM i2c_aux_users_x_group WHERE i2c_aux_users_x_group.group_guid = " + groupGuid;
            }else{
            //2º Comprobamos si está solo definido el userId, entonces devolvemos los datos del usuario si pertenece al grupo
                if (isDefinedUserId && !isDefinedItemIdentifier && !isDefinedPackageIdentifier){

                    //Primero necesitamos buscar el userGuid correspondiente al userId, el iterador nos lo devolvera como key
                    String guid = "";
                    Iterator<Map.Entry<String, String>> it = ActivityReader.hmUsersGuidUsersId.entrySet().iterator();
                    boolean found = false;
                    while (it.hasNext()) {
                        Map.Entry<String, String> pairs = it.next();
                        System.out.println(pairs.getKey() + " = " + pairs.getValue());

                        if(pairs.getValue().equals(Tools.deleteQuotes(userId))){
                            // The guid is quoted here because it is appended directly into the SQL
                            // below.
                            guid = Tools.addCuotesAtStartAndEnd(pairs.getKey());
                            found = true;
                            break;
                        }

                    }

                    if(found){
                        query = "SELECT DISTINCT * FROM i2c_aux_users_x_group WHERE i2c_aux_users_x_group.group_guid = " + groupGuid + " AND i2c_aux_users_x_group.user_guid = " + guid;
                        l.i("hago la query con user id " + query);
                    }else{
                        l.e("no se econtro ning\ufffdn userguid");
                    }


                }else{
                //3º Está comprobado que el user Id no está definido, asi que el item identifier debe estar definido si o si
                    if(isDefinedItemIdentifier && isDefinedPackageIdentifier){
                        query = Configuration.getQueryUserGroupWithItemIdentifierAndPackageIdentifier(groupGuid, itemIdentifier, packageIdentifier);
                        l.i("hago la query con user item y package identifier "+ query);
                    }
                }
            }


        }catch (Exception e){
            l.e("getUserGroupQuery " + e.toString());
            e.printStackTrace();
        }
        return query;
    }



    /**
     * Loads the signed-in user's scored exercises for the selected package and module through
     * Configuration.getSelectUserStats. A row whose score or total does not parse is logged and
     * skipped without aborting the others, and when it returns the list is never null, only empty
     * when there are no rows.
     */
    private ArrayList<ModelStatsExercise> getModelStatsExecisesForActivities(String module){


        ArrayList<ModelStatsExercise> modelsStatsExecisesForActivities = new ArrayList<ModelStatsExercise>();
        String modelPackageGuid = ModelsLibrary.getInstance().getPackageSelected().guid;

        try{

            String query = Configuration.getSelectUserStats( Tools.addCuotesAtStartAndEnd(CurrentUser.guid), modelPackageGuid, module);
            l.i("--- query para modelo ejercicios: " + query);
            Cursor cExcer = SQLiteManager.getInstance().launchQuery(query);
            int numOfExercises = cExcer.getCount();
            l.i("--- numOfExercises: " + numOfExercises);

            if(numOfExercises > 0){

                while(cExcer.moveToNext()){

                    ModelStatsExercise modelStatsExercise = new ModelStatsExercise();

                    try{


                        modelStatsExercise.unit = Tools.getDataFromDDBB(cExcer, "unit");
                        modelStatsExercise.exercise= Tools.getDataFromDDBB(cExcer, "item_identifier");
                        // Float.parseFloat throws on a non-numeric or null column value, and the
                        // inner catch absorbs that for this row only.
                        modelStatsExercise.score= Float.parseFloat(Tools.getDataFromDDBB(cExcer, "score"));
                        modelStatsExercise.total= Float.parseFloat(Tools.getDataFromDDBB(cExcer, "total"));


                        l.i("modelStatsExercises: "+modelStatsExercise);
                        modelsStatsExecisesForActivities.add(modelStatsExercise);
                    }catch (Exception e){
                        l.e("Error getModelStatsExecisesForActivities 2 " + e.toString());
                        e.printStackTrace();
                    }

                }
               cExcer.close();
            }else{
                l.e("getModelStatsExecisesForActivities: No se ha encontrado ning\ufffdn dato para group stats");
                cExcer.close();
            }

        }catch (Exception e){
            l.e("getModelStatsExecisesForActivities 1 " + e.toString());
            e.printStackTrace();
        }

        return  modelsStatsExecisesForActivities;

    }

    /**
     * Same row mapping as the activity variant, but for all users of the selected group, and each
     * model also records the row's user_guid in user_id for grouping. A package that is not of
     * student type is replaced by its student edition's guid through Tools.getStudentGuid, so the
     * group query runs against that edition.
     */
    private ArrayList<ModelStatsExercise> getModelStatsExecisesForQualifications(String packageIdentifier){

        l.i("--- getModelStatsExecisesForQualifications");
        ArrayList<ModelStatsExercise> modelStatsExercises = new ArrayList<ModelStatsExercise>();
        String group_guid = ModelsLibrary.getInstance().getGroupGuidSelected();
        String modelPackageGuid = ModelsLibrary.getInstance().getPackageSelected().guid;
        l.i("modelPackageGuid: "+modelPackageGuid);
        try{

            boolean isStudent = ModelsLibrary.getInstance().getPackageSelected().type.equals(Configuration.keyStudent);
            if(!isStudent){
                l.i("modelPackageGuid no es student");

                modelPackageGuid = Tools.getStudentGuid(packageIdentifier);
            }

            String query = Configuration.getSelectGroupStats(group_guid, modelPackageGuid);
            l.i("query GroupStats: "+query);
            Cursor cExcer = SQLiteManager.getInstance().launchQuery(query);
            int numOfExercises = cExcer.getCount();
            l.i("numExercises getModelStatsExecisesForQualifications: "+numOfExercises);


            if(numOfExercises > 0){

                while(cExcer.moveToNext()){

                    ModelStatsExercise modelStatsExercise = new ModelStatsExercise();

                    try{


                        modelStatsExercise.unit = Tools.getDataFromDDBB(cExcer, "unit");
                        modelStatsExercise.exercise= Tools.getDataFromDDBB(cExcer, "item_identifier");
                        modelStatsExercise.score= Float.parseFloat(Tools.getDataFromDDBB(cExcer, "score"));
                        modelStatsExercise.total= Float.parseFloat(Tools.getDataFromDDBB(cExcer, "total"));
                        String guid =Tools.getDataFromDDBB(cExcer, "user_guid");
                        modelStatsExercise.user_id = guid ;
                        l.i("--- user_id: " +modelStatsExercise.user_id);
                        modelStatsExercises.add(modelStatsExercise);
                    }catch (Exception e){
                        e.printStackTrace();
                        l.e("Error getModelStatsExecisesForQualifications 2 " + e.toString());

                    }

                }
                cExcer.close();
            }else{
                l.e("getModelStatsExecisesForQualifications: No se ha encontrado ning\ufffdn dato para group stats");
                cExcer.close();
            }

        }catch (Exception e){
            l.e("getModelStatsExecisesForQualifications 1 " + e.toString());
            e.printStackTrace();
        }

        l.i("respondo "+modelStatsExercises);
        return  modelStatsExercises;

    }




    /*
        Nuevo ejercicio completado
     */
    private WebResourceResponse getResposeAfterCompletedExercise(String url){
        // Passes the body captured for this request to TraceHandler.handleCompletedExercise and
        // returns its reply as JSON. A null reply makes getBytes throw; that and any handler
        // failure are logged and null is returned, so the base class handles the request.
        WebResourceResponse wr = null;
        try
        {
            String response = traceHandler.handleCompletedExercise(body);
            l.i("RESPONSE AFTER MAKE AN EXERCISE " + response);
            ByteArrayInputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);

        }
        catch (Exception e)
        {
            l.e("getResposeAfterCompletedExercise " + e.toString());
            e.printStackTrace();
        }
        return  wr;
    }

    /**
     * Same as the completed-exercise path, except that the handler also receives the URL alongside
     * the captured body.
     */
    private WebResourceResponse getResposeAfterUpdateExercise(String url){
        WebResourceResponse wr = null;
        try
        {
            l.i("getResposeAfterUpdateExercise body " + body);
            String response =  traceHandler.handleUpdateExercise(url,body);
            l.i("RESPONSE AFTER UPDATE AN EXERCISE " + response);
            ByteArrayInputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);

        }
        catch (Exception e)
        {
            l.e("getResposeAfterCompletedExercise " + e.toString());
            e.printStackTrace();
        }
        return  wr;
    }

    /**
     * Serves avatar images for the customAvatarWeb path: a last segment containing dummy returns
     * the bundled profile_big.png asset, and any other name is read from the user storage folder
     * on external storage. A missing file or any exception returns null, so the base class handles
     * the URL.
     */
    private WebResourceResponse getResposeCustomAvatarWeb(String url){
        try{
            String imagePath = Tools.getStringAfterLastSlash( url);
            if(imagePath.contains("dummy")){
                AssetFileDescriptor fd = ValmeviaApplication.getAppContext().getAssets().openFd("profile_big.png");
                // The asset descriptor is opened only to learn the file's length, which sizes the
                // byte buffer filled from the stream opened next.
                int size = (int) (fd.getLength());
                byte[] bytes = new byte[size];
                InputStream is = ValmeviaApplication.getAppContext().getAssets().open("profile_big.png");
                BufferedInputStream buf = null;
                buf = new BufferedInputStream(is);
                buf.read(bytes, 0, bytes.length);
                buf.close();
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                return new WebResourceResponse("application/json; charset=UTF-8", null, bis);
            }else{
                if(Tools.isDefined(imagePath)){
                    // Example: the name avatar.png resolves to the external storage root, a
                    // separator, Configuration.PATH_STORAGE_USER and then avatar.png, joined
                    // exactly as concatenated, with no separator added between the last two.
                    String path = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_USER + imagePath;
                    File imageFile = new File(path);
                    if(imageFile.exists()){
                        // The whole file is read into memory, its size cast to int, before being
                        // wrapped as the response stream.
                        int size = (int) (imageFile.length());
                        byte[] bytes = new byte[size];
                        BufferedInputStream buf = null;
                        buf = new BufferedInputStream(new FileInputStream(imageFile));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                        return new WebResourceResponse("application/json; charset=UTF-8", null, is);
                    }else{
                        l.e("getResposeCustomAvatarWeb: Image not found " + imagePath);
                    }
                }
            }

        }catch(Exception e){
            l.e("getResposeCustomAvatarWeb " + e.toString());
            e.printStackTrace();
            return null;
        }
        return null;
    }
    /*
    POST PETICIÓN CREATE WIDGET
     */
    private WebResourceResponse getResponseAfterMakeWidget(String url){
        // Creates a widget from the body captured for this POST; a null body or a null handler
        // reply is logged and returns null, leaving the request to the base class.
        WebResourceResponse wr = null;
        try{

            if(body != null){
                String response = traceHandler.handleCreateWidget(body);
                if(response != null){
                    ByteArrayInputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);
                    l.i("***************CREATE WIDGET NORMAL RESPONSE " + response);
                }else{
                    l.i("***************LA RESPUESTA ES NULL");
                }

            }else{
                l.e("getResponseAfterMakeWidget: POST con body a null");
            }
        }catch(Exception e){
            l.e("getResponseAfterMakeWidget " + e.toString());
            e.printStackTrace();
        }
        return  wr;
    }
    /*
    PUT PETICIÓN UPDATE WIDGET
     */
    private WebResourceResponse getResponseToPutForWidget(String url){
        // Forwards the URL and the captured body, which may be null, to the update handler; a null
        // reply yields no response.
        WebResourceResponse wr = null;
        try{
            String response = traceHandler.handleUpdateWidget(url, body);
            if(response != null){
                ByteArrayInputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);
            }

        }catch(Exception e){
            l.e("getResponseToPutForWidget " + e.toString());
            e.printStackTrace();
        }
        return  wr;
    }

    /*
    DEL PETICIÓN DELETE WIDGET
     */
    private WebResourceResponse getResponseToDeleteForWidget(String url){

        // Deletes using only the URL; a null reply from the handler makes getBytes throw, which is
        // logged and yields null.
        WebResourceResponse wr = null;
        try{
            String response = traceHandler.handleDeleteWidget(url);
            ByteArrayInputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            wr = new WebResourceResponse("application/json; charset=UTF-8", null, stream);

        }catch(Exception e){
            l.e("getResponseToPutForWidget " + e.toString());
            e.printStackTrace();
        }
        return  wr;
    }

    /**
     * Splits the URL on &, takes the first segment containing package_identifier, splits it on =
     * and returns the first piece that does not contain the key, SQL-quoted. Example:
     * ...?method=get&package_identifier=ab'c gives 'ab''c'. A missing key, or one with an empty
     * value whose split leaves only the key, ends with the empty string.
     */
    private String getPackageIdentifier(String url){

        String items[] = url.split("&");
        for (String value : items) {
            if(value.contains("package_identifier")){
                String item2[] = value.split("=");
                for (String value2 : item2)
                    if(!value2.contains("package_identifier")){
                        return DatabaseUtils.sqlEscapeString(value2);
                    }
            }
        }
        return "";
    }

    /**
     * Same parsing for item_identifier. Because matching uses contains, a segment such as
     * unit_item_identifier=7 also matches if it comes first. When the key is the first parameter,
     * the segment starts with the path, as in .../api/x?item_identifier=5; that first piece
     * contains the key and is skipped, so '5' is returned.
     */
    private String getItemIdentifier(String url){

        String items[] = url.split("&");
        for (String value : items) {
            if(value.contains("item_identifier")){
                String item2[] = value.split("=");
                for (String value2 : item2)
                    if(!value2.contains("item_identifier")){
                        return DatabaseUtils.sqlEscapeString(value2);
                    }
            }
        }
        return "";
    }

    /**
     * Same parsing for group_guid; the result is concatenated directly into the membership query
     * in getResponseToGetForWidget.
     */
    private String getGroupGuid(String url){


        String items[] = url.split("&");
        for (String value : items) {
            if(value.contains("group_guid")){
                String item2[] = value.split("=");
                for (String value2 : item2)
                    if(!value2.contains("group_guid")){
                        return DatabaseUtils.sqlEscapeString(value2);
                    }
            }
        }
        return "";
    }


    /**
     * Same parsing, with any segment containing the word module matching. When none is found, the
     * default actividades is returned as plain text, without the single quotes that
     * sqlEscapeString adds to values found in the URL.
     */
    private String getModule(String url){
        l.i("getModule: " +url);
        String items[] = url.split("&");
        for (String value : items) {
            if(value.contains("module")){
                String item2[] = value.split("=");
                for (String value2 : item2)
                    if(!value2.contains("module")){
                        return DatabaseUtils.sqlEscapeString(value2);
                    }
            }
        }
        l.i("no he encontradoe l m\ufffddulo y pongo actividades por defecto");
        return "actividades";
    }

    /**
     * Same parsing for user_id; an absent parameter gives the empty string that callers test with
     * Tools.isDefined.
     */
    private String getUserId(String url){

        String items[] = url.split("&");
        for (String value : items) {
            if(value.contains("user_id")){
                String item2[] = value.split("=");
                for (String value2 : item2)
                    if(!value2.contains("user_id")){
                        return DatabaseUtils.sqlEscapeString(value2);
                    }
            }
        }
        return "";
    }

    /**
     * Same parsing for user_guid, so user_guid=1 comes back as the quoted literal '1'.
     */
    private String getUserGuid(String url){

        String items[] = url.split("&");
        for (String value : items) {
            if(value.contains("user_guid")){
                String item2[] = value.split("=");
                for (String value2 : item2)
                    if(!value2.contains("user_guid")){
                        return DatabaseUtils.sqlEscapeString(value2);
                    }
            }
        }
        return "";
    }


    /*****************************************
     * DATA MODELS FOR USER STATS JSON
     ******************************************/

    private HashMap<String, ArrayList<ModelStatsExercise>> groupExercisesByUnit(ArrayList<ModelStatsExercise> modelStatsExercises){
        // Buckets exercises by unit in a HashMap, creating each list the first time its unit
        // appears; the key order is not defined, so units appear in the stats JSON in no
        // particular order.
        HashMap<String, ArrayList<ModelStatsExercise>> groups = new HashMap<>();

        for(ModelStatsExercise modelExercise: modelStatsExercises){
            if(!groups.containsKey(modelExercise.unit)){
                groups.put(modelExercise.unit, new ArrayList<ModelStatsExercise>());
            }
            groups.get(modelExercise.unit).add(modelExercise);
        }

        return groups;
    }

    private HashMap<String, ArrayList<ModelStatsExercise>> groupExercisesByUserId(ArrayList<ModelStatsExercise> modelStatsExercises){
        // Same bucketing keyed by user_id, which holds the user guid read from each row, so
        // getGroupStats emits one stats entry per distinct user.
        HashMap<String, ArrayList<ModelStatsExercise>> groups = new HashMap<>();

        for(ModelStatsExercise modelExercise: modelStatsExercises){
            if(!groups.containsKey(modelExercise.user_id)){
                groups.put(modelExercise.user_id, new ArrayList<ModelStatsExercise>());
            }
            groups.get(modelExercise.user_id).add(modelExercise);
        }

        return groups;
    }

    /**
     * Turns exercises into one JSON object per unit, holding qty, sum, avg and a map from exercise
     * id to its score on a 0 to 10 scale. Example for one unit: 7 of 9 and 5 of 10 give 7.8 and
     * 5.0, so qty 2, sum 12.8 and avg 6.4.
     */
    public JsonObject exercisesToStats(ArrayList<ModelStatsExercise> modelStatsExercises){

        JsonObject stats = new JsonObject();
        HashMap<String, ArrayList<ModelStatsExercise>> units = groupExercisesByUnit(modelStatsExercises);

        for(String unitKey: units.keySet()){
            int qty = 0;
            double sum = 0;
            JsonObject exercisesToken = new JsonObject();

            for(ModelStatsExercise exercise: units.get(unitKey)){
                if(exercise.total > 0){
                    // Math.round on the float quotient returns an int, so dividing by 10.0 leaves
                    // one decimal: 7 of 9 gives 700/9 = 77.78, rounded to 78, then 7.8.
                    double scoreScaled = Math.round( (exercise.score * 100) / exercise.total)/10.0;
                    qty++;
                    sum = sum + scoreScaled;
                    exercisesToken.addProperty(exercise.exercise, scoreScaled);
                }else{
                    // An exercise whose total is zero or less gets the sentinel string, which
                    // getGroupStats turns into JSON null; it does not count towards qty or sum.
                    String nulo = "Esto es un nulo";
                    exercisesToken.addProperty(exercise.exercise, nulo);
                }


                // The mean of the scaled scores is rounded to one decimal the same way, and it is
                // 0 when no exercise in the unit had a positive total; sum itself is left
                // unrounded.
                double average = (qty > 0) ? Math.round(sum*10/qty)/10.0 : 0;

                JsonObject unit = new JsonObject();
                unit.addProperty("qty", qty);
                unit.addProperty("sum", sum);
                unit.addProperty("avg", average);
                unit.add("exercises", exercisesToken);
                l.i("exerciseToken: " + exercisesToken);
                // The unit object is rebuilt and stored after every exercise; adding under the
                // same key replaces the earlier object, so the entry left in stats reflects all
                // exercises of the unit.
                stats.add(unitKey, unit);

            }



        }

        return stats;
    }

    /**
     * Opens the file attached to a widget. The guid is taken from the last URL segment, trimmed by
     * Tools.getStringBeforeLastChar at the last '?', and matched against i2c_r_widgets.guid. The
     * file column of the last matching row goes to ActivityReader.openNoteFile, and a missing row
     * or empty file is only logged.
     */
    private void openNoteFile(String url){


        Cursor cursor = null;
        try {
            //http://localhost:6974/v1/debug_testUnused/api/widgets/25275389_1435062504074/?_=1435257046810
            String widgetGuid = Tools.getStringAfterLastSlash(url);
            widgetGuid = Tools.getStringBeforeLastChar(widgetGuid,'?');

            if(Tools.isDefined(widgetGuid)){
                //La query seria esta, guid más el tiempo
                String query = "SELECT DISTINCT * FROM i2c_r_widgets WHERE i2c_r_widgets.guid = " + DatabaseUtils.sqlEscapeString(widgetGuid);
                cursor = SQLiteManager.getInstance().launchQuery(query);
                int numOfNoteFiles = cursor.getCount();
                if(numOfNoteFiles > 0){
                    cursor.moveToPosition(cursor.getCount()-1);
                    String noteFileName = Tools.getDataFromDDBB(cursor,"file");
                    l.i("filename "+noteFileName);
                    if(Tools.isDefined(noteFileName)){
                        activityReader.openNoteFile(noteFileName);
                    }else{
                        l.e("No hay un campo FILE para el widget con id " + widgetGuid);
                    }
                }else{
                    l.e("No encontramos ning\ufffdn widget con id " + widgetGuid);
                }
            }

        } catch (Exception e) {
            l.e("Error openNoteFile " + e.toString() + " url " + url);
            e.printStackTrace();
        } finally{
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Answers api/groups/ followed by an id with that group's JSON. The id is the last path
     * segment, trimmed at the last '?' and run through Tools.deleteSimpleCuotes, then matched
     * against s_id. An id of -1, an unknown id or an exception returns null, so the base class
     * handles the URL.
     */
    private WebResourceResponse getResponseGroupInfo(String url){

        Cursor cursor = null;
        try {

            String groupId = Tools.getStringAfterLastSlash(url);
            groupId = Tools.getStringBeforeLastChar(groupId,'?');
            groupId = Tools.deleteSimpleCuotes(groupId);
            l.i("groupId "+groupId);

            if(Tools.isDefined(groupId) && !"-1".equals(groupId)){

                l.i("DEFINIDIO groupId "+groupId);
                String query = "SELECT DISTINCT * FROM i2c_s_groups WHERE i2c_s_groups.s_id = " + DatabaseUtils.sqlEscapeString(groupId);
                cursor = SQLiteManager.getInstance().launchQuery(query);
                int numOfGroups = cursor.getCount();
                l.i("num grupos "+numOfGroups);
                if(numOfGroups > 0){
                    cursor.moveToFirst();

                    ModelGroupForBook modelGroup= new ModelGroupForBook();
                    modelGroup.fillWithCursor(cursor);
                    l.i("a\ufffdado grupo "+modelGroup.name);

                    String jsonTraces = TraceHandler.getJsonGroup(modelGroup);
                    l.i("GET GROUP RESPONSE " + jsonTraces);
                    ByteArrayInputStream stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));
                    return new WebResourceResponse("application/json; charset=UTF-8", null, stream);

                }else{
                    l.e("No encontramos ese group id" + groupId);
                    return null;
                }
            }

        } catch (Exception e) {
            l.e("Error openNoteFile " + e.toString() + " url " + url);
            e.printStackTrace();
        } finally{
            if(cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Serializes a freshly built ModelNativeWidgets, so its content comes entirely from that
     * class's own initial values; HTML escaping is disabled as in the other Gson responses.
     */
    private WebResourceResponse getNativeWidgets(){

         ModelNativeWidgets response = new ModelNativeWidgets();

        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();
        String jsonTraces = gson.toJson(response);

        ByteArrayInputStream stream = null;
        try {
            // getBytes with a charset name declares UnsupportedEncodingException, although UTF-8
            // is supported on every Android device.
            stream = new ByteArrayInputStream(jsonTraces.getBytes("UTF-8"));
        } catch (Exception e) {
            l.e("Error native widgets response: " + e);
            e.printStackTrace();
            return null;
        }
        return new WebResourceResponse("application/json; charset=UTF-8", null, stream);
    }


    @Override
    public void nextMessageIsAjaxRequest(JavascriptPostIntercept.AjaxRequestContents ajaxRequestContents) {
        ajaxRequestContents.getMethod();
        body = ajaxRequestContents.getBody();
        l.i("---- body: " + body);
        mLastRequestMethod =  ajaxRequestContents.getMethod();
        method = mLastRequestMethod;

        l.i("nextMessageIsAjaxRequest-------------method " + method);
    }

    @Override
    public void nextMessageIsFormRequest(JavascriptPostIntercept.FormRequestContents formRequestContents) {
        body = formRequestContents.getJson();
        mLastRequestMethod = formRequestContents.getMethod();
        method = mLastRequestMethod;
    }
}
