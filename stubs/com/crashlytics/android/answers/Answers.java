// Stand-in for Answers (an analytics service; not served by any registry): logs each event.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Only writes to Logcat, while the real Answers sends the event to its service.
     */
    public void logCustom(CustomEvent event) {
        Log.i("Answers", "Event: " + event);
    }
}
