/*
 * Base for ad sources: canCreated says whether this device can host the provider, createAt adds
 * its view, and tryMatch returns a matcher after its first find, or null.
 */
package com.dallenor.ad;

import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AdProvider {

	public abstract boolean canCreated();
	public abstract boolean createAt(LinearLayout adPlaceholder, AdActivityHelper holder);
	
	public static Matcher tryMatch(String input, Pattern pattern) {
		Matcher m = pattern.matcher(input);
		if (m == null || !m.find())
			return null;
		return m;
	}
	
}
