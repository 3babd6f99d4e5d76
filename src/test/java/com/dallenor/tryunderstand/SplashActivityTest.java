package com.dallenor.tryunderstand;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.view.View;

import com.dallenor.tryunderstand.prefs.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	@Test
	public void newPlayerSignsUpAndReachesMainMenu() throws Exception {
		Account account = addGoogleAccount("new@example.com", "token");
		Activity splash = startApp();
		grantGoogleAccess(splash, account, "token2");
		waitFor(() -> splash.findViewById(R.id.container).getVisibility() == View.VISIBLE);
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
}
