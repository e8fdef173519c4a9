// Stand-in for Crashlytics (a crash reporting service; not served by any registry): logs what it
// is given.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Every method here only writes to Logcat, while the real Crashlytics keeps these for its crash
 * reports.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "User name: " + name);
    }
}
