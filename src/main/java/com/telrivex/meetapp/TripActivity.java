/*
 * Shows a live two-person trip on a map: this device's position, a contact's position and a
 * meeting destination, with distance, duration and travel mode for each side in an expandable
 * bottom sheet. The screen holds no tracking logic of its own. It starts and binds TripService and
 * MeetAppService in onResume, reads the destination and route figures from the bound TripService,
 * and takes position updates through a broadcast receiver guarded by a custom permission. Markers
 * are created the first time an update arrives and are animated after that, and the camera is
 * refitted around the known points. The default location-share preference is re-read on each
 * update and decides whether the contact is drawn.
 */
package com.telrivex.meetapp;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as both the map-ready callback and the Play services connection callback. map is null until
 * onMapReady runs, so every marker and camera call depends on the map having arrived first.
 */
public class TripActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback {

    //variable holders
    private String destinationName="Destination";
    /**
     * sheetExpanded mirrors the sheet state for onBackPressed. The two bound flags record whether
     * onPause owes an unbindService call, because unbinding a connection that is not bound throws.
     */
    private boolean sheetExpanded=false,tripServiceBound=false,meetAppServiceBound=false;

    /**
     * tripPreferences points at the private meetapp_sp file only briefly in onCreate.
     * defaultPreferences holds the location-share switch, which most methods re-read on every call
     * rather than caching.
     */
    private SharedPreferences tripPreferences,defaultPreferences;
    //google map
    private GoogleMap map;

    //location estimating stuff
    private GoogleApiClient apiClient;
    private CameraPosition cameraPosition;
    private Location lastLocation;

    //markers
    private Marker destinationMarker,myMarker,userMarker;

    //latlng holders
    private LatLng myLatLng,userLatLng;

    //custom objects
    private MeetAppService meetAppService;
    /**
     * Assigned in tripServiceConnection.onServiceConnected after the bind in onResume. The
     * destination, targetUser and route distance and duration are all read from this instance.
     */
    private TripService tripService;
    private MeetAppHelper helper;

    //dimension objects
    private View bottomSheetView;
    private BottomSheetBehavior bottomSheetBehavior;

    //UI components
    private FloatingActionButton tripFab,recenterFab;
    private TextView myModeText,myDistanceText,myDurationText;
    private TextView userModeText,userDistanceText,userDurationText;
    private Button travelModeButton,navigateButton,finishTripButton;
    private Switch privacySwitch;
    private TextView locationText,contactNameText;

    private InterstitialAd interstitialAd;
    /**
     * Recreated on every fitCameraToBounds call, so points from an earlier fit never widen the
     * next one.
     */
    private LatLngBounds.Builder boundsBuilder;
    private View mapView;
    private LinearLayout bottomSheetLayout;

    //snackbars
    private Snackbar userPrivacySnackbar,contactPrivacySnackbar,waitingSnackbar; //our custom snackbars
    /**
     * The snackbar views are kept so their CoordinatorLayout params can be rewritten, pinning each
     * notice to the top centre of the map instead of the bottom.
     */
    private View privacySnackbarView,contactPrivacySnackbarView,waitingSnackbarView; //view of the snackbars
    private View mapCoordinatorView; //coordinator view over map
    private AdView bannerAd;

    //custom handler and runnables
    private Handler refreshHandler;
    /**
     * onResume creates a fresh handler and runnable each time, and onPause removes the pending
     * post, so the refresh loop runs only while the screen is resumed.
     */
    private Runnable refreshRunnable;


    /**
     * Wraps the base context so that custom fonts are applied.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap is done at attach time because it has to be in place before setContentView in
        // onCreate inflates any view.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below. mapCoordinatorView is the parent
        // that every snackbar is attached to.
        setContentView(R.layout.activity_trip);
        mapCoordinatorView = findViewById(R.id.mapCoordinatorLayout);


        //get the helper
        helper=new MeetAppHelper(getBaseContext());

        //keep the screen on during the trip
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Put the map from fragment
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tripMap));
        // onMapReady arrives later on the main thread, so map is still null for the rest of
        // onCreate.
        mapFragment.getMapAsync(this);
        // Kept so onSlide can fade the whole map view as the sheet rises.
        mapView=mapFragment.getView();

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A single editor is captured by the privacy switch listener and reused for every toggle.
        final SharedPreferences.Editor editor = defaultPreferences.edit();

        //Connect to GoogleServices
        apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).build();
        // Connecting is asynchronous. onConnected runs once the connection is up and performs the
        // location settings check.
        apiClient.connect(); //lets connect

        //Set UI members
        tripFab=(FloatingActionButton)findViewById(R.id.tripFab);
        recenterFab=(FloatingActionButton)findViewById(R.id.fabRecenterTripActivity);
        travelModeButton=(Button)findViewById(R.id.travelModeButton);
        myModeText=(TextView)findViewById(R.id.myTripModeTextView);
        myDistanceText=(TextView)findViewById(R.id.myTripDistanceTextView);
        myDurationText=(TextView)findViewById(R.id.myTripDurationTextView);
        userModeText=(TextView)findViewById(R.id.userTripModeTextView);
        userDistanceText=(TextView)findViewById(R.id.userTripDistanceTextView);
        userDurationText=(TextView)findViewById(R.id.userTripDurationTextView);
        locationText=(TextView)findViewById(R.id.tripLocationTextview);
        finishTripButton=(Button)findViewById(R.id.finishTrip);
        navigateButton=(Button)findViewById(R.id.tripNavigateButton);
        final RelativeLayout tripDetailsLayout=(RelativeLayout)findViewById(R.id.tripDetailsLayout);
        final TextView tripDetailsString=(TextView)findViewById(R.id.tripDetailsString);
        contactNameText=(TextView)findViewById(R.id.MeetersNameTextView);
        privacySwitch=(Switch)findViewById(R.id.tripPrivacySwitch);
        bottomSheetLayout=(LinearLayout)findViewById(R.id.tripBottomSheetLinearLayout);

        // The sheet contents start hidden and are shown only by the bottom sheet callback, so a
        // collapsed sheet shows just its peek strip.
        bottomSheetLayout.setVisibility(View.GONE);//hide it initially
        tripDetailsLayout.setVisibility(View.GONE);
        tripDetailsString.setVisibility(View.GONE);

//----------------------------------BOTTOM SHEET DIMENSIONS CALCULATION---------------------------------------
        bottomSheetView = findViewById(R.id.bottomSheetTrip);

        //handle click, just in case
        bottomSheetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id check passes only for the sheet itself, so a click on the sheet
                // background acts like pressing tripFab.
                if(v.getId()==R.id.bottomSheetTrip)
                {
                    //lets simulate click event
                    tripFab.performClick();
                }
            }
        });

        //Bottom sheet dimensions and peek height
        bottomSheetBehavior=BottomSheetBehavior.from(bottomSheetView);
        // With hiding disabled and a 160 px peek height (setPeekHeight takes pixels), the sheet
        // can rest only collapsed or expanded.
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setPeekHeight(160); //initial peek height
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED); //collapse it for now


        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, @BottomSheetBehavior.State int newState) {
                // DRAGGING and EXPANDED show the details, and COLLAPSED hides them. COLLAPSED is
                // the only branch that turns map gestures back on. Any other state, such as
                // SETTLING, shows the details and disables map gestures, so once the sheet settles
                // open the map cannot be panned until the sheet collapses again.
                switch (newState)
                {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        tripDetailsString.setVisibility(View.VISIBLE);
                        tripDetailsLayout.setVisibility(View.VISIBLE);
                        bottomSheetLayout.setVisibility(View.VISIBLE);
                        recenterFab.setVisibility(View.GONE);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        sheetExpanded=false;
                        tripDetailsString.setVisibility(View.GONE);
                        tripDetailsLayout.setVisibility(View.GONE);
                        bottomSheetLayout.setVisibility(View.GONE);
                        recenterFab.setVisibility(View.VISIBLE);
                        map.getUiSettings().setAllGesturesEnabled(true);//enable gestures
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        sheetExpanded=true;
                        tripDetailsString.setVisibility(View.VISIBLE);
                        tripDetailsLayout.setVisibility(View.VISIBLE);
                        bottomSheetLayout.setVisibility(View.VISIBLE);
                        recenterFab.setVisibility(View.GONE);
                        break;
                    default:
                        tripDetailsString.setVisibility(View.VISIBLE);
                        tripDetailsLayout.setVisibility(View.VISIBLE);
                        bottomSheetLayout.setVisibility(View.VISIBLE);
                        map.getUiSettings().setAllGesturesEnabled(false);
                        sheetExpanded=false;
                }
            }
            // slideOffset runs from 0 when collapsed to 1 when expanded, so the map alpha goes
            // from 1.3 down to 0.3; halfway, 0.5 gives 0.8. The same offset is passed to
            // helper.interpolate with the ranges 0..1 and 0..180 to get the fab rotation.
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                //lets fade the map as it expands
                mapView.setAlpha((float)(1.3 - slideOffset));

                //fab
                tripFab.animate().rotation(helper.interpolate(slideOffset,0,1,0,180))
                        .setInterpolator(new AccelerateDecelerateInterpolator());
            }
        });


        //Travelling mode button
        travelModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //change travelling mode settings for trip session
                showTravellingModeDialog();
            }
        });

        //finish trip button
        finishTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForceFinishDialog();
            }
        });

        //get preferences and set listeners
        privacySwitch.setChecked(defaultPreferences.getBoolean(getResources().getString(R.string.pref_location_share_switch),true));
        // The switch is set from the preference before this listener is attached, so the initial
        // value does not trigger a write. Each toggle writes the preference synchronously with
        // commit, so the receiver and fitCameraToBounds see the new value on their next read. Any
        // exception here, such as a snackbar failing, is swallowed.
        privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                editor.putBoolean(getResources().getString(R.string.pref_location_share_switch),state);
                editor.commit();
                try
                {
                    if(state){
                        if (userMarker != null) userMarker.setVisible(true);
                        userPrivacySnackbar.dismiss();
                    }else{
                        // Turning sharing off hides the contact marker at once; the receiver keeps
                        // it hidden on later updates while the preference stays off.
                        if (userMarker != null) userMarker.setVisible(false);
                        //show privacy notice user
                        privacySnackbarView=userPrivacySnackbar.getView();
                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)privacySnackbarView.getLayoutParams();
                        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        privacySnackbarView.setLayoutParams(params);
                        userPrivacySnackbar.show();

                    }
                }catch(Exception e){}

            }
        });

        //navigate button
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //start intent for navigation
                String lat = Double.toString(tripService.destination.latitude);
                // The destination coordinates are placed in the daddr parameter of a maps URL and
                // sent with ACTION_VIEW, so whichever installed app handles that link opens the
                // directions.
                String lon = Double.toString(tripService.destination.longitude);
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr="+lat+","+lon);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
                Toast.makeText(getBaseContext(),"Starting navigtion..",Toast.LENGTH_SHORT).show();
            }
        });

        //Let's get saved config for travelling mode
        tripPreferences = getSharedPreferences("meetapp_sp",MODE_PRIVATE);
        // Falls back to driving when nothing is saved. showTravellingModeDialog writes this same
        // key as driving, walking or auto.
        String mode = tripPreferences.getString("travelling_mode","driving");
        myModeText.setText(mode);
        // The reference is dropped right after the read. showTravellingModeDialog reopens the file
        // through getSharedPreferences instead.
        tripPreferences=null;

        //Set user name
        contactNameText.setText(tripService.targetUser);

        //Let's show ads
        bannerAd=(AdView)findViewById(R.id.tripActivityBannerAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);

        //Let's prepare interstitial ad
        interstitialAd = new InterstitialAd(this);
        // The interstitial is requested now so it may already be loaded when showAdAndFinish
        // checks isLoaded. If it is not loaded by then, the screen closes without it.
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_trip_finish));
        //req new ad
        interstitialAd.loadAd(new AdRequest.Builder().build());

        //Set SnackBars
        setupSnackbars();

        //Set Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        // All four actions are handled in updateReceiver. TRIP_REACHED is also re-sent from
        // onResume when the activity was launched with that action.
        filter.addAction("com.telrivex.meetapp.UPDATE_MY_LOCATION");
        filter.addAction("com.telrivex.meetapp.USER_LOCATION_UPDATE_RECEIVED");
        filter.addAction("com.telrivex.meetapp.TRIP_FINISH_DIALOG");
        filter.addAction("com.telrivex.meetapp.TRIP_REACHED_DESTINATION_BROADCAST");
        // Only senders that hold the TRIP_UPDATES permission get their broadcasts delivered here.
        // The receiver is registered once in onCreate and unregistered in onDestroy, so updates
        // keep arriving while the screen is paused but stop after it is destroyed.
        registerReceiver(updateReceiver, filter, "com.telrivex.meetapp.permission.TRIP_UPDATES", null);

    }


    //Private helper methods

    private void showAdAndFinish(){
        // When the ad is ready, finish waits for onAdClosed so the ad appears over this screen;
        // otherwise the activity finishes immediately. The listener is set only in the loaded
        // branch.
        if(interstitialAd.isLoaded()){
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }
            });
            interstitialAd.show();
        }else{
            finish(); //close trip activity
        }
    }

    /**
     * Builds the three indefinite snackbars that other methods show and dismiss later:
     * contactPrivacySnackbar for the receiver, userPrivacySnackbar for the switch and onResume,
     * and waitingSnackbar until the contact's first position arrives. Must run after
     * mapCoordinatorView and defaultPreferences are set.
     */
    private void setupSnackbars(){
        //Show snackbar to inform user about trip session
        contactPrivacySnackbar=Snackbar.make(mapCoordinatorView, Html.fromHtml("<font color=\"#f44336\"><b>Location privacy enabled by " + tripService.targetUser + "</b></font>"), Snackbar.LENGTH_INDEFINITE);
        //userPrivacySnackbar
        userPrivacySnackbar=Snackbar.make(mapCoordinatorView,Html.fromHtml("<font color=\"#f44336\"><b>Location privacy enabled</b></font>"),Snackbar.LENGTH_INDEFINITE).setAction(Html.fromHtml("<b>CHANGE</b>"), new View.OnClickListener(){
            @Override public void onClick(View view) {
                // The CHANGE action opens SettingsActivity, where the share preference can be
                // turned back on; onResume re-reads the preference on return.
                startActivity(new Intent(TripActivity.this,SettingsActivity.class)); //Setting activity :)
            }
        }).setActionTextColor(getResources().getColor(R.color.Blue_lighten2));

        //if preferenes are not enabled, show snackbar
        if(defaultPreferences.getBoolean(getResources().getString(R.string.pref_location_share_switch),true)==false) //permission disabled
        {
            // If sharing is already off at startup, the notice is shown right away, pinned to the
            // top centre like the other notices.
            privacySnackbarView=userPrivacySnackbar.getView();
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)privacySnackbarView.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            privacySnackbarView.setLayoutParams(params);
            userPrivacySnackbar.show();
        }


        //Waiting snackbar
        waitingSnackbar=Snackbar.make(mapCoordinatorView, Html.fromHtml("<font color=\"#ffab40\"><b>Waiting for " + tripService.targetUser + " to join the session..</b></font>"), Snackbar.LENGTH_INDEFINITE);
        waitingSnackbarView= waitingSnackbar.getView();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)waitingSnackbarView.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        waitingSnackbarView.setLayoutParams(params);
        // Always shown at setup. The receiver dismisses it the first time it has to create the
        // contact marker, meaning the contact has joined.
        waitingSnackbar.show();

    }

    /**
     * Each mode button writes travelling_mode with apply, which updates the in-memory preferences
     * at once and saves to disk later. It then updates the label and asks the bound TripService to
     * fetch a new route estimate, so the change takes effect without waiting for the 20 s refresh.
     * Cancelling the dialog writes nothing.
     */
    public void showTravellingModeDialog() {
        // Create custom dialog object
        final View changeModal = getLayoutInflater().inflate(R.layout.travelling_mode_layout,null);
        // Same meetapp_sp file that onCreate reads the saved mode from.
        final SharedPreferences.Editor editor=getSharedPreferences("meetapp_sp",MODE_PRIVATE).edit();

        //init dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(changeModal);
        dialog.setCancelable(true);

        //set alignment and background
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show(); //show it

        // init all the buttons for dialog, get them
        final ImageButton modeDriving = (ImageButton) changeModal.findViewById(R.id.modeDriving);
        final ImageButton modeWalking = (ImageButton) changeModal.findViewById(R.id.modeWalking);
        final ImageButton modeAutomatic = (ImageButton)changeModal.findViewById(R.id.modeAuto);

        // set onclick listeners
        modeDriving.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss(); //dismiss dialog
                editor.putString("travelling_mode","driving");
                editor.apply();

                Toast.makeText(getBaseContext(),"Set to DRIVING", Toast.LENGTH_LONG).show();
                //force refresh
                myModeText.setText("driving");
                tripService.fetchRouteEstimate();
            }
        });

        modeWalking.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                dialog.dismiss(); //dismiss dialog
                editor.putString("travelling_mode","walking");
                editor.apply();
                Toast.makeText(getBaseContext(), "Set to WALKING", Toast.LENGTH_LONG).show();

                //force refresh
                myModeText.setText("walking");
                tripService.fetchRouteEstimate();
            }
        });
        modeAutomatic.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                dialog.dismiss();

                editor.putString("travelling_mode","auto");
                editor.apply();
                Toast.makeText(getBaseContext(),"Set to AUTOMATIC",Toast.LENGTH_LONG).show();

                //force refresh
                myModeText.setText("auto");
                tripService.fetchRouteEstimate();
            }
        });

    }

    /**
     * Confirms a stop started by the user. On confirm, the close sequence starts through
     * showAdAndFinish. finishReason is set to finish_user_abort before stopService, so the reason
     * is already in place when the service is told to stop. GO BACK only dismisses the dialog.
     */
    public void showForceFinishDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Html.fromHtml("<font color=\"red\">WARNING</font>"));
        builder.setIcon(R.drawable.warning_icon_vector);
        builder.setMessage(Html.fromHtml("Force stopping trip service is <b>HIGHLY NOT RECOMMENDED</b> as it will terminate live location updates service and it can't be resumed again. Are you really sure about this?"));
        builder.setPositiveButton("FORCEFULLY FINISH", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //if decided to finish
                Toast.makeText(getBaseContext(),"Finishing trip session..",Toast.LENGTH_SHORT).show();
                showAdAndFinish();
                TripService.finishReason ="finish_user_abort";
                Intent intent = new Intent(TripActivity.this, TripService.class);
                stopService(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("GO BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    //CLICK HANDLERS
    public void fabClick(View v){
        //bottom mover
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            // Bottom sheet is collapsed at the moment, lets open it
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // sheetExpanded is set here as well as in the callback, so onBackPressed sees the new
            // state before the sheet finishes settling.
            sheetExpanded=true;
            recenterFab.setVisibility(View.GONE);
            // The rotation is added to the current angle (0 becomes 180, 180 becomes 360) rather
            // than set to a fixed value. The collapse branch does not rotate; it leaves that to
            // onSlide.
            float currentRotation = tripFab.getRotation();
            currentRotation+=180;

            //Then, animate the rotation property of the ImageView
            //call the accelerate-decelerate interpolator class
            tripFab.animate().rotation(currentRotation).setInterpolator(new AccelerateDecelerateInterpolator());

        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            // Bottom Sheet is expanded at the moment, lets collapse it
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetExpanded=false;

        }
    }
    //recenter button handler
    public void onFabRecenter(View v){
        //just call the function :)
        fitCameraToBounds();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on map is non-null. The style, the disabled controls and the destination
        // marker are applied once for each map instance.
        map = googleMap;

        // Applies the JSON map style bundled in res/raw.
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,R.raw.style_json));
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        //lets put marker on Map
        updateDestinationMarker();
    }

    /**
     * Back first collapses an open sheet. Only a press with the sheet collapsed reaches the
     * default behaviour, which finishes this activity. Both services were started with
     * startService, so they keep running after the screen closes.
     */
    @Override
    public void onBackPressed() {
        //dont wanna go back
        if (sheetExpanded){
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetExpanded=false;
        }else{
            Toast.makeText(getBaseContext(),"Pushing to background..",Toast.LENGTH_LONG).show();
            super.onBackPressed();
        }
    }

    /**
     * Runs once apiClient connects. Without fine location permission it does nothing. With
     * permission, it records the camera position and last known location, then checks the device's
     * location settings against a high-accuracy request.
     */
    @Override
    public void onConnected(Bundle bundle) {
        //Yay we are ready for the new challange...

        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (map != null) cameraPosition = map.getCameraPosition(); //get camera position for map, once it is ready

            //get the last known location
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

            //Create and configure the request parameters
            LocationRequest locationRequest = new LocationRequest();
            // High accuracy, with a 6000 ms interval and a 2000 ms fastest interval. In this
            // method the request only feeds the settings check below; it does not start location
            // updates.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(6000);
            locationRequest.setFastestInterval(2000);


            //Get Services Info
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates state =  result.getLocationSettingsStates();
                    // Only RESOLUTION_REQUIRED is handled, by launching the system settings dialog
                    // with request code 1000. Other status codes fall through with no action, and
                    // a failure to send the resolution intent is ignored.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                //Show dialog box
                                status.startResolutionForResult(TripActivity.this,1000);
                            } catch (IntentSender.SendIntentException sendIntentException) {
                            }
                            break;
                    }
                }
            });

        }

    }

    @Override
    public void onConnectionSuspended(int i) {

        // Only logged; no field is reset when the connection is suspended.
        Log.d("TripActivity","GoogleAPI connection suspended!"  );

    }

    //LIFECYCLE METHODS

    @Override
    protected void onResume() {
        super.onResume();
        //start trip service
        Intent startTripService=new Intent(TripActivity.this, TripService.class);
        // Starting the service before binding keeps it alive independently of this binding, so
        // unbinding in onPause does not stop it. The isServiceRunning check skips a redundant
        // startService.
        if(!helper.isServiceRunning(TripService.class)) {
            startService(startTripService);
        }
        // bindService returns whether the bind was requested. tripService itself is assigned
        // later, asynchronously, in onServiceConnected.
        tripServiceBound = bindService(startTripService, tripServiceConnection, Context.BIND_AUTO_CREATE);

        //start MeetApp service
       Intent startMeetAppService=new Intent(TripActivity.this, MeetAppService.class);

        if(!helper.isServiceRunning(MeetAppService.class)) {
            startService(startMeetAppService);

        }
       meetAppServiceBound = bindService(startMeetAppService, meetAppServiceConnection, Context.BIND_AUTO_CREATE);


        //refresh UI every 20 seconds for trip info update
        refreshHandler = new Handler();
        // Copies TripService's latest distance and duration strings into the labels, then reposts
        // itself every 20000 ms. The first run happens synchronously just below.
        refreshRunnable = new Runnable() {

            @Override
            public void run() {
                myDistanceText.setText(tripService.tripDistance);
                myDurationText.setText(tripService.tripDuration);

                //start the process again
                refreshHandler.postDelayed(this, 20000);
            }
        };

        //run it first time
        refreshRunnable.run();

        // The privacy notice is shown again on every resume while sharing is off, for instance
        // after returning from SettingsActivity without turning sharing back on.
        if(!defaultPreferences.getBoolean(getResources().getString(R.string.pref_location_share_switch),true)){
            userPrivacySnackbar.show(); //lets show it again
        }

        //Check if app was closed correctly and trip was reached?
        try
        {
            // If the launching intent carries the reached-destination action, the broadcast is
            // re-sent so updateReceiver shows the reached dialog. The permission argument limits
            // delivery to receivers whose app holds TRIP_UPDATES. A launch intent without an
            // action gives a null getAction, which is why the NullPointerException is caught.
            // getIntent keeps returning the same launch intent, so this check repeats on every
            // resume.
            if(getIntent().getAction().equals("com.telrivex.meetapp.TRIP_REACHED_DESTINATION_BROADCAST")){

                //show reached dialog
                sendBroadcast(new Intent("com.telrivex.meetapp.TRIP_REACHED_DESTINATION_BROADCAST"), "com.telrivex.meetapp.permission.TRIP_UPDATES");

            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }


    /**
     * Unbinds only the connections flagged as bound and clears the flags, so a later pause cannot
     * unbind twice. The refresh loop is stopped so it does not keep updating labels that are not
     * visible.
     */
    @Override
    protected void onPause() {
        //unbind services

        if(tripServiceBound)
        {
            unbindService(tripServiceConnection);
            tripServiceBound=false;
        }
        if(meetAppServiceBound)
        {
            unbindService(meetAppServiceConnection);
            meetAppServiceBound=false;
        }

        //stop refresh handler
        refreshHandler.removeCallbacks(refreshRunnable);

        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; after this, no trip broadcasts reach
        // the screen.
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only asks the runtime for a garbage collection; no caches are released here.
        Runtime.getRuntime().gc();
        System.gc();
    }

    //HELPER METHODS

    private ServiceConnection tripServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Casts the in-process binder to TripBinder to get the service object directly.
            // onServiceDisconnected clears only the flag and leaves tripService pointing at the
            // last instance.
            TripService.TripBinder binder = (TripService.TripBinder) service;
            tripService = binder.getService();
            tripServiceBound=true;


        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            tripServiceBound = false;
        }
    };

    private ServiceConnection meetAppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Same pattern as tripServiceConnection, using MeetAppService.LocalBinder.
            MeetAppService.LocalBinder binder = (MeetAppService.LocalBinder) service;

            meetAppService = binder.getService();
            meetAppServiceBound=true;

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            meetAppServiceBound = false;
        }
    };

    //broadcast receiver for trip updates
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each registered action. Marker creation is driven by
        // exceptions: updating a marker that is still null throws, and the catch block creates the
        // marker and fits the camera. So the first update of each kind adds a marker, and later
        // updates animate it.
        @Override
        public void onReceive(Context context, Intent intent) {
            //critical check
            if(intent !=null)
            {
                //update my marker
                if(intent.getAction().equals("com.telrivex.meetapp.UPDATE_MY_LOCATION"))
                {
                    //get my latest location
                    //put marker on map then
                    try
                    {
                        // The mylat and mylon extras are expected. A missing key reads as 0.0
                        // through getDouble.
                        myLatLng=new LatLng(intent.getExtras().getDouble("mylat"),intent.getExtras().getDouble("mylon"));

                        //put marker on map
                        myMarker.setTitle("You");
                        myMarker.setVisible(true);
                        // Each call animates from the marker's current position over 3 s, so
                        // updates arriving faster than that start overlapping animations on the
                        // same marker.
                        animateMarker(myMarker,myLatLng,false);
                    }catch (Exception e){
                        //add marker for first time
                        myLatLng=new LatLng(intent.getExtras().getDouble("mylat"),intent.getExtras().getDouble("mylon"));

                        // On the first update of this device's own location, the camera is fitted
                        // once the marker exists, so this device's position, the destination and
                        // the contact (if known) are all in view.
                        myMarker=map.addMarker(new MarkerOptions().position(myLatLng).title("You"));
                        myMarker.setVisible(true);
                        fitCameraToBounds();
                    }
                }


                //update user marker
                //check if user has changed his mind to stay private
                else if(intent.getAction().equals("com.telrivex.meetapp.USER_LOCATION_UPDATE_RECEIVED"))
                {
                    //update user info
                    try
                    {
                        //update location
                        if(defaultPreferences.getBoolean(getResources().getString(R.string.pref_location_share_switch),true))
                        {
                            // The branch is chosen by this device's own share preference, not the
                            // contact's. With sharing on, the contact marker is retitled with
                            // contact_name and animated to userlat and userlon.
                            userLatLng = new LatLng(intent.getExtras().getDouble("userlat"),intent.getExtras().getDouble("userlon"));
                            userMarker.setTitle(intent.getExtras().getString("contact_name"));
                            userMarker.setVisible(true);
                            animateMarker(userMarker,userLatLng,false);
                        }else{
                            try
                            {
                            // With sharing off, passing true runs the 3 s animation timer without
                            // moving the marker, and then the marker is hidden. userLatLng is not
                            // refreshed in this branch, so it keeps the last shown position.
                            animateMarker(userMarker,userLatLng,true);
                            userMarker.setVisible(false);
                            }catch (Exception exc){

                            }
                        }
                    }catch (Exception e){
                        //put marker for user for first time

                        try{
                            //hide snackbar
                            waitingSnackbar.dismiss();
                        }catch (Exception ex){}

                        //update location
                        if(defaultPreferences.getBoolean(getResources().getString(R.string.pref_location_share_switch),true))
                        {
                            // On the contact's first update with sharing on, the marker is created
                            // with hue 120 (green), shown, and the camera refitted to include it.
                            // The waiting snackbar has just been dismissed above.
                            userLatLng = new LatLng(intent.getExtras().getDouble("userlat"),intent.getExtras().getDouble("userlon"));
                            userMarker=map.addMarker(new MarkerOptions().position(userLatLng).title(intent.getExtras().getString("contact_name")));
                            userMarker.setIcon(BitmapDescriptorFactory.defaultMarker(120));
                            userMarker.setVisible(true);
                            fitCameraToBounds();
                        }else{
                            try
                            {
                                // With sharing off, userMarker is usually still null at this
                                // point, so this call throws and is ignored. No contact marker is
                                // created until sharing is turned back on.
                                userMarker.setVisible(false);
                            }catch (Exception exc){

                            }
                        }

                    }
                    // The distance, duration and mode labels are updated on every contact update,
                    // whatever the share setting.
                    userDistanceText.setText(intent.getExtras().getString("user_dist"));
                    userDurationText.setText(intent.getExtras().getString("user_dur"));
                    userModeText.setText(intent.getExtras().getString("user_mode"));
                    //check privacy
                    if(defaultPreferences.getBoolean(getResources().getString(R.string.pref_location_share_switch),true))
                    {
                        // user_privacy arrives as a string and is compared case-insensitively with
                        // true. When it matches, the contact-privacy notice is pinned to the top
                        // and the contact marker is hidden, even though this device is sharing.
                        // The check only runs while this device's own sharing is on.
                        if(intent.getExtras().getString("user_privacy").equalsIgnoreCase("true"))
                        {
                            //show privacy notice contact
                            contactPrivacySnackbarView=contactPrivacySnackbar.getView();
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)contactPrivacySnackbarView.getLayoutParams();
                            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            contactPrivacySnackbarView.setLayoutParams(params);
                            contactPrivacySnackbar.show();

                            try{
                                userMarker.setVisible(false);
                            }catch (Exception e){}


                        }else{
                            //hide privacy notice contact
                            contactPrivacySnackbar.dismiss();
                        }
                    }


                }else if(intent.getAction().equals("com.telrivex.meetapp.TRIP_FINISH_DIALOG"))
                {
                    //show update trip finish dialog
                    try
                    {
                        // The contact has closed the session, so their marker is hidden and their
                        // labels are frozen at FINISHED. CONTINUE leaves TripService running; END
                        // stops it.
                        try{
                            userMarker.setVisible(false);
                        }catch (Exception e){}
                        userModeText.setText("---");
                        userDistanceText.setText("FINISHED");
                        userDurationText.setText("FINISHED");

                        //lets Show the alert
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TripActivity.this);

                        //set more properties
                        dialogBuilder.setMessage("Trip session has been closed by " + contactNameText.getText().toString());
                        dialogBuilder.setNegativeButton("CONTINUE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialogBuilder.setPositiveButton("END", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getBaseContext(),"Finishing trip session..",Toast.LENGTH_SHORT).show();
                                // finish_dont_notify is set before stopService so the reason is
                                // already in place when the service stops. finish runs 1500 ms
                                // after stopService.
                                TripService.finishReason="finish_dont_notify";
                                Intent intent = new Intent(TripActivity.this, TripService.class);
                                stopService(intent);
                                //finish it after 1.5 sec
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish(); //close trip activity
                                    }
                                }, 1500);

                                dialog.dismiss();
                            }
                        });
                        dialogBuilder.setCancelable(true);

                        //finally show the dialog
                        dialogBuilder.show();

                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }
                else if(intent.getAction().equals("com.telrivex.meetapp.TRIP_REACHED_DESTINATION_BROADCAST"))
                {
                    //show reached dialog
                    //lets Show the alert
                    AlertDialog.Builder reachedDialogBuilder = new AlertDialog.Builder(TripActivity.this);

                    //set more properties

                    reachedDialogBuilder.setMessage("You have reached at your meeting destination. Press continue to track "+ contactNameText.getText().toString() +" or finish trip session.");
                    // CONTINUE only closes the dialog, so tracking of the contact goes on. END
                    // TRIP follows the same sequence as the finish dialog: it stops TripService
                    // with reason finish_reached and finishes the activity 1500 ms later.
                    reachedDialogBuilder.setNegativeButton("CONTINUE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    reachedDialogBuilder.setPositiveButton("END TRIP", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getBaseContext(), "Finishing trip session..", Toast.LENGTH_SHORT).show();
                            TripService.finishReason = "finish_reached";
                            Intent intent = new Intent(TripActivity.this, TripService.class);
                            stopService(intent);
                            //finish it after 1.5 sec
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish(); //close trip activity
                                }
                            }, 1500);

                            dialog.dismiss();
                        }
                    });
                    reachedDialogBuilder.setCancelable(true);

                    //finally show the dialog
                    reachedDialogBuilder.show();


                }

            }

        }

    };

    //show user destination marker
    private void updateDestinationMarker(){


        //Lets get the name address from LAt LNG
        //start the geocoding task
        try{
            // geocodeTask is a single AsyncTask instance, and an AsyncTask can execute only once.
            // A second call of this method throws IllegalStateException here, which is caught and
            // logged, and the address label is not refreshed. THREAD_POOL_EXECUTOR keeps the task
            // from queueing behind other serial AsyncTasks.
            geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){e.printStackTrace();Log.d("TripActivity","Exception while using geocoder");}



        try
        {
            // The title uses destinationName as it stands now, which is still the initial value
            // unless geocoding has already finished; onPostExecute only updates locationText. A
            // null destinationMarker throws here, and the catch adds the marker instead.
            destinationMarker.setPosition(tripService.destination);
            destinationMarker.setIcon(BitmapDescriptorFactory.defaultMarker(30));
            destinationMarker.setTitle(destinationName==null ? "Destination":destinationName);
            destinationMarker.setVisible(true);

        }catch (Exception e){

            //previous marker not found, lets add it
            try
            {
                // Hue 30 (orange) sets the destination apart from the default-coloured own marker
                // and the green contact marker. A null map or destination ends in the
                // NullPointerException handler, and no marker is drawn.
                destinationMarker=map.addMarker(new MarkerOptions().position(tripService.destination)
                        .title(destinationName==null ? "Destination":destinationName));
                destinationMarker.setIcon(BitmapDescriptorFactory.defaultMarker(30));
                destinationMarker.setVisible(true);

            }catch (NullPointerException npe){
                npe.printStackTrace();
                Log.d("TripActivity","NullPointer while setting meeting marker");
            }

        }

    }

    //Function to keep both of the users inside bounds
    private void fitCameraToBounds(){
        // Bounds cover the destination and this device's position, plus the contact's position
        // when this device shares. Padding is 170 px for two points and 100 px with the contact
        // included. If the first attempt throws, for example because userLatLng is still null, the
        // fallback fits the destination and this device's position with 170 px. Points already
        // added to the builder are repeats and do not change the box. A failure in the fallback,
        // such as myLatLng still null, is only logged.
        boundsBuilder = new LatLngBounds.Builder();
        int zoomPadding=170;

        try
        {
            try
            {
                //if location sharing is enabled, include the contact's position too
                if(defaultPreferences.getBoolean(getResources().getString(R.string.pref_location_share_switch),true)) {
                    boundsBuilder.include(tripService.destination);
                    boundsBuilder.include(myLatLng);
                    boundsBuilder.include(userLatLng);
                    zoomPadding=100;
                }else{
                    boundsBuilder.include(tripService.destination);
                    boundsBuilder.include(myLatLng);
                }

                //finally create the bounds boundsBuilder
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), zoomPadding);
                // animateCamera with bounds needs the map view to be laid out. A call made before
                // layout throws, and the fallback then throws the same way and is logged by the
                // outer catch.
                map.animateCamera(cameraUpdate);

            }catch (Exception e){
                //user still not ready

                //do things for the meetingMarker
                boundsBuilder.include(tripService.destination);
                boundsBuilder.include(myLatLng);

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 170);
                map.animateCamera(cameraUpdate);

            }

        }catch (Exception bounds)
        {Log.d("TripActivity","Error creating LatLng bounds");
        }
    }

    //Reverse GeoCoding in background
    private AsyncTask geocodeTask =new AsyncTask(){
        // Runs on the main thread after doInBackground. If the helper returns null, setText shows
        // an empty label.
        @Override
        protected void onPostExecute(Object o) {

            //hey finished work!YAY
            locationText.setText(destinationName);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The lookup runs on a worker thread. Its result goes into the shared field that
            // onPostExecute and updateDestinationMarker read.
            destinationName=helper.getAddressFromLatLng(tripService.destination.latitude,tripService.destination.longitude);
            return null;
        }
    };

    //movement animation
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        // A single Handler on the calling main thread drives the animation one frame at a time.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng startLatLng = marker.getPosition();
        // Fixed at 3000 ms, whatever the distance moved.
        final long duration = 3000; //3 second

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // t is elapsed time divided by duration. For example, 1500 ms in gives t = 0.5 and
                // a position halfway between start and target, interpolated linearly in both
                // latitude and longitude.
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                // With hideMarker true, the loop still runs for its full length but never moves
                // the marker.
                if(!hideMarker)
                    marker.setPosition(new LatLng(lat, lng));


                // Reposts itself every 16 ms until t reaches 1. Over 3000 ms that is about 188
                // frames, and the last frame is the first one at or past the duration.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }



}
