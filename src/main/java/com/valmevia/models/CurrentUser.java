/*
 * Keeps the signed-in user's profile in static fields shared by the whole app, read from and
 * written back to the local i2c_s_users table. Reads take the first row of a full-table query.
 * Writes set the static field first and then push the same value to its column, so memory changes
 * even when the database write fails. Passwords reach the table as an md5 digest through
 * storedPassword, while the static field keeps the value it was given. Failures are logged and
 * swallowed: isAutologinAllowed returns false and getUsernameAndPasswordFromDDBB returns null.
 */
package com.valmevia.models;

import android.database.Cursor;
import android.util.Log;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.configuration.Configuration;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

abstract public class CurrentUser {
    /**
     * Indices into the array returned by getUsernameAndPasswordFromDDBB: slot 0 holds the username
     * and slot 1 the stored password.
     */
    public static int ID_USERNAME = 0;
    public static int ID_PASSWORD = 1;

    /**
     * Set by setIfPasswordStored to true when the table's password column is not the empty string.
     */
    public static boolean hasPasswordStored = false;

    public static String id;
    public static String s_id;
    public static String code;
    public static String name;
    /**
     * Stays "normal" until setUserDataGettingFromBBDD overwrites it with the rol column.
     */
    public static String rol = "normal";
    public static String username;
    public static String surname;
    public static String surname2;
    /**
     * Holds the value passed to the setters, not the digest written to the table; "" means no
     * password.
     */
    public static String password = "";
    public static String avatar = "";
    public static String device_name;
    public static String download_wifi_only;
    public static String has_accepted_terms;
    public static String created_at;
    public static String modified_at;
    public static String deleted_at;
    public static String synced_at;
    public static String guid;
    public static String api;
    public static String schoolName;
    public static String session_id;
    public static Configuration.RoleType roleType;

    public static boolean isLogged = false;
    public static boolean noLogged = false;

    /**
     * Copies the first user row into the static fields. password, has_accepted_terms, api,
     * schoolName, session_id and roleType are not touched. If a read throws partway, the fields
     * read before it keep their new values and the rest keep their old ones.
     */
    public static void setUserDataGettingFromBBDD(){
        try {
            Cursor cursorUser = SQLiteManager.getInstance().launchQuery("SELECT * FROM i2c_s_users");
            // Only the first row is read, so the table is expected to hold just the current user.
            cursorUser.moveToFirst();

            id = Tools.getDataFromDDBB(cursorUser, "id");
            s_id = Tools.getDataFromDDBB(cursorUser, "s_id");
            code = Tools.getDataFromDDBB(cursorUser, "code");
            name = Tools.getDataFromDDBB(cursorUser, "name");
            rol = Tools.getDataFromDDBB(cursorUser, "rol");
            username = Tools.getDataFromDDBB(cursorUser, "username");
            surname = Tools.getDataFromDDBB(cursorUser, "surname");
            surname2 = Tools.getDataFromDDBB(cursorUser, "surname2");
            avatar = Tools.getDataFromDDBB(cursorUser, "avatar");
            device_name = Tools.getDataFromDDBB(cursorUser, "device_name");
            download_wifi_only = Tools.getDataFromDDBB(cursorUser, "download_wifi_only");
            created_at = Tools.getDataFromDDBB(cursorUser, "created_at");
            modified_at = Tools.getDataFromDDBB(cursorUser, "modified_at");
            deleted_at = Tools.getDataFromDDBB(cursorUser, "deleted_at");
            synced_at = Tools.getDataFromDDBB(cursorUser, "synced_at");
            guid = Tools.getDataFromDDBB(cursorUser, "guid");
            cursorUser.close();
        } catch (Exception e) {
            Log.e("Error: ", "Error while getting data fron DDBB " + e.toString());
            e.printStackTrace();
        }
    }

    public static void showCurrentUser(){
        l.i("current user fiels: guid " + guid + " id " + id + " name " + name + " username " + username
                + " surname " + surname + " surname2 " + surname2 + " device_name " + device_name);
    }

    /**
     * Parameter names hide the static fields, which is why every assignment needs the CurrentUser
     * prefix. All nine fields change in memory before any write. Each column is then written by
     * its own updateRecord call, so an exception stops the later columns from being written while
     * memory already holds every new value.
     */
    public static void updateDataToCurrentUserAndDDBB(String username, String name, String surname, String surname2,
                String has_accepted_termas, String device_name, String download_wifi_only, String password,
                       String modified_at){

        CurrentUser.username = username;
        CurrentUser.name = name;
        CurrentUser.surname = surname;
        CurrentUser.surname2 = surname2;
        CurrentUser.has_accepted_terms = has_accepted_termas;
        CurrentUser.device_name = device_name;
        CurrentUser.download_wifi_only = download_wifi_only;
        CurrentUser.password = password;
        CurrentUser.modified_at = modified_at;

        try {
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "username", CurrentUser.username);
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "name", CurrentUser.name);
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "surname", CurrentUser.surname);
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "surname2", CurrentUser.surname2);
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "has_accepted_terms", CurrentUser.has_accepted_terms);
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "device_name", CurrentUser.device_name);
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "download_wifi_only", CurrentUser.download_wifi_only);
            // The column gets storedPassword's md5 digest, not the raw value kept in
            // CurrentUser.password. A null password throws here, so modified_at is then not
            // written.
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "password", storedPassword(CurrentUser.password));
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "modified_at", CurrentUser.modified_at);
        }
        catch (Exception e) {
            Log.e("Error: ", "Error while updating data from DDBB " + e.toString());
            e.printStackTrace();
        }
    }

    public static void setUsernameOnCurrenUserAndInnerDDBB(String username){
        try {
            CurrentUser.username = username;
            l.i("current user name: " + CurrentUser.username);
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "username", CurrentUser.username);
        }
        catch (Exception e) {
            Log.e("Error: ", "Error while updating data from DDBB " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The log line carries a fixed text, so the password itself never reaches the log.
     */
    public static void setPasswordOnCurrenUserAndInnerDDBB(String password){
        try {
            CurrentUser.password = password;
            l.i("current user password updated");
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "password", storedPassword(CurrentUser.password));
        }
        catch (Exception e) {
            Log.e("Error: ", "Error while updating data from DDBB " + e.toString());
            e.printStackTrace();
        }
    }

    /** The database keeps the md5 that login sends, never the password itself; "" stays "" (no password stored) */
    private static String storedPassword(String password) {
        // For example, "" is written as "", while any other text is written as Tools.md5 of it. A
        // null argument throws NullPointerException at equals, and each caller's catch logs it.
        return password.equals("") ? "" : Tools.md5(password);
    }

    public static void setDevicenameOnCurrenUserAndInnerDDBB(String devicename){
        try {
            CurrentUser.device_name = devicename;
            SQLiteManager.getInstance().updateRecord("i2c_s_users", "device_name", CurrentUser.device_name);
        }
        catch (Exception e) {
            Log.e("Error: ", "Error while updating data from DDBB " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * setSessionId, setAPI and setSchoolName only assign the static field. They write nothing to
     * the table, so these values exist only in memory.
     */
    public static void setSessionId(String sessionId){
        try {
            CurrentUser.session_id = sessionId;
        } catch (Exception e){
            Log.e("Error: ", "Error while updating data from DDBB " + e.toString());
            e.printStackTrace();
        }
    }

    public static void setAPI(String api){
        try {
            CurrentUser.api = api;
        } catch (Exception e){
            String messageError = "Error setting user api: " + e.toString();
            Log.e("Error: ", messageError);
            e.printStackTrace();
        }
    }

    public static void setSchoolName(String schoolName){
        try {
            CurrentUser.schoolName = schoolName;
        } catch (Exception e){
            String messageError = "Error setting user schoolName: " + e.toString();
            Log.e("Error: ", messageError);
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored password column again instead of using CurrentUser.password, because the
     * field may not have been set yet. If the query fails, hasPasswordStored keeps its previous
     * value.
     */
    public static void setIfPasswordStored(){
        Cursor cursorUser = null;

        try {
            cursorUser = SQLiteManager.getInstance().launchQuery("SELECT * FROM i2c_s_users");
            cursorUser.moveToFirst();
            hasPasswordStored = !Tools.getDataFromDDBB(cursorUser, "password").equals("");
            cursorUser.close();
        }
        catch (Exception e){
            l.e("CurrentUser.setIfPasswordStored: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs the same check as setIfPasswordStored but returns the result without storing it. Any
     * failure gives false, so autologin is refused.
     */
    public static boolean isAutologinAllowed(){
        boolean returnValue = false;

        try {
            Cursor cursorUser = SQLiteManager.getInstance().launchQuery("SELECT * FROM i2c_s_users");
            cursorUser.moveToFirst();
            returnValue = !Tools.getDataFromDDBB(cursorUser, "password").equals("");
            cursorUser.close();
        }
        catch (Exception e){
            l.e("CurrentUser.setIfPasswordStored: " + e.toString());
        }

        return returnValue;
    }

    /**
     * Returns {username, password} in the order of ID_USERNAME and ID_PASSWORD. The password slot
     * holds the column value, which the setters here write as an md5 digest. The finally block
     * closes the cursor on both the success path and the failure path.
     */
    public static String[] getUsernameAndPasswordFromDDBB(){
        Cursor cursorUser = null;

        try {
            cursorUser = SQLiteManager.getInstance().launchQuery("SELECT * FROM i2c_s_users");
            cursorUser.moveToFirst();
            String [] usernameAndPassword = new String[]{
                    Tools.getDataFromDDBB(cursorUser, "username"),
                    Tools.getDataFromDDBB(cursorUser, "password")
            };
            return usernameAndPassword;
        }
        catch (Exception e){
            l.e("CurrentUser.getUsernameAndPasswordFromDDBB; " + e.toString());
        }
        finally {
            if (cursorUser != null)
                cursorUser.close();
        }

        // Reached only when the query or a read threw.
        return null;
    }
}
