/*
 * Parses "  Nomination: id;name;" lines of a response into id and name pairs, keeping the id as
 * text.
 */
package com.dallenor.tryunderstand.remote.models;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Nomination {
	private String id;
	private String name;

	public Nomination(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public static Nomination[] fromResponse(String data) {
		ArrayList<Nomination> ret = new ArrayList<Nomination>();
		// A record needs two leading spaces and a closing ';', and neither field may be empty or
		// contain ';'. Lines that do not match are skipped.
		Pattern p = Pattern.compile("  Nomination: ([^;]+);([^;]+);",
				Pattern.CASE_INSENSITIVE);
		String[] strs = data.split("\n");
		for (String str : strs) {
			Matcher m = p.matcher(str);
			if (m != null && m.find()) {
				ret.add(new Nomination(m.group(1), m.group(2)));
			}
		}
		return ret.toArray(new Nomination[ret.size()]);
	}	
}
