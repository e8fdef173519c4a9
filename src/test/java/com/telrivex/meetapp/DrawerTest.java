/*
 * Drives MapsActivity's navigation drawer, first-launch tutorial, back-button exit and network
 * banners under Robolectric. registeredWithService prepares a registered user whose running
 * service has seen the network. launch builds the activity, and settle runs the main looper for a
 * second. Views are found by their text through find. tap opens the drawer and clicks the nearest
 * clickable ancestor of the named item. frames draws the window repeatedly so the drawer's slide
 * animation advances.
 */
package com.telrivex.meetapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;

    private SharedPreferences prefs() {
        return Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
    }

    private static void registeredWithService(String number) throws Exception {
        Host.registered(number, "Ravi");
        Host.meetAppService();
        // Android delivers the sticky connectivity state to the service's receiver.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for the service's isNetworkAvailable flag, so the screens opened next start in a
        // connected state.
        assertTrue(Host.await(() -> MeetAppService.isNetworkAvailable, 5000));
    }

    private void launch() {
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
        settle();
    }

    private static void settle() {
        // Runs the tasks due within the next second of looper time, which covers posted work and
        // short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the drawer with a tap on its button. */
    private void openDrawer() {
        activity.findViewById(R.id.drawerOpener).performClick();
        frames();
    }

    /** The screen draws its frames for a while, which moves the drawer's slide. */
    private void frames() {
        View decor = activity.getWindow().getDecorView();
        // A bitmap as large as the window. The window must already be laid out, because a width or
        // height of zero makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 steps of 20 ms give 600 ms of looper time, with a draw after each step so
        // frame-driven animation moves.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** The view showing that text in the activity's window, or null. */
    private View view(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly. The search is depth-first, so the first match in child
        // order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean tutorialShown() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            // Only direct children of the decor view are checked.
            if (decor.getChildAt(i) instanceof TapTargetView) return true;
        }
        return false;
    }

    /** Opens the drawer and taps the item with that name, as a finger does. */
    private void tap(String item) {
        openDrawer();
        View view = view(item);
        assertNotNull(item, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    @Test
    public void drawerItemsDoTheirWork() throws Exception {
        registeredWithService("+919812000011");
        launch();
        openDrawer();
        assertTrue(drawerOpen());
        assertNotNull(view("Ravi"));

        tap("My Meetings");
        assertEquals(MyMeetingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap("Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each pass reopens the dialog and picks one mode. The dialog closes on the pick and
        // travelling_mode holds the chosen value, ending on auto.
        for (String mode : new String[]{"driving", "walking", "auto"}) {
            tap("Travelling mode");
            Dialog dialog = ShadowDialog.getLatestDialog();
            int button = mode.equals("driving") ? R.id.modeDriving : mode.equals("walking") ? R.id.modeWalking : R.id.modeAuto;
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(mode, prefs().getString("travelling_mode", null));
        }

        tap("Premium");
        assertEquals("Coming soon..", ShadowToast.getTextOfLatestToast());
        tap("Rate us");
        assertEquals("market://details?id=com.telrivex.meetapp", shadowOf(activity).getNextStartedActivity().getDataString());

        // Help runs the tutorial again and leaves tutorial_mode false, as the first launch does.
        assertFalse(tutorialShown());
        tap("Help");
        assertTrue(tutorialShown());
        assertFalse(prefs().getBoolean("tutorial_mode", true));
    }

    @Test
    public void tutorialRunsOnFirstLaunchOnly() throws Exception {
        registeredWithService("+919812000012");
        // Removing the flag makes this a first launch. The launch after destroy finds the flag
        // false and shows no tutorial.
        prefs().edit().remove("tutorial_mode").commit();
        launch();
        assertTrue(tutorialShown());
        assertFalse(prefs().getBoolean("tutorial_mode", true));
        controller.pause().stop().destroy();
        launch();
        assertFalse(tutorialShown());
    }

    @Test
    public void backOnceWarnsTwiceExits() throws Exception {
        registeredWithService("+919812000013");
        launch();
        openDrawer();
        assertTrue(drawerOpen());
        // The first back closes the open drawer without finishing the activity.
        activity.onBackPressed();
        frames();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());

        // The second back shows the exit hint. After 2.5 seconds the hint has lapsed, so the third
        // back only warns again, and the fourth, right after it, finishes the activity.
        activity.onBackPressed();
        settle();
        assertNotNull(view("Press back again to exit."));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkSnackbarsAndTheMustUpdateDialog() throws Exception {
        registeredWithService("+919812000014");
        launch();
        // The activity answers these broadcasts with banners, whose texts are looked up below.
        activity.sendBroadcast(new Intent("com.telrivex.meetapp.NETWORK_UNAVAILABLE"));
        settle();
        assertNotNull(view("Failed to reach MeetApp network"));
        activity.sendBroadcast(new Intent("com.telrivex.meetapp.NETWORK_AVAILABLE"));
        settle();
        assertNotNull(view("Connecting to MeetApp network..."));

        // The app's versionCode is 110: a minimum of 110 lets it run, 111 stops it.
        prefs().edit().putString("min_version_support_control", "110").commit();
        // Pausing and resuming reruns the version check against min_version_support_control.
        controller.pause().resume();
        assertNull(update());
        prefs().edit().putString("min_version_support_control", "111").commit();
        controller.pause().resume();
        Dialog dialog = update();
        assertNotNull(dialog);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("http://play.google.com/store/apps/details?id=com.telrivex.meetapp",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The must-update dialog, when it is showing. */
    private static Dialog update() {
        // The latest dialog counts only while it is showing and its message is the update text;
        // any other dialog gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && message.getText().toString().equals("You must update to the latest version to continue.") ? dialog : null;
    }

    private boolean drawerOpen() {
        View root = activity.findViewById(R.id.parentLayout);
        while (!(root instanceof DrawerLayout)) root = (View) root.getParent();
        return ((DrawerLayout) root).isDrawerOpen(Gravity.START);
    }
}
