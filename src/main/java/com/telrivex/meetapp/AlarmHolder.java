/*
 * Keeps one AlarmManager in a public static field, so any code in the process can read or replace
 * it.
 */
package com.telrivex.meetapp;

import android.app.AlarmManager;

/**
 * Holds the AlarmManager that set the meeting alarms, so later updates can cancel and reset them.
 */

public class AlarmHolder {
    public static AlarmManager alarmManager;
}
