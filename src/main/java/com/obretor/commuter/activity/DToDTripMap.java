/*
 * Shows a WebView map of a door-to-door cab job together with the driver and car details, and can
 * hand off to bus tracking. onCreate binds the views and reads the booking id from a deep-link
 * "job" query parameter or from the "BookingId" extra. It then requests the cab type and loads the
 * job map page. The cab-type result (request id 1) stores the pass reference, shows the track-bus
 * button when "first_mile" is non-empty and, for deep links, requests cab details (id 5) to fill
 * the details card. Non-deep-link launches take those details from extras instead. Tracking
 * fetches JSON with the stored session cookie and opens TripMap when the status is 200.
 */
package com.obretor.commuter.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;
import com.obretor.commuter.widget.CustomTextView;

import app.social.login.BaseActivity;
import app.booking3.JsonRequestHelper;
import app.util.AnalyticsTracker;
import app.util.CookieStore;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DToDTripMap extends BaseActivity implements JsonRequestHelper.ResultCallback {
    private WebView mapView;
    /**
     * Stays empty until loadMap builds it, so the log in readIntentExtras always prints an empty
     * value.
     */
    private String mapUrl = "";
    private LinearLayout cabDetailLayout;
    private TextView driverName;
    private TextView cabNumber;
    private TextView carMake;
    private TextView driverPhone;
    private String bookingId;
    private JSONObject cabDetails;
    private JSONObject driverDetails;
    private CustomTextView trackBusButton;
    /**
     * Empty until the cab-type result sets it from "pass_ref"; it is also sent with the
     * driver-call analytics event and passed to TripMap.
     */
    private String passReference = "";
    /**
     * Defaults to true when the extra is absent, which means cab details are fetched over the
     * network rather than read from extras.
     */
    private boolean isFromDeeplink = false;

    /**
     * The progress dialog cannot be cancelled, so both listeners dismiss it. openTripMap catches
     * its own exceptions, which lets the dismiss after it still run on success.
     */
    private void requestTrackUrl(String url) {
        ProgressDialog progressDialog;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        progressDialog.show();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            openTripMap(response);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception exception) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    new VolleyErrorHandler(DToDTripMap.this).handleError(error);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception exception) {
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // Send the stored session cookie, if any
                if (!CookieStore.getInstance(DToDTripMap.this).getCookie().equals(""))
                    headers.put("Cookie", CookieStore.getInstance(DToDTripMap.this).getCookie());

                return headers;
            }

            // The Set-Cookie value from each response is saved before normal JSON parsing, so
            // later requests send it from getHeaders.
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                // Keep the session cookie returned by the server
                String headerValue = response.headers.get("Set-Cookie");
                CookieStore.getInstance(DToDTripMap.this).setCookie(headerValue);
                return super.parseNetworkResponse(response);
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }


    private void bindViews() {
        mapView = findViewById(R.id.wv_map);
        trackBusButton = findViewById(R.id.btn_track_bus);

        cabDetailLayout = findViewById(R.id.ll_cab_detail_main);
        driverName = findViewById(R.id.tv_driver_name);
        cabNumber = findViewById(R.id.tv_cab_number);
        carMake = findViewById(R.id.tv_carmake);
        driverPhone = findViewById(R.id.tv_cab_driver_no);

        setToolbarTitle(getString(R.string.en_route_text));
    }

    /**
     * Both the pass reference and the booking id are required, so this can only run after the
     * cab-type result has arrived; its reply comes back to onResult with id 5.
     */
    private void requestCabDetails() {
        if (!TextUtils.isEmpty(passReference) && !TextUtils.isEmpty(bookingId)) {
            String url = "https://api.commuter.example/app/wsapi/cab/details?booking_id=" + bookingId + "&pass_ref=" + passReference;
            new JsonRequestHelper(this).sendRequest(url, Request.Method.GET, null, 5);
        }
    }

    /**
     * The reply comes back to onResult with id 1; nothing is sent without a booking id.
     */
    private void requestCabType() {
        if (!TextUtils.isEmpty(bookingId)) {
            String url = "https://api.commuter.example/app/wsapi/cab/type?booking_id=" + bookingId;
            new JsonRequestHelper(this).sendRequest(url, Request.Method.GET, null, 1);
        }
    }

    /**
     * Deep-link data takes priority. Without it, getExtras() is dereferenced and must exist. For
     * non-deep-link launches both JSON extras are parsed, and any failure is swallowed: if the car
     * JSON parses but the driver JSON does not, showCabDetails is never reached and the card stays
     * hidden.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        isFromDeeplink = intent.getBooleanExtra("IS_FROM_DEEPLINK", true);
        Uri data = intent.getData();
        if (data != null) {
            bookingId = data.getQueryParameter("job");
        } else {
            bookingId = intent.getExtras().getString("BookingId");
        }

        try {
            if (!isFromDeeplink) {
                cabDetails = new JSONObject(getIntent().getExtras().getString("CAB_DETAILS"));
                driverDetails = new JSONObject(getIntent().getExtras().getString("DRIVER_DETAILS"));
                showCabDetails();
            }
        } catch (Exception exception) {
        }
        Log.i("URL ---", mapUrl);
    }

    private void onTrackBusClick(View view) {
        trackBus();
    }

    /**
     * The card becomes visible only when car details exist, while the driver fields are filled
     * independently. optString gives "" for a missing key, so a car with a name of "Sedan" and no
     * color shows "Sedan, ".
     */
    private void showCabDetails() {
        if (cabDetails != null) {
            cabDetailLayout.setVisibility(View.VISIBLE);
            cabNumber.setText(cabDetails.optString("plateNumber"));
            carMake.setText(cabDetails.optString("name") + ", " + cabDetails.optString("color"));
        }
        if (driverDetails != null) {
            driverName.setText(driverDetails.optString("name"));

            String mobile = driverDetails.optString("phone");
            SpannableString spanString = new SpannableString(mobile);
            // The green colour and the underline both cover the whole number.
            spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4eab50)), 0, mobile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new UnderlineSpan(), 0, mobile.length(), 0);

            driverPhone.setText(spanString);

            driverPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // The number is read through getDriverDetails at click time, so a later id-5
                    // result changes which number is dialled. The number is prefixed with "+", and
                    // ACTION_DIAL only opens the dialer.
                    callIntent.setData(Uri.parse("tel:+" + getDriverDetails(DToDTripMap.this).optString("phone")));
                    startActivity(callIntent);
                    runTrackingEvent(DToDTripMap.this);
                }
            });
        }

    }

    /**
     * Static accessors through which the anonymous click listener reaches the driver details and
     * the analytics event.
     */
    static JSONObject getDriverDetails(DToDTripMap dToDTripMap) {
        return dToDTripMap.driverDetails;
    }

    static void runTrackingEvent(DToDTripMap dToDTripMap) {
        dToDTripMap.sendTrackingEvent();
    }

    /**
     * Sends the current pass reference with the track-cab-call event; any exception is printed and
     * ignored.
     */
    private void sendTrackingEvent() {
        try {
            Map<String, Object> extra = new HashMap<>();
            extra.put("pass_reference", passReference);
            new AnalyticsTracker(this).sendEvent(extra, this.getString(R.string.analytics_d2d_track_cab_call));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The URL is built from bookingId by string concatenation, so a null id becomes the text
     * "null". JavaScript, geolocation and zoom are enabled for the page.
     */
    private void loadMap() {
        mapUrl = "https://cabs.partner.example/client/job-map?job=" + bookingId;
        mapView.getSettings().setJavaScriptEnabled(true);
        mapView.getSettings().setAllowContentAccess(true);
        mapView.getSettings().setGeolocationEnabled(true);
        mapView.getSettings().setLoadsImagesAutomatically(true);
        mapView.getSettings().setSupportZoom(true);
        mapView.loadUrl(mapUrl);
    }

    /**
     * An empty pass reference still passes this null check, which produces a URL ending in
     * "/track/".
     */
    public void trackBus() {
        if (passReference != null) {
            requestTrackUrl("https://api.commuter.example/app/wsapi/commuter/track/" + this.passReference);
        }
    }

    // requestId 1: cab type, requestId 5: cab details
    @Override
    public void onResult(boolean isSuccess, JSONObject jsonObject, int requestId) {
        // Request id 1 is the cab-type reply: it stores the pass reference, wires and shows the
        // track-bus button only when "first_mile" is non-empty, and otherwise hides the button.
        if (isSuccess) {
            if (requestId == 1) {
                passReference = jsonObject.optString("pass_ref");
                if (isSuccess && jsonObject.optString("first_mile").length() > 0) {
                    trackBusButton.setOnClickListener(v -> onTrackBusClick(v));
                    trackBusButton.setVisibility(View.VISIBLE);
                } else {
                    trackBusButton.setVisibility(View.GONE);
                }
                // Only deep-link launches fetch cab details, because other launches already got
                // them from extras in readIntentExtras.
                if (this.isFromDeeplink) {
                    requestCabDetails();
                }
            }
        }
        if (isSuccess) {
            try {
                // Both keys must be present. getJSONObject throws if either value is not an
                // object, and that is logged without updating the card.
                if (requestId == 5) {
                    if (jsonObject.has("carDetails") && jsonObject.has("driverDetails")) {
                        cabDetails = jsonObject.getJSONObject("carDetails");
                        driverDetails = jsonObject.getJSONObject("driverDetails");
                        showCabDetails();
                    }
                }
            } catch (Exception exception) {
                Log.e(getClass().getName(), exception.getMessage());
            }
        }
    }

    /**
     * Any status other than 200, or a missing "statusCode", does nothing. Route id and name are
     * added only when "route_info" exists, and the full response is passed to TripMap as the
     * "result" string.
     */
    public void openTripMap(JSONObject jsonObject) {
        try {
            if (jsonObject.has("statusCode")) {
                int statusCode = jsonObject.getInt("statusCode");
                if (statusCode == 200) {
                    Intent intent = new Intent(this, TripMap.class);
                    if (jsonObject.has("route_info")) {
                        String key = jsonObject.getJSONObject("route_info").optString("route_id");
                        String routeName = jsonObject.getJSONObject("route_info").optString("route_name");
                        intent.putExtra("key", key);
                        intent.putExtra("routeName", routeName);
                    }
                    intent.putExtra("result", jsonObject.toString());
                    if (passReference != null) {
                        intent.putExtra("passReference", passReference);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * readIntentExtras must run before requestCabType and loadMap, since both use bookingId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_to_d_map_main);
        bindViews();
        readIntentExtras();
        requestCabType();
        loadMap();
    }
}
