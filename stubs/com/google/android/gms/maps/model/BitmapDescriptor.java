// Stand-in for Google Play services' maps BitmapDescriptor (not served by any registry): the
// image a marker is drawn with; here a default marker pin of a given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
