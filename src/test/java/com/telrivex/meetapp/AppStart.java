/*
 * Launches the splash screen under Robolectric and follows up to three screens in a row, printing
 * the text of every visible, non-empty TextView. Each step builds the activity the previous one
 * started. It then lets one real second pass, runs the main looper and takes the next started
 * activity. The walk stops after three screens or when nothing new was started.
 */
package com.telrivex.meetapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app from its launcher under Robolectric, with the server stand-ins on
 * loopback, and prints what each screen shows. Not part of the test suite (its name ends in no Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        System.out.println("MeetApp server stand-in: " + Host.relay.url() + ", Directions: " + Host.directions.url());
        Host.phonebook("Ravi", "+919800000002");
        Host.meetAppService();
        Intent next = new Intent(Host.app(), SplashActivity.class);
        for (int screen = 0; screen < 3 && next != null; screen++) {
            // The class comes from the intent's component name, so whichever screen the previous
            // one chose is the one built.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("== " + type.getSimpleName() + (next.getAction() != null ? " (" + next.getAction() + ")" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            // A real sleep before running the main looper's pending tasks, so work posted from
            // other threads has time to arrive.
            Thread.sleep(1000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            next = shadowOf(Host.app()).getNextStartedActivity();
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
