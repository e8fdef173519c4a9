/*
 * Sets the alarms for stored meetings again on IntentService's worker thread when started through
 * StartupReceiver.
 */
package com.telrivex.meetapp;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class RelaunchAlarmManagerOnStartupService extends IntentService {

    private static String TAG = "RelaunchAlarmManager";

    public RelaunchAlarmManagerOnStartupService() {
        super("RelaunchAlarmManagerOnStartupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Log.d(TAG, "Relaunching alarmManager...");
            MeetAppDatabaseHelper meetingStore = new MeetAppDatabaseHelper(RelaunchAlarmManagerOnStartupService.this);
            meetingStore.relaunchAlarms();
            // Runs after relaunchAlarms, so the wakeful hold for this intent covers the work; a
            // null intent skips both steps.
            StartupReceiver.completeWakefulIntent(intent);
        }
    }
}
