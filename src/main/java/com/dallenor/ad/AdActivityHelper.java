/*
 * Ties ad display to one activity: showAds hands the activity's selector URL and placeholder to
 * AdManager, and providers register cleanup runnables that onDestroy then runs in registration
 * order.
 */
package com.dallenor.ad;

import android.app.Activity;

import java.util.ArrayList;

public class AdActivityHelper {

	private Activity holder;
	private ArrayList<Runnable> destructors = new ArrayList<Runnable>();

	public AdActivityHelper(Activity activity) {
		this.holder = activity;
	}
	
	public void showAds(String adSelectorUrl, int adPlaceholderResId) {
		AdManager.createAd(adSelectorUrl, this, adPlaceholderResId);
	}
	
	public Activity getActivity() {
		return holder;
	}
	
	public void onDestroy() {
		for (Runnable r : destructors) {
			r.run();
		}
	}
	
	public void subscribeToDestroy(Runnable r) {
		destructors.add(r);
	}
	
}
