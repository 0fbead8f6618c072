/*
 * The search field feeds typed text to the places adapter. Picking a suggestion splits it into
 * text and place id and asks PlacesApi for the coordinates. The success callback calls
 * returnPlace, which adds the first Geocoder match to the result and closes the screen. A failed
 * lookup only shows a toast and leaves the screen open for another pick.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.obretor.commuter.R;

import java.util.List;
import java.util.Locale;

import app.places.PlacesApi;
import app.places.PlacesAutoCompleteAdapter;
import app.social.login.BaseActivity;

/**
 * Place search for a route request (pickup or drop, RequestRouteFragment's request codes 2 and 3).
 * A chosen suggestion is resolved to coordinates, the Geocoder adds country, state, city and zip, and the
 * place is returned with RESULT_OK under the extras the fragment reads.
 */
public class RequestPlaces extends BaseActivity {

    AutoCompleteTextView searchField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_places);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, "");

        searchField = findViewById(R.id.autoCompleteTextView);
        // No suggestions are requested before three characters are typed.
        searchField.setThreshold(3);
        final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(this);
        searchField.setAdapter(adapter);
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are "description####place_id".
                final String[] parts = adapter.getItem(position).split("####");
                // Passing false sets the text without filtering again, so the dropdown doesn't
                // reopen for the chosen text.
                searchField.setText(parts[0], false);
                // A suggestion without a place id can't be resolved, so only the field text
                // changes.
                if (parts.length < 2) {
                    return;
                }
                new PlacesApi().fetchPlaceDetails(RequestPlaces.this, parts[1], new PlacesApi.Callback() {
                    @Override
                    public void onLocationFound(double latitude, double longitude) {
                        returnPlace(parts[0], latitude, longitude);
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(RequestPlaces.this, R.string.loc_not_found, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    void returnPlace(String description, double latitude, double longitude) {
        Intent intent = new Intent();
        // The description goes out under both "address" and "Text", so a reader of either key gets
        // it.
        intent.putExtra("address", description);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("Text", description);
        try {
            // Asks for one result. Any exception, such as a missing geocoding service, is caught,
            // and the place is still returned with only its address and coordinates.
            List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                intent.putExtra("countryName", a.getCountryName());
                intent.putExtra("stateName", a.getAdminArea());
                // Prefers the locality, then the sub-admin area; if both are null, the extra is
                // null.
                intent.putExtra("cityName", a.getLocality() != null ? a.getLocality() : a.getSubAdminArea());
                intent.putExtra("zipCode", a.getPostalCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
