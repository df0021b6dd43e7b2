package com.valmevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityContainer;
import com.valmevia.activities.ActivityInitialLoad;
import com.valmevia.activities.ActivityLogin;
import com.valmevia.fragments.FragmentMyApps;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.server.ServerManager;
import com.valmevia.stub.ContentServer;
import com.valmevia.tools.ConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the tests: the stand-in content server, a clean app for each test, and running
 * the main looper until the app has done its work.
 */
public final class AppTestSupport {

	private static ContentServer stub;

	private AppTestSupport() {}

	/**
	 * The stand-in server on a free local port, fresh for each test; the app's settings point at it.
	 * The app keeps singletons in static fields: they are cleared so that each test starts as a
	 * fresh install.
	 */
	public static ContentServer freshApp() throws Exception {
		if (System.getenv("APPLOG") != null) {org.robolectric.shadows.ShadowLog.stream = System.out;}
		int port = 0;
		if (stub != null) {
			port = Integer.parseInt(stub.base().replaceAll(".*:(\\d+)/", "$1"));
			stub.shutdown();
		}
		stub = new ContentServer(new File("stubs"));
		stub.start(port);
		// One external storage for all tests: the app keeps its paths in constants made once
		File sdcard = new File("target/sdcard").getAbsoluteFile();
		FileUtils.deleteDirectory(sdcard);
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		System.setProperty("valmevia.server", stub.base());
		System.setProperty("valmevia.connection_check", stub.base() + "ncsi.txt");
		// Configuration reads the settings once, when the first test loads it
		assertEquals(stub.base(), Configuration.VALMEVIA_DOMAIN);
		for (String singleton : new String[]{"com.valmevia.DDBB.SQLiteManager", "com.valmevia.user_preferences.UserPreferences",
				"com.valmevia.models.ModelsLibrary", "com.valmevia.synchro.SynchroManager",
				"com.valmevia.download.DownloadManagerPackages", "com.valmevia.download.DownloadManagerGraphicsResources", "com.valmevia.tools.ZipManager"}) {
			setStatic(Class.forName(singleton), "instance", null);
		}
		ServerManager.destroyInstance();
		Field listeners = ConnectionManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((Vector<?>) listeners.get(ConnectionManager.getSingleton(RuntimeEnvironment.getApplication()))).clear();
		CurrentUser.isLogged = false;
		CurrentUser.hasPasswordStored = false;
		CurrentUser.session_id = null;
		CurrentUser.api = null;
		CurrentUser.download_wifi_only = null;
		Configuration.URL_FOR_LOGIN_NEW = "";
		Configuration.comeFromReader = false;
		Configuration.importMode = false;
		Configuration.allowDeletePackage = false;
		Configuration.downloadingBook = false;
		Configuration.fragmentToInitKioskContainer = ActivityContainer.FragmentType.FRAGMENT_MY_APPS;
		setOnline(true);
		return stub;
	}

	public static ContentServer stub() {
		return stub;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A Wi-Fi link with a speed (the app probes it before any request), or no network at all */
	public static void setOnline(boolean online) {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setLinkSpeed(online ? 54 : -1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		setNetwork(online ? ConnectivityManager.TYPE_WIFI : -1);
	}

	/** The network the device is on, of a ConnectivityManager type, or none for -1 */
	public static void setNetwork(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the app as Android does, from the launcher activity, and returns the container it opens */
	public static ActivityContainer launchApp() {
		Robolectric.buildActivity(ActivityInitialLoad.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		idleUntil("the container to start", () -> shadowOf(app).peekNextStartedActivity() != null);
		container = Robolectric.buildActivity(ActivityContainer.class, shadowOf(app).getNextStartedActivity()).setup();
		return container.get();
	}

	/** The container of the last launch, to pause and resume it as when another screen comes and goes */
	public static ActivityController<ActivityContainer> container;

	/**
	 * Starts the app, logs in on the login screen as a user types it, hands the result back to the
	 * container as Android does, and waits for the first sync to end in My apps.
	 */
	public static ActivityContainer logIn(String email, String password) {
		ActivityContainer container = launchApp();
		Intent loginIntent = shadowOf(container).peekNextStartedActivity();
		ActivityLogin login = startNext(container, ActivityLogin.class);
		idleUntil("the discover call", () -> !Configuration.URL_FOR_LOGIN_NEW.isEmpty());
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_loging_password)).setText(password);
		login.findViewById(R.id.button_login_enter).performClick();
		idleUntil("the login", login::isFinishing);
		shadowOf(container).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		waitForMyApps(container);
		return container;
	}

	/** Waits until the container shows My apps with its packages, and no loading dialog is left */
	public static FragmentMyApps waitForMyApps(ActivityContainer container) {
		idleUntil("My apps", () -> {
			Fragment shown = container.getFragmentManager().findFragmentById(R.id.layout_content_frame);
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof ProgressDialog && dialog.isShowing()) {return false;}
			}
			return shown instanceof FragmentMyApps && shown.isResumed() && !ModelsLibrary.getInstance().getPackagesAvailable().isEmpty();
		});
		return (FragmentMyApps) container.getFragmentManager().findFragmentById(R.id.layout_content_frame);
	}

	/** The next activity the given one started, built and resumed */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The message of the dialog on screen */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
	}

	public static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs the main looper until the condition holds; fails after the deadline. */
	public static void idleUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static SQLiteManager db() {
		return SQLiteManager.getInstance();
	}
}
