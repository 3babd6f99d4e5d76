package com.dallenor.tryunderstand;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tops (NominationsListActivity, TopTableActivity) and stats (UserStatActivity). */
@RunWith(RobolectricTestRunner.class)
public class TopsTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test below talks to a started server.
		startServer();
	}

	/**
	 * Precondition: the row must contain a view with this id, otherwise findViewById gives null
	 * and the call throws.
	 */
	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tableSelectsOwnRowAndGroupsEqualScores() throws Exception {
		Activity main = mainMenu("masha");
		click(main, R.id.button_tops);
		NominationsListActivity noms = (NominationsListActivity) follow(main);
		// The list is filled only after the response arrives, so the count is polled rather than
		// read at once.
		waitFor(() -> items(noms) == 2);
		assertEquals("Лучшие отгадчики", text(item(noms, 0), R.id.nomination_item_name));
		clickItem(noms, 0);
		TopTableActivity table = (TopTableActivity) follow(noms);
		// olya 6 guesses, masha 1, petya and kolya 0
		waitFor(() -> items(table) == 4);
		// Row 0 of the table is a header, so player rows start at index 1.
		assertTrue(shown(item(table, 0), R.id.top_item_header));
		assertEquals("olya", text(item(table, 1), R.id.top_item_user));
		assertEquals("6", text(item(table, 1), R.id.top_item_points));
		View own = item(table, 2);
		// The asking player's row uses the selected layout and hides the plain one.
		assertTrue(shown(own, R.id.top_item_selected) && !shown(own, R.id.top_item));
		assertEquals("masha", text(own, R.id.top_item_user_selected));
		View group = item(table, 3);
		assertTrue(shown(group, R.id.top_item));
		// petya and kolya share 0 points, so they come as one row whose label is the plural string
		// for 2 rather than a login.
		assertEquals(app().getString(R.string.many_players, 2), text(group, R.id.top_item_user));
		// Position 3 is one past the two players above: olya at 1 and masha at 2.
		assertEquals("3", text(group, R.id.top_item_pos));

		clickItem(table, 3);
		TopTableActivity level = (TopTableActivity) follow(table);
		// The level screen lists the players of the clicked group: its header row, then petya and
		// kolya.
		waitFor(() -> items(level) == 3);
		assertEquals("petya", text(item(level, 1), R.id.top_item_user));
		assertEquals("kolya", text(item(level, 2), R.id.top_item_user));
		// Both players of the level keep the group's position 3 instead of being numbered 1 and 2.
		assertEquals("3", text(item(level, 2), R.id.top_item_pos));
		clickItem(level, 2);
		// A player row opens a screen whose intent names that player under "username".
		assertEquals("kolya", follow(level).getIntent().getStringExtra("username"));

		// The test goes back to the first table, whose row 1 is olya, and her statistics must show
		// the same 6 guesses as her points.
		clickItem(table, 1);
		Activity stat = follow(table);
		assertTrue(stat instanceof UserStatActivity);
		waitFor(() -> text(stat, R.id.stat_val_guess_total).equals("6"));
	}

	@Test
	public void statsShowAllFiguresAsTheServerCountsThem() {
		signIn("masha", "masha-secret");
		UserStatActivity stat = launch(UserStatActivity.class, UserStatActivity.createIntent(app(), "kolya"));
		waitFor(() -> text(stat, R.id.stat_val_username).equals("kolya"));
		// kolya explained four words; olya guessed all four, masha one; nobody rated them
		int[] ids = {R.id.stat_val_guess_total, R.id.stat_val_guess_10, R.id.stat_val_guess_25, R.id.stat_val_guess_50,
				R.id.stat_val_explains_total, R.id.stat_val_explains_allowed, R.id.stat_val_explains_guessed,
				R.id.stat_val_explains_guessed_count, R.id.stat_val_explains_avg_raiting, R.id.stat_val_votes_total,
				R.id.stat_val_days_total, R.id.stat_val_days_continues};
		// explains_guessed_count adds up the guessers over kolya's explanations: 4 from olya plus
		// 1 from masha gives 5. explains_guessed counts the explanations guessed at least once,
		// which is 4. The expected average is formatted under the JVM's default locale, so its
		// decimal separator follows that locale.
		String[] values = {"0", "0", "0", "0", "4", "4", "4", "5", String.format("%.2f", 0f), "0", "0", "0"};
		for (int i = 0; i < ids.length; i++)
			assertEquals(values[i], text(stat, ids[i]));
	}

	@Test
	public void unknownPlayerClosesTheStats() {
		signIn("masha", "masha-secret");
		UserStatActivity stat = launch(UserStatActivity.class, UserStatActivity.createIntent(app(), "nobody"));
		// The error shows as a toast, and the screen then closes itself instead of showing empty
		// figures.
		waitForToast(app().getString(R.string.error_invalid_user));
		assertTrue(stat.isFinishing());
	}
}
