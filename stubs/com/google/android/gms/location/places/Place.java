// Stand-in for Google Play services' Place (not served by any registry): a place found by a
// search, with its name and position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}
