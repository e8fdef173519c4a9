/*
 * Holds a primary and a secondary PendingIntent for one notification. Both start null and are set
 * independently through the setters.
 */
package com.telrivex.meetapp;

import android.app.PendingIntent;

/**
 * Model class used to wrap notification intents.
 */

public class NotificationIntents {

    private PendingIntent primaryIntent;
    private PendingIntent secondaryIntent;

    public NotificationIntents(){

    }

    public PendingIntent getPrimaryIntent() {
        return primaryIntent;
    }

    public void setPrimaryIntent(PendingIntent primaryIntent) {
        this.primaryIntent = primaryIntent;
    }

    public PendingIntent getSecondaryIntent() {
        return secondaryIntent;
    }

    public void setSecondaryIntent(PendingIntent secondaryIntent) {
        this.secondaryIntent = secondaryIntent;
    }
}
