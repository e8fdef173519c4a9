package com.telrivex.meetapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void stop() {
        LinkHost.stopAll();
    }

    private static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void refreshedTokenIsStoredAndSent() throws Exception {
        String me = "+919815000060";
        LinkHost.meetAppService(me, Host.relay.hostPort());
        assertNotNull(LinkHost.take(Host.relay, "onOpen", me, 5000));

        // The instance id makes the token on first use and starts the app's token service.
        String token = FirebaseInstanceId.getInstance().getToken();
        LinkHost.run(MeetAppFirebaseIDService.class, LinkHost.startedService(MeetAppFirebaseIDService.class));
        assertTrue(Host.await(() -> token.equals(Host.relay.tokenOf(me)), 5000));
        assertEquals(token, LinkHost.take(Host.relay, "tokenUpdate", me, 1000).getString("fcm_token"));
        assertEquals(token, prefs().getString("my_firebase_token", null));
    }

    @Test
    public void pushesAreStoredShownOrDropped() {
        LinkHost.push("minVersionSupport", "120");
        assertEquals("120", prefs().getString("min_version_support_control", null));
        assertTrue(notifications().isEmpty());

        // Without notification text, or with a push type other than open, nothing happens.
        LinkHost.push("news", "data only");
        LinkHost.push("pushType", "later", "gcm.notification.body", "not shown");
        assertTrue(notifications().isEmpty());
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());

        LinkHost.push("gcm.notification.body", "MeetApp 1.2 is out");
        Notification shown = notifications().get(0);
        assertEquals("MeetApp Push notification", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("MeetApp 1.2 is out", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
