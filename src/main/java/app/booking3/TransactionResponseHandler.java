/*
 * Posts a completed payment and turns the reply into a call to
 * PaymentScreenActivity.handleTransactionResult. A non-cancelable progress dialog shows from
 * postTransaction until a listener closes it. Only status 200 is processed further: passengers are
 * upserted, transaction details feed the user profile and analytics, and the wallet balance is
 * saved, before the result goes to the screen with the transaction id. Statuses 400 and 500 are
 * passed on as they are. Any other or missing status, and any exception reaching the outer catch,
 * report 404, as does a network failure while the screen is not finishing.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.PaymentScreenActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import app.data.CommuterContract;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionResponseHandler {
    PaymentScreenActivity activity;
    String tag = TransactionResponseHandler.class.getName();
    /**
     * Replaced by each postTransaction. Both listeners close whichever dialog this field holds
     * when the reply arrives.
     */
    ProgressDialog progressDialog;

    public TransactionResponseHandler(PaymentScreenActivity activity) {
        this.activity = activity;
    }

    // =================================================
    // ERROR LISTENER
    // =================================================

    private class ResponseErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The error is shown even while the screen is finishing. Only the 404 result and the
            // dismiss depend on the screen still being open, and any exception from them is
            // dropped.
            new VolleyErrorHandler(activity).handle(error);
            try {
                if (activity != null && !activity.isFinishing()) {
                    activity.handleTransactionResult(404, null, null);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    // =================================================
    // RESPONSE LISTENER
    // =================================================

    private class ResponseListener implements Response.Listener<JSONObject> {
        ResponseListener() {}

        @Override
        public void onResponse(JSONObject response) {
            // The dismiss runs after processResponse returns, including after its early return for
            // non-200 codes.
            processResponse(response);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    // =================================================
    // RESPONSE HANDLER
    // =================================================

    private void processResponse(JSONObject response) {

        try {

            // A body without statusCode also enters here. has fails in both tests below, so it
            // falls through to 404, just as {"statusCode":302} does.
            if (!response.has("statusCode")
                    || response.getInt("statusCode") != 200) {

                if (response.has("statusCode")
                        && response.getInt("statusCode") == 400) {

                    activity.handleTransactionResult(
                            response.getInt("statusCode"),
                            null,
                            response
                    );

                } else if (response.has("statusCode")
                        && response.getInt("statusCode") == 500) {

                    activity.handleTransactionResult(
                            response.getInt("statusCode"),
                            null,
                            response
                    );

                } else {
                    activity.handleTransactionResult(
                            404,
                            null,
                            response
                    );
                }

                // The return keeps error replies away from the passengers table, analytics and the
                // stored balance.
                return;
            }

            // ================= PASSENGER DETAILS =================

            if (response.has("pass_details")) {

                // A bad pass_details entry throws to the outer catch, which reports 404 for the
                // whole reply even though earlier passengers were already written.
                JSONArray passDetails =
                        response.getJSONArray("pass_details");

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

                                values.put(
                                        "_id",
                                        jObjectPassenger.getLong("id")
                                );

                                values.put(
                                        "passenger_name",
                                        jObjectPassenger.getString("passenger_name")
                                );

                                values.put(
                                        "order_id",
                                        obj.getLong("order_id")
                                );

                                // Insert the passenger only when no existing row was updated
                                if (activity.getContentResolver()
                                        .update(
                                                CommuterContract.PASSENGERS_URI,
                                                values,
                                                "_id=" + values.getAsLong("_id"),
                                                null
                                        ) == 0) {

                                    // Upsert keyed on the server id. With id 7, if updating _id=7
                                    // changes 0 rows, row 7 is inserted; otherwise the insert is
                                    // skipped.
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

            // ================= TRANSACTION DETAILS =================

            String transactionId = null;
            // These defaults are used when transaction_detail or one of its keys is missing: a
            // null id, order 0, an empty card type and amount 0.
            long orderNoId = 0;
            String cardType = "";
            double amount = 0;

            if (response.has("transaction_detail")) {

                JSONObject transaction =
                        response.getJSONObject("transaction_detail");

                if (transaction.has("transaction_id"))
                    transactionId =
                            transaction.getString("transaction_id");

                if (transaction.has("order_no"))
                    orderNoId =
                            transaction.getLong("order_no");

                if (transaction.has("card_type"))
                    cardType =
                            transaction.getString("card_type");

                if (transaction.has("amount"))
                    amount =
                            transaction.getDouble("amount");

                // Runs only when transaction_detail exists. Failures in the profile update or
                // analytics are swallowed, so they never reach the outer catch and turn a paid
                // transaction into a 404.
                try {

                    if (response.has("commuter_email")) {

                        // The user id is read from prefs with 0 as the default when none is
                        // stored. Among the string arguments passed below, only the email is
                        // non-empty.
                        Long userId =
                                AppController.getInstance()
                                        .prefs
                                        .getLong(
                                                AppController.USER_ID_KEY,
                                                0L
                                        );

                        String email =
                                response.getString("commuter_email");

                        new AppUtils().sendCleverTapProfile(
                                userId,
                                "",
                                email,
                                "",
                                true
                        );
                    }

                    // voucher_detail chooses the event. Its presence logs a purchase and its
                    // absence logs a ticket, each with the same order, amount and card type.
                    if (response.has("voucher_detail")) {
                        new AnalyticsTracker(activity)
                                .logPurchaseCharged(
                                        orderNoId,
                                        amount,
                                        cardType,
                                        response
                                );
                    } else {
                        new AnalyticsTracker(activity)
                                .logTicketCharged(
                                        orderNoId,
                                        amount,
                                        cardType,
                                        response
                                );
                    }

                } catch (Exception ignored) {
                }
            }

            // ================= BALANCE UPDATE =================

            if (response.has("balance")) {
                // The balance is saved as a float under walletBalance, and any failure is ignored
                // so the result below is still reported.
                try {
                    SharedPreferences.Editor editor =
                            AppController.getInstance().prefs.edit();

                    editor.putFloat(
                            "walletBalance",
                            (float) response.getDouble("balance")
                    );

                    editor.apply();
                    editor.commit();

                } catch (Exception ignored) {
                }
            }

            // This is reached only with statusCode 200, so it always passes 200, now together with
            // the transaction id, which can still be null.
            activity.handleTransactionResult(
                    response.getInt("statusCode"),
                    transactionId,
                    response
            );

        } catch (Exception ex) {
            // Reports 404 with the body for a statusCode that is not a number, or for any failure
            // in the 200 path outside the inner catches.
            activity.handleTransactionResult(404, null, response);
            ex.printStackTrace();
        }
    }

    // =================================================
    // POST TRANSACTION
    // =================================================

    public void postTransaction(String url, JSONObject jsonRequest) {

        progressDialog =
                new ProgressDialog(activity);

        progressDialog.setMessage(
                activity.getString(R.string.transaction_processing)
        );
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // With both cancel flags off, the dialog closes only when ResponseListener finishes, or
        // when ResponseErrorListener runs while the screen is still open.
        progressDialog.show();

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        jsonRequest,
                        new ResponseListener(),
                        new ResponseErrorListener()
                ) {
                    @Override
                    public Map<String, String> getHeaders()
                            throws AuthFailureError {
                        return AppController.getInstance().getHeaders();
                    }
                };

        // Zero retries means the payment POST is sent once. A reply slower than LONG_TIMEOUT_MS
        // goes to ResponseErrorListener and reports 404 instead of being resent.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        NetworkConfig.LONG_TIMEOUT_MS,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        AppController.getInstance()
                .addToRequestQueue(jsonObjectRequest, "tag_json_obj");
    }
}
