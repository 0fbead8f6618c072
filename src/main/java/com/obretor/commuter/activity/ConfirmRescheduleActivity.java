/*
 * Shows a reschedule confirmation screen. onCreate sets up the toolbar and the analytics screen
 * name, then loadIntentData copies into fields the order, ticket amounts, passenger lists and
 * voucher data from the launching intent's extras, plus a guest flag from shared preferences.
 * After that, bindViews looks up the current-trip and "to be" TextViews. The voucher price and
 * code depend on shared preference state and on the AppController profile, so the same extras can
 * give different field values.
 */
package com.obretor.commuter.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.PassengerDetails;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConfirmRescheduleActivity extends BaseActivity {

    TextView passengerNameView;
    TextView fromDateView;
    TextView fromTimeView;
    TextView fromLocationView;
    TextView fromStopView;
    TextView toDateView;
    TextView toTimeView;
    TextView toLocationView;
    TextView toStopView;
    TextView continueButton;

    TextView toBePassengerNameView;
    TextView toBeFromDateView;
    TextView toBeFromTimeView;
    TextView toBeFromLocationView;
    TextView toBeFromStopView;
    TextView toBeToDateView;
    TextView toBeToTimeView;
    TextView toBeToLocationView;
    TextView toBeToStopView;
    OrderInfo orderInfo;
    String orderReference;
     double onwardTicketAmount;
     double onwardTotalTicketAmount;
     double returnTicketAmount;
     double returnTotalTicketAmount;
     double totalTicketAmount;
    String orderDescription;
    /**
     * Both lists stay null when there are no extras or the extras lack the matching key.
     */
    ArrayList<String> passengerNames = null;
    ArrayList<PassengerDetails> passengerDetails = null;
    JSONObject voucherResponse;
    double voucherPrice;
    String voucherCode;
    JSONObject voucherJson;
    float totalFare = 0;
    String ticketId = null;
    long timestamp = 0;
    long reservationId = -1;
    int selectionCount = 0;
    boolean guestLogin = false;
    boolean rescheduled = false;
    int retryCount =0;

    static {
        // Runs once when the class loads, before any instance exists, and lets AppCompat inflate
        // vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    boolean voucherSelected;
    private FirebaseAnalytics analytics;
    TextView titleView;

    /**
     * The whole body is in one try block, so a malformed voucher JSON string stops parsing at that
     * point. Fields assigned before the failing step keep their values and later ones keep their
     * defaults. The activity still continues.
     */
    private void loadIntentData() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                orderInfo = (OrderInfo) extras.getParcelable("orderInfo");
                onwardTicketAmount = extras.getDouble("onWardTcktAmt", 0.0);
                onwardTotalTicketAmount = extras.getDouble("onWardTtlTcktAmt", 0.0);
                returnTicketAmount = extras.getDouble("returnTcktAmt", 0.0);
                returnTotalTicketAmount = extras.getDouble("returnTtlTcktAmt", 0.0);
                // Missing amount extras default to 0.0, so a one-way order totals only the onward
                // side. For example, an onward total of 12.5 with no return total gives 12.5 + 0.0
                // = 12.5.
                totalTicketAmount = onwardTotalTicketAmount + returnTotalTicketAmount;
                passengerNames = extras.getStringArrayList("psngrLst");
                passengerDetails = extras.getParcelableArrayList("psgrDetailList");

                voucherSelected = extras.getBoolean("isVoucherSelected", false);
                String vchrJson = extras.getString("vocherJson", null);
                // The guest flag has to be read before the voucher JSON is parsed, because the
                // voucher price rule below depends on it. A missing key leaves guestLogin false.
                SharedPreferences pref = getApplicationContext().getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
                if (pref.contains("isGuestLogin")) {
                    guestLogin = pref.getBoolean("isGuestLogin", false);
                }
                if (vchrJson != null) {
                    voucherJson = new JSONObject(vchrJson);
                    // voucherPrice is taken only for non-guest users, and only when the voucher
                    // says is_purchased is false and carries a price. In every other case it stays
                    // 0.0.
                    if (!guestLogin && voucherJson.has("is_purchased") && !voucherJson.getBoolean("is_purchased") && voucherJson.has("price")) {
                        voucherPrice = voucherJson.getDouble("price");
                    }
                    if (voucherJson.has("code")) {
                        voucherCode = voucherJson.getString("code");
                    }
                    // The voucher response extra is only looked at when a voucher JSON string was
                    // passed.
                    String vchrResponse = extras.getString("voucherResponse", null);
                    if (vchrResponse != null) {
                        voucherResponse = new JSONObject(vchrResponse);
                    }
                }
            }
            // orderReference and orderDescription come from the order's getCurrency and
            // getTimeZone values. Without an orderInfo extra both stay null.
            if (orderInfo != null) {
                orderReference = orderInfo.getCurrency();
                orderDescription = orderInfo.getTimeZone();

            }
            // This runs even when there are no extras. A non-empty stop type on the profile
            // replaces any voucherCode taken from the voucher JSON.
            RouteMapInfo routeInfo = AppController.getInstance().getProfile();
            if (routeInfo != null && routeInfo.getStopType() != null && !routeInfo.getStopType().equalsIgnoreCase("")) {
                voucherCode = routeInfo.getStopType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only looks up views, so it must run after setContentView, or every field would be null.
     */
    private void bindViews() {
        passengerNameView = findViewById(R.id.passengerName);
        fromDateView = findViewById(R.id.fromDate);
        fromTimeView = findViewById(R.id.fromTime);
        fromLocationView = findViewById(R.id.fromLocation);
        fromStopView = findViewById(R.id.fromStop);
        toDateView = findViewById(R.id.toDate);
        toTimeView = findViewById(R.id.toTime);
        toLocationView = findViewById(R.id.toLocation);
        toStopView = findViewById(R.id.toStop);
        continueButton = findViewById(R.id.continue_btn);

        toBePassengerNameView = findViewById(R.id.toBepassengerName);
        toBeFromDateView = findViewById(R.id.toBefromDate);
        toBeFromTimeView = findViewById(R.id.toBefromTime);
        toBeFromLocationView = findViewById(R.id.toBefromLocation);
        toBeFromStopView = findViewById(R.id.toBefromStop);
        toBeToDateView = findViewById(R.id.toBetoDate);
        toBeToTimeView = findViewById(R.id.toBetoTime);
        toBeToLocationView = findViewById(R.id.toBetoLocation);
        toBeToStopView = findViewById(R.id.toBetoStop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_reschedule);
        analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.obretor_text));
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        setSupportActionBar(toolbar);
        AppController.getInstance().startRegistrationService(this);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        analytics.setCurrentScreen(ConfirmRescheduleActivity.this, getResources().getString(R.string.payment_summary_title), null);

        // Intent data is loaded before the views are looked up. Both steps happen after the
        // toolbar setup.
        loadIntentData();
        bindViews();
    }
}
