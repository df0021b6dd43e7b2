/*
 * Splash screen that prepares app state and the local database, then hands over to
 * ActivityContainer. onCreate keeps the screen on and shows a repeated toast below API
 * JELLY_BEAN_MR1. It then initialises ModelsLibrary, builds three error dialogs, creates a
 * .nomedia file in the storage folder, and starts creating the SQLite database asynchronously.
 * When ddbbReady is called, endLoading starts ActivityContainer and finishes this activity. The
 * sync and download callbacks chain a graphics-resource download after a sync and also end in
 * endLoading, and both of their progress values are mapped onto one overall figure.
 */
package com.valmevia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import com.valmevia.DDBB.DDBBInterface;
import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.DownloadManagerGraphicsResources;
import com.valmevia.download.DownloadManagerInterface;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;
import com.valmevia.synchro.SynchroInterface;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;

import java.io.File;

public class ActivityInitialLoad extends ActivityCustomized
		implements
			SynchroInterface,
			DDBBInterface,
			DownloadManagerInterface {

	
	/**
	 * The builders are created in onCreate and shown later from callbacks.
	 */
	private AlertDialog.Builder dialogErrorLoading, dialogErrorNeedConnectionFirstTime, dialogErrorSynchro;
	private String errorWhileLoadingZipStorage = "";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		
		l.i("INITIAL LOAD");
		
		//para mantener en pantalla la aplicación (si no, se apaga al de unos segundos)
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.layout_splashscreen);
		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		l.i("api version: " + currentapiVersion);
		// Only devices below API level 17 (JELLY_BEAN_MR1) get the deprecation warning.
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1){
			final Toast deprecationToast = Toast.makeText(ValmeviaApplication.getAppContext(), 
											 ValmeviaApplication.getAppContext().getString(R.string.android_version_deprecated), 
											 Toast.LENGTH_LONG);
			deprecationToast.show();
			
			// Calls show() again on each one-second tick and at the end, so the warning is shown
			// repeatedly over the six seconds.
			new CountDownTimer(6000, 1000){
				public void onTick(long millisUntilFinished) {deprecationToast.show();}
				public void onFinish() {deprecationToast.show();}
				}.start();
		}
		
		// Runs before the dialogs and the database setup, so ModelsLibrary is initialised before
		// any later step.
		ModelsLibrary.getInstance().initialize();
		
		// Preparamos los dialogs de errores de esta clase
		setupDialogErrorUserOrPass();
		setupDialogErrorNeedConnectionFirstTime();
		setupDialogErrorSynchro();

		//Creamos el fichero .nomedia para Android no lo lea como multimedia
		createNoMediaFile();
		
		// onCreate returns without waiting for the database; the flow continues when ddbbReady is
		// called.
		SQLiteManager.createInstance(this, 
									 1,
									 Configuration.URL_DDBB_PREFIX_IMAGES,
									 Configuration.PATH_STORAGE,
									 Tools.getPathDDBB(),
									 "Valmevia-empty.db").createAsynchronously();

	}
	
	//Creamos el fichero .nomedia
	private void createNoMediaFile() {
		try {
		
			// mkdirs creates any missing parent folders first, and createNewFile leaves an
			// existing .nomedia file unchanged.
			String dir = (Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE );
			
			File fileDir =  new File(dir);
			    fileDir.mkdirs();
			    
			File file = new File(dir, ".nomedia");
			 file.createNewFile();
			
		} catch (Exception e) {
			l.e("ActivityInitialLoad.createNoMediaFile: " + e.toString());
			e.printStackTrace();
		}
	}
	
	private void createPathForTest() {
		
		String path = Configuration.PATH_FOR_TEST;
		
		try {
			
			File dirFile =  new File(path);
			// mkdirs returns false instead of throwing when the folder already exists, so repeated
			// calls are harmless.
			dirFile.mkdirs();
			
		} catch (Exception e) {
			l.e("ActivityInitialLoad.createPathForTest "
					+ "Error creando fichero de pruebas " + path);
			e.printStackTrace();
		}
	}
	
	// Preparamos dialog de error en la carga
	private void setupDialogErrorUserOrPass() {
		
		dialogErrorLoading = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.error_loading_fails));
		// Not cancelable, so the dialog closes only through its button.
		dialogErrorLoading.setCancelable(false);
		dialogErrorLoading.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
	}
	
	// Preparamos dialog de error por falta de conexión en la primera carga
	private void setupDialogErrorNeedConnectionFirstTime() {
		
		dialogErrorNeedConnectionFirstTime = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.error_initialload_noconnection));
		dialogErrorNeedConnectionFirstTime.setCancelable(false);
		dialogErrorNeedConnectionFirstTime.setPositiveButton(
				getResources().getString(R.string.retry),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Retry calls ddbbReady again, which goes straight to endLoading.
						ddbbReady();
					}
				});
	}
	
	// Preparamos dialog de no se ha podido hacer la sincronizacion
	private void setupDialogErrorSynchro() {
		
		dialogErrorSynchro = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.error_synchro_not_possible));
		dialogErrorSynchro.setCancelable(false);
		dialogErrorSynchro.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// After a sync error, confirming the dialog closes the splash screen.
						finish();
					}
				});
	}
	
	// acaba la carga y abrimos ActivityContainer
	public void endLoading() {
		
		// finish() runs after startActivity, so pressing Back in ActivityContainer does not return
		// to the splash screen.
		Intent intent = new Intent(this, ActivityContainer.class);
		startActivity(intent);
		
		this.finish();	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	/**
	 * Receives the combined progress value from both progress callbacks.
	 */
	public void updateLoadingProgress(final int totalProgress) {

		runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
			  }
		});
	}
	
	/*
	 * DDBB callbacks
	 */
	@Override
	public void ddbbReady() {
		endLoading();
	}

	 /*
	  * Synchro Down callbacks
	  */
	@Override
	public void syncDownFinished() {
		
		// The context and listener must be set before download(), so that completion reaches
		// allDownloadsFinished on this activity.
		DownloadManagerGraphicsResources.setContextAndListener(this);
		DownloadManagerGraphicsResources.getInstance().download();
	}

	@Override
	public void errorWhileSyncro(SynchroErrorType error) {
		
		// Every sync error type shows the same dialog, and its OK button finishes the activity.
		dialogErrorSynchro.show();
	}
	
	 /*
	  * Download manager graphics
	  */
	@Override
	public void allDownloadsFinished() {
		
		// The last initial-sync date is saved before moving on.
		UserPreferences.getInstance().setLastSyncInitialDate();
		endLoading();	
	}
	@Override
	public void syncUpFinished() {}
	@Override
	public void syncPublishProgress(int progress) {

		// Halves sync progress and shifts it up by 10 using integer division; for example, 45
		// becomes 22 + 10 = 32.
		int totalProgress = (progress/2) + 10;
		updateLoadingProgress(totalProgress);
	}
	@Override
	public void downloadsPublishProgress(int progress) {
		
		// Halves download progress and shifts it up by 60; for example, 40 becomes 20 + 60 = 80.
		int totalProgress = (progress/2) + 60;
		updateLoadingProgress(totalProgress);
	}

	
}
