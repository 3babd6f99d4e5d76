// Stand-in for AdView of AdMob's old SDK (com.google.ads), which no registry serves: a plain
// placeholder banner that fetches nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("AdMob " + adUnitId);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));
		setGravity(Gravity.CENTER);
		setMinimumWidth(size.width);
		setMinimumHeight(size.height);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
