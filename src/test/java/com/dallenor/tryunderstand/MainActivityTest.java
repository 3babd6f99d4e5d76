/*
 * Checks the main menu reached by quick start: each button starts its own activity, the About
 * screen shows its text, and server messages newer than the last one shown appear as alerts one
 * after another.
 */
package com.dallenor.tryunderstand;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.dallenor.tryunderstand.prefs.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		Activity main = mainMenu("masha");
		int[] buttons = {R.id.button_start_game, R.id.button_explain, R.id.button_tops, R.id.button_my_stat, R.id.button_about};
		Class<?>[] screens = {GamesListActivity.class, ExplanationsListActivity.class, NominationsListActivity.class,
				UserStatActivity.class, AboutActivity.class};
		// The same main activity is reused; follow takes the next activity each click started, so
		// each screen is matched to its button in order.
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			Activity screen = follow(main);
			assertEquals(screens[i], screen.getClass());
		}
	}

	@Test
	public void aboutShowsItsText() throws Exception {
		Activity main = mainMenu("masha");
		click(main, R.id.button_about);
		Activity about = follow(main);
		assertTrue(shows(about, about.getString(R.string.about)));
	}

	@Test
	public void newerMessagesAppearOneAtATime() throws Exception {
		mainMenu("masha");
		waitFor(() -> PrefsStore.getLastShownMessage(app()) == 1);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Добро пожаловать", shadowOf(first).getTitle());
		// Dismissing the first alert with its negative button lets the next message appear and
		// moves the last-shown number from 1 to 2.
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> PrefsStore.getLastShownMessage(app()) == 2);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Новые слова", shadowOf(second).getTitle());
	}
}
