/*
 * Drives the groups screens through Robolectric: a student joins a group by code, a teacher
 * creates one with a gallery photo, and each role opens the detail screen it is given. Every test
 * starts from AppTestSupport.freshApp and logs in. It then reaches the screens by clicking views
 * and waiting with idleUntil, since the screens change asynchronously. Results are read back from
 * the fragment currently in the content frame, from toasts, or from the stub server's rows.
 * Gallery answers the app's image query with a local file path.
 */
package com.valmevia;

import static com.valmevia.AppTestSupport.idleUntil;
import static com.valmevia.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.fragments.FragmentGroupDetailStudent;
import com.valmevia.fragments.FragmentGroupDetailTeacher;
import com.valmevia.fragments.FragmentGroups;
import com.valmevia.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from whatever AppTestSupport.freshApp sets
		// up.
		AppTestSupport.freshApp();
	}

	/**
	 * Returns whichever fragment currently fills the content frame; callers check it again after
	 * each wait because navigation replaces it.
	 */
	static Fragment shown(ActivityContainer container) {
		return container.getFragmentManager().findFragmentById(R.id.layout_content_frame);
	}

	static FragmentGroups openGroups(ActivityContainer container) {
		container.findViewById(R.id.groupsButton).performClick();
		// Waits for the fragment to be resumed, not just attached, so its view exists before the
		// cast below and before callers read its grid.
		idleUntil("the groups", () -> shown(container) instanceof FragmentGroups && shown(container).isResumed());
		return (FragmentGroups) shown(container);
	}

	static List<String> names(FragmentGroups groups) {
		GridView grid = groups.getView().findViewById(R.id.gridview_groups);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Builds a fresh view for each adapter position instead of reading the grid's laid-out
			// children, so every group is counted even before layout or when some items would be
			// off screen.
			names.add(String.valueOf(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.group_preview_title)).getText()));
		}
		return names;
	}

	private static void joinWith(FragmentGroups groups, String code) {
		// Clears the last toast first, so toast() waits for the message this attempt produces
		// rather than matching an earlier one.
		ShadowToast.reset();
		((EditText) groups.getView().findViewById(R.id.et_group_code)).setText(code);
		groups.getView().findViewById(R.id.button_activate_group_code).performClick();
	}

	private static void toast(int message) {
		// Any toast ends the wait, because callers reset the shadow beforehand; its text is then
		// compared with the string resource.
		idleUntil("the message", () -> ShadowToast.getLatestToast() != null);
		assertEquals(text(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void studentJoinsAGroupWithItsCode() {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		FragmentGroups groups = openGroups(container);
		// Before joining, the student's list holds just one group.
		assertEquals(List.of("3º A"), names(groups));

		joinWith(groups, "");
		toast(R.string.error_groups_error);
		joinWith(groups, "NOEXISTE");
		toast(R.string.error_groups_error);
		// With the device offline, even an existing code is refused with the offline message
		// rather than the generic error.
		AppTestSupport.setOnline(false);
		joinWith(groups, "LEER52");
		toast(R.string.error_groups_offline);

		AppTestSupport.setOnline(true);
		joinWith(groups, "LEER52");
		// The join is followed by a sync that can replace the list fragment, so each poll reads
		// the fragment again instead of reusing groups; the wait ends when two names show.
		idleUntil("the group after the sync", () -> shown(container) instanceof FragmentGroups && names((FragmentGroups) shown(container)).size() == 2);
		assertTrue(names((FragmentGroups) shown(container)).contains("Club de lectura"));
	}

	@Test
	public void teacherCreatesAGroupWithAPhoto() throws Exception {
		ActivityContainer container = AppTestSupport.logIn("profesora@colegio.test", "pizarra-verde");
		FragmentGroups groups = openGroups(container);
		groups.getView().findViewById(R.id.navbartop_groups_creategroups_bt).performClick();
		idleUntil("the new group form", () -> shown(container) != null && shown(container).getView() != null
				&& shown(container).getView().findViewById(R.id.et_new_group) != null);
		Fragment form = shown(container);
		EditText name = form.getView().findViewById(R.id.et_new_group);

		// Each pair is an input and the resource id of the toast it must produce, both kept as
		// strings so they fit one array and parsed back below: an empty name, then a name equal to
		// the existing group.
		for (String[] refused : new String[][]{{"", String.valueOf(R.string.error_groups_empty_error)}, {"3º A", String.valueOf(R.string.error_groups_duplicate_error)}}) {
			ShadowToast.reset();
			name.setText(refused[0]);
			form.getView().findViewById(R.id.bt_new_group).performClick();
			toast(Integer.parseInt(refused[1]));
		}

		// the photo, from the gallery
		form.getView().findViewById(R.id.riv_group_new_group_photo_image).performClick();
		// Tapping the photo opens a choice dialog; the click on list item 1 is followed by a
		// started activity whose result is fed back below.
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(choices).performItemClick(1);
		// Takes the intent the app started for a result, so receiveResult answers that same
		// request.
		Intent gallery = shadowOf(container).getNextStartedActivityForResult().intent;
		// The returned data is a content URI that Gallery serves, pointing at the stub image file.
		shadowOf(container).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Gallery.photo(new File("stubs/images/group.png"))));

		ShadowToast.reset();
		name.setText("Refuerzo");
		form.getView().findViewById(R.id.bt_new_group).performClick();
		// Waits until the sync brings the list back with the new group's name in it.
		idleUntil("the group after the sync", () -> shown(container) instanceof FragmentGroups && names((FragmentGroups) shown(container)).contains("Refuerzo"));
		boolean withPhoto = false;
		// Scans every stub row of the groups table and ORs each check in, so the result is true
		// when any row named Refuerzo has a non-empty avatar.
		for (java.util.Map<String, String> group : AppTestSupport.stub().rows("i2c_s_groups")) {
			withPhoto |= group.get("name").equals("Refuerzo") && !group.get("avatar").isEmpty();
		}
		assertTrue(withPhoto);
	}

	/** Taps the group at that place in the list and waits for the detail the user gets */
	private static android.view.View groupDetail(ActivityContainer container, int position, Class<? extends Fragment> detail) {
		GridView grid = openGroups(container).getView().findViewById(R.id.gridview_groups);
		// Passes the position as both the position and the row id, with the item view built fresh
		// from the adapter as in names.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// The expected fragment class is passed in because the teacher and the student are sent to
		// different detail screens.
		idleUntil(detail.getSimpleName(), () -> detail.isInstance(shown(container)) && shown(container).isResumed());
		return shown(container).getView();
	}

	@Test
	public void detailsForTheTeacherAndForTheStudent() {
		ActivityContainer container = AppTestSupport.logIn("profesora@colegio.test", "pizarra-verde");
		android.view.View detail = groupDetail(container, 0, FragmentGroupDetailTeacher.class);
		assertEquals("TRESA51", String.valueOf(((TextView) detail.findViewById(R.id.tv_code)).getText()));
		assertEquals("3º A", String.valueOf(((TextView) detail.findViewById(R.id.et_group)).getText()));
		// The first group shows two members in its grid.
		assertEquals(2, ((GridView) detail.findViewById(R.id.gv_group_members)).getAdapter().getCount());
		detail.findViewById(R.id.tv_return).performClick();
		idleUntil("the list again", () -> shown(container) instanceof FragmentGroups && shown(container).isResumed());

		// the same detail screen, opened for another group, shows that group's name
		detail = groupDetail(container, names((FragmentGroups) shown(container)).indexOf("Club de lectura"), FragmentGroupDetailTeacher.class);
		// The group's index is looked up by name, so the check does not depend on the order in
		// which the grid lists groups.
		assertEquals("LEER52", String.valueOf(((TextView) detail.findViewById(R.id.tv_code)).getText()));
		assertEquals("Club de lectura", String.valueOf(((TextView) detail.findViewById(R.id.et_group)).getText()));
	}

	@Test
	public void studentSeesTheGroupAndItsOwner() {
		ActivityContainer container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		android.view.View detail = groupDetail(container, 0, FragmentGroupDetailStudent.class);
		assertEquals("3º A", String.valueOf(((TextView) detail.findViewById(R.id.tv_group_detail_name)).getText()));
		assertTrue(String.valueOf(((TextView) detail.findViewById(R.id.tv_group_detail_owner_name)).getText()).contains("Ana"));
	}

	/** The device's gallery: the one photo the user picks, with the file path the app asks it for */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so that the provider instance Robolectric creates can read the path that photo
		 * stored.
		 */
		private static String path;

		/**
		 * Records the file path, registers Gallery under the media authority and returns a URI
		 * under that authority, so the app's query for it reaches query below.
		 */
		static Uri photo(File file) {
			path = file.getAbsolutePath();
			Robolectric.setupContentProvider(Gallery.class, "media");
			return Uri.parse("content://media/external/images/media/1");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[]{path});
			return cursor;
		}

		/**
		 * The other operations do nothing: creation succeeds, the type is always PNG, and nothing
		 * is inserted, deleted or updated.
		 */
		@Override public boolean onCreate() {return true;}
		@Override public String getType(Uri uri) {return "image/png";}
		@Override public Uri insert(Uri uri, ContentValues values) {return null;}
		@Override public int delete(Uri uri, String selection, String[] args) {return 0;}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {return 0;}
	}
}
