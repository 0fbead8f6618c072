/*
 * Activates the user's wallet with a PUT request and reports the outcome to a WalletFragment or,
 * when none was given, to a WalletActivationPopup context. activate shows a blocking progress
 * dialog and queues the request. The success callback runs onActivationResponse before the dialog
 * is dismissed; on status 200 that method logs analytics, saves the active flag and balance to
 * shared preferences and then reports. Network errors go to VolleyErrorHandler and only close the
 * dialog, so that path makes no result callback.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.WalletActivationPopup;
import com.obretor.commuter.webservices.AppController;

import app.util.VolleyErrorHandler;
import app.util.NetworkConfig;
import app.booking2.WalletFragment;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WalletActivator  {

    ProgressDialog progressDialog;
    Context context;
    WalletFragment callback;

    public WalletActivator(Context context, WalletFragment callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Logs the activation to Firebase Analytics and to the cleverTap event pusher under the same
     * string resource name; any exception is swallowed, so an analytics failure does not stop the
     * balance from being saved.
     */
    private void trackActivation() {
        try {
            Map<String, Object> eventMap = new HashMap<>();
            Bundle bundle = new Bundle();
            eventMap.put("method", "Code");
            bundle.putString("screen_name"  ,"Code");
            FirebaseAnalytics.getInstance(context).logEvent(context.getResources().getString(R.string.analytics_wallet_activated), bundle);
            AppController.getInstance().cleverTap.pushEvent(context.getResources().getString(R.string.analytics_wallet_activated), eventMap);
        } catch (Exception e) {
        }
    }

    public void activate(JSONObject params) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The params object becomes the JSON body of the PUT, and the string from
        // QueryBuilder.sessionQuery() is appended to the URL.
        String url = "https://api.transit.example/transit/wsapi/wallet/activate" + new QueryBuilder().sessionQuery();
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            onActivationResponse(response);
                            if (context != null && progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                        } catch (Exception e) {
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // hide the progress dialog
                try {
                    new VolleyErrorHandler(context).handle(error);
                    if (context != null && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the JSON content headers are sent; no cookie is added.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // One attempt with NetworkConfig.LONG_TIMEOUT_MS and zero retries, so Volley does not
        // resend this PUT after a timeout.
        jsonObjectRequest.setRetryPolicy( new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "tag_json_obj");
    }

    private void onActivationResponse(JSONObject jsonObj) {
        try {
            // A body without statusCode produces no callback at all, leaving the caller without a
            // result.
            if(jsonObj.has("statusCode")) {
                String message = "";
                double walletBalance = 0;
                int statusCode = jsonObj.getInt("statusCode");

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    trackActivation();
                    // A missing balance counts as 0; it is saved as a float, so the stored balance
                    // can differ slightly from the double passed to the callback.
                    walletBalance = (jsonObj.has("balance")) ? jsonObj.getDouble("balance") : 0;
                    //save update wallet balance in sharedpreferences
                    SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                    editor.putInt("isWalletActive", 1);
                    editor.putFloat("walletBalance", (float) walletBalance);
                    editor.apply();
                    editor.commit();
                    // Results go to the callback when one was given; otherwise only a
                    // WalletActivationPopup context receives them, and any other context gets
                    // nothing. The same order repeats in every branch below.
                    if (callback != null)
                    callback.showActivationResult( walletBalance,  null,  true,  null);
                    else if(context instanceof WalletActivationPopup)
                        ((WalletActivationPopup) context).showActivationResult( walletBalance,  null,  true,  null);
                }
                else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    if (jsonObj.has("msgCode")) {
                        String msgCode = jsonObj.getString("msgCode");
                        if (msgCode != null)
                        {
                            // Known msgCodes map case-insensitively to localized strings:
                            // "WAC-001" to WAC_001, "OBWAC-002" to WAC_002 and "OBWAC-003" to
                            // WAC_003; any other code, or no msgCode, keeps the initial message.
                            if (msgCode.equalsIgnoreCase("WAC-001"))
                                message = context.getResources().getString(R.string.WAC_001);
                        else if (msgCode.equalsIgnoreCase("OBWAC-002"))
                                message = context.getResources().getString(R.string.WAC_002);
                        else if (msgCode.equalsIgnoreCase("OBWAC-003"))
                                message = context.getResources().getString(R.string.WAC_003);
                        }
                    }
                    if (callback != null)
                    callback.showActivationResult( 0,  message,  false,  null);
                    else if(context instanceof WalletActivationPopup)
                        ((WalletActivationPopup) context).showActivationResult( 0,  message,  false,  null);
                }
                else if(statusCode == HttpURLConnection.HTTP_NO_CONTENT) {

                    // Status 204 is the only branch that fills the fourth argument, with the
                    // wallet_activation_204 string, while the message argument stays null.
                    if (callback != null)
                        callback.showActivationResult(0, null, false, context.getResources().getString(R.string.wallet_activation_204));
                    else if(context instanceof WalletActivationPopup)
                        ((WalletActivationPopup) context).showActivationResult( 0,  null,  false,  context.getResources().getString(R.string.wallet_activation_204));
                }
                else {
                    // Any other status reports failure with a zero balance and no text.
                    if (callback != null)
                    callback.showActivationResult( 0,  null,  false,  null);
                    else if(context instanceof WalletActivationPopup)
                        ((WalletActivationPopup) context).showActivationResult( 0,  null,  false,  null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
