/*
 * Signs a user in as a guest and prepares the app session from the reply. guestLogin shows a
 * spinner, posts the request body with Volley, and passes the reply, along with the flow name and
 * that same body, through onGuestResponse into processGuestResponse. A 200 reply wipes local data,
 * stores the new guest in the commuters provider and in preferences, then hands the still-showing
 * dialog to WalletBalanceRequest, which dismisses it once the balance call ends. Other replies and
 * transport errors dismiss the dialog here and may show an error toast or dialog.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;
import app.util.AnalyticsTracker;
import app.util.CookieStore;
import app.util.NetworkConfig;

import app.data.CommuterContract;
import app.data.LocalDataCleaner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GuestLoginRequest {
    Activity activity;
    ProgressDialog progressDialog;

    public GuestLoginRequest(Activity activity) {

        this.activity = activity;

    }

    /**
     * Static forwarder used by the response listener; the request body is passed back in because
     * the guest email is taken from it, not from the reply.
     */
    static void onGuestResponse(GuestLoginRequest request, JSONObject data, String guestFlow, JSONObject guestPostData){

        request.processGuestResponse(data, guestFlow, guestPostData);

    }

    private void processGuestResponse(JSONObject data, String flowName, JSONObject body) {
        try {

            if (data.has("statusCode") && data.getInt("statusCode") == 200) {

                String authToken = "";
                long guestId = 0;
                int sendGuestEmail = 0;

                // Local data is cleared before the new guest is written, so rows and settings of
                // an earlier user do not mix into this session.
                new LocalDataCleaner().clear(activity);

                // Missing fields keep their defaults, so the stored values become an empty token,
                // guest id 0 and send_guest_email 0.
                if(data.has("token") && data.getString("token") != null) {
                    authToken = data.getString("token");
                }
                if (data.has("commuter_id")) {
                    guestId = data.getLong("commuter_id");
                }
                if (data.has("send_guest_email")) {
                    sendGuestEmail = data.getInt("send_guest_email");
                }

                ContentValues commuter = new ContentValues();
                String email = body.getString("email").trim();
                String name = email.split("@")[0];

                commuter.put("_id", guestId);
                commuter.put("name", name.trim());
                commuter.put("email", email.trim());
                commuter.put("auth_token", authToken.trim());
                // The guest id from the reply becomes the row _id, the same id saved under
                // USER_ID_KEY below.
                activity.getContentResolver().insert(CommuterContract.COMMUTERS_URI, commuter);

                // Put user details in the shared preferences
                SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                editor.putLong(AppController.USER_ID_KEY, guestId);
                editor.putBoolean("isGuestLogin", true);
                editor.putInt("send_guest_email", sendGuestEmail);
                // Always true here, because getString above would have thrown otherwise.
                // medium_code is read from the response and stored only when the response has it.
                if (body.has("email")) {
                    editor.putString("guestEmail", email);
                    if (data.has("medium_code")) {
                        editor.putInt("guestMedium", data.getInt("medium_code"));
                    }
                }
                editor.putString("token", authToken);
                editor.apply();
                editor.commit();

                AppController.getInstance().startRegistrationService(activity);

                // Profile sync, the medium lookup by email and login analytics are best effort;
                // any exception here is swallowed so login still goes on to the balance fetch.
                try {
                    new AppUtils().sendCleverTapProfile(guestId, name, email,"", false);
                    GetStartedManager getStartedManager;
                    getStartedManager = new GetStartedManager(activity);
                    getStartedManager.requestMediumByEmail(body.getString("email"));

                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity);
                    analyticsTracker.logLoginDone("guest");
                } catch (Exception e) {

                }

                // The dialog is not dismissed here but passed on for the balance request to close.
                // With keepActivityOpen false, flows that WalletBalanceRequest routes finish the
                // activity unless it is a CheckOutActivity.
                new WalletBalanceRequest(activity, flowName, progressDialog, false).fetchBalance();
            } else if (data.has("statusCode") && data.getInt("statusCode") == 403) {

                // On 403 the dialog closes first; only the two listed msgCodes on a
                // RegisterActivity host raise an error dialog, and any other 403 ends with no
                // message.
                progressDialog.dismiss();
                if(data.has("msgCode") && data.getString("msgCode").equalsIgnoreCase("ORC-007")) {
                    if (activity instanceof RegisterActivity) {
                        ((RegisterActivity) activity).showErrorDialog("ORC-007");
                    }
                }else if(data.has("msgCode") && data.getString("msgCode").equalsIgnoreCase("ORC-008")) {
                    if (activity instanceof RegisterActivity) {
                        ((RegisterActivity) activity).showErrorDialog("ORC-008");
                    }
                }

            } else {
                // Any other status code, or none, closes the dialog and shows a centered server
                // error toast.
                progressDialog.dismiss();
                Toast toast = Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            // A JSON error or a failed step before the wallet request ends the login here, closing
            // the dialog without a message and starting no balance fetch.
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void guestLogin(JSONObject body, String flowName) {

        QueryBuilder apiParams = new QueryBuilder();
        String guestUrl = "https://api.transit.example/transit/wsapi/commuter/guestlogin" + apiParams.sessionQuery();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.login_progress_msg));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Request<JSONObject> jsonrequest = new JsonObjectRequest(Request.Method.POST, guestUrl, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    // The response carries the auth token, so only the status code is logged
                    Log.d("GuestLogin_Response", String.valueOf(response.optInt("statusCode")));
                    // The whole reply path is wrapped so that a bad reply cannot throw out of the
                    // Volley callback.
                    onGuestResponse(GuestLoginRequest.this, response, flowName, body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                try {
                    // Only a NoConnectionError that has no HTTP response shows a toast.
                    // NoConnectionError is a NetworkError, so other network, server, auth, parse
                    // and timeout errors, and any reply that does have a response, show nothing.
                    // All of these cases still close the dialog.
                    if (volleyError.networkResponse != null) {

                    } else {
                        if ((volleyError instanceof NetworkError && !(volleyError instanceof NoConnectionError)) || volleyError instanceof ServerError ||
                                volleyError instanceof AuthFailureError || volleyError instanceof ParseError) {

                        } else if (volleyError instanceof NetworkError || volleyError instanceof NoConnectionError) {
                            Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (volleyError instanceof TimeoutError) {

                        }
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
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The stored cookie is sent only when it is non-empty; this request does not read
                // Set-Cookie from its reply.
                if (!(CookieStore.getInstance(activity).getCookie().equals(""))) {
                    headers.put("Cookie", CookieStore.getInstance(activity).getCookie());
                }
                return headers;
            }
        };
        // One attempt with no retries, so Volley never sends a guest login twice.
        jsonrequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));
        AppController.getInstance().addToRequestQueue(jsonrequest, "tag_json_obj");
    }
}
