/*
 * Extracts Message records from a newline-separated response, one for each line holding "Message:
 * id;title;text".
 */
package com.dallenor.tryunderstand.remote.models;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message {
	private int id;
	private String title;
	private String text;

	public Message(int id, String title, String text) {
		this.id = id;
		this.title = title;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}	

	public static Message[] fromResponse(String data) {
		ArrayList<Message> ret = new ArrayList<Message>();
		String[] strs = data.split("\n");
		// Unlike the other parsers here, this pattern is case-sensitive. Title and text must be
		// non-empty, and text ends at its first ';', so the rest of the line is dropped.
		Pattern p = Pattern.compile("Message: (\\d+);([^;]+);([^;]+)");
		for (String str : strs) {
			Matcher m = p.matcher(str);
			if (m != null && m.find()) {
				ret.add(new Message(Integer.parseInt(m.group(1)), m.group(2), m
						.group(3)));
			}
		}
		return ret.toArray(new Message[ret.size()]);
	}
}
