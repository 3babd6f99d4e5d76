/*
 * Keeps one shared best-guess device location, fed by one-shot updates from the network and GPS
 * providers. requestLocation starts updates only when none are pending and the last fix is over 30
 * minutes old. It marks each started listener pending in pendingListeners and arms a 20 second
 * LocationRefreshTask that gives up whatever is still pending. Each listener stores its fix,
 * stamps lastFixTime and finishes itself. Once no listener is pending, restoreLocation picks the
 * better fix and saves it to shared preferences. getLocation falls back from that fix to the
 * system's last known location, then to the saved one.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

public final class LocationProvider {

    /** Fix age after which we'll proactively try to fetch a fresh fix (30 minutes). */
    private static final long MAX_AGE_MS = 30 * 60 * 1000l;
    /**
     * Delay after which still pending location requests are given up (20 seconds).
     */
    private static final long RETRY_DELAY_MS = 20 * 1000l;

    /**
     * Stores the GPS fix before the shared bookkeeping runs, so restoreLocation sees it.
     */
    static final class GpsLocationListener extends BaseLocationListener {
        public GpsLocationListener(LocationProvider owner) {
            super(owner);
        }

        public final void onLocationChanged(Location location) {
            owner.gpsLocation = location;
            super.onLocationChanged(location);
        }
    }

    /**
     * Same as the GPS listener but fills networkLocation.
     */
    static final class NetworkLocationListener extends BaseLocationListener {
        public NetworkLocationListener(LocationProvider owner) {
            super(owner);
        }

        public final void onLocationChanged(Location location) {
            owner.networkLocation = location;
            super.onLocationChanged(location);
        }
    }

    /**
     * Callbacks shared by both providers; subclasses store their fix and then call this
     * onLocationChanged.
     */
    abstract static class BaseLocationListener implements LocationListener {
        protected LocationProvider owner;

        public BaseLocationListener(LocationProvider owner) {
            this.owner = owner;
        }

        public void onLocationChanged(Location location) {
            // Stamping the time makes requestLocation skip new requests for the next 30 minutes.
            owner.lastFixTime = new Date();
            owner.finishListener(this);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {
        	// A provider coming back on triggers a new attempt, still subject to the pending and
        	// recency checks.
        	owner.requestLocation();
        }

        public void onProviderDisabled(String provider) {}
    }

    private static final String LATITUDE_KEY = "persisted_latitude";
    private static final String LONGITUDE_KEY = "persisted_longitude";

    private static LocationProvider instance;

    private LocationManager locationManager;
    private boolean hasCoarsePermission, hasFinePermission;
    private Context context;
    private Timer timer;
    private NetworkLocationListener networkListener;
    private GpsLocationListener gpsListener;

    /**
     * Starts exactly MAX_AGE_MS in the past so the first requestLocation is not treated as recent.
     */
    private Date lastFixTime = new Date(new Date().getTime() - MAX_AGE_MS);
    private Location persistedLocation = null, lastKnownLocation = null, bestLocation = null;
    protected Location gpsLocation = null, networkLocation = null;

    /**
     * Both listeners are added as keys in getInstance, and afterwards only their values change, so
     * put never returns null here or in finishAllListeners.
     */
    HashMap<BaseLocationListener, Boolean> pendingListeners =
        new HashMap<BaseLocationListener, Boolean>();

    private LocationProvider() {}

    /**
     * The first caller's context is kept for the life of the instance; later calls return the same
     * object and ignore their argument.
     */
    public static LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider();
            instance.context = context;
            instance.locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            instance.hasCoarsePermission =
                    context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            instance.hasFinePermission =
                    context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            instance.networkListener = new NetworkLocationListener(instance);
            instance.gpsListener = new GpsLocationListener(instance);
            instance.pendingListeners.put(instance.gpsListener, false);
            instance.pendingListeners.put(instance.networkListener, false);
        }

        return instance;
    }

    /**
     * Request new location fixes, as necessary and available. Nothing is requested while a request
     * is pending or the last fix is still recent.
     */
    public final void requestLocation() {
        if (!this.hasPendingRequests() && !isFixRecent()) {
            requestNetworkLocation();
            requestGpsLocation();
            // The give-up timer is armed only when at least one provider was actually asked.
            if (hasPendingRequests()) scheduleRetry();
        }
    }

    private void requestNetworkLocation() {
        if ((hasCoarsePermission || hasFinePermission) &&
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
           // Passing the main looper makes the listener callbacks run on the main thread.
           locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkListener,
                    Looper.getMainLooper());
            pendingListeners.put(networkListener, true);
        }
    }

    private void requestGpsLocation() {
        if (hasFinePermission &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsListener,
                    Looper.getMainLooper());
            pendingListeners.put(gpsListener, true);
        }
    }

    final boolean hasPendingRequests() {
        boolean hasPendingRequests = false;
        for (Map.Entry<BaseLocationListener, Boolean> entry : pendingListeners.entrySet()) {
            // True if any listener's flag is set, false when none are.
            hasPendingRequests |= entry.getValue();
        }
        return hasPendingRequests;
    }

    private boolean isFixRecent() {
        // For example, a fix 10 minutes old gives 600000 < 1800000, so it counts as recent.
        return new Date().getTime() - lastFixTime.getTime() < MAX_AGE_MS;
    }

    private void scheduleRetry() {
        // Cancelling the previous timer ends its thread. Its task belonged to an earlier request.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new LocationRefreshTask(this), RETRY_DELAY_MS);
    }

    private void finishListener(BaseLocationListener listener) {
        // Stops the provider's updates and clears its pending flag. Only the last listener to
        // finish triggers restoreLocation, so the best fix is chosen once every request has
        // reported or been given up.
        locationManager.removeUpdates(listener);
        pendingListeners.put(listener, false);
        if (!hasPendingRequests()) {
            restoreLocation();
        }
    }

    /**
     * Gives up all location requests that are still pending.
     */
    void finishAllListeners() {
        Iterator<BaseLocationListener> i = pendingListeners.keySet().iterator();
        while (i.hasNext()) {
            BaseLocationListener listener = i.next();
            // put returns the old flag, so only listeners that were still pending are finished.
            // Replacing the value of an existing key does not disturb the key-set iteration.
            if (pendingListeners.put(listener, false)) finishListener(listener);
        }
    }

    /**
     * Return the more accurate of two locations.
     *
     * @param firstLocation The first {@link Location}.
     * @param secondLocation The second {@link Location}.
     * @return The more accurate fix. Locations without accuracy defined are always worse.
     */
    private static Location pickBetterLocation(Location firstLocation, Location secondLocation) {
        // An accuracy of 0 counts as unknown and loses; otherwise the smaller radius wins and a
        // tie keeps the first. GPS 10 with network 30 keeps GPS; GPS 0 with network 30 picks
        // network.
        if (secondLocation != null) {
            if (firstLocation == null) {
                firstLocation = secondLocation;
            } else if (firstLocation.getAccuracy() == 0.0f) {
                firstLocation = secondLocation;
            } else if (secondLocation.getAccuracy() != 0.0f &&
                    !(firstLocation.getAccuracy() <= secondLocation.getAccuracy())) {
            	firstLocation = secondLocation;
            }
        }
        return firstLocation;
    }

    private void restoreLocation() {
        persistedLocation = readPersistedLocation(context);
        lastKnownLocation = fetchLastKnownLocation();
        bestLocation =
                pickBetterLocation(gpsLocation, networkLocation);
        // Only a provider fix is saved; without one, the persisted and last-known values remain
        // the fallbacks.
        if (bestLocation != null) persistLocation(bestLocation);
    }

    public final Location getLocation() {
        return bestLocation != null ? bestLocation :
                lastKnownLocation != null ? lastKnownLocation : persistedLocation;
    }

    private Location fetchLastKnownLocation() {
        Location lastKnownLocation = null;
        // GPS is tried first and needs fine permission. The network provider is used only if that
        // gives nothing and some location permission is held.
        if (hasFinePermission) {
            lastKnownLocation =
                     locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if ((lastKnownLocation == null) && (hasFinePermission || hasCoarsePermission)) {
            lastKnownLocation =
                     locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return lastKnownLocation;
    }

    private void persistLocation(Location locationToPersist) {
        SharedPreferences prefs =
                context.getSharedPreferences("mad_sync", Context.MODE_PRIVATE);

        // Coordinates are stored as floats, so the saved position keeps only float precision.
        float latitude = (float) locationToPersist.getLatitude();
        float longitude = (float) locationToPersist.getLongitude();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(LATITUDE_KEY, latitude);
        editor.putFloat(LONGITUDE_KEY, longitude);
        editor.commit();
    }

    private static Location readPersistedLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mad_sync", Context.MODE_PRIVATE);

        Location persistedLocationFetched = null;
        // NaN defaults mark missing keys, so if nothing was saved the result is null.
        float latitude = prefs.getFloat(LATITUDE_KEY, Float.NaN);
        float longitude = prefs.getFloat(LONGITUDE_KEY, Float.NaN);
        if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
            persistedLocationFetched = new Location("AdPersistedLocationManager");
            persistedLocationFetched.setLatitude(latitude);
            persistedLocationFetched.setLongitude(longitude);
        }

        return persistedLocationFetched;
    }

 }
