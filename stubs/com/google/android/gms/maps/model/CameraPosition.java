// Stand-in for Google Play services' maps CameraPosition (not served by any registry): where the
// camera looks and how far it is zoomed; Parcelable so an activity can keep it in its saved state.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraPosition implements Parcelable {
    public final LatLng target;
    public final float zoom;

    /**
     * Holds no tilt or bearing, unlike Play services' CameraPosition, and does not override
     * equals, so two positions with the same values are not equal here.
     */
    private CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(target.latitude);
        out.writeDouble(target.longitude);
        out.writeFloat(zoom);
    }

    public static final Parcelable.Creator<CameraPosition> CREATOR =
            new Parcelable.Creator<CameraPosition>() {
                @Override
                public CameraPosition createFromParcel(Parcel in) {
                    double lat = in.readDouble();
                    double lng = in.readDouble();
                    return new CameraPosition(new LatLng(lat, lng), in.readFloat());
                }

                @Override
                public CameraPosition[] newArray(int size) {
                    return new CameraPosition[size];
                }
            };
}
