/*
 * Shows the result screen after a payment or a cancellation, driven entirely by intent extras.
 * onCreate binds the views, reads the commuter's name and email from the commuter content
 * provider, and parses the responseData JSON. From pass_details it takes the onward pass (entry 0)
 * and the return pass (entry 1). It then renders one of three branches: payment success, payment
 * failure or cancellation, logging Firebase, AppsFlyer and CleverTap events along the way. On
 * success it picks ticketState, shows the QR, schedules reminder alarms through
 * scheduleTripReminders and scheduleReminder, and calls bindTicketDetails, which ends in
 * showProfileSection. Fields set there, such as pass references, stop IDs, ticketState and
 * isGuestSession, are read later by click handlers, so those handlers depend on onCreate having
 * completed.
 */
package com.obretor.commuter.activity;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obretor.commuter.R;
import com.obretor.commuter.broadcastreceiver.TripReminderReceiver;
import com.obretor.commuter.models.AcquiredLuggage;
import com.obretor.commuter.models.RescheduleAddOnLuggage;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import app.booking.AcquiredLuggageAdapter;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.EventTracker;

import dialog.PassDialogFragment;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import app.data.CommuterContract;

import dialog.AlertBuilder;

import app.support.ActivityHelper;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import app.booking3.GetStartedManager;
import app.booking3.PassSyncer;
import app.booking3.RefundResultListener;
import app.booking3.TripOrderApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for the six stop-name TextViews, so its onClick(View)
 * handles stop taps; every other button gets an anonymous listener inside onCreate. Most fields
 * are view references bound once in onCreate and never rebound. The rest hold parsed response data
 * that listeners read after onCreate returns.
 */
public class TransactionStatus extends BaseActivity implements View.OnClickListener {
    String placeholderText = "";
    String placeholderTitle = "";
    /**
     * Filled from the first row of the commuter content provider in onCreate. It stays null when
     * the provider returns no row or the column is missing. Only in that case does the success
     * path replace it with commuter_email from the response.
     */
    String commuterName = null;
    String commuterEmail = null;
    String placeholderSubtitle = "";
    /**
     * Each of these view references is assigned exactly once in onCreate; the later methods assume
     * those lookups have already happened.
     */
    TextView transactionStateText, transactionStateDetail, passengerListHeader, passengerTitleText, firstTicketAmount, returnTicketTotal, actionButton;
    ImageView statusImage;
    CardView bookCard, myPassesCard, bookTicketCard, completeProfileCard, tryAgainCard, eventsCard;
    ScrollView mainScroll;
    LinearLayout bookUberLayout, uberBookLayout, passengerLayout, onwardTransferLayout, onwardPointerLayout, returnTransferLayout, returnPointerLayout;
    LinearLayout qrLayout, failureLayout, longRouteReturnLayout, profileSection;
    TextView voucherText, emailText, eventsText, longRouteReturnDate, longReturnRouteName;
    private FirebaseAnalytics analytics;
    private ImageView arrowDownImage;
    SimpleDraweeView qrCodeImage2;
    LinearLayout ticketHeaderLayout;
    TextView passTypeText, adultCountText, dateMonthText, routeNameText, returnRouteNameText, pickTimeText, pickTimeSuffix, pickStopName, pickPinCode, dropTimeText, dropTimeSuffix, dropStopName, dropPinCode;
    TextView altReturnPickTime, altReturnPickTimeSuffix, altReturnPickStop, altReturnPickPinCode, altReturnDropTime, altReturnDropTimeSuffix, altReturnDropStop, altReturnDropPinCode;
    TextView returnPickTime, returnPickTimeSuffix, returnPickStopName, returnPickPinCode, returnDropTimeText, returnDropTimeSuffix, returnDropStopName, returnDropPinCode;
    TextView onwardTransferStop, onwardTransferEta;
    TextView returnTransferStop, returnTransferEta;
    public CardView exploreAddOnCard;
    LinearLayout returnLayout, onwardsLayout, ticketLayout;
    View returnDivider;
    TextView departureText, secondPassengerCount, returnCenterText, completeProfileText, profileStateText;
    WebView profileWebView;
    private ProgressDialog progressDialog;
    /**
     * Stays 0 until the success branch picks a state: 1 for pass-only or fallback results, 2 for
     * voucher-only, 3 for pass plus voucher. showProfileSection branches on it to choose button
     * labels and tags, so it must be set before bindTicketDetails runs.
     */
    int ticketState = 0;
    /**
     * Set by bindTicketDetails from shared preferences, then passed into showProfileSection. The
     * complete-profile click handler also reads it to choose between the profile screen and the
     * email lookup.
     */
    boolean isGuestSession = false;
    /**
     * Boxed values filled from intent extras. Bundle.getBoolean returns false for a missing key,
     * so an intent without these extras is treated as a payment result rather than a cancellation.
     */
    Boolean isCancelled, isFromPassCancellation;
    public CardView returnExploreAddOnCard;
    /**
     * Stop and trip IDs of the onward and return passes, copied from pass_details by
     * bindTicketDetails. The two explore cards hand them to the luggage add-on summary screen as
     * longs.
     */
    int upFirstStopId, upLastStopId, returnUpFirstStopId, returnUpLastStopId, upTripId, returnUpTripId;
    double refundAmount;
    /**
     * onwardPass and returnPass are entries 0 and 1 of responseData's pass_details. returnPass
     * stays null for a single-pass order, which is how the binding code tells one-way results from
     * return results.
     */
    JSONObject onwardPass, returnPass, responseData = null;
    /**
     * Raw add-on arrays from responseData. bindTicketDetails shows the previous and new luggage
     * split only when both arrays are non-empty.
     */
    JSONArray oldAddOns, newAddOns;
    /**
     * Start empty and are filled from pass_details. They are passed to showPassDialog and to
     * fetchOrderDetails, so an empty reference means no pass entry was parsed yet. locationText
     * holds the headline built for the cab offer.
     */
    private String passReference = "", returnPassReference = "", locationText = "", couponId = "";
    String tripType;
    /**
     * Nested bundle from the checkout screen. Its key/value pairs feed the payment-info and
     * purchase analytics events.
     */
    Bundle checkoutBundle = null;
    RecyclerView luggageListOldRc, newLuggageList, returnLuggageList;
    View newLuggageDivider, oldLuggageDivider, returnLuggageDivider;
    TextView bookTicketText, oldLuggageTitle, newLuggageTitle, returnLuggageTitle, qrText, passRefCodeText, returnPassRefCodeText;
    double totalAmount;
    /**
     * Computed in bindTicketDetails from per-pass USD amounts multiplied by a passenger count.
     */
    double onwardTotal, returnTotal;
    String currency;
    /**
     * Times already passed through AppUtils.formatTime, set in the result branch of onCreate
     * before the ticket card is filled.
     */
    String pickEta, returnPickEta, dropEta, returnDropEta;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ActivityHelper.setup runs before the layout is inflated, so any view lookups it needs
        // cannot rely on this screen's views.
        super.onCreate(savedInstanceState);
        ActivityHelper.setup(this);
        // Screen setup runs inside this single try, so an exception anywhere skips the remaining
        // bindings and listeners. The checkout-result event and the checkout-list clearing after
        // the catch still run.
        try {
            setContentView(R.layout.transaction_screen);
            profileStateText = findViewById(R.id.profileState);
            arrowDownImage = findViewById(R.id.iv_arrow_down);
            profileWebView = findViewById(R.id.profileString);
            bookCard = findViewById(R.id.goto_book);
            eventsText = findViewById(R.id.events_textView);
            eventsCard = findViewById(R.id.events_cardView);

            myPassesCard = findViewById(R.id.goto_mypasses);
            bookTicketCard = findViewById(R.id.profile_book_ticket_card);
            bookTicketText = findViewById(R.id.profile_book_ticket_text);
            completeProfileCard = findViewById(R.id.complete_profile_card);
            completeProfileText = findViewById(R.id.complete_profile_btn_text);
            profileSection = findViewById(R.id.profile_section);
            qrCodeImage2 = findViewById(R.id.iv_qr_code);
            luggageListOldRc = findViewById(R.id.tr_acquired_luggage_rc);
            oldLuggageTitle = findViewById(R.id.tr_acquired_luggage_tv);
            newLuggageList = findViewById(R.id.new_tr_acquired_luggage_rc);
            newLuggageTitle = findViewById(R.id.new_tr_acquired_luggage_tv);
            returnLuggageList = findViewById(R.id.return_tr_acquired_luggage_rc);
            returnLuggageTitle = findViewById(R.id.return_tr_acquired_luggage_tv);
            oldLuggageDivider = findViewById(R.id.tr_acquired_luggage_view);
            returnLuggageDivider = findViewById(R.id.return_tr_acquired_luggage_view);
            newLuggageDivider = findViewById(R.id.new_tr_acquired_luggage_view);
            onwardPointerLayout = findViewById(R.id.pointer_pass_ll);
            onwardTransferLayout = findViewById(R.id.transfer_tag_ll);
            onwardTransferStop = findViewById(R.id.transfer_stop_tv);
            onwardTransferEta = findViewById(R.id.transfer_eta_tv);
            returnPointerLayout = findViewById(R.id.return_pointer_pass_ll);
            returnTransferLayout = findViewById(R.id.return_transfer_tag_ll);
            returnTransferStop = findViewById(R.id.return_transfer_stop_tv);
            returnTransferEta = findViewById(R.id.return_transfer_eta_tv);

            failureLayout = findViewById(R.id.trans_fail_ll);
            mainScroll = findViewById(R.id.main_scrollView);
            tryAgainCard = findViewById(R.id.try_again_cv);

            // The screen name and tracker event are logged on every launch, whether the intent
            // carries a success, a failure or a cancellation.
            analytics = FirebaseAnalytics.getInstance(this);
            analytics.setCurrentScreen(this, "Transaction Success Screen", null);
            EventTracker.track(getApplicationContext(), "Thank you screen");

            transactionStateText = findViewById(R.id.transactionState);
            transactionStateDetail = findViewById(R.id.transactionStateString);
            actionButton = findViewById(R.id.viewpasstryagain);
            statusImage = findViewById(R.id.trans_status_pic);

            passengerListHeader = findViewById(R.id.passenger_list_header);
            passengerTitleText = findViewById(R.id.passenger_title_tv);
            bookUberLayout = findViewById(R.id.book_uber_layout);
            uberBookLayout = findViewById(R.id.uber_book_layout);
            qrLayout = findViewById(R.id.QR_layout);
            qrText = findViewById(R.id.Qr_tv);
            exploreAddOnCard = findViewById(R.id.explore_add_on_cv);
            returnExploreAddOnCard = findViewById(R.id.return_explore_add_on_cv);
            passRefCodeText = findViewById(R.id.pass_ref_code_tv);
            returnPassRefCodeText = findViewById(R.id.return_pass_ref_code_tv);


            try {
                // Reads name and email from the first row only. getColumnIndexOrThrow throws when
                // a column is missing; the catch swallows it, and both fields then stay null.
                Cursor commuterCursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                if (commuterCursor != null && commuterCursor.moveToFirst()) {
                    commuterName = commuterCursor.getString(commuterCursor.getColumnIndexOrThrow("name"));
                    commuterEmail = commuterCursor.getString(commuterCursor.getColumnIndexOrThrow("email"));
                }
                // The close sits outside the moveToFirst check so that an empty cursor is released
                // too.
                if (commuterCursor != null) {
                    commuterCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            firstTicketAmount = findViewById(R.id.first_ticket_amount);
            returnTicketTotal = findViewById(R.id.return_ticket_total);
            longRouteReturnLayout = findViewById(R.id.long_route_return_layout);


            passTypeText = findViewById(R.id.pass_type);
            adultCountText = findViewById(R.id.no_of_adult);
            dateMonthText = findViewById(R.id.date_month);
            routeNameText = findViewById(R.id.route_name);
            returnRouteNameText = findViewById(R.id.comm_return_route_name);
            ticketHeaderLayout = findViewById(R.id.ticket_header);
            pickTimeText = findViewById(R.id.pick_time);
            pickTimeSuffix = findViewById(R.id.pick_time_suffix);
            pickStopName = findViewById(R.id.pick_stop_name);
            pickPinCode = findViewById(R.id.pick_pin_code);
            dropTimeText = findViewById(R.id.drop_time);
            dropTimeSuffix = findViewById(R.id.drop_time_suffix);
            dropStopName = findViewById(R.id.drop_stop_name);
            dropPinCode = findViewById(R.id.drop_pin_code);
            altReturnPickTime = findViewById(R.id.retrn_pick_time);
            altReturnPickTimeSuffix = findViewById(R.id.retrn_pick_time_suffix);
            altReturnPickStop = findViewById(R.id.retrn_pick_stop_name);
            altReturnPickPinCode = findViewById(R.id.retrn_pick_pin_code);
            altReturnDropTime = findViewById(R.id.retrn_drop_time);
            altReturnDropTimeSuffix = findViewById(R.id.retrn_drop_time_suffix);
            altReturnDropStop = findViewById(R.id.retrn_drop_stop_name);
            altReturnDropPinCode = findViewById(R.id.retrn_drop_pin_code);
            returnLayout = findViewById(R.id.retrn);
            onwardsLayout = findViewById(R.id.onwards);
            returnDivider = findViewById(R.id.retrn_view_divider);
            departureText = findViewById(R.id.departure_text);
            returnCenterText = findViewById(R.id.return_center_text);
            secondPassengerCount = findViewById(R.id.second_passenger_count);
            ticketLayout = findViewById(R.id.ticket_layout);
            emailText = findViewById(R.id.emailString);
            voucherText = findViewById(R.id.voucherString);
            returnPickTime = findViewById(R.id.return_pick_time);
            returnPickTimeSuffix = findViewById(R.id.return_pick_time_suffix);
            returnPickStopName = findViewById(R.id.return_pick_stop_name);
            returnPickPinCode = findViewById(R.id.return_pick_pin_code);
            returnDropTimeText = findViewById(R.id.return_drop_time);
            returnDropTimeSuffix = findViewById(R.id.return_drop_time_suffix);
            returnDropStopName = findViewById(R.id.return_drop_stop_name);
            returnDropPinCode = findViewById(R.id.return_drop_pin_code);
            longRouteReturnDate = findViewById(R.id.long_route_return_date_month);
            longReturnRouteName = findViewById(R.id.long_return_route_name);
            passengerLayout = findViewById(R.id.passenger_layout);

            // These six views use the activity as listener. onClick reads the stop path that
            // bindTicketDetails stores in each view's tag.
            pickStopName.setOnClickListener(this);
            dropStopName.setOnClickListener(this);
            altReturnPickStop.setOnClickListener(this);
            altReturnDropStop.setOnClickListener(this);
            returnPickStopName.setOnClickListener(this);
            returnDropStopName.setOnClickListener(this);
            // The cab booking row starts hidden; the failure and cancellation branches hide it
            // again.
            bookUberLayout.setVisibility(View.GONE);

            // The arrow reopens the same pass dialog that the cab-offer block shows automatically.
            // It is made visible only in that block.
            arrowDownImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPassDialog();
                }
            });

            exploreAddOnCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This local email shadows the field and is re-read from the provider on each
                    // tap. It stays an empty string when the provider has no row.
                    String commuterEmail = "";
                    try {
                        Cursor commuterCursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                        if (commuterCursor != null && commuterCursor.moveToFirst()) {
                            commuterEmail = commuterCursor.getString(commuterCursor.getColumnIndexOrThrow("email"));
                        }
                        if (commuterCursor != null) {
                            commuterCursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // fetchOrderDetails is called with passReference, which bindTicketDetails or
                    // the cab block filled. The listener receives the JSON response and the HTTP
                    // status code.
                    new TripOrderApi(TransactionStatus.this, (RefundResultListener) (response, statusCode) -> {
                        if (response == null) {
                            // Dialogs are posted to the main looper so they are built on the UI
                            // thread, whichever thread delivers the callback.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                AlertBuilder builder = new AlertBuilder(TransactionStatus.this);
                                builder.setTitle("");
                                builder.setConfirmButton(R.string.ok_alert, null);
                                builder.setMessage(getString(R.string.cancel_500_error));
                                builder.display();
                            });
                            return;
                        }
                        // On 200 the summary screen receives the order JSON as a string plus the
                        // onward stop and trip IDs. The int fields are widened by putLong, so the
                        // receiver must read them as longs.
                        if (statusCode == 200) {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("addOnOrderStr", response.toString());
                                bundle.putLong("firstStopId", upFirstStopId);
                                bundle.putLong("lastStopId", upLastStopId);
                                bundle.putLong("upId", upTripId);
                                // responseData is the payment response parsed in onCreate; the
                                // currency symbol is added only when that response carries one.
                                if (responseData.has("currency")) {
                                    bundle.putString("currencySymbol", responseData.getString("currency"));
                                }
                                Intent intent = new Intent(TransactionStatus.this, LuggageAddOnsPaymentSummary.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (statusCode == 400) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                AlertBuilder builder = new AlertBuilder(TransactionStatus.this);
                                builder.setTitle("");
                                builder.setConfirmButton(R.string.ok_alert, null);
                                try {
                                    if (response.has("msg")) {
                                        builder.setMessage(response.getString("msg"));
                                    } else {
                                        builder.setMessage(getString(R.string.cancel_500_error));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                builder.display();
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                AlertBuilder builder = new AlertBuilder(TransactionStatus.this);
                                builder.setTitle("");
                                builder.setConfirmButton(R.string.ok_alert, null);
                                builder.setMessage(getString(R.string.cancel_500_error));
                                builder.display();
                            });
                        }
                    }).fetchOrderDetails(passReference, commuterEmail);
                }
            });

            // Same flow as the onward card, but for the return pass: it sends the return reference
            // and return IDs and adds no currency. A null response or a non-200 status produces no
            // visible reaction.
            returnExploreAddOnCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String commuterEmail = "";
                    try {
                        Cursor commuterCursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                        if (commuterCursor != null && commuterCursor.moveToFirst()) {
                            commuterEmail = commuterCursor.getString(commuterCursor.getColumnIndexOrThrow("email"));
                        }
                        if (commuterCursor != null) {
                            commuterCursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new TripOrderApi(TransactionStatus.this, (RefundResultListener) (response, statusCode) -> {
                        if (response == null) {
                            return;
                        }
                        if (statusCode == 200) {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("addOnOrderStr", response.toString());
                                bundle.putLong("firstStopId", returnUpFirstStopId);
                                bundle.putLong("lastStopId", returnUpLastStopId);
                                bundle.putLong("upId", returnUpTripId);
                                Intent intent = new Intent(TransactionStatus.this, LuggageAddOnsPaymentSummary.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).fetchOrderDetails(returnPassReference, commuterEmail);
                }
            });


            // Without extras none of the result branches run, so the layout keeps its inflated
            // state apart from the listeners.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                try {
                    // Both flags are read first because the rest of this block branches on them.
                    isCancelled = bundle.getBoolean("is_cancelled");
                    isFromPassCancellation = bundle.getBoolean("isFromPassCancellation");
                    if (bundle.containsKey("checkoutBundle")) {
                        checkoutBundle = bundle.getBundle("checkoutBundle");
                    }
                    // Every checkout bundle gets wheelChairAssistance set to "no" before it is
                    // dumped or logged, overriding any value set during checkout.
                    if (checkoutBundle != null) {
                        checkoutBundle.putString("wheelChairAssistance", "no");
                    }

                    try {
                        // The containsKey guard keeps the default false when the extra is absent.
                        boolean isFreeTicket = bundle.containsKey("FreeTicket") ? bundle.getBoolean("FreeTicket") : false;
                        // responseData is parsed only for payment results. For cancellations it
                        // stays null, so every later block guarded on responseData is skipped.
                        if (!isCancelled) {
                            responseData = new JSONObject(bundle.getString("responseData"));
                        }
                        // Pulls the currency, both add-on arrays and up to two passes. Index 0 is
                        // treated as onward and index 1 as return; further entries are ignored.
                        if (responseData != null) {
                            if (responseData.has("currency")) {
                                currency = responseData.getString("currency");
                            }
                            if (responseData.has("oldAddOnsDetail")) {
                                oldAddOns = responseData.getJSONArray("oldAddOnsDetail");
                            }
                            if (responseData.has("newPurchasedAddOnsDetail")) {
                                newAddOns = responseData.getJSONArray("newPurchasedAddOnsDetail");
                            }
                            if (responseData.has("pass_details")) {
                                JSONArray details = responseData.getJSONArray("pass_details");
                                if (details.length() > 0) {
                                    onwardPass = details.getJSONObject(0);
                                }
                                if (details.length() > 1) {
                                    returnPass = details.getJSONObject(1);
                                }
                            }
                        }
                        // Paid bookings send only an af_add_payment_info event with af_success
                        // "yes" to AppsFlyer here. The Firebase purchase event is logged later, on
                        // the success path.
                        if (!isFreeTicket) {
                            if (checkoutBundle != null) {
                                // returnTax is removed from the checkout bundle. It is therefore
                                // absent from the text dump and from the bundle later logged as
                                // the purchase event.
                                if (checkoutBundle.containsKey("returnTax")) {
                                    checkoutBundle.remove("returnTax");
                                }
                                // Display the bundle content
                                StringBuilder bundleContent = new StringBuilder();
                                // Writes every key as a "key - value" line into eventsText, whose
                                // card is hidden. For example, keys currency and tax give two
                                // lines such as "currency - USD".
                                for (String key : checkoutBundle.keySet()) {
                                    Object value = checkoutBundle.get(key);
                                    bundleContent.append(key).append(" - ").append(value).append("\n");
                                }
                                eventsCard.setVisibility(View.GONE);
                                eventsText.setText(bundleContent.toString());
                                Map<String, Object> eventValue = new HashMap<>();
                                eventValue.put("ticketCost", checkoutBundle.getString("ticketCost"));
                                eventValue.put("bookingFee", checkoutBundle.getString("bookingFee"));
                                eventValue.put("facilityFee", checkoutBundle.getString("facilityFee"));
                                eventValue.put("af_quantity", AppController.orderInfo.getPassengerCount());
                                eventValue.put("af_revenue", checkoutBundle.getString("amountPayable"));
                                eventValue.put("af_currency", checkoutBundle.getString("currency"));
                                eventValue.put("af_destination_a", onwardPass.getString("up_first_stop_landmark"));
                                eventValue.put("af_destination_b", onwardPass.getString("up_last_stop_landmark"));
                                if (checkoutBundle.containsKey("tax")) {
                                    eventValue.put("tax", checkoutBundle.getString("tax"));
                                }
                                Map<String, Object> eventValue0 = new HashMap<>();
                                eventValue0.put("af_success", "yes");

                                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_add_payment_info", eventValue0);

                            }
                        } else {
                            try {
                                if (checkoutBundle != null) {
                                    Bundle addPaymentInfoParams = new Bundle();

                                    Map<String, Object> eventValue = new HashMap<>();

                                    addPaymentInfoParams.putString("ticketCost", checkoutBundle.getString("ticketCost"));
                                    addPaymentInfoParams.putString("bookingFee", checkoutBundle.getString("bookingFee"));
                                    addPaymentInfoParams.putString("facilityFee", checkoutBundle.getString("facilityFee"));
                                    addPaymentInfoParams.putString("amountPayable", "0");
                                    eventValue.put("ticketCost", checkoutBundle.getString("ticketCost"));
                                    eventValue.put("bookingFee", checkoutBundle.getString("bookingFee"));
                                    eventValue.put("facilityFee", checkoutBundle.getString("facilityFee"));
                                    eventValue.put("af_quantity", AppController.orderInfo.getPassengerCount());
                                    eventValue.put("af_revenue", 0);
                                    eventValue.put("af_currency", checkoutBundle.getString("currency"));
                                    eventValue.put("af_destination_a", onwardPass.getString("up_first_stop_landmark"));
                                    eventValue.put("af_destination_b", onwardPass.getString("up_last_stop_landmark"));

                                    if (checkoutBundle.containsKey("tax")) {
                                        addPaymentInfoParams.putString("tax", checkoutBundle.getString("tax"));
                                        eventValue.put("tax", checkoutBundle.getString("tax"));
                                    }
                                    analytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, addPaymentInfoParams);
                                    Map<String, Object> eventValue0 = new HashMap<>();
                                    eventValue0.put("af_success", "yes");
                                    AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_add_payment_info", eventValue0);

                                    StringBuilder bundleContent = new StringBuilder();
                                    for (String key : addPaymentInfoParams.keySet()) {
                                        Object value = addPaymentInfoParams.get(key);
                                        bundleContent.append(key).append(" - ").append(value).append("\n");
                                    }
                                    eventsCard.setVisibility(View.GONE);
                                    eventsText.setText(bundleContent.toString());

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // getDouble returns 0.0 when the key is absent, which selects the
                    // free-cancellation message later.
                    refundAmount = bundle.getDouble("refundAmount");
                    if (bundle.containsKey("COUPON_ID")) {
                        couponId = bundle.getString("COUPON_ID");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // isCancelled chooses between the payment-result branch and the cancellation
                // branch.
                if (!isCancelled) {
                    try {
                        // A missing is_success reads as false, which selects the failure layout.
                        final boolean isSuccess = bundle.getBoolean("is_success");

                        // paymentData is optional. amount, transactionId and orderNo stay empty
                        // strings for any missing field, so the messages below still format.
                        final String paymentDataString = bundle.getString("paymentData");
                        final JSONObject paymentData = paymentDataString != null ? new JSONObject(paymentDataString) : null;

                        String amount = "";
                        String transactionId = "";
                        String orderNo = "";
                        if (paymentData != null) {
                            if (paymentData.has("amount")) {
                                amount = paymentData.getString("amount");
                            }
                            if (paymentData.has("transactionId")) {
                                transactionId = paymentData.getString("transactionId");
                            }
                            if (paymentData.has("order_no")) {
                                orderNo = paymentData.getString("order_no");
                            }
                        }

                        // With one pass only the onward times are filled. With two or more, the
                        // return times are also filled from entry 1; later entries are not shown.
                        if (responseData != null && responseData.has("pass_details")) {
                            JSONArray orderArray = this.responseData.getJSONArray("pass_details");
                            if (orderArray.length() <= 1) {
                                JSONObject orderJsonObject = orderArray.getJSONObject(0);
                                if (orderJsonObject.has("up_first_stop_eta")) {
                                    pickEta = AppUtils.formatTime(orderJsonObject.getString("up_first_stop_eta"));
                                }
                                if (orderJsonObject.has("up_last_stop_eta")) {
                                    dropEta = AppUtils.formatTime(orderJsonObject.getString("up_last_stop_eta"));
                                }
                                pickTimeText.setText(pickEta);
                                dropTimeText.setText(dropEta);
                            } else {
                                JSONObject orderJsonObject = orderArray.getJSONObject(0);
                                Log.d("#TransactionTag", "orderJsonObject = " + orderJsonObject);
                                if (orderJsonObject.has("up_first_stop_eta")) {
                                    pickEta = AppUtils.formatTime(orderJsonObject.getString("up_first_stop_eta"));
                                }
                                if (orderJsonObject.has("up_last_stop_eta")) {
                                    dropEta = AppUtils.formatTime(orderJsonObject.getString("up_last_stop_eta"));
                                }

                                // Entry 1 is read as the return leg, matching the returnPass field
                                // set earlier from the same array.
                                JSONObject downOrderJsonObject = orderArray.getJSONObject(1);
                                Log.d("#TransactionTag", "downOrderJsonObject = " + downOrderJsonObject);
                                if (downOrderJsonObject.has("up_first_stop_eta")) {
                                    returnPickEta = AppUtils.formatTime(downOrderJsonObject.getString("up_first_stop_eta"));
                                }
                                if (downOrderJsonObject.has("up_last_stop_eta")) {
                                    returnDropEta = AppUtils.formatTime(downOrderJsonObject.getString("up_last_stop_eta"));
                                }
                                pickTimeText.setText(pickEta);
                                dropTimeText.setText(dropEta);
                                returnPickTime.setText(returnPickEta);
                                returnDropTimeText.setText(returnDropEta);
                            }

                            // For reminders, end_date plus the first-stop ETA form the trip start,
                            // parsed as yyyy-MM-dd HH:mm:ss in the default time zone. isFutureDate
                            // then looks only at the date part, so the one-day reminder is enabled
                            // only when the end date is a later calendar day than today.
                            if (orderArray.length() > 0) {
                                JSONObject orderJsonObject = orderArray.getJSONObject(0);
                                if (orderJsonObject.has("end_date") && orderJsonObject.has("up_first_stop_eta")) {
                                    String dateTimeString = orderJsonObject.getString("end_date") + " " + orderJsonObject.getString("up_first_stop_eta");
                                    // Locale.ENGLISH keeps digit parsing independent of the device
                                    // locale.
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    try {
                                        Date date = df.parse(dateTimeString);
                                        if (date != null) {
                                            boolean isAccessDay = isFutureDate(dateTimeString);
                                            // date.getTime() is the onward start in epoch millis.
                                            // scheduleTripReminders skips any reminder whose time
                                            // has already passed.
                                            scheduleTripReminders(this, responseData, date.getTime(), isAccessDay);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }


                        if (isSuccess) {
                            failureLayout.setVisibility(View.GONE);
                            mainScroll.setVisibility(View.VISIBLE);
                            // The provider email takes precedence; the response email is used only
                            // when the provider gave none.
                            if (responseData.has("commuter_email") && commuterEmail == null) {
                                commuterEmail = responseData.getString("commuter_email");
                            }
                            Map<String, Object> eventValue = new HashMap<>();
                            // Purchase analytics run only when the checkout bundle carries
                            // amountPayable. Firebase PURCHASE logs the whole checkout bundle as
                            // its parameters. AppsFlyer af_purchase gets revenue, quantity,
                            // transaction, order and receipt IDs, currency, stop names, and tax
                            // when present.
                            if (checkoutBundle != null) {
                                if (checkoutBundle.containsKey("amountPayable")) {
                                    eventValue.put("af_revenue", checkoutBundle.getString("amountPayable"));
                                    eventValue.put("af_quantity", checkoutBundle.getString("quantity"));
                                    eventValue.put("af_content_id", transactionId);
                                    eventValue.put("af_order_id", orderNo);
                                    eventValue.put("af_receipt_id", passReference);
                                    // Attribution fields come from AppController and are added
                                    // only when a media source is recorded.
                                    if (AppController.getInstance().getMediaSource() != null) {
                                        eventValue.put("media_source", AppController.getInstance().getMediaSource());
                                        eventValue.put("campaign_name", AppController.getInstance().getCampaignName());
                                        eventValue.put("deeplink_value", AppController.getInstance().getDeeplinkValue());
                                    }
                                    eventValue.put("af_currency", checkoutBundle.getString("currency"));
                                    if (onwardPass != null) {
                                        eventValue.put("af_destination_a", onwardPass.getString("up_first_stop_name"));
                                        eventValue.put("af_destination_b", onwardPass.getString("up_last_stop_name"));
                                    }
                                    if (checkoutBundle.containsKey("tax")) {
                                        eventValue.put("tax", checkoutBundle.getString("tax"));
                                    }

                                    Map<String, Object> eventValue0 = new HashMap<>();
                                    Bundle transId = new Bundle();
                                    eventValue0.put("transac_amount", amount);
                                    transId.putString("transac_amount", amount);
                                    transId.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId);
                                    transId.putString("currency", "USD");
                                    analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, checkoutBundle);
                                    AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_purchase", eventValue);

                                }
                            }
                            // The CleverTap success event is sent on every success, with or
                            // without a checkout bundle.
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_payment_success));

                            // Clears the app-wide pending payment once this payment has succeeded.
                            if (AppController.getInstance().getPendingPayment() != null) {
                                AppController.getInstance().setPendingPayment(null);
                            }

                            Drawable dr = getResources().getDrawable(R.drawable.completed_trip_creatiev);
                            statusImage.setImageDrawable(dr);
                            final String action1Text, titleText;
                            Spanned action2Text = null;
                            String format1 = getString(R.string.transaction_success_string1);
                            // fullMessage puts the transaction ID into the first success string.
                            // format2 depends on the response. With a currency field, the currency
                            // and amount are appended directly to the third string, so currency
                            // "$" and amount "12.50" give string3 followed by "$12.50". Without
                            // it, the amount is formatted into the second string.
                            String fullMessage = String.format(format1, transactionId);
                            String format2 = responseData.has("currency")
                                    ? getString(R.string.transaction_success_string3) + responseData.getString("currency") + amount
                                    : String.format(getString(R.string.transaction_success_string2), amount);

                            // How the state is chosen when statusCode is 200: pass_details plus
                            // voucher_detail give state 3 with membership text and QR;
                            // pass_details alone gives 1; voucher_detail alone gives 2, with the
                            // status image hidden and no QR; neither gives 1. A missing or
                            // different status code also gives 1.
                            if (responseData != null && responseData.has("statusCode") && responseData.getInt("statusCode") == 200) {
                                if (responseData.has("pass_details") && responseData.getJSONArray("pass_details") != null && responseData.has("voucher_detail") && responseData.getJSONObject("voucher_detail") != null) {
                                    titleText = getResources().getString(R.string.transaction_ticket_membership_completed);
                                    action2Text = Html.fromHtml(String.format(getString(R.string.ticket_email_status_membership)));

                                    voucherText.setVisibility(View.VISIBLE);
                                    emailText.setVisibility(View.VISIBLE);
                                    action1Text = getResources().getString(R.string.downlayouttextsuccess);
                                    ticketState = 3;
                                    // showQrCode reads pass_details and ticket_clever_tap_data
                                    // from responseData. It is called for states 1 and 3 only.
                                    showQrCode();
                                } else if (responseData.has("pass_details") && responseData.getJSONArray("pass_details") != null) {
                                    titleText = getResources().getString(R.string.transaction_ticket_completed);
                                    voucherText.setVisibility(View.GONE);
                                    emailText.setVisibility(View.VISIBLE);
                                    action1Text = getResources().getString(R.string.downlayouttextsuccess);
                                    ticketState = 1;
                                    showQrCode();
                                } else if (responseData.has("voucher_detail") && responseData.getJSONObject("voucher_detail") != null) {
                                    titleText = getResources().getString(R.string.transaction_ticket_supersaver_completed);
                                    String couponDesc = getResources().getString(R.string.transaction_obsuper_completed) + "\n " + getString(R.string.ticket_email_status_obsuper);
                                    // Only states 2 and 3 set action2Text, so only they get the
                                    // coupon link below.
                                    action2Text = Html.fromHtml(String.format(couponDesc));

                                    voucherText.setVisibility(View.VISIBLE);
                                    emailText.setVisibility(View.GONE);
                                    transactionStateDetail.setVisibility(View.VISIBLE);
                                    statusImage.setVisibility(View.GONE);
                                    action1Text = getResources().getString(R.string.downlayoutvouchersuccess);
                                    ticketState = 2;
                                } else {
                                    titleText = getResources().getString(R.string.transaction_Completed);
                                    voucherText.setVisibility(View.GONE);
                                    emailText.setVisibility(View.VISIBLE);
                                    action1Text = getResources().getString(R.string.downlayouttextsuccess);
                                    ticketState = 1;
                                    showQrCode();
                                }
                            } else {
                                titleText = getResources().getString(R.string.transaction_Completed);
                                voucherText.setVisibility(View.GONE);
                                emailText.setVisibility(View.VISIBLE);
                                action1Text = getResources().getString(R.string.downlayouttextsuccess);
                                ticketState = 1;
                                showQrCode();
                            }
                            transactionStateText.setText(titleText);
                            if (action2Text != null) {
                                // setCouponLink makes a fixed character range clickable, so the
                                // text built above must be at least that long.
                                setCouponLink(action2Text, voucherText);
                            }
                            emailText.setText(String.format(getString(R.string.ticket_email_status_msg), commuterEmail));
                            Spanned bookText = Html.fromHtml(fullMessage);
                            String newString = format2;
                            // The transaction line and the amount line are shown as two lines of
                            // one text.
                            transactionStateDetail.setText(bookText + "\n" + newString);
                            try {
                                actionButton.setText(action1Text);
                                // Book-again logs its event, then returns to MainActivity with the
                                // booking flag. CLEAR_TOP with SINGLE_TOP reuses an existing
                                // MainActivity below this screen instead of stacking a new one.
                                actionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        logBookAgainEvent();
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("isShowBookPassCall", true);
                                        startActivity(intent);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This call must follow the ticketState assignment, because
                            // bindTicketDetails ends by calling showProfileSection, which branches
                            // on ticketState.
                            bindTicketDetails(responseData);
                        } else {
                            try {
                                failureLayout.setVisibility(View.VISIBLE);
                                mainScroll.setVisibility(View.GONE);
                                bookUberLayout.setVisibility(View.GONE);
                                Map<String, Object> eventValue0 = new HashMap<>();
                                eventValue0.put("af_success", "no");
                                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_add_payment_info", eventValue0);

                                tryAgainCard.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("isShowBookPassCall", true);
                                        startActivity(intent);
                                    }
                                });
                                // Each failure field is copied into both the Firebase bundle and
                                // the CleverTap map, and only when present. pax_count is a string
                                // in the bundle but an int in the map. is_coupon_applied becomes 1
                                // or 0 in both.
                                if (responseData.has("payment_failed_details")) {
                                    JSONObject paymentFailedDetails = responseData.getJSONObject("payment_failed_details");
                                    Bundle paymentFailedBundle = new Bundle();
                                    Map<String, Object> paymentFailedMap = new HashMap<>();

                                    if (paymentFailedDetails.has("amount")) {
                                        paymentFailedBundle.putDouble("amount", paymentFailedDetails.getDouble("amount"));
                                        paymentFailedMap.put("amount", paymentFailedDetails.getDouble("amount"));
                                    }
                                    if (paymentFailedDetails.has("coupon_discount")) {
                                        paymentFailedBundle.putDouble("coupon_discount", paymentFailedDetails.getDouble("coupon_discount"));
                                        paymentFailedMap.put("coupon_discount", paymentFailedDetails.getDouble("coupon_discount"));
                                    }
                                    if (paymentFailedDetails.has("payment_method")) {
                                        paymentFailedBundle.putString("payment_method", paymentFailedDetails.getString("payment_method"));
                                        paymentFailedMap.put("payment_method", paymentFailedDetails.getString("payment_method"));
                                    }
                                    if (paymentFailedDetails.has("pax_count")) {
                                        paymentFailedBundle.putString("pax_count", String.valueOf(paymentFailedDetails.getInt("pax_count")));
                                        paymentFailedMap.put("pax_count", paymentFailedDetails.getInt("pax_count"));
                                    }
                                    if (paymentFailedDetails.has("route_name")) {
                                        paymentFailedBundle.putString("route_name", paymentFailedDetails.getString("route_name"));
                                        paymentFailedMap.put("route_name", paymentFailedDetails.getString("route_name"));
                                    }
                                    if (paymentFailedDetails.has("pick_stop_name")) {
                                        paymentFailedBundle.putString("pick_stop_name", paymentFailedDetails.getString("pick_stop_name"));
                                        paymentFailedMap.put("pick_stop_name", paymentFailedDetails.getString("pick_stop_name"));
                                    }
                                    if (paymentFailedDetails.has("drop_stop_name")) {
                                        paymentFailedBundle.putString("drop_stop_name", paymentFailedDetails.getString("drop_stop_name"));
                                        paymentFailedMap.put("drop_stop_name", paymentFailedDetails.getString("drop_stop_name"));
                                    }
                                    if (paymentFailedDetails.has("trip_type")) {
                                        paymentFailedBundle.putString("trip_type", paymentFailedDetails.getString("trip_type"));
                                        paymentFailedMap.put("trip_type", paymentFailedDetails.getString("trip_type"));
                                    }
                                    if (paymentFailedDetails.has("trx_failure_reason")) {
                                        paymentFailedBundle.putString("trx_failure_reason", paymentFailedDetails.getString("trx_failure_reason"));
                                        paymentFailedMap.put("trx_failure_reason", paymentFailedDetails.getString("trx_failure_reason"));
                                    }
                                    if (paymentFailedDetails.has("fail_type")) {
                                        paymentFailedBundle.putString("fail_type", paymentFailedDetails.getString("fail_type"));
                                        paymentFailedMap.put("fail_type", paymentFailedDetails.getString("fail_type"));
                                    }
                                    if (paymentFailedDetails.has("is_coupon_applied")) {
                                        if (paymentFailedDetails.getBoolean("is_coupon_applied")) {
                                            paymentFailedBundle.putInt("is_coupon_applied", 1);
                                            paymentFailedMap.put("is_coupon_applied", 1);
                                        } else {
                                            paymentFailedBundle.putInt("is_coupon_applied", 0);
                                            paymentFailedMap.put("is_coupon_applied", 0);
                                        }
                                    }
                                    if (paymentFailedDetails.has("coupon_code")) {
                                        paymentFailedBundle.putString("coupon_code", paymentFailedDetails.getString("coupon_code"));
                                        paymentFailedMap.put("coupon_code", paymentFailedDetails.getString("coupon_code"));
                                    }
                                    if (paymentFailedDetails.has("return_pick_stop_name")) {
                                        paymentFailedBundle.putString("return_pick_stop_name", paymentFailedDetails.getString("return_pick_stop_name"));
                                        paymentFailedMap.put("return_pick_stop_name", paymentFailedDetails.getString("return_pick_stop_name"));
                                    }
                                    if (paymentFailedDetails.has("return_drop_stop_name")) {
                                        paymentFailedBundle.putString("return_drop_stop_name", paymentFailedDetails.getString("return_drop_stop_name"));
                                        paymentFailedMap.put("return_drop_stop_name", paymentFailedDetails.getString("return_drop_stop_name"));
                                    }
                                    analytics.logEvent(getString(R.string.analytics_payment_fail), paymentFailedBundle);
                                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_payment_fail), paymentFailedMap);
                                } else {
                                    // Without failure details the fail event is still logged, with
                                    // no parameters.
                                    analytics.logEvent(getString(R.string.analytics_payment_fail), null);
                                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_payment_fail));
                                }
                                Drawable dr = getResources().getDrawable(R.drawable.fail);
                                statusImage.setImageDrawable(dr);
                                String action1Text = getResources().getString(R.string.transaction_failed_string1);
                                String action2Text = getResources().getString(R.string.transaction_failed_string2);
                                String titleText = getResources().getString(R.string.transaction_Failed);
                                final String linkVal = getResources().getString(R.string.downlayouttextfail);
                                transactionStateText.setText(titleText);
                                // Reads as the first failure string, "$" and the paid amount, then
                                // the second string; amount "12.50" gives "... $12.50 ...". The
                                // amount is empty when paymentData lacked it.
                                transactionStateDetail.setText(action1Text + " $" + amount + " " + action2Text);
                                try {
                                    actionButton.setText(linkVal);
                                    actionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            analytics.logEvent(getString(R.string.analytics_try_again_transaction_fail), null);
                                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_try_again_transaction_fail));
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.putExtra("isShowBookPassCall", true);
                                            startActivity(intent);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    bookUberLayout.setVisibility(View.GONE);
                    statusImage.setImageResource(R.drawable.completed_trip_creatiev);
                    if (!isFromPassCancellation) {
                        transactionStateText.setText(R.string.cancel_ticket);
                        // Refund messages are formatted with the refundId extra and the amount.
                        // Free ones get the fixed text "$0.00" in place of the amount.
                        if (refundAmount > 0.00) {
                            // ticket cancel string with refund amount
                            transactionStateDetail.setText(String.format(getString(R.string.ticket_cancel_status_msg), bundle.getString("refundId"), refundAmount));
                        } else {
                            // free ticket cancel string
                            transactionStateDetail.setText(String.format(getString(R.string.free_ticket_cancel_status_msg), bundle.getString("refundId"), "$" + "0.00"));
                        }
                    } else {
                        transactionStateText.setText(R.string.cancel_pass);
                        if (refundAmount > 0.00) {
                            transactionStateDetail.setText(String.format(getString(R.string.pass_cancel_status_msg), bundle.getString("refundId"), refundAmount));
                        } else {
                            transactionStateDetail.setText(String.format(getString(R.string.free_pass_cancel_status_msg), bundle.getString("refundId"), "$" + "0.00"));
                        }
                    }
                    try {
                        bookCard.setCardBackgroundColor(getResources().getColor(R.color.color_4caf50));
                        actionButton.setTextColor(getResources().getColor(R.color.white));
                        actionButton.setText(getResources().getString(R.string.cancel_pass_submit));
                        // After a pass cancellation the button starts a pass sync and opens
                        // MainActivity flagged for that case. After a ticket cancellation it
                        // returns RESULT_OK with the original intent to the caller and finishes.
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isFromPassCancellation) {
                                    new PassSyncer(TransactionStatus.this).fetchPasses();
                                    Intent intent = new Intent(TransactionStatus.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("isFromPassCancellation", true);
                                    startActivity(intent);
                                } else {
                                    Intent intent = getIntent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // This runs after bindTicketDetails. With two or more passengers it replaces the
            // header set there with the adults label, and writes the count to the second counter;
            // three names give "3 " followed by that label.
            if (onwardPass != null && onwardPass.has("passengerList")) {
                JSONArray passengerList = onwardPass.getJSONArray("passengerList");
                if (passengerList.length() > 1) {
                    passengerListHeader.setText(getResources().getString(R.string.adults_text));
                    secondPassengerCount.setText(passengerList.length() + " " + getResources().getString(R.string.adults_text));
                }
            }

            // The full response JSON is passed to the popup. Without responseData the popup opens
            // with no extras.
            uberBookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AppUtils().trackUberClick(TransactionStatus.this);
                    try {
                        Intent intent = new Intent(TransactionStatus.this, BookUberPopup.class);
                        if (responseData != null) {
                            intent.putExtra("fromWhichScreen", getResources().getString(R.string.transaction_success_string));
                            intent.putExtra("response", responseData.toString());
                        }
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // The tag is an int set by showProfileSection. Tag 1 syncs passes and opens the passes
            // screen; any other value opens booking.
            bookTicketCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((int) bookTicketText.getTag() == 1) {
                        new AnalyticsTracker(TransactionStatus.this).logMyPassesOrCoupons(true, false);
                        new PassSyncer(TransactionStatus.this).fetchPasses();
                        Intent passIntent = new Intent(TransactionStatus.this, MainActivity.class);
                        passIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        passIntent.putExtra("isPassGeneratedCall", true);
                        TransactionStatus.this.startActivity(passIntent);

                    } else {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("isShowBookPassCall", true);
                        startActivity(intent);
                    }
                }
            });

            // Tag 1, the guest signup layout, opens CompleteProfileActivity with the response
            // email, falling back to the field. Otherwise a signed-in user goes to the profile
            // tab, while a guest triggers GetStartedManager's lookup by email.
            completeProfileCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if ((int) completeProfileText.getTag() == 1) {
                            analytics.logEvent(getString(R.string.analytics_complete_signup), null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_complete_signup), null);

                            Intent intent = new Intent(getApplicationContext(), CompleteProfileActivity.class);
                            String email = "";
                            if (responseData.has("commuter_email")) {
                                email = responseData.getString("commuter_email");
                            } else {
                                email = commuterEmail;
                            }
                            intent.putExtra("email", email);
                            intent.putExtra("medium", "signup");
                            startActivity(intent);
                        } else {
                            if (!isGuestSession) {
                                try {
                                    analytics.logEvent(getString(R.string.analytics_complete_profile), null);
                                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_complete_profile), null);
                                } catch (Exception ignored) {
                                }
                                Intent intent = new Intent(TransactionStatus.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("isShowMyProfileCall", true);
                                startActivity(intent);
                            } else {
                                String email = "";
                                if (responseData.has("commuter_email")) {
                                    email = responseData.getString("commuter_email");
                                } else {
                                    email = commuterEmail;
                                }
                                new GetStartedManager(TransactionStatus.this).requestMediumByEmail(email);
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });

            myPassesCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AnalyticsTracker(TransactionStatus.this).logMyPassesOrCoupons(true, false);
                    // A pass sync is started before navigating, so the passes list can refresh.
                    new PassSyncer(TransactionStatus.this).fetchPasses();
                    Intent passIntent = new Intent(TransactionStatus.this, MainActivity.class);
                    passIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    passIntent.putExtra("isPassGeneratedCall", true);
                    TransactionStatus.this.startActivity(passIntent);
                }
            });


            // optBoolean gives false when cabAvailable is missing. The headline names the onward
            // first stop with " TO " when a pickup cab is available, else the last stop with "
            // FROM ". A return pass with either cab available changes the connector to " TO OR
            // FROM " but keeps the onward stop; pickup available at stop A gives "SAVE MONEY ON
            // YOUR RIDE TO A BUS STOP".
            if (responseData != null && responseData.optBoolean("cabAvailable")) {
                String flagType = "";
                if (responseData.getJSONArray("pass_details") != null) {
                    JSONArray passArr = responseData.getJSONArray("pass_details");

                    if (passArr != null && passArr.length() > 0) {
                        // passReference and returnPassReference are set here as well as in
                        // bindTicketDetails, from the same pass entries.
                        passReference = passArr.getJSONObject(0).getString("pass_reference");
                        JSONObject cabEligibilityObj = passArr.getJSONObject(0).getJSONObject("cabEligibility");
                        if (cabEligibilityObj.optString("pickStopCab").equalsIgnoreCase("AVAILABLE")) {
                            locationText = passArr.getJSONObject(0).getString("up_first_stop_name");
                            flagType = " TO ";
                        } else if (cabEligibilityObj.optString("dropStopCab").equalsIgnoreCase("AVAILABLE")) {
                            locationText = passArr.getJSONObject(0).getString("up_last_stop_name");
                            flagType = " FROM ";
                        }
                        if (passArr.length() > 1) {
                            returnPassReference = passArr.getJSONObject(1).getString("pass_reference");
                            JSONObject cabEligibilityObj1 = passArr.getJSONObject(1).getJSONObject("cabEligibility");
                            if (cabEligibilityObj1.optString("pickStopCab").equalsIgnoreCase("AVAILABLE") || cabEligibilityObj1.optString("dropStopCab").equalsIgnoreCase("AVAILABLE")) {
                                flagType = " TO OR FROM ";
                            }
                        }
                        // When neither onward cab is available, flagType and locationText stay
                        // empty, leaving just the prefix and " BUS STOP".
                        locationText = "SAVE MONEY ON YOUR RIDE" + flagType + locationText + " BUS STOP";

                        // The dialog appears immediately, and the arrow lets the user reopen it
                        // after dismissing it.
                        showPassDialog();
                        arrowDownImage.setVisibility(View.VISIBLE);
                    }
                    // trackOrder runs whenever cabAvailable is true, even if pass_details is
                    // empty.
                    trackOrder(responseData);
                }
            } else {
                if (bundle != null && bundle.getBoolean("is_success")) {
                    showRatingDialog();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Sent on every launch and placed after the try block, so it is logged even when setup
        // threw.
        new AnalyticsTracker(this).sendEvent(new HashMap<>(), getString(R.string.checkout_result));
        try {

            // Clears the onward and return checkout lists held by AppController once a result
            // screen is reached.
            if (AppController.getInstance().getCheckoutList() != null && AppController.getInstance().getCheckoutList().size() > 0) {
                AppController.getInstance().setCheckoutList(null);
            }
            if (AppController.getInstance().getReturnCheckoutList() != null && AppController.getInstance().getReturnCheckoutList().size() > 0) {
                AppController.getInstance().setReturnCheckoutList(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the AppRate library with zero install days, zero launch counts and no later
     * button. showRateDialogIfMeetsConditions then decides whether the dialog actually shows.
     */
    private void showRatingDialog() {
        AppRate.with(this).setInstallDays(0).setLaunchTimes(0).setShowLaterButton(false).setOnClickButtonListener(new OnClickButtonListener() {
            @Override
            public void onClickButton(int which) {
                // Logs which rating button was pressed, under MainActivity's class name.
                Log.d(MainActivity.class.getName(), Integer.toString(which));
            }
        }).monitor();
        AppRate.with(this).clearSettingsParam();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Parses with yyyy-MM-dd. DateFormat.parse ignores text after the matched pattern, so a "date
     * time" string yields midnight of that date. Returns true only when that midnight is after
     * now, meaning a later calendar day. Today, a past date or an unparseable string give false.
     */
    private boolean isFutureDate(String newEndDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        TimeZone timeZone = TimeZone.getDefault();
        formatter.setTimeZone(timeZone);
        try {
            Date date2 = formatter.parse(newEndDate);
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTimeZone(timeZone);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeZone(timeZone);
            endCalendar.setTime(date2);

            if (endCalendar.after(currentCalendar)) {
                return true;
            }
        } catch (ParseException parseException) {
            parseException.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the same screen name to Firebase and CleverTap. Failures are ignored, so the caller's
     * navigation still happens.
     */
    private void logBookAgainEvent() {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            Bundle addItemBundle = new Bundle();
            eventValue.put("screen_name", "Transaction Success");
            addItemBundle.putString("screen_name", "Transaction Success");
            analytics.logEvent(getString(R.string.analytics_book_again_transaction_success), addItemBundle);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_book_again_transaction_success), eventValue);
        } catch (Exception ex) {
        }
    }

    /**
     * tripType comes from ticket_clever_tap_data. For "one way", compared without case, the single
     * QR view shows a pass's qrUrl; with several passes each loop pass overwrites it, so the last
     * pass's QR stays. Any other trip type hides the QR area. Exceptions are logged and leave the
     * QR views as they were.
     */
    public void showQrCode() {

        try {
            JSONArray details = responseData.getJSONArray("pass_details");
            if (responseData.has("ticket_clever_tap_data") && responseData.getJSONObject("ticket_clever_tap_data") != null) {
                tripType = responseData.getJSONObject("ticket_clever_tap_data").getString("trip_type");
            }
            for (int i = 0; i < details.length(); i++) {
                JSONObject jsonOBJ = details.getJSONObject(i);
                String qrCodeUrl = jsonOBJ.getString("qrUrl");
                Uri qrUri = Uri.parse(qrCodeUrl);
                if (tripType.equalsIgnoreCase("one way")) {
                    qrLayout.setVisibility(View.VISIBLE);
                    qrCodeImage2.setVisibility(View.VISIBLE);
                    qrCodeImage2.setImageURI(qrUri);
                    qrText.setVisibility(View.VISIBLE);
                } else {
                    qrLayout.setVisibility(View.GONE);
                    qrCodeImage2.setVisibility(View.GONE);
                    qrText.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try {
            // The isShowing guard makes resuming without an open dialog a no-op.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request and result code pair is handled; it runs the same navigation as the
        // back button.
        if (requestCode == 1311 && resultCode == 101) {
            onBackPressed();
        }
    }

    /**
     * Payment results send the user to booking. Pass cancellations restart MainActivity in a fresh
     * task flagged as coming from cancellation. Ticket cancellations start nothing, so super
     * simply finishes back to the caller.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!isCancelled) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isShowBookPassCall", true);
                startActivity(intent);
            }
            if (isFromPassCancellation) {
                Intent intent = new Intent(this, MainActivity.class);
                // setFlags replaces all flags, and CLEAR_TASK empties the whole task, unlike the
                // CLEAR_TOP navigation above.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("isFromPassCancellation", true);
                startActivity(intent);
            }
        } catch (Exception e) {
            // do nothing
        }
        // Runs after any navigation above, so this screen always finishes on back.
        super.onBackPressed();
    }

    /**
     * Packs both pass references, the cab headline and the full response JSON into the fragment
     * arguments, so responseData must be non-null when this is called.
     */
    private void showPassDialog() {

        PassDialogFragment passDialogFragment = new PassDialogFragment(this);
        passDialogFragment.setCancelable(true);
        Bundle bundle = new Bundle();
        bundle.putString("PASS_REF_ONE", passReference);
        bundle.putString("LOCATION_TEXT", locationText);
        bundle.putString("PASS_REF_TWO", returnPassReference);
        bundle.putString("D_TO_D_DATA", responseData.toString());
        passDialogFragment.setArguments(bundle);
        passDialogFragment.show(getSupportFragmentManager(), passDialogFragment.getTag());
    }

    /**
     * Delegates cab-eligibility logging for the order to AnalyticsTracker.
     */
    private void trackOrder(JSONObject order) {
        AnalyticsTracker tracker = new AnalyticsTracker(this);
        tracker.logD2dEligible(order);
    }

    /**
     * Builds the stop page address from the path tag and logs it as destination_name, with source
     * "Transaction Success". Errors are ignored, so onClick still opens the page.
     */
    void logStopDetailEvent(String stopPath) {
        String url = "https://www.busline.example/stopdetails/" + stopPath;
        try {
            Map<String, Object> eventValue = new HashMap<>();
            Bundle addItemBundle = new Bundle();
            eventValue.put("source_name", "Transaction Success");
            addItemBundle.putString("source_name", "Transaction Success");
            eventValue.put("destination_name", url);
            addItemBundle.putString("destination_name", url);
            analytics.logEvent(getString(R.string.analytics_stop_detail), addItemBundle);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_stop_detail), eventValue);
        } catch (Exception ex) {
        }
    }

    /**
     * Channels exist only from Android O. Creating a channel whose ID already exists does not add
     * a second one, so this can run before every reminder.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "trip_reminder_channel",
                    "Trip Reminder",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Notifications upcoming trip");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    public void trackTicket() {
        AnalyticsTracker analyticsTracker = new AnalyticsTracker(this);
        analyticsTracker.logTicketCharged(0, 0, null, responseData);

    }

    /**
     * notificationId doubles as the PendingIntent request code. With FLAG_UPDATE_CURRENT, a second
     * call with the same ID updates the existing intent's extras, and AlarmManager replaces the
     * earlier alarm for that matching intent. The receiver gets the trip JSON, the reminder type
     * and the ID.
     */
    public void scheduleReminder(Context context, String notificationType, long scheduleTime, JSONObject data, int notificationId) {
        // The channel is created on this activity's context, not the context argument.
        createNotificationChannel(this);
        Log.d("#Alex_Time", "Track Scheduled reminder time: " + new Date(scheduleTime));
        Intent intent = new Intent(context, TripReminderReceiver.class);
        intent.putExtra("TRIP_DATA", data.toString());
        intent.putExtra("NOTIFICATION_TYPE", notificationType);
        intent.putExtra("NOTIFICATION_CODE", notificationId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock millis and wakes the device. setExactAndAllowWhileIdle lets
        // the alarm fire during idle mode.
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                scheduleTime,
                pendingIntent
        );
    }

    /**
     * Schedules up to three reminders before onwardsTime: 60 minutes, 30 minutes and one day
     * ahead. Each is scheduled only if its time is still in the future, and the one-day reminder
     * also needs isOneDay. For a trip at 09:00 with now at 08:10, the 08:00 and day-before times
     * have passed, so only 08:30 is scheduled.
     */
    public void scheduleTripReminders(Context context, JSONObject pathData, long onwardsTime, boolean isOneDay) {
        long currentTime = System.currentTimeMillis();

        // 60 * 60 * 1000 is 3,600,000 ms and 24 * 60 * 60 * 1000 is 86,400,000 ms; both stay
        // inside int range before being subtracted from the long.
        long sixtyMinutes = onwardsTime - (60 * 60 * 1000);
        long thirtyMinutes = onwardsTime - (30 * 60 * 1000);
        long oneDay = onwardsTime - (24 * 60 * 60 * 1000);
        if (sixtyMinutes > currentTime) {
            // Fixed IDs mean a newer booking's reminders replace older ones of the same kind.
            scheduleReminder(context, "sixtyMinutes", sixtyMinutes, pathData, 1001);
        }
        if (thirtyMinutes > currentTime) {
            scheduleReminder(context, "thirtyMinutes", thirtyMinutes, pathData, 1002);
        }
        if (oneDay > currentTime && isOneDay) {
            scheduleReminder(context, "oneDay", oneDay, pathData, 1003);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // The tag is the stop path set by bindTicketDetails. A non-string tag throws
            // ClassCastException, which the catch logs, so no page opens.
            String stopPath = (String) v.getTag();
            logStopDetailEvent(stopPath);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("stopPath", stopPath);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the HTML text in a SpannableString so a ClickableSpan can be attached that opens
     * MainActivity on the coupons view.
     */
    void setCouponLink(Spanned input, TextView textView) {
        SpannableString ss = new SpannableString(input);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new AnalyticsTracker(TransactionStatus.this).logMyPassesOrCoupons(false, false);
                Intent intent = new Intent(TransactionStatus.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isShowMyCouponsCall", true);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(Color.BLACK); // Set the color for the clickable span
            }
        };
        // Characters 63 up to but excluding 73 of the rendered text become clickable. The wording
        // of the string resources therefore decides which ten characters act as the link.
        ss.setSpan(clickableSpan, 63, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span would not
        // react.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight
    }


    /**
     * Chooses the profile prompt. For guests: visibility 0 shows signup text with complete tagged
     * 1 and book tagged 2; 1 shows login text with complete tagged 2 and book tagged 1; 2 hides
     * the section. For signed-in users: visibility 1 shows login text with tags from ticketState;
     * otherwise ticketState 2 shows only a green book card, and any other state shows both cards.
     */
    void showProfileSection(boolean isGuestSession, int profileVisibility, String commuterEmail) {
        if (isGuestSession) {
            if (profileVisibility == 0) {
                // Only the guest signup layout adjusts the web view margins: 0 dp left and 16 dp
                // right, converted to pixels.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) profileWebView.getLayoutParams();
                params.leftMargin = (int) AppUtils.dpToPx(0.0F, this);
                params.rightMargin = (int) AppUtils.dpToPx(16.0F, this);
                profileWebView.setLayoutParams(params);
                // Wraps the signup string resource in a page that loads the bundled font and
                // removes body margins and padding.
                String htmlString = "<html><head><style type=\"text/css\">" +
                        "@font-face {" +
                        "font-family: MyFont;" +
                        "src: url(\"file:///android_asset/fonts/proxima-nova/Proxima-Regular.ttf\")" +
                        "}" +
                        "body {" +
                        "font-family: MyFont;" +
                        "font-size: medium;" +
                        "text-align: justify; " +
                        "margin: 0; " +
                        "padding: 0;" +
                        "}" +
                        "</style></head><body>" +
                        getString(R.string.transaction_cp_text_signup) +
                        "</body></html>";
                profileWebView.getSettings().setJavaScriptEnabled(true);
                profileWebView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
                // The email is formatted into the resource text and rendered as HTML.
                // FROM_HTML_MODE_COMPACT is available only from Android N, hence the version
                // check.
                String profileText = String.format(getString(R.string.transaction_cp_signup), commuterEmail);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    profileStateText.setText(Html.fromHtml(profileText, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    profileStateText.setText(Html.fromHtml(profileText));
                }
                profileSection.setVisibility(View.VISIBLE);
                bookCard.setVisibility(View.GONE);
                myPassesCard.setVisibility(View.GONE);
                // These tags drive the click handlers in onCreate: complete tag 1 opens signup,
                // and book tag 2 opens booking.
                completeProfileText.setTag(1);
                completeProfileText.setText(getString(R.string.transaction_scrn_signup_button));

                bookTicketText.setTag(2);
                bookTicketText.setText(getString(R.string.transaction_scrn_book_new_tkt_button));
            } else if (profileVisibility == 1) {
                String htmlString = "<html><head><style type=\"text/css\">" +
                        "@font-face {" +
                        "font-family: MyFont;" +
                        "src: url(\"file:///android_asset/fonts/proxima-nova/Proxima-Regular.ttf\")" +
                        "}" +
                        "body {" +
                        "font-family: MyFont;" +
                        "font-size: medium;" +
                        "text-align: justify; " +
                        "margin: 0; " +
                        "padding: 0;" +
                        "}" +
                        "</style></head><body>" +
                        getString(R.string.transaction_cp_text_login) +
                        "</body></html>";
                profileWebView.getSettings().setJavaScriptEnabled(true);
                profileWebView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);

                // Login wording with the email, shown the same way as in the signup case.
                String htmlString1 = String.format(getString(R.string.transaction_cp_login), commuterEmail);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    profileStateText.setText(Html.fromHtml(htmlString1, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    profileStateText.setText(Html.fromHtml(htmlString1));
                }
                profileSection.setVisibility(View.VISIBLE);
                bookCard.setVisibility(View.GONE);
                myPassesCard.setVisibility(View.GONE);
                if (profileVisibility == 1) {
                    completeProfileText.setTag(2);
                    completeProfileText.setText(getString(R.string.transaction_scrn_com_profile_button));
                    bookTicketText.setTag(1);
                    bookTicketText.setText(getString(R.string.transaction_scrn_goto_pass_button));
                } else {
                    completeProfileText.setTag(2);
                    completeProfileText.setText(getString(R.string.transaction_scrn_com_profile_button));
                    bookTicketText.setTag(2);
                    bookTicketText.setText(getString(R.string.transaction_scrn_book_new_tkt_button));
                }
            } else if (profileVisibility == 2) {
                // Visibility 2 for guests falls back to the plain book and passes cards with no
                // profile prompt.
                profileSection.setVisibility(View.GONE);
                bookCard.setVisibility(View.VISIBLE);
                myPassesCard.setVisibility(View.VISIBLE);
            }

        } else {
            // For signed-in users, only visibility 1 shows the prompt; the other values fall
            // through to the ticketState checks below.
            if (profileVisibility == 1) {
                String htmlString = "<html><head><style type=\"text/css\">" +
                        "@font-face {" +
                        "font-family: MyFont;" +
                        "src: url(\"file:///android_asset/fonts/proxima-nova/Proxima-Regular.ttf\")" +
                        "}" +
                        "body {" +
                        "font-family: MyFont;" +
                        "font-size: medium;" +
                        "text-align: justify; " +
                        "margin: 0; " +
                        "padding: 0;" +
                        "}" +
                        "</style></head><body>" +
                        getString(R.string.transaction_cp_text_login) +
                        "</body></html>";
                profileWebView.getSettings().setJavaScriptEnabled(true);
                profileWebView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
                String profileText = String.format(getString(R.string.transaction_cp_login), commuterEmail);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    profileStateText.setText(Html.fromHtml(profileText, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    profileStateText.setText(Html.fromHtml(profileText));
                }
                profileSection.setVisibility(View.VISIBLE);
                bookCard.setVisibility(View.GONE);
                myPassesCard.setVisibility(View.GONE);

                // States 1 and 3, where a pass was bought, point the book card to the passes
                // screen; state 2, voucher only, points it to booking. State 0 leaves the tags
                // unset.
                if (ticketState == 1) {
                    completeProfileText.setTag(2);
                    completeProfileText.setText(getString(R.string.transaction_scrn_com_profile_button));
                    bookTicketText.setTag(1);
                    bookTicketText.setText(getString(R.string.transaction_scrn_goto_pass_button));
                } else if (ticketState == 2) {
                    completeProfileText.setTag(2);
                    completeProfileText.setText(getString(R.string.transaction_scrn_com_profile_button));
                    bookTicketText.setTag(2);
                    bookTicketText.setText(getString(R.string.transaction_scrn_book_a_tkt_button));
                } else if (ticketState == 3) {
                    completeProfileText.setTag(2);
                    completeProfileText.setText(getString(R.string.transaction_scrn_com_profile_button));
                    bookTicketText.setTag(1);
                    bookTicketText.setText(getString(R.string.transaction_scrn_goto_pass_button));
                }
            } else if (ticketState == 2) {
                // Voucher-only users without the profile prompt get a green book card with white
                // action text and no passes card.
                profileSection.setVisibility(View.GONE);
                bookCard.setVisibility(View.VISIBLE);
                bookCard.setCardBackgroundColor(getResources().getColor(R.color.color_4caf50));
                actionButton.setTextColor(getResources().getColor(R.color.white));
                myPassesCard.setVisibility(View.GONE);
            } else {
                profileSection.setVisibility(View.GONE);
                bookCard.setVisibility(View.VISIBLE);
                myPassesCard.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Fills the ticket card from the response, then chooses the profile prompt. Guest detection
     * comes first, then pass data, then the profile section. The pass part and the profile part
     * share one try, so a JSON error in the pass data skips the profile section as well.
     */
    private void bindTicketDetails(JSONObject profileObject) {
        try {
            // A guest session needs isGuestLogin true and the send_guest_email key present;
            // send_guest_email is then set to 0.
            if (AppController.getInstance().prefs != null && AppController.getInstance().prefs.contains("isGuestLogin") &&
                    AppController.getInstance().prefs.getBoolean("isGuestLogin", false)
                    && AppController.getInstance().prefs.contains("send_guest_email")) {
                SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                editor.putInt("send_guest_email", 0);
                editor.apply();
                editor.commit();
                isGuestSession = true;
            } else {
                isGuestSession = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (profileObject != null && profileObject.has("pass_details")) {
                if (profileObject.getJSONArray("pass_details") != null) {
                    // The ticket card is shown once pass_details exists. Entry 0 is read both here
                    // and as onwardPass, from the same response.
                    ticketLayout.setVisibility(View.VISIBLE);
                    JSONArray passesJsonArray = profileObject.getJSONArray("pass_details");
                    JSONObject onwardJsonObject = passesJsonArray.getJSONObject(0);

                    // The onward add-on card shows only when the pass allows add-ons and the
                    // response has no newly purchased add-ons. In every other case the card and
                    // the old-luggage divider are hidden.
                    if (onwardJsonObject.has("addOnsApplicableOnTrip") && !responseData.has("newPurchasedAddOnsDetail")) {
                        if (onwardJsonObject.getBoolean("addOnsApplicableOnTrip")) {
                            exploreAddOnCard.setVisibility(View.VISIBLE);
                            oldLuggageDivider.setVisibility(View.VISIBLE);
                        } else {
                            exploreAddOnCard.setVisibility(View.GONE);
                            oldLuggageDivider.setVisibility(View.GONE);
                        }
                    } else {
                        exploreAddOnCard.setVisibility(View.GONE);
                        oldLuggageDivider.setVisibility(View.GONE);
                    }
                    // getInt and getString throw when any of these keys is missing, which aborts
                    // the rest of the ticket binding.
                    upFirstStopId = onwardJsonObject.getInt("up_first_stop_id");
                    upLastStopId = onwardJsonObject.getInt("up_last_stop_id");
                    upTripId = onwardJsonObject.getInt("upTripId");
                    passReference = onwardJsonObject.getString("pass_reference");
                    String passRefCodeTextString = "Reference code: " + passReference;
                    passRefCodeText.setText(passRefCodeTextString);
                    // Starts as an empty object, so later has() checks on the return leg are
                    // simply false for a single-pass order.
                    JSONObject returnJsonObject = new JSONObject();
                    if (passesJsonArray.length() > 1) {
                        returnJsonObject = passesJsonArray.getJSONObject(1);
                        if (returnJsonObject.has("addOnsApplicableOnTrip")) {
                            if (returnJsonObject.getBoolean("addOnsApplicableOnTrip")) {
                                returnExploreAddOnCard.setVisibility(View.VISIBLE);
                            } else {
                                returnExploreAddOnCard.setVisibility(View.GONE);
                            }
                        } else {
                            returnExploreAddOnCard.setVisibility(View.GONE);
                        }
                        returnUpFirstStopId = returnJsonObject.getInt("up_first_stop_id");
                        returnUpLastStopId = returnJsonObject.getInt("up_last_stop_id");
                        returnUpTripId = returnJsonObject.getInt("upTripId");
                        returnPassReference = returnJsonObject.getString("pass_reference");
                        String rPassRef = "Reference code: " + returnPassReference;
                        returnPassRefCodeText.setText(rPassRef);
                    } else {
                        // Without a second pass the departure label is hidden.
                        departureText.setVisibility(View.GONE);
                    }

                    // The route name is set first, then replaced just below by "first stop to last
                    // stop" when onwardPass has fields.
                    routeNameText.setText(onwardPass.getString("up_route_name"));

                    if (onwardPass != null && onwardPass.length() > 0) {
                        String routeName = onwardPass.getString("up_first_stop_name") + " to " + onwardPass.getString("up_last_stop_name");
                        routeNameText.setText(routeName);

                        if (returnPass != null && returnPass.length() > 0) {
                            String rRouteName = returnPass.getString("up_first_stop_name") + " to " + returnPass.getString("up_last_stop_name");
                            longReturnRouteName.setText(rRouteName);
                        }
                    } else if (returnPass != null && returnPass.length() > 0) {
                        returnRouteNameText.setText(returnPass.getString("up_route_name"));
                    }

                    // An empty string marks a missing end date, and then no date text is set.
                    String preEndDate = onwardPass != null && onwardPass.has("end_date") ? onwardPass.getString("end_date") : "";

                    String rPreEndDate = returnPass != null && returnPass.length() > 0 ? returnPass.getString("end_date") : "";
                    // Each per-pass USD amount is multiplied by the return pass's passenger count.
                    // With 10.0 onward, 8.0 return and two return passengers, onwardTotal is 20.0,
                    // returnTotal 16.0 and totalAmount 36.0.
                    Double rAmountInUSD = returnPass != null && returnPass.length() > 0 ? returnPass.getDouble("amount_in_usd") : 0.0;
                    Double amountInUSD = onwardPass.getDouble("amount_in_usd");
                    Double paxCount = returnPass != null && returnPass.length() > 0 ? returnPass.getJSONArray("passengerList").length() : 0.0;

                    onwardTotal = amountInUSD * paxCount;
                    returnTotal = rAmountInUSD * paxCount;
                    totalAmount = (rAmountInUSD + amountInUSD) * paxCount;

                    if (!preEndDate.equals("")) {
                        String dateMonth = AppUtils.formatDateLong(preEndDate);
                        dateMonthText.setText(dateMonth);
                    }
                    if (!rPreEndDate.equals("")) {
                        String rDateMonth = AppUtils.formatDateLong(rPreEndDate);
                        longRouteReturnDate.setText(rDateMonth);
                    }
                    // Each stop view gets its path as tag for onClick and an HTML anchor showing
                    // the landmark in red. No link movement method is set on these views, so taps
                    // reach the view's click listener rather than the href.
                    String firstStop = onwardPass.getString("up_first_stop_landmark");
                    String pickTagValue = onwardPass.getString("up_first_stop_path");
                    pickStopName.setTag(pickTagValue);

                    try {
                        // LEGACY mode on Android N and later; the single-argument call before
                        // that.
                        String pickupTextWithLink = "<a href=https://www.busline.example/stopdetails/" + pickTagValue + "><font color='red'>" + firstStop + "</font></a>";
                        Spanned pickupSpannable;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            pickupSpannable = Html.fromHtml(pickupTextWithLink, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            pickupSpannable = Html.fromHtml(pickupTextWithLink);
                        }
                        pickStopName.setText(pickupSpannable);
                    } catch (Error e) {
                        e.printStackTrace();
                    }

                    String lastStop = onwardPass.getString("up_last_stop_landmark");
                    String dropTagValue = onwardPass.getString("up_last_stop_path");
                    dropStopName.setTag(dropTagValue);
                    try {
                        String dropoffTextWithLink = "<a href=https://www.busline.example/stopdetails/" + dropTagValue + "><font color='red'>" + lastStop + "</font></a>";
                        Spanned dropoffSpannable;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            dropoffSpannable = Html.fromHtml(dropoffTextWithLink, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            dropoffSpannable = Html.fromHtml(dropoffTextWithLink);
                        }
                        dropStopName.setText(dropoffSpannable);
                    } catch (Error e) {
                        e.printStackTrace();
                    }

                    // The alternate return block is always hidden here; a return pass is shown
                    // through the long-route layout instead.
                    returnLayout.setVisibility(View.GONE);
                    returnDivider.setVisibility(View.GONE);

                    if (returnPass != null && returnPass.length() > 0) {
                        longRouteReturnLayout.setVisibility(View.VISIBLE);
                        // The return stop links carry no colour markup, unlike the onward ones,
                        // but use the same tag-based tap handling.
                        String ealyMorningBusLandingPage = returnPass.getString("up_first_stop_landmark");
                        String retrunLastStopLandmark = returnPass.getString("up_last_stop_landmark");
                        String retrunFirstStopLandPath = returnPass.getString("up_first_stop_path");
                        String retrunLastStopLandPath = returnPass.getString("up_last_stop_path");

                        returnPickStopName.setTag(retrunFirstStopLandPath);
                        try {
                            returnPickStopName.setText(Html.fromHtml("<a href=https://www.busline.example/stopdetails/" + retrunFirstStopLandPath + ">" + ealyMorningBusLandingPage + "</a>"));
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                        returnDropStopName.setTag(retrunLastStopLandPath);
                        try {
                            returnDropStopName.setText(Html.fromHtml("<a href=https://www.busline.example/stopdetails/" + retrunLastStopLandPath + ">" + retrunLastStopLandmark + "</a>"));
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                    } else {
                        longRouteReturnLayout.setVisibility(View.GONE);
                    }

                    if (onwardPass.has("passengerList")) {
                        JSONArray pasangerArray = onwardPass.getJSONArray("passengerList");
                        // Singular for one passenger and plural otherwise: "1 Passenger" or "3
                        // Passengers".
                        String tktPrice = pasangerArray.length() + (pasangerArray.length() > 1 ? " Passengers" : " Passenger");

                        firstTicketAmount.setText(tktPrice);
                        // Names are joined with newlines and the trailing newline is removed. An
                        // empty array leaves the builder empty, so nothing is trimmed.
                        StringBuilder sb = new StringBuilder();
                        for (int c = 0; c < pasangerArray.length(); c++) {
                            String pName = pasangerArray.getJSONObject(c).getString("passenger_name");
                            sb.append(pName).append("\n");
                        }
                        if (sb.length() > 0) {
                            sb.setLength(sb.length() - 1);
                        }

                        String paxTxt = pasangerArray.length() + " Passenger(s)";
                        passengerTitleText.setText(sb);
                        passengerListHeader.setText(paxTxt);

                    } else {
                        firstTicketAmount.setVisibility(View.GONE);
                    }

                    // The return count label is hidden for single-pass orders, or when the return
                    // pass has no passengerList.
                    if (returnPass != null) {
                        if (returnPass.has("passengerList")) {
                            JSONArray pasangerArray = returnPass.getJSONArray("passengerList");

                            String tktPrice = pasangerArray.length() + (pasangerArray.length() > 1 ? " Passengers" : " Passenger");
                            returnTicketTotal.setText(tktPrice);
                        } else {
                            returnTicketTotal.setVisibility(View.GONE);
                        }
                    } else {
                        returnTicketTotal.setVisibility(View.GONE);
                    }

                    // Three add-on layouts are possible. When both the previous and newly
                    // purchased arrays are non-empty, they fill the old and new lists. Otherwise
                    // the onward pass's addOns fill the old list and the new section is hidden.
                    // With neither, every onward luggage view is hidden.
                    if (oldAddOns != null && oldAddOns.length() > 0 && newAddOns != null && newAddOns.length() > 0) {
                        List<AcquiredLuggage> listAcquiredLuggage = new ArrayList<>();
                        JSONArray oldAddOnJSON = oldAddOns;
                        if (oldAddOnJSON.length() > 0) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<RescheduleAddOnLuggage>>() {
                            }.getType();
                            // Gson maps the JSON into RescheduleAddOnLuggage items. Each one
                            // becomes an AcquiredLuggage, with 0 passed as the sixth constructor
                            // argument.
                            List<RescheduleAddOnLuggage> oldLuggageList = gson.fromJson(oldAddOnJSON.toString(), type);
                            if (oldLuggageList.size() > 0) {
                                for (int i = 0; i < oldLuggageList.size(); i++) {
                                    AcquiredLuggage acquiredLuggage = new AcquiredLuggage(oldLuggageList.get(i).getName(), oldLuggageList.get(i).getIconUrl(), oldLuggageList.get(i).getId(), oldLuggageList.get(i).getQty(), oldLuggageList.get(i).getTotalAmt(), 0, oldLuggageList.get(i).getTax());
                                    listAcquiredLuggage.add(acquiredLuggage);
                                }
                                // LinkedHashSet drops entries that AcquiredLuggage's equals and
                                // hashCode treat as equal, and keeps first-seen order.
                                Set<AcquiredLuggage> set = new LinkedHashSet<>(listAcquiredLuggage);
                                List<AcquiredLuggage> newList = new ArrayList<>(set);
                                // Every list uses the currency from responseData, and false is
                                // passed as the adapter's third argument.
                                AcquiredLuggageAdapter luggageAdapter = new AcquiredLuggageAdapter(newList, this, false, currency);
                                luggageListOldRc.setLayoutManager(new LinearLayoutManager(this));
                                luggageListOldRc.setAdapter(luggageAdapter);
                            } else {
                                luggageListOldRc.setVisibility(View.GONE);
                                oldLuggageTitle.setVisibility(View.GONE);
                                oldLuggageDivider.setVisibility(View.GONE);
                            }


                        } else {
                            luggageListOldRc.setVisibility(View.GONE);
                            oldLuggageTitle.setVisibility(View.GONE);
                            oldLuggageDivider.setVisibility(View.GONE);
                        }

                        // The newly purchased items go through the same conversion and
                        // de-duplication into the second list.
                        if (newAddOns != null && newAddOns.length() > 0) {
                            List<AcquiredLuggage> listAcquiredLuggageNew = new ArrayList<>();
                            JSONArray newAddOnJSON = newAddOns;
                            if (newAddOnJSON.length() > 0) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<RescheduleAddOnLuggage>>() {
                                }.getType();
                                List<RescheduleAddOnLuggage> newLuggageItems = gson.fromJson(newAddOnJSON.toString(), type);
                                if (newLuggageItems.size() > 0) {
                                    for (int i = 0; i < newLuggageItems.size(); i++) {
                                        AcquiredLuggage acquiredLuggage = new AcquiredLuggage(newLuggageItems.get(i).getName(), newLuggageItems.get(i).getIconUrl(), newLuggageItems.get(i).getId(), newLuggageItems.get(i).getQty(), newLuggageItems.get(i).getTotalAmt(), 0, newLuggageItems.get(i).getTax());
                                        listAcquiredLuggageNew.add(acquiredLuggage);
                                    }
                                    Set<AcquiredLuggage> set = new LinkedHashSet<>(listAcquiredLuggageNew);
                                    List<AcquiredLuggage> newList = new ArrayList<>(set);
                                    AcquiredLuggageAdapter rLuggageAdapter = new AcquiredLuggageAdapter(newList, this, false, currency);
                                    newLuggageList.setLayoutManager(new LinearLayoutManager(this));
                                    newLuggageList.setAdapter(rLuggageAdapter);
                                } else {
                                    newLuggageList.setVisibility(View.GONE);
                                    newLuggageTitle.setVisibility(View.GONE);
                                    newLuggageDivider.setVisibility(View.GONE);
                                }
                            } else {
                                newLuggageList.setVisibility(View.GONE);
                                newLuggageTitle.setVisibility(View.GONE);
                                newLuggageDivider.setVisibility(View.GONE);
                            }
                        } else {
                            newLuggageList.setVisibility(View.GONE);
                            newLuggageTitle.setVisibility(View.GONE);
                            newLuggageDivider.setVisibility(View.GONE);
                        }
                    } else if (onwardJsonObject.has("addOns")) {
                        // The new-purchase section is hidden up front, since only the pass's own
                        // add-ons exist here.
                        newLuggageTitle.setVisibility(View.GONE);
                        newLuggageDivider.setVisibility(View.GONE);
                        JSONArray addOnsJsonArray = onwardJsonObject.getJSONArray("addOns");
                        List<AcquiredLuggage> listAcquiredLuggage = new ArrayList<>();
                        if (addOnsJsonArray.length() > 0) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<RescheduleAddOnLuggage>>() {
                            }.getType();
                            List<RescheduleAddOnLuggage> addOnsLuggageList = gson.fromJson(addOnsJsonArray.toString(), type);
                            if (addOnsLuggageList.size() > 0) {
                                for (int i = 0; i < addOnsLuggageList.size(); i++) {
                                    AcquiredLuggage acquiredLuggage = new AcquiredLuggage(addOnsLuggageList.get(i).getName(), addOnsLuggageList.get(i).getIconUrl(), addOnsLuggageList.get(i).getId(), addOnsLuggageList.get(i).getQty(), addOnsLuggageList.get(i).getTotalAmt(), 0, addOnsLuggageList.get(i).getTax());
                                    listAcquiredLuggage.add(acquiredLuggage);
                                }
                                Set<AcquiredLuggage> set = new LinkedHashSet<>(listAcquiredLuggage);
                                List<AcquiredLuggage> newList = new ArrayList<>(set);
                                AcquiredLuggageAdapter luggageAdapter = new AcquiredLuggageAdapter(newList, this, false, currency);
                                luggageListOldRc.setLayoutManager(new LinearLayoutManager(this));
                                luggageListOldRc.setAdapter(luggageAdapter);
                            } else {
                                luggageListOldRc.setVisibility(View.GONE);
                                oldLuggageTitle.setVisibility(View.GONE);
                                oldLuggageDivider.setVisibility(View.GONE);
                            }
                        } else {
                            luggageListOldRc.setVisibility(View.GONE);
                            oldLuggageTitle.setVisibility(View.GONE);
                            oldLuggageDivider.setVisibility(View.GONE);
                        }
                    } else {
                        luggageListOldRc.setVisibility(View.GONE);
                        oldLuggageTitle.setVisibility(View.GONE);
                        oldLuggageDivider.setVisibility(View.GONE);
                        newLuggageList.setVisibility(View.GONE);
                        newLuggageTitle.setVisibility(View.GONE);
                        newLuggageDivider.setVisibility(View.GONE);
                    }
                    // For single-pass orders returnJsonObject is the empty object, so this branch
                    // hides the return luggage views.
                    if (returnJsonObject.has("addOns")) {
                        JSONArray addOnsJsonArray = returnJsonObject.getJSONArray("addOns");
                        List<AcquiredLuggage> returnListAcquiredLuggage = new ArrayList<>();
                        if (addOnsJsonArray.length() > 0) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<RescheduleAddOnLuggage>>() {
                            }.getType();
                            List<RescheduleAddOnLuggage> addOnsLuggageList = gson.fromJson(addOnsJsonArray.toString(), type);
                            if (addOnsLuggageList.size() > 0) {
                                for (int i = 0; i < addOnsLuggageList.size(); i++) {
                                    AcquiredLuggage acquiredLuggage = new AcquiredLuggage(addOnsLuggageList.get(i).getName(), addOnsLuggageList.get(i).getIconUrl(), addOnsLuggageList.get(i).getId(), addOnsLuggageList.get(i).getQty(), addOnsLuggageList.get(i).getTotalAmt(), 0, addOnsLuggageList.get(i).getTax());
                                    returnListAcquiredLuggage.add(acquiredLuggage);
                                }
                                Set<AcquiredLuggage> set = new LinkedHashSet<>(returnListAcquiredLuggage);
                                List<AcquiredLuggage> newList = new ArrayList<>(set);
                                AcquiredLuggageAdapter luggageAdapter = new AcquiredLuggageAdapter(newList, this, false, currency);
                                returnLuggageList.setLayoutManager(new LinearLayoutManager(this));
                                returnLuggageList.setAdapter(luggageAdapter);
                            } else {
                                returnLuggageList.setVisibility(View.GONE);
                                returnLuggageTitle.setVisibility(View.GONE);
                                returnLuggageDivider.setVisibility(View.GONE);
                            }
                        } else {
                            returnLuggageList.setVisibility(View.GONE);
                            returnLuggageTitle.setVisibility(View.GONE);
                            returnLuggageDivider.setVisibility(View.GONE);
                        }
                    } else {
                        returnLuggageList.setVisibility(View.GONE);
                        returnLuggageTitle.setVisibility(View.GONE);
                        returnLuggageDivider.setVisibility(View.GONE);
                    }

                    // For transfers, the first entry of the onward array shows its stop and ETA,
                    // and an empty array shows the plain pointer row instead. The return leg's
                    // transfer is evaluated only in this branch.
                    if (onwardPass.has("bus_transfer_details")) {
                        if (onwardJsonObject.has("bus_transfer_details")) {
                            JSONArray bus_transfer_details_array = onwardJsonObject.getJSONArray("bus_transfer_details");
                            if (bus_transfer_details_array.length() > 0) {
                                onwardPointerLayout.setVisibility(View.GONE);
                                onwardTransferLayout.setVisibility(View.VISIBLE);
                                JSONObject obj = bus_transfer_details_array.getJSONObject(0);
                                onwardTransferStop.setText(obj.getString("transfer_stop_name"));
                                // Converts the 24-hour ETA to 12-hour text with the am/pm strings:
                                // "14:05" gives "2:05" plus pm, "12:30" gives "12:30" plus pm,
                                // "00:15" gives "12:15" plus am, "09:40" gives "9:40" plus am.
                                // Only the first two colon-separated parts are used, so seconds
                                // are dropped.
                                String time = obj.getString("transfer_stop_eta");
                                String[] parts = time.split(":");
                                // parseInt throws on a non-numeric hour, which aborts the rest of
                                // the binding.
                                int temp_time = Integer.parseInt(parts[0]);
                                String transfer_time = "";
                                if (temp_time >= 12) {
                                    transfer_time = (temp_time == 12 ? temp_time : temp_time - 12) + ":" + parts[1].trim() + getString(R.string.pm);
                                } else {
                                    transfer_time = (temp_time == 0 ? 12 : temp_time) + ":" + parts[1].trim() + getString(R.string.am);
                                }
                                onwardTransferEta.setText(transfer_time);
                            } else {
                                onwardPointerLayout.setVisibility(View.VISIBLE);
                                onwardTransferLayout.setVisibility(View.GONE);
                            }
                        } else {
                            onwardPointerLayout.setVisibility(View.VISIBLE);
                            onwardTransferLayout.setVisibility(View.GONE);
                        }

                        // The return leg gets the same conversion from entry 1. For a single pass
                        // the empty object shows the pointer row.
                        if (returnJsonObject.has("bus_transfer_details")) {
                            JSONArray bus_transfer_details_array = returnJsonObject.getJSONArray("bus_transfer_details");
                            if (bus_transfer_details_array.length() > 0) {
                                returnPointerLayout.setVisibility(View.GONE);
                                returnTransferLayout.setVisibility(View.VISIBLE);
                                JSONObject obj = bus_transfer_details_array.getJSONObject(0);
                                returnTransferStop.setText(obj.getString("transfer_stop_name"));
                                String time = obj.getString("transfer_stop_eta");
                                String[] parts = time.split(":");
                                int temp_time = Integer.parseInt(parts[0]);
                                String transfer_time = "";
                                if (temp_time >= 12) {
                                    transfer_time = (temp_time == 12 ? temp_time : temp_time - 12) + ":" + parts[1].trim() + getString(R.string.pm);
                                } else {
                                    transfer_time = (temp_time == 0 ? 12 : temp_time) + ":" + parts[1].trim() + getString(R.string.am);
                                }
                                returnTransferEta.setText(transfer_time);
                            } else {
                                returnPointerLayout.setVisibility(View.VISIBLE);
                                returnTransferLayout.setVisibility(View.GONE);
                            }
                        } else {
                            returnPointerLayout.setVisibility(View.VISIBLE);
                            returnTransferLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // When onwardPass has no transfer details, the return transfer row is
                        // hidden. The onward object is still checked, because it is read from
                        // profileObject rather than from the field.
                        onwardPointerLayout.setVisibility(View.VISIBLE);
                        returnPointerLayout.setVisibility(View.VISIBLE);
                        returnTransferLayout.setVisibility(View.GONE);

                        if (onwardJsonObject.has("bus_transfer_details")) {
                            JSONArray bus_transfer_details_array = onwardJsonObject.getJSONArray("bus_transfer_details");
                            if (bus_transfer_details_array.length() > 0) {
                                onwardPointerLayout.setVisibility(View.GONE);
                                onwardTransferLayout.setVisibility(View.VISIBLE);
                                JSONObject obj = bus_transfer_details_array.getJSONObject(0);
                                onwardTransferStop.setText(obj.getString("transfer_stop_name"));
                                String time = obj.getString("transfer_stop_eta");
                                String[] parts = time.split(":");
                                int temp_time = Integer.parseInt(parts[0]);
                                String transfer_time = "";
                                if (temp_time >= 12) {
                                    transfer_time = (temp_time == 12 ? temp_time : temp_time - 12) + ":" + parts[1].trim() + getString(R.string.pm);
                                } else {
                                    transfer_time = (temp_time == 0 ? 12 : temp_time) + ":" + parts[1].trim() + getString(R.string.am);
                                }
                                onwardTransferEta.setText(transfer_time);
                            } else {
                                onwardPointerLayout.setVisibility(View.VISIBLE);
                                onwardTransferLayout.setVisibility(View.GONE);
                            }
                        } else {
                            onwardPointerLayout.setVisibility(View.VISIBLE);
                            onwardTransferLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // With a null pass_details value the whole ticket card is hidden.
                    ticketLayout.setVisibility(View.GONE);
                }
            } else {
                // Without pass details in the response the ticket card is hidden, but the profile
                // section below still runs.
                ticketLayout.setVisibility(View.GONE);
            }

            // profile_visibility is passed straight to showProfileSection. The email comes from
            // the response when present, else from the provider field.
            if (profileObject != null && profileObject.has("profile_visibility")) {
                String emailId = "";
                int profileVisibility = profileObject.getInt("profile_visibility");
                if (profileObject.has("commuter_email")) {
                    emailId = profileObject.getString("commuter_email");
                } else {
                    emailId = commuterEmail;
                }
                showProfileSection(isGuestSession, profileVisibility, emailId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
