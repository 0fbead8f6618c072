/*
 * Drives the trip summary screen shown before payment. It reads the shared order object, computes
 * the leg amounts, renders the onward and return legs and builds editable passenger rows. It also
 * manages one voucher, which can be fetched, shown, added, priced through a coupon request and
 * removed. Voucher state lives in voucherJson, voucherResponse and the voucherApplied,
 * voucherSelected and voucherAdded flags, while checkoutPending carries a pay tap across
 * asynchronous voucher responses and login screens. Results from the register, country-code and
 * payment screens come back through onActivityResult, which sets resumeAction so the next onResume
 * decides whether vouchers are fetched again.
 */
package com.obretor.commuter.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appsflyer.AppsFlyerLib;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.obretor.commuter.R;
import com.obretor.commuter.models.LuggageAddOnModel;
import com.obretor.commuter.models.PassengerDetails;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.utils.StopInfo;
import com.obretor.commuter.webservices.AppController;
import com.obretor.commuter.widget.CustomTextInputlayout;

import app.social.login.BaseActivity;
import app.util.AnalyticsHelper;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.CountryCodeLoader;
import app.util.NetworkConfig;
import app.util.PassInfo;
import app.places.VoucherPurchase;
import app.booking3.QueryBuilder;
import app.booking3.StopsCallback;
import app.booking3.TripOrderApi;
import app.booking3.ValidateCouponTask;
import app.booking3.VoucherFetcher;
import app.booking3.WalletBalanceRequest;
import dialog.ShowMeLaterDialog;
import network.NetworkChecker;
import app.data.CommuterContract;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckOutActivity extends BaseActivity implements View.OnClickListener {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Taken from AppController when this activity object is constructed, so at that moment it is
     * the same order object other code reaches through AppController. The setStatus,
     * resetSelection, setPaid and setAttachments calls in this screen change that shared object.
     */
    OrderInfo orderInfo = AppController.orderInfo;
    ScrollView scrollView;
    /**
     * The plain return* views belong to the short return layout used when getApproved is false.
     * The longReturn* views belong to the long layout used when getApproved is true.
     * populateSummary makes at most one of the two visible.
     */
    LinearLayout ticketHeader, returnLayout, onwardsLayout, passengerDetailTitle, checkoutButtonLayout, loginLayout, closeIconLayout;
    LinearLayout passengerContainer, longReturnLayout, messageCardLayout;
    TextView firstEditButton, secondEditButton, firstPassengerCount, secondPassengerCount, dateMonth, returnDateText, buyButton, removeButton, onwardUpdatedAmount, returnUpdatedAmount;
    TextView partnerTripVoucherText, learnTextView, successText, payNowButton;
    TextView noOfAdult, routeName, commReturnRouteName, firstTicketAmount, returnTicketTotal;
    TextView pickTime, pickTimeSuffix, pickStopName, dropStopName, dropTime, dropTimeSuffix;
    TextView returnPickTime, returnPickTimeSuffix, returnPickStopName, returnDropTime, returnDropTimeSuffix, returnDropStopName;
    TextView longReturnPickTime, longReturnPickTimeSuffix, longReturnPickStopName, longReturnDropTime, longReturnDropTimeSuffix, longReturnDropStopName;
    TextView longReturnDateMonth, returnYear, longReturnRouteName, voucherActionText, proceedToCheckout;
    ConstraintLayout successConstraintLayout;
    CardView voucherCardView, voucherSuccessCardView;
    FrameLayout voucherFrameLayout;
    LinearLayout successContainer, voucherNotApplicableLayout;
    ImageView successImage;
    boolean voucherLearnMore;
    View voucherLayout;
    /**
     * The voucher offered on this screen. It comes from the voucherJsonObject extra or from the
     * first entry of the my_vouchers response. The remove button sets it back to null, and
     * syncTripFromDatabase may overwrite its duration_in_days and trips_left values from the local
     * table.
     */
    JSONObject voucherJson;
    /**
     * Holds the last coupon response whose statusCode was 200. trackCheckout forwards it to the
     * payment summary as text when a voucher is selected or the user is a guest.
     */
    JSONObject voucherResponse;
    /**
     * When set, onVoucherResponse draws discounts from the coupon response and strikes through the
     * original fares. Clearing it makes later responses leave the fares undiscounted.
     */
    boolean voucherApplied;
    boolean guestLogin;
    String guestEmail = null;
    /**
     * Forwarded to the payment summary as isVoucherSelected. Together with guestLogin, it decides
     * whether any voucher extras are attached to that intent.
     */
    boolean voucherSelected;
    /**
     * Set by a pay tap. While it is set, a later coupon response, database sync or login result
     * resumes the payment path, and validatePassengers runs its phone-number check.
     * validatePassengers clears it when that check counts any invalid number.
     */
    boolean checkoutPending;
    String departureDate = "", returnDateValue = "";
    /**
     * Set when a passenger row's guest-email edit opens the register screen. In onActivityResult
     * it stops the returned email from starting payment directly.
     */
    boolean guestEmailRequested;
    // resumeAction: 1 and 2 fetch vouchers on resume, 3 skips it
    long userId, resumeAction = 0;
    /**
     * Shown just before each RegisterActivity launch and dismissed in onResume when the user comes
     * back. It is assigned at the end of onCreate, so it is still null while populateSummary runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Both lists are rebuilt together by collectPassengers and validatePassengers, with index i
     * matching passenger row i. savePassengers and trackCheckout use whatever the most recent
     * rebuild left.
     */
    ArrayList<String> passengerNames = null;
    ArrayList<PassengerDetails> passengers = null;
    private FirebaseAnalytics analytics;
    /**
     * Set when the user adds the voucher through proceed-to-checkout, or when a coupon-enabled
     * voucher with a code is processed. onVoucherResponse then shows the summary in its added form
     * and offers Remove.
     */
    boolean voucherAdded;

    /**
     * Binds every view before anything else because populateSummary writes into them. It then
     * fills the screen and only after that attaches the listeners and creates the progress dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_layout);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        super.setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText("Trip Summary");


        closeIconLayout = (LinearLayout) findViewById(R.id.close_icon_layout);
        successImage = (ImageView) findViewById(R.id.Sucess_iv);
        analytics = FirebaseAnalytics.getInstance(this);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        messageCardLayout = (LinearLayout) findViewById(R.id.msg_card_layout);
        voucherActionText = (TextView) findViewById(R.id.remove);
        proceedToCheckout = (TextView) findViewById(R.id.procced_to_checkout);
        checkoutButtonLayout = (LinearLayout) findViewById(R.id.checkout_button_layout);
        onwardUpdatedAmount = (TextView) findViewById(R.id.onward_ticket_updated_amount);
        returnUpdatedAmount = (TextView) findViewById(R.id.return_ticket_updated_amount);
        payNowButton = (TextView) findViewById(R.id.pay_now);
        // Reports the checkout screen name to Firebase Analytics, so events logged afterwards are
        // attributed to this screen.
        analytics.setCurrentScreen(this, getResources().getString(R.string.checkout_screen), null);
        voucherCardView = (CardView) findViewById(R.id.voucher_cardView);
        successContainer = (LinearLayout) findViewById(R.id.suc_layout);
        successConstraintLayout = (ConstraintLayout) findViewById(R.id.sucess_constraint_layout);
        voucherFrameLayout = (FrameLayout) findViewById(R.id.voucher_frame_layout);

        voucherSuccessCardView = (CardView) findViewById(R.id.voucher_success_cardView);
        voucherNotApplicableLayout = (LinearLayout) findViewById(R.id.voucher_not_applicable_ll);

        voucherLayout = findViewById(R.id.voucher_layout);

        partnerTripVoucherText = (TextView) findViewById(R.id.partnerTrip_voucher_tv);
        learnTextView = (TextView) findViewById(R.id.learn_tv);
        buyButton = (TextView) findViewById(R.id.buy_button_tv);
        removeButton = (TextView) findViewById(R.id.remove_button_tv);
        messageCardLayout = (LinearLayout) findViewById(R.id.msg_card_layout);
        successText = (TextView) findViewById(R.id.success_tv);
        // initialize the return trip views
        longReturnPickTime = (TextView) findViewById(R.id.return_pick_time);
        longReturnPickTimeSuffix = (TextView) findViewById(R.id.return_pick_time_suffix);
        longReturnPickStopName = (TextView) findViewById(R.id.return_pick_stop_name);
        longReturnDropTime = (TextView) findViewById(R.id.return_drop_time);
        longReturnDropTimeSuffix = (TextView) findViewById(R.id.return_drop_time_suffix);
        longReturnDropStopName = (TextView) findViewById(R.id.return_drop_stop_name);
        returnDateText = (TextView) findViewById(R.id.return_date);
        longReturnDateMonth = (TextView) findViewById(R.id.long_route_return_date_month);
        returnYear = (TextView) findViewById(R.id.return_year);
        longReturnRouteName = (TextView) findViewById(R.id.long_return_route_name);
        // initialize the views
        firstTicketAmount = (TextView) findViewById(R.id.first_ticket_amount);
        returnTicketTotal = (TextView) findViewById(R.id.return_ticket_total);
        longReturnLayout = (LinearLayout) findViewById(R.id.long_route_return_layout);
        noOfAdult = (TextView) findViewById(R.id.no_of_adult);
        dateMonth = (TextView) findViewById(R.id.date_month);
        routeName = (TextView) findViewById(R.id.route_name);
        commReturnRouteName = (TextView) findViewById(R.id.comm_return_route_name);
        ticketHeader = (LinearLayout) findViewById(R.id.ticket_header);
        pickTime = (TextView) findViewById(R.id.pick_time);
        pickTimeSuffix = (TextView) findViewById(R.id.pick_time_suffix);
        pickStopName = (TextView) findViewById(R.id.pick_stop_name);
        dropTime = (TextView) findViewById(R.id.drop_time);
        dropTimeSuffix = (TextView) findViewById(R.id.drop_time_suffix);
        dropStopName = (TextView) findViewById(R.id.drop_stop_name);
        returnPickTime = (TextView) findViewById(R.id.retrn_pick_time);
        returnPickTimeSuffix = (TextView) findViewById(R.id.retrn_pick_time_suffix);
        returnPickStopName = (TextView) findViewById(R.id.retrn_pick_stop_name);
        returnDropTime = (TextView) findViewById(R.id.retrn_drop_time);
        returnDropTimeSuffix = (TextView) findViewById(R.id.retrn_drop_time_suffix);
        returnDropStopName = (TextView) findViewById(R.id.retrn_drop_stop_name);
        returnLayout = (LinearLayout) findViewById(R.id.retrn);
        onwardsLayout = (LinearLayout) findViewById(R.id.onwards);
        firstEditButton = (TextView) findViewById(R.id.first_edit_button);
        secondEditButton = (TextView) findViewById(R.id.second_edit_button);
        firstPassengerCount = (TextView) findViewById(R.id.first_passenger_count);
        secondPassengerCount = (TextView) findViewById(R.id.second_passenger_count);
        passengerDetailTitle = (LinearLayout) findViewById(R.id.psngr_detail_title);
        passengerContainer = (LinearLayout) findViewById(R.id.passenger_field_container);
        loginLayout = (LinearLayout) findViewById(R.id.login_layout);
        // The short return layout starts hidden. populateSummary makes the right return layout
        // visible only for orders where getAccepted is true.
        returnLayout.setVisibility(View.GONE);
        // All six stop-name views share the activity's onClick. That handler opens the stop-detail
        // page named by each view's tag, which populateSummary sets to the stop's notes.
        pickStopName.setOnClickListener(this);
        dropStopName.setOnClickListener(this);
        returnPickStopName.setOnClickListener(this);
        returnDropStopName.setOnClickListener(this);
        longReturnPickStopName.setOnClickListener(this);
        longReturnDropStopName.setOnClickListener(this);
        // method called to populate data in view
        populateSummary();
        trackPageView();
        // Login banner for guests. It logs the tap and opens the register screen with the Login
        // action and request code 1, and the outcome returns through onActivityResult. No click
        // can arrive before onCreate has finished and assigned progressDialog.
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker tracker = new AnalyticsTracker(CheckOutActivity.this);
                tracker.logVoucherLoginClick(true);
                progressDialog.show();
                Intent intent = new Intent(CheckOutActivity.this, RegisterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("comingFromWhichScreen", "voucherCheckout");
                intent.putExtra("voucherAction", "Login");
                startActivityForResult(intent, 1);
            }
        });

        // Sets checkoutPending first, because validatePassengers only checks phone numbers while
        // the flag is set. Orders with getApproved false get no passenger rows from
        // populateSummary, so they skip validation and go straight to proceedToPayment.
        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkoutPending = true;
                analytics.logEvent(getString(R.string.analytics_trip_summary_continue), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_trip_summary_continue), null);
                if (orderInfo.getApproved()) {
                    if (validatePassengers(false)) {
                        proceedToPayment();
                    }
                } else
                    proceedToPayment();
            }
        });


        // Sends the user back to change the onward leg, and does nothing when the shared order is
        // null. With getAccepted true the order is uncancelled, set to status 1 and its selection
        // reset, and a RETURN broadcast marked isDepartRouteSelection goes out. Otherwise an EDIT
        // broadcast is sent. This screen finishes in both cases.
        firstEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderInfo != null) {
                    if (orderInfo.getAccepted()) {
                        orderInfo.setCancelled(false);
                        orderInfo.setStatus(1);
                        orderInfo.resetSelection();
                        if (orderInfo.getApproved()) {
                            trackEdit(true, true, true);
                        } else {
                            trackEdit(false, true, true);
                        }
                        // setPackage limits the broadcast to this app's own package, so only
                        // receivers inside the app get it.
                        Intent returnIntent = new Intent("com.obretor.commuter.RETURN");
                        returnIntent.putExtra("isDepartRouteSelection", true);
                        returnIntent.setPackage(getPackageName());
                        sendBroadcast(returnIntent);
                    } else {
                        if (orderInfo.getApproved()) {
                            trackEdit(true, true, false);
                        } else {
                            trackEdit(false, true, false);
                        }
                        orderInfo.setStatus(1);
                        orderInfo.resetSelection();
                        Intent editIntent = new Intent("com.obretor.commuter.EDIT");
                        editIntent.setPackage(getPackageName());
                        sendBroadcast(editIntent);
                    }
                    finish();
                }
            }
        });

        // Mirrors the onward edit for the return leg. With getAccepted true it sets status 2 and
        // marks the RETURN broadcast with isReturnRouteSelection.
        secondEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderInfo != null) {
                    if (orderInfo.getAccepted()) {
                        orderInfo.setCancelled(false);
                        orderInfo.setStatus(2);
                        orderInfo.resetSelection();
                        if (orderInfo.getApproved()) {
                            trackEdit(true, false, true);
                        } else {
                            trackEdit(false, false, true);
                        }
                        Intent returnIntent = new Intent("com.obretor.commuter.RETURN");
                        returnIntent.putExtra("isReturnRouteSelection", true);
                        returnIntent.setPackage(getPackageName());
                        sendBroadcast(returnIntent);
                    } else {
                        orderInfo.resetSelection();
                        if (orderInfo.getApproved()) {
                            trackEdit(true, false, false);
                        } else {
                            trackEdit(false, false, false);
                        }
                        Intent editIntent = new Intent("com.obretor.commuter.EDIT");
                        editIntent.setPackage(getPackageName());
                        sendBroadcast(editIntent);
                    }
                    finish();
                }
            }
        });

        /* click Listener on the voucher action text (Learn more / Remove) */

        voucherActionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same text view acts as two buttons. Its current label is compared
                // case-insensitively with the learn-more and remove string resources to pick a
                // branch, and updateVoucherView and onVoucherResponse switch that label.
                try {
                    String actionText = voucherActionText.getText().toString();
                    if (actionText.equalsIgnoreCase(getResources().getString(R.string.learn_more_string))) {
                        try {
                            /* Track Event */
                            Map<String, Object> params = new HashMap<>();
                            Bundle firebaseBundle = new Bundle();
                            params.put("screen_name", "Trip Summary");
                            firebaseBundle.putString("screen_name", "Trip Summary");
                            analytics.logEvent(getString(R.string.analytics_voucher_learn_more), firebaseBundle);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_voucher_learn_more), params);
                        } catch (Exception exception) {
                            /* Dont do Anything */
                        }
                        try {
                            // The tnc field holds the terms text. Its templates are filled from
                            // the voucher itself and trailing whitespace is trimmed before the
                            // text goes to VoucherLearnMoreActivity. Without a tnc field nothing
                            // opens.
                            if (voucherJson != null && voucherJson.has("tnc")) {
                                String learnMore = voucherJson.getString("tnc");
                                String replacedString = new AppUtils().replaceTemplates(learnMore, voucherJson, null, true, false);
                                Intent learnIntent = new Intent(CheckOutActivity.this, VoucherLearnMoreActivity.class);
                                learnIntent.putExtra("LearnMore", AppUtils.trimTrailingWhitespace(replacedString));
                                if (orderInfo != null) {
                                    learnIntent.putExtra("isLongRoute", orderInfo.getApproved());
                                }
                                startActivity(learnIntent);
                                voucherLearnMore = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (actionText.equalsIgnoreCase(getResources().getString(R.string.remove_string))) {
                        try {
                            /* Track Event */
                            Map<String, Object> params = new HashMap<>();
                            Bundle firebaseBundle = new Bundle();
                            params.put("screen_name", "Trip Summary");
                            firebaseBundle.putString("screen_name", "Trip Summary");
                            analytics.logEvent(getString(R.string.analytics_remove_voucher), firebaseBundle);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_remove_voucher), params);
                        } catch (Exception exception) {
                            /* Dont do Anything */
                        }
                        // Removing clears every voucher flag, plus the order's paid flag and
                        // options, so a later payment carries no voucher. It then re-runs
                        // updateVoucherState with isNeedToVerify false and the refresh flag set.
                        voucherLearnMore = false;
                        voucherApplied = false;
                        voucherSelected = false;
                        voucherAdded = false;
                        if (orderInfo != null) {
                            orderInfo.setPaid(false);
                            orderInfo.setOptionsJson(null);
                        }
                        // updateVoucherState reads voucherJson without checking for null, hence
                        // this guard.
                        if (voucherJson != null) {
                            updateVoucherState(false, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Keeps the voucher in a local before the field is cleared, so the summary can
                    // still be rendered from it. Afterwards voucherJson stays null until another
                    // voucher is loaded.
                    JSONObject jsonObject = voucherJson;
                    String actionText = removeButton.getText().toString();
                    if (actionText.equalsIgnoreCase(getString(R.string.remove_string))) {
                        try {
                            voucherJson = null;
                            successContainer.setVisibility(View.GONE);
                            AppController.orderInfo.setPaid(false);
                            AppController.orderInfo.setOptionsJson(null);
                            // Recomputes totalAmount and puts the fare views back into their
                            // plain, undiscounted look.
                            refreshAmountDisplay();
                            Map<String, String> tokens = new AppUtils().parseVoucherDescription(jsonObject);
                            showVoucherSummary(tokens, jsonObject, false, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Re-reads the stored user id and login state, because the register screen may have
        // changed them. Signed-in users add the voucher at once through applyVoucherPrice. Guests
        // are first sent to register with the voucherAdd action and request code 1.
        proceedToCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences mSharedPreferences = getApplicationContext()
                        .getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                userId = mSharedPreferences.getLong("user_id", 0);
                // A missing isGuestLogin key counts as a guest. The same rule is repeated
                // everywhere the flag is read.
                if (mSharedPreferences.contains("isGuestLogin")) {
                    guestLogin = mSharedPreferences.getBoolean("isGuestLogin", false);
                } else {
                    guestLogin = true;
                }
                if (!guestLogin) {

                    applyVoucherPrice();

                } else {
                    progressDialog.show();
                    Intent intent = new Intent(CheckOutActivity.this, RegisterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("comingFromWhichScreen", "voucherCheckout");
                    intent.putExtra("voucherAction", "voucherAdd");
                    startActivityForResult(intent, 1);
                }

            }
        });

        // Needs a network connection, and shows a toast without one. Otherwise it opens
        // ShowMeLaterDialog for the current voucher's id, and does nothing when the voucher has no
        // id.
        closeIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkChecker.isNetworkAvailable(CheckOutActivity.this)) {
                    try {
                        if (voucherJson != null && voucherJson.has("id")) {
                            ShowMeLaterDialog showMeLaterDialog = new ShowMeLaterDialog(CheckOutActivity.this, voucherJson.getLong("id"));
                            showMeLaterDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(CheckOutActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
            }
        });
        // Not cancelable, so the user cannot dismiss the dialog. onResume dismisses it when a
        // launched screen returns.
        progressDialog = new ProgressDialog(CheckOutActivity.this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        /* Add to Cart */
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.ADD_TO_CART, null);
    }

    /**
     * Adds the current voucher to this checkout and does nothing when voucherJson is null. The
     * analytics event is built from the voucher's id, price, duration_in_days and trip_amount; if
     * any is missing or not a number, only the tracking is skipped. voucherAdded is then set and
     * updateVoucherState runs in verify mode. That mode marks the voucher applied and requests a
     * quote when it has a code and AppController's start time is 0.
     */
    private void applyVoucherPrice() {
        try {
            if (voucherJson != null) {
                try {
                    VoucherPurchase voucherPurchase = new VoucherPurchase(
                            voucherJson.getLong("id"), Double.parseDouble(voucherJson.getString("price")), voucherJson.getInt("duration_in_days"),
                            Double.parseDouble(voucherJson.getString("trip_amount")), null);
                    trackVoucherAdded(voucherPurchase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                voucherAdded = true;
                totalAmount = onwardTotal + returnTotal;

                updateVoucherState(true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses an MM/dd/yyyy string into a Calendar. SimpleDateFormat is lenient by default, so
     * out-of-range fields roll over instead of failing. On a parse error or null input the trace
     * is printed and a Calendar at the current time is returned, so callers always get a value.
     */
    private Calendar parseDate(String inputDate) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        Date date;
        Calendar calendar = Calendar.getInstance();
        try {
            date = df.parse(inputDate);
            calendar.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendar;
    }

    // fare totals for the onward and return legs
    double orderAmount, inboundAmount, onwardTotal, returnTotal, outboundAmount, totalAmount;

    /**
     * Derives every leg amount from the order, with seats taken from getVehicleType, the passenger
     * count shown on screen. inboundAmount and outboundAmount are the bare fares (getOriginalPrice
     * and getFinalPrice times seats); these are displayed, sent for pricing and discounted.
     * onwardTotal adds getRate once and getRating per seat, and returnTotal adds getTipAmount per
     * seat. Example: 10, 8, 2 seats, 1.5, 0.5 and 0.25 give inbound 20, onwardTotal 1.5 + 10.5 × 2
     * = 22.5, outbound 16, returnTotal 16.5, orderAmount 36 and totalAmount 39.
     */
    private void computeTotals() {
        double onwardTicket = orderInfo.getFinalPrice();
        double returnTicket = orderInfo.getOriginalPrice();
        double seats = orderInfo.getVehicleType();
        double bookingFee = orderInfo.getRate();
        double facilityFee = orderInfo.getRating();
        double tip = orderInfo.getTipAmount();

        inboundAmount = (returnTicket * seats);
        onwardTotal = bookingFee + (returnTicket + facilityFee) * seats;

        outboundAmount = (onwardTicket * seats);
        returnTotal = (onwardTicket + tip) * seats;

        orderAmount = inboundAmount + outboundAmount;
        totalAmount = onwardTotal + returnTotal;
    }

    /**
     * Rebuilds passengerNames and passengers from every row in passengerContainer, trimming each
     * field, without any validation. With no rows both lists end up empty rather than null. A row
     * lacking the views that populatePassengers inflates makes this throw to the caller.
     */
    private void collectPassengers() {
        passengerNames = new ArrayList<>();
        passengers = new ArrayList<>();
        PassengerDetails passengerDetails = null;
        for (int i = 0; i < passengerContainer.getChildCount(); i++) {
            passengerDetails = new PassengerDetails();
            View fieldLayout = passengerContainer.getChildAt(i);
            TextInputEditText textView = fieldLayout.findViewById(R.id.passenger);
            TextView countryCode = (TextView) fieldLayout.findViewById(R.id.country_code_value);
            TextInputEditText phoneNum = (TextInputEditText) fieldLayout.findViewById(R.id.passenger_phn_num);
            passengerDetails.setCountryCode(countryCode.getText().toString().trim());
            passengerDetails.setName(textView.getText().toString().trim());
            passengerDetails.setPhoneNumber(phoneNum.getText().toString().trim());
            passengers.add(passengerDetails);
            passengerNames.add(textView.getText().toString().trim());
        }
    }

    /**
     * Writes passenger data into the order just before payment. The first row of the commuters
     * table supplies the primary passenger's name. With getApproved true, the names and details
     * from the last list rebuild are stored. Otherwise the attachments become a one-element list
     * holding only that name, which is null when the table is empty. Any failure is printed and
     * the analytics event is skipped.
     */
    private void savePassengers() {
        try {
            ContentResolver resolver = getContentResolver();
            String primPsngr = null;
            Cursor cursor = resolver.query(CommuterContract.COMMUTERS_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                primPsngr = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            if (cursor != null) {
                cursor.close();
            }
            // For getApproved orders the lists must already have been filled by collectPassengers
            // or validatePassengers. Otherwise this stores whatever those fields hold, including
            // null.
            if (orderInfo.getApproved()) {
                orderInfo.setAttachments(passengerNames);
                if (passengers != null) {
                    orderInfo.setPassengers(passengers);
                }
            } else {
                passengerNames = new ArrayList<>();
                passengerNames.add(primPsngr);
                orderInfo.setAttachments(passengerNames);
            }
            FirebaseAnalytics.getInstance(this).logEvent("passenger_information_entered", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a voucher add to Firebase and CleverTap under the same keys. Nothing is logged when
     * the shared order is null.
     */
    void trackVoucherAdded(VoucherPurchase voucherPurchase) {
        try {
            OrderInfo orderInfo = AppController.orderInfo;
            if (orderInfo != null) {

                Map<String, Object> params = new HashMap<>();
                Bundle firebaseBundle = new Bundle();
                params.put("screen_name", "Trip Summary");
                firebaseBundle.putString("screen_name", "Trip Summary");
                params.put("currency", "USD");
                firebaseBundle.putString("currency", "USD");
                params.put("total_amount", voucherPurchase.getTotalAmount());
                firebaseBundle.putDouble("total_amount", voucherPurchase.getTotalAmount());
                params.put("duration_in_days", voucherPurchase.getDurationInDays());
                firebaseBundle.putInt("duration_in_days", voucherPurchase.getDurationInDays());
                params.put("per_trip_amount", voucherPurchase.getPerTripAmount());
                firebaseBundle.putDouble("per_trip_amount", voucherPurchase.getPerTripAmount());

                // The voucher type label follows getApproved: true gives Intercity Voucher and
                // false gives Commuter Voucher, and the currency is reported as the fixed text
                // USD.
                params.put("voucher_type", orderInfo.getApproved() ? "Intercity Voucher" : "Commuter Voucher");
                firebaseBundle.putString("voucher_type", (!orderInfo.getApproved()) ? "Commuter Voucher" : "Intercity Voucher");

                analytics.logEvent(getString(R.string.analytics_add_membership), firebaseBundle);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_add_membership), params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Success handler for fetchMyVouchers, which uses only the first entry of my_vouchers.
     * AppController's loaded flag is cleared before updateVoucherState runs, so that call skips
     * validateVoucher in its not-purchased branch. An empty list hides the voucher area. A
     * response without my_vouchers throws and is ignored, leaving the layout as it was.
     */
    private void onVouchersLoaded(JSONObject jsonObject) {
        try {
            JSONArray vouchers = jsonObject.getJSONArray("my_vouchers");
            if (vouchers.length() > 0) {
                AppController.getInstance().setLoaded(false);
                voucherJson = vouchers.getJSONObject(0);
                updateVoucherState(false, false);
                AppController.getInstance().setJsonData(null);
            } else {
                voucherLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    private static void onVoucherError(VolleyError err) {
    }

    /**
     * Logs a page view named Checkout through AnalyticsHelper; onCreate calls it once.
     */
    private void trackPageView() {

        Bundle bundle = new Bundle();
        bundle.putString("page_name", "Checkout");
        AnalyticsHelper.Companion.getInstance(this)
                .logPageView(this, bundle);
    }

    /**
     * Recomputes totalAmount and restores the plain fare look. The first amount is always
     * restored. The return amount is restored only when getApproved and getAccepted are both true,
     * the same case in which onVoucherResponse can discount the return leg.
     */
    private void refreshAmountDisplay() {
        totalAmount = onwardTotal + returnTotal;

        applyDiscount(onwardUpdatedAmount, firstTicketAmount, false, null, false);

        if (orderInfo != null) {
            if (orderInfo.getApproved()) {
                if (orderInfo.getAccepted()) {
                    applyDiscount(returnUpdatedAmount, returnTicketTotal, false, null, true);
                }
            }
        }
    }

    /**
     * Shows the voucher title and description for the voucher's current state.
     */
    private void showVoucherSummary(Map<String, String> tokens, JSONObject data, boolean isPurchased, JSONObject isVoucherPurchased) {
        // Picks one title and description token pair in a fixed priority. is_purchased true in the
        // voucher wins, then a response whose statusCode is not 200, then the isPurchased
        // argument, and otherwise the not-purchased pair. A missing token leaves empty text. Both
        // strings go through replaceTemplates with the voucher and the response, then are trimmed,
        // parsed as HTML and stripped of trailing whitespace before display.
        try {
            String userTitleDisplayString = "", description = "";
            boolean isVoucherpurchased = false;
            if (data.has("is_purchased")) {
                isVoucherpurchased = data.getBoolean("is_purchased");
            }
            if (isVoucherpurchased) {
                if (tokens.containsKey("summary_title_purchased")) {
                    userTitleDisplayString = tokens.get("summary_title_purchased");
                }
                if (tokens.containsKey("summary_description_purchased")) {
                    description = tokens.get("summary_description_purchased");
                }
            } else if (isVoucherPurchased != null && isVoucherPurchased.getInt("statusCode") != 200) {
                // A non-null response without statusCode throws in the condition above; the catch
                // then leaves both voucher text views unchanged.
                if (tokens.containsKey("selected_voucher_title_notvalid")) {
                    userTitleDisplayString = tokens.get("selected_voucher_title_notvalid");
                }
                if (tokens.containsKey("selected_voucher_description_notvalid")) {
                    description = tokens.get("selected_voucher_description_notvalid");
                }
            } else if (isPurchased) {
                if (tokens.containsKey("summary_title_added")) {
                    userTitleDisplayString = tokens.get("summary_title_added");
                }
                if (tokens.containsKey("summary_description_added")) {
                    description = tokens.get("summary_description_added");
                }
            } else {
                if (tokens.containsKey("summary_title_not_purchased")) {
                    userTitleDisplayString = tokens.get("summary_title_not_purchased");
                }
                if (tokens.containsKey("summary_description_not_purchased")) {
                    description = tokens.get("summary_description_not_purchased");
                }
            }

            String userTitle = new AppUtils().replaceTemplates(userTitleDisplayString, data, isVoucherPurchased, true, isVoucherpurchased);
            String userValue = new AppUtils().replaceTemplates(description, data, isVoucherPurchased, true, isVoucherpurchased);
            TextView textView = (TextView) findViewById(R.id.voucher_title);
            textView.setText(AppUtils.trimTrailingWhitespace(Html.fromHtml(userTitle.trim())));
            TextView textViewDetail = (TextView) findViewById(R.id.voucher_detail);
            textViewDetail.setText(AppUtils.trimTrailingWhitespace(Html.fromHtml(userValue.trim())));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Hides the voucher layout.
     */
    public void hideVoucherLayout() {
        View view = findViewById(R.id.voucher_layout);
        view.setVisibility(View.GONE);
    }

    /**
     * Renders the voucher card for a voucher that validateVoucher accepted. Guests never see the
     * card here; they are sent to the register screen with psngrListFlow and request code 1. For
     * signed-in users the layout depends on is_purchased, and on whether getSeatCount and
     * getVehicleCount are both non-zero.
     */
    private void updateVoucherView(JSONObject voucherjobject, boolean isNeedToVerify, boolean isRefreshWhenAmountUpdated) {
        SharedPreferences mSharedPreferences = getApplicationContext()
                .getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
        if (mSharedPreferences.contains("isGuestLogin")) {
            guestLogin = mSharedPreferences.getBoolean("isGuestLogin", false);
        } else {
            guestLogin = true;
        }
        if (!guestLogin) {
            try {
                voucherLayout.setVisibility(View.VISIBLE);
                messageCardLayout.setVisibility(View.VISIBLE);

                if (voucherjobject.has("is_purchased") && voucherjobject.getBoolean("is_purchased")) {

                    // When both counts are non-zero the not-applicable panel replaces the card and
                    // every voucher action. Otherwise a purchased voucher keeps the card and hides
                    // its add and learn-more controls.
                    if (AppController.orderInfo.getSeatCount() != 0 && AppController.orderInfo.getVehicleCount() != 0) {

                        successContainer.setVisibility(View.VISIBLE);
                        partnerTripVoucherText.setVisibility(View.VISIBLE);
                        String successMessage = getString(R.string.ss_voucher_partnerTrip);
                        successText.setText(successMessage);
                        partnerTripVoucherText.setText("Voucher is not valid on the selected route.");
                        buyButton.setVisibility(View.GONE);
                        removeButton.setVisibility(View.GONE);
                        successImage.setVisibility(View.GONE);
                        voucherCardView.setVisibility(View.GONE);
                        messageCardLayout.setVisibility(View.GONE);
                        voucherSuccessCardView.setVisibility(View.GONE);
                        voucherNotApplicableLayout.setVisibility(View.VISIBLE);


                    } else {

                        closeIconLayout.setVisibility(View.GONE);
                        voucherActionText.setVisibility(View.GONE);
                        proceedToCheckout.setVisibility(View.GONE);
                        checkoutButtonLayout.setVisibility(View.GONE);
                        voucherNotApplicableLayout.setVisibility(View.GONE);
                    }
                } else if (!voucherjobject.getBoolean("is_purchased")) {

                    // getBoolean throws when is_purchased is absent. A voucher without that key
                    // therefore ends in the catch, with only the voucher layout and message card
                    // made visible.
                    successContainer.setVisibility(View.VISIBLE);

                    if (AppController.orderInfo.getSeatCount() != 0 && AppController.orderInfo.getVehicleCount() != 0) {

                        partnerTripVoucherText.setVisibility(View.VISIBLE);
                        String successMessage = getString(R.string.ss_voucher_partnerTrip);
                        successText.setText(successMessage);
                        buyButton.setVisibility(View.GONE);
                        removeButton.setVisibility(View.GONE);
                        successImage.setVisibility(View.GONE);
                        voucherCardView.setVisibility(View.GONE);
                        messageCardLayout.setVisibility(View.GONE);
                        voucherSuccessCardView.setVisibility(View.GONE);
                        voucherNotApplicableLayout.setVisibility(View.VISIBLE);


                    } else {

                        // The voucher title is appended directly after the fixed message, and the
                        // remove button is relabelled so its listener's Remove branch matches.
                        String successMessage = "Well done! Your  \n" + "Pass has been successfully added!";
                        String title = voucherjobject.getString("title");
                        removeButton.setText(getString(R.string.remove_string));
                        successText.setText(successMessage + title);
                        buyButton.setVisibility(View.GONE);
                        voucherCardView.setVisibility(View.GONE);
                        messageCardLayout.setVisibility(View.GONE);
                        voucherNotApplicableLayout.setVisibility(View.GONE);

                    }
                } else if (isNeedToVerify) {
                    voucherLearnMore = true;
                } else {

                    if (voucherjobject.getInt("trips") == 0) {
                        messageCardLayout.setVisibility(View.GONE);
                    } else {
                        closeIconLayout.setVisibility(View.VISIBLE);
                        voucherActionText.setText(getResources().getString(R.string.learn_more_string));
                        voucherActionText.setVisibility(View.VISIBLE);
                        proceedToCheckout.setVisibility(View.VISIBLE);
                        checkoutButtonLayout.setVisibility(View.VISIBLE);

                        if (orderInfo != null) {
                            if (orderInfo.getApproved()) {
                                if (orderInfo.getAccepted()) {
                                    returnUpdatedAmount.setVisibility(View.GONE);
                                }
                            }
                        }
                        onwardUpdatedAmount.setVisibility(View.GONE);

                        if (isRefreshWhenAmountUpdated) {
                            refreshAmountDisplay();
                        }

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            AnalyticsTracker tracker = new AnalyticsTracker(CheckOutActivity.this);
            tracker.logGoToSignupOrLogin(11, true);
            progressDialog.show();
            Intent intent = new Intent(CheckOutActivity.this, RegisterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("comingFromWhichScreen", "psngrListFlow");
            startActivityForResult(intent, 1);

        }
    }

    /**
     * Fills the whole summary from the shared order. All steps run inside one try, so an exception
     * at any point, such as a malformed stop time, skips the remaining steps, including
     * initVoucher at the end. With a null order, only initVoucher runs.
     */
    private void populateSummary() {

        try {
            if (orderInfo != null) {
                computeTotals();
                // getCurrency supplies the onward date string and getTimeZone the return date,
                // both in MM/dd/yyyy. When getCurrency is null the getNote text is shown instead,
                // and submitBookingQuote then reports pass_type month.
                String departDate = orderInfo.getCurrency();
                String returnDate = orderInfo.getTimeZone();

                SharedPreferences mSharedPreferences = getApplicationContext()
                        .getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);

                userId = mSharedPreferences.getLong("user_id", 0);
                if (mSharedPreferences.contains("isGuestLogin")) {
                    guestLogin = mSharedPreferences.getBoolean("isGuestLogin", false);
                } else {
                    guestLogin = true;
                }
                if (mSharedPreferences.contains("guestEmail")) {
                    guestEmail = mSharedPreferences.getString("guestEmail", null);
                }

                // A guest with a stored email sees the passenger detail title. A guest without one
                // sees the login banner instead, as the next check shows.
                if (guestLogin && guestEmail != null) {
                    passengerDetailTitle.setVisibility(View.VISIBLE);
                }

                if (guestLogin) {
                    loginLayout.setVisibility(View.VISIBLE);
                } else
                    loginLayout.setVisibility(View.GONE);


                // getAccepted decides whether any return leg is shown, and getApproved decides
                // which of the two return layouts is used.
                if (orderInfo.getAccepted()) {
                    if (orderInfo.getApproved()) {
                        returnLayout.setVisibility(View.GONE);
                        longReturnLayout.setVisibility(View.VISIBLE);
                    } else {
                        returnLayout.setVisibility(View.VISIBLE);
                        longReturnLayout.setVisibility(View.GONE);
                    }
                } else {
                    returnLayout.setVisibility(View.GONE);
                    longReturnLayout.setVisibility(View.GONE);
                }


                if (departDate != null) {
                    departureDate = departDate;
                    Calendar cal = parseDate(departDate);
                    // Builds the short month name, the day and the year. The newline appended here
                    // is removed again by the substring, so only the trim changes the text.
                    String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                            + " " + cal.get(Calendar.DATE)
                            + ", " + cal.get(Calendar.YEAR) + '\n';
                    date = date.substring(0, date.length() - 1).trim();
                    dateMonth.setText(date);
                } else {
                    dateMonth.setText(orderInfo.getNote().trim());
                }

                // departureDate and returnDateValue keep the raw strings for submitBookingQuote.
                // They stay empty when the order has no date.
                if (returnDate != null) {
                    returnDateValue = returnDate;
                    Calendar cal = parseDate(returnDate);
                    String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                            + " " + cal.get(Calendar.DATE)
                            + ", " + cal.get(Calendar.YEAR);
                    longReturnDateMonth.setText(date);
                }

                // With getApproved true the route line comes from the pickup and drop-off
                // addresses and the return line from the via and final stops. Otherwise the
                // getCustomerName and getCustomerPhone values are shown as route names.
                if (orderInfo.getApproved()) {
                    String onwardString = orderInfo.getPickupStop().address + " to " + orderInfo.getDropoffStop().address;
                    routeName.setText(onwardString);
                    if (orderInfo.getAccepted()) {
                        String returnString = orderInfo.getViaStop().address + " to " + orderInfo.getFinalStop().address;
                        longReturnRouteName.setText(returnString);
                    }
                } else {
                    routeName.setText(orderInfo.getCustomerName());
                    if (orderInfo.getAccepted())
                        commReturnRouteName.setText(orderInfo.getCustomerPhone());
                }

                // Each stop name becomes a link. Its text is the placeId when getApproved is true
                // and the address otherwise, and its target path is the stop's notes. The same
                // notes go into the view tag that onClick reads. Only Error is caught here, so
                // exceptions reach the outer catch.
                if (orderInfo.getPickupStop() != null) {
                    StopInfo pickup = orderInfo.getPickupStop();
                    String pickupStopName;
                    if (orderInfo.getApproved()) {
                        pickupStopName = pickup.placeId;
                    } else {
                        pickupStopName = pickup.address;
                    }
                    pickStopName.setTag(pickup.notes);
                    try {
                        String locationLink = "<a href=" + "https://www.transit.example/stopdetails/" + pickup.notes + ">" + pickupStopName + "</font></a>";
                        Spanned spannedHTMLString;
                        // Html.fromHtml with a flags argument exists only from Android N, so older
                        // versions use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            spannedHTMLString = Html.fromHtml(locationLink, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            spannedHTMLString = Html.fromHtml(locationLink);
                        }
                        pickStopName.setText(spannedHTMLString);
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    // stopName is split on ':' into hour and minute for setStopTime; a value
                    // without a colon throws and ends populateSummary early.
                    String[] time = orderInfo.getPickupStop().stopName.split(":");
                    setStopTime(time, CheckOutActivity.this, pickTime, pickTimeSuffix);
                }
                if (orderInfo.getDropoffStop() != null) {
                    StopInfo dropff = orderInfo.getDropoffStop();
                    String dropoffStopName;
                    if (orderInfo.getApproved()) {
                        dropoffStopName = dropff.placeId;
                    } else {
                        dropoffStopName = dropff.address;
                    }
                    dropStopName.setTag(dropff.notes);
                    try {
                        String locationLink = "<a href=" + "https://www.transit.example/stopdetails/" + dropff.notes + ">" + dropoffStopName + "</font></a>";
                        Spanned spannedHTMLString;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            spannedHTMLString = Html.fromHtml(locationLink, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            spannedHTMLString = Html.fromHtml(locationLink);
                        }
                        dropStopName.setText(spannedHTMLString);
                    } catch (Error e) {
                        e.printStackTrace();
                    }

                    String[] time = orderInfo.getDropoffStop().stopName.split(":");
                    setStopTime(time, CheckOutActivity.this, dropTime, dropTimeSuffix);
                }

                // The via and final stops fill the return leg. Each branch sets the layout
                // visibility chosen above again before writing into it.
                if (orderInfo.getAccepted()) {

                    if (orderInfo.getViaStop() != null) {
                        StopInfo viaPick = orderInfo.getViaStop();
                        if (orderInfo.getApproved()) {

                            returnLayout.setVisibility(View.GONE);
                            longReturnLayout.setVisibility(View.VISIBLE);

                            String pickupStopName = viaPick.placeId;
                            longReturnPickStopName.setTag(viaPick.notes);
                            try {
                                String locationLink = "<a href=" + "https://www.transit.example/stopdetails/" + viaPick.notes + ">" + pickupStopName + "</font></a>";
                                Spanned spannedHTMLString;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    spannedHTMLString = Html.fromHtml(locationLink, Html.FROM_HTML_MODE_LEGACY);
                                } else {
                                    spannedHTMLString = Html.fromHtml(locationLink);
                                }
                                longReturnPickStopName.setText(spannedHTMLString);
                            } catch (Error e) {
                                e.printStackTrace();
                            }

                            String[] time = viaPick.stopName.split(":");
                            setStopTime(time, CheckOutActivity.this, longReturnPickTime, longReturnPickTimeSuffix);
                        } else {

                            returnLayout.setVisibility(View.VISIBLE);
                            longReturnLayout.setVisibility(View.GONE);

                            String pickupStopName = viaPick.address;
                            returnPickStopName.setTag(viaPick.notes);

                            try {
                                String locationLink = "<a href=" + "https://www.transit.example/stopdetails/" + viaPick.notes + ">" + pickupStopName + "</font></a>";
                                Spanned spannedHTMLString;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    spannedHTMLString = Html.fromHtml(locationLink, Html.FROM_HTML_MODE_LEGACY);
                                } else {
                                    spannedHTMLString = Html.fromHtml(locationLink);
                                }
                                returnPickStopName.setText(spannedHTMLString);
                            } catch (Error e) {
                                e.printStackTrace();
                            }

                            String[] time = viaPick.stopName.split(":");
                            setStopTime(time, CheckOutActivity.this, returnPickTime, returnPickTimeSuffix);
                        }
                    }

                    if (orderInfo.getFinalStop() != null) {
                        StopInfo finalDrop = orderInfo.getFinalStop();
                        if (orderInfo.getApproved()) {

                            String dropoffStopName = finalDrop.placeId;
                            longReturnDropStopName.setTag(finalDrop.notes);

                            try {
                                String locationLink = "<a href=" + "https://www.transit.example/stopdetails/" + finalDrop.notes + ">" + dropoffStopName + "</font></a>";
                                Spanned spannedHTMLString;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    spannedHTMLString = Html.fromHtml(locationLink, Html.FROM_HTML_MODE_LEGACY);
                                } else {
                                    spannedHTMLString = Html.fromHtml(locationLink);
                                }
                                longReturnDropStopName.setText(spannedHTMLString);
                            } catch (Error e) {
                                e.printStackTrace();
                            }

                            String[] time = finalDrop.stopName.split(":");
                            setStopTime(time, CheckOutActivity.this, longReturnDropTime, longReturnDropTimeSuffix);
                        } else {

                            String dropoffStopName = finalDrop.address;
                            returnDropStopName.setTag(finalDrop.notes);

                            try {
                                String locationLink = "<a href=" + "https://www.transit.example/stopdetails/" + finalDrop.notes + ">" + dropoffStopName + "</font></a>";
                                Spanned spannedHTMLString;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    spannedHTMLString = Html.fromHtml(locationLink, Html.FROM_HTML_MODE_LEGACY);
                                } else {
                                    spannedHTMLString = Html.fromHtml(locationLink);
                                }
                                returnDropStopName.setText(spannedHTMLString);
                            } catch (Error e) {
                                e.printStackTrace();
                            }

                            String[] time = finalDrop.stopName.split(":");
                            setStopTime(time, CheckOutActivity.this, returnDropTime, returnDropTimeSuffix);
                        }
                    }
                } else {
                    returnLayout.setVisibility(View.GONE);
                    longReturnLayout.setVisibility(View.GONE);
                }

                // Only orders with getApproved true get passenger rows. The others show
                // orderAmount as one combined fare and hide the passenger container.
                if (orderInfo.getApproved()) {
                    populatePassengers();
                } else {
                    // The currency symbol comes from the currency extra. When that is missing it
                    // falls back to the value saved in GetStartedPreference.
                    String currency = getIntent().getStringExtra("currency");
                    if (currency == null) {
                        SharedPreferences sharedPreferences = CheckOutActivity.this.getSharedPreferences(
                                "GetStartedPreference", MODE_PRIVATE);
                        if (sharedPreferences.contains("currency")) {
                            currency = sharedPreferences.getString("currency", "$");
                        }
                    }

                    // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                    // locale, so 36 is shown as 36.00.
                    String finalOrderAmountText = currency + String.format(Locale.ENGLISH, "%.2f", orderAmount);
                    firstTicketAmount.setText(finalOrderAmountText);
                    // getVehicleType is the passenger count shown here: 1 gives "1 Passenger" and
                    // 2 gives "2 Passengers".
                    firstPassengerCount.setText(orderInfo.getVehicleType() + (orderInfo.getVehicleType() > 1 ? " Passengers" : " Passenger"));

                    if (guestLogin && guestEmail != null) {
                        passengerDetailTitle.setVisibility(View.VISIBLE);
                    } else {
                        passengerDetailTitle.setVisibility(View.GONE);
                    }
                    passengerContainer.setVisibility(View.GONE);
                }
            }
            // Reached whenever no earlier step threw, even with a null order, so the voucher area
            // is always set up on a successful pass.
            initVoucher();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the passenger rows from scratch, so repeated calls never duplicate them. Rows come
     * from the order's saved passengers when it has any; otherwise there is one blank row per
     * getVehicleType, the first prefilled from the commuters table. Each row's country-code picker
     * starts SelectCountryCode with request code 11 and the row index as listId, which
     * onActivityResult uses to find the row again.
     */
    private void populatePassengers() {
        passengerContainer.removeAllViews();
        firstPassengerCount.setText(orderInfo.getVehicleType() + (orderInfo.getVehicleType() > 1 ? " Passengers" : " Passenger"));

        String currency = getIntent().getStringExtra("currency");
        if (currency == null) {
            SharedPreferences sharedPreferences = CheckOutActivity.this.getSharedPreferences(
                    "GetStartedPreference", MODE_PRIVATE);
            if (sharedPreferences.contains("currency")) {
                currency = sharedPreferences.getString("currency", "$");
            }
        }
        // The first leg shows inboundAmount. For orders with getAccepted true, the second shows
        // outboundAmount. Both are shown before any voucher discount.
        String finalOrderAmountText = currency + String.format(Locale.ENGLISH, "%.2f", inboundAmount);
        firstTicketAmount.setText(finalOrderAmountText);

        passengerContainer.setVisibility(View.VISIBLE);

        if (orderInfo.getAccepted()) {
            String returnAmountText = currency + String.format(Locale.ENGLISH, "%.2f", outboundAmount);
            returnTicketTotal.setText(returnAmountText);
            secondPassengerCount.setText(orderInfo.getVehicleType() + (orderInfo.getVehicleType() > 1 ? " Passengers" : " Passenger"));
        }

        String primPsngr = "";
        String primPsngrPhone = null;
        String countryCode = null;
        try {
            // The commuters table supplies the signed-in user's name, country code and phone. With
            // no row these keep their defaults, and the first blank row gets +1 as its country
            // code.
            Cursor cursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                primPsngr = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                countryCode = cursor.getString(cursor.getColumnIndexOrThrow("country_code"));
                primPsngrPhone = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saved passengers are restored row by row, so the row count follows the saved list rather
        // than getVehicleType. The commuters table is not consulted for these rows.
        if (orderInfo.getPassengers() != null && orderInfo.getPassengers().size() > 0) {
            ArrayList<PassengerDetails> passengersList = orderInfo.getPassengers();
            for (int i = 0; i < passengersList.size(); i++) {
                try {
                    LayoutInflater inflater = getLayoutInflater();
                    View fieldLayout = inflater.inflate(R.layout.passenger_name_text_view,
                            null);

                    CustomTextInputlayout customTextInputlayout = fieldLayout.findViewById(R.id.passengerInputLayout);
                    customTextInputlayout.setDrawable1(ContextCompat.getDrawable(getApplicationContext(), R.drawable.text_view_selector));
                    customTextInputlayout.setDrawable2(ContextCompat.getDrawable(getApplicationContext(), R.drawable.text_view_selector));
                    TextInputEditText textView = (TextInputEditText) fieldLayout.findViewById(R.id.passenger);
                    TextInputEditText phoneNumber = (TextInputEditText) fieldLayout.findViewById(R.id.passenger_phn_num);
                    LinearLayout guestSection = (LinearLayout) fieldLayout.findViewById(R.id.guest_section);
                    TextView primaryContactDetail = (TextView) fieldLayout.findViewById(R.id.primary_contact_detail);
                    TextView guestPassengerMail = (TextView) fieldLayout.findViewById(R.id.guest_passenger_mail);
                    TextView gstEmailEdit = (TextView) fieldLayout.findViewById(R.id.gst_email_edit);
                    LinearLayout countrycode = (LinearLayout) fieldLayout.findViewById(R.id.country_code_layout_inner);
                    TextView loginForList = (TextView) fieldLayout.findViewById(R.id.login_from_list);
                    TextView mobileNumberCountryCode = (TextView) fieldLayout.findViewById(R.id.country_code_value);
                    configurePassengerRow(i, guestSection, primaryContactDetail, phoneNumber, guestPassengerMail, loginForList);
                    textView.setHint("Passenger " + (i + 1) + "*");
                    textView.setText(passengersList.get(i).getName());
                    mobileNumberCountryCode.setText(passengersList.get(i).getCountryCode());
                    phoneNumber.setText(passengersList.get(i).getPhoneNumber());
                    // Names are locked when the order's getRefundable is true, while phone and
                    // country code stay editable.
                    textView.setEnabled(!AppController.orderInfo.getRefundable());

                    // The loop index is copied into a final local so each anonymous listener
                    // captures its own row number.
                    final int viewId = i;
                    countrycode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CheckOutActivity.this, SelectCountryCode.class);
                            intent.putExtra("listId", viewId);
                            startActivityForResult(intent, 11);
                        }
                    });

                    // Opens the register screen in ticketFlow, passing the current guest email
                    // when there is one. The flag set here keeps the returned email from starting
                    // payment.
                    gstEmailEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            progressDialog.show();
                            Intent intent = new Intent(CheckOutActivity.this, RegisterActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("comingFromWhichScreen", "ticketFlow");
                            if (guestEmail != null) {
                                intent.putExtra("gstEmail", guestEmail);
                            }
                            guestEmailRequested = true;
                            startActivityForResult(intent, 1);
                        }
                    });
                    passengerContainer.addView(fieldLayout);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < orderInfo.getVehicleType(); i++) {
                try {
                    LayoutInflater inflater = getLayoutInflater();
                    View fieldLayout = inflater.inflate(R.layout.passenger_name_text_view,
                            null);
                    CustomTextInputlayout customTextInputlayout = fieldLayout.findViewById(R.id.passengerInputLayout);
                    customTextInputlayout.setDrawable1(ContextCompat.getDrawable(getApplicationContext(), R.drawable.text_view_selector));
                    customTextInputlayout.setDrawable2(ContextCompat.getDrawable(getApplicationContext(), R.drawable.text_view_selector));
                    TextInputEditText textView = (TextInputEditText) fieldLayout.findViewById(R.id.passenger);
                    textView.setHint("Passenger " + (i + 1) + "*");
                    TextInputEditText phoneNumber = (TextInputEditText) fieldLayout.findViewById(R.id.passenger_phn_num);
                    LinearLayout guestSection = (LinearLayout) fieldLayout.findViewById(R.id.guest_section);
                    TextView primaryContactDetail = (TextView) fieldLayout.findViewById(R.id.primary_contact_detail);
                    TextView guestPassengerMail = (TextView) fieldLayout.findViewById(R.id.guest_passenger_mail);
                    TextView gstEmailEdit = (TextView) fieldLayout.findViewById(R.id.gst_email_edit);
                    LinearLayout countrycode = (LinearLayout) fieldLayout.findViewById(R.id.country_code_layout_inner);
                    TextView loginForList = (TextView) fieldLayout.findViewById(R.id.login_from_list);
                    configurePassengerRow(i, guestSection, primaryContactDetail, phoneNumber, guestPassengerMail, loginForList);
                    final int viewId = i;
                    countrycode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CheckOutActivity.this, SelectCountryCode.class);
                            intent.putExtra("listId", viewId);
                            startActivityForResult(intent, 11);
                        }
                    });

                    gstEmailEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            progressDialog.show();
                            Intent intent = new Intent(CheckOutActivity.this, RegisterActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("comingFromWhichScreen", "ticketFlow");
                            if (guestEmail != null) {
                                intent.putExtra("gstEmail", guestEmail);
                            }
                            guestEmailRequested = true;
                            startActivityForResult(intent, 1);
                        }
                    });
                    passengerContainer.addView(fieldLayout);
                    // Only the first blank row is prefilled, after it has been added to the
                    // container. An empty stored country code falls back to +1, and an empty phone
                    // leaves the field blank.
                    if (i == 0) {
                        textView.setText(primPsngr);
                        TextView mobileNumberCountryCode = (TextView) passengerContainer.getChildAt(i).findViewById(R.id.country_code_value);
                        if (countryCode != null && !countryCode.equalsIgnoreCase(""))
                            mobileNumberCountryCode.setText("+" + countryCode);
                        else
                            mobileNumberCountryCode.setText("+1");
                        if (primPsngrPhone != null && !primPsngrPhone.equalsIgnoreCase("")) {
                            phoneNumber.setText(primPsngrPhone);
                        } else {
                            phoneNumber.setText("");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the contact widgets of one row. Only row 0 can show the guest email section or the
     * login link. A guest with an email sees the email and the primary-contact label, a guest
     * without one sees the login link, and a signed-in user sees the label alone. Later rows hide
     * all three and get the optional-phone hint. validatePassengers also calls this, so rows
     * follow login changes whenever validation runs.
     */
    private void configurePassengerRow(int position, LinearLayout guestSection, TextView primaryContactDetail,
                                       TextInputEditText phoneNumberView, TextView guestPassengerMail, TextView loginForList) {
        try {
            if (position == 0) {
                if (guestLogin) {
                    if (guestEmail != null) {
                        passengerDetailTitle.setVisibility(View.VISIBLE);
                        guestPassengerMail.setText(guestEmail);
                        primaryContactDetail.setVisibility(View.VISIBLE);
                        loginForList.setVisibility(View.GONE);
                        guestSection.setVisibility(View.VISIBLE);
                    } else {
                        guestSection.setVisibility(View.GONE);
                        primaryContactDetail.setVisibility(View.GONE);
                        loginForList.setVisibility(View.VISIBLE);
                    }
                } else {
                    primaryContactDetail.setVisibility(View.VISIBLE);
                    loginForList.setVisibility(View.GONE);
                    guestSection.setVisibility(View.GONE);
                }
                phoneNumberView.setHint(getResources().getString(R.string.primary_phn_num_hint));
            } else {

                phoneNumberView.setHint(getResources().getString(R.string.passenger_phone_number_text));
                guestSection.setVisibility(View.GONE);
                primaryContactDetail.setVisibility(View.GONE);
                loginForList.setVisibility(View.GONE);
            }
            // Set on every row, but the link is visible only on row 0 for guests without an email.
            // Calling this again replaces the previous listener rather than adding one.
            loginForList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker tracker = new AnalyticsTracker(CheckOutActivity.this);
                    tracker.logGoToSignupOrLogin(11, true);
                    progressDialog.show();
                    Intent intent = new Intent(CheckOutActivity.this, RegisterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("comingFromWhichScreen", "psngrListFlow");
                    startActivityForResult(intent, 1);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After login, turns row 0 into the primary contact by hiding the login link and showing the
     * label. With no rows or a missing view, the exception is swallowed and nothing changes.
     */
    private void fillPrimaryContact() {
        try {
            TextInputEditText textView = passengerContainer.getChildAt(0).findViewById(R.id.passenger);
            TextView countryCodeValue = (TextView) passengerContainer.getChildAt(0).findViewById(R.id.country_code_value);
            TextInputEditText passengerPhoneValue = passengerContainer.getChildAt(0).findViewById(R.id.passenger_phn_num);
            TextView primaryContactDetail = (TextView) passengerContainer.getChildAt(0).findViewById(R.id.primary_contact_detail);
            TextView loginForList = passengerContainer.getChildAt(0).findViewById(R.id.login_from_list);
            loginForList.setVisibility(View.GONE);
            primaryContactDetail.setVisibility(View.VISIBLE);
            // Only a blank name triggers the fill from the commuters table, so a name typed before
            // login is kept, and so are its phone and country code.
            if (textView.getText().toString().trim().equalsIgnoreCase("")) {
                String countryCode = "";
                String mobileNumber = "";
                String name = "";

                Cursor cursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                    countryCode = cursor.getString(cursor.getColumnIndexOrThrow("country_code"));
                    primaryContactDetail.setVisibility(View.VISIBLE);
                    loginForList.setVisibility(View.GONE);
                }
                if (cursor != null) {
                    cursor.close();
                }
                textView.setText(name);
                if (countryCode != null)
                    countryCodeValue.setText("+" + countryCode);
                if (mobileNumber != null)
                    passengerPhoneValue.setText(mobileNumber);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Decides whether the current voucher is applied as a coupon; vouchers without
     * voucher_description are ignored. Outside verify mode, a guest or an unpurchased voucher is
     * shown in its not-purchased form and validated only when AppController reports data loaded.
     * The exception is when the order has coupons enabled and the voucher has a code; it then
     * counts as applied and added. In verify mode, or for a signed-in user with a purchased
     * voucher, a code alone is enough to apply it. Each apply path requests a quote only while
     * AppController's start time is 0.
     */
    private void updateVoucherState(boolean isNeedToVerify, boolean isRefreshWhenAmountUpdated) {
        try {
            if (voucherJson.has("voucher_description")) {
                Map<String, String> tokens = new AppUtils().parseVoucherDescription(voucherJson);
                if (!isNeedToVerify && (guestLogin || !voucherJson.has("is_purchased") || !voucherJson.getBoolean("is_purchased"))) {

                    if (orderInfo == null || !orderInfo.isCouponEnabled() || !voucherJson.has("code")) {
                        voucherApplied = false;
                        showVoucherSummary(tokens, voucherJson, false, null);
                        if (AppController.getInstance().isLoaded()) {
                            validateVoucher(voucherJson, false, isRefreshWhenAmountUpdated);
                        }
                    } else {
                        voucherApplied = true;
                        voucherAdded = true;
                        if (AppController.getInstance().getStartTime() == 0) {
                            submitBookingQuote();
                        }
                    }

                } else {
                    if (isNeedToVerify && voucherJson.has("code")) {
                        voucherApplied = true;
                        if (AppController.getInstance().getStartTime() == 0) {
                            submitBookingQuote();
                        }
                    } else if (!guestLogin) {
                        if (voucherJson.has("is_purchased") && voucherJson.getBoolean("is_purchased")) {
                            if (voucherJson.has("code")) {
                                voucherApplied = true;
                                if (AppController.getInstance().getStartTime() == 0) {
                                    submitBookingQuote();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses the voucher source. A voucherJsonObject extra is used directly, unless the order is
     * missing or its getTripType is 3; in those cases, or without the extra, the user's vouchers
     * are fetched instead. A passed voucher is shown only when show_on_android is true, and
     * AppController's stored json data is cleared once it has been used.
     */
    private void initVoucher() {

        try {
            // The after-login text is made visible before the voucher source is known, whichever
            // path follows.
            View viewObject = findViewById(R.id.after_login_text);
            viewObject.setVisibility(View.VISIBLE);
            String jsonData = getIntent().getStringExtra("voucherJsonObject");
            if (jsonData == null || orderInfo == null || orderInfo.getTripType() == 3) {
                fetchMyVouchers();
            } else {
                voucherJson = new JSONObject(jsonData);
                if (voucherJson.has("show_on_android") && voucherJson.getBoolean("show_on_android")) {
                    updateVoucherState(false, false);
                    AppController.getInstance().setJsonData(null);
                } else {
                    voucherLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the voucher id, or 0 when it is absent, with AppUtils.isVoucherHidden. A true
     * result renders the card through updateVoucherView and passes the verify and refresh flags
     * on; a false result hides the voucher layout.
     */
    private void validateVoucher(JSONObject voucher, boolean isValidate, boolean isRefreshWhenAmountUpdated) {
        try {
            long voucherAccId = 0;
            if (voucher != null && voucher.has("id"))
                voucherAccId = voucher.getLong("id");
            boolean isValid = new AppUtils().isVoucherHidden(voucherAccId);
            if (isValid) {

                updateVoucherView(voucher, isValidate, isRefreshWhenAmountUpdated);
            } else {
                hideVoucherLayout();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a discounted fare beside the struck-through original, or restores the plain look when
     * isApply is false or there is no response. The return leg takes outbound_discount_amount off
     * outboundAmount. A first leg with getApproved false and getAccepted true takes the inbound
     * and outbound discounts off orderAmount. Any other first leg takes inbound_discount_amount
     * (when getAccepted is true) or discount_amount off inboundAmount. A zero or missing discount
     * changes nothing on screen. The totalAmount parameter is a TextView that hides the field of
     * the same name.
     */
    private void applyDiscount(final TextView updatedAmount, final TextView totalAmount,
                               boolean isApply, JSONObject discountInfo, boolean isReturn) {
        try {
            if (discountInfo != null && isApply) {
                if (isReturn) {
                    double discountAmt = 0.0;
                    if (discountInfo.has("outbound_discount_amount")) {
                        discountAmt = discountInfo.getDouble("outbound_discount_amount");
                    }
                    if (discountAmt > 0) {
                        // The amount field is rounded to two places half-up and stays rounded, so
                        // trackCheckout later forwards the rounded value. Example: 16.005 becomes
                        // 16.01, and a discount of 4 then shows 12.01.
                        outboundAmount = BigDecimal.valueOf(outboundAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        double discountedAmount = outboundAmount - discountAmt;
                        updatedAmount.setVisibility(View.VISIBLE);
                        totalAmount.setPaintFlags(totalAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        totalAmount.setTextSize(12);
                        // The typeface is loaded from assets on every call. A struck amount
                        // switches to the regular face at 12sp, and the else branch puts it back
                        // to bold at 14sp.
                        totalAmount.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-regular.ttf"));
                        updatedAmount.setText(getIntent().getStringExtra("currency") + String.format(Locale.ENGLISH, "%.2f", discountedAmount));

                    }
                } else {
                    if (orderInfo != null && !orderInfo.getApproved() && orderInfo.getAccepted()) {
                        double discountAmt = 0.0;
                        if (discountInfo.has("inbound_discount_amount")) {
                            discountAmt = discountInfo.getDouble("inbound_discount_amount");
                        }
                        if (discountInfo.has("outbound_discount_amount")) {
                            discountAmt += discountInfo.getDouble("outbound_discount_amount");
                        }
                        if (discountAmt > 0) {
                            orderAmount = BigDecimal.valueOf(orderAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                            double discountedAmount = orderAmount - discountAmt;
                            updatedAmount.setVisibility(View.VISIBLE);
                            totalAmount.setPaintFlags(totalAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            totalAmount.setTextSize(12);
                            totalAmount.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-regular.ttf"));
                            updatedAmount.setText(getIntent().getStringExtra("currency") + String.format(Locale.ENGLISH, "%.2f", discountedAmount));

                        }
                    } else if (orderInfo != null) {
                        double discountAmt = 0.0;
                        if (orderInfo.getAccepted()) {
                            if (discountInfo.has("inbound_discount_amount")) {
                                discountAmt = discountInfo.getDouble("inbound_discount_amount");
                            }
                        } else {
                            if (discountInfo.has("discount_amount")) {
                                discountAmt = discountInfo.getDouble("discount_amount");
                            }
                        }
                        if (discountAmt > 0) {
                            inboundAmount = BigDecimal.valueOf(inboundAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                            double discountedAmount = inboundAmount - discountAmt;
                            updatedAmount.setVisibility(View.VISIBLE);
                            totalAmount.setPaintFlags(totalAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            totalAmount.setTextSize(12);
                            totalAmount.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-regular.ttf"));
                            updatedAmount.setText(getIntent().getStringExtra("currency") + String.format(Locale.ENGLISH, "%.2f", discountedAmount));

                        }
                    }
                }
                // Once a discount has been shown, the add-voucher close icon and proceed control
                // are hidden.
                closeIconLayout.setVisibility(View.GONE);
                proceedToCheckout.setVisibility(View.GONE);
            } else {
                updatedAmount.setVisibility(View.GONE);
                totalAmount.setPaintFlags(returnTicketTotal.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                totalAmount.setTextSize(14);
                totalAmount.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-bold.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts payment for a signed-in user, that is, a non-zero userId. Passenger data is saved
     * into the order first. Unless the order already has luggage add-ons, they are fetched for the
     * onward pickup, drop-off and ride. WalletBalanceRequest runs on every outcome of that fetch,
     * including errors. Without a user id, the register screen opens in ticketFlow with request
     * code 1.
     */
    private void proceedToPayment() {
        try {
            if (userId != 0) {
                savePassengers();

                boolean baggage = orderInfo.getLuggageAddOns() != null && orderInfo.getLuggageAddOns().size() != 0;
                if (baggage) {
                    new WalletBalanceRequest(this, "checkoutScreen", null, false).fetchBalance();
                } else
                new TripOrderApi(this, new StopsCallback() {
                    @Override
                    public void onStopsReceived(JSONArray items, int statusCode) {
                        try {
                            // Each add-on object is converted with Gson through its JSON text. The
                            // order's list is replaced only when at least one add-on was parsed.
                            if (statusCode == 200 && items.length() > 0) {
                                ArrayList<LuggageAddOnModel> figures = new ArrayList<>();
                                for (int addOn = 0; addOn < items.length(); addOn++) {
                                    JSONObject addOnObj = items.getJSONObject(addOn);
                                    if (addOnObj != null)
                                        figures.add(new Gson().fromJson(String.valueOf(addOnObj), LuggageAddOnModel.class));
                                }
                                if (figures.size() > 0) {
                                    orderInfo.setLuggageAddOns(figures);
                                }
                                new WalletBalanceRequest(CheckOutActivity.this, "checkoutScreen", null, false).fetchBalance();
                            } else {
                                new WalletBalanceRequest(CheckOutActivity.this, "checkoutScreen", null, false).fetchBalance();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            new WalletBalanceRequest(CheckOutActivity.this, "checkoutScreen", null, false).fetchBalance();
                        }
                    }
                }).fetchAddons(String.valueOf(orderInfo.getPickupStop().stopId), String.valueOf(orderInfo.getDropoffStop().stopId),
                                String.valueOf(orderInfo.getRideId()), null);
            } else {

                progressDialog.show();
                Intent intent = new Intent(CheckOutActivity.this, RegisterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("comingFromWhichScreen", "ticketFlow");
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a coupon response that carries a statusCode. On 200 it stores the response,
     * refreshes the summary and card when AppController reports data loaded, and applies discounts
     * if the voucher is applied. It then sets the add and remove controls and resumes a pending
     * checkout. For any other status, a voucher not marked purchased gets the not-valid text and
     * undiscounted fares, and Remove stays available when the voucher was added.
     */
    public void onVoucherResponse(JSONObject response) {
        try {
            if (response.getInt("statusCode") == 200) {
                voucherResponse = response;
                if (voucherJson != null && voucherJson.has("voucher_description")) {
                    Map<String, String> tokens = new AppUtils().parseVoucherDescription(voucherJson);

                    if (AppController.getInstance().isLoaded()) {
                        if (voucherAdded) {
                            showVoucherSummary(tokens, voucherJson, true, response);
                            validateVoucher(voucherJson, true, false);

                        } else {
                            showVoucherSummary(tokens, voucherJson, false, response);
                            validateVoucher(voucherJson, false, false);
                        }
                    }
                }
                // The return leg is discounted only when getApproved and getAccepted are both
                // true; other orders carry their whole discount on the first amount.
                if (voucherApplied) {
                    applyDiscount(onwardUpdatedAmount, firstTicketAmount, true, response, false);
                    if (orderInfo != null) {
                        if (orderInfo.getApproved()) {
                            if (orderInfo.getAccepted()) {
                                applyDiscount(returnUpdatedAmount, returnTicketTotal, true, response, true);
                            }
                        }
                    }
                }

                // An added voucher offers Remove and counts as applied and selected. A voucher
                // neither added nor applied stays unselected. An applied but not added voucher
                // hides the controls and counts as selected.
                if (voucherAdded) {
                    checkoutButtonLayout.setVisibility(View.VISIBLE);
                    voucherActionText.setVisibility(View.VISIBLE);
                    voucherActionText.setText(getResources().getString(R.string.remove_string));
                    voucherApplied = true;
                    voucherSelected = true;
                } else if (!voucherApplied) {
                    voucherApplied = false;
                    voucherSelected = false;
                } else {
                    checkoutButtonLayout.setVisibility(View.GONE);
                    voucherActionText.setVisibility(View.GONE);
                    voucherApplied = true;
                    voucherSelected = true;
                }
                // A pay tap made before this response resumes here. Passengers are collected and
                // validated before proceedToPayment.
                if (checkoutPending) {
                    collectPassengers();
                    if (validatePassengers(false)) {
                        if (orderInfo.getApproved()) {
                            if (validatePassengers(false)) {
                                proceedToPayment();
                            }
                        } else
                            proceedToPayment();
                    }
                }
            } else {
                // A purchased voucher that failed pricing is only revalidated in verify mode; its
                // controls and fares are left as they were.
                if (voucherJson != null && voucherJson.has("is_purchased") && voucherJson.getBoolean("is_purchased")) {
                    validateVoucher(voucherJson, true, false);
                } else {
                    Map<String, String> tokens = new AppUtils().parseVoucherDescription(voucherJson);
                    showVoucherSummary(tokens, voucherJson, false, response);
                    validateVoucher(voucherJson, true, false);
                    closeIconLayout.setVisibility(View.GONE);
                    proceedToCheckout.setVisibility(View.GONE);
                    checkoutButtonLayout.setVisibility(View.GONE);
                    voucherActionText.setText(getResources().getString(R.string.remove_string));
                    applyDiscount(onwardUpdatedAmount, firstTicketAmount, false, null, false);
                    if (orderInfo != null) {
                        if (orderInfo.getApproved()) {
                            if (orderInfo.getAccepted()) {
                                applyDiscount(returnUpdatedAmount, returnTicketTotal, false, null, true);
                            }
                        }
                    }
                    if (voucherAdded) {
                        voucherSelected = true;
                        checkoutButtonLayout.setVisibility(View.VISIBLE);
                        voucherActionText.setVisibility(View.VISIBLE);
                        voucherActionText.setText(getResources().getString(R.string.remove_string));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts an hour and minute pair to 12-hour text and an am or pm suffix taken from string
     * resources. Hour 13 with minute 05 gives 1:05 pm; 12 with 30 gives 12:30 pm; 0 with 15 gives
     * 12:15 am. An hour of 09 with minute 40 gives 9:40 am, because parseInt drops the leading
     * zero while the minute text is kept as it is. A non-numeric hour or a missing minute part
     * throws to the caller.
     */
    void setStopTime(String[] timeArray, Context context, TextView stopTime, TextView stopTimeSuffix) {
        int hour = Integer.parseInt(timeArray[0]);
        String time;
        String amPm;
        if (hour > 12) {
            int intHour = hour - 12;//calculating hour in 12 hour format
            time = intHour + ":" + timeArray[1];
            amPm = context.getString(R.string.pm);
        } else if (hour == 12) {
            time = hour + ":" + timeArray[1];
            amPm = context.getString(R.string.pm);
        } else if (hour == 0) {
            time = "12" + ":" + timeArray[1];
            amPm = context.getString(R.string.am);
        } else {
            time = hour + ":" + timeArray[1];
            amPm = context.getString(R.string.am);
        }
        stopTime.setText(time);
        stopTimeSuffix.setText(amPm);
    }

    /**
     * Asks the server to price the order with the voucher's code through ValidateCouponTask;
     * without a network only a toast appears. The coupon-apply event is logged before the request,
     * even when the voucher has no code. Round trips (getAccepted true) send both leg amounts and
     * the return stop ids, and one-way orders send orderAmount.
     */
    public void submitBookingQuote() {
        try {
            if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                String voucherCode = null;
                if (voucherJson.has("code"))
                    voucherCode = voucherJson.getString("code");
                trackCouponApply(voucherCode);
                JSONObject params = new JSONObject();
                if (voucherCode != null) {
                    params.put("coupon_code", voucherCode);
                }

                if (AppController.getInstance() != null && orderInfo != null) {
                    // route_type is L when getApproved is true and C otherwise, the same split
                    // syncTripFromDatabase uses in its query. pass_type is date when a departure
                    // date exists and month otherwise.
                    params.put("route_type", orderInfo.getApproved() ? "L" : "C");
                    params.put("pass_type", orderInfo.getCurrency() != null ? "date" : "month");
                    params.put("client_id", getResources().getString(R.string.client_id));
                    params.put("route_id", orderInfo.getRideId());
                    params.put("return_route_id", orderInfo.getUpdatedAt());
                    params.put("member_count", orderInfo.getVehicleType());
                    params.put("pick_stop_id", orderInfo.getPickupStop().stopId);
                    params.put("drop_stop_id", orderInfo.getDropoffStop().stopId);
                    if (orderInfo.getAccepted()) {
                        params.put("inbound_leg_amount", inboundAmount);
                        params.put("outbound_leg_amount", outboundAmount);
                        params.put("return_pick_stop_id", orderInfo.getViaStop().stopId);
                        params.put("return_drop_stop_id", orderInfo.getFinalStop().stopId);
                    } else {
                        params.put("order_amount", orderAmount);
                    }
                    // When the order has tags, the first tag is sent as both travel dates. An
                    // empty tag list throws, and then no request is sent.
                    if (orderInfo.getTags() != null) {
                        params.put("travel_date", orderInfo.getTags().get(0));
                        params.put("travel_return_date", orderInfo.getTags().get(0));
                    } else {
                        // org.json removes a key that is put with a null value, so orders without
                        // a date send no travel_date. A commuter round trip sends the departure
                        // date as its return date as well.
                        String onwardDate = !departureDate.equalsIgnoreCase("") ? departureDate : null;
                        params.put("travel_date", onwardDate);
                        if (orderInfo.getApproved()) {
                            if (orderInfo.getAccepted()) {
                                String insideDate = !returnDateValue.equalsIgnoreCase("") ? returnDateValue : null;
                                params.put("travel_return_date", insideDate);
                            }
                        } else {
                            if (orderInfo.getAccepted()) {
                                String dropOnwardDate = !departureDate.equalsIgnoreCase("") ? departureDate : null;
                                params.put("travel_return_date", dropOnwardDate);
                            }
                        }
                    }
                }
                ValidateCouponTask vc = new ValidateCouponTask(this);
                vc.validateCoupon(params);
            } else {
                Toast.makeText(getApplicationContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks every passenger row and rebuilds passengerNames and passengers. The first pass
     * re-applies configurePassengerRow and stops at the first name with anything but letters,
     * digits and spaces, noting any blank name. Blank names, symbols or a one-character name fail,
     * with a toast unless ignoreError is set. The second pass requires a phone number on row 0.
     * When errors are shown and a checkout is pending, it checks each number with libphonenumber,
     * and any invalid number clears checkoutPending and fails the check.
     */
    boolean validatePassengers(boolean ignoreError) {
        Boolean isEmptyPassengerNameFound = false;
        int size = passengerContainer.getChildCount();
        String name = "";
        boolean hasSymbol = false;
        // The pattern also matches an empty string, so blank names pass it and are caught by the
        // emptiness check below.
        Pattern p = Pattern.compile("^[a-zA-Z0-9 ]*$");
        for (int i = 0; i < size; i++) {
            View fieldLayout = passengerContainer.getChildAt(i);
            TextInputEditText textView = fieldLayout.findViewById(R.id.passenger);
            TextInputEditText passengerPhoneValue = fieldLayout.findViewById(R.id.passenger_phn_num);
            LinearLayout guestSection = fieldLayout.findViewById(R.id.guest_section);
            TextView primaryContactDetail = fieldLayout.findViewById(R.id.primary_contact_detail);
            TextView guestPassengerMail = fieldLayout.findViewById(R.id.guest_passenger_mail);
            TextView tvCountryCode = fieldLayout.findViewById(R.id.country_code_value);
            String countryCodeValue = tvCountryCode.getText().toString().trim();

            if (i == 0) {
                String rawNumber = passengerPhoneValue.getText().toString().trim();
                String countryCode = tvCountryCode.getText().toString().trim().substring(1, countryCodeValue.length());
            }

            TextView loginForList = (TextView) fieldLayout.findViewById(R.id.login_from_list);
            configurePassengerRow(i, guestSection, primaryContactDetail, passengerPhoneValue, guestPassengerMail, loginForList);

            // name keeps the text of the last row read, and that text is what the one-character
            // check further down measures.
            name = textView.getText().toString().trim();
            Matcher m = p.matcher(name);
            hasSymbol = !m.find();
            if (hasSymbol)
                break;
            if (TextUtils.isEmpty(textView.getText().toString().trim())) {
                // A whitespace-only name is cleared so the field shows its hint again.
                textView.setText("");
                if (!isEmptyPassengerNameFound)
                    isEmptyPassengerNameFound = true;
            }
        }
        int errorCount = 0;
        boolean isValid = false;
        if (!isEmptyPassengerNameFound) {
            if (!hasSymbol) {
                if (name.length() != 1) {
                    //Collect passenger names from Edit texts
                    passengerNames = new ArrayList<>();
                    passengers = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        TextView phoneNoError;
                        String countryCodeValue;
                        String phoneNumValue;
                        try {
                            PassengerDetails passengerDetails = new PassengerDetails();
                            View fieldLayout = passengerContainer.getChildAt(i);
                            TextInputEditText textView = fieldLayout.findViewById(R.id.passenger);
                            TextView countryCode = (TextView) fieldLayout.findViewById(R.id.country_code_value);
                            TextInputEditText phoneNumber = (TextInputEditText) fieldLayout.findViewById(R.id.passenger_phn_num);
                            phoneNoError = (TextView) fieldLayout.findViewById(R.id.phone_number_error);
                            passengerDetails.setCountryCode(countryCode.getText().toString().trim());
                            passengerDetails.setName(textView.getText().toString().trim());
                            passengerDetails.setPhoneNumber(phoneNumber.getText().toString().trim());
                            passengers.add(passengerDetails);
                            passengerNames.add(textView.getText().toString().trim());

                            countryCodeValue = countryCode.getText().toString().trim();
                            // When the text contains '+', its first character is dropped, so +44
                            // becomes 44 for comparison with the dial codes in the country list.
                            if (countryCodeValue.contains("+")) {
                                countryCodeValue = countryCodeValue.substring(1);
                            }
                            phoneNumValue = phoneNumber.getText().toString().trim();
                            // the first passenger must give a phone number
                            if (i == 0 && phoneNumValue.length() == 0) {
                                if (!ignoreError) {
                                    Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.invalid_phone_num),
                                            Toast.LENGTH_SHORT).show();
                                    phoneNoError.setVisibility(View.VISIBLE);
                                }
                                // A missing first-passenger number ends the loop at once, so the
                                // rows after it are not added to the lists.
                                isValid = false;
                                break;
                            }
                            // the phone number is optional for the other passengers
                            if (i != 0 && phoneNumValue.length() == 0) {
                                phoneNoError.setVisibility(View.GONE);
                                // isValid ends up as whatever the last processed row set, so when
                                // no phone errors are counted the return value follows the final
                                // row.
                                isValid = true;
                            } else {
                                isValid = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isValid = false;
                            continue;
                        }
                        try {
                            if (!ignoreError && checkoutPending) {
                                String countryCodeVal = "";
                                // The region is taken from the last country-list entry whose dial
                                // code equals the row's code, since several regions can share a
                                // dial code.
                                for (PassInfo passInfo : new CountryCodeLoader(CheckOutActivity.this).readCountryCodes()) {
                                    if (passInfo.getDialCode().equals(countryCodeValue)) {
                                        countryCodeVal = passInfo.getRegionCode();
                                    }
                                }
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                try {
                                    // A number that parses but is invalid for the region shows the
                                    // row's error and is counted. A parse failure only prints the
                                    // trace, without counting an error or marking the row valid.
                                    if (!phoneUtil.isValidNumber(phoneUtil.parse(phoneNumValue, countryCodeVal))) {
                                        phoneNoError.setVisibility(View.VISIBLE);
                                        errorCount++;
                                    } else {
                                        phoneNoError.setVisibility(View.GONE);
                                        isValid = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    if (!ignoreError) {
                        Toast toast = Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.min_character_check_alert), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    return false;
                }
            } else {
                if (!ignoreError) {
                    Toast toast = Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.pattern_mismatch_error), Toast.LENGTH_LONG);
                    toast.show();
                }
                return false;
            }
        } else {
            if (!ignoreError) {
                Toast toast = Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.enter_all_passenger_name_error), Toast.LENGTH_LONG);
                toast.show();
            }
            return false;
        }
        // Any counted phone error cancels the pending checkout, so a later voucher response or
        // sync does not retry payment with the bad numbers.
        if (errorCount > 0) {
            checkoutPending = false;
            return false;
        }
        return isValid;
    }

    /**
     * Logs the coupon-apply event to Firebase and CleverTap, adding the code only when there is
     * one. Analytics failures are ignored.
     */
    public void trackCouponApply(String couponCode) {
        try {
            Map<String, Object> params = new HashMap<>();
            Bundle firebaseBundle = new Bundle();
            if (couponCode != null) {
                params.put("coupon_code", couponCode);
                firebaseBundle.putString("coupon_code", couponCode);
            }
            analytics.logEvent(getString(R.string.analytics_coupon_apply), firebaseBundle);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_coupon_apply), params);
        } catch (Exception e) {
            //Ignore analytics error
        }
    }

    /**
     * Reads the user id from AppController's preferences, not the "ObreTorCommuterPreferences" file
     * used elsewhere. Nothing is requested when the id is 0 or missing.
     */
    public void fetchMyVouchers() {
        SharedPreferences prefs = AppController.getInstance().prefs;
        long userId = prefs.getLong(AppController.USER_ID_KEY, 0);
        if (userId > 0) {// Returns 0 if the key is not found
            QueryBuilder params = new QueryBuilder();
            // QueryBuilder supplies the query string that is appended to the vouchers endpoint.
            String url = "https://api.transit.example/transit/wsapi/commuter/myvouchers" + params.toQueryString();

            // The activity's onVouchersLoaded and the static onVoucherError are passed as method
            // references, so the request holds a reference to this activity until it completes.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    CheckOutActivity.this::onVouchersLoaded, CheckOutActivity::onVoucherError) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    return headers;
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Stores each response's Set-Cookie header in CookieStore before the normal
                    // JSON parsing. A response without the header passes null to setCookie.
                    String cookie = response.headers.get("Set-Cookie");
                    CookieStore.getInstance(getApplicationContext()).setCookie(cookie);
                    return super.parseNetworkResponse(response);
                }
            };
            // Zero retries with a backoff multiplier of 1 mean a single attempt within
            // NetworkConfig's long timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(),
                0, 1f));
            AppController.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Logs checkout analytics and opens PaymentSummaryActivity with request code 3. Fare lines
     * come from the RouteSelectionData extras when present and from the order's stored values
     * otherwise. The bundle goes to Firebase as ADD_SHIPPING_INFO and is also passed on as
     * shippingBundle, while its amount and quantity go to AppsFlyer. The intent also carries the
     * computed leg amounts, the luggage lists, the passengers and, for selected vouchers or
     * guests, the voucher texts.
     */
    public void trackCheckout() {
        try {
            Bundle firebaseBundle = new Bundle();
            Map<String, Object> params = new HashMap<>();
            ArrayList<LuggageAddOnModel> arrLuggage = new ArrayList<>();
            ArrayList<LuggageAddOnModel> arrReturnLuggage = new ArrayList<>();

            double ticketAmount, facilityFees, bookingFee, amountPayable;
            int quantity = orderInfo.getVehicleType();
            double taxAmount, returnTaxAmount;

            // For a one-way order with tagged data, quantity scales the ticket and facility fees
            // while the booking fee is charged once. Example: 2 passengers, ticket 12.5, facility
            // 1, booking 2 and tax 1.8 give 25 + 2 + 2 + 1.8 = 30.8 payable. Tax is included only
            // when the data's tax rate is non-zero.
            if (!orderInfo.getRoundTrip()) {

                // Luggage comes from the tagged data first, and from the order only when the data
                // has none.
                if (getIntent().hasExtra("getTaggedData")) {
                    RouteSelectionData data = getIntent().getParcelableExtra("getTaggedData");
                    if (data.getLuggageAddOns().size() > 0) {
                        arrLuggage = data.getLuggageAddOns();
                    } else if (orderInfo.getLuggageAddOns().size() > 0) {
                        arrLuggage = orderInfo.getLuggageAddOns();
                    }
                    ticketAmount = quantity * data.getTicketPrice();
                    firebaseBundle.putString("ticketCost",
                            AppUtils.formatAmount(ticketAmount));
                    facilityFees = quantity * data.getFacilityFee();
                    firebaseBundle.putString("facilityFee",
                            AppUtils.formatAmount(facilityFees));
                    bookingFee = data.getBookingFee();
                    firebaseBundle.putString("bookingFee",
                            AppUtils.formatAmount(bookingFee));
                    firebaseBundle.putString("quantity", String.valueOf(quantity));
                    if (data.getTaxRate() != 0.0) {
                        taxAmount = data.getTaxAmount();
                        firebaseBundle.putString("tax",
                                AppUtils.formatAmount(taxAmount));
                        amountPayable = ticketAmount + facilityFees + bookingFee + taxAmount;
                        firebaseBundle.putString("amountPayable",
                                AppUtils.formatAmount(amountPayable));
                    } else {
                        amountPayable = ticketAmount + facilityFees + bookingFee;
                        firebaseBundle.putString("amountPayable",
                                AppUtils.formatAmount(amountPayable));
                    }
                } else {
                    // Without tagged data the raw order values are logged as text, and the
                    // onwardTotal from computeTotals serves as the payable amount.
                    firebaseBundle.putString("ticketCost",
                            String.valueOf(orderInfo.getOriginalPrice()));
                    firebaseBundle.putString("facilityFee",
                            String.valueOf(orderInfo.getRating()));
                    firebaseBundle.putString("bookingFee",
                            String.valueOf(orderInfo.getRate()));
                    firebaseBundle.putString("amountPayable",
                            String.valueOf(onwardTotal));
                    firebaseBundle.putString("quantity", String.valueOf(quantity));
                    if (orderInfo.getTax() != 0.0) {
                        firebaseBundle.putString("tax",
                                String.valueOf(orderInfo.getTax()));
                    }
                }


            } else {
                if (getIntent().hasExtra("getTaggedData")) {
                    RouteSelectionData onward = getIntent().getParcelableExtra("getTaggedData");
                    if (orderInfo.getLuggageAddOns().size() > 0) {
                        arrLuggage = orderInfo.getLuggageAddOns();
                    } else {
                        arrLuggage = new ArrayList<>();
                    }
                    if (orderInfo.getExtraLuggageAddOns().size() > 0) {
                        arrReturnLuggage = orderInfo.getExtraLuggageAddOns();
                    } else {
                        arrReturnLuggage = new ArrayList<>();
                    }
                }

                // A round trip adds an onward part from getBaseFare, getDistance, getWeight and
                // getTaxAmount and a return part from getServiceFee, getTotalPrice, getLuggageFee
                // and getSurcharge. Each part is used only when its tagged-data extra is present,
                // and a missing extra contributes zero. Only the onward booking fee is logged as
                // bookingFee, while both booking fees are in amountPayable.
                double onwardPayable, returnTicketAmount, returnFacilityFees, returnPayable;
                if (getIntent().hasExtra("getTaggedData")) {
                    ticketAmount = quantity * orderInfo.getBaseFare();
                    bookingFee = orderInfo.getDistance();
                    facilityFees = quantity * orderInfo.getWeight();
                    taxAmount = orderInfo.getTaxAmount();
                    onwardPayable = ticketAmount + bookingFee + facilityFees + taxAmount;
                } else {
                    facilityFees = 0.0;
                    ticketAmount = 0.0;
                    bookingFee = 0.0;
                    taxAmount = 0.0;
                    onwardPayable = 0.0;
                }
                if (getIntent().hasExtra("returnGetTaggedData")) {
                    returnTicketAmount = quantity * orderInfo.getServiceFee();
                    double returnBookingFee = orderInfo.getTotalPrice();
                    returnFacilityFees = quantity * orderInfo.getLuggageFee();
                    returnTaxAmount = orderInfo.getSurcharge();
                    returnPayable = returnTicketAmount + returnBookingFee + returnFacilityFees + returnTaxAmount;
                } else {
                    returnFacilityFees = 0.0;
                    returnTicketAmount = 0.0;
                    returnPayable = 0.0;
                    returnTaxAmount = 0.0;
                }
                firebaseBundle.putString("ticketCost",
                        AppUtils.formatAmount(ticketAmount + returnTicketAmount));
                firebaseBundle.putString("facilityFee",
                        AppUtils.formatAmount(facilityFees + returnFacilityFees));
                firebaseBundle.putString("bookingFee",
                        AppUtils.formatAmount(bookingFee));
                firebaseBundle.putString("tax",
                        AppUtils.formatAmount(taxAmount));
                firebaseBundle.putString("returnTax",
                        AppUtils.formatAmount(returnTaxAmount));
                firebaseBundle.putString("amountPayable",
                        AppUtils.formatAmount(onwardPayable + returnPayable));
                firebaseBundle.putString("quantity", String.valueOf(quantity));
                // With neither extra present, the bundle values are overwritten with sums of order
                // values and with onwardTotal + returnTotal.
                if (!getIntent().hasExtra("getTaggedData") && !getIntent().hasExtra("returnGetTaggedData")) {
                    firebaseBundle.putString("ticketCost",
                            String.valueOf((orderInfo.getOriginalPrice()) + (orderInfo.getFinalPrice())));
                    firebaseBundle.putString("facilityFee",
                            String.valueOf((orderInfo.getRating()) + (orderInfo.getTipAmount())));
                    firebaseBundle.putString("bookingFee",
                            String.valueOf(orderInfo.getRate()));
                    firebaseBundle.putString("amountPayable",
                            String.valueOf(onwardTotal + returnTotal));
                    firebaseBundle.putString("quantity", String.valueOf(quantity));
                }
            }

            // The currency is CAD only when the booking id is exactly C$ and USD for any other id.
            // A null id sets none, leaving af_currency null.
            if (AppController.getInstance().getBookingId() != null) {
                if (AppController.getInstance().getBookingId().equals("C$"))
                    params.put("currency", "CAD");
                else params.put("currency", "USD");
            }

            Map<String, Object> eventValue = new HashMap<>();
            // AppsFlyer receives the payable amount and quantity as the strings already placed in
            // the bundle. The getCurrency value, which this screen uses as the departure date, is
            // sent as the departing date.
            eventValue.put("af_price", firebaseBundle.getString("amountPayable"));
            eventValue.put("af_quantity", firebaseBundle.getString("quantity"));
            eventValue.put("af_currency", params.get("currency"));
            eventValue.put("af_destination_a", orderInfo.getDriverName());
            eventValue.put("af_destination_b", orderInfo.getContactEmail());
            eventValue.put("af_departing_departure_date", orderInfo.getCurrency());

            if (AppController.getInstance().getEmail() != null) {
                eventValue.put("campaign_id", AppController.getInstance().getEmail());
                eventValue.put("campaign_name", AppController.getInstance().getPhone());
            }
            AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_initiated_checkout", eventValue);
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.ADD_SHIPPING_INFO, firebaseBundle);
            // The currency symbol falls back to $ when the intent carries none.
            String currencyPresent = "$";
            if (getIntent().getStringExtra("currency") != null)
                currencyPresent = getIntent().getStringExtra("currency");
            Intent intent = new Intent(CheckOutActivity.this, PaymentSummaryActivity.class);
            intent.putExtra("orderInfo", orderInfo);
            intent.putExtra("onWardTcktAmt", inboundAmount);
            intent.putExtra("onWardTtlTcktAmt", onwardTotal);
            intent.putExtra("returnTcktAmt", outboundAmount);
            intent.putExtra("returnTtlTcktAmt", returnTotal);
            intent.putExtra("currency", currencyPresent);
            intent.putExtra("shippingBundle", firebaseBundle);
            intent.putParcelableArrayListExtra("luggageAddOnList", arrLuggage);
            intent.putParcelableArrayListExtra("returnLuggageAddOnList", arrReturnLuggage);
            // Passenger lists are attached only for orders with getApproved true, the only ones
            // that get passenger rows.
            if (orderInfo.getApproved()) {
                intent.putStringArrayListExtra("psngrLst", passengerNames);
                if (passengers != null)
                    intent.putParcelableArrayListExtra("psgrDetailList", passengers);
            }
            // Voucher data is sent as JSON text, and either value may be null. The extra keys,
            // including the spelling vocherJson, are looked up by name on the receiving screen.
            if (voucherSelected || guestLogin) {
                String json = null;
                String voucherResp = null;
                if (voucherJson != null) {
                    json = voucherJson.toString();
                }
                if (voucherResponse != null) {
                    voucherResp = voucherResponse.toString();
                }
                intent.putExtra("vocherJson", json);
                intent.putExtra("voucherResponse", voucherResp);
                intent.putExtra("isVoucherSelected", voucherSelected);

            }
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks a tap on a stop name.
     *
     * @param stopPath
     */
    void trackStopDetail(String stopPath) {
        // Logs the stop tap to Firebase and CleverTap with Pass Summary as source and the full
        // stop-details address, built from the path, as destination. Failures are ignored.
        try {
            String stopDetailLink = "https://www.transit.example/stopdetails/" + stopPath;
            Map<String, Object> params = new HashMap<>();
            Bundle firebaseBundle = new Bundle();
            params.put("source_name", "Pass Summary");
            firebaseBundle.putString("source_name", "Pass Summary");
            params.put("destination_name", stopDetailLink);
            firebaseBundle.putString("destination_name", stopDetailLink);
            analytics.logEvent(getString(R.string.analytics_stop_detail), firebaseBundle);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_stop_detail), params);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Maps the three flags to one edit label. Round trips give Intercity Onward or Return Edit
     * when isApproved is true and Commuter Roundtrip Edit otherwise, where isOnward plays no part.
     * One-way edits give Intercity Oneway or Commuter Oneway Edit.
     */
    void trackEdit(boolean isApproved, boolean isOnward, boolean isRoundtrip) {
        try {
            Map<String, Object> params = new HashMap<>();
            Bundle firebaseBundle = new Bundle();
            if (isRoundtrip) {
                if (isApproved) {
                    if (isOnward) {
                        params.put(getString(R.string.analytics_edit_key1), "Intercity Onward Edit");
                        firebaseBundle.putString(getString(R.string.analytics_edit_key1), "Intercity Onward Edit");
                    } else {
                        params.put(getString(R.string.analytics_edit_key1), "Intercity Return Edit");
                        firebaseBundle.putString(getString(R.string.analytics_edit_key1), "Intercity Return Edit");
                    }

                } else {
                    params.put(getString(R.string.analytics_edit_key1), "Commuter Roundtrip Edit");
                    firebaseBundle.putString(getString(R.string.analytics_edit_key1), "Commuter Roundtrip Edit");
                }
            } else {
                if (isApproved) {
                    params.put(getString(R.string.analytics_edit_key1), "Intercity Oneway Edit");
                    firebaseBundle.putString(getString(R.string.analytics_edit_key1), "Intercity Oneway Edit");
                } else {
                    params.put(getString(R.string.analytics_edit_key1), "Commuter Oneway Edit");
                    firebaseBundle.putString(getString(R.string.analytics_edit_key1), "Commuter Oneway Edit");
                }
            }
            analytics.logEvent(getString(R.string.analytics_edit), firebaseBundle);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_edit), params);
        } catch (Exception e) {

        }
    }

    /**
     * Reconciles the screen with the local vouchers table. The first unfinished row for the
     * order's route type sets voucherJson's duration_in_days only when that key already exists,
     * and trips_left only while the order is unpaid. A signed-in user then gets the voucher
     * applied and selected, plus a quote request while the start time is 0. With no such row, a
     * pending checkout resumes through validation and payment; otherwise, when orderRefresh is
     * set, the voucher is added through applyVoucherPrice.
     */
    public void syncTripFromDatabase(boolean orderRefresh) {
        try {
            // The selection is built as SQL text, and the only value inserted is the fixed L or C
            // chosen from getApproved.
            String selection = "is_completed" + "=0 AND " +
                               "route_type" + "=" + "'" +
                               (orderInfo.getApproved() ? "L" : "C") + "'";
            Cursor cursor = getContentResolver().query(CommuterContract.MY_VOUCHERS_URI, null, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                int tripsLeft = cursor.getInt(cursor.getColumnIndexOrThrow("trips_left"));

                if (voucherJson != null) {
                    if (voucherJson.has("duration_in_days")) {
                        voucherJson.put("duration_in_days", duration);
                    }
                    if (!orderInfo.getPaid()) {
                        voucherJson.put("trips_left", tripsLeft);
                    }
                }

                // Guests keep the voucher unapplied even when a matching row exists.
                if (!guestLogin) {
                    voucherApplied = true;
                    voucherSelected = true;
                    if (AppController.getInstance().getStartTime() == 0) {
                        submitBookingQuote();
                    }
                }
            } else if (checkoutPending) {
                collectPassengers();
                if (validatePassengers(false)) {
                    if (orderInfo.getApproved()) {
                        if (validatePassengers(false)) {
                            proceedToPayment();
                        }
                    } else
                        proceedToPayment();
                }

            } else if (orderRefresh) {
                if (orderRefresh)
                    applyVoucherPrice();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Handles results from the register, country-code and payment screens. The login state is
     * re-read from preferences first, because those screens may change it. Android delivers this
     * callback before onResume, so any resumeAction set here decides what the following onResume
     * fetches. All branches run inside one try; an exception, such as a result whose intent has no
     * extras, skips the rest of the handling, while super is still called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            userId = prefs.getLong("user_id", 0);
            if (prefs.contains("isGuestLogin")) {
                guestLogin = prefs.getBoolean("isGuestLogin", false);
            } else {
                guestLogin = true;
            }
            if (prefs.contains("guestEmail")) {
                guestEmail = prefs.getString("guestEmail", null);
            }
            boolean isVoucherCoupon = false;
            boolean isPurchased = false;
            String countryCode = "";
            int listId = 0;
            boolean clickFromPsngrList = false;
            if (data != null) {
                // Missing extras default to false, 0 and an empty country code, so listId 0
                // targets the first passenger row.
                isVoucherCoupon = data.getExtras().getBoolean("isVoucherCoupon", false);
                isPurchased = data.getExtras().getBoolean("isPurchased", false);
                listId = data.getExtras().getInt("listId", 0);
                countryCode = data.getExtras().getString("countryCode", "");
                clickFromPsngrList = data.getExtras().getBoolean("clickFromPsngrList", false);
            }
            // Writes the returned country code onto the row at listId, adding a +. A code that
            // already contains + leaves the row unchanged.
            if (resultCode == RESULT_OK) {
                TextView phoneCountryCode = (TextView) passengerContainer.getChildAt(listId).findViewById(R.id.country_code_value);
                if (!countryCode.contains("+"))
                    phoneCountryCode.setText("+" + countryCode);
            } else if (resultCode == 1) {
                // Hides the login banner and treats the user as signed in. Without
                // clickFromPsngrList, checkoutPending is set so the next voucher response or sync
                // resumes payment. With it, row 0 becomes the primary contact when getApproved is
                // true, and otherwise the passenger container is hidden. resumeAction 2 makes
                // onResume fetch vouchers with false.
                loginLayout.setVisibility(View.GONE);
                guestLogin = false;
                if (!clickFromPsngrList) {
                    checkoutPending = true;
                } else {
                    checkoutPending = false;
                    if (orderInfo.getApproved())
                        fillPrimaryContact();
                    else
                        passengerContainer.setVisibility(View.GONE);
                }
                resumeAction = 2;
            } else if (resultCode == 3) {
                // Shows the returned guest email on row listId and collects the rows. A blank name
                // is filled with the part of the email before @. Payment continues at once unless
                // the email came from a row's edit link or from the passenger list.
                passengerDetailTitle.setVisibility(View.VISIBLE);
                LinearLayout guestSection = (LinearLayout) passengerContainer.getChildAt(listId).findViewById(R.id.guest_section);
                TextView firstPass = (TextView) passengerContainer.getChildAt(listId).findViewById(R.id.passenger);
                TextView guestPassengerMail = (TextView) passengerContainer.getChildAt(listId).findViewById(R.id.guest_passenger_mail);
                guestSection.setVisibility(View.VISIBLE);
                guestPassengerMail.setText(guestEmail);
                collectPassengers();
                if (firstPass.getText().toString().trim().equalsIgnoreCase("")) {
                    firstPass.setText(guestEmail.split("@")[0]);
                }
                if (!guestEmailRequested && !clickFromPsngrList) {
                    if (orderInfo.getApproved()) {
                        if (validatePassengers(false)) {
                            proceedToPayment();
                        }
                    } else
                        proceedToPayment();
                } else if (clickFromPsngrList) {
                    if (orderInfo.getApproved())
                        fillPrimaryContact();
                    else
                        passengerContainer.setVisibility(View.GONE);
                }
                // Cleared only after the validation, whose phone check runs while the pay path's
                // checkoutPending is set, so the voucher refresh on resume does not continue again.
                checkoutPending = false;
            } else if (resultCode == 4) {
                // Stops any pending checkout and sets resumeAction 3, so onResume does not fetch
                // vouchers. A voucher-coupon result resets the fares to undiscounted. A signed-in
                // user with isPurchased gets the voucher applied and, while the start time is 0, a
                // new quote.
                checkoutPending = false;
                resumeAction = 3;
                if (isVoucherCoupon) {
                    voucherApplied = false;
                    applyDiscount(onwardUpdatedAmount, firstTicketAmount, false, null, false);

                    if (orderInfo != null) {
                        if (orderInfo.getApproved()) {
                            if (orderInfo.getAccepted()) {
                                applyDiscount(returnUpdatedAmount, returnTicketTotal, false, null, true);
                            }
                        }
                    }
                }
                if (!guestLogin) {
                    loginLayout.setVisibility(View.GONE);
                    if (isPurchased) {
                        voucherApplied = true;
                        if (AppController.getInstance().getStartTime() == 0) {
                            submitBookingQuote();
                        }
                    }
                }
            } else if (resultCode == 5) {
                // Treats the user as signed in, prepares row 0 or hides the passenger container,
                // and lets onResume fetch vouchers with false.
                loginLayout.setVisibility(View.GONE);
                if (orderInfo.getApproved())
                    fillPrimaryContact();
                else
                    passengerContainer.setVisibility(View.GONE);
                guestLogin = false;
                resumeAction = 2;
            } else if (resultCode == 6) {
                // Same as the previous branch, except that onResume fetches vouchers with true.
                loginLayout.setVisibility(View.GONE);
                guestLogin = false;
                resumeAction = 1;
                if (orderInfo.getApproved())
                    fillPrimaryContact();
                else
                    passengerContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before leaving, resets the order to status 1 and broadcasts, within this package, RETURN
     * with isDepartRouteSelection when getAccepted is true, or EDIT otherwise. Unlike the onward
     * edit button, it does not reset the selection. With no order it shows a server error and
     * starts MainActivity with isShowBookPassCall. super.onBackPressed runs in every case, even
     * after a swallowed exception.
     */
    @Override
    public void onBackPressed() {
        try {
            if (orderInfo != null) {
                orderInfo.setStatus(1);
                if (orderInfo.getAccepted()) {
                    Intent returnIntent = new Intent("com.obretor.commuter.RETURN");
                    returnIntent.putExtra("isDepartRouteSelection", true);
                    returnIntent.setPackage(getPackageName());
                    sendBroadcast(returnIntent);
                } else {
                    Intent editIntent = new Intent("com.obretor.commuter.EDIT");
                    editIntent.setPackage(getPackageName());
                    sendBroadcast(editIntent);
                }
            } else {
                Toast.makeText(CheckOutActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes the screens
                // above it. NEW_TASK is needed because the start goes through the application
                // context.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainIntent.putExtra("isShowBookPassCall", true);
                startActivity(mainIntent);
            }
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    /**
     * Shared handler for the six stop-name views. The tag holds the stop path set by
     * populateSummary, and a view without a tag does nothing. A tap is tracked and then opens
     * WebViewActivity with the path.
     */
    @Override
    public void onClick(View view) {
        try {
            String stopDetailsPath = (String) view.getTag();
            if (stopDetailsPath != null) {
                trackStopDetail(stopDetailsPath);
                Intent webviewIntent = new Intent(CheckOutActivity.this, WebViewActivity.class);
                webviewIntent.putExtra("stopPath", stopDetailsPath);
                startActivity(webviewIntent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * resumeAction 0, the initial value, fetches vouchers with false just like 2. The value is
     * never reset here, so it applies to every later resume until onActivityResult changes it. A
     * progress dialog left showing from a register launch is dismissed.
     */
    @Override
    protected void onResume() {
        if (resumeAction == 1)
            new VoucherFetcher(this).fetchVouchers(true);
        else if (resumeAction == 2)
            new VoucherFetcher(this).fetchVouchers(false);
        else if (resumeAction == 3) {
        } else
            new VoucherFetcher(this).fetchVouchers(false);
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs with ignoreError true, so no toasts appear and the phone check is skipped. It still
        // refreshes row visibility and rebuilds the passenger lists; its result is discarded.
        validatePassengers(true);
        super.onResume();
    }


}
