/*
 * Looks up a coupon by its code with one GET request and passes the JSON reply to the hosting
 * activity. fetchCouponDetails shows a progress dialog the user cannot cancel, then queues the
 * request. The success path (handleCouponResponse) and the error listener both close that dialog.
 * The progressDialog field is shared between the call and its callbacks, so each callback closes
 * whichever dialog the field holds when it runs.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.activity.CouponDetail;
import com.obretor.commuter.activity.VoucherDetail;
import com.obretor.commuter.webservices.AppController;

import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CouponDetailsFetcher {
    ProgressDialog progressDialog;
    /**
     * The results go to this activity; a 200 reply shows something only if it is a CouponDetail or
     * a VoucherDetail.
     */
    Activity activity;
    String className = getClass().getName();

    public CouponDetailsFetcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * A 200 with coupon_id fills whichever of the two screens the activity is. A 204 shows the
     * server's errorMsg. Any other status only closes the dialog. An exception also closes the
     * dialog.
     */
    private void handleCouponResponse(JSONObject response) {
        try {
            // statusCode is a field inside the JSON body, not the HTTP status, so the server
            // reports its outcomes inside an ordinary reply.
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                if (response.has("coupon_id") && activity instanceof CouponDetail) {
                    CouponDetail couponDetail = (CouponDetail) activity;
                    couponDetail.populateCoupon(response);
                } else if (response.has("coupon_id") && activity instanceof VoucherDetail) {
                    VoucherDetail voucherDetail = (VoucherDetail) activity;
                    voucherDetail.showVoucherDetails(response);
                }
            } else if (response.has("statusCode") && response.getInt("statusCode") == 204) {
                Toast.makeText(activity, response.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
            if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void fetchCouponDetails(String couponCode) {
        String url = "https://api.transit.example/transit/wsapi/v1/coupons/details?uuid=" + couponCode;

        // A new dialog is made on each call and stored in the field the callbacks read.
        // setCancelable(false) keeps the user on this screen until a callback dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleCouponResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The shared handler reports the failure but is given only the activity, so the
                // dialog is closed here afterwards.
                new VolleyErrorHandler(activity).handleError(error);
                if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers are built each time the request is sent; x-client-id is always the
                // same fixed value.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("x-client-id", "2");
                return headers;
            }
        };

        // Zero retries with a backoff multiplier of 1.0: a timeout after LONG_TIMEOUT_MS goes
        // straight to the error listener and the request is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));

        // The tag marks this request inside the app-wide request queue.
        AppController.getInstance().addToRequestQueue(request, "tag_json_obj");
    }
}
