/*
 * Static accessors over the private "prefs" SharedPreferences group. The group holds the sound
 * toggles, the stored login and password, a registered-on-server flag and the id of the last
 * message shown. Each call opens the group again from the given context, and writes use commit, so
 * values are stored before the method returns.
 */
package com.dallenor.tryunderstand.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefsStore {
	/**
	 * Prefs group name
	 */
	public static final String PREFS_GROUP = "prefs";
	
	/**
	 * Renaming this key string leaves values saved under the old key unread.
	 */
	private static final String REGISTERED = "registered4";
	private static final String LOGIN = "login";
	private static final String PASSWORD = "password";
	private static final String LAST_SHOWN_MESSAGE = "lastShowMessageId";
	
	public static class Credentials {
		private String login, password;
		
		public Credentials(String login, String password) {
			this.login = login;
			this.password = password;
		}
		
		public String getLogin() { return login; }
		public String getPassword() { return password; }
	}
	
	public static boolean getSoundValid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		
		// Both sound flags are on when nothing has been saved.
		return prefs.getBoolean("sound_valid_answer", true);
	}
	
	public static boolean getSoundInvalid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		
		return prefs.getBoolean("sound_invalid_answer", true);
	}
	
	/**
	 * Get storage credentials.
	 * @param context an Application context
	 * @return a credentials if present, <code>null</code> otherwise.
	 */
	public static Credentials getCredentials(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		
		String login = prefs.getString(LOGIN, null);
		String password = prefs.getString(PASSWORD, null);
		
		// Credentials are returned only when both parts are non-null and non-empty; a saved login
		// with an empty password yields null.
		return (isSet(login) && isSet(password)) ?
				new Credentials(login, password) : null;
		
	}
	
	public static boolean getRegisteredOnServer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(REGISTERED, false);
	}
	
	private static boolean isSet(String str) {
		return (str != null) && !str.equals("");
	}
	
	public static void saveCredentials(Context context,
			Credentials credentials) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putString(LOGIN, credentials.getLogin());
		ed.putString(PASSWORD, credentials.getPassword());
		// Saving credentials also marks the account as registered, so getRegisteredOnServer
		// returns true after the first save.
		ed.putBoolean(REGISTERED, true);
		ed.commit();
	}

	public static void updateLastShownMessage(Context context,
			int id) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putInt(LAST_SHOWN_MESSAGE, id);
		ed.commit();
	}
	public static int getLastShownMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		// Returns 0 when no message id has been recorded yet.
		return prefs.getInt(LAST_SHOWN_MESSAGE, 0);
	}
}
