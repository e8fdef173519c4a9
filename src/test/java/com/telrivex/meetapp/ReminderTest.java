/*
 * Tests the alarm chain for accepted meetings. When the other phone accepts, the app sets a
 * step-out alarm at meeting time minus travel time, and a reminder alarm the notify offset before
 * that. Firing them through TripHost shows the reminder and starts TripService, marks the meeting
 * Done and deletes its schedule row. Other tests hand alarm intents straight to
 * MeetAppNotifierService, or replay a boot and check that alarms are set again from the stored
 * rows. The helper and database fields work on the app's own database, which the tests fill
 * directly as the screens would.
 */
package com.telrivex.meetapp;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static com.telrivex.meetapp.TripHost.alarms;
import static com.telrivex.meetapp.TripHost.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Actions of the two alarm kinds. alarms() picks the scheduled alarms carrying each action.
     */
    private static final String STEP_OUT = "com.telrivex.meetapp.SHOW_SCHEDULED_STEP_OUT_NOTIFICATION";
    private static final String REMINDER = "com.telrivex.meetapp.SHOW_REMINDER_NOTIFICATION";
    private final MeetAppHelper helper = new MeetAppHelper(Host.app());
    private final MeetAppDatabaseHelper db = new MeetAppDatabaseHelper(Host.app());

    /** Reminders 15 minutes ahead, as SettingsActivity stores the choice. */
    private static void remindFifteenMinutesAhead() {
        // Both stores are written: the list choice "2" in the default preferences, and 15 × 60000
        // = 900000 ms in "meetapp_sp", which is the gap the tests measure between the alarms.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("pref_offset_time_key", "2").commit();
        Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit().putInt("sp_notify_offset", 15 * 60000).commit();
    }

    /** The service gets the intent an alarm of the app carries. */
    private static void deliver(Intent intent) {
        // setClass sends the intent to the notifier service whatever its action is, and
        // TripHost.run then runs that service.
        Host.app().startService(intent.setClass(Host.app(), MeetAppNotifierService.class));
        TripHost.run(MeetAppNotifierService.class);
    }

    private String status(String contact, String time) {
        for (ContentValues meeting : db.getMeetingsForContact(contact)) {
            // Matches the schedule_time string exactly and returns the first hit. An empty time
            // picks a meeting stored without a schedule time.
            if (time.equals(meeting.getAsString("schedule_time"))) return meeting.getAsString("status");
        }
        return null;
    }

    @Test
    public void acceptedMeetingRemindsThenStartsTheTrip() throws Exception {
        Host.registered("+919814000011", "Me");
        Host.phonebook("Kiran", "+919814000012");
        remindFifteenMinutesAhead();
        Host.Phone kiran = new Host.Phone("+919814000012");
        Host.meetAppService();
        // Waits until the service is linked and Kiran's number resolves to a stored contact name.
        assertTrue(Host.await(() -> Host.relay.isConnected("+919814000011")
                && !db.getContactNameByNumber("+919814000012").equals("No. not found"), 10000));
        Host.fix(30.7333, 76.7794);   // 11.1 km from the place: 1000 s by car
        String now = helper.formatDateTime(DateTime.now());
        // Seconds and milliseconds are zeroed, so parsing the formatted time back gives exactly
        // the millis the alarm was computed from.
        String at = helper.formatDateTime(DateTime.now().plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0));
        // An earlier meeting, then the scheduled request, as ContactSelectActivity stores them.
        db.insertMeeting("Kiran", 0, now, "", "30.70", "76.70", "Sector 17", 0, "Rejected", "Tea");
        db.insertMeeting("Kiran", 0, now, at, "30.8333", "76.7794", "Clock Tower", 0, "Pending", "Lunch");

        kiran.send(new JSONObject().put("from", "+919814000012").put("to", "+919814000011").put("type", "meetingRequestResponse")
                .put("lat", "30.8333").put("lon", "76.7794").put("schedTime", at).put("response", "Accepted"));
        assertTrue(Host.await(() -> alarms(STEP_OUT).size() == 1, 5000));
        ScheduledAlarm stepOut = alarms(STEP_OUT).get(0);
        ScheduledAlarm reminder = alarms(REMINDER).get(0);
        // Worked value: a meeting at 12:00:00 minus 1000 s of travel gives a step-out at 11:43:20,
        // allowed 3 s of slack.
        long leave = helper.parseDateTime(at).getMillis() - 1000 * 1000L;
        assertEquals(leave, stepOut.triggerAtTime, 3000d);
        // The reminder is exactly 900000 ms earlier, so 11:28:20 in the same example.
        assertEquals(15 * 60000L, stepOut.triggerAtTime - reminder.triggerAtTime);

        fire(reminder);
        assertEquals("Meeting with Kiran in 15 minutes.", TripHost.notification(118020).extras.getString(Notification.EXTRA_TEXT));

        fire(stepOut);
        Intent trip = TripHost.started(TripService.class);
        assertEquals("com.telrivex.meetapp.START_TRIP_SERVICE", trip.getAction());
        assertEquals("Kiran", trip.getStringExtra("send_location_updates_to"));
        // Only the scheduled meeting becomes Done. The earlier Rejected one is untouched, and its
        // schedule row is gone.
        assertEquals("Done", status("Kiran", at));
        assertEquals("Rejected", status("Kiran", ""));
        assertEquals(0, db.getScheduleCount());

        // After the table has emptied, two meetings ahead and one already past (its row waits for the next boot):
        // each step-out removes its own row, also after the earlier one's removal renumbered the rest.
        String later = helper.formatDateTime(DateTime.now().plusHours(3).withSecondOfMinute(0).withMillisOfSecond(0));
        String latest = helper.formatDateTime(DateTime.now().plusDays(1).withSecondOfMinute(0).withMillisOfSecond(0));
        String past = helper.formatDateTime(DateTime.now().minusDays(1).withSecondOfMinute(0).withMillisOfSecond(0));
        String[][] meetings = { { later, "30.8333", "Dinner" }, { latest, "30.85", "Walk" }, { past, "30.86", "Tea" } };
        for (String[] meeting : meetings) {
            // The expected count is taken before the insert, so each wait proves that one
            // acceptance added exactly one schedule row.
            int rows = db.getScheduleCount() + 1;
            db.insertMeeting("Kiran", 0, now, meeting[0], meeting[1], "76.7794", "Clock Tower", 0, "Pending", meeting[2]);
            kiran.send(new JSONObject().put("from", "+919814000012").put("to", "+919814000011").put("type", "meetingRequestResponse")
                    .put("lat", meeting[1]).put("lon", "76.7794").put("schedTime", meeting[0]).put("response", "Accepted"));
            assertTrue(Host.await(() -> db.getScheduleCount() == rows, 5000));
        }
        // Three rows but only two step-out alarms: the past meeting gets no alarm.
        assertTrue(Host.await(() -> alarms(STEP_OUT).size() == 2, 5000));
        List<ScheduledAlarm> stepOuts = alarms(STEP_OUT);
        // Sorted by trigger time, so the alarms fire in the order they would in real time.
        stepOuts.sort(Comparator.comparingLong(alarm -> alarm.triggerAtTime));
        for (ScheduledAlarm alarm : stepOuts) fire(alarm);
        assertEquals("Done", status("Kiran", later));
        assertEquals("Done", status("Kiran", latest));
        assertEquals(1, db.getScheduleCount());
        // After both removals, the one row left, now id 1, holds the past meeting.
        assertEquals(past, db.getScheduleById(1).getAsString("schedule_time"));
        kiran.close();
    }

    @Test
    public void reminderFollowsTheSettings() {
        Intent reminder = new Intent(REMINDER).putExtra("send_to_whom", "Kiran");
        // A request notification is shown first, so the reminder's content intent must carry its
        // own contact and not the extras of that earlier one.
        new NotificationHelper(Host.app()).showNewRequest("Ravi", "01/01/2020 10:00:00");
        // With the reminder switch off, the delivered alarm shows nothing.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_reminder_notification_key", false).commit();
        deliver(reminder);
        assertNull(TripHost.notification(118020));

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_reminder_notification_key", true)
                .putString("pref_offset_time_key", "4").commit();
        deliver(reminder);
        assertEquals("Meeting with Kiran in 60 minutes.", TripHost.notification(118020).extras.getString(Notification.EXTRA_TEXT));
        // Tapping it opens Kiran's messages, not those of the request shown before.
        assertEquals("Kiran", shadowOf(TripHost.notification(118020).contentIntent).getSavedIntent().getStringExtra("contact_name"));
    }

    @Test
    public void stepOutForAMeetingNoLongerScheduledStartsNothing() {
        String at = helper.formatDateTime(DateTime.now().plusHours(1).withSecondOfMinute(0).withMillisOfSecond(0));
        // The only meeting is stored as Canceled, and the step-out is addressed to schedule id 1.
        db.insertMeeting("Kiran", 0, at, at, "30.8333", "76.7794", "Clock Tower", 0, "Canceled", "Lunch");
        deliver(new Intent(STEP_OUT).putExtra("schedule_delete_id", 1).putExtra("send_location_updates_to", "Kiran")
                .putExtra("action_latitude", "30.8333").putExtra("action_longitude", "76.7794"));
        assertNull(TripHost.started(TripService.class));
        assertEquals("Canceled", status("Kiran", at));
    }

    @Test
    public void bootSetsFutureAlarmsAgainAndMarksPastMeetingsMissed() {
        remindFifteenMinutesAhead();
        DateTime future = DateTime.now().plusHours(3).withSecondOfMinute(0).withMillisOfSecond(0);
        DateTime past = DateTime.now().minusHours(1).withSecondOfMinute(0).withMillisOfSecond(0);
        String now = helper.formatDateTime(DateTime.now());
        // Both meetings carry 600 s of travel time, which the rebuilt step-outs subtract.
        db.insertMeeting("Kiran", 0, now, helper.formatDateTime(past), "30.70", "76.70", "Sector 17", 600, "Accepted", "Tea");
        db.insertMeeting("Kiran", 0, now, helper.formatDateTime(future), "30.8333", "76.7794", "Clock Tower", 600, "Accepted", "Lunch");
        // A future row whose meeting holds another time, then two meetings ahead.
        DateTime pending = future.minusHours(1), later = future.plusDays(1);
        db.insertMeeting("Ravi", 0, now, helper.formatDateTime(later), "30.75", "76.75", "Rock Garden", 600, "Accepted", "Walk");
        // Four schedule rows: one past, one whose time matches no meeting, and two that match
        // accepted meetings ahead.
        db.insertScheduledMeeting(parts(past), new LatLng(30.70, 76.70), "Kiran");
        db.insertScheduledMeeting(parts(pending), new LatLng(30.72, 76.72), "Kiran");
        db.insertScheduledMeeting(parts(future), new LatLng(30.8333, 76.7794), "Kiran");
        db.insertScheduledMeeting(parts(later), new LatLng(30.75, 76.75), "Ravi");

        // The boot broadcast starts the relaunch service, and TripHost.run then executes it.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TripHost.run(RelaunchAlarmManagerOnStartupService.class);

        List<ScheduledAlarm> stepOuts = alarms(STEP_OUT), reminders = alarms(REMINDER);
        stepOuts.sort(Comparator.comparingLong(alarm -> alarm.triggerAtTime));
        reminders.sort(Comparator.comparingLong(alarm -> alarm.triggerAtTime));
        // Only the two matching future rows get a step-out and a reminder each, and the row count
        // drops from four to three.
        assertEquals(2, stepOuts.size());
        assertEquals(2, reminders.size());
        ScheduledAlarm stepOut = stepOuts.get(0), laterStepOut = stepOuts.get(1);
        // Worked value: a 15:00 meeting with 600 s of travel gives a step-out at 14:50, with 3 s
        // of slack.
        assertEquals(future.getMillis() - 600 * 1000L, stepOut.triggerAtTime, 3000d);
        assertEquals(later.getMillis() - 600 * 1000L, laterStepOut.triggerAtTime, 3000d);
        assertEquals(15 * 60000L, stepOut.triggerAtTime - reminders.get(0).triggerAtTime);
        assertEquals(15 * 60000L, laterStepOut.triggerAtTime - reminders.get(1).triggerAtTime);
        // The step-out's schedule_delete_id must point at the row of the meeting it serves,
        // checked through its latitude.
        int id = shadowOf(stepOut.operation).getSavedIntent().getIntExtra("schedule_delete_id", 0);
        assertEquals(3, db.getScheduleCount());
        assertEquals("30.8333", db.getScheduleById(id).getAsString("lat"));
        assertEquals("30.75", db.getScheduleById(shadowOf(laterStepOut.operation).getSavedIntent().getIntExtra("schedule_delete_id", 0)).getAsString("lat"));
        // The past meeting is marked Missed and a notification asks about it. The future one stays
        // Accepted.
        assertEquals("Missed", status("Kiran", helper.formatDateTime(past)));
        assertEquals("Accepted", status("Kiran", helper.formatDateTime(future)));
        assertEquals("Did you missed the meeting?", TripHost.notification(118017).extras.getString(Notification.EXTRA_TITLE));
    }

    private static List<Integer> parts(DateTime time) {
        // Year, month, day, hour and minute, in the order insertScheduledMeeting reads them.
        return Arrays.asList(time.getYear(), time.getMonthOfYear(), time.getDayOfMonth(), time.getHourOfDay(), time.getMinuteOfHour());
    }
}
