/*
 * Tests the login screen: copying bundled assets on first launch, the form's checks, saving the
 * account into the user_info preferences, and server errors shown as toasts. App.start launches
 * the entry activity afresh, so a second call shows whether the saved account makes the next
 * launch skip the form. App.started reports the activity the screen started, or null when it
 * started none.
 */
package com.taltavel.babynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void firstLaunchShowsTheFormAndCopiesTheAssets() throws Exception {
		Activity login = App.start();
		assertTrue(login instanceof LoginActivity);
		File tmb = new File(Environment.getExternalStorageDirectory(), "BabyNet");
		// The assets are copied in the background, so the test waits for one music file and one
		// data file.
		App.await(() -> new File(tmb, "music/twinkle.wav").exists()
				&& new File(tmb, "data/example_32_5.fhr").exists());
		assertTrue(new File(tmb, "music/lullaby.wav").length() > 0);
		assertTrue(new File(tmb, "data/example_32_5.wav").length() > 0);

		// With an empty form the uid is checked first.
		App.click(login, R.id.login_next_btn);
		assertEquals(login.getString(R.string.no_uid), App.toast());
	}

	@Test
	public void logInSavesTheAccountAndTheNextLaunchSkipsTheForm() throws Exception {
		Activity login = App.start();
		App.type(login, R.id.login_uid_et, "anna");
		// The field with id login_name_et takes the password here, as the saved pwd below shows.
		App.type(login, R.id.login_name_et, "123456");
		App.click(login, R.id.login_next_btn);
		// The login finishes only after the server round trip.
		App.await(login::isFinishing);
		assertEquals(ConnectActivity.class.getName(), App.started(login));

		SharedPreferences sp = login.getSharedPreferences("user_info", 0);
		// The due date and the display name come from the server's answer; the typed uid was lower
		// case, the saved name is not.
		assertEquals("2027-03-20", sp.getString("birth_day", null));
		assertEquals("Anna", sp.getString("name", null));
		assertEquals("123456", sp.getString("pwd", null));

		// With a saved account the entry screen finishes at once and goes straight to
		// ConnectActivity.
		Activity again = App.start();
		assertTrue(again.isFinishing());
		assertEquals(ConnectActivity.class.getName(), App.started(again));
	}

	@Test
	public void logInErrorsAreShown() throws Exception {
		Activity login = App.start();
		App.type(login, R.id.login_uid_et, "anna");
		// A uid without a password is refused before any request.
		App.click(login, R.id.login_next_btn);
		assertEquals(login.getString(R.string.no_pwd), App.toast());

		// the account is known but the password is wrong: login answers -1
		App.type(login, R.id.login_name_et, "654321");
		App.click(login, R.id.login_next_btn);
		App.await(() -> login.getString(R.string.password_wrong).equals(App.toast()));

		// an unknown account fails already at the pregnancy details: -2
		App.type(login, R.id.login_uid_et, "nobody");
		App.click(login, R.id.login_next_btn);
		App.await(() -> login.getString(R.string.account_wrong).equals(App.toast()));

		// No failed attempt started another screen or stored a uid.
		assertNull(App.started(login));
		assertNull(login.getSharedPreferences("user_info", 0).getString("uid", null));
		// the login screen built again, as after a rotation, still asks for the login
		assertFalse(App.start().isFinishing());
	}

	@Test
	public void termsOfServiceOpenFromTheLoginForm() throws Exception {
		Activity login = App.start();
		App.click(login, R.id.login_service_tv);
		// App.next returns the started activity of the given class.
		ServiceActivity terms = App.next(login, ServiceActivity.class);
		assertEquals(login.getString(R.string.service), App.text(terms, R.id.service_title_tv));
		assertEquals(login.getString(R.string.service_content), App.text(terms, R.id.service_content_text));
	}
}
