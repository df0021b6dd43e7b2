/*
 * Wraps the app's default SharedPreferences to store and read sync dates, the synchronized flag,
 * the last seen app version and a server delay. Every write goes through the one static editor:
 * addUserPref saves with apply, while deletePreference removes with commit. Keys come from
 * Configuration, and current dates come from Tools in server format. The public static flags are
 * plain process-wide values, not stored preferences.
 */
package com.valmevia.user_preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valmevia.configuration.Configuration;
import com.valmevia.tools.Logger;
import com.valmevia.tools.Tools;

public class UserPreferences {

	/**
	 * Static and replaced by each constructor call, so the static delete methods only work once
	 * some UserPreferences has been built; until then it is null.
	 */
	private static SharedPreferences.Editor editor;
	private SharedPreferences preferences;
	private static UserPreferences instance = null;
	public static boolean wasLoggedByActivityLogin = false; 
	public static boolean forceInitialSync = false; 
	public static boolean BooksSync = false;

	public UserPreferences(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
	}

	public static UserPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new UserPreferences(context);
		}

		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has run.
	 */
	public static UserPreferences getInstance() {
		return instance;
	}

	public void addUserPref(String prefToAdd, String value) {
		editor.putString(prefToAdd, value);
		// apply queues the disk write and returns at once; later reads see the new value straight
		// away.
		editor.apply();
	}

	public void addUserPref(String prefToAdd, boolean value) {
		
		editor.putBoolean(prefToAdd, value);
		editor.apply();
	}

	public boolean checkIfPreferenceExists(String prefToCheck) {
		// Only string values count: a missing key or one holding "" gives false, and a key holding
		// a non-string value makes getString throw ClassCastException.
		if (!preferences.getString(prefToCheck, "")
				.equalsIgnoreCase("")) {
			// PREFERENCE EXISTS
			return true;
		}
		// PREFERENCE DOES NOT EXIST
		return false;
	}

	public static void deletePreference(String prefToDelete) {
		editor.remove(prefToDelete);
		// commit writes synchronously on the calling thread, unlike the apply used by addUserPref.
		editor.commit();
	}

	public String getLastSyncDownDate() {
		// Until setLastSyncDownDate has run, this returns the old first-sync date converted to
		// server format.
		String lastServerData = Tools
				.convertDateStringToDateStringForServer(Configuration.OLD_DATE_FOR_FIRST_SYNCHRO);
		Logger.i("getLastSyncDownDate: " + lastServerData);
		return preferences.getString(Configuration.keyLastSyncDownDate,
				lastServerData);
	}

	public String getLastSyncUpDate() {
		return preferences.getString(Configuration.keyLastSyncUpDate,
				Tools.convertDateStringToDateStringForServer(Configuration.OLD_DATE_FOR_FIRST_SYNCHRO));
	}

	public void setLastSyncDownDate() {
		// Save the current date that the sync process has finished
		String date = Tools.getFormattedDateForServer();
		addUserPref(Configuration.keyLastSyncDownDate, date);
	}
	
	public void resetLastSyncDownDate() {
		// Save an initial date in order to force the download of all user data
		addUserPref(Configuration.keyLastSyncDownDate, Configuration.OLD_DATE_FOR_FIRST_SYNCHRO);
	}

	public void setLastSyncUpDate() {
		// Save the current date that the sync process has finished
		addUserPref(Configuration.keyLastSyncUpDate,
				Tools.getFormattedDateForServer());
	}
	
	public void setLastSyncInitialDate() {
		// Save the current date that the sync process has started
		String date = Tools.getFormattedDateForServer();
		addUserPref(Configuration.keyLastSyncInitialDate, date);
	}
	
	public void setIsSynchronized(boolean isSynchronized){
		// Save whether the database is synchronized with the server
		addUserPref(Configuration.keyIsSynchronized, isSynchronized);
	}
	
	public boolean getIsSynchronized(){
		return preferences.getBoolean(Configuration.keyIsSynchronized, true); //A new installation (when the user has not yet logged in) does not need a "sync" from server...
	}
	
	public static void deleteIsSynchronized(){
		deletePreference(Configuration.keyIsSynchronized);
	}
	
	public static void deleteLastSyncDownDate(){
		deletePreference(Configuration.keyLastSyncDownDate);
	}
	
	public void deleteLastSyncInitialDate(){
		deletePreference(Configuration.keyLastSyncInitialDate);
	}
	
	public void deleteLastSyncUpDate(){
		deletePreference(Configuration.keyLastSyncUpDate);
	}
	
	public String getLastVersion(){
		// "0.0.0" here and "0" for the version code are returned when nothing was ever saved.
		return preferences.getString(Configuration.keyLastVersion, "0.0.0");
	}
	
	public void setLastVersion(String version){
		addUserPref(Configuration.keyLastVersion,version);
	}
	
	public String getLastVersionCode(){
		return preferences.getString(Configuration.keyLastVersionCode, "0");
	}
	
	public void setLastVersionCode(String versionCode){
		addUserPref(Configuration.keyLastVersionCode,versionCode);
	}
	
	public void deleteLastVersion(){
		deletePreference(Configuration.keyLastVersion);
	}
	
	public void setServerDelay(long delay){
		// Stored as text; getServerDelay parses it back to a long.
		addUserPref(Configuration.keyServerDelay, String.valueOf(delay));
	}
	
	public long getServerDelay(){
		// Example: a stored "1500" gives 1500. Text that is not a long, or a non-string value
		// under the key, is logged and gives 0.
		try {
			String delay = preferences.getString(Configuration.keyServerDelay, "0");
			return Long.parseLong(delay);
		} catch (Exception ex) {
			Logger.e("getServerDelay " + ex.toString());
			ex.printStackTrace();
			return 0; 
		}
	}
}
