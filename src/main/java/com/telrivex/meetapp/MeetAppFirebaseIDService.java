package com.telrivex.meetapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Saves each refreshed push token and tries to send it to the MeetApp server through a bound
 * MeetAppService.
 */
public class MeetAppFirebaseIDService extends FirebaseInstanceIdService
{
    private boolean bound = false;
    private MeetAppService meetAppService;
    private MeetAppHelper serviceHelper;
    @Override
    public void onTokenRefresh()
    {
        serviceHelper = new MeetAppHelper(this);
        // Bind with MeetAppService when ID is generated.
        Intent service = new Intent(this, MeetAppService.class);
        // Starting the service before binding keeps it running after this service unbinds. A bind
        // alone would stop it when the last client leaves.
        if(!serviceHelper.isServiceRunning(MeetAppService.class))
            startService(service);
        bound = bindService(service,connection, Context.BIND_AUTO_CREATE);
        Log.d("MeetAppFirebaseID","Bounded with MeetAppService");

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MeetAppFirebaseID","FIREBASE_TOKEN: " + refreshedToken);
        //Update shared preference with the new firebase token
        SharedPreferences meetAppSP = getSharedPreferences("meetapp_sp",MODE_PRIVATE);
        SharedPreferences.Editor editor = meetAppSP.edit();
        // The token is stored before the send, so it is kept even when the send does not happen.
        editor.putString("my_firebase_token",refreshedToken);
        editor.apply();
    }

    @Override
    public void onDestroy()
    {
        if(bound)
        {
            unbindService(connection);
            bound = false;
            Log.d("MeetAppFirebaseID","Unbind from MeetAppService");
        }
    }

    // When connect or reconnect to the service
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
            meetAppService = binder.getService();
            bound = true;
            //Send new token to MeetApp server
            meetAppService.sendMessage(serviceHelper.buildTokenUpdateRequest().toString());
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            bound = false;
        }
    };
}
