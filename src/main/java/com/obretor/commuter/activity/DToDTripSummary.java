/*
 * Shows the price summary of a door-to-door booking and hands it to the payment screen. onCreate
 * binds the views, reads the user id and the TripBooking extra, hides both legs and posts a
 * pricing request. The reply arrives in onResult, which stores per-leg prices in static fields and
 * calls refreshTotals; that method fills each leg that has text, multiplies passenger counts by
 * the prices and shows the totals. refreshWalletSection reads wallet state from shared
 * preferences, and updateSubmitButton turns creditUsed and the totals into the button label.
 * Submitting copies the totals into orderInfo before payment opens, or first sends a signed-out
 * user to registration.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import app.social.login.SocialLoginActivity;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.booking3.JsonRequestHelper;
import app.booking3.QueryBuilder;
import app.booking3.WalletOtpRequester;

import com.obretor.commuter.R;
import com.obretor.commuter.models.TripBooking;
import com.obretor.commuter.widget.CustomTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class DToDTripSummary extends SocialLoginActivity implements JsonRequestHelper.ResultCallback {
    /**
     * Each leg total is passenger count times unit price, and the grand totals are the sums of
     * both legs. refreshTotals writes them; updateSubmitButton and startPayment read them. A leg
     * that refreshTotals does not bind keeps its earlier value, which is 0 at start.
     */
    private double departureTotal = 0.00;
    private double departureDiscountTotal = 0.00;
    private double returnTotal = 0.00;
    private double returnDiscountTotal = 0.00;
    private double grandTotal = 0.00;
    private double grandDiscountTotal = 0.00;
    /**
     * These fields are static, so prices set by onResult persist across instances of this
     * activity. The initial 5.99 stands only until a reply parses.
     */
    private static double departurePrice = 5.99;
    private static double departureDiscountedPrice = 5.99;
    private static long departureFareId;
    private static double returnPrice = 5.99;
    private static double returnDiscountedPrice = 5.99;
    private static long returnFareId;
    /**
     * Toggled by the wallet check icon and set after the activation popup returns. It lowers the
     * payable amount in updateSubmitButton and reaches payment through setRoundTrip and the
     * credit_used extra.
     */
    private boolean creditUsed = false;
    private TripBooking orderInfo;
    SharedPreferences prefs;
    private long userId;
    private NestedScrollView scrollView;
    private LinearLayout departureLayout;
    private CustomTextView departureTitle;
    private CustomTextView departurePickAddress;
    private CustomTextView departureDropAddress;
    private CustomTextView departureDate;
    private CustomTextView departureTimeRange;
    private CustomTextView departureLuggageCount;
    private CustomTextView departurePassengerCount;
    private CustomTextView departurePriceText;
    private LinearLayout returnLayout;
    private CustomTextView returnTitle;
    private CustomTextView returnPickAddress;
    private CustomTextView returnDropAddress;
    private CustomTextView returnDate;
    private CustomTextView returnTimeRange;
    private CustomTextView returnLuggageCount;
    private CustomTextView returnPassengerCount;
    private CustomTextView returnCostText;
    private CustomTextView totalAmount;
    private CustomTextView payableAmount;
    private LinearLayout walletInfoLayout;
    private ImageView walletSelectIcon;
    private CustomTextView walletAmount;
    private LinearLayout loginLayout;
    private CustomTextView loginForWalletText;
    private CustomTextView submitButton;
    /**
     * Read from preferences in refreshWalletSection. Above 0, the user may toggle wallet credit;
     * otherwise an activation prompt is shown instead.
     */
    private int walletActiveState;
    private boolean isGuestLogin;
    private double walletBalance;
    private int guestMedium;

    private void bindViews() {
        scrollView = (NestedScrollView) findViewById(R.id.nsv_main);
        departureLayout = (LinearLayout) findViewById(R.id.ll_departure);
        departureTitle = (CustomTextView) findViewById(R.id.tv_departure_title);
        departurePickAddress = (CustomTextView) findViewById(R.id.tv_departure_pick_address);
        departureDropAddress = (CustomTextView) findViewById(R.id.tv_departure_drop_address);
        departureDate = (CustomTextView) findViewById(R.id.tv_departure_date);
        departureTimeRange = (CustomTextView) findViewById(R.id.tv_departure_time_range);
        departureLuggageCount = (CustomTextView) findViewById(R.id.tv_departure_luggage_count);
        departurePassengerCount = (CustomTextView) findViewById(R.id.tv_departure_passenger_count);
        departurePriceText = (CustomTextView) findViewById(R.id.tv_departure_price);
        returnLayout = (LinearLayout) findViewById(R.id.ll_return);
        returnTitle = (CustomTextView) findViewById(R.id.tv_return_title);
        returnPickAddress = (CustomTextView) findViewById(R.id.tv_return_pick_address);
        returnDropAddress = (CustomTextView) findViewById(R.id.tv_return_drop);
        returnDate = (CustomTextView) findViewById(R.id.tv_return_date);
        returnTimeRange = (CustomTextView) findViewById(R.id.tv_return_time_range);
        returnLuggageCount = (CustomTextView) findViewById(R.id.tv_return_luggage_count);
        returnPassengerCount = (CustomTextView) findViewById(R.id.tv_return_passenger_count);
        returnCostText = (CustomTextView) findViewById(R.id.tv_return_cost);
        totalAmount = (CustomTextView) findViewById(R.id.tv_total_amount);
        payableAmount = (CustomTextView) findViewById(R.id.tv_payable_amount);
        walletInfoLayout = (LinearLayout) findViewById(R.id.ll_wallet_info);
        walletSelectIcon = (ImageView) findViewById(R.id.iv_select_wallet);
        walletAmount = (CustomTextView) findViewById(R.id.tv_wallet_amount);
        loginLayout = (LinearLayout) findViewById(R.id.ll_login);
        loginForWalletText = (CustomTextView) findViewById(R.id.tv_login_for_wallet);
        submitButton = (CustomTextView) findViewById(R.id.btn_submit);
        // A userId of 0 means no stored user. Registration is then opened with request code 1004,
        // and onActivityResult goes on to startPayment when it returns result code 3.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (userId != 0) {
                        startPayment();
                    } else {
                        Intent intent=new Intent(DToDTripSummary.this, RegisterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("comingFromWhichScreen", "ticketFlow");
                        startActivityForResult(intent, 1004);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadUserAndTripData() {
        // 0 is the default when no user id is stored, and the submit button treats it as signed
        // out.
        userId = getApplicationContext().getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE).getLong("user_id", 0);
        // If the extra is absent, orderInfo is null and requestFares sends nothing, so the summary
        // stays hidden.
        orderInfo = (TripBooking) getIntent().getSerializableExtra("D_TO_D_DATA");
        // Both legs stay hidden until refreshTotals shows the ones that have data.
        departureLayout.setVisibility(View.GONE);
        returnLayout.setVisibility(View.GONE);
        requestFares();
    }

    /**
     * Builds the first entry of the fares array from the departure fields. A booking status of D,
     * compared ignoring case, marks a first-mile ride, and any other value a last-mile one. An
     * exception inside the try is logged, and the partly filled object is still returned.
     */
    private JSONObject buildDepartureFareJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", orderInfo.getOriginLat());
            json.put("lon", orderInfo.getOriginLng());
            json.put("stopId", orderInfo.getAdultCount());
            json.put("pickDropType", orderInfo.getBookingStatus());
            json.put("date", AppUtils.reformatDateTime(orderInfo.getDepartureTime()));
            if (orderInfo.getBookingStatus().equalsIgnoreCase("D"))
                json.put("type", "departure_first_mile");
            else
                json.put("type", "departure_last_mile");
        } catch (Exception e) {
            Log.e("DToDTripSummary", e.getMessage());
        }
        return json;
    }

    private void requestFares() {
        try {
            if (orderInfo != null) {
                JSONObject json = new JSONObject();
                JSONArray caresList = new JSONArray();
                // The departure entry is always requested. A return leg that refreshTotals will
                // show is requested as the second entry, which onResult reads as its fare.
                caresList.put(buildDepartureFareJson());
                if (orderInfo.getTicketCode() != null && orderInfo.getTicketCode().length() > 0) {
                    JSONObject returnJson = new JSONObject();
                    returnJson.put("lat", orderInfo.getLuggageWeight());
                    returnJson.put("lon", orderInfo.getDiscountRate());
                    returnJson.put("stopId", orderInfo.getInfantCount());
                    returnJson.put("pickDropType", orderInfo.getSeatClass());
                    returnJson.put("date", AppUtils.reformatDateTime(orderInfo.getOriginStop()));
                    // Uses the same D rule as the departure entry, applied to the seat class
                    // value.
                    returnJson.put("type", orderInfo.getSeatClass().equalsIgnoreCase("D") ? "return_first_mile" : "return_last_mile");
                    caresList.put(returnJson);
                }
                json.put("fares", caresList);

                // The QueryBuilder string is appended to the pricing endpoint. The reply comes
                // back to onResult through the ResultCallback this activity implements.
                String url = "https://api.tranzo.example/tranzo/wsapi//cab/pricing" + new QueryBuilder().buildQuery();
                new JsonRequestHelper(this).sendRequest(url, 1, json, 5);
            }
        } catch (Exception e) {
            Log.e("DToDTripSummary", e.getMessage());
        }
    }

    /**
     * Copies the totals computed by refreshTotals into orderInfo, so it relies on a fare reply
     * having been applied; before that, the grand totals are still 0. Request code 1311 lets
     * onActivityResult close this screen when payment returns 101.
     */
    private void startPayment() {
        orderInfo.setFare(grandTotal);
        orderInfo.setDiscount(grandDiscountTotal);
        // The wallet choice travels in the roundTrip field as well as in the credit_used extra
        // below.
        orderInfo.setRoundTrip(creditUsed);
        Intent i = new Intent(this, DTODPaymentScreenActivity.class);
        i.putExtra("orderInfo", orderInfo);
        if (creditUsed)
            i.putExtra("credit_used", true);
        if (isGuestLogin)
            i.putExtra("guest_login_flow", true);
        // Passes on the caller's isShowBookPassCall flag, which is false when it was not set.
        i.putExtra("isShowBookPassCall", getIntent().getExtras().getBoolean("isShowBookPassCall"));
        startActivityForResult(i, 1311);
        // Analytics are logged after the payment screen has been launched.
        sendBookingResponse();
    }

    private void onWalletLoginClick(View view) {
        openWalletActivation();
    }

    /**
     * Requests a wallet activation OTP. The inactive-wallet prompt built in refreshWalletSection
     * calls this.
     */
    private void onWalletActivateClick(View view) {
        WalletOtpRequester requester = new WalletOtpRequester(this);
        requester.requestOtp(null);
    }

    /**
     * Request code 1002 makes onActivityResult re-read the wallet state when this screen returns.
     */
    private void openWalletActivation() {
        Intent intent = new Intent(this, ActivateWalletScreen.class);
        intent.putExtra("email", orderInfo.getRouteName());
        intent.putExtra("medium", AppUtils.loginTypeName(guestMedium));
        intent.putExtra("isWalletActivated", walletActiveState);
        startActivityForResult(intent, 1002);
    }

    /**
     * Parses the caller's RESPONSE extra and logs it together with orderInfo. A missing or
     * malformed response is swallowed, so the payment screen already started is not affected.
     */
    private void sendBookingResponse() {
        String response = getIntent().getExtras().getString("RESPONSE");
        try {
            JSONObject json = new JSONObject(response);
            AnalyticsTracker tracker = new AnalyticsTracker(this);
            tracker.logD2dPaymentSummary(orderInfo, json, "");
        } catch (Exception e) {
        }
    }

    /**
     * Fills the departure card and computes its totals from the passenger count in getRouteId and
     * the fetched prices. Example: 3 passengers at 5.99 with a discounted price of 4.99 give
     * departureTotal 17.97, shown as $17.97, and departureDiscountTotal 14.97.
     */
    private void bindDepartureDetails() {
        // D selects first-mile wording with a date from AppUtils.datePrefix; any other status
        // shows the raw departure time.
        if (orderInfo.getBookingStatus().equalsIgnoreCase("D")) {
            departureTitle.setText("Ride to " + orderInfo.getCustomerName());
            departureDate.setText(AppUtils.datePrefix(orderInfo.getDepartureTime()));
            departureTimeRange.setText("We'll get you to the bus stop 15 minutes before the bus departs. We'll share the exact pickup time on the day of the trip.");
        } else {
            departureTitle.setText("Ride From " + orderInfo.getBookingId());
            departureDate.setText(orderInfo.getDepartureTime());
            departureTimeRange.setText("Your cab will be waiting for you at the bus stop.");
        }

        departurePickAddress.setText(orderInfo.getBookingId());
        departureDropAddress.setText(orderInfo.getCustomerName());
        departureLuggageCount.setText("Pieces of Luggage: " + orderInfo.getStopId());
        // The unit price uses Java's default double text, such as 5.99 or 6.0, unlike the
        // two-decimal totals.
        departurePassengerCount.setText(orderInfo.getRouteId() + " Passengers X $" + departurePrice);

        departureTotal = orderInfo.getRouteId() * departurePrice;
        departureDiscountTotal = orderInfo.getRouteId() * departureDiscountedPrice;
        departurePriceText.setText("$" + AppUtils.formatTwoDecimals(departureTotal));

        //update orderInfo
        orderInfo.setPrice(departurePrice);
        // These per-leg values stay on orderInfo alongside the grand totals that startPayment adds
        // later.
        orderInfo.setBaseFare(departureTotal);
        orderInfo.setExtraFee(departureDiscountTotal);
        orderInfo.setCreatedAt(departureFareId);
    }

    /**
     * Works like bindDepartureDetails for the return leg, using getMaxSeats as the passenger count
     * and the return prices. Example: 2 passengers at 5.99 with a discounted price of 4.99 give
     * returnTotal 11.98 and returnDiscountTotal 9.98.
     */
    private void bindReturnDetails() {
        if (orderInfo.getSeatClass().equalsIgnoreCase("D")) {
            returnTitle.setText("Ride to " + orderInfo.getTripType());
            returnDate.setText(AppUtils.datePrefix(orderInfo.getOriginStop()));
            returnTimeRange.setText("We'll get you to the bus stop 15 minutes before the bus departs. We'll share the exact pickup time on the day of the trip.");
        } else {
            returnTitle.setText("Ride From " + orderInfo.getTicketCode());
            returnDate.setText(orderInfo.getOriginStop());
            returnTimeRange.setText("Your cab will be waiting for you at the bus stop.");
        }

        returnPickAddress.setText(orderInfo.getTicketCode());
        returnDropAddress.setText(orderInfo.getTripType());
        returnLuggageCount.setText("Pieces of Luggage: " + orderInfo.getAvailableSeats());
        returnPassengerCount.setText(orderInfo.getMaxSeats() + " Passengers X $" + returnPrice);

        returnTotal = orderInfo.getMaxSeats() * returnPrice;
        returnDiscountTotal = orderInfo.getMaxSeats() * returnDiscountedPrice;
        returnCostText.setText("$" + AppUtils.formatTwoDecimals(returnTotal));

        //update orderInfo
        orderInfo.setTaxAmount(returnPrice);
        orderInfo.setLuggageFee(returnTotal);
        orderInfo.setInsuranceFee(returnDiscountTotal);
        orderInfo.setUpdatedAt(returnFareId);
    }

    /**
     * Re-reads wallet state from preferences on each call, so it can run again when activation
     * screens return. Both sections are hidden first, and with a positive balance only one is
     * shown: the login prompt for guests, or the wallet row for signed-in users.
     */
    private void refreshWalletSection() {
        prefs = getApplicationContext().getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
        walletActiveState = prefs.getInt("isWalletActive", 0);
        isGuestLogin = prefs.getBoolean("isGuestLogin", false);
        // The balance is stored as a float and widened to double here.
        walletBalance = prefs.getFloat("walletBalance", 0);
        // When the key is absent, guestMedium keeps its previous value.
        if (prefs.contains("guestMedium"))
            guestMedium = prefs.getInt("guestMedium", 0);

        walletInfoLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);
        // With no balance, neither wallet section appears, but the submit label is still refreshed
        // below.
        if (walletBalance > 0) {
            if (isGuestLogin) {
                loginLayout.setVisibility(View.VISIBLE);
                SpannableString content = new SpannableString("Login to use your wallet credits");
                // The span from 0 to 6 covers "Login" and the space after it.
                content.setSpan(new UnderlineSpan(), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4eab50)), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                loginForWalletText.setText(content);
                loginForWalletText.setOnClickListener(v -> onWalletLoginClick(v));
            } else {
                walletInfoLayout.setVisibility(View.VISIBLE);
                if (walletActiveState > 0) {
                    walletAmount.setText("Use Tranzo Wallet Money\n($" + AppUtils.formatTwoDecimals(walletBalance) + " Balance)");
                    walletSelectIcon.setVisibility(View.VISIBLE);
                    walletSelectIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap flips the choice, and the icon and label are redrawn right
                            // away.
                            creditUsed = !creditUsed;
                            updateSubmitButton();
                        }
                    });
                } else {
                    SpannableString content = new SpannableString("Tranzo Wallet ($" + AppUtils.formatTwoDecimals(walletBalance) + " Balance) \nActivate Tranzo Wallet to use credits");
                    // highlight the trailing 37-character activation prompt
                    content.setSpan(new UnderlineSpan(), content.length() - 37, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4eab50)), content.length() - 37, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    walletAmount.setText(content);
                    walletSelectIcon.setVisibility(View.GONE);
                    walletAmount.setOnClickListener(v -> onWalletActivateClick(v));
                }
            }
        }

        // This runs for every branch, so the icon and button label always match creditUsed.
        updateSubmitButton();
    }

    /**
     * The payable amount is the discounted grand total, minus the wallet balance when credit is
     * used. A larger balance leaves 0, and an equal one subtracts to 0. Example: a total of 17.97
     * with a balance of 5.00 and credit used shows "Proceed to Pay ($12.97)"; a balance of 20.00
     * shows "Proceed to Book Ride". The local payableAmount shadows the field of the same name,
     * whose text is set in refreshTotals.
     */
    private void updateSubmitButton() {
        double payableAmount = 0;
        if (!creditUsed) {
            payableAmount = grandDiscountTotal;
            walletSelectIcon.setImageResource(R.drawable.unchecked_round_trip);
        } else if (walletBalance > grandDiscountTotal) {
            walletSelectIcon.setImageResource(R.drawable.checked_round_trip);
        } else {
            payableAmount = grandDiscountTotal - walletBalance;
            walletSelectIcon.setImageResource(R.drawable.checked_round_trip);
        }

        if (payableAmount == 0) {
            submitButton.setText("Proceed to Book Ride");
        } else {
            submitButton.setText("Proceed to Pay ($" + AppUtils.formatTwoDecimals(payableAmount) + ")");
        }
    }

    /**
     * Reads the departure fare from entry 0 and the return fare from entry 1, matching the order
     * requestFares used.
     */
    @Override
    public void onResult(boolean status, JSONObject json, int statusCode) {
        // On a failed or empty reply, the fare fields keep their static values and refreshTotals
        // does not run, so the summary stays hidden.
        if (status && json != null) {
            try {
                JSONArray fares = json.getJSONArray("fares");
                JSONObject fare = fares.getJSONObject(0);
                // optDouble without a default yields NaN when price is missing. The discounted
                // price falls back to the regular price, and a missing id becomes 0.
                departurePrice = fare.optDouble("price");
                departureDiscountedPrice = fare.optDouble("discountedPrice", departurePrice);
                departureFareId = fare.optLong("id");
                // A single-entry reply leaves the return fields at their earlier values.
                if (fares.length() > 1) {
                    JSONObject returnFare = fares.getJSONObject(1);
                    returnPrice = returnFare.optDouble("price");
                    returnDiscountedPrice = returnFare.optDouble("discountedPrice", returnPrice);
                    returnFareId = returnFare.optLong("id");
                }
                // Runs only when the reply parsed, so the summary is shown with fresh fares.
                refreshTotals();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
    }

    /**
     * Request code 1003 makes onActivityResult turn on creditUsed if the wallet became active
     * while the popup was open.
     */
    public void openWalletActivationPopup() {
        Intent intent = new Intent(this, WalletActivationPopup.class);
        intent.putExtra("userEmail", orderInfo.getRouteName());
        intent.putExtra("screen_name", "TripSummaryActivity");
        startActivityForResult(intent, 1003);
    }

    /**
     * Binds the departure card when getBookingId has text and the return card when getTicketCode
     * has text, then sums both legs. When the discounted sum differs, the full total is shown
     * struck through; for example, 17.97 and 14.97 show $17.97 struck out and $14.97 payable.
     */
    public void refreshTotals() {
        if (orderInfo.getBookingId() != null && orderInfo.getBookingId().length() > 0) {
            departureLayout.setVisibility(View.VISIBLE);
            bindDepartureDetails();
        }
        if (orderInfo.getTicketCode() != null && orderInfo.getTicketCode().length() > 0) {
            returnLayout.setVisibility(View.VISIBLE);
            bindReturnDetails();
        }

        grandTotal = departureTotal + returnTotal;
        grandDiscountTotal = departureDiscountTotal + returnDiscountTotal;

        totalAmount.setText("$" + AppUtils.formatTwoDecimals(grandTotal));
        if (grandTotal != grandDiscountTotal) {
            totalAmount.setPaintFlags(totalAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            totalAmount.setVisibility(View.VISIBLE);
        } else {
            totalAmount.setVisibility(View.GONE);
        }
        payableAmount.setText("$" + AppUtils.formatTwoDecimals(grandDiscountTotal));
        updateSubmitButton();

        // The scroll view is revealed only here, after fares have been applied.
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Request code 1002 returns from wallet activation, 1003 from the popup, 1311 from payment and
     * 1004 from registration.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            refreshWalletSection();
        } else if (requestCode == 1003) {
            // prefs was set by refreshWalletSection during onCreate, so it is assigned by the time
            // this runs.
            if (prefs.getInt("isWalletActive", 0) > 0)
                creditUsed = true;

            refreshWalletSection();
        } else if (requestCode == 1311 && resultCode == 101) {
            setResult(101);
            finish();
        } else if (requestCode == 1004 && resultCode == 3) {
            // Re-reads the user id that registration stored, then goes straight to payment.
            userId = getApplicationContext().getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE).getLong("user_id", 0);
            startPayment();
        }
    }

    /**
     * Views must be bound before loadUserAndTripData hides the leg layouts and before
     * refreshWalletSection fills the wallet row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d_to_d_trip_summary);

        bindViews();
        setToolbarTitle(getString(R.string.trip_summary));
        loadUserAndTripData();
        refreshWalletSection();
        attachScrollView(scrollView);
    }
}
