/*
 * Checks where a launch goes. The splash starts and binds MeetAppService and, after its timer,
 * opens the tour for a new install or the map for a verified user. Finishing the tour opens
 * registration only when the tour was reached from the splash.
 */
package com.telrivex.meetapp;

import android.app.Dialog;
import android.content.Intent;

import com.github.paolorotolo.appintro.AppIntroViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch and the tour. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The activity the splash's timer starts. */
    private static Intent next() throws Exception {
        // Waits up to 5 s for the splash's delayed start, peeking so that the intent stays queued
        // for the pop below.
        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 5000));
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesToTheTourWithTheServiceStartedAndBound() throws Exception {
        Host.meetAppService();
        // The start made by Host.meetAppService is cleared, so the start checked next is the
        // splash's own.
        shadowOf(Host.app()).clearStartedServices();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MeetAppService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        // The bind connects because Host.meetAppService registered the service's binder for this
        // intent.
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
        Intent next = next();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("from_splash_screen", next.getAction());
    }

    @Test
    public void verifiedUserLaunchesToTheMapWithTheLinkUp() throws Exception {
        Host.registered("+919811000001", "ASHA");
        Host.meetAppService();
        // An onOpen frame from this number on the relay shows that the service has linked before
        // the splash runs.
        assertNotNull(LinkHost.take(Host.relay, "onOpen", "+919811000001", 5000));
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = next();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());

        // A fresh install's version (110) meets the default minimum, so the map shows no must-update dialog.
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so one that was shown and then dismissed with that
            // text passes.
            assertFalse(dialog.isShowing() && OnboardingTest.shows(dialog.getWindow().getDecorView(),
                    "You must update to the latest version to continue."));
        }
        assertFalse(map.isFinishing());
    }

    @Test
    public void tourDoneGoesToRegistrationOnlyFromTheSplash() {
        IntroActivity tour = finishTour("from_splash_screen");
        assertEquals(RegistrationActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.isFinishing());

        tour = finishTour("from_settings_activity");
        // The first call's registration start was already taken off the queue, so null here shows
        // that the settings path started nothing.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(tour.isFinishing());
    }

    private static IntroActivity finishTour(String action) {
        IntroActivity tour = Robolectric.buildActivity(IntroActivity.class,
                new Intent(Host.app(), IntroActivity.class).setAction(action)).setup().get();
        AppIntroViewPager pager = tour.getPager();
        assertEquals(7, pager.getAdapter().getCount());
        // Index 6 is the last of the 7 slides, where the done button applies; idling lets the page
        // change settle before the click.
        pager.setCurrentItem(6);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tour.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        return tour;
    }
}
