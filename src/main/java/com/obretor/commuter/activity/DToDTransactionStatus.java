/*
 * Shows the outcome screen after a door-to-door trip payment, driven entirely by extras on the
 * launching intent. onCreate binds the views and then loadTripData reads the booking, the success
 * flag and the JSON payloads. On success it logs the charge to analytics, starts a pass sync,
 * offers the rating dialog, and fills the departure and return cards only when the matching pickup
 * address is present. On failure it hides the scrolling content and shows an error with the
 * amount. onClick routes the submit button to the main screen on success or simply closes on
 * failure, and the two store buttons open the app stores.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.obretor.commuter.R;
import com.obretor.commuter.models.TripBooking;
import com.obretor.commuter.widget.CustomTextView;

import app.social.login.BaseActivity;
import app.booking3.PassSyncer;
import app.util.AnalyticsTracker;
import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DToDTransactionStatus extends BaseActivity implements View.OnClickListener {

    private LinearLayout departureLayout;
    private LinearLayout returnLayout;
    private CustomTextView status;
    private CustomTextView statusDesc;
    private ImageView appleAppButton;
    private ImageView androidAppButton;
    private CustomTextView submitButton;
    /**
     * Booking deserialized from the "D_TO_D_DATA" extra; both fill methods and the failure message
     * read it, so it must be set before either runs.
     */
    private TripBooking dToDData;
    /**
     * Stored as the inverse of "is_success"; getBoolean returns false for a missing key, so an
     * intent without that extra is treated as a failed payment.
     */
    private boolean isFailed;
    private LinearLayout errorLayout;
    private CustomTextView failedDesc;
    /**
     * Bound to the same nsv_main view as contentScrollView: this reference is hidden on failure,
     * the other is handed to attachScrollView.
     */
    private NestedScrollView mainScrollView;
    private boolean showBookPassCall;
    private NestedScrollView contentScrollView;

    /**
     * Parsed from the "responseData" extra and passed to analytics in handleResponse.
     */
    private JSONObject responseJson;
    private JSONObject paymentJson;
    private CustomTextView departureTrip;
    private CustomTextView departureDate;
    private CustomTextView departureTimeRange;
    private CustomTextView departureTripDesc;
    private CustomTextView departureLocation;
    private CustomTextView departurePickLocation;
    private CustomTextView departureDropLocation;
    private CustomTextView returnPickLocation;
    private CustomTextView returnDropLocation;
    private CustomTextView pickupTrip;
    private CustomTextView pickupDate;
    private CustomTextView pickupTimeRange;
    private CustomTextView pickupTripDesc;
    private CustomTextView pickupLocation;

    /**
     * Sets both the install-days and launch-times thresholds to zero, so neither condition imposes
     * a waiting period, and removes the "later" choice from the dialog. The listener only logs the
     * chosen rating.
     */
    private void setupTracking() {
        hotchemi.android.rate.AppRate.with(this)

                .setInstallDays(0)

                .setLaunchTimes(0)

                .setShowLaterButton(false)

                .setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                    @Override
                    public void onClickButton(int rating) {
                        // The rating is logged under MainActivity's class name as the tag and has
                        // no other effect here.
                        Log.d(MainActivity.class.getName(),
                                Integer.toString(rating));
                    }
                }).monitor();
        // Runs after monitor() and before the condition check, so the check is made right after
        // the stored settings are cleared.
        hotchemi.android.rate.AppRate.with(this).clearSettingsParam();
        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Must run before loadTripData, which writes to these views. The views named pickup* belong to
     * the return card, and the departure* views belong to the outbound card.
     */
    private void bindViews() {
        contentScrollView = findViewById(R.id.nsv_main);

        status = findViewById(R.id.tv_status);
        statusDesc = findViewById(R.id.tv_status_desc);
        errorLayout = findViewById(R.id.ll_error);
        failedDesc = findViewById(R.id.tv_failed_desc);

        departureLayout = findViewById(R.id.ll_departure);
        returnLayout = findViewById(R.id.ll_return);
        appleAppButton = findViewById(R.id.tv_apple_app);
        androidAppButton = findViewById(R.id.tv_android_app);

        mainScrollView = findViewById(R.id.nsv_main);

        submitButton = findViewById(R.id.btn_submit);

        pickupTrip=findViewById(R.id.tv_trip_p);
        pickupDate=findViewById(R.id.tv_date_p);
        pickupTimeRange=findViewById(R.id.tv_time_range_p);
        pickupTripDesc=findViewById(R.id.tv_trip_desc_p);
        pickupLocation=findViewById(R.id.tv_location_p);

        departurePickLocation = findViewById(R.id.tv_pick_location);
        departureDropLocation = findViewById(R.id.tv_drop_location);

        returnPickLocation = findViewById(R.id.tv_pick_location_return);
        returnDropLocation = findViewById(R.id.tv_drop_location_return);

        departureTrip=findViewById(R.id.tv_trip);
        departureDate=findViewById(R.id.tv_date);
        departureTimeRange=findViewById(R.id.tv_time_range);
        departureTripDesc=findViewById(R.id.tv_trip_desc);
        departureLocation=findViewById(R.id.tv_location);


        // All three buttons share this activity as their listener; onClick tells them apart by
        // view id.
        appleAppButton.setOnClickListener(this);
        androidAppButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * getExtras() is dereferenced directly, so the intent must carry extras even when the payment
     * failed.
     */
    private void loadTripData() {

        dToDData = (TripBooking) getIntent().getExtras().getSerializable("D_TO_D_DATA");
        isFailed = !getIntent().getExtras().getBoolean("is_success");
        showBookPassCall = getIntent().getExtras().getBoolean("isShowBookPassCall");

        if (!isFailed) {
            setupTracking();

            // The pass sync starts here on entry, and the submit button in onClick starts it
            // again.
            new PassSyncer(this).fetchPasses();

            // A parse failure is only printed: analytics for the charge is then skipped, but the
            // trip cards are still filled below.
            try {
                responseJson = new JSONObject(getIntent().getExtras().getString("responseData"));
                handleResponse(responseJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                paymentJson = new JSONObject(getIntent().getExtras().getString("paymentData"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // All cards are hidden first and each is revealed only if its pickup address is
            // non-empty. For example, a booking with only a departure pickup address shows just
            // the departure card. The return card is gated on the return pickup address even when
            // the return leg is a drop-off.
            departureTrip.setVisibility(View.GONE);
            departureLayout.setVisibility(View.GONE);
            pickupTrip.setVisibility(View.GONE);
            returnLayout.setVisibility(View.GONE);

            if (dToDData.getDeparturePickupAddress() != null && dToDData.getDeparturePickupAddress().length() > 0) {
                fillPickupTrip();
                departureTrip.setVisibility(View.VISIBLE);
                departureLayout.setVisibility(View.VISIBLE);
            }

            if (dToDData.getReturnPickupAddress() != null && dToDData.getReturnPickupAddress().length() > 0) {
                fillReturnTrip();
                pickupTrip.setVisibility(View.VISIBLE);
                returnLayout.setVisibility(View.VISIBLE);
            }

        } else {
            // The failure path shows only the error layout. If getAmount() gives 25, the text
            // reads "Transaction for $ 25 has failed. Please try again.".
            mainScrollView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            failedDesc.setText("Transaction for $ " + dToDData.getAmount() + " has failed. Please try again.");
            // The relabelled button keeps the same handler; with isFailed set, onClick just
            // finishes this screen.
            submitButton.setText(getString(R.string.try_again_text));
        }
    }

    /**
     * Forwards the payment response and the booking to AnalyticsTracker.logD2dCharged.
     */
    private void handleResponse(JSONObject responseJson) {
        new AnalyticsTracker(this).logD2dCharged(responseJson, dToDData);
    }

    /**
     * A service type of "D", matched ignoring case, selects the pickup wording, the long-formatted
     * date and the departure pickup address. Any other value selects the drop-off wording, the raw
     * date string and the departure drop address. A null service type throws here.
     */
    private void fillPickupTrip() {

        SpannableString spanString;
        if (dToDData.getDepartureServiceType().equalsIgnoreCase("D")) {
            departureTrip.setText("PICK UP IN " + dToDData.getPickupCity());
            departureDate.setText(AppUtils.formatDateLong(dToDData.getDate()));
            departureTimeRange.setText("We'll get you to the bus stop 15 minutes before the bus departs.");

            departurePickLocation.setText(getString(R.string.pick_up_at));
            departureDropLocation.setText(getString(R.string.pickup_location));

            spanString = new SpannableString(dToDData.getDeparturePickupAddress());

        } else {
            departureTrip.setText("DROP OFF IN " + dToDData.getDropCity());
            departureDate.setText(dToDData.getDate());
            departureTimeRange.setText("Your cab will be waiting for you at the bus stop.");

            departurePickLocation.setText(getString(R.string.drop_off_at));
            departureDropLocation.setText(getString(R.string.drop_location));
            spanString = new SpannableString(dToDData.getDepartureDropAddress());
        }
        // The underline spans the whole address; an empty address yields a zero-length span.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        departureLocation.setText(spanString);
    }

    /**
     * Mirrors fillPickupTrip for the return leg and writes into the pickup* views. The city and
     * date come from the same booking-wide getters, so both cards show the same date.
     */
    private void fillReturnTrip() {

        SpannableString spanString;

        if (dToDData.getReturnServiceType().equalsIgnoreCase("D")) {
            pickupTrip.setText("PICK UP IN " + dToDData.getPickupCity());
            pickupDate.setText(AppUtils.formatDateLong(dToDData.getDate()));
            pickupTimeRange.setText("We'll get you to the bus stop 15 minutes before the bus departs.");

            returnPickLocation.setText(getString(R.string.pick_up_at));
            returnDropLocation.setText(getString(R.string.pickup_location));

            spanString = new SpannableString(dToDData.getReturnPickupAddress());

        } else {
            pickupTrip.setText("DROP OFF IN " + dToDData.getDropCity());
            pickupDate.setText(dToDData.getDate());
            pickupTimeRange.setText("Your cab will be waiting for you at the bus stop.");

            returnPickLocation.setText(getString(R.string.drop_off_at));
            returnDropLocation.setText(getString(R.string.drop_location));

            spanString = new SpannableString(dToDData.getReturnDropAddress());

        }

        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pickupLocation.setText(spanString);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // The pass sync runs on submit whatever the outcome.
        if (v.getId() == submitButton.getId()) {
            new PassSyncer(this).fetchPasses();
            if (!isFailed) {
                Intent i = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive this intent,
                // with the activities above it removed, and the extra flags the pass-generated
                // case.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("isPassGeneratedCall", true);
                startActivity(i);
                finish();
            } else {
                finish();
            }
        } else if (v.getId() == appleAppButton.getId()) {
            AppUtils.openAppStore(this);

        } else if (v.getId() == androidAppButton.getId()) {
            AppUtils.openPlayStore(this);
        }
    }

    /**
     * The order matters: views are bound before loadTripData writes to them, and attachScrollView
     * receives the nsv_main scroll view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d_to_d_transaction_status);

        bindViews();
        loadTripData();
        setupToolbar();
        attachScrollView(contentScrollView);
    }
}
