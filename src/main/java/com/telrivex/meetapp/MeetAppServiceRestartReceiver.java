/*
 * Responds to any non-null broadcast by posting a MeetAppService start to a Handler on the thread
 * that called onReceive. onReceive returns at once, and the start runs once the delay has passed.
 */
package com.telrivex.meetapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * A broadcast receiver that restarts MeetAppService
 * after a 2 second delay.
 */
public class MeetAppServiceRestartReceiver extends BroadcastReceiver
{
    private static long restartDelayMs = 2000;
    private static String logTag = "ServiceRestartReceiver";

    @Override public void onReceive(final Context context, Intent intent)
    {
        if (intent != null)
        {
            Log.d(logTag, "Service Restart intent received");

            Handler mHandler = new Handler();
            // Integer division turns 2000 ms into the logged "2"; a delay under 1000 ms would log
            // 0.
            Log.d(logTag,"Restarting in " + Long.toString(restartDelayMs/1000) + " Seconds...");

            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The intent names MeetAppService through the application context; context is
                    // final so the Runnable can use it after onReceive returns.
                    context.startService(new Intent(context.getApplicationContext(), MeetAppService.class));
                }
            }, restartDelayMs);
        }
    }
}
