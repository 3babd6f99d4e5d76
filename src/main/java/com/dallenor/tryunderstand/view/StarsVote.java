/*
 * Lets the user pick one to five stars by touch and reports the choice to an OnUserVoteListener.
 * Touch down sets the selected index, and onDraw fills every star up to it. Lifting the finger
 * reports the index and clears it; cancel only clears it.
 */
package com.dallenor.tryunderstand.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dallenor.tryunderstand.R;

public class StarsVote extends TextView {
	
	private static final int STARS  = 5;
	
	public interface OnUserVoteListener {
		void onVote(int votes);
	}
	
	private Drawable starFull, starEmpty;	
	private int selected = -1;
	private OnUserVoteListener listener = null;
	
	public StarsVote(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		starEmpty = context.getResources().getDrawable(R.drawable.star_0); 
		starFull = context.getResources().getDrawable(R.drawable.star_10);				
	}
	
	public void setOnVoteListener(OnUserVoteListener l) {
		this.listener = l;
	}		
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		final int h = getHeight(); 
		final int w = getWidth();
		// The five squares of side h are centered horizontally: with w 500 and h 40 the row runs
		// from 150 to 350.
		int x = (int) (w/2.0f - 2.5f*h);
		for(int i=0; i < STARS; i++) {
			Drawable star = starEmpty;
			// Stars up to and including the selected index are full; -1 means none.
			if (selected >= i) star = starFull;
			star.setBounds(x, 0, x + h, h);
			star.draw(canvas);
			
			x+=h;
		}
    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {				
			// Reports a 1-based count, so selected index 2 becomes 3 votes.
			if (listener != null && event.getAction() != MotionEvent.ACTION_CANCEL && selected != -1) {
				listener.onVote(selected+1);
			}
			selected = -1;
			invalidate();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final int h = getHeight(); 
			final int w = getWidth();
			int x = (int) (w/2.0f - 2.5f*h);
			for(int i=0; i < STARS; i++) {
				// Picks the square under the touch; with the row at 150, x 235 selects index 2. A
				// touch outside every square falls through to the superclass.
				if (event.getX() >= x && event.getX() <= x + h) {
					selected = i;
					invalidate();
					return true;
				}
				x+=h;
			}

		}
		return super.onTouchEvent(event);
	}
	
	
}
