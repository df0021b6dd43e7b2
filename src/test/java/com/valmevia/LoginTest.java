package com.valmevia;

import static com.valmevia.AppTestSupport.dialogMessage;
import static com.valmevia.AppTestSupport.idleUntil;
import static com.valmevia.AppTestSupport.startNext;
import static com.valmevia.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.activities.ActivityLogin;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private ActivityContainer container;
	private ActivityLogin login;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
		container = AppTestSupport.launchApp();
		login = startNext(container, ActivityLogin.class);
		idleUntil("the discover call", () -> !Configuration.URL_FOR_LOGIN_NEW.isEmpty());
	}

	private void typeAndEnter(String email, String password) {
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_loging_password)).setText(password);
		login.findViewById(R.id.button_login_enter).performClick();
	}

	@Test
	public void logInStoresTheSessionAndTheCredentials() {
		typeAndEnter("alumno@colegio.test", "cuaderno-azul");
		idleUntil("the login reply", login::isFinishing);

		assertTrue(CurrentUser.isLogged);
		assertEquals(AppTestSupport.stub().base(), CurrentUser.api);
		String[] stored = CurrentUser.getUsernameAndPasswordFromDDBB();
		assertEquals("alumno@colegio.test", stored[CurrentUser.ID_USERNAME]);
		assertEquals("cuaderno-azul", stored[CurrentUser.ID_PASSWORD]);
	}

	@Test
	public void wrongPasswordIsRefused() {
		typeAndEnter("alumno@colegio.test", "otra-clave");
		idleUntil("the error", () -> text(R.string.error_login_failure_passoruser).equals(dialogMessage()));
		assertNull(CurrentUser.session_id);
	}

	@Test
	public void malformedEmailSendsNothing() {
		typeAndEnter("alumno-sin-arroba", "cuaderno-azul");
		assertEquals(text(R.string.error_email_format), dialogMessage());
		assertNull(CurrentUser.session_id);
	}
}
