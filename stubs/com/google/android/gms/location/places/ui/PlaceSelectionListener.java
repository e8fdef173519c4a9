// Stand-in for Google Play services' PlaceSelectionListener (not served by any registry): told
// the place a search found, or why it found none.
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
