/*
 * Plays the guessing flow through AppDriver against a fresh seeded server: a player opens the
 * goals list, answers a question, then rates explanations on the vote screen by touching their
 * star bars. Refused answers are checked both locally, where no request is sent, and by the
 * server. answerAll swaps the server for one fixed reply to drive the error paths.
 */
package com.dallenor.tryunderstand;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Guessing (GamesListActivity, GameActivity) and voting (VoteActivity). */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Question text of the first goal the seeded list shows; it must be gone from the top once it
	 * is guessed.
	 */
	private static final String PETYA_CAT = "пушистый зверь, любит молоко и спит на подоконнике";

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	private GamesListActivity list(String login) throws Exception {
		Activity main = mainMenu(login);
		click(main, R.id.button_start_game);
		return (GamesListActivity) follow(main);
	}

	private Activity answer(Activity game, String answer) {
		type(game, R.id.game_user_answer, answer);
		click(game, R.id.button_send);
		return game;
	}

	@Test
	public void wrongAnswersAreRefusedAndTheRightOneLeavesTheList() throws Exception {
		GamesListActivity list = list("masha");
		// The list loads asynchronously, so five rows are awaited before any row is read.
		waitFor(() -> items(list) == 5);
		View row = item(list, 0);
		assertEquals(PETYA_CAT, text(row, R.id.game_item_text));
		assertEquals(app().getString(R.string.game_item_info_guess_count, 1), text(row, R.id.game_item_guess_count));
		assertEquals(View.GONE, row.findViewById(R.id.rate_block).getVisibility());
		clickItem(list, 0);
		Activity game = follow(list);
		assertEquals(PETYA_CAT, text(game, R.id.text_game_question));

		answer(game, "собака");
		assertEquals(app().getString(R.string.error_answer_invalid, "собака"), toast());
		// The locally refused answer must not reach the server, so no request with action=check is
		// logged, and the input is cleared.
		assertFalse(server.requests.stream().anyMatch(r -> r.contains("action=check")));
		assertEquals("", text(game, R.id.game_user_answer));
		// same letters, so the same hash: only the server can refuse it
		answer(game, "кшока");
		waitForToast(app().getString(R.string.error_answer_invalid, "кшока"));
		// The right word with a capital letter is still accepted; the game screen finishes and
		// starts VoteActivity.
		answer(game, "Кошка");
		waitForToast(app().getString(R.string.info_valid_answer, "Кошка"));
		assertTrue(game.isFinishing());
		assertTrue(follow(game) instanceof VoteActivity);

		resume(list);
		waitFor(() -> items(list) == 4);
		assertNotEquals(PETYA_CAT, text(item(list, 0), R.id.game_item_text));
	}

	@Test
	public void noGoalsLeftClosesTheList() throws Exception {
		GamesListActivity list = list("olya");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app().getString(R.string.no_more_games), org.robolectric.Shadows.shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(list::isFinishing);
	}

	/** Touches the star that gives this rate. */
	private static void vote(View stars, int rate) {
		// Assumes five square stars, each as wide as the view is tall, centred in the view: with
		// width 300 and height 40, rate 4 gives 150 - 100 + 3.5 * 40 = 190, the middle of the
		// fourth star.
		float x = stars.getWidth() / 2.0f - 2.5f * stars.getHeight() + (rate - 0.5f) * stars.getHeight();
		long now = SystemClock.uptimeMillis();
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
	}

	private Activity voteScreen() throws Exception {
		GamesListActivity list = list("masha");
		waitFor(() -> items(list) == 5);
		clickItem(list, 0);
		Activity game = answer(follow(list), "кошка");
		return follow(game);
	}

	@Test
	public void votesAreSentRowByRowUntilTheScreenCloses() throws Exception {
		Activity vote = voteScreen();
		LinearLayout rows = (LinearLayout) vote.findViewById(R.id.vote_explanations_container);
		assertEquals("кошка", text(vote, R.id.vote_word));
		assertEquals(2, rows.getChildCount());
		assertEquals("хищник размером с подушку, охотится на мышей", text(rows.getChildAt(0), R.id.vote_item_text));
		// vote derives x from the bar's height, so this waits until layout has given the bar a
		// size.
		waitFor(() -> rows.getChildAt(0).findViewById(R.id.vote_item_stars).getHeight() > 0);

		vote(rows.getChildAt(0).findViewById(R.id.vote_item_stars), 4);
		// The voted row is removed at once, before the server answers, leaving one row.
		assertEquals(1, rows.getChildCount());
		// Waits for the first vote to reach user.php before tapping the next row.
		waitFor(() -> server.requests.stream().anyMatch(r -> r.endsWith("user.php")));
		vote(rows.getChildAt(0).findViewById(R.id.vote_item_stars), 2);
		waitFor(vote::isFinishing);
		// Another seeded player's stats must then show an average of 4 with two decimals,
		// formatted in the default locale.
		signIn("olya", "olya-secret");
		UserStatActivity stat = launch(UserStatActivity.class, UserStatActivity.createIntent(app(), "olya"));
		waitFor(() -> text(stat, R.id.stat_val_explains_avg_raiting).equals(String.format("%.2f", 4f)));
	}

	@Test
	public void serverRefusalsShowAsToastsButInvalidExplanation() throws Exception {
		Activity vote = voteScreen();
		LinearLayout rows = (LinearLayout) vote.findViewById(R.id.vote_explanations_container);
		waitFor(() -> rows.getChildAt(0).findViewById(R.id.vote_item_stars).getHeight() > 0);
		answerAll("Error: vote explanation exists");
		vote(rows.getChildAt(0).findViewById(R.id.vote_item_stars), 5);
		waitForToast(app().getString(R.string.error_vote_explanation_exist));
		answerAll("Error: invalid explanation");
		vote(rows.getChildAt(0).findViewById(R.id.vote_item_stars), 5);
		// An invalid-explanation reply closes the screen without a toast of its own, so the latest
		// toast is still the earlier one.
		waitFor(vote::isFinishing);
		assertEquals(app().getString(R.string.error_vote_explanation_exist), toast());
	}
}
