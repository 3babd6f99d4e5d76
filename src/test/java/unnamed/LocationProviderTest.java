/*
 * Checks LocationProvider as a singleton that keeps the better of the fixes it receives. A later
 * run with no fix falls back to the one kept before. newRun clears the static instance, so
 * getInstance builds a fresh provider as after a restart, yet the earlier fix still comes back.
 * fix stamps each location with the current wall and elapsed times. The banner request built by
 * AdStaticView must carry the chosen latitude and longitude in its query.
 */
package unnamed;

import static com.dallenor.tryunderstand.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.mad.ad.AdRequest;
import com.mad.ad.AdStaticView;
import com.mad.ad.Dimension;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;

/** The location the banner request carries: LocationProvider. */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
	private ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		startServer();
		newRun();
		// The permissions are granted and both providers enabled, so fixes from GPS and from the
		// network can both reach the provider.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The process starts again: no instance yet. */
	private static void newRun() throws Exception {
		Field instance = LocationProvider.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// A null receiver is used because the field is static.
		instance.set(null, null);
	}

	private static Location fix(String provider, double latitude, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(latitude);
		// Longitude stays at 37.6, so the fixes differ only in provider, latitude and accuracy.
		l.setLongitude(37.6);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void bannerRequestCarriesBetterFixWhichPersistsAsFallback() throws Exception {
		LocationProvider provider = LocationProvider.getInstance(app());
		provider.requestLocation();
		// equal accuracy: the GPS fix wins
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 59.9, 30));
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.7, 30));
		waitFor(() -> provider.getLocation() != null);
		// A GPS fix of equal accuracy replaced the earlier network fix.
		assertEquals(55.7, provider.getLocation().getLatitude(), 1e-9);
		new AdStaticView(app(), Dimension.MAD_SIZE_320x50, null, "1001").showBanners(new AdRequest.Builder().getRequest());
		// A null partner leaves &partner out, so lat and lon follow the space directly.
		waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/banners.php?space=1001&lat=55.7&lon=37.6")));

		// next run: no fix arrives and the phone knows no last location
		newRun();
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// Clearing the last known locations leaves the fix kept from the first run as the only
		// source.
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		LocationProvider next = LocationProvider.getInstance(app());
		next.requestLocation();
		// No fix has arrived yet, so the request is still open.
		assertTrue(next.hasPendingRequests());
		// Runs the refresh task at once on this thread instead of waiting for it to be scheduled.
		new LocationRefreshTask(next).run();
		// The first run's fix comes back as the fallback.
		assertEquals(55.7, next.getLocation().getLatitude(), 1e-5);
		assertEquals(37.6, next.getLocation().getLongitude(), 1e-5);
	}
}
