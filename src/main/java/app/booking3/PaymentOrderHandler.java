/*
 * Posts a booking order and routes the reply by its statusCode field. A non-cancelable progress
 * dialog is shown by postOrder and stays up until a listener path closes it. Status 201 hands the
 * payment fields to handleBookingResponse, and 200 means a free ticket, which showFreeTicket
 * stores and shows on TransactionStatus. A 204 or an unknown code shows a toast and finishes the
 * screen, 400 reports a fare change or a coded message, and 406 goes to the update check. The
 * activity is cast to PaymentScreenActivity on the 201, 400 and error paths, so it must be one for
 * those replies.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.PaymentScreenActivity;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.webservices.AppController;

import app.util.AnalyticsTracker;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import app.data.CommuterContract;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentOrderHandler {
    Activity activity;
    String tag = PaymentOrderHandler.class.getName();
    /**
     * Each postOrder replaces this field. Both listeners close whichever dialog it holds when the
     * reply arrives, so only the latest call's dialog is tracked.
     */
    ProgressDialog progressDialog;

    public PaymentOrderHandler(Activity activity) {
        this.activity = activity;
    }

    // =================================================
    // VOLLEY LISTENERS
    // =================================================

    private class OrderResponseListener implements Response.Listener<JSONObject> {
        private final boolean startDownload;
        /**
         * Used only when the reply is a free ticket. showFreeTicket forwards it to
         * TransactionStatus as an extra.
         */
        private final Bundle checkoutBundle;

        OrderResponseListener(boolean startDownload, Bundle checkoutBundle) {
            this.startDownload = startDownload;
            this.checkoutBundle = checkoutBundle;
        }

        @Override
        public void onResponse(JSONObject response) {
            processResponse(response, startDownload, checkoutBundle);
        }
    }

    /**
     * On a network or HTTP failure, the screen is told first with code 500 and every booking field
     * null. The error is shown next, and the dialog is closed last, also when either call throws.
     */
    private class OrderErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                ((PaymentScreenActivity) activity).handleBookingResponse(
                        500, null, null, null, null, null, null, null
                );
                new VolleyErrorHandler(activity).handle(error);

                if (activity != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    // =================================================
    // RESPONSE HANDLER
    // =================================================

    private void processResponse(JSONObject response,
                                 boolean startDownload,
                                 Bundle checkoutBundle) {

        try {
            // Every branch checks has before getInt, because getInt throws on a missing key and
            // the catch would then skip all remaining branches.
            if (response.has("statusCode")
                    && response.getInt("statusCode") == 201) {

                // Each booking field starts null and stays null when its key is absent, so
                // handleBookingResponse can receive null in any argument. amount is a boxed Double
                // so that it can be null as well.
                String clientToken = null;
                String orderNo;
                String splitTicket;
                Double amount = null;
                JSONObject usdAmount = null;
                String pgId = null;
                JSONArray reservationIds = null;

                if (response.has("client_token"))
                    clientToken = response.getString("client_token");

                if (response.has("usdAmount"))
                    usdAmount = response.getJSONObject("usdAmount");

                if (response.has("amount"))
                    amount = response.getDouble("amount");

                orderNo = response.has("order_no")
                        ? response.getString("order_no") : null;

                splitTicket = response.has("split_ticket")
                        ? response.getString("split_ticket") : null;

                if (response.has("reservation_ids"))
                    reservationIds = response.getJSONArray("reservation_ids");

                if (response.has("pgId"))
                    pgId = response.getString("pgId");

                // With version_detail present, the reply is passed to the update check first. The
                // booking is then reported only when analyticsEnabled is false; otherwise the
                // update check alone handles this reply.
                if (response.has("version_detail")) {
                    new AppUpdateChecker(activity).checkForUpdate(response);
                    if (!AppController.getInstance().analyticsEnabled) {
                        ((PaymentScreenActivity) activity)
                                .handleBookingResponse(
                                        201,
                                        clientToken,
                                        amount,
                                        orderNo,
                                        splitTicket,
                                        reservationIds,
                                        pgId,
                                        usdAmount
                                );
                    }
                } else {
                    ((PaymentScreenActivity) activity)
                            .handleBookingResponse(
                                    201,
                                    clientToken,
                                    amount,
                                    orderNo,
                                    splitTicket,
                                    reservationIds,
                                    pgId,
                                    usdAmount
                            );
                }

            }

            // ---------------- FREE TICKET ----------------
            else if (response.has("statusCode")
                    && response.getInt("statusCode") == 200) {

                // Passengers are stored and TransactionStatus is started before the update check
                // runs on the same reply.
                showFreeTicket(response, checkoutBundle);
                new AppUpdateChecker(activity).checkForUpdate(response);
            }

            else if (response.has("statusCode")
                    && response.getInt("statusCode") == 204) {

                // getString throws when errorMsg is absent. The catch then skips both the toast
                // and finish, and only closes the dialog.
                Toast toast = Toast.makeText(
                        activity,
                        response.getString("errorMsg"),
                        Toast.LENGTH_LONG
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                activity.finish();
            }

            // ---------------- BAD REQUEST ----------------
            else if (response.has("statusCode")
                    && response.getInt("statusCode") == 400) {

                // errorMsg marks a fare change. The message is shown, the dialog is closed, and
                // the whole body goes to handleFareChangeResponse with code 400 while the screen
                // stays open. A 400 with neither errorMsg nor msgCode shows nothing and leaves the
                // screen open, and only the shared dismiss below runs.
                if (response.has("errorMsg")) {
                    Toast toast = Toast.makeText(
                            activity,
                            response.getString("errorMsg"),
                            Toast.LENGTH_LONG
                    );
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    if (activity != null) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    ((PaymentScreenActivity) activity)
                            .handleFareChangeResponse(400, response);
                }

                else if (response.has("msgCode")) {
                    String msg = response.getString("msgCode");
                    String toastMsg = null;

                    // Codes are compared ignoring case, so "wor-002" maps like "WOR-002". Any
                    // other code shows no toast, but the screen still finishes.
                    if (msg.equalsIgnoreCase("WOR-001"))
                        toastMsg = activity.getResources().getString(R.string.WOR_001);
                    else if (msg.equalsIgnoreCase("WOR-002"))
                        toastMsg = activity.getResources().getString(R.string.WOR_002);
                    else if (msg.equalsIgnoreCase("WOR-003"))
                        toastMsg = activity.getResources().getString(R.string.WOR_003);

                    if (toastMsg != null) {
                        Toast toast = Toast.makeText(
                                activity,
                                toastMsg,
                                Toast.LENGTH_LONG
                        );
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    activity.finish();
                }

            }

            // ---------------- UPDATE APP ----------------
            else if (response.has("statusCode")
                    && response.getInt("statusCode") == 406) {
                // A 406 hands the body to the update check, which closes the screen when no newer
                // release is offered.
                new AppUpdateChecker(activity).checkForUpdate(response);
            }

            // ---------------- UNKNOWN ----------------
            else {
                // Handles any statusCode not listed above, and also a body that has no statusCode
                // at all.
                Toast toast = Toast.makeText(
                        activity,
                        activity.getString(R.string.server_error),
                        Toast.LENGTH_LONG
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                activity.finish();
            }

            // This dismiss is shared by every branch; when a branch throws, the catch closes it.
            if (activity != null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    // =================================================
    // POST ORDER
    // =================================================

    public void postOrder(String url,
                          JSONObject jsonRequest,
                          boolean startDownload,
                          Bundle checkoutBundle) {

        // A new dialog is built on every call and stored in the field that the listeners read.
        // With both cancel flags off, only a reply or an error closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(
                activity.getString(R.string.order_processing)
        );
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        jsonRequest,
                        new OrderResponseListener(startDownload, checkoutBundle),
                        new OrderErrorListener()
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The headers come from AppController, unlike JsonRequestHelper, which
                        // uses AppUtils.jsonHeaders.
                        return AppController.getInstance().getHeaders();
                    }
                };

        // Zero retries means the order POST goes out once. A reply slower than LONG_TIMEOUT_MS
        // ends in OrderErrorListener and does not trigger a resend.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        NetworkConfig.LONG_TIMEOUT_MS,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // Volley delivers the listeners on the main thread, where they touch the dialog, toasts
        // and activity.
        AppController.getInstance()
                .addToRequestQueue(jsonObjectRequest, "tag_json_obj");
    }

    // =================================================
    // FREE TICKET DISPLAY
    // =================================================

    public void showFreeTicket(JSONObject jsonObject, Bundle checkoutBundle) {

        try {
            // The first stage stores passengers. A failure inside one entry's passengerList is
            // caught for that entry, so later entries still run. A failure outside it, such as a
            // bad pass_details entry, returns before the ticket screen is opened.
            if (jsonObject.has("pass_details")) {
                JSONArray passDetails =
                        jsonObject.getJSONArray("pass_details");

                for (int i = 0;
                     passDetails != null && i < passDetails.length();
                     i++) {

                    JSONObject obj =
                            passDetails.getJSONObject(i);

                    if (obj.has("passengerList")
                            && !obj.isNull("passengerList")) {

                        try {
                            JSONArray jArray =
                                    obj.getJSONArray("passengerList");

                            for (int j = 0; j < jArray.length(); j++) {

                                ContentValues values =
                                        new ContentValues();

                                JSONObject jObjectPassenger =
                                        jArray.getJSONObject(j);

                                // The server's passenger id becomes the row _id, which the update
                                // below matches on.
                                values.put("_id",
                                        jObjectPassenger.getLong("id"));
                                values.put("passenger_name",
                                        jObjectPassenger.getString("passenger_name"));
                                // order_id comes from the enclosing pass_details entry, so every
                                // passenger in one list gets the same order.
                                values.put("order_id",
                                        obj.getLong("order_id"));

                                // Insert the passenger only when no existing row was updated
                                if (activity.getContentResolver()
                                        .update(
                                                CommuterContract.PASSENGERS_URI,
                                                values,
                                                "_id=" + values.getAsLong("_id"),
                                                null
                                        ) == 0) {

                                    // For a passenger with id 42, the update matches _id=42. If it
                                    // changes 0 rows, this insert adds row 42; if it changes 1,
                                    // the insert is skipped. A repeated reply therefore rewrites
                                    // rows and does not duplicate them.
                                    activity.getContentResolver()
                                            .insert(
                                                    CommuterContract.PASSENGERS_URI,
                                                    values
                                            );
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The second stage builds paymentData for TransactionStatus. Without transaction_detail it
        // stays an empty object and orderNo stays 0, yet the screen is still started.
        try {
            JSONObject paymentData =
                    new JSONObject();

            long orderNo = 0;

            if (jsonObject.has("transaction_detail")) {
                JSONObject transaction =
                        jsonObject.getJSONObject("transaction_detail");

                if (transaction.has("transaction_id"))
                    paymentData.put("transactionId",
                            transaction.getString("transaction_id"));

                if (transaction.has("order_no"))
                    orderNo = transaction.getLong("order_no");

                // Locale.ENGLISH keeps the decimal point a dot on any device locale, so 12.5
                // becomes "12.50". When transaction_detail exists but has no amount, the free
                // amount string is used instead.
                if (transaction.has("amount"))
                    paymentData.put("amount",
                            String.format(
                                    Locale.ENGLISH,
                                    "%.2f",
                                    transaction.getDouble("amount")
                            ));
                else
                    paymentData.put("amount",
                            activity.getResources()
                                    .getString(R.string.transaction_free_amount_string));
            }

            // The balance is cast to float for the walletBalance preference. A failure here is
            // ignored, so the ticket screen still opens.
            if (jsonObject.has("balance")) {
                try {
                    SharedPreferences.Editor editor =
                            AppController.getInstance().prefs.edit();
                    editor.putFloat(
                            "walletBalance",
                            (float) jsonObject.getDouble("balance")
                    );
                    editor.apply();
                    editor.commit();
                } catch (Exception ignored) {
                }
            }

            Intent testActivity =
                    new Intent(activity,
                            TransactionStatus.class);

            // These extras mark the launch as a successful free ticket. The full reply travels as
            // a string in responseData, next to the formatted paymentData.
            testActivity.putExtra("is_success", true);
            testActivity.putExtra("paymentData",
                    paymentData.toString());
            testActivity.putExtra("responseData",
                    jsonObject.toString());
            testActivity.putExtra("checkoutBundle",
                    checkoutBundle);
            testActivity.putExtra("FreeTicket", true);

            activity.startActivity(testActivity);

            // Logged after the launch with amount 0.0 and card type "NA", whatever the reply's
            // transaction_detail holds. orderNo is 0 when no order_no was read.
            new AnalyticsTracker(activity)
                    .logTicketCharged(orderNo,
                            0.0,
                            "NA",
                            jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
