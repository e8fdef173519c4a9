// Stand-in for Google Play services' DetectedActivity (not served by any registry): an activity
// type, with the library's values, and the confidence (0-100) that the user is doing it.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Serializable here so it can travel inside ActivityRecognitionResult; the library's class is
 * Parcelable.
 */
public final class DetectedActivity implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
