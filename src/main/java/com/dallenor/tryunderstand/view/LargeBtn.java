/*
 * Draws white, bold, shadowed text centered on the button, with the font sized so a reference
 * string fits 65% of the width. setMaxText sets that reference; if it was never set, the first
 * text passed to setText becomes it, so later texts keep one size.
 */
package com.dallenor.tryunderstand.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class LargeBtn extends Button {
	
	private final static int SHADOW_COLOR = Color.argb(64, 0, 0, 0); 
	private String text = "";
	private String maxText = "";	
	
	public LargeBtn(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public void setText(String text) {
		this.text = text;
		if (maxText.equals(""))
			maxText = text;
	}

	public void setMaxText(String maxText) {
		this.maxText = maxText;
	}
            
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int w = getWidth();
		final int h = getHeight(); 
		final float tw = 0.65f*w;
		final float th = getHeightPercent()*h; 
		
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		
		p.setShadowLayer(1f, 1f, 2f, SHADOW_COLOR);
		
		// calc text size
		float curTextHeight = 0.6f*th;
		p.setTextSize(curTextHeight);
		// Shrinks the font one unit at a time until maxText fits. For example, height 100 gives a
		// band of 60 and a starting size of 36, which drops until the measured width is at most
		// 0.65 of w. The guard stops the size from reaching zero.
		while ((curTextHeight > 0) && (p.measureText(maxText) > tw)) {
			curTextHeight -= 1;
			if (curTextHeight > 0) p.setTextSize(curTextHeight);
		}
		float curTextWidth = p.measureText(text);
		// Centers the text horizontally by its measured width. The baseline sits at half the band
		// plus half the font size.
		canvas.drawText(text, w/2-curTextWidth/2, (int) (th/2 + curTextHeight/2), p);
	}
	
	/**
	 * Fraction of the view height used as the text band; subclasses override it.
	 */
	protected float getHeightPercent() {
		return 0.6f;
	}
}
