/*
 * Drives the map screen under Robolectric through three journeys: searching a named place, picking
 * a place from the map centre, and the error paths. A shadow geocoder answers place names from a
 * static table and reverse lookups with one settable address line, so no network geocoding runs.
 * Each test first calls openMap, which sets up a registered number and the service, grants fine
 * location, optionally sets a device fix and waits for the map. Later steps read the bottom sheet
 * dialog, the shared preferences, static fields on MeetAppHelper and the intents the screen
 * starts.
 */
package com.telrivex.meetapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreenTest.AnsweringGeocoder.class)
public class MapScreenTest {

    /** The geocoding service: the places it knows by name, and the address it gives for any point. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Keyed by the exact name typed in the search box, so a lookup with any other spelling or
         * case finds nothing.
         */
        static final Map<String, Address> places = new HashMap<>();
        /**
         * Null makes every reverse lookup return an empty list; changing it makes the next lookup
         * report a different address.
         */
        static String addressLine;

        /**
         * Registers a place for name lookups; a second call with the same name replaces the
         * earlier address.
         */
        static void place(String name, double lat, double lon) {
            Address address = new Address(Locale.getDefault());
            address.setFeatureName(name);
            address.setLatitude(lat);
            address.setLongitude(lon);
            places.put(name, address);
        }

        /**
         * Returns at most one result whatever maxResults asks, and an empty list for unknown
         * names, which the failure test expects to surface as an error toast.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (places.containsKey(name)) found.add(places.get(name));
            return found;
        }

        /**
         * Echoes the queried point back in the address, so a place picked from the map keeps the
         * camera centre's coordinates, e.g. 28.6140, 77.2200 in the pick-mode test.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (addressLine != null) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, addressLine);
                address.setLatitude(lat);
                address.setLongitude(lon);
                found.add(address);
            }
            return found;
        }
    }

    private MapsActivity activity;
    private GoogleMap map;

    /**
     * fix decides whether a device location of 28.6139, 77.2090 exists for the floating button to
     * recenter on; the permission is granted before the activity is built so its setup already
     * sees it.
     */
    private void openMap(String number, boolean fix) throws Exception {
        Host.registered(number, "RAVI");
        Host.meetAppService();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (fix) Host.fix(28.6139, 77.2090);
        // setup() runs the activity through create and resume, so the map fragment exists when it
        // is looked up.
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback only captures the map; the await below polls until it has run.
        fragment.getMapAsync(googleMap -> map = googleMap);
        assertTrue(Host.await(() -> map != null, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the map's own recenter, 2 s after it is ready
    }

    /**
     * Passing the previously latest dialog keeps a sheet already on screen from being returned
     * again; only a newer dialog holding the sheet's title view counts.
     */
    private Dialog sheetAfter(Dialog before) throws Exception {
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.bottomSheetTextView) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Each call consumes one started intent, so the clicks in a test are checked in the order they
     * happen.
     */
    private Intent click(Dialog sheet, int id) {
        sheet.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void searchingAPlaceShowsTheRouteAndHandsOnToContacts() throws Exception {
        AnsweringGeocoder.place("India Gate", 28.6129, 77.2295);
        openMap("+919812000001", true);
        // The floating button moves the camera to the device fix, and the search below relies on
        // that fix existing.
        activity.findViewById(R.id.floatingActionButton).performClick();
        assertTrue(Host.await(() -> map.getCameraPosition().target.equals(new LatLng(28.6139, 77.2090)), 5000));

        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) activity.findViewById(R.id.place_autocomplete_search_input)).setText("India Gate");
        activity.findViewById(R.id.place_autocomplete_search_button).performClick();
        Dialog sheet = sheetAfter(before);

        // The place name is expected upper-cased in the sheet and in place_name, though the
        // geocoder holds it as typed.
        assertEquals("Meet at INDIA GATE", text(sheet, R.id.bottomSheetTextView));
        assertEquals("DETAILS:  2.0 KM  3 MINS", text(sheet, R.id.bottomSheetDetailsTextview));
        assertEquals("TRAVELLING MODE: AUTO", text(sheet, R.id.bottomSheetTravelModeTextview));
        SharedPreferences prefs = activity.getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
        assertEquals("28.6129", prefs.getString("meet_lat", null));
        assertEquals("77.2295", prefs.getString("meet_lon", null));
        assertEquals("INDIA GATE", prefs.getString("place_name", null));
        // What the contact screen sends: the place and the travel time in seconds.
        assertEquals(new LatLng(28.6129, 77.2295), MeetAppHelper.meetingLatLng);
        // 180 is the sheet's 3 MINS in seconds, 3 × 60.
        assertEquals(180, MeetAppHelper.lastUpdateTime);

        Intent now = click(sheet, R.id.confirmButton);
        assertEquals(ContactSelectActivity.class.getName(), now.getComponent().getClassName());
        assertEquals("IMMIDIET", now.getStringExtra("INTENT_FIRE_TYPE"));
        assertEquals("SCHEDULED", click(sheet, R.id.scheduleButton).getStringExtra("INTENT_FIRE_TYPE"));
        Intent uber = click(sheet, R.id.confirmUberButton);
        assertEquals("request_an_uber", uber.getAction());
        assertEquals("IMMIDIET", uber.getStringExtra("INTENT_FIRE_TYPE"));

        // The last visible marker is taken as the destination; hidden markers are skipped.
        Marker destination = null;
        for (Marker marker : map.getMarkers()) if (marker.isVisible()) destination = marker;
        assertNotNull(destination);
        assertTrue(map.clickInfoWindow(destination));
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // The navigation link carries the destination coordinates, 28.6129 and 77.2295, as daddr.
        assertEquals("http://maps.google.com/maps?daddr=28.6129,77.2295", navigate.getDataString());
    }

    @Test
    public void pickModeGeocodesTheMapCentreAndSetsItAsThePlace() throws Exception {
        AnsweringGeocoder.addressLine = "Rajpath, New Delhi";
        openMap("+919812000002", true);
        // Written before the sheet opens so its mode line reads WALKING instead of the AUTO seen
        // in the search test.
        activity.getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit().putString("travelling_mode", "walking").commit();
        activity.findViewById(R.id.floatingActionButton).performClick();
        activity.findViewById(R.id.switchToMarkerMode).performClick();
        // Gives the switch to pick mode a second of main-looper time before the centre's address
        // is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView address = activity.findViewById(R.id.locationFromMapAddressTextview);
        assertTrue(Host.await(() -> address.getText().toString().equals("Rajpath, New Delhi"), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_from_map_card_view).getVisibility());

        AnsweringGeocoder.addressLine = "Kartavya Path, New Delhi";
        // Moving the camera triggers a fresh reverse lookup, which now returns the second address
        // line.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.6140, 77.2200), 14));
        assertTrue(Host.await(() -> address.getText().toString().startsWith("Kartavya"), 5000));
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.setLocationButton).performClick();
        Dialog sheet = sheetAfter(before);
        assertEquals("Meet at KARTAVYA PATH, NEW DELHI", text(sheet, R.id.bottomSheetTextView));
        assertEquals("DETAILS:  1.1 KM  13 MINS", text(sheet, R.id.bottomSheetDetailsTextview));
        assertEquals("TRAVELLING MODE: WALKING", text(sheet, R.id.bottomSheetTravelModeTextview));
        SharedPreferences prefs = activity.getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
        // The centre 28.6140, 77.2200 is expected stored without trailing zeros, as 28.614 and
        // 77.22.
        assertEquals("28.614", prefs.getString("meet_lat", null));
        assertEquals("77.22", prefs.getString("meet_lon", null));

        Marker destination = null;
        for (Marker marker : map.getMarkers()) if (marker.isVisible()) destination = marker;
        // Tapping the destination marker reopens the sheet, and sheetAfter(sheet) demands a dialog
        // newer than the first one.
        assertTrue(map.clickMarker(destination));
        assertEquals("Meet at KARTAVYA PATH, NEW DELHI", text(sheetAfter(sheet), R.id.bottomSheetTextView));
    }

    @Test
    public void failuresAreReported() throws Exception {
        // No fix is set here, so the floating button is expected to report the missing location in
        // a dialog.
        openMap("+919812000003", false);
        activity.findViewById(R.id.floatingActionButton).performClick();
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null
                && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Location unavailable"), 5000));

        ((EditText) activity.findViewById(R.id.place_autocomplete_search_input)).setText("Nowhere Known");
        // Nowhere Known is absent from the geocoder table, so its empty result is expected as a
        // toast starting with Error: .
        activity.findViewById(R.id.place_autocomplete_search_button).performClick();
        assertTrue(Host.await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Error: "), 5000));

        // Without a fix there is no device marker: the search reports the location error.
        AnsweringGeocoder.place("Red Fort", 28.6562, 77.2410);
        ((EditText) activity.findViewById(R.id.place_autocomplete_search_input)).setText("Red Fort");
        activity.findViewById(R.id.place_autocomplete_search_button).performClick();
        // This message is looked for in the activity window, not in a dialog or toast.
        assertTrue(Host.await(() -> shown("Error getting location!"), 5000));

        MockWebServer noRoute = new MockWebServer();
        // A directions reply with status ZERO_RESULTS and no routes, served once.
        noRoute.enqueue(new MockResponse().setBody("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}"));
        noRoute.start();
        try {
            activity.getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit()
                    .putString("directions_server", noRoute.url("/").toString().replaceAll("/$", "")).commit();
            // With a fix now set and the button pressed, the Red Fort query still in the box
            // reaches the directions server.
            Host.fix(28.6139, 77.2090);
            activity.findViewById(R.id.floatingActionButton).performClick();
            activity.findViewById(R.id.place_autocomplete_search_button).performClick();
            assertTrue(Host.await(() -> "No route found!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            // Runs even when the assertion fails, so the server's port is released.
            noRoute.shutdown();
        }
    }

    /**
     * Searches only the activity's own window, so text inside dialogs is not found here.
     */
    private boolean shown(String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first walk of the view tree; a TextView must match the whole text exactly, and the
     * first match ends the search.
     */
    private static boolean shown(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
