// Stand-in for Google Play services' LocationSettingsStates (not served by any registry): whether
// the gps and network providers are usable when the settings were checked.
package com.google.android.gms.location;

/**
 * Lacks the library's isGpsUsable-style getters.
 */
public final class LocationSettingsStates {
    private final boolean gpsUsable;
    private final boolean networkLocationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }
}
