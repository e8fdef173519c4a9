// Stand-in for the Uber SDK's ride button (a ride service; not served by any registry): a click
// opens the ride request link (pickup, drop-off, client id) with ACTION_VIEW.
package com.uber.sdk.android.rides;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.uber.sdk.rides.client.ServerTokenSession;
import com.uber.sdk.rides.client.SessionConfiguration;
import com.uber.sdk.rides.client.error.ApiError;

public class RideRequestButton extends Button {
    private static final String TAG = "RideRequestButton";
    private static final String RIDE_LINK = "https://m.uber.com/ul/";

    private RideParameters rideParameters;
    private ServerTokenSession session;
    private RideRequestButtonCallback callback;

    public RideRequestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Ride there with Uber");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestRide();
            }
        });
    }

    public void setRideParameters(RideParameters rideParameters) {
        this.rideParameters = rideParameters;
    }

    public void setSession(ServerTokenSession session) {
        this.session = session;
    }

    public void setCallback(RideRequestButtonCallback callback) {
        this.callback = callback;
    }

    /**
     * There is no ride service to ask for estimates: this checks that the button can make a
     * request (a session with a server token, and ride parameters) and tells the callback set
     * when the check runs on the main looper.
     */
    public void loadRideInformation() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RideRequestButtonCallback target = callback;
                if (session == null || rideParameters == null) {
                    Throwable error = new IllegalStateException(
                            "A session and ride parameters are needed");
                    Log.w(TAG, error.getMessage());
                    if (target != null) {
                        target.onError(error);
                    }
                } else if (TextUtils.isEmpty(session.getSessionConfiguration().getServerToken())) {
                    ApiError error = new ApiError("unauthorized: no server token");
                    Log.w(TAG, error.toString());
                    if (target != null) {
                        target.onError(error);
                    }
                } else if (target != null) {
                    // The button text stays as it was, whereas the Uber SDK fetches time and price
                    // estimates and shows them on the button.
                    target.onRideInformationLoaded();
                }
            }
        });
    }

    /** The ride request link built from the parameters; a missing pickup means "my location". */
    private Uri rideLink() {
        Uri.Builder link = Uri.parse(RIDE_LINK).buildUpon()
                .appendQueryParameter("action", "setPickup");
        if (session != null) {
            SessionConfiguration configuration = session.getSessionConfiguration();
            link.appendQueryParameter("client_id", configuration.getClientId());
        }
        RideParameters.Place pickup = rideParameters != null ? rideParameters.pickup : null;
        RideParameters.Place dropoff = rideParameters != null ? rideParameters.dropoff : null;
        if (pickup == null) {
            link.appendQueryParameter("pickup", "my_location");
        } else {
            appendPlace(link, "pickup", pickup);
        }
        if (dropoff != null) {
            appendPlace(link, "dropoff", dropoff);
        }
        return link.build();
    }

    private static void appendPlace(Uri.Builder link, String name, RideParameters.Place place) {
        link.appendQueryParameter(name + "[latitude]", String.valueOf(place.latitude));
        link.appendQueryParameter(name + "[longitude]", String.valueOf(place.longitude));
        if (place.nickname != null) {
            link.appendQueryParameter(name + "[nickname]", place.nickname);
        }
        if (place.address != null) {
            link.appendQueryParameter(name + "[formatted_address]", place.address);
        }
    }

    private void requestRide() {
        Intent intent = new Intent(Intent.ACTION_VIEW, rideLink());
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Nothing opens " + intent.getData(), e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }
}
