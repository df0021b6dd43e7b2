/*
 * Opens the selected book in a WebView that loads it from the local server. onCreate starts the
 * ServerManager singleton when it is missing or stopped, hands it this activity and activates the
 * selected package; if activation fails, it shows a toast and finishes. Otherwise it fills two
 * static maps, user guid to id and user guid to widget data, from the current user and the chosen
 * group, and then loads the package index over localhost. The public UI methods post their work to
 * the UI thread, so other threads can call them. onDestroy tears the server singleton down.
 */
package com.valmevia.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.models.ModelUserForWidgets;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;
import com.valmevia.server.ServerManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.webview.JavascriptPostIntercept;
import com.valmevia.webview.MyWebViewClient;

import java.io.File;
import java.util.HashMap;

/**
 * Lector de libros: activa el paquete seleccionado en el servidor local (ServerManager) y lo abre
 * en una WebView. Las peticiones del libro las atiende MyWebViewClient.
 */
public class ActivityReader extends ActivityCustomized {

	/** guid de usuario -> id de usuario en la web del libro */
	public static HashMap<String, String> hmUsersGuidUsersId = new HashMap<String, String>();
	/** guid de usuario -> nombre y avatar para los widgets */
	public static HashMap<String, ModelUserForWidgets> hmUsersForWidgets = new HashMap<String, ModelUserForWidgets>();
	/** Widget nativo del que se vuelve ("mindmap", "media", "audio") */
	public static String ComeFromWidget = "";
	/** guid del mapa mental guardado en el widget del que se vuelve */
	public static String MindmapGuid = "";

	/**
	 * Request code that onActivityResult checks before it accepts a file chosen for a note.
	 */
	private static final int REQUEST_FILE_CHOOSER = 1;

	/**
	 * Built in onCreate and not cancelable, so the user cannot dismiss it while a load runs;
	 * onDestroy dismisses it.
	 */
	public ProgressDialog loadingDialog;
	private WebView webView;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_reader);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setCancelable(false);

		// An existing server is reused while it is running; init runs only when there is no server
		// or it has stopped.
		ServerManager serverManager = ServerManager.getInstance();
		if (serverManager.getServer() == null || !serverManager.getServer().isRunning()) {
			serverManager.init();
		}
		serverManager.setActivity(this);

		// The return skips fillUsersMaps and the WebView setup, so nothing loads for a package
		// that could not be activated.
		if (!serverManager.setActivePackage(ModelsLibrary.getInstance().getPackageSelected(), 0)) {
			showToast(R.string.error_package_unopenable);
			finish();
			return;
		}
		// Filled before the first page load, so both maps are ready before the book's page makes
		// its first request.
		fillUsersMaps();

		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		// JavaScript must be on for the page to reach the "interception" bridge added below.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		MyWebViewClient webViewClient = new MyWebViewClient(this);
		webView.setWebViewClient(webViewClient);
		// The page's scripts must call the bridge by this exact name, and it shares the client
		// object that serves the requests.
		webView.addJavascriptInterface(new JavascriptPostIntercept(webViewClient), "interception");
		webView.loadUrl("http://localhost:" + serverManager.getPort() + "/" + Configuration.DOMAIN + "/" + Configuration.PACKAGE_INDEX_PATH);
	}//onCreate

	/**
	 * El usuario actual y los miembros del grupo elegido, si lo hay
	 */
	private void fillUsersMaps() {
		// The maps are static and outlive the activity, so clearing them drops users left from an
		// earlier book or group.
		hmUsersGuidUsersId.clear();
		hmUsersForWidgets.clear();
		hmUsersGuidUsersId.put(CurrentUser.guid, CurrentUser.s_id);
		hmUsersForWidgets.put(CurrentUser.guid, new ModelUserForWidgets(CurrentUser.avatar, CurrentUser.name, CurrentUser.surname));

		String groupGuid = ModelsLibrary.getInstance().getGroupGuidSelected();
		// "-1" means no group is chosen, and then the maps hold only the current user.
		if ("-1".equals(groupGuid)) {return;}
		Cursor members = SQLiteManager.getInstance().launchQuery("SELECT * FROM i2c_aux_users_x_group WHERE group_guid = ?",
				new String[]{Tools.deleteQuotes(groupGuid)});
		try {
			while (members.moveToNext()) {
				String guid = Tools.getDataFromDDBB(members, "user_guid");
				// A member whose guid equals the current user's replaces that user's entry in both
				// maps.
				hmUsersGuidUsersId.put(guid, Tools.getDataFromDDBB(members, "user_id"));
				hmUsersForWidgets.put(guid, new ModelUserForWidgets(Tools.getDataFromDDBB(members, "user_avatar"),
						Tools.getDataFromDDBB(members, "user_name"), Tools.getDataFromDDBB(members, "user_surname")));
			}
		} catch (Exception e) {
			// A failure part way through keeps the rows already read, so the maps can hold only
			// part of the group.
			l.e("ActivityReader.fillUsersMaps " + e.toString());
		} finally {
			members.close();
		}
	}//fillUsersMaps

	public static void showHmUserGuidUserId() {
		l.i("hmUsersGuidUsersId: " + hmUsersGuidUsersId);
	}

	public void showLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Once the activity is finishing, the dialog is not shown.
				if (!isFinishing()) {loadingDialog.show();}
			}
		});
	}

	public void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog.dismiss();
			}
		});
	}

	public void showToast(final int text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Tools.showToast(ActivityReader.this, text);
			}
		});
	}

	/** Lo llaman los hilos de las peticiones: la WebView solo se toca en el hilo de la interfaz */
	public void loadUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	/** Abre con otra aplicacion el fichero adjunto a una nota */
	public void openNoteFile(String name) {
		// The name is appended directly to PATH_STORAGE_NOTEFILES under external storage, with no
		// separator added between them.
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE_NOTEFILES + name);
		// For "notes.pdf" the extension is "pdf" and the type is "application/pdf"; an unknown
		// extension gives a null type.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful file-chooser result that carries a uri changes PATH_FOR_FILE_NOTE.
		if (requestCode == REQUEST_FILE_CHOOSER && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// A file uri already holds the path; any other uri goes to MediaStore's DATA column,
			// and a null or empty cursor leaves the old path in place.
			if ("file".equals(uri.getScheme())) {
				Configuration.PATH_FOR_FILE_NOTE = uri.getPath();
			} else {
				Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {Configuration.PATH_FOR_FILE_NOTE = cursor.getString(0);}
					cursor.close();
				}
			}
			l.i("PATH_FOR_FILE_NOTE " + Configuration.PATH_FOR_FILE_NOTE);
		}
	}//onActivityResult

	public void customOnBackPressed() {
		// The flag is set before finish, so it is already true when the next screen resumes.
		Configuration.comeFromReader = true;
		finish();
	}

	@Override
	public void onBackPressed() {
		customOnBackPressed();
	}

	@Override
	protected void onDestroy() {
		loadingDialog.dismiss();
		// The server singleton goes with the reader, and the next onCreate starts a server again
		// if none is running.
		ServerManager.destroyInstance();
		super.onDestroy();
	}
}
