package com.telrivex.meetapp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import server.MeetAppRelay;

import static org.robolectric.Shadows.shadowOf;

/**
 * More of Android's part for the link, sync, settings and push tests: the network and its broadcast, which
 * services are running, started services run, due alarms fired, pushes delivered.
 */
final class LinkHost {
    private static final List<ServiceController<MeetAppService>> started = new ArrayList<>();

    private LinkHost() {
    }

    /** Runs MeetAppService for a registered number against the given server, binds it, and brings the network up. */
    static MeetAppService meetAppService(String number, String server) {
        Host.registered(number, "ME");
        Host.settings();
        Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit().putString("meetapp_server", server).commit();
        Intent intent = new Intent(Host.app(), MeetAppService.class);
        ServiceController<MeetAppService> controller = Robolectric.buildService(MeetAppService.class, intent).create().startCommand(0, 1);
        started.add(controller);
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(Host.app(), MeetAppService.class), controller.get().onBind(intent));
        network(true);
        return controller.get();
    }

    /** Destroys the MeetAppServices this class started, so their sockets and timers end with the test. */
    static void stopAll() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (ServiceController<MeetAppService> controller : started) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace(); // work of the service that ends after it: not the test's concern
            }
        }
        started.clear();
    }

    /** The network comes or goes: the active network and the connectivity broadcast. */
    static void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The next frame of that type from that number that reached the relay (others of the type are dropped), or null;
     * runs the main looper while it waits.
     */
    static JSONObject take(MeetAppRelay relay, String type, String from, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (JSONObject json; (json = relay.takeMessage(type, 0)) != null; ) {
                if (from.equals(json.optString("from"))) return json;
            }
            if (System.currentTimeMillis() >= end) return null;
            Thread.sleep(20);
        }
    }

    /** What ActivityManager reports as running. */
    static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(Host.app(), service);
            infos.add(info);
        }
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Fires the due alarm whose intent has this action. */
    static void fireAlarm(String action) throws Exception {
        AlarmManager manager = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarm.operation.send();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next started intent of that service (others are passed over), or null. */
    static Intent startedService(Class<?> service) {
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Runs a service as Android does for startService. */
    static <T extends Service> T run(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** Delivers a push with these string extras (key, value, ...) to the app's messaging service. */
    static void push(String... keyValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) extras.putString(keyValues[i], keyValues[i + 1]);
        run(MeetAppFirebaseMessagingService.class,
                new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Host.app().getPackageName()).putExtras(extras));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
