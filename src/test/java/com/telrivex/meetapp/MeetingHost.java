package com.telrivex.meetapp;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Host pieces for the meeting tests: two linked phones, the map's meeting place, touches on list rows. */
final class MeetingHost {
    static final double PLACE_LAT = 28.7139, PLACE_LON = 77.209, USER_LAT = 28.6139, USER_LON = 77.209;

    private MeetingHost() {
    }

    /** This phone registered as me, the other phone registered and in the phonebook as name, contacts synced. */
    static MeetAppService linked(String me, Host.Phone other, String name) throws Exception {
        Host.registered(me, "ASHA");
        assertTrue(Host.await(() -> Host.relay.isRegistered(other.number), 5000));
        Host.phonebook(name, other.number);
        MeetAppService service = Host.meetAppService();
        MeetAppDatabaseHelper db = new MeetAppDatabaseHelper(Host.app());
        assertTrue(Host.await(() -> !db.getSyncEntries().isEmpty(), 10000));
        return service;
    }

    /** This phone with its MeetApp server out of reach. */
    static MeetAppService offline(String me) throws Exception {
        Host.registered(me, "ASHA");
        Host.settings();
        Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit().putString("meetapp_server", "127.0.0.1:1").commit();
        Intent intent = new Intent(Host.app(), MeetAppService.class);
        MeetAppService service = Robolectric.buildService(MeetAppService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(Host.app(), MeetAppService.class), service.onBind(intent));
        Host.await(() -> !MeetAppService.socketConnected, 3000);
        return service;
    }

    /** What the map screen leaves when a meeting place is chosen and its route fetched. */
    static void meetingPlace() {
        Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit()
                .putString("meet_lat", Double.toString(PLACE_LAT)).putString("meet_lon", Double.toString(PLACE_LON)).commit();
        MeetAppHelper.originLatLng = new LatLng(PLACE_LAT, PLACE_LON);
        MeetAppHelper.destinationLatLng = new LatLng(USER_LAT, USER_LON);
        MeetAppHelper.lastUpdateTime = 1000;
    }

    /** A finger on the row at the adapter position: a tap, or held until a long press. */
    static void touch(RecyclerView list, int position, boolean hold) throws Exception {
        Host.await(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next frame of that type at the other phone, running this phone's main looper meanwhile. */
    static JSONObject take(Host.Phone phone, String type) throws Exception {
        JSONObject[] got = new JSONObject[1];
        Host.await(() -> (got[0] = phone.take(type, 20)) != null, 5000);
        return got[0];
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
