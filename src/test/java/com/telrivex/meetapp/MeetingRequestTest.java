/*
 * Checks the contact screen that sends meeting requests: an immediate request after a rotation,
 * contact search while the server is unreachable, a scheduled request and its stored time, a time
 * too close to reach, and the ride button after sending. Each test links this phone to other
 * phones through MeetingHost, seeds the meeting place, opens the screen with an INTENT_FIRE_TYPE
 * extra, and reads what arrives at the other phone and what the database stores.
 */
package com.telrivex.meetapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.telrivex.meetapp.MeetingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingRequestTest {

    /** Picks the date, then the time, in the pickers the screen opens. */
    private static void pick(DateTime when) {
        ((DatePickerDialog) latestDialog()).updateDate(when.getYear(), when.getMonthOfYear() - 1, when.getDayOfMonth());
        // The month is passed as getMonthOfYear() - 1 because the picker counts months from 0
        // while DateTime counts from 1; confirming the date is expected to open the time picker,
        // which is then the latest dialog.
        confirm();
        ((TimePickerDialog) latestDialog()).updateTime(when.getHourOfDay(), when.getMinuteOfHour());
        confirm();
    }

    @Test
    public void immediateRequestGoesToTheChosenContact() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000002");
        linked("+919813000001", "Ravi", ravi.number);
        meetingPlace();
        ActivityController<ContactSelectActivity> screen = Robolectric.buildActivity(ContactSelectActivity.class,
                new Intent(Host.app(), ContactSelectActivity.class).putExtra("INTENT_FIRE_TYPE", "IMMIDIET")).setup();
        // Turned, as a rotation does: the request type comes back from the saved state.
        RecyclerView list = screen.recreate().get().findViewById(R.id.contact_list);
        // Rows bind after setup, so a child is awaited before the first row is read.
        Host.await(() -> list.getChildCount() > 0, 2000);
        assertEquals("Ravi", text(list.getChildAt(0), R.id.contactItemName));

        touch(list, 0, false);
        Dialog confirm = latestDialog();
        // The confirm dialog is expected to show the contact's name upper-cased after a line
        // break.
        assertEquals("Send meeting request to\nRAVI", text(confirm, R.id.requestConfirmTextView));
        // Choosing an agenda chip before sliding puts its label into the request details as
        // agenda.
        confirm.findViewById(R.id.foodChip).performClick();
        confirm.findViewById(R.id.acceptSlide).performClick();

        // The frame type is the lower-case form of the fire type.
        JSONObject request = take(ravi, "immidiet");
        assertEquals("+919813000002", request.getString("to"));
        assertEquals("Food", request.getJSONObject("details").getString("agenda"));
        assertEquals(1, stored("Ravi").size());
        // The sent request is stored once, still Pending until the other phone answers.
        assertEquals("Pending", stored("Ravi").get(0).getAsString("status"));
        assertFalse(confirm.isShowing());
    }

    @Test
    public void searchPicksTheContactAndTheDialogWaitsForTheServer() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000004"), meena = new Host.Phone("+919813000005");
        linked("+919813000003", "Ravi", ravi.number, "Meena", meena.number);
        // The network goes, and the socket with it.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The broadcast makes the app notice the lost network; the wait confirms the socket flag
        // dropped.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.await(() -> !MeetAppService.socketConnected, 5000));
        ContactSelectActivity activity = contactSelect("IMMIDIET", null);
        RecyclerView list = activity.findViewById(R.id.contact_list);

        // The options menu is built by hand so the search item can be expanded and queried
        // directly.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem search = menu.findItem(R.id.menuSearchButton);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("mee", false);
        // The query matches one of the two contacts, so the adapter shrinks from 2 to 1 and
        // position 0 is that contact.
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 1, 3000));
        touch(list, 0, false);

        Dialog confirm = latestDialog();
        assertEquals("Send meeting request to\nMEENA", text(confirm, R.id.requestConfirmTextView));
        // With the socket down both slides are expected disabled and the failure text shown, so no
        // request can be sent.
        assertFalse(confirm.findViewById(R.id.acceptSlide).isEnabled());
        assertFalse(confirm.findViewById(R.id.cancelSlide).isEnabled());
        assertEquals("Failed to reach MeetApp server. Please check your network!", text(confirm, R.id.confirmDialogConnectionFailText));
    }

    @Test
    public void scheduledRequestCarriesItsTime() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000007");
        linked("+919813000006", "Ravi", ravi.number);
        meetingPlace();
        ContactSelectActivity activity = contactSelect("SCHEDULED", null);
        // 40 days ahead: more milliseconds than an int holds.
        DateTime meet = DateTime.now().plusDays(40).withTime(18, 30, 0, 0);
        // 40 × 86,400,000 ms is 3,456,000,000, above the int maximum of 2,147,483,647.
        pick(meet);
        sendToFirst(activity);

        JSONObject details = take(ravi, "scheduled").getJSONObject("details");
        // The unpadded pattern yyyy M d H m matches fields sent as plain numbers, e.g. 6 for June
        // rather than 06.
        assertEquals(meet.toString("yyyy M d H m"), details.getString("year") + " " + details.getString("month") + " "
                + details.getString("day") + " " + details.getString("hour") + " " + details.getString("minute"));
        // Storing may lag the send, so the row count is awaited.
        assertTrue(Host.await(() -> stored("Ravi").size() == 1, 3000));
        // The stored schedule_time is day/month/year with seconds, e.g. 18:30 kept as 18:30:00.
        assertEquals(meet.toString("dd/MM/yyyy HH:mm:ss"), stored("Ravi").get(0).getAsString("schedule_time"));
    }

    @Test
    public void unreachableTimeIsRefused() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000009");
        linked("+919813000008", "Ravi", ravi.number);
        meetingPlace();
        ContactSelectActivity activity = contactSelect("SCHEDULED", null);
        // 1000 s of travel and the 10 minute reminder don't fit in 5 minutes.
        pick(DateTime.now().plusMinutes(5));
        // 5 minutes is 300 s, less than 1000 s of travel plus 600 s of reminder, so the screen is
        // expected to refuse.
        sendToFirst(activity);

        assertTrue(Host.await(() -> latestDialog() instanceof AlertDialog, 2000));
        assertEquals("Well, this is weired!", text(latestDialog(), R.id.alertTitle));
        // The alert's positive button closes the screen; the checks below wait 500 for a scheduled
        // frame and expect none, and nothing stored.
        confirm();
        assertTrue(Host.await(activity::isFinishing, 1000));
        assertNull(ravi.take("scheduled", 500));
        assertTrue(stored("Ravi").isEmpty());
    }

    @Test
    public void uberButtonAsksForARideFromTheUserToTheMeetingPlace() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000011");
        linked("+919813000010", "Ravi", ravi.number);
        meetingPlace();
        // The action string is the one the map screen's ride button sets, so the sent request
        // should offer a ride link.
        ContactSelectActivity activity = contactSelect("IMMIDIET", "request_an_uber");
        sendToFirst(activity);

        assertTrue(Host.await(() -> latestDialog().findViewById(R.id.uberButton) != null, 3000));
        latestDialog().findViewById(R.id.uberButton).performClick();
        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ride.getAction());
        Uri link = ride.getData();
        // Pickup is the user's position and drop-off the meeting place, each compared as
        // Double.toString text.
        assertEquals(Double.toString(USER_LAT), link.getQueryParameter("pickup[latitude]"));
        assertEquals(Double.toString(PLACE_LAT), link.getQueryParameter("dropoff[latitude]"));
    }
}
