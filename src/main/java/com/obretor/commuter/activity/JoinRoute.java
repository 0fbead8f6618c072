/*
 * Shows one route the user can join, lets them change its pickup, drop-off and times, and posts
 * the join to the server. onCreate reads the route id, the route JSON, the path and the addresses
 * from the launching intent. populateRouteDetails then copies the route into fields and labels,
 * fetchJoinees downloads the route's joinees for storeJoinees to upsert locally, and getMapAsync
 * leads to onMapReady drawing the route. Picker screens report back through onActivityResult and
 * overwrite the same fields, which the join button's click handler packs into the request body.
 * postAcceptRequest sends that body, and handleAcceptResponse upserts the accepted route and opens
 * RequestCreated.
 */
package com.obretor.commuter.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import app.booking3.QueryBuilder;

import app.data.CommuterContract;
import network.NetworkChecker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing OnMapReadyCallback lets onCreate pass this activity to getMapAsync, so the map
 * arrives later in onMapReady. Most fields below are shared between onCreate, the picker results
 * and the join click handler, so the order in which those run decides what gets sent.
 */
public class JoinRoute extends BaseActivity implements OnMapReadyCallback {
    /**
     * Set in onCreate before any listener can fire; each picker tap and each join attempt logs an
     * event through it, next to the matching event pushed through AppController.
     */
    private FirebaseAnalytics analytics;

    /**
     * Tappable rows that open the pickers with request codes 2 to 5, which onActivityResult
     * matches case by case.
     */
    LinearLayout boardingLayout;
    LinearLayout destinationLayout;
    LinearLayout arrivalTimeLayout;
    LinearLayout departureTimeLayout;

    /**
     * Labels the join handler checks for emptiness before sending; a picker result or
     * populateRouteDetails fills them.
     */
    TextView pickupText;
    TextView dropText;
    TextView arrivalTimeText;
    TextView departureTimeText;
    TextView joinButton;
    /**
     * Badge counting joinees after the first; tapping it opens PeopleWhoJoin with routeId and
     * joineeCount.
     */
    TextView moreePeopleText;
    TextView createdByInitialText;
    TextView inviteeNameText;

    /**
     * Addresses from the intent extras, set to "" when the extra is missing so
     * populateRouteDetails can compare them without a null check.
     */
    String fromAddress;
    String toAddress;
    /**
     * Route times as "HH:mm" or "HH:mm:ss" text, first read from routeJson and later replaced by
     * picker results; showTime parses them for the labels and the join body sends them as they
     * are.
     */
    String departureTime;
    String arrivalTime;
    /**
     * Route end city, read from routeJson and replaced by a drop-off pick that has an address; a
     * non-empty value wins over toAddress for the drop-off label.
     */
    String toCity;
    /**
     * Set from picker results as "HH:mm:00" and copied into the time the join request sends.
     */
    String departureTimeWithSeconds;
    String arrivalTimeWithSeconds;
    /**
     * Address parts of both ends, read from routeJson in populateRouteDetails and overwritten by
     * picker results; all of them go into the join body.
     */
    String fromText;
    String fromCity;
    String fromCountry;
    String fromState;
    String toText;
    String toCountry;
    String toState;
    String fromZipcode;
    String toZipcode;
    /**
     * Creator picture from the cached route row; the text "null" means there is no picture and the
     * creator's initial is shown instead.
     */
    String driverPicUrl;
    String createdByName;
    String createdByPicUrl;
    /**
     * Assigned only when a join response carries a referral_url; it then holds the default shared
     * preferences.
     */
    SharedPreferences preferences;
    String referralUrl;


    /**
     * Joinee count read from the cached row's interest_count; it drives the progress bar, the
     * status text, the badge and the count handed to PeopleWhoJoin.
     */
    int joineeCount;

    /**
     * Approval flag from the cached row; 0 means not yet approved, and any other value switches
     * the status text to the approved branch.
     */
    Long isApproved;
    /**
     * Filled by the place pickers. A picked place with an address also replaces the route's own
     * place in the join body.
     */
    Double pickedFromLatitude;
    Double pickedFromLongitude;
    Double pickedToLatitude;
    Double pickedToLongitude;
    /**
     * The ends the join body sends. They start as routeJson values, or 0 when a key is missing,
     * and a picked place with an address replaces them.
     */
    Double fromLatitude;
    Double fromLongitude;
    Double toLatitude;
    Double toLongitude;
    String pickedFromCity;
    String pickedToCity;
    /**
     * Route id from the extra "selectedRouteId"; Bundle.getLong gives 0 when the extra is missing.
     * It serves as the local _id selection, the joinee URL segment and requested_route_id.
     */
    Long routeId;

    /**
     * Created in addRouteMarkers; onMapReady reads their positions to build the camera bounds.
     */
    Marker startMarker;
    Marker finishMarker;

    /**
     * Null until onMapReady assigns it, so addRouteMarkers must only run from there.
     */
    GoogleMap map;
    /**
     * Built once in populateRouteDetails from the routeJson coordinates. The pickers do not touch
     * them, so the markers keep showing the route's own ends.
     */
    LatLng toLatLng;
    LatLng fromLatLng;
    /**
     * Parsed from the "jsonValue" extra; while it stays null, populateRouteDetails skips its JSON
     * part.
     */
    JSONObject routeJson;
    /**
     * Passed in by the launching intent and handed unchanged to RequestCreated after a successful
     * join.
     */
    Integer flag;

    /**
     * Path from the "routepath" extra, drawn as a polyline in onMapReady when not null.
     */
    List<LatLng> routePath;
    ImageView driverImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_route);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setupToolbar comes from BaseActivity; the title is left empty because a separate
        // TextView in the layout shows it.
        setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);

        TextView mTitle = findViewById(R.id.title);
        mTitle.setText("Join Route");

        this.analytics = FirebaseAnalytics.getInstance(this);
        // Records this screen under a fixed name so analytics events can be grouped by screen.
        analytics.setCurrentScreen(this, "Join Route", null);

        boardingLayout = findViewById(R.id.l1);
        destinationLayout = findViewById(R.id.l2);
        arrivalTimeLayout = findViewById(R.id.l3);
        departureTimeLayout = findViewById(R.id.l4);

        pickupText = findViewById(R.id.pickup);
        dropText = findViewById(R.id.drop);
        arrivalTimeText = findViewById(R.id.arrival_time);
        departureTimeText = findViewById(R.id.depart_time);
        joinButton = findViewById(R.id.join_route);
        moreePeopleText = findViewById(R.id.more_people);
        driverImage = findViewById(R.id.driver_image);
        createdByInitialText = findViewById(R.id.created_by_name);
        inviteeNameText = findViewById(R.id.invitee_name);


        // Every extra is read inside one try, so a throw, for instance when "jsonValue" is missing
        // and the JSONObject constructor fails, skips the remaining assignments and leaves
        // routePath, the addresses and flag null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                routeId = extras.getLong("selectedRouteId");
                String jsonVlaue = getIntent().getStringExtra("jsonValue");
                routeJson = new JSONObject(jsonVlaue);
                // Unchecked cast of the serializable extra; getSerializableExtra gives null when
                // it is absent, which onMapReady checks before drawing.
                routePath = (List<LatLng>) getIntent().getSerializableExtra("routepath");
                fromAddress = extras.getString("fromAddress") != null ?
                        extras.getString("fromAddress") : "";
                toAddress = extras.getString("toAddress") != null ? extras.getString("toAddress")
                        : "";
                // Bundle.getInt gives 0 when "flag" is missing, and the value is boxed into the
                // Integer field.
                flag = extras.getInt("flag");
            } catch (Exception e) {
            }
        }


        // Runs before getMapAsync, so fromLatLng and toLatLng are set by the time onMapReady
        // places the markers.
        populateRouteDetails();
        // Needs routeId from the extras above, because it becomes part of the joinee URL.
        fetchJoinees();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is delivered later on the main thread through onMapReady; nothing here waits for
        // it.
        mapFragment.getMapAsync(this);


        // Opens the place picker for the boarding point with request code 2; the error is cleared
        // first so a "required" marker from an earlier join attempt disappears once the user
        // starts picking.
        boardingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_change_prefilled_boarding), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R
                        .string.analytics_change_prefilled_boarding));
                pickupText.setError(null);
                Intent intent = new Intent(getApplicationContext(),
                        PlacesActivity.class);
                // The same "boarding_hint" key carries the hint for both place pickers; only its
                // text differs between boarding and drop-off.
                intent.putExtra("boarding_hint", getString(R.string.boarding));
                startActivityForResult(intent, 2);
            }
        });


        // Same flow as boarding, but with request code 3, which onActivityResult treats as the
        // drop-off place.
        destinationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_change_prefilled_destination), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R
                        .string.analytics_change_prefilled_destination));
                dropText.setError(null);
                Intent intent = new Intent(getApplicationContext(),
                        PlacesActivity.class);
                intent.putExtra("boarding_hint", getString(R.string.drop_off));
                startActivityForResult(intent, 3);

            }
        });

        // Request code 4 matches the arrival case in onActivityResult, which reads the
        // "arrivalTime" extra.
        arrivalTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_change_prefilled_arrival_time), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R
                        .string.analytics_change_prefilled_arrival_time));
                Intent intent = new Intent(getApplicationContext(), ArrivalTimeSelection.class);
                startActivityForResult(intent, 4);
            }
        });

        // Request code 5 matches the departure case, which reads the "departureTime" extra.
        departureTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_change_prefilled_departure_time), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R
                        .string.analytics_change_prefilled_departure_time));
                Intent intent = new Intent(getApplicationContext(), DepartureTimeSelection.class);
                startActivityForResult(intent, 5);
            }
        });

        moreePeopleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PeopleWhoJoin gets the route id and the cached joinee count, not the joinees
                // themselves.
                Intent in = new Intent(JoinRoute.this, PeopleWhoJoin.class);
                in.putExtra("selectedRouteId", routeId);
                in.putExtra("joineeCount", joineeCount);
                startActivity(in);
            }
        });

        // Checks that the four labels have text, then builds the join body from the fields and
        // posts it while online. The exception handler around the whole body keeps a JSON or view
        // failure from crashing the screen.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stays true only while every required label has text; any empty label sets it
                    // false and the request below is skipped.
                    Boolean showError = true;


                    // The button is turned off during the checks; each branch below turns it back
                    // on, and postAcceptRequest does so as it starts.
                    joinButton.setEnabled(false);
                    joinButton.setClickable(false);


                    // equalsIgnoreCase("") only matches empty text, so a label holding only spaces
                    // passes this check.
                    if (pickupText.getText().toString().equalsIgnoreCase("")) {
                        pickupText.setError("This field is required");
                        showError = false;
                    } else {
                        pickupText.setError(null);
                        ((TextView) findViewById
                                (R.id.pickup_place)).getText().toString().trim();
                    }


                    if (dropText.getText().toString().equalsIgnoreCase("")) {
                        dropText.setError("This field is required");
                        showError = false;
                    } else {
                        dropText.setError(null);
                        ((TextView) findViewById(R.id.drop_place))
                                .getText().toString().trim();
                    }


                    // The time labels are only empty if showTime never ran for them, for example
                    // when the route JSON had no usable time and no time was picked.
                    if (arrivalTimeText.getText().toString().equalsIgnoreCase("")) {
                        arrivalTimeText.setError("This field is required");
                        showError = false;
                    } else {
                        arrivalTimeText.setError(null);
                    }

                    if (departureTimeText.getText().toString().equalsIgnoreCase("")) {
                        departureTimeText.setError("This field is required");
                        showError = false;
                    } else {
                        departureTimeText.setError(null);
                    }


                    // Reached with true only when all four labels passed; otherwise the error
                    // markers set above stay visible and nothing is sent.
                    if (showError) {
                        // The connectivity check runs before the body is built, so an offline tap
                        // only shows a toast and re-enables the button.
                        if (NetworkChecker.isConnected(getApplicationContext())) {
                            // Each end is the route's own, as loaded from routeJson in
                            // populateRouteDetails, or the place the picker returned. The times
                            // may have been replaced by the time pickers.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("from_text", fromText);
                            jsonObject.put("from_country", fromCountry);
                            jsonObject.put("from_state", fromState);
                            jsonObject.put("from_city", fromCity);
                            jsonObject.put("to_country", toCountry);
                            jsonObject.put("to_state", toState);
                            jsonObject.put("to_city", toCity);
                            jsonObject.put("to_zipcode", toZipcode);
                            jsonObject.put("from_zipcode", fromZipcode);
                            // Coordinates go in as Double objects; Android's JSONObject.put with a
                            // null value drops the key instead of writing a JSON null.
                            jsonObject.put("from_latitude", fromLatitude);
                            jsonObject.put("from_longitude", fromLongitude);
                            jsonObject.put("to_text", toText);
                            jsonObject.put("to_latitude", toLatitude);
                            jsonObject.put("to_longitude", toLongitude);
                            jsonObject.put("arrival_time", arrivalTime);
                            jsonObject.put("departure_time", departureTime);
                            // route_name is always sent empty, and requested_route_id names the
                            // route being joined.
                            jsonObject.put("route_name", "");
                            jsonObject.put("requested_route_id", routeId);

                            analytics.logEvent(getString(R.string.analytics_join_similar_request),
                                    null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R
                                    .string.analytics_join_similar_request));

                            // The stored user id, or 0 when none is saved, becomes a path segment
                            // of the accept URL.
                            Long userId = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY,
                                    0);
                            // The URL is the base path, then the user id, then the session query
                            // string from QueryBuilder.
                            String acceptUrl = "https://api.busline.example/app/wsapi/commuter/acceptrouterequest/"
                                    + userId + new QueryBuilder().sessionQuery();
                            postAcceptRequest(acceptUrl, jsonObject);

                        } else {
                            // Offline: nothing is queued, and the button is turned back on so the
                            // user can retry once connected.
                            joinButton.setEnabled(true);
                            joinButton.setClickable(true);
                            Toast.makeText(getApplicationContext(), R.string
                                    .internet_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Validation failed: the button is turned back on so the user can fill the
                        // flagged labels and tap again.
                        joinButton.setEnabled(true);
                        joinButton.setClickable(true);
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Posts the join body as JSON with the stored cookie, saves any Set-Cookie from the reply, and
     * hands the parsed reply to handleAcceptResponse. A failure goes to VolleyErrorHandler, and
     * both paths close the progress dialog.
     */
    public void postAcceptRequest(String fetchUrl, final JSONObject jsonObject) {

        // The button is live again right away; the progress dialog below cannot be cancelled and
        // covers the screen until a reply or error arrives.
        joinButton.setEnabled(true);
        joinButton.setClickable(true);
        // Created per request and captured by both listeners, so each response dismisses its own
        // dialog.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        String url2 = fetchUrl;

        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url2, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // handleAcceptResponse catches its own exceptions, so the dismiss
                            // below still runs after a bad reply.
                            handleAcceptResponse(response);
                            if (progressDialog != null
                                    && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // VolleyErrorHandler gets this activity as context and decides how the error
                    // is shown; the dialog is dismissed after it.
                    new VolleyErrorHandler(JoinRoute.this).handleError
                            (error);
                    if (progressDialog != null
                            && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");


                if (!CookieStore.getInstance(JoinRoute.this.getApplicationContext()).
                        getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(JoinRoute.this
                            .getApplicationContext()).getCookie());
                }

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // The Set-Cookie header is stored from every parsed response; when the server
                // sends none, setCookie receives null.
                Map<String, String> res = response.headers;
                String header = res.get("Set-Cookie");
                CookieStore.getInstance(JoinRoute.this.getApplicationContext())
                        .setCookie(header);

                // JsonObjectRequest turns the body into a JSONObject after the cookie is saved.
                return super.parseNetworkResponse(response);
            }
        };

        // A long timeout with zero retries: a slow join fails into the error listener once instead
        // of being posted again.
        int socketTimeout = NetworkConfig.LONG_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy
                (socketTimeout, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonObjectRequest.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * The joinee URL is the base path, the route id and the session query; with a missing route id
     * the path ends in 0.
     */
    public void fetchJoinees() {
        String baseUrl = "https://api.busline.example/app/wsapi/commuter/joinee/";
        QueryBuilder queryBuilder = new QueryBuilder();
        baseUrl = baseUrl + routeId + queryBuilder.sessionQuery();
        requestJoinees(baseUrl);
    }

    /**
     * GET with no body and the same cookie handling as the join request. A reply goes to
     * storeJoinees, which writes to the provider; this screen's labels are not refreshed by it.
     */
    public void requestJoinees(String url) {

        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null,

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The raw reply is passed on; storeJoinees reads statusCode and the joinee
                        // array from it.
                        storeJoinees(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyErrorHandler(JoinRoute.this).handleError
                        (error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");

                if (!CookieStore.getInstance(JoinRoute.this.getApplicationContext()).
                        getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(JoinRoute.this
                            .getApplicationContext()).getCookie());
                }

                return headers;
            }


            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                Map<String, String> res = response.headers;
                String header = res.get("Set-Cookie");
                CookieStore.getInstance(JoinRoute.this.getApplicationContext())
                        .setCookie(header);

                return super.parseNetworkResponse(response);
            }
        };

        // No retries here either, so a failed fetch reports once through VolleyErrorHandler.
        int socketTimeout = NetworkConfig.LONG_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy
                (socketTimeout, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Upserts the joinee list into the people-who-join provider when the reply has status 200 and
     * a "joinee" array. A 204 ends quietly, other codes show a short "Error" toast, and exceptions
     * are logged.
     */
    public void storeJoinees(JSONObject response) {
        try {
            // statusCode is cast to Integer, so a reply where it is not a JSON integer throws and
            // is only logged.
            int status_code = (Integer) response.get("statusCode");
            if (status_code == 200 && response.has("joinee")) {
                JSONArray reqValues = response
                        .getJSONArray("joinee");
                int length = reqValues.length();
                // One ContentValues per joinee; the array length fixes the count for both loops.
                ContentValues[] joineeContentValues = new ContentValues[length];

                for (int i = 0; i < reqValues.length(); i++) {
                    JSONObject joinee = reqValues.getJSONObject(i);
                    joineeContentValues[i] = new ContentValues();
                    // Every row carries this screen's routeId, whatever the joinee object holds.
                    joineeContentValues[i].put("route_id", routeId);
                    // base_id becomes _id; it is also the key the second loop updates by, so a
                    // joinee without it has nothing to match.
                    if (joinee.has("base_id")) {
                        joineeContentValues[i].put("_id", joinee.getLong
                                ("base_id"));
                    }
                    if (joinee.has("name")) {
                        joineeContentValues[i].put("name", joinee.getString
                                ("name"));
                    }
                    if (joinee.has("pic_url")) {
                        joineeContentValues[i].put("pic_url", joinee.getString
                                ("pic_url"));
                    }
                }
                // Updates by _id first and inserts only when no row changed. For example, a joinee
                // with base_id 42 runs an update with selection "_id=42", and an insert follows
                // only if that update returns 0.
                for (int i = 0; i < length; i++) {
                    String selection = "_id=" + joineeContentValues[i]
                            .getAsString("_id");
                    int rows = getApplicationContext().getApplicationContext()
                            .getContentResolver()
                            .update(CommuterContract.PEOPLE_WHO_JOIN_URI, joineeContentValues[i],
                                    selection, null);

                    if (rows == 0) {
                        try {
                            getApplicationContext().getApplicationContext()
                                    .getContentResolver().
                                    insert(CommuterContract.PEOPLE_WHO_JOIN_URI, joineeContentValues[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (status_code != 204) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On status 201 with an accepted_route, it saves the referral URL, copies the route into
     * ContentValues and upserts it under its id. It then converts the path and opens
     * RequestCreated. 409 and 400 show the same already-joined message, other codes a generic
     * toast, and exceptions are only logged.
     */
    public void handleAcceptResponse(JSONObject response) {
        try {

            // statusCode is cast to Integer, as in storeJoinees.
            int status_code = (Integer) response.get("statusCode");
            if (status_code == 201 && response.has("accepted_route")) {

                // The referral URL is saved under "referralUrl" in the default preferences; commit
                // writes it synchronously before the method continues.
                if (response.has("referral_url")) {
                    referralUrl = response.getString("referral_url");
                    preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("referralUrl", referralUrl);
                    editor.commit();
                }

                JSONObject acceptedRoute = response.getJSONObject("accepted_route");
                // routepath is required: getJSONArray throws when it is missing, the outer catch
                // logs it, and nothing is stored or opened.
                JSONArray routePath = response.getJSONArray("routepath");
                ContentValues destinationValues = new ContentValues();
                // Each optional field follows one pattern: the text "null", an empty string or a
                // JSON null is stored as "", anything else as read. Android's getString already
                // turns a JSON null into "null", so the first test catches it.
                if (acceptedRoute.has("created_by")) {
                    if (acceptedRoute.getString("created_by").equals
                            ("null") ||
                            acceptedRoute.getString("created_by").equals("") ||
                            acceptedRoute.isNull("created_by")) {
                        destinationValues.put("route_created_by", "");
                    } else {
                        // created_by is read with getInt, so a non-numeric value throws and ends
                        // the whole method before anything is stored.
                        destinationValues.put("route_created_by", acceptedRoute.
                                getInt("created_by"));
                    }
                }
                if (acceptedRoute.has("from_text")) {
                    if (acceptedRoute.getString("from_text").equals("null") ||
                            acceptedRoute.getString("from_text").equals("") ||
                            acceptedRoute.isNull("from_text")) {
                        destinationValues.put("from_text", "");
                    } else {
                        destinationValues.put("from_text", acceptedRoute.getString("from_text"));
                    }
                }

                // Times are kept as the server's text; nothing here reformats them.
                if (acceptedRoute.has("departure_time")) {
                    boolean valueIsNull = acceptedRoute.isNull("departure_time");
                    if (valueIsNull || acceptedRoute.getString("departure_time").equals
                            ("null") ||
                            acceptedRoute.getString("departure_time").equals("")) {
                        destinationValues.put("departure_time", "");
                    } else {
                        destinationValues.put("departure_time", acceptedRoute.getString("departure_time"));
                    }
                }
                if (acceptedRoute.has("from_longitude")) {
                    boolean valueIsNull = acceptedRoute.isNull("from_longitude");
                    if (valueIsNull || acceptedRoute.getString("from_longitude").equals
                            ("null") ||
                            acceptedRoute.getString("from_longitude").equals("")) {
                        destinationValues.put("from_longitude", "");
                    } else {
                        destinationValues.put("from_longitude", acceptedRoute.getString("from_longitude"));
                    }
                }
                if (acceptedRoute.has("created_by_name")) {
                    boolean valueIsNull = acceptedRoute.isNull("created_by_name");
                    if (valueIsNull || acceptedRoute.getString("created_by_name").equals
                            ("null") ||
                            acceptedRoute.getString("created_by_name").equals("")) {
                        destinationValues.put("created_by_name", "");
                    } else {
                        destinationValues.put("created_by_name", acceptedRoute.getString("created_by_name"));
                    }
                }
                if (acceptedRoute.has("created_by_pic_url")) {
                    if (acceptedRoute.getString("created_by_pic_url").equals("null") ||
                            acceptedRoute.getString("created_by_pic_url").equals("") ||
                            acceptedRoute.isNull("created_by_pic_url")) {
                        destinationValues.put("created_by_pic_url", "");
                    } else {
                        destinationValues.put("created_by_pic_url", acceptedRoute.getString("created_by_pic_url"));
                    }
                }
                if (acceptedRoute.has("to_latitude")) {
                    boolean valueIsNull = acceptedRoute.isNull("to_latitude");
                    if (valueIsNull || acceptedRoute.getString("to_latitude").equals
                            ("null") ||
                            acceptedRoute.getString("to_latitude").equals("")) {
                        destinationValues.put("to_latitude", "");
                    } else {
                        destinationValues.put("to_latitude", acceptedRoute.getString("to_latitude"));
                    }
                }

                // The id is read again for the selection and the intent below, so a reply without
                // it throws there and nothing is stored.
                if (acceptedRoute.has("id")) {
                    destinationValues.put("_id", acceptedRoute.getLong("id"));
                }
                // referral_code and created_time are copied without the null handling; a JSON null
                // arrives as the text "null".
                if (acceptedRoute.has("referral_code")) {
                    destinationValues.put("referral_code", acceptedRoute.getString("referral_code"));
                }
                if (acceptedRoute.has("arrival_time")) {
                    boolean valueIsNull = acceptedRoute.isNull("arrival_time");
                    if (valueIsNull || acceptedRoute.getString("arrival_time")
                            .equals("null") ||
                            acceptedRoute.getString("arrival_time").equals("")) {
                        destinationValues.put("arrival_time", "");
                    } else {
                        destinationValues.put("arrival_time", acceptedRoute.getString("arrival_time"));
                    }
                }
                if (acceptedRoute.has("from_latitude")) {
                    boolean valueIsNull = acceptedRoute.isNull("from_latitude");
                    if (valueIsNull || acceptedRoute.getString("from_latitude").equals
                            ("null") ||
                            acceptedRoute.getString("from_latitude").equals("")) {
                        destinationValues.put("from_latitude", "");
                    } else {
                        destinationValues.put("from_latitude", acceptedRoute.getString("from_latitude"));
                    }
                }
                if (acceptedRoute.has("to_text")) {
                    if (acceptedRoute.getString("to_text").equals("null") ||
                            acceptedRoute.getString("to_text").equals("") ||
                            acceptedRoute.isNull("to_text")) {
                        destinationValues.put("to_text", "");
                    } else {
                        destinationValues.put("to_text", acceptedRoute.getString("to_text"));
                    }
                }
                if (acceptedRoute.has("interest_count")) {

                    if (acceptedRoute.getString("interest_count").equals("null") ||
                            acceptedRoute.getString("interest_count").equals("") ||
                            acceptedRoute.isNull("interest_count")) {
                        destinationValues.put("interest_count", "");
                    } else {
                        // interest_count is stored as a long here, unlike the text values around
                        // it.
                        destinationValues.put("interest_count", acceptedRoute.getLong("interest_count"));
                    }
                }

                if (acceptedRoute.has("route_name")) {
                    if (acceptedRoute.getString("route_name").equals("null") ||
                            acceptedRoute.getString("route_name").equals("") ||
                            acceptedRoute.isNull("route_name")) {
                        destinationValues.put("route_name", "");
                    } else {
                        destinationValues.put("route_name", acceptedRoute.getString("route_name"));
                    }
                }

                if (acceptedRoute.has("created_time")) {
                    destinationValues.put("created_time", acceptedRoute.getString("created_time"));
                }

                if (acceptedRoute.has("to_longitude")) {

                    if (acceptedRoute.getString("to_longitude").equals("null") ||
                            acceptedRoute.getString("to_longitude").equals("") ||
                            acceptedRoute.isNull("to_longitude")) {
                        destinationValues.put("to_longitude", "");
                    } else {
                        destinationValues.put("to_longitude", acceptedRoute.getString("to_longitude"));
                    }
                }

                if (acceptedRoute.has("to_zipcode")) {
                    if (acceptedRoute.getString("to_zipcode").equals("null") ||
                            acceptedRoute.getString("to_zipcode").equals("") ||
                            acceptedRoute.isNull("to_zipcode")) {
                        destinationValues.put("to_zipcode", "");
                    } else {
                        destinationValues.put("to_zipcode",
                                acceptedRoute.getString("to_zipcode"));
                    }
                }

                if (acceptedRoute.has("from_zipcode")) {
                    if (acceptedRoute.getString("from_zipcode").equals("null") ||
                            acceptedRoute.getString("from_zipcode").equals("") ||
                            acceptedRoute.isNull("from_zipcode")) {
                        destinationValues.put("from_zipcode", "");
                    } else {
                        destinationValues.put("from_zipcode", acceptedRoute.getString("from_zipcode"));
                    }
                }

                if (acceptedRoute.has("from_state")) {
                    if (acceptedRoute.getString("from_state").equals("null") ||
                            acceptedRoute.getString("from_state").equals("") ||
                            acceptedRoute.isNull("from_state")) {
                        destinationValues.put("from_state", "");
                    } else {
                        destinationValues.put("from_state",
                                acceptedRoute.getString("from_state"));
                    }
                }

                if (acceptedRoute.has("from_city")) {
                    if (acceptedRoute.getString("from_city").equals("null") ||
                            acceptedRoute.getString("from_city").equals("") ||
                            acceptedRoute.isNull("from_city")) {
                        destinationValues.put("from_city", "");
                    } else {
                        destinationValues.put("from_city",
                                acceptedRoute.getString("from_city"));
                    }
                }

                if (acceptedRoute.has("to_state")) {
                    if (acceptedRoute.getString("to_state").equals("null") ||
                            acceptedRoute.getString("to_state").equals("") ||
                            acceptedRoute.isNull("to_state")) {
                        destinationValues.put("to_state", "");
                    } else {
                        destinationValues.put("to_state", acceptedRoute.getString("to_state"));
                    }
                }

                if (acceptedRoute.has("to_city")) {
                    if (acceptedRoute.getString("to_city").equals("null") ||
                            acceptedRoute.getString("to_city").equals("") ||
                            acceptedRoute.isNull("to_city")) {
                        destinationValues.put("to_city", "");
                    } else {
                        destinationValues.put("to_city",
                                acceptedRoute.getString("to_city"));
                    }
                }
                // A null count_for_approval is left out of the row rather than stored as "".
                if (acceptedRoute.has("count_for_approval")) {
                    boolean valueIsNull = acceptedRoute.isNull("count_for_approval");
                    if (!valueIsNull) {
                        destinationValues.put("count_for_approval", acceptedRoute.getString("count_for_approval"));
                    }
                }

                // Path points lacking latitude or longitude are skipped; the list can be empty but
                // is always passed on.
                List<LatLng> routePathList = new ArrayList<LatLng>();
                if (routePath.length() > 0) {
                    for (int i = 0; i < routePath.length(); i++) {
                        JSONObject jObject = routePath.getJSONObject(i);
                        if (jObject.has("latitude") && jObject.has("longitude")) {
                            routePathList.add(new LatLng(jObject.getDouble("latitude"),
                                    jObject.getDouble("longitude")));
                        }
                    }
                }

                // Upserts by id: update first, insert only when no row matched, and an insert
                // failure is only logged.
                String selection = "_id=" + acceptedRoute.getLong("id");
                int rows = getApplicationContext().getApplicationContext()
                        .getContentResolver().update(CommuterContract.ROUTE_REQUEST_URI, destinationValues,
                                selection, null);

                if (rows == 0) {
                    try {
                        getApplicationContext().getApplicationContext().
                                getContentResolver().insert(CommuterContract
                                        .ROUTE_REQUEST_URI, destinationValues);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This activity stays on the back stack; RequestCreated learns the flow from
                // "FlowCheck" and gets the new id, the path and the original flag.
                Intent intent = new Intent(getApplicationContext(), RequestCreated.class);
                intent.putExtra("FlowCheck", "JoinRoute");
                intent.putExtra("selectedRouteId", acceptedRoute.getLong("id"));
                intent.putExtra("routepath", (Serializable) routePathList);
                intent.putExtra("flag", flag);

                startActivity(intent);
            } else if (status_code == 409) {
                Toast.makeText(getApplicationContext(), getResources()
                        .getString(R.string.already_join_route_error), Toast.LENGTH_SHORT).show();
            } else if (status_code == 400) {
                Toast.makeText(getApplicationContext(), getResources()
                        .getString(R.string.already_join_route_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds start and finish markers at the route's own ends. onMapReady calls it only after map is
     * assigned and then reads both markers for the camera bounds; any exception is swallowed.
     */
    public void addRouteMarkers() {
        try {
            startMarker = map.addMarker(new MarkerOptions()
                    .position(fromLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R
                            .drawable.start_blip_app)));

            startMarker.setPosition(fromLatLng);

            finishMarker = map.addMarker(new MarkerOptions()
                    .position(toLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R
                            .drawable.finish_blip_app)));

            finishMarker.setPosition(toLatLng);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the screen from two sources. routeJson supplies the fields for the join body and the
     * pickup, drop-off and time labels, and the cached similar-route row for routeId supplies
     * names, zips, counts, approval state and the creator picture.
     */
    public void populateRouteDetails() {

        TextView pickPinCodeTxt = (TextView) findViewById(R.id.pick_pin_code);
        TextView dropPinCodeTxt = (TextView) findViewById(R.id.drop_pin_code);
        TextView noOfPeoplesTxt = (TextView) findViewById(R.id.people_joined);

        if (routeJson != null) {

            try {
                // getString either returns text or throws, so a present key is read as text,
                // including "null" for a JSON null; a missing key gives "".
                toText = (routeJson.has("to_text") && routeJson.getString("to_text") != null) ?
                        routeJson.getString("to_text") : "";
                fromText = (routeJson.has("from_text") && routeJson.getString("from_text") != null) ?
                        routeJson.getString("from_text") : "";
                toCity = (routeJson.has("to_city") && routeJson.getString("to_city") != null) ?
                        routeJson.getString("to_city") : "";
                arrivalTime = (routeJson.has("arrival_time") && routeJson.getString
                        ("arrival_time") != null) ? routeJson.getString("arrival_time") : "";
                departureTime = (routeJson.has("departure_time") &&
                        routeJson.getString("departure_time") != null) ?
                        routeJson.getString("departure_time") : "";
                // A missing coordinate becomes 0, so the marker for that end would sit at latitude
                // 0, longitude 0.
                fromLatitude = routeJson.has("from_latitude") ?
                        routeJson.getDouble("from_latitude") : 0;
                fromLongitude = routeJson.has("from_longitude") ?
                        routeJson.getDouble("from_longitude") : 0;
                toLongitude = routeJson.has("to_longitude") ?
                        routeJson.getDouble("to_longitude") : 0;
                toLatitude = routeJson.has("to_latitude") ?
                        routeJson.getDouble("to_latitude") : 0;
                // Built only here from the JSON values; these positions feed addRouteMarkers.
                toLatLng = new LatLng(toLatitude, toLongitude);
                fromLatLng = new LatLng(fromLatitude, fromLongitude);

                fromZipcode = (routeJson.has("from_zipcode") &&
                        routeJson.getString("from_zipcode") != null) ?
                        routeJson.getString("from_zipcode") : "";
                toZipcode = (routeJson.has("to_zipcode") && routeJson.getString
                        ("to_zipcode") != null) ?
                        routeJson.getString("to_zipcode") : "";
                toState = (routeJson.has("to_state") &&
                        routeJson.getString("to_state") != null) ?
                        routeJson.getString("to_state") : "";
                toCountry = (routeJson.has("to_country") && routeJson.getString
                        ("to_country") != null) ?
                        routeJson.getString("to_country") : "";
                fromState = (routeJson.has("from_state") &&
                        routeJson.getString("from_state") != null) ?
                        routeJson.getString("from_state") : "";
                fromCity = (routeJson.has("from_city") &&
                        routeJson.getString("from_city") != null) ?
                        routeJson.getString("from_city") : "";
                fromCountry = (routeJson.has("from_country") && routeJson.getString
                        ("from_country") != null) ?
                        routeJson.getString("from_country") : "";

                createdByName = (routeJson.has("created_by_name") &&
                        routeJson.getString("created_by_name") != null) ?
                        routeJson.getString("created_by_name") : "";
                createdByPicUrl = (routeJson.has("created_by_pic_url") && routeJson.getString
                        ("created_by_pic_url") != null) ?
                        routeJson.getString("created_by_pic_url") : "";


                // The pickup label prefers the intent's fromAddress over from_city, while the
                // drop-off label below prefers to_city over toAddress.
                if (!fromAddress.equalsIgnoreCase("")) {
                    pickupText.setText(fromAddress);
                } else {
                    pickupText.setText(fromCity);
                }
                if (toCity.equalsIgnoreCase("")) {
                    dropText.setText(toAddress);
                } else {
                    dropText.setText(toCity);
                }

                // An empty time splits into one empty part and parseInt throws. The catch then
                // leaves the arrival label unset and skips the departure one, though the fields
                // above are already set.
                showTime(arrivalTime, true);
                showTime(departureTime, false);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        String selection = null;

        // Looks up the cached similar-route row with the same id as the route being shown.
        selection = "_id=" + routeId;
        Cursor cursor = getContentResolver().query(CommuterContract.SIMILAR_ROUTE_URI, null,
                selection, null, null);
        // Only the first matching row is read; with no row, the cached labels keep their layout
        // text and the cursor is still closed below.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // getColumnIndexOrThrow makes a missing column end the block silently, keeping
                // whatever labels were already set.
                String route_name = cursor.getString(cursor.getColumnIndexOrThrow("route_name"));
                String pickupPlace = cursor.getString
                        (cursor.getColumnIndexOrThrow("from_text"));
                String dropPlace = cursor.getString
                        (cursor.getColumnIndexOrThrow("to_text"));
                joineeCount = cursor.getInt
                        (cursor.getColumnIndexOrThrow("interest_count"));
                String created_by = cursor.getString(cursor
                        .getColumnIndexOrThrow("created_by_name"));
                // The creator's user id, compared below with the signed-in user's id to decide
                // between "You" and the creator's name.
                Long route_created_by = cursor.getLong
                        (cursor.getColumnIndexOrThrow("route_created_by"));
                String from_state = cursor.getString
                        (cursor.getColumnIndexOrThrow("from_state"));
                String from_city = cursor.getString
                        (cursor.getColumnIndexOrThrow("from_city"));
                String to_state = cursor.getString
                        (cursor.getColumnIndexOrThrow("to_state"));
                String to_city = cursor.getString(cursor
                        .getColumnIndexOrThrow("to_city"));

                String from_zip = cursor.getString(cursor
                        .getColumnIndexOrThrow("from_zip"));
                String to_zip = cursor.getString(cursor
                        .getColumnIndexOrThrow("to_zip"));
                driverPicUrl = cursor.getString(cursor
                        .getColumnIndexOrThrow("created_by_pic_url"));


                int countForApproval = cursor.getInt
                        (cursor.getColumnIndexOrThrow("count_for_approval"));
                isApproved = cursor.getLong
                        (cursor.getColumnIndexOrThrow("is_approved"));

                if (!route_name.equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.route_name))
                            .setText(route_name);
                } else {
                    ((TextView) findViewById(R.id.route_name))
                            .setText("");
                }

                // Drop-off place picks the first that applies: city and state, city alone, state
                // alone, to_text, or empty. For example, city "A" and state "B" give "A B".
                if (!to_state.equalsIgnoreCase("") && !to_city
                        .equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.drop_place))
                            .setText(to_city + " " + to_state);
                } else if (to_state.equalsIgnoreCase("") && !to_city
                        .equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.drop_place))
                            .setText(to_city);
                } else if (!to_state.equalsIgnoreCase("") && to_city
                        .equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.drop_place))
                            .setText(to_state);
                } else if (!dropPlace.equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.drop_place))
                            .setText(dropPlace);
                } else {
                    ((TextView) findViewById(R.id.drop_place))
                            .setText("");
                }

                // Same precedence for the pickup place, using from_city, from_state and from_text.
                if (!from_state.equalsIgnoreCase("") && !from_city
                        .equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.pickup_place))
                            .setText(from_city + " " + from_state);
                } else if (from_state.equalsIgnoreCase("") && !from_city
                        .equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.pickup_place))
                            .setText(from_city);
                } else if (!from_state.equalsIgnoreCase("") && from_city
                        .equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.pickup_place))
                            .setText(from_state);
                } else if (!pickupPlace.equalsIgnoreCase("")) {
                    ((TextView) findViewById(R.id.pickup_place))
                            .setText(pickupPlace);
                } else {
                    ((TextView) findViewById(R.id.pickup_place))
                            .setText("");
                }

                if (created_by.equalsIgnoreCase("")) {
                    inviteeNameText.setText("");
                } else {
                    // route_created_by is a Long compared with a long, so it is unboxed and
                    // compared by value.
                    if (route_created_by == AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0)) {
                        inviteeNameText.setText("You");
                    } else {
                        inviteeNameText.setText(created_by);
                    }
                }

                // from_zip is blanked only when empty, to_zip only when it holds the text "null".
                if (!from_zip.equalsIgnoreCase("")) {
                    pickPinCodeTxt.setText(from_zip);
                } else {
                    pickPinCodeTxt.setText("");
                }
                if (!to_zip.equalsIgnoreCase("null")) {
                    dropPinCodeTxt.setText(to_zip);
                } else {
                    dropPinCodeTxt.setText("");
                }

                // The bar's maximum is the approval threshold and its progress the joinee count; 3
                // joinees of 5 fill 60 percent.
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setMax(countForApproval);
                progressBar.setProgress(joineeCount);

                // Not approved: "Approval Pending" once the threshold is met, otherwise the
                // shortfall, so 3 of 5 reads "2 more people needed". Approved: "Approved" only
                // when the threshold is met, otherwise the text is left as it was.
                if (isApproved == 0) {
                    if (joineeCount >= countForApproval) {
                        noOfPeoplesTxt.setText("Approval Pending");
                    } else {
                        noOfPeoplesTxt.setText((countForApproval - joineeCount) + " more people needed");
                    }
                } else {
                    if (joineeCount >= countForApproval) {
                        noOfPeoplesTxt.setText("Approved");
                    }
                }

                // The first joinee is not counted in the badge: 4 joinees show "+3", and 1 or fewer
                // hides the badge.
                if (joineeCount <= 1) {
                    moreePeopleText.setVisibility(View.GONE);
                } else {
                    moreePeopleText.setText("+" + (joineeCount - 1));
                }

                // Only the text "null" counts as no picture; with a URL, the initial is hidden and
                // the avatar drawable shows while loading or on failure.
                if (!driverPicUrl.equalsIgnoreCase("null")) {
                    createdByInitialText.setVisibility(View.INVISIBLE);
                    Glide.with(this).load(driverPicUrl)
                            .apply(RequestOptions.placeholderOf(R.drawable.avatar)
                                    .error(R.drawable.avatar)).into(driverImage);
                } else {
                    // Placeholder and error are both the background drawable, so the image shows
                    // it; the creator's initial is drawn on top.
                    Glide.with(this).load("")
                            .apply(RequestOptions.placeholderOf(R.drawable.background)
                                    .error(R.drawable.background)).into(driverImage);

                    createdByInitialText.setVisibility(View.VISIBLE);
                    String firstLetter;
                    String userName = AppController.getInstance().userName;

                    // The signed-in user's own name supplies the initial when they created the
                    // route; otherwise the creator name from the row does.
                    if (route_created_by == AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0)) {

                        firstLetter = userName.substring(0, 1);
                        createdByInitialText.setText(firstLetter.toUpperCase());
                    } else {
                        firstLetter = created_by.substring(0, 1);
                        createdByInitialText.setText(firstLetter.toUpperCase());
                    }
                }
            } catch (Exception e) {
            }


        }
        // Closed after the try, whether or not a row was found or a read failed.
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Turns a 24-hour "HH:mm" or "HH:mm:ss" string into a 12-hour label. "00:15" gives "12:15 AM",
     * "12:05" gives "12:05 PM", and "17:30:00" gives "5:30 PM". The hour loses its leading zero,
     * the minutes keep theirs, and seconds are dropped. Input without ":" or with a non-numeric
     * hour throws to the caller.
     */
    public void showTime(String get_time, boolean showArrivalTime) {
        int Hours;
        String[] temp = null;
        temp = get_time.split(":");
        Hours = Integer.parseInt(temp[0]);

        if (showArrivalTime) {
            // Hours 12 to 23 are PM; 12 stays 12 and 13 to 23 drop by 12.
            if (Hours >= 12) {
                arrivalTimeText.setText((Hours != 12 ? (Hours - 12) : Hours) + ":" +
                        temp[1] + " PM");
            } else {
                // Hour 0 becomes 12 AM; 1 to 11 stay as they are.
                arrivalTimeText.setText((Hours == 0 ? 12 : Hours) + ":" + temp[1] + " AM");
            }
        } else {
            if (Hours >= 12) {
                departureTimeText.setText((Hours != 12 ? (Hours - 12) : Hours) + ":" +
                        temp[1] + " PM");
            } else {
                departureTimeText.setText((Hours == 0 ? 12 : Hours) + ":" + temp[1] + " AM");
            }
        }
    }

    /**
     * Stores the map, adds the markers, turns off the map's extra controls, and fits the camera to
     * both ends once the map has loaded. It then draws the intent's path; any exception stops the
     * remaining steps silently.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            try {
                map = googleMap;

                // Must follow the assignment above, because addRouteMarkers adds its markers to
                // map.
                addRouteMarkers();
                // normal map type
                map.setMapType(1);
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.setTrafficEnabled(false);

                // The bounds hold only the two markers; path points outside them can fall off
                // screen.
                final LatLngBounds.Builder bounds = LatLngBounds.builder();
                bounds.include(startMarker.getPosition());
                bounds.include(finishMarker.getPosition());

                // Returning true consumes the click, so the map's default of centring on the
                // marker is skipped and only the info window opens.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return true;
                    }
                });

                // newLatLngBounds needs the map's size, so the camera moves only after the map has
                // loaded; it animates over 1000 ms with 70 px padding.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds
                                .build(), 70), 1000, null);
                    }
                });

                // The path comes from the intent, not from the server, and is drawn once as a
                // green polyline 10 px wide.
                if (routePath != null) {
                    PolylineOptions polyLineOptions = new PolylineOptions();
                    polyLineOptions.width(10);
                    polyLineOptions.color(getResources().getColor(R.color
                            .color_4caf50));
                    polyLineOptions.addAll(routePath);

                    map.addPolyline(polyLineOptions);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Applies picker results to the shared fields; request codes 2 and 3 are places, 4 and 5 are
     * times. A result other than RESULT_OK changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (responseCode == Activity.RESULT_OK) {
            String arrivalTime;
            String departureTime;
            String pickupPlaceAddress;
            String dropPlaceAddress;
            switch (requestCode) {
                case 2:
                    // Pickup Place
                    pickupPlaceAddress = data.getStringExtra("address");
                    // A missing latitude or longitude arrives as 0.0.
                    pickedFromLatitude = data.getDoubleExtra("latitude", 0.0);
                    pickedFromLongitude = data.getDoubleExtra("longitude", 0.0);
                    pickedFromCity = data.getStringExtra("cityName");
                    // This replaces the routeJson value and is what the join body sends as
                    // from_text. A picked place with an address replaces the rest of the start
                    // below.
                    fromText = data.getStringExtra("Text");

                    // getDoubleExtra returns a primitive that is boxed here, so pickedFromLatitude
                    // is never null. Only a missing address keeps the label and the start
                    // unchanged, and a missing latitude arrives as 0.0.
                    if (pickupPlaceAddress != null && pickedFromLatitude != null) {
                        pickupText.setText(pickupPlaceAddress);
                        fromLatitude = pickedFromLatitude;
                        fromLongitude = pickedFromLongitude;
                        fromCity = pickedFromCity;
                        fromState = data.getStringExtra("stateName");
                        fromCountry = data.getStringExtra("countryName");
                        fromZipcode = data.getStringExtra("zipCode");
                    }
                    break;
                case 3:
                    // Drop place
                    dropPlaceAddress = data.getStringExtra("address");
                    pickedToLatitude = data.getDoubleExtra("latitude", 0.0);
                    pickedToLongitude = data.getDoubleExtra("longitude", 0.0);
                    pickedToCity = data.getStringExtra("cityName");
                    toText = data.getStringExtra("Text");

                    // As with pickup, pickedToLatitude is a boxed primitive and never null. Only a
                    // null address skips the label and end update.
                    if (dropPlaceAddress != null && pickedToLatitude != null) {
                        dropText.setText(dropPlaceAddress);
                        toLatitude = pickedToLatitude;
                        toLongitude = pickedToLongitude;
                        toCity = pickedToCity;
                        toState = data.getStringExtra("stateName");
                        toCountry = data.getStringExtra("countryName");
                        toZipcode = data.getStringExtra("zipCode");
                    }
                    break;

                // The local arrivalTime shadows the field, so the picked time is copied into the
                // field through arrivalTimeWithSeconds; for example, "08:30" becomes "08:30:00",
                // and the join request sends it.
                case 4:
                    arrivalTime = data.getStringExtra("arrivalTime");
                    if (arrivalTime != null && !arrivalTime.equalsIgnoreCase("")) {
                        showTime(arrivalTime, true);
                        arrivalTimeWithSeconds = arrivalTime + ":00";
                        arrivalTimeWithSeconds.trim();
                        this.arrivalTime = arrivalTimeWithSeconds;
                    }
                    break;

                // The local departureTime shadows the field in the same way. The picked value,
                // with seconds added in departureTimeWithSeconds, is copied into the field that
                // the join request sends.
                case 5:
                    departureTime = data.getStringExtra("departureTime");
                    if (departureTime != null && !departureTime.equalsIgnoreCase("")) {
                        showTime(departureTime, false);
                        departureTimeWithSeconds = departureTime + ":00";
                        departureTimeWithSeconds.trim();
                        this.departureTime = departureTimeWithSeconds;
                    }
                    break;
            }
        }
        // The superclass gets every result, whatever its code or outcome.
        super.onActivityResult(requestCode, responseCode, data);
    }
}
