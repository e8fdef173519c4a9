// Stand-in for Google Play services' GeofencingApi (not served by any registry): watches the gps
// and network providers' fixes through Android's LocationManager and, when a fix enters a fence's
// circle, sends the fence's PendingIntent with the transition that GeofencingEvent reads. With
// INITIAL_TRIGGER_ENTER a fence the device is already inside (by the first fix, or the last known
// one when added) reports the entry at once. A fence added with a request ID already in use
// replaces the earlier one. Only entries are reported (no dwell or exit).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GeofencingApi {
    /** A fence being watched, with whether the last fix was inside it (null before any fix). */
    private static final class Watched {
        final Context context;
        final Geofence fence;
        final PendingIntent pendingIntent;
        final boolean triggerIfInside;
        Boolean inside;

        Watched(Context context, Geofence fence, PendingIntent pendingIntent, boolean triggerIfInside) {
            this.context = context;
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.triggerIfInside = triggerIfInside;
        }
    }

    private final List<Watched> watched = new ArrayList<Watched>();
    private LocationManager manager;

    private final android.location.LocationListener fixListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client,
            GeofencingRequest request, PendingIntent pendingIntent) {
        Context context = client.getContext();
        boolean triggerIfInside =
                (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
        List<Watched> added = new ArrayList<Watched>();
        for (Geofence fence : request.geofences) {
            removeWhere(fence.getRequestId(), null);
            Watched entry = new Watched(context, fence, pendingIntent, triggerIfInside);
            watched.add(entry);
            added.add(entry);
        }
        startWatching(FusedLocationProviderApi.locationManager(client));

        Location last = LocationServices.FusedLocationApi.getLastLocation(client);
        if (last != null) {
            for (Watched entry : added) {
                check(entry, last);
            }
        }
        // Always reports success here, with no limit on fence count; the library fails the request
        // when location is unavailable or the app has more than 100 fences.
        return new PendingResult<Status>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    /**
     * Returns nothing and does nothing for a null PendingIntent here; the library's
     * removeGeofences returns a PendingResult<Status>, and another form removes by request ID.
     */
    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            removeWhere(null, pendingIntent);
        }
        if (watched.isEmpty()) {
            stopWatching();
        }
    }

    private synchronized void onFix(Location location) {
        for (Watched entry : new ArrayList<Watched>(watched)) {
            check(entry, location);
        }
        if (watched.isEmpty()) {
            stopWatching();
        }
    }

    private void check(Watched entry, Location location) {
        Geofence fence = entry.fence;
        if (fence.expiresAt != Geofence.NEVER_EXPIRE && SystemClock.elapsedRealtime() >= fence.expiresAt) {
            watched.remove(entry);
            return;
        }
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                fence.latitude, fence.longitude, distance);
        boolean nowInside = distance[0] <= fence.radius;
        boolean entered = nowInside
                && (entry.inside == null ? entry.triggerIfInside : !entry.inside);
        entry.inside = nowInside;
        if (entered && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
            send(entry, Geofence.GEOFENCE_TRANSITION_ENTER);
        }
    }

    private void send(Watched entry, int transition) {
        Intent fillIn = new Intent();
        // Only the transition goes into the intent; the library's intent also carries the
        // triggering fences and location.
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        try {
            entry.pendingIntent.send(entry.context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // The app cancelled the intent, so nobody can hear about this fence any more.
            watched.remove(entry);
        }
    }

    /** Drops the fences with this request ID, or with this PendingIntent. */
    private void removeWhere(String requestId, PendingIntent pendingIntent) {
        Iterator<Watched> it = watched.iterator();
        while (it.hasNext()) {
            Watched entry = it.next();
            if ((requestId != null && requestId.equals(entry.fence.getRequestId()))
                    || (pendingIntent != null && pendingIntent.equals(entry.pendingIntent))) {
                it.remove();
            }
        }
    }

    private void startWatching(LocationManager locationManager) {
        if (manager != null) {
            return;
        }
        manager = locationManager;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, 0L, 0f, fixListener, Looper.getMainLooper());
            }
        }
    }

    private void stopWatching() {
        if (manager != null) {
            manager.removeUpdates(fixListener);
            manager = null;
        }
    }
}
