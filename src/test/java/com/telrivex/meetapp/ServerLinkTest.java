/*
 * Tests the app service's socket link to the relay: opening it, answering pings, reopening it
 * after the server drops it, after network loss, after an "open" push or from the watchdog alarm,
 * and restarting the service after it is destroyed. Messages from the app are taken from a relay
 * by type and sender with a timeout. A null result means nothing came. Two tests use their own
 * relay or a LinkHost.Door, to control the server's side. After each test, stopAll ends the
 * services so that links do not leak between tests.
 */
package com.telrivex.meetapp;

import android.location.Location;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import server.MeetAppRelay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    /**
     * Action of the watchdog alarm that fireAlarm and alarmed look for.
     */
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
        // A last pong time above zero means the app answered the ping.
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
        // 11.1 km at 40 km/h is about 0.2775 h, or 999 s, so the result must be 1000 ± 10.
        assertEquals(1000, seconds, 10);
        // A latitude of 95 is out of range, and the call then returns 0.
        assertEquals(0, helper.fetchTravelDuration(here, "95.0", "77.2090"));
    }

    @Test
    public void linkDroppedByTheServerIsReopenedWhenItIsBack() throws Exception {
        MeetAppRelay first = new MeetAppRelay(), second = new MeetAppRelay();
        int port;
        // Binding port 0 finds a free port. The socket is closed at once so both relays can bind
        // that port in turn.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        first.start(port); // on a fixed port its sockets may be bound again at once
        LinkHost.meetAppService("+919815000002", first.hostPort());
        assertNotNull(first.takeMessage("onOpen", 5000));

        first.shutdown();
        second.start(port);
        // The second relay on the same port gets up to 20 s to see the app reconnect.
        JSONObject open = second.takeMessage("onOpen", 20000);
        second.shutdown();
        assertEquals("+919815000002", open.getString("from"));
    }

    @Test
    public void linkStaysDownWithoutNetworkAndComesBackWithItOrAnOpenPush() throws Exception {
        String me = "+919815000003";
        LinkHost.linked(me);
        LinkHost.network(false);
        assertNull(LinkHost.take(Host.relay, "onOpen", me, 2000));
        LinkHost.network(true);
        assertNotNull(LinkHost.take(Host.relay, "onOpen", me, 5000));

        while (LinkHost.take(Host.relay, "onOpen", me, 1000) != null) ;
        LinkHost.push("pushType", "open");
        assertNotNull(LinkHost.take(Host.relay, "onOpen", me, 5000));
    }

    @Test
    public void closedLinkSendsGoingOfflineAndIsReopenedByTimerAndWatchdog() throws Exception {
        String me = "+919815000004";
        LinkHost.linked(me);

        // The server closes the link: the app says it goes offline, and the reconnect timer opens it again.
        assertTrue(Host.await(() -> Host.relay.disconnect(me), 5000));
        assertNotNull(LinkHost.take(Host.relay, "goingOffline", me, 5000));
        // The reconnect timer gets up to 65 s.
        assertNotNull(LinkHost.take(Host.relay, "onOpen", me, 65000));
        while (LinkHost.take(Host.relay, "onOpen", me, 1000) != null || LinkHost.take(Host.relay, "goingOffline", me, 0) != null) ;

        // Closed again: the watchdog alarm finds the service running with a dead socket and reconnects.
        assertTrue(Host.await(() -> Host.relay.disconnect(me), 5000));
        assertNotNull(LinkHost.take(Host.relay, "goingOffline", me, 5000));
        // Makes the watchdog see the service as running, so it reconnects instead of starting the
        // service.
        LinkHost.running(true);
        LinkHost.fireAlarm(WATCHDOG, WatchdogService.class);
        assertTrue(Host.await(() -> Host.relay.isConnected(me), 3000));

        // Once more, and Android ends the watchdog as its work returns, before its binding has connected: the
        // binding goes with it.
        assertTrue(Host.await(() -> Host.relay.disconnect(me), 5000));
        assertNotNull(LinkHost.take(Host.relay, "goingOffline", me, 5000));
        assertTrue(Host.await(() -> !MeetAppService.socketConnected, 5000));
        int bound = shadowOf(Host.app()).getBoundServiceConnections().size();
        LinkHost.ended(WatchdogService.class, LinkHost.alarmed(WATCHDOG, WatchdogService.class));
        // An unchanged count shows that the ended watchdog left no binding behind.
        assertEquals(bound, shadowOf(Host.app()).getBoundServiceConnections().size());

        // With the service stopped, the watchdog starts it.
        LinkHost.running(false);
        LinkHost.fireAlarm(WATCHDOG, WatchdogService.class);
        assertTrue(Host.await(() -> LinkHost.startedService(MeetAppService.class) != null, 3000));
    }

    @Test
    public void oneLinkAtATimeTriedAgainAfterAPauseAndNoneAfterTheService() throws Exception {
        // This Door keeps the links it accepts, and open() counts those still open.
        try (LinkHost.Door door = new LinkHost.Door(true)) {
            Host.registered("+919815000006", "ME");
            LinkHost.prefs().edit().putString("meetapp_server", door.hostPort()).commit();
            ServiceController<MeetAppService> service = Robolectric.buildService(MeetAppService.class).create().startCommand(0, 1);
            try {
                // The network's broadcast and a second start command each replace the link, closing the one before,
                // and the receiver stays registered once.
                LinkHost.network(true);
                service.startCommand(0, 2);
                // The pause lets the replaced links close before counting.
                Thread.sleep(1000);
                assertEquals(1, door.open());
                assertEquals(1, LinkHost.connectivityReceivers());
            } finally {
                service.destroy();
            }
            // Destroying the service closes its link and unregisters its network receiver.
            assertEquals(0, door.open());
            assertEquals(0, LinkHost.connectivityReceivers());
        }
        try (LinkHost.Door door = new LinkHost.Door(false)) {
            // A server that closes each link is tried again after a pause, not at once in a loop.
            LinkHost.meetAppService("+919815000007", door.hostPort());
            Thread.sleep(3000);
            // At most three tries in 3 s shows the pause between retries. The message reports the
            // count seen.
            assertTrue(door.knocks.get() + " tries", door.knocks.get() <= 3);
        }
    }

    @Test
    public void destroyedServiceIsStartedAgainAfterTwoSeconds() {
        LinkHost.meetAppService("+919815000005", Host.relay.hostPort());
        LinkHost.stopAll();
        LinkHost.idle();
        // At 1900 ms there is no restart yet, and 100 ms more brings the total to 2000 ms, when
        // the start appears.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(LinkHost.startedService(MeetAppService.class));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotNull(LinkHost.startedService(MeetAppService.class));
    }
}
