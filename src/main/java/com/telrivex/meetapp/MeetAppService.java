/*
 * Keeps a long-lived link from the device to the app's server over an OkHttp WebSocket, encrypting
 * every outgoing text and decrypting every incoming one with CipherUtils, and hands each incoming
 * message to all the handle methods, each of which acts only on the "type" (and sometimes "from"
 * or "to") values it recognises. onStartCommand builds the shared state (helpers, database,
 * preferences, socket request, Google API client) and sets up the recurring work: a one-minute
 * reconnect timer, a watchdog broadcast alarm, an hourly auto-sync alarm and a contacts observer.
 * Once the Google API client connects, the alarm updater loop starts. Static flags such as
 * socketConnected, isNetworkAvailable, alarmUpdatesPaused and awaitingImmediateTrip are shared
 * with other classes and decide when a send opens a new socket and which messages act. Bound
 * clients reach the running instance through LocalBinder.
 */
package com.telrivex.meetapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import io.fabric.sdk.android.Fabric;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Every member that talks to the server or the database relies on fields that onStartCommand
 * assigns, so nothing but the binder is usable before the first start command has run.
 */
public class MeetAppService extends Service {
    private static String TAG = "MeetAppService";
    private GoogleApiClient googleApiClient;
    /**
     * Written from background threads by alarmUpdaterTask and TimeCompareTask, each overwriting
     * the last fix the other stored.
     */
    private Location lastLocation;
    /**
     * One binder for the life of the instance, so every bind hands out this same service object.
     */
    private IBinder binder = new LocalBinder();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all of them had unbound.
        return true;
    }

    /**
     * The current link; it is replaced by reconnectSocket, sendMessage, the reconnect timer and
     * the listener callbacks, and it is null before the first start and after onDestroy.
     */
    private WebSocket webSocket;
    /**
     * Stays null until the first start command, and onStartCommand reads that null to decide
     * whether the network receiver still needs registering.
     */
    private Request socketRequest;
    /**
     * Set true by onOpen and onMessage and false by onClosing, onClosed and onFailure;
     * sendMessage, the reconnect task and the contacts observer read it.
     */
    public static boolean socketConnected = false;
    public static boolean userStationary = false;
    private SharedPreferences preferences;
    private MeetAppHelper serviceHelper;
    private NotificationHelper notifier;
    private MeetAppDatabaseHelper database;
    private Timer reconnectTimer;
    /**
     * Holds the schedule row that the alarm updater is currently working on.
     */
    private ContentValues lastValues;

    /**
     * Entry n-1 belongs to schedule row id n; the alarm updater cancels and re-arms that entry's
     * primary and secondary intents for the row.
     */
    public static ArrayList<NotificationIntents> pendingIntents = new ArrayList<>();
    /**
     * Only networkReceiver writes this; every reconnect path opens a socket only while it is true.
     */
    public static boolean isNetworkAvailable = false;
    /**
     * One client serves every socket this service opens.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
    /**
     * Placeholder shown until an accepted immediate meeting replaces it with the looked-up
     * address.
     */
    private String locationName = "*Address not found*";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(TAG, "Started");
            Fabric.with(this, new Crashlytics());
            serviceHelper = new MeetAppHelper(this);
            notifier = new NotificationHelper(this);
            database = new MeetAppDatabaseHelper(this);
            startService(new Intent(this, MeetAppFirebaseMessagingService.class));
            // The same "meetapp_sp" file that the handlers and alarmUpdaterTask open by name.
            preferences = getSharedPreferences("meetapp_sp", MODE_PRIVATE);

            database.relaunchAlarms();

            // CONNECTIVITY_ACTION broadcasts drive networkReceiver, which keeps isNetworkAvailable
            // and the socket in step with the device's network.
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered by the first start command only; onDestroy unregisters it.
            if (socketRequest == null) registerReceiver(networkReceiver, intentFilter);

            socketRequest = new Request.Builder().url("ws://" + MeetAppHelper.serverAddress(this) + "/").build();
            // A later start command closes the socket it replaces.
            reconnectSocket();

            // The connection callback is what starts alarmUpdaterTask and activity recognition.
            connectGoogleApi();

            try {
                // A later start command (the restart after onTaskRemoved, say) replaces the timer;
                // each timer gets its own task, as a TimerTask is scheduled once only.
                if (reconnectTimer != null) reconnectTimer.cancel();
                reconnectTimer = new Timer();
                // First run after 5000 ms, then every 60000 ms; the wrapper delegates to the
                // reconnectTask field, so that field itself is never handed to a timer.
                reconnectTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        reconnectTask.run();
                    }
                }, 5000, 60000);
            } catch (IllegalStateException e) {
                // Thrown by scheduleAtFixedRate if the timer or task is unusable; it is only
                // logged, and the alarm setup below still runs.
                e.printStackTrace();
                Log.d(TAG, "Reconnect timer is already scheduled!");
            }

            Intent watchdogIntent = new Intent("com.telrivex.meetapp.START_WATCHDOG_SERVICE");
            // With FLAG_NO_CREATE a non-null result means a matching broadcast PendingIntent (same
            // action, request code 0) already exists, which is taken to mean the alarm is already
            // set.
            boolean watchdogAlarmUp = (PendingIntent.getBroadcast(this, 0,
                    watchdogIntent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            if (!watchdogAlarmUp) {
                PendingIntent watchdogPendingIntent = PendingIntent.getBroadcast(this, 0, watchdogIntent, 0);
                AlarmManager alarm =
                        (AlarmManager) getSystemService(ALARM_SERVICE);
                // A trigger time of 5000 ms after the epoch lies in the past, so the first
                // delivery is prompt; after that it repeats inexactly every 240000 ms (4 minutes)
                // and wakes the device.
                alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        5000, 4 * 60 * 1000,
                        watchdogPendingIntent);
                Log.d(TAG, "Starting watchdog alarm...");
            } else {
                Log.d(TAG, "Watchdog alarm already running...");
            }

            // The action is part of Intent matching, so the existence check below finds only a
            // PendingIntent that carries this same action.
            Intent autoSyncIntent = new Intent(this, AutoSyncService.class);
            autoSyncIntent.setAction("com.telrivex.meetapp.PERIODIC_SYNC_SERVICE");
            boolean autoSyncAlarmUp = (PendingIntent.getService(this, 0, autoSyncIntent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            if (!autoSyncAlarmUp) {
                PendingIntent autoSyncPendingIntent = PendingIntent.getService(this, 0, autoSyncIntent, 0);
                AlarmManager alarm =
                        (AlarmManager) getSystemService(ALARM_SERVICE);
                // Same past first trigger as the watchdog, then inexact hourly delivery to
                // AutoSyncService.
                alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        5000, AlarmManager.INTERVAL_HOUR,
                        autoSyncPendingIntent);
                Log.d(TAG, "Starting autoSync alarm...");
            } else {
                Log.d(TAG, "autoSync alarm already running...");
            }

            /* Register observer for contact provider, once also on a later start command. */
            getContentResolver().unregisterContentObserver(contactsObserver);
            // With notifyForDescendants true, changes under any URI below the contacts URI also
            // reach the observer.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Sent before any teardown step, so an exception in the later steps cannot stop this
            // broadcast from going out.
            sendBroadcast(new Intent("com.telrivex.meetapp.START_MEETAPP_SERVICE"));
            // All of teardown shares one try, so the first step that throws (a null socket or
            // timer if no start command ever ran) skips the remaining steps.
            webSocket.cancel();
            webSocket = null;
            socketConnected = false;
            socketRequest = null;

            // cancel(true) interrupts the updater's sleep, which ends its loop through the outer
            // catch.
            if (alarmUpdaterTask.getStatus() == AsyncTask.Status.RUNNING) alarmUpdaterTask.cancel(true);
            reconnectTimer.cancel();

            /* Unregister Observer since service is killed. */
            getContentResolver().unregisterContentObserver(contactsObserver);
            // Only the first start command registers the receiver, and it is unregistered here
            // once.
            unregisterReceiver(networkReceiver);
            googleApiClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Closing Service! NOT RECOMMENDED");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Explicit component plus package, so the restart targets exactly this service class.
        Intent restartServiceIntent = new Intent(getBaseContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // Request code 1 keeps this separate from the code-0 PendingIntents; FLAG_ONE_SHOT lets it
        // be sent only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getBaseContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // Fires 2000 ms from now on the elapsed-time clock; not being a wakeup alarm, it waits for
        // the device to wake if it is asleep.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, restartServicePendingIntent);
        // The network receiver, socket and Google client are left in place here; a later start
        // command replaces the socket and client.
        if (alarmUpdaterTask.getStatus() == AsyncTask.Status.RUNNING) alarmUpdaterTask.cancel(true);
        try {
            // reconnectTimer is null if no start command has run, which the NullPointerException
            // catch covers.
            reconnectTimer.cancel();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        /* Unregister Observer since service is killed. */
        getContentResolver().unregisterContentObserver(contactsObserver);
        super.onTaskRemoved(rootIntent);
    }

    public void sendMessage(String message) {
        // When the network is up but no link is open, a fresh socket is created first; unlike
        // reconnectSocket, the previous socket is not cancelled here.
        if (isNetworkAvailable && !socketConnected) {
            webSocket = httpClient.newWebSocket(socketRequest, new MeetAppSocketListener());
            Log.d(TAG, "Not connected, opening new connection..");
            try {
                // Blocks the calling thread for 400 ms; the send below goes to the new socket
                // whether or not it has opened by then.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "TO_SERVER: " + message);
        // The plaintext is logged before encryption, and the ciphertext goes to whatever socket
        // the field holds at this point.
        webSocket.send(CipherUtils.encrypt(message));
    }

    /**
     * Acts only when "from" is "server" and "type" is "syncResponse"; any message lacking either
     * key lands in the JSONException branch and is only logged.
     */
    private void handleSyncResponse(String response) {
        try {
            JSONObject syncReponse = new JSONObject(response);
            if (syncReponse.getString("from").equalsIgnoreCase("server") &&
                    syncReponse.getString("type").equalsIgnoreCase("syncResponse")) {

                // The count arrives as a string; a non-numeric value throws NumberFormatException,
                // which reaches onMessage's catch.
                int existingCount = Integer.parseInt(syncReponse.getString("existingCount"));
                JSONObject syncedNumbers = syncReponse.getJSONObject("syncedNumbers");

                // The table is cleared before refilling so it mirrors only this response; a key
                // missing partway through leaves it holding just the rows stored before it.
                database.resetSyncTable();
                // Keys are 1-based decimal strings: existingCount "3" reads keys "1", "2" and "3",
                // and a count of 0 leaves the table empty.
                for (int cnt = 1; cnt <= existingCount; cnt++) {
                    String number = syncedNumbers.getString(Integer.toString(cnt));
                    database.addSyncNumber(number);
                }
                // The dialog is dismissed only after every number has been stored.
                sendBroadcast(new Intent("com.telrivex.meetapp.DISSMISS_SYNC_DIALOG"));
            }
        } catch (JSONException e) {
            Log.d(TAG, "syncResponse Malformed JSON response");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    } /* Sync */

    /**
     * Checks only "type", never that the message came from the server; "from" carries the
     * requester's number, and "immidiet" and "scheduled" are matched as spelled.
     */
    private void handleTripRequest(String tripRequest) {
        try {
            JSONObject tripReceived = new JSONObject(tripRequest);
            SharedPreferences.Editor editor = getSharedPreferences("meetapp_sp", MODE_PRIVATE).edit();

            if (tripReceived.getString("type").equalsIgnoreCase("immidiet")) {
                // The requester's number is formatted, looked up in the database, and the result
                // is passed through getContactName.
                String senderName = serviceHelper.getContactName(database.getContactNameByNumber(serviceHelper.formatPhoneNumber(tripReceived.getString("from"))));
                try {
                    // When getContactName yields an empty string, the raw database name is used
                    // instead; an exception here is logged and the first value kept.
                    senderName = (senderName.equals("")) ? database.getContactNameByNumber(serviceHelper.formatPhoneNumber(tripReceived.getString("from"))) : senderName;
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                JSONObject additionalInfo = tripReceived.getJSONObject("details");
                String sentTime = serviceHelper.formatDateTime(DateTime.now());
                String dLat = additionalInfo.getString("lat");
                String dLon = additionalInfo.getString("lon");
                String dAgenda = additionalInfo.getString("agenda");

                // Each immediate request overwrites the stored destination, and the same keys are
                // written when an immediate request sent from here is accepted.
                editor.putString("sp_latitude", dLat);
                editor.putString("sp_longitude", dLon);
                editor.apply();

                // sentTime is the moment of receipt on this device, formatted by the helper.
                database.insertPendingMeeting(senderName, sentTime, dLat, dLon, dAgenda);
                notifier.showNewRequest(senderName, sentTime);

            } else if (tripReceived.getString("type").equalsIgnoreCase("scheduled")) {

                final String senderName = serviceHelper.getContactName(database.getContactNameByNumber(serviceHelper.formatPhoneNumber(tripReceived.getString("from"))));
                JSONObject additionalInfo = tripReceived.getJSONObject("details");
                final String sentTime = serviceHelper.formatDateTime(DateTime.now());
                final String dLat = additionalInfo.getString("lat");
                final String dLon = additionalInfo.getString("lon");
                final String dAgenda = additionalInfo.getString("agenda");

                // Starts from the current instant in the default zone and replaces the fields in
                // order, with seconds and millis zeroed; an out-of-range field such as "day" 31 in
                // a 30-day month throws a Joda exception rather than a JSONException, which
                // reaches onMessage's catch.
                DateTime schedTime = new DateTime()
                        .withYear(additionalInfo.getInt("year")).withMonthOfYear(additionalInfo.getInt("month")).withDayOfMonth(additionalInfo.getInt("day"))
                        .withHourOfDay(additionalInfo.getInt("hour")).withMinuteOfHour(additionalInfo.getInt("minute"))
                        .withSecondOfMinute(0).withMillisOfSecond(0);
                final String finalSchedTime = serviceHelper.formatDateTime(schedTime);

                // The address lookup runs on the pool, and the insert runs on the main thread
                // after it; the notification below is shown right away, before the row exists.
                new AsyncTask() {
                    private String address = "";

                    @Override
                    protected Object doInBackground(Object[] params) {
                        address = serviceHelper.getAddressFromLatLng(Double.parseDouble(dLat), Double.parseDouble(dLon));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object aVoid) {
                        database.insertMeeting(senderName, 1, sentTime, finalSchedTime, dLat, dLon, address, MeetAppHelper.defaultMeetingType, "Pending", dAgenda);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                notifier.showNewRequest(senderName, sentTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Malformed JSON - onTripReqRxed");
        }
    } /* Trip Request Receiver */

    private void handleLocationInfo(String initialReponse) {
        try {
            JSONObject locationInfo = new JSONObject(initialReponse);
            if (locationInfo.getString("from").equalsIgnoreCase("server") &&
                    locationInfo.getString("type").equalsIgnoreCase("locationInfo")) {

                // Unlike trip requests, the "sender" number is looked up as received, without
                // formatPhoneNumber.
                String contactName = serviceHelper.getContactName(database.getContactNameByNumber(locationInfo.getString("sender")));
                JSONObject details = locationInfo.getJSONObject("details");
                // The coordinates arrive as strings; a non-numeric value throws
                // NumberFormatException past this method's JSONException catch.
                Double userLatitude = Double.parseDouble(details.getString("lat"));
                Double userLongitude = Double.parseDouble(details.getString("lon"));
                String userTravelDist = details.getString("distance");
                String userTravelDur = details.getString("duration");
                String userTravelMod = details.getString("mode");
                String userPrivacyLevel = details.getString("privacyEnabled");

                Intent userLocationIntent = new Intent();
                userLocationIntent.setAction("com.telrivex.meetapp.USER_LOCATION_UPDATE_RECEIVED");
                userLocationIntent.putExtra("contact_name", contactName);
                userLocationIntent.putExtra("userlat", userLatitude);
                userLocationIntent.putExtra("userlon", userLongitude);
                userLocationIntent.putExtra("user_dist", userTravelDist);
                userLocationIntent.putExtra("user_dur", userTravelDur);
                userLocationIntent.putExtra("user_mode", userTravelMod);
                userLocationIntent.putExtra("user_privacy", userPrivacyLevel);
                // Sent with a permission, so only receivers holding that permission get the other
                // party's position.
                sendBroadcast(userLocationIntent, "com.telrivex.meetapp.permission.TRIP_UPDATES");

                // isSyncing serves as a "trip started already announced" flag: only the first
                // locationInfo while it is false shows the notice.
                if (!serviceHelper.isSyncing) {
                    notifier.showTripStarted(contactName);
                    serviceHelper.isSyncing = true;
                }
                // A new task per message, given the other party's duration string and the raw
                // coordinate strings.
                new TimeCompareTask(userTravelDur, details.getString("lat"), details.getString("lon")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Malformed JSON response: " + initialReponse);
        }
    } /* LocationInfo */

    public void syncContacts() {
        // The database sync runs on the pool; building and sending the request waits for
        // onPostExecute on the main thread, so any sendMessage pause happens there.
        AsyncTask<Object, Object, Object> contactSyncAsyncTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    database.syncContacts();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                String syncRequest = serviceHelper.buildSyncRequest();
                // The helper returns the literal "fail" when it cannot build a request, and then
                // nothing is sent.
                if (!syncRequest.equals("fail")) {
                    try {
                        // Parsing only checks that the request is valid JSON; invalid JSON skips
                        // both sends.
                        JSONObject contactsJSON = new JSONObject(syncRequest);
                        Log.d(TAG, syncRequest);
                        sendMessage(syncRequest);
                        // The token update always follows the sync request, on the same socket.
                        sendMessage(serviceHelper.buildTokenUpdateRequest().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "getContacts JSON exception");
                    }
                } else {
                    Log.d(TAG, "fail to getContacts");
                }
            }
        };
        try {
            contactSyncAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d(TAG, "Fail to run contactSyncAsyncTask");
        }
    }

    public boolean sendOnOpen() {
        // Announces this device only after registration is done; the default of true means a
        // device that never stored the flag sends nothing.
        if (!preferences.getBoolean("goToRegistrationActivity", true)) {
            sendMessage(serviceHelper.toJsonObject("{'type':'onOpen','from':'" + serviceHelper.getOwnNumber() + "'}").toString());
        }
        // Always returns true, whether or not anything was sent.
        return true;
    }

    public void reconnectSocket() {
        // The first start command has no socket to close yet.
        if (webSocket != null) webSocket.cancel();
        // Each socket gets its own listener, so callbacks can tell their socket apart from the
        // current field.
        webSocket = httpClient.newWebSocket(socketRequest, new MeetAppSocketListener());
    }

    private void sendGoingOffline() {
        // Sent through sendMessage, so it is encrypted and goes to the socket the field holds.
        sendMessage(serviceHelper.toJsonObject("{'type':'goingOffline','from':'" + serviceHelper.getOwnNumber() + "'}").toString());
        Log.d(TAG, "Going Offline...");
    }

    public void sendLocationUpdate(String contact, Location userLoc, String userDist, String userDur) {
        // The contact's display name is mapped back to a number, and the coordinates are sent as
        // decimal strings.
        sendMessage(serviceHelper.buildLocationUpdate(serviceHelper.getContactNumber(contact),
                Double.toString(userLoc.getLatitude()),
                Double.toString(userLoc.getLongitude()),
                userDist, userDur));
    }

    private void handlePing(String pingedMessage) {
        try {
            JSONObject pingJSON = new JSONObject(pingedMessage);
            // Only a server "ping" gets an answer: a "pong" carrying this device's own number.
            if (pingJSON.getString("from").equalsIgnoreCase("server") && pingJSON.getString("type").equalsIgnoreCase("ping")) {
                sendMessage(serviceHelper.toJsonObject("{'type':'pong','from':'" + serviceHelper.getOwnNumber() + "'}").toString());
            }
        } catch (JSONException e) {
            Log.d(TAG, "Malformed JSON - pong method");
        }
    } /* Ping */

    private void handleMeetingResponse(String meetingResponse) {
        try {
            JSONObject meetingRRecv = new JSONObject(meetingResponse);

            if (meetingRRecv.getString("type").equalsIgnoreCase("meetingRequestResponse")) {
                // Acts only when "to" matches this device's formatted own number, so responses
                // meant for other devices are ignored.
                if (meetingRRecv.getString("to").equals(serviceHelper.formatPhoneNumber(serviceHelper.getOwnNumber()))) {
                    String from = serviceHelper.getContactName(database.getContactNameByNumber(meetingRRecv.getString("from")));
                    String status = meetingRRecv.getString("response");
                    String dlat = meetingRRecv.getString("lat");
                    String dlon = meetingRRecv.getString("lon");
                    String schedTime = meetingRRecv.getString("schedTime");
                    // The stored meeting is updated, and the sender notified, for every status,
                    // not only acceptance.
                    database.updateMeetingByKey(from, schedTime, dlat, dlon, status);
                    notifier.showRequestResponse(from, status);

                    if (status.equalsIgnoreCase("Accepted")) {
                        // An empty schedTime marks an immediate meeting; any other value is parsed
                        // as a scheduled time.
                        if (schedTime.equals("")) {
                            // Clearing the flag first means one acceptance starts at most one
                            // trip, and an immediate acceptance arriving while it is false changes
                            // nothing further.
                            if (awaitingImmediateTrip) {
                                awaitingImmediateTrip = false;
                                SharedPreferences.Editor preferenceEditor = getSharedPreferences("meetapp_sp", MODE_PRIVATE).edit();
                                preferenceEditor.putString("sp_latitude", dlat);
                                preferenceEditor.putString("sp_longitude", dlon);
                                preferenceEditor.apply();

                                // The address lookup runs synchronously on the socket's listener
                                // thread before the trip starts.
                                locationName = serviceHelper.getAddressFromLatLng(Double.parseDouble(dlat), Double.parseDouble(dlon));
                                Intent startTripIntent = new Intent(this, TripService.class);
                                startTripIntent.setAction("com.telrivex.meetapp.START_TRIP_IMMIDIET");
                                try {
                                    // TripService receives the raw number from the message, not
                                    // the display name.
                                    startTripIntent.putExtra("send_location_updates_to", meetingRRecv.getString("from"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "Malformed JSON in asyncTask");
                                }
                                startTripIntent.putExtra("location_name", locationName);
                                startService(startTripIntent);
                            }
                        } else {
                            // Schedule entry layout: year, month, day, hour (0-23), minute, then 1
                            // for hour 12 or later and 0 otherwise, so hour 14 appends 1 and hour
                            // 9 appends 0.
                            List<Integer> database_entries = new ArrayList<>();
                            DateTime schedDTTime = serviceHelper.parseDateTime(schedTime);
                            database_entries.add(schedDTTime.getYear());
                            database_entries.add(schedDTTime.getMonthOfYear());
                            database_entries.add(schedDTTime.getDayOfMonth());
                            database_entries.add(schedDTTime.getHourOfDay());
                            database_entries.add(schedDTTime.getMinuteOfHour());
                            if (schedDTTime.getHourOfDay() >= 12) database_entries.add(1);
                            else database_entries.add(0);
                            // The schedule table is realigned before the new row is inserted.
                            database.realignScheduleTable();
                            database.insertScheduledMeeting(database_entries, new LatLng(Double.parseDouble(dlat), Double.parseDouble(dlon)),
                                    serviceHelper.getContactName(database.getContactNameByNumber(meetingRRecv.getString("from"))));
                            database.getScheduleCount();
                            try {
                                // This local shadows the field; without location permission the
                                // SecurityException skips the alarm, while the row inserted above
                                // is kept.
                                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                serviceHelper.scheduleAlarm(database_entries, serviceHelper.fetchTravelDuration(lastLocation, dlat, dlon), dlat, dlon,
                                        serviceHelper.getContactName(database.getContactNameByNumber(meetingRRecv.getString("from"))));
                            } catch (SecurityException e) {
                                Log.d(TAG, "Failed to set alarm fire event!");
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Meeting request not originated from this device!");
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "Malformed JSON -onMeetingRequestResponse");
        }
    }

    private void handleTripFinish(String finishMessage) {
        try {
            JSONObject finishObject = new JSONObject(finishMessage);
            // No "from" check: "from" names whoever ended the trip, shown with the "reason" in the
            // notification.
            if (finishObject.getString("type").equalsIgnoreCase("tripFinish")) {
                Log.d(TAG, "FINISH_TRIP_RECEIVED");
                String endedBy = finishObject.getString("from");
                notifier.showTripEnded(serviceHelper.getContactName(database.getContactNameByNumber(endedBy)),
                        finishObject.getString("reason"));
                // Restricted to receivers holding the trip-updates permission, like the location
                // broadcast.
                sendBroadcast(new Intent("com.telrivex.meetapp.TRIP_FINISH_DIALOG"), "com.telrivex.meetapp.permission.TRIP_UPDATES");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Malformed-JSON: onTripFinish");
        }
    }

    /**
     * A single AsyncTask instance can run only once, so execute calls from later onConnected
     * callbacks throw IllegalStateException there while any loop already running keeps going.
     */
    AsyncTask alarmUpdaterTask = new AsyncTask() {
        @Override
        protected Object doInBackground(Object[] params) {
            try{
                SharedPreferences meetAppSP = getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE);
                SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(MeetAppService.this);
                // The first pass waits 8000 ms; passes then repeat every 180000 ms (3 minutes)
                // until an exception or the location SecurityException ends the loop.
                Thread.sleep(8000);
                int notifyTime;
                while (true) {
                    // Re-read each pass, so a changed notify offset takes effect on the next pass.
                    notifyTime = meetAppSP.getInt("sp_notify_offset", MeetAppDatabaseHelper.TEN_MINUTES_MS);
                    // While paused, or with auto-schedule turned off, the pass does nothing but
                    // still sleeps.
                    if (!alarmUpdatesPaused) {
                        if (defPref.getBoolean(getResources().getString(R.string.pref_auto_schedule_key), true)) {
                            Log.d(TAG, "Starting alarmUpdater AsyncTask");
                            try {
                                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                lastValues = new ContentValues();
                                // Row ids run from 1 to the count, which is re-queried every
                                // iteration, so a row deleted below shrinks the bound.
                                for (int TABLE_CNT = 1; TABLE_CNT <= database.getScheduleCount(); TABLE_CNT++) {
                                    Log.d(TAG, "TABLE_CNT: " + Integer.toString(TABLE_CNT));
                                    lastValues = database.getScheduleById(TABLE_CNT);
                                    long TRIP_DURATION = serviceHelper.fetchTravelDuration(lastLocation, lastValues.getAsString("lat"), lastValues.getAsString("lon"));
                                    try {
                                        if (!lastValues.getAsString("schedule_time").equals("")) {
                                            // Worked example: a travel duration of 1800 and the
                                            // default offset of 600000 ms give 1800 + 600 = 2400
                                            // seconds before the scheduled time.
                                            DateTime schedDTTime = serviceHelper.parseDateTime(lastValues.getAsString("schedule_time"))
                                                    .minusSeconds((int) (TRIP_DURATION + notifyTime / 1000));
                                            // Converts to a wall-clock time through a whole-second
                                            // difference from now, so any sub-second part of the
                                            // gap is dropped.
                                            long alarmTime = Seconds.secondsBetween(DateTime.now(), schedDTTime).getSeconds() * 1000L + System.currentTimeMillis();
                                            // Both alarms are cancelled before being set again, so
                                            // each row keeps a single pair of pending alarms.
                                            AlarmHolder.alarmManager.cancel(pendingIntents.get(TABLE_CNT - 1).getSecondaryIntent());
                                            AlarmHolder.alarmManager.cancel(pendingIntents.get(TABLE_CNT - 1).getPrimaryIntent());
                                            AlarmHolder.alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntents.get(TABLE_CNT - 1).getSecondaryIntent());
                                            // The primary alarm fires the notify offset after the
                                            // secondary one; in the example above, secondary at
                                            // 2400 s and primary at 1800 s before the scheduled
                                            // time.
                                            AlarmHolder.alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime + meetAppSP.getInt("sp_notify_offset", MeetAppDatabaseHelper.TEN_MINUTES_MS), pendingIntents.get(TABLE_CNT - 1).getPrimaryIntent());
                                        }
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                        Log.d(TAG, "Null string in alarmUpdater..");
                                    } catch (IndexOutOfBoundsException e) {
                                        // A row with no matching pendingIntents entry is deleted,
                                        // the table is realigned, and the loop moves on to the
                                        // next id.
                                        e.printStackTrace();
                                        Log.d(TAG, "pendingIntentArrayList - INDEX_OUT_OF_BOUND");
                                        database.deleteScheduleById(TABLE_CNT);
                                        database.realignScheduleTable();
                                    }
                                }
                            }catch (SecurityException e){
                                // A missing location permission ends the loop for good; the break
                                // leaves the while, not just this pass.
                                e.printStackTrace();
                                Log.d(TAG, "alarmManagerUpdater - Location security exception");
                                break;
                            }
                        }
                    }
                    Thread.sleep(180000);
                }
            }catch (Exception e){
                // Any other exception, including the InterruptedException raised by cancel(true),
                // also ends the task.
                e.printStackTrace();
                Crashlytics.logException(e);
                Log.d(TAG, "ASYNC_TASK_TERMINATED");
            }
            return null;
        }
    };

    private void connectGoogleApi() {
        // A later start command replaces the client, disconnecting the one before.
        if (googleApiClient != null) googleApiClient.disconnect();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        try {
                            // If this execute throws, the activity recognition request below is
                            // skipped too, since both share one try.
                            alarmUpdaterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            Intent intent = new Intent(MeetAppService.this, ActivityRecognitionIntentService.class);
                            PendingIntent pendingIntent = PendingIntent.getService(MeetAppService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // Activity updates are requested every 30000 ms and delivered to
                            // ActivityRecognitionIntentService through the PendingIntent.
                            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, 30000, pendingIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "Failed to start AsyncTask");
                        }
                        Log.d(TAG, "Starting alarmManagerUpdater thread...");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // Suspension is only logged; nothing here reconnects the client.
                        Log.d(TAG, "Google_API connection suspended!");
                    }
                }).addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .build();
        googleApiClient.connect();
    }

    /**
     * Read by alarmUpdaterTask on every pass.
     */
    public static boolean alarmUpdatesPaused = false;
    /**
     * An immediate acceptance is acted on only while this is true.
     */
    public static boolean awaitingImmediateTrip = false;


    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Reused across deliveries and set on each branch before the broadcast.
        Intent networkIntent;
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Connecting counts as available, so a socket may be opened before the network has
                // fully come up.
                if (isConnected()) {
                    isNetworkAvailable = true;

                    // Closes the socket it replaces, so one link stays open.
                    reconnectSocket();
                    networkIntent = new Intent("com.telrivex.meetapp.NETWORK_AVAILABLE");

                } else {
                    networkIntent = new Intent("com.telrivex.meetapp.NETWORK_UNAVAILABLE");
                    isNetworkAvailable = false;

                    try{
                        // The network is marked unavailable first, so the failure callback of the
                        // cancelled socket finds isNetworkAvailable false and does not retry.
                        webSocket.cancel();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // Sent without a permission, unlike the trip broadcasts.
                sendBroadcast(networkIntent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "BroadcasRx NetworkChangeRx exception");
            }
        }

        private boolean isConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo is null when there is no default network, which counts as
            // disconnected.
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
    };

    private class ContactsObserver extends ContentObserver {
        /**
         * A null Handler means onChange is called on an arbitrary thread rather than the main
         * thread.
         */
        public ContactsObserver(){
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made by this app itself also trigger onChange.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Auto sync defaults to on when the preference has never been set.
            if (PreferenceManager.getDefaultSharedPreferences(MeetAppService.this).getBoolean(getResources().getString(R.string.pref_auto_sync), true)) {
                Log.d(TAG, "ContentObserver triggered!");
                // With no open link, the sync is deferred through a flag that onOpen checks on the
                // next connection.
                if (socketConnected) {
                    syncContacts();
                } else {
                    SharedPreferences.Editor editor_sync = preferences.edit();
                    editor_sync.putBoolean("sync_on_next_open", true);
                    editor_sync.apply();
                }
                /* Pause observing for 30 seconds to avoid repeated syncs. */
                getContentResolver().unregisterContentObserver(contactsObserver);
                // Re-registration is posted to the main looper, so it happens even though onChange
                // may run on another thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
                    }
                }, 30 * 1000);
            }
        }
    }

    /**
     * A single instance, so every unregister and register call in this service refers to the same
     * observer.
     */
    private ContactsObserver contactsObserver = new ContactsObserver();

    /**
     * Compares the other party's reported duration with this device's own travel time to the same
     * point; the result is only logged.
     */
    private class TimeCompareTask extends AsyncTask {
        private String tripTime, latitude, longitude;

        private TimeCompareTask(String tripTime, String lat, String lon) {
            this.tripTime = tripTime;
            this.latitude = lat;
            this.longitude = lon;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Once MeetAppHelper.tripStarted is set, the check is skipped.
            if (!MeetAppHelper.tripStarted) {
                try {
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    int notifyTime = serviceHelper.parseDurationMinutes(tripTime);
                    int tripDuration = (int) serviceHelper.fetchTravelDuration(lastLocation, latitude, longitude);
                    if (notifyTime <= tripDuration) Log.d(TAG, "TimeCompareAsyncTask - Trip must be started");
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Log.d(TAG, "TimeCompareAsyncTask - location permission exception!");
                }
            }
            return null;
        }
    }

    private TimerTask reconnectTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the timer's thread; it opens a socket only when no link is open and the
            // network is up, without cancelling the previous socket.
            if (!socketConnected) {
                if (isNetworkAvailable) {
                    webSocket = httpClient.newWebSocket(socketRequest, new MeetAppSocketListener());
                    Log.d(TAG, "Trying to reconnect to MeetAppServer...");
                }
            }
        }
    };

    /**
     * One listener per socket; OkHttp calls these methods on its own threads, not the main thread.
     */
    public class MeetAppSocketListener extends WebSocketListener{
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The socket that opened is the link, also when it opens before the caller of
            // newWebSocket has stored it, so sendOnOpen goes out on it.
            MeetAppService.this.webSocket = webSocket;
            socketConnected = true;

            // socketConnected is set just before this, so the send inside goes straight to this
            // socket instead of opening another.
            sendOnOpen();

            // Defaults to true, so the first connection after install syncs contacts; the flag is
            // cleared as soon as the sync is started, not when it finishes.
            if (preferences.getBoolean("sync_on_next_open", true)) {
                syncContacts();
                SharedPreferences.Editor editor_sync = preferences.edit();
                editor_sync.putBoolean("sync_on_next_open", false);
                editor_sync.apply();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                socketConnected = true;
                // Every handler sees every message; each catches its own JSONException, while
                // other runtime exceptions skip the handlers after it and are reported from this
                // catch.
                text = CipherUtils.decrypt(text);
                handleSyncResponse(text);
                handleLocationInfo(text);
                handlePing(text);
                handleTripRequest(text);
                handleMeetingResponse(text);
                handleTripFinish(text);
            }catch(Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            socketConnected = false;

            // After a normal close, a new socket is opened at once when the network is up, without
            // the delay used after a failure.
            if(isNetworkAvailable) MeetAppService.this.webSocket = httpClient.newWebSocket(socketRequest, new MeetAppSocketListener());
            super.onClosed(webSocket, code, reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Runs while socketConnected is still true, so sendMessage does not open a new socket
            // and sends on the field's socket.
            sendGoingOffline();
            socketConnected = false;
            super.onClosing(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A replaced socket's failure leaves the link's state to its successor.
            if (webSocket == MeetAppService.this.webSocket) socketConnected = false;
            if (isNetworkAvailable) {
                // Waits before trying again, so an unreachable server is not retried in a loop; a
                // socket replaced meanwhile (network change, timer, restart) leaves the link to its
                // successor.
                try {
                    // Blocks this socket's OkHttp thread for 5000 ms.
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (webSocket == MeetAppService.this.webSocket) {
                    // Only the socket that is still current reconnects, so one failure leads to at
                    // most one replacement.
                    MeetAppService.this.webSocket = httpClient.newWebSocket(socketRequest, new MeetAppSocketListener());
                    Log.d(TAG, "Trying to reconnect to MeetAppServer on Failure...");
                }
            }
            super.onFailure(webSocket, t, response);
        }
    }

    /**
     * Both fields must be set before run; the Toast is shown using the service's base context.
     */
    static class ToastRunnable implements Runnable {
        String message;
        MeetAppService service;

        @Override
        public void run() {
            Toast.makeText(service.getBaseContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    public class LocalBinder extends Binder {
        public MeetAppService getService() {
            // Returns the running instance itself, so a bound client must not use its server or
            // database methods before onStartCommand has run.
            return MeetAppService.this;
        }
    }
}
