/*
 * Collects the app's shared constants and global state: database names, SQLite statements, storage
 * paths, server endpoints, column names and preference keys, plus public static fields that other
 * code reads and writes as flags. Most SQL strings are prefixes ending in "= " to which a caller
 * appends an already quoted value. The three static methods build whole statistics queries by
 * concatenating their arguments the same way. Server URLs come from the valmevia.server system
 * property, and storage paths come from the external storage root, both read once when the class
 * initialises. Static initialisers run in textual order, so a derived field must stay below any
 * non-constant field it reads.
 */
package com.valmevia.configuration;

import android.os.Environment;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.tools.l;

import java.io.File;

/**
 * Every member is static, so one copy exists per loaded class, and a value that any caller assigns
 * to a mutable field is what every other caller reads next.
 */
public class Configuration {
	
	/*  DATABASE INFO  */

	public static final String DDBB_NAME = "Valmevia-empty.db";
	public static final int DDBB_VERSION = 1;

	/**
	 * The two directories differ only in the last segment, database versus databases. Both are
	 * absolute and end with a separator, so a file name such as DDBB_NAME can be appended
	 * directly.
	 */
	public static final String PATH_DDBB = "/data/data/com.valmevia.player/database/";
	public static final String PATH_DDBB_OLD = "/data/data/com.valmevia.player/databases/";
	public static final String user_image = "user_image";
	
	/*  FOR TEST  */

	public static final boolean TEST_VERSION = false;
	public static final boolean TEST_ITW = false;
	/**
	 * These mutable fields start at zero, empty or false and are plain statics, so they return to
	 * these values only when the class is loaded again, as in a new process.
	 */
	public static int downloaderCount = 0;
	public static String guidPackage = "";
	public static String guidUser = "";
	/**
	 * Nothing in this class ever resets these flags, so code that sets one must clear it itself or
	 * later readers will still see true.
	 */
	public static boolean comeFromReader = false;
	public static boolean clickOnSyncButton = false;
	public static boolean downloadingBook = false;


	public static boolean hasAsterisc = false;
	public static boolean importMode = false;

	public static boolean login = false;
	public static boolean diffVersion = false;
	/**
	 * Final and fixed at SECCONDARY, so it cannot change at runtime; PRIMARY can only be reached
	 * by editing this initialiser.
	 */
	public static final School_cicles schoolCicle = School_cicles.SECCONDARY;

	/**
	 * The constant names keep their spelling as written, since name() and valueOf() work on this
	 * exact text.
	 */
	public static enum School_cicles {
		PRIMARY,SECCONDARY
	}
	
	/*  VERSION FOR APP  */

	public static final boolean ON_TESTING_SERVER = false;
	//WEBSERVICES
	// The server base comes from the setting valmevia.server (a system property); this URL is the default
	public static final String VALMEVIA_DOMAIN = System.getProperty("valmevia.server", "https://edelvivesdigital.com/");
	public static final String DOMAIN = "customdomain";

	/**
	 * Not final and starts empty, so readers get whatever value was assigned last elsewhere.
	 */
	public static String URL_FOR_LOGIN_NEW = "";
	public static final long MAX_FILE_SIZE = 256000;
	/* FOR DEBUGGING */
	public static final boolean ARE_TRACES_ALLOWED = true;
	
	/* RESULT FROM BACK WITH DATA FROM SERVER */
	public static final int RESULT_OK_NO_SYNC = 1000; 
	/**
	 * The result codes run consecutively from 1000 to 1004 and are distinct, so they can be told
	 * apart in a switch; a new code must avoid this range.
	 */
	public static final int RESULT_BACK = 1001;
	public static final int RESULT_WRONG_LOGIN = 1002; 
	public static final int RESULT_OK_NEED_SYNC = 1003; 
	public static final int RESULT_BOOK_PATH = 1004;
	
	/* TO IMPORT FILES */
	public static final String RELATIVE_PATH_TO_IMPORT = "/DCIM/";
	
	/* OLD DATES */
	
	
	public static final String OLD_DATE = "2010-09-18";
	/**
	 * Two formats are used here, date only and date with time, and in OLD_DATE_FOR_SYNCUP the hour
	 * has a single digit, so a parser for these values must accept that width.
	 */
	public static final String OLD_DATE_FOR_FIRST_SYNCHRO = "2012-10-03 12:00:00";
	public static final String OLD_DATE_FOR_FIRST_LOGIN = "2012-09-18";
	public static final String OLD_DATE_FOR_SYNCUP = "2014-09-30 8:40:00";
	
	/*  PATH */
	
	public static final String PATH_SD = Environment.getExternalStorageDirectory().toString() + File.separator;
	
	/**
	 * Ends with a separator, so appending "Valmevia-Storage" gives
	 * "Valmevia-Player/Valmevia-Storage" on Android, where File.separator is "/". The paths from
	 * here to PATH_FILES_DOWNLOADED are relative and carry no storage root.
	 */
	public static final String PATH_APP_STORAGE = "Valmevia-Player" + File.separator;
	public static final String PATH_STORAGE = PATH_APP_STORAGE + "Valmevia-Storage";
	/**
	 * PARAM_AVATARS is declared further down. Qualifying it with the class name lets the forward
	 * reference compile, and because it is a compile-time constant its value is already in place,
	 * giving "Valmevia-Player/Valmevia-Storage/avatars/".
	 */
	public static final String PATH_STORAGE_AVATARS = PATH_STORAGE + File.separator + Configuration.PARAM_AVATARS;
	/**
	 * Unlike PATH_STORAGE, this path ends with "/", so a file name can be appended without adding
	 * a separator.
	 */
	public static final String PATH_STORAGE_READERS = PATH_STORAGE + File.separator + "readers/";
	/**
	 * Builds the same text as PATH_STORAGE_AVATARS, since both append PARAM_AVATARS to
	 * PATH_STORAGE.
	 */
	public static final String PATH_STORAGE_USER = PATH_STORAGE + File.separator + Configuration.PARAM_AVATARS;
	public static final String PATH_STORAGE_NOTEFILES = PATH_STORAGE + File.separator + "notefiles/";
	/**
	 * Has no trailing separator; PATH_FILES_DOWNLOADED adds one to give
	 * "Valmevia-Player/Valmevia-Downloads/".
	 */
	public static final String PATH_DOWNLOADS = PATH_APP_STORAGE +  "Valmevia-Downloads";
	
	public static final String PATH_FILES_DOWNLOADED = PATH_DOWNLOADS + File.separator;
	/**
	 * Concatenating the File returned by getExternalStorageDirectory uses its toString, giving
	 * root + "/" + "Valmevia-Player/Valmevia-Downloads" + "/". The root is captured once at class
	 * initialisation, so it never changes while the class stays loaded.
	 */
	public static final String PATH_ABSOLUTE_FILES_DOWNLOADED = Environment.getExternalStorageDirectory() +  
			File.separator + PATH_DOWNLOADS + File.separator;
	
	public static final String PATH_FOR_TEST = Environment.getExternalStorageDirectory() + File.separator + "Book-test/" ;
	/**
	 * Resolves to root + "/Valmevia-Player/", with the trailing separator inherited from
	 * PATH_APP_STORAGE.
	 */
	public static final String PATH_ABSOLUTE_APP_STORAGE = Environment.getExternalStorageDirectory() +  File.separator + PATH_APP_STORAGE;
	public static String PATH_FOR_FILE_NOTE = "";
	
	
	/**
	 * Entries are lowercase and have no leading dot, so a case-sensitive match needs the extension
	 * in that same form. The arrays are not final and their elements can be reassigned.
	 */
	public static String[] imageExtensions = {"jpg","png","gif","jpeg"};
	/**
	 * Shares jpg and png with imageExtensions but not gif or jpeg, so those two image types are
	 * absent from this list.
	 */
	public static String[] fileExtensionsAllowed= { 
		"jpg", "png","pdf", "mp3",
			"doc","docx",
				"xls","xlsx"};
	
	/* TABLES */

	
	public static final String TABLE_USERS_X_GROUP = "i2c_aux_users_x_group";
	/**
	 * The SQL strings below spell table names as literals instead of using these constants, so
	 * renaming a constant does not change any query.
	 */
	public static final String TABLE_READERS = "i2c_s_readers";
	public static final String TABLE_GROUPS = "i2c_s_groups";
	public static final String TABLE_EXERCISE_RESULT = "i2c_r_exercise_results";
	public static final String TABLE_FILES = "i2c_files";
	public static final String TABLE_FILES_X_ITEM = "i2c_files_x_items";
	public static final String TABLE_ITEMS = "i2c_items";
	public static final String TABLE_AUX_ITEMS = "i2c_aux_items";
	public static final String TABLE_USER = "i2c_s_users";
	public static final String TABLE_PACKAGES = "i2c_s_packages";
	public static final String TABLE_THUMBS = "i2c_aux_packages_thumbnails";
	public static final String TABLE_WIDGETS = "i2c_r_widgets";
	public static final String TABLE_PACKAGES_X_USER = "i2c_aux_packages_x_users";
	public static final String TABLE_READER_FILES = "i2c_reader_files";

	/**
	 * IF NOT EXISTS makes running the statement again harmless. guid is NOT NULL UNIQUE, so
	 * inserting a duplicate or missing guid fails, and created_at fills itself with the current
	 * time. The \t escapes are tab characters, which SQLite treats as whitespace.
	 */
	public static final String CREATE_READER_FILES = "CREATE TABLE IF NOT EXISTS i2c_reader_files (id INTEGER PRIMARY KEY, s_id INTEGER, reader_identifier VARCHAR (250),\tpath VARCHAR (250),\tdownloaded INTEGER, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\tmodified_at TIMESTAMP NULL,\tdeleted_at TIMESTAMP NULL,\tsynced_at TIMESTAMP NULL,\tguid VARCHAR(38) NOT NULL UNIQUE);";


	/**
	 * Like most statements here, this one ends with "= " and expects the caller to append a value.
	 * Values are not quoted here, so a text value must arrive with its own single quotes, as
	 * CASTELLANO_GUID has.
	 */
	public static final String SELECT_USER_X_GROUP_BY_USER_GUID = "SELECT DISTINCT * FROM i2c_aux_users_x_group WHERE i2c_aux_users_x_group.user_guid = ";
	public static final String SELECT_USER_X_GROUP_BY_GROUP_GUID = "SELECT DISTINCT * FROM i2c_aux_users_x_group WHERE i2c_aux_users_x_group.group_guid = ";
	/**
	 * s_id is compared directly, so an unquoted number can be appended.
	 */
	public static final String SELECT_GROUP_BY_ID = "SELECT DISTINCT * FROM i2c_s_groups WHERE i2c_s_groups.s_id = " ;
	
	/**
	 * These full-table selects are complete as they stand and need nothing appended.
	 */
	public static final String SELECT_AREAS = "SELECT DISTINCT * FROM i2c_s_areas";
	public static final String SELECT_AREAS_X_LANGUAGE = "SELECT DISTINCT * FROM i2c_s_aux_areas_x_language WHERE i2c_s_aux_areas_x_language.language_guid = " ;
	public static final String SELECT_AREAS_X_LANGUAGE_ALL = "SELECT DISTINCT * FROM i2c_s_aux_areas_x_language";
			
	public static final String SELECT_LANGUAGES = "SELECT DISTINCT * FROM i2c_aux_languages";
	public static final String SELECT_SCHOOL_LEVELS  = "SELECT DISTINCT * FROM i2c_aux_school_levels";
	public static final String SELECT_SCHOOL_LEVELS_X_LANGUAGE_SUF = "AND SELECT DISTINCT * FROM i2c_aux_school_levels_x_language WHERE i2c_aux_school_levels_x_language.language_guid = " ;
	public static final String SELECT_SCHOOL_LEVELS_X_LANGUAGE = "SELECT DISTINCT * FROM i2c_aux_school_levels_x_language WHERE i2c_aux_school_levels_x_language.language_guid = " ;
	public static final String SELECT_SCHOOL_LEVELS_X_LANGUAGE_ALL = "SELECT DISTINCT * FROM i2c_aux_school_levels_x_language";
	public static final String SELECT_SCHOOL_YEARS = "SELECT DISTINCT * FROM i2c_aux_school_years";
	public static final String SELECT_SCHOOL_YEAR_PER_SCHOOL_LEVEL = "SELECT DISTINCT * FROM i2c_aux_school_levels WHERE guid = ";
	
	
	/**
	 * Has no DISTINCT, so duplicate user rows, if any, are all returned.
	 */
	public static final String SELECT_USER = "SELECT * FROM i2c_s_users" ;
	public static final String SELECT_MY_OWN_GROUPS = "SELECT DISTINCT * FROM i2c_s_groups WHERE i2c_s_groups.owner_guid = ";
	public static final String SELECT_GROUPS_GUID_BY_GUID = "SELECT DISTINCT * FROM i2c_s_groups WHERE i2c_s_groups.guid = ";
	public static final String SELECT_ALL_USER_X_GROUP = "SELECT DISTINCT * FROM i2c_aux_users_x_group" ;
	public static final String SELECT_ALL_GROUPS = "SELECT DISTINCT * FROM i2c_s_groups" ;
	public static final String SELECT_ALL_WIDGETS = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets";
	/**
	 * strftime('%s', created_at) turns the stored timestamp into Unix seconds, and CAST makes it
	 * an integer, so the caller appends a seconds count; appending 1000 returns rows created after
	 * epoch second 1000. A NULL created_at makes the comparison NULL, so that row is left out.
	 */
	public static final String SELECT_ALL_CREATE_WIDGETS_TO_SYNC = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets where CAST(strftime('%s', created_at) as integer) > ";
	/**
	 * Rows whose modified_at is NULL compare as NULL and never appear here, so a row that has
	 * never been modified is returned only by the create query.
	 */
	public static final String SELECT_ALL_UPDATE_WIDGETS_TO_SYNC = "SELECT DISTINCT i2c_r_widgets.* FROM i2c_r_widgets where CAST(strftime('%s', modified_at) as integer) > ";
	
	public static final String SELECT_WIDGET_BY_S_ID = "SELECT DISTINCT * FROM i2c_r_widgets WHERE i2c_r_widgets.s_id = ";
	public static final String SELECT_WIDGET_BY_ID = "SELECT DISTINCT * FROM i2c_r_widgets WHERE i2c_r_widgets.id = ";
	public static final String SELECT_WIDGET_BY_GUID = "SELECT DISTINCT * FROM i2c_r_widgets WHERE i2c_r_widgets.guid = ";
	/**
	 * Opens a parenthesis after WHERE, so the appended text must close it or the statement will
	 * not parse.
	 */
	public static final String SELECT_WIDGET_BY_PACKAGE_GUID = "SELECT i2c_r_widgets.* FROM i2c_r_widgets WHERE (i2c_r_widgets.package_guid = ";
	
	public static final String SELECT_ALL_EXERCISES = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results";
	/**
	 * Works the same way as the widget sync queries: the caller appends Unix seconds, and rows
	 * with a NULL timestamp are left out.
	 */
	public static final String SELECT_ALL_CREATE_EXERCISES_TO_SYNC = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results where CAST(strftime('%s', created_at) as integer) > ";
	public static final String SELECT_ALL_UPDATE_EXERCISES_TO_SYNC = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results where CAST(strftime('%s', modified_at) as integer) > ";
	
	public static final String SELECT_EXERCISES_BY_ID = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results WHERE i2c_r_exercise_results.id = ";
	public static final String SELECT_EXERCISES_BY_GUID = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results WHERE i2c_r_exercise_results.guid = ";
	/**
	 * The text is identical to SELECT_EXERCISES_BY_GUID, so both return the same rows for the same
	 * appended guid.
	 */
	public static final String SELECT_EXERCISES_GUID = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results WHERE i2c_r_exercise_results.guid = ";
	/**
	 * Despite the name it filters only on item_identifier, so any package condition must be
	 * appended by the caller after the item value.
	 */
	public static final String SELECT_EXERCISES_BY_ITEM_AND_PACKAGE = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results WHERE i2c_r_exercise_results.item_identifier = ";
	public static final String SELECT_EXERCISES_BY_PACKAGE_GUID = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results WHERE i2c_r_exercise_results.package_guid = ";
	public static final String SELECT_EXERCISES_BY_PACKAGE_IDENT = "SELECT DISTINCT i2c_r_exercise_results.* FROM i2c_r_exercise_results WHERE i2c_r_exercise_results.package_identifier = ";

	/**
	 * Same SQL text as SELECT_ALL_GROUPS.
	 */
	public static final String SELECT_GROUPS = "SELECT DISTINCT * FROM i2c_s_groups";
	
	/*  LANGUAGES GUID */
	
	public static final String CASTELLANO_GUID = "'{de8a9ba4-ae77-4a68-87e6-95be26dafa33}'";

	/*  MEASURES */
	
	public static final int PROFILE_IMAGE_HEIGHT = 150;
	public static final int PROFILE_IMAGE_WIDTH = 150;
	
	/**
	 * These four timeout fields are separate constants with equal values; editing one leaves the
	 * others unchanged.
	 */
	public static final int TIMEOUT_CONNECTION = 30000;
	public static final int TIMEOUT_SOCKET = 30000;

	//time out
	public static final int TIME_CONNECTION_TIMEOUT = 30000;
	public static final int TIME_SO_TIMEOUT = 30000;

	/**
	 * Opens an IN ( subquery, so the caller must append the item guid and then a closing
	 * parenthesis.
	 */
	public static final String SELECT_FILES_OF_ITEM = "SELECT * FROM i2c_files where guid IN (SELECT i2c_files_x_items.file_guid FROM i2c_files_x_items WHERE i2c_files_x_items.item_guid = ";
	/**
	 * There is no space after "=", which SQLite accepts, so the value can be appended directly.
	 */
	public static final String SELECT_PACKAGES_BY_GUID = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE guid =";
	public static final String SELECT_ALL_PACKAGES = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages";
	/**
	 * The join condition sits in WHERE instead of ON, which SQLite treats as the same inner join.
	 * With no DISTINCT, a package linked to two users appears twice.
	 */
	public static final String SELECT_PACKAGES_X_USER = "SELECT p.* FROM i2c_s_packages p INNER JOIN i2c_aux_packages_x_users pu WHERE pu.package_guid = p.guid";
	/**
	 * downloaded is matched against the integer 1, so rows that store any other value are not
	 * counted as downloaded.
	 */
	public static final String SELECT_PACKAGES_DOWNLOADED = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE downloaded = 1";
	public static final String SELECT_ITEMS_OF_PACKAGE = "SELECT DISTINCT * FROM i2c_items WHERE package_guid = ";

	public static final String SELECT_THUMBS_PER_PACKAGE = "SELECT DISTINCT * FROM i2c_aux_packages_thumbnails where package_guid=";
	/**
	 * Returns the single named column for one package guid; the version and version_local queries
	 * below follow the same shape.
	 */
	public static final String SELECT_DOWNLOADED_PACKAGE = "SELECT downloaded from i2c_s_packages where guid = " ;
	public static final String SELECT_PACKAGE_VERSION = "SELECT version from i2c_s_packages where guid = " ;
	public static final String SELECT_PACKAGE_VERSION_LOCAL = "SELECT version_local from i2c_s_packages where guid = " ;
	public static final String SELECT_PACKAGES_X_PACKAGE_IDENTIFIER = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.package_identifier = " ;
	public static final String SELECT_PACKAGES_X_PACKAGE_GUID = "SELECT DISTINCT i2c_s_packages.* FROM i2c_s_packages WHERE i2c_s_packages.guid = " ;
	
	/**
	 * These reader lookups key on reader_identifier instead of guid, so the appended value must be
	 * a quoted identifier.
	 */
	public static final String SELECT_READER_GUID = "SELECT guid from i2c_s_readers where reader_identifier = ";
	public static final String SELECT_READER_VERSION = "SELECT version from i2c_s_readers where reader_identifier = " ;
	public static final String SELECT_READER_VERSION_LOCAL = "SELECT version_local from i2c_s_readers where reader_identifier = " ;
	
	public static final int O_K = 375666409;
	

	
	/**
	 * Built from VALMEVIA_DOMAIN, which is not a compile-time constant and is set earlier in
	 * textual order; placed above it, this would read null and produce "nulldiscover-i2c.php". The
	 * file name is appended with no separator, so a server setting without a trailing slash would
	 * fuse host and file name.
	 */
	public static final String FIRST_CALL = VALMEVIA_DOMAIN + "discover-i2c.php";
	// Connectivity probe (ConnectionManager.timeOut), from the setting valmevia.connection_check
	public static final String CONNECTION_CHECK_URL = System.getProperty("valmevia.connection_check", "http://www.msftncsi.com/ncsi.txt");
	
	public static final String PACKAGE_INDEX_PATH = "index.html";



	// Best result of each exercise of a user in a package, restricted to units of the given module
	public static String getSelectUserStats(String userGuid, String packageGuid, String module) {
		l.i("mirooooooooooooooooooooooo " + userGuid + " pckgguid " + packageGuid);
		// The inner query keeps the user's results for the package, ordered by selected_avg
		// ascending and then date_created descending. The joins find the unit item (i0) and its
		// parent (im), keeping only parents whose module matches. GROUP BY package, item and user
		// folds several attempts into one row per exercise, so three attempts at one exercise give
		// one row. All three arguments are pasted in raw, so each must already be a quoted SQL
		// literal, such as 'libro-digital' with quotes.
		String query =
				"SELECT i0.item_identifier as unit, a.item_identifier, a.unit_item_identifier,a.score,a.total FROM ( SELECT er.user_guid,er.item_identifier,er.score,er.total,er.package_guid,er.unit_item_identifier FROM i2c_r_exercise_results er WHERE er.user_guid = "
						+ userGuid + " AND er.package_guid = " + packageGuid +
						" ORDER BY er.selected_avg ASC, date_created DESC ) a INNER JOIN i2c_aux_items i0 ON (i0.item_identifier = a.unit_item_identifier AND i0.package_guid = a.package_guid) INNER JOIN i2c_aux_items im ON im.guid = i0.parent_guid WHERE im.module = "
						+ module + " GROUP BY a.package_guid,a.item_identifier,a.user_guid";
		return query;
	}

	// Best result of each exercise of every member of a group in a package, digital book units only
	public static String getSelectGroupStats(String groupGuid, String packageGuid) {
		l.i("selectGroupStatssssss");
		// The join on i2c_aux_users_x_group limits results to members of the given group, and the
		// module is fixed to 'libro-digital'. Grouping also by user_guid gives one row per member
		// per exercise, so two members who each tried one exercise three times give two rows.
		// Members with no results never appear, because every join is inner.
		String query =
				"SELECT i0.id as item_score_id, a.* , i0.item_identifier as unit FROM ( SELECT er.guid,er.user_id,er.user_guid,er.item_identifier,er.score,er.total,er.package_guid,er.unit_item_identifier FROM i2c_r_exercise_results er INNER JOIN i2c_aux_users_x_group ug ON ug.user_guid = er.user_guid WHERE ug.group_guid = "
						+ groupGuid + "  AND er.package_guid = " + packageGuid +
						" ORDER BY er.selected_avg ASC, date_created DESC )a INNER JOIN i2c_aux_items i0 ON (i0.item_identifier = a.unit_item_identifier AND i0.package_guid = a.package_guid) INNER JOIN i2c_aux_items im ON im.guid = i0.parent_guid WHERE im.module = 'libro-digital' GROUP BY a.package_guid,a.item_identifier,a.user_guid";
		return query;
	}

	/**
	 * Lists the members of a group who have at least one result for the given item in packages
	 * with the given identifier, together with the group's s_id and owner guid.
	 */
	public static String getQueryUserGroupWithItemIdentifierAndPackageIdentifier(String guidGroup,String itemIdentifier,String packageIdentifier) {

		// There is no DISTINCT or GROUP BY, so a member with three matching results appears three
		// times. Arguments are concatenated raw and must be quoted literals, with guidGroup last.
		String query =
				"SELECT ug.user_name,ug.user_surname,ug.user_surname2,ug.user_avatar,ug.guid,ug.user_username,ug.user_guid,g.s_id AS group_id,g.owner_guid AS group_owner_guid " +
				" FROM i2c_aux_users_x_group ug " +
						" INNER JOIN i2c_s_groups g ON g.guid = ug.group_guid " +
						" INNER JOIN i2c_r_exercise_results er ON er.user_guid = ug.user_guid " +
						" INNER JOIN i2c_s_packages p ON p.guid = er.package_guid " +
						" WHERE er.item_identifier = " + itemIdentifier + " AND p.package_identifier = " + packageIdentifier + " AND g.guid = "+guidGroup;
		return query;
	}

	/*  CONSTANS TO INTENTS */

	public static final String KEY_GROUP_SELECTED = "key_group_selected";

	public static enum RoleType {TEACHER, STUDENT}

	public static enum ActivitiesId {ACTIVITY_CONTAINER, ACTIVITY_GROUPS,ACTIVITY_LOGIN,
		ACTIVITY_LAUNCH_CAMERA_FOR_PROFILE,ACTIVITY_LAUNCH_CAMERA_FOR_GROUP,ACTIVITY_GET_GALLERY_PICTURE_FOR_PROFILE,
		ACTIVITY_GET_GALLERY_PICTURE_FOR_GROUP,ACTIVITY_GROUP_LIST}


	/**
	 * EXTRA_LOGIN_TYPE_KEY names the value, and the two constants below are the two values it can
	 * carry.
	 */
	public static final String EXTRA_LOGIN_TYPE_KEY = "login_type";
	public static final String EXTRA_LOGIN_TYPE_LOGIN = "type_login";
	public static final String EXTRA_LOGIN_TYPE_CREATE_ACCOUNT = "type_create_account";

	/**
	 * These names must match the column names used in the SQL above; for example,
	 * FIELD_SELECTED_AVG equals the selected_avg in the statistics ORDER BY. Changing only one
	 * side breaks lookups by column name.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_GUID = "guid";
	public static final String FIELD_FILE = "file";
	public static final String FIELD_FILE_BLOB = "file_blob";
	public static final String FIELD_S_ID = "s_id";
	public static final String FIELD_AREA_ID = "area_id";
	public static final String FIELD_AREA_GUID = "area_guid";
	public static final String FIELD_OWNER_ID = "owner_id";
	public static final String FIELD_OWNER_GUID = "owner_guid";
	public static final String FIELD_DEFAULT_LANGUAGE_ID = "default_language_id";
	public static final String FIELD_DEFAULT_LANGUAGE_GUID = "default_language_guid";
	public static final String FIELD_SCHOOL_LEVEL_ID = "school_level_id";
	public static final String FIELD_SCHOOL_LEVEL_GUID = "school_level_guid";
	public static final String FIELD_SCHOOL_YEAR_ID = "school_year_id";
	public static final String FIELD_SCHOOL_YEAR_GUID = "school_year_guid";
	public static final String FIELD_USER_ID = "user_id";
	public static final String FIELD_USER_GUID = "user_guid";
	public static final String FIELD_GROUP_GUID = "group_guid";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_PASSWORD = "password";
	public static final String FIELD_ACCEPTED = "has_accepted_terms";
	public static final String FIELD_AVATAR = "avatar";
	public static final String FIELD_AVATAR_BLOB = "avatar_blob";
	public static final String FIELD_WEBPATH = "webpath";
	public static final String FIELD_PATHTOXML = "pathtoxml";
	public static final String FIELD_ROL = "rol";
	public static final String FIELD_DEVICE_NAME = "device_name";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_MANIFEST = "manifest";
	public static final String FIELD_DEMO_PACKAGE_ID = "demo_package_id";
	public static final String FIELD_DEMO_PACKAGE_GUID = "demo_package_guid";
	public static final String FIELD_CODE = "code";
	public static final String FIELD_VERSION = "version";
	/**
	 * The statistics queries sort on date_created, while i2c_reader_files uses created_at
	 * (FIELD_CREATED_AT), so the two naming styles exist side by side.
	 */
	public static final String FIELD_DATE_CREATED = "date_created";
	public static final String FIELD_DATE_CREATED_FMT = "date_created_fmt";
	public static final String FIELD_SCORE = "score";
	public static final String FIELD_TOTAL = "total";
	public static final String FIELD_ITEM_IDENTIFIER = "item_identifier";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_ICON = "icon";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_ISBN = "isbn";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_PACKAGE_IDENTIFIER = "package_identifier";
	public static final String FIELD_IS_PUBLIC = "is_public";
	public static final String FIELD_DOWNLOADED = "downloaded";
	public static final String FIELD_FILE_SIZE = "file_size";
	public static final String FIELD_PACKAGE_TYPE = "package_type";
	public static final String FIELD_LANGUAGE_ID = "language_id";
	public static final String FIELD_LANGUAGE_GUID = "language_guid";
	public static final String FIELD_PACKAGE_ID = "package_id";
	public static final String FIELD_PACKAGE_GUID = "package_guid";
	public static final String FIELD_SURNAME = "surname";
	public static final String FIELD_SURNAME2 = "surname2";
	public static final String FIELD_PROJECT = "project";
	public static final String FIELD_SCHOOL_YEAR = "school_year";
	public static final String FIELD_PATH = "path";
	public static final String FIELD_DOWNLOADED_BYTES = "downloaded_bytes";
	public static final String FIELD_DOWNLOAD_WIFI_ONLY = "download_wifi_only";
	public static final String FIELD_EXPIRES_AT = "expires_at";
	/**
	 * These user_ names match the columns that
	 * getQueryUserGroupWithItemIdentifierAndPackageIdentifier selects from i2c_aux_users_x_group.
	 */
	public static final String FIELD_USER_AVATAR = "user_avatar";
	public static final String FIELD_USER_AVATAR_WEB = "user_avatar_web";
	public static final String FIELD_USER_NAME = "user_name";
	public static final String FIELD_USER_SURNAME = "user_surname";
	public static final String FIELD_USER_SURNAME2 = "user_surname2";
	public static final String FIELD_USER_USERNAME = "user_username";
	public static final String FIELD_OWNER_AVATAR = "owner_avatar";
	public static final String FIELD_OWNER_AVATAR_BLOB = "owner_avatar_blob";
	public static final String FIELD_OWNER_NAME = "owner_name";
	public static final String FIELD_OWNER_SURNAME = "owner_surname";
	public static final String FIELD_OWNER_SURNAME2 = "owner_surname2";
	public static final String FIELD_VERSION_LOCAL = "version_local";
	public static final String FIELD_DOWNLOADING = "downloading";
	public static final String FIELD_DOWNLOAD_PROGRESS = "download_progress";
	public static final String FIELD_SELECTED_AVG = "selected_avg";
	/**
	 * This column links a result to its unit in the joins of both statistics queries.
	 */
	public static final String FIELD_UNIT_ITEM_IDENTIFIER = "unit_item_identifier";
	public static final String FIELD_PROMOTIONALCODE = "promotionalcode";
	public static final String FIELD_CMI = "cmi";
	public static final String FIELD_IMAGE = "image";
	public static final String FIELD_FEEDBACK = "feedback";
	public static final String FIELD_PARENT_ID = "parent_id";
	public static final String FIELD_PARENT_GUID = "parent_guid";
	public static final String FIELD_READER_IDENTIFIER = "reader_identifier";
	public static final String FIELD_READER_INCLUDED = "reader_included";
	public static final String FIELD_PATH_BIG = "path_big";
	public static final String FIELD_PUBLISHER_ID = "publisher_id";
	public static final String FIELD_PUBLISHER_GUID = "publisher_guid";
	public static final String FIELD_SYNCED_AT = "synced_at";
	public static final String FIELD_CREATED_AT = "created_at";
	public static final String FIELD_MODIFIED_AT = "modified_at";
	public static final String FIELD_DELETED_AT = "deleted_at";
	public static final String FIELD_SIZE = "size";
	public static final String FIELD_FORMAT = "format";
	public static final String FIELD_NEEDS_UPDATE = "needs_update";
	public static final String FIELD_MEMBERS = "members";


	public static final String ROL_DEFAULT = "normal";

	public static final String NOTE_WITH_FILE = "note_with_file";
	/**
	 * The three states use the distinct values 0, 1 and 2; a new state needs a value outside
	 * these.
	 */
	public static final int FILE_RECORD_NOT_MODIFIED = 0;
	public static final int FILE_RECORD_MODIFIED = 1;
	public static final int FILE_RECORD_SCRATCH = 2;

	public static final String ALL_GUID = "ALL_GUID";

	public static final String SESSION_ID_KEY = "X-i2c-session";

	/*  PARAMS AND URLS */

	public static final String URL_PACKAGE_GUID = "&package_guid=";
	
	/**
	 * The API paths have no leading slash, matching the trailing slash that FIRST_CALL relies on
	 * in VALMEVIA_DOMAIN.
	 */
	public static final String PARAM_CREATE_GROUP = "api/groups";
	public static final String PARAM_JOIN_GROUP = "api/users_group";
	public static final String PARAM_SYNC_UP = "api/sync";
	public static final String PARAM_WIDGET_UPLOADS = "api/widget_uploads/";
	/**
	 * These end with "=", so a value must follow, and the "&" parameters below can be added after
	 * it, as in PARAM_SYNCHRO + value + URL_CHECK_SYNCHRO.
	 */
	public static final String PARAM_SYNCHRO = "api/sync?last_sync=";
	public static final String PARAM_GENERAL_SYNCHRO = "api/sync?general_last_sync=";
	public static final String PARAM_ACTIVE_ITEM_FILES = "api/active_item_files";
	/**
	 * Used both as an API segment and as a storage folder name in PATH_STORAGE_AVATARS and
	 * PATH_STORAGE_USER.
	 */
	public static final String PARAM_AVATARS = "avatars/";
	/**
	 * These suffixes start and end with "/", so they fit between a product path and a file name
	 * without adding separators.
	 */
	public static final String URL_FOR_DOWNLOAD_FILES_SUFIX = "/version_descargable/";
	public static final String URL_FOR_DOWNLOAD_RESOURCES_SUFIX = "/version_web/sources/";
	public static final String URL_FOR_DOWNLOAD_RESOURCES_SUFIX_SECONDARY = "/version_web/";
	public static final String URL_CHECK_SYNCHRO = "&check=1";
	public static final String URL_ONLY_USER_PACKAGES = "&target=ios";
	public static final String URL_EXCLUDE_PUBLIC_TABLES = "&only_auth=1";
	public static final String URL_EXCLUDE_DELETED = "&exclude_deleted=1";
	/**
	 * Equals URL_EXCLUDE_PUBLIC_TABLES followed by URL_EXCLUDE_DELETED: "&only_auth=1" +
	 * "&exclude_deleted=1".
	 */
	public static final String URL_INITIAL_USER_SYNCHRO_SUFIX = "&only_auth=1&exclude_deleted=1";
	public static final String PARAMS_FOR_LOGIN = "api/login";
	public static final String PARAMS_FOR_CREATE_ACCOUNT = "api/user";
	public static final String PARAM_LICENSES = "api/redeemed_codes";

	/**
	 * PREFIX_POSTMESSAGE + message + SUFIX_POSTMESSAGE makes a page whose onload calls
	 * window.parent.postMessage(message, "*"), so inside a frame it sends the text to its parent.
	 * The message sits inside a double-quoted JavaScript string, so an unescaped double quote or
	 * backslash in it would end the string early.
	 */
	public static final String PREFIX_POSTMESSAGE = "<!DOCTYPE HTML><html lang=\"en\"><head><meta charset=\"UTF-8\"><title></title><script type=\"text/javascript\">" +
			"function sendMessage() {window.parent.postMessage(\"";

	public static final String SUFIX_POSTMESSAGE = "\",\"*\");}</script></head><body onload=\"sendMessage()\"></body></html>";

	/**
	 * Both prefixes are built from VALMEVIA_DOMAIN, which is already set because it comes earlier
	 * in textual order.
	 */
	public static final String URL_DDBB_PREFIX_IMAGES = VALMEVIA_DOMAIN +"reader/contents/";
	public static final String URL_FOR_DOWNLOAD_PREFIX = VALMEVIA_DOMAIN + "products/";

	/**
	 * Mutable, so any caller can change which fragment is chosen for the next container start; it
	 * starts as FRAGMENT_MY_APPS.
	 */
	public static ActivityContainer.FragmentType fragmentToInitKioskContainer = ActivityContainer.FragmentType.FRAGMENT_MY_APPS;

	public static boolean allowDeletePackage = false;
	public static boolean newVersionDetected = false;



	/*		KEYS FOR PREFERENCES		*/

	public static String fieldKeyToChangeRecords = FIELD_GUID;
	public static String fieldKeyToChangeSyncedAtPackage = FIELD_PACKAGE_GUID;
	public static String fieldKeyDeletedAt = FIELD_DELETED_AT;
	public static String fieldKeyModifiedAt = FIELD_MODIFIED_AT;
	public static String keyLastSyncInitialDate = "lastSyncInitialDate";
	public static String keyLastSyncDownDate = "lastSyncDownDate";
	public static String keyLastSyncUpDate = "lastSyncUpDate";
	/**
	 * These keys are stored text: changing the spelling of one, "isSyncronized" included, would
	 * stop values saved under the old text from being found.
	 */
	public static String keyIsSynchronized = "isSyncronized";
	public static String keyLastVersion = "lastVersion";
	public static String keyLastVersionCode = "lastVersionCode";
	public static String keyServerDelay = "serverDelay";
	public static String keyStudent = "alumno";
	public static String keyTeacher = "profesor";



}
