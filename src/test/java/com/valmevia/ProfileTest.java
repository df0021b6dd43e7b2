/*
 * Exercises the profile and licence screens of a logged-in student and follows the edits through
 * to the local database and to the rows held by AppTestSupport.stub(). setUp resets the app and
 * logs in. openProfile clicks the profile button and waits until GroupsTest.shown returns a
 * resumed FragmentProfile. Within a test the steps run in a fixed order: local validation first,
 * then an offline attempt, then an online one, and AppTestSupport.setOnline is switched back
 * before the next step. Helpers from GroupsTest, SyncTest and BooksTest are reused to find the
 * shown fragment, count rows and download books.
 */
package com.valmevia;

import static com.valmevia.AppTestSupport.dialogMessage;
import static com.valmevia.AppTestSupport.idleUntil;
import static com.valmevia.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.activities.ActivityLogin;
import com.valmevia.configuration.Configuration;
import com.valmevia.fragments.FragmentLicenses;
import com.valmevia.fragments.FragmentProfile;
import com.valmevia.models.CurrentUser;
import com.valmevia.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private ActivityContainer container;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
		container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
	}

	private FragmentProfile openProfile() {
		container.findViewById(R.id.navitagion_bar_bt_profile).performClick();
		// The wait checks both the fragment's type and isResumed, so that getView is ready when
		// the form is read.
		idleUntil("the profile", () -> GroupsTest.shown(container) instanceof FragmentProfile && GroupsTest.shown(container).isResumed());
		return (FragmentProfile) GroupsTest.shown(container);
	}

	@Test
	public void profileChangesReachTheServerAndComeBack() throws Exception {
		FragmentProfile profile = openProfile();
		android.view.View form = profile.getView();
		assertEquals("Luis", ((EditText) form.findViewById(R.id.et_profile_name)).getText().toString());
		// the Wi-Fi switch opens as the stored choice, and a save that leaves it alone keeps that choice
		assertFalse(((Switch) form.findViewById(R.id.sw_profile_dowload_only_wifi)).isChecked());

		((EditText) form.findViewById(R.id.et_profile_email)).setText("alumno-sin-arroba");
		form.findViewById(R.id.bt_profile_save).performClick();
		// A malformed email is caught locally: the dialog is checked right after the click, with
		// no wait.
		assertEquals(text(R.string.error_email_format), dialogMessage());

		AppTestSupport.setOnline(false);
		((EditText) form.findViewById(R.id.et_profile_email)).setText("alumno@colegio.test");
		form.findViewById(R.id.bt_profile_save).performClick();
		// With the device offline, the save reports error_profile_syncup as a toast; going online
		// again lets the later save reach the server.
		assertEquals(text(R.string.error_profile_syncup), ShadowToast.getTextOfLatestToast());
		AppTestSupport.setOnline(true);

		form.findViewById(R.id.iv_profile_image).performClick();
		// The avatar click opens a list dialog, and item 1 starts an activity for result; it is
		// answered with a Uri built by GroupsTest.Gallery.photo for stubs/images/student.png.
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(choices).performItemClick(1);
		Intent gallery = shadowOf(container).getNextStartedActivityForResult().intent;
		shadowOf(container).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(GroupsTest.Gallery.photo(new File("stubs/images/student.png"))));

		SyncTest.sleepPastTheLastSync();
		((EditText) form.findViewById(R.id.et_profile_name)).setText("Luisa");
		((EditText) form.findViewById(R.id.et_profile_first_surname)).setText("Pérez Gil");
		form.findViewById(R.id.bt_profile_save).performClick();
		// The save counts as synced once exactly one local row holds both the new name and the new
		// surname.
		idleUntil("the profile sync", () -> SyncTest.count("SELECT * FROM i2c_s_users WHERE name = 'Luisa' AND surname = 'Pérez Gil'") == 1);
		// The entry at get(1) of the stub's i2c_s_users rows is read as this user's record on the
		// server.
		Map<String, String> onServer = AppTestSupport.stub().rows("i2c_s_users").get(1);
		assertEquals("Luisa", onServer.get("name"));
		assertEquals("false", onServer.get("download_wifi_only"));
		// The uploaded avatar name starts with user-2-, and its file under PATH_STORAGE_USER
		// appears only later, which is why it is awaited.
		assertTrue(onServer.get("avatar").startsWith("user-2-"));
		idleUntil("the new photo", () -> new File(Environment.getExternalStorageDirectory(), Configuration.PATH_STORAGE_USER + onServer.get("avatar")).exists());
	}

	@Test
	public void unlinkEmptiesTheDeviceAndAsksForTheLogin() {
		// A book is downloaded first so that the unlink has a file to delete; the switch asks for
		// confirmation and the positive button confirms it.
		BooksTest.download(AppTestSupport.waitForMyApps(container), "LEN3");
		FragmentProfile profile = openProfile();
		profile.getView().findViewById(R.id.sw_profile_unlink).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil("the login screen", () -> {
			Intent next = shadowOf(container).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(ActivityLogin.class.getName());
		});
		// After the unlink the package and group tables are empty, the downloaded book file is
		// gone and no password remains stored.
		assertEquals(0, SyncTest.count("SELECT * FROM i2c_s_packages"));
		assertEquals(0, SyncTest.count("SELECT * FROM i2c_s_groups"));
		assertFalse(BooksTest.bookFile("LEN3", "2").exists());
		assertEquals("", CurrentUser.getUsernameAndPasswordFromDDBB()[CurrentUser.ID_PASSWORD]);
	}

	@Test
	public void licenceCodesAreCheckedByTheServer() {
		container.findViewById(R.id.licensesButton).performClick();
		idleUntil("the licences", () -> GroupsTest.shown(container) instanceof FragmentLicenses && GroupsTest.shown(container).isResumed());
		android.view.View form = GroupsTest.shown(container).getView();

		form.findViewById(R.id.button_license_enter).performClick();
		// An empty code is refused locally, so the dialog is already there right after the click.
		assertEquals(text(R.string.error_invalid_license), dialogMessage());

		// The server refuses the code with the same message, so without this reset the wait below
		// would pass at once on the dialog left by the empty-code check.
		ShadowAlertDialog.reset();
		((EditText) form.findViewById(R.id.edittext_license)).setText("abcd-1234");
		form.findViewById(R.id.button_license_enter).performClick();
		idleUntil("the server's answer", () -> text(R.string.error_invalid_license).equals(dialogMessage()));

		AppTestSupport.setOnline(false);
		form.findViewById(R.id.button_license_enter).performClick();
		// Offline, the licence check does not reach the server and reports
		// error_license_without_connection as a toast.
		assertEquals(text(R.string.error_license_without_connection), ShadowToast.getTextOfLatestToast());
	}
}
