/*
 * Shows one driver's profile. The name, photo URL and hobbies come from the launching intent and
 * are shown at once. Distance, experience, hours and story come from a GET request to the
 * driver-info endpoint. onCreate binds the views, starts that request through loadDriver and
 * requestDriverInfo, then fills in the intent values. The response later reaches bindDriverInfo,
 * which writes into the same view fields, so the views must be looked up before any response can
 * arrive.
 */
package com.obretor.commuter.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import app.booking3.QueryBuilder;

import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverProfile extends BaseActivity {
    /**
     * Read from the "driver_id" extra. It stays 0 when there are no extras, and loadDriver still
     * sends that 0 as the id in the URL.
     */
    public long driverId;
    public String driverName;
    String driverUrl, hobbies;
    TextView d_name;
    TextView hours_num, driver_hours;
    TextView miles_num, driver_miles;
    TextView year_num, driver_year;
    ImageView d_img;
    TextView hobbie_list;
    TextView description;
    private FirebaseAnalytics firebaseAnalytics;
    LinearLayout milesLayout, yearsLayout, hoursLayout;
    /**
     * Raw strings taken from the "driverinfo" response object and kept after binding; each may
     * hold the literal text "null".
     */
    String totalHours, distanceInKm, expInYear, storyContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = findViewById(R.id.title);
        super.setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.driver_profile_screen), null);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            try {
                // Bundle.getLong returns 0 when the key is missing, and the three string reads
                // fall back to an empty string, so hobbies can be upper-cased without a null
                // check.
                driverId = bundle.getLong("driver_id");
                driverUrl = bundle.getString("driver_url", "");
                driverName = bundle.getString("driver_name", "");
                hobbies = bundle.getString("driver_hobbies", "").toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        d_name = findViewById(R.id.d_name);
        hours_num = findViewById(R.id.hours_num);
        miles_num = findViewById(R.id.miles_num);
        year_num = findViewById(R.id.year_num);
        d_img = findViewById(R.id.driver_view);
        hobbie_list = findViewById(R.id.hobbies);
        description = findViewById(R.id.description);
        driver_miles = findViewById(R.id.miles);
        driver_year = findViewById(R.id.year);
        driver_hours = findViewById(R.id.hours);
        milesLayout = findViewById(R.id.milesLayout);
        yearsLayout = findViewById(R.id.yearsLayout);
        hoursLayout = findViewById(R.id.hoursLayout);
        // The request is only queued here; its result is bound later, after the name, hobbies and
        // photo below are already set.
        loadDriver(driverId);
        try {
            // A blank name or the literal text "null" (any case) is skipped, so the TextView keeps
            // whatever text the layout gave it.
            if (driverName != null && !driverName.equalsIgnoreCase("") && !driverName.equalsIgnoreCase("null"))
                d_name.setText(driverName);

            // The server may send a missing hobby list as the word "null"; after toUpperCase that
            // only matches the exact lowercase "null", so "Null" would have become "NULL" and
            // would still be shown.
            if (hobbies != null && hobbies.equals("null")) {
                hobbie_list.setText("");
            } else {
                hobbie_list.setText(hobbies);
            }
            // The placeholder shows while the image loads, and the same driver drawable replaces
            // it if the URL is empty or the load fails.
            Glide.with(this).load(driverUrl)
                    .apply(RequestOptions.placeholderOf(R.drawable.b_driver_img)
                            .error(R.drawable.b_driver_img)).into(d_img);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadDriver(long driverId) {
        // The session query string from QueryBuilder is appended to this path, so the id must stay
        // the last path segment.
        String url = "https://api.transit.example/transit/wsapi/commuter/driverinfo/" + driverId;
        QueryBuilder queryBuilder = new QueryBuilder();
        requestDriverInfo(url + queryBuilder.sessionQuery());

    }

    /**
     * The parameter holds the full request URL, not a UUID.
     */
    private void requestDriverInfo(String uuid) {
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, uuid, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Volley delivers this callback on the main thread, so bindDriverInfo can
                    // touch views directly; any runtime failure there is reported as a long toast.
                    bindDriverInfo(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(DriverProfile.this);
                volleyErrorHandler.handleError(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The Cookie header is sent only once a session cookie has been stored; otherwise
                // the request carries just the two JSON headers.
                if (!CookieStore.getInstance(DriverProfile.this).getCookie().equals(""))
                    headers.put("Cookie", CookieStore.getInstance(DriverProfile.this)
                            .getCookie());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Keep the session cookie for later requests
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(DriverProfile.this).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }

        };

        // Zero retries with a 1.0 backoff multiplier means a single attempt that waits up to
        // NetworkConfig.LONG_TIMEOUT_MS.
        jsObjRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        NetworkConfig.LONG_TIMEOUT_MS,
                        0,
                        1.0f));
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * org.json returns JSON null as the string "null", which is why each field is compared with
     * that text. A missing key throws JSONException and stops binding, leaving any fields bound
     * earlier in place; for example, if "exp_in_year" is absent, distance is shown but years,
     * hours and story are not updated.
     */
    public void bindDriverInfo(JSONObject obj) {
        try {

            JSONObject objDriver = obj.getJSONObject("driverinfo");

            distanceInKm = objDriver.getString("distance_in_km");

            // A missing value shows "NA" and leaves the layout's visibility unchanged; only real
            // values make the block visible and centred.
            if (distanceInKm.equals("null")) {
                miles_num.setText("NA");
            } else {
                miles_num.setText(distanceInKm);
                milesLayout.setVisibility(View.VISIBLE);
                milesLayout.setGravity(Gravity.CENTER);
            }
            expInYear = objDriver.getString("exp_in_year");
            if (expInYear.equals("null")) {
                year_num.setText("NA");
            } else {
                year_num.setText(expInYear);
                yearsLayout.setVisibility(View.VISIBLE);
                yearsLayout.setGravity(Gravity.CENTER);

            }

            totalHours = objDriver.getString("total_hours");
            // Unlike distance and years, an empty hours string also counts as missing.
            if (totalHours.equals("null") || totalHours.equals(""))
                hours_num.setText("NA");
            else {
                hours_num.setText(totalHours);
                hoursLayout.setVisibility(View.VISIBLE);
                hoursLayout.setGravity(Gravity.CENTER);
            }
            storyContent = objDriver.getString("story_content");
            // A missing story clears the description rather than showing "NA".
            if (storyContent.equals("null") ) {
                description.setText("");
            } else {
                description.setText(storyContent);
            }
        } catch (JSONException e) {
         }
    }
}
