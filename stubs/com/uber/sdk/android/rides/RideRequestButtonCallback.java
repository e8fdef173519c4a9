// Stand-in for the Uber SDK (a ride service; not served by any registry): told how loading the
// ride information went.
package com.uber.sdk.android.rides;

import com.uber.sdk.rides.client.error.ApiError;

public interface RideRequestButtonCallback {
    void onRideInformationLoaded();

    void onError(ApiError apiError);

    void onError(Throwable throwable);
}
