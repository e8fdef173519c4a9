package com.telrivex.meetapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunGoesToTheTour() throws Exception {
        Host.meetAppService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Thread.sleep(1000);
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("from_splash_screen", next.getAction());
    }
}
