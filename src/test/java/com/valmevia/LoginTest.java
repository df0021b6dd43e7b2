/*
 * Drives the login screen and the quick login at start-up under Robolectric, then checks what ends
 * up in CurrentUser's static fields and stored credentials. Each test starts from setUp, which
 * resets the app through AppTestSupport, launches ActivityContainer, takes the ActivityLogin it
 * started and waits for Configuration.URL_FOR_LOGIN_NEW to be filled. CurrentUser and
 * Configuration are static, so the assertions read state the app code left behind, and one test
 * writes isLogged and session_id itself before a reconnect. Replies that arrive later are awaited
 * with idleUntil conditions rather than asserted at once.
 */
package com.valmevia;

import static com.valmevia.AppTestSupport.dialogMessage;
import static com.valmevia.AppTestSupport.idleUntil;
import static com.valmevia.AppTestSupport.startNext;
import static com.valmevia.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.activities.ActivityLogin;
import com.valmevia.activities.CreateAccount;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private ActivityContainer container;
	private ActivityLogin login;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
		container = AppTestSupport.launchApp();
		// startNext is handed the container and the expected class and returns the login screen
		// that the tests type into below.
		login = startNext(container, ActivityLogin.class);
		// Waits until URL_FOR_LOGIN_NEW is non-empty, so that every test presses enter only after
		// that value has been set.
		idleUntil("the discover call", () -> !Configuration.URL_FOR_LOGIN_NEW.isEmpty());
	}

	/**
	 * Fills both fields and clicks enter in one step; callers then either wait on a condition or
	 * assert at once, as the email-format test does.
	 */
	private void typeAndEnter(String email, String password) {
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_loging_password)).setText(password);
		login.findViewById(R.id.button_login_enter).performClick();
	}

	@Test
	public void logInStoresTheSessionAndTheCredentials() {
		typeAndEnter("alumno@colegio.test", "cuaderno-azul");
		// The wait ends when the login activity is finishing, so the asserts below run only after
		// the reply has been handled.
		idleUntil("the login reply", login::isFinishing);

		assertTrue(CurrentUser.isLogged);
		// CurrentUser.api is expected to hold the same base address that AppTestSupport.stub()
		// reports.
		assertEquals(AppTestSupport.stub().base(), CurrentUser.api);
		// The stored pair is indexed by CurrentUser.ID_USERNAME and ID_PASSWORD rather than by
		// fixed positions.
		String[] stored = CurrentUser.getUsernameAndPasswordFromDDBB();
		assertEquals("alumno@colegio.test", stored[CurrentUser.ID_USERNAME]);
		// the md5 that login sends, never the password itself
		assertEquals(Tools.md5("cuaderno-azul"), stored[CurrentUser.ID_PASSWORD]);
	}

	@Test
	public void wrongPasswordIsRefused() {
		typeAndEnter("alumno@colegio.test", "otra-clave");
		// A refused password appears as the dialog text error_login_failure_passoruser, and
		// session_id staying null shows that no session was kept.
		idleUntil("the error", () -> text(R.string.error_login_failure_passoruser).equals(dialogMessage()));
		assertNull(CurrentUser.session_id);
	}

	@Test
	public void maintenanceIsShownOnTheLoginScreen() {
		AppTestSupport.stub().setMaintenance(true);
		// Maintenance is switched on before a new ActivityLogin is built, so the notice comes from
		// that screen's own start-up, and the enter button must stay enabled afterwards.
		ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		idleUntil("the maintenance notice", () -> text(R.string.maintenance_server).equals(dialogMessage()));
		assertTrue(again.findViewById(R.id.button_login_enter).isEnabled());
	}

	/** The app started again with credentials stored: it logs in without the login screen */
	private ActivityContainer restartWithStoredCredentials(String password) {
		// Storing both username and password before rebuilding the container is what makes the
		// restarted app try the quick login instead of showing the login screen.
		CurrentUser.setUsernameOnCurrenUserAndInnerDDBB("alumno@colegio.test");
		CurrentUser.setPasswordOnCurrenUserAndInnerDDBB(password);
		ActivityContainer restarted = Robolectric.buildActivity(ActivityContainer.class).setup().get();
		// The wait ends on success (isLogged) or on any toast, so the same helper serves the tests
		// that expect a failure message.
		idleUntil("the quick login", () -> CurrentUser.isLogged || ShadowToast.getLatestToast() != null);
		return restarted;
	}

	@Test
	public void quickLogInWithStoredCredentials() {
		ActivityContainer restarted = restartWithStoredCredentials("cuaderno-azul");
		assertTrue(CurrentUser.isLogged);
		// No next started activity means the quick login did not send the user to the login
		// screen.
		assertNull(shadowOf(restarted).getNextStartedActivity());

		// connectivity coming back while logged out logs in again, from ConnectionManager's thread
		CurrentUser.isLogged = false;
		// Clearing both fields makes the reconnect start a new login, and session_id turning
		// non-null again is the sign that it ran.
		CurrentUser.session_id = null;
		Thread timer = new Thread(() -> restarted.notifyConnectionChange(true));
		timer.start();
		idleUntil("the second quick login", () -> CurrentUser.session_id != null);
	}

	@Test
	public void quickLogInReportsMaintenanceAndBadCredentials() {
		AppTestSupport.stub().setMaintenance(true);
		restartWithStoredCredentials("cuaderno-azul");
		// In maintenance the quick login reports through a toast rather than a dialog, and the
		// user stays logged out.
		assertEquals(text(R.string.maintenance_server), ShadowToast.getTextOfLatestToast());
		assertFalse(CurrentUser.isLogged);

		AppTestSupport.stub().setMaintenance(false);
		// The reset is needed because restartWithStoredCredentials stops waiting on any toast, so
		// the maintenance toast left from the first round would end the second wait at once.
		ShadowToast.reset();
		ActivityContainer restarted = restartWithStoredCredentials("clave-vieja");
		idleUntil("the login screen", () -> shadowOf(restarted).peekNextStartedActivity() != null);
		// With a wrong stored password exactly one activity is expected, ActivityLogin: this call
		// consumes it, the next call must return null, and hasPasswordStored must then be false.
		assertEquals(ActivityLogin.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(restarted).getNextStartedActivity());
		assertFalse(CurrentUser.hasPasswordStored);
	}

	@Test
	public void createAccountOpensTheSignUpPageAndComesBack() throws Exception {
		login.findViewById(R.id.button_login_create_acount).performClick();
		CreateAccount signUp = startNext(login, CreateAccount.class);
		WebView page = signUp.findViewById(R.id.wv_create_account);
		// The sign-up page is loaded from the stub's base address with the #step1 fragment.
		assertEquals(AppTestSupport.stub().base() + "#step1", shadowOf(page).getLastLoadedUrl());

		// a photo picked for the form's file input reaches the page
		Uri[] picked = new Uri[1];
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		// openFileChooser is found by reflection on the client's own class with the
		// (ValueCallback, String, String) signature, and the lambda records in picked the Uri it
		// receives.
		Method chooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		chooser.setAccessible(true);
		chooser.invoke(chrome, (ValueCallback<Uri>) uri -> picked[0] = uri, "image/*", "");
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Answering the chooser intent with RESULT_OK and the photo as its data is expected to
		// deliver that same Uri to the callback.
		shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(photo, picked[0]);

		// Intercepting a request for login.html under the base finishes the sign-up activity, and
		// ActivityLogin is then expected to be the next activity started.
		shadowOf(page).getWebViewClient().shouldInterceptRequest(page, AppTestSupport.stub().base() + "login.html");
		assertTrue(signUp.isFinishing());
		startNext(signUp, ActivityLogin.class);
	}

	@Test
	public void malformedEmailSendsNothing() {
		// An address with no @ is rejected before anything is sent: the format error is there
		// right after the click with no wait, and no session exists.
		typeAndEnter("alumno-sin-arroba", "cuaderno-azul");
		assertEquals(text(R.string.error_email_format), dialogMessage());
		assertNull(CurrentUser.session_id);
	}
}
