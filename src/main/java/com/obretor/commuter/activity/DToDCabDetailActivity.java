/*
 * Shows a door-to-door cab booking fetched from the server and lets the user open the cancel
 * screen or the trip map. onCreate binds the views, then loadCabDetails takes the booking id and
 * pass reference from a deep link URI or from the extras and sends one request. onResult fills the
 * views, stores the response in tripDetails, carDetails, driverDetails and trackUrl, and sends an
 * analytics event that also sets passReference and pickDropType. The buttons depend on those
 * stored fields: cancel does nothing while tripDetails is null, and the track button becomes
 * visible only once trackUrl is set.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.obretor.commuter.R;
import com.obretor.commuter.widget.CustomTextView;

import app.booking3.JsonRequestHelper;
import app.social.login.BaseActivity;
import app.util.AnalyticsTracker;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onResult receives the response to the request started in loadCabDetails.
 */
public class DToDCabDetailActivity extends BaseActivity implements View.OnClickListener,
JsonRequestHelper.ResultCallback
{
    private CustomTextView pickUpLocationView, dropLocationView, driverNameView, cabNumberView,
            dateView, timeRangeView, trackCabButton, submitButton;

    private String bookingId, pickDropType, passReference, trackUrl;
    private View dashLineView;
    private LinearLayout detailsLayout;
    private NestedScrollView scrollView;
    /**
     * Set in onResult; carDetails and driverDetails are only filled when the response has both
     * keys.
     */
    private JSONObject carDetails, driverDetails, tripDetails;
    /**
     * Forwarded to the cancel screen as FROM_DEEPLINK.
     */
    private boolean fromDeepLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d_to_d_cab_detail);
        setToolbarTitle(getString(R.string.d_to_d_details));

        bindViews();

        setupToolbar();
        loadCabDetails();
        attachScrollView(scrollView);
    }

    private void openCancelScreen() {
        // Does nothing until onResult has stored a response.
        if (tripDetails == null) {
            return;
        }
        Intent cancelScreen = new Intent(this, DToDCancelActivity.class);
        // The whole response goes over as a JSON string, which DToDCancelActivity parses again.
        cancelScreen.putExtra("D_TO_D_DATA", tripDetails.toString());
        cancelScreen.putExtra("BookingId", bookingId);
        cancelScreen.putExtra("FROM_DEEPLINK", fromDeepLink);
        // Both child screens use 1311, so an OK result from either one closes this screen.
        this.startActivityForResult(cancelScreen, 1311);
    }

    private void bindViews() {
        scrollView = findViewById(R.id.nsv_main);
        dashLineView = findViewById(R.id.vw_dash_line_cab_details);
        detailsLayout = findViewById(R.id.ll_cab_details);
        pickUpLocationView = findViewById(R.id.tv_pick_up_location);
        dropLocationView = findViewById(R.id.tv_drop_up_location);
        driverNameView = findViewById(R.id.tv_driver_name);
        cabNumberView = findViewById(R.id.tv_cab_number);
        dateView = findViewById(R.id.tv_date);
        timeRangeView = findViewById(R.id.tv_time_range);
        trackCabButton = findViewById(R.id.tv_track_cab);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        trackCabButton.setOnClickListener(this);
    }

    private void loadCabDetails() {
        String passRef = null;
        // A URI in the intent takes priority; otherwise the intent must carry extras, because
        // getExtras() is dereferenced directly.
        if (getIntent().getData() != null) {
            fromDeepLink = true;
            passRef = getIntent().getData().getQueryParameter("pass_refer");
            bookingId = getIntent().getData().getQueryParameter("id");
        } else {
            fromDeepLink = false;
            passRef = getIntent().getExtras().getString("PASS_REF_ONE");
            bookingId = getIntent().getExtras().getString("BookingId");
        }

        // If either value is missing no request is made, onResult never runs and the screen stays
        // blank.
        if (!TextUtils.isEmpty(passRef) && !TextUtils.isEmpty(bookingId)) {
            // Both values are URI-encoded, e.g. "A B" becomes "A%20B".
            String requestUrl = String.format("https://api.shuttle.example/transit/wsapi/cab/details?booking_id=%s&pass_ref=%s",
                    Uri.encode(bookingId), Uri.encode(passRef));
            JsonRequestHelper fetch = new JsonRequestHelper(this);
            fetch.sendRequest(requestUrl, 0, null, 1);
        }
    }

    private void sendDetailsAnalytics() {
        try {
            Map<String, Object> parameters = new HashMap<>();
            // Only the first rideDetails entry is read; a missing array throws, the catch prints
            // it and no event is sent.
            JSONObject rideDetail = tripDetails.getJSONArray("rideDetails")
                    .getJSONObject(0);

            // Stored in a field because the track-cab click logs it later.
            passReference = rideDetail.optString("passReference");
            parameters.put("pass_reference", passReference);
            parameters.put("travel_date_bus", AppUtils.parseDate(AppUtils.dateFormatIso,
                    AppUtils.dateFormatUs, rideDetail.optString("travelDate")));
            parameters.put("pick_stop", rideDetail.optString("pickStopName"));
            parameters.put("drop_stop", rideDetail.optString("dropStopName"));
            parameters.put("pick_stop_side", rideDetail.optString("pickStopSide"));
            parameters.put("drop_stop_side", rideDetail.optString("dropStopSide"));
            parameters.put("bus_ticket_price", rideDetail.optDouble("paidAmount"));
            parameters.put("no_of_passengers_bus", rideDetail.optInt("noOfPassengers"));
            parameters.put("referrer", getString(R.string.my_passes_small));
            parameters.put("d2d_eta", rideDetail.optString("eta"));
            // Stored in a field because the track-cab click logs it later.
            pickDropType = rideDetail.optString("pickDropType");
            parameters.put("d2d_type", AppUtils.firstOrLast(pickDropType));
            parameters.put("user_address", rideDetail.optString("address"));

            AnalyticsTracker tracker = new AnalyticsTracker(this);
            tracker.sendEvent(parameters, getString(R.string.analytics_cab_detail_page_load_event));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openTripMap() {
        Intent tripScreen = new Intent(this, DToDTripMap.class);
        tripScreen.setData(Uri.parse(trackUrl));
        // driverDetails is set together with carDetails in onResult, so checking one covers both.
        if (carDetails != null) {
            tripScreen.putExtra("CAB_DETAILS", carDetails.toString());
            tripScreen.putExtra("DRIVER_DETAILS", driverDetails.toString());
        }
        tripScreen.putExtra("IS_FROM_DEEPLINK", false);
        this.startActivityForResult(tripScreen, 1311);
    }

    @Override
    public void onResult(boolean hasResponse, JSONObject jObject, int responseId) {
        // Without a response the error dialog helper takes over and nothing else runs.
        if (!hasResponse) {
            AppUtils.showErrorDialogAndFinish(this, getString(R.string.server_error));
            return;
        }
        try {
            // A response flag with a null object shows the no-data view instead.
            if (hasResponse && jObject != null) {
                tripDetails = jObject;
                pickUpLocationView.setText(jObject.optString("pickStopName"));
                dropLocationView.setText(jObject.optString("dropStopName"));
                dateView.setText(jObject.optString("pickUpDate"));
                String etaMessage = getString(R.string.cab_eta_text);
                // The ETA line is a fixed string resource and does not come from the response.
                timeRangeView.setText(etaMessage);

                jObject.optString("cancelToken");
                jObject.optString("_id");

                // The car and driver section is shown only when both objects are present;
                // otherwise it keeps its layout visibility.
                if (jObject.has("carDetails") && jObject.has("driverDetails") ) {
                    detailsLayout.setVisibility(View.VISIBLE);
                    dashLineView.setVisibility(View.VISIBLE);
                    carDetails = jObject.getJSONObject("carDetails");
                    driverDetails = jObject.getJSONObject("driverDetails");
                    driverNameView.setText(driverDetails.optString("name"));
                    cabNumberView.setText(carDetails.optString("plateNumber"));
                }

                // optString returns "" for a missing key, so the track button stays hidden unless
                // a non-empty URL arrives.
                if (jObject.optString("trackUrl").length() > 0) {
                    trackUrl = jObject.optString("trackUrl");
                    trackCabButton.setVisibility(View.VISIBLE);
                }
                // Runs after the views are filled, so an analytics failure cannot leave them
                // empty.
                sendDetailsAnalytics();
            } else {
                showNoDataView();
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage());
        }
    }

    // Closes this screen when the cancel or trip screen returns OK
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1311) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (submitButton.getId() == v.getId()) {
            openCancelScreen();
        } else if (trackCabButton.getId() == v.getId()) {
            openTripMap();
            // passReference and pickDropType come from sendDetailsAnalytics and are null if it
            // failed before setting them.
            AnalyticsTracker tracker = new AnalyticsTracker(this);
            tracker.logTrackCabClick(passReference, AppUtils.firstOrLast(pickDropType));
        }
    }
}
