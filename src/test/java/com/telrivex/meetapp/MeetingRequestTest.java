package com.telrivex.meetapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingRequestTest {

    private static ContactSelectActivity contactSelect(String fireType, String action) throws Exception {
        Intent intent = new Intent(Host.app(), ContactSelectActivity.class).putExtra("INTENT_FIRE_TYPE", fireType).setAction(action);
        ContactSelectActivity activity = Robolectric.buildActivity(ContactSelectActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.contact_list);
        Host.await(() -> list.getChildCount() > 0, 2000);
        return activity;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static ArrayList<ContentValues> stored(String contact) {
        return new MeetAppDatabaseHelper(Host.app()).getMeetingsForContact(contact);
    }

    /** Picks the date, then the time, in the pickers the screen opens. */
    private static void pick(DateTime when) {
        DatePickerDialog date = (DatePickerDialog) MeetingHost.latestDialog();
        date.updateDate(when.getYear(), when.getMonthOfYear() - 1, when.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) MeetingHost.latestDialog();
        time.updateTime(when.getHourOfDay(), when.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void immediateRequestGoesToTheChosenContact() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000002");
        MeetingHost.linked("+919813000001", ravi, "Ravi");
        MeetingHost.meetingPlace();
        RecyclerView list = contactSelect("IMMIDIET", null).findViewById(R.id.contact_list);
        assertEquals("Ravi", ((TextView) list.getChildAt(0).findViewById(R.id.contactItemName)).getText().toString());

        MeetingHost.touch(list, 0, false);
        Dialog confirm = MeetingHost.latestDialog();
        assertEquals("Send meeting request to\nRAVI", text(confirm, R.id.requestConfirmTextView));
        confirm.findViewById(R.id.foodChip).performClick();
        confirm.findViewById(R.id.acceptSlide).performClick();

        JSONObject request = MeetingHost.take(ravi, "immidiet");
        assertNotNull(request);
        assertEquals("+919813000002", request.getString("to"));
        assertEquals("Food", request.getJSONObject("details").getString("agenda"));
        assertEquals(Double.toString(MeetingHost.PLACE_LAT), request.getJSONObject("details").getString("lat"));
        assertEquals(1, stored("Ravi").size());
        assertEquals("Pending", stored("Ravi").get(0).getAsString("status"));
        assertEquals("Food", stored("Ravi").get(0).getAsString("agenda"));
        assertFalse(confirm.isShowing());
    }

    @Test
    public void searchPicksTheContactAndTheDialogWaitsForTheServer() throws Exception {
        Host.phonebook("Ravi", "+919813000004", "Meena", "+919813000005");
        MeetingHost.offline("+919813000003");
        // What an earlier sync left: the phonebook copy and the two numbers the server knows.
        MeetAppDatabaseHelper db = new MeetAppDatabaseHelper(Host.app());
        db.syncContacts();
        db.addSyncNumber("+919813000004");
        db.addSyncNumber("+919813000005");
        ContactSelectActivity activity = contactSelect("IMMIDIET", null);
        RecyclerView list = activity.findViewById(R.id.contact_list);
        assertEquals(2, list.getAdapter().getItemCount());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem search = menu.findItem(R.id.menuSearchButton);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("mee", false);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 1, 3000));
        MeetingHost.touch(list, 0, false);

        Dialog confirm = MeetingHost.latestDialog();
        assertEquals("Send meeting request to\nMEENA", text(confirm, R.id.requestConfirmTextView));
        assertFalse(confirm.findViewById(R.id.acceptSlide).isEnabled());
        assertFalse(confirm.findViewById(R.id.cancelSlide).isEnabled());
        assertEquals("Failed to reach MeetApp server. Please check your network!", text(confirm, R.id.confirmDialogConnectionFailText));
        assertTrue(confirm.findViewById(R.id.confirmDialogConnectionFailText).isShown());
    }

    @Test
    public void scheduledRequestCarriesItsTime() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000007");
        MeetingHost.linked("+919813000006", ravi, "Ravi");
        MeetingHost.meetingPlace();
        ContactSelectActivity activity = contactSelect("SCHEDULED", null);
        DateTime meet = DateTime.now().plusDays(1).withTime(18, 30, 0, 0);
        pick(meet);
        MeetingHost.touch(activity.findViewById(R.id.contact_list), 0, false);
        MeetingHost.latestDialog().findViewById(R.id.acceptSlide).performClick();

        JSONObject details = MeetingHost.take(ravi, "scheduled").getJSONObject("details");
        assertEquals(Integer.toString(meet.getYear()), details.getString("year"));
        assertEquals(Integer.toString(meet.getMonthOfYear()), details.getString("month"));
        assertEquals(Integer.toString(meet.getDayOfMonth()), details.getString("day"));
        assertEquals("18", details.getString("hour"));
        assertEquals("30", details.getString("minute"));
        assertTrue(Host.await(() -> stored("Ravi").size() == 1, 3000));
        assertEquals(meet.toString("dd/MM/yyyy HH:mm:ss"), stored("Ravi").get(0).getAsString("schedule_time"));
    }

    @Test
    public void unreachableTimeIsRefused() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000009");
        MeetingHost.linked("+919813000008", ravi, "Ravi");
        MeetingHost.meetingPlace();
        ContactSelectActivity activity = contactSelect("SCHEDULED", null);
        // 1000 s of travel and the 10 minute reminder don't fit in 5 minutes.
        pick(DateTime.now().plusMinutes(5));
        MeetingHost.touch(activity.findViewById(R.id.contact_list), 0, false);
        MeetingHost.latestDialog().findViewById(R.id.acceptSlide).performClick();

        assertTrue(Host.await(() -> MeetingHost.latestDialog() instanceof AlertDialog, 2000));
        AlertDialog refusal = (AlertDialog) MeetingHost.latestDialog();
        assertEquals("Well, this is weired!", text(refusal, R.id.alertTitle));
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(activity::isFinishing, 1000));
        assertNull(ravi.take("scheduled", 500));
        assertTrue(stored("Ravi").isEmpty());
    }

    @Test
    public void uberButtonAsksForARideFromTheUserToTheMeetingPlace() throws Exception {
        Host.Phone ravi = new Host.Phone("+919813000011");
        MeetingHost.linked("+919813000010", ravi, "Ravi");
        MeetingHost.meetingPlace();
        ContactSelectActivity activity = contactSelect("IMMIDIET", "request_an_uber");
        MeetingHost.touch(activity.findViewById(R.id.contact_list), 0, false);
        MeetingHost.latestDialog().findViewById(R.id.acceptSlide).performClick();

        MeetingHost.latestDialog().findViewById(R.id.uberButton).performClick();
        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ride.getAction());
        Uri link = ride.getData();
        assertEquals(Double.toString(MeetingHost.USER_LAT), link.getQueryParameter("pickup[latitude]"));
        assertEquals(Double.toString(MeetingHost.PLACE_LAT), link.getQueryParameter("dropoff[latitude]"));
    }
}
