/*
 * Places a door-to-door cab order from the TripBooking in the intent, collects payment for it and
 * opens a status screen. onCreate reads the extras and calls placeOrder, which builds the order
 * JSON and posts it through DToDPaymentHandler. onOrderCreated receives the created order and
 * stores its number, amount, reference and reserved ids in fields. Payment then comes from the
 * Braintree drop-in (onDropInSuccess) or from CreditCardFormActivity (onActivityResult), and both
 * build paymentData and post it through PaymentSubmitter. showTransactionStatus turns a status
 * code into the success screen, the failure screen or a return to MainActivity; it expects
 * paymentData to exist already.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.PaymentMethodNonce;
import com.obretor.commuter.R;
import com.obretor.commuter.models.TripBooking;
import com.obretor.commuter.webservices.AppController;

import app.booking3.DToDPaymentHandler;
import app.booking3.PaymentSubmitter;
import app.booking3.QueryBuilder;
import app.booking3.ReservationReleaser;
import app.social.login.BaseActivity;
import app.places.IpAddressLookup;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DropInListener so the drop-in reports back through onDropInSuccess and
 * onDropInFailure.
 */
public class DTODPaymentScreenActivity extends BaseActivity implements DropInListener {

    /**
     * Booking read from the extras; it feeds both order entries and is forwarded to the status
     * screen as D_TO_D_DATA.
     */
    TripBooking orderInfo;
    /**
     * orderNo, amount and paymentRef are null until onOrderCreated sets them from a 201 response.
     */
    String orderNo, amount, paymentRef;
    /**
     * Rebuilt on every payment attempt; showTransactionStatus later adds transactionId and may
     * replace amount.
     */
    JSONObject paymentData;
    final int dropInRequestCode = 1003;
    /**
     * Being final with a constant initializer lets it serve as the case label in onActivityResult.
     */
    final int creditCardRequestCode = 1004;
    /**
     * Stays null until an order is created; onActivityResult uses the null to skip releasing
     * reservations.
     */
    JSONArray orderIds = null;
    private String logTag = getClass()
            .getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_screen);

        Bundle extras = getIntent().getExtras();
        // With no extras, no order is placed and the screen only shows its layout.
        if (extras != null) {
            try {
                orderInfo = (TripBooking) extras.getSerializable("orderInfo");
                boolean isCreditsUsed = extras.getBoolean("credit_used", false);
                boolean guestLogin = extras.getBoolean("guest_login_flow", false);

                placeOrder(orderInfo, isCreditsUsed, guestLogin);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void placeOrder(final TripBooking orderInfo, boolean isCreditsUsed, boolean guestLogin) {
        try {
            QueryBuilder qBuilder = new QueryBuilder();

            // The session query string is appended to each endpoint in this class.
            String query = qBuilder.sessionQuery();
            String url = "https://api.shuttle.example/transit/wsapi/cab/order" + query;
            JSONObject jObj = new JSONObject();

            JSONArray jArrayOrders = new JSONArray();

            // The pickup entry is added only when the booking id is non-empty and the drop entry
            // only when the ticket code is non-empty, so cabOrder can hold two, one or zero
            // entries.
            if (orderInfo.getBookingId() != null && orderInfo.getBookingId().length() > 0) {
                JSONObject pickUpOrder = buildPickupOrderJson();
                jArrayOrders.put(pickUpOrder);
            }

            if (orderInfo.getTicketCode() != null && orderInfo.getTicketCode().length() > 0) {
                JSONObject dropOffOrder = buildDropOrderJson();
                jArrayOrders.put(dropOffOrder);
            }
            jObj.put("creditUsed", isCreditsUsed);

            // For non-guests the isGuestLogin key is left out rather than sent as 0.
            if (guestLogin)
                jObj.put("isGuestLogin", 1);

            // Each key takes the value of the getter on its line exactly as written, so changing a
            // getter here changes what the server receives.
            jObj.put("contactPerson", orderInfo.getDropoffAddress());
            jObj.put("contactNumber", orderInfo.getPickupAddress());
            jObj.put("appVersion", AppController.getInstance().getSessionToken());
            jObj.put("clientId", 2);
            jObj.put("cabOrder", jArrayOrders);

            DToDPaymentHandler pay = new DToDPaymentHandler(this, orderInfo);
            pay.requestPayment(url, jObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the orderInfo field, not the placeOrder parameter; onCreate passes that same field, so
     * both refer to one booking.
     */
    private JSONObject buildPickupOrderJson() {
        JSONObject jObjOrder = new JSONObject();
        try {
            jObjOrder.put("passRef", orderInfo.getCurrency());
            jObjOrder.put("tripId", orderInfo.getSeatCount());
            jObjOrder.put("stopId", orderInfo.getAdultCount());
            jObjOrder.put("seats", orderInfo.getRouteId());
            jObjOrder.put("luggage", orderInfo.getStopId());
            jObjOrder.put("instructionToDriver", orderInfo.getVehicleNumber());
            jObjOrder.put("rideLat", orderInfo.getOriginLat());
            jObjOrder.put("rideLong", orderInfo.getOriginLng());
            jObjOrder.put("fareId", orderInfo.getCreatedAt());

            // The status value chooses rideLocation: "D" in any case gives the booking id,
            // anything else the customer name. A null status throws here, the catch logs it and
            // the partly filled object is still returned.
            if (orderInfo.getBookingStatus().equalsIgnoreCase("D")) {
                jObjOrder.put("rideLocation", orderInfo.getBookingId());
            } else {
                jObjOrder.put("rideLocation", orderInfo.getCustomerName());
            }
            // pickDropType carries the same status value that chose the branch above.
            jObjOrder.put("pickDropType", orderInfo.getBookingStatus());
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return jObjOrder;
    }

    /**
     * Same key layout as the pickup entry, filled from the return-leg getters and switched on the
     * seat class.
     */
    private JSONObject buildDropOrderJson() {
        JSONObject jObjOrder = new JSONObject();
        try {
            jObjOrder.put("passRef", orderInfo.getPaymentMethod());
            jObjOrder.put("tripId", orderInfo.getChildCount());
            jObjOrder.put("stopId", orderInfo.getInfantCount());
            // The value put here is always replaced, because put overwrites an existing key and
            // one branch below always runs; for class "D" both values are the ticket code.
            jObjOrder.put("rideLocation", orderInfo.getTicketCode());
            jObjOrder.put("seats", orderInfo.getMaxSeats());
            jObjOrder.put("luggage", orderInfo.getAvailableSeats());
            jObjOrder.put("instructionToDriver", orderInfo.getReturnDriverInstructions());
            jObjOrder.put("rideLat", orderInfo.getLuggageWeight());
            jObjOrder.put("rideLong", orderInfo.getDiscountRate());
            jObjOrder.put("fareId", orderInfo.getUpdatedAt());

            if (orderInfo.getSeatClass().equalsIgnoreCase("D")) {
                jObjOrder.put("rideLocation", orderInfo.getTicketCode());
            } else {
                jObjOrder.put("rideLocation", orderInfo.getTripType());
            }
            jObjOrder.put("pickDropType", orderInfo.getSeatClass());
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return jObjOrder;
    }


    /**
     * Opens the Braintree drop-in, or the card form when there is no client token
     */
    public void launchDropIn(final String clientToken, final String price) {
        try {
            // A null or empty token selects the in-app card form, started for a result with
            // creditCardRequestCode so onActivityResult can read the card fields.
            if (clientToken == null || clientToken.isEmpty()) {
                Intent intent = new Intent(this, CreditCardFormActivity.class);
                intent.putExtra("usdAmount", price);
                startActivityForResult(intent, creditCardRequestCode);
            } else {
                DropInRequest dropInRequest = new DropInRequest();
                dropInRequest.K(true);

                // With a token, the drop-in runs with this activity as listener, so its outcome
                // arrives in onDropInSuccess or onDropInFailure.
                DropInClient dropIn = new DropInClient(this, clientToken);
                dropIn.setListener(this);
                dropIn.launchDropIn(dropInRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onOrderCreated(int status, String clientToken, Double orderAmount, String orderNumber,
                               String reference, JSONArray reservedOrderIds) {
        // Only 201 continues to payment; any other status closes the screen, and because orderIds
        // is not set on that path, nothing is released.
        if (status == 201) {
            // price uses the default locale and amount uses Locale.ENGLISH: for 12.5, amount is
            // always "12.50", while price can read "12,50" in a locale with a decimal comma. price
            // goes to the card form and amount to the server.
            String price = String.format("%.2f", orderAmount);
            amount = String.format(Locale.ENGLISH, "%.2f", orderAmount);
            orderNo = orderNumber;
            paymentRef = reference;
            orderIds = reservedOrderIds;
            launchDropIn(clientToken, price);
        } else {
            finish();
        }
    }

    @Override
    public void onDropInSuccess(@NonNull DropInResult result) {
        // The analytics event is pushed before the nonce check, so it fires even when no nonce
        // comes back.
        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_pay_final_amount));

        PaymentMethodNonce paymentMethodNonce = result.getPaymentMethodNonce();

        // Without a nonce nothing is submitted and the screen stays open.
        if (paymentMethodNonce != null) {
            final String stringNonce = paymentMethodNonce.getString();

            // send payment nonce to server
            QueryBuilder qBuilder = new QueryBuilder();
            String query = qBuilder.sessionQuery();
            String url = "https://api.shuttle.example/transit/wsapi/chkout/trx" + query;

            // Falls back to an empty string when no session id was ever stored.
            String kountSessionID = AppController.getInstance().prefs.getString("KOUNT_SESSION_ID", "");
            String userIP = IpAddressLookup.getLocalIpAddress(this.getApplicationContext());
            paymentData = new JSONObject();

            try {
                paymentData.put("order_no", orderNo);
                paymentData.put("amount", amount);
                paymentData.put("nonce", stringNonce);
                paymentData.put("kount_session_id", kountSessionID);
                paymentData.put("user_ip", userIP);

                // The guest settings apply only when prefs exist, isGuestLogin is stored and true,
                // and send_guest_email is stored; then save_card is 0, otherwise it is 1.
                if (AppController.getInstance().prefs != null && AppController.getInstance().prefs.contains("isGuestLogin") &&
                        AppController.getInstance().prefs.getBoolean("isGuestLogin", false) &&
                        AppController.getInstance().prefs.contains("send_guest_email")) {
                    paymentData.put("is_guest_login", 1);
                    paymentData.put("send_guest_email", AppController.getInstance().prefs.getInt("send_guest_email", 0));
                    paymentData.put("save_card", 0);
                }
                else {
                    paymentData.put("save_card", 1);
                }

                paymentData.put("client_id", this.getResources().getString(R.string.client_id));

            } catch (Exception e) {
                e.printStackTrace();
            }
            PaymentSubmitter submitter = new PaymentSubmitter(this);
            submitter.submit(url, paymentData);
        }
    }

    @Override
    public void onDropInFailure(@NonNull Exception error) {
    }

    // Gets the data from the card form
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For RESULT_OK only the card-form request code does anything; other OK results match no
        // case and are ignored.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case creditCardRequestCode:
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_pay_final_amount));

                    // The card fields come from the result extras under these keys, so the card
                    // form must return them under the same names.
                    String holderName = data.getStringExtra("holder");
                    String cardNumber = data.getStringExtra("cardNumber");
                    String cvv = data.getStringExtra("cvv");
                    String zipCode = data.getStringExtra("zip");
                    String expiryDate = data.getStringExtra("expiry");

                    // The card data is nested under card_info where the drop-in path sends a
                    // nonce; the other payment keys match that path.
                    JSONObject cardInfo = new JSONObject();
                    try {
                        cardInfo.put("holder", holderName);
                        cardInfo.put("zip", zipCode);
                        cardInfo.put("number", cardNumber);
                        cardInfo.put("code", cvv);
                        cardInfo.put("expiry", expiryDate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // send card info to server
                    QueryBuilder qBuilder = new QueryBuilder();
                    String query = qBuilder.sessionQuery();
                    String url = "https://api.shuttle.example/transit/wsapi/chkout/trx" + query;

                    String kountSessionID = AppController.getInstance().prefs.getString("KOUNT_SESSION_ID", "");
                    String userIP = IpAddressLookup.getLocalIpAddress(this.getApplicationContext());
                    paymentData = new JSONObject();
                    try {
                        paymentData.put("order_no", orderNo);
                        paymentData.put("amount", amount);
                        paymentData.put("card_info", cardInfo);
                        paymentData.put("kount_session_id", kountSessionID);
                        paymentData.put("user_ip", userIP);

                        // Same guest rule as in onDropInSuccess: all three checks must pass for
                        // save_card to be 0.
                        if (AppController.getInstance().prefs != null && AppController.getInstance().prefs.contains("isGuestLogin") &&
                                AppController.getInstance().prefs.getBoolean("isGuestLogin", false) &&
                                AppController.getInstance().prefs.contains("send_guest_email")) {
                            paymentData.put("is_guest_login", 1);
                            paymentData.put("send_guest_email", AppController.getInstance().prefs.getInt("send_guest_email", 0));
                            paymentData.put("save_card", 0);
                        }
                        else {
                            paymentData.put("save_card", 1);
                        }

                        paymentData.put("client_id", this.getResources().getString(R.string.client_id));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PaymentSubmitter submitter = new PaymentSubmitter(this);
                    submitter.submit(url, paymentData);

                    break;
            }

        } else if (requestCode == 1311 && resultCode == 101) {
            // Result 101 from a status screen started with 1311 closes this screen as well.
            finish();
        } else {
            // Any other result, such as backing out of the card form, releases the reserved orders
            // if an order was created, then closes.
            if (orderIds != null)
                sendOrderIds();

            this.finish();
        }
    }

    /**
     * Releases the reserved orders
     */
    private void sendOrderIds() {
        // Joins the ids with commas, e.g. ["A1","B2","C3"] becomes "A1,B2,C3"; an empty array
        // yields "", which is still sent.
        String orderIdString = "";
        try {
            for (int i = 0; i < orderIds.length(); i++) {
                if (i == 0)
                    orderIdString = orderIds.getString(i);
                else
                    orderIdString = orderIdString + "," + orderIds.getString(i);
            }

            ReservationReleaser releaser = new ReservationReleaser(this);
            releaser.releaseReservations(orderIdString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTransactionStatus(final int status, String trxId, JSONObject jsonData) {
        int requestCode;

        try {
            // Status 200 opens the success screen; 400, 404, 408 and 500 open the failure screen
            // when paymentData exists; everything else shows a toast and returns to MainActivity.
            switch (status) {
                case 200:
                    Intent successIntent = new Intent(this, DToDTransactionStatus.class);
                    // Code 1311 matches the branch in onActivityResult that closes this screen on
                    // result 101.
                    requestCode = 1311;
                    successIntent.putExtra("is_success", true);
                    successIntent.putExtra("D_TO_D_DATA", orderInfo);

                    try {
                        // A null or empty transaction id is recorded as "NOT AVAILABLE".
                        if (trxId != null && !trxId.equalsIgnoreCase("")) {
                            paymentData.put("transactionId", trxId);
                        } else {
                            paymentData.put("transactionId", "NOT AVAILABLE");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // read amount from response...
                        if (jsonData.has("transaction_detail")) {
                            JSONObject detailObject = jsonData.getJSONObject("transaction_detail");
                            if (detailObject.has("amount")) {
                                double amountDouble = detailObject.getDouble("amount");
                                String amountString = String.format(Locale.ENGLISH, "%.2f", amountDouble);
                                paymentData.put("amount", amountString);
                            }
                        }

                        successIntent.putExtra("paymentData", paymentData.toString());
                        successIntent.putExtra("responseData", jsonData.toString());

                        // If this activity's intent has no extras the call throws, the catch
                        // prints it and the success screen is not started.
                        boolean isShowBookPassCall = getIntent().getExtras()
                                .getBoolean("isShowBookPassCall");
                        successIntent.putExtra("isShowBookPassCall", isShowBookPassCall);

                        // Result 101 is set for whoever started this activity before it finishes.
                        setResult(101);

                        startActivityForResult(successIntent, requestCode);
                        // Finishing right after the start leaves the success screen's result with
                        // no receiver; only the failure path keeps this activity alive to reach
                        // the 1311 branch.
                        this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 400:
                case 404:
                case 408:
                case 500:

                    if (paymentData != null) {
                        Intent failureIntent = new Intent(this, DToDTransactionStatus.class);
                        requestCode = 1311;
                        failureIntent.putExtra("D_TO_D_DATA", orderInfo);
                        failureIntent.putExtra("is_success", false);
                        failureIntent.putExtra("paymentData", paymentData.toString());
                        failureIntent.putExtra("responseData", jsonData.toString());

                        boolean isShowBookPassCall = getIntent().getExtras()
                                .getBoolean("isShowBookPassCall");
                        failureIntent.putExtra("isShowBookPassCall", isShowBookPassCall);

                        // This activity stays open here, so the failure screen's result comes back
                        // through onActivityResult.
                        startActivityForResult(failureIntent, requestCode);
                        break;
                    }
                    // without payment data this is handled like any other status
                default:
                    Toast.makeText(this, this.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity
                    // in its task and reuses that instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intent.putExtra("isShowBookPassCall", true);
                    startActivity(intent);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
