package com.telrivex.meetapp;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

    @Test
    public void serviceOpensTheLinkAndAnswersPings() throws Exception {
        Host.registered("+919800000001", "ASHA");
        Host.meetAppService();
        JSONObject open = Host.relay.takeMessage("onOpen", 5000);
        assertNotNull(open);
        assertEquals("+919800000001", open.getString("from"));

        assertTrue(Host.relay.ping("+919800000001"));
        assertTrue(Host.await(() -> Host.relay.lastPong("+919800000001") > 0, 5000));
    }

    @Test
    public void travelDurationComesFromTheDirectionsService() {
        Host.settings();
        Location here = new Location("gps");
        here.setLatitude(28.6139);
        here.setLongitude(77.2090);
        MeetAppHelper helper = new MeetAppHelper(Host.app());
        // About 11.1 km north, driving at the stand-in's 40 km/h.
        long seconds = helper.fetchTravelDuration(here, "28.7139", "77.2090");
        assertEquals(1000, seconds, 10);
        assertEquals(0, helper.fetchTravelDuration(here, "95.0", "77.2090"));
    }
}
