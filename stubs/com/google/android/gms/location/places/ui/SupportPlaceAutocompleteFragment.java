// Stand-in for Google Play services' SupportPlaceAutocompleteFragment (not served by any
// registry): a support Fragment with a search field and a search button. A search (the button,
// or the keyboard's search action) asks Android's Geocoder for the typed text off the main thread
// and gives the place found to the listener, or calls its onError when there is none.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.telrivex.meetapp.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SupportPlaceAutocompleteFragment extends Fragment {
    /** Play services' CommonStatusCodes.NETWORK_ERROR: the geocoding service could not be reached. */
    private static final int NETWORK_ERROR = 7;
    /** Play services' CommonStatusCodes.ERROR: the search failed, here because nothing matched. */
    private static final int ERROR = 13;
    /** Candidates asked for, so that one inside the bias bounds can be preferred. */
    private static final int MAX_RESULTS = 5;

    private EditText input;
    private PlaceSelectionListener listener;
    private LatLngBounds boundsBias;

    public SupportPlaceAutocompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        ImageView searchButton = new ImageView(context);
        searchButton.setId(R.id.place_autocomplete_search_button);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setContentDescription("Search");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        bar.addView(searchButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        input = new EditText(context);
        input.setId(R.id.place_autocomplete_search_input);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        bar.addView(input, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return bar;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** Places inside these bounds are preferred when the search matches several. */
    public void setBoundsBias(LatLngBounds bounds) {
        this.boundsBias = bounds;
    }

    private void search() {
        String query = input.getText().toString().trim();
        if (query.isEmpty()) {
            input.requestFocus();
            return;
        }
        // Geocodes the whole typed text in one go, where Play services' fragment opens its own
        // autocomplete screen of suggestions and returns the place the user picks there.
        new SearchTask(input.getContext().getApplicationContext(), query, boundsBias).execute();
    }

    private void deliver(Object outcome) {
        if (outcome instanceof Place) {
            Place place = (Place) outcome;
            input.setText(place.getName());
            if (listener != null) {
                listener.onPlaceSelected(place);
            }
        } else if (listener != null) {
            listener.onError((Status) outcome);
        }
    }

    /** Geocodes the query; its outcome is a Place or a Status. */
    private class SearchTask extends AsyncTask<Void, Void, Object> {
        private final Context context;
        private final String query;
        private final LatLngBounds bias;

        SearchTask(Context context, String query, LatLngBounds bias) {
            this.context = context;
            this.query = query;
            this.bias = bias;
        }

        @Override
        protected Object doInBackground(Void... unused) {
            List<Address> found;
            try {
                found = new Geocoder(context, Locale.getDefault()).getFromLocationName(query, MAX_RESULTS);
            } catch (IOException e) {
                return failure(NETWORK_ERROR, "Geocoder failed: " + e.getMessage());
            }
            Address best = null;
            if (found != null) {
                for (Address address : found) {
                    if (!address.hasLatitude() || !address.hasLongitude()) {
                        continue;
                    }
                    LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
                    if (best == null) {
                        best = address;
                    }
                    // The bias only chooses among the geocoder's few results: the first inside the
                    // bounds, else the first with coordinates. The geocoder call itself is not
                    // limited to the bounds, while Play services biases its prediction search with
                    // them.
                    if (bias == null || bias.contains(position)) {
                        best = address;
                        break;
                    }
                }
            }
            if (best == null) {
                return failure(ERROR, "No place found for \"" + query + "\"");
            }
            // The place carries only a name and a position, with no id, address or other details
            // such as a Play services Place gives.
            return new FoundPlace(placeName(best, query),
                    new LatLng(best.getLatitude(), best.getLongitude()));
        }

        @Override
        protected void onPostExecute(Object outcome) {
            deliver(outcome);
        }
    }

    /** Made out here: inside an AsyncTask the name Status means AsyncTask.Status. */
    private static Status failure(int statusCode, String message) {
        return new Status(statusCode, message, null);
    }

    /** The address's feature name (a landmark, a shop ...), unless it is only a house number. */
    private static String placeName(Address address, String query) {
        String feature = address.getFeatureName();
        if (feature == null || feature.trim().isEmpty() || feature.trim().matches("\\d+")) {
            return query;
        }
        return feature;
    }

    private static final class FoundPlace implements Place {
        private final String name;
        private final LatLng latLng;

        FoundPlace(String name, LatLng latLng) {
            this.name = name;
            this.latLng = latLng;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }
    }
}
