// Stand-in for AdStaticView of the Magnet ad SDK (com.mad.ad), which no registry serves: the
// banner layout of the unnamed package, whose loader asks the ad server at SERVER_URL.
package com.mad.ad;

import android.content.Context;

import unnamed.BannerLayout;

public class AdStaticView extends BannerLayout {
	/**
	 * The ad server: the stand-in game server on loopback.
	 */
	public static String SERVER_URL = "http://127.0.0.1:18765/";

	public AdStaticView(Context context, Dimension dimension, String partnerId, String spaceId) {
		super(context, SERVER_URL + "banners.php?space=" + spaceId
				+ (partnerId != null ? "&partner=" + partnerId : ""));
	}

	public void showBanners(AdRequest request) {
		startLoading();
	}
}
