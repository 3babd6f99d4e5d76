package unnamed;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the ad server for the banner config of its layout, with the player's location when one is
 * known, and hands the result to BannerHandler: 1000 with the config, 1002 when the request fails.
 */
final class BannerLoader {
	private static final int TIMEOUT = 10000;

	BannerLayout layout;
	/**
	 * Created with the loader on the UI thread, so messages are handled there.
	 */
	BannerHandler handler;
	private LocationProvider locationProvider;

	BannerLoader(BannerLayout layout) {
		this.layout = layout;
		this.handler = new BannerHandler(this);
		this.locationProvider = LocationProvider.getInstance(layout.getContext().getApplicationContext());
	}

	void reload() {
		locationProvider.requestLocation();
		new Thread(new LoaderTask(this)).start();
	}

	void load() {
		Message msg;
		try {
			String url = layout.configUrl;
			Location location = locationProvider.getLocation();
			if (location != null) {
				url += "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
			}
			BannerConfig config = BannerConfig.fromResponse(request(url));
			msg = handler.obtainMessage(1000);
			Bundle data = new Bundle();
			data.putSerializable("data", config);
			msg.setData(data);
		} catch (IOException e) {
			Log.d("BannerLayout", e.toString());
			msg = handler.obtainMessage(1002);
		}
		handler.sendMessage(msg);
	}

	static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		ByteArrayOutputStream container = new ByteArrayOutputStream();
		try {
			InputStream in = connection.getInputStream();
			try {
				byte[] buf = new byte[4096];
				int size;
				while ((size = in.read(buf)) > 0) {
					container.write(buf, 0, size);
				}
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		return container.toByteArray();
	}

	private static String request(String url) throws IOException {
		return new String(fetch(url), "UTF-8");
	}
}
