/*
 * Makes real, in Robolectric tests, what the app only asks Android for. Service starts recorded on
 * the application's shadow are drained and run, TripService is brought up by hand and its binder
 * registered for later binds, and alarms on the AlarmManager shadow are picked by action and
 * fired. Most helpers idle the main looper first, so work the app posted has reached the shadows
 * before they are read. fire relies on run, which relies on started, so a fired alarm must lead to
 * a start of MeetAppNotifierService or the assertion in run fails.
 */
package com.telrivex.meetapp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Host pieces for trips, alarms and boot: running what Robolectric only records. */
final class TripHost {
    private TripHost() {
    }

    /** The next recorded start of that service (passing over others). */
    static Intent started(Class<?> service) {
        // Idling first lets starts the app posted to the main looper be recorded before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes one intent off the recorded queue, so starts of other services passed
        // over here are gone for later calls; null ends the loop once the queue is empty.
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            // Starts with no component are passed over as well.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Runs the next recorded start of that IntentService, as Android would; returns its intent. */
    static <T extends IntentService> Intent run(Class<T> service) {
        Intent intent = started(service);
        assertNotNull(service.getSimpleName() + " not started", intent);
        // handleIntent hands the intent to onHandleIntent on the test thread, so the service's
        // work is done when this returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        return intent;
    }

    /**
     * Runs TripService for that start intent and hands its binder to later bindService calls. Android runs onCreate
     * and onStartCommand back to back, before Play services answers a connect (create() would idle in between).
     */
    static ServiceController<TripService> trip(Intent intent) {
        ServiceController<TripService> controller = Robolectric.buildService(TripService.class, intent);
        controller.get().onCreate();
        // Flags 0 and start id 1, as for a first start.
        controller.get().onStartCommand(intent, 0, 1);
        // Later bindService calls for this intent get the binder of the instance started here, so
        // activities bind to it and not to a new TripService.
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(Host.app(), TripService.class),
                new ComponentName(Host.app(), TripService.class), controller.get().onBind(intent));
        return controller;
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarms set with that action. */
    static List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            // Matches on the action of the intent saved in each alarm's PendingIntent.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) found.add(alarm);
        }
        return found;
    }

    /** Android fires a meeting alarm and runs the service it starts. */
    static void fire(ScheduledAlarm alarm) {
        shadowOf(alarmManager()).fireAlarm(alarm);
        run(MeetAppNotifierService.class);
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Lets that much time pass on the main looper (and SystemClock). */
    static void pass(long seconds) {
        // idleFor moves the clock on and runs every posted task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
