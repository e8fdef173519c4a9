// Stand-in for Google Play services' SettingsApi (not served by any registry): asks Android's
// LocationManager. SUCCESS while the gps or network provider is enabled; RESOLUTION_REQUIRED,
// resolved by the location settings screen, while both are off; SETTINGS_CHANGE_UNAVAILABLE when
// the device has neither provider.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class SettingsApi {

    SettingsApi() {
    }

    /**
     * The request argument is ignored: the answer depends only on whether the gps or network
     * provider exists and is on, and it is ready at once, while Play services checks the device
     * settings against what the request asks for.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        List<String> providers = manager.getAllProviders();
        boolean hasGps = providers.contains(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = providers.contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsOn = hasGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = hasNetwork && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Status status;
        if (gpsOn || networkOn) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else if (hasGps || hasNetwork) {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    "Location is turned off", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                    "No location provider on this device", null);
        }
        return new PendingResult<LocationSettingsResult>(
                new LocationSettingsResult(status, new LocationSettingsStates(gpsOn, networkOn)));
    }
}
