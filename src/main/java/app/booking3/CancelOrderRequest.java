/*
 * Sends an order cancellation to the server and turns the reply into local state and a next
 * screen. cancelOrder shows a blocking progress dialog, posts the summary with Volley, and routes
 * the reply through the static onOrderCancellationResponse into processOrderCancellationResponse,
 * while transport errors go to VolleyErrorHandler. The progressDialog field is shared by both
 * paths, so cancelOrder must run before a reply can dismiss it. On success the matching pass row
 * is flagged cancelled, any returned wallet balance is cached in preferences, and
 * CancellationStatus opens with the refund details and the refundMedium given to the constructor.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CancellationStatus;
import com.obretor.commuter.webservices.AppController;

import app.util.VolleyErrorHandler;
import app.util.NetworkConfig;

import app.data.CommuterContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrderRequest {
    String className = this.getClass().getName();
    Activity activity;
    ProgressDialog progressDialog;
    /**
     * Passed unchanged to the status screen as the refundMedium extra; the request itself never
     * reads it.
     */
    int refundMedium;

    public CancelOrderRequest(Activity activity, int refundMedium) {
        this.activity = activity;
        this.refundMedium = refundMedium;
    }

    /**
     * Static entry point used by the Volley listener; it only forwards to the instance method with
     * the refund medium that the listener captured.
     */
    static void onOrderCancellationResponse(CancelOrderRequest request, JSONObject data, int refundMedium){ request.processOrderCancellationResponse(data, refundMedium); }

    private void processOrderCancellationResponse(JSONObject response, int refundMedium) {

        try {

            // The status comes from the statusCode field in the JSON body, not from the HTTP
            // status; a 200 without orderId opens nothing and only dismisses the dialog below.
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {

                if (response.has("orderId")) {
                    Long transactionId = response.getLong("orderId");
                    ContentValues orderCancel = new ContentValues();
                    orderCancel.put("is_cancelled", 1);
                    // The row is marked cancelled before the extras are read, so if a required
                    // extra is missing the local pass stays flagged cancelled even though the
                    // status screen never opens. The selection matches the row id, so orderId 812
                    // gives "_id=812".
                    activity.getContentResolver().update(CommuterContract.PASSES_URI, orderCancel, "_id=" + transactionId, null);
                    Intent cancellationStatus = new Intent(activity, CancellationStatus.class);
                    // refundAmount, refundId, passReference and cabCancelled must be present. If
                    // one is missing, the JSONException jumps to the catch, so the status screen
                    // does not open.
                    cancellationStatus.putExtra("refundAmount",response.getDouble("refundAmount"));
                    // cabRefundAmount is optional and arrives as text; an absent key becomes an
                    // empty string instead of an exception.
                    cancellationStatus.putExtra("cabRefundAmount", (response.optString("cabRefundAmount", "")));
                    cancellationStatus.putExtra("refundId", response.getString("refundId"));
                    cancellationStatus.putExtra("passReference", response.getString("passReference"));
                    cancellationStatus.putExtra("transactionId", transactionId);
                    cancellationStatus.putExtra("is_cancelled", true);
                    cancellationStatus.putExtra("cabCancelled", response.getBoolean("cabCancelled"));
                    if(response.has("currency")) {
                        cancellationStatus.putExtra("currency", response.getString("currency"));
                    }
                    cancellationStatus.putExtra("refundMedium", refundMedium);

                    if (response.has("balance")) {
                        // Narrowed to float so it fits the same walletBalance float preference
                        // that WalletBalanceRequest writes.
                        float balance = (float) response.getDouble("balance");
                        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                        editor.putFloat("walletBalance", balance);
                        editor.apply();
                        editor.commit();
                    }

                    activity.startActivity(cancellationStatus);
                }
            }else if(response.has("statusCode") && response.getInt("statusCode") == 400) {
                Intent cancellationFailed = new Intent(activity, CancellationStatus.class);
                cancellationFailed.putExtra("is_cancelled", false);
                cancellationFailed.putExtra("responseData", response.toString());
                activity.startActivity(cancellationFailed);
            }else if(response.has("statusCode") && response.getInt("statusCode") == 304) {
                Intent cancellationFailed = new Intent(activity, CancellationStatus.class);
                cancellationFailed.putExtra("is_cancelled", false);
                cancellationFailed.putExtra("responseData", response.toString());
                activity.startActivity(cancellationFailed);
            }else if(response.has("statusCode") && response.getInt("statusCode") == 403) {
                // A 403, like any other or missing status code, only shows the generic server
                // error toast and changes no local data.
                Toast.makeText(activity, activity.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(activity, activity.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            // Runs after every handled status code; the catch below covers a JSONException.
            if (activity != null) {

                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();

                }

            }

        } catch (JSONException e) {

            // Parsing failures still close the dialog and show the error toast, but a pass update
            // already applied above is kept.
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity, activity.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        }
    }

    public void cancelOrder(JSONObject orderCancellationSummary) {

        QueryBuilder apiParams = new QueryBuilder();
        String url = "https://api.transit.example/transit/wsapi/chkout/cancel/v1" + apiParams.sessionQuery();

        // The dialog ignores back presses and outside taps, so it stays until the response or
        // error handler dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                orderCancellationSummary, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {

                onOrderCancellationResponse(CancelOrderRequest.this, response, refundMedium);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                try {

                    // The shared handler reports the error before the dialog is closed; any
                    // exception from it is swallowed, and the dismissal is then skipped.
                    new VolleyErrorHandler(activity).handleError(error);

                    if (activity != null) {

                        if (progressDialog != null && progressDialog.isShowing()) {

                            progressDialog.dismiss();

                        }

                    }

                } catch (Exception e) {

                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;

            }
        };
        // Zero retries with backoff 1.0: the POST is sent once and fails after the long timeout,
        // so Volley never resubmits a cancellation.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "tag_json_obj");

    }
}
