/*
 * Checks under Robolectric how detected activities set the travelling mode stored in meetapp_sp,
 * and how that mode reaches route times and location updates. recognize packs one DetectedActivity
 * into an intent and runs the recognition service. travelSeconds asks the helper for the travel
 * time of a fixed route; the answer depends on the mode in effect.
 */
package com.telrivex.meetapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {
    private final MeetAppHelper helper = new MeetAppHelper(Host.app());

    private static String stored(String key) {
        // Reads the value straight from the meetapp_sp file, null when absent, so the assertions
        // see what the service stored.
        return Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The recognizer's result for the activity, delivered as its PendingIntent would, and run. */
    private static void recognize(int type, int confidence) {
        Intent intent = new Intent(Host.app(), ActivityRecognitionIntentService.class);
        new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(type, confidence))).putInto(intent);
        Host.app().startService(intent);
        TripHost.run(ActivityRecognitionIntentService.class);
    }

    /** Seconds to a point 11.1 km north, as the app asks the Directions service. */
    private long travelSeconds() {
        Location here = new Location("gps");
        here.setLatitude(28.6139);
        here.setLongitude(77.2090);
        return helper.fetchTravelDuration(here, "28.7139", "77.2090");
    }

    @Test
    public void walkingIsDetectedAndUsedForRoutesAndUpdates() throws Exception {
        Host.registered("+919814000021", "Me");   // travelling mode "auto"
        Host.phonebook("Kiran", "+919814000022");
        Host.Phone kiran = new Host.Phone("+919814000022");
        MeetAppService service = Host.meetAppService();
        Intent asked = new Intent(Host.app(), ActivityRecognitionIntentService.class);
        PendingIntent[] updates = new PendingIntent[1];
        // FLAG_NO_CREATE returns null until a matching PendingIntent exists. Polling it therefore
        // waits until the service has asked for activity updates, and then hands the test that
        // same PendingIntent.
        assertTrue(Host.await(() -> (updates[0] = PendingIntent.getService(Host.app(), 0, asked, PendingIntent.FLAG_NO_CREATE)) != null, 5000));

        Intent result = new Intent();
        // Two results, still at 20 and walking at 80: the stored mode becomes walking, the
        // likelier one.
        new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(DetectedActivity.STILL, 20),
                new DetectedActivity(DetectedActivity.WALKING, 80))).putInto(result);
        updates[0].send(Host.app(), 0, result);
        TripHost.run(ActivityRecognitionIntentService.class);
        assertEquals("walking", stored("auto_travelling_mode"));

        // The third argument is a tolerance: any answer within 10 seconds of 8006 passes.
        assertEquals(8006, travelSeconds(), 10);   // at 5 km/h
        assertTrue(Host.await(() -> Host.relay.isConnected("+919814000021"), 5000));
        service.sendLocationUpdate("Kiran", new Location("gps"), "11.1 km", "2 hours 13 mins");
        // The mode sent in the update follows the detected mode, because the registered mode is
        // auto.
        assertEquals("walking", kiran.take("locationInfo", 5000).getJSONObject("details").getString("mode"));
        kiran.close();
    }

    @Test
    public void onlyConfidentMovingResultsChangeTheMode() {
        Host.settings();
        Host.registered("+919814000023", "Me");
        recognize(DetectedActivity.IN_VEHICLE, 90);
        assertEquals("driving", stored("auto_travelling_mode"));
        // Walking at 70 leaves driving in place, while running at 71 below switches to walking. A
        // moving result needs a confidence above 70, and running counts as walking.
        recognize(DetectedActivity.WALKING, 70);
        assertEquals("driving", stored("auto_travelling_mode"));
        // Still at 95 changes no mode but sets the service's userStationary flag, which the next
        // accepted moving result clears.
        recognize(DetectedActivity.STILL, 95);
        assertEquals("driving", stored("auto_travelling_mode"));
        assertTrue(MeetAppService.userStationary);
        recognize(DetectedActivity.RUNNING, 71);
        assertEquals("walking", stored("auto_travelling_mode"));
        assertFalse(MeetAppService.userStationary);

        // A mode the user chose wins over the detected one.
        Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit().putString("travelling_mode", "driving").commit();
        // With travelling_mode set to driving, the answer is about 1000 seconds rather than the
        // walking time, although walking is the detected mode.
        assertEquals(1000, travelSeconds(), 10);
    }
}
