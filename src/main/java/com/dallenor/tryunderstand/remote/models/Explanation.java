/*
 * Turns a newline-separated server response into Explanation objects, one for each line that
 * contains an "Explanation: id;word;flag;" record. Lines that do not match are ignored.
 */
package com.dallenor.tryunderstand.remote.models;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Explanation {
	private boolean created;
	private int id;
	private String word;

	public Explanation(int id, String word, boolean created) {
		this.id = id;
		this.word = word;
		this.created = created;
	}

	public int getId() {
		return id;
	}

	public String getWord() {
		return word;
	}

	public boolean getCreated() {
		return created;
	}

	public void setCreated() {
		this.created = true;
	}
	
	public static Explanation[] fromResponse(String data)
	{
		ArrayList<Explanation> list = new ArrayList<Explanation>();
		Pattern p = 
				Pattern.compile("Explanation: (\\d+);([^;]+);(\\d*);",Pattern.CASE_INSENSITIVE);		
		String strings[] = data.split("\n");
		for(String str:strings)
		{
			Matcher m = p.matcher(str);
			if (m!=null && m.find())
			{
				// Integer.parseInt throws NumberFormatException when the id digits exceed int
				// range.
				int id=Integer.parseInt(m.group(1));
				String word=m.group(2);
				// The flag is true only when the third field is exactly "1". An empty field, as in
				// "Explanation: 7;cat;;", gives false.
				boolean created=("1".equals(m.group(3)));				
				list.add(new Explanation(id, 
							word, 
							created));				
			}
		}
		return list.toArray(new Explanation[list.size()]);
	}	
}
