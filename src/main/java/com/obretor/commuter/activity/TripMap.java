/*
 * onCreate reads the route id, pass reference and title from the extras, attaches a fresh map
 * fragment, and either shows the passed answer or fetches one. showTrack keeps the answer in
 * track, writes its stops into the stops table and updates the text views. drawMap then rebuilds
 * the markers and line from that table. Because drawMap needs both map and track, whichever of
 * onMapReady and showTrack runs last does the drawing. A "completed" status hands over to
 * TripEndActivity and closes this screen.
 */
package com.obretor.commuter.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.booking3.MapMarkerRenderer;
import app.booking3.QueryBuilder;
import app.data.CommuterContract;
import app.social.login.BaseActivity;
import app.util.CookieStore;
import app.util.VolleyErrorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live tracking of the bus of one pass: the route's stops (kept in the stops table under the
 * "key" route id) with their ETA markers, the bus position and its driver. The track answer comes
 * in the "result" extra (pass card, pass detail, cab map); an ETA notification gives only the pass
 * reference, so the track is fetched here, as it is on refresh.
 */
public class TripMap extends BaseActivity implements OnMapReadyCallback {
    /**
     * 0 means unknown, and showTrack then takes the answer's route_id. This value keys the stops
     * rows written, read and deleted here.
     */
    long routeId;
    long passId;
    /**
     * Without it fetchTrack does nothing, so the refresh button has no effect.
     */
    String passReference;
    /**
     * Holds the latest answer, already unwrapped from "result"; drawMap reads its stops, drop stop
     * and bus.
     */
    JSONObject track;
    /**
     * Null until onMapReady; drawMap waits for it.
     */
    GoogleMap map;
    TextView statusView, etaView, driverView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_map);
        statusView = findViewById(R.id.track_status);
        etaView = findViewById(R.id.track_eta);
        driverView = findViewById(R.id.driver_name);
        // With no extras an empty Bundle is used, so the reads below return their defaults.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // A Long from the pass screens, a String from the cab map and the notifications.
        Object key = extras.get("key");
        try {
            // toString covers both forms: Long 42 and "42" both give 42, while text such as "abc"
            // falls back to 0.
            routeId = key == null ? 0 : Long.parseLong(key.toString());
        } catch (NumberFormatException e) {
            routeId = 0;
        }
        passId = extras.getLong("passId", 0);
        passReference = extras.getString("passReference");
        CharSequence routeName = extras.getCharSequence("routeName");
        setupToolbar();
        setToolbarTitle(routeName != null ? routeName.toString() : getString(R.string.track_bus_title));

        SupportMapFragment mapFragment = new SupportMapFragment();
        // commitNow attaches the fragment immediately instead of queueing the transaction.
        getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commitNow();
        mapFragment.getMapAsync(this);

        findViewById(R.id.refresh_track).setOnClickListener(v -> fetchTrack());
        String result = extras.getString("result");
        // A JSON parse failure is only logged, leaving the screen without track data.
        try {
            if (result != null) {
                showTrack(new JSONObject(result));
            } else {
                fetchTrack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        drawMap();
    }

    /** The pass screens were cleared to open this one, so back returns to My Passes. */
    @Override
    public void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops the
        // activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isPassGeneratedCall", true);
        startActivity(intent);
        finish();
    }

    void fetchTrack() {
        if (passReference == null) {
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        // The user can't cancel it; both the response listener and the error listener dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = "https://api.transit.example/transit/wsapi/commuter/track/" + passReference
                + new QueryBuilder().getQueryString();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    progressDialog.dismiss();
                    // The body's own statusCode decides success. Any other value shows errorMsg,
                    // or the server error text when the answer has none.
                    if (response.optInt("statusCode") == 200) {
                        showTrack(response);
                    } else {
                        showError(response.optString("errorMsg", getString(R.string.server_error)));
                    }
                }, error -> {
                    progressDialog.dismiss();
                    // A 403 here logs the user out and reopens MainActivity; other errors only
                    // show a toast.
                    new VolleyErrorHandler(TripMap.this).handleError(error);
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                String cookie = CookieStore.getInstance(TripMap.this).getCookie();
                // The Cookie header is sent only when a session cookie is stored.
                if (!cookie.equals("")) {
                    headers.put("Cookie", cookie);
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Each response's Set-Cookie value is stored before parsing, so the next request
                // sends the current session.
                CookieStore.getInstance(TripMap.this).setCookie(response.headers.get("Set-Cookie"));
                return super.parseNetworkResponse(response);
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /** The stops of a route that can't be tracked are dropped, as the pass screens do. */
    void showError(String message) {
        // Uses the current routeId, so with an unknown route (0) it deletes rows whose route_id is
        // 0.
        getContentResolver().delete(CommuterContract.STOPS_URI, "route_id=?", new String[]{String.valueOf(routeId)});
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_neutral_btn),
                (DialogInterface d, int which) -> d.dismiss());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Takes the whole track answer (pass detail, cab map, own fetch) or its "result" (pass card),
     * keeps the route's stops in the stops table and shows the bus, the ETA and the driver.
     */
    void showTrack(JSONObject json) {
        // Either shape works: {"result": {...}} is unwrapped, and an object without a "result"
        // object is used as is.
        track = json.optJSONObject("result") != null ? json.optJSONObject("result") : json;
        // An id from the extras is kept even if the answer names another route.
        if (routeId == 0) {
            routeId = track.optLong("route_id");
        }
        JSONArray stops = track.optJSONArray("stops");
        for (int i = 0; stops != null && i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            ContentValues values = new ContentValues();
            // The numeric stop id becomes _id, and the same id is also stored as text; optLong
            // gives 0 when it is missing.
            values.put("_id", stop.optLong("stop_id"));
            values.put("stop_id", stop.optString("stop_id"));
            values.put("stop_name", stop.optString("stop_name"));
            // Stores the stop's position in the answer, counted from 1; drawMap orders rows by it
            // to draw the line.
            values.put("stop_sequence", i + 1);
            values.put("latitude", stop.optString("latitude"));
            values.put("longitude", stop.optString("longitude"));
            values.put("stop_eta", stop.optString("scheduled_eta"));
            values.put("route_id", String.valueOf(routeId));
            // The update matches the stop within this route, and the stop is inserted only when
            // the update changes no row. Repeated fetches therefore keep one row per stop and
            // route.
            String where = "_id=" + stop.optLong("stop_id") + " AND route_id=" + routeId;
            if (getContentResolver().update(CommuterContract.STOPS_URI, values, where, null) == 0) {
                getContentResolver().insert(CommuterContract.STOPS_URI, values);
            }
        }
        statusView.setText(getString(R.string.track_status_text, track.optString("status")));
        JSONObject pick = track.optJSONObject("pick_stop");
        if (pick != null) {
            // A passed pick stop shows that the bus has left it; otherwise it shows the stop name
            // with the label from etaLabel.
            etaView.setText(pick.optBoolean("passed")
                    ? getString(R.string.track_bus_left_text, pick.optString("stop_name"))
                    : getString(R.string.track_eta_text, pick.optString("stop_name"), etaLabel(pick)));
        }
        // Final so the click listener can read it. Without a driver, the name is hidden and no
        // profile can be opened.
        final JSONObject driver = track.optJSONObject("driver");
        if (driver != null) {
            driverView.setVisibility(View.VISIBLE);
            driverView.setText(driver.optString("driver_name"));
            driverView.setOnClickListener(v -> {
                Intent intent = new Intent(TripMap.this, DriverProfile.class);
                intent.putExtra("driver_id", driver.optLong("driver_id"));
                intent.putExtra("driver_url", driver.optString("pic_url"));
                intent.putExtra("driver_name", driver.optString("driver_name"));
                intent.putExtra("driver_hobbies", driver.optString("interest_hobbies"));
                startActivity(intent);
            });
        } else {
            driverView.setVisibility(View.GONE);
        }
        drawMap();
        // A trip that has ended goes on to its rating.
        if ("completed".equals(track.optString("status"))) {
            startActivity(new Intent(this, TripEndActivity.class).putExtra("routeId", routeId)
                    .putExtra("driverId", driver != null ? driver.optLong("driver_id") : 0L)
                    .putExtra("time", pick != null ? pick.optString("scheduled_eta") : null)
                    .putExtra("routeName", track.optString("route_name")));
            finish();
        }
    }

    /** "N min" within the hour (the marker's "value suffix" form), else the scheduled HH:mm. */
    String etaLabel(JSONObject stop) {
        // optLong gives 0 when the field is missing, which shows as "0 min". For example, 45 gives
        // "45 min" and 75 gives the scheduled_eta text.
        long minutes = stop.optLong("eta_in_min");
        return minutes < 60 ? minutes + " min" : stop.optString("scheduled_eta");
    }

    /** Stop markers from the stops table (passed stops done, the next one and the drop marked), the route line and the bus. */
    void drawMap() {
        // Runs from both onMapReady and showTrack and does nothing until both a map and an answer
        // exist.
        if (map == null || track == null) {
            return;
        }
        // Removes the markers and line of the previous draw so a refresh doesn't stack them.
        map.clear();
        Map<Long, JSONObject> live = new HashMap<>();
        JSONArray stops = track.optJSONArray("stops");
        long nextStopId = 0;
        for (int i = 0; stops != null && i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            live.put(stop.optLong("stop_id"), stop);
            // The next stop is the first one in answer order that isn't passed yet; 0 when every
            // stop is passed or the list is missing.
            if (nextStopId == 0 && !stop.optBoolean("passed")) {
                nextStopId = stop.optLong("stop_id");
            }
        }
        long dropStopId = track.optJSONObject("drop_stop") != null ? track.optJSONObject("drop_stop").optLong("stop_id") : 0;
        List<LatLng> line = new ArrayList<>();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        // Rows come from the table, not the answer, sorted by stop_sequence so the line follows
        // the route. Rows from an earlier answer are drawn too.
        Cursor cursor = getContentResolver().query(CommuterContract.STOPS_URI, null, "route_id=?", new String[]{String.valueOf(routeId)}, "stop_sequence");
        while (cursor != null && cursor.moveToNext()) {
            long stopId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // Coordinates are stored as text, and parseDouble throws on an empty or non-numeric
            // value.
            LatLng position = new LatLng(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("latitude"))),
                    Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("longitude"))));
            JSONObject stop = live.get(stopId);
            // A stop missing from the current answer shows its stored ETA, a passed stop shows
            // none, and any other stop shows the live label.
            String eta = stop == null ? cursor.getString(cursor.getColumnIndexOrThrow("stop_eta"))
                    : stop.optBoolean("passed") ? null : etaLabel(stop);
            map.addMarker(new MarkerOptions().position(position)
                    .title(cursor.getString(cursor.getColumnIndexOrThrow("stop_name")))
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            MapMarkerRenderer.createMarkerBitmap(this, eta, stopId, nextStopId, dropStopId))));
            line.add(position);
            bounds.include(position);
        }
        if (cursor != null) {
            cursor.close();
        }
        JSONObject bus = track.optJSONObject("bus");
        if (bus != null) {
            LatLng position = new LatLng(bus.optDouble("latitude"), bus.optDouble("longitude"));
            map.addMarker(new MarkerOptions().position(position).title(getString(R.string.track_bus_title))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_marker)));
            // The bus is included in the camera bounds so it stays on screen with the stops.
            bounds.include(position);
        }
        // The camera moves only when at least one stop was drawn. The bounds get 80 pixels of
        // padding, and the move takes 500 ms.
        if (!line.isEmpty()) {
            map.addPolyline(new PolylineOptions().addAll(line).width(8f).color(getResources().getColor(R.color.color_4eab50)));
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80), 500, null);
        }
    }
}
