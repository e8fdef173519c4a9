package com.telrivex.meetapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    @After
    public void stop() {
        LinkHost.stopAll();
    }

    private static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
    }

    /** Starts the service for the number and takes the sync of its first open. */
    private static void connected(String me) throws Exception {
        LinkHost.meetAppService(me, Host.relay.hostPort());
        assertNotNull(LinkHost.take(Host.relay, "syncRequest", me, 5000));
        assertTrue(Host.await(() -> !prefs().getBoolean("sync_on_next_open", true), 5000));
        while (LinkHost.take(Host.relay, "syncRequest", me, 1000) != null) ;
    }

    @Test
    public void syncButtonShowsTheDialogUntilTheAnswerAndListsTheContact() throws Exception {
        String me = "+919815000020";
        Host.phonebook("BIMAL", "+919815000021", "CHARU", "+919815000022");
        connected(me);
        Host.Phone bimal = new Host.Phone("+919815000021");
        assertTrue(Host.await(() -> Host.relay.isRegistered("+919815000021"), 5000));

        ContactSelectActivity activity = Robolectric.buildActivity(ContactSelectActivity.class,
                new Intent(Host.app(), ContactSelectActivity.class).putExtra("INTENT_FIRE_TYPE", "IMMIDIET")).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.contact_list);
        assertEquals(View.GONE, list.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.syncButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.await(() -> !dialog.isShowing(), 10000));
        assertEquals(View.VISIBLE, list.getVisibility());
        ContactListAdapter shown = (ContactListAdapter) list.getAdapter();
        assertEquals(1, shown.contactItems.size());
        assertEquals("BIMAL", shown.contactItems.get(0).getName());
        bimal.close();
    }

    @Test
    public void changedPhonebookSyncsWhenConnectedElseOnTheNextOpen() throws Exception {
        String me = "+919815000023";
        Host.phonebook("DEV", "+919815000024");
        connected(me);

        Host.phonebook("DEV", "+919815000024", "ELA", "+919815000025");
        assertTrue(LinkHost.take(Host.relay, "syncRequest", me, 5000).getJSONObject("phonebook").has("2"));
        // The observer rests for 30 s after a change.
        Host.phonebook("DEV", "+919815000024");
        assertNull(LinkHost.take(Host.relay, "syncRequest", me, 1500));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        LinkHost.network(false);
        assertTrue(Host.await(() -> !MeetAppService.socketConnected, 5000));
        Host.phonebook("DEV", "+919815000024", "ELA", "+919815000025");
        assertTrue(prefs().getBoolean("sync_on_next_open", false));
        LinkHost.network(true);
        assertNotNull(LinkHost.take(Host.relay, "syncRequest", me, 5000));
        assertFalse(prefs().getBoolean("sync_on_next_open", true));
    }

    @Test
    public void autoSyncRunsAfterNineHoursSendsOnlyTheTokenWhenOffAndWaitsForTheLink() throws Exception {
        String me = "+919815000026";
        Host.phonebook("FARAH", "+919815000027");
        connected(me);
        MeetAppHelper helper = new MeetAppHelper(Host.app());

        String early = helper.formatDateTime(DateTime.now().minusHours(9).plusMinutes(1));
        prefs().edit().putString("last_sync_time", early).commit();
        autoSync();
        assertEquals(early, prefs().getString("last_sync_time", ""));

        prefs().edit().putString("last_sync_time", helper.formatDateTime(DateTime.now().minusHours(9))).commit();
        autoSync();
        assertNotNull(LinkHost.take(Host.relay, "syncRequest", me, 5000));
        assertTrue(helper.parseDateTime(prefs().getString("last_sync_time", "")).isAfter(DateTime.now().minusMinutes(1)));
        assertNotNull(LinkHost.take(Host.relay, "tokenUpdate", me, 5000));

        String late = helper.formatDateTime(DateTime.now().minusHours(10));
        prefs().edit().putString("last_sync_time", late).commit();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_auto_sync", false).commit();
        autoSync();
        assertNotNull(LinkHost.take(Host.relay, "tokenUpdate", me, 5000));
        assertNull(LinkHost.take(Host.relay, "syncRequest", me, 0));
        assertEquals(late, prefs().getString("last_sync_time", ""));

        LinkHost.network(false);
        assertTrue(Host.await(() -> !MeetAppService.socketConnected, 5000));
        autoSync();
        assertTrue(prefs().getBoolean("sync_on_next_open", false));
    }

    /** The periodic sync alarm fires and AutoSyncService runs until it has its MeetAppService. */
    private static void autoSync() throws Exception {
        int bound = shadowOf(Host.app()).getBoundServiceConnections().size();
        LinkHost.fireAlarm("com.telrivex.meetapp.PERIODIC_SYNC_SERVICE");
        LinkHost.run(AutoSyncService.class, LinkHost.startedService(AutoSyncService.class));
        assertTrue(Host.await(() -> shadowOf(Host.app()).getBoundServiceConnections().size() > bound, 5000));
        ShadowLooper.idleMainLooper();
    }
}
