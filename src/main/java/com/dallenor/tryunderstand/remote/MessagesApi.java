/*
 * Fetches the current user's messages through an authorized GET on messages.php. It hands the
 * parsed Message array, or the error id, to the caller's listener.
 */
package com.dallenor.tryunderstand.remote;

import com.dallenor.tryunderstand.remote.models.Message;

import java.util.HashMap;
import java.util.Map;

public class MessagesApi {

	public MessagesApi(Remoting remoting) {
		this.remoting = remoting;
	}

	public void getMessages(final OnGetMessagesListener listener) {
		Map<String, String> args = new HashMap<String, String>();
		remoting.httpAuthorizedRequest("messages.php", "getmessages",
				Remoting.METHOD_GET, args,
				new String[]{"username", "action"},
				new Remoting.RemotingCallback() {
					@Override
					public void onSuccess(String data) {
						// Parsing of the raw response text is left to Message.fromResponse.
						listener.onSuccess(Message.fromResponse(data));
					}
					
					@Override
					public void onError(int errorId) {
						listener.onError(errorId);
					}
				});
	}

	public static interface OnGetMessagesListener {
		public void onSuccess(Message[] messages);
		public void onError(int errorId);
	}

	private Remoting remoting;
}
