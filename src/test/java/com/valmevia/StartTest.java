/*
 * Checks a first launch under Robolectric. After AppTestSupport.freshApp, the splash activity is
 * built and run until it starts another activity. The database file under Tools.getPathDDBB() must
 * then exist with exactly one row in i2c_s_users, and a .nomedia file must sit in the app's folder
 * in external storage. The test then follows the chain of started intents from the splash to
 * ActivityContainer to ActivityLogin, building each activity from the intent the one before it
 * started and checking that it shows its key views.
 */
package com.valmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.activities.ActivityInitialLoad;
import com.valmevia.activities.ActivityLogin;
import com.valmevia.configuration.Configuration;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	@Test
	public void freshInstallCopiesTheDatabaseAndReachesTheLoginScreen() {
		ActivityInitialLoad splash = Robolectric.buildActivity(ActivityInitialLoad.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// returns it; the wait ends as soon as any activity has been started.
		AppTestSupport.idleUntil("the container to start", () -> shadowOf(app).peekNextStartedActivity() != null);

		File db = new File(Tools.getPathDDBB() + Configuration.DDBB_NAME);
		assertTrue(db.exists());
		// The file is opened read-only and only the row count is checked, so the copied data must
		// hold exactly one user.
		try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor users = copy.rawQuery("SELECT password FROM i2c_s_users", null)) {
			assertEquals(1, users.getCount());
		}
		assertTrue(new File(Environment.getExternalStorageDirectory(), Configuration.PATH_STORAGE + "/.nomedia").exists());

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityContainer.class.getName(), next.getComponent().getClassName());
		// isFinishing is true once the splash has called finish(), so it does not stay under the
		// container.
		assertTrue(splash.isFinishing());
		ActivityContainer container = Robolectric.buildActivity(ActivityContainer.class, next).setup().get();
		assertNotNull(container.findViewById(R.id.valmeviaButton));

		// Setting up the container is what starts the login screen, so its intent is read from the
		// container's shadow and not the application's.
		Intent login = shadowOf(container).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		ActivityLogin loginScreen = Robolectric.buildActivity(ActivityLogin.class, login).setup().get();
		assertNotNull(loginScreen.findViewById(R.id.et_login_email));
		assertNotNull(loginScreen.findViewById(R.id.et_loging_password));
	}
}
