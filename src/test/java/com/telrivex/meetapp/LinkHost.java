/*
 * Drives MeetAppService's link to a relay and the Android events around it: preferences,
 * connectivity, running-service reports, alarms, pushes and IntentService runs. meetAppService and
 * linked keep their controllers in this class's own list, outside Host.track, so those services
 * end only in stopAll. Services started through run() are tracked by Host and end when the next
 * test begins. take and the Door server let tests see what the app sends and how it holds
 * connections.
 */
package com.telrivex.meetapp;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import server.MeetAppRelay;

import static org.robolectric.Shadows.shadowOf;

/** More of Android's part: network, running services, started services, alarms, pushes. */
final class LinkHost {
    /**
     * Destroyed only by stopAll(), not by Host.fresh().
     */
    private static final List<ServiceController<MeetAppService>> started = new ArrayList<>();

    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
    }

    /** Runs and binds MeetAppService for a registered number and server, then brings the network up. */
    static void meetAppService(String number, String server) {
        // fresh() first ends the previous test's tracked services.
        Host.fresh();
        Host.registered(number, "ME");
        Host.settings();
        // Overrides the relay address that registered() wrote, so a Door or another server can be
        // used instead.
        prefs().edit().putString("meetapp_server", server).commit();
        Intent intent = new Intent(Host.app(), MeetAppService.class);
        ServiceController<MeetAppService> controller = Robolectric.buildService(MeetAppService.class, intent).create().startCommand(0, 1);
        started.add(controller);
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(Host.app(), MeetAppService.class), controller.get().onBind(intent));
        // The network comes up after the service exists, so any connectivity receiver it
        // registered sees the broadcast.
        network(true);
    }

    /** The same on Host.relay, once the first onOpen and syncRequest frames came. */
    static void linked(String number) throws InterruptedException {
        meetAppService(number, Host.relay.hostPort());
        // A first onOpen within 5 s proves the link. The loop after it then discards further
        // onOpen frames and any syncRequest until a second passes with neither, so that later
        // takes see only frames sent after linking. syncRequest is checked with no wait, and only
        // after a full second without an onOpen.
        if (take(Host.relay, "onOpen", number, 5000) == null) throw new AssertionError("no link");
        while (take(Host.relay, "onOpen", number, 1000) != null || take(Host.relay, "syncRequest", number, 0) != null) ;
    }

    /** Destroys the MeetAppServices started here: their sockets and timers end with the test. */
    static void stopAll() {
        // Idles first, so work held on the main looper runs before the services go.
        idle();
        for (ServiceController<MeetAppService> controller : started) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace(); // work that ends after the service: not the test's concern
            }
        }
        started.clear();
        Host.drain();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The network comes or goes, with its broadcast. */
    static void network(boolean up) {
        // Up installs a connected Wi-Fi network; down leaves no active network.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to the registered receivers now.
        idle();
    }

    /** The next frame of that type from that number (others of the type are dropped), or null. */
    static JSONObject take(MeetAppRelay relay, String type, String from, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The main looper runs on each round, so frames the app posts there get sent.
            idle();
            // Every queued frame of the type is taken, and frames from other numbers are dropped
            // rather than kept for later. With a zero timeout, exactly one round runs.
            for (JSONObject json; (json = relay.takeMessage(type, 0)) != null; ) {
                if (from.equals(json.optString("from"))) return json;
            }
            if (System.currentTimeMillis() >= end) return null;
            Thread.sleep(20);
        }
    }

    /** Whether ActivityManager reports MeetAppService running. */
    static void running(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(Host.app(), MeetAppService.class);
        // Only MeetAppService is ever reported; false reports no running services.
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running ? List.of(info) : List.of());
    }

    /** Fires the alarm whose intent has this action, and runs the service it started. */
    static void fireAlarm(String action, Class<? extends Service> service) throws Exception {
        run(service, alarmed(action, service));
    }

    /** Fires the alarm whose intent has this action; returns the start of that service it made. */
    static Intent alarmed(String action, Class<?> service) throws Exception {
        // Every alarm set with that action fires through its PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : TripHost.alarms(action)) alarm.operation.send();
        idle();
        // Started services of other classes queued ahead of the match are consumed.
        return startedService(service);
    }

    /** Runs an IntentService as Android does: once its work returns it is destroyed, here before the main looper runs again. */
    static void ended(Class<? extends IntentService> service, Intent intent) throws InterruptedException {
        ServiceController<? extends IntentService> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // Waits up to 5 s for the service to stop itself, which an IntentService does once its
        // work returns, then destroys it.
        for (long end = System.currentTimeMillis() + 5000; !shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        controller.destroy();
    }

    /** The receivers registered for connectivity changes. */
    static int connectivityReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) count++;
        }
        return count;
    }

    /** A server on loopback that answers no web socket: it holds each connection, or closes it at once. */
    static final class Door implements AutoCloseable {
        /**
         * Port 0 picks a free port; the backlog is 50, and the socket is bound to loopback only.
         */
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        private final List<Socket> held = new CopyOnWriteArrayList<>();
        final AtomicInteger knocks = new AtomicInteger();

        Door(boolean hold) throws IOException {
            Thread door = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        knocks.incrementAndGet();
                        // With hold, the socket is kept open and the handshake is never answered;
                        // without it, the connection is closed at once.
                        if (hold) held.add(socket); else socket.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // A daemon thread, so a Door that is never closed does not keep the JVM alive; close()
            // makes accept throw, which ends the thread.
            door.setDaemon(true);
            door.start();
        }

        String hostPort() {
            return "127.0.0.1:" + server.getLocalPort();
        }

        /** The held connections that the app has not closed. */
        int open() throws IOException {
            int open = 0;
            for (Socket socket : held) {
                // Each socket is read to the end of the stream with a 200 ms limit: a timeout
                // means the app still holds it open, while the end of the stream or a reset means
                // it closed. Bytes the app sent are read and discarded, and each open socket costs
                // 200 ms.
                socket.setSoTimeout(200);
                try {
                    while (socket.getInputStream().read() != -1) ;
                } catch (SocketTimeoutException e) {
                    open++;
                } catch (IOException e) {
                    // reset by the app
                }
            }
            return open;
        }

        @Override
        public void close() throws IOException {
            server.close();
            for (Socket socket : held) socket.close();
        }
    }

    /** The next started intent of that service, or null. */
    static Intent startedService(Class<?> service) {
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            // Intents without a component are skipped, and every non-matching start is consumed.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Runs a service as Android does for startService. */
    static void run(Class<? extends Service> service, Intent intent) {
        // Tracked by Host, so the service is destroyed when the next test begins.
        Host.track(Robolectric.buildService(service, intent)).create().startCommand(0, 1);
    }

    /** Delivers a push with these string extras (key, value, ...). */
    static void push(String... keyValues) {
        Bundle extras = new Bundle();
        // Odd-length input throws at the last key.
        for (int i = 0; i < keyValues.length; i += 2) extras.putString(keyValues[i], keyValues[i + 1]);
        // The messaging service receives the push as a receive intent carrying the extras as
        // strings.
        run(MeetAppFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        idle();
    }
}
