/*
 * Lets the user pick a boarding or drop-off stop, or their current location, and returns the
 * choice to the caller through setResult on the launching intent. onCreate reads the hint, route
 * and stop extras. It asks a loader to refresh stops from the server, then binds a list to the
 * matching local table, short-route or long-route. The boarding hint decides which endpoint is
 * called, which label is shown and which id extra is returned. Location needs the fine-location
 * permission, and the location service starts once that is granted. The current-location row reads
 * the service's last fix and reverse-geocodes it.
 */
package com.obretor.commuter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.services.Locationservice;
import com.obretor.commuter.webservices.AppController;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.booking3.QueryBuilder;
import app.booking3.RouteLegsLoader;
import app.booking3.StopsLoader;
import app.data.CommuterContract;
import dialog.AlertBuilder;

public class PlacesActivity extends androidx.appcompat.app.AppCompatActivity {

    private AutoCompleteTextView searchField;
    private FirebaseAnalytics analytics;
    private ListView stopsList;
    String address;
    double longitude, latitude;
    /**
     * Filled by geocodeAddress and returned as extras by the current-location row; addressText
     * starts empty.
     */
    String countryName, stateName, zipCode, cityName, addressText = "";
    Location currentLocation;
    LinearLayout locationLayout;
    String boardingHint;
    StopCursorAdapter stopAdapter;
    TextView boardingLabel;
    /**
     * Read from the "showStopFlag" extra; 1 makes the label and list visible.
     */
    int showStopFlag;
    String routeIds, pickLegId;
    /**
     * 0 means no departure stop was passed, which drops the pick_stop filter from drop-off
     * requests.
     */
    long deptStopId;
    /**
     * Used as the city when the geocoder gives neither locality nor sub-admin area.
     */
    String fallbackCity = "";

    private void setupSearchField() {
        String site = getString(R.string.location_search_text);
        // The localized text is a format string, and the boarding hint fills its placeholder.
        searchField.setHint(String.format(site, boardingHint));
    }

    private void setupCurrentLocation() {
        locationLayout = (LinearLayout) findViewById(R.id.location);
        //Adding click listener
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If neither provider is on, the settings dialog is shown instead of reading a
                // location.
                if (isLocationEnabled()) {
                    if (Locationservice.getInstance() != null) {
                        // The last fix can be null before the service has one; then only a log
                        // line is written and the screen stays open.
                        currentLocation = Locationservice.getInstance().getLastLocation();
                        if (currentLocation != null) {
                            latitude = currentLocation.getLatitude();
                            longitude = currentLocation.getLongitude();
                            analytics.logEvent(getString(R.string.analytics_get_mylocation), null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_get_mylocation));

                            // Must run before the extras below, because it fills the country,
                            // state, city, zip and text fields they read.
                            address = geocodeAddress(latitude, longitude);
                            // Reusing the launching intent sends the caller's own extras back
                            // along with the new ones.
                            Intent intent = getIntent();
                            intent.putExtra("address", address);
                            intent.putExtra("latitude", currentLocation.getLatitude());
                            intent.putExtra("longitude", currentLocation.getLongitude());
                            intent.putExtra("countryName", countryName);
                            intent.putExtra("stateName", stateName);
                            intent.putExtra("cityName", cityName);
                            intent.putExtra("zipCode", zipCode);
                            intent.putExtra("Text", addressText);
                            setResult(RESULT_OK, intent);
                            finish();

                        } else {
                            Log.e("MainActivity", "Place query did not complete. Error: 2132018318");
                        }

                    } else {
                        Log.e("MainActivity", "Place query did not complete. Error: 2132018318");
                        // The toast appears only when the location service is not running, not
                        // when it simply has no fix.
                        Toast.makeText(PlacesActivity.this, R.string.loc_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showGpsDialog();
                }
            }
        });
    }


    /**
     * Checking the device gps enabled or not
     *
     */
    private boolean isLocationEnabled() {
        boolean gpsStatus;
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider counts as enabled.
        gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsStatus;
    }


    private String geocodeAddress(double lat, double lon) {
        String addressStr = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for at most one match; an empty list makes get(0) throw, the catch absorbs it,
            // and "" is returned with the fields unchanged.
            List<Address> listAddress = geocoder.getFromLocation(lat, lon, 1);
            if (listAddress != null) {
                Address returnedAddress = listAddress.get(0);
                countryName = returnedAddress.getCountryName();
                // Example: locality null and sub-admin area "Pune" gives "Pune"; if both are null,
                // fallbackCity is used, which is "".
                cityName = returnedAddress.getLocality() == null ? returnedAddress.getSubAdminArea() == null ? fallbackCity : returnedAddress.getSubAdminArea() :
                        returnedAddress.getLocality();
                zipCode = returnedAddress.getPostalCode();
                stateName = returnedAddress.getAdminArea();

                addressText = returnedAddress.getAddressLine(0);
                StringBuilder strReturnedAddress = new StringBuilder();
                // Example: with max index 1, the lines are joined as "line0 line1 " with a
                // trailing space; with index 0, only the first line is used.
                if (returnedAddress.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
                    }
                } else {
                    strReturnedAddress.append(addressText);
                }
                addressStr = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return addressStr;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_search);

        // Request code 1001 must match the check in onRequestPermissionsResult, which starts the
        // service once permission is granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    1001);
        } else {
            startService(new Intent(this, Locationservice.class));
        }


        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "Cancel Date Pass", null);
        searchField = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        // Suggestions appear only after three characters are typed.
        searchField.setThreshold(3);

        boardingHint = getIntent().getStringExtra("boarding_hint");
        Boolean isLongRoute = getIntent().getBooleanExtra("isLongRoute" ,false);
        deptStopId = getIntent().getLongExtra("deptStopId", 0);
        routeIds = getIntent().getStringExtra("routeIds");
        pickLegId = getIntent().getStringExtra("pickLegId");

        setupSearchField();
        setupCurrentLocation();

        // Both calls share one try, so a failure in the request, such as a null hint, also skips
        // building the list.
        try {
            //Get list from server
            requestStops(isLongRoute);
            // populate the list from database
            populateStopList(isLongRoute);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void fetchStopList() {


        String url = "";
        // boardingHint must be non-null here. Example: hint "Boarding" with routeIds "12" gives
        // the pick-stop URL plus the query string plus "&route_id=12".
        if (boardingHint.equalsIgnoreCase("boarding")) {

            url = "https://api.transit.example/service/wsapi/commuter/pickstoplist" + new QueryBuilder().queryString();
            if (routeIds != null) {
                url = url + "&route_id=" + routeIds;
            }
        } else {
            //DROP OFF
            url = "https://api.transit.example/service/wsapi/commuter/dropstoplist" + new QueryBuilder().queryString();
            // The drop-off filter is added only when both values exist. Example: leg "7" and stop
            // 45 append "&route_id=7&pick_stop=45".
            if (pickLegId != null && deptStopId > 0) {
                url = url + "&route_id=" + pickLegId + "&pick_stop=" + deptStopId;

            }
        }
        // The URL is handed to RouteLegsLoader for short routes; long routes use StopsLoader
        // instead.
        new RouteLegsLoader(this).fetchRouteLegs(url);
    }


    private void requestStops(Boolean isLongRoute) throws Exception {

        if (isLongRoute) {
            // The loader is given the long-route stop URI, the same table populateStopList reads
            // when isLongRoute is true.
            StopsLoader commuterLoader = new StopsLoader(this, CommuterContract.LONG_ROUTE_STOP_LIST_URI);
            String url = "";

            if (boardingHint.equalsIgnoreCase("boarding")) {
                url = "https://api.transit.example/service/wsapi/commuter/allstops" + new QueryBuilder().queryString();
                // Boarding stops for long routes are requested for all stops with route type L.
                url = url+ "&routeType="+"L";
            } else {
                // With a departure stop, its id becomes a path segment, as in
                // "intercitydropstops/45" followed by the query string.
                if (deptStopId > 0) {
                    url = "https://api.transit.example/service/wsapi/commuter/intercitydropstops/" + deptStopId + new QueryBuilder().queryString();
                } else {
                    url = "https://api.transit.example/service/wsapi/commuter/intercitydropstops/" +  new QueryBuilder().queryString();
                }
            }
            commuterLoader.fetchStops(url);
        } else {
            fetchStopList();
        }

    }


    public void populateStopList(Boolean isLongRoute) {

        try {
            stopsList = findViewById(R.id.stopsList);
            boardingLabel = findViewById(R.id.myboard);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Any value other than 1 leaves the label and list at their layout visibility.
                showStopFlag = extras.getInt("showStopFlag");
                if (showStopFlag == 1) {
                    boardingLabel.setVisibility(View.VISIBLE);
                    // This check compares with a string resource, while the other hint checks
                    // compare with fixed literals.
                    if (boardingHint.equalsIgnoreCase(getString(R.string.boarding))) {
                        boardingLabel.setText(getString(R.string.Boarding_Stops));
                    } else {
                        boardingLabel.setText(getString(R.string.destination_stop));
                    }
                    stopsList.setVisibility(View.VISIBLE);
                }
            }
            // Get all the stops from the database.
            Cursor cursor = getContentResolver().query(isLongRoute.booleanValue()?CommuterContract.LONG_ROUTE_STOP_LIST_URI:CommuterContract.STOP_LIST_URI,
                    null, //projection
                    null,
                    null,
                    "stop_name COLLATE NOCASE ASC");//sort order


            // Create the adapter we will use to display the loaded stops.
            stopAdapter = new StopCursorAdapter(
                    getApplicationContext(), R.layout.stop_render_view, cursor,
                    new String[]{"stop_name"},
                    new int[]{R.id.name_render});
            stopsList.setAdapter(stopAdapter);

            stopsList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // The id is the clicked row's _id from the adapter's cursor; the row is
                    // queried again to read its columns.
                    String selectQuery = "_id=" + id;
                    Cursor cursor = getApplicationContext().getContentResolver().query(isLongRoute.booleanValue()? CommuterContract.LONG_ROUTE_STOP_LIST_URI:
                            CommuterContract.STOP_LIST_URI,
                            null, selectQuery, null, null);


                    if (cursor != null && cursor.moveToFirst()) {
                        Intent intent = getIntent();

                        intent.putExtra("stop_name", cursor.getString(cursor.getColumnIndexOrThrow("stop_name")));
                        // Stop coordinates come from the to_latitude and to_longitude columns and
                        // are returned as strings, while the current-location result returns
                        // doubles.
                        intent.putExtra("latitude", cursor.getString(cursor.getColumnIndexOrThrow("to_latitude")));
                        intent.putExtra("longitude", cursor.getString(cursor.getColumnIndexOrThrow("to_longitude")));

                        intent.putExtra("flagForRander1", 1);
                        // Only the exact hint "drop off" (any case) returns stop_id with
                        // flagForRander2; every other hint returns pick_stop_id.
                        if (!boardingHint.equalsIgnoreCase("drop off")) {
                            intent.putExtra("pick_stop_id", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                        } else {
                            intent.putExtra("flagForRander2", 2);
                            intent.putExtra("stop_id", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                        }
                        // Long-route rows return no route_id.
                        if(!isLongRoute){
                            intent.putExtra("route_id", cursor.getString(cursor.getColumnIndexOrThrow("route_id")));
                        }

                        trackStopSelection(cursor.getString(cursor.getColumnIndexOrThrow("stop_name")));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    // The lookup cursor is closed whether or not a row was found; with no row, the
                    // screen stays open.
                    if (cursor != null)
                        cursor.close();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public class StopCursorAdapter extends androidx.cursoradapter.widget.SimpleCursorAdapter {
        @SuppressWarnings("deprecation")
        public StopCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }


        // Bind an existing view to the data it represents
        @Override
        public void bindView(View view, Context context, Cursor c) {

            try {
                super.bindView(view, context, c);

                // The holder is built once per row view, with the column indices cached so later
                // binds skip the lookup.
                StopViewHolder holder = (StopViewHolder) view.getTag();

                if (holder == null) {
                    holder = new StopViewHolder();
                    // Reference to the stop name
                    holder.nameView = (TextView) view.findViewById(R.id.name_render);
                    // Reference to the Image
                    holder.imageView = (ImageView) view.findViewById(R.id.image);
                    // Attach two indices for future use, so we
                    // don't need to do lookups later.
                    holder.idIndex = c.getColumnIndexOrThrow("_id");
                    holder.stopNameIndex = c.getColumnIndexOrThrow("stop_name");
                    view.setTag(holder);
                }

                try {
                    // In drop-off mode, each row id is compared with the value from getRetryDelay;
                    // the matching row has its image layout hidden and its name left unset.
                    if (boardingHint.equalsIgnoreCase("drop off")) {


                        long minusOneValue = AppController.getInstance().getRetryDelay();
                        RelativeLayout imageLayout = (RelativeLayout) view.findViewById(R.id.image_layout1);

                        if (minusOneValue != c.getLong(holder.idIndex)) {
                            imageLayout.setVisibility(View.VISIBLE);
                            // A null or whitespace-only name shows the placeholder "stop".
                            if (c.getString(holder.stopNameIndex) != null && !c.getString(holder.stopNameIndex).trim().equalsIgnoreCase("")) {
                                holder.nameView.setText(c.getString(holder.stopNameIndex));
                            } else {
                                holder.nameView.setText("stop");
                            }
                        } else {
                            imageLayout.setVisibility(View.GONE);
                        }
                    } else {

                        if (c.getString(holder.stopNameIndex) != null && !c.getString(holder.stopNameIndex).trim().equalsIgnoreCase("")) {
                            holder.nameView.setText(c.getString(holder.stopNameIndex));
                        } else {
                            holder.nameView.setText("stop");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        class StopViewHolder {
            // The views
            TextView nameView;
            ImageView imageView;
            // Indices of the properties of the object
            int stopNameIndex;
            int idIndex;


        }
    }


    /**
     * Asks the user to turn on location services
     */
    public void showGpsDialog() {
        AlertBuilder alertDialog = new AlertBuilder(PlacesActivity.this);
        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.gps_dialog_title));
        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.gps_dialog_message));
        // On pressing Settings button
        alertDialog.setPositiveAction(R.string.gps_now, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        // The negative button carries no intent, so it only closes the dialog.
        alertDialog.setNegativeAction(R.string.not_now, null);
        alertDialog.show();
    }

    void trackStopSelection(String stopName) {
        try {


            // The same key and values go to both analytics services: a map for one and a bundle
            // for the other.
            Map<String, Object> metadata = new HashMap<>();

            String boardingDestination = "stop_change"; //Boarding, Drop Off

            Bundle bundle = new Bundle();

            // Any hint other than "boarding" is tracked as a destination change.
            if (boardingHint.equalsIgnoreCase("boarding")) {
                metadata.put(boardingDestination, "change_boarding ");
                bundle.putString(boardingDestination, "change_boarding ");
            } else {
                metadata.put(boardingDestination, "change_destination");
                bundle.putString(boardingDestination, "change_destination");
            }


            //Selected Stop Name
            metadata.put("stop_name", stopName);
            bundle.putString("stop_name", stopName);


            analytics.logEvent(getString(R.string.analytics_select_stop), bundle);

            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_select_stop), metadata);

        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1001) {
            // Permission is checked again before starting the service, even after the result
            // reports a grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(this, Locationservice.class));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (stopAdapter != null) {
            // changeCursor(null) closes the cursor the adapter held.
            stopAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
