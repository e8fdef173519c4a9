// Stand-in for Google Play services' FusedLocationProviderApi (not served by any registry): hands
// on to Android's LocationManager. The last fix is the newest last known fix of the providers;
// updates come from the gps and network providers (network only below high accuracy) at the
// request's interval, never closer together than its fastest interval.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Forwarder> forwarders =
            new HashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    /** The newest last known fix of all providers, or null when there is none. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    /** Fixes go to the listener on the calling thread's looper (the main looper if it has none). */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        Forwarder forwarder = new Forwarder(manager, listener, request.getFastestInterval());
        // Falls back to the main looper; the library calls the listener on the calling thread,
        // which must already be a prepared looper thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        for (String provider : providersFor(request)) {
            if (manager.getAllProviders().contains(provider)) {
                // Each provider's fixes reach the listener separately, thinned only by the fastest
                // interval, and are not fused into one estimate as the library's are.
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, looper);
            }
        }
        forwarders.put(listener, forwarder);
    }

    /**
     * This and requestLocationUpdates return nothing here; the library's versions return a
     * PendingResult<Status>.
     */
    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.manager.removeUpdates(forwarder);
        }
    }

    private static String[] providersFor(LocationRequest request) {
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
        return new String[] {LocationManager.NETWORK_PROVIDER};
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Passes Android's fixes on to the app's listener, dropping those that come too soon. */
    private static final class Forwarder implements android.location.LocationListener {
        final LocationManager manager;
        private final LocationListener listener;
        private final long fastestInterval;
        private long lastForwarded = -1;

        Forwarder(LocationManager manager, LocationListener listener, long fastestInterval) {
            this.manager = manager;
            this.listener = listener;
            this.fastestInterval = fastestInterval;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (lastForwarded >= 0 && now - lastForwarded < fastestInterval) {
                return;
            }
            lastForwarded = now;
            listener.onLocationChanged(location);
        }
    }
}
