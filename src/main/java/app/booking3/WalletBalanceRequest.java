/*
 * Fetches the wallet balance, caches it in preferences, then moves the calling activity on
 * according to a flow name. fetchBalance sends a GET, feeds the reply to processBalance, and then
 * closes a progress dialog that the caller created and handed in. processBalance stores the active
 * flag and balance, then sets a result and finishes the activity, opens a voucher payment or
 * summary screen, or does nothing, depending on flowName and the activity type. A 403 reply wipes
 * the session and restarts at RegisterActivity; other errors only close the dialog, with a toast
 * for lost connectivity.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ActivateWalletScreen;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;
import app.util.CookieStore;
import app.util.NetworkConfig;

import app.data.LocalDataCleaner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WalletBalanceRequest {
    String flowName;
    Activity activity;
    ProgressDialog progressDialog;
    /**
     * Voucher objects are set only by the second constructor; the voucher payment branches require
     * them to be non-null.
     */
    JSONObject voucherData;
    JSONObject landingVoucherData;
    /**
     * Set only by the first constructor; with the second it stays false.
     */
    boolean keepActivityOpen;

    /**
     * The dialog is created by the caller and may be null; this request only dismisses it.
     */
    public WalletBalanceRequest(Activity activity, String flowName,ProgressDialog progressDialog, boolean keepActivityOpen) {
        this.activity = activity;
        this.flowName = flowName;
        this.keepActivityOpen = keepActivityOpen;
        this.progressDialog = progressDialog;
    }


    /**
     * flowName must not be null, because getHeaders and processBalance call equals on it before
     * any null check.
     */
    public void fetchBalance() {
        QueryBuilder apiParams = new QueryBuilder();
        String balanceUrl = "https://api.transit.example/transit/wsapi/wallet/balance" + apiParams.sessionQuery();
        Request<JSONObject> jsonrequest = new JsonObjectRequest(Request.Method.GET, balanceUrl,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    // Failures inside processBalance are ignored so that the caller's dialog is
                    // always closed after a reply.
                    try {
                        processBalance(response);
                    } catch (Exception ex) {

                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse networkResponse = volleyError.networkResponse;
                try {
                    // This 403 is the HTTP status of the error reply, unlike the body statusCode
                    // that processBalance reads.
                    if (networkResponse != null && networkResponse.statusCode == 403) {
                        // Session is no longer valid: drop the local session and send the user to sign up
                        CookieStore.getInstance(activity).clearCookie();
                        new LocalDataCleaner().clear(activity);
                        AppController.getInstance().authToken = null;
                        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                        // The user id and wallet values are reset to zero, so no earlier balance
                        // or activation shows after the reset.
                        editor.putLong(AppController.USER_ID_KEY, 0);
                        editor.putBoolean("isGuestLogin", true);
                        editor.remove("guestEmail");
                        editor.putFloat("walletBalance", (float) 0);
                        editor.putInt("isWalletActive", 0);
                        editor.putLong("WalletActivationTime", 0);
                        editor.apply();
                        editor.commit();

                        Intent intent = new Intent(activity, RegisterActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing RegisterActivity forward
                        // and removes the activities above it in the task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("comingFromWhichScreen", "SuperSaverFragment");
                        intent.putExtra("isSignUpCall", true);
                        activity.startActivity(intent);
                    } else if ((volleyError instanceof NetworkError && !(volleyError instanceof NoConnectionError)) || volleyError instanceof ServerError ||
                            volleyError instanceof AuthFailureError || volleyError instanceof ParseError) {

                    } else if (volleyError instanceof NetworkError || volleyError instanceof NoConnectionError) {
                        Toast toast = Toast.makeText(activity, activity.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (volleyError instanceof TimeoutError) {

                    }

                    if (activity != null) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The checkout flow takes its headers from AppController; other flows build them
                // here with a fixed client id and add the stored cookie only when it is non-empty.
                if (flowName.equals("checkoutScreen")) {
                    return AppController.getInstance().getHeaders();
                } else {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    headers.put("x-client-id", "2");
                    if (!(CookieStore.getInstance(activity).getCookie().equals(""))) {
                        headers.put("Cookie", CookieStore.getInstance(activity).getCookie());
                    }
                    return headers;
                }
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Each reply's Set-Cookie value replaces the stored cookie, so this call also
                // refreshes the session that later requests send.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(activity).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };
        jsonrequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));
        AppController.getInstance().addToRequestQueue(jsonrequest, "tag_json_obj");
    }

    private void processBalance(JSONObject response) {
        try {
            // A reply without statusCode is ignored entirely: preferences stay unchanged and the
            // activity is left as it is.
            if (response.has("statusCode")) {
                float balance = 0;
                int isWalletActive = 0;
                // A non-200 status still writes, storing balance 0 and isWalletActive 0; a 200
                // reply that lacks balance or is_active also stores 0 for the missing value.
                if (response.getInt("statusCode") == 200) {
                    if (response.has("balance")) {
                        balance = (float) response.getDouble("balance");
                    }
                    if (response.has("is_active")) {
                        isWalletActive = response.getInt("is_active");
                    }
                }
                // Updating balance in shared prefrences
                SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                editor.putInt("isWalletActive", isWalletActive);
                // Checkout with a live session id keeps its balance under a separate key and
                // leaves walletBalance untouched.
                if (flowName.equals("checkoutScreen") && AppController.getInstance().getSessionId() != null) {
                    editor.putFloat("hstWalletBalance", balance);
                } else {
                    editor.putFloat("walletBalance", balance);
                }
                editor.apply();
                editor.commit();

                // The activity's own launch intent is reused as result data, so the extras it was
                // started with go back to the caller.
                Intent intent = null;
                if (activity.getIntent() != null) {
                    intent = activity.getIntent();
                }
                // Flow names here match in any letter case. The voucher flows return result 1 with
                // the intent, Wallet returns 1 without data, ticketFlow and psngrListFlow return 3
                // with the intent, and checkoutScreen only calls trackCheckout.
                if (flowName.equalsIgnoreCase("voucherCheckout") || flowName.equalsIgnoreCase("ticketFlow") ||
                        flowName.equalsIgnoreCase("Wallet") || flowName.equalsIgnoreCase("checkoutScreen") ||
                        flowName.equalsIgnoreCase("psngrListFlow") || flowName.equalsIgnoreCase("voucherListing")) {
                    if (flowName.equalsIgnoreCase("voucherCheckout") || flowName.equalsIgnoreCase("voucherListing")) {
                        activity.setResult(1, intent);
                    } else if (flowName.equalsIgnoreCase("Wallet")) {
                        activity.setResult(1);
                    } else if (flowName.equalsIgnoreCase("checkoutScreen")) {
                        if (activity instanceof CheckOutActivity) {
                            ((CheckOutActivity) activity).trackCheckout();
                        }
                    } else {
                        if (flowName.equalsIgnoreCase("psngrListFlow")) {
                            intent.putExtra("clickFromPsngrList", true);
                        }
                        activity.setResult(3, intent);
                    }
                    // A CheckOutActivity, or keepActivityOpen set to true, keeps the activity
                    // open; any other activity in these flows finishes so that its caller receives
                    // the result.
                    if (!(activity instanceof CheckOutActivity) && !keepActivityOpen) {
                        activity.finish();
                    }
                } else if (flowName != null && flowName.equalsIgnoreCase("listingVoucherPayment") && voucherData != null && landingVoucherData != null) {
                    new AppUtils().openWalletOrPayment(activity, voucherData, landingVoucherData);
                } else if (flowName != null && flowName.equalsIgnoreCase("landingVoucherPayment") && landingVoucherData != null ) {
                    new AppUtils().openWalletSummary(activity, landingVoucherData);
                } else if (activity instanceof ActivateWalletScreen) {
                    activity.setResult(5);
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used for the voucher payment flows; keepActivityOpen keeps its default of false.
     */
    public WalletBalanceRequest(Activity activity, String flowName, ProgressDialog progressDialog, JSONObject voucherData, JSONObject landingVoucherData ) {
        this.activity = activity;
        this.flowName = flowName;
        this.progressDialog = progressDialog;
        this.voucherData = voucherData;
        this.landingVoucherData = landingVoucherData;
    }
}
