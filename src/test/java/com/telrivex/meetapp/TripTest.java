/*
 * Robolectric tests of a trip to a meeting place. Each test registers a phone, syncs a contact
 * whose phone talks over the relay, starts TripService as an accepted meet-now would, and opens
 * the TripActivity it launches. Location fixes, messages from the contact's phone and taps on the
 * screen then drive the trip. The tests check what reaches the contact, what the screen and map
 * show, and which reason the final tripFinish carries. startTrip must run before a test uses the
 * fields, and endTrip destroys whatever trip and phone are left so no service outlives its test.
 */
package com.telrivex.meetapp;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fields hold one test's trip; startTrip fills them, and end() or endTrip clears the service.
 */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    private static final double LAT = 30.7333, LON = 76.7794;   // 11.1 km south of the meeting place
    private String me, contact;
    private Host.Phone other;
    /**
     * Kept so endTrip can destroy TripService; set to null once a test has destroyed it itself.
     */
    private ServiceController<TripService> trip;
    private TripActivity screen;
    /**
     * Filled in by getMapAsync's callback, so it stays null until the map is ready.
     */
    private GoogleMap map;

    /** Me and Kiran (synced, online), my trip to the meeting place started as an accepted meet-now starts it. */
    private void startTrip(String me, String contact) throws Exception {
        this.me = me;
        this.contact = contact;
        Host.registered(me, "Me");
        Host.phonebook("Kiran", contact);
        other = new Host.Phone(contact);
        Host.meetAppService();
        // Waits up to 10 s for both the relay link and the contact's row. The helper answers "No.
        // not found" for a number it does not know, so any other name means the contact is synced.
        assertTrue(Host.await(() -> Host.relay.isConnected(me)
                && !new MeetAppDatabaseHelper(Host.app()).getContactNameByNumber(contact).equals("No. not found"), 10000));
        // commit writes at once, so TripService reads this meeting place when it starts below.
        Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit()
                .putString("sp_latitude", "30.8333").putString("sp_longitude", "76.7794").commit();
        trip = TripHost.trip(new Intent(Host.app(), TripService.class).setAction("com.telrivex.meetapp.START_TRIP_IMMIDIET")
                .putExtra("send_location_updates_to", contact).putExtra("location_name", "Clock Tower"));
        // Two seconds on the main looper let TripService start TripActivity before the next
        // started activity is read.
        TripHost.pass(2);
        Intent shown = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), shown.getComponent().getClassName());
        // The screen is built from the very intent TripService sent, so it gets the same extras.
        screen = Robolectric.buildActivity(TripActivity.class, shown).setup().get();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.tripMap)).getMapAsync(m -> map = m);
        // getMapAsync answers later, so the test waits for the map before any marker is looked up.
        assertTrue(Host.await(() -> map != null, 2000));
    }

    @After
    public void endTrip() {
        if (trip != null) trip.destroy();   // also drops its fence from the geofencing stand-in
        if (other != null) other.close();
    }

    /** Kiran's phone sends its location update. */
    private void kiranAt(double lat, String mode, boolean privacy) throws Exception {
        // org.json reads single-quoted JSON. Every detail, lat and privacy included, is sent as a
        // string, and distance and duration are fixed whatever lat is.
        other.send(new JSONObject("{'from':'" + contact + "','to':'" + me + "','type':'locationUpdate','details':{'lat':'" + lat
                + "','lon':'" + LON + "','distance':'3.7 km','duration':'45 mins','mode':'" + mode + "','privacyEnabled':'" + privacy + "'}}"));
    }

    /** What reached Kiran's phone next of that type. */
    private JSONObject received(String type) throws Exception {
        // A one-element array lets the lambda below hand back what it took.
        JSONObject[] got = new JSONObject[1];
        // Polls for up to 5 s; the type names the failed assertion.
        assertTrue(type, Host.await(() -> (got[0] = other.take(type, 20)) != null, 5000));
        return got[0];
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Marker marker(String title) {
        // The first marker with that title, or null if none has it.
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    private static boolean shows(View view, String text) {
        // A view that is not visible hides its whole subtree, so its children are not searched.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        // The instanceof check sits in the loop condition, so a plain view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Whether a dialog whose message starts so comes up. */
    private static boolean asks(String message) throws Exception {
        // Only the latest dialog is checked, and only the start of its message.
        return Host.await(() -> ShadowDialog.getLatestDialog() != null && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().startsWith(message), 2000);
    }

    /** The user ends the trip with the dialog's positive button; Android then stops TripService as asked. */
    private void end() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's stop request be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TripService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so the service is destroyed here as Android
        // would.
        trip.destroy();
        // Null keeps endTrip from destroying it a second time.
        trip = null;
    }

    @Test
    public void fixesRouteAndContactAreSharedUntilForceFinish() throws Exception {
        startTrip("+919814000001", "+919814000002");
        Host.fix(LAT, LON);
        // The first locationInfo the contact's phone got after the fix.
        JSONObject mine = received("locationInfo"), details = mine.getJSONObject("details");
        assertEquals("+919814000001", mine.getString("sender"));
        assertEquals("30.7333", details.getString("lat"));
        assertEquals("false", details.getString("privacyEnabled"));
        assertTrue(Host.await(() -> marker("You") != null, 2000));

        TripHost.pass(20);
        // The stored meeting place is at 30.8333 and LAT at 30.7333. That is 0.1° of latitude,
        // about 11.1 km apart, which is the distance the route must report.
        assertTrue(Host.await(() -> "11.1 km".equals(TripService.tripDistance), 5000));
        // A further 20 s lets the screen show what the service now holds.
        TripHost.pass(20);
        assertEquals("11.1 km", text(R.id.myTripDistanceTextView));
        assertEquals("17 mins", text(R.id.myTripDurationTextView));

        kiranAt(30.80, "walking", false);
        assertTrue(Host.await(() -> "3.7 km".equals(text(R.id.userTripDistanceTextView)), 5000));
        assertEquals("45 mins", text(R.id.userTripDurationTextView));
        assertEquals("walking", text(R.id.userTripModeTextView));
        // Four seconds pass before the contact's marker position is read.
        TripHost.pass(4);
        assertEquals(30.80, marker("Kiran").getPosition().latitude, 1e-6);

        screen.findViewById(R.id.finishTrip).performClick();
        end();
        // A user who ends the trip themselves sends finish_user_abort.
        assertEquals("finish_user_abort", received("tripFinish").getString("reason"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tripWhoseLinkToTheServiceHasNotConnectedTakesFixesAndEnds() throws Exception {
        Host.registered("+919814000009", "Me");
        Host.meetAppService();
        assertTrue(Host.await(() -> MeetAppService.socketConnected, 5000));
        // With MeetAppService unbindable, TripService's bind never connects, so it must take fixes
        // and end without that link.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), MeetAppService.class));
        trip = TripHost.trip(new Intent(Host.app(), TripService.class).setAction("com.telrivex.meetapp.START_TRIP_IMMIDIET")
                .putExtra("send_location_updates_to", "+919814000010").putExtra("location_name", "Clock Tower"));
        shadowOf(Looper.getMainLooper()).idle();
        Host.fix(LAT, LON);
        shadowOf(Looper.getMainLooper()).idle();
        trip.destroy();
        trip = null;
        // After destroy, the latest wake lock made in the app must be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void privacyModeAndNavigateControls() throws Exception {
        startTrip("+919814000003", "+919814000004");
        Host.fix(LAT, LON);
        received("locationInfo");

        // Kiran hides their location: their marker goes and their privacy notice shows.
        kiranAt(30.80, "driving", true);
        assertTrue(Host.await(() -> shows(screen.getWindow().getDecorView(), "Location privacy enabled by Kiran"), 5000));
        // The contact's marker stays on the map but is hidden.
        assertFalse(marker("Kiran").isVisible());

        // I hide mine: my notice shows, and Kiran's next update from me says so.
        ((Switch) screen.findViewById(R.id.tripPrivacySwitch)).setChecked(false);
        assertTrue(Host.await(() -> shows(screen.getWindow().getDecorView(), "Location privacy enabled"), 2000));
        TripHost.pass(6);
        // 0.01° of latitude north, about 1.1 km, gives a new fix to report.
        Host.fix(LAT + 0.01, LON);
        assertEquals("true", received("locationInfo").getJSONObject("details").getString("privacyEnabled"));

        // Walking mode is stored and the route is asked again at walking speed.
        screen.findViewById(R.id.travelModeButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.modeWalking).performClick();
        // The mode is saved under travelling_mode in the same preferences as the meeting place.
        assertEquals("walking", Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).getString("travelling_mode", null));
        assertEquals("walking", text(R.id.myTripModeTextView));
        assertTrue(Host.await(() -> "2 hours 0 mins".equals(TripService.tripDuration), 5000));

        screen.findViewById(R.id.tripNavigateButton).performClick();
        Intent navigate = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // Directions point at the stored meeting place, not at my last fix.
        assertEquals("http://maps.google.com/maps?daddr=30.8333,76.7794", navigate.getDataString());
    }

    @Test
    public void contactEndingTheTripIsNotifiedAndAsked() throws Exception {
        startTrip("+919814000005", "+919814000006");
        // The contact's phone ends the trip first.
        other.send(new JSONObject("{'from':'+919814000006','to':'+919814000005','type':'tripFinish','reason':'finish_user_abort'}"));
        assertTrue(Host.await(() -> TripHost.notification(118019) != null, 5000));
        Bundle shown = TripHost.notification(118019).extras;
        assertEquals("Trip has been ended by Kiran", shown.getString(Notification.EXTRA_TITLE));
        assertEquals("Kiran decided to quit this trip", shown.getString(Notification.EXTRA_TEXT));
        assertTrue(asks("Trip session has been closed by Kiran"));
        // The contact's distance field shows FINISHED once they have ended the trip.
        assertEquals("FINISHED", text(R.id.userTripDistanceTextView));

        end();
        // Since the contact ended it, my own tripFinish tells them not to be notified.
        assertEquals("finish_dont_notify", received("tripFinish").getString("reason"));
    }

    @Test
    public void arrivingInsideTheFenceEndsAsReached() throws Exception {
        startTrip("+919814000007", "+919814000008");
        Host.fix(30.8327, LON);   // 67 m from the meeting place
        // Runs the geofence service start that the fix led to; run fails if there was none.
        TripHost.run(GeofenceIntentService.class);
        // The title is compared with its trailing space as it stands.
        assertEquals("Reached successfully ", TripHost.notification(118019).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(asks("You have reached at your meeting destination"));
        // Tapping the notification opens the trip screen, which asks again.
        Robolectric.buildActivity(TripActivity.class, shadowOf(TripHost.notification(118019).contentIntent).getSavedIntent()).setup();
        assertTrue(asks("You have reached at your meeting destination"));

        end();
        // Ending from the arrival dialog sends finish_reached.
        assertEquals("finish_reached", received("tripFinish").getString("reason"));
    }
}
