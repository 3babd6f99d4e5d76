/*
 * Chooses and shows a banner for an activity. createAd gets descriptor text from a static cache or
 * from a background HTTP GET, parses its lines into providers, and tries them in order until one
 * reports that it built its view into the placeholder. When the fetch fails or yields no
 * recognised provider line, the built-in DEFAULT_ADS descriptor is parsed instead. The cache and
 * its counter are static, so every activity in the process shares them.
 */
package com.dallenor.ad;

import android.util.Log;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class AdManager {

	public static void createAd(String adSelectorUrl, final AdActivityHelper holder, final int resIdPlaceholder) {
		loadProviders(adSelectorUrl, holder, new AdProvidersLoaderListener() {
			
			@Override
			public void onSuccess(String schema) {
				// An empty array covers both a descriptor with no matching lines and a parse that
				// threw, because loadFromDescriptor returns an empty array in both cases.
				AdProvider[] adProviders = loadFromDescriptor(schema);
				if (adProviders.length > 0) {
					createAds(holder, resIdPlaceholder, adProviders);
				} else {
					createAds(holder, resIdPlaceholder, loadFromDescriptor(DEFAULT_ADS));
				}
			}
			
			@Override
			public void onError() {
				createAds(holder, resIdPlaceholder, loadFromDescriptor(DEFAULT_ADS));
			}
		});
	}
	
	/**
	 * Fallback descriptor in the same line format the selector returns, used whenever the fetched
	 * one gives no providers.
	 */
	private static final String DEFAULT_ADS = "Provider:admob;ID:0000000000000000;";
	/**
	 * A cached schema is reused while loadsCounter is below 4. Once it reaches RELOAD_EACH, the
	 * next call fetches the schema again and the count starts over.
	 */
	private static final int RELOAD_EACH = 4; // we load schema if loadsCounter >= RELOAD_EACH
	
	/**
	 * Last fetched descriptor text; null until the first successful fetch, after which
	 * loadProviders can answer from memory.
	 */
	static String cachedDescriptor = null;
	/**
	 * Traced: after a fetch the counter is 0, the next four calls are served from cache as it
	 * climbs to 4, and the fifth call resets it and fetches again.
	 */
	static int loadsCounter = 0;
	
	interface AdProvidersLoaderListener {
		void onSuccess(String schema);
		void onError();
	}
	
	private static void loadProviders(final String adSelectorUrl, final AdActivityHelper holder,
				final AdProvidersLoaderListener listener)
	{
		if (cachedDescriptor != null) {
			if (AdManager.loadsCounter < RELOAD_EACH) {
				AdManager.loadsCounter++;
				listener.onSuccess(cachedDescriptor);
				Log.i("AdManager", "cachedDescriptor used");
				return;
			} else {
				Log.i("AdManager", "loadsCounter >= RELOAD_EACH, reloading Ads schema");
				// If the refetch then fails, cachedDescriptor keeps its previous text, so later
				// calls go back to serving that text from cache.
				AdManager.loadsCounter = 0;
			}
		}
		
		// start loading ads
		Log.i("AdManager", "request to AdSelector");
		// The network call runs off the main thread, and both outcomes are posted back with
		// runOnUiThread because the listeners create views.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					// Assigned only when request returns; an IOException leaves the earlier cached
					// value untouched.
					cachedDescriptor = request(adSelectorUrl);
				} catch (IOException e) {
					holder.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onError();
						}
					});
					return;
				}
				
				holder.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onSuccess(cachedDescriptor);
					}
				});
				
			}
		}).start();
	}
	
	private static final String METHOD_GET = "GET";
	private static final int READ_TIMEOUT = 10000;
	private static final int WORKBUF_SIZE = 4096;
	
	/**
	 * Reads the whole response body into memory and decodes it as UTF-8, with 10 s connect and
	 * read timeouts; an HTTP error status makes getInputStream throw, and that IOException reaches
	 * the caller.
	 */
	static String request(String adSelectorUrl) throws IOException {
		URL url = new URL(adSelectorUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod(METHOD_GET);
		urlConnection.setUseCaches(false);
		urlConnection.setReadTimeout(READ_TIMEOUT);
		urlConnection.setConnectTimeout(READ_TIMEOUT);
		ByteArrayOutputStream container = new ByteArrayOutputStream();
		try {
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			try {
				byte[] cur = new byte[WORKBUF_SIZE];
				int nBytes;
				while ((nBytes = in.read(cur)) > 0) {
					container.write(cur, 0, nBytes);
				}
			} finally {
				in.close();
			}
		} finally {
			// Runs even when reading fails, after the inner finally has closed the stream.
			urlConnection.disconnect();
		}
		return new String(container.toByteArray(), "UTF-8");
	}
	
	private static void createAds(AdActivityHelper holder,
			int resIdPlaceholder,
			AdProvider[] adProviders)
	{
		// Providers are tried in descriptor order; one whose canCreated is false is skipped, a
		// thrown exception or error just moves on to the next, and the loop stops at the first
		// createAt that returns true.
		for (AdProvider p : adProviders) {
			if (!p.canCreated())
				continue;
			try {
				LinearLayout ll = (LinearLayout) holder.getActivity().findViewById(resIdPlaceholder);
				if (p.createAt(ll, holder))
					break;
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
	}
	
	/**
	 * Each line is tested against the admob pattern first, then the magnet one, and lines matching
	 * neither are ignored; find() lets a pattern match anywhere inside a line. For example
	 * "Provider:magnet;ID:12;PartnerID:;" yields one AdProviderMagnet without a partner. Any
	 * exception or error discards everything parsed so far and returns an empty array.
	 */
	private static AdProvider[] loadFromDescriptor(String descriptor) {
		try {
			ArrayList<AdProvider> ret = new ArrayList<AdProvider>();
			String[] lines = descriptor.split("\n");
			for (String l : lines) {
				Matcher m;
				if ((m=AdProvider.tryMatch(l, AdProviderAdmob.PATTERN)) != null) {
					ret.add( new AdProviderAdmob(m) );
				} else if ((m=AdProvider.tryMatch(l, AdProviderMagnet.PATTERN)) != null) {
					ret.add( new AdProviderMagnet(m) );
				}
			}
			return ret.toArray(new AdProvider[ret.size()]);
		} catch (Exception e) {
			return new AdProvider[0];
		} catch (Error e) {
			return new AdProvider[0];
		}
	}
	
}
