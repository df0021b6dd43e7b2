/*
 * Checks the my-apps grid after logging in as a student or as a teacher, reading each tile back as
 * text. tiles clicks a tab button and then renders every adapter position into a "title | licence
 * | expiration" string, so whole tiles can be compared as strings. icon reads a navigation
 * button's top compound drawable and reports the resource it was created from. setUp resets the
 * app before each test.
 */
package com.valmevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.TextView;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.custom_views.ViewNavBarLeftButton;
import com.valmevia.fragments.FragmentMyApps;
import com.valmevia.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	/** The titles and licence texts of the tiles shown after pressing a tab */
	static List<String> tiles(FragmentMyApps myApps, int tab) {
		// The tab is clicked before the grid is read, so the adapter counted below reflects that
		// tab's filter.
		myApps.getView().findViewById(tab).performClick();
		GridView grid = myApps.getView().findViewById(R.id.gridview_myapps);
		List<String> tiles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh view for each position, so the texts come
			// from the adapter itself and do not depend on which tiles are laid out on screen.
			android.view.View tile = grid.getAdapter().getView(i, null, grid);
			tiles.add(((TextView) tile.findViewById(R.id.book_preview_title)).getText() + " | "
					+ ((TextView) tile.findViewById(R.id.book_preview_lincensetype)).getText() + " | "
					+ ((TextView) tile.findViewById(R.id.book_preview_expiration)).getText());
		}
		return tiles;
	}

	private static int icon(ViewNavBarLeftButton button) {
		// Index 1 of getCompoundDrawables is the top drawable, in the order left, top, right,
		// bottom.
		Drawable top = ((TextView) button.findViewById(R.id.navbarleft_bt)).getCompoundDrawables()[1];
		return shadowOf(top).getCreatedFromResId();
	}

	@Test
	public void tabsFilterTheUsersPackages() {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		FragmentMyApps myApps = AppTestSupport.waitForMyApps(container);

		List<String> all = tiles(myApps, R.id.navbartop_myapps_squares_btn);
		assertEquals(4, all.size());
		assertEquals(true, all.contains("Matemáticas 3 | Licencia: Alumno | Caducidad: 30/06/2031"));
		// This tile has an empty expiration text, so its string ends with the trailing separator.
		assertEquals(true, all.contains("Lengua 3 | Licencia: Alumno | "));
		// The cloud tab shows the same four packages as the squares tab, while the tablet and
		// update tabs show none.
		assertEquals(4, tiles(myApps, R.id.navbartop_myapps_cloud_btn).size());
		assertEquals(0, tiles(myApps, R.id.navbartop_myapps_tablet_btn).size());
		assertEquals(0, tiles(myApps, R.id.navbartop_myapps_update_btn).size());

		ViewNavBarLeftButton sync = container.findViewById(R.id.syncButton);
		assertEquals(R.drawable.sync, icon(sync));
		// selected() is expected to switch the sync icon from sync to sync_on.
		sync.selected();
		assertEquals(R.drawable.sync_on, icon(sync));
	}

	@Test
	public void teacherSeesTeacherLicences() {
		ActivityContainer container = AppTestSupport.logIn("profesora@colegio.test", "pizarra-verde");
		List<String> all = tiles(AppTestSupport.waitForMyApps(container), R.id.navbartop_myapps_squares_btn);
		// The teacher account sees two tiles, each carrying the Profesor licence text.
		assertEquals(2, all.size());
		assertEquals(true, all.contains("Matemáticas 3 (profesor) | Licencia: Profesor | Caducidad: 30/06/2031"));
	}
}
