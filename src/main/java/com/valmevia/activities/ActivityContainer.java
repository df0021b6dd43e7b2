/*
 * Runs the main screen: a nav bar whose buttons swap fragments in one content frame, and the flow
 * that logs in, synchronizes and reloads the book library. A sync is a chain of callbacks.
 * clickOnMyApps with needSync calls launchSyncUp, syncUpFinished calls launchSyncDown,
 * syncDownFinished starts graphic downloads, and allDownloadsFinished calls readyToPlay. From
 * there InstantiateModelFromBBDD rebuilds packages from SQLite and hands off to
 * CheckSizeOfFilesOnServer, which shows the recorded screen through setNextLaunch. State is shared
 * through static fields of Configuration, CurrentUser and UserPreferences and through the
 * ModelsLibrary singleton, while currentFragment decides what Back does. Taps on a package start,
 * pause, resume, update, import or open it depending on its download state.
 */
package com.valmevia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.JsonReader;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmevia.DDBB.DDBBInterface;
import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.configuration.Configuration.ActivitiesId;
import com.valmevia.configuration.Configuration.RoleType;
import com.valmevia.custom_views.RoundedImageView;
import com.valmevia.custom_views.ViewNavBarLeftButton;
import com.valmevia.download.DownloadManagerGraphicsResources;
import com.valmevia.download.DownloadManagerInterface;
import com.valmevia.download.DownloadManagerPackages;
import com.valmevia.download.Downloadable;
import com.valmevia.download.Downloadable.DownloadState;
import com.valmevia.fragments.FragmentCreateGroup;
import com.valmevia.fragments.FragmentGroupDetailStudent;
import com.valmevia.fragments.FragmentGroupDetailTeacher;
import com.valmevia.fragments.FragmentGroups;
import com.valmevia.fragments.FragmentKiosk;
import com.valmevia.fragments.FragmentKioskSeeAll;
import com.valmevia.fragments.FragmentLicenses;
import com.valmevia.fragments.FragmentMyApps;
import com.valmevia.fragments.FragmentMyApps.AdapterType;
import com.valmevia.fragments.FragmentPackageDetail;
import com.valmevia.fragments.FragmentProfile;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelFile;
import com.valmevia.models.ModelGroup;
import com.valmevia.models.ModelItem;
import com.valmevia.models.ModelPackage;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;
import com.valmevia.synchro.SyncUpJsonGenerator;
import com.valmevia.synchro.SynchroInterface;
import com.valmevia.synchro.SynchroManager;
import com.valmevia.synchro.SynchroManager.SynchroType;
import com.valmevia.tools.ConnectionManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.XMLDOMParser;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;
import com.oc.pkg.MultiPackage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import widgets.Mindmap;

/**
 * The activity is the listener for sync results, package and graphic download events, connectivity
 * changes and database readiness, so most callbacks below can arrive while a sync or download is
 * in flight and post their UI work through runOnUiThread.
 */
public class ActivityContainer extends ActivityCustomized implements SynchroInterface, DownloadManagerInterface, ConnectionManager.Listener, DDBBInterface{


	
	
	/**
	 * The single quotes are part of the string itself; it is handed unchanged to
	 * FragmentKioskSeeAll.setSchoolYearGUID each time the see-all screen opens.
	 */
	public static String schoolYearGUID = "'{bd477447-6840-4541-8312-86f1d1806af3}'";

	// ------------- Constantes generales -------------
	protected static final int REQUEST_CAMERA = 0;
	public static final int REQUEST_CODE = 1;

	// ------------- Views -------------
	private ViewNavBarLeftButton btnSync ;
	/**
	 * Each nav button is bound and given its drawables and title in onCreate; selection is kept
	 * exclusive by calling disableAllOtherButtons and then selected() on the button for the new
	 * screen.
	 */
	private ViewNavBarLeftButton btnMyApps ;
	private ViewNavBarLeftButton btnKiosk ;
	private ViewNavBarLeftButton btnGroups ;
	private ViewNavBarLeftButton btnValmevia ;
	private ViewNavBarLeftButton btnLicenses ;
	private TextView tvMyAppsNotification;
	private ImageView ivProfile;
	private ImageView ivLogged;
	/**
	 * One non-cancelable progress dialog reused for every status message; the showLoading and
	 * showToast overloads only change its text and show it, and the launch methods dismiss it when
	 * a screen is ready.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Built once in setupDialogError; launchErrorDialogMessage swaps in a new message only when
	 * the dialog is not already showing, so a second error arriving while one is on screen is
	 * dropped.
	 */
	private AlertDialog errorDialog;
	/**
	 * Built once in setupQuitDialog and toggled by launchQuitDialog when Back reaches a top-level
	 * screen.
	 */
	private AlertDialog quitDialog;
	private ProgressBar pbImportBooks;

	// ------------- Fragments -------------
	private FragmentKiosk fragmentKiosk;
	/**
	 * Fragment instances are cached in these fields and reused on later visits; onBackPressed
	 * dereferences the field matching currentFragment, and onActivityResult hands picked images to
	 * fragmentProfile and fragmentCreateGroup.
	 */
	private FragmentKioskSeeAll fragmentKioskSeeAll;
	private FragmentPackageDetail fragmentPackageDetail;
	private FragmentMyApps fragmentMyApps;
	private FragmentLicenses fragmentLicense;
	private FragmentProfile fragmentProfile;
	private FragmentGroupDetailStudent fragmentGroupDetailStudent;
	private FragmentGroupDetailTeacher fragmentGroupDetailTeacher;
	private FragmentCreateGroup fragmentCreateGroup;


	// ------------- containerKiosk managment -------------
	public enum FragmentType{
		/**
		 * Names the screen in layout_content_frame; each constant's toString is also used as the
		 * fragment tag for findFragmentByTag. Configuration.fragmentToInitKioskContainer holds one
		 * of these to pick the screen after login or sync. FRAGMENT_PACKAGE is used only as the
		 * tag of the package detail fragment, while FRAGMENT_PACKAGE_DETAIL is the currentFragment
		 * value for that same screen.
		 */
		FRAGMENT_MY_APPS,
		FRAGMENT_LICENCES,
		FRAGMENT_GROUPS,
		FRAGMENT_KIOSK,
		FRAGMENT_PROFILE,
		FRAGMENT_PACKAGE,
		FRAGMENT_KIOSK_SEEALL, 
		FRAGMENT_GROUP_DETAIL_STUDENT,
		FRAGMENT_GROUP_DETAIL_TEACHER,
		FRAGMENT_PACKAGE_DETAIL,
		FRAGMENT_CREATE_GROUP
	}
	
	/**
	 * Outcome of sameNumberOfFilesOnServer, comparing the server's count of non-zip files for a
	 * package with the files-per-item count stored locally.
	 */
	public enum FileCounterResult { SAME_NUMBER, MORE_FILES_ON_DEVICE_DDBB,LESS_FILES_ON_DEVICE_DDBB}

	/**
	 * Read by onBackPressed to decide where Back goes, so it must be set before Back is handled; a
	 * switch on a null enum throws NullPointerException.
	 */
	private FragmentType currentFragment; // controla el fragmento actual cargado
	private FragmentType fragmentTypeAfterLogin;

	private boolean needToRefreshProfile = true;
	/**
	 * Copied from the needSync argument of clickOnMyApps; CheckSizeOfFilesOnServer runs
	 * setPackagesAndFilesState only while this is true and then clears it, so the version check
	 * happens once per requested sync.
	 */
	private boolean allowCheckingOfPackagesAndFile = false;
	private boolean isCheckedNeedUpdate = false;

	/**
	 * Path, relative to external storage, of the book file being imported; ImportBook sets it in
	 * doInBackground, and onPostExecute takes the segment after the last slash as the new local
	 * version.
	 */
	private String pathToImportBook;
	/**
	 * Archive opened by ImportBook so that it can read imsmanifest.xml from it.
	 */
	private MultiPackage activePackage;
	/**
	 * Guid of the single book to sync; launchSyncDown reads it only while
	 * UserPreferences.BooksSync is true.
	 */
	private String packageGuid = "";
	/**
	 * Package that ImportBook works on; it must be assigned before new ImportBook() because the
	 * task's file field is initialised from its package_identifier at construction.
	 */
	private ModelPackage auxModelPackage;
	/**
	 * Set when the need-sync check hits a connect timeout; InstantiateModelFromBBDD.onPostExecute
	 * shows a stable-connection toast and resets it.
	 */
	private boolean cantSync = false;
	/**
	 * Copied from UserPreferences.forceInitialSync in onCreate and cleared by
	 * CheckSizeOfFilesOnServer after a requested sync.
	 */
	private boolean needTocompareFileSizeServerVsDevice = false;
	/**
	 * Set by the Cancel button of the import progress dialog; the ImportBook copy loop stops on
	 * it, and onPostExecute resets it after reporting the cancellation.
	 */
	private boolean cancel = false;

	/**
	 * Asks the server with check=1 whether anything is waiting to be downloaded, without
	 * downloading it. It is a blocking request and runs from
	 * InstantiateModelFromBBDD.doInBackground. Any failure returns false, and a connect timeout
	 * also sets cantSync.
	 */
	public boolean askIfNeedsSyncro(){
		boolean needSynchro = false;
		String url = "";
		// Two parallel lists, the guid of each package to sync and that package's own last-sync
		// date, joined into strings so both can travel in one query.
		ArrayList<String> packagesGuids = Tools.getGuidsForSync();
		ArrayList<String> dateForEachPackage = Tools.getDataForSync();
		String allGuids = Tools.convertFromArrayToString(packagesGuids);
		String alldates = Tools.convertFromArrayToString(dateForEachPackage);
		l.i("syncdate antes de transformar: " + UserPreferences.getInstance(this).getLastSyncDownDate());
		// The stored sync-down date is converted twice, first to the server's date format and then
		// to the string form the query uses.
		String syncDate = Tools.convertDateFromDeviceToServer(UserPreferences.getInstance(this).getLastSyncDownDate());
		syncDate = Tools.convertDateStringToDateStringForServer(syncDate);
		// With no per-package guids only the general date is sent, plus only_auth=1. Otherwise
		// last_sync carries each package's date, package_guid the guids, and the general date
		// moves to general_last_sync.
		if(allGuids.equals(""))
			url = CurrentUser.api + "api/sync?last_sync="+syncDate+"&only_auth=1&target=ios&check=1";
		else
			url = CurrentUser.api + "api/sync?last_sync="+alldates+"&package_guid="+allGuids + "&general_last_sync=" + syncDate + "&target=ios&check=1";
		l.i("URL: "+ url);

		//request preparation												
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout (httpParams, 2000);  //connection timeout 2 sec
		HttpConnectionParams.setSoTimeout (httpParams, 2000);  //socket timeout 2 sec
		HttpClient httpClient = new DefaultHttpClient (httpParams);
		HttpGet httpGet = new HttpGet(url);
		//enviamos las cabeceras de la session
		try {
			// The session id from the last login authenticates the request through the custom
			// session header.
			httpGet.addHeader ("X-i2c-session", CurrentUser.session_id); 
			HttpResponse rp = httpClient.execute(httpGet);
			//checking response
			HttpEntity entity = rp.getEntity();
			//getting response
			InputStream is = entity.getContent();
			InputStreamReader reader = new InputStreamReader(is);
			JsonReader jReader = new JsonReader(reader);
			jReader.setLenient(true);

			//estoy en { (tengo status y data)
			String status = "";
			// The reader expects a top-level object with status and data; data is parsed only
			// after status has already been read as success, so it relies on status coming first.
			jReader.beginObject();
			//estoy en status y data
			while (jReader.hasNext()) {
				String name = jReader.nextName();
				if (name.equals("status")) {
					status = jReader.nextString();
					l.i("Status: " + status);
				}

				if (status.equals("success")) {
					//leemos el objeto data en busca de download
					if(name.equals("data")){
						jReader.beginObject();
						while(jReader.hasNext()){
							name = jReader.nextName();

							// Only the boolean download flag in data matters; every other field
							// there is skipped so the reader stays positioned for endObject.
							if(name.equals("download")){
								needSynchro = jReader.nextBoolean();	

								l.i("needSynchro: " + needSynchro);
							} else {
								jReader.skipValue();
							}

						}
						//salimos de data
						jReader.endObject();
					}
				}
			}
			//salimos del objeto principal
			jReader.endObject(); 
			//salimos del jreader
			jReader.close();
		} catch (ConnectTimeoutException e) {
			// A connect timeout is reported later by a toast; every other exception just leaves
			// needSynchro false.
			cantSync = true;
		}catch (Exception e) {
			l.e("Error reader NeedSyncro response: "+e);
			e.printStackTrace();
		}
		if(!Tools.compareReaderLocalWithServerVersion("R0_VALMEVIA"))
		{
			if(Tools.compareReaderLocalWithServerVersion("R1_VALMEVIA")){
			}
		}
		
		return needSynchro;
	}

	/**
	 * The same check as askIfNeedsSyncro, but for one package and from that package's own
	 * synced_at date. It blocks on the caller's thread, bounded by 2-second connection and socket
	 * timeouts, and any error returns false.
	 */
	public static boolean askIfBookNeedSync(String packageGuid){
		boolean needSynchro = false;
		String url = "";
		String alldates = Tools.getPackageSyncDate(packageGuid);
		l.i("syncedAt: " + alldates );
		String syncDate = "";
		// With no stored synced_at for the package, a fixed early date is sent instead.
		if(Tools.isDefined(alldates)){
			syncDate = Tools.convertDateStringToDateStringForServer(alldates);
			l.i("syncedAt to server: " + syncDate );
		}else{
			syncDate = Tools.convertDateStringToDateStringForServer("2012-09-18");
		}

		// The guid is sent with its surrounding quotes stripped by Tools.deleteQuotes.
		url = CurrentUser.api 
				+ "api/sync?last_sync="+syncDate
				+"&package_guid="+Tools.deleteQuotes(packageGuid)
				+ "&target=ios"
				+"&check=1";
		l.i("URL: "+ url);

		//request preparation												
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout (httpParams, 2000);  //connection timeout 2 sec
			HttpConnectionParams.setSoTimeout (httpParams, 2000);  //socket timeout 2 sec
			HttpClient httpClient = new DefaultHttpClient (httpParams);
			HttpGet httpGet = new HttpGet(url);
			//enviamos las cabeceras de la session
			httpGet.addHeader ("X-i2c-session", CurrentUser.session_id); 
			HttpResponse rp = httpClient.execute(httpGet);
			//checking response
			HttpEntity entity = rp.getEntity();
			//getting response
			InputStream is = entity.getContent();
			InputStreamReader reader = new InputStreamReader(is);
			JsonReader jReader = new JsonReader(reader);
			jReader.setLenient(true);

			//estoy en { (tengo status y data)
			String status = "";
			jReader.beginObject();
			//estoy en status y data
			while (jReader.hasNext()) {
				String name = jReader.nextName();
				if (name.equals("status")) {
					status = jReader.nextString();
					l.i("Status: " + status);
				}

				if (status.equals("success")) {
					//leemos el objeto data en busca de download
					if(name.equals("data")){
						jReader.beginObject();
						while(jReader.hasNext()){
							name = jReader.nextName();
							if(name.equals("download")){
								needSynchro = jReader.nextBoolean();
								l.i("needSynchro: " + needSynchro);

							} else {
								jReader.skipValue();
							}

						}
						//salimos de data
						jReader.endObject();
					}
				}
			}
			//salimos del objeto principal
			jReader.endObject(); 
			//salimos del jreader
			jReader.close();
		} catch (Exception e) {
			l.e("Error reader NeedSyncro response: "+e.toString());
			e.printStackTrace();
		}
		return needSynchro;
	}


	/**
	 * Without an open SQLite instance the activity returns to the initial load and builds no UI.
	 * Otherwise the dialogs are built before setContentView because setupLoadingDialog already
	 * shows the loading dialog. Then the nav buttons are bound, the activity registers for
	 * connectivity changes, and setNextClick dispatches to the first screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		l.i("CONTAINER ON CREATE");
		super.onCreate(savedInstanceState);

		// Every later step uses SQLiteManager.getInstance(), so the database must be open before
		// any view is built.
		if(SQLiteManager.getInstance() == null){
			l.i("La instancia de SQLite es null");
			Tools.forceToBackToInitialLoad(this);
		}else{
			setupLoadingDialog();
			setupDialogError();
			setupQuitDialog();
			setContentView(R.layout.layout_kiosk_container_view);
			l.i("isLogged: " + CurrentUser.isLogged);
			l.i("username: " + CurrentUser.username);

			// Keeps the screen on while this activity is visible, which covers long syncs and
			// downloads.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Add this activity as persistent listener
			ConnectionManager.getSingleton(this).addListener(this);

			Typeface.createFromAsset(getAssets(), "fonts/Oswald-Light.ttf");

			// obtenemos los botones de la appBar
			btnSync = (ViewNavBarLeftButton) findViewById(R.id.syncButton);
			// Each button gets two drawables and a title string; the My Apps, licences and groups
			// buttons pass the same drawable twice.
			btnSync.initializeButton(R.drawable.sync_on, R.drawable.sync, R.string.sync_navbar_left_title);

			btnMyApps = (ViewNavBarLeftButton) findViewById(R.id.myAppsButton);
			btnMyApps.initializeButton(R.drawable.apps,R.drawable.apps, R.string.my_apps_navbar_left_title);

			btnKiosk = (ViewNavBarLeftButton) findViewById(R.id.kioskButton);
			btnKiosk.initializeButton(R.drawable.quiosco_on,R.drawable.quiosco, R.string.kiosk_navbar_left_title);

			btnLicenses = (ViewNavBarLeftButton) findViewById(R.id.licensesButton);
			btnLicenses.initializeButton(R.drawable.license,R.drawable.license, R.string.licenses_navbar_left_title);

			btnGroups = (ViewNavBarLeftButton) findViewById(R.id.groupsButton);
			btnGroups.initializeButton(R.drawable.groups,R.drawable.groups, R.string.groups_navbar_left_title);

			btnValmevia = (ViewNavBarLeftButton) findViewById(R.id.valmeviaButton);
			btnValmevia.initializeButton(R.drawable.valmevia_on, R.drawable.valmevia, R.string.valmevia_navbar_left_title);

			tvMyAppsNotification = (TextView) findViewById(R.id.navbarleft_bt_notification);

			ivProfile = (ImageView) findViewById(R.id.navitagion_bar_bt_profile);
			// Taken once per creation; CheckSizeOfFilesOnServer clears the field after a requested
			// sync.
			needTocompareFileSizeServerVsDevice = UserPreferences.forceInitialSync;
			pbImportBooks = (ProgressBar) findViewById(R.id.pb_import_books);
			
			setProfileImage();

			// The same view as ivProfile, cast to RoundedImageView so the click handler that opens
			// the profile can be attached.
			RoundedImageView buttonProfile = (RoundedImageView)findViewById(R.id.navitagion_bar_bt_profile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					clickOnProfile();
				}
			});
			// The dialog stays up until a launch method dismisses it; setNextClick picks the first
			// action from Configuration.fragmentToInitKioskContainer.
			showLoading("Final on create");
			setNextClick();

		}

	}

	/**
	 * Repeats the database guard from onCreate; otherwise it refreshes the sync button's asterisk
	 * from the persisted synchronized flag.
	 */
	@Override
	protected void onResume() {
		l.i("CONTAINER ON RESUME");
		super.onResume();
		if(SQLiteManager.getInstance() == null){
			l.i("La instancia de SQLite es null");
			Tools.forceToBackToInitialLoad(this);
		}else{
			setSynchroState();
		}
	}

	/**
	 * Compares the installed versionName with the one saved on the last run and returns true when
	 * they differ. The saved value is rewritten in every case, so the upgrade path runs once per
	 * new install. It also writes the version into the tv_version label.
	 */
	private boolean controlVersion() {
		boolean isOtherVersion = false;
		String versionName = "";
		try{
			versionName = getPackageManager().getPackageInfo(getPackageName() , 0 ).versionName;
		}catch(Exception ex){
			l.e("ActivityContainer.onCreate: " + ex.toString());
			ex.printStackTrace();
		}


		String lastVersion = UserPreferences.getInstance(this).getLastVersion();
		l.i("last version: " + lastVersion);

		// A difference counts unless the saved value is 0.0.0 or starts with 1.5. For example,
		// saved 2.0.1 against installed 2.1.0 sets wasLoggedByActivityLogin, which makes
		// launchSyncDown request a complete sync. It then calls newVersionDetected, which unlinks
		// the account, deletes downloaded files and starts a sync.
		if(!lastVersion.equals(versionName) && !lastVersion.equals("0.0.0")&& !lastVersion.startsWith("1.5")) {
			isOtherVersion = true; 
			UserPreferences.wasLoggedByActivityLogin = true;
			UserPreferences.getInstance(this).setLastVersion(versionName);	
			newVersionDetected();
		} 

		// If getPackageInfo failed, versionName is still empty, and that empty string is what gets
		// stored.
		UserPreferences.getInstance(this).setLastVersion(versionName);

		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		try{

			tvVersion.setText("v" +versionName);
		}catch(Exception ex){
			l.e("Exception setting text version: "+ex);
			ex.printStackTrace();
		}

		l.i("isOtherVersion: " + isOtherVersion);
		return isOtherVersion;
	}


	/**
	 * When returning from the reader (Configuration.comeFromReader), asks the server whether the
	 * book just read has changes and, if online, offers to sync it. Yes runs a book-only sync
	 * down, No marks the sync button. The flag is cleared afterwards, so the prompt appears once
	 * per return.
	 */
	@Override
	protected void onPostResume() {
		l.i("Container onPostresume");

		l.i("vengo del reader? " + Configuration.comeFromReader);
		if(Configuration.comeFromReader){
			if(ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable()){
				askIfBookNeedSync(Configuration.guidPackage);
			}
		}
		if(Configuration.comeFromReader){
			// askIfBookNeedSync blocks the main thread here, bounded by its 2-second connection
			// and socket timeouts.
			if(askIfBookNeedSync(Configuration.guidPackage)){
				if(ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable()){
					l.i("aviso de datos sin sincronizar");
					new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getResources().getString(R.string.file_needs_to_sync))
					.setPositiveButton( "SI", new DialogInterface.OnClickListener( ) {
						@Override public void onClick( DialogInterface dialog, int which ) {
							//sincronizar!!
							if(!Configuration.downloadingBook){
								// BooksSync and packageGuid must be set before launchSyncDown,
								// which reads both to build a book-only URL and then clears
								// BooksSync.
								UserPreferences.BooksSync = true;
								packageGuid = Configuration.guidPackage;
								//para sincronizar al entrar a un libro
								launchSyncDown();
							}else{
								Toast toast = Toast.makeText(ValmeviaApplication.getAppContext(), getString(R.string.error_sync_without_connection), Toast.LENGTH_LONG);
								toast.show();
							}
						}
					})
					.setNegativeButton("NO",new DialogInterface.OnClickListener( ) {
						@Override public void onClick( DialogInterface dialog, int which ) {
							// Declining leaves the data unsynced, so the sync button is marked to
							// remind the user.
							addSyncButtonNotification();
						}

					}).show();
				}
			}
			// Cleared after the check so a later resume without a reader visit does not prompt
			// again.
			Configuration.comeFromReader = false;
		}

		super.onPostResume();
	}


	@Override
	protected void onStart() {
		l.i("Container onStart");
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		l.i("Container onPause");
	}


	/**
	 * Pauses downloads and closes the database before the process is killed, so the static state
	 * in Configuration, CurrentUser and UserPreferences starts fresh on the next launch.
	 */
	@Override
	protected void onDestroy() {
		//pausamos las descargas
		if(ModelsLibrary.getInstance() != null)
			ModelsLibrary.getInstance().pauseAllDownloads();

		if(SQLiteManager.getInstance()!=null)
			SQLiteManager.getInstance().close();
		// killProcess ends the process, so the super call after it is reached only if the kill
		// does not take effect at once.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}


	/**
	 * Only re-applies the version label's current text; it is called after a successful login.
	 */
	private void setIsLoggedIcon() {
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		tvVersion.setText(tvVersion.getText());
	}


	/**
	 * Shows or clears the sync button's asterisk from the persisted synchronized flag; both
	 * helpers post to the UI thread, so this may be called from any thread, and any exception is
	 * caught.
	 */
	private void setSynchroState(){
		try{
			if(UserPreferences.getInstance(this).getIsSynchronized())	{
				deleteSyncButtonNotification();
			}
			else{
				addSyncButtonNotification();
			}
		}catch(Exception ex){
			l.e("Exception setSynchroState: "+ex);
		}
	}

	/**
	 * Shows the user's avatar from external storage when a password is stored and an avatar name
	 * is set. A missing file, a bitmap that fails to decode, or no stored password all give the
	 * default profile drawable, and exceptions are caught. The work is posted to the UI thread so
	 * readyToPlay can call this from any thread.
	 */
	private void setProfileImage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(CurrentUser.hasPasswordStored)
					{
						if(CurrentUser.avatar.equals("")){
							ivProfile.setImageResource(R.drawable.profile);
						} else {
							// The avatar file lives under the user storage folder on external
							// storage, named by CurrentUser.avatar.
							String path = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_USER +CurrentUser.avatar;

							File file = new File(path);
							if(file.exists()){
								Bitmap bmp = Tools.decodeFile(path);
								if(bmp != null){
									ivProfile.setImageBitmap(bmp);
								}else{
									ivProfile.setImageResource(R.drawable.profile);
								}
							}else{
								ivProfile.setImageResource(R.drawable.profile);
							}
						}
					}else{
						ivProfile.setImageResource(R.drawable.profile);
					}
				}catch(Exception e){
					l.e("ActivityContainer.setProfileImage: " + e.toString());
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The initial message is replaced each time launchErrorDialogMessage shows the dialog;
	 * initDownload shows it directly with whatever message it last held.
	 */
	private void setupDialogError() {
		errorDialog = new AlertDialog.Builder(this)
		.setMessage( getResources().getString(R.string.error_not_files_in_package) )
		.create();
		errorDialog.setCancelable(true); 
		errorDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * OK finishes the activity and terminates the process; Cancel only closes the dialog.
	 */
	private void setupQuitDialog() {
		quitDialog = new AlertDialog.Builder(this)
		.setMessage( getResources().getString(R.string.quit_dialog) )
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// finish alone would leave the process and its static state alive, so an exit
				// follows it.
				ActivityContainer.this.finish();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})        
		.create();



	}

	/**
	 * Back on a top-level screen opens the dialog, and a second Back while it is showing hides it.
	 */
	public void launchQuitDialog(){
		if(quitDialog.isShowing())
			quitDialog.hide();
		else quitDialog.show();
	}

	/**
	 * Cancelable and closable by an outside touch, so an error never blocks the screen underneath.
	 */
	public void launchErrorDialogMessage(String message){	
		if(!errorDialog.isShowing()){
			errorDialog.setMessage(message);
			errorDialog.setCancelable(true); 
			errorDialog.setCanceledOnTouchOutside(true);
			errorDialog.show();
		}
	}

	/**
	 * Non-cancelable so the user cannot close it mid-sync; setLoadingMessage also shows it, so the
	 * dialog is on screen from onCreate until a launch method dismisses it.
	 */
	private void setupLoadingDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(false);
		setLoadingMessage(getResources().getString(R.string.loading));
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Null-safe and catches any exception from setMessage or show, so a status update never stops
	 * the caller's flow.
	 */
	private void setLoadingMessage(String message){
		try{
			if(loadingDialog != null){
				loadingDialog.setMessage(message);
				if(!loadingDialog.isShowing())
					loadingDialog.show();
			}
		} catch(Exception e){
			l.e("setDialogMessage " + message + " error " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the user from the database, records the profile as the screen to restore, and opens
	 * it; LaunchProfile dismisses the dialog shown here.
	 */
	private void clickOnProfile(){
		loadingDialog.show();
		CurrentUser.setUserDataGettingFromBBDD();
		Configuration.fragmentToInitKioskContainer = FragmentType.FRAGMENT_PROFILE;
		LaunchProfile();
	}	

	/**
	 * Manual sync entry point. It refuses while offline, or while a file is downloading and the
	 * download manager lists active downloaders, dismissing the dialog and showing a toast.
	 * Otherwise the button is disabled until syncDownFinished or errorWhileSyncro enables it
	 * again, and clickOnMyApps(true, null) starts the sync chain that ends on My Apps.
	 */
	public void clickOnSync(View v){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run(){ showLoading(R.string.synchronizing);
			}
		});

		l.i("----click on sync 1");
		boolean online = ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable();
		if(online)
		{
			// Blocking needs both conditions: a file in DOWNLOADING state and a nonzero count from
			// showDownloadersList.
			if ((areDownloadsInProgress()) && (DownloadManagerPackages.getInstance().showDownloadersList() != 0)){
				loadingDialog.dismiss();
				Toast toast = Toast.makeText(this, getString(R.string.error_syncro_while_login), Toast.LENGTH_LONG);
				toast.show();
			}else{
				// Disabled to stop a second sync from starting while this one runs.
				btnSync.setEnabled(false);

				showLoading(R.string.synchronizing);
				Configuration.clickOnSyncButton = true;
				btnSync.selected();
				clickOnMyApps(true,null);

			}
		}else{
			loadingDialog.dismiss();
			Toast toast = Toast.makeText(this, getString(R.string.error_sync_without_connection), Toast.LENGTH_LONG);
			toast.show();	
		}
		l.i("end syncro code");
	}
	
	public void clickOnMyApps(View v){
		clickOnMyApps(false,null);
	}

	/**
	 * Central router for the My Apps screen and for starting syncs. With a stored password it
	 * records the target screen, My Apps unless fragmentType is given, and then syncs, shows My
	 * Apps, or rebuilds through readyToPlay. Without one it re-reads the stored password state: if
	 * one is now present QuickLogin runs, otherwise the login activity opens with My Apps as the
	 * target.
	 */
	public void clickOnMyApps(boolean needSync, FragmentType fragmentType){
		try{	
			showLoading(R.string.loading_my_apps);
			allowCheckingOfPackagesAndFile = needSync;
			l.i("clickOnMyApps allowCheckingOfPackagesAndFile " + allowCheckingOfPackagesAndFile);
			if(CurrentUser.hasPasswordStored)
			{
				l.i("click on my apps A");
				if(fragmentType == null){
					l.i("click on my apps B");
					Configuration.fragmentToInitKioskContainer = FragmentType.FRAGMENT_MY_APPS;
				}else{
					l.i("click on my apps C");
					Configuration.fragmentToInitKioskContainer = fragmentType;
				}

				if(needSync){
					l.i("click on my apps d");
					// A requested sync pauses every download before the guard below decides
					// whether syncing may go ahead.
					ModelsLibrary.getInstance().pauseAllDownloads();
				}
				// Sync proceeds when no file is DOWNLOADING or the manager lists zero downloaders;
				// otherwise the request falls through to just showing My Apps.
				if(needSync && ((!areDownloadsInProgress()) || (DownloadManagerPackages.getInstance().showDownloadersList() == 0)))
				{
					l.i("click on my apps e");
					needToRefreshProfile = false;
					showLoading(R.string.synchronizing);
					launchSyncUp();
				}else{
					l.i("click on my apps f");

					// Loaded packages are shown directly; an empty list goes through readyToPlay,
					// which rebuilds the models from SQLite before showing the screen.
					if ((ModelsLibrary.getInstance().getPackagesAvailable().size() > 0)){
						l.i("click on my apps g");
						
						showLoading(R.string.launching_my_apss);
						l.i("------- launchMyApps 2");
						launchMyApps();
					}else{
						l.i("click on my apps h");
						showLoading(R.string.system_ready);
						l.i("ready to play 1");
						readyToPlay();
					}
				}
			}else{	

				l.i("click on my apps i");
				// Re-reads whether a password is stored, since the flag may be stale after a login
				// or unlink elsewhere.
				CurrentUser.setIfPasswordStored();
				if(CurrentUser.hasPasswordStored){
					l.i("click on my apps j");
					new QuickLogin().execute();
				}else{
					l.i("click on my apps k");
					needToRefreshProfile = true;
					Configuration.fragmentToInitKioskContainer = FragmentType.FRAGMENT_MY_APPS;
					clickOnLogin();
				}
			}
		}catch(Exception ex){
			l.e("Exception Click on my apps " +ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Licences cannot be entered while books are downloading; the same two-part download test as
	 * clickOnSync blocks it, with a fixed Spanish toast instead of a string resource.
	 */
	public void clickOnLicenses(View v){
		if ((areDownloadsInProgress()) && (DownloadManagerPackages.getInstance().showDownloadersList() != 0)){
			Toast toast = Toast.makeText(this, "No se pueden introducir licencias mientras se descargan libros", Toast.LENGTH_LONG);
			toast.show();
		}else{
		
			disableAllOtherButtons();
			btnLicenses.selected();
			LaunchLicenses();
		}
	}

	public void clickOnValmevia(View v){
		l.i("click on valmevia");
		l.i("user api: "+ CurrentUser.api);
		
		// Mindmap is started as a new task; the table check and version lookup that follow do not
		// change any state.
		Intent intent = new Intent(this, Mindmap.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		
		boolean usersTableExists = SQLiteManager.getInstance().existTable("i2c_s_users");
		l.i("exist i2c_user: "+ usersTableExists);
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			l.i("version code: " + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	public void clickOnGroups(View v){
		launchGroups();
	}

	/**
	 * The kiosk fragment is created once and kept; replace runs only when it is not already
	 * attached, and each replace goes on the back stack so Back can return.
	 */
	public void clickOnKiosk(View v){
		setCurrentFragment(FragmentType.FRAGMENT_KIOSK);
		if(fragmentKiosk == null){
			fragmentKiosk = new FragmentKiosk();
		}
		if(!fragmentKiosk.isAdded()){
			getFragmentManager().beginTransaction()
			.replace(R.id.layout_content_frame, fragmentKiosk, FragmentType.FRAGMENT_KIOSK.toString())
			.addToBackStack(null)
			.commit();
		}
		disableAllOtherButtons();
		btnKiosk.selected();
	}

	/**
	 * Passes the school-year guid before attaching; unlike clickOnKiosk it leaves the nav button
	 * selection as it was.
	 */
	public void clickOnKioskSeeAll(){
		setCurrentFragment(FragmentType.FRAGMENT_KIOSK_SEEALL);
		if(fragmentKioskSeeAll == null){
			fragmentKioskSeeAll = new FragmentKioskSeeAll();
		}
		fragmentKioskSeeAll.setSchoolYearGUID(schoolYearGUID);
		if(!fragmentKioskSeeAll.isAdded()){
			getFragmentManager().beginTransaction()
			.replace(R.id.layout_content_frame, fragmentKioskSeeAll, FragmentType.FRAGMENT_KIOSK_SEEALL.toString())
			.addToBackStack(null)
			.commit();
		}
	}


	/**
	 * The login type extra tells the login activity which mode to run in; the ordinal request code
	 * lets onActivityResult recognise its result.
	 */
	public void clickOnLogin(){
		Intent intentActivityLogin = new Intent(this, ActivityLogin.class);
		intentActivityLogin.putExtra("login_type", "type_login");
		startActivityForResult(intentActivityLogin,ActivitiesId.ACTIVITY_LOGIN.ordinal());
	}

	//*************************************************************************************************************************
	//**************************************						Lanzaadores de fragmentos(pestañas) ********************
	//*************************************************************************************************************************

	public void clickOnKioskPackage(ModelPackage modelPackage){

		// Package detail is added over the current screen, not replaced, so the list underneath
		// stays. The fragment is found by the FRAGMENT_PACKAGE tag; a new or detached one receives
		// modelPackage before it is added, while one already attached keeps its earlier package.
		setCurrentFragment(FragmentType.FRAGMENT_PACKAGE_DETAIL); 
		fragmentPackageDetail = (FragmentPackageDetail) getFragmentManager().findFragmentByTag(FragmentType.FRAGMENT_PACKAGE.toString());
		if (fragmentPackageDetail == null){
			fragmentPackageDetail = new FragmentPackageDetail();
		}
		if (!fragmentPackageDetail.isAdded())
		{
			fragmentPackageDetail.setModelPackage(modelPackage);
			getFragmentManager()
			.beginTransaction()
			.add(R.id.layout_content_frame, fragmentPackageDetail,FragmentType.FRAGMENT_PACKAGE.toString())
			.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out)
			.addToBackStack(null)
			.commit();
		}
	}
	
	
	/**
	 * Teachers who own the group get the teacher detail screen; everyone else, including teachers
	 * viewing someone else's group, gets the student detail.
	 */
	public void clickOnGroup(ModelGroup modelGroup){


		l.i("owner? " + CurrentUser.guid +" - "+ modelGroup.owner_guid);
		// owner_guid has its quotes removed so it compares equal to CurrentUser.guid; any other
		// role skips the comparison.
		if(CurrentUser.roleType== RoleType.TEACHER && CurrentUser.guid.equals(Tools.deleteQuotes(modelGroup.owner_guid))){
			setCurrentFragment(FragmentType.FRAGMENT_GROUP_DETAIL_TEACHER);

			if(fragmentGroupDetailTeacher == null){
				fragmentGroupDetailTeacher = new FragmentGroupDetailTeacher();
			}
			if (!fragmentGroupDetailTeacher.isAdded())
			{
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.layout_content_frame, fragmentGroupDetailTeacher,FragmentType.FRAGMENT_GROUP_DETAIL_TEACHER.toString())
				.addToBackStack(null)
				.commit();
			}
			fragmentGroupDetailTeacher.setModelPackage(modelGroup);
		}else{
			setCurrentFragment(FragmentType.FRAGMENT_GROUP_DETAIL_STUDENT);

			if(fragmentGroupDetailStudent == null){
				fragmentGroupDetailStudent = new FragmentGroupDetailStudent();
			}
			fragmentGroupDetailStudent.setModelPackage(modelGroup);
			if (!fragmentGroupDetailStudent.isAdded())
			{


				getFragmentManager()
				.beginTransaction()
				.replace(R.id.layout_content_frame, fragmentGroupDetailStudent, FragmentType.FRAGMENT_GROUP_DETAIL_STUDENT.toString())
				.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out)
				.addToBackStack(null)
				.commit();
			}
		}
	}
	
	/**
	 * Reuses the cached create-group fragment, so images picked through selectImage reach the same
	 * instance in onActivityResult.
	 */
	public void clickOnCreateGroup(){


		setCurrentFragment(FragmentType.FRAGMENT_CREATE_GROUP);

		if(fragmentCreateGroup == null){
			fragmentCreateGroup = new FragmentCreateGroup();
		}
		if (!fragmentCreateGroup.isAdded())
		{


			getFragmentManager()
			.beginTransaction()
			.replace(R.id.layout_content_frame, fragmentCreateGroup, FragmentType.FRAGMENT_CREATE_GROUP.toString())
			.addToBackStack(null)
			.commit();
		}
	}

	
	
	/**
	 * Acts on a tapped package according to its download state, unless it has expired. ON_CLOUD
	 * and DOWNLOAD_PAUSED start a download on a new thread, DOWNLOADING pauses it, and DOWNLOADED
	 * opens it after an optional book sync prompt. NEEDS_UPDATE downloads again only when tapped
	 * from the needs-update list and otherwise opens the current copy.
	 * Configuration.downloadingBook records whether a download was started here.
	 */
	public void clickOnMyAppsPackage(final ModelPackage modelPackage, AdapterType adapterType){
		l.i("click package download state: " +modelPackage.downloadState.toString() );
		// In import mode, any package that is not DOWNLOADED, DOWNLOAD_PAUSED or NEEDS_UPDATE is
		// copied from local storage by ImportBook instead of being downloaded or checked for
		// expiry.
		if(Configuration.importMode && ((modelPackage.downloadState != DownloadState.DOWNLOADED)&&(modelPackage.downloadState != DownloadState.DOWNLOAD_PAUSED))&&(modelPackage.downloadState != DownloadState.NEEDS_UPDATE))
		{
			auxModelPackage = modelPackage;
			new ImportBook().execute();
		}else{
			//Comprobamos la caducidad del paquete
			if(!Tools.hasPacakgeExpired(modelPackage)){
			if(modelPackage.downloadState == DownloadState.ON_CLOUD){
				// The state changes before the thread starts, so the list shows it as downloading
				// at once and a second tap takes the pause branch.
				modelPackage.downloadState = DownloadState.DOWNLOADING;

				fragmentMyApps.updateAdapter();
				// The download setup runs on a new thread so the tap returns immediately.
				new Thread(new Runnable() {
					public void run() {
						downloadPackage(modelPackage);
					}
				}).start();
				Configuration.downloadingBook = true;
			}
			else if(modelPackage.downloadState == DownloadState.DOWNLOADING){
				synchronized (modelPackage) {
					new Thread(new Runnable() {
						public void run() {
							pauseDownloadPackage(modelPackage);
						}
					}).start();	
				}	
				Configuration.downloadingBook = false;

			}
			else if(modelPackage.downloadState == DownloadState.DOWNLOAD_PAUSED){
				modelPackage.downloadState = DownloadState.DOWNLOADING;
				fragmentMyApps.updateAdapter();
				new Thread(new Runnable() {
					public void run() {
						downloadPackage(modelPackage);
					}
				}).start();
				Configuration.downloadingBook = true;
			}
			else if(modelPackage.downloadState == DownloadState.DOWNLOADED){
				Configuration.downloadingBook = false;
				
				Tools.enableStrictMode();
				Configuration.guidPackage = modelPackage.guid;
				// The prompt appears only when the server reports changes and a connection exists;
				// otherwise, including when the check fails, the book opens at once.
				if(askIfBookNeedSync(modelPackage.guid)){
					if(ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable()){
						l.i("modelPackage guid: " + modelPackage.guid);
						new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(getResources().getString(R.string.file_needs_to_sync))
						.setPositiveButton( "SI", new DialogInterface.OnClickListener( ) {
							@Override public void onClick( DialogInterface dialog, int which ) {
								//sincronizar!!
								if(!Configuration.downloadingBook){
									showLoading("sincronizando");
									UserPreferences.BooksSync = true;
									packageGuid = Configuration.guidPackage;
									//para sincronizar al entrar en el libro
									launchSyncDown();
									deleteSyncButtonNotification();
								}else{
									Toast toast = Toast.makeText(ValmeviaApplication.getAppContext(), getString(R.string.error_sync_without_connection), Toast.LENGTH_LONG);
									toast.show();
								}
							}
						})
						.setNegativeButton("NO",new DialogInterface.OnClickListener( ) {
							@Override public void onClick( DialogInterface dialog, int which ) {
								// Choosing No leaves the book unsynced, marks the sync button and
								// opens the book.
								addSyncButtonNotification();
								openPackage(modelPackage);
							}

						}).show();
					}else{
						openPackage(modelPackage);
					}
				}else{
					openPackage(modelPackage);
				}

			}
			else if(modelPackage.downloadState == DownloadState.NEEDS_UPDATE){
				l.i("package needs update");
				// Only taps from the needs-update list clear that tab's badge and download the new
				// version; fragmentMyApps must already exist for this path.
				if(adapterType == AdapterType.NEEDS_UPDATE){
					//borrar pestaña de notificacion
					fragmentMyApps.btnUpdate.deleteNotification();
					downloadPackage(modelPackage);
				}else{
					openPackage(modelPackage);
				}
			}
			}else{
			Tools.showToast(this, R.string.error_package_expired);
		}
		}
		l.i("click en libro descargando a: " + Configuration.downloadingBook);
	}



	/**
	 * First step of the sync chain: SyncUpJsonGenerator sends local changes and is given this
	 * activity, whose syncUpFinished or errorWhileSyncro continues the chain. Offline, a toast is
	 * shown and readyToPlay still loads the UI from the database.
	 */
	private void launchSyncUp(){

		//Enviamos sincro si hay conexion
		boolean online = ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable();
		if(online)
		{
			showLoading(R.string.synchronizing);
			l.i("----click on sync 2");
			// Returns at once; the result arrives later through the SynchroInterface callbacks.
			SyncUpJsonGenerator.getInstance().syncUp(this);
		}else{
			Toast toast = Toast.makeText(this, getString(R.string.error_sync_without_connection), Toast.LENGTH_LONG);
			toast.show();
			l.i("ready to play");
			readyToPlay();
		}		
	}



	/**
	 * Builds the sync-down URL for one of three cases and hands it to SynchroManager, which
	 * answers through syncDownFinished or errorWhileSyncro. Offline it shows a toast and goes
	 * straight to readyToPlay.
	 */
	private void launchSyncDown(){
		String url = "";
		boolean online = ConnectionManager.getSingleton(this).isConnectionAvailable();
		if(online)
		{
			// Book-only case: only packageGuid is synced, from its own synced_at date.
			if(UserPreferences.BooksSync){
				l.i("syncdown: para libros");
				String syncDate = Tools.convertDateStringToDateStringForServer(Tools.getPackageSyncDate(packageGuid));
				l.i("syncdate: "+ syncDate);
				l.i("packageGuid: " +packageGuid);
				// If the converted date is not defined, the fixed fallback date is used instead.
				if(!Tools.isDefined(syncDate)){
					syncDate = Tools.convertDateStringToDateStringForServer("2012-09-18");
				}

				url = CurrentUser.api + "api/sync?last_sync="+syncDate+"&package_guid=" +Tools.deleteQuotes(packageGuid)+ "&target=ios";
				// The package's synced_at is stamped with the current time when the request is
				// launched, not when it succeeds.
				SQLiteManager.getInstance().updateRecord("i2c_s_packages", Configuration.fieldKeyToChangeRecords, packageGuid, "synced_at", Tools.convertDateFromDeviceToServer(Tools.getFormattedDate()));
				l.i("url para sincro de libros" + url);
			}else{
				// After a login through the login activity, or a detected new version, a complete
				// sync from the fixed date is requested.
				if(UserPreferences.wasLoggedByActivityLogin){
					String syncDate = Tools.convertDateStringToDateStringForServer("2012-09-18");
					// With forceInitialSync the URL omits exclude_deleted=1, so deleted records
					// are included in the response.
					if(UserPreferences.forceInitialSync){
						l.i("syncdown: no excluyo los delete");
						url = CurrentUser.api + "api/sync?last_sync="+ syncDate +"&target=ios";
					}else{
						l.i("syncdown: excluyo los delete");
						url = CurrentUser.api + "api/sync?last_sync="+ syncDate +"&exclude_deleted=1&target=ios";
					}
					showLoading(R.string.initial_updating);
					l.i("****COMPLETE SYNC " + syncDate +" URL " + url);
				}else{
					// Incremental case, built like askIfNeedsSyncro's URL but without check=1 and
					// without only_auth.
					String syncDate;
					String s = Tools.convertFromArrayToString(Tools.getGuidsForSync());
					String alldates = Tools.convertFromArrayToString(Tools.getDataForSync());
					syncDate = Tools.convertDateFromDeviceToServer(UserPreferences.getInstance(this).getLastSyncDownDate());
					syncDate = Tools.convertDateStringToDateStringForServer(syncDate);
					// No per-package guids means only the general last-sync date is sent.
					if(!Tools.isDefined(s)){
						l.i("NO tenemos guids asi que sincronizamos como antes");
						url = CurrentUser.api + "api/sync?last_sync="+syncDate+"&target=ios";
					}else{
						l.i("tenemos guids asi que los a\u00f1adimos a la sincro");
						url = CurrentUser.api + "api/sync?last_sync="+alldates+"&package_guid="+s+"&general_last_sync=" + syncDate+ "&target=ios";

					}
					// Each package in the sync list gets synced_at set to now; quotes are added
					// back to each guid before it is matched against the key column.
					ArrayList<String> listGuids = Tools.getGuidsForSync();
					for(int i=0; i<listGuids.size(); i++){
						SQLiteManager.getInstance().updateRecord("i2c_s_packages", Configuration.fieldKeyToChangeRecords, Tools.addCuotesAtStartAndEnd(listGuids.get(i)), "synced_at", Tools.convertDateFromDeviceToServer(Tools.getFormattedDate()));
					}
					showLoading(R.string.normal_updating);
					l.i("****NORMAL SYNC " + syncDate +" URL " + url);
				}
			}
			// lanzamos la peticion de sincronizacion de bajada
			SynchroManager.getInstance().launchSyncroRequest( this, SynchroType.SYNC_DOWN.toString(), url ,"X-i2c-session", CurrentUser.session_id);
			// Cleared right after launching, so any later sync is general again unless a caller
			// sets it anew.
			UserPreferences.BooksSync = false;
		}else{
			Toast toast = Toast.makeText(this, getString(R.string.error_sync_without_connection), Toast.LENGTH_LONG);
			toast.show();
			l.i("ready to play 3");
			readyToPlay();
		}		
	}

	/**
	 * Dismisses the loading dialog, reloads user data and shows the profile fragment, reusing one
	 * found by tag. No nav button is left selected afterwards, since the profile opens from the
	 * avatar and not from the bar.
	 */
	private void LaunchProfile(){
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}	
		CurrentUser.setUserDataGettingFromBBDD();

		setCurrentFragment(FragmentType.FRAGMENT_PROFILE); //control del container
		fragmentProfile = (FragmentProfile) getFragmentManager().findFragmentByTag(FragmentType.FRAGMENT_PROFILE.toString());
		if(fragmentProfile == null){
			fragmentProfile = new FragmentProfile();
		}


		if(!fragmentProfile.isAdded()){
			getFragmentManager().beginTransaction()
			.replace(R.id.layout_content_frame, fragmentProfile, FragmentType.FRAGMENT_PROFILE.toString())
			.addToBackStack(null)
			.commit();
		}
		disableAllOtherButtons();

	}

	/**
	 * Can be called from any thread; the work is posted to the UI thread. A new FragmentMyApps is
	 * created only when none is found by tag, and only then is it handed the package list; an
	 * existing one keeps its list and is refreshed through updateFragmentsAdapters.
	 */
	private void launchMyApps(){

		try{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run(){

					try{
						setCurrentFragment(FragmentType.FRAGMENT_MY_APPS); //control del container
						btnMyApps.resetNotification();


						fragmentMyApps = (FragmentMyApps) getFragmentManager().findFragmentByTag(FragmentType.FRAGMENT_MY_APPS.toString());
						// A FragmentMyApps restored by the fragment manager is reused as-is, so
						// its package list is not reset here.
						if(fragmentMyApps == null){
							fragmentMyApps = new FragmentMyApps(ActivityContainer.this);
							l.i("Vuelvo a cargar mis setPackages: " + ModelsLibrary.getInstance().getPackagesAvailable());
							fragmentMyApps.setPackages(ModelsLibrary.getInstance().getPackagesAvailable());
						}
						if(!fragmentMyApps.isAdded())
						{
							getFragmentManager().beginTransaction()
							.replace(R.id.layout_content_frame, fragmentMyApps,FragmentType.FRAGMENT_MY_APPS.toString())
							.addToBackStack(null)
							.commit();
						}
						disableAllOtherButtons();
						btnMyApps.selected();
						if(loadingDialog != null && loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
					}catch( Exception ex){
						l.e("launchMyApps "+ex.toString());
						ex.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			l.e("Error " + e.toString());
			e.printStackTrace();
		}

	}
	
	

	/**
	 * Re-reads the user's role from the library before the groups screen builds, then refreshes
	 * its list synchronously and dismisses the loading dialog.
	 */
	private void launchGroups(){
		currentFragment = FragmentType.FRAGMENT_GROUPS;
		setCurrentFragment(FragmentType.FRAGMENT_GROUPS); //control del container
		// The role stored here also decides, in clickOnGroup, between the teacher and student
		// detail screens.
		CurrentUser.roleType = ModelsLibrary.getInstance().getRoleType();

		FragmentGroups fragmentGroups = (FragmentGroups) getFragmentManager().findFragmentByTag(FragmentType.FRAGMENT_GROUPS.toString());
		if(fragmentGroups == null){
			fragmentGroups = new FragmentGroups();
		}
		if(!fragmentGroups.isAdded())
		{
			l.i("añado fragme");
			getFragmentManager().beginTransaction()
			.replace(R.id.layout_content_frame, fragmentGroups, FragmentType.FRAGMENT_GROUPS.toString())
			.addToBackStack(null)
			.commit();

		}
		disableAllOtherButtons();
		btnGroups.selected();
		if(fragmentGroups != null){
			// Any exception from the refresh is caught, so the screen switch and dialog dismissal
			// still happen.
			try{
				fragmentGroups.updateAdapterNoThread();
			}catch(Exception ex){
				l.e("Error al update apdater" + ex);
				ex.printStackTrace();
			}
		}

		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	/**
	 * Unlike the other launchers it leaves the button selection unchanged; clickOnLicenses selects
	 * the button before calling it, while setNextLaunch does not.
	 */
	private void LaunchLicenses(){
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		setCurrentFragment(FragmentType.FRAGMENT_LICENCES); //control del container
		fragmentLicense = (FragmentLicenses) getFragmentManager().findFragmentByTag(FragmentType.FRAGMENT_LICENCES.toString());
		if(fragmentLicense == null){
			fragmentLicense = new FragmentLicenses();
		}
		if(!fragmentLicense.isAdded()){

			getFragmentManager()
			.beginTransaction()
			.replace(R.id.layout_content_frame, fragmentLicense, FragmentType.FRAGMENT_LICENCES.toString())
			.addToBackStack(null)
			.commit();
		}
	}


	//*************************************************************************************************************************
	//**************************************						Metodos de utilidad ********************
	//*************************************************************************************************************************


	//Metodos para lanzar la siguiente actividad del container
	private void openHome() {
		Intent intentActivityHome = new Intent(this, ActivityHome.class);
		startActivity(intentActivityHome);
	}

	/**
	 * openPackage stores the selected package in ModelsLibrary and its guid in
	 * Configuration.guidPackage before this runs.
	 */
	private void openReader() {
		Intent intentActivityReader = new Intent(this, ActivityReader.class);
		startActivity(intentActivityReader);
	}

	//Metodo que desactiva el estado seleccionado (style state) de los botones del container
	private void disableAllOtherButtons(){
		// Clears the selected look on the four screen buttons before a caller selects the new one;
		// the sync button keeps its own state. Any exception, such as a button not yet bound, is
		// caught.
		try{
			btnMyApps.unSelected();
			btnKiosk.unSelected();
			btnLicenses.unSelected();
			btnGroups.unSelected();
		}catch(Exception ex){
			l.e("disableAllOtherButtons: " +ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when the menu was inflated, so no menu appears if menu is null or
	 * inflation throws.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = false;
		try{
			if(menu != null){
				getMenuInflater().inflate(R.menu.main, menu);   
				res = true;
			}
		}catch(Exception e){
			l.e("Inflate menu exception: " + e);
		}
		return res;	

	}

	//*************************************************************************************************************************
	//**************************************						Metodos para el manager de descargas ********************
	//*************************************************************************************************************************
	private void downloadPackage(final ModelPackage modelPackage){
		// Online, CheckFilesXItem runs first and its onPostExecute calls initDownload when no
		// error was recorded. Offline, an error dialog appears and the package goes back to
		// DOWNLOAD_PAUSED; both steps are posted to the UI thread because this can run on a worker
		// thread.
		if(ConnectionManager.getSingleton(this).isConnectionAvailable()){
			new CheckFilesXItem().execute(modelPackage);
		}else{
			l.i("no hay conexion disponible");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					launchErrorDialogMessage(getResources().getString(R.string.error_login_failure_noconnection));
					modelPackage.setDownloadState(DownloadState.DOWNLOAD_PAUSED);
				}
			});
		}
	}

	/**
	 * SetFileSize runs on its own thread, filling server and local byte counts for each file,
	 * while DownloadManagerPackages starts the download. A false return shows the error dialog,
	 * and true refreshes the My Apps list.
	 */
	private void initDownload(ModelPackage modelPackage) {
		SetFileSize setFileSizeThread = new SetFileSize(modelPackage);
		setFileSizeThread.start();
			if(!DownloadManagerPackages.getInstance().downloadPackage(modelPackage)){
				l.e("error download package");
				errorDialog.show();
			}else{
				updateFragmentsAdapters();
			}
	}
	
	private void pauseDownloadPackage( ModelPackage modelPackage) {
		l.i("pauso package");
		DownloadManagerPackages.getInstance().pause(modelPackage);
	}

	/**
	 * Can be called off the UI thread; the message shows only if no other error is already on
	 * screen.
	 */
	public void downloadException(final String name){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){	
				launchErrorDialogMessage(getString(R.string.error_downloading_package)+ " "+ name);	
			}
		});
	}



	/**
	 * Badges the needs-update tab of My Apps; nothing happens if that fragment has not been
	 * created yet.
	 */
	public void addNeedsUpdateNotification(){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run(){
				l.i("update fragmentMyApps: " + String.valueOf(fragmentMyApps));
				if(fragmentMyApps != null)
					fragmentMyApps.btnUpdate.addNotification();
			}
		});
	}

	public void addMyappsTabletButtonNotification(){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run(){
				l.i("update fragmentMyApps: " + String.valueOf(fragmentMyApps));
				if(fragmentMyApps != null){
					fragmentMyApps.btnTablet.addNotification();
				}
			}
		});
	}


	/**
	 * Marks the sync button as having pending work. Callers are setSynchroState when
	 * unsynchronized, InstantiateModelFromBBDD when the server reports downloads, a declined book
	 * sync, and a finished import.
	 */
	public void addSyncButtonNotification(){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run(){
				btnSync.addAsterisc();
			}
		});
	}

	public void deleteSyncButtonNotification(){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run(){
				btnSync.deleteNotification();
			}
		});
	}

	/**
	 * Refreshes the My Apps list on the UI thread; it does nothing before the fragment exists.
	 */
	public void updateFragmentsAdapters(){	
		runOnUiThread(new Runnable()
		{
			@Override
			public void run(){
				if(fragmentMyApps != null)
				{	
					fragmentMyApps.updateAdapter();
				}
			}
		});
	}

	/**
	 * Builds the full package, item and file model from SQLite: each package linked to the user,
	 * its items, and for each item with at least one file, the item with its files and their
	 * download info. Items with no files are left out entirely. The rebuild runs after a sync or
	 * when no packages are loaded, and otherwise keeps the current models.
	 */
	private void fillPackagesForDownload(final boolean afterSync){
		
		l.i("relleno paquetes fillPackagesAvailable "+ afterSync);
		// Without afterSync a non-empty library is kept as it is, so this is cheap on repeat
		// visits.
		if(afterSync || ModelsLibrary.getInstance().getPackagesAvailable() == null || ModelsLibrary.getInstance().getPackagesAvailable().size() == 0){
			
			l.i("si que entro fillPackagesAvailable");
			Cursor cPackages = null;
			Cursor cItems = null;
			Cursor cFiles = null;
			
			// reseteamos la lista de libros disponibles ya que los acabamos de obtener de la ddbb
			ModelsLibrary.getInstance().resetModelsLibrary();

			try{

				// The library is reset before these list references are taken, so the lists filled
				// here are the library's current ones.
				ArrayList<ModelPackage> packagesAvailable = ModelsLibrary.getInstance().getPackagesAvailable();
				ArrayList<ModelItem> itemsAvailable = ModelsLibrary.getInstance().getItemsAvailable();
				ArrayList<ModelFile> filesAvailable = ModelsLibrary.getInstance().getFilesAvailable();
				cPackages = SQLiteManager.getInstance().launchQuery("SELECT p.* FROM i2c_s_packages p INNER JOIN i2c_aux_packages_x_users pu WHERE pu.package_guid = p.guid");
				l.i("------- query packages x user: SELECT p.* FROM i2c_s_packages p INNER JOIN i2c_aux_packages_x_users pu WHERE pu.package_guid = p.guid");
				while(cPackages.moveToNext()){
					l.i("------- count of packages: "+ cPackages.getCount());
					ModelPackage modelPackage = new ModelPackage(this);
					modelPackage.fillWithCursor(cPackages);
					packagesAvailable.add(modelPackage);
					//Consultamos todos los items relacionados con el paquete	

					String packageGuidLiteral = DatabaseUtils.sqlEscapeString(Tools.deleteQuotes(modelPackage.guid));
					// The guid is unquoted and then passed through sqlEscapeString, which wraps it
					// in single quotes and doubles any inner quote, producing a valid SQL literal.
					cItems = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_items WHERE package_guid = " + packageGuidLiteral);
					l.i("-------- query items x package: SELECT DISTINCT * FROM i2c_items WHERE package_guid = " + packageGuidLiteral);
					l.i("-------- count of items: "+ cItems.getCount());
					try{
						while(cItems.moveToNext()){
							
							//se obtiene el id del item actual
							String itemGuid = DatabaseUtils.sqlEscapeString(Tools.getDataFromDDBB(cItems, "guid"));

							//consultamos todos los ficheros relacionados con el item
							cFiles = SQLiteManager.getInstance().launchQuery("SELECT * FROM i2c_files where guid IN (SELECT i2c_files_x_items.file_guid FROM i2c_files_x_items WHERE i2c_files_x_items.item_guid = "+ itemGuid + ")");

							l.i("------- query files x item: SELECT * FROM i2c_files where guid IN (SELECT i2c_files_x_items.file_guid FROM i2c_files_x_items WHERE i2c_files_x_items.item_guid = "+ itemGuid);
							l.i("------- count files: "+ cFiles.getCount());
							try{
								// An item is added only when it has files, so packages may end up
								// with fewer items than the table holds.
								if(cFiles.getCount() > 0){
									
									ModelItem modelItem = new ModelItem();
									modelItem.fillWithCursor(cItems);
									itemsAvailable.add(modelItem);
									modelItem.modelPackage = modelPackage;

									modelItem.fillWithCursor(cItems);

									modelPackage.items.add(modelItem);

									//rellenamos la lista de ficheros (modeFile) del item

									while(cFiles.moveToNext()){
										ModelFile modelFile = new ModelFile();
										modelFile.fillWithCursor(cFiles); // fill filename, pathfile, ....
										
										//set downloadInfo
										String  urlForDownload = Configuration.URL_FOR_DOWNLOAD_PREFIX + modelPackage.package_identifier + "/version_descargable/" + modelFile.path;
										String pathToSaveFileDownloaded = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + modelPackage.package_identifier + File.separator;

										modelFile.setDownloadInfo(urlForDownload,
												pathToSaveFileDownloaded,
												true,
												false,
												false);

										//añadimos el fichero
										filesAvailable.add(modelFile);

										//añadimos las relaciones File -> Item e Item -> File
										modelFile.items.add(modelItem);
										// Links run both ways, file to item and item to file, so
										// code can walk from either side.
										modelItem.files.add(modelFile);
									}

								}						
							} catch (Exception e){
								l.e("Error filling files " + e.toString());
								e.printStackTrace();
							} finally {
								// Each file cursor is closed in finally even when filling fails,
								// and the loop goes on with the next item.
								cFiles.close();
							} 

						}
					} catch (Exception e){
						l.e("Error filling items " + e.toString());
						e.printStackTrace();
					} finally {
						cItems.close();
					}
				}

				//Al entrar en mis apps paramos todas las descargas 
				for(ModelPackage mp : packagesAvailable){
					// Any package found DOWNLOADING after the reload is paused, so downloads never
					// resume on their own after a rebuild.
					if(mp.downloadState.equals(DownloadState.DOWNLOADING))
						pauseDownloadPackage(mp);
				}
			}

			catch(Exception e){
				l.e("Filling packages" + e.toString());
				e.printStackTrace();
			}
			finally{
				if(cPackages != null)
					cPackages.close();	
			}		
		}
	}

	/**
	 * Lighter rebuild used by InstantiateModelFromBBDD: only packages are loaded, each given one
	 * ModelFile whose path is the package version and whose state comes from the package's
	 * downloaded column. As in fillPackagesForDownload, a non-empty library is kept unless
	 * afterSync is true.
	 */
	private void fillPackagesAvailable(boolean afterSync){
		l.i("relleno paquetes fillPackagesAvailable "+ afterSync);
		if(afterSync || ModelsLibrary.getInstance().getPackagesAvailable() == null || ModelsLibrary.getInstance().getPackagesAvailable().size() == 0){
			l.i("si que entro fillPackagesAvailable");
			Cursor cPackages = null;
			// reseteamos la lista de libros disponibles ya que los acabamos de obtener de la ddbb
			ModelsLibrary.getInstance().resetModelsLibrary();

			try{
				ArrayList<ModelPackage> packagesAvailable = ModelsLibrary.getInstance().getPackagesAvailable();
				cPackages = SQLiteManager.getInstance().launchQuery("SELECT p.* FROM i2c_s_packages p INNER JOIN i2c_aux_packages_x_users pu WHERE pu.package_guid = p.guid");

				l.i("------- query packages x user: SELECT p.* FROM i2c_s_packages p INNER JOIN i2c_aux_packages_x_users pu WHERE pu.package_guid = p.guid");
				while(cPackages.moveToNext()){

					l.i("------- count of packages: "+ cPackages.getCount());
					ModelPackage modelPackage = new ModelPackage(this);
					modelPackage.fillWithCursor(cPackages);
					packagesAvailable.add(modelPackage);

					//añadir fichero de la version
					ModelFile modelFile = new ModelFile();
					// The version string becomes the file's path, and the package's downloaded
					// value becomes its state below.
					modelFile.path = modelPackage.version;
					modelFile.downloaded = modelPackage.downloaded;
					l.i("modelFile.downloaded: " + modelFile.downloaded);
					// downloaded is parsed as an int and used as an index into
					// DownloadState.values(), so the column must hold a state's ordinal; for
					// example 0 maps to the first constant. A non-numeric or out-of-range value
					// throws, and the outer catch then leaves the list partly filled.
					modelFile.downloadState = DownloadState.values()[Integer.valueOf(modelFile.downloaded)];
					l.i("modelFile.downloadState: " + modelFile.downloadState);
					modelFile.modelPackage = modelPackage;
					modelPackage.files.add(modelFile);


				}

				//Al entrar en mis apps paramos todas las descargas 
				for(ModelPackage mp : packagesAvailable){
					if(mp.downloadState.equals(DownloadState.DOWNLOADING))
						pauseDownloadPackage(mp);
				}
			}

			catch(Exception e){
				l.e("Filling packages" + e.toString());
				e.printStackTrace();
			}
			finally{
				if(cPackages != null)
					cPackages.close();
			}	
		}
	}
	
	
	/**
	 * Walks every user package, its items and their files in SQLite. For each file row whose
	 * deleted_at is set, it removes the downloaded file and the row through
	 * cleanRecordMarkedAsDeletedOnDDBB.
	 */
	public void refreshDDBBAndClean(){

		Cursor cPackages = null;
		Cursor cItems = null;
		Cursor cFiles = null;
		try{

			cPackages = SQLiteManager.getInstance().launchQuery("SELECT p.* FROM i2c_s_packages p INNER JOIN i2c_aux_packages_x_users pu WHERE pu.package_guid = p.guid");
			while(cPackages.moveToNext()){

				Tools.getDataFromDDBB(cPackages, "title");
				String packageIdentifier = Tools.getDataFromDDBB(cPackages, "package_identifier");
				String packageGuidLiteral = DatabaseUtils.sqlEscapeString(Tools.getDataFromDDBB(cPackages, "guid"));

				Tools.getDataFromDDBB(cPackages, "deleted_at");
				//Consultamos todos los items relacionados con el paquete	
				cItems = SQLiteManager.getInstance().launchQuery("SELECT DISTINCT * FROM i2c_items WHERE package_guid = " + packageGuidLiteral);
				while(cItems.moveToNext()){
					//se obtiene el id del item actual
					String itemGuid = DatabaseUtils.sqlEscapeString(Tools.getDataFromDDBB(cItems, "guid"));
					//consultamos todos los ficheros relacionados con el item
					cFiles = SQLiteManager.getInstance().launchQuery("SELECT * FROM i2c_files where guid IN (SELECT i2c_files_x_items.file_guid FROM i2c_files_x_items WHERE i2c_files_x_items.item_guid = "+ itemGuid + ")");
					while(cFiles.moveToNext()){

						// The file guid is quoted again before deletion so it matches the form
						// used in the key column.
						String fileGuid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cFiles, "guid"));
						String filePath = Tools.getDataFromDDBB(cFiles, "path");
						String deleteAt = Tools.getDataFromDDBB(cFiles, "deleted_at");
						// A defined deleted_at means the server marked the file as removed.
						if(Tools.isDefined(deleteAt)){
							l.i("encontramos un delteAt " + filePath);
							cleanRecordMarkedAsDeletedOnDDBB(packageIdentifier,fileGuid,filePath);
						}
					}
					cFiles.close();
				}

				cItems.close(); 
			}
			cPackages.close();
		}catch(Exception ex){
			l.e("ActivityContainer.refreshDDBBAndClean: " +ex.toString());
		}finally{
			if(cPackages != null)
				cPackages.close();
		}
	}

	/**
	 * Decides a file's state from disk. A missing file gives ON_CLOUD. A file older than
	 * modified_at is deleted and gives ON_CLOUD so it downloads again; for example modified_at
	 * 10:00 with a file written at 09:00. A file that is not older, or has no modified_at, keeps
	 * its current state.
	 */
	private Downloadable.DownloadState checkIfFileRecordWasModified(ModelPackage modelPackage, ModelFile modelFile){
		String modifiedAt = modelFile.modified_at;
		String path = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + modelPackage.package_identifier + File.separator + modelFile.path;
		File file = new File(path);
		DownloadState currenDownloadState = modelFile.downloadState;
		if(file != null && file.exists()){
			if(Tools.isDefined(modifiedAt)){
				l.i("ARCHIVO EXISTE: " + file.getPath());
				Date dateModified = Tools.convertDateStringToDateObject(modifiedAt);
				Date fileDate = new Date(file.lastModified());
				l.i("ARCHIVO MODIFICADO "+ modifiedAt + " ARCHIVO EN DISCO " + fileDate);
				// Strictly after: a file written at the same instant as modified_at is kept.
				if(dateModified.after(fileDate)){
					l.i("ES UN ARCHIVO OBSOLETO Y LO BORRO ");
					file.delete();
					currenDownloadState = DownloadState.ON_CLOUD;
				}else{
					l.i("ES UN ARCHIVO CORRECTO Y LO DEJO COMO ESTABA " + modelFile.downloadState);
					currenDownloadState = modelFile.downloadState;
				}
			}
		}else{
			currenDownloadState = DownloadState.ON_CLOUD;
			l.i("ARCHIVO NO EXISTE: " + file.getPath());
		}
		
		return currenDownloadState;
	}

	/**
	 * A DOWNLOADED package whose server version differs from version_local becomes NEEDS_UPDATE,
	 * along with each of its files, and the needs-update tab gets a badge. For example version 3
	 * against version_local 2 is flagged, while 3 against 3 is left alone. Packages in any other
	 * state are not touched.
	 */
	public void setPackagesAndFilesState(){
		for(ModelPackage modelPackage : ModelsLibrary.getInstance().getPackagesAvailable()){
			l.i("downloadState modelPackage: "+ modelPackage.downloadState);
			l.i("modelPackage.version: "+ modelPackage.version);
			l.i("modelPackage.version_local: "+ modelPackage.version_local);
				// version_local is written by a finished import; version comes from the packages
				// row read during the rebuild.
				if(!modelPackage.version.equals(modelPackage.version_local) && modelPackage.downloadState == DownloadState.DOWNLOADED){
					l.i("tenemos que actualizar");
					modelPackage.setDownloadState(DownloadState.NEEDS_UPDATE);
					for(ModelFile modelFile : modelPackage.files){
						modelFile.setDownloadState(DownloadState.NEEDS_UPDATE);
					}
					addNeedsUpdateNotification();
				}
			
		}
	}




	/**
	 * True if any file of any loaded package is DOWNLOADING. It checks file states, not package
	 * states, and any exception gives false.
	 */
	public static boolean areDownloadsInProgress() 
	{ 
		try{
			if(ModelsLibrary.getInstance().getPackagesAvailable() != null){
				for (ModelPackage modelPackage : ModelsLibrary.getInstance().getPackagesAvailable()) 
				{
					for (ModelFile modelFile : modelPackage.files) 
					{ 
						if (modelFile.downloadState == DownloadState.DOWNLOADING) return true; 
					} 
				}	
			}
		} catch(Exception e){
			l.e("Error checking if needs update " + e.toString());
			e.printStackTrace();
		}
		return false; 
	}

	/**
	 * Deletes the local copy if it is on disk, then the files row, which is removed even when
	 * there was no file. An exception in either step is caught and skips the rest.
	 */
	private void cleanRecordMarkedAsDeletedOnDDBB(String packageIdentifier,String fieldGuid, String filePath)
	{
		try
		{ 	
			
			String path = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + packageIdentifier + File.separator + filePath;
			File file = new File(path);
			if(file != null && file.exists()){
				l.i("cleanRecordMarkedAsDeletedOnDDBB borro " + path);
				file.delete();
			}
			
			// The row is matched on the configured key column, using the quoted guid built by the
			// caller.
			SQLiteManager.getInstance().deleteRecord("i2c_files",Configuration.fieldKeyToChangeRecords, fieldGuid);
		}
		catch (Exception e)
		{
			l.e("ActivityContainer.checkIfFileRecordWasDeleted " + e.toString());
			e.printStackTrace();
		}
	}
	
	
	
	//*************************************************************************************************************************
	//**************************************						Metodo para controlar el comportamiento del container ********************
	//*************************************************************************************************************************
	public void setCurrentFragment(FragmentType fragmentType){
		// Only records the type for onBackPressed; it does not change what is on screen.
		currentFragment = fragmentType;
	}


	/**
	 * Stores the package as selected and its guid in Configuration.guidPackage, which onPostResume
	 * reads to check that book for sync. Teachers choose a group first in ActivityGroupList, whose
	 * OK result opens the reader; students get -1 as group id and guid and go straight to the
	 * reader. fragmentMyApps must exist, since its tablet badge is reset here.
	 */
	private void openPackage(ModelPackage modelPackage) {
		//Guardamos el paquete seleccionado
		ModelsLibrary.getInstance().setPackageSelected(modelPackage); 
		//borrar notificacion mytablet
		fragmentMyApps.btnTablet.resetNotification();
		btnMyApps.resetNotification();	
		Configuration.guidPackage = modelPackage.guid;
		
		//Seleccionamos rol. Si es profesor lanzamos la lista de grupos, si es alumno lanzamos directamente el lector
		if(ModelsLibrary.getInstance().getRoleType().equals(RoleType.TEACHER))
		{
			l.i("lanzo fragment de grupos");
			launchGroupList();
		}else{
			// -1 in both fields stands for no group selection in the student path.
			ModelsLibrary.getInstance().setGroupSIdSelected("-1");
			ModelsLibrary.getInstance().setGroupGuidSelected("-1");
			openReader();
		}
	}
	
	/**
	 * The ordinal request code is matched in onActivityResult, where an OK result opens the
	 * reader.
	 */
	public void launchGroupList(){
		Intent intentGroupList = new Intent(this, ActivityGroupList.class);
		l.i("group: " + ActivitiesId.ACTIVITY_GROUP_LIST.ordinal() );
		startActivityForResult(intentGroupList,ActivitiesId.ACTIVITY_GROUP_LIST.ordinal());
	}
	
	public void launchTutorial(){
		Intent intentGroupList = new Intent(this, ActivityTutorial.class);
		startActivity(intentGroupList);
	}
	//*************************************************************************************************************************
	//**************************************						LANZAMIENTOS ********************
	//*************************************************************************************************************************

	private void setNextLaunch(){
		// Shows the screen recorded in fragmentToInitKioskContainer at the end of the load chain;
		// any type other than groups, profile and licences falls back to My Apps.
		switch (Configuration.fragmentToInitKioskContainer) {
		case FRAGMENT_GROUPS:
			launchGroups();
			break;
		case FRAGMENT_PROFILE:
			LaunchProfile();
			break;
		case FRAGMENT_LICENCES:
			LaunchLicenses();
			break;
		default:
			l.i("------- launchMyApps 3");
			launchMyApps();
			break;
		}
	}

	private void setNextClick() {
		// First dispatch from onCreate: groups, profile and My Apps go through their click
		// handlers, which also handle login. Any other value does nothing, so the loading dialog
		// shown by onCreate stays up.
		switch (Configuration.fragmentToInitKioskContainer) {
		case FRAGMENT_GROUPS:
			clickOnGroups(btnGroups);
			break;
		case FRAGMENT_PROFILE:
			clickOnProfile();
			break;
		case FRAGMENT_MY_APPS:
			clickOnMyApps(false,null);
			break;
		default:
			break;
		}
	}



	/**
	 * Offers camera, gallery or cancel. The caller passes the request codes so onActivityResult
	 * can send the picture to the profile or the group screen.
	 */
	public void selectImage(final int idForCamera, final int idForGallery){
		final String camera = getString(R.string.camera);
		final String gallery = getString(R.string.gallery);
		final String cancel = getString(R.string.cancel);

		final CharSequence[] items = { camera, gallery, cancel };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_option));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Choices are told apart by their label text, so the three strings must differ.
				if (items[item].equals(camera)) {


					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to temp.jpg at the root of external storage, which
					// getImageFromCamera reads and deletes afterwards.
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, idForCamera);
				} else if (items[item].equals(gallery)) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "Select File"),idForGallery);

				} else if (items[item].equals(cancel)) {
					dialog.dismiss();
				}
			}
		});

		builder.show();
	}

	/**
	 * For the login request, RESULT_OK (-1), 0 (RESULT_CANCELED) and 1003 continue into a sync.
	 * 1002 unlinks the account, deleting downloaded files, and shows My Apps without syncing; 1001
	 * finishes the activity. Other requests need RESULT_OK and deliver pictures or open the
	 * reader, and result code 1004 from any request starts an import.
	 */
	@SuppressLint("SdCardPath")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ImageView imageView = new ImageView(this);

		l.i("request code activity container: " + resultCode);

		if (requestCode == ActivitiesId.ACTIVITY_LOGIN.ordinal()) {

			// A cancelled login (0) therefore also continues into the sync into My Apps.
			if(resultCode == Activity.RESULT_OK || resultCode == 1003 || resultCode == 0|| resultCode == -1){
				if(CurrentUser.isLogged)
					setIsLoggedIcon();
				l.i("result login ok");
				clickOnMyApps(true,null);
			}else if(resultCode == 1002){
				// Passed as true, so unlink also removes all downloaded folders.
				boolean deleteDowloadedFiles = true; 
				unlink(deleteDowloadedFiles);
				l.e("result login wrong");
				clickOnMyApps(false,null);
			}else if(resultCode == 1001){
				// Finishing here returns past the container, since there is no logged-in screen to
				// show.
				l.i("result back");
				finish();
			}
		}
		else if (resultCode == Activity.RESULT_OK) {
			// Profile images are shown both in the profile fragment and in the nav bar avatar; a
			// null bitmap leaves both unchanged.
			if (requestCode ==  ActivitiesId.ACTIVITY_LAUNCH_CAMERA_FOR_PROFILE.ordinal()) {

				Bitmap bm = getImageFromCamera(Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_AVATARS , "user_image.jpg");  
				if(bm != null){
					// fragmentProfile is the instance set by LaunchProfile, so the profile screen
					// must have been opened first.
					fragmentProfile.setImage(bm);
					ivProfile.setImageBitmap(bm);
				}
			}
			else if (requestCode == ActivitiesId.ACTIVITY_GET_GALLERY_PICTURE_FOR_PROFILE.ordinal()) {
				Bitmap bm = getImageFromGalery(data);
				if(bm != null){
					fragmentProfile.setImage(bm);
					ivProfile.setImageBitmap(bm);
				}
			}else if (requestCode ==  ActivitiesId.ACTIVITY_LAUNCH_CAMERA_FOR_GROUP.ordinal()) {
				Bitmap bm = getImageFromCamera(Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_AVATARS, "temp_group.jpg");  
				if(bm != null){
					fragmentCreateGroup.setImage(bm);
				}

			}
			else if (requestCode == ActivitiesId.ACTIVITY_GET_GALLERY_PICTURE_FOR_GROUP.ordinal()) {

				Bitmap bm = getImageFromGalery(data);
				if(bm != null){
					fragmentCreateGroup.setImage(bm);
				}
			}else if (requestCode == ActivitiesId.ACTIVITY_GROUP_LIST.ordinal()){
				// A group was picked for the selected package, so the reader opens with that
				// selection.
				openReader();
			}
		} else if(resultCode == 1004){
			// The key extra carries the path of the book file to import.
			pathToImportBook = data.getStringExtra("key");
			//Copiar con visualizacion de progress
			new ImportBook().execute();
		}
	}


	/**
	 * Finds temp.jpg at the external storage root, shrinks it to 150 by 150, deletes the temp file
	 * and saves the result as tempImage under path. It returns null if any step fails, including
	 * the write, even when the bitmap decoded.
	 */
	private Bitmap getImageFromCamera(String path, String tempImage){
		Bitmap bm = null;
		boolean success = false;

		File f = new File(Environment.getExternalStorageDirectory().toString());
		for (File temp : f.listFiles()) {
			if (temp.getName().equals("temp.jpg")) {
				f = temp;
				break;
			}
		}
		try {
			// Shrinking to 150 by 150 keeps the avatar small in memory and on disk.
			Bitmap bitmap = Tools.ShrinkBitmap(f.getAbsolutePath(),150, 150);
			bm = bitmap;
			String absolutePath= path;
			File dirTreeToSavePhoto = new File(absolutePath);
			dirTreeToSavePhoto.mkdirs();
			f.delete();
			File file = new File(absolutePath, tempImage);
			try {
				FileOutputStream fOut = new FileOutputStream(file);
				// JPEG at quality 85 out of 100.
				bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				success = true;
				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				success = false;
				l.e("ActivityContainer.onActivityResult: " + e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				success = false;
				l.e("ActivityContainer.onActivityResult: " + e.toString());
				e.printStackTrace();
			} catch(Exception e){
				success = false;
				l.e("ActivityContainer.onActivityResult: " + e.toString());
				e.printStackTrace();
			}
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		// A failure at any step, including after decoding, makes the method return null.
		if(!success)
			bm = null;
		return bm;
	}

	/**
	 * Resolves the picked URI to a file path through MediaStore and shrinks it to 150 by 150;
	 * nothing is written to disk. Any failure, including a null intent, gives null.
	 */
	private Bitmap getImageFromGalery(Intent data){
		Bitmap bm = null;
		boolean success = false;
		try {
			Uri selectedImageUri = data.getData();
			String absolutePath = getPath(selectedImageUri,this);//path of the selected image
			Bitmap bitmap = Tools.ShrinkBitmap(absolutePath,150,150);
			bm = bitmap;
			success = true;
		} catch (Exception e) {
			l.e("getImageFromGalery " + e.toString());
			e.printStackTrace();
		}
		if(!success)
			bm = null;
		return bm;		
	}

	/**
	 * Queries the DATA column for the URI and returns the first row's value.
	 */
	public String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		// managedQuery ties the cursor's lifecycle to the activity, so it is not closed here.
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Logs the account out of this device. It pauses downloads, optionally deletes all app
	 * storage, clears login and reader-return state, empties the package, file, group, result and
	 * reader tables, blanks the stored password, resets the library models and forgets all sync
	 * dates and the synchronized flag. An exception stops the remaining steps and is caught.
	 */
	public void unlink(boolean deleteDowloadedFiles){
		l.i("--------- unlink");
		try{
			ModelsLibrary.getInstance().pauseAllDownloads();
			if(deleteDowloadedFiles)
				deleteAllFolders();

			CurrentUser.isLogged = false;
			Configuration.comeFromReader = false;
			Configuration.guidPackage = "";
			// Tables are emptied one by one, so an exception midway leaves the rest filled.
			SQLiteManager.getInstance().deleteAllRecords("i2c_files");
			SQLiteManager.getInstance().deleteAllRecords("i2c_s_groups");
			SQLiteManager.getInstance().deleteAllRecords("i2c_r_exercise_results");
			SQLiteManager.getInstance().deleteAllRecords("i2c_r_widgets");
			SQLiteManager.getInstance().deleteAllRecords("i2c_aux_packages_x_users");
			SQLiteManager.getInstance().deleteAllRecords("i2c_s_packages");
			SQLiteManager.getInstance().deleteAllRecords("i2c_files_x_items");
			SQLiteManager.getInstance().deleteAllRecords("i2c_reader_files");
			SQLiteManager.getInstance().deleteAllRecords("i2c_s_readers");
			SQLiteManager.getInstance().deleteAllRecords("i2c_aux_users_x_group");

			// The password is blanked before setIfPasswordStored, so hasPasswordStored becomes
			// false and the next clickOnMyApps opens the login screen.
			CurrentUser.setPasswordOnCurrenUserAndInnerDDBB("");

			CurrentUser.setIfPasswordStored();

			//reseteamos la informacion de los paquetes
			ModelsLibrary.getInstance().resetAllPackagesDownloadState();

			//Reseteamos el modelo de la biblioteca
			ModelsLibrary.getInstance().resetModelsLibrary();

			//reseteamos la fecha de la ultima sincro
			UserPreferences.getInstance(this).deleteLastSyncUpDate();
			// With the sync dates forgotten, the next sync starts from scratch.
			UserPreferences.getInstance(this).deleteLastSyncDownDate();
			UserPreferences.getInstance(this).deleteLastSyncInitialDate();
			UserPreferences.getInstance(this).deleteIsSynchronized();

		}catch(Exception ex){
			l.e("Error unlinking: " +ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the whole app storage folder, downloads included; it reports failure only through a
	 * false return from Tools.deleteDir.
	 */
	private void deleteAllFolders(){
		Runnable r = new Runnable(){
			@Override
			public void run() {
				File downloadsDir = new File(Configuration.PATH_ABSOLUTE_APP_STORAGE);
				if(downloadsDir.exists()){
					boolean success = Tools.deleteDir(downloadsDir);
					if(!success)
						l.e("BORRADO SIN EXITO");
				}

			}
		};
		// run() is called directly, so the deletion happens synchronously on the caller's thread,
		// not on a new one.
		r.run();

	}    

	/**
	 * Wipes the account and downloaded files, then starts a full sync into My Apps; controlVersion
	 * calls it when the installed version changes.
	 */
	public void newVersionDetected(){
		try{
			boolean deleteDowloadedFiles = true; 
			unlink(deleteDowloadedFiles);
			//Sincronizar y volver a mis aplicaciones
			clickOnMyApps(true,null);
		}catch(Exception ex){
			l.e("Error unlinking: " +ex.toString());
			ex.printStackTrace();
		}
	}

	//*************************************************************************************************************************
	//**************************************						METODOS SYNCROINTERFACE ********************
	//*************************************************************************************************************************
	@Override
	public void syncUpFinished() {
		// Sync up succeeded: the data is marked synchronized, the asterisk is cleared and the
		// sync-up date is stored before the second step, sync down, starts.
		UserPreferences.getInstance().setIsSynchronized(true);
		setSynchroState();
		UserPreferences.getInstance(this).setLastSyncUpDate();
		l.i("LastSyncUpDate");
		launchSyncDown();
	}

	@Override
	public void syncDownFinished() {
		// Reloads the user from the database that sync down just filled, stores the sync-down date
		// and then downloads graphic resources; allDownloadsFinished continues the chain. The sync
		// button is enabled again here.
		CurrentUser.setUserDataGettingFromBBDD();
		CurrentUser.setIfPasswordStored();
		Tools.showUserOfInnerBBDD();
		UserPreferences.getInstance(this).setLastSyncDownDate();
		showLoading("Descargando ficheros");
		// The context and listener are set before download so completion reaches this activity.
		DownloadManagerGraphicsResources.setContextAndListener(this);
		DownloadManagerGraphicsResources.getInstance().download();
		btnSync.setEnabled(true);
	}

	@Override
	public void errorWhileSyncro(SynchroInterface.SynchroErrorType error) {
		// A failed sync up is handled like a success: flag set, date stored, sync down launched,
		// so the device still receives server data. An empty sync down, a logged-out session and
		// any other error show a message and load the UI through readyToPlay.
		btnSync.setEnabled(true);

		if(error.equals(SynchroInterface.SynchroErrorType.ERROR_SYNCHRONIZING_UP)){
			// Setting the flag clears the button asterisk even though local changes were not sent.
			UserPreferences.getInstance().setIsSynchronized(true);
			setSynchroState();
			UserPreferences.getInstance(this).setLastSyncUpDate();
			showToast(R.string.error_sending_data);
			launchSyncDown();

		}else	if(error.equals(SynchroInterface.SynchroErrorType.ERROR_SYNCDOWN_EMPTY)){
			// An empty sync down ends the chain without downloading graphics.
			String message = getResources().getString(R.string.error_while_sync);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			l.i("ready to play 2");
			readyToPlay();
		}else if(error.equals(SynchroInterface.SynchroErrorType.ERROR_NO_LOGGED)){
			String message = getResources().getString(R.string.error_while_sync_no_logged);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			l.i("ready to play 7");
			readyToPlay();
		}else{
			String message = getResources().getString(R.string.error_while_sync_generic);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			l.i("ready to play 5");
			readyToPlay();
		}
	}

	@Override
	public void syncPublishProgress(int progress) {
	}

	@Override
	public void downloadsPublishProgress(int clickedBookProgress) {
	}

	/**
	 * Final download callback of the sync chain; it hands over to the UI reload.
	 */
	@Override
	public void allDownloadsFinished() {
		l.i("ready to play 6");
		readyToPlay();
	}



	/**
	 * Pauses all downloads and, if no file is still DOWNLOADING, rebuilds the models from SQLite
	 * through InstantiateModelFromBBDD with afterSync true. That continues into
	 * CheckSizeOfFilesOnServer and setNextLaunch. If a file is still downloading, the models are
	 * kept and the next screen is shown directly.
	 */
	private void readyToPlay(){
		try{
			ModelsLibrary.getInstance().pauseAllDownloads();
			// Checked after pausing, so files the pause already moved out of DOWNLOADING do not
			// block the rebuild.
			if(!areDownloadsInProgress())
			{
				setProfileImage();
				showLoading(R.string.prepare_content);
				l.i("isntacion modelos de nuevo");
				new InstantiateModelFromBBDD().execute(true);
			}
			else
			{

				// A download still running means the current models are in use, so they are not
				// rebuilt.
				showLoading(R.string.loadig_user_interface);
				l.i("------- setNextLaunch 1");
				setNextLaunch();
				updateFragmentsAdapters();
				if(btnSync.isSelected())
					btnSync.unSelected();
			}
		}catch(Exception e){
			l.e("readyToPlay: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * When the connection returns while the user is not logged in, QuickLogin runs automatically.
	 * The work is posted to the UI thread because an AsyncTask must be started on the main thread.
	 */
	@Override
	public void notifyConnectionChange(final boolean connected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Losing the connection triggers nothing.
				if(connected)
					if(!CurrentUser.isLogged){
						showLoading(R.string.logging);
						new QuickLogin().execute();
					}
			}
		});
	}

	/**
	 * Posts to the UI thread and shows the text on the shared loading dialog, so it can be called
	 * from any thread.
	 */
	public void showLoading(final int textId){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				setLoadingMessage(getResources().getString(textId));
				loadingDialog.show();
			}
		});
	}
	
	/**
	 * Like showLoading, it puts the text on the loading dialog and not in a Toast, so the text
	 * stays until a launch method dismisses the dialog.
	 */
	public void showToast(final int textId){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				setLoadingMessage(getResources().getString(textId));
				loadingDialog.show();
			}
		});
	}
	
	public void showToast(final String text){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				setLoadingMessage(text);
				loadingDialog.show();
			}
		});
	}
	
	public void showLoading(final String text){
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				setLoadingMessage(text);
				loadingDialog.show();
			}
		});
	}

	/**
	 * Screens with inner navigation get Back forwarded to their fragment; standardBack gives them
	 * the default back-stack pop. Top-level screens such as kiosk, see-all, groups, licences and
	 * profile open the quit dialog instead.
	 */
	@Override
	public void onBackPressed() {
		// Each forwarded case dereferences its cached fragment field, which the matching click
		// method sets before making that type current.
		switch (currentFragment) {
		case FRAGMENT_MY_APPS:
			fragmentMyApps.backButtonPressed();
			break;
		case FRAGMENT_PACKAGE_DETAIL:
			fragmentPackageDetail.backButtonPressed();
			break;
		case FRAGMENT_GROUP_DETAIL_STUDENT:
			fragmentGroupDetailStudent.backButtonPressed();
			break;	
		case FRAGMENT_GROUP_DETAIL_TEACHER:
			fragmentGroupDetailTeacher.backButtonPressed();
			break;	
		case FRAGMENT_CREATE_GROUP:
			fragmentCreateGroup.backButtonPressed();
			break;	
		default:
			launchQuitDialog();
			break;
		}
	}

	/**
	 * Public entry to the platform's default Back handling, which onBackPressed itself replaces.
	 */
	public void standardBack() {
		super.onBackPressed();
	}

	@Override
	public void ddbbReady() {
	}

	//THREAD
	private class InstantiateModelFromBBDD extends AsyncTask<Boolean, Void, Boolean>
	{
		/**
		 * Runs off the UI thread: rebuilds the package list from SQLite and asks the server
		 * whether a sync is pending. The flag is passed on so the next task knows whether this run
		 * followed a sync.
		 */
		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean isAfterSync = params[0];
			if(isAfterSync){
				l.i("-------------------------------------refreshDDBBAndClean ");
				l.i("*************************************final refreshDDBBAndClean ");
			}
			l.i("antes fillpackages ");
			fillPackagesAvailable(isAfterSync);
			l.i("después fillpackages ");
			// A pending server change only marks the sync button; no sync starts on its own.
			if(askIfNeedsSyncro()){
				addSyncButtonNotification();
			}
			return isAfterSync;
		}

		@Override
		protected void onPostExecute(Boolean isAfterSync) {
			// Starts the file check on the UI thread and shows the timeout toast recorded by
			// askIfNeedsSyncro, then clears that flag.
			showLoading(R.string.checking_files);
			l.i("------------------antes CheckSizeOfFilesOnServer().execute ");
			new CheckSizeOfFilesOnServer().execute(isAfterSync);
			l.i("*****************despues CheckSizeOfFilesOnServer().execute ");
			// cantSync was set on the background thread in doInBackground and is read here after
			// it finished.
			if(cantSync){
				Toast.makeText(ActivityContainer.this, "Necesitas una conexión estable para sincronizar", Toast.LENGTH_LONG).show();
				cantSync = false;
			}
		}
	}


	/**
	 * Second task of the reload. After a requested sync it flags packages whose server version
	 * changed; then, on the UI thread, it shows the recorded next screen, refreshes the My Apps
	 * list and unselects the sync button.
	 */
	private class CheckSizeOfFilesOnServer extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected void onPreExecute() {
			l.i("CheckSizeOfFilesOnServer on pre ");
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			boolean isAfterSync = params[0];
			l.i("antes doInBackground compareFileSizeServerVsDevice isAfterSync " + isAfterSync + " allowCheckingOfPackagesAndFile " + allowCheckingOfPackagesAndFile + " needTocompareFileSizeServerVsDevice " + needTocompareFileSizeServerVsDevice);
			// readyToPlay starts this chain with true, so in practice
			// allowCheckingOfPackagesAndFile decides whether the check runs.
			if(isAfterSync && allowCheckingOfPackagesAndFile)
			{
				l.i("antes d need");
				if(needTocompareFileSizeServerVsDevice){
					l.i("antes compareFileSizeServerVsDevice ");
					l.i("después compareFileSizeServerVsDevice ");
					needTocompareFileSizeServerVsDevice = false;
				}
				l.i("antes setPackagesAndFilesState ");
				setPackagesAndFilesState();
				l.i("despues setPackagesAndFilesState ");
				
				// Cleared so the version check runs once per requested sync, not on every reload.
				allowCheckingOfPackagesAndFile = false;
			}
			return null;
		}

		/**
		 * Reached whether or not the check ran, so the UI always moves on to the next screen.
		 */
		@Override
		protected void onPostExecute(Void result) {
			showLoading(R.string.updating_user_interface);
			l.i("antes setNextLaunch ");
			setNextLaunch();
			l.i("desp setNextLaunch ");
			l.i("antes updateFragmentsAdapters ");
			updateFragmentsAdapters();
			l.i("desp updateFragmentsAdapters ");
			btnSync.unSelected();
		}
		
		/**
		 * For each file of each item, online, stores the server Content-Length and the local
		 * length on the model. Files whose sizes differ are deleted and set to ON_CLOUD. Offline,
		 * only missing files are set to ON_CLOUD. A bad or missing book_0.itw also calls
		 * modelPackage.delete(), and an error on one file is caught so the rest are still checked.
		 */
		private void compareFileSizeServerVsDevice() {
	 	    try {
	 	    	l.i("compareFileSizeServerVsDevice");
		    	boolean online = ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable();

	 	        HttpURLConnection forSizeconnection = null;
	 	        if(ModelsLibrary.getInstance().getPackagesAvailable() != null){
		    		for(ModelPackage modelPackage : ModelsLibrary.getInstance().getPackagesAvailable())
		   		 		for(ModelItem modelItem : modelPackage.items) 
			    			for(ModelFile modelFile : modelItem.files) {
			    				try
			    				{
			    					l.i("modelFile " + modelFile.fileName);
			    					if(online){
			    				        l.i(modelFile.fileName + " online");	
				    			    	URL url  = new URL(modelFile.getURLForDownload());
            				         	File fileOnSD = new File(modelFile.getPathToSaveFileDownloaded());
		        				 		if(fileOnSD.exists())
		        				 		{
		        				 			l.i(modelFile.fileName + " existe");	
		        				 			forSizeconnection = (HttpURLConnection) url.openConnection();
		        					        forSizeconnection.connect();
		        					        forSizeconnection.setConnectTimeout(30000);
		        					        // getContentLength gives -1 when the server sends no
		        					        // length, which never equals a real local size.
		        					        int fileSizeOnServer = forSizeconnection.getContentLength();
		        					        modelFile.setFileSize(fileSizeOnServer);
		        				 			int fileSizeOnSD = (int) fileOnSD.length();
		        					        modelFile.setDownloadedBytes(fileSizeOnSD);
		        					        l.i(modelFile.fileName + " online exite fileSizeOnSD " + fileSizeOnSD + " fileSizeOnServer " + fileSizeOnServer);	
		        				 			// For example, 1048576 bytes on the server against
		        				 			// 1000000 on disk deletes the local copy so it
		        				 			// downloads again.
		        				 			if(fileSizeOnSD != fileSizeOnServer){
		        				 				l.i(modelFile.fileName +" No es el mismo tamaño, Lo BORRO");
		        				 				
		        				 				fileOnSD.delete();
		        				 				modelFile.setDownloadState(DownloadState.ON_CLOUD);
		        				 				// book_0.itw is treated as essential: if it is
		        				 				// wrong, the whole package is deleted, not just that
		        				 				// file.
		        				 				if(modelFile.getPathToSaveFileDownloaded().contains("book_0.itw")){
		        				 					l.i(modelFile.fileName +" es el itw0 el que está mal");
		        				 					modelPackage.delete();
		        				 				}
		        					 		}else{
		        					 			l.i(modelFile.fileName +" DOWNLOADED");
		        					 			modelFile.setDownloadState(DownloadState.DOWNLOADED);
		        					 		}
		        				 		}else{
		        				 			l.i(modelFile.fileName +" no existe");
      					 					modelFile.setDownloadState(DownloadState.ON_CLOUD);					 					
		        				 			if(modelFile.getPathToSaveFileDownloaded().contains("book_0.itw")){
		        				 				l.i(modelFile.fileName +"no existe el cero BORRO");
		        				 				modelPackage.delete();
		        				 			}
		        				 		}
			    					}else{
		        						l.i(modelFile.fileName + " offline");	
		            				         File fileOnSD = new File(modelFile.getPathToSaveFileDownloaded());
		        				 		// Offline, sizes cannot be compared, so only existence is
		        				 		// checked.
		        				 		if(!fileOnSD.exists()){
		        				 			l.i(modelFile.fileName +" offline no existe");
				        					modelFile.setDownloadState(DownloadState.ON_CLOUD);					 					
	        				 				if(modelFile.getPathToSaveFileDownloaded().contains("book_0.itw")){
	        				 					l.i(modelFile.fileName +" offline no existe book 0 BORRO");
	        				 					modelPackage.delete();
	        				 				}
		        				 		}
		        				 	
		        					}
			    					
			    			    }catch(Exception ex){
			    					// Catching per file keeps one bad URL or connection from
			    					// stopping the whole scan.
			    					l.e("ChechFileSizeOnServer. Comprobando files: " + ex);
			    					ex.printStackTrace();
			    				}
	        	}
	        }
	        if(forSizeconnection !=null)
	        	forSizeconnection.disconnect();

	    } catch (Exception ex) {
	    	l.e("ChechFileSizeOnServer: " + ex);
	    	ex.printStackTrace();
	    } 	
			
		}
	}

	/**
	 * Logs in silently with the credentials stored in the database. A discovery request to
	 * Configuration.FIRST_CALL gives the login base URL, and a form POST to its api/login returns
	 * the session id, school name and API base. Failures are recorded as a code string in
	 * exception, which onPostExecute turns into a toast; most outcomes then continue into
	 * clickOnMyApps without sync.
	 */
	private class QuickLogin extends AsyncTask<Void, Void, String>  {
		/**
		 * Null means success so far; other values are offline, maintenance, serverNotRespond,
		 * badCredentials, or the missing-credentials text.
		 */
		private String exception = null;

		/**
		 * controlVersion runs first on the UI thread, and its result goes into
		 * Configuration.newVersionDetected before any network work.
		 */
		@Override
		protected void onPreExecute() {
			//Llamada para controlar la version de la apk. Si hay una nueva version borramos lo que tengamos.
			Configuration.newVersionDetected = controlVersion();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Offline, both requests are skipped and the offline code is recorded.
			boolean online = ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable();
			if(online){		
				beforeLogin(Configuration.FIRST_CALL);
				// The login POST runs only when discovery recorded no error.
				if(exception == null)
					quickLogin();
			}else{
				exception = "offline";	
			}
			return null;
		}

		/**
		 * Reads status and url from the discovery JSON. A fail with message maintenance records
		 * maintenance, and any other fail records serverNotRespond. The url is still stored as the
		 * login base when the key exists, and a parse error is caught and leaves exception unset.
		 */
		private void beforeLogin(String url){
			l.i("url before login: " + url);

			try{
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				HttpResponse response = httpclient.execute(request);

				l.i("discover status: " + response.getStatusLine());
				String responseText = EntityUtils.toString(response.getEntity());
				l.i("response before login: " + responseText);
				JSONObject json = new JSONObject(responseText);
				String status = json.getString("status");
				// A fail response is expected to carry a message field; a missing one throws and
				// is caught below.
				if (status.equals("fail")) {
					if(json.getString("message").equals("maintenance")){
						exception = "maintenance";
					}else {
						// - ha habido un error de respuesta del servidor o este cerrado
						exception = "serverNotRespond";
					}

				}

				// A gateway error text inside status also counts as the server not responding.
				if (status.contains("502 Bad Gateway")) {
					exception = "serverNotRespond";
				}

				// The base must end with a slash, since api/login is appended to it directly.
				String urlForLogin = json.getString("url");	
				l.i("urlForlogin: "+ urlForLogin);
				Configuration.URL_FOR_LOGIN_NEW = urlForLogin;

			} catch(Exception e){
				l.e("Exception before login: " + e);
				e.printStackTrace();
			}
		}

		/**
		 * Posts the stored credentials as a URL-encoded form. Success stores session id, school
		 * name and API base in CurrentUser. An authentication error records badCredentials,
		 * unlinks with file deletion and calls clickOnMyApps(true, null), which now leads to the
		 * login screen. must-update only changes the loading text, and missing credentials skip
		 * the request.
		 */
		private void quickLogin() {
			l.i("start quick login: " + Configuration.URL_FOR_LOGIN_NEW+"api/login");
			String responseBody = "";
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			if(!Tools.isDefined(Configuration.URL_FOR_LOGIN_NEW)){
			}
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(Configuration.URL_FOR_LOGIN_NEW+"api/login");
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The returned array is indexed by ID_USERNAME and ID_PASSWORD; both must be
				// non-empty for the request to be sent.
				String[] userAndPassword = CurrentUser.getUsernameAndPasswordFromDDBB();
				if(!userAndPassword[CurrentUser.ID_USERNAME].equals("") && !userAndPassword[CurrentUser.ID_PASSWORD].equals("")){
					nameValuePairs.add(new BasicNameValuePair("username", userAndPassword[CurrentUser.ID_USERNAME]));
					nameValuePairs.add(new BasicNameValuePair("password", userAndPassword[CurrentUser.ID_PASSWORD]));
					// UrlEncodedFormEntity encodes the pairs as a form body, so special characters
					// in the password are escaped.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse httpresponse = httpclient.execute(httpPost);
					l.i("code: " + httpresponse.getStatusLine().getStatusCode());
					responseBody = EntityUtils.toString(httpresponse.getEntity());
					l.i("response login received");
					JSONObject Response = new JSONObject(responseBody);
					String status = Response.getString("status");
					if (status.equals("success")) { 
						JSONObject user = Response.getJSONObject("data").getJSONObject("user");
						CurrentUser.setSessionId(user.getString("session_id"));
						l.i("session_id received");
						CurrentUser.setSchoolName(user.getString("school_name"));
						l.i("school name: " + CurrentUser.schoolName);


						CurrentUser.setAPI(Response.getJSONObject("data").getString("api_i2c"));
						l.i("api: " +CurrentUser.api);
					} else if (status.equals("fail")) {
						// Only the exact text Authentication error in data triggers the unlink;
						// other fail responses leave exception null.
						if (Response.getString("data").equals("Authentication error")) {
							exception = "badCredentials";
							unlink(true);
							clickOnMyApps(true,null);
						}
					} else if(status.equals("must-update")){
						// A must-update response leaves exception unset.
						showLoading(R.string.version_deprecated);
					}
				}else{
					exception = "Usuario o password no definido";
				}
				l.i("end quick login");
			} catch (ConnectTimeoutException ct) {
				// A connect timeout is reported to the user the same way as having no connection.
				exception = "offline";	
			}
			catch (IllegalStateException e) {
				// se ignora: no se modifica el estado del login
			} catch(Exception e){
				exception = "offline";
				l.i("response: " + responseBody );
				l.e("ActivityLogin.login: " + e.toString());
				e.printStackTrace();
			}


		}

		/**
		 * Marks the user as logged in only when no error was recorded and a session id exists.
		 * Offline, server-down and maintenance each show their own message and continue into My
		 * Apps with isLogged false, using the locally stored data.
		 */
		@Override
		protected void onPostExecute(String result) {
			try{
				// A stale session id from an earlier login also satisfies this check.
				if (exception == null && CurrentUser.session_id !=null) {
					showLoading("Login completado...");
					CurrentUser.isLogged = true;
					setIsLoggedIcon();
					CurrentUser.setUserDataGettingFromBBDD();
					CurrentUser.setIfPasswordStored();
					l.i("clickomypass uno");
					clickOnMyApps(false,null);
				} else if(exception.equals("offline")){
					// exception is non-null here unless session_id was null; in that case equals
					// throws and the catch below handles it like offline.
					Toast.makeText(ActivityContainer.this, getResources().getString(R.string.error_loging_incompleted), Toast.LENGTH_LONG).show();
					CurrentUser.isLogged = false;
					CurrentUser.setUserDataGettingFromBBDD();
					CurrentUser.setIfPasswordStored();
					l.i("clickomypass dos");
					clickOnMyApps(false,null);

				}else if(exception.equals("serverNotRespond")){
					Toast.makeText(ActivityContainer.this, getResources().getString(R.string.server_not_respond), Toast.LENGTH_LONG).show();
					CurrentUser.isLogged = false;
					CurrentUser.setUserDataGettingFromBBDD();
					CurrentUser.setIfPasswordStored();
					l.i("clickomypass dos");
					clickOnMyApps(false,null);

				}else if(exception.equals("maintenance")){
					Toast.makeText(ActivityContainer.this, getResources().getString(R.string.maintenance_server), Toast.LENGTH_LONG).show();
					CurrentUser.isLogged = false;
					CurrentUser.setUserDataGettingFromBBDD();
					CurrentUser.setIfPasswordStored();
					l.i("clickomypass dos");
					clickOnMyApps(false,null);

				} else {
					// Other codes, such as badCredentials or the missing-credentials text, are
					// shown as the toast text itself, and My Apps is not reopened from here.
					CurrentUser.isLogged = false;
					Toast toast = Toast.makeText(ActivityContainer.this, exception, Toast.LENGTH_LONG);
					toast.show();

				}
			}catch(Exception e){
				// Any exception is handled like the offline case, so the user still reaches My
				// Apps.
				Toast.makeText(ActivityContainer.this, getResources().getString(R.string.error_loging_incompleted), Toast.LENGTH_LONG).show();
				CurrentUser.isLogged = false;
				CurrentUser.setUserDataGettingFromBBDD();
				CurrentUser.setIfPasswordStored();
				clickOnMyApps(false,null);
				e.printStackTrace();
			}

		}

	}

	//importacion de libro
	private class ImportBook extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Copies a book file placed under DCIM in a folder named by the package identifier into
		 * the package's download folder. It first checks that the archive's imsmanifest.xml
		 * identifier matches the package. The dialog's max is the source length and its progress
		 * is the bytes copied; Cancel stops the copy and deletes the partial file.
		 */
		ProgressDialog progressDialog;
		String name = "";

		String identifier = "";
		/**
		 * Initialised when the task is constructed, which is why auxModelPackage must be set
		 * first; onPreExecute uses its length as the dialog's max.
		 */
		File file  = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/" +auxModelPackage.package_identifier + "/" + Tools.checkFileNameOnImportDir(auxModelPackage.package_identifier));

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ActivityContainer.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getText(R.string.txt_import));
			progressDialog.setCancelable(false);
			progressDialog.setMax((int) file.length());
			// Cancel only sets the shared flag; the copy loop and onPostExecute act on it.
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel = true;
				}
			});
			progressDialog.show();

			l.i("onPreExecute file length: " + file.length());

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			pbImportBooks = (ProgressBar) findViewById(R.id.pb_import_books);

			l.i("nameeee " + Tools.checkFileNameOnImportDir(auxModelPackage.package_identifier));
			// Rebuilt from the same identifier and file name as the file field, so the file
			// measured for the dialog is the one copied.
			pathToImportBook =  "/DCIM/" +auxModelPackage.package_identifier + "/" +Tools.checkFileNameOnImportDir(auxModelPackage.package_identifier);

			String data = pathToImportBook;

			// name is the last path segment; for /DCIM/abc/3 it is 3, which becomes the local
			// version.
			name = data.substring(data.lastIndexOf("/")+1, data.length());
			l.i("data: " + data + " name: " + name);
			try {
				activePackage = new MultiPackage();
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +  data);
				l.i("file to import: "+ file.getAbsolutePath());
				activePackage.addPackage(com.oc.pkg.Package.unwrap(file.getAbsolutePath(), "", "0"));

				// The archive is opened with Package.unwrap, and its manifest is read fully into
				// memory before XML parsing.
				com.oc.pkg.Package.File manifest = activePackage.getFile("imsmanifest.xml");
				com.oc.pkg.Package.File.Reader reader = activePackage.getFileReader("imsmanifest.xml");

				int fileSize = manifest.getSize();

				l.i("Manifest fileSize: "+ fileSize);
				if(fileSize > 0){
					byte[] fileContent = new byte[fileSize];
					reader.get(fileContent);


					XMLDOMParser xmlDomParser = new XMLDOMParser();
					Document  doc = xmlDomParser.getDocument(new ByteArrayInputStream(fileContent));
					NodeList nodeList = doc.getElementsByTagName("manifest");
					// The first manifest element's identifier attribute must equal the package
					// identifier, or the file is rejected.
					Element man = (Element) nodeList.item(0);
					l.i("attr: "+ man.getAttribute("identifier"));
					identifier = man.getAttribute("identifier");

				}

			} catch (Exception e) {
				l.e("Exception getting manifest: " + e);
				e.printStackTrace();
				return false;
			}

			if(identifier.equals(auxModelPackage.package_identifier)){
				l.i("Es un archivo valido");
				try{
					l.i("vamos a importar un libro");

					String pathOutput =  Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED  + File.separator  + auxModelPackage.package_identifier  + File.separator;
					String absolutePathOutput = pathOutput + name;
					// el nombre del fichero debe ser el numero de version
					Integer.parseInt(name);
					// The parse above only validates the name: a non-numeric name throws
					// NumberFormatException, which ends the import with false before any directory
					// or file is created.
					File auxOutput = new File(pathOutput);
					auxOutput.mkdirs();

					File file = new File(absolutePathOutput);
					l.i("file exists: " + file.exists());
					// An existing copy of the same version is replaced.
					if(file.exists()){
						file.delete();

					}
					file.createNewFile();
					OutputStream myOutPut = new FileOutputStream(absolutePathOutput); 
					InputStream is = new FileInputStream(Environment.getExternalStorageDirectory().toString() +File.separator +  pathToImportBook);
					// Copies in 1024-byte chunks and publishes the running total after each one;
					// with full reads, a 3000-byte file reports 1024, 2048 and then 3000.
					byte[] buffer = new byte[1024];
					int length;
					int progress = 0;
					// The read happens before the cancel flag is checked, so a cancel takes effect
					// within one chunk.
					while ((length = is.read(buffer))>0 && !cancel){
						myOutPut.write(buffer, 0, length);	
						myOutPut.flush();
						progress += length;
						publishProgress(progress);
					}

					myOutPut.flush();
					myOutPut.close();
					is.close();

					// A cancelled copy deletes the partial file and returns false, so it is never
					// taken for a finished import.
					if(cancel){
						if(file.exists())
							file.delete();
						return false;
					}

					l.i("Libro importado");
					return true;
				}catch(NumberFormatException ex){
					l.e("Exception getting file version: " + ex);
					ex.printStackTrace();
				}catch (Exception e) {
					l.e("Exception importing book: " + e);
					e.printStackTrace();
					return false;
				} 
			}else{
				l.i("NO Es un archivo valido");
				return false;
			}
			return false;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}

		/**
		 * On success every file and the package become DOWNLOADED, version_local is set to the
		 * imported file name, and the sync button is marked. For example, importing file 3 for a
		 * package at version 3 leaves it DOWNLOADED in setPackagesAndFilesState. A false result
		 * shows either the cancelled or the not-found message, and cancel is reset only in the
		 * cancelled case.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pbImportBooks = (ProgressBar) findViewById(R.id.pb_import_books);
			if(result){
			for ( ModelFile modelFile :  auxModelPackage.files){
				modelFile.setDownloadState(DownloadState.DOWNLOADED);
			}	
			auxModelPackage.setDownloadState(DownloadState.DOWNLOADED);
			String name = pathToImportBook.substring(pathToImportBook.lastIndexOf("/")+1, pathToImportBook.length());
			// The row is matched on guid with the package's stored guid value.
			SQLiteManager.getInstance().updateRecord("i2c_s_packages","guid", auxModelPackage.guid, "version_local",  name);
			addSyncButtonNotification();
			}else if(cancel){
				cancel = false;
				Tools.showToast(ValmeviaApplication.getAppContext(), getText(R.string.import_canceled).toString());
			}else{
				Tools.showToast(ValmeviaApplication.getAppContext(), getText(R.string.import_not_found).toString());
			}
			progressDialog.dismiss();

		}

	}


	/**
	 * Thread started by initDownload alongside the download. For every file of every item it
	 * records the server's Content-Length as the file size when online, and the bytes already on
	 * disk as downloaded bytes. A failure on one file is caught and the loop continues.
	 */
	private class SetFileSize extends Thread {
		private ModelPackage modelPackage;
		
		public SetFileSize(ModelPackage modelPackage){
			this.modelPackage = modelPackage;
		}
		
		@Override
		public void run() {
			setFilesSize(this.modelPackage);
			super.run();
		}
			
		private void setFilesSize( ModelPackage modelPackage){
			 
			l.i("setFileSize de: " + modelPackage.guid);
			boolean online = ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable();
			for(ModelItem modelItem : modelPackage.items) 
				for(ModelFile modelFile : modelItem.files) {
					try{
						URL url  = new URL(modelFile.getURLForDownload());
						int fileSizeOnServer;
						if(online){
							// A separate connection is opened per file; only the response headers
							// are used.
							HttpURLConnection forSizeconnection = (HttpURLConnection) url.openConnection();
							forSizeconnection.connect();
							forSizeconnection.setConnectTimeout(30000);
							fileSizeOnServer = forSizeconnection.getContentLength();
							modelFile.setFileSize(fileSizeOnServer);
						}
						File fileOnSD = new File(modelFile.getPathToSaveFileDownloaded());
						// length() returns 0 for a file not yet on disk, so a fresh download
						// starts with 0 downloaded bytes.
						int fileSizeOnSD = (int) fileOnSD.length();

						modelFile.setDownloadedBytes(fileSizeOnSD);
					}catch(Exception ex){
						l.e("setFilesSize " + ex.toString());
						ex.printStackTrace();
					}
				}
		}
	}
	
	/**
	 * Runs before each package download. doInBackground only stores the package, so with no error
	 * recorded onPostExecute goes straight to initDownload. The codes offline, timeOut and fail
	 * map to toasts, and fail also sets forceInitialSync so a complete sync from launchSyncDown
	 * omits exclude_deleted.
	 */
	private class CheckFilesXItem extends AsyncTask<ModelPackage, Void, Void>  {
		private String exception;
		private ModelPackage modelPackage;
		/**
		 * Set nowhere in the task; sameNumberOfFilesOnServer returns its result instead of storing
		 * it.
		 */
		private FileCounterResult sameNumberOfFiles;

		@Override
		protected void onPreExecute() {
			exception = null;
		}

		@Override
		protected Void doInBackground(ModelPackage... params) {
			// Stored for onPostExecute; no network work happens here.
			modelPackage = params[0];
			return null;
			
		}



		@Override
		protected void onPostExecute(Void result) {
			// exception is reset in onPreExecute, so each run starts with no recorded error.
			if (exception == null  ) {
				l.i("initDownload");
				initDownload(modelPackage);
			} else if(exception.equals("offline")){
				Toast toast = Toast.makeText(ActivityContainer.this, getString(R.string.error_login_failure_noconnection), Toast.LENGTH_LONG);
				toast.show();
			}else if(exception.equals("timeOut")){
				Toast toast = Toast.makeText(ActivityContainer.this, getString(R.string.error_downloading_package_timeout), Toast.LENGTH_LONG);
				toast.show();
			}else {
				// Any code other than offline and timeOut, including fail, lands here.
				Toast toast = Toast.makeText(ActivityContainer.this, getString(R.string.error_downloading_package), Toast.LENGTH_LONG);
				toast.show();
				//force itialSync
				UserPreferences.forceInitialSync = true;
			}	
		}

		/**
		 * Fetches the package's active item files from the server, counts paths without zip, and
		 * compares that count with Tools.getFilesXItem. Equal gives SAME_NUMBER, more locally
		 * gives MORE_FILES_ON_DEVICE_DDBB, and fewer locally gives LESS_FILES_ON_DEVICE_DDBB; for
		 * example 12 on the server and 10 locally gives LESS. A zero on either side, a response
		 * without success, a timeout or being offline records an error and returns SAME_NUMBER, so
		 * callers must check exception as well.
		 */
		private FileCounterResult sameNumberOfFilesOnServer(ModelPackage modelPackage){
			try { 
				
				boolean online = ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable();
				
				if(online){
				String url = CurrentUser.api;
				url += "api/active_item_files?package_identifier="+modelPackage.package_identifier;
				l.i("url for downdload: "+ url);
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				// Prepare a request object
				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader("X-i2c-session",CurrentUser.session_id);
			    // Execute the request
			    try{
			    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response_body = httpclient.execute(httpGet, responseHandler);
					// success is tested as a substring of the raw body before JSON parsing.
					if (!response_body.contains("success")){
						l.e("Error sameNumberOfFilesOnServer: Response withoutsuccess success" );
						exception = "fail"; 
					}else{
						JSONObject Response = new JSONObject(response_body);
						JSONArray items = Response.getJSONObject("data").getJSONArray("files");
						l.i("files in data json: " + items);
						
						//contamos los ficheros que no son zip
						int count = 0;
						for(int i = 0; i<items.length(); i++){
				    		JSONObject itemJson = items.getJSONObject(i);
				    		String path = itemJson.getString("path");
				    		// contains, not endsWith: any path with zip anywhere in it is left out
				    		// of the count.
				    		if(!path.contains("zip"))
				    			count++;
						}
						
						int numOfFilesXItemInMyBBDD = Tools.getFilesXItem(modelPackage.guid);
						
						l.i("files in BBDD: "+ numOfFilesXItemInMyBBDD);
						// A zero on either side counts as a failure, not as a match.
						if(numOfFilesXItemInMyBBDD == 0 || count == 0){
							//No hay ficheros
							 l.e("Error sameNumberOfFilesOnServer numOfFilesXItemInMyBBDD " +numOfFilesXItemInMyBBDD + " count " + count);
							 exception = "fail";
						}else if(numOfFilesXItemInMyBBDD == count){
							//mismo numero de ficheros
							return FileCounterResult.SAME_NUMBER;
						}else if(numOfFilesXItemInMyBBDD > count){
							//mas files on device ddbb
							
							return FileCounterResult.MORE_FILES_ON_DEVICE_DDBB;
						}else if(numOfFilesXItemInMyBBDD < count){
							
							//less files on local storage
							return 	FileCounterResult.LESS_FILES_ON_DEVICE_DDBB;
						}
						}
			    }catch (ConnectTimeoutException e) {
					
					// Connect timeouts and socket timeouts both map to the same timeOut code.
					Log.e("sameNumberOfFilesOnServer Timeout Exception: ",e.toString());
					e.printStackTrace();
					exception = "timeOut";
				}
				}else{
					exception = "offline";
				}
			}
			catch (SocketTimeoutException ste) {
				
				Log.e("sameNumberOfFilesOnServer SocketTimeoutException Exception: ",ste.toString());
				ste.printStackTrace();
				exception = "timeOut";
			}
			catch (Exception e) {
				l.e("sameNumberOfFilesOnServer: " + e.toString());
				e.printStackTrace();
				exception = "fail";
			}
			// Reached after every recorded error, so the SAME_NUMBER returned there means nothing
			// unless exception is null.
			return FileCounterResult.SAME_NUMBER;
		}

	}

}
