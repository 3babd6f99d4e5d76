/*
 * Collects a user's numeric statistics from a response into a map keyed by fixed column names.
 * fromResponse tries every matcher in a table against each line. When a matcher's pattern is
 * found, it parses the captured number as an Integer or Float and hands it to a visitor, which
 * stores it in the new object's map. Callers then read values back by column name with getInt or
 * getFloat.
 */
package com.dallenor.tryunderstand.remote.models;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserStat {
	
	/**
	 * Pairs a case-insensitive pattern, whose first group captures the number, with the map key it
	 * fills. Subclasses only decide how that group is parsed.
	 */
	private static abstract class UserStatMatcher {

		public static interface Visitor {
			void visitInteger(String name, Integer val);

			void visitFloat(String name, Float val);
		}

		protected Pattern pattern;
		protected String column;

		public UserStatMatcher(String regExp, String column) {
			pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
			this.column = column;
		}

		public void visit(Visitor visitor, String str) {
			Matcher m = pattern.matcher(str);
			if (m != null && m.find()) {
				onVisit(visitor, m);
			}
		}

		public abstract void onVisit(Visitor visitor, Matcher m);
	}

	private static class UserStatMatcherFloat extends UserStatMatcher {

		public UserStatMatcherFloat(String regExp, String column) {
			super(regExp, column);
		}

		@Override
		public void onVisit(Visitor visitor, Matcher m) {
			visitor.visitFloat(column, Float.parseFloat(m.group(1)));
		}
	}

	private static class UserStatMatcherInt extends UserStatMatcher {

		public UserStatMatcherInt(String regExp, String column) {
			super(regExp, column);
		}

		@Override
		public void onVisit(Visitor visitor, Matcher m) {
			visitor.visitInteger(column, Integer.parseInt(m.group(1)));
		}
	}

	private Map<String, Object> map = new HashMap<String, Object>();
	private String username;

	public UserStat(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Returns null for a column never seen. Asking getInt for a Float column, or getFloat for an
	 * Integer one, throws ClassCastException.
	 */
	public Integer getInt(String name) {
		return (Integer) map.get(name);
	}

	public Float getFloat(String name) {
		return (Float) map.get(name);
	}
	
	public static UserStat fromResponse(String username, String data) {
		final UserStat ret = new UserStat(username);
		String[] strings = data.split("\n");
		// Patterns are found anywhere in a line. "ExplainsGuessed: " does not match
		// "ExplainsGuessedCount: " because the colon must come directly after the name.
		UserStatMatcher[] matchers = {
				new UserStatMatcherInt("GuessTotal: (\\d+)", "guess_total"),
				new UserStatMatcherInt("GuessLast10: (\\d+)", "guess_10"),
				new UserStatMatcherInt("GuessLast25: (\\d+)", "guess_25"),
				new UserStatMatcherInt("GuessLast50: (\\d+)", "guess_50"),
				new UserStatMatcherInt("ExplainsTotal: (\\d+)",
						"explains_total"),
				new UserStatMatcherInt("ExplainsAllowed: (\\d+)",
						"explains_allowed"),
				new UserStatMatcherInt("ExplainsGuessed: (\\d+)",
						"explains_guessed"),
				new UserStatMatcherInt("ExplainsGuessedCount: (\\d+)",
						"explains_guessed_count"),
				new UserStatMatcherFloat("ExplainsAvgRating: ([\\d\\.]+)",
						"explains_avg_raiting"),
				new UserStatMatcherInt("VotesTotal: (\\d+)", "votes_total"),
				new UserStatMatcherInt("DaysTotal: (\\d+)", "days_total"),
				new UserStatMatcherInt("DaysContinues: (\\d+)",
						"days_continues") };
		final UserStatMatcher.Visitor visitor = new UserStatMatcher.Visitor() {
			@Override
			public void visitInteger(String name, Integer val) {
				ret.map.put(name, val);
			}

			@Override
			public void visitFloat(String name, Float val) {
				ret.map.put(name, val);
			}
		};
		// If a statistic appears on several lines, the last one wins because map.put replaces the
		// earlier value.
		for (String str : strings) {
			for (UserStatMatcher m : matchers) {
				m.visit(visitor, str);
			}
		}
		return ret;
	}	
}
