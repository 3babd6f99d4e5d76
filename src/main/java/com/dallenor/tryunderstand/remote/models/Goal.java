/*
 * Holds one goal record parsed from a server response and checks a guessed answer against the
 * record's stored hash value. fromResponse builds the goals. checkAnswerHash lower-cases the
 * guess, sums a weight for each recognised character and compares the sum's remainder with
 * hashVal.
 */
package com.dallenor.tryunderstand.remote.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Goal implements Serializable {
	private static final long serialVersionUID = 1873594492430232271L;
	// Characters counted by checkAnswerHash and the weight of each one
	private static final char crcArgs[] = { ' ', '-', 'а', 'б', 'в', 'г', 'д',
			'е', 'ё', 'ж', 'з', 'и', 'й', 'к', 'л', 'м', 'н', 'о', 'п', 'р',
			'с', 'т', 'у', 'ф', 'х', 'ц', 'ч', 'ш', 'щ', 'ъ', 'ы', 'ь', 'э',
			'ю', 'я' };
	/**
	 * Parallel to crcArgs: crcValues[i] is the weight of crcArgs[i], so both arrays must keep the
	 * same length and order.
	 */
	private static final int crcValues[] = { 32, 45, 53424, 53425, 53426,
			53427, 53428, 53429, 53429, 53430, 53431, 53432, 53433, 53434,
			53435, 53436, 53437, 53438, 53439, 53632, 53633, 53634, 53635,
			53636, 53637, 53638, 53639, 53640, 53641, 53642, 53643, 53644,
			53645, 53646, 53647 };

	private int id;
	private boolean awarded;
	private int awards;
	private String data;
	private float votes;
	private int hashVal;

	public Goal(int id, boolean awarded, int awards, String data, float votes,
			int hashVal) {
		this.id = id;
		this.awarded = awarded;
		this.awards = awards;
		this.data = data;
		this.votes = votes;
		this.hashVal = hashVal;
	}

	public int getId() {
		return id;
	}

	public boolean getAwarded() {
		return awarded;
	}

	public int getAwards() {
		return awards;
	}

	public String getData() {
		return data;
	}

	public float getVotes() {
		return votes;
	}

	public int getHashVal() {
		return hashVal;
	}

	public void setAwarded(boolean awarded) {
		this.awarded = awarded;
	}

	public boolean checkAnswerHash(String ans) {
		ans = ans.toLowerCase();
		char[] symbols = ans.toCharArray();
		int val = 0;
		// Characters not in crcArgs, such as digits or punctuation other than space and hyphen,
		// add nothing. A match stops the inner search.
		for (char c : symbols) {
			for (int i = 0; i < crcArgs.length; i++) {
				if (crcArgs[i] == c) {
					val += crcValues[i];
					break;
				}
			}
		}
		// The modulus is the last weight plus one. For example, "- -" sums to 45+32+45=122, which
		// matches only a hashVal of 122.
		if ((val % (crcValues[crcValues.length - 1] + 1)) == this.getHashVal()) {
			return true;
		} else {
			return false;
		}
	}

	public static Goal[] fromResponse(String data) {
		ArrayList<Goal> list = new ArrayList<Goal>();
		Pattern p = Pattern.compile(
				"  Goal: (\\d+);(\\d+);(\\d+);([\\d\\.]+);(\\d+);(.+)",
				Pattern.CASE_INSENSITIVE);
		String strings[] = data.split("\n");
		for (String str : strings) {
			Matcher m = p.matcher(str);
			if (m != null && m.find()) {
				// In the line, group 4 (votes) comes before group 5 (hashVal), although the
				// constructor takes them in the other order. The data field is everything after
				// the fifth ';'.
				int id = Integer.parseInt(m.group(1));
				boolean awarded = m.group(2).equals("1");
				int awards = Integer.parseInt(m.group(3));
				float votes = Float.parseFloat(m.group(4));
				int hashVal = Integer.parseInt(m.group(5));
				String expData = m.group(6);
				list.add(new Goal(id, awarded, awards, expData, votes, hashVal));
			}
		}
		return list.toArray(new Goal[list.size()]);
	}	
}
