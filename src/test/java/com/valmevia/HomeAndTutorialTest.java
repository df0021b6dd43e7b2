/*
 * Checks the home screen of a downloaded package and the tutorial's page navigation under
 * Robolectric. The first test logs in, downloads a package through the books test helpers and
 * marks it as selected in the library singleton. Only then does it build the home activity, which
 * shows that selection, and it checks the cover, a box label, the item rows and the cover tap. The
 * second test drives the tutorial through its support fragment manager, flushing pending
 * transactions after each click or back press so the frame holds the new page before it is
 * checked. It also recreates the activity midway.
 */
package com.valmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.activities.ActivityHome;
import com.valmevia.activities.ActivityReader;
import com.valmevia.activities.ActivityTutorial;
import com.valmevia.configuration.Configuration;
import com.valmevia.fragments.FragmentMyApps;
import com.valmevia.fragments.FragmentTutorialFirst;
import com.valmevia.fragments.FragmentTutorialsSecond;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAndTutorialTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	@Test
	public void packageHomeShowsTheCoverBoxesAndVisibleItems() {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		FragmentMyApps myApps = AppTestSupport.waitForMyApps(container);
		BooksTest.download(myApps, "LEN3");
		// The selection is made before the activity is built below, so it is in place when the
		// home is created.
		ModelsLibrary.getInstance().setPackageSelected(BooksTest.book("LEN3"));

		// setup() takes the activity through create, start and resume, so its views are filled in
		// before they are read.
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// the cover, fetched at sync to where the home reads it
		assertTrue(new File(Environment.getExternalStorageDirectory(), Configuration.PATH_STORAGE + "/" + BooksTest.book("LEN3").webpath + "/cover.png").exists());
		// The cover file found on disk must also have been loaded into the image view.
		assertTrue(((ImageView) home.findViewById(R.id.iv_cover)).getDrawable() != null);
		assertEquals(AppTestSupport.text(R.string.notes), String.valueOf(((TextView) home.findViewById(R.id.home_notes).findViewById(R.id.tv_home_box)).getText()));
		LinearLayout list = home.findViewById(R.id.home_itemlist);
		List<String> items = new ArrayList<String>();
		// Reads the label of each row the home added to the item list, in order, so the assertion
		// checks both content and order.
		for (int i = 0; i < list.getChildCount(); i++) {
			items.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.home_itemlist_itemtext)).getText()));
		}
		assertEquals(List.of("Unidad 1: Los verbos", "Unidad 2: El sustantivo"), items);

		home.findViewById(R.id.iv_cover_mask).performClick();
		// Clicking the cover mask starts the reader; the shadow records the intent instead of
		// launching it.
		assertEquals(ActivityReader.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tutorialPagesGoForwardAndBack() {
		// The controller is kept so that the same activity can be recreated later, as on a
		// configuration change.
		ActivityController<ActivityTutorial> controller = Robolectric.buildActivity(ActivityTutorial.class).setup();
		ActivityTutorial tutorial = controller.get();
		assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentTutorialFirst);
		tutorial.findViewById(R.id.next_frag).performClick();
		// Fragment transactions are committed asynchronously, so they are flushed before the frame
		// is inspected.
		tutorial.getSupportFragmentManager().executePendingTransactions();
		assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentTutorialsSecond);
		// turned, the tutorial comes back on the same page and its buttons still work
		tutorial = controller.recreate().get();
		// After recreation the restored fragment manager still holds the second page.
		assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentTutorialsSecond);
		// Next on the last page stays there
		tutorial.findViewById(R.id.next_frag).performClick();
		tutorial.getSupportFragmentManager().executePendingTransactions();
		assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentTutorialsSecond);
		// Back pops the second page off the back stack, returning to the first, after which Next
		// works again.
		tutorial.onBackPressed();
		tutorial.getSupportFragmentManager().executePendingTransactions();
		assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentTutorialFirst);
		tutorial.findViewById(R.id.next_frag).performClick();
		tutorial.getSupportFragmentManager().executePendingTransactions();
		assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentTutorialsSecond);
	}
}
