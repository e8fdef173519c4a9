/*
 * Shows the splash layout and, after 450 ms, routes to IntroActivity or to MapsActivity according
 * to the goToRegistrationActivity flag in meetapp_sp. SettingsActivity sets that flag back to true
 * when an account is deleted. While the splash is in front, it starts MeetAppService if it is not
 * running and binds to it, then unbinds on pause. The routing timer is created in onCreate and
 * cancelled in onDestroy.
 */
package com.telrivex.meetapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashActivity extends AppCompatActivity {

    private MeetAppHelper serviceHelper;
    private MeetAppService meetAppService;
    /**
     * Set from bindService's result in onResume, and read by onPause to decide whether to unbind.
     */
    private boolean bound = false;
    private static String logTag = "SplashActivity";
    // Cancelled in onDestroy, so a splash left (back) or recreated (rotation) routes no more.
    private Timer timer;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        timer = new Timer();
        // The task runs once, 450 ms later, on the Timer's own thread rather than the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SharedPreferences preferences = getSharedPreferences("meetapp_sp", MODE_PRIVATE);
                // Defaults to true, so a first launch with no saved flag shows the intro slides.
                if (preferences.getBoolean("goToRegistrationActivity", true)) {

                    // Start the intro activity and show the intro slides
                    Intent goToIntroActivity = new Intent(getApplicationContext(), IntroActivity.class);
                    goToIntroActivity.setAction("from_splash_screen");
                    startActivity(goToIntroActivity);

                    // Finishing the splash means pressing back on the next screen does not return
                    // here.
                    finish();
                } else {
                    // no need to show intro slides now go to the maps activity
                    Intent goToMapActivity = new Intent(getApplicationContext(), MapsActivity.class);
                    startActivity(goToMapActivity);
                    finish();
                }
            }
        }, 450);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            Intent intent = new Intent(this, MeetAppService.class);
            // A fresh helper is created on each resume; onDestroy clears it afterwards.
            serviceHelper = new MeetAppHelper(this);

            if (!(serviceHelper.isServiceRunning(MeetAppService.class))) {
                startService(intent);
            }

            bound = this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.d(logTag, "Bounded with MeetAppService");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "Failed to bind with MeetAppService");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinds whenever onResume bound, also before onServiceConnected has run; unbinding when
        // not bound would throw.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
            Log.d(logTag, "Unbounded from MeetAppService");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling has no effect on a routing task that has already run.
        timer.cancel();
        serviceHelper = null;
        meetAppService = null;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) iBinder;
            meetAppService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }
    };
}
