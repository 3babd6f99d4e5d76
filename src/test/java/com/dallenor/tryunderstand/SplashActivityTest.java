/*
 * Covers the start screen's branches. Stored credentials go straight to the main menu; otherwise a
 * Google account is needed and its access is granted through AppDriver. The server then either
 * restores a known player with a new password or leads to the sign-up form. A missing account or a
 * stopped server makes the splash close.
 */
package com.dallenor.tryunderstand;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.dallenor.tryunderstand.prefs.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	/** A phone with a Google account the server does not know: the nickname form. */
	private Activity signUpForm() throws Exception {
		// Access is granted with a second token, which is set in the account manager before the
		// result comes back.
		Account account = addGoogleAccount("new@example.com", "token");
		Activity splash = startApp();
		grantGoogleAccess(splash, account, "token2");
		waitFor(() -> splash.findViewById(R.id.container).getVisibility() == View.VISIBLE);
		return splash;
	}

	@Test
	public void newPlayerSignsUpAndReachesMainMenu() throws Exception {
		Activity splash = signUpForm();
		// The password field comes pre-filled, and that same text must become the stored password
		// after sign-up.
		String password = text(splash, R.id.password);
		assertTrue(password.length() > 0);
		type(splash, R.id.login, "vasya");
		click(splash, R.id.send);
		Activity main = follow(splash);
		assertTrue(main instanceof MainActivity);
		assertEquals(app().getString(R.string.registration_success), toast());
		assertEquals("vasya", PrefsStore.getCredentials(app()).getLogin());
		assertEquals(password, PrefsStore.getCredentials(app()).getPassword());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void signUpErrorsKeepTheForm() throws Exception {
		Activity splash = signUpForm();
		// Sending with an empty login is refused with a toast and the form stays open.
		click(splash, R.id.send);
		waitForToast(app().getString(R.string.error_data_not_specified));
		type(splash, R.id.login, "petya");
		// Focus is put on the password field so the test can see the refusal move it back to the
		// login field.
		splash.findViewById(R.id.password).requestFocus();
		click(splash, R.id.send);
		waitForToast(app().getString(R.string.error_user_exists));
		assertTrue(splash.findViewById(R.id.login).isFocused());
		assertFalse(splash.isFinishing());
		// Neither refusal may leave stored credentials behind.
		assertNull(PrefsStore.getCredentials(app()));
	}

	@Test
	public void noGoogleAccountShowsErrorAndCloses() throws Exception {
		Activity splash = startApp();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app().getString(R.string.info_error_no_google_account)
						.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(splash::isFinishing);
	}

	@Test
	public void offlineClosesTheSplash() throws Exception {
		// The server is stopped before the app starts, so the first server call fails and the
		// splash must close with the offline toast.
		stopServers();
		Account account = addGoogleAccount("new@example.com", "token");
		Activity splash = startApp();
		grantGoogleAccess(splash, account, "token2");
		waitFor(splash::isFinishing);
		assertEquals(app().getString(R.string.error_offline), toast());
	}

	@Test
	public void knownEmailRestoresLoginWithNewPassword() throws Exception {
		Account account = addGoogleAccount("masha@example.com", "token");
		Activity splash = startApp();
		grantGoogleAccess(splash, account, "token2");
		Activity main = follow(splash);
		assertTrue(main instanceof MainActivity);
		assertEquals(app().getString(R.string.registration_restored), toast());
		PrefsStore.Credentials creds = PrefsStore.getCredentials(app());
		assertEquals("masha", creds.getLogin());
		// A known account restores the seeded login, but with a newly set password rather than the
		// seeded one.
		assertNotEquals("masha-secret", creds.getPassword());
		// the main menu's signed request for messages passes with the new password
		waitFor(() -> PrefsStore.getLastShownMessage(app()) == 1);
	}

	@Test
	public void storedCredentialsQuickStart() throws Exception {
		// With credentials stored and no Google account added, the splash still goes straight to
		// MainActivity and finishes.
		signIn("masha", "masha-secret");
		Activity splash = startApp();
		assertTrue(follow(splash) instanceof MainActivity);
		assertTrue(splash.isFinishing());
	}
}
