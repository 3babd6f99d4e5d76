/*
 * Sends form-encoded HTTP requests to a server whose base address comes from a string resource,
 * and hands the text reply to a RemotingCallback. The public request methods add action, protover
 * and, when credentials are stored, username to a copy of the caller's arguments. The authorized
 * variant also signs chosen arguments with HMAC-SHA1, keyed by the stored password, and adds the
 * uppercase hex digest as hmac. httpRequest runs each request on a new thread and collects the
 * whole body. parseAnswer then posts the outcome to the UI thread, where a reply starting with
 * Success yields its remaining lines and any other reply is mapped to an error string resource id.
 */
package com.dallenor.tryunderstand.remote;

import android.app.Activity;
import android.util.Log;

import com.dallenor.tryunderstand.R;
import com.dallenor.tryunderstand.prefs.PrefsStore;
import com.dallenor.tryunderstand.prefs.PrefsStore.Credentials;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Remoting {
	/**
	 * Size of the chunk read from the response stream on each pass; the body itself is accumulated
	 * without a size limit.
	 */
	private static final int WORKBUF_SIZE = 8192;
	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int READ_TIMEOUT = 30000;
	
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	
	/**
	 * Sent as protover on every request and in the ad selector URL; a server reply of "Error:
	 * invalid version" is mapped to error_update_required.
	 */
	public static final String PROTO_VERSION = "1"; 
	
	/**
	 * onError receives a string resource id rather than a message text.
	 */
	public interface RemotingCallback {
		void onSuccess(String result);
		void onError(int description);
	}
	
	/**
	 * Read once at construction, and script names are appended to it directly, so the resource
	 * value must end with the path separator.
	 */
	private String baseUrl;
	private Activity holder;
	
	public Remoting(Activity activity) { 
		holder = activity;
		baseUrl = activity.getString(R.string.url);
	}
	
	/**
	 * Builds the address from the resource string each time rather than from baseUrl; the username
	 * parameter is added only when credentials are stored.
	 */
	public String getAdSelectorUrl() {
		String ret = holder.getString(R.string.url) + "adselector.php?protover=" + PROTO_VERSION;
		Credentials creds = PrefsStore.getCredentials(holder);
		if (creds != null) {
			ret += "&username="+creds.getLogin(); 
		}
		
		return ret;
	}
	
	/**
	 * Used by UserApi to fill the user argument of nomination requests.
	 */
	public String getUsername() {
		Credentials creds = PrefsStore.getCredentials(holder);
		return creds.getLogin();
	}
	
	/**
	 * signOrder lists which argument names are signed and in what order; the server must build the
	 * same string. The missing-credentials and signing errors call the callback synchronously on
	 * the caller's thread, not on the UI thread.
	 */
	public void httpAuthorizedRequest(String script, String action, String method, Map<String, String> args, 
										String[] signOrder, final RemotingCallback callback) {
		Credentials creds = PrefsStore.getCredentials(holder);
		if (creds==null) {
			callback.onError(R.string.error_no_credentials);
			return;
		}
		
		// Copy the map so the caller's map is left unchanged, then add action, username and
		// protover before signing so signOrder can include them.
		Map<String, String> args2 = new HashMap<String, String>(args);
		args2.put("action", action);
		args2.put("username", creds.getLogin());
		args2.put("protover", PROTO_VERSION);
		
		byte[] hmac;
		try {
			// The digest covers only the names listed in signOrder, with their values read from
			// args2 after the three additions above.
			hmac = generateHmac(args2, signOrder, creds.getPassword());
			String hmacstr = bytesToHex(hmac);
			// hmac is added after signing, so it is never part of its own input.
			args2.put("hmac", hmacstr);
			
			httpRequest(script, method, args2, callback);
		} catch (Exception e) {
			Log.d("HMAC", e.toString());
			callback.onError(R.string.error_internal);
		}
	}
	
	/**
	 * Sends no hmac, and adds username only if one is stored, so it also works when no credentials
	 * exist.
	 */
	public void httpUnauthorizedRequest(String script, String action, String method, Map<String, String> args, 
			final RemotingCallback callback) {
		Map<String, String> args2 = new HashMap<String, String>(args);
		args2.put("action", action);
		args2.put("protover", PROTO_VERSION);
		
		Credentials creds = PrefsStore.getCredentials(holder);
		if (creds!=null) {
			args2.put("username", creds.getLogin());
		}
		
		httpRequest(script, method, args2, callback);
	}
	
	private void httpRequest(final String script, final String method, final Map<String, String> args, 
							final RemotingCallback callback) {
		// Each call starts its own thread; both results and network failures reach the callback
		// through holder.runOnUiThread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String parameters = fmtArgs(args);
					String url = baseUrl + script;
					// Only GET puts the parameters in the query string and only POST writes them
					// as a body, so any other method sends none.
					if (method.equals(METHOD_GET)) {
						url += "?";
						url += parameters;
					}
					URL uri = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) uri.openConnection();

					connection.setRequestMethod(method);
					connection.setUseCaches(false);
					
					connection.setReadTimeout(READ_TIMEOUT);
					connection.setConnectTimeout(READ_TIMEOUT);
					
					ByteArrayOutputStream container = new ByteArrayOutputStream();
					try {
						if (method.equals(METHOD_POST)) {
							connection.setRequestProperty("Content-Type", 
										"application/x-www-form-urlencoded; charset=UTF-8");
							// Counts the characters of the encoded string; URL encoding leaves
							// only ASCII, so this equals the number of bytes writeBytes sends.
							connection.setRequestProperty("Content-Length", String.format("%d", parameters.length()));
						
						
							connection.setDoInput(true);
							connection.setDoOutput(true);
					
							DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
							wr.writeBytes(parameters);
							wr.flush();
							wr.close();
						}
						
						
						// With HttpURLConnection, a status of 400 or more makes getInputStream
						// throw, so such replies reach the catch below as error_offline.
						InputStream in = new BufferedInputStream(connection.getInputStream());
						try {
							byte buf[] = new byte[WORKBUF_SIZE];
							int size;
							// read returns -1 at end of stream, which ends the loop.
							while((size = in.read(buf)) > 0) {
								container.write(buf, 0, size);
							}
						} finally {
							in.close();
						}
					} finally {
						// Runs on failure as well, so the connection is released even when reading
						// throws.
						connection.disconnect();
					}
							
					// The reply is parsed only after the connection is closed, with the whole body
					// in memory.
					parseAnswer(container.toByteArray(), callback);
					
				} catch (Exception e) {
					Log.d("RemoteInteraction", e.toString());
					holder.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							callback.onError(R.string.error_offline);
						}
					});
				}
				
				
			}
		}).start();
	}
	
	/**
	 * Decodes the body as UTF-8 on the UI thread. For example, "Success\n3;7" gives
	 * onSuccess("3;7") and a bare "Success" gives an empty string. "Error: user exists" gives
	 * error_user_exists, and text matching no known prefix gives error_internal.
	 */
	private void parseAnswer(final byte[] bytes, final RemotingCallback callback) {
		holder.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String result;
				try {
					result = fmtResult(bytes);
				} catch (UnsupportedEncodingException e) {
					callback.onError(R.string.error_os_not_supported);
					return;
				}
				
				Log.v("Remoting", result);
				
				if (result.startsWith("Success")) {
					int idx = result.indexOf("\n");
					if (idx>=0) {
						callback.onSuccess(result.substring(idx+1));
					} else {
						callback.onSuccess("");
					}
				} else {
					int err = locateError(result);
					// 0 is the value locateError returns when no prefix matched.
					if (err!=0) {
						callback.onError(err);
					} else {
						callback.onError(R.string.error_internal);
					}
				}
			}
		});
		
	}
	
	/**
	 * Only values are URL-encoded; names are written as they are. The order follows HashMap
	 * iteration, which is unspecified, but the hmac does not depend on it because it is built from
	 * signOrder. The final ampersand is cut off.
	 */
	private String fmtArgs(Map<String, String> args) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (String name:args.keySet()) {
			builder.append(name);
			builder.append("=");
			builder.append(URLEncoder.encode(args.get(name), "UTF-8"));
			builder.append("&");
		}
		
		return builder.substring(0, builder.length()-1);
	}
	
	private String fmtResult(byte[] bytes) throws UnsupportedEncodingException {
		return new String(bytes, "UTF-8");
	}
	
	/**
	 * Joins name=value pairs in signOrder order with "&", using the raw values rather than
	 * URL-encoded ones, and drops the last "&". For example, signOrder {username, mod, action}
	 * with values u1, goals and ulist signs "username=u1&mod=goals&action=ulist". The UTF-8 bytes
	 * of the password are the key.
	 */
	private byte[] generateHmac(Map<String, String> args, String[] signOrder, String password) 
			throws InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException {
		Mac mac = Mac.getInstance("HmacSHA1");
		
		SecretKeySpec secret = new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA1");
		mac.init(secret);
		
		StringBuilder signString = new StringBuilder();
		for (int i=0; i<signOrder.length; ++i) {
			final String name = signOrder[i];
			signString.append(name+"="+args.get(name)+"&");
		}
		
		return mac.doFinal( signString.substring(0, signString.length()-1).getBytes("UTF-8") );
	}

	/**
	 * Each byte becomes two uppercase hex digits, so a 20-byte SHA-1 digest gives 40 characters.
	 */
	private static String bytesToHex(byte [] bytes) {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<bytes.length; ++i) {
			buf.append( byteToHex( bytes[i] ).toUpperCase() );
		}
		
		return buf.toString();
	}
	
	private static String byteToHex(byte b) {
		StringBuffer buf = new StringBuffer();
		// The mask removes the sign-extended bits. Byte 0xAB becomes the int 0xFFFFFFAB, shifting
		// by 4 gives 0x0FFFFFFA, and masking gives 0xA.
		buf.append( toHexChar( (b >>> 4)&0x0f ) );
		buf.append( toHexChar( b&0x0f ) );
		
		return buf.toString();
	}
	
	/**
	 * Maps 0-9 to digits and 10-15 to lowercase a-f; bytesToHex uppercases the result.
	 */
	private static char toHexChar(int i) {
		if ((i>=0)&&(i<=9))
			return (char) ('0'+i);
		else
			return (char) ((i-10)+'a');
	}
	
	/**
	 * Returns the string id of the first matching prefix, or 0 when none matches. Only the prefix
	 * is compared, so any text after the known message is ignored.
	 */
	private int locateError(String result) {
		if (result.startsWith("Error: invalid version"))
		{
			return R.string.error_update_required;
		}
		else if (result.startsWith("Error: server update"))
		{
			return R.string.error_server_service;
		}
		else if (result.startsWith("Error: invalid hmac"))
		{
			return R.string.error_invalid_hmac;
		}
		else if (result.startsWith("Error: user exists"))
		{
			return R.string.error_user_exists;
		}
		else if (result.startsWith("Error: invalid google token"))
		{
			return R.string.error_invalid_google_token;
		}
		else if (result.startsWith("Error: user not exists"))
		{
			return R.string.error_user_not_exists;
		}
		else if (result.startsWith("Error: invalid goal"))
		{
			return R.string.error_invalid_goal;
		}
		else if (result.startsWith("Error: invalid answer"))
		{
			return R.string.error_answer_invalid;
		}
		else if (result.startsWith("Error: invalid explanation"))
		{
			return R.string.error_invalid_explanation;
		}
		else if (result.startsWith("Error: vote explanation exists"))
		{
			return R.string.error_vote_explanation_exist;
		}
		else if (result.startsWith("Error: invalid nomination"))
		{
			return R.string.error_invalid_nomination;
		}
		else if (result.startsWith("Error: invalid user"))
		{
			return R.string.error_invalid_user;
		}
		else if (result.startsWith("Error: ratings update"))
		{
			return R.string.error_ratings_update;
		}
		else {
			return 0;
		}
	}
}
