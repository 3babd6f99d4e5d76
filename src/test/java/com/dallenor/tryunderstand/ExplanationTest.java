/*
 * Drives the explain-a-word flow through AppDriver: a signed-in player opens the list from the
 * main menu, picks a word, sends text and follows whichever screen the app starts next. A rejected
 * explanation finishes the screen and opens a new one that keeps the typed text and shows only the
 * warning areas that apply. A dialog from the dictionary area swaps a word for a suggestion.
 */
package com.dallenor.tryunderstand;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.dallenor.tryunderstand.dialog.ReplaceWordPopupDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Explaining words: ExplanationsListActivity, ExplanationActivity, ReplaceWordPopupDialog. */
@RunWith(RobolectricTestRunner.class)
public class ExplanationTest {

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	/**
	 * Goes from the quick start to the main menu and presses the explain button; follow returns
	 * the activity that click started.
	 */
	private ExplanationsListActivity list(String login) throws Exception {
		Activity main = mainMenu(login);
		click(main, R.id.button_explain);
		return (ExplanationsListActivity) follow(main);
	}

	private Activity send(Activity screen, String text) {
		type(screen, R.id.input_explanation_text, text);
		click(screen, R.id.send);
		return screen;
	}

	/**
	 * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
	 */
	private boolean visible(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void acceptedExplanationLeavesTheList() throws Exception {
		ExplanationsListActivity list = list("masha");
		waitFor(() -> items(list) == 3);
		assertEquals("дерево", text(item(list, 0), R.id.word_item_word));
		clickItem(list, 0);
		Activity screen = follow(list);
		assertEquals("дерево", text(screen, R.id.expl_word));
		assertTrue(visible(screen, R.id.expl_rules));
		assertFalse(visible(screen, R.id.expl_warnings));
		send(screen, "высокое растение с корой и ветками");
		waitForToast(app().getString(R.string.explanation_accepted));
		assertTrue(screen.isFinishing());
		// After resume the list is expected to shrink from three items to two, with the accepted
		// word gone from the top.
		resume(list);
		waitFor(() -> items(list) == 2);
		assertEquals("река", text(item(list, 0), R.id.word_item_word));
	}

	@Test
	public void rejectedExplanationReopensWithWarningsAndSuggestions() throws Exception {
		ExplanationsListActivity list = list("masha");
		waitFor(() -> items(list) == 3);
		clickItem(list, 0);
		String typed = "на ветке деревья сидит мыш";
		Activity first = send(follow(list), typed);
		Activity screen = follow(first);
		assertTrue(first.isFinishing());
		assertEquals(typed, text(screen, R.id.input_explanation_text));
		assertEquals("дерево", text(screen, R.id.expl_word));
		assertTrue(visible(screen, R.id.expl_warnings));
		assertFalse(visible(screen, R.id.expl_rules));
		assertTrue(visible(screen, R.id.area_root) && visible(screen, R.id.area_dict));
		assertFalse(visible(screen, R.id.area_shortlen) || visible(screen, R.id.area_longlen)
				|| visible(screen, R.id.area_nowords) || visible(screen, R.id.area_shortwords));
		LinearLayout root = (LinearLayout) screen.findViewById(R.id.area_root);
		assertEquals("деревья", text(root.getChildAt(1), R.id.word));

		LinearLayout dict = (LinearLayout) screen.findViewById(R.id.area_dict);
		dict.getChildAt(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ReplaceWordPopupDialog && dialog.isShowing());
		assertEquals("мыш", text(((LinearLayout) dialog.findViewById(R.id.placeholder_word)).getChildAt(0), R.id.word));
		LinearLayout variants = (LinearLayout) dialog.findViewById(R.id.placeholder_variants);
		assertEquals(2, variants.getChildCount());
		assertEquals("мышка", text(variants.getChildAt(1), R.id.word));
		// Picking the first variant must close the dialog, put that variant in place of the word
		// in the input and hide the dictionary area.
		variants.getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("на ветке деревья сидит мышь", text(screen, R.id.input_explanation_text));
		assertFalse(visible(screen, R.id.area_dict));

		// Each later send trips other rules: a two-letter text shows the short-length and
		// short-words areas, and punctuation alone shows the no-words area.
		send(screen, "ая");
		Activity again = follow(screen);
		assertTrue(visible(again, R.id.area_shortlen) && visible(again, R.id.area_shortwords));
		assertFalse(visible(again, R.id.area_root) || visible(again, R.id.area_dict));
		send(again, " .,!");
		Activity third = follow(again);
		assertTrue(visible(third, R.id.area_nowords));
		StringBuilder longText = new StringBuilder();
		// Each chunk is 17 characters, so the loop stops after 12 chunks at 204 characters, the
		// first length above 200.
		while (longText.length() <= 200)
			longText.append("растение с корой ");
		send(third, longText.toString());
		assertTrue(visible(follow(third), R.id.area_longlen));
	}

	@Test
	public void noWordsLeftClosesTheList() throws Exception {
		ExplanationsListActivity list = list("kolya");
		// A seeded player with no words left gets an alert instead of items, and its OK button
		// must close the list.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app().getString(R.string.no_more_words), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(list::isFinishing);
	}
}
