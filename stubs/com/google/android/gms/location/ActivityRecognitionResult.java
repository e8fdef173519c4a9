// Stand-in for Google Play services' ActivityRecognitionResult (not served by any registry): the
// probable activities of one detection, carried in an intent's extras (putInto writes one in,
// extractResult reads it back).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable here, and stored in the intent as a Serializable extra; the library's result is
 * Parcelable.
 */
public final class ActivityRecognitionResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String EXTRA_RESULT = "com.google.android.gms.location.ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("At least one activity is needed.");
        }
        this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT);
    }

    /** Writes this result into the intent's extras, where extractResult finds it. */
    public void putInto(Intent intent) {
        intent.putExtra(EXTRA_RESULT, this);
    }

    /** The activity with the highest confidence. */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = probableActivities.get(0);
        for (DetectedActivity activity : probableActivities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }
}
