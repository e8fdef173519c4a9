/*
 * Tests the settings screen by tapping rows of its preference list and checking the effects. It
 * covers deleting the account, the reminder switch and offset, and the about items, which open
 * pages, mail, the store or a changelog. page() and show() take the WebView's part: they fetch the
 * URL it was told to load, or report a failure to its client, so a test can read the text a user
 * would see. After each test, stopAll ends the services so that links do not leak between tests.
 */
package com.telrivex.meetapp;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.*;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;
import java.lang.reflect.Proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void stop() {
        LinkHost.stopAll();
    }

    private static SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the screen's posted work, such as its service binding, run before a test
        // taps anything.
        LinkHost.idle();
        return settings;
    }

    /** The user taps the preference's row in the settings list. */
    private static void tap(SettingsActivity settings, int key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Compares by identity and clicks each row holding that preference. If no row matches,
            // nothing is clicked.
            if (list.getItemAtPosition(i) == settings.findPreference(settings.getString(key))) list.performItemClick(null, i, i);
        }
        LinkHost.idle();
    }

    private static Intent nextActivity() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void deletedAccountIsForgottenAndTheNextLaunchShowsTheTour() throws Exception {
        String me = "+919815000040";
        LinkHost.linked(me);
        SettingsActivity settings = open();

        tap(settings, R.string.pref_delete_account);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming sends "deleteAccount", the relay forgets the number, and the screen finishes.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertNotNull(LinkHost.take(Host.relay, "deleteAccount", me, 5000));
        assertFalse(Host.relay.isRegistered(me));
        assertTrue(settings.isFinishing());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // The sleep gives the splash screen time for its delayed start. The cleared account then
        // sends it to the tour and not to registration.
        Thread.sleep(1000);
        Intent next = nextActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("from_splash_screen", next.getAction());
    }

    @Test
    public void deletingWithoutTheServerOnlySaysSo() throws Exception {
        LinkHost.linked("+919815000041");
        SettingsActivity settings = open();
        LinkHost.network(false);
        assertTrue(Host.await(() -> !MeetAppService.socketConnected, 5000));
        // With the link down, the tap gives only a toast and opens no dialog.
        tap(settings, R.string.pref_delete_account);
        assertEquals("Failed to reach MeetApp server", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // With the link up again, a screen whose binding has not connected yet says the same.
        LinkHost.network(true);
        assertTrue(Host.await(() -> MeetAppService.socketConnected, 5000));
        // The new screen cannot bind the service, so the tap fails the same way: that is the
        // second toast.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), MeetAppService.class));
        tap(open(), R.string.pref_delete_account);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void reminderSwitchAndOffsetStoreWhatTheRestReads() {
        LinkHost.meetAppService("+919815000042", Host.relay.hostPort());
        SettingsActivity settings = open();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(Host.app());
        Preference offset = settings.findPreference("pref_offset_time_key");
        // Before any change, the summary shows the 10-minute default.
        assertEquals("Remind 10 minutes before meeting", offset.getSummary());

        tap(settings, R.string.pref_reminder_notification_key);
        assertFalse(defaults.getBoolean("pref_reminder_notification_key", true));
        // Switching the reminder off disables the offset choice, and switching it on again enables
        // it.
        assertFalse(offset.isEnabled());
        tap(settings, R.string.pref_reminder_notification_key);
        assertTrue(offset.isEnabled());

        tap(settings, R.string.pref_offset_time_key);
        // Item 2 stores "2" and 15 × 60 × 1000 = 900000 ms, which ReminderTest relies on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        LinkHost.idle();
        assertEquals(15 * 60 * 1000, LinkHost.prefs().getInt("sp_notify_offset", 0));
        assertEquals("Remind 15 minutes before meeting", offset.getSummary());
        assertEquals("2", defaults.getString("pref_offset_time_key", null));
    }

    @Test
    public void aboutItemsOpenWhatTheySay() throws Exception {
        LinkHost.meetAppService("+919815000043", Host.relay.hostPort());
        SettingsActivity settings = open();
        tap(settings, R.string.pref_terms_condtions_key);
        assertTrue(page(nextActivity()).contains("MeetApp terms and conditions"));
        tap(settings, R.string.pref_software_license);
        assertTrue(page(nextActivity()).contains("MeetApp software licences"));

        // Port 1 on loopback refuses the connection, so the licence page shows the error text.
        LinkHost.prefs().edit().putString("meetapp_server", "127.0.0.1:1").commit();
        tap(settings, R.string.pref_software_license);
        assertTrue(page(nextActivity()).contains("Connection failure!"));

        assertEquals("MeetApp\n1.1.0", settings.findPreference(settings.getString(R.string.pref_app_info)).getSummary());

        tap(settings, R.string.pref_app_intro);
        assertEquals("from_settings_activity", nextActivity().getAction());

        tap(settings, R.string.pref_contact_us);
        // With no mail app able to take mailto, nothing is started. Once a resolver for that
        // intent is added, the mail intent goes out with its subject.
        assertNull(nextActivity());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "mail";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        tap(settings, R.string.pref_contact_us);
        assertEquals("MeetApp feedback", nextActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        tap(settings, R.string.pref_rate_us);
        assertEquals(Uri.parse("market://details?id=com.telrivex.meetapp"), nextActivity().getData());

        tap(settings, R.string.pref_auto_sync);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("pref_auto_sync", true));

        tap(settings, R.string.pref_changelog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the SoftwareLicenseActivity the intent names and shows what its WebView loads. */
    private static String page(Intent intent) {
        return show(Robolectric.buildActivity(SoftwareLicenseActivity.class, intent).setup().get().findViewById(R.id.licenseWebView));
    }

    /** Plays the WebView's part: fetches the loaded page, or reports the error to the page's client. */
    static String show(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // Reads the whole page that the URL returns and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            // The proxy answers getUrl with the loaded URL, and every other call with true.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
            // Reporting ERROR_CONNECT makes the app's client load its own error data, and that
            // data is returned as the page.
            shadowOf(view).getWebViewClient().onReceivedError(view, request, new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                public CharSequence getDescription() { return "refused"; }
            });
            return shadowOf(view).getLastLoadData().data;
        }
    }
}
