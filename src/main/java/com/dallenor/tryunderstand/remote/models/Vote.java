/*
 * Parses "  Vote: id;data" lines of a response into Vote objects, keeping everything after the
 * first ';' as the data.
 */
package com.dallenor.tryunderstand.remote.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Vote implements Serializable {
	private static final long serialVersionUID = 42890133726963197L;
	
	private int id;
	private String data;

	public Vote(int id, String data) {
		this.id = id;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public String getData() {
		return data;
	}

	public static Vote[] fromResponse(String data) {
		ArrayList<Vote> list = new ArrayList<Vote>();
		// A record needs two leading spaces and a non-empty data part, and other lines are
		// skipped. An id too large for int makes parseInt throw NumberFormatException.
		Pattern p = Pattern.compile("  Vote: (\\d+);(.+)",
				Pattern.CASE_INSENSITIVE);
		String strings[] = data.split("\n");
		for (String str : strings) {
			Matcher m = p.matcher(str);
			if (m != null && m.find()) {
				int id = Integer.parseInt(m.group(1));
				String expData = m.group(2);
				list.add(new Vote(id, expData));
			}
		}
		return list.toArray(new Vote[list.size()]);
	}
}
