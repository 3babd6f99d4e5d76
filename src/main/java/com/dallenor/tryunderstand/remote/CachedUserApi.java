/*
 * Wraps UserApi so that goal and explanation lists are served from memory for up to fifteen
 * minutes after the last successful fetch. It also brackets each network request with start and
 * completion notifications to an optional listener. The lists live in static fields shared by all
 * instances, while the fetch times are saved in the "reloadCache" preferences. After a process
 * restart the memory is empty, so the first call fetches again. A successful goal check or an
 * accepted explanation creation updates the cached objects in place, so later reads show the
 * change without a reload.
 */
package com.dallenor.tryunderstand.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dallenor.tryunderstand.remote.models.Explanation;
import com.dallenor.tryunderstand.remote.models.ExplanationCreation;
import com.dallenor.tryunderstand.remote.models.Goal;
import com.dallenor.tryunderstand.remote.models.Vote;

import java.util.Date;

public class CachedUserApi extends UserApi {

	public interface NetworkingListener {
		public void onRequestStarted();
		public void onRequestCompleted();
	}

	public CachedUserApi(Context holder, Remoting remoting) {
		super(remoting);
		this.holder = holder;
	}

	public void setNetworkingListener(NetworkingListener listener) {
		netListener = listener;
	}

	@Override
	public void getGoals(final OnGoalListListener listener) {
		final SharedPreferences prefs = holder.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		// A cache hit needs both a non-null list and a saved time less than RELOAD_INTERVAL ago.
		// For example, with a saved time of 1,000,000 ms, a call at 1,899,999 ms gives a
		// difference of 899,999, which is below 900,000, so it is a hit. On a hit the listener is
		// called synchronously, with no networking notifications.
		if ((cachedGoals != null) && ((new Date()).getTime() - prefs.getLong(LAST_TIME_GOALS, 0) < RELOAD_INTERVAL))
			listener.onSuccess(cachedGoals);
		else {
			// Each request path calls onRequestStarted once and onRequestCompleted once, and the
			// completion comes before the caller's own callback.
			if (netListener != null)
				netListener.onRequestStarted();
			super.getGoals(new OnGoalListListener() {
				@Override
				public void onError(int err) {
					if (CachedUserApi.this.netListener != null)
						CachedUserApi.this.netListener.onRequestCompleted();
					listener.onError(err);
				}

				@Override
				public void onSuccess(Goal[] goals) {
					Editor ed = prefs.edit();
					// The time is saved only on success, so after an error the old time and list
					// stay in place and the next call fetches again.
					ed.putLong(LAST_TIME_GOALS, new Date().getTime());
					ed.commit();
					if (CachedUserApi.this.netListener != null)
						CachedUserApi.this.netListener.onRequestCompleted();
					cachedGoals = goals;
					listener.onSuccess(cachedGoals);
				}
			});
		}
    }

	@Override
	public void checkGoal(final int goal_id, String answer, final OnGoalCheckListener listener) {
		if (netListener != null)
			netListener.onRequestStarted();
		super.checkGoal(goal_id, answer, new OnGoalCheckListener() {
			@Override
			public void onSuccess(Vote[] votes) {
				if (CachedUserApi.this.netListener != null)
					CachedUserApi.this.netListener.onRequestCompleted();
				// Marks the checked goal as awarded in the cached list whenever the check
				// succeeds, whatever votes are returned.
				if (cachedGoals != null) {
					for (Goal g: cachedGoals)
						if (g.getId() == goal_id)
							g.setAwarded(true);
				}
				listener.onSuccess(votes);
			}

			@Override
			public void onError(int err) {
				if (CachedUserApi.this.netListener != null)
					CachedUserApi.this.netListener.onRequestCompleted();
				listener.onError(err);
			}			
		});
	}

	@Override
	public void getExplanations(final OnExplanationsListListner listener) {
		final SharedPreferences prefs = holder.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		if ((cachedExplanations != null) && ((new Date()).getTime() - prefs.getLong(LAST_TIME_EXPLANATIONS, 0) < RELOAD_INTERVAL))
			listener.onSuccess(cachedExplanations);
		else {
			if (netListener != null)
				netListener.onRequestStarted();
			super.getExplanations(new OnExplanationsListListner() {
				@Override
				public void onError(int err) {
					if (CachedUserApi.this.netListener != null)
						CachedUserApi.this.netListener.onRequestCompleted();
					listener.onError(err);
				}

				@Override
				public void onSuccess(Explanation[] explanations) {
					Editor ed = prefs.edit();
					ed.putLong(LAST_TIME_EXPLANATIONS, new Date().getTime());
					ed.commit();
					if (CachedUserApi.this.netListener != null)
						CachedUserApi.this.netListener.onRequestCompleted();
					cachedExplanations = explanations;
					listener.onSuccess(cachedExplanations);
				}
			});
		}
	}

	@Override
	public void createExplanation(final int explanation_id, String text,
			final OnExplanationCreateListener listener) {
		if (netListener != null)
			netListener.onRequestStarted();
		super.createExplanation(explanation_id, text, new OnExplanationCreateListener() {
			@Override
			public void onSuccess(ExplanationCreation expCreation) {
				if (CachedUserApi.this.netListener != null)
					CachedUserApi.this.netListener.onRequestCompleted();
				if (cachedExplanations != null) {
					for (Explanation e: cachedExplanations)
						if (e.getId() == explanation_id) {
							// Only an accepted status marks the cached explanation as created; any
							// other status leaves the cache unchanged.
							if (expCreation.getStatus() == ExplanationCreation.STATUS_ACCEPTED)
								e.setCreated();
						}
				}
				listener.onSuccess(expCreation);
			}

			@Override
			public void onError(int err) {
				if (CachedUserApi.this.netListener != null)
					CachedUserApi.this.netListener.onRequestCompleted();
				listener.onError(err);
			}			
		});
	}

	private static final String	PREFS_GROUP          = "reloadCache";
	private static final String	LAST_TIME_GOALS      = "lastTimeGoals";
	private static final String	LAST_TIME_EXPLANATIONS = "lastTimeExplanations";
	/**
	 * Fifteen minutes, which is 900000 ms.
	 */
	private static final int RELOAD_INTERVAL = 15 * 60 * 1000; // ms
	/**
	 * These fields are static, so every instance sees the same cached arrays and any in-place
	 * change to their elements.
	 */
	private static Goal[] cachedGoals = null;
	private static Explanation[] cachedExplanations = null;
	private NetworkingListener netListener;
	private Context holder;
}
