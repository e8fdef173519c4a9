// Stand-in for Google Play services' maps CameraUpdate (not served by any registry): a camera move,
// turned into the new camera position against the current one and the map's size in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Width in dp of the whole world at zoom 0 (one map tile). */
    private static final double WORLD_DP = 256.0;

    /** New target, or null to keep the current one. */
    private final LatLng target;
    /** New zoom, or null to keep the current one. */
    private final Float zoom;
    /** Box to fit on screen, or null. */
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.target = null;
        this.zoom = null;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition resolve(CameraPosition from, int widthPx, int heightPx, float density) {
        if (bounds != null) {
            int width = Math.max(1, widthPx - 2 * padding);
            int height = Math.max(1, heightPx - 2 * padding);
            return CameraPosition.fromLatLngZoom(bounds.getCenter(),
                    clampZoom(zoomToFit(bounds, width / density, height / density)));
        }
        return CameraPosition.fromLatLngZoom(target != null ? target : from.target,
                clampZoom(zoom != null ? zoom : from.zoom));
    }

    /** The largest zoom at which the box fits into width x height dp (Web Mercator). */
    private static float zoomToFit(LatLngBounds box, double widthDp, double heightDp) {
        double lngSpan = box.northeast.longitude - box.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double lngFraction = lngSpan / 360.0;
        double latFraction = (mercatorY(box.northeast.latitude) - mercatorY(box.southwest.latitude))
                / (2 * Math.PI);
        double zoomX = lngFraction > 0 ? log2(widthDp / WORLD_DP / lngFraction) : MAX_ZOOM;
        double zoomY = latFraction > 0 ? log2(heightDp / WORLD_DP / latFraction) : MAX_ZOOM;
        return (float) Math.min(zoomX, zoomY);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
