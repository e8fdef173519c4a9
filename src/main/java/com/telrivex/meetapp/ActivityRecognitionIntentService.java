/*
 * Reads activity recognition results from Google Play services and keeps the user's detected
 * travel state up to date. Only the most probable activity is used. Walking-type activities store
 * "walking" under auto_travelling_mode in the private "meetapp_sp" preferences, and vehicle or
 * bicycle activities store "driving". Still or unknown activities set only MeetAppService's static
 * userStationary flag, which is shared with that service.
 */
package com.telrivex.meetapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        // IntentService uses this name for its worker thread.
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored, and no preference is written.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activity = result.getMostProbableActivity();
            updateTravellingMode(activity);
        }
    }

    private void updateTravellingMode(DetectedActivity activity) {
        SharedPreferences sharedPreferences = getSharedPreferences("meetapp_sp", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Only confident detections (above 70) change the stored state.
        if (activity.getType() == DetectedActivity.ON_FOOT || activity.getType() == DetectedActivity.RUNNING || activity.getType() == DetectedActivity.WALKING) {
            if (activity.getConfidence() > 70) {
                editor.putString("auto_travelling_mode", "walking");
                MeetAppService.userStationary = false;
            }
        } else if (activity.getType() == DetectedActivity.IN_VEHICLE || activity.getType() == DetectedActivity.ON_BICYCLE) {
            if (activity.getConfidence() > 70) {
                editor.putString("auto_travelling_mode", "driving");
                MeetAppService.userStationary = false;
            }
        } else if (activity.getType() == DetectedActivity.STILL || activity.getType() == DetectedActivity.UNKNOWN) {
            if (activity.getConfidence() > 70) {
                MeetAppService.userStationary = true;
            }
        }
        // apply() saves in the background. When no branch wrote a value, the edit is empty.
        editor.apply();
    }
}
