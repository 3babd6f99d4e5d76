/*
 * Shows a 320x50 banner from the com.mad.ad library, built from the space ID and optional partner
 * ID captured by PATTERN. It is offered only on API level 10 and above, and createAt reports
 * failure by returning false instead of throwing. Unlike AdProviderAdmob it registers no destroy
 * hook with the helper.
 */
package com.dallenor.ad;

import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import com.mad.ad.AdRequest;
import com.mad.ad.AdStaticView;
import com.mad.ad.Dimension;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdProviderMagnet extends AdProvider {
	
	public static final Pattern PATTERN = Pattern.compile("Provider:magnet;ID:([0-9]+);PartnerID:([0-9]*);");
	
	private String spaceId;
	private String partnerId; // nullable
	
	public AdProviderMagnet(Matcher m) {
		this.spaceId = m.group(1);
		this.partnerId = m.group(2);
		// The partner group matches [0-9]*, so a line ending "PartnerID:;" captures an empty
		// string, which is stored as null.
		if (partnerId.length() <= 0)
			partnerId = null;
	}

	@Override
	public boolean canCreated() {
		// Build.VERSION.SDK holds the API level as a string, for example "10", which is parsed
		// here.
		int osVer = Integer.parseInt(Build.VERSION.SDK);
		return osVer >= 10;
	}

	@Override
	public boolean createAt(LinearLayout adPlaceholder, AdActivityHelper holder) {
		try {
			Log.i("AdProviderMagnet", String.format("Creating AdView: (ID=%s, PartnerID=%s)", spaceId, partnerId));
			
			Dimension dimension = Dimension.MAD_SIZE_320x50;
			AdStaticView myAdView = new AdStaticView(holder.getActivity(), dimension, partnerId, spaceId);
			adPlaceholder.addView(myAdView);
			
			AdRequest adRequest = new AdRequest.Builder().getRequest();
			myAdView.showBanners(adRequest);
			
			Log.i("AdProviderMagnet", "AdView created");
			
		} catch (Exception e) {
			return false;
		} catch (Error e) {
			return false;
		}
		return true;
	}

}
