/*
 * Checks MeetAppService's health on each wakeful start from WakfulWatchdogReceiver. If the service
 * is not running it is started; if it runs but its socket is down while the network is up, the
 * watchdog binds to it and asks it to reopen through sendOnOpen. The wake lock is released at the
 * end of onHandleIntent in both cases, even though the bind callback may arrive later.
 */
package com.telrivex.meetapp;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class WatchdogService extends IntentService {

    private MeetAppService meetAppService;
    private ServiceConnection serviceConnection;
    private boolean serviceBound = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public WatchdogService() {
        super("WatchdogService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Log.d("WatchdogService", "Starting WatchDog service..");
            MeetAppHelper serviceHelper = new MeetAppHelper(this);
            // A stopped MeetAppService is only restarted here; the socket check waits for a later
            // watchdog run.
            if(!serviceHelper.isServiceRunning(MeetAppService.class)) {
                Log.d("WatchdogService", "Service not found.. Restarting!");
                Intent meetAppServiceIntent = new Intent(this, MeetAppService.class);
                startService(meetAppServiceIntent);
            } else if(!MeetAppService.socketConnected && MeetAppService.isNetworkAvailable) {
                // The reconnect happens only once the bind connects, after which the service stops
                // itself. onDestroy unbinds whether or not the connection arrived.
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        serviceBound = true;
                        MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
                        meetAppService = binder.getService();
                        meetAppService.sendOnOpen();
                        Log.d("WatchdogService", "Socket DEAD! Reconnecting to MeetAppServer..");
                        WatchdogService.this.stopSelf();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        serviceBound = false;
                    }
                };
                Intent meetAppServiceIntent = new Intent(this, MeetAppService.class);
                if(!serviceHelper.isServiceRunning(MeetAppService.class)) {
                    startService(meetAppServiceIntent);
                }
                serviceBound = bindService(meetAppServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            }

            // Releases the wake lock taken by startWakefulService in WakfulWatchdogReceiver; it is
            // reached for every non-null intent, before any bind callback.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

    }

    @Override
    public void onDestroy() {
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }
}
