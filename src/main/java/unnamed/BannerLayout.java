package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Banner slot. Its loader fetches the banner config from configUrl; each banner stays in pending
 * while its image loads, then moves to items and is shown.
 */
public class BannerLayout extends LinearLayout {

	final List<BannerItem> items = new ArrayList<BannerItem>();
	final List<BannerItem> pending = new ArrayList<BannerItem>();
	final String configUrl;
	BannerLoader loader = null;

	public BannerLayout(Context context, String configUrl) {
		super(context);
		this.configUrl = configUrl;
	}

	/**
	 * Must be called on the UI thread, which then handles the loader's messages.
	 */
	protected void startLoading() {
		if (loader == null)
			loader = new BannerLoader(this);
		loader.reload();
	}

	void loadBanner(final BannerItem item) {
		pending.add(item);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] bytes = BannerLoader.fetch(item.imageUrl);
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (IOException e) {
					Log.d("BannerLayout", e.toString());
				}
				final Bitmap image = bitmap;
				loader.handler.post(new Runnable() {
					@Override
					public void run() {
						// A new config may have dropped the item meanwhile.
						if (pending.remove(item) && image != null) {
							items.add(item);
							showBanner(image);
						}
					}
				});
			}
		}).start();
	}

	private void showBanner(Bitmap image) {
		ImageView view = new ImageView(getContext());
		view.setImageBitmap(image);
		removeAllViews();
		addView(view);
	}
}
