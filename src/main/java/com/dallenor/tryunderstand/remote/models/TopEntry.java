/*
 * Parses leaderboard "Entry:" lines into TopEntry objects holding a position, a player count, a
 * player name and a points string.
 */
package com.dallenor.tryunderstand.remote.models;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopEntry {
	private int pos;
	private int players;
	private String player;
	private String points;

	public TopEntry(int pos, int players, String player, String points) {
		this.pos = pos;
		this.players = players;
		this.player = player;
		this.points = points;
	}

	public int getPos() {
		return pos;
	}

	public int getPlayers() {
		return players;
	}

	public String getPlayer() {
		return player;
	}

	public String getPoints() {
		return points;
	}

	public static TopEntry[] fromResponse(Integer pos, String data) {
		ArrayList<TopEntry> ret = new ArrayList<TopEntry>();
		Pattern p = Pattern.compile("Entry: (\\d*);([\\d\\.]+);(\\d+);(.*)",
				Pattern.CASE_INSENSITIVE);
		String[] strs = data.split("\n");
		for (String str : strs) {
			Matcher m = p.matcher(str);
			if (m != null && m.find()) {
				// A non-null pos becomes the position of every entry. With pos null, an empty
				// first field makes parseInt throw NumberFormatException.
				int i = (pos != null) ? pos : Integer.parseInt(m.group(1));
				// Fields in the line are ordered position, points, players, name. Points stay as
				// text.
				ret.add(new TopEntry(i, Integer.parseInt(m.group(3)),
						m.group(4), m.group(2)));
			}
		}
		return ret.toArray(new TopEntry[ret.size()]);
	}	
}
