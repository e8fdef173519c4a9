/*
 * Tests the push side: a refreshed Firebase token must reach both the relay and the preferences,
 * and incoming pushes must be stored, shown or ignored by their data. The pushes go through
 * LinkHost.push, and the results are read from the NotificationManager shadow. After each test,
 * stopAll ends what LinkHost started, so one test's link does not carry into the next.
 */
package com.telrivex.meetapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void stop() {
        LinkHost.stopAll();
    }

    @Test
    public void refreshedTokenIsStoredAndSent() throws Exception {
        String me = "+919815000060";
        LinkHost.linked(me);

        // Made on first use, the token starts the app's token service.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Runs the token service that the token's creation started.
        LinkHost.run(MeetAppFirebaseIDService.class, LinkHost.startedService(MeetAppFirebaseIDService.class));
        // The relay must receive a "tokenUpdate" from this number carrying the same token that was
        // stored.
        assertEquals(token, LinkHost.take(Host.relay, "tokenUpdate", me, 5000).getString("fcm_token"));
        assertEquals(token, LinkHost.prefs().getString("my_firebase_token", null));
    }

    @Test
    public void pushesAreStoredShownOrDropped() {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A minVersionSupport push only stores its value, as a string, under
        // min_version_support_control.
        LinkHost.push("minVersionSupport", "120");
        assertEquals("120", LinkHost.prefs().getString("min_version_support_control", null));

        // Without notification text, or with a push type other than open, nothing happens.
        LinkHost.push("news", "data only");
        LinkHost.push("pushType", "later", "gcm.notification.body", "not shown");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // No bound connection means neither of these pushes made anything bind to the service.
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());

        LinkHost.push("gcm.notification.body", "MeetApp 1.2 is out");
        // A notification body alone is enough to show a notification, and its title is always the
        // fixed "MeetApp Push notification".
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("MeetApp Push notification", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("MeetApp 1.2 is out", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
