/*
 * Asks the server to hide one voucher and updates the shared order state to match. hideVoucher
 * builds the endpoint from the session query and the voucher id, shows a blocking spinner, and
 * queues a POST with no body that sends and stores the session cookie. handleHideVoucherResponse
 * treats status 201 as success and clears the voucher on AppController.orderInfo. It then either
 * tells a CheckOutActivity to hide its voucher section or sets the order to step 3, refreshes it
 * and broadcasts an edit intent inside this app. The spinner is kept in a field so that the
 * listeners and the handler can all dismiss it.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP request class for hiding vouchers.
 * Handles the hide voucher API request.
 *
 */
public class VoucherHideRequest {
    /**
     * Rebuilt from the base endpoint on each hideVoucher call, so query parameters never pile up
     * across calls.
     */
    String url;
    Context context;
    /**
     * A field rather than a local so that handleHideVoucherResponse can close it too. Each
     * hideVoucher call replaces it.
     */
    ProgressDialog progressDialog;

    /**
     * Constructor
     * @param context Context for UI
     */
    public VoucherHideRequest(Context context) {
        this.context = context;
    }

    /**
     * Hide a specific voucher
     * @param voucherId ID of the voucher to hide
     */
    public void hideVoucher(long voucherId) {
        url = "https://api.busline.example/service/wsapi/commuter/hidevoucher";
        
        QueryBuilder qb = new QueryBuilder();
        String query = qb.sessionQuery();
        // Example: voucherId 42 appends &voucherid=42 after the session query.
        query += "&voucherid=" + voucherId;

        url += query;

        this.progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A POST with a null body. The voucher id is sent only in the query string.
        Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The handler usually dismisses the dialog itself, so this check then
                            // finds it already closed.
                            handleHideVoucherResponse(response);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            VolleyErrorHandler errorHandler = new VolleyErrorHandler(context);
                            errorHandler.handleError(error);
                            if (context != null) {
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
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if (!CookieStore.getInstance(context).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        // The request makes a single attempt with the long timeout, so the hide request is never
        // sent twice.
        req.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
                0,
                1f));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Handle voucher hide response
     * @param response JSON response
     */
    public void handleHideVoucherResponse(JSONObject response) {
        try {
            int status = response.getInt("statusCode");
            // Only 201 counts as success. Any other code, including 200, shows a short "fail"
            // toast and leaves the voucher in place.
            if (status == 201) {
                // The shared order object is cleared before any screen is updated, so screens that
                // read it see no voucher.
                AppController.orderInfo.setVoucherApplied(false);
                AppController.orderInfo.setVoucher(null);
                // If context is CheckOutActivity, hide the voucher layout
                if (context instanceof CheckOutActivity) {
                    ((CheckOutActivity) context).hideVoucherLayout();
                } else {
                    AppController.orderInfo.setStep(3);
                    AppController.orderInfo.refresh();
                    // setPackage limits the edit broadcast to receivers in this app's own package.
                    Intent intent = new Intent("com.obretor.commuter.EDIT");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            } else {
                Toast.makeText(context, "fail", Toast.LENGTH_SHORT).show();
            }
            // Dismissing here closes the spinner on both the success and the failure status paths.
            if (context != null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
