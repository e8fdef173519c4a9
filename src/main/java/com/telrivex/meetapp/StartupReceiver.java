/*
 * Starts MeetAppService for each broadcast this receiver gets, and starts
 * RelaunchAlarmManagerOnStartupService through startWakefulService.
 */
package com.telrivex.meetapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class StartupReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MeetAppService.class));
        // startWakefulService holds a wake lock until the started service calls
        // completeWakefulIntent.
        startWakefulService(context, new Intent(context, RelaunchAlarmManagerOnStartupService.class));
        Log.d("MeetAppStartupReceiver", "BOOT COMPLETE received.");
    }
}
