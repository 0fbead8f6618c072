/*
 * Sends a coupon check as a POST to the validatecoupon endpoint behind a spinner dialog and hands
 * the reply back to the calling activity. onValidated picks the receiver by the activity's runtime
 * type. PaymentSummaryActivity gets onPriceQuoteResponse, WalletPaymentSummary gets
 * onCouponResponse, and any other activity is cast to CheckOutActivity for onVoucherResponse. It
 * then clears the cached profile's stop type and closes the dialog. HTTP failures go to
 * VolleyErrorHandler instead and also close the dialog.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.PaymentSummaryActivity;
import com.obretor.commuter.activity.WalletPaymentSummary;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.Map;

import org.json.JSONObject;

public class ValidateCouponTask {

    /**
     * Hosts the dialog and receives the result. An activity of none of the three types makes the
     * CheckOutActivity cast throw, and the catch turns that into a silent dismissal.
     */
    Activity activity;

    String url;

    public ValidateCouponTask(Activity activity) {
        this.activity = activity;
    }

    public void validateCoupon(JSONObject requestParam) {

        // Assigned, not appended, so each call rebuilds the URL and repeated calls do not stack
        // session queries.
        url = "https://api.transit.example/app/wsapi/commuter/validatecoupon/v3";
        QueryBuilder sessionBuilder = new QueryBuilder();
        String sessionPart = sessionBuilder.sessionQuery();
        url += sessionPart;

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Method 1 is POST, with requestParam as the JSON body.
        JsonObjectRequest orderReq = new JsonObjectRequest(1,
                url, requestParam,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Runs on Volley's delivery thread, which is the main thread by default,
                        // so the activity callbacks can update views.
                        onValidated(response, progressDialog);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Show error message to the user
                        VolleyErrorHandler errorHndlr = new VolleyErrorHandler(activity);
                        errorHndlr.handleError(error);
                        if(activity!=null && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().getHeaders();
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(activity).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };
        // Zero retries, so a single attempt is limited by NetworkConfig.LONG_TIMEOUT_MS.
        orderReq.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1.0f));
        AppController.getInstance().addToRequestQueue(orderReq);
    }

    public void onValidated(JSONObject response, ProgressDialog progressDialog) {
        try {
            int statusCode = response.getInt("statusCode");
            // Both branches dispatch the same way, so the activity must read statusCode from the
            // reply to tell success from rejection.
            if(statusCode == 200) {
                if(activity instanceof PaymentSummaryActivity) {
                    ((PaymentSummaryActivity)activity).onPriceQuoteResponse(response);
                }else  if(activity instanceof WalletPaymentSummary){
                    ((WalletPaymentSummary)activity).onCouponResponse(response);
                }
                else {
                    ((CheckOutActivity) activity).onVoucherResponse(response);
                }
            }else {
                if(activity instanceof PaymentSummaryActivity) {
                    ((PaymentSummaryActivity)activity).onPriceQuoteResponse(response);
                }else if(activity instanceof WalletPaymentSummary){
                    ((WalletPaymentSummary)activity).onCouponResponse(response);
                }
                else {
                    ((CheckOutActivity) activity).onVoucherResponse(response);
                }
            }
            // Runs after every parsed reply, accepted or not, and resets the cached profile's stop
            // type to empty text.
            if(AppController.getInstance().getProfile() !=null){
                AppController.getInstance().getProfile().setStopType("");
            }
            // Dismissed after dispatch, so the activity callbacks run while the spinner is still
            // showing.
            if(activity!=null && progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e) {
            e.printStackTrace();
            // Also closes the dialog when statusCode is missing, the cast fails or a callback
            // throws, so the spinner does not stay up. No result reaches the activity in that
            // case.
            if(activity!=null && progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
