/*
 * Shared setup and gestures for the meeting request and meetings list tests, built on the Host
 * helpers. linked registers this phone, waits until each phonebook number is registered at the
 * relay, fills the phonebook and waits for the contact sync; meetingPlace then seeds what the map
 * screen would leave, so a contact screen opened by contactSelect has a destination and a travel
 * time. The remaining helpers touch list rows, press dialog buttons and read frames, stored
 * meetings and text.
 */
package com.telrivex.meetapp;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Host pieces for the meeting tests: linked phones, the map's meeting place, touches. */
final class MeetingHost {
    /**
     * The meeting place lies 0.1 degree of latitude north of the user, at the same longitude.
     */
    static final double PLACE_LAT = 28.7139, PLACE_LON = 77.209, USER_LAT = 28.6139, USER_LON = 77.209;

    /** This phone as me, the other phones registered and in its phonebook (name, number, ...), contacts synced. */
    static void linked(String me, String... phonebook) throws Exception {
        Host.registered(me, "ASHA");
        // phonebook alternates name and number, so the odd indexes are the numbers, e.g. (name1,
        // n1, name2, n2) checks n1 and n2.
        for (int i = 1; i < phonebook.length; i += 2) {
            String number = phonebook[i];
            assertTrue(Host.await(() -> Host.relay.isRegistered(number), 5000));
        }
        Host.phonebook(phonebook);
        Host.meetAppService();
        // One synced entry per name and number pair: four arguments expect two entries.
        assertTrue(Host.await(() -> new MeetAppDatabaseHelper(Host.app()).getSyncEntries().size() == phonebook.length / 2, 10000));
        // Leaves no onOpen behind for tests taking the relay's next one.
        Host.relay.takeMessage("onOpen", 5000);
    }

    /** What the map screen leaves when a meeting place is chosen and its route (1000 s) fetched. */
    static void meetingPlace() {
        Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit()
                .putString("meet_lat", Double.toString(PLACE_LAT)).putString("meet_lon", Double.toString(PLACE_LON)).commit();
        MeetAppHelper.meetingLatLng = new LatLng(PLACE_LAT, PLACE_LON);
        MeetAppHelper.deviceLatLng = new LatLng(USER_LAT, USER_LON);
        // Travel time in seconds; the refusal test relies on 1000 s not fitting before a meeting 5
        // minutes away.
        MeetAppHelper.lastUpdateTime = 1000;
    }

    static ContactSelectActivity contactSelect(String fireType, String action) {
        Intent intent = new Intent(Host.app(), ContactSelectActivity.class).putExtra("INTENT_FIRE_TYPE", fireType).setAction(action);
        return Robolectric.buildActivity(ContactSelectActivity.class, intent).setup().get();
    }

    /** Taps the first contact and sends the request from the confirm dialog. */
    static void sendToFirst(ContactSelectActivity activity) throws Exception {
        touch(activity.findViewById(R.id.contact_list), 0, false);
        latestDialog().findViewById(R.id.acceptSlide).performClick();
    }

    /** A finger on the row at the adapter position: a tap, or held until a long press. */
    static void touch(RecyclerView list, int position, boolean hold) throws Exception {
        // The await result is not checked; if the row never binds, the next line fails on a null
        // holder.
        Host.await(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Touches land at the row's centre, in the list's coordinates, so the list routes them to
        // that row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            // Advancing the looper past the long-press timeout, plus 100 ms, lets the pending long
            // press fire before the finger lifts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next frame of that type at the other phone, running the main looper meanwhile. */
    static JSONObject take(Host.Phone phone, String type) throws Exception {
        JSONObject[] got = new JSONObject[1];
        // The array lets the lambda keep the last result; if the wait runs out, the last take gave
        // null and null is returned.
        Host.await(() -> (got[0] = phone.take(type, 20)) != null, 5000);
        return got[0];
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses the positive button of the latest alert. */
    static void confirm() {
        // button1 is the positive button; idling afterwards runs whatever the click posted.
        latestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        // Looks through the dialog's whole window view tree.
        return text(dialog.getWindow().getDecorView(), id);
    }

    static ArrayList<ContentValues> stored(String contact) {
        return new MeetAppDatabaseHelper(Host.app()).getMeetingsForContact(contact);
    }
}
