/*
 * Posts a wallet activation payload to the OTP endpoint while a blocking progress dialog is shown,
 * then reacts to the statusCode in the JSON reply. A 201 reply is routed to the screen that
 * started the request: the WalletFragment listener when one was given, otherwise the first
 * matching activity type of context. Other codes show a toast, and network errors go to
 * VolleyErrorHandler. The progress dialog is dismissed after the reply or error handler runs.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.DToDTripSummary;
import com.obretor.commuter.activity.PaymentSummaryActivity;
import com.obretor.commuter.activity.WalletActivationPopup;
import com.obretor.commuter.activity.WalletPaymentSummary;
import com.obretor.commuter.webservices.AppController;

import app.booking2.WalletFragment;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * WalletOtpRequester — Handles OTP request for wallet activation.
 */
public class WalletOtpRequester {

    Context context;
    /**
     * Created on each requestOtp call and dismissed after the reply or the error is handled.
     */
    ProgressDialog progressDialog;

    public WalletOtpRequester(Context context) {
        this.context = context;
    }
    /**
     * Null when the single-argument constructor is used. When set, it takes precedence over the
     * context type checks.
     */
    WalletFragment listener;
    public WalletOtpRequester(Context context, WalletFragment listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Request OTP from the server for wallet activation.
     *
     * @param payload JSON payload with wallet activation data
     */
    public void requestOtp(JSONObject payload) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Only session parameters go in the URL; the payload is sent as the JSON body.
        String url = "https://api.transit.example/transit/wsapi/wallet/otp" + new QueryBuilder().sessionQuery();
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            handleOtpResponse(response);
                            if (context != null && progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Handle the error
                    new VolleyErrorHandler(context).handleError(error);
                    if (context != null && progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                // Builds a new header map holding only the JSON content headers, unlike
                // TripOrderApi's requests, which send AppController's session headers.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // One attempt, with no retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));
        AppController.getInstance().addToRequestQueue(jsObjRequest, "tag_json_obj");
    }

    /**
     * A reply without statusCode does nothing beyond the dialog dismissal that follows.
     */
    private void handleOtpResponse(JSONObject object) {
        try {
            if (object.has("statusCode")) {
                int status_code = object.getInt("statusCode");
                if (status_code == 201) {
                    if (this.listener != null) {
                        // For 201, the checks run in order and stop at the first match. A context
                        // of none of these types gets no call.
                        this.listener.showActivationPending();
                    } else if (context instanceof PaymentSummaryActivity) {
                        ((PaymentSummaryActivity) context).openWalletActivation();
                    } else if (context instanceof WalletActivationPopup) {
                        ((WalletActivationPopup) context).showCodeResent();
                    } else if (context instanceof WalletPaymentSummary) {
                        ((WalletPaymentSummary) context).openWalletActivation();
                    } else if (context instanceof DToDTripSummary) {
                        ((DToDTripSummary) context).openWalletActivationPopup();
                    }
                } else if (status_code == 204) {
                    Toast.makeText(context, context.getResources().getString(R.string.wallet_activation_204),
                            Toast.LENGTH_SHORT).show();

                } else if (status_code == 409) {
                    Toast.makeText(context, context.getResources().getString(R.string.wallet_otp_409),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Any code other than 201, 204 and 409 shows the generic server_error message.
                    Toast.makeText(context, context.getResources().getString(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
