/*
 * Shows a rating as five stars in a row, right-aligned and vertically centered, each one empty,
 * half or full. setRate only stores the value, so it shows on the next draw. onDraw asks getStars
 * to turn the rate into five drawables and lays them out as squares.
 */
package com.dallenor.tryunderstand.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dallenor.tryunderstand.R;

public class StarsRate extends TextView {

	private static int STAR_0 = 0;
	private static int STAR_5 = 1; 
	private static int STAR_10 = 2;

	private float rate = 0.0f;
	private Drawable[] starts = new Drawable[3];

	public StarsRate(Context context, AttributeSet attrs) {
		super(context, attrs);
		starts[STAR_0] = context.getResources().getDrawable(R.drawable.star_0);
		starts[STAR_5] = context.getResources().getDrawable(R.drawable.star_5);
		starts[STAR_10] = context.getResources()
				.getDrawable(R.drawable.star_10);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable[] rs = getStars();

		int w = getWidth();
		int h = getHeight();

		// The star side is the height unless five squares would overflow the width; for example, w
		// 100 and h 30 give a side of 20.
		if (w < rs.length * h)
			h = (int) ((float) w / rs.length);

		if (h > 1) {
			int x = getWidth() - rs.length * h;
			int rh = getHeight();
			for (int i = 0; i < rs.length; i++) {
				rs[i].setBounds(x, rh / 2 - h / 2, x + h, rh / 2 + h / 2);
				rs[i].draw(canvas);
				x += h;
			}
		}
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	private Drawable[] getStars() {
		Drawable[] ret = new Drawable[5];
		for (int i = 0; i < ret.length; i++) {

			// A star is full from i+0.9555 and half from i+0.5, so a rate of 3.6 gives three full
			// stars, one half and one empty.
			if (rate >= i + 0.9555) {
				ret[i] = starts[STAR_10];
			} else if (rate >= i + 0.5) {
				ret[i] = starts[STAR_5];
			} else {
				ret[i] = starts[STAR_0];
			}
		}
		return ret;
	}
}
