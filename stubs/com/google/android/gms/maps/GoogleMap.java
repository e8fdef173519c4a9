// Stand-in for Google Play services' GoogleMap (a renderer; not served by any registry): keeps the
// markers, the camera, the style, the UI settings and the listeners of one map. Camera moves take
// effect on the main looper: an animation ends (onFinish, or onCancel when a newer move interrupts
// it) on the next turn of the looper, and every move then reports the camera idle.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** Returns true when it has handled the click, false to let the map do its default. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private View view;
    private CameraPosition cameraPosition =
            CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private MapStyleOptions style;
    private boolean myLocationEnabled;

    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    /** The animation in progress, and the callback it reports to. */
    private Runnable animation;
    private CancelableCallback animationCallback;

    private final Runnable reportIdle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(View view) {
        this.view = view;
    }

    /** The fragment gives a new view when it makes its view again. */
    void setView(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        cameraPosition = resolve(update);
        handler.removeCallbacks(reportIdle);
        handler.post(reportIdle);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition end = resolve(update);
        // Jumps straight to the end position on the next looper turn, with no frames in between,
        // where Play services moves the camera gradually over a duration.
        animation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = animationCallback;
                animation = null;
                animationCallback = null;
                cameraPosition = end;
                if (finished != null) {
                    finished.onFinish();
                }
                reportIdle.run();
            }
        };
        animationCallback = callback;
        handler.post(animation);
    }

    private void cancelAnimation() {
        if (animation == null) {
            return;
        }
        handler.removeCallbacks(animation);
        CancelableCallback cancelled = animationCallback;
        animation = null;
        animationCallback = null;
        if (cancelled != null) {
            cancelled.onCancel();
        }
    }

    private CameraPosition resolve(CameraUpdate update) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Before the first layout the map fills the screen, as it does in this app's layouts.
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return update.resolve(cameraPosition, width, height, metrics.density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        markers.clear();
    }

    /** Always succeeds: the style is kept and drawn with. */
    public boolean setMapStyle(MapStyleOptions style) {
        // The JSON is never parsed, so a malformed style is accepted here, where Play services
        // returns false for a style it cannot parse.
        this.style = style;
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Shows the device's location dot; the caller checks the location permission first. */
    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag and never checks the permission, where Play services throws a
        // SecurityException when the location permission is missing.
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    // What the user does on the drawn map; nothing is drawn here, so the host does it through
    // these.

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /**
     * A tap on a visible marker: the click listener gets it, and unless it returns true the map
     * opens the marker's info window and moves the camera to it. Returns false when the marker
     * is not on the map or is hidden.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return false;
        }
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(new CameraUpdate(marker.getPosition(), null));
        }
        return true;
    }

    /** A tap on a marker's open info window. Returns false when the window is not open. */
    public boolean clickInfoWindow(Marker marker) {
        if (!markers.contains(marker) || !marker.isInfoWindowShown()) {
            return false;
        }
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
        return true;
    }
}
