/*
 * Robolectric tests of downloading, pausing, importing and deleting books from the My apps grid.
 * Each test starts a new app against the test content server, logs in, and drives the app by
 * tapping tiles as a user would. The checks read ModelPackage.downloadState, the file at
 * PATH_ABSOLUTE_FILES_DOWNLOADED/identifier/version and the row's columns in i2c_s_packages.
 * Switches on the server (slow, cut, range ignored, refused) shape its replies, and served fetches
 * the exact bytes a file should hold.
 */
package com.valmevia;

import static com.valmevia.AppTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.configuration.Configuration;
import com.valmevia.download.Downloadable.DownloadState;
import com.valmevia.fragments.FragmentMyApps;
import com.valmevia.models.ModelPackage;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {

	private ActivityContainer container;
	private FragmentMyApps myApps;

	@Before
	public void setUp() throws Exception {
		// freshApp must run before logIn, since it clears the singletons and settings that an
		// earlier test left behind.
		AppTestSupport.freshApp();
		container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		myApps = AppTestSupport.waitForMyApps(container);
	}

	/**
	 * Fails with the identifier as its message when the library does not list that book.
	 */
	static ModelPackage book(String identifier) {
		for (ModelPackage book : ModelsLibrary.getInstance().getPackagesAvailable()) {
			if (book.package_identifier.equals(identifier)) {return book;}
		}
		throw new AssertionError(identifier);
	}

	/** Taps the tile of the book in the tab on screen */
	static void tap(FragmentMyApps myApps, String identifier) {
		// Only tiles in the tab on screen can be found, so a book in another tab gives "no tile".
		GridView grid = myApps.getView().findViewById(R.id.gridview_myapps);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((ModelPackage) grid.getAdapter().getItem(i)).package_identifier.equals(identifier)) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				return;
			}
		}
		throw new AssertionError("no tile for " + identifier);
	}

	static File bookFile(String identifier, String version) {
		// LEN3 at version 2 is stored at PATH_ABSOLUTE_FILES_DOWNLOADED/LEN3/2.
		return new File(Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED, identifier + "/" + version);
	}

	static String stored(String column, String guid) {
		// The try-with-resources block closes the cursor after the one column is read.
		try (Cursor row = AppTestSupport.db().launchQuery("SELECT " + column + " FROM i2c_s_packages WHERE guid = " + guid)) {
			row.moveToFirst();
			return row.getString(0);
		}
	}

	/** Downloads a book by tapping its tile, as the user does */
	static void download(FragmentMyApps myApps, String identifier) {
		tap(myApps, identifier);
		// idleUntil runs the main looper until the state flips, for at most 30 seconds.
		idleUntil(identifier + " downloaded", () -> book(identifier).downloadState == DownloadState.DOWNLOADED);
	}

	@Test
	public void downloadStoresTheFileAndTheState() {
		download(myApps, "LEN3");
		ModelPackage len3 = book("LEN3");
		assertTrue(bookFile("LEN3", "2").length() > 0);
		// The downloaded column stores the DownloadState ordinal as text.
		assertEquals(String.valueOf(DownloadState.DOWNLOADED.ordinal()), stored("downloaded", len3.guid));
		assertEquals("2", stored("version_local", len3.guid));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil("the download notification", () -> shadowOf(notifications).size() == 1);
		// the tab on screen filters again: the book leaves the cloud tab and shows on the tablet
		assertEquals(3, MyAppsTest.tiles(myApps, R.id.navbartop_myapps_cloud_btn).size());
		assertEquals(1, MyAppsTest.tiles(myApps, R.id.navbartop_myapps_tablet_btn).size());

		// a book on a reader also gets the reader, copied from the app's assets
		MyAppsTest.tiles(myApps, R.id.navbartop_myapps_squares_btn);
		download(myApps, "HIS1");
		// The reader is copied in the background, so the test waits until its file has content.
		idleUntil("the reader", () -> new File(Configuration.PATH_SD + Configuration.PATH_STORAGE_READERS + "R1_VALMEVIA/1").length() > 0);
	}

	/** The book file as the stand-in serves it */
	static byte[] served(String identifier, String version) throws Exception {
		// The bytes are fetched straight from the server, so they can be compared with what the
		// app wrote.
		try (java.io.InputStream in = new java.net.URL(AppTestSupport.stub().base() + "files/" + identifier + "/" + version).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void pauseKeepsThePartAndResumeCompletesIt() throws Exception {
		// Slow replies keep the download running long enough for the second tap on the tile to
		// pause it.
		AppTestSupport.stub().setSlowDownloads(true);
		tap(myApps, "LEN3");
		File partial = bookFile("LEN3", "2");
		idleUntil("part of the book", () -> partial.length() > 0);
		tap(myApps, "LEN3");
		idleUntil("the pause", () -> book("LEN3").downloadState == DownloadState.DOWNLOAD_PAUSED);
		// The two sleeps prove the file stopped growing after the pause, and a size below the full
		// file proves only part was kept.
		Thread.sleep(300);
		long kept = partial.length();
		Thread.sleep(600);
		assertEquals(kept, partial.length());
		assertTrue(kept < served("LEN3", "2").length);
		assertEquals(String.valueOf(DownloadState.DOWNLOAD_PAUSED.ordinal()), stored("downloaded", book("LEN3").guid));

		AppTestSupport.stub().setSlowDownloads(false);
		download(myApps, "LEN3");
		// Equal bytes show that the resumed part was appended at the end of the kept part.
		assertArrayEquals(served("LEN3", "2"), Files.readAllBytes(partial.toPath()));
	}

	@Test
	public void droppedDownloadIsAnErrorAndAWholeReplyIsNotAppended() throws Exception {
		// A cut reply stops at half the file, which the length check after the error confirms.
		AppTestSupport.stub().setCutDownloads(true);
		tap(myApps, "LEN3");
		idleUntil("the error", () -> String.valueOf(AppTestSupport.dialogMessage()).startsWith(AppTestSupport.text(R.string.error_downloading_package)));
		assertTrue(book("LEN3").downloadState != DownloadState.DOWNLOADED);
		AppTestSupport.stub().setCutDownloads(false);
		assertEquals(served("LEN3", "2").length / 2, bookFile("LEN3", "2").length());

		// the next try asks for the rest, and a server without ranges sends the whole file
		AppTestSupport.stub().setIgnoreRange(true);
		download(myApps, "LEN3");
		// Equal bytes show the whole reply replaced the half file, rather than being appended to
		// it to give one and a half copies.
		assertArrayEquals(served("LEN3", "2"), Files.readAllBytes(bookFile("LEN3", "2").toPath()));
	}

	@Test
	public void twoBooksDownloadAtTheSameTime() throws Exception {
		// With slow replies both downloads run at the same time, not one after the other.
		AppTestSupport.stub().setSlowDownloads(true);
		tap(myApps, "LEN3");
		tap(myApps, "STU-VERSION-MAT3");
		idleUntil("both books", () -> book("LEN3").downloadState == DownloadState.DOWNLOADED
				&& book("STU-VERSION-MAT3").downloadState == DownloadState.DOWNLOADED);
		assertArrayEquals(served("STU-VERSION-MAT3", "1"), Files.readAllBytes(bookFile("STU-VERSION-MAT3", "1").toPath()));
	}

	@Test
	public void deleteModeStaysOnAndTheCrossDeletesTheBook() {
		download(myApps, "LEN3");
		GridView grid = myApps.getView().findViewById(R.id.gridview_myapps);
		View tile = grid.getAdapter().getView(0, null, grid);
		// a long press, then the tap that ends it
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 0, 0);
		grid.performItemClick(tile, 0, 0);
		// Delete mode must still be on after the tap that ends the long press.
		assertTrue(Configuration.allowDeletePackage);

		// Only LEN3's tile is clicked; its delete cross must be visible first.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View shown = grid.getAdapter().getView(i, null, grid);
			if (((ModelPackage) grid.getAdapter().getItem(i)).package_identifier.equals("LEN3")) {
				assertEquals(View.VISIBLE, shown.findViewById(R.id.button_delete_package).getVisibility());
				shown.findViewById(R.id.button_delete_package).performClick();
			}
		}
		idleUntil("the delete", () -> book("LEN3").downloadState == DownloadState.ON_CLOUD);
		assertFalse(bookFile("LEN3", "2").exists());
		// Deleting the book puts it back on the cloud, removes its file and resets version_local
		// to "0".
		assertEquals("0", stored("version_local", book("LEN3").guid));
	}

	@Test
	public void importCopiesACheckedPackageFromDcim() throws Exception {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		new File(dcim, "LEN3").mkdirs();
		Files.write(new File(dcim, "LEN3/2").toPath(), served("LEN3", "2"));
		new File(dcim, "STU-VERSION-MAT3").mkdirs();
		// STU-VERSION-MAT3 is given CIE3's bytes, so the import must refuse it.
		Files.write(new File(dcim, "STU-VERSION-MAT3/1").toPath(), served("CIE3", "1"));

		myApps.getView().findViewById(R.id.tb_import_books).performClick();
		// Confirming the dialog switches the grid into import mode.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil("import mode", () -> Configuration.importMode);

		tap(myApps, "LEN3");
		idleUntil("the import", () -> book("LEN3").downloadState == DownloadState.DOWNLOADED);
		assertArrayEquals(served("LEN3", "2"), Files.readAllBytes(bookFile("LEN3", "2").toPath()));

		ShadowToast.reset();
		tap(myApps, "STU-VERSION-MAT3");
		idleUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals(AppTestSupport.text(R.string.import_not_found), ShadowToast.getTextOfLatestToast());
		// A refused import leaves no file in the downloads folder.
		assertFalse(bookFile("STU-VERSION-MAT3", "1").exists());
	}

	@Test
	public void expiredBookNeitherDownloadsNorOpens() {
		tap(myApps, "CIE3");
		// The toast is read right after the tap, without running the looper, so it must be shown
		// synchronously.
		assertEquals(AppTestSupport.text(R.string.error_package_expired), ShadowToast.getTextOfLatestToast());
		assertEquals(DownloadState.ON_CLOUD, book("CIE3").downloadState);
		assertFalse(bookFile("CIE3", "1").exists());
	}

	@Test
	public void refusedDownloadShowsTheErrorAndLeavesNoFile() {
		// The server answers 403 for LEN3, and the error text must mention "permisos".
		AppTestSupport.stub().refuseDownloads("LEN3", 403);
		tap(myApps, "LEN3");
		idleUntil("the error", () -> String.valueOf(AppTestSupport.dialogMessage()).startsWith(AppTestSupport.text(R.string.error_downloading_package)));
		assertTrue(AppTestSupport.dialogMessage().contains("permisos"));
		assertTrue(book("LEN3").downloadState != DownloadState.DOWNLOADED);
		assertFalse(bookFile("LEN3", "2").exists());
	}
}
