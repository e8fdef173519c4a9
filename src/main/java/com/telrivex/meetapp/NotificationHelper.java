/*
 * Builds and posts the app's notifications for trips, meeting requests, reminders, pushes and
 * missed meetings. Each method overwrites the shared intent, pendingIntent, builder and
 * notification fields, so concurrent calls on one instance can mix them up. Posting uses fixed
 * ids, and a notice replaces any visible notice with the same id. Trip-started, trip-reached,
 * request-response and trip-ended all share 118019, while the other notices each have their own
 * id. buildTripNotification returns its notification instead of posting it.
 */
package com.telrivex.meetapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Helper class used to manage application notifications.
 */

public class NotificationHelper {

    private Context context;
    /**
     * These fields are rewritten by every call and carry nothing from one call that a later call
     * reads. The one exception is builder in showTripEnded.
     */
    private Intent intent;
    private PendingIntent pendingIntent;
    private Notification.Builder builder;
    private Notification notification;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Show a notification when a contact starts a trip to the user.
     */

    public void showTripStarted(String contactName){

        // The intent has no target. FLAG_ONE_SHOT lets the PendingIntent be sent at most once.
        intent = new Intent();
        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // setOnlyAlertOnce makes a repost under the same id update the notification quietly.
        // DEFAULT_ALL asks for the default sound, vibration and lights.
        builder = new Notification.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.meetapp_logo)
                .setTicker(contactName + "'s trip started")
                .setContentTitle("Ready to meet " + contactName + "?")
                .setContentText(contactName + " is on the way!")
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);

        notification = builder.build();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 118019 is shared with showTripReached, showRequestResponse and showTripEnded, so
        // whichever of them posts last replaces the others.
        notificationManager.notify(118019,notification);
    }

    /**
     * Show a notification when the user reached the meeting destination.
     */

    public void showTripReached(){

        intent = new Intent(this.context,TripActivity.class);
        // The action is part of Intent equality. Without it this intent would equal
        // buildTripNotification's, which also targets TripActivity with request code 0, and
        // getActivity would return that existing PendingIntent instead of a new one.
        intent.setAction("com.telrivex.meetapp.TRIP_REACHED_DESTINATION_BROADCAST");

        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        builder = new Notification.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.meetapp_logo)
                .setTicker("Ending trip..")
                .setContentTitle("Reached successfully ")
                .setContentText("You reached at your meeting destination!")
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);

        notification = builder.build();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(118019,notification);
    }


    /**
     * Show a push notification with the given message.
     */

    public void showPushNotification(String message){

        // Uses its own id 118021, so a push never replaces a trip or request notice. It does not
        // call setOnlyAlertOnce, so a repost alerts again.
        intent = new Intent();
        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        builder = new Notification.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.meetapp_logo)
                .setTicker("New MeetApp Notification")
                .setContentTitle("MeetApp Push notification")
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);

        notification = builder.build();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(118021,notification);
    }

    /**
     * Show notification reminder before starting a session: interval depends on user settings.
     */

    public void showMeetingReminder(String contactName){

        intent = new Intent(this.context, MessagingActivity.class);
        intent.putExtra("contact_name", contactName);

        // showNewRequest and showRequestResponse also target MessagingActivity with request code 0
        // and no action. Extras are ignored when intents are compared, so all three share one
        // PendingIntent. FLAG_UPDATE_CURRENT replaces its extras with this call's, so tapping an
        // older notice still on screen opens with the newest extras.
        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The stored value is an index that both switches turn into minutes. For example, "2"
        // becomes 2 and then "15". Any other text, including the default "10", maps to -1, matches
        // no case, and is shown as stored, so the default reads "10 minutes".
        String remerber_me_time = sharedPreferences.getString("pref_offset_time_key","10");
        int get_time;
        String time_scale = remerber_me_time;

        switch(remerber_me_time){
            case "0": get_time =0; break;
            case "1": get_time = 1; break;
            case "2": get_time = 2; break;
            case "3": get_time = 3; break;
            case "4": get_time = 4; break;
            default: get_time = -1;
        }

        switch (get_time){
            case 0: time_scale = "5"; break;
            case 1: time_scale = "10"; break;
            case 2: time_scale = "15"; break;
            case 3: time_scale = "30"; break;
            case 4: time_scale = "60"; break;
        }

        builder = new Notification.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.meetapp_logo)
                .setTicker("Meeting reminder!")
                .setContentTitle("Meeting reminder!")
                .setContentText("Meeting with " + contactName + " in " + time_scale + " minutes.")
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);

        notification = builder.build();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses its own id 118020, so a reminder replaces only an earlier reminder.
        notificationManager.notify(118020,notification);
    }

    /**
     * Build the notification shown during a trip.
     * @param contactName The contact name.
     * @param tripDestinationAddress The destination of the trip.
     *
     * @return The notification object.
     */

    public Notification buildTripNotification(String contactName, String tripDestinationAddress){

        intent = new Intent(this.context, TripActivity.class);
        // With flags 0, an existing equal PendingIntent is returned unchanged. The caller decides
        // how the returned notification is posted.
        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, 0);

        builder = new Notification.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.meetapp_logo)
                .setTicker("Trip session have been started.")
                .setContentTitle("Meeting with " + contactName)
                .setContentText("Starting trip to " + tripDestinationAddress)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.marker_icon_vector,"Show map", pendingIntent)
                .setPriority(Notification.PRIORITY_MAX);

        notification = builder.build();
        return notification;
    }

    /**
     * Notify the user of a meeting missed while the device was turned off.
     */

    public void showMissedMeeting(){
        // Opens MyMeetingsActivity when tapped and is posted under its own id 118017.
        intent = new Intent(this.context, MyMeetingsActivity.class);
        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, 0);

        builder = new Notification.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.meetapp_logo)
                .setTicker("Did you missed the meeting?")
                .setContentTitle("Did you missed the meeting?")
                .setContentText("Your device was turned off so we were unable to notify you.")
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);

        notification = builder.build();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(118017,notification);
    }

    /**
     * Notify the user of a new meeting request from a contact.
     */

    public void showNewRequest(String contactName, String timestamp){

        intent = new Intent(this.context,MessagingActivity.class);
        intent.putExtra("contact_name", contactName);
        // req_timestamp travels alongside contact_name. Because the PendingIntent is shared and
        // its extras are replaced, a later showRequestResponse or showMeetingReminder leaves it
        // with no req_timestamp.
        intent.putExtra("req_timestamp", timestamp);
        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new Notification.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.meetapp_logo)
                .setTicker("New MeetApp request")
                .setContentTitle("New request from "+contactName)
                .setContentText("Tap to see meeting details.")
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);

        notification = builder.build();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(118018,notification);
    }

    /**
     * Notify the user of a contact's response to their request.
     * @param contactName The contact name.
     * @param reqStatus The new request status.
     */

    public void showRequestResponse(String contactName, String reqStatus){

        intent = new Intent(this.context,MessagingActivity.class);

        intent.putExtra("contact_name", contactName);

        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new Notification.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.meetapp_logo)
                .setTicker("MeetApp notification")
                .setContentTitle("Notification from "+contactName)
                .setContentText(contactName + " " + reqStatus.toLowerCase() + " your request")
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);

        notification = builder.build();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(118019,notification);
    }

    /**
     * Show a notification when a trip have been ended.
     * @param contactName The other contact name.
     * @param tripStatus The trip status(finish_reached,finish_user_abort)
     */

    public void showTripEnded(String contactName, String tripStatus){

        intent = new Intent();
        Log.d("MeetAppNotifier",tripStatus);

        pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The two statuses are matched case-insensitively, so "FINISH_REACHED" also works. Any
        // other value builds nothing new, and build below uses whatever builder an earlier call on
        // this instance left.
        if(tripStatus.equalsIgnoreCase("finish_reached")) {
                builder = new Notification.Builder(this.context)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.meetapp_logo)
                        .setTicker("MeetApp notification")
                        .setContentTitle("Trip has been ended by " + contactName)
                        .setContentText(contactName + " has reached the meeting destination")
                        .setContentIntent(pendingIntent)
                        .setOnlyAlertOnce(false)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_MAX);
        }
        else if(tripStatus.equalsIgnoreCase("finish_user_abort")){
            builder = new Notification.Builder(this.context)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.meetapp_logo)
                    .setTicker("MeetApp notification")
                    .setContentTitle("Trip has been ended by " + contactName)
                    .setContentText(contactName + " decided to quit this trip")
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(false)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX);
        }

        notification = builder.build();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(118019,notification);
    }
}
