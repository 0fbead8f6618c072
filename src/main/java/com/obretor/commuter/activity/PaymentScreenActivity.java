/*
 * Runs checkout for a booking. onCreate reads the order, voucher, coupon, passenger and add-on
 * extras, and submitOrder posts an order payload through PaymentOrderHandler.
 * handleBookingResponse stores the order number, amount, reservation ids and payment method code
 * in fields, then picks a payment path by that code: a Stripe PaymentSheet, a Braintree drop-in,
 * or CreditCardFormActivity. Each path builds paymentData from those stored fields and posts it
 * through TransactionResponseHandler, so the payment paths rely on handleBookingResponse having
 * run first. handleTransactionResult routes to a status screen or back to MainActivity, and any
 * non-OK activity result releases the held reservations.
 */
package com.obretor.commuter.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adyen.checkout.cse.EncryptedCard;
import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.PaymentMethodNonce;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.AddOnOrder;
import com.obretor.commuter.models.PassengerDetails;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.webservices.AppController;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import app.util.AppUtils;

import app.data.CommuterContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.booking3.ReservationReleaser;
import app.booking3.QueryBuilder;
import app.booking3.PaymentOrderHandler;
import app.booking3.TransactionResponseHandler;

import com.adyen.checkout.cse.CardEncrypter;
import com.adyen.checkout.cse.UnencryptedCard;

import app.places.IpAddressLookup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DropInListener so the Braintree DropInClient created in launchBraintreeDropIn can
 * report back through onDropInSuccess and onDropInFailure.
 */
public class PaymentScreenActivity extends AppCompatActivity implements DropInListener {

    /**
     * Built in onCreate. launchStripePaymentSheet presents it, and onPaymentSheetResult receives
     * the outcome.
     */
    private PaymentSheet paymentSheet;
    OrderInfo orderInfo;

    /**
     * Order number from the booking response. It is sent with every transaction and is also the
     * order id on the Adjust revenue event.
     */
    String orderNo;
    /**
     * Set by handleBookingResponse in Locale.ENGLISH two-decimal form, so 12.5 becomes "12.50" and
     * Double.parseDouble can read it back when revenue is reported.
     */
    String amount;
    String secondaryRef;
    private String couponId;
    /**
     * Code from the booking response that selects the payment path: S, BT, or A, AN, LA, LAC for
     * the card form. onActivityResult also uses it to choose encrypted or plain card fields.
     */
    String paymentMethodCode;
    ArrayList<String> passengerNames;
    /**
     * Rebuilt by each payment submission. handleTransactionResult adds the transaction id and
     * passes its text to the status screen. While it is still null, a failure code sends the user
     * to MainActivity instead.
     */
    JSONObject paymentData;
    private FirebaseAnalytics firebaseAnalytics;
    final int requestCodeOrder = 1001;
    final int requestCodeSelect = 1002;
    /**
     * Request code for CreditCardFormActivity. onActivityResult builds a card transaction only
     * when the returned code matches it.
     */
    final int requestCodeCreditCard = 1004;
    final int requestCodeCompose = 1006;
    String departureDate = "";
    String returnDate = "";
    /**
     * Reservation ids from the booking response. They are attached to the ticket detail or payment
     * data and, when non-null, released on any non-OK activity result.
     */
    JSONArray reservationIds = null;
    /**
     * Read from the extras and sent as postDepartureAddOnPurchase on every order payload.
     */
    private boolean postDepartureAddOn;
    private String addOnOrderInfo;
    /**
     * Starts empty so that submitOrder can call size() when the extras hold no addOnOrderList.
     */
    ArrayList<AddOnOrder> addOnOrders = new ArrayList<>();
    /**
     * Filled by submitOrder for ticket orders. The Stripe and Braintree paths attach it to
     * paymentData only when it has at least one key.
     */
    JSONObject ticketDetail = new JSONObject();
    /**
     * Parsed from the voucher_detail extra. It stays null when that extra is absent.
     */
    JSONObject voucherDetail = null;
    /**
     * Read from the checkoutBundle extra. handleBookingResponse may overwrite its amountPayable
     * and tax, the card path logs it to Firebase, and the success screen receives it.
     */
    Bundle checkoutBundle = null;
    ArrayList<PassengerDetails> passengerDetails = null;
    /**
     * Zero unless the addOnOrderId extra is set. A positive value marks a card payment as an
     * add-on purchase and moves reservation_ids to the top level of the payload.
     */
    private int addOnOrderId = 0;

    // Define the callback for what to do when Payment Sheet returns a result
    private void onPaymentSheetResult(PaymentSheetResult paymentSheetResult) {
        // Only a completed sheet leads to a transaction post. Cancel and failure both just close
        // the screen.
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            // submit Booking
            submitStripeTransaction();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            finish();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            finish();
        }
    }

    /**
     * The sheet has already collected the payment, so this payload carries no nonce or card
     * fields. It holds only the order, amount, session id, IP, guest flags and ticket detail.
     */
    private void submitStripeTransaction() {
        // Pushes the same CleverTap event as the Braintree and card paths.
        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_pay_final_amount));
        BaseBundle bundle = new Bundle();
        bundle.putString("currency", amount);
        bundle.putString("payment_type", "Stripe");
        // QueryBuilder's query string is appended to the fixed transaction endpoint.
        String transactionURL = "https://api.transit.example/svc/wsapi/chkout/trx" + new QueryBuilder().build();
        // Empty string when the preference was never stored.
        String sessionId = AppController.getInstance().prefs.getString("KOUNT_SESSION_ID", "");
        String ip = IpAddressLookup.getLocalIpAddress(getApplicationContext());
        paymentData = new JSONObject();
        try {
            paymentData.put("order_no", orderNo);
            paymentData.put("amount", amount);
            paymentData.put("kount_session_id", sessionId);
            paymentData.put("user_ip", ip);
            // Guest settings apply only when prefs exist, isGuestLogin is stored and true, and
            // send_guest_email is stored. In that case save_card is 0, otherwise it is 1.
            if (AppController.getInstance().prefs != null && AppController.getInstance().prefs.contains("isGuestLogin") && AppController.getInstance().prefs.getBoolean("isGuestLogin", false)
                    && AppController.getInstance().prefs.contains("send_guest_email")) {
                paymentData.put("is_guest_login", 1);
                paymentData.put("send_guest_email", AppController.getInstance().prefs.getInt("send_guest_email", 0));
                paymentData.put("save_card", 0);
            } else {
                paymentData.put("save_card", 1);
            }
            paymentData.put("client_id", getResources().getString(R.string.client_id));

            // Ticket detail is attached only when submitOrder filled it, so a voucher-only order
            // sends none.
            if (ticketDetail != null && ticketDetail.length() != 0) {
                paymentData.put("ticket_detail", ticketDetail);
                ticketDetail.put("reservation_ids", reservationIds);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The activity passes itself to the handler along with the payload.
        new TransactionResponseHandler(this).postTransaction(transactionURL, paymentData);
    }

    /**
     * Builds the order payload from the values onCreate read out of the extras and posts it. A
     * null orderInfo means a voucher order without ticket detail. An exception in the outer steps
     * is printed and ends the method without posting. One thrown inside the ticket branch only
     * skips the rest of that branch.
     */
    private void submitOrder(OrderInfo orderInfo, String dateString, String returnDateString, List<String> passengerList, boolean isDiscountedTicket, String couponId, double resultantAmount, String userEnterCouponCode, boolean isCreditUsed, ArrayList<AddOnOrder> addOnOrderList) {
        try {
            String url = "https://api.transit.example/svc/wsapi/chkout/order" + new QueryBuilder().build();

            // Read here so that the bundle is set before postOrder receives it.
            checkoutBundle = getIntent().getExtras().getBundle("checkoutBundle");

            JSONObject orderDetailPayload = new JSONObject();
            // Voucher orders carry only voucher_detail at this point. The ticket branch fills the
            // shared ticketDetail field, which the payment paths reuse later.
            if(orderInfo == null){
                if(voucherDetail != null){
                    orderDetailPayload.put("voucher_detail", voucherDetail);
                }
            }else{
                try {
                    ticketDetail.put("up_id", orderInfo.getUpId());
                    ticketDetail.put("down_id", orderInfo.getDownId());
                    ticketDetail.put("up_pass_id", orderInfo.getUpPassId());
                    ticketDetail.put("down_pass_id", orderInfo.getDownPassId());
                    // A missing date (a month pass) or an empty one is sent as JSON null rather than "".
                    String userDate = dateString == null || dateString.equalsIgnoreCase("") ? null : dateString;
                    ticketDetail.put("date", userDate);
                    // Only the first month in the list is sent, and null when the order has no
                    // months.
                    ticketDetail.put("month", orderInfo.getMonths() != null ? orderInfo.getMonths().get(0) : null);
                    ticketDetail.put("member_count", orderInfo.getMemberCount());
                    ticketDetail.put("up_pick_stop_id", orderInfo.getUpPickStop().stopId);
                    ticketDetail.put("up_drop_stop_id", orderInfo.getUpDropStop().stopId);
                    // Down-leg stops may be absent, so those ids fall back to null instead of
                    // throwing.
                    ticketDetail.put("down_pick_stop_id", orderInfo.getDownPickStop() != null ? orderInfo.getDownPickStop().stopId : null);
                    ticketDetail.put("down_drop_stop_id", orderInfo.getDownDropStop() != null ? orderInfo.getDownDropStop().stopId : null);
                    ticketDetail.put("return_date", returnDateString);
                // Decides whether this is a reschedule from the static AppController.orderInfo,
                // not from the parameter.
                if (AppController.orderInfo.isReschedule())
                    ticketDetail.put("reschedule_order_id", AppController.getInstance().getRescheduleOrderId());

                String initiator = null;
                // Get the name of the person who is purchasing the ticket
                try {
                    // initiator stays null when the query returns no cursor or no rows. The cursor
                    // is closed whenever one was returned.
                    Cursor cur = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                    if (cur != null && cur.moveToFirst()) {
                        initiator = cur.getString(cur.getColumnIndexOrThrow("name"));
                    }
                    if (cur != null)
                        cur.close();
                    // Guest flags go on the order payload here too, but signed-in users get no
                    // save_card fallback at this stage.
                    if (AppController.getInstance().prefs != null && AppController.getInstance().prefs.contains("isGuestLogin") && AppController.getInstance().prefs.getBoolean("isGuestLogin", false)
                            && AppController.getInstance().prefs.contains("send_guest_email")) {
                        orderDetailPayload.put("is_guest_login", 1);
                        orderDetailPayload.put("send_guest_email", AppController.getInstance().prefs.getInt("send_guest_email", 0));
                        orderDetailPayload.put("save_card", 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Long-distance orders send every entry of passengerDetails with name, country
                // code and phone, so passengerDetails must be non-null on this path.
                if (orderInfo.isLongDistance()) {
                    JSONArray passengers = new JSONArray();
                    for (int i = 0; i < passengerDetails.size(); i++) {
                        JSONObject passenger = new JSONObject();
                        String name = passengerDetails.get(i).getName();
                        String countryCode = passengerDetails.get(i).getCountryCode();
                        String mobile = passengerDetails.get(i).getPhone();
                        passenger.put("name", name);
                        passenger.put("country_code", countryCode);
                        passenger.put("phone", mobile);
                        passengers.put(passenger);
                    }
                    // orderInfo keeps the plain names from the passengerList extra, while the
                    // payload gets the detailed entries.
                    orderInfo.setPassengerNames(passengerList);
                    ticketDetail.putOpt("passengers", passengers);
                } else {
                    // Add the purchase initiator name as the only passenger
                    List<String> list = new ArrayList<>();
                    list.add(initiator);
                    orderInfo.setPassengerNames(list);
                }

                // L for long-distance routes, C otherwise.
                ticketDetail.put("route_type", orderInfo.isLongDistance() ? "L" : "C");

                if (isDiscountedTicket) {
                    if (couponId != null)
                        ticketDetail.put("coupon_id", couponId);
                        // Exact comparison: a resultantAmount of 0.0 sets free_ticket to 1, and
                        // any other value, such as 4.5, sets it to 0.
                        if (resultantAmount == 0.00)
                            ticketDetail.put("free_ticket", 1);
                        else
                            ticketDetail.put("free_ticket", 0);

                    if (userEnterCouponCode != null) {
                        // A code the user left empty is turned into null.
                        String userCouponCode = userEnterCouponCode.equalsIgnoreCase("") ? null : userEnterCouponCode;
                        ticketDetail.put("coupon_code", userCouponCode);
                    }
                }

                    orderDetailPayload.put("ticket_detail", ticketDetail);
                    if (voucherDetail != null)
                        orderDetailPayload.putOpt("voucher_detail", voucherDetail);
                orderDetailPayload.put("app_version", AppController.getInstance().getAppVersion());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // Set outside the ticket branch so voucher orders carry it too.
            orderDetailPayload.put("app_version", AppController.getInstance().getAppVersion());
            // credit_used appears only when it is true.
            if (isCreditUsed)
                orderDetailPayload.put("credit_used", isCreditUsed);
            orderDetailPayload.put("client_id", getString(R.string.client_id));
            if (addOnOrderList.size() > 0) {
                // if addOn purchase is present then create its jsonObject and add it to the root jsonObject
                JSONArray addOnOrderDetail = new JSONArray();
                // Each add-on becomes an object with id, tripId and qty, in list order.
                for (int i = 0; i < addOnOrderList.size(); i++) {
                    JSONObject addOnObject = new JSONObject();
                    int addOn_id = addOnOrderList.get(i).getId();
                    int tripId = addOnOrderList.get(i).getTripId();
                    int quantity = addOnOrderList.get(i).getQuantity();
                    addOnObject.put("id", addOn_id);
                    addOnObject.put("tripId", tripId);
                    addOnObject.put("qty", quantity);
                    addOnOrderDetail.put(addOnObject);
                }
                orderDetailPayload.putOpt("addOnOrders", addOnOrderDetail);
            }
            // These two keys are sent on every order, with addOnOrderId 0 when no add-on order was
            // passed in.
            orderDetailPayload.put("addOnOrderId", addOnOrderId);
            orderDetailPayload.put("postDepartureAddOnPurchase", postDepartureAddOn);
            if (orderInfo != null) {
                // The third postOrder argument is false when a departure date was given, and true
                // when it is null or empty.
                if (dateString != null && !dateString.equalsIgnoreCase("")) {
                    new PaymentOrderHandler(this).postOrder(url, orderDetailPayload, false, checkoutBundle);
                } else {
                    new PaymentOrderHandler(this).postOrder(url, orderDetailPayload, true, checkoutBundle);
                }
            } else {
                // Voucher orders put the coupon fields at the payload's top level, because there
                // is no ticket detail to hold them.
                if (voucherDetail != null) {
                    if (isDiscountedTicket) {
                        if (couponId != null)
                            orderDetailPayload.put("coupon_id", couponId);
                        if (resultantAmount == 0.00)
                            orderDetailPayload.put("free_ticket", 1);
                        else
                            orderDetailPayload.put("free_ticket", 0);

                        if (userEnterCouponCode != null) {
                            String userCouponCode = userEnterCouponCode.equalsIgnoreCase("") ? null : userEnterCouponCode;
                            orderDetailPayload.put("coupon_code", userCouponCode);
                        }
                    }
                    new PaymentOrderHandler(this).postOrder(url, orderDetailPayload, false, checkoutBundle);
                } else {
                    // With neither order info nor a voucher, the payload is posted without a
                    // checkout bundle.
                    new PaymentOrderHandler(this).postOrder(url, orderDetailPayload, false, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases all reservations when the payment is aborted or the customer returns from the
     * payment component.
     */
    private void releaseReservations() {
        String ids = "";
        try {
            // Joins the ids with commas, so ["r1","r2"] becomes "r1,r2", and hands them to
            // ReservationReleaser in a single call.
            for (int i = 0; i < reservationIds.length(); i++) {
                if (i == 0) {
                    ids = reservationIds.getString(i);
                } else
                    ids += "," + reservationIds.getString(i);
            }
            new ReservationReleaser(this).releaseReservations(ids);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With a non-empty client token, opens the Braintree drop-in with this activity as listener.
     * Otherwise it falls back to the card form under requestCodeCreditCard.
     */
    public void launchBraintreeDropIn(String token, String amount) {
        try {
            if (token != null && !token.isEmpty()) {
                DropInRequest dropInRequest = new DropInRequest();
                dropInRequest.K(true);
                DropInClient braintreeFragment = new DropInClient(this, token);
                braintreeFragment.setListener(this);
                braintreeFragment.launchDropIn(dropInRequest);
            } else {
                Intent ccFormIntent = new Intent(this, CreditCardFormActivity.class);
                startActivityForResult(ccFormIntent, requestCodeCreditCard);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The string passed in is used as the payment intent client secret. Without one, the card form
     * opens instead.
     */
    public void launchStripePaymentSheet(String clientSecret) {
        try {
            if (clientSecret != null && !clientSecret.isEmpty()) {
                PaymentSheet.Configuration configuration = new PaymentSheet.Configuration("Transit Co");
                paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
            } else {
                Intent ccFormIntent = new Intent(this, CreditCardFormActivity.class);
                startActivityForResult(ccFormIntent, requestCodeCreditCard);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only code 201 proceeds. It stores the order fields that the payment paths read later, then
     * dispatches on paymentMethodCode. Any other response code, or an unknown method code, closes
     * the screen.
     */
    public void handleBookingResponse(int responseCode, String responseStr, Double amount, String orderNo, String secondaryRef, JSONArray reservationIds, String paymentMethodCode, JSONObject price) {
        if (responseCode == 201) {
            // amountPayable uses the device locale, while the stored amount is forced to
            // Locale.ENGLISH so its dot separator parses later.
            String amountPayable = String.format("%.2f", amount);
            this.amount = String.format(Locale.ENGLISH, "%.2f", amount);
            this.orderNo = orderNo;
            this.secondaryRef = secondaryRef;
            this.reservationIds = reservationIds;
            this.paymentMethodCode = paymentMethodCode;
            // When the reply carries a price, the checkout bundle's amountPayable and tax are
            // replaced with the server values formatted by AppUtils.formatAmountOrZero.
            if (price != null) {
                try {
                    checkoutBundle.remove("amountPayable");
                    checkoutBundle.remove("tax");
                    double amountPaid = price.getDouble("amount");
                    checkoutBundle.putString("amountPayable", AppUtils.formatAmountOrZero(amountPaid));
                    checkoutBundle.putString("tax", AppUtils.formatAmountOrZero(price.getDouble("tax")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (paymentMethodCode != null && paymentMethodCode.equals("S")) {
                //payment method is Stripe, start Stripe payment flow
                launchStripePaymentSheet(responseStr);
            } else if (paymentMethodCode != null && paymentMethodCode.equals("BT")) {
                //Braintree payment
                launchBraintreeDropIn(responseStr, amountPayable);
            } else if (paymentMethodCode != null && (paymentMethodCode.equals("A") || paymentMethodCode.equals("AN") || paymentMethodCode.equals("LA") || paymentMethodCode.equals("LAC"))) {
                //card details are collected in the credit card form
                Intent ccFormIntent = new Intent(this, CreditCardFormActivity.class);
                if (price != null) {
                    // The price JSON travels to the card form as text under usdAmount.
                    ccFormIntent.putExtra("usdAmount", price.toString());
                }
                startActivityForResult(ccFormIntent, requestCodeCreditCard);
            } else {
                finish(); //payment method not available
            }

        } else {
            finish();
        }
    }

    /**
     * Only a 400 reply that carries an amount shows the fare-change dialog, and every other reply
     * closes the screen. The dialog ignores back presses and outside touches, so the user must
     * pick one of its three controls.
     */
    public void handleFareChangeResponse(int responseCode, final JSONObject response) throws JSONException {
        if (responseCode == 400 && response.has("amount")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customLayout = inflater.inflate(R.layout.dc_trails_popup, null);
            builder.setView(customLayout);
            TextView transactionStateString = (TextView) customLayout.findViewById(R.id.transactionStateString);
            ImageView transactionImage = (ImageView) customLayout.findViewById(R.id.trans_status_pic);
            transactionStateString.setText(getResources().getString(R.string.farechange_msg) + " $" + response.getDouble("amount"));
            // A new amount of exactly 0.0 shows the success image, and any other amount shows the
            // error image.
            if (response.getDouble("amount") == 0.0) {
                transactionImage.setImageResource(R.drawable.ic_cancellation_successful);
            } else {
                transactionImage.setImageResource(R.drawable.ic_cancellation_error);
            }
            Button cancelButton = (Button) customLayout.findViewById(R.id.cancel_btn);
            Button continueButton = (Button) customLayout.findViewById(R.id.continue_btn);
            ImageView layout_cancel_icon = (ImageView) customLayout.findViewById(R.id.cross_icon);
            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Continue restarts this activity with the same intent, so onCreate submits
                    // the order again.
                    dialog.dismiss();
                    finish();
                    startActivity(getIntent());
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel returns RESULT_OK with refresh set and the price response attached,
                    // so the caller can reload prices. The cross icon below does the same.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("refresh", true);
                    returnIntent.putExtra("PRICE_RESPONSE", response.toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            layout_cancel_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("refresh", true);
                    returnIntent.putExtra("PRICE_RESPONSE", response.toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Routes the transaction reply. 200 leads to the success status screen. 400, 404, 408 and 500
     * lead to the failure status screen when a payment was submitted. Anything else goes to
     * MainActivity with a server-error toast. Exceptions are swallowed.
     */
    public void handleTransactionResult(int responseCode, String transactionStr, final JSONObject response) {
        try {
            Intent intent;
            if (responseCode == 200) {
                intent = new Intent(getApplicationContext(), TransactionStatus.class);
                intent.putExtra("is_success", true);
                intent.putExtra("COUPON_ID", couponId);
                try {
                    // A missing or empty transaction id is recorded as NOT AVAILABLE, so the
                    // status screen always gets a value.
                    if (transactionStr != null && !transactionStr.equalsIgnoreCase(""))
                        paymentData.put("transactionId", transactionStr);
                    else
                        paymentData.put("transactionId", "NOT AVAILABLE");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (responseCode == 400 || responseCode == 500 || responseCode == 404 || responseCode == 408) {
                if (paymentData != null) {
                    intent = new Intent(getApplicationContext(), TransactionStatus.class);
                    intent.putExtra("is_success", false);
                    intent.putExtra("paymentData", paymentData.toString());
                    intent.putExtra("responseData", response.toString());
                    startActivity(intent);
                    return;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of
                    // stacking a new one, and isShowBookPassCall is passed to it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("isShowBookPassCall", true);
                    startActivity(intent);
                    return;
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isShowBookPassCall", true);
                startActivity(intent);
                return;
            }

            try {
                if (response.has("transaction_detail")) {
                    JSONObject res = response.getJSONObject("transaction_detail");
                    if (res.has("amount")) {
                        // The charged amount from transaction_detail replaces paymentData's amount
                        // in two-decimal form, so 9.5 becomes "9.50".
                        String formattedAmount = String.format(Locale.ENGLISH, "%.2f", res.getDouble("amount"));
                        paymentData.put("amount", formattedAmount);
                    }
                }

                AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                // Revenue uses the stored booking amount, not the transaction amount. The currency
                // is CAD only when the reply's currency is "C$", and USD otherwise, including when
                // the key is absent.
                if (response.has("currency")) {
                    String currency = response.getString("currency");
                    if (currency.equals("C$")) {
                        adjustEvent.setRevenue(Double.parseDouble(amount), "CAD");
                    } else {
                        adjustEvent.setRevenue(Double.parseDouble(amount), "USD");
                    }
                } else {
                    adjustEvent.setRevenue(Double.parseDouble(amount), "USD");
                }
                adjustEvent.setOrderId(orderNo);
                Adjust.trackEvent(adjustEvent);

                // Only the 200 path reaches this point, because every other branch starts its own
                // screen and returns.
                intent.putExtra("paymentData", paymentData.toString());
                intent.putExtra("responseData", response.toString());
                intent.putExtra("checkoutBundle", checkoutBundle);
                startActivity(intent);
            } catch (Exception ignored) {
                // errors while reporting the result are ignored
            }
        } catch (Exception ignored) {
            // errors while preparing the result screen are ignored
        }
    }

    // only used when braintree SDK is used
    // Logic implementation for onDropInSuccess that will be called just after user presses "pay"
    @Override
    public void onDropInSuccess(@NonNull DropInResult dropInResult) {
        // Builds the same payload as the Stripe path plus the drop-in nonce. Nothing is posted
        // when the result carries no nonce.
        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_pay_final_amount));
        PaymentMethodNonce paymentMethodNonce = dropInResult.getPaymentMethodNonce();
        Bundle bundle = new Bundle();
        bundle.putString("currency", amount);
        if (paymentMethodNonce != null)
            bundle.putString("payment_type", paymentMethodNonce.toString());
        // Logged under add_payment_info, with the stored amount under the currency key.
        firebaseAnalytics.logEvent("add_payment_info", bundle);
        if (paymentMethodNonce != null) {
            String nonce = paymentMethodNonce.getString();
            String transactionURL = "https://api.transit.example/svc/wsapi/chkout/trx" + new QueryBuilder().build();
            String sessionId = AppController.getInstance().prefs.getString("KOUNT_SESSION_ID", "");
            String ip = IpAddressLookup.getLocalIpAddress(getApplicationContext());
            paymentData = new JSONObject();
            try {
                paymentData.put("order_no", orderNo);
                paymentData.put("amount", amount);
                paymentData.put("nonce", nonce);
                paymentData.put("kount_session_id", sessionId);
                paymentData.put("user_ip", ip);
                if (AppController.getInstance().prefs != null && AppController.getInstance().prefs.contains("isGuestLogin") && AppController.getInstance().prefs.getBoolean("isGuestLogin", false)
                        && AppController.getInstance().prefs.contains("send_guest_email")) {
                    paymentData.put("is_guest_login", 1);
                    paymentData.put("send_guest_email", AppController.getInstance().prefs.getInt("send_guest_email", 0));
                    paymentData.put("save_card", 0);
                } else {
                    paymentData.put("save_card", 1);
                }
                paymentData.put("client_id", getResources().getString(R.string.client_id));
                if (ticketDetail != null && ticketDetail.length() != 0) {
                    paymentData.put("ticket_detail", ticketDetail);
                    ticketDetail.put("reservation_ids", reservationIds);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            new TransactionResponseHandler(this).postTransaction(transactionURL, paymentData);
        }
    }

    @Override
    public void onDropInFailure(@NonNull Exception e) {
        // Drop-in failures are not handled
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, whatever its request code, releases held reservations and closes the
        // screen. An OK result acts only for the card form.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCodeCreditCard) {
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_pay_final_amount));
                BaseBundle bundle = new Bundle();
                bundle.putString("currency", amount);
                bundle.putString("payment_type", "CreditCard");
                JSONObject cardInfo = new JSONObject();
                String cardHolder = data.getStringExtra("holder");
                String cardNumber = data.getStringExtra("cardNumber");
                String cvv = data.getStringExtra("cvv");
                String zip = data.getStringExtra("zip");
                String expiry = data.getStringExtra("expiry");
                // For A, LA and LAC, the card fields are encrypted with the Adyen CardEncrypter
                // before sending. Other codes, such as AN, send the raw number, code and combined
                // expiry instead.
                if (paymentMethodCode.equals("A") || paymentMethodCode.equals("LA") || paymentMethodCode.equals("LAC")) {
                    String expiryMonth = data.getStringExtra("expiryMonth");
                    String expiryYear = data.getStringExtra("expiryYear");
                    // The expiry year is prefixed with 20, so a form value of 27 is sent as 2027.
                    UnencryptedCard ecd = new UnencryptedCard.Builder().setNumber(cardNumber).setExpiryMonth(expiryMonth)
                            .setExpiryYear("20" + expiryYear).setCvc(cvv).setHolderName(cardHolder).build();
                    String publicKey;
                    switch (paymentMethodCode) {
                        case "A":
                            publicKey = "ADYEN_CLIENT_ENCRYPTION_PUBLIC_KEY";
                            break;
                        case "LA":
                        case "LAC":
                            publicKey = "";
                            break;
                        default:
                            publicKey = "";
                    }
                    EncryptedCard encryptedCard = CardEncrypter.encryptFields(ecd, publicKey);
                    try {
                        cardInfo.put("holder", cardHolder);
                        cardInfo.put("zip", zip);
                        cardInfo.put("encr_number", encryptedCard.getEncryptedCardNumber());
                        cardInfo.put("encr_code", encryptedCard.getEncryptedSecurityCode());
                        cardInfo.put("encr_exp_month", encryptedCard.getEncryptedExpiryMonth());
                        cardInfo.put("encr_exp_year", encryptedCard.getEncryptedExpiryYear());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        cardInfo.put("holder", cardHolder);
                        cardInfo.put("zip", zip);
                        cardInfo.put("number", cardNumber);
                        cardInfo.put("code", cvv);
                        cardInfo.put("expiry", expiry);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                String transactionURL = "https://api.transit.example/svc/wsapi/chkout/trx" + new QueryBuilder().build();
                String sessionId = AppController.getInstance().prefs.getString("KOUNT_SESSION_ID", "");
                String ip = IpAddressLookup.getLocalIpAddress(getApplicationContext());
                paymentData = new JSONObject();
                try {
                    Log.d("#PaymentScreenTag", "luggageOrderId = " + addOnOrderId);
                    paymentData.put("order_no", orderNo);
                    paymentData.put("amount", amount);
                    paymentData.put("card_info", cardInfo);
                    paymentData.put("kount_session_id", sessionId);
                    // A positive addOnOrderId marks the payment as an add-on purchase.
                    if (addOnOrderId > 0)
                        paymentData.put("addOnPurchase", true);
                    paymentData.put("user_ip", ip);
                    if (AppController.getInstance().prefs != null && AppController.getInstance().prefs.contains("isGuestLogin") && AppController.getInstance().prefs.getBoolean("isGuestLogin", false)
                            && AppController.getInstance().prefs.contains("send_guest_email")) {
                        paymentData.put("is_guest_login", 1);
                        paymentData.put("send_guest_email", AppController.getInstance().prefs.getInt("send_guest_email", 0));
                        paymentData.put("save_card", 0);
                    } else {
                        paymentData.put("save_card", 1);
                    }
                    paymentData.put("client_id", getResources().getString(R.string.client_id));
                    ticketDetail.put("reservation_ids", reservationIds);

                    // Ticket detail is sent only for a non-add-on payment with a filled ticket.
                    // Otherwise the reservation ids go at the top level of the payload.
                    if (addOnOrderId == 0 && ticketDetail != null && ticketDetail.length() != 0) {
                            paymentData.put("ticket_detail", ticketDetail);
                    } else {
                        paymentData.put("reservation_ids", reservationIds);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PaymentScreenActivity.this);
                // The checkout bundle itself is logged as the event's parameters.
                mFirebaseAnalytics.logEvent("add_payment_info", checkoutBundle);

                // Revenue parameters are collected but not sent anywhere
                if(checkoutBundle != null && checkoutBundle.containsKey("ticketCost")){
                    Map<String, Object> param = new HashMap<>();
                    param.put("ticketCost", checkoutBundle.getString("ticketCost"));
                    param.put("bookingFee", checkoutBundle.getString("bookingFee"));
                    param.put("facilityFee", checkoutBundle.getString("facilityFee"));
                    param.put("af_revenue", checkoutBundle.getString("amountPayable"));
                    if (AppController.getInstance().getCampaignId() != null) {
                        param.put("campaign_id", AppController.getInstance().getCampaignId());
                        param.put("campaign_name", AppController.getInstance().getCampaignName());
                    }
                }
                // Posted for every OK card-form result, after the analytics steps.
                new TransactionResponseHandler(this).postTransaction(transactionURL, paymentData);

            }
        }else {
            if (reservationIds != null)
                releaseReservations();
            finish();
        }
        // The superclass runs after this handling, for both outcomes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_screen);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        android.os.Bundle extras = getIntent().getExtras();
        // Without extras, no order is submitted, but the payment sheet below is still built.
        if (extras != null) {
            try {
                addOnOrderInfo = extras.getString("addOnOrderInfo", "");
                postDepartureAddOn = extras.getBoolean("postDepartureAddOnPurchase", false);
                // getInt gives 0 when the key is absent, which keeps the payment from being
                // treated as an add-on purchase.
                addOnOrderId = extras.getInt("addOnOrderId");
                String voucherDetailStr = extras.getString("voucher_detail", null);
                if (voucherDetailStr != null)
                    voucherDetail = new JSONObject(voucherDetailStr);
                orderInfo = extras.getParcelable("orderInfo");
                departureDate = extras.getString("dateString");
                returnDate = extras.getString("returnDateString");
                boolean isDiscountedTicket = extras.getBoolean("isDiscountedTicket", false);
                couponId = extras.getString("couponId", null);
                double resultantAmount = extras.getDouble("resultantAmount");
                String userEnterCouponCode = extras.getString("userEnterCouponCode", null);
                passengerNames = extras.getStringArrayList("passengerList");
                // Replaced only when the key is present, so the empty default list stands
                // otherwise.
                if(extras.containsKey("addOnOrderList")){
                    addOnOrders = extras.getParcelableArrayList("addOnOrderList");
                }
                passengerDetails = extras.getParcelableArrayList("psgrDetailList");
                boolean creditUsed = extras.getBoolean("credit_used", false);
                submitOrder(orderInfo, departureDate, returnDate, passengerNames, isDiscountedTicket, couponId, resultantAmount, userEnterCouponCode, creditUsed, addOnOrders);
                // Covers the case where submitOrder threw before reading the checkout bundle.
                if(checkoutBundle == null){
                    checkoutBundle = getIntent().getExtras().getBundle("checkoutBundle");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Built after the order is submitted, with onPaymentSheetResult as its result callback.
        paymentSheet = new PaymentSheet(PaymentScreenActivity.this, this::onPaymentSheetResult);
    }

    /**
     * Registered as a field initializer, which AndroidX allows because registration happens before
     * the activity starts. The callback reads the card fields only when the result is OK.
     */
    ActivityResultLauncher<Intent> cardFormLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                Intent intent = result.getData();
                String cardHolder = intent.getStringExtra("holder");
                String cardNumber = intent.getStringExtra("cardNumber");
                String cvv = intent.getStringExtra("cvv");
                String zip = intent.getStringExtra("zip");
            }
        }
    });
}
