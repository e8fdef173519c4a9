/*
 * Runs an active trip as a started and bound Android service. On creation it connects a Google
 * Play location client, takes a partial wake lock, starts and binds MeetAppService, and loads a
 * scheduled destination from the database. A start action sets the static destination and
 * recipient, shows a foreground notification, begins a 20-second route-estimate loop and opens
 * TripActivity after a delay. Once the client connects, fused location fixes are broadcast in the
 * app and forwarded through the bound service with the latest distance and duration text, and a
 * 150 m entry geofence is placed at the destination. onDestroy sends a finish message, removes
 * updates and the fence, releases the wake lock and unbinds.
 */
package com.telrivex.meetapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripService extends Service implements GoogleApiClient.ConnectionCallbacks,
LocationListener {

    private static String logTag = "TripService";

    private boolean serviceBound = false;

    /**
     * Chain of 20-second route estimates: each run calls fetchRouteEstimate and posts itself again
     * on handler, and onDestroy removes the pending post.
     */
    private Runnable periodicTask;
    /**
     * Created in onCreate without a looper argument, so it posts to the main thread of this
     * service.
     */
    private Handler handler;

    private LocationManager locationManager;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Latest fix received while the socket was connected; fetchRouteEstimate sends no request
     * while it is null.
     */
    private Location currentLocation;
    private Location lastLocation;

    /**
     * Kept so onDestroy can pass the same PendingIntent to removeGeofences.
     */
    private PendingIntent geofencePendingIntent;

    private NotificationHelper notificationHelper;
    private MeetAppHelper serviceHelper;
    private MeetAppDatabaseHelper database;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Static trip destination, (0.0, 0.0) when none is known; set by loadLastKnownDestination and
     * by each start action, and read by the route request and the geofence.
     */
    public static LatLng destination = new LatLng(0.0, 0.0);

    private MeetAppService meetAppService;

    /**
     * Text of the first route's first leg, written on OkHttp's callback thread and read on the
     * main thread in onLocationChanged; volatile makes each new value visible across those
     * threads.
     */
    public static volatile String tripDuration = "0 m 0 s";
    public static volatile String tripDistance = "0.0 Km";
    /**
     * Display name shown in the trip notification.
     */
    public static String targetUser = "USER";

    /**
     * Who location updates and the finish message go to; the immediate-start path replaces the raw
     * value from the intent with a contact name, and onDestroy turns it back into a number with
     * getContactNumber.
     */
    public static String recipientName = null;
    /**
     * Put into the finish message in onDestroy; null unless assigned before then.
     */
    public static String finishReason = null;

    private IBinder binder = new TripBinder();
    /**
     * Returned from onBind so clients in the same process can call this instance directly.
     */
    public class TripBinder extends Binder {
        public TripService getService() {
            return TripService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent i) {
        super.onRebind(i);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true makes the system call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with( this, new Crashlytics());
        this.googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addApi(LocationServices.API).build();
        // connect is asynchronous; location updates and the geofence are set up in onConnected
        // once it succeeds.
        this.googleApiClient.connect();

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so location callbacks and
        // the 20-second loop continue; it has no timeout and is held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock activated");
        wakeLock.acquire();

        serviceHelper = new MeetAppHelper(this);
        database = new MeetAppDatabaseHelper(this);

        Intent serviceIntent = new Intent(this, MeetAppService.class);
        
        // Starting before binding keeps MeetAppService running on its own when this service later
        // unbinds; a BIND_AUTO_CREATE binding alone would tie its life to the binding.
        if(!serviceHelper.isServiceRunning(MeetAppService.class)) {
            startService(serviceIntent);
        }
        
        // meetAppService stays null until onServiceConnected runs, which happens asynchronously
        // after this call; serviceBound is set here, so onDestroy unbinds either way.
        serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        Log.d(logTag, "Bounded with MeetAppService");

        // Gives destination a value from the schedule for the current time before any start action
        // arrives; onConnected may use it for the geofence if the client connects first.
        loadLastKnownDestination();

        handler = new Handler();
        periodicTask = new Runnable() {
            @Override
            public void run() {
                fetchRouteEstimate();
                // Reposting from inside run repeats the estimate every 20000 ms until onDestroy
                // removes the callback.
                handler.postDelayed(this, 20000L);
            }
        };
        // Marks a trip as running on the helper; onTaskRemoved and onDestroy clear it.
        serviceHelper.tripStarted = true;

        Answers.getInstance().logCustom(new CustomEvent("Trip service started"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "Starting TripService...");

        notificationHelper = new NotificationHelper(this);
        // Reconnects a dropped client; onConnected then requests updates and adds the geofence
        // again.
        if(!this.googleApiClient.isConnected())
            this.googleApiClient.connect();

        // A START_STICKY restart delivers a null intent, which skips every action.
        if(intent != null) {
            Log.d(logTag, "INTENT_ACTION: " + intent.getAction());
            String intentAction = intent.getAction();
            if(intentAction != null) {
                if (intentAction.equals("com.telrivex.meetapp.START_TRIP_SERVICE")) {
                    // getString returns null for a missing key and parseDouble(null) throws
                    // NullPointerException, as does a missing extras bundle; the catch logs it and
                    // the rest of the block, including startForeground and the first estimate, is
                    // skipped.
                    try {
                        recipientName = intent.getExtras()
                                .getString("send_location_updates_to");
                        String destinationAddress = serviceHelper.getAddressFromLatLng(
                                Double.parseDouble(intent.getExtras()
                                        .getString("action_latitude")),
                                Double.parseDouble(intent.getExtras()
                                        .getString("action_longitude")));

                        destination = new LatLng(Double.parseDouble(intent.getExtras()
                                .getString("action_latitude")),
                                Double.parseDouble(intent.getExtras()
                                .getString("action_longitude")));

                        targetUser = intent.getExtras().getString("send_location_updates_to");

                        startForeground(118017,
                                notificationHelper.buildTripNotification(targetUser, destinationAddress));

                        // Removes the stored schedule entry at this destination from the database.
                        database.deleteScheduleByLocation(destination);

                        // Runs the first estimate on this thread now; the task then reposts itself
                        // every 20 s.
                        periodicTask.run();
                        this.launchTripActivity();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.d(logTag, "SCHEDULE_MEET_SERVICE - NULL_POINTER");
                    }
                } else if (intentAction.equals("com.telrivex.meetapp.STOP_TRIP_SERVICE")) {
                    // Removes the foreground state and its notification only; the service,
                    // location updates and the 20-second loop keep running until onDestroy.
                    stopForeground(true);
                } else if(intentAction.equals("com.telrivex.meetapp.START_TRIP_IMMIDIET")) {
                    SharedPreferences shP = getSharedPreferences("meetapp_sp",
                            MODE_PRIVATE);
                    recipientName = intent.getExtras().getString("send_location_updates_to");

                    // Destination comes from the meetapp_sp coordinates here, not from the intent;
                    // missing keys default to "0", giving (0.0, 0.0).
                    destination = new LatLng(Double.parseDouble(shP
                            .getString("sp_latitude", "0")), Double.parseDouble(shP
                            .getString("sp_longitude", "0")));
                    // The number from the intent is formatted, mapped to a stored contact name in
                    // the database, then resolved through the helper; recipientName is replaced
                    // with the result below.
                    String name = serviceHelper.getContactName(database.getContactNameByNumber(
                            serviceHelper.formatPhoneNumber(recipientName)));
                    String displayLabel = serviceHelper.getAddressFromLatLng(destination.latitude, destination.longitude);
                    targetUser = name;
                    // When geocoding returns its "Address not found" text, the location_name extra
                    // labels the notification instead.
                    if (displayLabel.equals("Address not found"))
                        displayLabel = intent.getExtras().getString("location_name");
                    recipientName = name;

                    startForeground(118018,
                            notificationHelper.buildTripNotification(name, displayLabel));

                    periodicTask.run();
                    this.launchTripActivity();
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    this.googleApiClient);
            // Updates arrive about every 6000 ms with high accuracy, and as often as every 2000 ms
            // when fixes are available sooner.
            this.locationRequest = new LocationRequest();
            this.locationRequest.setFastestInterval(2000L);
            this.locationRequest.setInterval(6000L);
            this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, this);
        } catch (SecurityException e) {
            e.printStackTrace();
            Log.d(logTag, "Location permission denied;");
        }
        // The fence is built from whatever destination holds at connection time.
        this.addGeofence();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(logTag, "Play services connection suspended.");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of this service shortly after the task is removed
        Intent restartServiceIntent = new Intent(getBaseContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets the PendingIntent fire only once; the intent has no action, so the
        // restarted onStartCommand matches none of its branches.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getBaseContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getBaseContext().
                getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device, so the restart fires 200 ms later or
        // at the next wake.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 200,
                restartServicePendingIntent);
        serviceHelper.tripStarted = false;
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLocationChanged(Location location) {
        // While MeetAppService.socketConnected is false each fix is dropped, so currentLocation
        // keeps the last connected fix and route estimates use it.
        if(MeetAppService.socketConnected) {

            currentLocation = location;

            Intent intent=new Intent();
            intent.setAction("com.telrivex.meetapp.UPDATE_MY_LOCATION");
            intent.putExtra("mylat", location.getLatitude());
            intent.putExtra("mylon", location.getLongitude());
            // Only receivers holding the TRIP_UPDATES permission get the broadcast.
            sendBroadcast(intent, "com.telrivex.meetapp.permission.TRIP_UPDATES");

            // Until the binding has connected there is no service to send through.
            if (meetAppService != null) meetAppService.sendLocationUpdate(recipientName, location, tripDistance, tripDuration);
        }
    }

    @Override
    public void onDestroy() {
        // The trip-finish message is sent first, while the binding is still open (none goes before
        // the binding has connected). Location updates and the geofence are removed before the
        // client disconnects, because both calls take the client.
        stopForeground(true);
        if (meetAppService != null) meetAppService.sendMessage(serviceHelper.buildTripFinish(serviceHelper.getContactNumber(recipientName),
                finishReason));
        serviceHelper.isSyncing = false;

        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        LocationServices.GeofencingApi.removeGeofences(
                googleApiClient, geofencePendingIntent);
        this.googleApiClient.disconnect();
        // Releases the lock acquired in onCreate.
        wakeLock.release();

        // Stops the 20-second loop; a request already in flight can still write tripDistance and
        // tripDuration afterwards.
        handler.removeCallbacks(periodicTask);
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            Log.d(logTag, "Unbind from MeetAppService");
        }

        serviceHelper.tripStarted = false;

        this.locationManager = null;
        this.locationRequest = null;
        this.lastLocation = null;

        super.onDestroy();
    }

    /**
     * Asks the Directions API at MeetAppHelper.directionsAddress for a route from currentLocation
     * to destination and stores the first leg's distance and duration text in the static fields;
     * does nothing until a fix has arrived.
     */
    public void fetchRouteEstimate() {
        if(currentLocation != null) {
            SharedPreferences shP = getSharedPreferences("meetapp_sp", MODE_PRIVATE);
            String travelMode = shP.getString("travelling_mode", "driving");
            // With travelling_mode "auto" the mode comes from auto_travelling_mode, e.g. "auto"
            // with auto_travelling_mode "walking" gives mode=walking; a missing key yields
            // "driving".
            if(travelMode.equals("auto")) {
                travelMode = shP.getString("auto_travelling_mode", "driving");
            } else {
                travelMode = shP.getString("travelling_mode", "driving");
            }
            Log.d(logTag, travelMode);

            OkHttpClient client = new OkHttpClient();
            // Coordinates are appended as decimal text, e.g.
            // origin=12.97,77.59&destination=13.0,77.6.
            Request request = new Request.Builder()
                    .url(MeetAppHelper.directionsAddress(this) + "/maps/api/directions/json?sensor=false&units=metric&mode="
                            + travelMode + "&origin=" +
                            currentLocation.getLatitude() + "," + currentLocation.getLongitude() +
                            "&destination=" + destination.latitude + "," +
                            destination.longitude).build();
            Call call = client.newCall(request);
            // enqueue runs the callbacks on an OkHttp thread, so this method returns before the
            // texts change.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(logTag, "Get distanceDuration call failed.");
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Takes routes[0].legs[0]; an empty routes array makes getJSONObject(0)
                        // throw JSONException, which is caught and leaves the previous texts in
                        // place.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        JSONArray routes = jsonObject.getJSONArray("routes");
                        JSONObject firstRoute = routes.getJSONObject(0);
                        JSONArray legs = firstRoute.getJSONArray("legs");
                        JSONObject distance = legs.getJSONObject(0).getJSONObject("distance");
                        JSONObject duration = legs.getJSONObject(0).getJSONObject("duration");

                        tripDistance = distance.getString("text");
                        tripDuration = duration.getString("text");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(logTag, "Malformed JSON from google direction api.");
                    }
                }
            });
        }
    }

    /**
     * Reads the schedule entry for the current time from the database; a (0.0, 0.0) result stays
     * as the no-destination value.
     */
    private void loadLastKnownDestination() {
        DateTime now = DateTime.now();
        destination = database.getScheduledLocation(now);
        if (destination.latitude == 0.0 && destination.longitude == 0.0)
            destination = new LatLng(0.0, 0.0);
    }

    private void addGeofence() {
        try {
            // Registers one 150 m circle at destination that fires on entry and never expires,
            // delivering to GeofenceIntentService through createGeofencePendingIntent; the result
            // status is ignored.
            PendingResult<Status> result =
                    LocationServices.GeofencingApi.addGeofences(
                            this.googleApiClient, buildGeofenceRequest(buildGeofence(destination,
                                    150.0F)),
                                    createGeofencePendingIntent());
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {

                }
            });
        } catch (SecurityException e) {
            Log.d(logTag, "Not enough permission for Geofencing.");
        }
    }

    private void launchTripActivity() {
        // Posts to the main looper after 2000 ms; FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from a service context.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent tripActivityintent = new Intent(TripService.this, TripActivity.class);
                tripActivityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(tripActivityintent);
            }
        }, 2000);

    }

    private PendingIntent createGeofencePendingIntent() {
        Intent intent = new Intent(this, GeofenceIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each call, so
        // the one stored here matches what was registered.
        geofencePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    private Geofence buildGeofence(LatLng target, float radiusInMeters) {
        // A fixed request ID means adding again replaces the previous fence instead of adding a
        // second one.
        final String GEOFENCE_ID = "myGeofence";
        return new Geofence.Builder()
                .setRequestId(GEOFENCE_ID).setCircularRegion(target.latitude, target.longitude, radiusInMeters)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
    }

    private GeofencingRequest buildGeofenceRequest(Geofence geofence) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).
                addGeofence(geofence).build();
    }

    /**
     * serviceBound is set by bindService in onCreate, and onDestroy unbinds when it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when MeetAppService runs in this process and returns its
            // LocalBinder.
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;
            meetAppService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; meetAppService keeps its last reference.
            serviceBound = false;
        }
    };
}
