/*
 * Runs a periodic contact sync through MeetAppService. On the PERIODIC_SYNC_SERVICE action it
 * takes a partial wake lock, starts MeetAppService if it is not running, and binds to it. The sync
 * decision happens in the connection callback: it acts only if more than 8 hours have passed since
 * last_sync_time. With the socket connected, it either syncs contacts and records the new time, or
 * sends a token update when auto sync is turned off. Without a socket, it sets sync_on_next_open.
 * onDestroy undoes the binding and the wake lock.
 */
package com.telrivex.meetapp;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.Hours;

public class AutoSyncService extends IntentService {
    private final String tag = "AutoSyncService";
    private ServiceConnection serviceConnection;
    private MeetAppService meetAppService;
    private MeetAppHelper serviceHelper;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set from bindService's return value and updated by the connection callbacks. onDestroy reads
     * it to decide whether to unbind.
     */
    private boolean bound = false;

    public AutoSyncService() {
        super("AutoSyncService");

        // The callback uses serviceHelper, so onHandleIntent must assign it before calling
        // bindService.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
                meetAppService = binder.getService();
                bound = true;
                Log.d(tag, "Bounded with MeetAppService");
                SharedPreferences sharedPreferences = getSharedPreferences("meetapp_sp", MODE_PRIVATE);
                SharedPreferences sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(AutoSyncService.this);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                DateTime now = DateTime.now();
                // This counts whole hours only. A last sync at 09:00 and now 17:30 gives 8, which
                // is not above 8, so nothing happens. At 18:00 it gives 9 and the sync runs.
                Hours hours = Hours.hoursBetween(serviceHelper.parseDateTime(sharedPreferences.getString("last_sync_time", "")), now);
                if (hours.getHours() > 8) {
                    if (meetAppService.socketConnected == true) {
                        // A missing auto-sync preference defaults to true, so it counts as
                        // enabled. Both branches need a non-empty stored phoneNumber.
                        if (sharedPreferencesDefault.getBoolean((getResources().getString(R.string.pref_auto_sync)), true) && !sharedPreferences.getString("phoneNumber", "").equals("")) {
                            meetAppService.syncContacts();
                            // Only a contact sync updates last_sync_time. After a token update or
                            // a postponed run, the 8-hour check passes again on the next run.
                            editor.putString("last_sync_time", serviceHelper.formatDateTime(now));
                            editor.apply();
                        } else if (!sharedPreferencesDefault.getBoolean((getResources().getString(R.string.pref_auto_sync)), true) && !sharedPreferences.getString("phoneNumber", "").equals("")) {
                            // With auto sync turned off, only the token update request is sent
                            // over the socket, and last_sync_time stays the same.
                            meetAppService.sendMessage(serviceHelper.buildTokenUpdateRequest().toString());
                        }
                        Log.d(tag, "AutoSync - Interval completed.");
                    } else {
                        Log.d(tag, "AutoSync - postponed.");
                        // Records that a sync is owed, because the socket was down.
                        editor.putBoolean("sync_on_next_open", true);
                        editor.apply();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
                Log.d(tag, "Unbounded from MeetAppService");
            }
        };
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction().equals("com.telrivex.meetapp.PERIODIC_SYNC_SERVICE")) {
            Log.d(tag, "Starting AutoSyncService...");
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, until onDestroy
            // releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MeetAppAutoSyncWakeLock");

            //Acquire the lock
            wakeLock.acquire();

            serviceHelper = new MeetAppHelper(this);
            Intent service = new Intent(this, MeetAppService.class);

            // Starting the service first keeps it running after this binding is dropped. A service
            // created only through BIND_AUTO_CREATE would stop on unbind.
            if (!serviceHelper.isServiceRunning(MeetAppService.class)) {
                startService(service);
            }

            bound = bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

        }
    }

    @Override
    public void onDestroy() {

        // Unbind whenever onHandleIntent bound, also when the connection has not arrived yet.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }

        //Release the lock
        wakeLock.release();
        Log.d(tag, "Stopping SyncService...");
        super.onDestroy();
    }
}
