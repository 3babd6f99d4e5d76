/*
 * Obtains an OAuth2 token for the device's Google account through AccountManager on a background
 * thread, and reports to a listener on the activity's UI thread. The first fetch picks the first
 * Google account and keeps it. The token from the first successful fetch is invalidated once and
 * fetched again, and later fetches on the same instance skip that extra step. When the system
 * needs user interaction, the listener receives the intent to launch instead of a token.
 */
package com.dallenor.tryunderstand.remote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleAccountIntegrator {

	public static class NoGoogleAccountException extends Exception {
		private static final long serialVersionUID = 6430535519625950475L;
	}
	public static class GoogleAuthException extends Exception {
		private static final long serialVersionUID = -4989370690797829024L;
		public GoogleAuthException(String message) {
			super(message);
		}
	}

	public static interface FetchTokenListener {

		public void onFetchBegin();

		public void onFetchError(Exception ex);

		public void onActivityRequired(Intent data);

		public void onFetchComplete(Account account, String token);
	}

	public GoogleAccountIntegrator(Activity holder) {
		this.activity = holder;
	}

	public void fetchTokenInBackground(final FetchTokenListener listener) {
    	// onFetchBegin runs on the caller's thread before the worker thread starts.
    	listener.onFetchBegin();
    	new Thread(new Runnable() {
			@Override
			public void run() {
		        try {
		            AccountManager am =
		                    AccountManager.get(GoogleAccountIntegrator.this.activity);
		            if (GoogleAccountIntegrator.this.account == null) {
			            Account[] accts = am.getAccountsByType("com.google");
			            if (accts.length == 0)
			            	throw new NoGoogleAccountException();
			            GoogleAccountIntegrator.this.account = accts[0];
			            am.invalidateAuthToken("com.google", null);
		            }
					Bundle options = new Bundle();
		            AccountManagerFuture<Bundle> amf = am.getAuthToken(
		            		GoogleAccountIntegrator.this.account,
		                    AUTH_TOKEN_TYPE, options,
		                    GoogleAccountIntegrator.this.activity, null, null);
		            if (amf == null)
		            	throw new GoogleAuthException("AccountManagerFuture is null");
		            // getResult blocks until the account manager answers, which is why this work
		            // runs off the UI thread.
		            Bundle b = amf.getResult();
		            if (b == null)
		            	throw new GoogleAuthException("Result is null");
	            	// When an intent is present, the listener receives it and no token is reported
	            	// on this pass.
	            	final Intent launch = (Intent)b.get(AccountManager.KEY_INTENT);
	            	if (launch != null) {
	            		GoogleAccountIntegrator.this.activity.
	            		    runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	                			listener.onActivityRequired(launch);		            		
	            			}
	            		});
	            	} else {
		            	String t = b.getString(AccountManager.KEY_AUTHTOKEN);
		    			if (t == null)
		    				throw new GoogleAuthException("Authtoken is null");
		    			// Only the first token is invalidated, after which run() is called again
		    			// on the same thread. refreshed is set first, so this recursion happens
		    			// once: pass one gets T1 and invalidates it, then pass two gets T2 and
		    			// reports it.
		    			if (GoogleAccountIntegrator.this.refreshed == false) {
		    				GoogleAccountIntegrator.this.refreshed = true;
			                am.invalidateAuthToken(GoogleAccountIntegrator.this.account.type, t);
				            run();
		    			}
		    			else {
		    				GoogleAccountIntegrator.this.token = t;
		    				GoogleAccountIntegrator.this.activity.
		            		    runOnUiThread(new Runnable() {
		    					@Override
		    					public void run() {
		    						listener.onFetchComplete(
		                					GoogleAccountIntegrator.this.account,
		                					GoogleAccountIntegrator.this.token);
		    					}
		    				});
		    			}
	            	}
		        } catch (final Exception te) {
		        	// Any failure, including having no Google account, reaches the listener as
		        	// onFetchError on the UI thread.
		        	GoogleAccountIntegrator.this.activity.
    		            runOnUiThread(new Runnable() {
						@Override
						public void run() {
				        	listener.onFetchError(te);
						}
		        	});
		        }
			}
    	}).start();
	}

	public boolean processActivityResult(int result, Intent data) {
		// Reports only whether the launched activity returned RESULT_OK; the data intent is not
		// used.
		return (result == Activity.RESULT_OK);
	}

	public Account getAccount() {
		return account;
	}
	public String getToken() {
		return token;
	}

	private Activity activity;
	private String token = null;
	private Account account = null;
	/**
	 * Never reset, so the invalidate-and-refetch pass happens only on the first successful fetch
	 * of this instance.
	 */
	private boolean refreshed = false;

	public static int REQUEST_CODE = 7775;
	public static String AUTH_TOKEN_TYPE =
    		"oauth2:https://www.googleapis.com/auth/userinfo.email";
}
