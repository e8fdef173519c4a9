// Stand-in for Google Play services' GeofencingEvent (not served by any registry): reads the
// transition that GeofencingApi put into the fence's intent.
package com.google.android.gms.location;

import android.content.Intent;

/**
 * There is no error code or list of triggering fences here, unlike the library's event.
 */
public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION";

    private final int transition;

    private GeofencingEvent(int transition) {
        this.transition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    /** The transition (Geofence.GEOFENCE_TRANSITION_ENTER etc.), or -1 when the intent has none. */
    public int getGeofenceTransition() {
        return transition;
    }
}
