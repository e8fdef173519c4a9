package com.telrivex.meetapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class MeetAppNotifierService extends IntentService
{
    private static String logTag = "MeetAppNotifierService";

    public MeetAppNotifierService()
    {
        super("MeetAppNotifierService");
    }

    @Override
    protected void onHandleIntent(Intent mIntent)
    {
        PowerManager powerMan = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the database work and service start
        // finish, even with the screen off.
        PowerManager.WakeLock wakeLock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MeetAppNotifierServiceWakelock");
        wakeLock.acquire();

        if(mIntent != null)
        {
            MeetAppDatabaseHelper database = new MeetAppDatabaseHelper(this);
            MeetAppHelper serviceHelper = new MeetAppHelper(this);
            NotificationHelper notificationHelper = new NotificationHelper(this);

            Intent trackerIntent;

            String triggerAction = mIntent.getAction();
            Log.d(logTag,triggerAction);

            if(triggerAction.equals("com.telrivex.meetapp.SHOW_SCHEDULED_STEP_OUT_NOTIFICATION"))
            {
                // A trip starts only if the database still holds a scheduled meeting with this
                // contact and these coordinates. A schedule removed in the meantime does nothing.
                // The row is found by them, not by a number, since the row numbers change whenever
                // the table is realigned.
                int scheduleDeleteId = database.getScheduleId(mIntent.getExtras().getString("send_location_updates_to"),mIntent.getExtras().getString("action_latitude"),mIntent.getExtras().getString("action_longitude"));
                if(scheduleDeleteId > 0)
                {
                    // Its time is read before the trip service starts, as that service also removes
                    // the row.
                    String scheduleTime = database.getScheduleById(scheduleDeleteId).getAsString("schedule_time");
                    trackerIntent = new Intent(this,TripService.class);
                    trackerIntent.setAction("com.telrivex.meetapp.START_TRIP_SERVICE");
                    try
                    {
                        trackerIntent.putExtra("send_location_updates_to", mIntent.getExtras().getString("send_location_updates_to"));
                        trackerIntent.putExtra("action_latitude", mIntent.getExtras().getString("action_latitude"));
                        trackerIntent.putExtra("action_longitude", mIntent.getExtras().getString("action_longitude"));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        Log.d(logTag,"sendLocationUpdateTo is null");
                    }

                    // If a trip is already running, it is kept and this intent with its extras is
                    // dropped.
                    if(!serviceHelper.isServiceRunning(TripService.class))
                        startService(trackerIntent);

                    // That schedule row is removed with its spent alarms, the meeting with this
                    // contact, place and schedule time is marked Done, then the table is realigned.
                    database.deleteScheduleById(scheduleDeleteId);
                    if(scheduleDeleteId <= MeetAppService.pendingIntents.size())
                        MeetAppService.pendingIntents.remove(scheduleDeleteId - 1);
                    if(scheduleTime != null)
                        database.updateMeetingByKey(mIntent.getExtras().getString("send_location_updates_to"), scheduleTime, mIntent.getExtras().getString("action_latitude"), mIntent.getExtras().getString("action_longitude"), "Done");
                    database.realignScheduleTable();
                }
            }
            else if(triggerAction.equals("com.telrivex.meetapp.SHOW_REMINDER_NOTIFICATION"))
            {
                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Reminders are on by default. Only an explicit false in settings suppresses them.
                boolean isEnabled = defaultPreferences.getBoolean(getResources().getString(R.string.pref_reminder_notification_key),true);
                if(isEnabled)
                    notificationHelper.showMeetingReminder(mIntent.getExtras().getString("send_to_whom"));
            }
        }
        // The lock is released on both the null and non-null intent paths.
        wakeLock.release();
    }
}
