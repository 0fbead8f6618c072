/*
 * Submits a login or registration request as a JSON POST through Volley and turns the server's
 * statusCode into the next screen or message. submitLogin records the round-trip flag, voucher
 * action and source screen in fields, shows a non-cancelable spinner and queues the request. The
 * response listener closes the spinner and passes the JSON to handleLoginResponse through
 * dispatchResponse. Success codes go to saveUserAndNavigate, which stores the user in the content
 * provider and shared preferences, starts follow-up fetches, navigates and may hand the cached
 * photo and settings objects to applySessionData. Other codes reroute, show a toast or re-enable
 * social buttons on the hosting activity.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.ParseError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CompleteProfileActivity;
import com.obretor.commuter.activity.FbEmailMissingActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.data.LocalDataCleaner;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginHandler {
    /**
     * The round-trip flag, voucher action and source screen are set only by submitLogin and read
     * later, when the response builds intents and navigates, so submitLogin must run before any
     * response is handled.
     */
    boolean isRoundTrip;
    Activity activity;
    ProgressDialog progressDialog;
    String voucherAction, comingFromScreen;
    /**
     * On a 409 inside FbEmailMissingActivity this flag chooses between broadcasting the forking
     * data and showing a toast about the existing account's sign-up medium.
     */
    boolean isFbFlow = false;

    public LoginHandler(Activity activity, boolean isFbFlow)
    {
        if (activity instanceof FbEmailMissingActivity)
            this.activity = activity;
        else
            this.activity = activity;
        this.isFbFlow = isFbFlow;
        // One spinner is built per handler and reused by every submitLogin call. Because it is
        // non-cancelable, only the response or error listener closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Log in Progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Static entry point that the anonymous response listener uses to reach the private handler on
     * this instance.
     */
    static void dispatchResponse(LoginHandler inst, JSONObject response, String loginMode) {
        inst.handleLoginResponse(response, loginMode);
    }

    /**
     * Routes on statusCode. 200, 201 and 206 log the user in, 400 asks for a missing email, and
     * 401, 409 and any other code mostly re-enable social buttons, fork or show a toast. A
     * response without statusCode falls to the final else. Any JSON or cast failure is printed and
     * ends handling.
     */
    private void handleLoginResponse(JSONObject responseObj,String loginMode) {
        try {
            ServerResponse versionDetail;
            MediaAttachment mediaAttachment = AppController.getInstance().getAccount();
            versionDetail = AppController.getInstance().getSettings();
            // && binds tighter than ||, so each clause checks both presence and one value. For
            // example, statusCode 206 matches the third clause and later leads to the ORC006
            // message code.
            if (responseObj.has("statusCode") && responseObj.getInt("statusCode") == 200 || responseObj.has("statusCode") && responseObj.getInt("statusCode") == 201
                    || responseObj.has("statusCode") && responseObj.getInt("statusCode") == 206) {
                saveUserAndNavigate(responseObj, mediaAttachment, versionDetail, loginMode);
            } else if (responseObj.has("statusCode") && responseObj.getInt("statusCode") == 400) {
                // A 400 opens the email screen and carries over the navigation state saved by
                // submitLogin. deeplinkFlow is always false from here.
                Intent intent = new Intent(activity, FbEmailMissingActivity.class);
                intent.putExtra("isRoundTrip", isRoundTrip);
                intent.putExtra("deeplinkFlow", false);
                intent.putExtra("voucherAction", voucherAction);
                intent.putExtra("comingFromWhichScreen", comingFromScreen);
                activity.startActivity(intent);
            } else if (responseObj.has("statusCode") && responseObj.getInt("statusCode") == 401) {
                // For a 401, a RegisterActivity host gets no action, and only
                // FbEmailMissingActivity re-enables its social buttons.
                if (activity instanceof RegisterActivity) {

                } else if (activity instanceof FbEmailMissingActivity) {
                    ((FbEmailMissingActivity) activity).enableSocialButtons();
                }
            } else if (responseObj.has("statusCode") && responseObj.getInt("statusCode") == 409) {
                // For a 409, RegisterActivity forwards the whole response to routeForkingData.
                // FbEmailMissingActivity gets its buttons back first, and then isFbFlow picks a
                // broadcast or a toast.
                if (activity instanceof RegisterActivity) {
                    ((RegisterActivity) activity).routeForkingData(responseObj, null, false);
                } else if (activity instanceof FbEmailMissingActivity) {
                    ((FbEmailMissingActivity) activity).enableSocialButtons();
                    if (isFbFlow)
                        ((FbEmailMissingActivity) activity).broadcastForking(responseObj, false);
                    else {
                        // medium_code 1 to 4 selects one of four toasts. A missing key or any
                        // other value shows nothing.
                        if (responseObj.has("medium_code")) {
                            int mediumCode = responseObj.getInt("medium_code");
                            if (mediumCode == 1) {
                                Toast.makeText(activity, activity.getResources().getString(R.string.social_login_409_normalRegisteredMsg), Toast.LENGTH_LONG).show();
                            } else if (mediumCode == 2) {
                                Toast.makeText(activity, activity.getResources().getString(R.string.social_login_409_guestRegisteredMsg), Toast.LENGTH_LONG).show();
                            } else if (mediumCode == 3) {
                                Toast.makeText(activity, activity.getResources().getString(R.string.social_login_409_fbRegisteredMsg), Toast.LENGTH_LONG).show();
                            } else if (mediumCode == 4) {
                                Toast.makeText(activity, activity.getResources().getString(R.string.social_login_409_googleRegisteredMsg), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // Any other status, or none, re-enables social buttons in the same way as a 401.
                if (activity instanceof RegisterActivity) {

                } else if (activity instanceof FbEmailMissingActivity) {
                    ((FbEmailMissingActivity) activity).enableSocialButtons();
                }
            }
            // Runs after every branch above, so even a failed login triggers the update check when
            // version_detail is present.
            if (responseObj.has("version_detail")) {
                AppUpdateChecker appUpdateChecker = new AppUpdateChecker(activity);
                appUpdateChecker.checkForUpdate(responseObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the profile photo from the attachment when it is selected, and otherwise from
     * versionDetail. For RegisterActivity or CompleteProfileActivity it also logs the registration
     * as google when the attachment is selected, and as fb otherwise. It then clears the selected
     * and success flags, which are the conditions saveUserAndNavigate checks before calling it, so
     * a later login skips this unless they are set again.
     */
    private void applySessionData(MediaAttachment mediaAttachment, ServerResponse versionDetail) {
        try {
            if (mediaAttachment != null && mediaAttachment.isSelected())
                new AppUtils().sendPhotoProfile(mediaAttachment, null);
            else
                new AppUtils().sendPhotoProfile(null, versionDetail);
            if (activity instanceof RegisterActivity)
                new AnalyticsTracker(activity).logRegistrationDone(mediaAttachment != null && mediaAttachment.isSelected() ? "google" : "fb");
            else if (activity instanceof CompleteProfileActivity)
                new AnalyticsTracker(activity).logRegistrationDone(mediaAttachment != null && mediaAttachment.isSelected() ? "google" : "fb");
            if (mediaAttachment != null)
                mediaAttachment.setSelected(false);
            if (versionDetail != null)
                versionDetail.setSuccess(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only for success statuses. LocalDataCleaner.clear runs first, even when the response
     * has no user object; in that case nothing is stored and nothing navigates. A field whose text
     * reads "null" in any letter case counts as absent, which also covers JSON null, because
     * org.json getString returns "null" for it.
     */
    private void saveUserAndNavigate(JSONObject responseObj, MediaAttachment mediaAttachment, ServerResponse versionDetail, String loginMode) {
        try {
            new LocalDataCleaner().clear(activity);
            if (responseObj.has("user")) {
                JSONObject userJsonObj = responseObj.getJSONObject("user");
                String loggedInUserName = "", loggedInUserEmail = "", loggedInUserContact = "";
                // These defaults, empty strings and id 0, reach the CleverTap profile when a field
                // is missing.
                long loggedInUserId = 0;
                ContentValues cv = new ContentValues();
                if (userJsonObj.has("commuter_id")) {
                    cv.put("_id", userJsonObj.getLong("commuter_id"));
                    loggedInUserId = userJsonObj.getLong("commuter_id");
                }
                if (userJsonObj.has("commuter_name") && !userJsonObj.getString("commuter_name").equalsIgnoreCase("null")) {
                    cv.put("name", userJsonObj.getString("commuter_name").trim());
                    loggedInUserName = userJsonObj.getString("commuter_name").trim();
                }
                if (userJsonObj.has("email") && !userJsonObj.getString("email").equalsIgnoreCase("null")) {
                    cv.put("email", userJsonObj.getString("email").trim());
                    loggedInUserEmail = userJsonObj.getString("email").trim();
                }
                if (userJsonObj.has("phone_number") && !userJsonObj.getString("phone_number").equalsIgnoreCase("null")) {
                    cv.put("phone_number", userJsonObj.getString("phone_number").trim());
                    loggedInUserContact = userJsonObj.getString("phone_number").trim();
                }
                if (responseObj.has("token")) {
                    cv.put("auth_token", responseObj.getString("token").trim());
                }
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.REGSITRATION_METHOD, loginMode + " register");
                // commuter_id is read here without a has() check, so a user object lacking it
                // throws, and the empty catch ends the method before the row or the preferences
                // are saved.
                eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, userJsonObj.getLong("commuter_id"));
                AppsFlyerLib.getInstance().logEvent(activity, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
                // Only these three host types store the user and navigate. For any other activity,
                // the method stops after the AppsFlyer event.
                if (activity instanceof RegisterActivity || activity instanceof FbEmailMissingActivity || activity instanceof CompleteProfileActivity) {
                    if (responseObj.has("user_setting")) {
                        JSONObject commuterSetting = responseObj.getJSONObject("user_setting");
                        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                        // eta_pick_time_in_min must exist inside user_setting; otherwise getInt
                        // throws and every later step is skipped.
                        editor.putInt("eta_pick_time_in_min", commuterSetting.getInt("eta_pick_time_in_min"));
                        editor.apply();
                        editor.commit();
                    }
                    // cv holds only the fields present in the response, keyed by the commuter id
                    // as _id, plus the token when one was sent.
                    activity.getContentResolver().insert(CommuterContract.COMMUTERS_URI, cv);
                    SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                    editor.putLong(AppController.USER_ID_KEY, userJsonObj.getLong("commuter_id"));
                    editor.putBoolean("isGuestLogin", false);  // disable guest flag
                    editor.remove("guestEmail");  // clear any guest email
                    // The new session starts with a zero balance and the wallet marked inactive.
                    editor.putFloat("walletBalance", 0);
                    editor.putInt("isWalletActive", 0);
                    editor.apply();
                    editor.commit();
                    // The follow-up fetches start only after the user row is inserted and the user
                    // id is written to preferences.
                    new PassSyncer(activity).fetchPasses();
                    new NotificationSync(activity).fetchNotifications();
                    new ReferCodeFetcher(activity).fetchReferCode();
                    // The cast chain is safe because the enclosing check limits the activity to
                    // three types, so anything that is neither RegisterActivity nor
                    // FbEmailMissingActivity is a CompleteProfileActivity here.
                    AppController.getInstance().startRegistrationService(
                            (activity instanceof RegisterActivity) ? (RegisterActivity) activity :
                                    (activity instanceof FbEmailMissingActivity) ? (FbEmailMissingActivity) activity :
                                            (CompleteProfileActivity) activity);
                    // A server msgCode wins. Without one, 206 maps to ORC006 and 200 or 201 to an
                    // empty code; for example, {statusCode:206} with no msgCode gives ORC006.
                    String msgCode = "";
                    if (responseObj.has("msgCode"))
                        msgCode = responseObj.getString("msgCode");
                    else {
                        if (responseObj.getInt("statusCode") == 206)
                            msgCode = "ORC006";
                    }
                    new AppUtils().navigateAfterLogin(activity, comingFromScreen, isRoundTrip, voucherAction, msgCode, false);
                    new AppUtils().sendCleverTapProfile(loggedInUserId, loggedInUserName, loggedInUserEmail, loggedInUserContact, false);
                    // The task is finished only for RegisterActivity or FbEmailMissingActivity
                    // hosts reached with an empty source screen. The cast is safe because
                    // CompleteProfileActivity is excluded.
                    if (!(activity instanceof CompleteProfileActivity) && (comingFromScreen.equalsIgnoreCase("")))
                        androidx.core.app.ActivityCompat.finishAffinity((activity instanceof RegisterActivity) ? (RegisterActivity) activity : (FbEmailMissingActivity) activity);
                    // applySessionData runs only when the attachment is selected or versionDetail
                    // reports success.
                    if ((mediaAttachment != null && mediaAttachment.isSelected()) || (versionDetail != null && versionDetail.isSuccess())) {
                        applySessionData(mediaAttachment, versionDetail);
                    }
                }
            }
        } catch (Exception e) {

        }
    }
    /**
     * Saves the navigation state into fields, shows the spinner, then queues a POST (Volley method
     * 1) with the given JSON body. loginMode is passed on for the AppsFlyer registration method;
     * for example, "google" becomes "google register".
     */
    public void submitLogin(String urlJsonObj, JSONObject jsonObject, String comingFromScreen, boolean roundTripSelected, String voucherAction,
                             String loginMode) {
        isRoundTrip = roundTripSelected;
        this.voucherAction = voucherAction;
        this.comingFromScreen = comingFromScreen;
        progressDialog.show();
        JsonObjectRequest req = new JsonObjectRequest(1, urlJsonObj, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The spinner is closed before dispatch, because handling may start
                            // another activity or show a toast.
                            if (activity != null && progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            LoginHandler.dispatchResponse(LoginHandler.this, response, loginMode);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {

                    // Errors that carry an HTTP response, and server, auth or parse errors, show
                    // nothing. Only network and no-connection errors show a centered internet
                    // toast, and timeouts are silent. The spinner is closed in every case.
                    if (error.networkResponse != null || error instanceof com.android.volley.ServerError || error instanceof AuthFailureError || error instanceof ParseError) {

                    } else if (error instanceof com.android.volley.NetworkError || error instanceof com.android.volley.NoConnectionError) {
                        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (error instanceof com.android.volley.TimeoutError) {
                    }
                    if (activity != null && progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request sends JSON content headers and a fixed x-client-id. The stored
                // cookie is added only when the CookieStore holds a non-empty value.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("x-client-id", "2");
                if (!CookieStore.getInstance(activity).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(activity).getCookie());
                }
                return headers;
            }

        };

        // Zero retries with the long timeout means the login POST is sent only once, and a timeout
        // goes straight to the error listener.
        int socketTimeout = NetworkConfig.LONG_TIMEOUT_MS;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        req.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, "tag_json_obj");
    }
}
