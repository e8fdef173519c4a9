package com.telrivex.meetapp;

import android.content.Intent;
import android.location.Location;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import server.MeetAppRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private static final String WATCHDOG = "com.telrivex.meetapp.START_WATCHDOG_SERVICE";

    @After
    public void stop() {
        LinkHost.stopAll();
    }

    @Test
    public void serviceOpensTheLinkAndAnswersPings() throws Exception {
        Host.registered("+919815000001", "ASHA");
        Host.meetAppService();
        assertNotNull(LinkHost.take(Host.relay, "onOpen", "+919815000001", 5000));

        assertTrue(Host.relay.ping("+919815000001"));
        assertTrue(Host.await(() -> Host.relay.lastPong("+919815000001") > 0, 5000));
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

    @Test
    public void linkDroppedByTheServerIsReopenedWhenItIsBack() throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // A fixed port: the relay's sockets may then be bound again at once.
        MeetAppRelay first = new MeetAppRelay();
        first.start(port);
        LinkHost.meetAppService("+919815000002", first.hostPort());
        assertNotNull(first.takeMessage("onOpen", 5000));

        first.shutdown();
        MeetAppRelay second = new MeetAppRelay();
        second.start(port);
        try {
            JSONObject open = second.takeMessage("onOpen", 20000);
            assertNotNull(open);
            assertEquals("+919815000002", open.getString("from"));
        } finally {
            second.shutdown();
        }
    }

    @Test
    public void withoutNetworkTheLinkStaysDownUntilItComesBack() throws Exception {
        MeetAppRelay relay = new MeetAppRelay();
        relay.start();
        try {
            LinkHost.meetAppService("+919815000003", relay.hostPort());
            assertNotNull(relay.takeMessage("onOpen", 5000));
            while (relay.takeMessage("onOpen", 1000) != null) ;

            LinkHost.network(false);
            assertFalse(MeetAppService.isNetworkAvailable);
            assertNull(relay.takeMessage("onOpen", 2000));

            LinkHost.network(true);
            assertNotNull(relay.takeMessage("onOpen", 5000));
        } finally {
            relay.shutdown();
        }
    }

    @Test
    public void closedLinkSendsGoingOfflineAndIsReopenedByTimerAndWatchdog() throws Exception {
        String me = "+919815000004";
        LinkHost.meetAppService(me, Host.relay.hostPort());
        assertNotNull(LinkHost.take(Host.relay, "onOpen", me, 5000));
        while (LinkHost.take(Host.relay, "onOpen", me, 1000) != null) ;

        // The server closes the link: the app says it goes offline, and the reconnect timer opens it again.
        assertTrue(Host.await(() -> Host.relay.disconnect(me), 5000));
        assertNotNull(LinkHost.take(Host.relay, "goingOffline", me, 5000));
        assertNotNull(LinkHost.take(Host.relay, "onOpen", me, 65000));
        while (LinkHost.take(Host.relay, "onOpen", me, 1000) != null || LinkHost.take(Host.relay, "goingOffline", me, 0) != null) ;

        // Closed again, now the watchdog alarm finds the service running with a dead socket and reconnects it.
        assertTrue(Host.await(() -> Host.relay.disconnect(me), 5000));
        assertNotNull(LinkHost.take(Host.relay, "goingOffline", me, 5000));
        LinkHost.running(MeetAppService.class);
        LinkHost.fireAlarm(WATCHDOG);
        LinkHost.run(WatchdogService.class, LinkHost.startedService(WatchdogService.class));
        assertTrue(Host.await(() -> Host.relay.isConnected(me), 3000));

        // With the service stopped, the watchdog starts it.
        LinkHost.running();
        LinkHost.fireAlarm(WATCHDOG);
        LinkHost.run(WatchdogService.class, LinkHost.startedService(WatchdogService.class));
        assertTrue(Host.await(() -> LinkHost.startedService(MeetAppService.class) != null, 3000));
    }

    @Test
    public void destroyedServiceIsStartedAgainAfterTwoSeconds() throws Exception {
        LinkHost.meetAppService("+919815000005", Host.relay.hostPort());
        LinkHost.stopAll();
        ShadowLooper.idleMainLooper();
        while (LinkHost.startedService(MeetAppService.class) != null) ;
        ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(LinkHost.startedService(MeetAppService.class));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent restart = LinkHost.startedService(MeetAppService.class);
        assertNotNull(restart);
    }

    @Test
    public void openPushReconnectsTheLink() throws Exception {
        MeetAppRelay relay = new MeetAppRelay();
        relay.start();
        try {
            LinkHost.meetAppService("+919815000006", relay.hostPort());
            assertNotNull(relay.takeMessage("onOpen", 5000));
            while (relay.takeMessage("onOpen", 1000) != null) ;

            LinkHost.push("pushType", "open");
            assertNotNull(relay.takeMessage("onOpen", 5000));
        } finally {
            relay.shutdown();
        }
    }
}
