package com.telrivex.meetapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.DirectionsServer;
import server.MeetAppRelay;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part around the app in the tests: the two server stand-ins on loopback, the settings that point
 * the app at them, and the services that Robolectric only records as started or bound.
 */
final class Host {
    static final MeetAppRelay relay = new MeetAppRelay();
    static final DirectionsServer directions = new DirectionsServer();

    static {
        try {
            relay.start();
            directions.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app's server settings at the stand-ins. */
    static void settings() {
        app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit()
                .putString("meetapp_server", relay.hostPort())
                .putString("directions_server", directions.url())
                .commit();
    }

    /** Runs MeetAppService as Android would after startService, and hands its binder to later bindService calls. */
    static MeetAppService meetAppService() {
        settings();
        Intent intent = new Intent(app(), MeetAppService.class);
        ServiceController<MeetAppService> controller = Robolectric.buildService(MeetAppService.class, intent).create().startCommand(0, 1);
        MeetAppService service = controller.get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), MeetAppService.class), service.onBind(intent));
        return service;
    }
}
