/*
 * Shows a door-to-door booking and lets the user confirm its cancellation through
 * CancelRideDialog. The details come either as the D_TO_D_DATA JSON string in the extras or, for a
 * deep link, from a server request answered with response id 2; both paths end in populateDetails,
 * which fills the views and the fields the dialog needs. onResult treats response id 1 as the
 * finished cancellation: it sends analytics, dismisses the dialog, refreshes passes unless opened
 * from a deep link, opens DToDCanceledActivity and finishes with RESULT_OK. The dialog can only be
 * shown after populateDetails has set tripDetails.
 */
package com.obretor.commuter.activity;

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

import androidx.core.widget.NestedScrollView;

import com.google.gson.Gson;
import com.obretor.commuter.R;
import com.obretor.commuter.widget.CustomTextView;

import app.booking3.JsonRequestHelper;
import app.booking3.PassSyncer;
import app.social.login.BaseActivity;
import app.util.AnalyticsTracker;
import app.util.AppUtils;

import dialog.CancelRideDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onResult serves both the details fetch (id 2) and the cancellation outcome (id 1).
 */
public class DToDCancelActivity extends BaseActivity implements View.OnClickListener, JsonRequestHelper.ResultCallback {

    private CustomTextView pickUpLocationView, dropLocationView, refNoView, dateView,
            timeRangeView, cancelTextView, submitButton;

    /**
     * Null until populateDetails runs; showCancelDialog does nothing while it is null.
     */
    private JSONObject tripDetails;
    /**
     * Filled by populateDetails; passReference, cancelToken, pickUpDate, stopName, pickDropType
     * and bookingId are handed to CancelRideDialog.
     */
    private String cancelToken, bookingObjectId, passReference, bookingId, pickUpDate, stopName,
            pickDropType;
    private NestedScrollView scrollView;
    /**
     * Kept in a field so onResult can dismiss it after a successful cancellation.
     */
    private CancelRideDialog cancelDialog;
    /**
     * True for a URI launch, otherwise taken from the FROM_DEEPLINK extra; when true, the pass
     * refresh after cancelling is skipped.
     */
    private boolean fromDeepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d_to_d_cancel_info);
        bindViews();

        setupToolbar();
        setToolbarSubtitle(null);
        loadCancelData();
        attachScrollView(scrollView);
    }

    private void onCancelRequested() {
        showCancelDialog();
    }

    private void bindViews() {
        scrollView = findViewById(R.id.nsv_main);
        pickUpLocationView = findViewById(R.id.tv_pick_up_location);
        dropLocationView = findViewById(R.id.tv_drop_up_location);
        refNoView = findViewById(R.id.tv_ref_no);
        dateView = findViewById(R.id.tv_date);
        timeRangeView = findViewById(R.id.tv_time_range);
        cancelTextView = findViewById(R.id.tv_cancel_text_2);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        SpannableString spanString = new SpannableString(getString(R.string.cancel_info_5));
        // Colours and underlines characters 145 to 154 of the resource text; setSpan throws if the
        // text is shorter, so editing that string means checking these offsets.
        spanString.setSpan(new ForegroundColorSpan(getResources()
                .getColor(R.color.color_4eab50)), 145, 154, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new UnderlineSpan(), 145, 154, 0);
        cancelTextView.setText(spanString);
        // A tap anywhere on the text view closes the screen, not only on the styled range.
        cancelTextView.setOnClickListener(view -> closeScreen(view));
    }

    private void loadCancelData() {
        if (getIntent().getData() != null) {
            fromDeepLink = true;
            String passRef = getIntent().getData().getQueryParameter("pass_refer");
            bookingId = getIntent().getData().getQueryParameter("id");
            // The booking id is required and the pass reference is optional: id "42" with no
            // pass_refer gives "...?booking_id=42", while a pass "P 1" adds "&pass_ref=P%201".
            if (!TextUtils.isEmpty(bookingId)) {
                String requestUrl = String.format("https://api.shuttle.example/transit/wsapi/cab/details?booking_id=%s%s",
                        Uri.encode(bookingId), TextUtils.isEmpty(passRef) ? "" : "&pass_ref=" + Uri.encode(passRef));
                JsonRequestHelper fetch = new JsonRequestHelper(this);
                fetch.sendRequest(requestUrl, 0, null, 2);
            }
        } else {
            // Without a URI the extras must hold the details string; a malformed string is printed
            // and the views stay empty.
            String orderDetails = getIntent().getExtras().getString("D_TO_D_DATA");
            bookingId = getIntent().getExtras().getString("BookingId");
            fromDeepLink = getIntent().getExtras().getBoolean("FROM_DEEPLINK", false);
            try {
                JSONObject jsonObject = new JSONObject(orderDetails);
                populateDetails(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeScreen(View view) {
        finish();
    }

    private void trackCancelDetails(JSONObject jObjRideDetail) {
        AnalyticsTracker tracker = new AnalyticsTracker(this);
        tracker.logD2dCancelInitiate(jObjRideDetail);
    }

    private void showCancelDialog() {
        if (tripDetails != null) {
            cancelDialog = new CancelRideDialog(this, passReference, cancelToken,
                    pickUpDate, stopName, pickDropType, bookingId);
            cancelDialog.show();
        }
    }

    public void populateDetails(JSONObject jObject) {
        if (jObject != null) {
            try {
                tripDetails = jObject;
                pickUpLocationView.setText(jObject.optString("pickStopName"));
                dropLocationView.setText(jObject.optString("dropStopName"));
                pickUpDate = jObject.optString("pickUpDate");
                dateView.setText(pickUpDate);
                timeRangeView.setText(jObject.optString("eta"));
                cancelToken = jObject.optString("cancelToken");
                bookingObjectId = jObject.optString("_id");
                passReference = jObject.optString("passReference");
                pickDropType = jObject.optString("pickDropType");
                // Type "P" in any case takes the pickup stop name for the dialog, any other type
                // the drop stop name.
                if (pickDropType.equalsIgnoreCase("P")) {
                    stopName = jObject.optString("pickStopName");
                } else {
                    stopName = jObject.optString("dropStopName");
                }
                refNoView.setText(passReference);
                trackCancelDetails(jObject);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getMessage());
            }
        }
    }

    @Override
    public void onResult(boolean success, JSONObject jObject, int responseId) {
        // responseId 1 is handled as a completed cancellation only when the request succeeded.
        if (responseId == 1) {
            if (!success) {
                return;
            }
            try {
                Gson gson = new Gson();
                // The clever_tap_event value is itself a JSON string, which Gson turns into a
                // HashMap of event parameters.
                Map<String, Object> parameters = gson
                        .fromJson(jObject.getString("clever_tap_event"), HashMap.class);

                try {
                    // Each of the four date keys that is present is reformatted to the US date
                    // format; if one fails the rest are skipped, but the event is still sent with
                    // whatever was converted.
                    if (parameters.containsKey("order_date_d2d")) {
                        String date = parameters.get("order_date_d2d").toString();
                        parameters.put("order_date_d2d", AnalyticsTracker.parseDate(date, AppUtils.dateFormatUs));
                    }
                    if (parameters.containsKey("order_date_bus")) {
                        String date = parameters.get("order_date_bus").toString();
                        parameters.put("order_date_bus", AnalyticsTracker.parseDate(date, AppUtils.dateFormatUs));
                    }
                    if (parameters.containsKey("travel_date")) {
                        String date = parameters.get("travel_date").toString();
                        parameters.put("travel_date", AnalyticsTracker.parseDate(date, AppUtils.dateFormatUs));
                    }
                    if (parameters.containsKey("cancellation_date")) {
                        String date = parameters.get("cancellation_date").toString();
                        parameters.put("cancellation_date", AnalyticsTracker.parseDate(date, AppUtils.dateFormatUs));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AnalyticsTracker tracker = new AnalyticsTracker(this);
                tracker.sendEvent(parameters, getString(R.string.analytics_d2d_cancellation_done));
            } catch (Exception e) {
                // analytics failures do not stop the cancellation flow
            }
            // Runs even when the analytics step threw, because that failure is caught above.
            cancelDialog.dismiss();

            if (!fromDeepLink) {
                PassSyncer syncer = new PassSyncer(this);
                syncer.fetchPasses();
            }

            Intent cancelledScreen = new Intent(this, DToDCanceledActivity.class);
            cancelledScreen.putExtra("D_TO_D_DATA", tripDetails.toString());
            startActivity(cancelledScreen);
            // RESULT_OK also makes DToDCabDetailActivity close, since it finishes on an OK result
            // for request 1311.
            setResult(RESULT_OK);
            finish();
        } else if (responseId == 2) {
            // A failed details fetch shows the error dialog and populates nothing.
            if (!success) {
                AppUtils
                        .showErrorDialogAndFinish(this, getString(R.string.server_error));
                return;
            }
            try {
                populateDetails(jObject);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (submitButton.getId() == v.getId()) {
            onCancelRequested();
        }
    }
}
