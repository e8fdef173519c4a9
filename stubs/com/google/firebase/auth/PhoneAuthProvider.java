// Stand-in for Firebase Auth's phone provider (a sign-in service; not served by any registry):
// checks the number, issues a random 6-digit code, delivers it to this phone as an incoming SMS
// (an SMS_RECEIVED broadcast) and keeps it for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.util.Log;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    /** The number the verification SMS comes from. */
    private static final String SMS_SENDER = "+15555550123";
    /** At most this many codes go to one number within an hour; more are refused. */
    private static final int MAX_CODES_PER_HOUR = 5;
    private static final long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    private final SecureRandom random = new SecureRandom();
    /** Verification id to {phone number, code}. */
    private final Map<String, String[]> issued = new HashMap<String, String[]>();
    /** Phone number to the times (elapsed realtime) its codes were sent. */
    private final Map<String, List<Long>> sendTimes = new HashMap<String, List<Long>>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * phoneNumber must be "+" and 4 to 15 digits. Every call issues a new verification id and
     * code and sends the SMS, so forceResendingToken changes nothing here. The callbacks run on
     * the main looper and are dropped once the activity is destroyed.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit,
            final Activity activity, final OnVerificationStateChangedCallbacks callbacks,
            ForceResendingToken forceResendingToken) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{4,15}")) {
            fail(activity, callbacks, new FirebaseAuthInvalidCredentialsException(
                    "The phone number is not '+' and 4 to 15 digits: " + phoneNumber));
            return;
        }
        if (!recordSend(phoneNumber)) {
            fail(activity, callbacks, new FirebaseTooManyRequestsException(
                    "More than " + MAX_CODES_PER_HOUR + " codes for " + phoneNumber
                    + " within an hour"));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        synchronized (issued) {
            issued.put(verificationId, new String[] {phoneNumber, code});
        }
        Log.d(TAG, "Verification " + verificationId + " for " + phoneNumber);

        final Context context = activity.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // The code reaches this device as an SMS_RECEIVED broadcast whatever number was given,
        // while Firebase sends a real SMS to that number. onVerificationCompleted is never called
        // in this stub, whereas Firebase calls it on instant verification or automatic code
        // retrieval.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    callbacks.onCodeSent(verificationId, new ForceResendingToken());
                }
                deliverSms(context, code);
            }
        });
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    callbacks.onCodeAutoRetrievalTimeOut(verificationId);
                }
            }
        }, unit.toMillis(timeout));
    }

    /** The phone number verified by this code, or null when the id is unknown or the code wrong. */
    String verifiedNumber(String verificationId, String code) {
        // Issued codes are never removed in this stub, so a code stays good for any number of
        // sign-ins and never expires, unlike Firebase, whose codes expire.
        synchronized (issued) {
            String[] entry = issued.get(verificationId);
            return entry != null && entry[1].equals(code) ? entry[0] : null;
        }
    }

    /**
     * Sends are counted in this process's memory, so the limit starts over when the app restarts,
     * while Firebase keeps its quotas on its servers.
     */
    private boolean recordSend(String phoneNumber) {
        long now = SystemClock.elapsedRealtime();
        synchronized (sendTimes) {
            List<Long> times = sendTimes.get(phoneNumber);
            if (times == null) {
                times = new ArrayList<Long>();
                sendTimes.put(phoneNumber, times);
            }
            for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
                if (now - it.next() >= HOUR_MILLIS) {
                    it.remove();
                }
            }
            if (times.size() >= MAX_CODES_PER_HOUR) {
                return false;
            }
            times.add(now);
            return true;
        }
    }

    private static void fail(final Activity activity,
            final OnVerificationStateChangedCallbacks callbacks, final FirebaseException exception) {
        Log.d(TAG, "Verification failed: " + exception.getMessage());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    callbacks.onVerificationFailed(exception);
                }
            }
        });
    }

    /** The SMS arrives on this device, as the system announces one: "pdus" and "format". */
    private static void deliverSms(Context context, String code) {
        String body = code + " is your verification code.";
        byte[] pdu = SmsDeliverPdu.encode(SMS_SENDER, body, System.currentTimeMillis());
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.setPackage(context.getPackageName());
        sms.putExtra("pdus", new Object[] {pdu});
        sms.putExtra("format", "3gpp");
        try {
            context.sendBroadcast(sms);
            Log.d(TAG, "SMS from " + SMS_SENDER + ": " + body);
        } catch (SecurityException e) {
            // Only the system may send this broadcast on a device; the code cannot be delivered.
            Log.w(TAG, "Could not deliver the verification SMS", e);
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    /** Handed to onCodeSent; passed back to verifyPhoneNumber to ask for the SMS again. */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
