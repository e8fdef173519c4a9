package com.telrivex.meetapp;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void stop() {
        LinkHost.stopAll();
    }

    private static SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** The user taps the preference's row in the settings list. */
    private static Preference tap(SettingsActivity settings, int key) {
        Preference preference = settings.findPreference(settings.getString(key));
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) list.performItemClick(null, i, adapter.getItemId(i));
        }
        ShadowLooper.idleMainLooper();
        return preference;
    }

    private static Intent nextActivity() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void deletingTheAccountMakesTheServerForgetTheUserAndTheNextLaunchShowsTheTour() throws Exception {
        String me = "+919815000040";
        LinkHost.meetAppService(me, Host.relay.hostPort());
        assertTrue(Host.await(() -> Host.relay.isRegistered(me), 5000));
        SettingsActivity settings = open();

        tap(settings, R.string.pref_delete_account);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertNotNull(LinkHost.take(Host.relay, "deleteAccount", me, 5000));
        assertFalse(Host.relay.isRegistered(me));
        assertTrue(settings.isFinishing());

        Robolectric.buildActivity(SplashActivity.class).setup();
        Thread.sleep(1000);
        Intent next = nextActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("from_splash_screen", next.getAction());
    }

    @Test
    public void deletingTheAccountWithoutTheServerOnlySaysSo() throws Exception {
        String me = "+919815000041";
        LinkHost.meetAppService(me, Host.relay.hostPort());
        assertTrue(Host.await(() -> Host.relay.isRegistered(me), 5000));
        SettingsActivity settings = open();
        LinkHost.network(false);
        assertTrue(Host.await(() -> !MeetAppService.socketConnected, 5000));

        tap(settings, R.string.pref_delete_account);
        assertEquals("Failed to reach MeetApp server", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Host.relay.isRegistered(me));
    }

    @Test
    public void reminderSwitchAndOffsetStoreWhatTheRestReads() {
        LinkHost.meetAppService("+919815000042", Host.relay.hostPort());
        SettingsActivity settings = open();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(Host.app());
        Preference offset = settings.findPreference("pref_offset_time_key");
        assertEquals("Remind 10 minutes before meeting", offset.getSummary());

        tap(settings, R.string.pref_reminder_notification_key);
        assertFalse(defaults.getBoolean("pref_reminder_notification_key", true));
        assertFalse(offset.isEnabled());
        tap(settings, R.string.pref_offset_time_key);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(settings, R.string.pref_reminder_notification_key);
        assertTrue(offset.isEnabled());

        tap(settings, R.string.pref_offset_time_key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(15 * 60 * 1000, Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).getInt("sp_notify_offset", 0));
        assertEquals("Remind 15 minutes before meeting", offset.getSummary());
        assertEquals("2", defaults.getString("pref_offset_time_key", null));
    }

    @Test
    public void termsAndLicenceComeFromTheServerElseAFailurePage() throws Exception {
        LinkHost.meetAppService("+919815000043", Host.relay.hostPort());
        SettingsActivity settings = open();
        tap(settings, R.string.pref_terms_condtions_key);
        assertTrue(page(nextActivity(), "action_terms_cond").contains("MeetApp terms and conditions"));
        tap(settings, R.string.pref_software_license);
        assertTrue(page(nextActivity(), "action_software_lic").contains("MeetApp software licences"));

        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        SharedPreferences prefs = Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
        prefs.edit().putString("meetapp_server", "127.0.0.1:" + closed).commit();
        assertTrue(page(new Intent(Host.app(), SoftwareLicenseActivity.class).setAction("action_software_lic"), "action_software_lic").contains("Connection failure!"));
    }

    /** Opens SoftwareLicenseActivity with the intent and shows what its WebView loads. */
    private static String page(Intent intent, String action) throws Exception {
        assertEquals(SoftwareLicenseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        SoftwareLicenseActivity activity = Robolectric.buildActivity(SoftwareLicenseActivity.class, intent).setup().get();
        return show((WebView) activity.findViewById(R.id.licenseWebView));
    }

    @Test
    public void aboutItemsOpenWhatTheySay() throws Exception {
        LinkHost.meetAppService("+919815000044", Host.relay.hostPort());
        SettingsActivity settings = open();
        assertEquals("MeetApp\n1.1.0", settings.findPreference(settings.getString(R.string.pref_app_info)).getSummary());

        tap(settings, R.string.pref_app_intro);
        Intent tour = nextActivity();
        assertEquals(IntroActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("from_settings_activity", tour.getAction());

        tap(settings, R.string.pref_contact_us);
        assertNull(nextActivity());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        tap(settings, R.string.pref_contact_us);
        Intent email = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("MeetApp feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(settings, R.string.pref_rate_us);
        assertEquals(Uri.parse("market://details?id=com.telrivex.meetapp"), nextActivity().getData());

        tap(settings, R.string.pref_auto_sync);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("pref_auto_sync", true));

        tap(settings, R.string.pref_changelog);
        Dialog changes = ShadowDialog.getLatestDialog();
        assertTrue(changes.isShowing());
        RecyclerView list = find(changes.getWindow().getDecorView(), ChangeLogRecyclerView.class);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() > 2, 5000));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Plays the WebView's part: fetches the loaded page, or reports the error to the page's client. */
    static String show(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            shadowOf(view).getWebViewClient().onReceivedError(view, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return null; }
            }, new WebResourceError() {
                public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
                public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
            });
            return shadowOf(view).getLastLoadData().data;
        }
    }
}
