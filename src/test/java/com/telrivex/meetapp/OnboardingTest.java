/*
 * Robolectric tests that drive the registration and verification screens through their views. They
 * check what the screens leave behind: preferences in "meetapp_sp", the next started activity,
 * toasts, dialogs and messages at the relay. registration() and verification() build a screen
 * after starting the app's service through Host. register() and verify() fill fields, click, and
 * drain the main looper so that posted work has run before the asserts. lastSmsCode reads the
 * newest SMS broadcast, so a test can compare the code the screen filled in, or use a resent one.
 * Waits on the relay go through Host.await with a timeout instead of fixed sleeps.
 */
package com.telrivex.meetapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration and phone verification. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The same preference file the tests seed and read back, so its name must match the one the
     * app writes.
     */
    private static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
    }

    private static RegistrationActivity registration() {
        Host.meetAppService();
        // The SIM country is set before the screen is built, because the screen fills
        // CountryCodeBox from it: "in" gives the "+91" the first test expects.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Clearing the queue here means a later getNextStartedActivity returns what registration
        // itself started, not the permission request.
        shadowOf(Host.app()).clearNextStartedActivities(); // the permission request
        return screen;
    }

    private static void register(Activity screen, String code, String number, String name) {
        ((EditText) screen.findViewById(R.id.CountryCodeBox)).setText(code);
        ((EditText) screen.findViewById(R.id.PhoneNumberBox)).setText(number);
        ((EditText) screen.findViewById(R.id.userNameEditText)).setText(name);
        screen.findViewById(R.id.registerButton).performClick();
        // Idling lets posted work such as toasts and activity starts run before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Whether a visible text view under the view holds the text. */
    static boolean shows(View view, String text) {
        // A matching TextView answers with isShown, which also needs every ancestor visible, so
        // hidden error text does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.isShown();
        // The loop condition repeats the instanceof check, so for a plain view the loop never runs
        // and the search ends with false. Otherwise the search goes depth first through every
        // child.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void registrationStoresTheNumberAndNameThenVerifies() {
        RegistrationActivity screen = registration();
        EditText code = screen.findViewById(R.id.CountryCodeBox);
        assertEquals("+91", code.getText().toString());
        // The stored number is code plus number, "+91" + "9811000002" = "+919811000002", and the
        // name is stored upper-cased.
        register(screen, "+91", "9811000002", "asha rao");
        assertEquals("+919811000002", prefs().getString("phoneNumber", null));
        assertEquals("ASHA RAO", prefs().getString("myName", null));
        assertEquals(VerificationActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // After starting verification, the registration screen finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registrationRefusesABadCodeNumberOrName() {
        RegistrationActivity screen = registration();
        // Each refusal has its own message: a bare "+" gets a toast, while a short number shows
        // error text in the layout.
        register(screen, "+", "9811000003", "Asha");
        assertEquals("Invalid country code!", ShadowToast.getTextOfLatestToast());
        register(screen, "+1", "23", "Asha");
        assertTrue(shows(screen.getWindow().getDecorView(), "Given number is not valid!"));
        // The empty number is tried on a second, fresh screen. The name case then goes back to the
        // first screen.
        RegistrationActivity empty = registration();
        register(empty, "+44", "", "Asha"); // a number Android can't format
        assertTrue(shows(empty.getWindow().getDecorView(), "Given number is not valid!"));
        register(screen, "+91", "9811000003", "");
        assertEquals("Enter your name", ShadowToast.getTextOfLatestToast());
        // After all four refusals nothing is stored and nothing is started, and the first screen
        // is still open.
        assertNull(prefs().getString("myName", null));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void termsLinkOpensTheTermsPage() {
        registration().findViewById(R.id.termsOfService).performClick();
        Intent terms = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("action_terms_cond", terms.getAction());
        // The terms intent is handed to SoftwareLicenseActivity to check that the page it loads is
        // the relay's host and port plus "/legal.html".
        WebView page = Robolectric.buildActivity(SoftwareLicenseActivity.class, terms).setup().get().findViewById(R.id.licenseWebView);
        assertEquals("http://" + Host.relay.hostPort() + "/legal.html", shadowOf(page).getLastLoadedUrl());
    }

    private static VerificationActivity verification(String number, boolean bindable) {
        // Seeds the preferences that a finished registration leaves.
        prefs().edit().putString("phoneNumber", number).putString("myName", "ASHA")
                .putBoolean("sync_on_next_open", false).commit(); // as registration and the service's first open leave them
        Host.meetAppService();
        // With the component unbindable, the screen's binding to MeetAppService never connects.
        if (!bindable) shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), MeetAppService.class));
        ActivityController<VerificationActivity> screen = Robolectric.buildActivity(VerificationActivity.class).create();
        ComponentName receiver = new ComponentName(Host.app(), OTPReceiver.class);
        // The SMS receiver is enabled while the screen waits for the code and is disabled again
        // once the code has arrived.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Host.app().getPackageManager().getComponentEnabledSetting(receiver));
        screen.start().postCreate(null).resume().visible(); // the code's SMS arrives
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Host.app().getPackageManager().getComponentEnabledSetting(receiver));
        return screen.get();
    }

    private static String verify(Activity screen, String code) {
        // A null code leaves the field as the screen filled it from the SMS.
        if (code != null) ((EditText) screen.findViewById(R.id.otpCodeInput)).setText(code);
        screen.findViewById(R.id.verifyButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        // Null means the screen started nothing, which is how a refused code shows up.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The code in the last SMS that reached the phone. */
    private static String lastSmsCode() {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(sent.get(i).getAction())) {
                // Reads only the first PDU in "pdus", decodes it as 3GPP, and takes the first six
                // characters of the body as the code.
                byte[] pdu = (byte[]) ((Object[]) sent.get(i).getExtras().get("pdus"))[0];
                return SmsMessage.createFromPdu(pdu, "3gpp").getMessageBody().substring(0, 6);
            }
        }
        return null;
    }

    @Test
    public void theSmsCodeSignsInRegistersSyncsAndOpensTheMap() throws Exception {
        Host.Phone ravi = new Host.Phone("+919811000011");
        Host.phonebook("Ravi", "+919811000011");
        // Ravi's phone must be registered at the relay before verification, so that the later sync
        // finds him.
        assertTrue(Host.await(() -> Host.relay.isRegistered("+919811000011"), 5000));
        VerificationActivity screen = verification("+919811000010", true);
        EditText otp = screen.findViewById(R.id.otpCodeInput);
        // The screen fills the field itself, and six characters mark the code as complete.
        assertTrue(Host.await(() -> otp.length() == 6, 5000));
        assertEquals(lastSmsCode(), otp.getText().toString());

        assertEquals(MapsActivity.class.getName(), verify(screen, null));
        MeetAppDatabaseHelper database = new MeetAppDatabaseHelper(Host.app());
        // Only Ravi becomes a sync entry: he is both in the phonebook and registered.
        assertTrue(Host.await(() -> database.getSyncEntries().size() == 1, 5000));
        assertEquals("+919811000011", database.getSyncEntries().get(0).getNumber());
        // The token the app sent with "register" must be the one the relay stored for the number.
        JSONObject register = LinkHost.take(Host.relay, "register", "+919811000010", 5000);
        assertEquals(register.getString("fcm_token"), Host.relay.tokenOf("+919811000010"));
        assertTrue(Host.relay.isRegistered("+919811000010"));
        assertFalse(prefs().getBoolean("goToRegistrationActivity", true));
        assertEquals("auto", prefs().getString("travelling_mode", null));
        assertNotNull(prefs().getString("last_sync_time", null));
        ravi.close();
    }

    @Test
    public void aWrongCodeIsRefusedAndResendIssuesANewOne() throws Exception {
        // This screen's binding never connects: the right code opens the map all the same.
        VerificationActivity screen = verification("+919811000020", false);
        EditText otp = screen.findViewById(R.id.otpCodeInput);
        assertTrue(Host.await(() -> otp.length() == 6, 5000));
        String first = otp.getText().toString();
        // The wrong code changes only the first digit: "482913" becomes "082913" and "082913"
        // becomes "182913", so it always differs from the right one.
        assertNull(verify(screen, (first.charAt(0) == '0' ? "1" : "0") + first.substring(1)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "You have entered invalid OTP."));
        // goToRegistrationActivity keeps its default of true after a refusal.
        assertTrue(prefs().getBoolean("goToRegistrationActivity", true));

        screen.findViewById(R.id.resendOtpButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The resent code is read from the newest SMS broadcast and typed in, since it differs
        // from the first one.
        String second = lastSmsCode();
        assertNotEquals(first, second);
        assertEquals(MapsActivity.class.getName(), verify(screen, second));
    }
}
