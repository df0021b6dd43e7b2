package com.valmevia;

import static com.valmevia.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {

	private ActivityContainer container;
	private FragmentMyApps myApps;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
		container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		myApps = AppTestSupport.waitForMyApps(container);
	}

	static ModelPackage book(String identifier) {
		for (ModelPackage book : ModelsLibrary.getInstance().getPackagesAvailable()) {
			if (book.package_identifier.equals(identifier)) {return book;}
		}
		throw new AssertionError(identifier);
	}

	/** Taps the tile of the book in the tab on screen */
	static void tap(FragmentMyApps myApps, String identifier) {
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
		return new File(Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED, identifier + "/" + version);
	}

	static String stored(String column, String guid) {
		try (Cursor row = AppTestSupport.db().launchQuery("SELECT " + column + " FROM i2c_s_packages WHERE guid = " + guid)) {
			row.moveToFirst();
			return row.getString(0);
		}
	}

	/** Downloads a book by tapping its tile, as the user does */
	static void download(FragmentMyApps myApps, String identifier) {
		tap(myApps, identifier);
		idleUntil(identifier + " downloaded", () -> book(identifier).downloadState == DownloadState.DOWNLOADED);
	}

	@Test
	public void downloadStoresTheFileAndTheState() {
		download(myApps, "LEN3");
		ModelPackage len3 = book("LEN3");
		assertTrue(bookFile("LEN3", "2").length() > 0);
		assertEquals(String.valueOf(DownloadState.DOWNLOADED.ordinal()), stored("downloaded", len3.guid));
		assertEquals("2", stored("version_local", len3.guid));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil("the download notification", () -> shadowOf(notifications).size() == 1);
		// the tab on screen filters again: the book leaves the cloud tab and shows on the tablet
		assertEquals(3, MyAppsTest.tiles(myApps, R.id.navbartop_myapps_cloud_btn).size());
		assertEquals(1, MyAppsTest.tiles(myApps, R.id.navbartop_myapps_tablet_btn).size());
	}
}
