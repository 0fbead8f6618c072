/*
 * Posts a payment request behind a blocking progress dialog, applies the server's JSON reply to
 * local data, and then passes a status to the payment screen. submit builds the POST with JSON
 * headers, a long timeout and no retries, and queues it. The success callback runs processResponse
 * and then closes the dialog. The error callback reports the failure and, while the activity is
 * still alive, shows status 404. On status 200 the reply's passengers are upserted into the
 * passengers provider, the wallet balance is cached and a profile carrying the commuter email is
 * sent; the screen then gets the status, the transaction id and the reply. The dialog field is
 * shared by submit and both callbacks, so submit must run first.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.DTODPaymentScreenActivity;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.util.AppUtils;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentSubmitter {

    /**
     * Receives every transaction status and supplies the context for the dialog, strings and
     * content resolver.
     */
    DTODPaymentScreenActivity activity;
    /**
     * Set by submit and closed from the callbacks; dismissProgress tolerates it being null.
     */
    ProgressDialog progressDialog;

    public PaymentSubmitter(DTODPaymentScreenActivity activity){
        this.activity = activity;
    }

    private void dismissProgress(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * The reply is processed before the dialog closes, so the status screen is already shown when
     * the spinner goes away. processResponse catches its own JSON errors, so dismissal still
     * follows them.
     */
    private void handleResponse(JSONObject response){
        processResponse(response);
        dismissProgress();
    }

    /**
     * Any network failure maps to the same 404 status used for an unrecognised reply. The dialog
     * is only dismissed when the activity is not finishing.
     */
    private void handleError(VolleyError error){
        new VolleyErrorHandler(activity).handle(error);
        try {
            if (activity != null && !activity.isFinishing()) {
                activity.showTransactionStatus(404, null, null);
                dismissProgress();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chooses the status from statusCode: 200, 400 and 500 pass through unchanged, while any other
     * value, a missing statusCode or a JSON error becomes 404. Only a 200 reply changes local
     * data.
     */
    private void processResponse(JSONObject response){
        try{
            if (response.has("statusCode") && response.getInt("statusCode")==200){
                // pass_details is optional; without it no passenger rows are touched.
                JSONArray passArray = response.has("pass_details") ? response.getJSONArray("pass_details") : null;
                if (passArray!=null) {
                    for (int i = 0; i < passArray.length(); i++) {
                        JSONObject passObj = passArray.getJSONObject(i);
                        // A missing or null passengerList skips this pass. A bad entry ends this
                        // pass's list through the inner catch, but the outer loop goes on to the
                        // next pass.
                        if (passObj.has("passengerList") && !passObj.isNull("passengerList")) {
                            try {
                                JSONArray passengerList = passObj.getJSONArray("passengerList");
                                for (int z = 0; z < passengerList.length(); z++) {
                                    ContentValues mNewValues = new ContentValues();
                                    JSONObject singlePass = passengerList.getJSONObject(z);
                                    // id, passenger_name and order_id are required; a missing one
                                    // throws and stops the rest of this list.
                                    long id = singlePass.getLong("id");
                                    mNewValues.put("_id", id);
                                    String passenger_name = singlePass.getString("passenger_name");
                                    mNewValues.put("passenger_name", passenger_name);
                                    // order_id is read from the enclosing pass, so every passenger
                                    // in one pass gets the same value.
                                    long order_id = passObj.getLong("order_id");
                                    mNewValues.put("order_id", order_id);
                                    // Update first, insert on a miss, keyed on _id: for id 42 the
                                    // row where _id=42 is updated, and only if zero rows changed
                                    // is a new row with _id 42 inserted, so replaying the same
                                    // reply adds no duplicates.
                                    int rowsUpdated = activity.getContentResolver().update(CommuterContract.PASSENGERS_URI, mNewValues,
                                            "_id=" + mNewValues.getAsLong("_id"), null);
                                    // insert the passenger when no existing row was updated
                                    if (rowsUpdated == 0) {
                                        activity.getContentResolver().insert(CommuterContract.PASSENGERS_URI, mNewValues);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
                // Stays null unless transaction_detail carries transaction_id, and is passed on as
                // is.
                String transaction_id = null;
                if (response.has("transaction_detail")) {
                    JSONObject transaction = response.getJSONObject("transaction_detail");
                    if (transaction.has("transaction_id"))
                        transaction_id = transaction.getString("transaction_id");
                    long oId=0;
                    String cardType = null;
                    double amount=0;
                    if (transaction.has("order_no"))
                        oId = transaction.getLong("order_no");
                    if (transaction.has("card_type"))
                        cardType = transaction.getString("card_type");
                    if (transaction.has("amount"))
                        amount = transaction.getDouble("amount");
                    try {
                        // The email profile is only sent when transaction_detail is present. A
                        // failure here is swallowed, so it cannot block the status screen.
                        if (response.has("commuter_email")) {
                            // Falls back to user id 0 when none is stored.
                            Long currentUserId = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY,0L);
                            String email = response.getString("commuter_email");
                            AppUtils appUtils = new AppUtils();
                            appUtils.sendCleverTapProfile(currentUserId, "",email, "", true);
                        }
                    }catch(Exception e){}

                }
                // Stored as a float under walletBalance, so precision beyond a float is lost. A
                // non-numeric balance is skipped without affecting the status.
                if (response.has("balance")) {
                    try{
                        double balance = response.getDouble("balance");
                        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                        editor.putFloat("walletBalance", (float) balance);
                        editor.apply();
                        editor.commit();
                    }catch(Exception e){
                    }
                }
                // statusCode is 200 at this point; the full reply goes along with the transaction
                // id.
                activity.showTransactionStatus(response.getInt("statusCode"), transaction_id, response);
            } else if (response.has("statusCode") && response.getInt("statusCode")==400) {
                activity.showTransactionStatus(response.getInt("statusCode"), null, response);
            } else if (response.has("statusCode") && response.getInt("statusCode")==500) {
                activity.showTransactionStatus(response.getInt("statusCode"), null, response);
            } else {
                activity.showTransactionStatus(404, null, response);
            }

        }catch(Exception e){
            activity.showTransactionStatus(404, null, response);
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the dialog field, so the callbacks always close the dialog from the
     * latest call.
     */
    public void submit(String url, JSONObject params){
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.transaction_processing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url, params,
                response -> handleResponse(response),
                error -> handleError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AppUtils.jsonHeaders();
            }
        };

        // With zero retries a timed-out POST is not resent, so one call submits the payment at
        // most once.
        req.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(req, "tag_json_obj");
    }
}
