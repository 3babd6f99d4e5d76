/*
 * Shows a banner from the com.google.ads library, using the hex ID captured by PATTERN. createAt
 * adds the view to the placeholder, starts a load, and registers a hook with the helper that
 * removes and destroys the view when the activity is destroyed.
 */
package com.dallenor.ad;

import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdProviderAdmob extends AdProvider {

	public static final Pattern PATTERN = Pattern.compile("Provider:admob;ID:([a-f0-9]+);");
	
	private String id;
	
	public AdProviderAdmob(Matcher m) {
		id = m.group(1);
	}

	@Override
	public boolean canCreated() {
		return true;
	}

	@Override
	public boolean createAt(final LinearLayout ll, final AdActivityHelper holder) {
		try {
			final AdView adView = new AdView(holder.getActivity(), AdSize.BANNER, id);
			adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			adView.setGravity(Gravity.LEFT);
			
			ll.addView(adView);
			
			adView.loadAd( new AdRequest() );
			Log.i("AdProviderAdmob", "AdView created");
			
			holder.subscribeToDestroy(new Runnable() {
				@Override
				public void run() {
					// Teardown failures are swallowed so that one failing hook does not stop the
					// helper's loop before the hooks after it.
					try {
						ll.removeView(adView);
						adView.destroy();
						Log.i("AdProviderAdmob", "AdView destroyed");
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			});
			
			return true;
		} catch (Exception e) {
		} catch (Error e) {
		}
		return false;
	}

}
