// Stand-in for Google Play services' maps OnMapReadyCallback (not served by any registry): gets
// the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
