// Stand-in for Google Play services' LocationSettingsStatusCodes (not served by any registry): the
// library's status code values.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8744;

    private LocationSettingsStatusCodes() {
    }
}
