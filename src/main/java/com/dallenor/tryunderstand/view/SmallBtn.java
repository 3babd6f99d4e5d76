/*
 * Draws text like LargeBtn but with a taller band, 0.8 of the height, so its starting font size is
 * larger.
 */
package com.dallenor.tryunderstand.view;

import android.content.Context;
import android.util.AttributeSet;

public class SmallBtn extends LargeBtn{	
	
	public SmallBtn(Context context, AttributeSet attrs) {		
		super(context, attrs);					
	}	
	@Override
	protected float getHeightPercent() {
		return 0.8f;
	}
}
