// Stand-in for Google Play services' ActivityRecognitionApi (not served by any registry): keeps
// the PendingIntent that recognition results go to. No recognizer runs on this device: results
// are written into an intent with ActivityRecognitionResult.putInto by whoever plays the device.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class ActivityRecognitionApi {
    private final List<PendingIntent> callbackIntents = new ArrayList<PendingIntent>();

    ActivityRecognitionApi() {
    }

    /**
     * Returns nothing and ignores the client and interval; the library's version returns a
     * PendingResult<Status> and runs detection.
     */
    public synchronized void requestActivityUpdates(GoogleApiClient client,
            long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (!callbackIntents.contains(callbackIntent)) {
            callbackIntents.add(callbackIntent);
        }
    }
}
