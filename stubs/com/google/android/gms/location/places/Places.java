// Stand-in for Google Play services' Places (not served by any registry): the Places APIs a
// GoogleApiClient is built with. Place search goes through SupportPlaceAutocompleteFragment.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api<Void> GEO_DATA_API = new Api<Void>("Places.GEO_DATA_API");
    public static final Api<Void> PLACE_DETECTION_API = new Api<Void>("Places.PLACE_DETECTION_API");

    private Places() {
    }
}
