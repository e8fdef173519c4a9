/*
 * Helper methods for the meeting app. They build single-quoted JSON packets for the server
 * (register, token update, account deletion, meeting request and response, location update, trip
 * finish, phonebook sync), work with phone numbers and contacts, and store a meeting's scheduled
 * time in the "meetapp_sp" preferences. They also compute and set the step-out alarms and query
 * the Directions service for travel time. saveScheduledTime must run before getScheduledTimeParts,
 * buildMeetingRequest (scheduled type) or scheduleAlarm, because those read back the year, month,
 * day, hour, minute and ampm keys it writes. Static fields hold process-wide flags; only
 * schedulePossible is written here.
 */
package com.telrivex.meetapp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetAppHelper {

    /**
     * Every preferences, contacts and system-service call in the instance methods goes through
     * this context.
     */
    private Context context;
    /**
     * lastJson and jsonBody hold the most recent packet body and its parsed object; each build
     * call and toJsonObject overwrite them.
     */
    private JSONObject lastJson;
    private String jsonBody;
    /**
     * Static, so these values are shared by every instance in the process rather than per helper.
     */
    public static String lastResult = "";
    private static String logTag = "MeetAppHelper";
    public static long lastUpdateTime = 0L;
    /**
     * Set to true when a scheduled alarm can be placed and false when the trip would have to start
     * in the past; scheduleAlarm and checkScheduleFeasible write it.
     */
    public static boolean schedulePossible = true;
    public static boolean tripStarted = false;
    public static boolean isSyncing = false;
    public static long defaultMeetingType = 0L;
    public static LatLng meetingLatLng, deviceLatLng;

    public MeetAppHelper(Context c) {
        context = c;
    }

    /**
     * The MeetApp server's address, host[:port], from the "meetapp_server" setting.
     */
    public static String serverAddress(Context context) {
        // Reads the same private "meetapp_sp" file that every other method here uses, falling back
        // to the built-in default when the key is absent.
        return context.getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE)
                .getString("meetapp_server", "203.0.113.10");
    }

    /**
     * The Directions web service's address, from the "directions_server" setting.
     */
    public static String directionsAddress(Context context) {
        return context.getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE)
                .getString("directions_server", "http://maps.googleapis.com");
    }

    /**
     * This function takes the basic parameters firstly and current location
     * secondly to build and return an encapsulating meeting request.
     *
     * @param fromID   The originating phone number. Must be in international format
     * @param toID     The destination phone number. Must be in international format
     * @param isImmidiet Flag to indicate, whether the meeting request is an
     *                 immidiet trip one or not
     * @param meetLatLng LatLng value of the destination
     * @return The encapsulated meeting request, or null if the
     * json builds incorrectly.
     * @see JSONObject
     */
    public JSONObject buildMeetingRequest(String fromID, String toID, long isImmidiet, LatLng meetLatLng, String meetAgenda) {
        // escape the free text so that it cannot break out of its quoted value
        String agenda = escapeValue(meetAgenda);
        // Bodies use single quotes, which org.json's lenient parser accepts, so each free-text
        // value is passed through escapeValue first.
        jsonBody = "{'from':'" + escapeValue(fromID) + "','to':'" + escapeValue(toID) + "',";

        // Any value other than 1 takes the scheduled branch, which needs the stored time parts.
        if(isImmidiet == 1) {
            jsonBody += "'type':'immidiet','details':{'lat':'" + meetLatLng.latitude +
                    "','lon':'" + meetLatLng.longitude + "','agenda':'" + agenda + "'}}";
        }
        else {
            jsonBody += "'type':'scheduled','details':{'lat':'" + meetLatLng.latitude +
                    "','lon':'" + meetLatLng.longitude + "',";
            // Reads the time saved by saveScheduledTime; index 5 (the AM/PM flag) exists only if
            // an "ampm" value was stored, otherwise res.get(5) throws.
            List<Integer> res = getScheduledTimeParts();
            jsonBody += "'year':'" + (res.get(0)).toString() +
                    "','month':'" + res.get(1).toString() +
                    "','day':'" + res.get(2).toString() +
                    "','hour':'" + res.get(3).toString() +
                    "','minute':'" + res.get(4).toString() +
                    "','ampm':'";

            // Unboxes the Integer; 0 marks AM and 1 marks PM, as getScheduledTimeParts encodes
            // them.
            if (res.get(5) == 0)
                jsonBody += "AM'";
            else
                jsonBody += "PM'";

            jsonBody += ",'agenda':'" + agenda + "'}}";
        }

        // Parsing here turns a malformed body into a null return instead of sending bad text; the
        // following null check returns the same value either way.
        lastJson = this.toJsonObject(jsonBody);

        if (lastJson != null)
            return lastJson;
        else
            return null;
    }

    /**
     * Escape a value so that it stays inside its single-quoted JSON string
     * @param value The value to escape
     * @return The escaped value, or null if the value is null
     */
    private static String escapeValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; for example Bob's becomes Bob\'s. A null value stays null
        // and is concatenated as the text null.
        return value == null ? null
                : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * This builds a JSONObject for registering/updating the FCM token against the number
     *
     * @param fromID Obviously, the number
     * @return The JSONObject or null
     * @see JSONObject
     */
    public JSONObject buildRegisterRequest(String fromID) {
        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);
        // The current FCM token is read at call time and sent with the number given by the caller,
        // not the stored one.
        jsonBody = "{'from':'" + escapeValue(fromID) + "','type':'register'," +
                "'fcm_token':'" + FirebaseInstanceId.getInstance().getToken() + "'}";

        lastJson = this.toJsonObject(jsonBody);

        if (lastJson != null)
            return lastJson;
        else
            return null;

    }

    /**
     * Build a JSONRequest for deleting the account mapped to the number on the server
     *
     * @return JSONObject corresponding to the request, or null
     * @see JSONObject
     */
    public JSONObject buildDeleteAccountRequest() {
        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);
        // The stored "phoneNumber" is used unformatted; a missing key gives an empty 'from'.
        jsonBody = "{'from':'" + escapeValue(prefs.getString("phoneNumber", "")) + "','fcm_token':'" +
                FirebaseInstanceId.getInstance().getToken() + "','type':'deleteAccount'}";
        lastJson = this.toJsonObject(jsonBody);
        if(lastJson  != null)
            return  lastJson;
        else
            return null;
    }

    /**
     * This is for requesting an update of the FCM token from the server in
     * in response to an onTokenRefresh() call
     *
     * @return the JSONObject corresponding to the tokenUpdate request, or null
     * @see JSONObject
     */
    public JSONObject buildTokenUpdateRequest() {
        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);
        String fromID = prefs.getString("phoneNumber", "");
        // Same packet shape as the register request, but the number comes from preferences and the
        // type is tokenUpdate.
        jsonBody = "{'from':'" + escapeValue(fromID) + "','type':'tokenUpdate'," +
                "'fcm_token':'" + FirebaseInstanceId.getInstance().getToken() + "'}";
        lastJson = this.toJsonObject(jsonBody);
        if(lastJson != null)
            return lastJson;
        else
            return null;
    }

    /**
     * Get the own phone number from the SharedPreferences
     *
     * @return the formatted own phone number
     * @see SharedPreferences
     */
    public String getOwnNumber () {
        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);
        String fromID = prefs.getString("phoneNumber", "");
        // Passes the stored number through formatPhoneNumber, so an empty stored value reaches
        // that method and its fallback.
        return formatPhoneNumber(fromID);
    }

    /**
     * Format the phone number as per the system being used
     *
     * @param phoneNumber The phone number to be formatted
     * @return The formatted phone number
     */
    public String formatPhoneNumber(String phoneNumber) {
        String res = phoneNumber;
        // From API 21 the number is formatted for the device locale's country; older releases use
        // the single-argument overload.
        if(Build.VERSION.SDK_INT>=21) {
            res = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
        }
        else
            res = PhoneNumberUtils.formatNumber(phoneNumber);
        // The cleanup removes brackets, dashes, underscores, whitespace, slashes and backticks,
        // leaving digits and a possible leading plus; any exception, such as fewer than ten
        // characters remaining, is logged and res is returned as it stood.
        try {
            res = res.replace("(", "");
            res = res.replace(")", "");
            res = res.replace("_", "");
            res = res.replace("-", "");
            res = res.replaceAll("\\s+", "");
            res = res.replace("[", "");
            res = res.replace("]", "");
            res = res.replace("\\", "");
            res = res.replace("/", "");
            res = res.replace("`", "");
            res = res.trim();
            // Example: if formatting left "(098) 765-43210", stripping gives "09876543210",
            // lastTen is "9876543210", and since it lacks a leading plus the result is
            // "+919876543210".
            String lastTen = res.substring(res.length() - 10);
            String firstChars = res.substring(0, 1);
            // A number that already starts with + keeps all its digits; any other is rebuilt from
            // only its last ten digits with the +91 prefix.
            if (!firstChars.equals("+")) {
                res = "+91" + lastTen;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Get the contact number corresponding to the supplied contact name
     * @param original The contact name to fetch the number for
     * @return The contact number or a marker String containing the original if no contact is found
     */
    public String getContactNumber(String original) {
        String contactNumber = null;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        // Matches the display name exactly through a bound argument, so the name is not spliced
        // into the SQL.
        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[]{original};

        Cursor contactData = context.getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                        selection, selectionArgs, null);
        // Only the first matching row's number is used when several contacts share the name.
        if (contactData.moveToFirst()) {
            contactNumber = contactData.getString(0);
        }

        // When no contact matches, the caller gets a marker text rather than null, and a toast is
        // shown.
        if (contactNumber == null) {
            contactData.close();
            Toast.makeText(context, "Number not found!", Toast.LENGTH_SHORT).show();
            return ("Original = " + original + " unsaved");
        }
        else {
            // Dumps every matching row to the log before the cursor is closed; it must run before
            // close.
            Log.d(logTag, DatabaseUtils.dumpCursorToString(contactData));
            contactData.close();
            return formatPhoneNumber(contactNumber);
        }

    }

    /**
     * Save the supplied scheduled time for the meeting into the SharedPreferences
     * file
     * @param dateTimeString The Scheduled time in its original String representation
     * @see SharedPreferences
     */
    public void saveScheduledTime(String dateTimeString) {

        try {
            Log.d(logTag, dateTimeString);
            // An empty string parses as the current time; any text not in dd/MM/yyyy HH:mm:ss
            // format throws and is caught below, so nothing is stored.
            DateTime dateTime = parseDateTime(dateTimeString);
            // Seconds are dropped, because the stored parts keep only minute precision.
            dateTime = dateTime.withSecondOfMinute(0);
            SharedPreferences prefs = context.getSharedPreferences(
                    "meetapp_sp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // The hour is stored in 24-hour form (for example 13), and ampm is stored separately,
            // derived from that same hour.
            editor.putInt("year", dateTime.getYear());
            editor.putInt("month", dateTime.getMonthOfYear());
            editor.putInt("day", dateTime.getDayOfMonth());
            editor.putInt("hour", dateTime.getHourOfDay());
            editor.putInt("minute", dateTime.getMinuteOfHour());

            // Hours 12 to 23 are PM and 0 to 11 are AM; for example 12:30 gives PM and 00:15 gives
            // AM.
            if (dateTime.getHourOfDay() > 11)
                editor.putString("ampm", "PM");
            else
                editor.putString("ampm", "AM");

            // commit writes synchronously, so a read that follows at once sees the new time.
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "JODA-TIME ERROR");
        }
    }

    /**
     * Get the fields corresponding to the scheduled time in order- respectively
     * year, month, day, hour, minute and flag (Integer) for am/pm (0 for am and 1
     * for pm), in a list of Integer objects for returning
     * @return The 6 fields in a list of Integer
     */
    public List<Integer> getScheduledTimeParts() {
        // Missing keys read as 0, so calling this before any time is saved gives zeros for the
        // date and time fields.
        List<Integer> scheduledTimeParts = new ArrayList<>();

        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);
        scheduledTimeParts.add(prefs.getInt("year", 0));
        scheduledTimeParts.add(prefs.getInt("month", 0));
        scheduledTimeParts.add(prefs.getInt("day", 0));
        scheduledTimeParts.add(prefs.getInt("hour", 0));
        scheduledTimeParts.add(prefs.getInt("minute", 0));
        // Only "AM" or "PM", in any case, add the sixth element; any other value leaves the list
        // at five entries.
        String ampm = prefs.getString("ampm", "");
        if (ampm.equalsIgnoreCase("AM"))
            scheduledTimeParts.add(0);
        else if (ampm.equalsIgnoreCase("PM"))
            scheduledTimeParts.add(1);

        return scheduledTimeParts;
    }

    /**
     * Schedule an android alarm for triggering the step out notification at the
     * correct time. The scheduling is done using the setExact() API
     * @param scheduledTimeParts A List of Integers containing the year, month, day,
     *                           hour of 24 hours format and minute in that order
     * @param travelSeconds The time in seconds to the destination
     * @param toLat Latitude of the destination
     * @param toLon Longitude of the destination
     * @param toID Phone number of the destination
     */
    public void scheduleAlarm(List<Integer> scheduledTimeParts, long travelSeconds,
                              String toLat, String toLon, String toID) {

        // The scheduled time starts from today and has each field replaced, with seconds and
        // millis zeroed to match the stored precision.
        DateTime now = DateTime.now();
        DateTime scheduledTime = new DateTime().withYear(scheduledTimeParts.get(0)).
                withMonthOfYear(scheduledTimeParts.get(1)).
                withDayOfMonth(scheduledTimeParts.get(2)).
                withHourOfDay(scheduledTimeParts.get(3)).
                withMinuteOfHour(scheduledTimeParts.get(4)).
                withSecondOfMinute(0).
                withMillisOfSecond(0);

        // A negative count means the scheduled time is already past, which makes triggerIn
        // negative too.
        Seconds sTime = Seconds.secondsBetween(now, scheduledTime);
        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);
        long difference = sTime.getSeconds() * 1000L;
        // Example: meeting 3600 s away, 1200 s of travel and a 600000 ms offset give 3600000 -
        // 1200000 - 600000 = 1800000 ms, so the reminder fires in 30 minutes.
        long triggerIn = difference - (1000 * travelSeconds) -
                prefs.getInt("sp_notify_offset", MeetAppDatabaseHelper.TEN_MINUTES_MS);

        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
        Log.d(logTag, "Now: " + dtf.print(now));
        Log.d(logTag, "Sched: " + dtf.print(scheduledTime));
        Log.d(logTag, "triggering in " + triggerIn);
        DateTime dt = DateTime.now().plusMillis((int) triggerIn);
        Log.d(logTag, "Triggering at " + dtf.print(dt));

        // Zero or a negative value means the user could not leave in time, so no alarm is set and
        // a not-possible dialog is broadcast instead.
        if (triggerIn > 0) {
            long nowInMillis = System.currentTimeMillis();
            // triggerAt is a wall-clock time in milliseconds, matching the RTC_WAKEUP alarm type
            // used below.
            long triggerAt = nowInMillis + triggerIn;

            // Carries the destination and the current scheduleCount so the notifier service knows
            // where to route and which schedule row to remove.
            Intent intent = new Intent(context, MeetAppNotifierService.class);
            intent.putExtra("schedule_delete_id", MeetAppDatabaseHelper.scheduleCount);
            intent.putExtra("action_latitude", toLat);
            intent.putExtra("action_longitude", toLon);
            intent.putExtra("send_location_updates_to", toID);
            intent.setAction("com.telrivex.meetapp.SHOW_SCHEDULED_STEP_OUT_NOTIFICATION");

            // The two intents share a request code but have different actions, so Android keeps
            // them as separate PendingIntents; FLAG_UPDATE_CURRENT replaces the extras when the
            // same code and action are reused.
            Intent remIntent = new Intent(context, MeetAppNotifierService.class);
            remIntent.putExtra("send_to_whom", toID);
            remIntent.setAction("com.telrivex.meetapp.SHOW_REMINDER_NOTIFICATION");

            // The schedule row's number is the request code, so each meeting keeps its own alarms.
            PendingIntent pendingIntent = PendingIntent.getService(context, MeetAppDatabaseHelper.scheduleCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent reminderPendingIntent = PendingIntent.getService(context, MeetAppDatabaseHelper.scheduleCount, remIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The manager is kept in the shared AlarmHolder field as well as used here.
            AlarmHolder.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The step-out notification fires one offset after the reminder, which works out to
            // the scheduled time minus the travel time; in the example above it fires 40 minutes
            // from now.
            AlarmHolder.alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    prefs.getInt("sp_notify_offset", MeetAppDatabaseHelper.TEN_MINUTES_MS) + triggerAt,
                    pendingIntent);
            // The reminder fires at triggerAt, one notify offset before the step-out notification.
            AlarmHolder.alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, reminderPendingIntent);

            // Both PendingIntents are recorded together in MeetAppService's shared list.
            NotificationIntents intents = new NotificationIntents();
            intents.setPrimaryIntent(pendingIntent);
            intents.setSecondaryIntent(reminderPendingIntent);
            MeetAppService.pendingIntents.add(intents);

            // Set only after both alarms are placed.
            schedulePossible = true;
        } else {
            // Fires an implicit broadcast with this action, so a receiver registered for it can
            // show the dialog.
            Intent dialogIntent = new Intent("com.telrivex.meetapp.SHOW_SCHEDULE_NOT_POSSIBLE_DIALOG");
            schedulePossible = false;
            context.sendBroadcast(dialogIntent);
        }
    }

    /**
     * Check if schedule is possible and update the schedulePossible variable
     * @param scheduledTimeParts The List of Integers corresponding to the scheduled time
     * @param travelSeconds The time in seconds to the destination
     * @param toLat Latitude of the destination
     * @param toLon Longitude of the destination
     * @param toID Phone number of the destination
     * @see #scheduleAlarm(List, long, String, String, String)
     */
    public void checkScheduleFeasible(List<Integer> scheduledTimeParts, long travelSeconds,
                              String toLat, String toLon, String toID) {

        DateTime now = DateTime.now();
        DateTime scheduledTime = new DateTime().withYear(scheduledTimeParts.get(0)).
                withMonthOfYear(scheduledTimeParts.get(1)).
                withDayOfMonth(scheduledTimeParts.get(2)).
                withHourOfDay(scheduledTimeParts.get(3)).
                withMinuteOfHour(scheduledTimeParts.get(4)).
                withSecondOfMinute(0).
                withMillisOfSecond(0);

        // The time arithmetic repeats scheduleAlarm's exactly, so the two methods agree on whether
        // a schedule is possible.
        Seconds sTime = Seconds.secondsBetween(now, scheduledTime);
        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);
        long difference = sTime.getSeconds() * 1000L;
        // No alarm is set here; the result only updates schedulePossible and may broadcast the
        // dialog.
        long triggerIn = difference - (1000 * travelSeconds) -
                prefs.getInt("sp_notify_offset", MeetAppDatabaseHelper.TEN_MINUTES_MS);

        // Same threshold as scheduleAlarm: only a strictly positive time before departure counts
        // as possible.
        if (triggerIn > 0) {

            schedulePossible = true;
        } else {
            Intent dialogIntent = new Intent("com.telrivex.meetapp.SHOW_SCHEDULE_NOT_POSSIBLE_DIALOG");
            schedulePossible = false;
            context.sendBroadcast(dialogIntent);
        }
    }

    /**
     * Convert the supplied String to JSON
     * @param message The String to be converted to JSON
     * @return The JSON built from the supplied String
     * @see JSONObject
     */
    public JSONObject toJsonObject(String message) {
        try {
            // The result is also stored in lastJson, so any call here overwrites the last built
            // request.
            lastJson = new JSONObject(message);
            return lastJson;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("MeetAppServerComm", "JSON create Exception: " + message);
            return null;
        }
    }

    /**
     * Get the meeting location from the shared preferences
     * @see SharedPreferences
     * @return The meeting location as a LatLng object
     */
    public LatLng getMeetLocation() {
        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);
        // Both values are stored as strings; if either key is missing, parsing the empty default
        // throws NumberFormatException, so the location must be saved before this is called.
        return new LatLng(Double.parseDouble(prefs.getString("meet_lat", "")),
                Double.parseDouble(prefs.getString("meet_lon", "")));
    }

    /**
     * Check if a particular fully qualified service is running or not
     * @see ActivityManager
     * @param serviceClass Fully qualified name (.class) of the service
     * @return true if running else false
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names without regard to case against every service
            // the ActivityManager reports.
            if (serviceClass.getName().equalsIgnoreCase(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the country calling code prefix for the current country as detected from
     * the SIM if available.
     *
     * @return The country calling prefix
     * @see TelephonyManager
     */
    public String getCountryCodePrefix() { // using SIM country code
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // for example value of android.telephony.TelephonyManager.getSimCountryIso() is "in" for india
        String countryCode = tm.getSimCountryIso();
        // The table is matched on uppercase ISO codes, so the SIM value is uppercased before
        // comparing.
        countryCode = countryCode.toUpperCase();
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        String prefix = "";
        // Each resource entry is "prefix,ISO"; the first entry whose ISO part matches supplies the
        // prefix.
        for (int i = 0; i < rl.length; i++) {
            String[] getIso = rl[i].split(",");
            if (getIso[1].trim().equals(countryCode.trim())) {
                prefix = getIso[0];
                break;
            }
        }
        // When no entry matches, the result is just "+".
        return "+" + prefix;
    }

    /**
     * Check the validity of the phone number supplied
     * @param phone The phone number as a String
     * @return true if the phone number is valid else false
     */
    public boolean isValidPhone(String phone) {
        CharSequence inputString = phone;
        Pattern pattern = Patterns.PHONE;
        Matcher matcher = pattern.matcher(inputString);
        // matches() requires the whole string to fit the platform phone pattern, not just a part
        // of it.
        return matcher.matches();
    }

    /**
     * Build the meetapp sync request
     * @see SharedPreferences
     * @return The JSON extended phonebook sync request in a String representation
     */
    public String buildSyncRequest() {
        String result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "meetapp_sp", Context.MODE_PRIVATE);
            // Queries every phone row; a contact with several numbers adds one entry per number.
            Cursor cursor = context.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            String syncRequest = "{'phonebook':{";
            long contactCount = 0L;
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Keys are 1-based running counts, so two numbers give
                // 'phonebook':{'1':'...','2':'...'} and a total of 2.
                syncRequest += "'" + Long.toString(++contactCount) + "':'" + escapeValue(number) + "',";
            }
            cursor.close();
            int index = syncRequest.lastIndexOf(",");
            // An empty phonebook leaves no comma to drop.
            if (index != -1) syncRequest = syncRequest.substring(0, index);
            // The body is returned as text and is never parsed here, so no check is made that it
            // is well-formed JSON.
            syncRequest = syncRequest + "},'total':'" + Long.toString(contactCount) + "',";

            // The sender is the stored number after formatPhoneNumber, so it has the same shape as
            // getOwnNumber.
            syncRequest = syncRequest + "'from':'" + escapeValue(formatPhoneNumber(prefs.getString("phoneNumber", ""))) + "','type':'syncRequest'}";
            result = syncRequest;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "attempt to generate malformed JSON");
            // Callers must check for this literal "fail" text, since any exception, including a
            // failed contacts query, ends here.
            result = "fail";
        }
        return result;
    }

    /**
     * Get the contact name corresponding to the supplied contact number
     * @param phoneNumber The phone number to fetch the contact for
     * @return The contact name or blank String if not found
     */
    public String getContactName(String phoneNumber) {
        String contactName = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        try {
            // The lookup URI is already built from the full number, so this trim only affects the
            // number logged on failure; a number shorter than ten characters throws here and the
            // result becomes "Error".
            phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            // PhoneLookup matches numbers loosely; only the first row's display name is used, and
            // no match leaves the empty string.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "getContactName error! PHONE_NO: " + phoneNumber);
            // "Error" lets callers tell a failed lookup apart from an unmatched number, which
            // returns "".
            contactName = "Error";
        }
        return contactName;
    }

    /**
     * Format the duration in seconds to user friendly format
     * @param totalSecs Time in seconds
     * @return Friendly String representation of the time
     */
    public String formatDuration(long totalSecs) {
        String result;

        // Example: 3725 seconds gives 1 hour and 125 / 60 = 2 minutes, shown as "1 Hours : 2
        // Mins"; seconds beyond whole minutes are dropped.
        long hours = totalSecs / 3600;
        long minutes = (totalSecs % 3600) / 60;

        // Under an hour only minutes are shown, so 59 seconds displays as "0 Mins".
        if (hours > 0) {
            result = String.format(Locale.getDefault(), "%d Hours : %d Mins", hours, minutes);
        } else {
            result = String.format(Locale.getDefault(), "%d Mins", minutes);
        }

        return result;
    }

    /**
     * Parse the duration and convert it to seconds
     * @param duration The duration the parse
     * @return The converted duration in seconds
     */
    public int parseDurationMinutes(String duration) {
        int mins = 0;
        duration = duration.trim();
        String[] pieces = duration.split("\\s+");

        // The input is expected as "N mins" or "N hour(s) M mins", split on whitespace; any text
        // containing "hour" takes the second branch.
        if(!duration.toLowerCase().contains("hour")) {
            mins = Integer.parseInt(pieces[0])*60;
        }
        else {
            // Example: "1 hour 20 mins" gives 1*3600 + 20*60 = 4800, which is a count of seconds;
            // a non-numeric piece throws NumberFormatException.
            int hrs = Integer.parseInt(pieces[0])*3600;
            mins = hrs + Integer.parseInt(pieces[2])*60;
        }
        return mins;
    }

    /**
     * Build a location update packet to send to a selected friend
     * @param to The phone number of the friend
     * @param curLat The current latitude
     * @param curLon The current longitude
     * @param distance The current distance to the destination
     * @param duration The current duration to the destination
     * @return The String representation of the packet for sending up to the server
     */
    public String buildLocationUpdate (String to, String curLat, String curLon,
                                       String distance, String duration) {
        String travelMode;
        SharedPreferences prefs = context.getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The "auto" setting defers to the separately stored auto_travelling_mode; both fall back
        // to driving.
        if (prefs.getString("travelling_mode", "driving").equals("auto"))
            travelMode = prefs.getString("auto_travelling_mode", "driving");
        else
             travelMode = prefs.getString("travelling_mode", "driving");

        // Every field is escaped, because location, distance and duration arrive as free strings.
        String privacyDetails = "{'from':'" + escapeValue(getOwnNumber()) + "','to':'" + escapeValue(to) + "','type':'locationUpdate'," +
                "'details':{'lat':'" + escapeValue(curLat) + "','lon':'" + escapeValue(curLon) + "','distance':'" + escapeValue(distance) +
                "','duration':'" + escapeValue(duration) + "','mode':'" + escapeValue(travelMode) + "','privacyEnabled':'";

            // privacyEnabled is the inverse of the share switch, which defaults to on, so with no
            // setting saved the packet says 'false'.
            if (mainPrefs.getBoolean(context.getResources()
                            .getString(R.string.pref_location_share_switch), true))
                privacyDetails += "false'}}";
            else
                privacyDetails += "true'}}";
        // Parsing and reserializing turns the single-quoted body into standard double-quoted JSON
        // text before it is returned.
        return this.toJsonObject(privacyDetails).toString();
    }

    /**
     * Format the supplied joda DateTime as dd/MM/yyyy HH:mm:ss
     * @param dateTime The DateTime to format
     * @return The printable formatted time String
     */
    public String formatDateTime(DateTime dateTime) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
        return dtf.print(dateTime);
    }

    /**
     * Format the supplied joda DateTime to locale specific format
     * @param dateTime The DateTime to parse
     * @return The printable locale specific formatted time String
     */
    public String formatDateTimeLocale(DateTime dateTime) {
        String res;
        DateTimeFormatter dtf;

        // Follows the device's 12 or 24 hour setting; the 12-hour pattern adds the AM/PM marker.
        if (DateFormat.is24HourFormat(context)) {
            dtf = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
            res = dtf.print(dateTime);
        } else {
            dtf = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss a");
            res = dtf.print(dateTime);
        }
        return res;
    }

    /**
     * Parse the date String and return joda DateTime in a default locale
     * @param dateTimeString The String for parsing as a DateTime type
     * @return The parsed DateTime
     * @see DateTime
     */
    public DateTime parseDateTime(String dateTimeString) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
        // An empty string is replaced by the current time, formatted and then reparsed, which
        // drops any milliseconds.
        if (dateTimeString.equals("")) {
            dateTimeString = formatDateTime(DateTime.now());
        }
        // Parsing is strict to the dd/MM/yyyy HH:mm:ss pattern, so any other layout throws.
        return DateTime.parse(dateTimeString, dtf.withLocale(Locale.getDefault()));
    }

    /**
     * Format the scheduled time String parts to DateTime and return its
     * dd/MM/yyyy HH:mm:ss String representation
     * @return Printable String corresponding to the selected scheduled
     *         time
     */
    public String getScheduledTimeString() {
        List<Integer> scheduledTimeParts = getScheduledTimeParts();
        // Built the same way as in scheduleAlarm, from today with each stored field replaced, so
        // the printed time matches what the alarm uses.
        DateTime scheduledTime = new DateTime().withYear(scheduledTimeParts.get(0)).
                withMonthOfYear(scheduledTimeParts.get(1)).
                withDayOfMonth(scheduledTimeParts.get(2)).
                withHourOfDay(scheduledTimeParts.get(3)).
                withMinuteOfHour(scheduledTimeParts.get(4)).
                withSecondOfMinute(0).
                withMillisOfSecond(0);
        return formatDateTime(scheduledTime);
    }

    /**
     * Use the Android Geocoder to get the corresponding address
     * @param latV Latitude to get the address for
     * @param lonV Longitude to get the address for
     * @return The fulladdress String or "Address not found" if not found
     */
    public String getAddressFromLatLng (double latV, double lonV) {
        List<Address> addressList = new ArrayList<>();
        String fullAddress;

        try {
            Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
            // Asks for at most one result; an empty list makes get(0) throw, which falls through
            // to the not-found text along with any geocoder failure.
            addressList = geoCoder.getFromLocation(latV, lonV, 1);
            Address address = addressList.get(0);
            fullAddress = address.getAddressLine(0);
        }
        catch (Exception e){
            e.printStackTrace();
            Log.d(logTag, "Exception while using geocoder");
            // Any failure, including no network or no result, returns this fixed text instead of
            // throwing.
            fullAddress = "Address not found";
        }
        return fullAddress;
    }

    /**
     * Build meeting request response for sending up to the server
     * @param from Mandatory from tag
     * @param meetLat Latitude
     * @param meetLon Longitude
     * @param timeOfScheduling The String representation of the scheduling time
     * @param response Whether the request is accepted or declined?
     * @return The meeting request response packet as a String
     */
    public String buildMeetingResponse(String from, String meetLat, String meetLon, String timeOfScheduling,
                                       String response) {
        // The 'from' argument is resolved through getContactNumber and then formatted; if no
        // contact matches, the marker text from getContactNumber goes into 'to'.
        return ("{'from':'" + escapeValue(getOwnNumber()) + "','to':'" + escapeValue(formatPhoneNumber(getContactNumber(from))) + "'," +
                "'type':'meetingRequestResponse','lat':'" + escapeValue(meetLat) + "','lon':'" + escapeValue(meetLon) +
                "','schedTime':'" + escapeValue(timeOfScheduling) + "','response':'" + escapeValue(response) + "'}");
    }

    /**
     * Build and return the trip finish packet to send to the server
     * @param to Mandatory to parameter
     * @param reason The reason for finishing the trip
     * @return The packet String
     */
    public String buildTripFinish(String to, String reason) {
        return ("{'from':'" + escapeValue(getOwnNumber()) + "','to':'" + escapeValue(to) + "'," +
                "'type':'tripFinish','reason':'" + escapeValue(reason) + "'}");
    }

    /**
     * Fetch the travel duration given current location and supplied destination LatLng
     * using Google Maps API
     * @param curLoc Current location
     * @param dstLat Destination latitude
     * @param dstLong Destination longitude
     * @return Duration in seconds to the target destination, or 0 on failure
     */
    public long fetchTravelDuration(Location curLoc, String dstLat, String dstLong) {

        SharedPreferences prefs = context.getSharedPreferences(
                "meetapp_sp", Context.MODE_PRIVATE);

        OkHttpClient client = new OkHttpClient();
        String travelMode = null;
        // The travel mode is resolved the same way as in buildLocationUpdate, so the duration
        // matches the mode that is reported.
        if (prefs.getString("travelling_mode", "driving").equals("auto"))
            travelMode = prefs.getString("auto_travelling_mode", "driving");
        else
            travelMode = prefs.getString("travelling_mode", "driving");

        // The base address comes from the "directions_server" setting; coordinates are
        // concatenated as given, without URL encoding.
        String url = directionsAddress(context) + "/maps/api/directions/json?sensor=false&units=metric" + "&mode=" + travelMode +
                "&origin=" + curLoc.getLatitude() + "," + curLoc.getLongitude() + "&destination=" + dstLat + "," + dstLong;

        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response;

        try {
            response = client.newCall(request).execute();

            try {
                JSONObject rootObject = new JSONObject();
                try {
                    // A null body is caught, leaving rootObject empty, so the route lookup below
                    // throws JSONException and the method returns 0.
                    rootObject = new JSONObject(response.body().string());
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.d(logTag, "OkHttp synchronous - NullPointer");
                }
                // Reads routes[0].legs[0].duration; a response with no routes throws
                // JSONException, which is caught below.
                JSONObject durationObject = rootObject.getJSONArray("routes").getJSONObject(0)
                        .getJSONArray("legs").getJSONObject(0).getJSONObject("duration");

                // The Directions duration "value" is in seconds, which scheduleAlarm multiplies by
                // 1000.
                return durationObject.getLong("value");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(logTag, "OkHttp Synchronous - Malformed JSON");
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            Log.d(logTag, "OkHttp synchronous execute error!");
        }
        // 0 stands for every failure; because execute blocks, this method cannot run on Android's
        // main thread.
        return 0L;
    }

    /**
     * Interpolate between min and max to obtain a factor based on the
     * supplied fraction nVal within newMin and newMax range.
     *
     * @param nVal Current fraction value
     * @param min  Small value
     * @param max  Maximum value
     * @param newMin Lowest number which you want in output
     * @param newMax highest number which you want in output
     * @return fraction factor corresponding to the supplied value
     */
    public float interpolate(float nVal, float min, float max, float newMin, float newMax) {
        float newRange = newMax - newMin;
        float oldRange = max - min;
        // Maps nVal linearly from [min, max] to [newMin, newMax]; for example 0.5 in [0, 1] mapped
        // to [10, 20] gives 0.5*10/1 + 10 = 15.
        return (((nVal - min) * newRange) / oldRange) + newMin;
    }

    /**
     * Sort ArrayList of ContactItem objects by name, ignoring case
     * @param originalUnsorted The unsorted ArrayList of ContactItem objects
     * @return The sorted ArrayList of ContactItem objects
     * @see ContactItem
     */
    public ArrayList<ContactItem> sortByName(ArrayList<ContactItem> originalUnsorted) {
        Collections.sort(originalUnsorted, new Comparator<ContactItem>() {
            @Override
            public int compare(ContactItem lhs, ContactItem rhs) {
                // Case-insensitive name order; a null name throws.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        // The list is sorted in place, so the return value is the same list the caller passed in.
        return originalUnsorted;
    }

    /**
     * Sort and return the ArrayList of Strings corresponding to DateTime objects
     * @param stringDateList The unsorted ArrayList of Strings to sort
     * @return The sorted ArrayList of Strings
     */
    public ArrayList<String> sortDateStrings(ArrayList<String> stringDateList) {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<DateTime> dateTimes = new ArrayList<>();
        // Each entry must be in dd/MM/yyyy HH:mm:ss format or be empty; an empty entry becomes the
        // current time, and any other format throws.
        for(int i=0;i<stringDateList.size();i++)
            dateTimes.add(parseDateTime(stringDateList.get(i)));

        // Sorting is chronological rather than by the text, so "02/01/2024 ..." comes after
        // "31/12/2023 ...".
        Collections.sort(dateTimes, new Comparator<DateTime>() {
            @Override
            public int compare(DateTime lhs, DateTime rhs) {
                return  lhs.compareTo(rhs);
            }
        });

        // The strings are rebuilt from the parsed values, so the output is a new, normalized list
        // and the input is left unchanged.
        for(int j=0;j<dateTimes.size();j++)
            result.add(formatDateTime(dateTimes.get(j)));

        return result;
    }
}
