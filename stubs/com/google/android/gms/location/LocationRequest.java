// Stand-in for Google Play services' LocationRequest (not served by any registry): how often and
// how accurately the app wants fixes.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** The library's default priority (PRIORITY_BALANCED_POWER_ACCURACY). */
    private static final int DEFAULT_PRIORITY = 102;
    private static final long DEFAULT_INTERVAL = 60L * 60L * 1000L;

    private int priority = DEFAULT_PRIORITY;
    private long interval = DEFAULT_INTERVAL;
    private long fastestInterval = DEFAULT_INTERVAL / 6;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // The fastest interval keeps its value here, while the library's setInterval(60000) would
        // also drop an unset fastest interval to 10000.
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
