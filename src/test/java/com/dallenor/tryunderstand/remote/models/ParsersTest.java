/*
 * Feeds hand-written protocol lines to the static fromResponse parsers of remote/models, and
 * checks which lines are accepted and how their fields are read. Labels must match exactly, and
 * some parsers also need a two-space indent or a trailing field. Lines that miss these, or carry a
 * non-numeric id, are dropped. The goal test also checks the answer hash, in which each letter
 * weighs its two UTF-8 bytes read as one number. A space or hyphen weighs its char code, and the
 * sum is taken modulo 53648.
 */
package com.dallenor.tryunderstand.remote.models;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The parsers of remote/models on the protocol's lines, and Goal.checkAnswerHash. */
public class ParsersTest {

	@Test
	public void goalsKeepSemicolonsInTheirTextAndCheckTheAnswerHash() {
		Goal[] goals = Goal.fromResponse("  Goal: 7;1;3;2.5;52778;зверь; мурлычет\nGoal: 8;0;0;0;1;no indent\n  Goal: 9;0;0;0.0;77;x");
		// The unindented "Goal: 8" line is dropped, so goals[1] is goal 9.
		assertEquals(2, goals.length);
		Goal g = goals[0];
		assertEquals(7, g.getId());
		assertTrue(g.getAwarded());
		assertEquals(3, g.getAwards());
		assertEquals(2.5f, g.getVotes(), 0);
		// The text is everything after the fifth separator, so semicolons inside it survive.
		assertEquals("зверь; мурлычет", g.getData());
		assertFalse(goals[1].getAwarded());
		// к + о + ш + к + а weigh 53434 + 53438 + 53640 + 53434 + 53424, modulo 53648
		assertTrue(g.checkAnswerHash("Кошка"));
		// The five weights sum to 267370 = 4 × 53648 + 52778, goal 7's hash. The capital in
		// "Кошка" therefore counts as its lowercase letter, and here "!" adds nothing.
		assertTrue(g.checkAnswerHash("кошка!"));
		assertFalse(g.checkAnswerHash("кошки"));
		// Goal 9's hash 77 is 32 for the space plus 45 for the hyphen.
		assertTrue(goals[1].checkAnswerHash(" -"));
		// е weighs 53429 (bytes D0 B5) and ж weighs 53430, so the expected hash shows ё counting
		// as е.
		assertTrue(new Goal(1, false, 0, "", 0, (53429 + 53430) % 53648).checkAnswerHash("ёж"));
	}

	@Test
	public void votesExplanationsNominationsAndMessages() {
		Vote[] votes = Vote.fromResponse("  Vote: 4;текст; с точкой с запятой\n  Vote: x;bad");
		// The line with the non-numeric id "x" is dropped.
		assertEquals(1, votes.length);
		assertEquals(4, votes[0].getId());
		assertEquals("текст; с точкой с запятой", votes[0].getData());

		Explanation[] ex = Explanation.fromResponse("Explanation: 2;дерево;1;\nExplanation: 3;река;;\nExplanation: 4;книга;");
		// Explanation 4 lacks the field after the word and is dropped; an empty created field
		// reads as false and "1" reads as true.
		assertEquals(2, ex.length);
		assertTrue(ex[0].getCreated());
		assertFalse(ex[1].getCreated());
		assertEquals("река", ex[1].getWord());

		Nomination[] noms = Nomination.fromResponse("  Nomination: guesses;Лучшие отгадчики;\n  Nomination: x;no end");
		// Without its closing semicolon, the "x" nomination line is dropped.
		assertEquals(1, noms.length);
		assertEquals("guesses", noms[0].getId());
		assertEquals("Лучшие отгадчики", noms[0].getName());

		Message[] msgs = Message.fromResponse("Message: 3;Заголовок;<b>текст</b>\nmessage: 4;a;b");
		// The label is case-sensitive, so "message:" is not read; the text keeps its markup as
		// sent.
		assertEquals(1, msgs.length);
		assertEquals(3, msgs[0].getId());
		assertEquals("Заголовок", msgs[0].getTitle());
		assertEquals("<b>текст</b>", msgs[0].getText());
	}

	@Test
	public void topEntriesTakeTheGivenPositionForPointsLevels() {
		// With null, the position comes from each line; the second line is a group of 2 players
		// with no name.
		TopEntry[] top = TopEntry.fromResponse(null, "Entry: 1;6;1;olya\nEntry: 3;0;2;");
		assertEquals(2, top.length);
		assertEquals(1, top[0].getPos());
		assertEquals("6", top[0].getPoints());
		assertEquals("olya", top[0].getPlayer());
		assertEquals(2, top[1].getPlayers());
		// For a points level the position field is empty, and the given 3 is used instead.
		TopEntry[] level = TopEntry.fromResponse(3, "Entry: ;0;1;petya");
		assertEquals(3, level[0].getPos());
		assertEquals("petya", level[0].getPlayer());
	}

	@Test
	public void userStatReadsEachLabelIntoItsColumn() {
		UserStat stat = UserStat.fromResponse("kolya", "GuessTotal: 1\nGuessLast10: 2\nGuessLast25: 3\nGuessLast50: 4\n"
				+ "ExplainsTotal: 5\nExplainsAllowed: 6\nExplainsGuessed: 7\nExplainsGuessedCount: 8\n"
				+ "ExplainsAvgRating: 4.25\nVotesTotal: 9\nDaysTotal: 10\nDaysContinues: 11");
		String[] ints = {"guess_total", "guess_10", "guess_25", "guess_50", "explains_total", "explains_allowed",
				"explains_guessed", "explains_guessed_count", "votes_total", "days_total", "days_continues"};
		for (int i = 0; i < ints.length; i++)
			assertEquals(ints[i], Integer.valueOf(i + 1), stat.getInt(ints[i]));
		assertEquals(4.25f, stat.getFloat("explains_avg_raiting"), 0);
		assertEquals("kolya", stat.getUsername());
	}

	@Test
	public void explanationCreationReadsStatusAndEachCheckError() {
		// Only the indented Status line is read; without the indent the status stays unknown.
		assertEquals(ExplanationCreation.STATUS_ACCEPTED, ExplanationCreation.fromResponse("  Status: accepted").getStatus());
		assertEquals(ExplanationCreation.STATUS_UNKNOWN, ExplanationCreation.fromResponse("Status: accepted").getStatus());
		ExplanationCreation c = ExplanationCreation.fromResponse("  Status: rejected\n  Failed: long explanation\n"
				+ "  Failed: no words\n  Failed: short explanation\n  Failed: short words\n  Roots: деревья,деревом\n"
				+ "  Spell: мыш; Suggestions: мышь,мышка");
		assertEquals(ExplanationCreation.STATUS_REJECTED, c.getStatus());
		final List<String> seen = new ArrayList<String>();
		for (ExplanationCreation.CheckError e : c.getErrors()) {
			e.visit(new ExplanationCreation.CheckErrorVisitor() {
				public void onNoWords() {
					seen.add("no words");
				}

				public void onShortExplanation() {
					seen.add("short");
				}

				public void onLongExplanation() {
					seen.add("long");
				}

				public void onShortWords() {
					seen.add("short words");
				}

				public void onWordRootError(String word) {
					seen.add("root " + word);
				}

				public void onWordSpellError(String word, String[] suggestions) {
					seen.add("spell " + word + " " + String.join("/", suggestions));
				}
			});
		}
		// Errors come in line order. One Roots line yields one root error per comma-separated
		// word, and a Spell line gives its word with the suggestions split at commas.
		assertEquals(List.of("long", "no words", "short", "short words", "root деревья", "root деревом",
				"spell мыш мышь/мышка"), seen);
	}
}
