/*
 * onCreate fills the summary: the intent's extras pick the title and the row, and show() copies
 * the row into the views and keeps its referral code for the share button. The map fragment is
 * asked for its map only after routePath is read, so onMapReady always sees the final path.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obretor.commuter.R;

import java.util.List;

import app.data.CommuterContract;
import app.social.login.BaseActivity;

/**
 * Summary of a route request the user created or joined. Every launcher first stores the request in the
 * routeRequest table, so the row is read by _id = selectedRouteId; the optional routepath extra is drawn on
 * the map, and the share button hands on the referral link the launchers saved.
 */
public class RequestCreated extends BaseActivity implements OnMapReadyCallback {

    List<LatLng> routePath;
    /**
     * Stays empty if no row matches, and the shared text then carries an empty code.
     */
    String referralCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_created);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, "");

        // Falls back to 0 when the extra is missing, and the query then looks for _id 0.
        long routeId = getIntent().getLongExtra("selectedRouteId", 0);
        // This is an unchecked cast, and it yields null when the extra is absent; onMapReady
        // checks for that before drawing.
        routePath = (List<LatLng>) getIntent().getSerializableExtra("routepath");
        ((TextView) findViewById(R.id.title)).setText("JoinRoute".equals(getIntent().getStringExtra("FlowCheck"))
                ? "Route joined" : "Route requested");

        Cursor c = getContentResolver().query(CommuterContract.ROUTE_REQUEST_URI, null, "_id=?",
                new String[]{String.valueOf(routeId)}, null);
        if (c != null) {
            // Only the first matching row is shown; with none, the views keep their layout text.
            if (c.moveToFirst()) {
                show(c);
            }
            c.close();
        }

        findViewById(R.id.share_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a link saved after onCreate is still used; empty when
                // none was saved.
                String url = PreferenceManager.getDefaultSharedPreferences(RequestCreated.this).getString("referralUrl", "");
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "Join my route request (code " + referralCode + "): " + url);
                startActivity(Intent.createChooser(share, "Share route"));
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void show(Cursor c) {
        ((TextView) findViewById(R.id.route_name)).setText(text(c, "route_name"));
        ((TextView) findViewById(R.id.pickup_place)).setText(text(c, "from_text"));
        ((TextView) findViewById(R.id.drop_place)).setText(text(c, "to_text"));
        ((TextView) findViewById(R.id.arrival_time)).setText(time(text(c, "arrival_time")));
        ((TextView) findViewById(R.id.depart_time)).setText(time(text(c, "departure_time")));
        ((TextView) findViewById(R.id.created_by_name)).setText(text(c, "created_by_name"));
        referralCode = text(c, "referral_code");
        // getColumnIndexOrThrow throws if a column is missing, so these names must match the
        // routeRequest table.
        int joined = c.getInt(c.getColumnIndexOrThrow("interest_count"));
        int needed = c.getInt(c.getColumnIndexOrThrow("count_for_approval"));
        String state;
        // Approval wins over the counts. With is_approved 0, joined 3 and needed 5 give "2 more
        // people needed", while joined 5 or more gives "Approval Pending".
        if (c.getInt(c.getColumnIndexOrThrow("is_approved")) != 0) {
            state = "Approved";
        } else if (joined >= needed) {
            state = "Approval Pending";
        } else {
            state = (needed - joined) + " more people needed";
        }
        ((TextView) findViewById(R.id.people_joined)).setText(joined + " interested - " + state);
    }

    /**
     * Turns SQL NULL into an empty string, so setText and time() never receive null.
     */
    private static String text(Cursor c, String column) {
        String s = c.getString(c.getColumnIndexOrThrow(column));
        return s == null ? "" : s;
    }

    /** "17:30:00" or "17:30" as "5:30 PM". */
    static String time(String value) {
        // For "17:30:00" the parts are 17, 30 and 00; 17 % 12 is 5, giving "5:30 PM". Hour 0 shows
        // as 12 AM and hour 12 as 12 PM. A value without a colon, such as "", comes back
        // unchanged, and a non-numeric hour makes parseInt throw.
        String[] parts = value.split(":");
        if (parts.length < 2) {
            return value;
        }
        int hour = Integer.parseInt(parts[0]);
        return (hour % 12 == 0 ? 12 : hour % 12) + ":" + parts[1] + (hour < 12 ? " AM" : " PM");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null && routePath != null && !routePath.isEmpty()) {
            PolylineOptions line = new PolylineOptions();
            line.width(10);
            line.color(getResources().getColor(R.color.color_4caf50));
            line.addAll(routePath);
            googleMap.addPolyline(line);
        }
    }
}
