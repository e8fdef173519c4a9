/*
 * Starts WatchdogService through WakefulBroadcastReceiver, which holds a wake lock until the
 * service calls completeWakefulIntent, so the check runs while the device sleeps.
 */
package com.telrivex.meetapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class WakfulWatchdogReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent watchdogService = new Intent(context, WatchdogService.class);
        startWakefulService(context, watchdogService);

        Log.d("WakfuleWatchdogRx", "Starting wakeful watchdog service..");
    }
}
