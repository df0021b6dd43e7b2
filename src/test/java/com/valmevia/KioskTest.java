/*
 * Exercises the kiosk catalogue, a package's detail and the see-all list with its filters, with
 * each test already logged in by setUp. Fragments are found by the tags the container gives them,
 * through tagOf, and waitFor polls with idleUntil until the fragment of that type is resumed.
 * Catalogue and thumbnail strips are reached with synthetic touch events from tap, while other
 * views take performClick. The assertions compare the text the package detail shows, the files
 * written to external storage, and how many level blocks the see-all list keeps after each filter.
 */
package com.valmevia;

import static com.valmevia.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.configuration.Configuration;
import com.valmevia.custom_views.HorizontalListView;
import com.valmevia.custom_views.ViewKioskSeeAllFilterItem;
import com.valmevia.fragments.FragmentKiosk;
import com.valmevia.fragments.FragmentKioskSeeAll;
import com.valmevia.fragments.FragmentPackageDetail;
import com.valmevia.models.ModelPackage;
import com.valmevia.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {

	/**
	 * Set once per test in setUp and used by every helper to find views and fragments.
	 */
	private ActivityContainer container;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
		container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
	}

	private <T extends Fragment> T waitFor(Class<T> type) {
		// Looks the fragment up by tag on every poll, since a later transaction may replace the
		// one found first.
		idleUntil(type.getSimpleName(), () -> type.isInstance(container.getFragmentManager().findFragmentByTag(tagOf(type)))
				&& container.getFragmentManager().findFragmentByTag(tagOf(type)).isResumed());
		return type.cast(container.getFragmentManager().findFragmentByTag(tagOf(type)));
	}

	private static String tagOf(Class<?> type) {
		// Any class other than the kiosk and see-all fragments maps to the package detail's tag.
		return type == FragmentKiosk.class ? "FRAGMENT_KIOSK" : type == FragmentKioskSeeAll.class ? "FRAGMENT_KIOSK_SEEALL" : "FRAGMENT_PACKAGE";
	}

	/** A finger tap at a point of the view */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, sent through dispatchTouchEvent so the view's
		// own touch handling decides what was tapped; the coordinates are relative to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private FragmentPackageDetail openDetailOf(String identifier) {
		container.findViewById(R.id.kioskButton).performClick();
		FragmentKiosk kiosk = waitFor(FragmentKiosk.class);
		HorizontalListView catalogue = kiosk.getView().findViewById(R.id.hlv_primary);
		// The catalogue holds five packages.
		assertEquals(5, catalogue.getAdapter().getCount());
		for (int i = 0; i < catalogue.getChildCount(); i++) {
			if (((ModelPackage) catalogue.getAdapter().getItem(i)).package_identifier.equals(identifier)) {
				View tile = catalogue.getChildAt(i);
				// Taps the middle of the matching tile in the strip's coordinates; for example, a
				// tile with left 200, width 100 and height 80 is tapped at (250, 40).
				tap(catalogue, tile.getLeft() + tile.getWidth() / 2f, tile.getHeight() / 2f);
			}
		}
		// Returns the detail the tap opened, once it is resumed.
		return waitFor(FragmentPackageDetail.class);
	}

	private static String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	@Test
	public void catalogueOpensThePackageDetail() {
		FragmentPackageDetail detail = openDetailOf("LEN3");
		View view = detail.getView();
		assertEquals("Lengua 3", text(view, R.id.tv_pkg_detail_title));
		assertEquals("3º Primaria", text(view, R.id.tv_pkg_detail_school_level));
		assertEquals("ISBN 978-84-0000-011-1", text(view, R.id.tv_pkg_detail_isbn));
		assertEquals("Tamaño 2 MB", text(view, R.id.tv_pkg_detail_size));
		// Only the start of the description is checked.
		assertTrue(text(view, R.id.tv_pkg_detail_description).startsWith("Lecturas y ejercicios"));
	}

	@Test
	public void thumbnailsAreFetchedAtSyncAndShownLarge() {
		File storage = new File(Environment.getExternalStorageDirectory(), Configuration.PATH_STORAGE);
		// The thumbnails are already on disk right after login, before any detail is opened.
		assertTrue(new File(storage, "LEN3/version_web/sources/thumb1.png").exists());
		assertTrue(new File(storage, "LEN3/version_web/sources/thumb2.png").exists());

		View view = openDetailOf("LEN3").getView();
		HorizontalListView thumbs = view.findViewById(R.id.hlv_thumbnails);
		assertEquals(2, thumbs.getAdapter().getCount());
		// The tap needs real child positions, so it waits until both thumbnails are laid out and
		// the second one sits right of the strip's start.
		idleUntil("the strip laid out", () -> thumbs.getChildCount() == 2 && thumbs.getChildAt(1).getLeft() > 0);
		// Taps 5 px inside the second thumbnail's top-left corner, which shows the enlarged view.
		tap(thumbs, thumbs.getChildAt(1).getLeft() + 5, 5);
		assertEquals(View.VISIBLE, view.findViewById(R.id.layout_book_detail_external_big).getVisibility());
		view.findViewById(R.id.layout_book_detail_external_big).performClick();
		assertEquals(View.GONE, view.findViewById(R.id.layout_book_detail_external_big).getVisibility());

		// Clicking the outer layout closes the whole detail; the fragment is fetched before the
		// wait so the test can watch it leave.
		view.findViewById(R.id.layout_book_detail_external).performClick();
		FragmentPackageDetail detail = (FragmentPackageDetail) container.getFragmentManager().findFragmentByTag("FRAGMENT_PACKAGE");
		idleUntil("the detail to close", () -> !detail.isAdded());
	}

	private static int blocks(FragmentKioskSeeAll seeAll) {
		// Counts the blocks the list shows; in the first check each block is one school level
		// headed by a separator.
		return ((LinearLayout) seeAll.getView().findViewById(R.id.layout_kiosk_seeall_container)).getChildCount();
	}

	private static void choose(FragmentKioskSeeAll seeAll, int menu, String name) {
		LinearLayout items = seeAll.getView().findViewById(menu);
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			// Matches an item by its visible label and clicks the first one found.
			if (text(item, R.id.tv_kiosk_seeall_filtermenu_item).equals(name)) {
				item.performClick();
				return;
			}
		}
		// Reached only when no item in that menu carries the label.
		throw new AssertionError("no filter " + name);
	}

	@Test
	public void seeAllGroupsByLevelAndFilters() {
		container.findViewById(R.id.kioskButton).performClick();
		waitFor(FragmentKiosk.class).getView().findViewById(R.id.btn_seeall).performClick();
		FragmentKioskSeeAll seeAll = waitFor(FragmentKioskSeeAll.class);
		// Without filters, all packages fall in one level block.
		assertEquals(1, blocks(seeAll));
		View block = ((LinearLayout) seeAll.getView().findViewById(R.id.layout_kiosk_seeall_container)).getChildAt(0);
		assertEquals("3º Primaria", text(block, R.id.tv_kiosk_seeall_separator));

		// Opening the area menu makes its item list visible before a choice is made.
		seeAll.getView().findViewById(R.id.navbartop_kiosk_seeall_area).performClick();
		assertEquals(View.VISIBLE, seeAll.getView().findViewById(R.id.filtermenu_areas).getVisibility());
		choose(seeAll, R.id.filtermenu_areas, "Lengua");
		// Picking an area or level with no packages leaves no blocks, and picking the matching one
		// brings the single block back.
		assertEquals(0, blocks(seeAll));
		choose(seeAll, R.id.filtermenu_areas, "Matemáticas");
		assertEquals(1, blocks(seeAll));
		choose(seeAll, R.id.filtermenu_schoollevel, "1º ESO");
		assertEquals(0, blocks(seeAll));
		choose(seeAll, R.id.filtermenu_schoollevel, "3º Primaria");
		assertEquals(1, blocks(seeAll));
	}
}
