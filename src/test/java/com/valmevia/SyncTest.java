/*
 * Tests synchronisation between the app's database and the server reached through
 * AppTestSupport.stub(). Every test logs in through AppTestSupport, and most then sync by clicking
 * the nav-bar sync button. Afterwards they check local rows with count() or the server's rows
 * through rows() and held(). A change meant to travel in a sync is made only after
 * sleepPastTheLastSync, so that its date falls in a later second than the last sync; WidgetsTest
 * reuses that helper and count(). The cases are a first sync, in-place updates and deletions, rows
 * with unreadable creation dates, a mobile-only network, an image download that loses its
 * connection, and a session the server rejects.
 */
package com.valmevia;

import static com.valmevia.AppTestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.os.Environment;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.configuration.Configuration;
import com.valmevia.custom_views.ViewNavBarLeftButton;
import com.valmevia.download.DownloadManagerGraphicsResources;
import com.valmevia.models.CurrentUser;
import com.valmevia.player.R;
import com.valmevia.synchro.SynchroManager;
import com.valmevia.tools.Tools;
import com.valmevia.traces.TraceHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	/**
	 * Number of rows the query returns on the app's database; try-with-resources closes the cursor
	 * even when getCount throws.
	 */
	static int count(String sql) {
		try (Cursor cursor = db().launchQuery(sql)) {
			return cursor.getCount();
		}
	}

	@Test
	public void firstSyncFillsTheTablesAndFetchesTheImages() {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		// The counts are those of the server's data for this account once logIn has run the first
		// sync down.
		assertEquals(4, count("SELECT * FROM i2c_aux_packages_x_users"));
		assertEquals(1, count("SELECT * FROM i2c_s_groups"));
		assertEquals(1, count("SELECT * FROM i2c_s_users WHERE guid = 'u-student-0002' AND name = 'Luis'"));
		File storage = new File(Environment.getExternalStorageDirectory(), Configuration.PATH_STORAGE);
		// Images named by the synced rows must already be downloaded into external storage under
		// PATH_STORAGE when logIn returns.
		assertTrue(new File(storage, "avatars/student.png").exists());
		assertTrue(new File(storage, "LEN3/version_web/sources/icon.png").exists());

		// an exercise completed on the tablet reaches the server in the next sync
		sleepPastTheLastSync();
		// The exercise arrives as JSON whose cmi field holds '&'-joined score pairs, here raw 9
		// out of max 10; the check below uses startsWith("9"), so 9 in any numeric form passes.
		new TraceHandler(null).handleCompletedExercise("{\"package_identifier\":\"LEN3\",\"item_identifier\":\"EX-2\","
				+ "\"unit_identifier\":\"UNIT-1\",\"cmi\":\"cmi__score__raw=9&cmi__score__max=10\"}");
		syncWithTheButton(container);
		boolean sent = false;
		// The |= over every row makes any single matching row enough, whatever the order of the
		// server's rows.
		for (Map<String, String> row : AppTestSupport.stub().rows("i2c_r_exercise_results")) {
			sent |= row.get("item_identifier").equals("EX-2") && row.get("user_guid").equals("u-student-0002") && row.get("score").startsWith("9");
		}
		assertTrue(sent);
	}

	/** Dates have one-second steps: a change must come in a later second than the last sync */
	static void sleepPastTheLastSync() {
		// 2100 ms covers more than two whole seconds: a sync at 10.9 s on the clock is followed by
		// a change at 13.0 s or later, so the change is stamped at least two seconds after the
		// sync.
		try {
			Thread.sleep(2100);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Toasts are cleared first, so a later check reads only this sync's toast. The assertFalse
	 * right after the click proves that a sync really started: a click that did nothing would
	 * leave the button enabled and pass the wait at once. The button turning enabled again marks
	 * the end of the sync.
	 */
	static void syncWithTheButton(ActivityContainer container) {
		ShadowToast.reset();
		ViewNavBarLeftButton sync = container.findViewById(R.id.syncButton);
		sync.performClick();
		assertFalse(sync.isEnabled());
		AppTestSupport.idleUntil("the sync to end", sync::isEnabled);
		AppTestSupport.waitForMyApps(container);
	}

	@Test
	public void secondSyncUpdatesRowsInPlaceAndRemovesDeletedOnes() {
		ActivityContainer container = AppTestSupport.logIn("profesora@colegio.test", "pizarra-verde");
		// The teacher's account sees two groups. After the sleep, one group is renamed on the
		// server and the other marked deleted, both stamped after the last sync.
		assertEquals(2, count("SELECT * FROM i2c_s_groups"));
		sleepPastTheLastSync();
		AppTestSupport.stub().change("i2c_s_groups", "g-3a-0051", "name", "3º A bilingüe");
		AppTestSupport.stub().delete("i2c_s_groups", "g-club-0052");

		syncWithTheButton(container);
		// The deleted group must be gone, and the renamed one must be updated under the same guid
		// and not added again, which leaves exactly one row.
		assertEquals(1, count("SELECT * FROM i2c_s_groups"));
		assertEquals(1, count("SELECT * FROM i2c_s_groups WHERE guid = 'g-3a-0051' AND name = '3º A bilingüe'"));
		assertEquals(2, count("SELECT * FROM i2c_aux_packages_x_users"));
	}

	/**
	 * Inserts a local row owned by CurrentUser.guid for a fixed package and item, with the given
	 * creation date and a modified_at of now, so that it is newer than the last sync and goes up
	 * on the next one.
	 */
	static void addRow(String table, String guid, String createdAt) {
		ContentValues row = new ContentValues();
		row.put("guid", guid);
		row.put("user_guid", CurrentUser.guid);
		row.put("package_guid", "p-len3-0011");
		row.put("item_identifier", "EX-1");
		row.put("created_at", createdAt);
		row.put("modified_at", Tools.getFormattedDate());
		db().createRecord(table, row);
	}

	@Test
	public void aRowWithoutACreationDateKeepsTheNextOnesInTheSyncUp() {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		sleepPastTheLastSync();
		// Rows with a blank or minute-only creation date are added ahead of rows with full dates.
		// Only the fully dated rows are asserted on the server, so the test proves that the bad
		// rows do not block them, not whether the bad rows themselves are sent.
		addRow("i2c_r_exercise_results", "er-sin-fecha", "");
		addRow("i2c_r_exercise_results", "er-cambiado", "2026-01-10 09:00:00");
		addRow("i2c_r_widgets", "w-sin-fecha", "");
		addRow("i2c_r_widgets", "w-cambiado", "2026-01-10 09:00:00");
		// a creation date in minutes: the database reads it, the app's date format does not
		addRow("i2c_r_widgets", "A-en-minutos", "2099-01-01 10:00");
		addRow("i2c_r_widgets", "A-nuevo", Tools.getFormattedDate());
		syncWithTheButton(container);
		assertTrue(held("i2c_r_exercise_results", "er-cambiado"));
		assertTrue(held("i2c_r_widgets", "w-cambiado"));
		assertTrue(held("i2c_r_widgets", "A-nuevo"));
	}

	/** Whether the stand-in holds the row */
	static boolean held(String table, String guid) {
		// Scans the server's rows of the table for the guid and gives false when none matches.
		for (Map<String, String> row : AppTestSupport.stub().rows(table)) {
			if (guid.equals(row.get("guid"))) {return true;}
		}
		return false;
	}

	@Test
	public void syncGoesThroughOnMobileDataAlone() {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		// Offline, with the network type set to mobile: syncWithTheButton asserts that the button
		// turns disabled, which fails if the click refuses to start a sync.
		AppTestSupport.setOnline(false);
		AppTestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
		// without a connection the button would not even start a sync
		syncWithTheButton(container);
	}

	@Test
	public void anImageLostWithTheConnectionEndsTheDownloadsWithoutACrash() throws Exception {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		// Crashes on worker threads reach the default handler, which is replaced here to collect
		// them. The list is a CopyOnWriteArrayList because they arrive from other threads, and the
		// old handler is restored in finally so that later tests are unaffected.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
		try {
			int gone;
			// Binding port 0 gets a free port, and the socket closes at once, so the image URL
			// points at a port where nothing listens and the connection fails.
			try (ServerSocket socket = new ServerSocket(0)) {gone = socket.getLocalPort();}
			AppTestSupport.setOnline(false);
			SynchroManager.getInstance().addResourceForDownload("http://localhost:" + gone + "/avatars/",
					Configuration.PATH_STORAGE, "avatars/nuevo.png", true);
			// Calling syncDownFinished directly starts the queued image download without a full
			// sync; the wait then lasts until the downloader list is empty.
			container.syncDownFinished();
			AppTestSupport.idleUntil("the images to end", DownloadManagerGraphicsResources.getInstance().downloaders::isEmpty);
			// The extra second gives a thread that fails after the list empties time to reach the
			// handler before it is restored.
			Thread.sleep(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void failedSyncLeavesTheButtonWorking() throws Exception {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		// A session id the server does not hold makes the sync fail, and the generic sync error
		// toast is expected.
		CurrentUser.session_id = "caducada";
		ShadowToast.reset();
		ViewNavBarLeftButton sync = container.findViewById(R.id.syncButton);
		sync.performClick();
		AppTestSupport.idleUntil("the sync error", () -> ShadowToast.getLatestToast() != null);
		assertEquals(AppTestSupport.text(R.string.error_while_sync_generic), ShadowToast.getTextOfLatestToast());
		// After a failure the button must be enabled again, or no further sync could be started.
		assertTrue(sync.isEnabled());

		AppTestSupport.setOnline(false);
		// Offline, the toast is checked straight after the click with no wait, so the refusal must
		// be shown on the click itself.
		sync.performClick();
		assertEquals(AppTestSupport.text(R.string.error_sync_without_connection), ShadowToast.getTextOfLatestToast());
	}
}
