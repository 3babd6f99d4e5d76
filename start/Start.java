// The app's start, as a phone makes it, under Robolectric (the app's host here): the stand-in game
// server, a Google account on the account manager, SplashActivity from the launcher's intent. It
// does the device's part (the account's access request is granted) and prints each screen the app
// reaches. -Demail=... names the account; -Dlogin=... is the nickname the player types into the
// sign-up form; -Dtap=id,id... are the buttons the player then presses, one a screen.
package com.dallenor.tryunderstand;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dallenor.tryunderstand.remote.GoogleAccountIntegrator;
import com.dallenor.tryunderstand.view.LargeBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		startServer();
		Account account = addGoogleAccount(System.getProperty("email", "player@example.com"), "token");
		Activity screen = run(startApp(), account);
		String login = System.getProperty("login");
		if (login != null && screen.findViewById(R.id.container) != null) {
			System.out.println("The player types \"" + login + "\" and presses Send");
			type(screen, R.id.login, login);
			click(screen, R.id.send);
			screen = run(screen, account);
		}
		for (String id : System.getProperty("tap", "").split(",")) {
			if (id.isEmpty())
				continue;
			System.out.println("The player presses " + id);
			click(screen, screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
			screen = run(screen, account);
		}
	}

	/** Lets the app run until nothing happens for 3 s, following the activities it starts. */
	private static Activity run(Activity screen, Account account) throws Exception {
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < 3000) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
			if (next != null && next.requestCode == GoogleAccountIntegrator.REQUEST_CODE) {
				System.out.println("The player allows access to " + account.name);
				AccountManager.get(app()).setAuthToken(account, GoogleAccountIntegrator.AUTH_TOKEN_TYPE, "token2");
				shadowOf(screen).receiveResult(next.intent, Activity.RESULT_OK, null);
			} else if (next != null && next.intent.getComponent() != null) {
				print(screen);
				screen = launch(next.intent);
			}
			if (next != null)
				quiet = System.currentTimeMillis();
			Thread.sleep(20);
		}
		print(screen);
		return screen;
	}

	private static void print(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closing)" : ""));
		print(screen.getWindow().getDecorView(), "  ");
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
			System.out.println("  Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
					+ " " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		if (toast() != null)
			System.out.println("  Toast: " + toast());
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof LargeBtn) {
			System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
		} else if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println(indent + "<" + (edit.getHint() != null ? edit.getHint() + ": " : "") + edit.getText() + ">");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
