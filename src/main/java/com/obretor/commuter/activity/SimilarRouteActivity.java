/*
 * Shows a list of similar route requests read from a content provider and lets the user either
 * open one of them or submit their own route anyway. Tapping a row looks its id up in the local
 * route-request table and calls the route-path service; the reply's status and the lookup's row
 * count decide whether RequestCreated or JoinRoute opens. The request-anyway button posts the
 * route JSON from the launching intent, and saveRequestedRoute writes the returned route into the
 * local table before opening RequestCreated. Both network calls share a session cookie through
 * CookieStore: they send the stored value and save any Set-Cookie reply header. RouteCursorAdapter
 * formats each list row from the cursor's columns.
 */
package com.obretor.commuter.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.booking3.QueryBuilder;
import app.booking3.AppUpdateChecker;
import network.NetworkChecker;
import app.data.CommuterContract;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import app.social.login.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry data comes from the launching intent in onCreate. The jsonValue and forceUpdatejsonObject
 * extras are parsed as JSON, and the two addresses are kept so they can be passed on to JoinRoute.
 */
public class SimilarRouteActivity extends BaseActivity {

    ListView routeListView;
    public SimilarRouteActivity.RouteCursorAdapter routeAdapter;
    TextView requestAnywayButton;
    /**
     * routeJson is both the body of the request-anyway POST and the jsonValue extra given to
     * JoinRoute; forceUpdateJson is handed to AppUpdateChecker.
     */
    JSONObject routeJson, forceUpdateJson;

    /**
     * fromAddress and toAddress only travel on to JoinRoute. createdByPicUrl is rewritten by the
     * adapter for every bound row, so it holds whatever the last bound row set.
     */
    String fromAddress, toAddress, createdByPicUrl;

    //Firebase Analytics
    private FirebaseAnalytics analytics;

    /**
     * Called with a list row id, which for a cursor adapter is the row's _id value. The selection
     * matches the local route-request table on that id, so the cursor has one row when the route
     * is already stored locally and none otherwise. fetchRoutePathAndOpen uses that count to
     * choose the next screen, and it also closes the cursor.
     */
    public void loadRouteById(Long id) {

        String selection = "_id=" + id;
        Cursor cursorTemp = getContentResolver().query(CommuterContract.ROUTE_REQUEST_URI, null, selection, null, null);
        requestRoutePath(id, cursorTemp);

    }

    /**
     * Builds the route-path URL from the request id plus the session query string from
     * QueryBuilder, then passes the cursor on. Ownership of the cursor goes with it: the cursor is
     * closed in the response or error listener of fetchRoutePathAndOpen.
     */
    public void requestRoutePath(Long requestId, Cursor cursorTemp) {

        String url = "https://api.transit.example/transit/wsapi/commuter/requestroutepath/" + requestId;
        String urlQuery = new QueryBuilder().sessionQuery();
        url += urlQuery;

        fetchRoutePathAndOpen(url, requestId, cursorTemp);

    }

    /**
     * Handles the body returned by the request-anyway POST. Only a statusCode of 201 together with
     * a requested_route object counts as success. Any other reply, or any exception while reading
     * it, shows the short error toast and opens nothing.
     */
    public void saveRequestedRoute(JSONObject data) {
        try {
            // The cast needs the value to be an Integer. Any other type throws ClassCastException,
            // and the outer catch ends the method with the generic toast.
            int statusCode = (int) data.get("statusCode");
            if (statusCode == 201 && data.has("requested_route")) {

                // The referral URL is saved under referralUrl in the default preferences, and
                // commit writes it synchronously before the route is copied.
                if (data.has("referral_url")) {
                    String referral_url = data.getString("referral_url");

                    //Save referral url
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("referralUrl", referral_url);
                    editor.commit();

                }

                final JSONObject j_requested_route = data.getJSONObject("requested_route");
                // Each known key of requested_route is copied into one ContentValues row. Keys
                // missing from the reply are left out, so an update leaves those columns as they
                // were.
                ContentValues requestedRoute = new ContentValues();

                // Most text fields follow the same rule: JSON null, the literal text null or an
                // empty string is stored as an empty string, which keeps later string comparisons
                // from meeting a null. For example, created_by null becomes "", while created_by
                // 42 is stored as the integer 42.
                if (j_requested_route.has("created_by")) {
                    if (j_requested_route.getString("created_by").equals("null") || j_requested_route.getString("created_by").equals("") || j_requested_route.isNull("created_by"))
                        requestedRoute.put("route_created_by", "");
                    else
                        requestedRoute.put("route_created_by", j_requested_route.getInt("created_by"));
                }

                // is_approved, the two countries, id, referral_code and created_time are copied as
                // read, without the empty-string rule. A value that getInt or getLong cannot
                // convert throws JSONException and ends the method in the outer catch.
                if (j_requested_route.has("is_approved")) {
                    requestedRoute.put("is_approved", j_requested_route.getInt("is_approved"));
                }

                if (j_requested_route.has("created_by_pic_url")) {
                    if (j_requested_route.getString("created_by_pic_url").equals("null") || j_requested_route.getString("created_by_pic_url").equals("") || j_requested_route.isNull("created_by_pic_url"))
                        requestedRoute.put("created_by_pic_url", "");
                    else
                        requestedRoute.put("created_by_pic_url", j_requested_route.getString("created_by_pic_url"));
                }

                if (j_requested_route.has("from_country")) {
                    requestedRoute.put("from_country", j_requested_route.getString("from_country"));
                }

                if (j_requested_route.has("from_state")) {
                    if (j_requested_route.getString("from_state").equals("null") || j_requested_route.getString("from_state").equals("") || j_requested_route.isNull("from_state"))
                        requestedRoute.put("from_state", "");
                    else
                        requestedRoute.put("from_state", j_requested_route.getString("from_state"));
                }

                if (j_requested_route.has("from_city")) {
                    if (j_requested_route.getString("from_city").equals("null") || j_requested_route.getString("from_city").equals("") || j_requested_route.isNull("from_city"))
                        requestedRoute.put("from_city", "");
                    else
                        requestedRoute.put("from_city", j_requested_route.getString("from_city"));
                }

                if (j_requested_route.has("to_country")) {
                    requestedRoute.put("to_country", j_requested_route.getString("to_country"));
                }

                if (j_requested_route.has("to_state")) {
                    if (j_requested_route.getString("to_state").equals("null") || j_requested_route.getString("to_state").equals("") || j_requested_route.isNull("to_state"))
                        requestedRoute.put("to_state", "");
                    else
                        requestedRoute.put("to_state", j_requested_route.getString("to_state"));
                }

                if (j_requested_route.has("to_city")) {
                    if (j_requested_route.getString("to_city").equals("null") || j_requested_route.getString("to_city").equals("") || j_requested_route.isNull("to_city"))
                        requestedRoute.put("to_city", "");
                    else
                        requestedRoute.put("to_city", j_requested_route.getString("to_city"));
                }

                if (j_requested_route.has("from_text")) {
                    if (j_requested_route.getString("from_text").equals("null") || j_requested_route.getString("from_text").equals("") || j_requested_route.isNull("from_text"))
                        requestedRoute.put("from_text", "");
                    else
                        requestedRoute.put("from_text", j_requested_route.getString("from_text"));
                }

                if (j_requested_route.has("departure_time")) {
                    if (j_requested_route.isNull("departure_time") || j_requested_route.getString("departure_time").equals("null") || j_requested_route.getString("departure_time").equals(""))
                        requestedRoute.put("departure_time", "");
                    else
                        requestedRoute.put("departure_time", j_requested_route.getString("departure_time"));
                }

                if (j_requested_route.has("from_longitude")) {
                    if (j_requested_route.isNull("from_longitude") || j_requested_route.getString("from_longitude").equals("null") || j_requested_route.getString("from_longitude").equals(""))
                        requestedRoute.put("from_longitude", "");
                    else
                        requestedRoute.put("from_longitude", j_requested_route.getString("from_longitude"));
                }

                if (j_requested_route.has("created_by_name")) {
                    if (j_requested_route.isNull("created_by_name") || j_requested_route.getString("created_by_name").equals("null") || j_requested_route.getString("created_by_name").equals(""))
                        requestedRoute.put("created_by_name", "");
                    else
                        requestedRoute.put("created_by_name", j_requested_route.getString("created_by_name"));
                }
                if (j_requested_route.has("to_latitude")) {
                    if (j_requested_route.isNull("to_latitude") || j_requested_route.getString("to_latitude").equals("null") || j_requested_route.getString("to_latitude").equals(""))
                        requestedRoute.put("to_latitude", "");
                    else
                        requestedRoute.put("to_latitude", j_requested_route.getString("to_latitude"));
                }

                if (j_requested_route.has("id")) {
                    // The server's id becomes the local _id, which is the key that the update
                    // below matches on.
                    requestedRoute.put("_id", j_requested_route.getLong("id"));
                }

                if (j_requested_route.has("referral_code")) {
                    requestedRoute.put("referral_code", j_requested_route.getString("referral_code"));
                }

                if (j_requested_route.has("arrival_time")) {
                    if (j_requested_route.isNull("arrival_time") || j_requested_route.getString("arrival_time").equals("null") || j_requested_route.getString("arrival_time").equals(""))
                        requestedRoute.put("arrival_time", "");
                    else
                        requestedRoute.put("arrival_time", j_requested_route.getString("arrival_time"));
                }

                if (j_requested_route.has("from_latitude")) {
                    if (j_requested_route.isNull("from_latitude") || j_requested_route.getString("from_latitude").equals("null") || j_requested_route.getString("from_latitude").equals(""))
                        requestedRoute.put("from_latitude", "");
                    else
                        requestedRoute.put("from_latitude", j_requested_route.getString("from_latitude"));
                }

                if (j_requested_route.has("to_text")) {
                    if (j_requested_route.getString("to_text").equals("null") || j_requested_route.getString("to_text").equals("") || j_requested_route.isNull("to_text"))
                        requestedRoute.put("to_text", "");
                    else
                        requestedRoute.put("to_text", j_requested_route.getString("to_text"));
                }

                // interest_count is stored as a long, or as an empty string when the value is null
                // or blank, so this column can receive either type.
                if (j_requested_route.has("interest_count")) {
                    if (j_requested_route.getString("interest_count").equals("null") || j_requested_route.getString("interest_count").equals("") || j_requested_route.isNull("interest_count"))
                        requestedRoute.put("interest_count", "");
                    else
                        requestedRoute.put("interest_count", j_requested_route.getLong("interest_count"));
                }

                if (j_requested_route.has("route_name")) {
                    if (j_requested_route.getString("route_name").equals("null") || j_requested_route.getString("route_name").equals("") || j_requested_route.isNull("route_name"))
                        requestedRoute.put("route_name", "");
                    else
                        requestedRoute.put("route_name", j_requested_route.getString("route_name"));
                }

                if (j_requested_route.has("created_time")) {
                    requestedRoute.put("created_time", j_requested_route.getString("created_time"));
                }

                if (j_requested_route.has("to_longitude")) {
                    if (j_requested_route.getString("to_longitude").equals("null") || j_requested_route.getString("to_longitude").equals("") || j_requested_route.isNull("to_longitude"))
                        requestedRoute.put("to_longitude", "");
                    else
                        requestedRoute.put("to_longitude", j_requested_route.getString("to_longitude"));
                }

                if (j_requested_route.has("to_zipcode")) {
                    if (j_requested_route.getString("to_zipcode").equals("null") || j_requested_route.getString("to_zipcode").equals("") || j_requested_route.isNull("to_zipcode"))
                        requestedRoute.put("to_zipcode", "");
                    else
                        requestedRoute.put("to_zipcode", j_requested_route.getString("to_zipcode"));
                }

                if (j_requested_route.has("from_zipcode")) {
                    if (j_requested_route.getString("from_zipcode").equals("null") || j_requested_route.getString("from_zipcode").equals("") || j_requested_route.isNull("from_zipcode"))
                        requestedRoute.put("from_zipcode", "");
                    else
                        requestedRoute.put("from_zipcode", j_requested_route.getString("from_zipcode"));
                }
                if (j_requested_route.has("created_by_pic_url")) {
                    if (j_requested_route.getString("created_by_pic_url").equals("null") || j_requested_route.getString("created_by_pic_url").equals("") || j_requested_route.isNull("created_by_pic_url"))
                        requestedRoute.put("created_by_pic_url", "");
                    else
                        requestedRoute.put("created_by_pic_url", j_requested_route.getString("created_by_pic_url"));
                }

                // count_for_approval is written only when it is not JSON null, so a null in the
                // reply keeps any earlier local value on update.
                if (j_requested_route.has("count_for_approval")) {
                    if (!j_requested_route.isNull("count_for_approval"))
                        requestedRoute.put("count_for_approval", j_requested_route.getString("count_for_approval"));
                }

                // This is an upsert. The row whose _id matches is updated; when no row matched,
                // the same values are inserted as a new row. An insert failure is swallowed, and
                // navigation below still happens.
                String selection = "_id=" + requestedRoute.getAsString("_id");
                int updated = this.getApplicationContext().getApplicationContext().getContentResolver().update(CommuterContract.ROUTE_REQUEST_URI, requestedRoute, selection, null);
                if (updated == 0) {

                    try {
                        this.getApplication().getApplicationContext().getContentResolver().insert(CommuterContract.ROUTE_REQUEST_URI, requestedRoute);
                    } catch (Exception e) {
                    }

                }

                // getLong throws if the reply had no id, which ends the method in the outer catch
                // before any screen opens.
                Long requestId = j_requested_route.getLong("id");

                Intent i = new Intent(getApplicationContext(), RequestCreated.class);

                //send route path
                if (data.has("routepath")) {
                    // Points that lack latitude or longitude are skipped. The routepath extra is
                    // attached whenever the JSON array is non-empty, even if every point in it was
                    // skipped; with an empty array RequestCreated gets only the route id.
                    ArrayList<LatLng> routepath = new ArrayList<LatLng>();

                    JSONArray j_routePath = data.getJSONArray("routepath");
                    if (j_routePath.length() > 0) {
                        for (int k = 0; k < j_routePath.length(); k++) {
                            JSONObject pathPoint = j_routePath.getJSONObject(k);
                            if (pathPoint.has("latitude") && pathPoint.has("longitude")) {
                                LatLng point = new LatLng(pathPoint.getDouble("latitude"), pathPoint.getDouble("longitude"));
                                routepath.add(point);
                            }
                        }

                        i.putExtra("routepath", (ArrayList<LatLng>) routepath);

                    }
                }


                // On this path RequestCreated receives selectedRouteId and no FlowCheck extra,
                // unlike the MyRequest path in fetchRoutePathAndOpen.
                i.putExtra("selectedRouteId", requestId);
                startActivity(i);

            } else {
                Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the route JSON as a POST (method code 1 in Volley) and passes the reply to
     * saveRequestedRoute. A non-cancelable spinner blocks the screen until one of the two
     * listeners dismisses it. Both listeners also re-enable the request-anyway button that the
     * click handler disabled, so the user can try again after a failure.
     */
    public void postRouteRequest(String url, JSONObject json) {
        try {

            final ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage("Please Wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The retry count is set to zero below, so a timeout or network error reaches the
            // error listener after a single attempt lasting up to NetworkConfig.LONG_TIMEOUT_MS.
            Request<JSONObject> jsonRequest = new JsonObjectRequest
                    (1, url, json, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // saveRequestedRoute catches its own exceptions, so the dismissal
                                // and button reset after it still run even when the reply cannot
                                // be parsed.
                                saveRequestedRoute(response);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                requestAnywayButton.setEnabled(true);
                                requestAnywayButton.setClickable(true);



                            } catch (Exception e) {

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error handler receives the activity rather than the application
                            // context. The button is re-enabled before the dialog is dismissed,
                            // and an exception in either step is only printed.
                            new VolleyErrorHandler(SimilarRouteActivity.this).handleError(error);
                            try {
                                requestAnywayButton.setEnabled(true);
                                requestAnywayButton.setClickable(true);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Both requests in this class build the same headers: JSON content type and
                    // accept, plus the stored cookie when CookieStore holds a non-empty one, so
                    // the server sees the session set by earlier replies.
                    HashMap<String, String> headers = new HashMap<String, String>();

                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");

                    if (!CookieStore.getInstance(getApplicationContext()).getCookie().equals("")) {
                        headers.put("Cookie", CookieStore.getInstance(getApplicationContext()).getCookie());
                    }

                    return headers;
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    // The reply's Set-Cookie header is stored before the body is parsed, so the
                    // next request sent by either method carries it.
                    String cookie = response.headers.get("Set-Cookie");
                    CookieStore.getInstance(getApplicationContext()).setCookie(cookie);
                    return super.parseNetworkResponse(response);

                }

            };
            //Fixing the request timeout
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonRequest);

        } catch (Exception e) {

        }
    }

    /**
     * GETs the route path for requestId and opens the next screen. The cursor decides the target:
     * exactly one row means the route was found in the local request table, which opens
     * RequestCreated with FlowCheck set to MyRequest. Any other count opens JoinRoute with the
     * route JSON, both addresses and flag 0.
     */
    public void fetchRoutePathAndOpen(String url, final Long requestId, final Cursor cursor) {
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A 200 reply opens a screen only when routepath is present and has at least
                    // one entry; when routepath is missing or empty, nothing opens and the dialog
                    // is just dismissed. A 204 reply opens the same screens but sends no routepath
                    // extra.
                    if (response.has("statusCode") && response.getInt("statusCode") == 200) {

                        ArrayList<LatLng> routepath= new ArrayList<LatLng>();
                        if (response.has("routepath")) {
                            JSONArray j_routePath = response.getJSONArray("routepath");
                            if (j_routePath.length() > 0) {
                                for (int i = 0; i < j_routePath.length(); i++) {
                                    JSONObject pathPoint = j_routePath.getJSONObject(i);
                                    if (pathPoint.has("latitude") && pathPoint.has("longitude")) {
                                        LatLng point = new LatLng(pathPoint.getDouble("latitude"), pathPoint.getDouble("longitude"));
                                        routepath.add(point);
                                    }
                                }

                                // Intent for my request
                                if (cursor.getCount() == 1) {
                                    Intent intent = new Intent(getApplicationContext(), RequestCreated.class);
                                    intent.putExtra("selectedRouteId", requestId);
                                    intent.putExtra("routepath", (ArrayList<LatLng>) routepath);
                                    intent.putExtra("FlowCheck","MyRequest");
                                    startActivity(intent);
                                } else {

                                    Intent intent = new Intent(getApplicationContext(), JoinRoute.class);
                                    intent.putExtra("selectedRouteId", requestId);
                                    intent.putExtra("jsonValue", routeJson.toString());
                                    intent.putExtra("fromAddress", fromAddress);
                                    intent.putExtra("routepath", (ArrayList<LatLng>) routepath);
                                    intent.putExtra("toAddress", toAddress);
                                    intent.putExtra("flag",0);
                                    startActivity(intent);
                                }
                            }
                        }

                    } else if(response.getInt("statusCode") == 204) {


                        // Intent for my request
                        if (cursor.getCount() == 1) {
                            Intent intent = new Intent(getApplicationContext(), RequestCreated.class);
                            intent.putExtra("selectedRouteId", requestId);
                            intent.putExtra("FlowCheck","MyRequest");
                            startActivity(intent);
                        } else {

                            Intent intent = new Intent(getApplicationContext(), JoinRoute.class);
                            intent.putExtra("selectedRouteId", requestId);
                            intent.putExtra("jsonValue", routeJson.toString());
                            intent.putExtra("fromAddress", fromAddress);
                            intent.putExtra("toAddress", toAddress);
                            intent.putExtra("flag",0);
                            startActivity(intent);
                        }

                    } else {
                        // Any other status shows the server error toast. If statusCode is missing
                        // altogether, getInt in the 204 test throws JSONException, and the catch
                        // below dismisses the dialog instead.
                        Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                    }
                    // The dismissal sits inside the try, so it runs only when nothing above threw.
                    // After an exception the catch below dismisses the dialog.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // Closing here, after the try and catch, runs on every response, so the cursor
                // passed in from loadRouteById is released whichever branch ran.
                cursor.close();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // The cursor is closed first, so it is released even if the error handler
                    // throws.
                    cursor.close();
                    new VolleyErrorHandler(getApplicationContext()).handleError(error);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");

                if (!CookieStore.getInstance(getApplicationContext()).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(getApplicationContext()).getCookie());
                }

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(getApplicationContext()).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }

        };
        // No retry policy is set on this GET, unlike the POST, so the request keeps whatever
        // policy it has by default.
        AppController.getInstance().addToRequestQueue(jsonRequest);

    }

    /**
     * Setup runs inside one try block. An exception at any step, such as a missing jsonValue extra
     * when other extras are present, silently skips every later step, including wiring the button
     * and list listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.similar_route_activity);

        try {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            super.setupToolbar(toolbar,"");
            toolbar.setNavigationIcon(R.drawable.arrow_green);
            TextView toolbarTitle = (TextView) findViewById(R.id.title);
            toolbarTitle.setText("Similar Requests");

            // Obtain the FirebaseAnalytics instance and set the screen name
            analytics = FirebaseAnalytics.getInstance(this);
            analytics.setCurrentScreen(this, "Similar Route Screen", null);


            //checking and processing the intent data
            if (getIntent().getExtras() != null) {
                // Parsing happens only when the intent has extras. Without them routeJson and
                // forceUpdateJson stay null, and the update check below is skipped.
                routeJson = new JSONObject(getIntent().getStringExtra("jsonValue"));
                forceUpdateJson = new JSONObject(getIntent().getStringExtra("forceUpdatejsonObject"));
                fromAddress = getIntent().getStringExtra("fromaddress");
                toAddress = getIntent().getStringExtra("toaddress");
            }

            // request_route_anyway is set to 1 only when the key already exists, so a POST body
            // from this screen that carries the key sends 1 for it; a body without the key is sent
            // unchanged.
            if (routeJson != null && routeJson.has("request_route_anyway")) {
                routeJson.put("request_route_anyway", 1);
            }

            //getting widget reference
            routeListView = (ListView) findViewById(R.id.similar_route_listview);

            requestAnywayButton = (TextView) findViewById(R.id.request_anyway);

            //fill list with similar requests
            try {
                // The adapter owns this cursor, and onDestroy closes it through
                // changeCursor(null). A failed query or adapter setup leaves the list empty
                // without stopping the rest of onCreate.
                Cursor cursorAdapter = getContentResolver().query(CommuterContract.SIMILAR_ROUTE_URI, null, null, null, null);
                String[] from = new String[]{"route_name"};
                int[] to = new int[]{R.id.route_name};
                routeAdapter = new SimilarRouteActivity.RouteCursorAdapter(getApplicationContext(), R.layout.fragment_my_requests, cursorAdapter, from, to);

                routeListView.setAdapter(routeAdapter);
            } catch (Exception e) {

            }

            requestAnywayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When offline, the button stays enabled and a toast is shown. When online,
                    // the button is disabled before posting so repeated taps cannot send duplicate
                    // requests; the listeners in postRouteRequest enable it again.
                    if (NetworkChecker.isConnected(getApplicationContext())) {

                        requestAnywayButton.setEnabled(false);
                        requestAnywayButton.setClickable(false);

                        //Analytics
                        analytics.logEvent(getString(R.string.analytics_request_anyway), null);

                        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_request_anyway));

                        // The user id comes from AppController's preferences and falls back to 0
                        // when none is stored; the session query string is appended after it.
                        String url = "https://api.transit.example/transit/wsapi/commuter/routerequest/" + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0L);

                        String urlQuery = new QueryBuilder().sessionQuery();
                        url += urlQuery;
                        postRouteRequest(url, routeJson);
                    } else {
                        requestAnywayButton.setEnabled(true);
                        requestAnywayButton.setClickable(true);
                        Toast.makeText(getApplicationContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    //Analytics
                    analytics.logEvent(getString(R.string.analytics_similar_request_select), null);

                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_similar_request_select));

                    // id is the _id value of the tapped row, because the adapter is backed by a
                    // cursor with an _id column.
                    loadRouteById(id);
                }
            });

            // This runs only when the intent carried a forceUpdatejsonObject extra that parsed.
            if (forceUpdateJson != null) {
                // Checking for app update
                AppUpdateChecker updateChecker = new AppUpdateChecker(this);
                updateChecker.checkForUpdate(forceUpdateJson);
            }

        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        if (routeAdapter != null) {
            // changeCursor(null) closes the adapter's current cursor, which releases the query
            // opened in onCreate.
            routeAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * SimpleCursorAdapter maps route_name to R.id.route_name. bindView then sets that view again,
     * along with every other row field, by hand.
     */
    public class RouteCursorAdapter extends SimpleCursorAdapter {

        Context context;

        public RouteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {

            try {

                super.bindView(view, context, cursor);

                // The holder is cached in the view tag. It is built on the first bind of a new row
                // view and reused when the list recycles that view, which saves both the view
                // lookups and the column index lookups. The indexes stay valid because all rows
                // share the cursor's columns.
                SimilarRouteActivity.RouteCursorAdapter.ViewHolder holder = (SimilarRouteActivity.RouteCursorAdapter.ViewHolder) view.getTag();

                // Get reference of all required views
                if (holder == null) {
                    holder = new SimilarRouteActivity.RouteCursorAdapter.ViewHolder();
                    holder.routeName = (TextView) view.findViewById(R.id.route_name);
                    holder.pickPinCode = (TextView) view.findViewById(R.id.pick_pin_code);
                    holder.dropPinCode = (TextView) view.findViewById(R.id.drop_pin_code);
                    holder.dropPlace = (TextView) view.findViewById(R.id.drop_place);
                    holder.pickupPlace = (TextView) view.findViewById(R.id.pickup_place);
                    holder.peopleJoined = (TextView) view.findViewById(R.id.people_joined);
                    holder.inviteeName = (TextView) view.findViewById(R.id.invitee_name);
                    holder.createdByPic = (ImageView) view.findViewById(R.id.created_by_pic);
                    holder.createdByName = (TextView) view.findViewById(R.id.created_by_name);

                    // The two suffix views are hidden once per row view, when its holder is
                    // created, and recycled views keep them hidden.
                    View v = (View) view.findViewById(R.id.drop_place_suffix);
                    v.setVisibility(View.GONE);
                    v = (View) view.findViewById(R.id.pick_time_suffix);
                    v.setVisibility(View.GONE);

                    holder.idIndex = cursor.getColumnIndexOrThrow("_id");

                    holder.routeNameIndex = cursor.getColumnIndexOrThrow("route_name");
                    holder.fromTextIndex = cursor.getColumnIndexOrThrow("from_text");
                    holder.toTextIndex = cursor.getColumnIndexOrThrow("to_text");
                    holder.interestCountIndex = cursor.getColumnIndexOrThrow("interest_count");
                    holder.createdByNameIndex = cursor.getColumnIndexOrThrow("created_by_name");

                    holder.fromZipIndex = cursor.getColumnIndexOrThrow("from_zip");
                    holder.toZipIndex = cursor.getColumnIndexOrThrow("to_zip");
                    holder.toStateIndex = cursor.getColumnIndexOrThrow("to_state");
                    holder.toCityIndex = cursor.getColumnIndexOrThrow("to_city");
                    holder.fromStateIndex = cursor.getColumnIndexOrThrow("from_state");
                    holder.fromCityIndex = cursor.getColumnIndexOrThrow("from_city");
                    holder.createdByPicUrlIndex = cursor.getColumnIndexOrThrow("created_by_pic_url");
                    holder.routeCreatedByIndex = cursor.getColumnIndexOrThrow("route_created_by");
                    holder.isApprovedIndex = cursor.getColumnIndexOrThrow("is_approved");
                    holder.createdByIdIndex = cursor.getColumnIndexOrThrow("route_created_by");
                    holder.countForApprovalIndex = cursor.getColumnIndexOrThrow("count_for_approval");
                    view.setTag(holder);
                }

                // Setting text value to the views
                if (!cursor.getString(holder.idIndex).equalsIgnoreCase(""))
                    holder.routeName.setTag(cursor.getString(holder.idIndex));
                if (!cursor.getString(holder.routeNameIndex).equalsIgnoreCase("")) {
                    String routeName = cursor.getString(holder.routeNameIndex);
                    holder.routeName.setText(routeName);
                } else {
                    holder.routeName.setText("");
                }

                // Pickup text prefers city and state: city alone, state alone, or "city state"
                // when both are set. It falls back to from_text only when both are empty. For
                // example, city Pune with state Maharashtra gives "Pune Maharashtra". When all
                // three are empty, the view is not touched.
                if (!(cursor.getString(holder.fromStateIndex).equalsIgnoreCase("")) || !(cursor.getString(holder.fromCityIndex).equalsIgnoreCase("")) ||
                        !(cursor.getString(holder.fromTextIndex).equalsIgnoreCase(""))) {
                    if (cursor.getString(holder.fromStateIndex).equalsIgnoreCase("") && !(cursor.getString(holder.fromCityIndex).equalsIgnoreCase(""))) {
                        holder.pickupPlace.setText(cursor.getString(holder.fromCityIndex));
                    } else if (!(cursor.getString(holder.fromStateIndex).equalsIgnoreCase("")) && cursor.getString(holder.fromCityIndex).equalsIgnoreCase("")) {
                        holder.pickupPlace.setText(cursor.getString(holder.fromStateIndex));
                    } else if (!(cursor.getString(holder.fromStateIndex).equalsIgnoreCase("")) && !(cursor.getString(holder.fromCityIndex).equalsIgnoreCase(""))) {
                        holder.pickupPlace.setText(cursor.getString(holder.fromCityIndex) + " " + cursor.getString(holder.fromStateIndex));
                    } else if (!(cursor.getString(holder.fromTextIndex).equalsIgnoreCase(""))) {
                        holder.pickupPlace.setText(cursor.getString(holder.fromTextIndex));
                    } else {
                        holder.pickupPlace.setText("");
                    }
                }
                // The drop place uses the same order of choices, applied to the to_ columns.
                if (!(cursor.getString(holder.toStateIndex).equalsIgnoreCase("")) || !(cursor.getString(holder.toCityIndex).equalsIgnoreCase("")) ||
                        !(cursor.getString(holder.toTextIndex).equalsIgnoreCase(""))) {
                    if (cursor.getString(holder.toStateIndex).equalsIgnoreCase("") && !(cursor.getString(holder.toCityIndex).equalsIgnoreCase(""))) {
                        holder.dropPlace.setText(cursor.getString(holder.toCityIndex));
                    } else if (!(cursor.getString(holder.toStateIndex).equalsIgnoreCase("")) && cursor.getString(holder.toCityIndex).equalsIgnoreCase("")) {
                        holder.dropPlace.setText(cursor.getString(holder.toStateIndex));
                    } else if (!(cursor.getString(holder.toStateIndex).equalsIgnoreCase("")) && !(cursor.getString(holder.toCityIndex).equalsIgnoreCase(""))) {
                        holder.dropPlace.setText(cursor.getString(holder.toCityIndex) + " " + cursor.getString(holder.toStateIndex));
                    } else if (!(cursor.getString(holder.toTextIndex).equalsIgnoreCase(""))) {
                        holder.dropPlace.setText(cursor.getString(holder.toTextIndex));
                    } else {
                        holder.dropPlace.setText("");
                    }
                }
                // This sets the approval label. For example, with count_for_approval 10 and
                // interest_count 7, an unapproved route shows "3 more people needed". At 10 or
                // more it shows "Approval Pending". An approved route shows "Approved" only when
                // its count is at least the threshold; otherwise the label is cleared.
                if (cursor.getString(holder.interestCountIndex).equalsIgnoreCase(""))
                    holder.peopleJoined.setText("");
                else {
                    if (cursor.getLong(holder.isApprovedIndex) == 0) {
                        if (cursor.getLong(holder.interestCountIndex) >= cursor.getInt(holder.countForApprovalIndex))
                            holder.peopleJoined.setText("Approval Pending");
                        else
                            holder.peopleJoined.setText((cursor.getInt(holder.countForApprovalIndex) - cursor.getLong(holder.interestCountIndex)) + " more people needed");
                    } else {
                        if (cursor.getLong(holder.interestCountIndex) >= cursor.getInt(holder.countForApprovalIndex))
                            holder.peopleJoined.setText("Approved");
                        else
                            holder.peopleJoined.setText("");
                    }

                }
                // The creator line reads You when route_created_by equals the logged-in user id
                // from preferences, and shows the stored creator name otherwise; an empty name
                // clears it.
                if (cursor.getString(holder.createdByNameIndex).equalsIgnoreCase("")) {
                    holder.inviteeName.setText("");
                } else {
                    if (cursor.getLong(holder.routeCreatedByIndex) == AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0L))
                        holder.inviteeName.setText("You");
                    else
                        holder.inviteeName.setText(cursor.getString(holder.createdByNameIndex));
                }
                // Each zip label is hidden when its value is empty and made visible when it has
                // one, so a recycled view is corrected either way.
                if (cursor.getString(holder.fromZipIndex).equalsIgnoreCase("")) {
                    holder.pickPinCode.setVisibility(View.GONE);
                } else {
                    holder.pickPinCode.setText(cursor.getString(holder.fromZipIndex));
                    holder.pickPinCode.setVisibility(View.VISIBLE);
                }
                if (cursor.getString(holder.toZipIndex).equalsIgnoreCase("")) {
                    holder.dropPinCode.setVisibility(View.GONE);
                } else {
                    holder.dropPinCode.setText(cursor.getString(holder.toZipIndex));
                    holder.dropPinCode.setVisibility(View.VISIBLE);
                }
                // Without a picture URL, Glide is still called with an empty string, so the
                // background placeholder or error drawable replaces any image left from a recycled
                // row, and the initial letter is shown over it. For the user's own route the
                // initial comes from AppController's userName, otherwise from the creator name.
                // substring(0, 1) needs at least one character, or binding stops in the catch.
                if (cursor.getString(holder.createdByPicUrlIndex).equalsIgnoreCase("")) {
                    createdByPicUrl = "";

                    Glide.with(context)
                            .load(createdByPicUrl)
                            .apply(RequestOptions.placeholderOf(R.drawable.background).error(R.drawable.background))
                            .into(holder.createdByPic);

                    holder.createdByName.setVisibility(View.VISIBLE);

                    // No picture: show the creator's initial instead
                    String name = AppController.getInstance().userName;
                    if (cursor.getLong(holder.createdByIdIndex) == AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0L)) {
                        String s = name.substring(0, 1);
                        holder.createdByName.setText(s.toUpperCase());
                    } else {
                        String s = cursor.getString(holder.createdByNameIndex).substring(0, 1);
                        holder.createdByName.setText(s.toUpperCase());
                    }

                } else {
                    // With a URL, the initial is hidden but keeps its space (INVISIBLE), and the
                    // commuter drawable shows while the image loads or when loading fails.
                    createdByPicUrl = cursor.getString(holder.createdByPicUrlIndex);

                    holder.createdByName.setVisibility(View.INVISIBLE);

                    Glide.with(context)
                            .load(createdByPicUrl)
                            .apply(RequestOptions.placeholderOf(R.drawable.commuter).error(R.drawable.commuter))
                            .into(holder.createdByPic);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds a row's views and the column indexes, read once per row view, so that bindView
         * does no lookups when the view is reused.
         */
        class ViewHolder {
            int idIndex;
            TextView routeName;
            TextView pickPinCode;
            TextView dropPinCode;
            TextView dropPlace;
            TextView peopleJoined;
            TextView pickupPlace;
            TextView inviteeName;
            int routeNameIndex, fromTextIndex, toTextIndex, createdByNameIndex;
            int interestCountIndex, fromCityIndex, fromStateIndex, toCityIndex, toStateIndex;
            int fromZipIndex, toZipIndex;
            ImageView createdByPic;
            TextView createdByName;
            int createdByPicUrlIndex, routeCreatedByIndex, isApprovedIndex, createdByIdIndex, countForApprovalIndex;

        }


    }
}
