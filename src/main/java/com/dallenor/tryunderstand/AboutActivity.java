/*
 * Shows the about layout with the window setup and background that DesignedActivity provides.
 */
package com.dallenor.tryunderstand;

import android.os.Bundle;

public class AboutActivity extends DesignedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
	}

}
