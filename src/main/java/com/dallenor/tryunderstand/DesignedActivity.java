/*
 * Base activity that gives each screen a stretched background bitmap, no title bar, media-volume
 * keys and optional banners. setContentView installs the background and records the content view
 * in rootView. showAds lazily creates one AdActivityHelper per activity, and onDestroy runs its
 * cleanup hooks before the framework teardown. Subclasses can override the background resource and
 * the fallback color.
 */
package com.dallenor.tryunderstand;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dallenor.ad.AdActivityHelper;

public class DesignedActivity extends RemotingActivity {
	
	protected View rootView = null;
	
	private AdActivityHelper adHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before content is set, which holds because subclasses
		// call setContentView after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onDestroy() {
		if (adHelper != null) {
			adHelper.onDestroy();
		}
		super.onDestroy();
	}
	
	protected int getBackgroundResource() {
		return R.drawable.activity_bg;
	}
	
	protected int getBackgroundColor() {
		// Fallback when the background bitmap cannot be loaded: red 255, green 160, blue 5.
		return Color.rgb(0xff, 160, 5);
	}
	
	protected void initKeyboardHidden() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	protected void showAds(int resIdAdPlaceholder) {
		if (adHelper == null)
			adHelper = new AdActivityHelper(this);
		// Each call asks AdManager for another banner in the given placeholder, reusing the same
		// helper and its hook list.
		adHelper.showAds(getRemoting().getAdSelectorUrl(), resIdAdPlaceholder);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		Window wnd = getWindow();
		wnd.setFormat(PixelFormat.RGBA_8888);
		wnd.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		View v = wnd.getDecorView().findViewById(android.R.id.content);
		if (v != null) {

			// Decoding is retried once after System.gc() on OutOfMemoryError; a second failure, or
			// any other exception, falls back to the solid color.
			try {
				Bitmap bckGround = BitmapFactory.decodeResource(getResources(), getBackgroundResource());
				DesignedDrawable dd = new DesignedDrawable(this, bckGround);
				v.setBackgroundDrawable(dd);
			} catch (OutOfMemoryError e) {
				System.gc();
				
				try {
					Bitmap bckGround = BitmapFactory.decodeResource(getResources(), getBackgroundResource());
					DesignedDrawable dd = new DesignedDrawable(this, bckGround);
					v.setBackgroundDrawable(dd);
				} catch (OutOfMemoryError eAgain) {
					Log.e("DesignedActivity", eAgain.toString());
					v.setBackgroundColor(getBackgroundColor());
				}
			} catch (Exception e) {
				Log.e("DesignedActivity", e.toString());
				v.setBackgroundColor(getBackgroundColor());
			}

			Drawable back = v.getBackground();
			if (back != null)
				back.setDither(true);
		}
		rootView = v;
	}
	
	/**
	 * Bitmap drawable that ignores the view's size and stretches the whole bitmap over the
	 * display's full width and height.
	 */
	private static class DesignedDrawable extends BitmapDrawable {
		
		private Activity holder;
		
		public DesignedDrawable(Activity holder, Bitmap bm) {
			super(bm);
			this.holder = holder;
		}

		@Override
		public void draw(Canvas canvas) {
			// After the base draw, the bitmap is painted again scaled from its full size to the
			// display size, for example a 480x800 bitmap onto a 720x1280 display.
			super.draw(canvas);
			
			Display display = holder.getWindowManager().getDefaultDisplay();
			Bitmap bm = getBitmap();
			canvas.drawBitmap(bm,
					new Rect(0, 0, bm.getWidth(), bm.getHeight()),
					new Rect(0, 0, display.getWidth(), display.getHeight()),
					new Paint()
				);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			Display display = holder.getWindowManager().getDefaultDisplay();
			// Bounds are replaced by the display size, so the base class also lays the bitmap out
			// at screen size whatever size the view has.
			super.onBoundsChange(new Rect(0, 0, display.getWidth(), display.getHeight()));
		}
		
	}
	
}
