// Stand-in for Google Play services' Geofence (not served by any registry): a circle around a
// point, the transitions to report and how long it lasts.
package com.google.android.gms.location;

import android.os.SystemClock;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;
    /** SystemClock.elapsedRealtime() at which the fence ends, or NEVER_EXPIRE. */
    final long expiresAt;

    private Geofence(String requestId, double latitude, double longitude, float radius,
            int transitionTypes, long expiresAt) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expiresAt = expiresAt;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            this.expirationDuration = millis;
            return this;
        }

        public Geofence build() {
            // Only the request ID is checked here, and an unset expiration means never; the
            // library's build also throws when the region, transition types or expiration are not
            // set.
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            long expiresAt = expirationDuration < 0 ? NEVER_EXPIRE
                    : SystemClock.elapsedRealtime() + expirationDuration;
            return new Geofence(requestId, latitude, longitude, radius, transitionTypes, expiresAt);
        }
    }
}
