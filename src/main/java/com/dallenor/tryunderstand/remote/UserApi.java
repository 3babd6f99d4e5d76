/*
 * Wraps the user.php script in one method per server action. Each method builds its arguments
 * around a mod value and sends them through Remoting as an authorized, HMAC-signed request. The
 * text reply is converted with the matching model's fromResponse and passed to a typed listener.
 * Every signOrder begins with username, mod and action, followed by all of the arguments the
 * method adds itself; protover is never signed. Error ids from Remoting are forwarded unchanged.
 */
package com.dallenor.tryunderstand.remote;

import com.dallenor.tryunderstand.remote.Remoting.RemotingCallback;
import com.dallenor.tryunderstand.remote.models.Explanation;
import com.dallenor.tryunderstand.remote.models.ExplanationCreation;
import com.dallenor.tryunderstand.remote.models.Goal;
import com.dallenor.tryunderstand.remote.models.Nomination;
import com.dallenor.tryunderstand.remote.models.TopEntry;
import com.dallenor.tryunderstand.remote.models.UserStat;
import com.dallenor.tryunderstand.remote.models.Vote;

import java.util.HashMap;
import java.util.Map;

public class UserApi {

	/**
	 * Values of the mod argument; the same script serves several modules, and mod selects which
	 * one handles the request.
	 */
	private static final String MOD_EXPLANATIONS = "explanations";
	private static final String MOD_GOALS = "goals";
	private static final String USER_PHP = "user.php";
	private static final String MOD_STATS = "stats";
	private static final String MOD_TOPS = "tops";

	/**
	 * Shared transport that supplies the signing credentials, the protocol version and the
	 * UI-thread delivery for every call below.
	 */
	private Remoting remoting;
	
	public UserApi(Remoting remoting) {
		this.remoting = remoting;
	}
	
	public static interface OnGoalListListener {
		void onSuccess(Goal[] goals);
		void onError(int description);
	}
	
	/**
	 * Uses action ulist with mod goals; getExplanations uses the same action with mod
	 * explanations, so mod alone decides what gets listed.
	 */
	public void getGoals(final OnGoalListListener listener) {
		remoting.httpAuthorizedRequest(USER_PHP, "ulist", Remoting.METHOD_GET, createArgs(MOD_GOALS), 
									new String[] { "username", "mod", "action" }, new RemotingCallback() {
			
			@Override
			public void onSuccess(String result) {
				listener.onSuccess( Goal.fromResponse(result) );
			}
			
			@Override
			public void onError(int description) {
				listener.onError(description);
			}
		});
	}
	
	public static interface OnGoalCheckListener {
		void onSuccess(Vote[] votes);
		void onError(int description);
	}
	
	/**
	 * goal_id is formatted as decimal text. Both it and the answer are signed, and the reply is
	 * parsed into votes.
	 */
	public void checkGoal(int goal_id, String answer, final OnGoalCheckListener listener) {
		Map<String, String> args = createArgs(MOD_GOALS);
		args.put("goal_id", String.format("%d", goal_id));
		args.put("answer", answer);
		remoting.httpAuthorizedRequest(USER_PHP, "check", Remoting.METHOD_GET, args, 
				new String[] {"username", "mod", "action", "goal_id", "answer"}, new RemotingCallback() {
			
			@Override
			public void onError(int description) {
				listener.onError(description);
			}
			
			@Override
			public void onSuccess(String result) {
				listener.onSuccess( Vote.fromResponse(result) );
			}
		});
	}
	
	public static interface OnExplanationVoteListener {
		void onSuccess(int explanationId);
		void onError(int description);
	}
	
	/**
	 * Sent by POST. The reply body is ignored, and the listener gets back the explanation_id it
	 * passed, which is captured as final for the callback.
	 */
	public void voteExplanation(final int explanation_id, int rate, final  OnExplanationVoteListener listener) {
		Map<String, String> args = createArgs(MOD_GOALS);
		args.put("explanation_id", String.format("%d", explanation_id));
		args.put("rate", String.format("%d", rate));
		
		remoting.httpAuthorizedRequest(USER_PHP, "vote", Remoting.METHOD_POST, args, 
				new String[] {"username", "mod", "action", "explanation_id", "rate"}, new RemotingCallback() {
			
			@Override
			public void onSuccess(String result) {
				listener.onSuccess(explanation_id);
			}
			
			@Override
			public void onError(int description) {
				listener.onError(description);
			}
		});
	}
	
	public static interface OnExplanationsListListner {
		void onSuccess(Explanation[] explanations);
		void onError(int description);
	}
	
	public void getExplanations(final OnExplanationsListListner listener) {
		remoting.httpAuthorizedRequest(USER_PHP, "ulist", Remoting.METHOD_GET, createArgs(MOD_EXPLANATIONS), 
				new String[] { "username", "mod", "action" }, new RemotingCallback() {

			@Override
			public void onSuccess(String result) {
				listener.onSuccess(Explanation.fromResponse(result));
			}

			@Override
			public void onError(int description) {
				listener.onError(description);
			}
		});
	}
	
	public static interface OnExplanationCreateListener {
		void onSuccess(ExplanationCreation creation);
		void onError(int description);
	}
	
	/**
	 * The text is sent as data in the POST body; it is signed in raw form but transmitted
	 * URL-encoded.
	 */
	public void createExplanation(int explanation_id, String text, final OnExplanationCreateListener listener) {
		Map<String, String> args = createArgs( MOD_EXPLANATIONS );
		args.put("explanation_id", String.format("%d", explanation_id));
		args.put("data", text);
		
		remoting.httpAuthorizedRequest(USER_PHP, "create", Remoting.METHOD_POST, args, 
				new String[] { "username", "mod", "action", "explanation_id", "data" }, new RemotingCallback() {
			
			@Override
			public void onSuccess(String result) {
				listener.onSuccess(ExplanationCreation.fromResponse( result ));
			}
			
			@Override
			public void onError(int description) {
				listener.onError(description);
			}
		});
	}
	
	public static interface OnUserStatListener {
		void onSuccess(UserStat stat);
		void onError(int description);
	}
	
	/**
	 * user names the account whose statistics are requested, separate from username, which
	 * identifies the signer. The same name is passed to UserStat.fromResponse along with the
	 * reply.
	 */
	public void getUserStat(final String username, final OnUserStatListener listener) {
		Map<String, String> args = createArgs( MOD_STATS );
		args.put("user", username);
		
		remoting.httpAuthorizedRequest(USER_PHP, "user_stat", Remoting.METHOD_GET, args, 
				new String[] { "username", "mod", "action", "user" }, new RemotingCallback() {
			
			@Override
			public void onSuccess(String result) {
				listener.onSuccess( UserStat.fromResponse(username, result) );
			}
			
			@Override
			public void onError(int description) {
				listener.onError(description);
			}
		});
	}
	
	public static interface OnNominationsList {
		void onSuccess(Nomination[] nominations);
		void onError(int description);
	}
	
	/**
	 * Sends only the base arguments, so the signature covers just username, mod and action.
	 */
	public void getNominations(final OnNominationsList listener) {
		Map<String, String> args = createArgs( MOD_TOPS );
		remoting.httpAuthorizedRequest(USER_PHP, "nom_list", Remoting.METHOD_GET, args, 
				new String[] { "username", "mod", "action" }, new RemotingCallback() {
			
			@Override
			public void onSuccess(String result) {
				listener.onSuccess( Nomination.fromResponse(result) );
			}
			
			@Override
			public void onError(int description) {
				listener.onError(description);
			}
		});
	}
	
	public static interface OnNominationEntriesListener {
		void onSuccess(TopEntry[] entries);
		void onError(int description);
	}
	
	/**
	 * user is filled with the stored login. The signature puts user before nom_id even though the
	 * map received nom_id first, because the order comes from signOrder and not from the map.
	 */
	public void listNomination(String nomId, final OnNominationEntriesListener listener) {
		Map<String, String> args = createArgs( MOD_TOPS );
		args.put("nom_id", nomId);
		args.put("user", remoting.getUsername());
		remoting.httpAuthorizedRequest(USER_PHP, "nom_top", Remoting.METHOD_GET, args, 
				new String[] {"username", "mod", "action", "user", "nom_id"}, new RemotingCallback() {
			
			@Override
			public void onSuccess(String result) {
				// Passes null where listNominationByPoints supplies the caller's pos.
				listener.onSuccess( TopEntry.fromResponse(null, result) );
			}
			
			@Override
			public void onError(int description) {
				listener.onError(description);
			}
		});
	}
	
	/**
	 * points is sent as the given text. pos is never sent; it is only handed to
	 * TopEntry.fromResponse together with the reply.
	 */
	public void listNominationByPoints(final int pos, String nomId, String points, final OnNominationEntriesListener listener) {
		Map<String, String> args = createArgs( MOD_TOPS );
		args.put("nom_id", nomId);
		args.put("user", remoting.getUsername());
		args.put("points", points);
		
		remoting.httpAuthorizedRequest(USER_PHP, "nom_top_points", Remoting.METHOD_GET, args, 
				new String[] {"username", "mod", "action", "user", "nom_id", "points"}, new RemotingCallback() {
			
			@Override
			public void onSuccess(String result) {
				listener.onSuccess( TopEntry.fromResponse(pos, result) );
			}
			
			@Override
			public void onError(int description) {
				listener.onError(description);
			}
		});
	}
	
	/**
	 * Returns a new mutable map on each call so that callers can add entries; Remoting copies it
	 * again before adding its own keys.
	 */
	private Map<String, String> createArgs(String mod) {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("mod", mod);
		return ret;
	}
}
