/*
 * Runs the main map screen, where the user picks a meeting place either by searching or by panning
 * the map under a fixed pin, sees a route summary, and then goes on to choose contacts. Both ways
 * of picking record the place in sharedState and SharedPreferences, move a destination marker,
 * frame it with the hidden user marker and call fetchRoute; the route callback then opens the
 * bottom sheet. Device location passes from the fused provider through moveToDeviceLocation into
 * lastLocation, and setMyLocationOnMap copies it into the user marker. A bound MeetAppService and
 * a broadcast receiver drive the network snackbar, and that snackbar field also changes how back
 * exits.
 */
package com.telrivex.meetapp;

import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.maps.android.SphericalUtil;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import io.fabric.sdk.android.Fabric;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own Play services connection listener and its own map-ready callback;
 * onCreate hands this instance to both the API client builder and getMapAsync.
 */
public class MapsActivity extends android.support.v4.app.FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Set only in onMapReady and cleared in onDestroy, so code that touches the map must run
     * between those two points.
     */
    private GoogleMap map;
    private GoogleApiClient apiClient;
    /**
     * The last fused fix, refreshed by moveToDeviceLocation or restored from saved state. It is
     * null while there is no fix or no permission, and that sends place search and recentering
     * into their error paths.
     */
    private Location lastLocation;
    /**
     * Only ever assigned from the saved state in onCreate. While it is non-null,
     * moveToDeviceLocation prefers it over the device location.
     */
    private CameraPosition cameraPosition;
    /**
     * Receives meetingLatLng, lastResult, deviceLatLng and lastUpdateTime from this screen, and is
     * also asked in onResume whether the service is running.
     */
    private MeetAppHelper sharedState;
    private View parentLayout;
    /**
     * Holds only the network-failure snackbar. A non-null value means a failure was reported and
     * no availability broadcast has followed yet; onBackPressed then exits on the first press.
     */
    private Snackbar snackbar;
    /**
     * Both start null and are created on first use, when setPosition throws and the catch adds the
     * marker. userMarker is added invisible and serves only as the route origin and as a point in
     * the camera bounds.
     */
    private Marker userMarker, destinationMarker;
    private ProgressBar geocoderProgressBar;
    private Drawer drawer;
    private ImageButton searchModeButton, markerModeButton;
    private SupportPlaceAutocompleteFragment placeAutocompleteFragment;
    private FloatingActionButton recenterButton;
    private TextDrawable avatarIcon;
    /**
     * Written on the OkHttp worker thread in fetchRoute and read by showBottomSheet inside a
     * runnable posted after that write, so the sheet shows the latest route text.
     */
    private String routeDetails;
    /**
     * Used as the destination marker's title. The marker click listener compares titles with it,
     * ignoring case, to tell the destination marker apart.
     */
    private String destinationName ;
    /**
     * Name of the private preferences file behind every preference read and write in this class:
     * tutorial_mode, travelling_mode, meet_lat, meet_lon, place_name, myName and
     * min_version_support_control.
     */
    private static final String MY_PREF_KEY = "meetapp_sp";

    private MeetAppService meetService;
    /**
     * Set true by the result of bindService in onResume and by onServiceConnected; onPause only
     * unbinds when it is true.
     */
    private boolean serviceBound = false;

    private Geocoder geocoder;
    /**
     * Replaced as a whole by each GeocodeTask and emptied when a lookup fails. The address label
     * and the set location button both read index 0, so an empty list sends them to their fallback
     * paths.
     */
    private List<Address> addresses = new ArrayList<>();
    /**
     * The camera target captured just before each geocode. It becomes the meeting point when the
     * set location button is pressed, so it always matches the address last requested.
     */
    private LatLng selectedLatLng;
    private TextView locationAddressTextView;

    /**
     * selectingFromMap gates geocoding on camera idle and is true only while the map-pick card is
     * shown. exitPending marks a first back press for two seconds.
     */
    private boolean selectingFromMap = false, exitPending = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only when the service runs in this process and hands back its
            // LocalBinder. The network check waits for this callback because it reads a flag on
            // the service object.
            MeetAppService.LocalBinder lBinder = (MeetAppService.LocalBinder) binder;
            meetService = lBinder.getService();
            serviceBound = true;
            warnIfNetworkUnavailable();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; meetService keeps its reference to the old service object.
            serviceBound = false;
        }
    };

    /**
     * Registered once the map card has faded in. Each pan or zoom that comes to rest while
     * selectingFromMap is true starts a reverse geocode of the new centre.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            if (selectingFromMap) {
                selectedLatLng = map.getCameraPosition().target;
                // A new Geocoder and a new task are created on every idle; tasks run one after the
                // other, so the newest lookup writes the shared addresses field last.
                geocoder = new Geocoder(MapsActivity.this, Locale.getDefault());
                new GeocodeTask().execute();
            }
        }
    };

    /**
     * Receives the two app-defined network broadcasts registered at the end of onCreate and turns
     * them into snackbars on parentLayout.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equalsIgnoreCase("com.telrivex.meetapp.NETWORK_AVAILABLE")) {
                    // The availability message appears only while a failure snackbar is on screen,
                    // and it replaces that snackbar. The field is then nulled, so the back button
                    // goes back to needing two presses.
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar = Snackbar.make(parentLayout,
                                Html.fromHtml("<font color=\"#00ff00\"><b>Connecting to MeetApp network...</b></font>"),
                                Snackbar.LENGTH_LONG);
                        snackbar.show();
                        snackbar = null;
                    }
                } else if (action.equalsIgnoreCase("com.telrivex.meetapp.NETWORK_UNAVAILABLE")) {
                    // Each unavailability broadcast builds a new indefinite snackbar and keeps it
                    // in the field, replacing any earlier one.
                    snackbar = Snackbar.make(parentLayout,
                            Html.fromHtml("<font color=\"#f44336\"><b>Failed to reach MeetApp network</b></font>"),
                            Snackbar.LENGTH_INDEFINITE);

                    snackbar.show();
                }
            } catch (Exception e) {
                // An intent with no action makes equalsIgnoreCase throw NullPointerException; the
                // catch logs it so the receiver keeps working.
                e.printStackTrace();
                Log.d("MapsActivity", "BroadcastRx exception: NetworkStateRx");
            }
        }
    };

    /**
     * Saves the camera and the last fix so onCreate can restore them. Nothing is written until the
     * map exists.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            outState.putParcelable("camera_position", map.getCameraPosition());
            outState.putParcelable("location", lastLocation);
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Wraps the base context with Calligraphy so that inflated text views pick up the configured
     * custom fonts.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The steps depend on their order. The API client is built and connected before
     * requestLocationSettings uses it, the drawer exists before its opener can be tapped, and
     * searchModeButton is looked up before showTutorial may click it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Fabric.with(this, new Crashlytics());

        parentLayout = findViewById(R.id.parentLayout);
        geocoderProgressBar = (ProgressBar) findViewById(R.id.geocoderProgressBar);
        sharedState = new MeetAppHelper(getBaseContext());

        // enableAutoManage ties the client to this activity's lifecycle and sends unresolved
        // connection failures to onConnectionFailed. The location API feeds the fused provider,
        // and the two Places APIs feed the autocomplete fragment.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        apiClient.connect();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later, in onMapReady; map stays null until then.
        mapFragment.getMapAsync(this);

        // The restored values are only read later, by moveToDeviceLocation once the map is ready.
        if (savedInstanceState != null) {
            lastLocation = savedInstanceState.getParcelable("location");
            cameraPosition = savedInstanceState.getParcelable("camera_position");
        }


        //PlaceFragment config.
        placeAutocompleteFragment = (SupportPlaceAutocompleteFragment)
                getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // The autocomplete fragment's own search EditText is looked up by its library id so its
        // hint can be replaced.
        EditText address = (EditText) placeAutocompleteFragment.getView()
                .findViewById(R.id.place_autocomplete_search_input);
        address.setHint(R.string.place_autocomplete_hint);
        // Search path: when a place is chosen, it is recorded, the destination marker moves to it,
        // the camera frames both markers, and a route is fetched once the camera stops.
        placeAutocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(final Place place) {
                Answers.getInstance().logCustom(new CustomEvent("Searched for place."));
                try {
                    // Reading lastLocation here means a place chosen before any device fix throws
                    // NullPointerException and ends in the RETRY snackbar below. When a fix
                    // exists, the place's own coordinates are the value left in meetingLatLng.
                    sharedState.meetingLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    sharedState.meetingLatLng = place.getLatLng();
                    // Stored uppercased; for example, a place named "City Library" is stored as
                    // "CITY LIBRARY".
                    sharedState.lastResult = place.getName().toString().toUpperCase();

                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                    // On the first selection destinationMarker is null, so setPosition throws and
                    // the catch adds a new titled marker. Later selections move and retitle the
                    // same marker.
                    try {
                        destinationMarker.setPosition(place.getLatLng());
                        destinationName = "Navigate to " + place.getName().toString();
                        destinationMarker.setTitle(destinationName);
                        destinationMarker.setVisible(true);
                        destinationMarker.showInfoWindow();
                    } catch (Exception e) {
                        destinationName = "Navigate to " + place.getName().toString();
                        destinationMarker = map.addMarker(new MarkerOptions()
                                .position(place.getLatLng()).title(destinationName));
                        destinationMarker.setVisible(true);
                        destinationMarker.showInfoWindow();
                    }

                    // userMarker exists only after setMyLocationOnMap has run. A selection made
                    // before the first recenter throws here and takes the error path.
                    bounds.include(userMarker.getPosition());
                    bounds.include(destinationMarker.getPosition());

                    // Fits both markers on screen with 230 pixels of padding on each side.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.
                            newLatLngBounds(bounds.build(), 230);

                    // Both finish and cancel fetch the route, so a camera move cut short by a user
                    // gesture still ends in the bottom sheet. Marker positions are read at the
                    // moment the callback fires.
                    map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            fetchRoute(new LatLng(userMarker.getPosition().latitude, userMarker.getPosition().longitude),
                                    new LatLng(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude),
                                    place.getName().toString());
                        }

                        @Override
                        public void onCancel() {
                            fetchRoute(new LatLng(userMarker.getPosition().latitude, userMarker.getPosition().longitude),
                                    new LatLng(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude),
                                    place.getName().toString());
                        }
                    });

                    // The meeting coordinates are stored as Double.toString strings; for example,
                    // latitude 12.5 is stored as "12.5", so readers must parse them back.
                    SharedPreferences sharedPreferences = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("meet_lat", Double.toString(place.getLatLng().latitude));
                    editor.putString("meet_lon", Double.toString(place.getLatLng().longitude));
                    editor.apply();

                } catch (Exception e) {
                    // Any failure above, such as a missing fix or a missing user marker, hides the
                    // destination info window if that marker exists. It then offers RETRY, which
                    // runs the location settings check again.
                    e.printStackTrace();
                    try {
                        destinationMarker.hideInfoWindow();
                    } catch (NullPointerException e2) {
                        e2.printStackTrace();
                    }
                    Snackbar.make(parentLayout, Html.fromHtml("<b>Error getting location!</b>"), Snackbar.LENGTH_INDEFINITE)
                            .setAction("RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestLocationSettings();
                                }
                            })
                            .setActionTextColor(getResources().getColor(R.color.Red_darken1))
                            .show();
                }
            }

            @Override
            public void onError(Status status) {
                // Autocomplete errors are only shown as a long toast with the status text; the
                // previous destination stays as it was.
                Toast.makeText(getBaseContext(), "Error: " + status.toString(), Toast.LENGTH_LONG).show();
            }
        });

        // Moves the map's built-in controls. The my-location button is found by its tag, and every
        // child of its parent is re-anchored to the bottom end corner.
        try {
            final ViewGroup parent = (ViewGroup) mapFragment.getView()
                    .findViewWithTag("GoogleMapMyLocationButton")
                    .getParent();

            // Posted so the change runs after the current layout pass. Each child drops top and
            // start alignment, aligns to bottom and end, copies its left margin to the right and
            // gets a 150 pixel bottom margin. A child whose layout params are not RelativeLayout
            // ones fails the cast, and the catch ends the loop.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            View child = parent.getChildAt(i);
                            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) child.getLayoutParams();
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_END);
                            rlp.rightMargin = rlp.leftMargin;
                            rlp.bottomMargin = 150;
                            child.requestLayout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every creation, so the location settings prompt comes back whenever the activity
        // is rebuilt.
        requestLocationSettings();

        //Recenter button yo.
        recenterButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);

        //setup drawer with savedInstance.
        setupDrawer(savedInstanceState);

        //drawer opener.
        ImageButton drawerOpener = (ImageButton) findViewById(R.id.drawerOpener);

        drawerOpener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer();
            }
        });

        markerModeButton = (ImageButton) findViewById(R.id.switchToMarkerMode);
        markerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToMapSelection();
            }
        });

        searchModeButton = (ImageButton) findViewById(R.id.switchToSearchMode);
        // At the end of its sequence, showTutorial clicks markerModeButton, so that button's
        // listener must be set before this call.
        showTutorial();

        //register receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telrivex.meetapp.NETWORK_UNAVAILABLE");
        filter.addAction("com.telrivex.meetapp.NETWORK_AVAILABLE");
        // Registered here and unregistered in onDestroy. While registered, any broadcast with
        // either action updates the snackbar.
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Returns a square of about 2r per side centred on start, with its corners on the diagonals.
     */
    private LatLngBounds boundsAround(LatLng start, double r) {
        //Square bounds reaching r meters from start in each direction.
        LatLng SW, NE;
        // The corners are placed r times the square root of 2 away along the diagonals, so each
        // lies about r meters from start both north-south and east-west. For the 70000 meter
        // radius used in moveToDeviceLocation, d is about 98995 meters, which gives a box about
        // 140 km wide.
        double d = r * Math.sqrt(2);
        SW = SphericalUtil.computeOffset(start, d, 225);
        NE = SphericalUtil.computeOffset(start, d, 45);
        return new LatLngBounds(SW, NE);
    }

    /**
     * Shows the feature walkthrough only while tutorial_mode is true, which is its value when the
     * preference has never been written. The Help drawer item sets the flag true again and calls
     * this method.
     */
    private void showTutorial() {
        SharedPreferences sharedPreferences = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
        // The flag is written false before the sequence starts, so a walkthrough cut short by
        // leaving the screen is not shown again.
        if (sharedPreferences.getBoolean("tutorial_mode", true)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("tutorial_mode", false);
            editor.apply();
            List<TapTarget> list = new ArrayList<>();

            list.add(TapTarget.forView(findViewById(R.id.drawerOpener),
                    "Drawer",
                    "Everything you need, is kept inside this drawer")
                    .outerCircleColor(R.color.accent)
                    .outerCircleAlpha(0.9f)
                    .targetCircleColor(R.color.white)
                    .transparentTarget(true)
                    .titleTextColor(R.color.white)
                    .titleTextSize(24)
                    .textTypeface(Typeface.createFromAsset(getAssets(), "fonts/TitilliumWeb.ttf"))
                    .descriptionTextColor(R.color.white)
                    .descriptionTextSize(18)
                    .textColor(R.color.white)
                    .dimColor(R.color.user_black)
                    .cancelable(false)
                    .tintTarget(true)
                    .targetRadius(30)
                    .drawShadow(true));

            list.add(TapTarget.forView(findViewById(R.id.place_autocomplete_search_button),
                    "Search",
                    "Search your meeting location, just like Google!")
                    .outerCircleColor(R.color.accent)
                    .outerCircleAlpha(0.9f)
                    .targetCircleColor(R.color.white)
                    .transparentTarget(true)
                    .titleTextColor(R.color.white)
                    .titleTextSize(24)
                    .textTypeface(Typeface.createFromAsset(getAssets(), "fonts/TitilliumWeb.ttf"))
                    .descriptionTextColor(R.color.white)
                    .descriptionTextSize(18)
                    .textColor(R.color.white)
                    .dimColor(R.color.user_black)
                    .cancelable(false)
                    .tintTarget(true)
                    .targetRadius(30)
                    .drawShadow(true));

            list.add(TapTarget.forView(findViewById(R.id.switchToMarkerMode),
                    "Pick",
                    "Directly set location from the map. Easy, isn't it?")
                    .outerCircleColor(R.color.accent)
                    .outerCircleAlpha(0.9f)
                    .targetCircleColor(R.color.white)
                    .transparentTarget(true)
                    .titleTextColor(R.color.white)
                    .titleTextSize(24)
                    .textTypeface(Typeface.createFromAsset(getAssets(), "fonts/TitilliumWeb.ttf"))
                    .descriptionTextColor(R.color.white)
                    .descriptionTextSize(18)
                    .textColor(R.color.white)
                    .dimColor(R.color.user_black)
                    .cancelable(false)
                    .tintTarget(true)
                    .targetRadius(30)
                    .drawShadow(true));

            list.add(TapTarget.forView(findViewById(R.id.floatingActionButton),
                    "Recenter",
                    "Recenter the map, with a single tap!")
                    .outerCircleColor(R.color.accent)
                    .outerCircleAlpha(0.9f)
                    .targetCircleColor(R.color.white)
                    .transparentTarget(true)
                    .titleTextColor(R.color.white)
                    .titleTextSize(24)
                    .textTypeface(Typeface.createFromAsset(getAssets(), "fonts/TitilliumWeb.ttf"))
                    .descriptionTextColor(R.color.white)
                    .descriptionTextSize(18)
                    .textColor(R.color.white)
                    .dimColor(R.color.user_black)
                    .cancelable(false)
                    .tintTarget(true)
                    .targetRadius(30)
                    .drawShadow(true));

            // The four targets are shown in list order: drawer, search, pick, recenter. Each is
            // built with cancelable(false).
            new TapTargetSequence(this)
                    .targets(list)
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceFinish() {
                            // Switching to map mode must come first. searchModeButton gets its
                            // click listener only inside switchToMapSelection, so the final
                            // target's performClick can only bring back the search bar after this
                            // click.
                            markerModeButton.performClick();

                            TapTarget switchBackTarget = TapTarget.forView(findViewById(R.id.switchToSearchMode),
                                    "Switch back to search",
                                    "Tap here, and search bar will return..")
                                    .outerCircleColor(R.color.accent)
                                    .outerCircleAlpha(0.9f)
                                    .targetCircleColor(R.color.white)
                                    .transparentTarget(true)
                                    .titleTextColor(R.color.white)
                                    .titleTextSize(24)
                                    .textTypeface(Typeface.createFromAsset(getAssets(), "fonts/TitilliumWeb.ttf"))
                                    .descriptionTextColor(R.color.white)
                                    .descriptionTextSize(18)
                                    .textColor(R.color.white)
                                    .dimColor(R.color.user_black)
                                    .cancelable(false)
                                    .tintTarget(true)
                                    .targetRadius(30)
                                    .drawShadow(true);

                            // A separate single target follows the sequence. Tapping it performs
                            // the switch back, and the super call lets the library dismiss the
                            // view.
                            TapTargetView.showFor(MapsActivity.this, switchBackTarget, new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    searchModeButton.performClick();
                                    super.onTargetClick(view);
                                }
                            });
                        }

                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {
                        }
                    })
                    .start();
        }

    }

    /**
     * Builds the navigation drawer from the stored name, which defaults to "User". Any exception
     * here is reported to Crashlytics rather than thrown.
     */
    public void setupDrawer(Bundle savedInstanceState) {

        try {
            SharedPreferences sharedPreferences  = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
            String name = sharedPreferences.getString("myName", "User");
            Crashlytics.setUserName(name);
            // The avatar is a round drawable of the name's first character; for example, "User"
            // gives "U".
            avatarIcon = TextDrawable.builder().beginConfig().bold().endConfig().buildRound(name.substring(0, 1), getResources().getColor(R.color.Red_darken1));
            ProfileDrawerItem profileDrawerItem = new ProfileDrawerItem()
                    .withName(name)
                    .withIdentifier(0);

            profileDrawerItem.withIcon(avatarIcon);

            AccountHeader accountHeader = new AccountHeaderBuilder()
                    .withActivity(this)
                    .withHeaderBackground(R.drawable.purple_background)
                    .addProfiles(profileDrawerItem)
                    .withSelectionListEnabledForSingleProfile(false)
                    .withSavedInstance(savedInstanceState)
                    .build();

            PrimaryDrawerItem myMeetingsItem = new PrimaryDrawerItem()
                    .withIdentifier(1)
                    .withName("My Meetings");
            myMeetingsItem.withIcon(R.drawable.message_icon_vector);

            PrimaryDrawerItem settingsItem = new PrimaryDrawerItem()
                    .withIdentifier(2)
                    .withName(R.string.settings_drawer);
            settingsItem.withIcon(R.drawable.settings_icon_vector);

            PrimaryDrawerItem travellingModeItem = new PrimaryDrawerItem()
                    .withIdentifier(3)
                    .withName("Travelling mode");
            travellingModeItem.withIcon(R.drawable.travelling_mode_icon_vector);

            PrimaryDrawerItem helpItem = new PrimaryDrawerItem()
                    .withIdentifier(4)
                    .withName("Help");
            helpItem.withIcon(R.drawable.help_icon_vector);

            PrimaryDrawerItem premiumItem = new PrimaryDrawerItem()
                    .withIdentifier(5)
                    .withName("Premium");
            premiumItem.withIcon(R.drawable.premium_icon_vector);

            PrimaryDrawerItem rateUsItem = new PrimaryDrawerItem()
                    .withIdentifier(6)
                    .withName("Rate us");
            rateUsItem.withIcon(R.drawable.star_icon_vector);

            // The click handler turns the item identifier into a string and switches on it.
            // Identifiers 1 to 6 match the items added below, and the handler returns true only
            // for them.
            drawer = new DrawerBuilder()
                    .withActivity(this)
                    .withAccountHeader(accountHeader)
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                            // Selection is reset to identifier 0, the one given to the profile
                            // item, before any action runs.
                            drawer.setSelection(0L);
                            boolean flag= true;
                            // For example, the Help item's identifier 4 becomes the string "4" and
                            // matches that case.
                            String id = Long.toString(drawerItem.getIdentifier());
                            Intent intent;

                            switch (id) {
                                case "1":
                                    intent = new Intent(MapsActivity.this, MyMeetingsActivity.class);
                                    startActivity(intent);
                                    break;

                                case "2":
                                    intent = new Intent(MapsActivity.this, SettingsActivity.class);
                                    startActivity(intent);
                                    break;

                                case "3":
                                    showTravellingModeDialog();
                                    break;

                                case "4":
                                    SharedPreferences sharedPreferences = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("tutorial_mode", true);
                                    editor.apply();
                                    drawer.closeDrawer();
                                    showTutorial();
                                    break;

                                case "5":
                                    Toast.makeText(getBaseContext(), "Coming soon..", Toast.LENGTH_LONG).show();
                                    break;

                                // Tries the store app through the market scheme first. If no
                                // activity handles it, the store web page is opened instead.
                                case "6":
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + getPackageName())));
                                    } catch (ActivityNotFoundException anf) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                    }
                                    break;

                                // An identifier outside 1 to 6 is shown in a toast, and the
                                // selection is reset again.
                                default:
                                    flag = false;
                                    Toast.makeText(getBaseContext(), Long.toString(drawerItem.getIdentifier()), Toast.LENGTH_LONG).show();
                                    drawer.setSelection(0L);
                            }
                            return flag;
                        }
                    })
                    .withSelectedItem(0)
                    .build();

            // Premium sits in the sticky footer. The other items are appended in this order, which
            // is the order they appear in the list.
            drawer.addStickyFooterItem(premiumItem);
            drawer.addItem(myMeetingsItem);
            drawer.addItem(settingsItem);
            drawer.addItem(travellingModeItem);
            drawer.addItem(helpItem);
            drawer.addItem(rateUsItem);

        } catch (Exception e) {
            Crashlytics.log("MapsActivity");
            Crashlytics.logException(e);
        }
    }

    /**
     * Asks Play services whether the device settings allow a high-accuracy request with a 30
     * second interval and a 5 second fastest interval. setAlwaysShow(true) asks that the
     * resolution dialog always be shown.
     */
    public void requestLocationSettings() {

        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000L);
        mLocationRequest.setFastestInterval(5 * 1000L);

        // The request is only used to check the settings here; no updates are requested from it.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // SUCCESS needs nothing. RESOLUTION_REQUIRED opens the system settings dialog with
                // request code 1000 and ignores a failure to send it. SETTINGS_CHANGE_UNAVAILABLE
                // closes the activity. Any other status code does nothing.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(MapsActivity.this, 1000);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        finish();
                        break;
                }
            }
        });

        // The event is logged on every call, before the settings result arrives.
        Answers.getInstance().logCustom(new CustomEvent("GPS prompt requested."));
    }

    /**
     * Stores driving, walking or auto under travelling_mode. fetchRoute sends only walking as
     * walking and treats the other two as driving, and the choice only affects routes fetched
     * afterwards.
     */
    public void showTravellingModeDialog() {

        LayoutInflater layoutInflater = getLayoutInflater();
        final View modeLayout = layoutInflater.inflate(R.layout.travelling_mode_layout, null);
        SharedPreferences sharedPreferences = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
        // One editor is shared by the three buttons. Each click writes and applies its own value,
        // so the last button tapped wins.
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        final Dialog dialog = new Dialog(MapsActivity.this);
        dialog.setContentView(modeLayout);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        final ImageButton modeDriving, modeWalking, modeAutomatic;

        modeDriving = (ImageButton) modeLayout.findViewById(R.id.modeDriving);
        modeWalking = (ImageButton) modeLayout.findViewById(R.id.modeWalking);
        modeAutomatic = (ImageButton) modeLayout.findViewById(R.id.modeAuto);

        modeDriving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                editor.putString("travelling_mode", "driving");
                editor.apply();
                Toast.makeText(getBaseContext(), "Set to DRIVING", Toast.LENGTH_LONG).show();
            }
        });

        modeWalking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                editor.putString("travelling_mode", "walking");
                editor.apply();
                Toast.makeText(getBaseContext(), "Set to WALKING", Toast.LENGTH_LONG).show();
            }
        });

        modeAutomatic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                editor.putString("travelling_mode", "auto");
                editor.apply();
                Toast.makeText(getBaseContext(), "Set to AUTOMATIC", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Shows the route summary for the chosen place together with the ways to send it. The
     * travelling mode line defaults to DRIVING when no mode was ever chosen.
     */
    public void showBottomSheet(final String destination) {

        LayoutInflater layoutInflater = getLayoutInflater();
        View bottomSheetLayout = layoutInflater.inflate(R.layout.bottom_sheet, null);

        TextView bottomSheetDetails = (TextView) bottomSheetLayout.findViewById(R.id.bottomSheetDetailsTextview);
        TextView bottomSheetPlaceNameTextView = (TextView) bottomSheetLayout.findViewById(R.id.bottomSheetTextView);
        TextView bottomSheetTravelMode = (TextView) bottomSheetLayout.findViewById(R.id.bottomSheetTravelModeTextview);
        bottomSheetPlaceNameTextView.setText("Meet at " + destination.toUpperCase());
        bottomSheetDetails.setText(routeDetails);

        SharedPreferences sharedPreferences = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
        // place_name is rewritten with the uppercased destination each time the sheet opens,
        // including reopenings from a marker tap.
        sharedPreferences.edit().putString("place_name", destination.toUpperCase()).apply();
        String traveling_mode = "Travelling mode: " + sharedPreferences.getString("travelling_mode", "driving");
        bottomSheetTravelMode.setText(traveling_mode.toUpperCase());

        final Dialog dialog = new Dialog(MapsActivity.this);
        dialog.setContentView(bottomSheetLayout);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        Button immidietSend, cancelSendButton, scheduledSend, uberSend;
        immidietSend = (Button) bottomSheetLayout.findViewById(R.id.confirmButton);
        cancelSendButton = (Button) bottomSheetLayout.findViewById(R.id.cancelButton);
        scheduledSend = (Button) bottomSheetLayout.findViewById(R.id.scheduleButton);
        uberSend = (Button) bottomSheetLayout.findViewById(R.id.confirmUberButton);

        // Each send button opens ContactSelectActivity with an INTENT_FIRE_TYPE extra. The sheet
        // itself closes only through the cancel button or when it is cancelled.
        immidietSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, ContactSelectActivity.class);
                intent.putExtra("INTENT_FIRE_TYPE", "IMMIDIET");
                startActivity(intent);
            }
        });

        // Sends the same IMMIDIET type as the plain send, and adds the action request_an_uber so
        // the receiving activity can tell the two apart.
        uberSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, ContactSelectActivity.class);
                intent.setAction("request_an_uber");
                intent.putExtra("INTENT_FIRE_TYPE", "IMMIDIET");
                startActivity(intent);
            }
        });

        scheduledSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, ContactSelectActivity.class);
                intent.putExtra("INTENT_FIRE_TYPE", "SCHEDULED");
                startActivity(intent);
            }
        });

        cancelSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * Requests directions from the host returned by MeetAppHelper.directionsAddress and turns the
     * first leg into routeDetails. Callbacks arrive on an OkHttp worker thread, so every UI change
     * is posted to the main looper.
     */
    public void fetchRoute(final LatLng myLatLng, final LatLng destLatLng, final String destinationLabel) {

        SharedPreferences sharedPreferences = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
        OkHttpClient client = new OkHttpClient();
        String mode = sharedPreferences.getString("travelling_mode", "driving");
        // Only an exact "walking" is sent as walking. "driving", "auto" or any other value is sent
        // as driving.
        if (mode.equals("walking")) {
            mode = "walking";
        } else {
            mode = "driving";
        }

        // For example, a walking route from 10.0,20.0 to 10.5,20.5 ends the query with
        // mode=walking&origin=10.0,20.0&destination=10.5,20.5. The coordinates are written in
        // Double's string form.
        Request request = new Request.Builder()
                .url(MeetAppHelper.directionsAddress(this) + "/maps/api/directions/json?" +
                        "sensor=false&units=metric&mode=" + mode +
                        "&origin=" + myLatLng.latitude + "," + myLatLng.longitude
                        + "&destination=" + destLatLng.latitude + "," + destLatLng.longitude)
                .build();

        // enqueue returns at once, and the route arrives later on a background thread, so the
        // caller's camera callback does not wait for it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Both network failure and a missing route end in the same "No route found!"
                // toast.
                call.cancel();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "No route found!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only routes[0].legs[0] is used. An empty routes array, which the Directions
                    // service returns when no route exists, makes getJSONObject(0) throw
                    // JSONException and ends in the toast below.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONArray array = jsonObject.getJSONArray("routes");
                    JSONArray legsArray = array.getJSONObject(0).getJSONArray("legs");
                    final JSONObject distanceObj = legsArray.getJSONObject(0).getJSONObject("distance");
                    final JSONObject durationObj = legsArray.getJSONObject(0).getJSONObject("duration");
                    routeDetails = "Details:" + "  " + distanceObj.getString("text")
                            + "  " + durationObj.getString("text");
                    // For example, "Details:  12.3 km  25 mins" becomes "DETAILS:  12.3 KM  25
                    // MINS".
                    routeDetails = routeDetails.toUpperCase();
                    // Stores the numeric duration, which the Directions service gives in seconds,
                    // rather than the display text.
                    sharedState.lastUpdateTime = durationObj.getLong("value");

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showBottomSheet(destinationLabel);
                            try {
                                // The listener is installed after each successful route and
                                // replaces the previous one, so destinationLabel refers to the
                                // latest route. It is wrapped in a try because map may already
                                // have been cleared by onDestroy.
                                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker marker) {
                                        // Only the marker whose title equals destinationName,
                                        // ignoring case, reopens the sheet and its info window.
                                        if (marker != null && marker.getTitle().equalsIgnoreCase(destinationName)) {

                                            marker.showInfoWindow();
                                            showBottomSheet(destinationLabel);
                                        }
                                        // Returning true consumes clicks on every marker, so the
                                        // map's default marker handling never runs.
                                        return true;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (JSONException e) {
                    // A malformed body or a response without routes is reported on the main
                    // thread; routeDetails keeps its earlier value.
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "No route found!", Toast.LENGTH_LONG).show();

                        }
                    });
                    Log.d("MapsActivity", "GetDistanceDuration: Malformed JSON response");
                }
            }
        });
    }

    /**
     * Takes a View parameter so it can serve as a click handler. It refreshes lastLocation,
     * animates to it at zoom 14 and moves the hidden user marker to match.
     */
    public void setMyLocationOnMap(View view) {
        try {
            // Refreshes lastLocation first; without a fix, the next line throws and the dialog
            // below is shown.
            moveToDeviceLocation();

            LatLng myLocationLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myLocationLatLng, 14);
            map.animateCamera(cameraUpdate);


            try {
                userMarker.setPosition(myLocationLatLng);

            } catch (Exception e) {
                // The first call creates the user marker, invisible; the catch runs because
                // userMarker is still null.
                userMarker = map.addMarker(new MarkerOptions()
                        .position(myLocationLatLng));
                userMarker.setVisible(false);
            }

        } catch (Exception e) {
            // Any failure in recentering is shown as a permission hint, since a missing fix is the
            // usual cause of the exception.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setIcon(R.drawable.error_icon_vector);
            alertDialog.setTitle("Location unavailable");
            alertDialog.setMessage("Failed to obtain device location. " +
                    "Check permissions in your device Settings -> Apps -> MeetApp -> Permissions");
            alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Swaps the search card for the map-pick card with chained 300 ms fades and sets up the
     * map-mode controls. Each call sets these listeners again, replacing the earlier ones.
     */
    public void switchToMapSelection() {

        final AppCompatImageView markerImageView = (AppCompatImageView) findViewById(R.id.locationSelectMarkerImageview);
        final CardView searchCardView = (CardView) findViewById(R.id.card_view);
        final CardView mapCardView = (CardView) findViewById(R.id.location_from_map_card_view);
        AppCompatImageView drawerOpenerImageView = (AppCompatImageView) findViewById(R.id.drawerOpenerImageView);
        final Button setLocationButton = (Button) findViewById(R.id.setLocationButton);

        locationAddressTextView = (TextView) findViewById(R.id.locationFromMapAddressTextview);

        drawerOpenerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer();
            }
        });

        // Reverses the swap: the map card fades out and is hidden, then the search card fades in.
        // Clearing selectingFromMap stops idle geocoding; the idle listener stays registered but
        // does nothing.
        searchModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mapCardView.animate().alpha(0f)
                        .setDuration(300)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mapCardView.setVisibility(View.GONE);
                                searchCardView.animate().alpha(1f)
                                        .setDuration(300)
                                        .setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                searchCardView.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {
                                            }
                                        });
                                // These two steps run when the map card's fade-out ends, not when
                                // the search card's fade-in ends.
                                selectingFromMap = false;
                                markerImageView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

            }
        });

        // The search card fades out first; the map card is only made visible once that fade has
        // ended.
        searchCardView.animate().alpha(0f)
                .setDuration(300)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The first geocode of the current centre starts with the fade, so the
                        // address card has text before any pan. It runs on the thread pool, while
                        // idle lookups use the serial queue.
                        selectedLatLng = map.getCameraPosition().target;
                        geocoder = new Geocoder(MapsActivity.this, Locale.getDefault());
                        new GeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchCardView.setVisibility(View.GONE);
                        mapCardView.animate().alpha(1f)
                                .setDuration(300)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        mapCardView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });

                        // Idle geocoding is enabled only after the fade, so the first address
                        // comes from the start callback rather than from an idle event.
                        map.setOnCameraIdleListener(cameraIdleListener);

                        selectingFromMap = true;
                        markerImageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

        // Commits the centre under the pin as the meeting place, titled with the first geocoded
        // address line, and then frames it and fetches a route as the search path does.
        setLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Answers.getInstance().logCustom(new CustomEvent("Selected location from map"));
                try {
                    // meetingLatLng is set before the address is checked, so it keeps the picked
                    // point even if the steps below fail.
                    sharedState.meetingLatLng = selectedLatLng;

                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                    try {
                        // With an empty address list, setPosition has already moved an existing
                        // marker when get(0) throws. The catch then throws again on get(0), and
                        // control reaches the short error snackbar.
                        destinationMarker.setPosition(selectedLatLng);
                        destinationName = "Navigate to " + addresses.get(0).getAddressLine(0);
                        destinationMarker.setTitle(destinationName);
                        destinationMarker.setVisible(true);
                        destinationMarker.showInfoWindow();
                    } catch (Exception e) {
                        destinationName = "Navigate to " + addresses.get(0).getAddressLine(0);
                        destinationMarker = map.addMarker(new MarkerOptions()
                                .position(selectedLatLng).title(destinationName));
                        destinationMarker.setVisible(true);
                        destinationMarker.showInfoWindow();
                    }

                    // As in the search path, this throws if the user marker has not been created
                    // yet.
                    bounds.include(userMarker.getPosition());
                    bounds.include(destinationMarker.getPosition());

                    CameraUpdate cameraUpdate = CameraUpdateFactory.
                            newLatLngBounds(bounds.build(), 230);

                    map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            fetchRoute(new LatLng(userMarker.getPosition().latitude, userMarker.getPosition().longitude),
                                    new LatLng(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude),
                                    addresses.get(0).getAddressLine(0));
                        }

                        @Override
                        public void onCancel() {
                            fetchRoute(new LatLng(userMarker.getPosition().latitude, userMarker.getPosition().longitude),
                                    new LatLng(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude),
                                    addresses.get(0).getAddressLine(0));
                        }
                    });

                    SharedPreferences sharedPreferences = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("meet_lat", Double.toString(selectedLatLng.latitude));
                    editor.putString("meet_lon", Double.toString(selectedLatLng.longitude));
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        destinationMarker.hideInfoWindow();
                    } catch (Exception e2) {
                    }

                    Snackbar.make(parentLayout, Html.fromHtml("<font color=\"#f44336\"><b>Error getting location!</b></font>"), Snackbar.LENGTH_SHORT)
                            .show();

                }

            }
        });

        // Tapping the centre pin does the same as pressing the set location button.
        markerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocationButton.performClick();
            }
        });
    }

    /**
     * Left empty; location is read when needed by moveToDeviceLocation rather than when the
     * connection completes.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    /**
     * Reached through enableAutoManage when a connection failure cannot be resolved. The dialog
     * only informs the user; nothing retries the connection.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Connection failure");
        alertDialog.setIcon(R.drawable.error_icon_vector);
        alertDialog.setMessage("Failed to connect Google Play services! Check your network connection.");
        alertDialog.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * A suspended connection is only reported in a toast; there is no handling here for restoring
     * it.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(getBaseContext(), "Something went wrong! Connection suspended", Toast.LENGTH_LONG).show();

    }

    /**
     * Styles the map from the raw style resource and hides the map toolbar and zoom controls
     * before enabling the location layer and moving the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        // Info window and location setup need a non-null map, which is why they run here rather
        // than in onCreate.
        setInfoWindowListener(map);
        enableMyLocation();
        moveToDeviceLocation();

        //Automatically recentre.
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            // The recenter tap is delayed by 2000 ms, so it reads lastLocation after the provider
            // has had that long to produce a fix.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        recenterButton.performClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
        } catch (Exception e) {
            Snackbar.make(parentLayout, "Unable to load last saved location.", Snackbar.LENGTH_SHORT).show();
        }

    }

    /**
     * Any info window tap opens the Google Maps directions URL for the destination marker's
     * position, whichever marker's window was tapped.
     */
    private void setInfoWindowListener(GoogleMap map) {

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr="
                                + destinationMarker.getPosition().latitude + ","
                                + destinationMarker.getPosition().longitude));
                startActivity(intent);
                Toast.makeText(getBaseContext(), "Starting navigtion..", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Called from onServiceConnected once meetService is set. It raises the same indefinite
     * failure snackbar as the receiver and stores it in the shared field.
     */
    private void warnIfNetworkUnavailable() {
        if (!meetService.isNetworkAvailable) {
            snackbar = Snackbar.make(parentLayout,
                    Html.fromHtml("<font color=\"#f44336\"><b>Failed to reach MeetApp network</b></font>"),
                    Snackbar.LENGTH_INDEFINITE);

            snackbar.show();
        }
    }

    /**
     * Turns on the location layer only when fine location is granted; otherwise nothing changes.
     */
    private void enableMyLocation() {
        if (map != null) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                // The built-in my-location button is hidden, and the floating recenter button is
                // used instead.
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
    }

    /**
     * Refreshes lastLocation and positions the camera. map must be non-null, so it is called from
     * onMapReady and setMyLocationOnMap.
     */
    private void moveToDeviceLocation() {

        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // getLastLocation returns null when the provider has no fix. deviceLatLng and the
                // search bias then keep their earlier values.
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if (lastLocation != null) {
                    sharedState.deviceLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    // Biases autocomplete results toward a square about 140 km wide centred on the
                    // device.
                    placeAutocompleteFragment.setBoundsBias(boundsAround(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 70000.0));
                }
            }

            // A camera saved with the activity state comes first, then the device location, then
            // the default place.
            if (cameraPosition != null) {
                // cameraPosition is not cleared after a restore, so each call goes back to the
                // saved camera; setMyLocationOnMap then animates on to the fix.
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else if (lastLocation != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())
                        , 14));
            } else {
                Toast.makeText(getBaseContext(), "Currnet location is null.", Toast.LENGTH_LONG).show();
                // Without a saved camera or a fix, the camera falls back to
                // MapDefaults.DEFAULT_LATLNG at zoom 14.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapDefaults.DEFAULT_LATLNG, 14));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MapsActivity", "getDeviceLocation exception!");
        }
    }

    /**
     * Back closes an open drawer first. Otherwise, the activity exits on a second press within
     * 2000 ms, or at once while a network-failure snackbar is held.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (exitPending || snackbar != null) {
            finish();
        } else {
            Snackbar.make(parentLayout, "Press back again to exit.", Snackbar.LENGTH_SHORT).show();
            exitPending = true;
            // Clears the pending flag after two seconds, so a later press starts the confirmation
            // again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    /**
     * Tears down in the reverse of setup: it unregisters the receiver and drops references to the
     * map, client, fragment and drawer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(networkReceiver);

        avatarIcon = null;
        map = null;
        apiClient = null;
        cameraPosition = null;
        lastLocation = null;
        placeAutocompleteFragment = null;
        drawer = null;
        // Only requests a collection; the runtime is free to ignore it.
        Runtime.getRuntime().gc();
    }

    /**
     * Starts the service if needed and then binds to it on each resume, pairing with the unbind in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(MapsActivity.this, MeetAppService.class);
        // Starting before binding keeps the service alive after onPause unbinds; a service that is
        // only bound stops once its last client unbinds.
        if (!sharedState.isServiceRunning(MeetAppService.class))
            startService(intent);

        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // The version check runs on every resume, so a raised minimum takes effect the next time
        // the screen returns.
        checkAppVersion();
    }

    @Override
    protected void onPause() {
        // serviceBound is set by bindService, so a binding whose connection has not arrived yet is
        // released too.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onPause();
    }

    /**
     * Frees the map's objects, asks for garbage collection and warns the user. The next recenter
     * or selection recreates the markers through their null-catch paths.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Removes every marker from the map, and the fields that held them, so they are added again.
        map.clear();
        userMarker = null;
        destinationMarker = null;
        System.gc();
        Runtime.getRuntime().gc();
        Snackbar.make(parentLayout, Html.fromHtml("<font color=red><b>System running on low memory!</b></font>"), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Compares this build's versionCode with min_version_support_control, a number stored as a
     * string. For example, a stored "120" with versionCode 115 shows the dialog, while equal
     * values pass.
     */
    private void checkAppVersion() {
        SharedPreferences sharedPreferences = getSharedPreferences(MY_PREF_KEY, MODE_PRIVATE);
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String min_supported_version = sharedPreferences.getString("min_version_support_control", "110");
            // A missing preference falls back to "110".
            if (Integer.parseInt(min_supported_version) > versionCode) {

                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
                alertDialog.setMessage("You must update to the latest version to continue.");
                alertDialog.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            // Here the web store page is tried first and the market scheme second,
                            // the reverse of the drawer's Rate us item.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        }
                    }
                });

                alertDialog.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity closes this activity and the ones below it in the task
                        // that share its affinity.
                        finishAffinity();
                    }
                });

                // The dialog cannot be dismissed, so the user must either update or close the app.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse geocodes selectedLatLng off the main thread and shows a progress bar meanwhile.
     * Nothing passes through its parameters or result: doInBackground writes the addresses field
     * and onPostExecute reads it.
     */
    private class GeocodeTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            // Shows the progress bar when each lookup starts, on the main thread.
            geocoderProgressBar.setVisibility(View.VISIBLE);
            geocoderProgressBar.animate().alpha(1f).setDuration(300);
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                // An empty result list throws here; the catch below says so and hides the progress
                // bar.
                locationAddressTextView.setText(addresses.get(0).getAddressLine(0));
                // After a successful lookup, the bar fades out over 300 ms and is set to GONE when
                // the fade ends.
                geocoderProgressBar.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        geocoderProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                // With no address, the label says so and the bar is hidden at once, without a
                // fade.
                locationAddressTextView.setText("Address not found");
                geocoderProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Runs on a worker thread and reads selectedLatLng as it is at that moment, which a later
         * idle event may already have replaced.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // At most one result is requested. If this throws, addresses is emptied, so no
                // earlier lookup's address stands for this point.
                addresses = geocoder.getFromLocation(selectedLatLng.latitude, selectedLatLng.longitude, 1);
            } catch (Exception e) {
                addresses = new ArrayList<>();
                e.printStackTrace();
                Log.d("MapsActivity", "Error getting geocoder location. - mapMarkerAsyncTask");
            }
            return null;
        }
    }
}
