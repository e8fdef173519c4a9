/*
 * Handles Firebase Cloud Messaging messages by the keys in their data. A pushType message with the
 * value "open" starts MeetAppService if needed and binds to it; once connected, the service is
 * asked to reconnect its socket. A minVersionSupport message stores that value in the meetapp_sp
 * preferences. Any other message is shown as a push notification. The binding made here is
 * released in onDestroy.
 */
package com.telrivex.meetapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MeetAppFirebaseMessagingService extends FirebaseMessagingService
{
    private MeetAppHelper serviceHelper;
    /**
     * Set from bindService's result, true again on connect and false on disconnect; onDestroy
     * unbinds only while it is true.
     */
    private boolean bound = false;
    private MeetAppService meetAppService;

    // When connect or reconnect to the service
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
            meetAppService = binder.getService();
            bound = true;
            // Runs on every connect, including a reconnect after the service was lost, so each one
            // asks for a fresh socket.
            meetAppService.reconnectSocket();
            Log.d("FirebaseMsgService","Opening new connection on-demand..");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            bound = false;
            Log.d("FirebaseMsgService","Unbinding from MeetApp service..");
        }
    };

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.d("FirebaseMsgService",message.getData().toString());

        try
        {
                // The branches exclude each other in this order: a message with pushType is never
                // checked for minVersionSupport, and only messages with neither key become
                // notifications.
                if(message.getData().containsKey("pushType"))
                {
                    // containsValue searches every data value, so "open" under any key triggers
                    // the binding. A pushType message without that value does nothing.
                    if(message.getData().containsValue("open"))
                    {
                        serviceHelper = new MeetAppHelper(this);
                        // Bind with MeetAppService on an open push.
                        Intent service = new Intent(this, MeetAppService.class);
                        if(!serviceHelper.isServiceRunning(MeetAppService.class))
                            startService(service);
                        bound = bindService(service,connection, Context.BIND_AUTO_CREATE);
                        Log.d("FirebaseMsgService","PUSH_OPEN_RECIVED");
                    }
                }
                else if(message.getData().containsKey("minVersionSupport"))
                {
                    // Store the minimum supported version sent by the server
                    try
                    {
                        SharedPreferences meetAppSP = getSharedPreferences("meetapp_sp",MODE_PRIVATE);
                        SharedPreferences.Editor editor = meetAppSP.edit();
                        // Stored as the raw string under min_version_support_control, replacing
                        // any earlier value; a missing value stores null.
                        editor.putString("min_version_support_control",message.getData().get("minVersionSupport"));
                        editor.apply();
                    }
                    catch (Exception e)
                    {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
                else
                {
                    //Show notification
                    NotificationHelper helper = new NotificationHelper(this);
                    // A data-only message has no notification payload, so getNotification returns
                    // null. The NullPointerException that follows is caught below, and no
                    // notification is shown.
                    String msgBody = message.getNotification().getBody();
                    helper.showPushNotification(msgBody);

                    Log.d("FirebaseMsgService","FROM: " + message.getFrom());
                    Log.d("FirebaseMsgService","MSG_BODY: " + msgBody);
                }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        if(bound)
        {
            unbindService(connection);
            bound = false;
        }
        // The connection is released before the superclass tears the service down.
        super.onDestroy();
    }
}
