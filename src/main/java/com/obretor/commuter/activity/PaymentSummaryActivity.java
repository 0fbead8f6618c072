/*
 * Runs the screen where a commuter reviews a booking or a reschedule before paying: trip details,
 * luggage add-ons for each leg, fees and taxes, a coupon or voucher, and wallet credit. onCreate
 * calls bindViews, which reads the intent extras and AppController state into fields and builds
 * the add-on lists and spinners, then bindTripDetails, then updateFareSummary, and ends with
 * refreshCreditSection. The running money state lives in shared fields such as totalPrice,
 * payableAmount, taxTotal and addOnTotal. The spinner listeners, the adapter callbacks, the coupon
 * handlers and applyWalletCredit each rewrite those fields in place, so whichever writes a label
 * last decides what it shows. fetchPriceQuote requests a price quote, and a quote passed to
 * onPriceQuoteResponse branches to onCouponApplied or onCouponFailed, after which the credit
 * section is rebuilt. Pay Now logs the checkout event and then openPaymentScreen packs the order
 * into an intent for the payment screen.
 */
package com.obretor.commuter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.AcquiredLuggage;
import com.obretor.commuter.models.AddOnOrder;
import com.obretor.commuter.models.LuggageAddOnListener;
import com.obretor.commuter.models.LuggageAddOnModel;
import com.obretor.commuter.models.PassengerDetails;
import com.obretor.commuter.models.RescheduleAddOnLuggage;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.utils.StopInfo;
import com.obretor.commuter.webservices.AppController;

import app.booking.AcquiredLuggageAdapter;
import app.booking.LuggageAddOnAdapter;
import app.booking.LuggageAddOnAdapter2;
import app.social.login.BaseActivity;
import app.ui.AppEnvironment;
import app.places.FareBreakdownDialog;
import app.util.AnalyticsHelper;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.EventTracker;
import network.NetworkChecker;
import app.data.CommuterContract;
import app.booking3.ValidateCouponTask;
import app.booking3.WalletOtpRequester;
import app.booking3.WalletBalanceRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is payment summary activity
 */
public class PaymentSummaryActivity extends BaseActivity implements LuggageAddOnListener {
    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can inflate
        // vector drawables from resources for every view this screen creates.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Request code passed to startActivityForResult when the login, signup or activation screen is
     * opened from the credit section.
     */
    final int walletActivateRequest = 1190;
    /**
     * Request code for the wallet activation popup opened by openWalletActivation.
     * onActivityResult does not branch on either code; it refreshes the credit section for every
     * result.
     */
    final int walletPopupRequest = 1191;

    /**
     * Collapsible containers for the onward, return, new-trip and to-be-rescheduled luggage
     * sections. bindViews opens all of them at start and hides the ones that have no add-ons.
     */
    private LinearLayout luggageAddOnLayout, addOnLayout, newLuggageAddOnLayout, returnLuggageAddOnLayout, returnAddOnLayout, returnPassengersLayout, rescheduleLuggageAddOnLayout;
    private ImageView dropDownImage, returnDropDownImage, newDropDownImage, rescheduleDropDownImage, gifImage;
    TextView addOnCost, returnAddOnCost, addOnsCost, returnTicketCost, exchangeNote, hstTotal;
    View dividerSecond, returnDividerFirst, returnDividerSecond, newDividerFirst, rescheduleDividerFirst;
    RelativeLayout addOnCostLayout;
    /**
     * Add-ons chosen for the onward leg and for the return leg. bindViews may replace these lists
     * with the ones held in AppController, and the LuggageAddOnAdapter instances are built on
     * these same lists, so an add, a remove and notifyDataSetChanged show the change in the
     * recycler.
     */
    List<LuggageAddOnModel> selectedAddOns = new ArrayList<>(), returnSelectedAddOns = new ArrayList<>();
    /**
     * Add-ons offered per leg, read from the intent extras. In the non-reschedule flow a
     * placeholder row with id 999 is inserted at index 0 so that spinner position 0 never stands
     * for a real add-on.
     */
    List<LuggageAddOnModel> luggageAddOns = new ArrayList<>(), returnLuggageAddOns = new ArrayList<>();
    /**
     * Placeholder adapters built on empty lists, so the fields are never null before bindViews.
     * They are replaced only when a leg has add-ons to offer.
     */
    LuggageAddOnAdapter addOnAdapter = new LuggageAddOnAdapter(this, new ArrayList<>(), null, false, false, 0);
    LuggageAddOnAdapter returnAddOnAdapter = new LuggageAddOnAdapter(this, new ArrayList<>(), null, true, false, 0);
    /**
     * The spinner choices for each leg: a copy of the offered list, placeholder included, minus
     * every prebooked add-on. A pick is removed from it by spinner position, and a deleted add-on
     * is appended back.
     */
    List<LuggageAddOnModel> availableAddOns = new ArrayList<>(), returnAvailableAddOns = new ArrayList<>();
    /**
     * Spinner adapters for the two legs. Like the recycler adapters, they are rebuilt in bindViews
     * once the available lists are known.
     */
    LuggageAddOnAdapter2 addOnSpinnerAdapter = new LuggageAddOnAdapter2(this, new ArrayList<>());
    LuggageAddOnAdapter2 returnAddOnSpinnerAdapter = new LuggageAddOnAdapter2(this, new ArrayList<>());
    RecyclerView freeLuggageList, returnFreeLuggageList, rescheduleLuggageList, newLuggageList;
    // The first selection callback of each spinner fires on setup and is skipped
    private boolean addOnSpinnerSettling = false;
    private boolean returnSpinnerSettling = false;
    RelativeLayout membershipSection;
    LinearLayout beforeDiscountLayout;
    RelativeLayout creditClickableLayout, couponField;
    String userEmail = null;
    long userId = 0L;

    /**
     * Ticket amounts from the intent extras: the *Amount fields feed the displayed ticket cost and
     * the quote request, and the *Total fields feed the payable sums. payableAmount is the amount
     * currently due, and many methods overwrite it.
     */
    double onwardTicketAmount, onwardTotalTicket, returnTicketAmount, returnTotalTicket, voucherPrice, payableAmount;

    boolean dropDownOpen = false, returnDropDownOpen = false, newDropDownOpen = false, rescheduleDropDownOpen = false;
    /**
     * autoCouponApplied stops the default coupon from being requested more than once.
     * otaCouponPending marks that the request in flight came from that automatic path, so a
     * failure is handled quietly in onCouponFailed instead of showing the failure state.
     */
    boolean autoCouponApplied = false, otaCouponPending = false;

    Spinner addOnSpinner, returnAddOnSpinner;

    /**
     * couponCode mirrors the coupon text box through CouponTextWatcher. bindViews may also set it
     * from a voucher code, the default coupon resource or the profile stop type. travelDate and
     * returnTravelDate come from orderInfo.getCurrency() and orderInfo.getTimeZone().
     */
    String couponCode, travelDate, returnTravelDate, couponId, currency, guestEmail;

    OrderInfo orderInfo;

    /**
     * Add-on lines sent to the payment screen. openPaymentScreen fills this list and onResume
     * clears it, so returning to this screen and paying again does not repeat lines.
     */
    ArrayList<AddOnOrder> addOnOrders = new ArrayList<>();
    /**
     * Passenger names from the "psngrLst" extra. For non-approved routes fetchPriceQuote replaces
     * the list with the single name read from the commuters table.
     */
    ArrayList<String> passengerNames = null;
    ArrayList<PassengerDetails> passengerDetails = null;
    /**
     * Checkout bundle taken from the launching intent by logCheckoutStarted. openPaymentScreen
     * forwards it only when it is non-null.
     */
    Bundle shippingBundle = null;

    TextView payNow;
    RelativeLayout rescheduleHeader;

    /**
     * voucher holds the voucher JSON from the "vocherJson" extra. voucherResponse holds a quote
     * already obtained for it, which updateFareSummary replays through onPriceQuoteResponse.
     */
    JSONObject voucher;
    JSONObject voucherResponse;
    /**
     * Filled from the "usdCouponAmount" object of a quote. When it has any keys,
     * logCheckoutStarted takes the discount figures from it instead of from the voucher.
     */
    JSONObject usdCouponJson = new JSONObject();

    TextView ticketCost, addOnText, returnAddOnText, fromStop, fromDate, toStop, toDate, fromLocation, toLocation, fromTime, toTime, tripCost,
            facilityFeePrice, discountTicketAmount, creditTicketAmount, creditAmount, bookingFeePrice, rescheduleAddOnCostTobe, rescheduleAddOnCostNew,
            tobeFromStop, tobeFromDate, tobeToStop, tobeToDate, tobeFromLocation, tobeToLocation, tobeFromTime, tobeToTime, tobeTripCost, tobeAddOns, newAddOns,
            rescheduleAmount, rescheduleCouponTitle, gotCouponText, haveCouponText;

    private FirebaseAnalytics analytics;

    /**
     * guestLogin is read from shared preferences. guestEmailKnown is true only for a guest login
     * that has a stored guest email.
     */
    boolean guestLogin = false, guestEmailKnown = false;

    TextView ticketAmount, membershipAmount, totalDiscountAmount, resultantAmount;

    /**
     * Wallet balance from preferences; refreshCreditSection reloads it every time it runs.
     */
    float walletBalance = 0.0F;

    /**
     * walletActive greater than 0 means the wallet is active. guestMedium is turned into a screen
     * name by describeMedium, and the value 2 selects the signup prompt.
     */
    int walletActive = 0, guestMedium = 0;

    /**
     * Add-on counters for the labels. The prebooked ones are filled while the offered lists are
     * scanned in bindViews, and the unselected counts count the add-ons that are not prebooked.
     */
    int addOnCount = 0, returnAddOnCount = 0, prebookedQuantity = 0, returnPrebookedQuantity = 0, prebookedCount = 0, returnPrebookedCount = 0,
            unselectedCount, returnUnselectedCount = 0;

    private TextView tobePassengerHeader, newPassengerHeader, returnPassengerHeader, passengerListHeader, enterCouponHeader, applyText, couponTitle, couponValidityError, privacyPolicy;

    private LinearLayout returnPassengerFieldContainer, passengerFieldContainer, passengerLayout, routeReturn, couponApplySection, returnPassengerLayout, couponSection;

    private ImageView couponStatusIcon, editCouponIcon, infoIcon, facilityInfoIcon, hstInfoIcon, discountCollapseIcon;

    EditText couponEdit;

    /**
     * Coupon and credit state flags: creditUsed is set by applyWalletCredit, creditUnchecked by
     * the user's tap on the credit row, and voucherSelected comes from the "isVoucherSelected"
     * extra.
     */
    boolean couponCleared, discountedTicket, couponApplied, creditUsed, creditUnchecked, voucherSelected;

    TextView creditTitle, creditSubTitle, creditLabel, creditEnableOption, learnMore;

    LinearLayout tobePassengerResContainer, passengerResContainer;
    View creditSection, creditSectionDivider, dotsFirst, dotsSecond, dotsThird;

    RelativeLayout discountHeader, hstLayout;

    ImageView creditStatus;

    /**
     * One watcher instance, so onCouponApplied can remove it before writing the code back and the
     * edit-coupon handler can attach it again.
     */
    CouponTextWatcher couponWatcher = new CouponTextWatcher();

    /**
     * Tax returned with an applied coupon. While it is above zero, the add-on handlers show it
     * plus taxTotal in the tax row instead of the order's onward and return taxes.
     */
    Double taxAmount = 0.0;

    /**
     * totalDiscount comes from the last applied quote. totalPrice is the running total before
     * wallet credit and is shown in creditTicketAmount.
     */
    double totalDiscount = 0.0, totalPrice = 0.0;
    /**
     * Add-on subtotals: addOnTotal and returnAddOnTotal are the per-leg prices, the *TaxTotal
     * fields are their taxes, taxTotal is the sum of both tax fields, and addOnsSum is the
     * combined price label.
     */
    double addOnTotal = 0.0, addOnTaxTotal = 0.0, addOnsSum = 0.0, returnAddOnTotal = 0.0, taxTotal = 0.0, returnAddOnTaxTotal = 0.0;
    /**
     * Sum of the amounts of the add-ons on the trip being rescheduled; learnMore shows it as
     * return credits when it is positive.
     */
    double rescheduleTotal;

    /**
     * Luggage from the trip being rescheduled that the new trip also offers. openPaymentScreen
     * appends it to the add-on orders.
     */
    ArrayList<AcquiredLuggage> acquiredLuggage = new ArrayList<>();

    /**
     * Registered as a field initializer because an ActivityResultLauncher has to be registered
     * before the activity is started. Results from the payment screen arrive in this callback.
     */
    ActivityResultLauncher<Intent> priceResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();
                        // The screen is refreshed only when the result is OK and the "refresh"
                        // flag is set; without either, the labels keep their values.
                        if (intent.getBooleanExtra("refresh", false)) {
                            // PRICE_RESPONSE is a JSON string. A missing key among amount,
                            // facility_fee, booking_fee and total_base_price throws a
                            // JSONException, and the labels set before it keep their new values.
                            String recalculateObject = intent.getExtras().getString("PRICE_RESPONSE");
                            try {
                                JSONObject recalculationData = new JSONObject(recalculateObject);
                                // The payable amount goes through formatCurrency, while the three
                                // fee and base labels below go through formatPrice.
                                resultantAmount.setText(AppUtils.formatCurrency(recalculationData.getDouble("amount")));
                                facilityFeePrice.setText(AppUtils.formatPrice(recalculationData.getDouble("facility_fee")));
                                bookingFeePrice.setText(AppUtils.formatPrice(recalculationData.getDouble("booking_fee")));
                                ticketAmount.setText(AppUtils.formatPrice(recalculationData.getDouble("total_base_price")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

    /**
     * Builds the request body for a price quote with coupon code, route, stops, amounts, dates and
     * passengers, then hands it to ValidateCouponTask when price quotes are enabled for the order.
     * Any exception is printed and no request is sent.
     */
    private void fetchPriceQuote() {
        try {
            // Logged before the request is built, so the event is recorded even when the quote
            // flag later blocks the request.
            logCouponApplyEvent();

            JSONObject data = new JSONObject();
            // An empty code falls back to the voucher's code. A null couponCode or voucher throws
            // here, the outer catch prints it, and nothing is sent.
            if ((this.couponCode.isEmpty()) && (this.voucher.has("code"))) {
                this.couponCode = voucher.getString("code");
            }
            // JSONObject.put with a null value removes the key, so a null code leaves coupon_code
            // out of the body.
            data.put("coupon_code", this.couponCode);
            if (AppController.getInstance() != null && orderInfo != null) {
                // route_type is "L" when getApproved() is true and "C" otherwise. pass_type is
                // "date" when getCurrency() is non-null and "month" otherwise.
                data.put("route_type", (orderInfo.getApproved()) ? "L" : "C");
                // The client id comes from a string resource, so each build flavor can send its
                // own value.
                data.put("pass_type", ((orderInfo.getCurrency() != null) ? "date" : "month"));
                data.put("client_id", getResources().getString(R.string.client_id));
                data.put("route_id", orderInfo.getCreatedAt());
                data.put("return_route_id", orderInfo.getUpdatedAt());
                data.put("member_count", orderInfo.getVehicleType());
                data.put("pick_stop_id", orderInfo.getPickupStop().stopId);
                data.put("drop_stop_id", orderInfo.getDropoffStop().stopId);

                // A round trip sends the two leg amounts separately together with the return
                // stops. A one-way trip sends their sum, for example 25.0 + 0.0 as an order_amount
                // of 25.0.
                if (orderInfo.getAccepted()) {//Round trip
                    data.put("inbound_leg_amount", this.onwardTicketAmount);
                    data.put("outbound_leg_amount", this.returnTicketAmount);
                    data.put("return_pick_stop_id", orderInfo.getViaStop().stopId);
                    data.put("return_drop_stop_id", orderInfo.getFinalStop().stopId);
                } else {//One way
                    data.put("order_amount", this.onwardTicketAmount + this.returnTicketAmount);
                }

                String name = "";
                // When tags exist, the first tag is sent as both dates. An empty tag list throws
                // IndexOutOfBoundsException, and the outer catch ends the method.
                if (orderInfo.getTags() != null) {
                    data.put("travel_date", orderInfo.getTags().get(0));
                    data.put("travel_return_date", orderInfo.getTags().get(0));
                } else {
                    // An empty date is sent as null, which org.json treats as removing the key, so
                    // the server receives no travel_date at all.
                    data.put("travel_date", (this.travelDate.equalsIgnoreCase("")) ? null : this.travelDate);

                    // For approved round trips the separate return date is sent. For non-approved
                    // round trips the onward date is sent as the return date too.
                    if (orderInfo.getApproved()) {
                        if (orderInfo.getAccepted()) {//Round trip
                            data.put("travel_return_date", (returnTravelDate.equalsIgnoreCase("")) ? null : returnTravelDate);
                        }
                    } else {
                        if (orderInfo.getAccepted()) {
                            data.put("travel_return_date", (this.travelDate.equalsIgnoreCase("")) ? null : this.travelDate);
                        }
                    }
                }
                // Reads the name from the first row of the commuters table. A missing row or a
                // query failure leaves the name as an empty string.
                try {
                    Cursor obreTorCursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                    if (obreTorCursor != null && obreTorCursor.moveToFirst()) {
                        name = obreTorCursor.getString(obreTorCursor.getColumnIndexOrThrow("name"));
                    }
                    if (obreTorCursor != null) {
                        obreTorCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Approved routes send every passenger's name, country code and phone as an array.
                // A null passengerDetails throws here, so the request is not sent.
                if (orderInfo.getApproved()) {
                    JSONArray jsonArray = new JSONArray();
                    for (int j = 0; j < passengerDetails.size(); j++) {
                        JSONObject jsonObject = new JSONObject();

                        String name1 = passengerDetails.get(j).getName();
                        String gcdCountryCode = passengerDetails.get(j).getCountryCode();
                        String phone1 = passengerDetails.get(j).getPhone();

                        jsonObject.put("name", name1);
                        jsonObject.put("country_code", gcdCountryCode);
                        jsonObject.put("phone", phone1);
                        jsonArray.put(jsonObject);
                    }
                    // Attachments are set on the local orderInfo so that the payment screen, which
                    // receives orderInfo as an extra, carries the passenger names.
                    orderInfo.setAttachments(passengerNames);
                    data.putOpt("passengers", jsonArray);
                } else {
                    // Non-approved routes replace the names list with the single name from the
                    // commuters table, or an empty string when none was found.
                    passengerNames = new ArrayList<>();
                    passengerNames.add(name);
                    orderInfo.setAttachments(passengerNames);
                }
            }

            // Without an enabled flag the body is still built and the attachments are still set,
            // but no quote is requested.
            if (isPriceQuoteEnabled()) {
                new ValidateCouponTask(this).validateCoupon(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Round trips are quoted when either leg has its flag at 1, one-way trips only when the onward
     * flag is 1. The trip type comes from the local orderInfo, while the flags come from the
     * static AppController.orderInfo.
     */
    private boolean isPriceQuoteEnabled() {
        if (orderInfo.getAccepted()) {
            int returnCheck = 0, onwardCheck = 0;
            onwardCheck = AppController.orderInfo.getPriceQuoteFlag();
            returnCheck = AppController.orderInfo.getReturnPriceQuoteFlag();
            return (onwardCheck == 1 || returnCheck == 1) ? true : false;
        } else {
            return (AppController.orderInfo.getPriceQuoteFlag() == 1) ? true : false;
        }
    }

    /**
     * Returns false only when every leg in the order has one of the two restricted partner types;
     * for example, a restricted onward leg with an unrestricted return leg returns true.
     * refreshCreditSection greys out the credit row and shows the partner note when this returns
     * false.
     */
    private boolean isCreditDisabled() {
        if (orderInfo.getAccepted()) {
            int returnCheck = 0, onwardCheck = 0;
            onwardCheck = AppController.orderInfo.getPartnerType();
            returnCheck = AppController.orderInfo.getReturnPartnerType();
            return ((onwardCheck == AppEnvironment.RESTRICTED_PARTNER_TYPE || onwardCheck == AppEnvironment.RESTRICTED_PARTNER_TYPE_ALT)
                    && (returnCheck == AppEnvironment.RESTRICTED_PARTNER_TYPE || returnCheck == AppEnvironment.RESTRICTED_PARTNER_TYPE_ALT)) ? false : true;
        } else {
            return (AppController.orderInfo.getPartnerType() == AppEnvironment.RESTRICTED_PARTNER_TYPE
                    || AppController.orderInfo.getPartnerType() == AppEnvironment.RESTRICTED_PARTNER_TYPE_ALT) ? false : true;
        }
    }

    /**
     * Sends the coupon-apply event to Firebase and pushes the same code to cleverTap. Exceptions
     * are swallowed so that a logging failure cannot stop the quote request that follows.
     */
    private void logCouponApplyEvent() {
        try {
            String screenName = getString(R.string.analytics_coupon_apply);

            Map<String, Object> couponEventParams = new HashMap<>();

            final Bundle bundle = new Bundle();
            couponEventParams.put("coupon_code", this.couponCode);
            bundle.putString("coupon_code", this.couponCode);
            analytics.logEvent(screenName, bundle);

            AppController.getInstance().cleverTap.pushEvent(screenName, couponEventParams);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the soft keyboard from the focused view. With no focused view nothing happens, and any
     * exception is ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

            View currentFocusedView = this.getCurrentFocus();
            if (currentFocusedView != null) {
                inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles a quote with a non-200 status. A user-entered coupon shows the failure state with
     * zero discount and the server's errorMsg, while a failed automatic coupon is cleared quietly
     * and may trigger one fallback request. Both paths then recompute payableAmount from the
     * stored fields.
     */
    private void onCouponFailed(JSONObject resp) {
        try {
            this.couponApplied = false;

            // The visible failure path runs when no automatic request is pending, that is, for
            // codes typed by the user or taken from the voucher or profile.
            if (!otaCouponPending) {
                couponField.setActivated(true);
                couponTitle.setText(getResources().getString(R.string.coupon_fail_text));
                this.totalDiscount = 0.0;
                String objText = AppUtils.formatPrice(0.0);
                totalDiscountAmount.setText(objText);
                this.totalPrice -= this.totalDiscount;
                creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
                if (AppController.orderInfo.isReschedule()) {
                    rescheduleCouponTitle.setVisibility(View.VISIBLE);
                    haveCouponText.setVisibility(View.VISIBLE);
                }
                discountHeader.setClickable(false);
                discountHeader.setEnabled(false);
                couponStatusIcon.setImageResource(R.drawable.ic_coupon_failed);

                logCouponFailEvent();

                // The error text is shown only when the response carries errorMsg; otherwise the
                // error line keeps its earlier visibility.
                if (resp.has("errorMsg")) {
                    couponValidityError.setVisibility(View.VISIBLE);
                    String errorString = resp.getString("errorMsg");
                    couponValidityError.setText(errorString);
                }
            } else {
                String objText = AppUtils.formatPrice(0.0);
                totalDiscountAmount.setText(objText);
                couponField.setActivated(true);
                discountHeader.setClickable(false);
                discountHeader.setEnabled(false);
                couponEdit.getText().clear();
                couponEdit.setEnabled(true);
                couponEdit.setClickable(true);
                couponStatusIcon.setVisibility(View.GONE);
                editCouponIcon.setVisibility(View.GONE);

                // The OTA coupon failed, so fall back to the app coupon once
                if (couponCode.equals(getString(R.string.coupon_ota))) {
                    // The flag stays true so that a failure of the fallback code also lands in
                    // this quiet branch. OTA fails, then the app code is requested; if that fails
                    // too, the code is cleared and the flag drops, so there is at most one retry.
                    otaCouponPending = true;
                    couponCode = getString(R.string.coupon_app);
                    fetchPriceQuote();
                } else {
                    otaCouponPending = false;
                    couponCode = "";
                }
            }

            // Example for a round trip: 20 + 15 + 5 add-ons − 0 credits + 2 + 1.5 taxes gives
            // 43.5, and any voucher price and taxTotal are then added on top.
            if (orderInfo.getAccepted()) {//Round trip
                payableAmount = onwardTotalTicket + returnTotalTicket + addOnTotal - AppController.sharedHelper.getTotalCreditsApplied()
                        + AppController.orderInfo.getOnwardTax() + AppController.orderInfo.getReturnTax();
            } else {
                payableAmount = onwardTotalTicket + returnTotalTicket + addOnTotal - AppController.sharedHelper.getTotalCreditsApplied()
                        + AppController.orderInfo.getOnwardTax();
            }

            // The voucher price is included only when it is positive, and that matches the
            // membership row that updateFareSummary shows.
            if (voucherPrice > 0.0) {
                payableAmount = payableAmount + voucherPrice;
            }
            payableAmount = payableAmount + taxTotal;
            resultantAmount.setText(AppUtils.formatCurrency(payableAmount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the coupon input area and hides the header that invites the user to enter a coupon.
     */
    private void showCouponField() {
        couponApplySection.setVisibility(View.VISIBLE);
        final LinearLayout couponHeader = findViewById(R.id.coupon_header_sctn);
        couponHeader.setVisibility(View.GONE);
    }

    /**
     * Logs the coupon failure to Firebase only. Unlike logCouponApplyEvent, nothing is pushed to
     * cleverTap. Exceptions are ignored.
     */
    private void logCouponFailEvent() {
        try {
            String screenName = getString(R.string.coupon_fail_text);

            Map<String, Object> couponEventParams = new HashMap<>();

            final Bundle bundle = new Bundle();
            couponEventParams.put("coupon_code", this.couponCode);
            bundle.putString("coupon_code", this.couponCode);
            analytics.logEvent(screenName, bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Logs the applied coupon to Firebase under the applied-text resource name. Exceptions are
     * ignored.
     */
    private void logCouponAppliedEvent() {
        try {
            String screenName = getString(R.string.coupon_applied_text);

            Map<String, Object> couponEventParams = new HashMap<>();

            final Bundle bundle = new Bundle();
            couponEventParams.put("coupon_code", this.couponCode);
            bundle.putString("coupon_code", this.couponCode);
            analytics.logEvent(screenName, bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Splits at '%' and puts a space after the first '%', so "13%HST" becomes "13% HST". Text
     * after a second '%' is dropped, and an input with nothing after its only '%', such as "13%",
     * throws ArrayIndexOutOfBoundsException because split drops the empty tail.
     */
    private String formatCouponLabel(final String couponLabel) {
        String tempStr = "";
        String[] couponStrArray = couponLabel.split("%");
        tempStr = couponStrArray[0] + "%" + " " + couponStrArray[1];
        return tempStr;
    }

    /**
     * Handles a 200 quote: marks the coupon applied, shows the applied state, writes the final
     * code into the locked field and hands the response to applyDiscountBreakdown for the amounts.
     * Exceptions are printed and leave the UI partly updated.
     */
    private void onCouponApplied(JSONObject resp) {
        try {
            this.couponApplied = true;

            // Success with either automatic code ends the automatic sequence, so a later failure
            // is shown to the user.
            if (this.couponCode.equals(getString(R.string.coupon_ota)) || this.couponCode.equals(getString(R.string.coupon_app))) {
                this.otaCouponPending = false;
            }

            // Partner specific coupon
            RouteMapInfo profileInfo = AppController.getInstance().getProfile();
            // A non-null profile stop type replaces couponCode, so the field and the analytics
            // show that code rather than the one that was sent.
            if ((profileInfo != null) && (profileInfo.getStopType() != null)) {
                this.couponCode = AppController.getInstance().getProfile().getStopType();
            }

            couponTitle.setText(getResources().getString(R.string.coupon_applied_text));

            logCouponAppliedEvent();
            couponValidityError.setVisibility(View.GONE);
            this.couponApplySection.setVisibility(View.VISIBLE);

            // In the reschedule flow the discount breakdown header stays disabled even after a
            // successful coupon.
            if (!AppController.orderInfo.isReschedule()) {
                discountHeader.setClickable(true);
                discountHeader.setEnabled(true);
            }
            editCouponIcon.setVisibility(View.VISIBLE);
            couponStatusIcon.setVisibility(View.VISIBLE);
            couponStatusIcon.setImageResource(R.drawable.ic_coupon_applied);
            final LinearLayout couponHeader = findViewById(R.id.coupon_header_sctn);
            couponHeader.setVisibility(View.GONE);
            // The watcher is removed before the programmatic setText so the write does not go
            // through CouponTextWatcher. The edit-coupon handler attaches it again.
            couponEdit.removeTextChangedListener(couponWatcher);
            couponEdit.setText(couponCode);
            couponEdit.requestFocus();

            // Amounts, tax, note and the payable total are all derived from the response in
            // applyDiscountBreakdown.
            applyDiscountBreakdown(resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the wallet-credit row from shared preferences and the current payableAmount, starts
     * the default coupon once, hides the pricing sections when getStartTime() is 1, and wires the
     * enable/login/signup link. Every exception is printed and leaves the row as far as it got.
     */
    void refreshCreditSection(boolean isCouponCleared) {
        try {

            SharedPreferences sharedPref = this.getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
            userId = sharedPref.getLong("user_id", 0L);
            if (sharedPref.contains("isGuestLogin")) {
                guestLogin = sharedPref.getBoolean("isGuestLogin", false);
            }
            SpannableString spannableString = null;
            if (sharedPref.contains("guestEmail"))
                guestEmail = sharedPref.getString("guestEmail", null);

            SharedPreferences getStartedPref = this.getSharedPreferences("GetStartedPreference", MODE_PRIVATE);
            // "CA" prefers hstWalletBalance when that key exists. Every other case, including a
            // missing clientCC, reads walletBalance, with 0 as the default.
            if (getStartedPref.contains("clientCC")) {
                if (getStartedPref.getString("clientCC", "").equals("CA"))//Canada
                {
                    if (sharedPref.contains("hstWalletBalance")) {
                        this.walletBalance = sharedPref.getFloat("hstWalletBalance", 0.0F);
                    } else {
                        this.walletBalance = sharedPref.getFloat("walletBalance", 0.0F);
                    }
                } else {
                    this.walletBalance = sharedPref.getFloat("walletBalance", 0.0F);
                }
            } else {
                this.walletBalance = sharedPref.getFloat("walletBalance", 0.0F);
            }

            // Values are kept from the previous call when the keys are absent, because the
            // defaults are applied only on a read.
            if (sharedPref.contains("isWalletActive")) {
                this.walletActive = sharedPref.getInt("isWalletActive", 0);
            }

            if (sharedPref.contains("guestMedium")) {
                this.guestMedium = sharedPref.getInt("guestMedium", 0);
            }

            // A signed-in user always counts as not having a known guest email, which sends them
            // through the credit-toggle path below.
            if (this.guestLogin) {
                guestEmailKnown = (guestEmail == null) ? false : true;
            } else {
                guestEmailKnown = false;
            }

            String buttonTag;
            // The section is shown only when both the balance and the amount due are positive; for
            // example, a balance of 10 with 0 payable hides it.
            if (this.walletBalance > 0.0 && this.payableAmount > 0.0) {//Payment hasn't been done yet
                this.creditSection.setVisibility(View.VISIBLE);
                this.dotsThird.setVisibility(View.VISIBLE);

                // When every leg has a restricted partner type, the row is greyed to 50% alpha,
                // shows the partner note and gets no link.
                if (!this.isCreditDisabled()) {
                    this.creditSubTitle.setText(getString(R.string.disabled_wallet_note_partners));
                    this.creditTitle.setAlpha(0.5f);
                    this.creditSubTitle.setAlpha(0.5f);
                    this.creditStatus.setAlpha(0.5f);
                    this.creditAmount.setVisibility(View.GONE);
                    this.creditStatus.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                    buttonTag = null;
                } else {
                    this.creditSubTitle.setVisibility(View.GONE);
                    this.creditTitle.setAlpha(1.0f);
                    this.creditStatus.setAlpha(1.0f);
                    this.creditAmount.setVisibility(View.VISIBLE);
                    this.creditStatus.setImageResource(R.drawable.ic_checked_obretor_credits);

                    // Signed-in users reach one of three states: already unchecked by the user,
                    // which leaves the figures alone; wallet not active, which shows the activate
                    // link; or wallet active, which checks the row and applies the credit.
                    if (!guestEmailKnown) {
                        if (!creditUnchecked) {
                            // creditStatus carries its drawable id as a tag, so other code can
                            // read the checked state from the view.
                            if (walletActive <= 0) {//Ask the users without an active wallet to activate it
                                this.creditTicketAmount.setText(AppUtils.formatPrice(payableAmount));
                                this.creditStatus.setVisibility(View.GONE);
                                this.creditStatus.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                                this.creditStatus.setTag(R.drawable.ic_unchecked_obretor_credits);
                                this.creditLabel.setVisibility(View.VISIBLE);
                                this.creditLabel.setText(String.format(getString(R.string.credit_amount_title_credit_text), AppUtils.formatPrice(walletBalance)));
                                this.creditAmount.setVisibility(View.GONE);
                                this.creditEnableOption.setVisibility(View.VISIBLE);
                                spannableString = new SpannableString(getString(R.string.wallet_activate_text));
                                buttonTag = "activate";
                            } else {
                                this.creditStatus.setVisibility(View.VISIBLE);
                                this.creditStatus.setImageResource(R.drawable.ic_checked_obretor_credits);
                                this.creditStatus.setTag(R.drawable.ic_checked_obretor_credits);
                                this.creditLabel.setVisibility(View.GONE);
                                this.creditAmount.setVisibility(View.VISIBLE);
                                this.creditEnableOption.setVisibility(View.GONE);
                                applyWalletCredit(true);
                                buttonTag = null;
                            }
                        } else {
                            buttonTag = null;
                        }

                        String titleStr = getString(R.string.credit_amount_title_text);

                        this.creditTitle.setText(titleStr);

                        // The listener is attached again on each refresh. A tap toggles
                        // creditUnchecked and reapplies or removes the credit, but only while a
                        // balance exists and the user is not a guest with an email.
                        creditClickableLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ((walletBalance > 0.0) && !guestEmailKnown) {
                                    if (!creditUnchecked) {
                                        creditStatus.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                                        creditStatus.setTag(R.drawable.ic_unchecked_obretor_credits);
                                        creditLabel.setVisibility(View.VISIBLE);
                                        creditLabel.setText(String.format(getString(R.string.credit_amount_title_credit_text), AppUtils.formatPrice(walletBalance)));
                                        creditAmount.setVisibility(View.GONE);
                                        creditUnchecked = true;
                                        applyWalletCredit(false);
                                    } else {
                                        creditStatus.setImageResource(R.drawable.ic_checked_obretor_credits);
                                        creditStatus.setTag(R.drawable.ic_checked_obretor_credits);
                                        creditLabel.setVisibility(View.GONE);
                                        creditAmount.setVisibility(View.VISIBLE);
                                        creditUnchecked = false;
                                        applyWalletCredit(true);
                                    }
                                }
                            }
                        });
                    } else {//Guest users have to log in or sign up to use the credits
                        // Guests with an email cannot use credit here; the link sends them to
                        // login or signup instead.
                        this.creditStatus.setVisibility(View.GONE);
                        this.creditStatus.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                        this.creditStatus.setTag(R.drawable.ic_unchecked_obretor_credits);
                        this.creditLabel.setVisibility(View.GONE);
                        this.creditAmount.setVisibility(View.GONE);
                        this.creditEnableOption.setVisibility(View.VISIBLE);
                        this.creditTitle.setText(getString(R.string.wallet_credit_available_text));

                        // An active wallet asks for login. guestMedium 2 asks for signup, and any
                        // other value asks for login. Each choice is logged with the same screen
                        // id 10.
                        if (walletActive > 0) {
                            new AnalyticsTracker(this).logGoToSignupOrLogin(10, true);
                            spannableString = new SpannableString(getString(R.string.wallet_login_activated_text));
                            buttonTag = "login";
                        } else if (guestMedium == 2) {
                            new AnalyticsTracker(this).logGoToSignupOrLogin(10, false);
                            spannableString = new SpannableString(getString(R.string.wallet_signup_to_activate_text));
                            buttonTag = "signup";
                        } else {
                            new AnalyticsTracker(this).logGoToSignupOrLogin(10, true);
                            spannableString = new SpannableString(getString(R.string.wallet_login_to_activate_text));
                            buttonTag = "login";
                        }
                    }
                }
            } else {
                this.creditSection.setVisibility(View.GONE);
                this.dotsThird.setVisibility(View.GONE);
                this.creditStatus.setVisibility(View.GONE);
                this.creditStatus.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                this.creditStatus.setTag(R.drawable.ic_unchecked_obretor_credits);
                this.creditLabel.setVisibility(View.GONE);
                this.creditAmount.setVisibility(View.GONE);
                this.creditEnableOption.setVisibility(View.GONE);
                buttonTag = null;
            }

            // Apply the default OTA coupon once
            if (!autoCouponApplied && this.payableAmount > 0.0 && couponCode.equals(getString(R.string.coupon_ota))) {
                // otaCouponPending is set so that a failure of this automatic request takes the
                // quiet fallback path. The block fires only while couponCode still equals the OTA
                // resource, which bindViews sets when there is no voucher.
                this.rescheduleCouponTitle.setVisibility(View.GONE);
                this.haveCouponText.setVisibility(View.GONE);
                autoCouponApplied = true;
                otaCouponPending = true;
                this.couponEdit.setText(couponCode);
                showCouponField();
                fetchPriceQuote();
            }

            // getStartTime() of 1 hides every pricing section and the coupon input and shows the
            // reschedule edit note. The amount due is forced to zero after the credit logic above
            // has already run.
            if (AppController.getInstance().getStartTime() == 1L) {
                findViewById(R.id.after_header).setVisibility(View.GONE);
                findViewById(R.id.credit_total_pay_layout).setVisibility(View.GONE);
                findViewById(R.id.divider_dots_the_second).setVisibility(View.GONE);
                findViewById(R.id.reschedule_header_layout).setVisibility(View.GONE);
                findViewById(R.id.divider_dots_the_third).setVisibility(View.GONE);
                findViewById(R.id.credit_section).setVisibility(View.GONE);
                findViewById(R.id.credit_section).setVisibility(View.GONE);
                findViewById(R.id.coupon_header_sctn).setVisibility(View.GONE);
                findViewById(R.id.reschedule_edit_note).setVisibility(View.VISIBLE);
                couponApplySection.setVisibility(View.GONE);

                // The zero discount is built from the currency symbol and not through formatPrice.
                String objText = currency + "0.00";
                totalDiscountAmount.setText(objText);
                if (AppController.getInstance().getStartTime() == 1L) {
                    payableAmount = 0.0;
                }
                resultantAmount.setText(AppUtils.formatCurrency(payableAmount));
            }

            // spannableString is non-null only on the activate, login and signup paths, so the
            // link is wired only there. The tag on the option chooses the action on click.
            if (spannableString != null) {
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

                this.creditEnableOption.setText(spannableString);
                this.creditEnableOption.setTag(buttonTag);

                // Looks up the email for the stored user id; the selection is built from a long,
                // so only digits are put into it.
                String selection = "_id=" + userId;
                Cursor obreTorCursor = this.getContentResolver().query(CommuterContract.COMMUTERS_URI, null, selection, null, null);
                if (obreTorCursor != null && obreTorCursor.moveToFirst()) {
                    userEmail = obreTorCursor.getString(obreTorCursor.getColumnIndexOrThrow("email"));
                }
                if (obreTorCursor != null)
                    obreTorCursor.close();

                // Guests without a row in the commuters table fall back to the email stored in
                // preferences.
                if (null == userEmail) {
                    userEmail = guestEmail;
                }

                // A tag of "activate" requests a wallet OTP in place. Any other tag opens
                // ActivateWalletScreen with the email, the medium name and the active flag.
                this.creditEnableOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null tag throws a NullPointerException here; only the three paths
                        // above set one.
                        if (v.getTag().toString().equalsIgnoreCase("activate")) {
                            WalletOtpRequester otpRequester = new WalletOtpRequester(PaymentSummaryActivity.this);
                            otpRequester.requestOtp(null);
                        } else {//Go to Login or Signup screen
                            Intent intent = new Intent(PaymentSummaryActivity.this, ActivateWalletScreen.class);
                            intent.putExtra("email", userEmail);
                            intent.putExtra("medium", describeMedium(guestMedium));
                            intent.putExtra("isWalletActivated", walletActive);
                            startActivityForResult(intent, walletActivateRequest);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored guest medium to the name ActivateWalletScreen receives: 1 is login, 3
     * facebook and 4 google, while 2, 0 and any other value give signup.
     */
    String describeMedium(int guestMedium) {
        if (guestMedium == 1) {
            return "login";
        } else if (guestMedium == 3) {
            return "facebook";
        } else if (guestMedium == 4) {
            return "google";
        } else {
            return "signup";
        }
    }

    /**
     * Dialog button handler: clears the confetti drawable before hiding the view, then cancels the
     * dialog. The button index is ignored.
     */
    private void dismissGif(DialogInterface dialog, int button) {
        gifImage.setImageDrawable(null);
        gifImage.setVisibility(View.GONE);
        dialog.cancel();
    }

    /**
     * Logs a page view whose name depends on the reschedule flag.
     */
    private void logScreenView() {
        final Bundle viewParams = new Bundle();

        if (AppController.orderInfo.isReschedule()) {
            viewParams.putString("page_name", "Reschedule Ticket Summary");
        } else {
            viewParams.putString("page_name", "Payment Summary");
        }

        AnalyticsHelper.Companion.getInstance(this).logPageView(this, viewParams);
    }

    /**
     * Loads the checkout bundle from the launching intent and logs one checkout event to cleverTap
     * and Firebase, plus a begin_checkout event carrying that bundle. If the intent has no
     * "shippingBundle" extra, the first putString throws, nothing is logged, and shippingBundle
     * stays null.
     */
    public void logCheckoutStarted() {
        try {
            if (orderInfo != null) {
                Map<String, Object> paymentProperties = new HashMap<>();
                Bundle bundle = new Bundle();

                // Assigned before any put, so openPaymentScreen sees the bundle even when a later
                // step throws.
                this.shippingBundle = this.getIntent().getBundleExtra("shippingBundle");

                paymentProperties.put("screen_name", "Payment Summary");
                bundle.putString("screen_name", "Payment Summary");

                // Wallet state table: an active wallet with credit in use is "Checked" for a
                // positive balance, "Activated" for a zero balance and "Unchecked" otherwise. An
                // active wallet without credit in use is "Unchecked", and an inactive wallet is
                // reported by whether the balance is above zero.
                if (walletActive > 0) {
                    if (creditUsed) {
                        float walletAmount = walletBalance;
                        // The logged wallet amount is capped at the amount due; for example, a
                        // balance of 12 with 8 payable logs 8.
                        if (!(payableAmount > walletBalance)) {
                            walletAmount = (float) payableAmount;
                        }
                        paymentProperties.put("wallet_amount", walletAmount);
                        bundle.putFloat("wallet_amount", walletAmount);
                        if (walletBalance > 0.0) {
                            paymentProperties.put("wallet_state", "Checked");
                            bundle.putString("wallet_state", "Checked");
                        } else if (walletBalance == 0.0F) {
                            paymentProperties.put("wallet_state", "Activated");
                            bundle.putString("wallet_state", "Activated");
                        } else {
                            paymentProperties.put("wallet_state", "Unchecked");
                            bundle.putString("wallet_state", "Unchecked");
                        }
                    } else {
                        paymentProperties.put("wallet_state", "Unchecked");
                        bundle.putString("wallet_state", "Unchecked");
                    }
                } else {
                    if (walletBalance > 0.0) {//Not activated but has balance
                        paymentProperties.put("wallet_state", "Not Activated Balance Exists");
                        bundle.putString("wallet_state", "Not Activated Balance Exists");
                    } else {//Not activated and 0 balance
                        paymentProperties.put("wallet_state", "Not Activated 0 Balance");
                        bundle.putString("wallet_state", "Not Activated 0 Balance");
                    }
                }

                paymentProperties.put("category", "Bus Ticket");
                bundle.putString("category", "Bus Ticket");
                // The checkout bundle always carries "USD". Only the analytics maps switch to CAD,
                // and the Firebase bundle to "CA", when the symbol is "C$".
                shippingBundle.putString("currency", "USD");
                if (currency.equals("C$")) {
                    paymentProperties.put("currency", "CAD");
                    paymentProperties.put("af_currency", "CAD");
                    bundle.putString("currency", "CA");
                } else {//US
                    paymentProperties.put("currency", "USD");
                    paymentProperties.put("af_currency", "USD");
                    bundle.putString("currency", "USD");
                }

                paymentProperties.put("route_type", orderInfo.getApproved() ? "Intercity" : "Commuter");
                bundle.putString("route_type", orderInfo.getApproved() ? "Intercity" : "Commuter");
                paymentProperties.put("trip_type", orderInfo.getAccepted() ? "Round trip" : "One way");
                bundle.putString("trip_type", orderInfo.getAccepted() ? "Round trip" : "One way");
                paymentProperties.put("passenger_count", orderInfo.getVehicleType());
                paymentProperties.put("af_quantity", orderInfo.getVehicleType());
                bundle.putInt("passenger_count", orderInfo.getVehicleType());

                // The code is logged only after a successful quote, and never when it is empty.
                if (couponCode != null && !couponCode.equalsIgnoreCase("") && couponApplied) {
                    paymentProperties.put("coupon_code", couponCode);
                    bundle.putString("coupon_code", couponCode);
                }

                // Positive discounts are written to the checkout bundle as plain String.valueOf
                // text; the coupon figures below may overwrite that key.
                if (totalDiscount > 0.0) {
                    paymentProperties.put("discount", totalDiscount);
                    bundle.putDouble("discount", totalDiscount);
                    shippingBundle.putString("discount", String.valueOf(totalDiscount));
                }

                // A non-empty usdCouponJson wins over the voucher for both discount keys, and its
                // total discount is subtracted from the bundle's amountPayable.
                if (usdCouponJson != null && usdCouponJson.length() > 0) {
                    shippingBundle.putString("discount", AppUtils.formatAmountOrZero(usdCouponJson.getDouble("total_discount")));
                    // If the incoming bundle has no amountPayable, parseDouble throws, and the
                    // catch ends the method before any event is sent.
                    double amountPayable = Double.parseDouble(shippingBundle.getString("amountPayable")) - usdCouponJson.getDouble("total_discount");
                    shippingBundle.putString("amountPayable", String.valueOf(amountPayable));
                    usdCouponJson.getDouble("total_discount");
                } else {//Voucher
                    // A voucher discount is copied as the raw string from the voucher JSON.
                    if (voucher != null && voucher.has("total_discount")) {
                        shippingBundle.putString("discount", voucher.getString("total_discount"));
                    }
                }

                // Same precedence as above for the coupon-only part of the discount.
                if (usdCouponJson != null && usdCouponJson.length() > 0) {
                    shippingBundle.putString("couponCodeDiscount", AppUtils.formatAmountOrZero(usdCouponJson.getDouble("discount_amount")));
                } else {//Voucher
                    if (voucher != null && voucher.has("discount_amount")) {
                        shippingBundle.putString("couponCodeDiscount", voucher.getString("discount_amount"));
                    }
                }

                // The voucher price is written whether or not the voucher has been purchased.
                if (voucher != null && voucher.has("price")) {
                    double superSaverValue = voucher.getDouble("price");
                    shippingBundle.putString("superSaverValue", String.valueOf(superSaverValue));
                }

                // The logged total is the two leg totals only, with no add-ons or fees.
                paymentProperties.put("total_amount", onwardTotalTicket + returnTotalTicket);
                bundle.putDouble("total_amount", onwardTotalTicket + returnTotalTicket);
                paymentProperties.put("payable_amount", this.payableAmount);
                bundle.putDouble("payable_amount", payableAmount);

                // amountPayable is written again from the screen's current payableAmount, after
                // the coupon adjustment above.
                shippingBundle.putString("amountPayable", String.valueOf(this.payableAmount));

                // Round trips log names for both legs under departure_ and return_ keys; one-way
                // trips use unprefixed keys.
                if (orderInfo.getAccepted()) {
                    paymentProperties.put("departure_drop_stop_name", orderInfo.getDropoffStop().address);
                    bundle.putString("departure_drop_stop_name", orderInfo.getDropoffStop().address);
                    paymentProperties.put("departure_pick_stop_name", orderInfo.getPickupStop().address);
                    bundle.putString("departure_pick_stop_name", orderInfo.getPickupStop().address);
                    paymentProperties.put("departure_route_name", orderInfo.getCustomerName());
                    bundle.putString("departure_route_name", orderInfo.getCustomerName());

                    paymentProperties.put("return_drop_stop_name", orderInfo.getFinalStop().address);
                    bundle.putString("return_drop_stop_name", orderInfo.getFinalStop().address);
                    paymentProperties.put("return_pick_stop_name", orderInfo.getViaStop().address);
                    bundle.putString("return_pick_stop_name", orderInfo.getViaStop().address);
                    paymentProperties.put("return_route_name", orderInfo.getCustomerPhone());
                    bundle.putString("return_route_name", orderInfo.getCustomerPhone());
                } else {
                    paymentProperties.put("pick_stop_name", orderInfo.getPickupStop().address);
                    bundle.putString("pick_stop_name", orderInfo.getPickupStop().address);

                    paymentProperties.put("route_name", orderInfo.getCustomerName());
                    bundle.putString("route_name", orderInfo.getCustomerName());

                    paymentProperties.put("drop_stop_name", orderInfo.getDropoffStop().address);
                    bundle.putString("drop_stop_name", orderInfo.getDropoffStop().address);
                }

                // Campaign fields are copied from AppController's getEmail and getPhone as they
                // stand, and only when getEmail() is non-null.
                if (AppController.getInstance().getEmail() != null) {
                    paymentProperties.put("campaign_id", AppController.getInstance().getEmail());
                    paymentProperties.put("campaign_name", AppController.getInstance().getPhone());
                }

                // A voucher id is logged only for a voucher that has not yet been purchased.
                if (voucher != null && voucher.has("id")) {
                    if (voucher.has("is_purchased")) {
                        if (!voucher.getBoolean("is_purchased")) {
                            long voucherId = voucher.getLong("id");
                            paymentProperties.put("voucher_id", voucherId);
                            bundle.putLong("voucher_id", voucherId);
                        }
                    }
                }

                // af_revenue is logged as a string, not as a number.
                paymentProperties.put("af_revenue", String.valueOf(this.payableAmount));

                // The same event name goes to cleverTap with the map and to Firebase with the
                // bundle.
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_continue_pay_pass_summary), paymentProperties);

                analytics.logEvent(getString(R.string.analytics_continue_pay_pass_summary), bundle);

                // The standard Firebase begin_checkout event receives the shipping bundle, so the
                // discount and amountPayable keys written above travel with it.
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, shippingBundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the fare labels and payableAmount from the stored ticket, add-on, credit, tax and
     * voucher fields, then rebuilds totalPrice. It finishes by replaying a stored voucher quote,
     * so that quote's figures replace the ones written here.
     */
    private void updateFareSummary() {
        try {
            if (orderInfo != null) {
                ticketAmount.setText(AppUtils.formatPrice((this.onwardTicketAmount + this.returnTicketAmount)));
                tripCost.setText(AppUtils.formatPrice((this.onwardTicketAmount + this.returnTicketAmount)));

                // Example for one way: a total of 30 + 0 + 4 add-ons − 0 credits + 3 onward tax
                // gives 37, which is floored at 0, raised by any voucher price and then by
                // taxTotal, for example 0.5, to 37.5.
                if (orderInfo.getAccepted()) {
                    payableAmount = onwardTotalTicket + returnTotalTicket + this.addOnTotal - AppController.sharedHelper.getTotalCreditsApplied()
                            + orderInfo.getOnwardTax() + orderInfo.getReturnTax();
                } else {
                    payableAmount = onwardTotalTicket + returnTotalTicket + this.addOnTotal - AppController.sharedHelper.getTotalCreditsApplied()
                            + orderInfo.getOnwardTax();
                }

                if (payableAmount < 0.0) {//Handle 0 possibility of discount
                    payableAmount = 0.0;
                }

                // Display the membership only if the voucher has an amount set
                if (voucherPrice > 0.0) {
                    // The membership row appears only for a positive voucher price, and that price
                    // is added to the amount due.
                    payableAmount = payableAmount + voucherPrice;
                    this.membershipSection.setVisibility(View.VISIBLE);
                    membershipAmount.setText(AppUtils.formatPrice(voucherPrice));
                }

                // Facility fee per passenger count: (1.5 onward + 1.5 return) × getVehicleType()
                // of 2 gives 6.0.
                double facilityFee = (orderInfo.getFacilityFee() + orderInfo.getReturnFacilityFee()) * orderInfo.getVehicleType().intValue();
                facilityFeePrice.setText(AppUtils.formatPrice(facilityFee));

                bookingFeePrice.setText(AppUtils.formatPrice(orderInfo.getBookingFee().doubleValue()));

                // Add-on taxes are added after the floor and after the voucher.
                payableAmount += taxTotal;

                // A getStartTime() of 1 forces the amount due to zero for display, as
                // refreshCreditSection does.
                if (AppController.getInstance().getStartTime() == 1L) {
                    payableAmount = 0.0;
                }

                resultantAmount.setText(AppUtils.formatCurrency(payableAmount));

                // totalPrice counts the return add-ons and the return tax only for round trips;
                // one-way trips leave both out.
                if (orderInfo.getAccepted()) {
                    this.hstTotal.setText(AppUtils.formatPrice(orderInfo.getOnwardTax().doubleValue() + orderInfo.getReturnTax().doubleValue() + taxTotal));
                    totalPrice = onwardTicketAmount + returnTicketAmount + facilityFee + addOnTotal + returnAddOnTotal + orderInfo.getBookingFee()
                            - totalDiscount + orderInfo.getOnwardTax() + orderInfo.getReturnTax();
                } else {
                    this.hstTotal.setText(AppUtils.formatPrice(orderInfo.getOnwardTax().doubleValue() + taxTotal));
                    totalPrice = onwardTicketAmount + returnTicketAmount + facilityFee + addOnTotal + orderInfo.getBookingFee()
                            - totalDiscount + orderInfo.getOnwardTax();
                }
                // Add-on tax and voucher price are added last, in the same order as in the
                // edit-coupon handler.
                totalPrice = totalPrice + taxTotal;
                if (voucherPrice > 0.0) {
                    totalPrice = totalPrice + voucherPrice;
                }

                creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
                // The reschedule rows show the original fare and subtract the credits already
                // applied.
                tobeTripCost.setText(AppUtils.formatPrice(AppController.sharedHelper.getOriginalFare()));
                rescheduleAmount.setText("-" + AppUtils.formatPrice(AppController.sharedHelper.getTotalCreditsApplied()));
            }

            // A quote that came with the voucher is replayed instead of requesting a new one.
            if (voucherResponse != null) {
                onPriceQuoteResponse(voucherResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a quote response: stores any USD coupon figures, locks the coupon field, dispatches
     * on statusCode 200 to onCouponApplied or else to onCouponFailed, then rebuilds the credit
     * section. A missing statusCode throws after the field is locked, and the credit refresh is
     * skipped.
     */
    public void onPriceQuoteResponse(JSONObject object) {
        try {
            // Each figure is copied only when present, so keys from an earlier quote stay in
            // usdCouponJson.
            if (object.has("usdCouponAmount")) {
                JSONObject usdCouponAmountObj = object.getJSONObject("usdCouponAmount");
                if (usdCouponAmountObj.has("total_discount")) {
                    usdCouponJson.put("total_discount", usdCouponAmountObj.getDouble("total_discount"));
                }
                if (usdCouponAmountObj.has("discount_amount")) {
                    usdCouponJson.put("discount_amount", usdCouponAmountObj.getDouble("discount_amount"));
                }
                if (usdCouponAmountObj.has("tax")) {
                    usdCouponJson.put("tax", usdCouponAmountObj.getDouble("tax"));
                }
            }
            // The field is locked for both success and failure; the quiet failure path unlocks it
            // again.
            editCouponIcon.setVisibility(View.VISIBLE);
            couponStatusIcon.setVisibility(View.VISIBLE);
            couponEdit.setEnabled(false);
            couponEdit.setClickable(false);

            int status = object.getInt("statusCode");
            if (status == 200) {
                onCouponApplied(object);
            } else {
                onCouponFailed(object);
            }

            // The Apply link is hidden after every response, because the code is now locked.
            this.applyText.setVisibility(View.GONE);

            // During the replay from updateFareSummary the field just loses focus; after a live
            // request the keyboard is hidden.
            if (voucherResponse != null) {
                this.couponEdit.clearFocus();
            } else {
                hideKeyboard();
            }
            // The credit row is rebuilt because payableAmount may have changed.
            refreshCreditSection(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the add-on orders for both legs, and for a reschedule the carried luggage, then
     * launches the payment screen with the order, dates, passengers, coupon, credit and voucher
     * details. Pay Now is disabled for the launch; onResume and any exception enable it again.
     */
    private void openPaymentScreen() {
        if (AppController.getInstance() != null && orderInfo != null) {
            try {
                // Disabling first blocks a double tap from launching the payment screen twice.
                payNow.setEnabled(false);
                payNow.setClickable(false);
                // Each order pairs an add-on id with the leg's route id. Math.toIntExact throws
                // ArithmeticException for a route id above the int range, and the catch enables
                // the button again.
                if (selectedAddOns.size() > 0) {
                    for (LuggageAddOnModel selectedAddOn : selectedAddOns) {
                        addOnOrders.add(new AddOnOrder(selectedAddOn.getId(), Math.toIntExact(orderInfo.getCreatedAt().longValue()), selectedAddOn.getQuantity()));
                    }
                }
                // Return add-ons use the return route id from getUpdatedAt().
                if (returnSelectedAddOns.size() > 0) {
                    for (LuggageAddOnModel selectedAddOn : returnSelectedAddOns) {
                        addOnOrders.add(new AddOnOrder(selectedAddOn.getId(), Math.toIntExact(orderInfo.getUpdatedAt().longValue()), selectedAddOn.getQuantity()));
                    }
                }
                Intent intent = new Intent(this, PaymentScreenActivity.class);
                intent.putExtra("orderInfo", orderInfo);
                intent.putExtra("dateString", travelDate);
                intent.putExtra("returnDateString", returnTravelDate);
                // The list is attached only when it is non-empty. For a reschedule, the carried
                // luggage is appended afterwards and the extra is written again with the longer
                // list.
                if (addOnOrders.size() > 0) {
                    intent.putParcelableArrayListExtra("addOnOrderList", addOnOrders);
                }

                // Carried luggage is ordered against the onward route id.
                if (AppController.orderInfo.isReschedule() && acquiredLuggage.size() > 0) {
                    for (AcquiredLuggage selectedAddOn : acquiredLuggage) {
                        addOnOrders.add(new AddOnOrder(selectedAddOn.getId(), Math.toIntExact(orderInfo.getCreatedAt().longValue()), selectedAddOn.getQuantity()));
                    }
                    intent.putParcelableArrayListExtra("addOnOrderList", addOnOrders);
                }

                // Passenger names and details go across as they stand; either may be null.
                intent.putStringArrayListExtra("passengerList", passengerNames);
                intent.putParcelableArrayListExtra("psgrDetailList", passengerDetails);
                intent.putExtra("isDiscountedTicket", discountedTicket);
                // This extra is the base ticket sum, not the amount due after discounts and
                // credit.
                intent.putExtra("resultantAmount", (onwardTicketAmount + returnTicketAmount));
                if (shippingBundle != null) {
                    intent.putExtra("checkoutBundle", shippingBundle);
                }

                // Coupon id and code are sent only after a successful quote.
                if (couponApplied) {
                    intent.putExtra("couponId", couponId);
                    intent.putExtra("userEnterCouponCode", couponCode);
                }

                if (creditUsed) {
                    intent.putExtra("credit_used", true);
                }

                // A voucher detail is sent only for signed-in users who selected a voucher that
                // has not been purchased.
                if (!guestLogin) {
                    if (voucher != null && voucher.has("id")) {
                        if (voucherSelected) {
                            if (voucher.has("is_purchased")) {
                                if (!voucher.getBoolean("is_purchased")) {
                                    JSONObject voucherDetails = new JSONObject();
                                    voucherDetails.put("voucher_id", voucher.getLong("id"));
                                    intent.putExtra("voucher_detail", voucherDetails.toString());
                                }
                            }
                        }
                    }
                }
                // Launched through priceResultLauncher so that a refreshed price comes back in its
                // callback.
                priceResultLauncher.launch(intent);
            } catch (Exception e) {
                // Any failure while building the intent enables Pay Now again so the user can
                // retry.
                payNow.setEnabled(true);
                payNow.setClickable(true);
            }
        }
    }

    /**
     * Binds views and loads the screen's state: the intent extras, add-on lists and spinners for
     * each leg or the reschedule luggage, the passenger details, the voucher and the starting
     * couponCode. The credit views are bound last. Everything after the first exception is
     * skipped, so fields that are set late may stay null.
     */
    private void bindViews() {

        addOnSpinner = findViewById(R.id.select_add_on_spinner);
        returnAddOnSpinner = findViewById(R.id.return_select_add_on_spinner);
        freeLuggageList = findViewById(R.id.free_luggage_section_RC);
        returnFreeLuggageList = findViewById(R.id.return_free_luggage_section_RC);
        rescheduleLuggageList = findViewById(R.id.reschedule_luggage_section_RC);
        newLuggageList = findViewById(R.id.new_luggage_section_RC);
        newDividerFirst = findViewById(R.id.new_divider_view_first);
        luggageAddOnLayout = findViewById(R.id.luggage_add_on_ll);
        dropDownImage = findViewById(R.id.dropDown_image);
        addOnLayout = findViewById(R.id.select_add_on_ll);

        newLuggageAddOnLayout = findViewById(R.id.new_luggage_add_on_ll);
        newDropDownImage = findViewById(R.id.new_dropDown_image);

        rescheduleLuggageAddOnLayout = findViewById(R.id.reschedule_luggage_add_on_ll);
        rescheduleDropDownImage = findViewById(R.id.reschedule_dropDown_image);
        rescheduleDividerFirst = findViewById(R.id.reschedule_divider_view_first);

        returnLuggageAddOnLayout = findViewById(R.id.return_luggage_add_on_ll);
        returnPassengersLayout = findViewById(R.id.return_passengers_viw_ll);
        returnDropDownImage = findViewById(R.id.return_dropDown_image);
        returnAddOnLayout = findViewById(R.id.return_select_add_on_ll);
        returnDividerFirst = findViewById(R.id.return_divider_view_first);
        returnDividerSecond = findViewById(R.id.return_divider_view_second);
        addOnCost = findViewById(R.id.addOn_cost_tv);
        ticketCost = findViewById(R.id.ticket_cost_tv);
        addOnText = findViewById(R.id.add_on_text);
        returnAddOnText = findViewById(R.id.return_add_on_text);
        addOnCostLayout = findViewById(R.id.add_on_cost_rl);
        addOnsCost = findViewById(R.id.add_ons_cost_tv);
        returnTicketCost = findViewById(R.id.return_ticket_cost_tv);
        returnAddOnCost = findViewById(R.id.return_addOn_cost_tv);
        dividerSecond = findViewById(R.id.divider_view_second);
        passengerListHeader = findViewById(R.id.passenger_list_header);
        returnPassengerHeader = findViewById(R.id.return_passenger_list_header);
        newPassengerHeader = findViewById(R.id.new_passenger_list_header);
        tobePassengerHeader = findViewById(R.id.tobe_passenger_list_header);

        // Holds the confetti animation that showCouponAppliedDialog plays.
        gifImage = findViewById(R.id.gifImageView);

        //trip summary fields
        beforeDiscountLayout = findViewById(R.id.before_discount_layout);
        ticketAmount = findViewById(R.id.tckt_amount);
        membershipSection = findViewById(R.id.membership_amount_section);
        membershipAmount = findViewById(R.id.membership_amount);
        facilityFeePrice = findViewById(R.id.facility_fee_price);
        discountTicketAmount = findViewById(R.id.Discount_tkt_amount);
        bookingFeePrice = findViewById(R.id.booking_fee_price);
        discountHeader = findViewById(R.id.discount_header_layout);
        discountCollapseIcon = findViewById(R.id.discount_breakup_collapse_image);
        totalDiscountAmount = findViewById(R.id.total_discount_amount);
        resultantAmount = findViewById(R.id.resultant_amount);

        //coupon/promo code related fields
        enterCouponHeader = findViewById(R.id.enter_coupan_header);
        couponTitle = findViewById(R.id.coupon_title_text);
        couponEdit = findViewById(R.id.apply_coupon_edittext);
        couponStatusIcon = findViewById(R.id.coupon_status_icon);
        couponValidityError = findViewById(R.id.coupan_validity_error);
        editCouponIcon = findViewById(R.id.edit_coupan_icon);
        applyText = findViewById(R.id.apply_text);

        passengerLayout = findViewById(R.id.passenger_layout);
        //Passenger List View
        passengerFieldContainer = findViewById(R.id.passenger_field_container);
        passengerResContainer = findViewById(R.id.passenger_res_container);
        tobePassengerResContainer = findViewById(R.id.tobe_passenger_res_container);
        returnPassengerLayout = findViewById(R.id.return_passenger_layout);
        returnPassengerFieldContainer = findViewById(R.id.return_passenger_field_container);
        privacyPolicy = findViewById(R.id.privacy_policy);
        couponApplySection = findViewById(R.id.coupon_apply_section);
        payNow = findViewById(R.id.pay_now);

        routeReturn = findViewById(R.id.route_return);

        couponField = findViewById(R.id.coupon_field);
        discountHeader.setClickable(false);
        discountHeader.setEnabled(false);
        // Attached once here; onCouponApplied removes it and the edit-coupon handler adds it
        // again.
        couponEdit.addTextChangedListener(couponWatcher);
        learnMore = findViewById(R.id.learn_more);

        rescheduleAmount = findViewById(R.id.reschedule_amount);
        rescheduleHeader = findViewById(R.id.reschedule_header_layout);

        hstLayout = findViewById(R.id.hst_amount_layout);
        hstTotal = findViewById(R.id.hst_total_amount);

        couponSection = findViewById(R.id.coupon_section_ll);
        dotsFirst = findViewById(R.id.divider_dots_first);
        dotsSecond = findViewById(R.id.divider_dots_the_second);
        dotsThird = findViewById(R.id.divider_dots_the_third);

        rescheduleCouponTitle = findViewById(R.id.coupon_title_text_resch);
        gotCouponText = findViewById(R.id.got_coupon_tv);
        haveCouponText = findViewById(R.id.I_have_coupon_tv);

        // All four luggage sections start expanded with their toggle arrows hidden, so the open
        // flags begin as true.
        freeLuggageList.setVisibility(View.VISIBLE);
        addOnLayout.setVisibility(View.VISIBLE);
        dropDownImage.setImageResource(R.drawable.luggage_up_arrow);
        dropDownOpen = true;
        returnFreeLuggageList.setVisibility(View.VISIBLE);
        returnAddOnLayout.setVisibility(View.VISIBLE);
        returnDropDownImage.setImageResource(R.drawable.luggage_up_arrow);
        returnDropDownOpen = true;
        newLuggageList.setVisibility(View.VISIBLE);
        newDropDownImage.setImageResource(R.drawable.luggage_up_arrow);
        newDropDownOpen = true;
        rescheduleLuggageList.setVisibility(View.VISIBLE);
        rescheduleDropDownImage.setImageResource(R.drawable.luggage_up_arrow);
        rescheduleDropDownOpen = true;
        // While the arrows are hidden, the click listeners below never receive taps.
        dropDownImage.setVisibility(View.GONE);
        returnDropDownImage.setVisibility(View.GONE);
        newDropDownImage.setVisibility(View.GONE);
        rescheduleDropDownImage.setVisibility(View.GONE);
        // Each toggle flips its section's visibility and arrow and stores the state in its flag;
        // the onward and return toggles also hide the spinner row.
        dropDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropDownOpen) {
                    freeLuggageList.setVisibility(View.GONE);
                    addOnLayout.setVisibility(View.GONE);
                    dropDownImage.setImageResource(R.drawable.luggage_down_arrow);
                    dropDownOpen = false;
                } else {
                    freeLuggageList.setVisibility(View.VISIBLE);
                    addOnLayout.setVisibility(View.VISIBLE);
                    dropDownImage.setImageResource(R.drawable.luggage_up_arrow);
                    dropDownOpen = true;
                }
            }
        });
        // Return-leg toggle, same behavior as the onward one.
        returnDropDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (returnDropDownOpen) {
                    returnFreeLuggageList.setVisibility(View.GONE);
                    returnAddOnLayout.setVisibility(View.GONE);
                    returnDropDownImage.setImageResource(R.drawable.luggage_down_arrow);
                    returnDropDownOpen = false;
                } else {
                    returnFreeLuggageList.setVisibility(View.VISIBLE);
                    returnAddOnLayout.setVisibility(View.VISIBLE);
                    returnDropDownImage.setImageResource(R.drawable.luggage_up_arrow);
                    returnDropDownOpen = true;
                }
            }
        });
        // New-trip luggage toggle, which has no spinner row.
        newDropDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newDropDownOpen) {
                    newLuggageList.setVisibility(View.GONE);
                    newDropDownImage.setImageResource(R.drawable.luggage_down_arrow);
                    newDropDownOpen = false;
                } else {
                    newLuggageList.setVisibility(View.VISIBLE);
                    newDropDownImage.setImageResource(R.drawable.luggage_up_arrow);
                    newDropDownOpen = true;
                }
            }
        });
        // Toggle for the luggage on the trip being rescheduled.
        rescheduleDropDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rescheduleDropDownOpen) {
                    rescheduleLuggageList.setVisibility(View.GONE);
                    rescheduleDropDownImage.setImageResource(R.drawable.luggage_down_arrow);
                    rescheduleDropDownOpen = false;
                } else {
                    rescheduleLuggageList.setVisibility(View.VISIBLE);
                    rescheduleDropDownImage.setImageResource(R.drawable.luggage_up_arrow);
                    rescheduleDropDownOpen = true;
                }
            }
        });
        // No extras means no orderInfo, so the trip details and the fare summary have nothing to
        // bind.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The credit labels are bound here, early, because the add-on totals below write
                // into them; they are bound again at the end.
                creditTicketAmount = findViewById(R.id.credit_tkt_amount);
                creditAmount = findViewById(R.id.credit_amount_price);
                //reschedule
                rescheduleAddOnCostNew = findViewById(R.id.reschedule_add_on_cost_new_tv);
                rescheduleAddOnCostTobe = findViewById(R.id.reschedule_add_on_cost_toBe_tv);
                newAddOns = findViewById(R.id.new_add_ons_tv);
                tobeAddOns = findViewById(R.id.toBe_add_ons_tv);
                resultantAmount = findViewById(R.id.resultant_amount);

                // orderInfo is required; most steps below throw without it, and the outer catch
                // skips the rest of the method.
                orderInfo = extras.getParcelable("orderInfo");
                onwardTicketAmount = extras.getDouble("onWardTcktAmt", 0.0);
                currency = extras.getString("currency");
                // The symbol is stored in the static AppUtils.currencySymbol, so it is shared by
                // all other code.
                AppUtils.currencySymbol = currency;
                onwardTotalTicket = extras.getDouble("onWardTtlTcktAmt", 0.0);

                returnTicketAmount = extras.getDouble("returnTcktAmt", 0.0);
                returnTotalTicket = extras.getDouble("returnTtlTcktAmt", 0.0);
                // A starting value only; the add-on blocks below overwrite it, and
                // updateFareSummary computes the real figure.
                payableAmount = onwardTotalTicket + returnTotalTicket;
                passengerNames = extras.getStringArrayList("psngrLst");

                String price = AppUtils.formatPrice(onwardTicketAmount);
                String fPrice = AppUtils.formatPrice(returnTicketAmount);
                ticketCost.setText(price);
                returnTicketCost.setText(fPrice);
                String text = orderInfo.getVehicleType() + " Passenger(s)";
                // The empty default lists remain when the extras lack the add-on lists.
                if (extras.getParcelableArrayList("luggageAddOnList") != null) {
                    luggageAddOns = extras.getParcelableArrayList("luggageAddOnList");
                }
                if (extras.getParcelableArrayList("returnLuggageAddOnList") != null) {
                    returnLuggageAddOns = extras.getParcelableArrayList("returnLuggageAddOnList");
                }
                // On API 24 and later every offered add-on starts at quantity 1. On older versions
                // the quantities stay as they arrived.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    luggageAddOns = luggageAddOns.stream()
                            .peek(addOn -> addOn.setQuantity(1))
                            .collect(Collectors.toList());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    returnLuggageAddOns = returnLuggageAddOns.stream()
                            .peek(addOn -> addOn.setQuantity(1))
                            .collect(Collectors.toList());
                }
                // A null or empty symbol leaves the combined add-on label unset.
                if (currency != null && !currency.isEmpty()) {
                    String addCost = currency + "0.00";
                    addOnsCost.setText(addCost);
                }
                // One-way trips hide every return-leg section.
                if (!orderInfo.getAccepted()) {
                    returnLuggageAddOnLayout.setVisibility(View.GONE);
                    returnFreeLuggageList.setVisibility(View.GONE);
                    returnAddOnLayout.setVisibility(View.GONE);
                    returnPassengersLayout.setVisibility(View.GONE);
                } else {
                    returnLuggageAddOnLayout.setVisibility(View.VISIBLE);
                    returnFreeLuggageList.setVisibility(View.VISIBLE);
                    returnAddOnLayout.setVisibility(View.VISIBLE);
                    returnPassengersLayout.setVisibility(View.VISIBLE);
                }
                // A null currency produces the literal "null0.00" in both leg labels.
                String addCost = currency + "0.00";
                returnAddOnCost.setText(addCost);
                addOnCost.setText(addCost);
                // Onward add-ons kept in AppController from an earlier visit are restored, and
                // their price and tax are summed. Below API 24 the totals stay 0 and the label is
                // blank.
                if (AppController.getInstance().getLuggageAddOns() != null && AppController.getInstance().getLuggageAddOns().size() > 0) {
                    selectedAddOns = AppController.getInstance().getLuggageAddOns();
                    String addOnsCostString;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        addOnTotal = selectedAddOns.stream()
                                .mapToDouble(LuggageAddOnModel::getPrice)
                                .sum();
                        addOnsCostString = AppUtils.formatPrice(addOnTotal);
                        addOnTaxTotal = selectedAddOns.stream().mapToDouble(LuggageAddOnModel::getTax).sum();
                    } else {
                        addOnsCostString = "";
                    }
                    // addOnsSum starts as the onward price total, and the return block adds to it.
                    addOnsSum = addOnTotal;

                    // Tax row: a positive coupon tax replaces the order's onward and return taxes
                    // in the shown sum.
                    taxTotal = addOnTaxTotal + returnAddOnTaxTotal;
                    if (taxAmount > 0.0) {
                        hstTotal.setText(AppUtils.formatPrice(taxAmount.doubleValue() + taxTotal));
                    } else {
                        hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue()
                                + AppController.orderInfo.getReturnTax().doubleValue() + taxTotal));
                    }
                    addOnCost.setText(addOnsCostString);
                    addOnsCost.setText(AppUtils.formatPrice(addOnsSum));
                    // The prebooked counters are still 0 here, because they are filled later in
                    // this method, so the count equals the list size; for example, 3 restored
                    // add-ons give "3 Add Ons".
                    addOnCount = prebookedQuantity + selectedAddOns.size() - prebookedCount;
                    addOnText.setText(addOnCount + " Add Ons");
                    // totalPrice here holds only add-on price plus tax; updateFareSummary rebuilds
                    // it from the fares after bindViews returns.
                    totalPrice = addOnsSum + addOnTaxTotal;
                    payableAmount = totalPrice;
                    creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
                    // The credit shown is capped at the amount due and the remainder is floored at
                    // zero; for example, 20 due with a balance of 25 shows a credit of 20 and 0
                    // left.
                    if (creditUsed) {
                        double payAmountAfter = payableAmount - walletBalance;
                        payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                        if (payableAmount > walletBalance) {
                            creditAmount.setText(AppUtils.formatPrice(walletBalance));
                        } else {
                            creditAmount.setText(AppUtils.formatPrice(payableAmount));
                        }
                        resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
                    } else {
                        resultantAmount.setText(AppUtils.formatPrice(payableAmount));
                    }
                }
                // The same restore for the return leg from AppController's selected list, adding
                // its price and tax to the running sums.
                if (AppController.getInstance().getSelectedLuggageAddOns() != null && AppController.getInstance().getSelectedLuggageAddOns().size() > 0) {
                    returnSelectedAddOns = AppController.getInstance().getSelectedLuggageAddOns();
                    String addOnsCostString;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        returnAddOnTotal = returnSelectedAddOns.stream()
                                .mapToDouble(LuggageAddOnModel::getPrice)
                                .sum();
                        addOnsCostString = AppUtils.formatPrice(returnAddOnTotal);
                        returnAddOnTaxTotal = returnSelectedAddOns.stream().mapToDouble(LuggageAddOnModel::getTax).sum();
                    } else {
                        addOnsCostString = "";
                    }
                    // addOnsSum becomes onward plus return add-on prices.
                    addOnsSum += returnAddOnTotal;

                    taxTotal = addOnTaxTotal + returnAddOnTaxTotal;
                    Log.d("#AddOnTaxes", "taxes = " + taxTotal + ", " + AppController.orderInfo.getOnwardTax() + ", " + AppController.orderInfo.getReturnTax());
                    if (taxAmount > 0.0) {
                        hstTotal.setText(AppUtils.formatPrice(taxAmount.doubleValue() + taxTotal));
                    } else {
                        hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue()
                                + AppController.orderInfo.getReturnTax().doubleValue() + taxTotal));
                    }
                    addOnsCost.setText(AppUtils.formatPrice(addOnsSum));
                    returnAddOnCost.setText(addOnsCostString);
                    // totalPrice accumulates the return add-on price and tax on top of the onward
                    // part.
                    totalPrice = totalPrice + (returnAddOnTotal + returnAddOnTaxTotal);
                    payableAmount = totalPrice;
                    creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
                    // Same count formula as the onward leg; the return prebooked counters are also
                    // still 0 at this point.
                    returnAddOnCount = returnPrebookedQuantity + returnSelectedAddOns.size() - returnPrebookedCount;
                    returnAddOnText.setText(returnAddOnCount + " Add Ons");
                    if (creditUsed) {
                        double payAmountAfter = payableAmount - walletBalance;
                        payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                        if (payableAmount > walletBalance) {
                            creditAmount.setText(AppUtils.formatPrice(walletBalance));
                        } else {
                            creditAmount.setText(AppUtils.formatPrice(payableAmount));
                        }
                        resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
                    } else {
                        resultantAmount.setText(AppUtils.formatPrice(payableAmount));
                    }
                }

                // Reschedule: builds the luggage of the original booking, shows it as the to-be
                // section, then carries over only the luggage the new trip also offers. Everything
                // else is hidden when the original booking had no luggage.
                if (AppController.orderInfo.isReschedule()) {
                    newPassengerHeader.setText(text);
                    tobePassengerHeader.setText(text);
                    // Each rescheduled luggage line becomes an AcquiredLuggage with its amount and
                    // tax; the names are kept separately for the availability check below.
                    if (AppController.sharedHelper.getAddOnLuggage() != null && AppController.sharedHelper.getAddOnLuggage().size() > 0) {
                        List<String> listLuggage = new ArrayList<>();
                        List<AcquiredLuggage> listLuggage1 = new ArrayList<>();

                        for (RescheduleAddOnLuggage rescheduleAddOnLuggage : AppController.sharedHelper.getAddOnLuggage()) {
                            listLuggage.add(rescheduleAddOnLuggage.name);
                            listLuggage1.add(new AcquiredLuggage(rescheduleAddOnLuggage.getDisplayName(), rescheduleAddOnLuggage.getIconUrl(),
                                    rescheduleAddOnLuggage.getAddOnId(), rescheduleAddOnLuggage.getQuantity(), rescheduleAddOnLuggage.getAmount(), 0,
                                    rescheduleAddOnLuggage.getTaxAmount()));
                        }
                        // Sorted by add-on id so that both luggage lists show the same order.
                        Collections.sort(listLuggage1, new Comparator<AcquiredLuggage>() {
                            @Override
                            public int compare(AcquiredLuggage lhs, AcquiredLuggage rhs) {
                                return Integer.compare(lhs.getId(), rhs.getId());
                            }
                        });
                        // The to-be section shows the sum of amounts and the sum of quantities;
                        // below API 24 both labels keep their layout text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            rescheduleTotal = listLuggage1.stream().mapToDouble(AcquiredLuggage::getAmt).sum();
                            rescheduleAddOnCostTobe.setText(AppUtils.formatPrice(rescheduleTotal));
                            int rescheduleAddOnSize = listLuggage1.stream().mapToInt(AcquiredLuggage::getQuantity).sum();
                            String add = rescheduleAddOnSize + " Add ons";
                            tobeAddOns.setText(add);
                        }
                        AcquiredLuggageAdapter acquiredLuggageAdapter = new AcquiredLuggageAdapter(listLuggage1, PaymentSummaryActivity.this, false);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                        rescheduleLuggageList.setLayoutManager(layoutManager);
                        rescheduleLuggageList.setAdapter(acquiredLuggageAdapter);

                        // Luggage is carried only if the new trip offers add-ons, and only if it
                        // offers every name previously booked; for example, booked {Bike, Ski}
                        // against offered {Bike, Ski, Pet} is carried, but against {Bike} it is
                        // not.
                        if (luggageAddOns.size() > 0) {
                            List<String> listLuggage2 = new ArrayList<>();
                            for (LuggageAddOnModel luggageAddOnModel : luggageAddOns) {
                                listLuggage2.add(luggageAddOnModel.getName());
                            }
                            // Duplicated booked names collapse into one entry before the
                            // containment check.
                            Set<String> uniqueElements = new HashSet<>(listLuggage);

                            // The previously booked add-ons have to be available on the new trip
                            if (new HashSet<>(listLuggage2).containsAll(uniqueElements)) {
                                // Matches by name, in the order of the new trip's list, then sorts
                                // by id.
                                List<AcquiredLuggage> listLugg = new ArrayList<>();
                                for (LuggageAddOnModel luggageAddOnModel : luggageAddOns) {
                                    for (AcquiredLuggage luggage : listLuggage1) {
                                        if (luggage.getName().equals(luggageAddOnModel.getName())) {
                                            listLugg.add(luggage);
                                        }
                                    }
                                }
                                Collections.sort(listLugg, new Comparator<AcquiredLuggage>() {
                                    @Override
                                    public int compare(AcquiredLuggage lhs, AcquiredLuggage rhs) {
                                        return Integer.compare(lhs.getId(), rhs.getId());
                                    }
                                });
                                // These lines are appended to the add-on orders in
                                // openPaymentScreen.
                                acquiredLuggage.addAll(listLugg);
                                AcquiredLuggageAdapter acquiredLuggageAdapter2 = new AcquiredLuggageAdapter(listLugg, PaymentSummaryActivity.this, false);
                                LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
                                newLuggageList.setLayoutManager(layoutManager1);
                                newLuggageList.setAdapter(acquiredLuggageAdapter2);
                                String newAddOnCost;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    addOnTotal = listLugg.stream().mapToDouble(AcquiredLuggage::getAmt).sum();
                                    newAddOnCost = AppUtils.formatPrice(addOnTotal);
                                    addOnTaxTotal = listLugg.stream().mapToDouble(AcquiredLuggage::getTax).sum();
                                    int rescheduleAddOnSize = listLugg.stream().mapToInt(AcquiredLuggage::getQuantity).sum();
                                    String add = rescheduleAddOnSize + " Add ons";
                                    newAddOns.setText(add);
                                } else {
                                    newAddOnCost = "";
                                }
                                // For a reschedule, taxTotal becomes the tax of the carried
                                // luggage only.
                                taxTotal = addOnTaxTotal;
                                addOnsCost.setText(newAddOnCost);
                                rescheduleAddOnCostNew.setText(newAddOnCost);
                            } else {
                                // When a booked item is missing on the new trip, the new-trip
                                // section is hidden and an error dialog explains it.
                                newDividerFirst.setVisibility(View.GONE);
                                newLuggageAddOnLayout.setVisibility(View.GONE);
                                newLuggageList.setVisibility(View.GONE);
                                rescheduleAddOnCostNew.setVisibility(View.GONE);
                                newAddOns.setVisibility(View.GONE);
                                AppUtils.showErrorDialog(PaymentSummaryActivity.this, getString(R.string.no_add_ons_reschedule));
                            }
                        } else {
                            // When the new trip offers no add-ons, the same hiding and error
                            // apply.
                            newDividerFirst.setVisibility(View.GONE);
                            newLuggageAddOnLayout.setVisibility(View.GONE);
                            newLuggageList.setVisibility(View.GONE);
                            rescheduleAddOnCostNew.setVisibility(View.GONE);
                            newAddOns.setVisibility(View.GONE);
                            AppUtils.showErrorDialog(PaymentSummaryActivity.this, getString(R.string.no_add_ons_reschedule));
                        }
                        // The reschedule tax row shows the onward tax plus the add-on tax.
                        hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue() + taxTotal));
                        // Adds the carried price and tax to whatever totalPrice held from the
                        // restored add-ons.
                        totalPrice = totalPrice + (addOnTotal + taxTotal);
                        payableAmount = totalPrice;
                        creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
                        if (creditUsed) {
                            double payAmountAfter = payableAmount - walletBalance;
                            payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                            if (payableAmount > walletBalance) {
                                creditAmount.setText(AppUtils.formatPrice(walletBalance));
                            } else {
                                creditAmount.setText(AppUtils.formatPrice(payableAmount));
                            }
                            resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
                        } else {
                            resultantAmount.setText(AppUtils.formatPrice(payableAmount));
                        }
                    } else {
                        // Nothing was booked before, so both the new-trip and to-be luggage
                        // sections are hidden.
                        newDividerFirst.setVisibility(View.GONE);
                        newLuggageAddOnLayout.setVisibility(View.GONE);
                        newLuggageList.setVisibility(View.GONE);
                        rescheduleAddOnCostNew.setVisibility(View.GONE);
                        newAddOns.setVisibility(View.GONE);
                        rescheduleDividerFirst.setVisibility(View.GONE);
                        rescheduleLuggageAddOnLayout.setVisibility(View.GONE);
                        rescheduleLuggageList.setVisibility(View.GONE);
                        rescheduleAddOnCostTobe.setVisibility(View.GONE);
                        tobeAddOns.setVisibility(View.GONE);
                    }
                } else {
                    // Normal booking: both leg headers show the passenger count.
                    passengerListHeader.setText(text);
                    returnPassengerHeader.setText(text);
                    // Counts non-prebooked add-ons before the placeholder is inserted, so the
                    // placeholder is not counted.
                    if (luggageAddOns.size() > 0) {
                        for (LuggageAddOnModel luggageAddOns1 : luggageAddOns) {
                            if (!luggageAddOns1.isPrebooked()) {
                                unselectedCount++;
                            }
                        }
                        // Placeholder row at index 0, so the first real add-on sits at spinner
                        // position 1.
                        LuggageAddOnModel dummySpinnerItem = new LuggageAddOnModel(999, "Select an add-on", "");
                        luggageAddOns.add(0, dummySpinnerItem);
                        // The spinner list is copied after the placeholder is inserted, so it
                        // starts with the placeholder too.
                        availableAddOns = new ArrayList<>(luggageAddOns);
                        for (LuggageAddOnModel luggageAddOns1 : luggageAddOns) {
                            luggageAddOns1.getPrice();
                            orderInfo.getVehicleType().intValue();
                            // The unit price and unit tax are saved so quantity changes and
                            // deletes can restore the single-item figures.
                            luggageAddOns1.setUnitPrice(luggageAddOns1.getPrice());
                            luggageAddOns1.setUnitTax(luggageAddOns1.getTax());
                            // Prebooked add-ons get a quantity of passengers × included quantity;
                            // for example, 2 passengers with 1 included each give 2.
                            if (luggageAddOns1.isPrebooked()) {
                                luggageAddOns1.getPrice();
                                luggageAddOns1.setQuantity(orderInfo.getVehicleType().intValue() * luggageAddOns1.getIncludedQuantity());
                                // A prebooked item is added only while the selected list is empty,
                                // so restored selections keep any prebooked item out and at most
                                // one is added.
                                if (selectedAddOns.size() == 0) {
                                    selectedAddOns.add(luggageAddOns1);
                                }
                                prebookedQuantity += luggageAddOns1.getQuantity();
                                prebookedCount++;
                                // Prebooked items are not offered in the spinner.
                                availableAddOns.remove(luggageAddOns1);
                            }
                        }
                        // The spinner gets the filtered list. With no unselected add-ons it is
                        // hidden, since the placeholder would be its only real choice.
                        addOnSpinnerAdapter = new LuggageAddOnAdapter2(PaymentSummaryActivity.this, availableAddOns);
                        addOnSpinner.setAdapter(addOnSpinnerAdapter);
                        if (unselectedCount == 0) {
                            addOnSpinner.setVisibility(View.GONE);
                        } else {
                            addOnSpinner.setVisibility(View.VISIBLE);
                        }
                        addOnText.setText(prebookedQuantity + " Add Ons");
                        // The list shows selectedAddOns even while it is empty, so a pick from
                        // the spinner appears in it.
                        addOnAdapter = new LuggageAddOnAdapter(this, selectedAddOns, this, false, AppController.orderInfo.isReschedule(), orderInfo.getVehicleType());
                        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                        freeLuggageList.setLayoutManager(layoutManager);
                        freeLuggageList.setAdapter(addOnAdapter);
                    } else {
                        // No onward add-ons: the onward section is hidden, and the divider too,
                        // but only for one-way trips.
                        luggageAddOnLayout.setVisibility(View.GONE);
                        freeLuggageList.setVisibility(View.GONE);
                        addOnLayout.setVisibility(View.GONE);
                        addOnText.setVisibility(View.GONE);
                        addOnCost.setVisibility(View.GONE);
                        // A round trip keeps the divider that separates the onward section from
                        // the return section below.
                        if (!orderInfo.getAccepted()) {
                            dividerSecond.setVisibility(View.GONE);
                        }
                    }
                    // The return leg repeats the onward steps with its own counters, lists and
                    // adapters.
                    if (returnLuggageAddOns.size() > 0) {
                        for (LuggageAddOnModel luggageAddOns1 : returnLuggageAddOns) {
                            if (!luggageAddOns1.isPrebooked()) {
                                returnUnselectedCount++;
                            }
                        }
                        // Same placeholder row with id 999 at position 0 for the return spinner.
                        LuggageAddOnModel dummySpinnerItem = new LuggageAddOnModel(999, "Select an add-on", "");
                        returnLuggageAddOns.add(0, dummySpinnerItem);
                        returnAvailableAddOns = new ArrayList<>(returnLuggageAddOns);
                        for (LuggageAddOnModel luggageAddOns1 : returnLuggageAddOns) {
                            luggageAddOns1.getPrice();
                            orderInfo.getVehicleType().intValue();
                            luggageAddOns1.setUnitPrice(luggageAddOns1.getPrice());
                            luggageAddOns1.setUnitTax(luggageAddOns1.getTax());
                            if (luggageAddOns1.isPrebooked()) {
                                luggageAddOns1.getPrice();
                                // Return prebooked quantity is passengers × included quantity, as
                                // on the onward leg.
                                luggageAddOns1.setQuantity(orderInfo.getVehicleType().intValue() * luggageAddOns1.getIncludedQuantity());
                                if (returnSelectedAddOns.size() == 0) {
                                    returnSelectedAddOns.add(luggageAddOns1);
                                }
                                returnPrebookedQuantity += luggageAddOns1.getQuantity();
                                returnPrebookedCount++;
                                returnAvailableAddOns.remove(luggageAddOns1);
                            }
                        }
                        // The return spinner is hidden when every return add-on is prebooked.
                        returnAddOnSpinnerAdapter = new LuggageAddOnAdapter2(PaymentSummaryActivity.this, returnAvailableAddOns);
                        returnAddOnSpinner.setAdapter(returnAddOnSpinnerAdapter);
                        if (returnUnselectedCount == 0) {
                            returnAddOnSpinner.setVisibility(View.GONE);
                        } else {
                            returnAddOnSpinner.setVisibility(View.VISIBLE);
                        }
                        returnAddOnText.setText(returnPrebookedQuantity + " Add Ons");
                        // The return adapter is built with the reschedule flag fixed to false,
                        // since this branch runs only outside a reschedule.
                        returnAddOnAdapter = new LuggageAddOnAdapter(this, returnSelectedAddOns, this, true, false, orderInfo.getVehicleType());
                        LinearLayoutManager returnLayoutManager = new LinearLayoutManager(this);
                        returnFreeLuggageList.setLayoutManager(returnLayoutManager);
                        returnFreeLuggageList.setAdapter(returnAddOnAdapter);
                    } else {
                        // No return add-ons: the return section and both of its dividers are
                        // hidden.
                        returnLuggageAddOnLayout.setVisibility(View.GONE);
                        returnFreeLuggageList.setVisibility(View.GONE);
                        returnAddOnLayout.setVisibility(View.GONE);
                        returnDividerFirst.setVisibility(View.GONE);
                        returnDividerSecond.setVisibility(View.GONE);
                        returnAddOnText.setVisibility(View.GONE);
                        returnAddOnCost.setVisibility(View.GONE);
                    }
                }
                // Every touch event calls performClick, and returning false lets the spinner run
                // its own handling too. ACTION_DOWN also resets the background.
                addOnSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        addOnSpinner.performClick();
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            addOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
                        }
                        return false;
                    }
                });

                // Adds the picked onward add-on: resets the spinner to the placeholder, adds the
                // item at quantity 1, recomputes the sums and tax row, raises totalPrice by its
                // price and tax, removes it from the choices and stores the list in AppController.
                addOnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // The first callback arrives during setup and only sets the flag, so the
                        // initial selection adds nothing.
                        if (!addOnSpinnerSettling) {
                            addOnSpinnerSettling = true;
                            return;
                        }

                        // Position 0 is the placeholder, so resetting to it does not add anything
                        // again.
                        if (position != 0) {
                            // Reset before the item is read, so the spinner shows the placeholder
                            // again after a pick.
                            addOnSpinner.setSelection(0);
                            try {
                                LuggageAddOnModel selectedPackage = (LuggageAddOnModel) parentView.getItemAtPosition(position);
                                // Quantity is forced to 1 whatever the item carried.
                                selectedPackage.setQuantity(1);
                                selectedAddOns.add(selectedPackage);
                                String addOnsCostString = "";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    addOnTotal = selectedAddOns.stream()
                                            .mapToDouble(LuggageAddOnModel::getPrice)
                                            .sum();
                                    addOnsCostString = AppUtils.formatPrice(addOnTotal);
                                    addOnTaxTotal = selectedAddOns.stream().mapToDouble(LuggageAddOnModel::getTax).sum();
                                }
                                // The combined label grows by the item's price; addOnTotal above
                                // is recomputed from the whole list.
                                addOnsSum += selectedPackage.getPrice();
                                // Tax row: the coupon tax, when positive, replaces the order taxes
                                // in the sum shown.
                                taxTotal = addOnTaxTotal + returnAddOnTaxTotal;
                                if (taxAmount > 0.0) {
                                    hstTotal.setText(AppUtils.formatPrice(taxAmount.doubleValue() + taxTotal));
                                } else {
                                    hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue()
                                            + AppController.orderInfo.getReturnTax().doubleValue() + taxTotal));
                                }
                                addOnCost.setText(addOnsCostString);
                                String addOnsSumText = AppUtils.formatPrice(addOnsSum);
                                addOnsCost.setText(addOnsSumText);

                                // Here the prebooked counters are filled, so the label shows
                                // prebooked quantity plus picked items; for example, 2 prebooked
                                // in 1 entry plus 1 pick shows 2 + 2 − 1 = 3.
                                addOnCount = prebookedQuantity + selectedAddOns.size() - prebookedCount;
                                addOnText.setText(addOnCount + " Add Ons");

                                // The change is incremental: a totalPrice of 40 plus an item at 5
                                // with 0.65 tax becomes 45.65.
                                totalPrice += selectedPackage.getPrice() + selectedPackage.getTax();
                                payableAmount = totalPrice;
                                creditTicketAmount.setText(AppUtils.formatPrice(payableAmount));
                                // The same cap-and-floor credit display as in bindViews.
                                if (creditUsed) {
                                    double payAmountAfter = payableAmount - walletBalance;
                                    payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                                    if (payableAmount > walletBalance) {
                                        creditAmount.setText(AppUtils.formatPrice(walletBalance));
                                    } else {
                                        creditAmount.setText(AppUtils.formatPrice(payableAmount));
                                    }
                                    resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
                                } else {
                                    resultantAmount.setText(AppUtils.formatPrice(payableAmount));
                                }
                                // Removed by the same position that was picked from the list
                                // passed to the spinner adapter.
                                availableAddOns.remove(position);
                                addOnSpinnerAdapter.notifyDataSetChanged();
                                addOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
                                addOnAdapter.notifyDataSetChanged();
                                // Stored in AppController so the selection survives leaving and
                                // re-entering the screen, and bindViews restores it.
                                AppController.getInstance().setLuggageAddOns(selectedAddOns);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Only the background is reset; the selection lists are not touched.
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        addOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
                    }

                });
                // The setup selection that the settling flag absorbs.
                addOnSpinner.setSelection(0);
                // The return spinner's touch handler only resets the background on ACTION_DOWN;
                // unlike the onward one, it does not call performClick.
                returnAddOnSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            returnAddOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
                        }
                        return false;
                    }
                });

                // Return-leg version of the pick handler, updating the return lists, totals and
                // counters and AppController's selected list.
                returnAddOnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        if (!returnSpinnerSettling) {
                            returnSpinnerSettling = true;
                            return;
                        }

                        if (position != 0) {
                            // The spinner is reset to the placeholder first, as on the onward leg.
                            returnAddOnSpinner.setSelection(0);
                            try {
                                LuggageAddOnModel selectedPackage = (LuggageAddOnModel) parentView.getItemAtPosition(position);
                                selectedPackage.setQuantity(1);
                                returnSelectedAddOns.add(selectedPackage);
                                String addOnsCostString = "";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    returnAddOnTotal = returnSelectedAddOns.stream()
                                            .mapToDouble(LuggageAddOnModel::getPrice)
                                            .sum();
                                    addOnsCostString = AppUtils.formatPrice(returnAddOnTotal);
                                    returnAddOnTaxTotal = returnSelectedAddOns.stream().mapToDouble(LuggageAddOnModel::getTax).sum();
                                }
                                // The return add-on price also goes into the combined label.
                                addOnsSum += selectedPackage.getPrice();
                                taxTotal = addOnTaxTotal + returnAddOnTaxTotal;
                                Log.d("#AddOnTaxes", "taxes = " + taxTotal + ", " + AppController.orderInfo.getOnwardTax() + ", " + AppController.orderInfo.getReturnTax());
                                if (taxAmount > 0.0) {
                                    hstTotal.setText(AppUtils.formatPrice(taxAmount.doubleValue() + taxTotal));
                                } else {
                                    hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue()
                                            + AppController.orderInfo.getReturnTax().doubleValue() + taxTotal));
                                }
                                String addOnsSumText = AppUtils.formatPrice(addOnsSum);
                                addOnsCost.setText(addOnsSumText);

                                returnAddOnCost.setText(addOnsCostString);

                                // Incremental total: the item's price plus its tax.
                                totalPrice += selectedPackage.getPrice() + selectedPackage.getTax();
                                payableAmount = totalPrice;
                                creditTicketAmount.setText(AppUtils.formatPrice(payableAmount));
                                // The return label uses the return prebooked counters.
                                returnAddOnCount = returnPrebookedQuantity + returnSelectedAddOns.size() - returnPrebookedCount;
                                returnAddOnText.setText(returnAddOnCount + " Add Ons");
                                if (creditUsed) {
                                    double payAmountAfter = payableAmount - walletBalance;
                                    payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                                    if (payableAmount > walletBalance) {
                                        creditAmount.setText(AppUtils.formatPrice(walletBalance));
                                    } else {
                                        creditAmount.setText(AppUtils.formatPrice(payableAmount));
                                    }
                                    resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
                                } else {
                                    resultantAmount.setText(AppUtils.formatPrice(payableAmount));
                                }
                                // Removed by position from the return choices.
                                returnAvailableAddOns.remove(position);
                                returnAddOnSpinnerAdapter.notifyDataSetChanged();
                                returnAddOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
                                // The return selection is kept in AppController's selected list.
                                AppController.getInstance().setSelectedLuggageAddOns(returnSelectedAddOns);
                                returnAddOnAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        returnAddOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
                    }

                });
                // The setup selection for the return spinner, absorbed by returnSpinnerSettling.
                returnAddOnSpinner.setSelection(0);

                // fetchPriceQuote needs these details for approved routes; a null list stops that
                // request.
                passengerDetails = extras.getParcelableArrayList("psgrDetailList");
                voucherSelected = extras.getBoolean("isVoucherSelected", false);

                // The tax row is shown only when the order has a tax description.
                if (AppController.orderInfo.getTaxDescription() != null && !AppController.orderInfo.getTaxDescription().isEmpty()) {
                    hstLayout.setVisibility(View.VISIBLE);
                }

                // Without an enabled quote flag no coupon can be checked, so the whole coupon
                // section is hidden.
                if (!isPriceQuoteEnabled()) {
                    this.couponSection.setVisibility(View.GONE);
                }

                // The voucher JSON is a string extra; the key is spelled "vocherJson".
                String vocherJson = extras.getString("vocherJson", null);

                // The guest flag is read here because the voucher price below depends on it.
                SharedPreferences sharedPref = this.getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
                if (sharedPref.contains("isGuestLogin")) {
                    guestLogin = sharedPref.getBoolean("isGuestLogin", false);
                }

                // With a voucher, its code becomes the coupon and any quote that came with it is
                // kept for replay. Without one, the default OTA code is set, and
                // refreshCreditSection applies it automatically.
                if (vocherJson != null) {//If there is a voucher
                    voucher = new JSONObject(vocherJson);

                    // The voucher price is charged only when a leg is quoted, the user is signed
                    // in, and the voucher is unpurchased and has a price.
                    if ((AppController.orderInfo.getPriceQuoteFlag() == 1 || AppController.orderInfo.getReturnPriceQuoteFlag() == 1) && (!this.guestLogin)
                            && (voucher.has("is_purchased")) && !voucher.getBoolean("is_purchased") && voucher.has("price")) {
                        this.voucherPrice = voucher.getDouble("price");
                    }

                    if (voucher.has("code")) {
                        this.couponCode = voucher.getString("code");
                    }

                    String voucherResponseStr = extras.getString("voucherResponse", null);
                    if (voucherResponseStr != null) {
                        voucherResponse = new JSONObject(voucherResponseStr);
                    }
                } else {
                    // This default is what refreshCreditSection compares against before it applies
                    // a coupon automatically.
                    this.couponCode = getString(R.string.coupon_ota);
                }
            }
            // The dates are taken from these two orderInfo fields as they stand; bindTripDetails
            // parses them.
            if (orderInfo != null) {
                travelDate = orderInfo.getCurrency();
                returnTravelDate = orderInfo.getTimeZone();
            }

            // Default partner coupon code
            RouteMapInfo profileInfo = AppController.getInstance().getProfile();
            // A non-empty profile stop type overrides the voucher and default codes and is
            // requested at once. couponCode then no longer matches the OTA resource, so the
            // automatic coupon does not fire.
            if ((profileInfo != null) && (profileInfo.getStopType() != null) && (!profileInfo.getStopType().equalsIgnoreCase(""))) {
                this.couponCode = profileInfo.getStopType();
                this.couponEdit.setText(this.couponCode);
                showCouponField();
                fetchPriceQuote();
            }

            // The credit row views are bound last; refreshCreditSection, which onCreate calls
            // later, needs all of them.
            creditStatus = findViewById(R.id.credit_status);
            creditTitle = findViewById(R.id.credit_amount_title);
            creditSubTitle = findViewById(R.id.credit_amount_sub_title);
            creditLabel = findViewById(R.id.credit_amount_credit_title);
            creditAmount = findViewById(R.id.credit_amount_price);
            creditTicketAmount = findViewById(R.id.credit_tkt_amount);
            creditEnableOption = findViewById(R.id.credit_enable_option);
            creditClickableLayout = findViewById(R.id.credit_clickable_layout);
            creditSection = findViewById(R.id.credit_section);
            creditSectionDivider = findViewById(R.id.credit_section_divider);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the credit and the remaining amount for the chosen state and sets creditUsed. Credits
     * already applied to a reschedule are subtracted from totalPrice in every branch that uses it.
     */
    void applyWalletCredit(boolean isWalletSelected) {
        if (isWalletSelected) {
            // Balance smaller than the amount due: the whole balance is used; for example, a
            // totalPrice of 50 with a balance of 20 and 0 prior credits leaves 30.
            if ((payableAmount > walletBalance)) {//Leads to a remaining balance
                String creditString = "-" + AppUtils.formatPrice(walletBalance);
                creditAmount.setText(creditString);

                // The remainder uses totalPrice, not payableAmount.
                double payAmountAfter = (totalPrice - walletBalance - AppController.sharedHelper.getTotalCreditsApplied());
                resultantAmount.setText(AppUtils.formatCurrency(payAmountAfter));
                // Outside a reschedule, a code equal to the app coupon resource is requested
                // automatically once here.
                if (!autoCouponApplied && payableAmount > 0.0 && !AppController.orderInfo.isReschedule() && couponCode.equals(getString(R.string.coupon_app))) {
                    this.autoCouponApplied = true;
                    this.rescheduleCouponTitle.setVisibility(View.GONE);
                    this.otaCouponPending = true;
                    this.haveCouponText.setVisibility(View.GONE);
                    this.couponEdit.setText(couponCode);
                    showCouponField();
                    fetchPriceQuote();
                }
            } else if (this.totalPrice > 0.0) {
                // The user unchecked the credit row, so the full total is shown.
                if (this.creditUnchecked) {
                    String objText = AppUtils.formatPrice(totalPrice);
                    resultantAmount.setText(objText);
                } else if ((walletBalance > totalPrice)) {//Completely covered
                    // Balance above the total: the credit shown is total minus prior credits and
                    // nothing remains; for example, 25 − 5 shows a credit of 20.
                    String creditString = "-" + AppUtils.formatPrice((totalPrice - AppController.sharedHelper.getTotalCreditsApplied()));
                    creditAmount.setText(creditString);
                    String objText = currency + "0.00";
                    resultantAmount.setText(objText);
                } else {//Total price is greater than 0, but not more than the wallet balance
                    // Balance between the amount due and the total: the credit is the smaller of
                    // the remainder and the balance.
                    double remaining = totalPrice - AppController.sharedHelper.getTotalCreditsApplied();
                    String creditString;
                    // For example, a total of 30 with 5 prior credits and a balance of 28 leaves
                    // 25, which is covered, so the credit shows 25.
                    if (remaining <= walletBalance) {
                        creditString = "-" + AppUtils.formatPrice(remaining);
                    } else {
                        creditString = "-" + AppUtils.formatPrice(walletBalance);
                    }

                    creditAmount.setText(creditString);
                    // The leftover is floored to the currency's zero text instead of showing a
                    // negative amount.
                    double payAmountAfter = totalPrice - walletBalance - AppController.sharedHelper.getTotalCreditsApplied();
                    if (payAmountAfter > 0.0) {
                        resultantAmount.setText(AppUtils.formatCurrency(payAmountAfter));
                    } else {
                        String objText = currency + "0.00";
                        resultantAmount.setText(objText);
                    }
                }
            } else {//Total price is 0
                // A zero total still shows the full balance as the credit, with nothing due.
                creditAmount.setText(AppUtils.formatPrice(walletBalance));
                String objText = currency + "0.00";
                resultantAmount.setText(objText);
            }
            // Read by logCheckoutStarted and openPaymentScreen.
            creditUsed = true;
        } else {
            // Without credit, the remainder is the total minus prior credits, floored at zero.
            double payAmountAfter = totalPrice - AppController.sharedHelper.getTotalCreditsApplied();
            if (payAmountAfter > 0.0) {
                resultantAmount.setText(AppUtils.formatCurrency(payAmountAfter));
            } else {
                String objText = currency + "0.00";
                resultantAmount.setText(objText);
            }
            // creditUsed is false from here until the credit is applied again.
            creditUsed = false;

            // In a reschedule, the app coupon resource is requested automatically once on this
            // unchecked path.
            if (!autoCouponApplied && payableAmount > 0.0 && AppController.orderInfo.isReschedule() && couponCode.equals(getString(R.string.coupon_app))) {
                this.autoCouponApplied = true;
                this.rescheduleCouponTitle.setVisibility(View.GONE);
                this.haveCouponText.setVisibility(View.GONE);
                this.couponEdit.setText(couponCode);
                this.otaCouponPending = true;
                showCouponField();
                fetchPriceQuote();
            }
        }
    }

    /**
     * Opens the wallet activation popup with the user's email and this screen's name, then logs
     * that the popup was opened.
     */
    public void openWalletActivation() {
        Intent activateWalletIntent = new Intent(PaymentSummaryActivity.this, WalletActivationPopup.class);
        activateWalletIntent.putExtra("userEmail", userEmail);
        activateWalletIntent.putExtra("screen_name", "PaymentSummaryActivity");
        startActivityForResult(activateWalletIntent, walletPopupRequest);
        AnalyticsTracker analyticsTracker = new AnalyticsTracker(PaymentSummaryActivity.this);
        analyticsTracker.logOpenActivationPopup();
    }

    /**
     * Looks for an incomplete pass of this route type in the local vouchers table. When one
     * exists, the voucher JSON is marked purchased with that pass's duration and trips, and the
     * quote is requested again; otherwise only the credit row is rebuilt.
     */
    public void refreshVoucherStatus() {
        try {
            // The route type is one of two fixed literals, so only "L" or "C" are put into the
            // selection.
            String selection = "is_completed=0 AND route_type='" + ((orderInfo.getApproved()) ? "L" : "C") + "'";

            Cursor localRouteCursor = this.getContentResolver().query(CommuterContract.MY_VOUCHERS_URI, null, selection, null, null);
            // Only the first matching row is used.
            if ((localRouteCursor != null) && localRouteCursor.moveToFirst()) {
                int durationInDays = localRouteCursor.getInt(localRouteCursor.getColumnIndexOrThrow("duration"));
                int tripsLeft = localRouteCursor.getInt(localRouteCursor.getColumnIndexOrThrow("trips_left"));

                // Mark the voucher as purchased with the pass details
                if (voucher != null) {
                    // Keys are updated only when the voucher already has them, except trips_left,
                    // which is written whenever getPaid() is false.
                    if (voucher.has("is_purchased")) {
                        voucher.put("is_purchased", true);
                    }

                    if (voucher.has("duration_in_days")) {
                        voucher.put("duration_in_days", durationInDays);
                    }

                    if (!orderInfo.getPaid()) {
                        voucher.put("trips_left", tripsLeft);
                    }
                }
                // Requesting again lets the server price the order with the purchased pass.
                fetchPriceQuote();
            } else {
                refreshCreditSection(false);
            }

            if (localRouteCursor != null) {
                localRouteCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every result rebuilds the credit row first. Result code 5 also fetches the wallet balance
     * and, if the wallet was not yet active, requests an OTP. super runs last, so results for
     * priceResultLauncher still reach the registry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshCreditSection(false);
        Log.d("#ResultTrace", "onActivityResult values = " + requestCode + ", " + resultCode);
        if (resultCode == 5) {
            new WalletBalanceRequest(this, "paymentSummary", null, false).fetchBalance();
            // walletActive is checked before the balance fetch has updated anything.
            if (walletActive < 1) {
                new WalletOtpRequester(this).requestOtp(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns result code 4 with the launching intent, so its original extras go back along with
     * the voucher flags.
     */
    @Override
    public void onBackPressed() {
        try {
            Intent resultIntent = getIntent();
            if (voucher != null) {
                if (voucher.has("code")) {
                    String voucherCode = voucher.getString("code");

                    if (voucher.has("is_purchased")) {
                        resultIntent.putExtra("isPurchased", voucher.getBoolean("is_purchased"));
                    }

                    // isVoucherCoupon is added when the current code differs from the voucher
                    // code, ignoring case.
                    if (!voucherCode.equalsIgnoreCase(couponCode)) {
                        resultIntent.putExtra("isVoucherCoupon", true);
                    }
                }
            }
            // The result is set before super.onBackPressed(), which finishes the activity.
            setResult(4, resultIntent);
            hideKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order: views and state from bindViews, trip details from
     * bindTripDetails, the amounts from updateFareSummary, then the reschedule or payment layout,
     * the listeners, and finally the credit row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_payment_summary);
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        super.setupToolbar(toolBar, "");
        toolBar.setNavigationIcon(R.drawable.arrow_green);
        TextView toolbarTitle = findViewById(R.id.title);
        toolbarTitle.setText(getResources().getString(R.string.payment_summary_title));

        analytics.setCurrentScreen(this, getResources().getString(R.string.payment_summary_title), null /* class override */);

        // bindViews must run first: it sets orderInfo, the dates and the add-on totals that the
        // next two calls read.
        bindViews();
        bindTripDetails();
        updateFareSummary();

        logScreenView();

        // A reschedule shows the reschedule summary with the coupon invitation unless a coupon is
        // already applied; a normal booking shows the payment summary.
        if (AppController.orderInfo.isReschedule()) {//reschedule
            EventTracker.track(getApplicationContext(), "Ticket Reschedule summary");
            findViewById(R.id.ticket_summery_sec1).setVisibility(View.VISIBLE);
            findViewById(R.id.ticket_summary_section).setVisibility(View.GONE);
            payNow.setText(getString(R.string.continue_payment));
            rescheduleHeader.setVisibility(View.VISIBLE);
            dotsThird.setVisibility(View.VISIBLE);
            dotsSecond.setVisibility(View.VISIBLE);
            if (!couponApplied) {
                rescheduleCouponTitle.setVisibility(View.VISIBLE);
                haveCouponText.setVisibility(View.VISIBLE);
            } else {
                rescheduleCouponTitle.setVisibility(View.GONE);
                haveCouponText.setVisibility(View.GONE);
            }
            gotCouponText.setVisibility(View.GONE);
            enterCouponHeader.setVisibility(View.GONE);
        } else {//Payment summary
            EventTracker.track(getApplicationContext(), "Ticket Payment summary");
            findViewById(R.id.ticket_summery_sec1).setVisibility(View.GONE);
            findViewById(R.id.ticket_summary_section).setVisibility(View.VISIBLE);
            payNow.setText(getString(R.string.continue_to_pay_text));
            rescheduleHeader.setVisibility(View.GONE);
            dotsThird.setVisibility(View.GONE);
            dotsSecond.setVisibility(View.GONE);
            rescheduleCouponTitle.setVisibility(View.GONE);
            gotCouponText.setVisibility(View.VISIBLE);
            enterCouponHeader.setVisibility(View.VISIBLE);
        }
        exchangeNote = findViewById(R.id.exchange_note_tv);
        // Opens the coupon input from the reschedule invitation, keeps the invitation visible and
        // hides the coupon title.
        haveCouponText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_open_coupon_apply), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_open_coupon_apply), null);
                showCouponField();
                haveCouponText.setVisibility(View.VISIBLE);
                couponTitle.setVisibility(View.GONE);
            }
        });

        // Shows a fare breakdown built from the reschedule figures in sharedHelper. Other charges
        // get a minus sign when positive; a return claim and return credits appear only when
        // positive.
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String walletCredits = AppUtils.formatPrice(AppController.sharedHelper.getOriginalFare());
                String walletDiscount = AppUtils.formatPrice(AppController.sharedHelper.getCreditDiscount());
                String couponDiscount = AppUtils.formatPrice(AppController.sharedHelper.getCouponDiscount());
                String totalCreditsApplied = AppUtils.formatPrice(AppController.sharedHelper.getTotalCreditsApplied());
                String otherCharges = "", returnClaim = "", returnCredits = "";
                // A zero or negative value for other charges is formatted without a sign.
                if (AppController.sharedHelper.getOtherCharges() > 0.0) {
                    otherCharges = "-" + AppUtils.formatPrice(AppController.sharedHelper.getOtherCharges());
                } else {
                    otherCharges = AppUtils.formatPrice(AppController.sharedHelper.getOtherCharges());
                }

                if (AppController.sharedHelper.getReturnClaim() > 0.0) {
                    returnClaim = AppUtils.formatPrice(AppController.sharedHelper.getReturnClaim());
                }
                if (rescheduleTotal > 0.0) {
                    returnCredits = AppUtils.formatPrice(rescheduleTotal);
                }
                // The fourth breakdown value is passed as the fixed text "$0.00".
                FareBreakdownDialog fareBreakdownDialog = new FareBreakdownDialog(PaymentSummaryActivity.this, walletCredits, walletDiscount, "$0.00",
                        otherCharges, totalCreditsApplied, couponDiscount, returnClaim, returnCredits);
                fareBreakdownDialog.show();
            }
        });
        // Builds the policy sentence with three tappable parts, each opening its matching entry in
        // partUrls in the browser.
        String policyText = "By providing your details you agree to CoachLine Terms of service, Cancelation Policy, and Privacy Policy.";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(policyText);
        String termsText = "Terms of service";
        String cancellationText = "Cancelation Policy";
        String privacyText = "Privacy Policy";
        String[] clickableParts = {termsText, cancellationText, privacyText};
        String[] partUrls = {"https://www.coachline.example/termsandconditions", "https://www.coachline.example/cancellationpolicy",
                "https://www.coachline.example/privacypolicy"};

        for (int i = 0; i < clickableParts.length; i++) {
            final String partText = clickableParts[i];
            // indexOf finds the first occurrence; a part missing from the sentence gets no span.
            int startIndex = policyText.indexOf(partText);
            int endIndex = startIndex + partText.length();

            if (startIndex >= 0) {
                // Copied to a final local so the span's click handler can read its own entry.
                final int index = i;
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(partUrls[index]));
                        startActivity(browserIntent);
                    }
                };
                spannableStringBuilder.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        privacyPolicy.setText(spannableStringBuilder);
        // LinkMovementMethod is needed for a ClickableSpan in a TextView to receive taps.
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        // Requests a quote for the typed code when it is at most 15 characters and a network is
        // available; otherwise a toast explains the failure.
        applyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher shows Apply from 6 characters, so the codes accepted here are 6 to
                // 15 characters long.
                if (couponCode != null && couponCode.length() <= 15) {
                    if (NetworkChecker.isConnected(getApplicationContext())) {
                        fetchPriceQuote();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PaymentSummaryActivity.this, getResources().getString(R.string.invalid_coupon_text), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears the applied coupon: drops the discount and coupon tax, rebuilds totalPrice from
        // the fares, unlocks the field and applies the wallet rule below, then rebuilds the credit
        // row.
        editCouponIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                totalDiscount = 0.0;
                taxAmount = 0.0;
                // Example: (1 + 0) facility fee × 2 passengers gives 2.
                double facilityFee = (orderInfo.getFacilityFee() + orderInfo.getReturnFacilityFee()) * orderInfo.getVehicleType().intValue();
                // Taxes are added only when non-null, and a round trip also needs the return tax;
                // without them the total carries no order tax.
                if (AppController.orderInfo.getAccepted()) {
                    if (AppController.orderInfo.getOnwardTax() != null && AppController.orderInfo.getReturnTax() != null) {
                        totalPrice = onwardTicketAmount + returnTicketAmount + facilityFee + orderInfo.getBookingFee()
                                + AppController.orderInfo.getOnwardTax() + AppController.orderInfo.getReturnTax();
                        totalPrice = totalPrice - totalDiscount;
                        hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue() + taxTotal
                                + AppController.orderInfo.getReturnTax().doubleValue()));
                    } else {
                        totalPrice = onwardTicketAmount + returnTicketAmount + facilityFee + orderInfo.getBookingFee() - totalDiscount;
                    }
                    totalPrice += returnAddOnTotal + addOnTotal;
                } else {
                    if (AppController.orderInfo.getOnwardTax() != null) {
                        totalPrice = onwardTicketAmount + returnTicketAmount + facilityFee + orderInfo.getBookingFee() + AppController.orderInfo.getOnwardTax();
                        totalPrice = totalPrice - totalDiscount;
                        hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue() + taxTotal));
                    } else {
                        totalPrice = onwardTicketAmount + returnTicketAmount + facilityFee + orderInfo.getBookingFee() - totalDiscount;
                    }

                    totalPrice += addOnTotal;
                }
                // Example for one way: 20 + 2 + 1 booking fee + 2.5 tax + 4 add-ons gives 29.5,
                // and 0.5 add-on tax makes 30.
                totalPrice = totalPrice + taxTotal;
                if (voucherPrice > 0.0) {
                    totalPrice = totalPrice + voucherPrice;
                }
                couponField.setActivated(false);
                couponTitle.setText(getResources().getString(R.string.coupon_code_title));
                couponStatusIcon.setVisibility(View.GONE);
                couponEdit.setEnabled(true);
                couponEdit.setClickable(true);
                // The watcher is attached again, since onCouponApplied removed it.
                couponEdit.addTextChangedListener(couponWatcher);
                couponEdit.setText("");
                // Running the watcher on the empty text hides Apply and sets couponCode to "".
                couponWatcher.afterTextChanged(couponEdit.getText());

                // A balance above the total minus prior credits leaves the total due unchanged;
                // otherwise the balance is taken off. For example, a total of 30 with a balance of
                // 50 stays 30, and with a balance of 10 becomes 20.
                if (walletBalance > (totalPrice - AppController.sharedHelper.getTotalCreditsApplied())) {
                    payableAmount = (totalPrice - AppController.sharedHelper.getTotalCreditsApplied());
                } else {
                    payableAmount = totalPrice - walletBalance - AppController.sharedHelper.getTotalCreditsApplied();
                }
                //Voucher
                if (voucherPrice > 0.0) {
                    // The voucher price is added again after the wallet step.
                    payableAmount = payableAmount + voucherPrice;
                }
                resultantAmount.setText(AppUtils.formatCurrency(payableAmount));
                creditUnchecked = false;
                if (totalDiscount == 0.0) {
                    String objText = AppUtils.formatPrice(totalDiscount);
                    totalDiscountAmount.setText(objText);
                } else {
                    String objText = "-" + AppUtils.formatPrice(totalDiscount);
                    totalDiscountAmount.setText(objText);
                }
                creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
                // couponCleared is set and couponId dropped; the new credit rebuild starts from
                // the reset totals.
                couponCleared = true;
                couponId = null;
                editCouponIcon.setVisibility(View.GONE);
                // The rebuild runs with creditUnchecked already false, so an active wallet is
                // applied again.
                refreshCreditSection(true);
            }
        });

        enterCouponHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_open_coupon_apply), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_open_coupon_apply), null);
                showCouponField();
            }
        });

        // Checkout is logged first so that shippingBundle is loaded before openPaymentScreen reads
        // it.
        payNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logCheckoutStarted();
                hideKeyboard();
                openPaymentScreen();
            }
        });

        // Hides the keyboard as the screen opens.
        AppUtils appUtils = new AppUtils();
        appUtils.hideKeyboard(PaymentSummaryActivity.this);
        // The first credit build, run after updateFareSummary has set payableAmount and bindViews
        // has bound the credit views.
        refreshCreditSection(false);
        infoIcon = findViewById(R.id.info_imageview);
        facilityInfoIcon = findViewById(R.id.fac_info_imageview);
        hstInfoIcon = findViewById(R.id.hst_info_imageview);

        // Info dialog: it is shown before its content is set. A one-time layout listener then sets
        // the window width to the root view's width.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(PaymentSummaryActivity.this);
                dialog.show();

                Window window = dialog.getWindow();
                window.setContentView(R.layout.info_layout);
                window.setGravity(Gravity.CENTER);
                RelativeLayout mRoot = window.findViewById(R.id.myRes);
                mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = mRoot.getWidth();
                        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                        // The listener removes itself so later layout passes do not resize the
                        // window again.
                        mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        });

        facilityInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(PaymentSummaryActivity.this);
                dialog.show();

                Window window = dialog.getWindow();
                window.setContentView(R.layout.info_layout);
                TextView txtInfoTitle = window.findViewById(R.id.tvInfoTitle);
                txtInfoTitle.setText(getResources().getString(R.string.facility_fee_info));
                window.setGravity(Gravity.CENTER);
                RelativeLayout mRoot = window.findViewById(R.id.myRes);
                mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = mRoot.getWidth();
                        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                        mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        });

        // Tax info dialog titled by the tax description, else the tax title, else AppController's
        // getSessionId(). Texts containing '%' go through formatCouponLabel, and any exception
        // closes the dialog.
        hstInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(PaymentSummaryActivity.this);
                dialog.show();

                Window window = dialog.getWindow();
                window.setContentView(R.layout.info_layout);
                TextView txtInfoTitle = window.findViewById(R.id.tvInfoTitle);
                try {
                    if (AppController.orderInfo.getTaxDescription() != null) {
                        if (AppController.orderInfo.getTaxDescription().contains("%")) {
                            txtInfoTitle.setText(formatCouponLabel(AppController.orderInfo.getTaxDescription()));
                        } else {
                            txtInfoTitle.setText(AppController.orderInfo.getTaxDescription());
                        }
                    } else if (AppController.orderInfo.getTaxTitle() != null) {
                        if (AppController.orderInfo.getTaxTitle().contains("%")) {
                            txtInfoTitle.setText(formatCouponLabel(AppController.orderInfo.getTaxTitle()));
                        } else {
                            txtInfoTitle.setText(AppController.orderInfo.getTaxTitle());
                        }
                    } else if (AppController.getInstance().getSessionId() != null) {
                        txtInfoTitle.setText(AppController.getInstance().getSessionId());
                    }
                } catch (Exception e) {
                    // For example, a description ending in '%' makes formatCouponLabel throw, and
                    // the dialog is dismissed.
                    dialog.dismiss();
                }
                window.setGravity(Gravity.CENTER);
                RelativeLayout mRoot = window.findViewById(R.id.myRes);
                mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = mRoot.getWidth();
                        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                        mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        });
        // The exchange note is shown when AppController's fare is non-zero.
        if (AppController.getInstance() != null) {
            if (AppController.getInstance().getFare().doubleValue() != 0.0) {
                exchangeNote.setVisibility(View.VISIBLE);
            } else {
                exchangeNote.setVisibility(View.GONE);
            }
        } else {
            exchangeNote.setVisibility(View.GONE);
        }
    }

    /**
     * Coming back from the payment screen enables Pay Now again and empties the add-on orders that
     * openPaymentScreen will rebuild.
     */
    @Override
    protected void onResume() {
        payNow.setEnabled(true);
        payNow.setClickable(true);
        if (this.addOnOrders != null) {
            this.addOnOrders.clear();
        }
        super.onResume();
    }

    /**
     * Adapter callback for one add-on: a delete, a quantity increase (isChecked) or a decrease. It
     * adjusts the combined label, the leg total taken from price, the tax sums, totalPrice and the
     * credit display, and stores both selections in AppController.
     */
    @Override
    public void onLuggageAddOnSelected(Double price, LuggageAddOnModel m, boolean
            isChecked, boolean isDeleting, boolean isReturnTicket) {
        // price is the leg's new add-on total as computed by the adapter, and it replaces
        // addOnTotal or returnAddOnTotal directly.
        String finalPrice = AppUtils.formatPrice(price);
        // A delete removes the item's whole current price, while an increase or decrease moves by
        // one unit price; the sum is floored at zero.
        if (isDeleting) {
            addOnsSum -= m.getPrice();
        } else if (isChecked) {
            addOnsSum += m.getUnitPrice();
        } else {
            addOnsSum -= m.getUnitPrice();
        }
        if (addOnsSum < 0.0) {
            addOnsSum = 0.0;
        }
        String addOnsString = AppUtils.formatPrice(addOnsSum);
        addOnsCost.setText(addOnsString);
        // The count label is the sum of quantities in the leg's list.
        if (isReturnTicket) {
            returnAddOnCost.setText(finalPrice);
            returnAddOnTotal = price;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int addOnSize = returnSelectedAddOns.stream().mapToInt(LuggageAddOnModel::getQuantity).sum();
                String add = addOnSize + " Add ons";
                returnAddOnText.setText(add);
            }
        } else {
            addOnCost.setText(finalPrice);
            addOnTotal = price;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int addOnSize = selectedAddOns.stream().mapToInt(LuggageAddOnModel::getQuantity).sum();
                String add = addOnSize + " Add ons";
                addOnText.setText(add);
            }
        }
        // Delete: the item's current tax leaves the leg tax, and its price plus tax leave
        // totalPrice.
        if (isDeleting) {
            if (isReturnTicket) {
                returnAddOnTaxTotal -= m.getTax();
            } else {
                addOnTaxTotal -= m.getTax();
            }
            taxTotal = addOnTaxTotal + returnAddOnTaxTotal;
            if (taxAmount > 0.0) {
                hstTotal.setText(AppUtils.formatPrice(taxAmount.doubleValue() + taxTotal));
            } else {
                hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue()
                        + AppController.orderInfo.getReturnTax().doubleValue() + taxTotal));
            }
            // For example, a total of 60 minus an item at 10 with 1.3 tax gives 48.7.
            if (isReturnTicket) {
                totalPrice -= m.getPrice() + m.getTax();
                payableAmount = totalPrice;
                // The item is reset to single-unit price and tax before it goes back to the
                // spinner choices, so a later pick starts from one unit.
                m.setPrice(m.getUnitPrice());
                m.setTax(m.getUnitTax());
                // Moved from the selected list back to the available list, then both spinner
                // notifications refresh the dropdown.
                returnSelectedAddOns.remove(m);
                returnAvailableAddOns.add(m);
                returnAddOnSpinnerAdapter.notifyDataSetInvalidated();
                returnAddOnSpinnerAdapter.notifyDataSetChanged();
                creditTicketAmount.setText(AppUtils.formatPrice(payableAmount));
                if (creditUsed) {
                    double payAmountAfter = payableAmount - walletBalance;
                    payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                    if (payableAmount > walletBalance) {
                        creditAmount.setText(AppUtils.formatPrice(walletBalance));
                    } else {
                        creditAmount.setText(AppUtils.formatPrice(payableAmount));
                    }
                    resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
                } else {
                    resultantAmount.setText(AppUtils.formatPrice(payableAmount));
                }
                // AppController's list is set to null and then to the updated list.
                AppController.getInstance().setSelectedLuggageAddOns(null);
                AppController.getInstance().setSelectedLuggageAddOns(returnSelectedAddOns);
            } else {
                totalPrice -= m.getPrice() + m.getTax();
                payableAmount = totalPrice;
                m.setPrice(m.getUnitPrice());
                m.setTax(m.getUnitTax());
                selectedAddOns.remove(m);
                availableAddOns.add(m);
                addOnSpinnerAdapter.notifyDataSetInvalidated();
                addOnSpinnerAdapter.notifyDataSetChanged();
                creditTicketAmount.setText(AppUtils.formatPrice(payableAmount));
                if (creditUsed) {
                    double payAmountAfter = payableAmount - walletBalance;
                    payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                    if (payableAmount > walletBalance) {
                        creditAmount.setText(AppUtils.formatPrice(walletBalance));
                    } else {
                        creditAmount.setText(AppUtils.formatPrice(payableAmount));
                    }
                    resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
                } else {
                    resultantAmount.setText(AppUtils.formatPrice(payableAmount));
                }
                AppController.getInstance().setLuggageAddOns(null);
                AppController.getInstance().setLuggageAddOns(selectedAddOns);
            }
        } else if (isChecked) {
            // Increase: the old tax total is removed, one unit tax is added, and the item's unit
            // price plus the new tax total are added back.
            totalPrice -= taxTotal;
            if (isReturnTicket) {
                // For example, a total of 50 holding 1.3 tax, with a unit price of 10 and unit tax
                // 1.3, gives 48.7, then 61.3, an increase of 11.3.
                returnAddOnTaxTotal += m.getUnitTax();
            } else {
                addOnTaxTotal += m.getUnitTax();
            }
            taxTotal = addOnTaxTotal + returnAddOnTaxTotal;
            if (taxAmount > 0.0) {
                hstTotal.setText(AppUtils.formatPrice(taxAmount.doubleValue() + taxTotal));
            } else {
                hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue()
                        + AppController.orderInfo.getReturnTax().doubleValue() + taxTotal));
            }
            // Adding the whole new tax total keeps exactly one copy of add-on tax in totalPrice.
            totalPrice = totalPrice + m.getUnitPrice() + taxTotal;
            payableAmount = totalPrice;
            creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
            if (creditUsed) {
                double payAmountAfter = payableAmount - walletBalance;
                payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                if (payableAmount > walletBalance) {
                    creditAmount.setText(AppUtils.formatPrice(walletBalance));
                } else {
                    creditAmount.setText(AppUtils.formatPrice(payableAmount));
                }
                resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
            } else {
                resultantAmount.setText(AppUtils.formatPrice(payableAmount));
            }
            // Both legs' selections are stored, whichever leg changed.
            AppController.getInstance().setLuggageAddOns(null);
            AppController.getInstance().setLuggageAddOns(selectedAddOns);
            AppController.getInstance().setSelectedLuggageAddOns(null);
            AppController.getInstance().setSelectedLuggageAddOns(returnSelectedAddOns);
        } else {
            // Decrease mirrors the increase: the unit tax and unit price are both taken off.
            totalPrice -= taxTotal;
            if (isReturnTicket) {
                returnAddOnTaxTotal -= m.getUnitTax();
            } else {
                addOnTaxTotal -= m.getUnitTax();
            }
            taxTotal = addOnTaxTotal + returnAddOnTaxTotal;
            if (taxAmount > 0.0) {
                hstTotal.setText(AppUtils.formatPrice(taxAmount.doubleValue() + taxTotal));
            } else {
                hstTotal.setText(AppUtils.formatPrice(AppController.orderInfo.getOnwardTax().doubleValue()
                        + AppController.orderInfo.getReturnTax().doubleValue() + taxTotal));
            }
            // For example, 61.3 becomes 50 again for one unit at 10 with 1.3 tax.
            totalPrice = totalPrice - m.getUnitPrice() + taxTotal;
            payableAmount = totalPrice;
            creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
            if (creditUsed) {
                double payAmountAfter = payableAmount - walletBalance;
                payAmountAfter = (payAmountAfter <= 0.0) ? 0.0 : payAmountAfter;
                if (payableAmount > walletBalance) {
                    creditAmount.setText(AppUtils.formatPrice(walletBalance));
                } else {
                    creditAmount.setText(AppUtils.formatPrice(payableAmount));
                }
                resultantAmount.setText(AppUtils.formatPrice(payAmountAfter));
            } else {
                resultantAmount.setText(AppUtils.formatPrice(payableAmount));
            }
            AppController.getInstance().setLuggageAddOns(null);
            AppController.getInstance().setLuggageAddOns(selectedAddOns);
            AppController.getInstance().setSelectedLuggageAddOns(null);
            AppController.getInstance().setSelectedLuggageAddOns(returnSelectedAddOns);
        }
    }

    /**
     * Quantity change with no price effect: only the leg's count label is recomputed from the
     * quantities. Below API 24 nothing changes.
     */
    @Override
    public void onLuggageAddOnChanged(LuggageAddOnModel m, boolean
            isChecked, boolean isReturnTicket) {
        if (isReturnTicket) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int addOnSize = returnSelectedAddOns.stream().mapToInt(LuggageAddOnModel::getQuantity).sum();
                String add = addOnSize + " Add ons";
                returnAddOnText.setText(add);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int addOnSize = selectedAddOns.stream().mapToInt(LuggageAddOnModel::getQuantity).sum();
                String add = addOnSize + " Add ons";
                addOnText.setText(add);
            }
        }
    }

    /**
     * Shows the adapter's message in a dialog anchored to the bottom, sized to the root width like
     * the info dialogs.
     */
    @Override
    public void onErrorMessage(String errorMsg) {
        Dialog errorDialog = new Dialog(this);
        errorDialog.show();

        Window window = errorDialog.getWindow();
        window.setContentView(R.layout.info_layout);
        TextView txtInfoTitle = window.findViewById(R.id.tvInfoTitle);
        txtInfoTitle.setText(errorMsg);
        // The bottom gravity sets these messages apart from the centered info dialogs.
        window.setGravity(Gravity.BOTTOM);
        RelativeLayout mRoot = window.findViewById(R.id.myRes);
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mRoot.getWidth();
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Keeps couponCode equal to the field text, shows Apply once the text reaches 6 characters,
     * and hides the validity error on every edit.
     */
    private class CouponTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The error is hidden before each edit, so a new attempt starts without the old
            // message.
            couponValidityError.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, "SAVE10" has 6 characters and shows Apply; "SAVE1" hides it.
            if (s.length() >= 6) {
                applyText.setVisibility(View.VISIBLE);
                // A 15-character limit is installed once the text reaches 15, which blocks further
                // typing.
                if (s.length() >= 15) {//Limit the coupon length
                    // The filter list on the Editable is replaced by this single filter.
                    s.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                }
            } else {
                applyText.setVisibility(View.GONE);
            }
            // Programmatic setText calls also pass through here unless the watcher has been
            // removed.
            couponCode = s.toString();
            couponValidityError.setVisibility(View.GONE);
        }
    }

    /**
     * Celebrates an applied app coupon with confetti and a dialog that cannot be cancelled. Its OK
     * button clears the animation.
     */
    private void showCouponAppliedDialog(double discountPrice) {
        try {
            // couponApplied is set again here, alongside onCouponApplied.
            couponApplied = true;
            gifImage.setVisibility(View.VISIBLE);
            // Glide loads the confetti GIF into gifImage; the listener returns false so Glide
            // still displays the resource.
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.confetti)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Play the confetti only once
                            resource.setLoopCount(1);
                            return false;
                        }
                    })
                    .into(gifImage);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // The code is shown in backticks before the applied text.
            alertDialogBuilder.setTitle("`" + couponCode + "` " + getResources().getString(R.string.coupon_applied));
            // The discount is shown with three decimals in the English locale; 4.5 becomes
            // "4.500".
            String discountAmount = String.format(Locale.ENGLISH, "%.3f", discountPrice);
            alertDialogBuilder.setMessage(String.format(getString(R.string.coupon_applied_message), discountAmount));
            alertDialogBuilder.setCancelable(false);
            // The button handler clears the GIF and closes the dialog.
            alertDialogBuilder.setPositiveButton(R.string.text_neutral_btn, (dialog, button) -> dismissGif(dialog, button));
            alertDialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies a successful quote: stores the coupon id and tax, sets the tax row, the three
     * discount lines, the note and the total discount, then derives totalPrice and the rounded
     * amount due. It may also show the celebration dialog.
     */
    private void applyDiscountBreakdown(JSONObject resp) {
        try {
            TextView discountAmount = findViewById(R.id.Discount_tkt_amount);
            TextView facilityFeeDiscountAmount = findViewById(R.id.Discount_ff_price);
            TextView bookingFeeDiscountAmount = findViewById(R.id.discount_bf_price);

            // openPaymentScreen sends this id with the coupon code.
            if (resp.has("coupon_id")) {
                this.couponId = resp.getString("coupon_id");
            }
            double hstTax;
            // A positive tax is also stored in taxAmount, which switches the add-on handlers to
            // the coupon tax.
            if (resp.has("tax")) {
                hstTax = resp.getDouble("tax");
                taxAmount = hstTax;
            } else {
                hstTax = 0.0;
            }

            // The tax row shows coupon tax plus add-on tax, or just the add-on tax when only that
            // exists, and is hidden otherwise.
            if (hstTax > 0.0) {
                hstLayout.setVisibility(View.VISIBLE);
                hstTotal.setText(AppUtils.formatPrice(taxTotal + hstTax));
            } else if (addOnTaxTotal > 0.0) {
                hstLayout.setVisibility(View.VISIBLE);
                hstTotal.setText(AppUtils.formatPrice(taxTotal));
            } else {
                hstLayout.setVisibility(View.GONE);
                hstTotal.setText(AppUtils.formatPrice(0.0));
            }

            // Each discount line gets a minus sign only when it is non-zero.
            if (resp.has("discount_amount")) {
                double discount_amount = resp.getDouble("discount_amount");
                discountAmount.setText((discount_amount != 0.0 ? "-" : "") + AppUtils.formatPrice(discount_amount));
            }

            if (resp.has("bf_discount")) {
                double bf_discount = resp.getDouble("bf_discount");
                bookingFeeDiscountAmount.setText((bf_discount != 0.0 ? "-" : "") + AppUtils.formatPrice(bf_discount));
            }

            if (resp.has("ff_discount")) {
                double ff_discount = resp.getDouble("ff_discount");
                facilityFeeDiscountAmount.setText((ff_discount != 0.0 ? "-" : "") + AppUtils.formatPrice(ff_discount));
            }

            // The server note appears only when the response has one.
            TextView couponNoteTextView = findViewById(R.id.note);
            if (resp.has("note")) {
                String note = resp.getString("note");
                couponNoteTextView.setVisibility(View.VISIBLE);
                couponNoteTextView.setText(note);
            } else {
                couponNoteTextView.setVisibility(View.GONE);
            }

            // Without total_discount, totalPrice keeps its earlier value.
            if (resp.has("total_discount")) {
                this.totalDiscount = resp.getDouble("total_discount");
                String objText = (this.totalDiscount != 0.0 ? "-" : "") + AppUtils.formatPrice(this.totalDiscount);
                totalDiscountAmount.setText(objText);

                // Example: 30 + 20 + 5 add-ons − 10 discount + 5.85 tax + 0.65 add-on tax gives
                // 51.5.
                totalPrice = onwardTotalTicket + returnTotalTicket + addOnTotal + returnAddOnTotal - totalDiscount + hstTax + taxTotal;
                if (voucherPrice > 0.0) {
                    totalPrice = totalPrice + voucherPrice;
                }
                // A discount larger than the total floors it at zero.
                if (totalPrice < 0.0) {//Handle 0 possibility of discount
                    totalPrice = 0.0;
                }
                creditTicketAmount.setText(AppUtils.formatPrice(totalPrice));
            }

            // In a reschedule, credits already applied are taken from the amount due.
            if (AppController.orderInfo.isReschedule()) {
                payableAmount = totalPrice - AppController.sharedHelper.getTotalCreditsApplied();
            } else {
                payableAmount = totalPrice;
            }

            // Rounded to three decimals, half up: 12.3456 becomes 12.346. BigDecimal.valueOf uses
            // the double's shortest decimal text.
            BigDecimal bigDecimal = BigDecimal.valueOf(payableAmount);
            payableAmount = bigDecimal.setScale(3, RoundingMode.HALF_UP).doubleValue();
            if (payableAmount < 0.0) {//Handle 0 possibility of discount
                payableAmount = 0.0;
            }
            resultantAmount.setText(AppUtils.formatCurrency(payableAmount));
            // A positive discount marks the ticket as discounted for the payment screen.
            if (this.totalDiscount > 0.0) {
                discountedTicket = true;
            }
            // Only the app coupon resource triggers the celebration dialog.
            if (couponCode.equals(getString(R.string.coupon_app))) {
                showCouponAppliedDialog(totalDiscount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the trip section: the formatted dates, stop names and times for each leg, the to-be
     * dates for a reschedule, and the passenger rows for approved routes. A parse or lookup
     * failure skips the rest.
     */
    private void bindTripDetails() {
        //bus trip detail fields
        TextView pickDate = findViewById(R.id.pick_date);
        TextView pickStopName = findViewById(R.id.pick_stop_name);
        TextView dropStopName = findViewById(R.id.drop_stop_name);
        TextView pickTime = findViewById(R.id.pick_time);
        TextView pickTimeSuffix = findViewById(R.id.pick_time_suffix);
        TextView dropTime = findViewById(R.id.drop_time);
        TextView dropTimeSuffix = findViewById(R.id.drop_time_suffix);

        //return journey
        TextView returnDateText = findViewById(R.id.return_date);
        TextView returnPickStopName = findViewById(R.id.return_pick_stop_name);
        TextView returnDropStopName = findViewById(R.id.return_drop_stop_name);
        TextView returnPickTime = findViewById(R.id.return_pick_time);
        TextView returnPickTimeSuffix = findViewById(R.id.return_pick_time_suffix);
        TextView returnDropTime = findViewById(R.id.return_drop_time);
        TextView returnDropTimeSuffix = findViewById(R.id.return_drop_time_suffix);

        fromStop = findViewById(R.id.fromStop);
        fromDate = findViewById(R.id.fromDate);
        toStop = findViewById(R.id.toStop);
        toDate = findViewById(R.id.toDate);
        fromLocation = findViewById(R.id.fromLocation);
        toLocation = findViewById(R.id.toLocation);
        fromTime = findViewById(R.id.fromTime);
        toTime = findViewById(R.id.toTime);
        tripCost = findViewById(R.id.tripCost);
        tobeFromStop = findViewById(R.id.tobe_fromStop);
        tobeFromDate = findViewById(R.id.tobe_fromDate);
        tobeToStop = findViewById(R.id.tobe_toStop);
        tobeToDate = findViewById(R.id.tobe_toDate);
        tobeFromLocation = findViewById(R.id.tobe_fromLocation);
        tobeToLocation = findViewById(R.id.tobe_toLocation);
        tobeFromTime = findViewById(R.id.tobe_fromTime);
        tobeToTime = findViewById(R.id.tobe_toTime);
        tobeTripCost = findViewById(R.id.tobe_tripCost);
        // Without orderInfo nothing is filled, and the views keep their layout text.
        try {
            if (orderInfo != null) {
                Calendar calendar = Calendar.getInstance();
                // travelDate must be MM/dd/yyyy; a null or different format throws, and the whole
                // section is skipped.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                calendar.setTime(sdf.parse(travelDate));
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String pickupMonthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                int year = calendar.get(Calendar.YEAR);

                // The month is the short English name, upper-cased, followed by day and year, and
                // the same text goes to all three date labels.
                String dateAndTimeString = pickupMonthName.toUpperCase() + " " + day + ", " + year;
                pickDate.setText(dateAndTimeString);
                fromDate.setText(dateAndTimeString);
                toDate.setText(dateAndTimeString);
                try {
                    // On API 26 and later, the reschedule dates come from AppController's
                    // getRouteName() parsed as an ISO date and shown as "MMM d, yyyy". A failure
                    // skips only these two labels.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppController.getInstance().getRouteName() != null) {
                        LocalDate date = LocalDate.parse(AppController.getInstance().getRouteName());
                        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy");
                        tobeFromDate.setText(date.format(outputFormatter));
                        tobeToDate.setText(date.format(outputFormatter));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Approved routes label the stop with placeId, others with address; the address
                // always goes to the from-stop fields.
                if (orderInfo.getPickupStop() != null) {
                    StopInfo goingStop = orderInfo.getPickupStop();

                    String pickStopLabel;
                    if (orderInfo.getApproved()) {
                        pickStopLabel = goingStop.placeId;
                    } else {
                        pickStopLabel = goingStop.address;
                    }
                    pickStopName.setText(pickStopLabel);
                    fromLocation.setText(pickStopLabel);
                    tobeFromLocation.setText(pickStopLabel);
                    fromStop.setText(goingStop.address);
                    tobeFromStop.setText(goingStop.address);

                    // The colon-separated parts of stopName feed both time helpers, which set the
                    // summary and reschedule labels.
                    new AppUtils().setTime12h(goingStop.stopName.split(":"), this, pickTime, pickTimeSuffix);
                    new AppUtils().setTimeLabels(goingStop.stopName.split(":"), this, fromTime, tobeFromTime, pickTimeSuffix);
                }
                if (orderInfo.getDropoffStop() != null) {
                    StopInfo destinationStop = orderInfo.getDropoffStop();

                    String dropStopLabel;
                    if (orderInfo.getApproved()) {
                        dropStopLabel = destinationStop.placeId;
                    } else {
                        dropStopLabel = destinationStop.address;
                    }
                    toLocation.setText(dropStopLabel);
                    tobeToLocation.setText(dropStopLabel);
                    dropStopName.setText(dropStopLabel);
                    toStop.setText(destinationStop.address);
                    tobeToStop.setText(destinationStop.address);
                    new AppUtils().setTime12h(destinationStop.stopName.split(":"), this, dropTime, dropTimeSuffix);
                    new AppUtils().setTimeLabels(destinationStop.stopName.split(":"), this, toTime, tobeToTime, dropTimeSuffix);
                }
                // The return date is the separate return date for approved routes and the onward
                // date otherwise.
                if (orderInfo.getAccepted()) {
                    Date date;
                    // The same sdf parses the return date, so it must also be MM/dd/yyyy.
                    if (orderInfo.getApproved()) {
                        date = sdf.parse(returnTravelDate);
                    } else {
                        date = sdf.parse(travelDate);
                    }
                    if (date != null) {
                        calendar.setTime(date);
                    }
                    int day2 = calendar.get(Calendar.DAY_OF_MONTH);
                    String pickupMonthName2 = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                    int year2 = calendar.get(Calendar.YEAR);

                    returnDateText.setText(pickupMonthName2.toUpperCase() + " " + day2 + ", " + year2);
                    routeReturn.setVisibility(View.VISIBLE);
                    if (orderInfo.getViaStop() != null) {
                        StopInfo viaStop = orderInfo.getViaStop();
                        returnPickStopName.setText(orderInfo.getApproved().booleanValue() ? viaStop.placeId : viaStop.address);
                        new AppUtils().setTime12h(viaStop.stopName.split(":"), this, returnPickTime, returnPickTimeSuffix);
                    }
                    if (orderInfo.getFinalStop() != null) {
                        StopInfo finalStop = orderInfo.getFinalStop();
                        returnDropStopName.setText(orderInfo.getApproved().booleanValue() ? finalStop.placeId : finalStop.address);
                        new AppUtils().setTime12h(finalStop.stopName.split(":"), this, returnDropTime, returnDropTimeSuffix);
                    }
                } else {
                    routeReturn.setVisibility(View.GONE);
                }
                // Approved routes list passenger names; other routes hide both passenger sections.
                if (orderInfo.getApproved()) {
                    passengerLayout.setVisibility(View.VISIBLE);
                    returnPassengerLayout.setVisibility(View.VISIBLE);
                    List<String> pLst = orderInfo.getAttachments();

                    // The first commuter name is the fallback when orderInfo has no attachments.
                    Cursor obreTorCursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                    String passenger;
                    if (obreTorCursor != null && obreTorCursor.moveToFirst()) {
                        passenger = obreTorCursor.getString(obreTorCursor.getColumnIndexOrThrow("name"));
                    } else {
                        passenger = null;
                    }

                    if (obreTorCursor != null) {
                        obreTorCursor.close();
                    }

                    // One row per passenger count goes into each container, with the names used as
                    // hints. Fewer names than the count throws IndexOutOfBoundsException, and the
                    // rows added so far stay.
                    if ((orderInfo.getVehicleType() != null) && (pLst != null) && (pLst.size() > 0)) {
                        for (int i = 0; i < orderInfo.getVehicleType().intValue(); i++) {
                            // Three row layouts per passenger: the summary field, the reschedule
                            // result row and the to-be row, plus a return field below.
                            View v = getLayoutInflater().inflate(R.layout.passenger_name_res_view, null);
                            View v1 = getLayoutInflater().inflate(R.layout.passenger_name_tobe_res_view, null);
                            View inflatedView = getLayoutInflater().inflate(R.layout.passenger_name_view, null);
                            TextView passengerName = inflatedView.findViewById(R.id.passenger);
                            passengerName.setTextColor(getResources().getColor(R.color.black));
                            // The names are set as hints, not as text, so the rows read as
                            // placeholders styled in black.
                            passengerName.setHint(pLst.get(i));

                            TextView resPassengerName = v.findViewById(R.id.res_passenger);
                            resPassengerName.setTextColor(getResources().getColor(R.color.black));
                            resPassengerName.setHint(pLst.get(i));

                            TextView toBeResPassengerName = v1.findViewById(R.id.tobe_res_passenger);
                            toBeResPassengerName.setTextColor(getResources().getColor(R.color.black));
                            toBeResPassengerName.setHint(pLst.get(i));

                            passengerFieldContainer.addView(inflatedView);
                            passengerResContainer.addView(v);
                            tobePassengerResContainer.addView(v1);

                            View v2 = getLayoutInflater().inflate(R.layout.passenger_name_view, null);
                            TextView passengerName1 = v2.findViewById(R.id.passenger);
                            passengerName1.setTextColor(getResources().getColor(R.color.black));
                            passengerName1.setHint(pLst.get(i));
                            returnPassengerFieldContainer.addView(v2);
                        }
                    } else {
                        // Fallback: a single row with the commuter name, and no return row.
                        View v = getLayoutInflater().inflate(R.layout.passenger_name_res_view, null);
                        View v1 = getLayoutInflater().inflate(R.layout.passenger_name_tobe_res_view, null);
                        View inflatedView = getLayoutInflater().inflate(R.layout.passenger_name_view, null);
                        TextView passengerName = inflatedView.findViewById(R.id.passenger);
                        passengerName.setTextColor(getResources().getColor(R.color.black));
                        passengerName.setHint(passenger);

                        TextView resPassengerName = v.findViewById(R.id.res_passenger);
                        resPassengerName.setTextColor(getResources().getColor(R.color.black));
                        resPassengerName.setHint(passenger);

                        TextView toBeResPassengerName = v1.findViewById(R.id.tobe_res_passenger);
                        toBeResPassengerName.setTextColor(getResources().getColor(R.color.black));
                        toBeResPassengerName.setHint(passenger);

                        passengerFieldContainer.addView(inflatedView);
                        passengerResContainer.addView(v);
                        tobePassengerResContainer.addView(v1);
                    }
                } else {
                    // Non-approved routes show no passenger list for either leg.
                    passengerLayout.setVisibility(View.GONE);
                    returnPassengerLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
