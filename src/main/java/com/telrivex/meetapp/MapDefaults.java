/*
 * Holds a fixed LatLng for the map to use when no location fix exists. The private constructor
 * keeps the class from being instantiated.
 */
package com.telrivex.meetapp;

import com.google.android.gms.maps.model.LatLng;

/**
 * Map values used when the device location is not known.
 */

public final class MapDefaults {

    /**
     * New Delhi. The app formats phone numbers for India (+91), so the map opens there when no
     * location fix is available.
     */
    public static final LatLng DEFAULT_LATLNG = new LatLng(28.6139, 77.2090);

    private MapDefaults() {
    }
}
