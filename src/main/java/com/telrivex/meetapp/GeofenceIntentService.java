/*
 * Handles geofence transition intents from Google Play services location. On entering or dwelling
 * in a fence it logs an Answers event, broadcasts that the trip reached its destination and shows
 * a trip-reached notification.
 */
package com.telrivex.meetapp;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceIntentService extends IntentService
{
    public GeofenceIntentService()
    {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);

            // Get the transition type.
            int geofenceTransition = event.getGeofenceTransition();

            // Exit transitions and any other value fall through, so nothing is logged, broadcast
            // or shown for them.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)
            {
                Answers.getInstance().logCustom(new CustomEvent("Reached at meeting point"));
                Log.d("GeofenceIntentService","Reached at meeting point. Stopping trip service..");
                // Only receivers holding the TRIP_UPDATES permission get this broadcast; this
                // service doesn't stop the trip itself, so the stop the log mentions is left to a
                // receiver.
                sendBroadcast(new Intent("com.telrivex.meetapp.TRIP_REACHED_DESTINATION_BROADCAST"), "com.telrivex.meetapp.permission.TRIP_UPDATES");
                NotificationHelper helper = new NotificationHelper(this);
                helper.showTripReached();
            }
        }

    }
}
