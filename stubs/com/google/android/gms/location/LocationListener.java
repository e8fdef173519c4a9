// Stand-in for Google Play services' location LocationListener (not served by any registry):
// receives the fixes that FusedLocationProviderApi.requestLocationUpdates forwards.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
