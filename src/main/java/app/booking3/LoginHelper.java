/*
 * Runs the credential login and sends the app down a different path for each result the server
 * reports. login stores the promo code, redirect target, keep-signed-in flag and source code in
 * fields, then POSTs the given JSON body. handleResponse later reads those fields, so these values
 * come from the most recent login call. When the body's statusCode is 200 and a user object is
 * present, the old local data is replaced with the new user's row. The user id and guest flag are
 * written to shared preferences, and the pass, notification and refer-code fetches are started.
 * Navigation is left to AppUtils.navigateAfterLogin. Other status codes open verification, signup,
 * forking or error UI through the activity or the LoginFragment callback.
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
import com.appsflyer.AppsFlyerLib;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ActivateWalletScreen;
import com.obretor.commuter.activity.CompleteProfileActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import app.booking2.LoginFragment;
import app.data.CommuterContract;
import app.data.LocalDataCleaner;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One helper serves one login screen: the activity hosts the dialog and the possible casts, and
 * the callback receives UI updates.
 */
public class LoginHelper {
    ProgressDialog progressDialog;
    /**
     * The fields from here to redirectTarget are set by login and read only in handleResponse,
     * where they go to navigateAfterLogin and the profile call.
     */
    boolean keepSignedIn;
    /**
     * Defaults to "" but is overwritten by login; a null promo code from the caller makes the
     * equalsIgnoreCase check in handleResponse throw, which ends in the server_error toast.
     */
    String promoCode = "";
    String sourceCode;
    String redirectTarget;
    Activity activity;
    /**
     * May be null, and most uses check for that. The 303 path outside ActivateWalletScreen calls
     * it without a check, so there it must be set.
     */
    LoginFragment callback;

    /**
     * Every activity type is stored the same way; the type only matters later, in the casts inside
     * handleResponse.
     */
    public LoginHelper(Activity activity, LoginFragment callback) {
        if (activity instanceof CompleteProfileActivity) {
            this.activity = activity;
        } else if (activity instanceof ActivateWalletScreen) {
            this.activity = activity;
        } else {
            this.activity = activity;
        }
        this.callback = callback;
        progressDialog = new ProgressDialog(activity);
        // The spinner text comes from the activity's login_progress_msg resource; the dialog is
        // shown by login.
        progressDialog.setMessage(activity.getResources().getString(R.string.login_progress_msg));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * The version_detail check runs before the status is examined, so an update prompt can appear
     * together with any login outcome.
     */
    private void handleResponse(JSONObject response) {
        try {
            // These defaults go to the analytics profile when the user object lacks an id, a name
            // or an email.
            long userId = 0;
            String name = "";
            String email = "";
            String msgCode = "";
            if (response.has("version_detail")) {
                new AppUpdateChecker(activity).checkForUpdate(response);
            }
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                // Local data is wiped only on success, before the new user's row is inserted, so a
                // failed login keeps the previous data.
                new LocalDataCleaner().clear(activity);

                if (response.has("user")) {
                    JSONObject user = response.getJSONObject("user");
                    ContentValues values = new ContentValues();
                    // commuter_id is optional for the row, but it is read again later without a
                    // check, so a user object without it throws and ends in the server_error
                    // toast.
                    if (user.has("commuter_id")) {
                        values.put("_id", user.getLong("commuter_id"));
                        userId = user.getLong("commuter_id");
                    }
                    // The literal text "null", which org.json getString returns for a JSON null,
                    // is treated as absent; the same rule applies to email, phone_number and
                    // country_code.
                    if (user.has("commuter_name") && !user.getString("commuter_name").equalsIgnoreCase("null")) {
                        values.put("name", user.getString("commuter_name").trim());
                        name = user.getString("commuter_name").trim();
                    }
                    if (user.has("email") && !user.getString("email").equalsIgnoreCase("null")) {
                        values.put("email", user.getString("email").trim());
                        email = user.getString("email").trim();
                    }
                    if (user.has("phone_number") && !user.getString("phone_number").equalsIgnoreCase("null")) {
                        values.put("phone_number", user.getString("phone_number").trim());
                    }
                    if (user.has("country_code") && !user.getString("country_code").equalsIgnoreCase("null")) {
                        values.put("country_code", user.getString("country_code").trim());
                    }
                    // The token comes from the top level of the response, not from the user
                    // object, and is stored in the row as auth_token.
                    if (response.has("token")) {
                        values.put("auth_token", response.getString("token").trim());
                    }
                    if (response.has("user_setting")) {
                        JSONObject userSettingObject = response.getJSONObject("user_setting");
                        SharedPreferences.Editor preferencesEditor = AppController.getInstance().prefs.edit();
                        // eta_pick_time_in_min is read without a has() check, so a user_setting
                        // object without it throws before the commuter row is inserted.
                        preferencesEditor.putInt("eta_pick_time_in_min", userSettingObject.getInt("eta_pick_time_in_min"));
                        preferencesEditor.apply();
                        preferencesEditor.commit();
                    }
                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity);
                    analyticsTracker.logLoginDone("transitco");
                    // A single insert into the commuters provider stores all the fields gathered
                    // above.
                    activity.getContentResolver().insert(CommuterContract.COMMUTERS_URI, values);
                    SharedPreferences.Editor preferencesEditor = AppController.getInstance().prefs.edit();
                    preferencesEditor.putLong(AppController.USER_ID_KEY, user.getLong("commuter_id"));
                    // Setting isGuestLogin to false is the reverse of what GuestLogout writes on
                    // logout.
                    preferencesEditor.putBoolean("isGuestLogin", false);
                    preferencesEditor.apply();
                    preferencesEditor.commit();
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_registration_method", "normal login");
                    eventValue.put("af_customer_user_id", user.getLong("commuter_id"));
                    AppsFlyerLib.getInstance().logEvent(activity, "af_login", eventValue);
                    // These fetches start after the new user id has been saved to preferences.
                    PassSyncer passServices = new PassSyncer(activity);
                    passServices.fetchPasses();
                    NotificationSync notificationService = new NotificationSync(activity);
                    notificationService.fetchNotifications();
                    ReferCodeFetcher refService = new ReferCodeFetcher(activity);
                    refService.fetchReferCode();
                    AppController.getInstance().getAuthToken();
                    AppController.getInstance().getUserName();
                    // As in GuestLogout, a cached profile is dropped only when it has no stop
                    // type.
                    RouteMapInfo routeMapObj = AppController.getInstance().getProfile();
                    if (routeMapObj != null) {
                        if (routeMapObj.getStopType() == null) {
                            AppController.getInstance().setProfile(null);
                        }
                    }
                    if (!(promoCode.equalsIgnoreCase(""))) {
                        new AppUtils().sendCleverTapProfile(userId, name, email, promoCode, false);
                    } else {
                        new AppUtils().sendCleverTapProfile(userId, name, email, "", false);
                    }
                    // The activity is cast in this order: RegisterActivity, then
                    // CompleteProfileActivity, otherwise ActivateWalletScreen. Any other activity
                    // type throws here, after the user has already been stored, and ends in the
                    // server_error toast.
                    AppController.getInstance().startRegistrationService((this.activity instanceof RegisterActivity) ? (RegisterActivity) this.activity : (this.activity instanceof CompleteProfileActivity) ? (CompleteProfileActivity) this.activity : (ActivateWalletScreen) this.activity);
                    // msgCode stays "" when the field is missing or holds the text "null".
                    if (response.has("msgCode") && !(response.getString("msgCode").equalsIgnoreCase("null"))) {
                        msgCode = response.getString("msgCode");
                    }
                    // This call uses the redirect target, keep-signed-in flag and source code that
                    // login saved.
                    new AppUtils().navigateAfterLogin(activity, redirectTarget, keepSignedIn, sourceCode, msgCode, true);
                }

            } else if (response.has("statusCode") && response.getInt("statusCode") == 303) {
                // The 303 result only reacts when msg is present and non-empty; otherwise nothing
                // visible happens.
                if (response.has("msg") && !response.getString("msg").isEmpty()) {
                    if (this.activity instanceof ActivateWalletScreen) {
                        ((ActivateWalletScreen) this.activity).scheduleVerificationReveal();
                    } else {
                        callback.showVerificationTextDelayed();
                    }
                }
            } else if (response.has("statusCode") && response.getInt("statusCode") == 401) {
                // The 401 result shows the signup confirmation, but only when a callback was
                // supplied.
                if (callback != null) {
                    callback.showSignupConfirmDialog();
                }
            } else if (response.has("statusCode") && response.getInt("statusCode") == 406) {
                // The 406 result only shows a toast and leaves the stored session untouched.
                Toast toast = Toast.makeText(activity, activity.getString(R.string.unauthorized_access), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            } else if (response.has("statusCode") && response.getInt("statusCode") == 409) {
                // Social buttons are re-enabled first; the forking call then needs the activity to
                // be a RegisterActivity and the response to carry an email.
                if (callback != null) {
                    callback.enableSocialButtons();
                    if (response.has("email")) {
                        ((RegisterActivity) activity).routeForkingData(response, response.getString("email"), true);
                    }
                }
            } else if (response.has("statusCode") && response.getInt("statusCode") == 403) {
                // Only the ORC-007 and ORC-008 codes shown on a RegisterActivity get a dialog; any
                // other code or activity type leaves a 403 with no feedback.
                if (response.has("msgCode") && response.getString("msgCode").equalsIgnoreCase("ORC-007")) {
                    if (this.activity instanceof RegisterActivity) {
                        ((RegisterActivity) this.activity).showErrorDialog("ORC-007");
                    }
                } else if (response.has("msgCode") && response.getString("msgCode").equalsIgnoreCase("ORC-008")) {
                    if (this.activity instanceof RegisterActivity) {
                        ((RegisterActivity) this.activity).showErrorDialog("ORC-008");
                    }
                }
            } else {
                // This branch is reached when statusCode is missing or is not one of the codes
                // handled above.
                Toast toast = Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            // Parsing failures and failed casts from any branch land here; the user sees
            // server_error and the social buttons become usable again.
            e.printStackTrace();
            Toast toast = Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if (callback != null) {
                callback.enableSocialButtons();
            }
        }
    }

    /**
     * The body is sent as JSON unchanged; the response listeners run on the main thread.
     */
    public void login(final JSONObject postRequestBody, String promoCode, final String redirectTarget, final boolean keepSignedIn, final String sourceCode) {
        this.promoCode = promoCode;
        this.keepSignedIn = keepSignedIn;
        this.sourceCode = sourceCode;
        this.redirectTarget = redirectTarget;
        progressDialog.show();
        Request<JSONObject> postRequest = new JsonObjectRequest(Request.Method.POST, "https://api.transitco.example/transitco/wsapi/auth/v2/login", postRequestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the status is logged; the response carries the auth token.
                    Log.d("Login_Response", "statusCode=" + response.optInt("statusCode"));
                    // After handleResponse returns, the buttons are re-enabled and the dialog is
                    // dismissed whatever the status was.
                    handleResponse(response);
                    if (callback != null) {
                        callback.enableSocialButtons();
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
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Only failures without an HTTP response are classified; after the earlier
                    // branches, the toast is shown only for a NoConnectionError.
                    if (error.networkResponse == null) {
                        if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                        } else if (error instanceof ServerError) {
                        } else if (error instanceof AuthFailureError) {
                        } else if (error instanceof ParseError) {
                        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
                            Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (error instanceof TimeoutError) {
                        }
                    }
                    // Dismissing the dialog and re-enabling the buttons happens for every error,
                    // including HTTP errors with a body.
                    if (activity != null) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    if (callback != null) {
                        callback.enableSocialButtons();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The fixed client id sent here matches the client_id=2 that
                // QueryBuilder.sessionQuery adds.
                headers.put("x-client-id", "2");
                if (!CookieStore.getInstance(activity).getCookie().equals("")) {
                    String cookie = CookieStore.getInstance(activity).getCookie();
                    headers.put("Cookie", cookie);
                }
                return headers;
            }
        };
        // One attempt with the long timeout and no retries, as with the logout request.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));
        AppController.getInstance().addToRequestQueue(postRequest, "tag_json_obj");
    }
}
