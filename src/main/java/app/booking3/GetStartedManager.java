/*
 * Runs start-up network calls and keeps a small cache in the GetStartedPreference store.
 * checkHealth calls the health endpoint. A reply goes through storeClientCc, which saves clientCC
 * and reports it to the callback. A failure instead installs default headers on AppController.
 * requestMediumByEmail looks up how an account signs in, sends the headers AppController currently
 * holds and stores any Set-Cookie it receives. handleMediumResponse then saves the medium and, on
 * the TransactionStatus screen, opens profile completion. clearGetStartedPrefs removes clientCC
 * and the two timestamp keys, either on demand or once they are more than a day old.
 */
package app.booking3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CompleteProfileActivity;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the health check, the login medium lookup and the cached
 * get started preferences.
 *
 */
public class GetStartedManager {
    /**
     * Used for preferences, the cookie store, analytics and starting activities.
     * handleMediumResponse also checks whether it is a TransactionStatus screen.
     */
    Context context;

    /**
     * Constructor
     * @param context Context
     */
    public GetStartedManager(Context context){
        this.context = context;
    }

    /**
     * Handle health check response
     * @param callback Callback for handling string result
     * @param response JSON response from health check
     */
    private void handleHealthResponse(final StringResultListener callback, JSONObject response){
        try {
            // Only the success path of checkHealth reaches this method. Failures go to
            // handleHealthError.
            storeClientCc(response, callback);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handle health check error
     * @param error Volley error
     */
    private void handleHealthError(VolleyError error) {
        try {
            // A failed health check still prepares headers for later calls. The callback is not
            // invoked on this path, so the caller receives no result.
            sendRequestWithHeaders();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Set the default headers for subsequent API calls
     */
    private void sendRequestWithHeaders() {
        // Builds JSON headers with a fixed client id and hands them to AppController, whose
        // getHeaders is what requestMediumByEmail sends.
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");
        header.put("x-client-id", "2");

        // When the stored cookie is empty, no Cookie header is added.
        if(!CookieStore.getInstance(context).getCookie().equals("")) {
            header.put("Cookie", CookieStore.getInstance(context).getCookie());
        }

        AppController.getInstance().setHeaders(header);
    }

    /**
     * Store clientCC from health check response
     * @param response JSON response
     * @param callback Callback for handling result
     */
    private void storeClientCc(JSONObject response, StringResultListener callback){
        SharedPreferences.Editor editor = context.getSharedPreferences("GetStartedPreference", Activity.MODE_PRIVATE).edit();
        SharedPreferences pref = context.getSharedPreferences("GetStartedPreference", Activity.MODE_PRIVATE);
        try {
            // The callback fires only when clientCC is present. A reply without it leaves both the
            // preference and the caller untouched.
            if(response.has("clientCC")) {
                editor.putString("clientCC", response.getString("clientCC"));
                editor.apply();
                callback.onStringResult(response.getString("clientCC"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle medium lookup response
     * @param response JSON response
     */
    public void handleMediumResponse(JSONObject response){
        try{
            // Only status 200 with medium_code and email both present and non-null has any effect.
            // Other replies are ignored without notice.
            int statusCode = response.getInt("statusCode");
            if (statusCode == 200) {
                if (response.has("medium_code") && !response.isNull("medium_code") && response.has("email") && !response.isNull("email")) {

                    String emailid = response.getString("email");
                    int medium_code = response.getInt("medium_code");

                    // Profile completion opens only when the context is a TransactionStatus
                    // screen. Other contexts only save the medium.
                    if (context instanceof TransactionStatus) {
                        try {
                            // Analytics failures are swallowed so that they cannot stop the
                            // profile screen from opening.
                            FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.analytics_complete_profile), null);
                            AppController.getInstance().cleverTap.pushEvent(context.getString(R.string.analytics_complete_profile), null);
                        }catch (Exception e){ }
                        Intent i = new Intent(context, CompleteProfileActivity.class);
                        i.putExtra("email", emailid);
                        // Maps medium codes to labels: 1 is login, 3 facebook, 4 google and 5
                        // apple. Any other code, including 2, gives an empty medium.
                        if (medium_code == 1) {
                            i.putExtra("medium", "login");
                        } else if (medium_code == 3) {
                            i.putExtra("medium", "facebook");
                        } else if (medium_code == 4) {
                            i.putExtra("medium", "google");
                        } else if (medium_code == 5) {
                            i.putExtra("medium", "apple");
                        } else {
                            i.putExtra("medium", "");
                        }
                        context.startActivity(i);
                    }

                    // guestMedium is saved for every context. apply() writes asynchronously, and
                    // commit() then writes the same edit synchronously.
                    SharedPreferences.Editor prefEditor = AppController.getInstance().prefs.edit();
                    prefEditor.putInt("guestMedium", medium_code);
                    prefEditor.apply();
                    prefEditor.commit();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Check server health
     * @param callback Callback for handling health check result
     */
    public void checkHealth(final StringResultListener callback) {
        String url = "https://www.busline.example/health";

        // The health check sends no custom headers and does no cookie handling, unlike the medium
        // lookup.
        Request<JSONObject> req = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                response -> {
                    handleHealthResponse(callback, response);
                },
                error -> {
                    handleHealthError(error);
                });

        // The request makes a single attempt with the long timeout. A timeout ends up in
        // handleHealthError.
        req.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
                0,
                1f));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Request user medium by email or phone
     * @param emailOrPhone Email or phone number
     */
    public void requestMediumByEmail(String emailOrPhone) {
        // The session query comes first, so email_ph is appended with &. Uri.encode escapes
        // reserved characters; for example, a+b@x becomes a%2Bb%40x.
        String url = "https://api.busline.example/service/wsapi/auth/v2/medium" + new QueryBuilder().sessionQuery();
        url = url + "&email_ph=" + Uri.encode(emailOrPhone);

        Request<JSONObject> req = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleMediumResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors go straight to VolleyErrorHandler with no retry and no effect on
                        // the callback or preferences.
                        VolleyErrorHandler errorHandler = new VolleyErrorHandler(context);
                        errorHandler.handleError(error);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends the shared header map held by AppController instead of building its own
                // headers.
                return AppController.getInstance().getHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Keeps the session cookie from the lookup reply for later requests.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        req.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
                0,
                1f));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Clear cached get started data
     * @param forceClear Force clear even if within 24 hours
     */
    public void clearGetStartedPrefs(boolean forceClear) {
        SharedPreferences getStartedPref = context.getSharedPreferences(
                "GetStartedPreference",
                Activity.MODE_PRIVATE);
        // timestamp is only checked for presence. The age test uses timestamp_timestamp as epoch
        // milliseconds, and 0 means it is missing.
        String timestamp = getStartedPref.getString("timestamp", null);
        long quoteTimestamp = getStartedPref.getLong("timestamp_timestamp", 0);

        // A forced clear removes the three keys without checking their age.
        if(forceClear) {
            SharedPreferences.Editor prefsEditor = getStartedPref.edit();
            prefsEditor.remove("clientCC");
            prefsEditor.remove("timestamp");
            prefsEditor.remove("timestamp_timestamp");
            prefsEditor.apply();
            return;
        }

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. Example: saved at 1,000,000
        // and checked at 87,400,001 gives 86,400,001, which is over the limit, so the keys are
        // removed. A missing timestamp or a stored 0 keeps them.
        if (timestamp != null && quoteTimestamp!= 0 && System.currentTimeMillis() - quoteTimestamp > 24 * 60 * 60 *1000) {
            SharedPreferences.Editor prefsEditor = getStartedPref.edit();
            prefsEditor.remove("clientCC");
            prefsEditor.remove("timestamp");
            prefsEditor.remove("timestamp_timestamp");
            prefsEditor.apply();
            return;
        }
    }

}
