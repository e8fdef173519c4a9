/*
 * Reads incoming SMS messages from the broadcast's "pdus" extra, passes each message body to a
 * single listener held in a static field, then shows the body in a toast. Callers register through
 * setListener, and the listener stays set across receiver instances until it is replaced.
 */
package com.telrivex.meetapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class OTPReceiver extends BroadcastReceiver {

    private static OtpListener otpListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Object pdus[] = (Object[]) bundle.get("pdus");

        for (int i = 0; i < pdus.length; i++) {
            SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);
            String msgBody = msg.getMessageBody();
            try {
                // If no listener has been set, the NullPointerException is caught and reported to
                // Crashlytics, and the toast below is still shown.
                otpListener.onOtpReceived(msgBody);
            } catch (NullPointerException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            Toast.makeText(context, "OTP Received: " + msgBody, Toast.LENGTH_LONG).show();
        }
    }

    public static void setListener(OtpListener listener) {
        OTPReceiver.otpListener = listener;
    }

    public interface OtpListener {
        void onOtpReceived(String messageBody);
    }
}
