/*
 * Tests when contacts are sent for syncing: from the sync menu, after phonebook changes, and on
 * the periodic alarm. Each test links a number through LinkHost, which is stopped after every
 * test, and reads the requests sent for that number. autoSync writes a chosen last_sync_time,
 * fires the periodic alarm and waits for the service to bind. It returns the stored text so a test
 * can tell whether the sync replaced it.
 */
package com.telrivex.meetapp;

import android.app.Dialog;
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

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    @After
    public void stop() {
        LinkHost.stopAll();
    }

    @Test
    public void syncButtonShowsTheDialogUntilTheAnswerListsTheContact() throws Exception {
        Host.phonebook("BIMAL", "+919815000021", "CHARU", "+919815000022");
        // The first open synced already: the start's link and the network's (which replaces it) each sync on open, and
        // two syncs on one helper can leave the database locked for the screen.
        LinkHost.prefs().edit().putBoolean("sync_on_next_open", false).commit();
        LinkHost.linked("+919815000020");
        Host.Phone bimal = new Host.Phone("+919815000021");
        // Only this contact is registered, which is why a single row is expected after the sync.
        assertTrue(Host.await(() -> Host.relay.isRegistered("+919815000021"), 5000));

        ContactSelectActivity activity = Robolectric.buildActivity(ContactSelectActivity.class,
                new Intent(Host.app(), ContactSelectActivity.class).putExtra("INTENT_FIRE_TYPE", "IMMIDIET")).setup().get();
        LinkHost.idle();
        RecyclerView list = activity.findViewById(R.id.contact_list);
        // Before any sync answer, the list is hidden.
        assertEquals(View.GONE, list.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.syncButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog stays up until the answer arrives; by then the list is visible and holds only
        // the registered contact.
        assertTrue(Host.await(() -> !dialog.isShowing(), 10000));
        assertEquals(View.VISIBLE, list.getVisibility());
        var shown = ((ContactListAdapter) list.getAdapter()).contactItems;
        assertEquals(1, shown.size());
        assertEquals("BIMAL", shown.get(0).getName());
        bimal.close();
    }

    @Test
    public void changedPhonebookSyncsWhenConnectedElseOnTheNextOpen() throws Exception {
        String me = "+919815000023";
        SharedPreferences prefs = LinkHost.prefs();
        Host.phonebook("DEV", "+919815000024");
        LinkHost.linked(me);

        Host.phonebook("DEV", "+919815000024", "ELA", "+919815000025");
        // Once the second contact is added, the request's phonebook object has an entry under key
        // "2".
        assertTrue(LinkHost.take(Host.relay, "syncRequest", me, 5000).getJSONObject("phonebook").has("2"));
        // The observer rests for 30 s after a change.
        Host.phonebook("DEV", "+919815000024");
        // Within the rest period a further change sends nothing; idling the main looper for 30
        // seconds ends the rest.
        assertNull(LinkHost.take(Host.relay, "syncRequest", me, 1500));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        // While offline, a change only sets sync_on_next_open; reconnecting sends the request and
        // clears the flag.
        LinkHost.network(false);
        assertTrue(Host.await(() -> !MeetAppService.socketConnected, 5000));
        Host.phonebook("DEV", "+919815000024", "ELA", "+919815000025");
        assertTrue(prefs.getBoolean("sync_on_next_open", false));
        LinkHost.network(true);
        assertNotNull(LinkHost.take(Host.relay, "syncRequest", me, 5000));
        assertFalse(prefs.getBoolean("sync_on_next_open", true));
    }

    @Test
    public void autoSyncAfterNineHoursOnlyTokenWhenOffDeferredWithoutLink() throws Exception {
        String me = "+919815000026";
        SharedPreferences prefs = LinkHost.prefs();
        Host.phonebook("FARAH", "+919815000027");
        LinkHost.linked(me);

        // Eight hours 59 minutes since the last sync: nothing is synced, so last_sync_time keeps
        // the value autoSync wrote.
        String early = autoSync(DateTime.now().minusHours(9).plusMinutes(1));
        assertEquals(early, prefs.getString("last_sync_time", ""));

        // Exactly nine hours: a sync request and a token update both go out, and last_sync_time is
        // replaced.
        String nine = autoSync(DateTime.now().minusHours(9));
        assertNotNull(LinkHost.take(Host.relay, "syncRequest", me, 5000));
        assertNotNull(LinkHost.take(Host.relay, "tokenUpdate", me, 5000));
        assertNotEquals(nine, prefs.getString("last_sync_time", nine));

        // With pref_auto_sync off, the alarm still sends the token but no sync, and the time stays
        // as written.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_auto_sync", false).commit();
        String late = autoSync(DateTime.now().minusHours(10));
        assertNotNull(LinkHost.take(Host.relay, "tokenUpdate", me, 5000));
        assertNull(LinkHost.take(Host.relay, "syncRequest", me, 0));
        assertEquals(late, prefs.getString("last_sync_time", ""));

        // Android ends the service as its work returns, here before the binding has connected: the binding goes with it.
        int bound = shadowOf(Host.app()).getBoundServiceConnections().size();
        // The number of bound connections must be the same before and after, because ending the
        // service drops the binding it was still making.
        LinkHost.ended(AutoSyncService.class, LinkHost.alarmed("com.telrivex.meetapp.PERIODIC_SYNC_SERVICE", AutoSyncService.class));
        assertEquals(bound, shadowOf(Host.app()).getBoundServiceConnections().size());

        LinkHost.network(false);
        assertTrue(Host.await(() -> !MeetAppService.socketConnected, 5000));
        // Offline and due, the alarm defers the sync by setting sync_on_next_open.
        autoSync(DateTime.now().minusHours(10));
        assertTrue(prefs.getBoolean("sync_on_next_open", false));
    }

    /** The last sync was then: the periodic alarm fires and AutoSyncService runs until bound. */
    private static String autoSync(DateTime last) throws Exception {
        // Written in the helper's own format, so the service reads it as it reads its own
        // timestamps.
        String at = new MeetAppHelper(Host.app()).formatDateTime(last);
        LinkHost.prefs().edit().putString("last_sync_time", at).commit();
        int bound = shadowOf(Host.app()).getBoundServiceConnections().size();
        LinkHost.fireAlarm("com.telrivex.meetapp.PERIODIC_SYNC_SERVICE", AutoSyncService.class);
        // The number of bound connections grows once the service binds; idle then lets the sync
        // work run.
        assertTrue(Host.await(() -> shadowOf(Host.app()).getBoundServiceConnections().size() > bound, 5000));
        LinkHost.idle();
        return at;
    }
}
