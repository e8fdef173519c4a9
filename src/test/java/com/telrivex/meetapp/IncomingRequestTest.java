/*
 * Tests how the app handles meeting requests that arrive from another phone. A Host.Phone on the
 * relay sends request and response frames, and each test checks the stored meeting rows,
 * notifications, message cards, frames sent back, TripService starts and alarms. Each test uses
 * its own pair of numbers on the shared relay. Helpers such as linked, stored, text and take come
 * from MeetingHost, and alarm lookup, firing and service runs come from TripHost.
 */
package com.telrivex.meetapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.telrivex.meetapp.MeetingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingRequestTest {
    /**
     * The meeting place as strings, the form the frames carry; EARLIER is a fixed past timestamp
     * in the dd/MM/yyyy HH:mm:ss form used for stored times.
     */
    private static final String LAT = Double.toString(PLACE_LAT), LON = Double.toString(PLACE_LON), EARLIER = "01/01/2020 10:00:00";

    /** The request the other phone's app sends: for now when at is null, else scheduled. */
    private static JSONObject request(Host.Phone from, String to, DateTime at) throws Exception {
        JSONObject details = new JSONObject().put("lat", LAT).put("lon", LON).put("agenda", "Work");
        if (at != null) {
            // Joda months are 1-based and every field is sent as a string: a meeting at 18:30
            // sends hour "18" and minute "30".
            details.put("year", "" + at.getYear()).put("month", "" + at.getMonthOfYear()).put("day", "" + at.getDayOfMonth())
                    .put("hour", "" + at.getHourOfDay()).put("minute", "" + at.getMinuteOfHour());
        }
        // The type string is what separates a meeting now from a scheduled one.
        return new JSONObject().put("from", from.number).put("to", to).put("type", at == null ? "immidiet" : "scheduled").put("details", details);
    }

    private static JSONObject response(Host.Phone from, String to, String schedTime) throws Exception {
        // An acceptance as the other phone sends it; schedTime is empty for a meeting now and
        // holds the dd/MM/yyyy HH:mm:ss time for a scheduled one.
        return new JSONObject().put("from", from.number).put("to", to).put("type", "meetingRequestResponse")
                .put("lat", LAT).put("lon", LON).put("schedTime", schedTime).put("response", "Accepted");
    }

    private static RecyclerView cards(String contact) throws Exception {
        Intent intent = new Intent(Host.app(), MessagingActivity.class).putExtra("contact_name", contact);
        // setup() takes the activity through create, start, resume and visible, so the list gets
        // laid out.
        RecyclerView cards = Robolectric.buildActivity(MessagingActivity.class, intent).setup().get().findViewById(R.id.cardRecyclerView);
        // The await result is not checked; if no card appears within 2 s, card() later fails on
        // the missing view holder.
        Host.await(() -> cards.findViewHolderForAdapterPosition(0) != null, 2000);
        return cards;
    }

    private static View card(RecyclerView cards, int position) {
        // The tests below treat position 0 as the first stored row and position 1 as the second.
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean notified(int id, String extra, String text) throws Exception {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Concatenating with the empty string turns a CharSequence extra into a String, and a
        // missing extra into "null", which never matches.
        return Host.await(() -> shadowOf(manager).getNotification(id) != null
                && text.equals("" + shadowOf(manager).getNotification(id).extras.get(extra)), 5000);
    }

    /** Checks that TripService was started for a trip now, sending to that number. */
    private static void tripStartedTo(String number) throws Exception {
        Intent[] trip = new Intent[1];
        // Every started service is taken off the queue, so starts of other services are consumed,
        // and the last TripService start seen wins. If none comes within 5 s, getAction below
        // throws a NullPointerException.
        Host.await(() -> {
            for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(TripService.class.getName())) trip[0] = i;
            }
            return trip[0] != null;
        }, 5000);
        // The action marks a trip for a meeting now rather than a scheduled one.
        assertEquals("com.telrivex.meetapp.START_TRIP_IMMIDIET", trip[0].getAction());
        assertEquals(number, trip[0].getStringExtra("send_location_updates_to"));
    }

    private static ScheduledAlarm alarm(String action) {
        List<ScheduledAlarm> set = TripHost.alarms("com.telrivex.meetapp." + action);
        return set.isEmpty() ? null : set.get(0);
    }

    private static long alarmAt(String action) {
        // Throws a NullPointerException when no alarm with that action is set.
        return alarm(action).triggerAtTime;
    }

    @Test
    public void incomingRequestIsStoredNotifiedAndShownAsACard() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000022");
        linked("+919813000021", "Ravi", ravi.number);
        ravi.send(request(ravi, "+919813000021", null));

        // The request is stored as Pending once the app's service has read it from the relay.
        assertTrue(Host.await(() -> stored("Ravi").size() == 1, 5000));
        assertEquals("Pending", stored("Ravi").get(0).getAsString("status"));
        assertTrue(notified(118018, Notification.EXTRA_TITLE, "New request from Ravi"));
        View card = card(cards("Ravi"), 0);
        assertEquals("Received", text(card, R.id.meetingCardDirection));
        assertEquals("Pending", text(card, R.id.meetingCardStatus));
        // A request with no date and time shows as a meeting now.
        assertEquals("Meet now", text(card, R.id.meetingCardTime));
        assertEquals("Agenda: Work", text(card, R.id.meetingCardAgenda));
        assertTrue(card.findViewById(R.id.meetingCardAcceptButton).isShown());
    }

    @Test
    public void acceptingARequestForNowStartsTheTripOnBothPhones() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000024");
        linked("+919813000023", "Ravi", ravi.number);
        ravi.send(request(ravi, "+919813000023", null));
        assertTrue(Host.await(() -> stored("Ravi").size() == 1, 5000));

        // This phone accepts Ravi's request.
        card(cards("Ravi"), 0).findViewById(R.id.meetingCardAcceptButton).performClick();
        // The acceptance goes back through the relay, addressed to the requesting number.
        JSONObject answer = take(ravi, "meetingRequestResponse");
        assertEquals("Accepted", answer.getString("response"));
        assertEquals("+919813000024", answer.getString("to"));
        // Accepting a meeting now starts a trip that sends location updates to the requester.
        tripStartedTo("+919813000024");

        // Ravi accepts this phone's request.
        meetingPlace();
        // This phone's own request goes out as a meeting now, and the other phone's acceptance
        // then updates the second stored row, index 1.
        sendToFirst(contactSelect("IMMIDIET", null));
        assertNotNull(take(ravi, "immidiet"));
        // An empty schedTime makes this an acceptance for a meeting now.
        ravi.send(response(ravi, "+919813000023", ""));
        assertTrue(Host.await(() -> "Accepted".equals(stored("Ravi").get(1).getAsString("status")), 5000));
        assertTrue(notified(118019, Notification.EXTRA_TEXT, "Ravi accepted your request"));
        tripStartedTo("+919813000024");
    }

    @Test
    public void acceptingAScheduledMeetingSetsLeaveTimeScheduleAndAlarmsOnBothSides() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000028");
        linked("+919813000027", "Ravi", ravi.number);
        Host.fix(USER_LAT, USER_LON);
        MeetAppDatabaseHelper db = new MeetAppDatabaseHelper(Host.app());

        // This phone accepts: it is to leave the travel time (about 1000 s) early.
        DateTime meet = DateTime.now().plusDays(1).withTime(18, 30, 0, 0);
        ravi.send(request(ravi, "+919813000027", meet));
        assertTrue(Host.await(() -> stored("Ravi").size() == 1, 5000));
        card(cards("Ravi"), 0).findViewById(R.id.meetingCardAcceptButton).performClick();
        // The same format the app uses for schedTime and schedule_time.
        String meetTime = meet.toString("dd/MM/yyyy HH:mm:ss");
        assertEquals(meetTime, take(ravi, "meetingRequestResponse").getString("schedTime"));
        assertTrue(Host.await(() -> db.getScheduleCount() == 1, 5000));
        assertEquals(meetTime, db.getScheduleById(1).getAsString("schedule_time"));
        // Example: 18:30:00 less 1000 s is 18:13:20, and zeroing the seconds gives 18:13:00. The
        // reminder comes 600000 ms, or ten minutes, before that, at 18:03:00. Both are compared
        // within 2 s.
        long leaveAt = meet.minusSeconds(1000).withSecondOfMinute(0).getMillis();
        assertEquals(leaveAt - 600000, alarmAt("SHOW_REMINDER_NOTIFICATION"), 2000d);
        assertEquals(leaveAt, alarmAt("SHOW_SCHEDULED_STEP_OUT_NOTIFICATION"), 2000d);

        // A boot sets the alarms again from that row (its meeting keeps no travel time), and the step-out marks it Done.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The relaunch service is run directly to set the alarms again from the stored schedule.
        TripHost.run(RelaunchAlarmManagerOnStartupService.class);
        // With no travel time on the row, the step-out now falls at the meeting time itself,
        // 18:30:00.
        assertEquals(meet.getMillis(), alarmAt("SHOW_SCHEDULED_STEP_OUT_NOTIFICATION"), 2000d);
        // Firing the step-out alarm is what marks the received meeting Done.
        TripHost.fire(alarm("SHOW_SCHEDULED_STEP_OUT_NOTIFICATION"));
        assertEquals("Done", stored("Ravi").get(0).getAsString("status"));

        // Ravi accepts: the alarms move to that meeting, again the travel time early.
        DateTime other = DateTime.now().plusDays(2).withTime(10, 0, 0, 0);
        String otherTime = other.toString("dd/MM/yyyy HH:mm:ss");
        // A request this phone sent for the other meeting, stored as Pending with a 1000 s travel
        // time, so that the acceptance below has a row to update.
        db.insertMeeting("Ravi", 0, EARLIER, otherTime, LAT, LON, "", 1000, "Pending", "Work");
        ravi.send(response(ravi, "+919813000027", otherTime));
        assertTrue(Host.await(() -> db.getScheduleCount() == 1, 5000));
        // 1000000 ms is the 1000 s travel time, and this expectation keeps the seconds: 10:00:00
        // gives 09:43:20, compared within 12 s.
        long stepOut = other.getMillis() - 1000000;
        // Awaited, because the alarm moves only after the app has processed the acceptance frame.
        assertTrue(Host.await(() -> Math.abs(alarmAt("SHOW_SCHEDULED_STEP_OUT_NOTIFICATION") - stepOut) < 12000, 5000));
        assertEquals(stepOut - 600000, alarmAt("SHOW_REMINDER_NOTIFICATION"), 12000d);
    }

    @Test
    public void scheduledMeetingsAcceptedTogetherKeepTheirOwnLeaveTimesAndAlarms() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000032");
        linked("+919813000031", "Ravi", ravi.number);
        Host.fix(USER_LAT, USER_LON);
        // Forty days apart, so a mix-up between the two meetings' leave times shows as a large
        // error.
        DateTime first = DateTime.now().plusDays(1).withTime(18, 30, 0, 0), second = first.plusDays(40);
        ravi.send(request(ravi, "+919813000031", first));
        assertTrue(Host.await(() -> stored("Ravi").size() == 1, 5000));
        ravi.send(request(ravi, "+919813000031", second));
        assertTrue(Host.await(() -> stored("Ravi").size() == 2, 5000));

        // Both accepted before either leave time is worked out.
        RecyclerView cards = cards("Ravi");
        // Both clicks happen before drain(), so the leave-time work for the two meetings overlaps,
        // and each meeting must still end up with its own result.
        card(cards, 0).findViewById(R.id.meetingCardAcceptButton).performClick();
        card(cards, 1).findViewById(R.id.meetingCardAcceptButton).performClick();
        // Waits for the AsyncTask pool to go quiet and idles the main looper before the count is
        // checked.
        Host.drain();
        assertTrue(Host.await(() -> new MeetAppDatabaseHelper(Host.app()).getScheduleCount() == 2, 5000));
        List<Long> stepOuts = new ArrayList<>();
        for (ScheduledAlarm alarm : TripHost.alarms("com.telrivex.meetapp.SHOW_SCHEDULED_STEP_OUT_NOTIFICATION")) stepOuts.add(alarm.triggerAtTime);
        // Sorted so the check does not depend on the order in which the alarms were set.
        Collections.sort(stepOuts);
        assertEquals(2, stepOuts.size());
        // Each step-out is its own meeting time less 1000 s, with the seconds zeroed, within 2 s.
        assertEquals(first.minusSeconds(1000).withSecondOfMinute(0).getMillis(), stepOuts.get(0), 2000d);
        assertEquals(second.minusSeconds(1000).withSecondOfMinute(0).getMillis(), stepOuts.get(1), 2000d);
    }

    @Test
    public void rejectAndCancelTellTheOtherPhoneAndCardsCanBeDeleted() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000030");
        linked("+919813000029", "Ravi", ravi.number);
        // A request this phone sent earlier, then one Ravi sends now.
        new MeetAppDatabaseHelper(Host.app()).insertMeeting("Ravi", 0, EARLIER, "", LAT, LON, "", 0, "Pending", "Work");
        ravi.send(request(ravi, "+919813000029", null));
        assertTrue(Host.await(() -> stored("Ravi").size() == 2, 5000));
        RecyclerView cards = cards("Ravi");

        // Rejecting the received request answers the other phone and updates row 1.
        card(cards, 1).findViewById(R.id.meetingCardRejectButton).performClick();
        assertEquals("Rejected", take(ravi, "meetingRequestResponse").getString("response"));
        assertEquals("Rejected", stored("Ravi").get(1).getAsString("status"));
        // Cancelling the sent request also tells the other phone, with the response Canceled.
        card(cards, 0).findViewById(R.id.meetingCardCancelButton).performClick();
        assertEquals("Canceled", take(ravi, "meetingRequestResponse").getString("response"));
        assertEquals("Canceled", stored("Ravi").get(0).getAsString("status"));

        // Touching card 0 and confirming deletes the canceled card, which leaves only the rejected
        // row, now at index 0.
        touch(cards, 0, true);
        confirm();
        assertTrue(Host.await(() -> cards.getAdapter().getItemCount() == 1, 2000));
        assertEquals(1, stored("Ravi").size());
        assertEquals("Rejected", stored("Ravi").get(0).getAsString("status"));
    }
}
