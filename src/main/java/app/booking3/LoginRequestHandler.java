/*
 * Sends a login request as a JSON POST through the shared Volley queue and turns the server's
 * reply into storage, navigation and UI callbacks for whichever screen started it. postLogin
 * stores the navigation context on the handler, shows a spinner and queues the request. A reply
 * goes to processLoginResponse, which branches on statusCode, and both the reply and error
 * callbacks then call finishFlow to re-enable social buttons before dismissing the spinner. A
 * pending Google sign-in (a selected account attachment) or Facebook sign-in (successful settings
 * object) held in AppController is read to pick the 401 route and is cleared after use or failure.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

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
import com.obretor.commuter.activity.FbEmailMissingActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;
import app.util.AnalyticsTracker;
import app.util.CookieStore;
import app.util.NetworkConfig;

import app.booking2.LoginFragment;
import app.booking2.SignUpFragment;

import app.data.CommuterContract;
import app.data.LocalDataCleaner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginRequestHandler {


    /**
     * Screen that started the login; instanceof checks on it later choose which callback, cast and
     * navigation apply.
     */
    Activity activity;
    /**
     * Fragment callback; finishFlow and the 303 and 409 branches try it before any other target.
     */
    LoginFragment listener;
    /**
     * Only consulted when listener is null.
     */
    SignUpFragment fallbackListener;
    /**
     * These three are set by postLogin, not by either constructor, and processLoginResponse reads
     * them for navigation and intent extras.
     */
    String voucherAction, comingFromScreen;
    boolean isRoundTrip;
    /**
     * At 401, false starts Google or Facebook registration directly and true shows a sign-up
     * dialog instead; it is also passed on with 409 replies.
     */
    boolean isRetryFlow = false;
    /**
     * Address the user entered; compared case-insensitively with the email returned by the server
     * to decide whether a login from CompleteProfileActivity or ActivateWalletScreen is stored.
     */
    String email;
    /**
     * A non-empty value marks the intent to FbEmailMissingActivity as a deeplink flow with a
     * missing email; the second constructor leaves it null.
     */
    String deeplink = null;
    ProgressDialog progressDialog;


    /**
     * Used when a login or sign-up fragment is the callback target.
     */
    public LoginRequestHandler(Activity activity, LoginFragment listener, SignUpFragment fallbackListener,
                               String email, boolean isRetryFlow, String deeplink) {
        if (activity instanceof RegisterActivity) {
            this.activity = activity;
        } else this.activity = activity;
        this.listener = listener;
        this.fallbackListener = fallbackListener;
        this.isRetryFlow = isRetryFlow;
        this.email = email;
        // The dialog is not cancelable, so it stays until one of the Volley callbacks in postLogin
        // dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Log in Progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        this.deeplink = deeplink;
    }

    /**
     * Used by screens without a fragment: both listeners stay null, isRetryFlow stays false and
     * deeplink stays null, so finishFlow only acts here for FbEmailMissingActivity.
     */
    public LoginRequestHandler(Activity activity, String email) {
        if (activity instanceof CompleteProfileActivity) {
            this.activity = activity;
        } else if (activity instanceof ActivateWalletScreen) {
            this.activity = activity;
        }
        this.activity = activity;
        this.email = email;
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("Log in Progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Static entry points used by the anonymous Volley listeners in postLogin to reach the private
     * methods.
     */
    static void completeFlow(LoginRequestHandler handler) {
        handler.finishFlow();
    }

    static void handleResponse(LoginRequestHandler handler, JSONObject response, String
            loginMethod) {
        handler.processLoginResponse(response, loginMethod);
    }

    /**
     * Only the first matching target is re-enabled, in the order listener, FbEmailMissingActivity,
     * fallbackListener; with none of them, nothing happens.
     */
    private void finishFlow() {
        if (listener != null)
            listener.enableSocialButtons();
        else if (this.activity != null && this.activity instanceof FbEmailMissingActivity)
            ((FbEmailMissingActivity) this.activity).enableSocialButtons();
        else if (fallbackListener != null)
            fallbackListener.enableSocialButtons();
    }

    /**
     * Dispatches on statusCode 200, 303, 401, 409, 406 and 403; any other code, or a reply without
     * statusCode, falls to the final server-error branch. Any exception is caught and printed at
     * the end, so steps already done before a failing read stay done.
     */
    private void processLoginResponse(JSONObject response, String loginMethod) {
        try {
            // Read once up front; every branch below uses these two objects to tell whether a
            // Google or Facebook sign-in is pending.
            MediaAttachment attachment = AppController.getInstance().getAccount();
            ServerResponse serverResponse = AppController.getInstance().getSettings();
            // Collected for sendCleverTapProfile; each stays 0 or empty when the user object lacks
            // the field or holds the text null.
            long uId = 0;
            String name = "", email = "", mobile = "";


            // The update check runs for every reply that carries version_detail, whatever its
            // status code.
            if (response.has("version_detail")) {
                AppUpdateChecker appUpdateChecker = new AppUpdateChecker(activity);
                appUpdateChecker.checkForUpdate(response);
            }

            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                if (response.has("user")) {
                    JSONObject user = response.getJSONObject("user");
                    ContentValues cv = new ContentValues();

                    // The id becomes the row key; the later getLong calls on commuter_id have no
                    // has check, so a reply without it throws and the catch ends processing.
                    if (user.has("commuter_id")) {
                        cv.put("_id", Long.valueOf(user.getLong("commuter_id")));
                        uId = user.getLong("commuter_id");
                    }
                    // Values that read as the text null, in any case, are skipped instead of
                    // stored.
                    if (user.has("commuter_name") && !user.getString("commuter_name").equalsIgnoreCase("null")) {
                        cv.put("name", user.getString("commuter_name").trim());
                        name = user.getString("commuter_name").trim();
                    }
                    if (user.has("email") && !user.getString("email").equalsIgnoreCase("null")) {
                        cv.put("email", user.getString("email").trim());
                        email = user.getString("email").trim();
                    }
                    if (user.has("phone_number") && !user.getString("phone_number").equalsIgnoreCase("null")) {
                        cv.put("phone_number", user.getString("phone_number").trim());
                        mobile = user.getString("phone_number").trim();
                    }
                    if (response.has("token")) {
                        cv.put("auth_token", response.getString("token").trim());
                    }
                    // The method label is suffixed, e.g. loginMethod "google" is logged as "google
                    // login".
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_registration_method", loginMethod + " login");
                    eventValue.put("af_customer_user_id", user.getLong("commuter_id"));
                    AppsFlyerLib.getInstance().logEvent(activity, "af_login", eventValue);

                    if (!(this.activity instanceof RegisterActivity) &&
                            !(this.activity instanceof FbEmailMissingActivity) &&
                            !((this.activity instanceof CompleteProfileActivity) && (email.equalsIgnoreCase(this.email)))
                            && !((this.activity instanceof ActivateWalletScreen) && (email.equalsIgnoreCase(this.email)))
                    ) {
                        if (this.activity instanceof CompleteProfileActivity) {
                            ((CompleteProfileActivity) this.activity).onSocialLoginError(email, 200, 0);
                        } else if (this.activity instanceof ActivateWalletScreen) {
                            ((ActivateWalletScreen) this.activity).onLoginError(email, 200, 0);
                        }
                    } else {

                        // Local data is cleared only when this login is going to be stored.
                        new LocalDataCleaner().clear(activity);

                       /* record the eta_pick_time_in_min(minute) */
                        if (response.has("user_setting")) {
                            // getInt throws if eta_pick_time_in_min is missing, which ends
                            // processing before the user row is written.
                            JSONObject user_setting = response.getJSONObject("user_setting");
                            SharedPreferences.Editor edit = AppController.getInstance().prefs.edit();
                            edit.putInt("eta_pick_time_in_min", user_setting.getInt("eta_pick_time_in_min"));
                            edit.apply();
                            edit.commit();
                        }


                        // Inserted after the local data was cleared above, so the new row is
                        // written into emptied storage.
                        activity.getContentResolver().insert(CommuterContract.COMMUTERS_URI, cv);
                        // Stores the new user id, marks the session as non-guest, drops the guest
                        // email and resets the wallet balance and active flag to zero.
                        SharedPreferences.Editor edit = AppController.getInstance().prefs.edit();
                        edit.putLong(AppController.USER_ID_KEY, user.getLong("commuter_id"));
                        edit.putBoolean("isGuestLogin", false);
                        edit.remove("guestEmail");
                        edit.putFloat("walletBalance", 0);
                        edit.putInt("isWalletActive", 0);
                        edit.apply();
                        edit.commit();

                        // These three fetches start only after the user row and id have been
                        // saved.
                        PassSyncer passSyncer = new PassSyncer(activity);
                        passSyncer.fetchPasses();

                        NotificationSync notificationSync = new NotificationSync(activity);
                        notificationSync.fetchNotifications();


                        ReferCodeFetcher referCodeFetcher = new ReferCodeFetcher(activity);
                        referCodeFetcher.fetchReferCode();

                        // Stays empty when the reply has no msgCode; it is passed to
                        // navigateAfterLogin.
                        String msgCode = "";
                        if (response.has("msgCode")) {
                            msgCode = response.getString("msgCode");
                        }

                        // This branch is reached only for the four screen types allowed by the
                        // check above, so the nested cast always matches one of them.
                        AppController.getInstance().startRegistrationService(this.activity instanceof RegisterActivity ? (RegisterActivity) this.activity : this.activity instanceof FbEmailMissingActivity ? (FbEmailMissingActivity) this.activity : this.activity instanceof CompleteProfileActivity ? (CompleteProfileActivity) this.activity
                                : (ActivateWalletScreen) this.activity);

                        // comingFromScreen, isRoundTrip and voucherAction come from the last
                        // postLogin call.
                        new AppUtils().navigateAfterLogin(this.activity, comingFromScreen, isRoundTrip, voucherAction, msgCode, true);

                        // Only RegisterActivity and FbEmailMissingActivity close their task, and
                        // only when no origin screen was given; finishAffinity finishes this
                        // activity and those below it in the same task.
                        if (!(this.activity instanceof CompleteProfileActivity) &&
                                !(this.activity instanceof ActivateWalletScreen) &&
                                comingFromScreen.equalsIgnoreCase(""))
                            ActivityCompat.finishAffinity(this.activity instanceof RegisterActivity ? (RegisterActivity) this.activity : this.activity instanceof FbEmailMissingActivity ? (FbEmailMissingActivity) this.activity : this.activity instanceof CompleteProfileActivity ? (CompleteProfileActivity) this.activity
                                    : (ActivateWalletScreen) this.activity);


                        // Social follow-up, profile photo and CleverTap profile, runs only when a
                        // Google or Facebook sign-in is pending.
                        if ((attachment != null && attachment.isSelected()) || (serverResponse != null && serverResponse.isSuccess())) {
                            syncSocialSessions(attachment, serverResponse);
                            AppUtils appUtils = new AppUtils();
                            appUtils.sendCleverTapProfile(uId, name, email, mobile, false);
                        }
                    }
                }
            } else if (response.has("statusCode") && response.getInt("statusCode") == 303) {
                // A non-empty msg shows the verification prompt on ActivateWalletScreen first,
                // else on listener, else on fallbackListener.
                if (response.has("msg") && !response.getString("msg").isEmpty()) {
                    if (this.activity instanceof ActivateWalletScreen)
                        ((ActivateWalletScreen) this.activity).scheduleVerificationReveal();
                    else if (listener != null) listener.showVerificationTextDelayed();
                    else if (fallbackListener != null)
                        fallbackListener.showVerificationDelayed();
                }

            } else if (response.has("statusCode") && response.getInt("statusCode") == 401) {
                // A 401 is acted on only when at least one social object exists; otherwise nothing
                // happens.
                if (attachment != null || serverResponse != null) {

                    // These two screens report the 401 to themselves whatever isRetryFlow is.
                    if (this.activity instanceof CompleteProfileActivity)
                        ((CompleteProfileActivity) this.activity).onSocialLoginError(null, 401, 0);
                    else if (this.activity instanceof ActivateWalletScreen)
                        ((ActivateWalletScreen) this.activity).onLoginError(null, 401, 0);
                    else if (!isRetryFlow) {
                        // A pending Google sign-in is checked before Facebook.
                        if (attachment != null && attachment.isSelected()) {
                            if (this.activity instanceof RegisterActivity)
                                ((RegisterActivity) this.activity).registerWithGoogle();
                            else if (this.activity instanceof FbEmailMissingActivity)
                                ((FbEmailMissingActivity) this.activity).registerGoogleUser();
                        } else if (serverResponse != null && serverResponse.isSuccess()) {
                            // Facebook registration starts only with a token and either no
                            // attachment or an attachment with a MIME type; otherwise the user is
                            // sent to FbEmailMissingActivity to supply an email.
                            if (serverResponse.getToken() != null && (attachment == null || attachment.getMimeType() != null)) {
                                if (this.activity instanceof RegisterActivity)
                                    ((RegisterActivity) this.activity).registerWithFacebook();
                                else if (this.activity instanceof FbEmailMissingActivity)
                                    ((FbEmailMissingActivity) this.activity).registerFacebookUser();
                            } else {
                                // The navigation context from postLogin is forwarded so that
                                // screen can continue the same flow; null voucherAction or
                                // comingFromScreen are left out.
                                Intent intent = new Intent(this.activity, FbEmailMissingActivity.class);
                                if (deeplink != null && !deeplink.equalsIgnoreCase("")) {
                                    intent.putExtra("deeplinkFlow", true);
                                    intent.putExtra("missingEmail", true);
                                } else intent.putExtra("deeplinkFlow", false);

                                intent.putExtra("isRoundTrip", isRoundTrip);
                                if (voucherAction != null)
                                    intent.putExtra("voucherAction", voucherAction);
                                if (comingFromScreen != null)
                                    intent.putExtra("comingFromWhichScreen", comingFromScreen);
                                this.activity.startActivity(intent);

                            }
                        }
                    } else {
                        // Retry flow: dialog type 1 is for a pending Google sign-in and type 2 for
                        // Facebook.
                        if (attachment != null && attachment.isSelected()) {
                            if (this.activity instanceof RegisterActivity)
                                ((RegisterActivity) this.activity).showSocialSignupDialog(1, comingFromScreen, voucherAction, isRoundTrip);
                            else if (this.activity instanceof FbEmailMissingActivity)
                                ((FbEmailMissingActivity) this.activity).showSignupDialog(1);
                        } else if (serverResponse != null && serverResponse.isSuccess()) {
                            if (this.activity instanceof RegisterActivity)
                                ((RegisterActivity) this.activity).showSocialSignupDialog(2, comingFromScreen, voucherAction, isRoundTrip);
                            else if (this.activity instanceof FbEmailMissingActivity)
                                ((FbEmailMissingActivity) this.activity).showSignupDialog(2);

                        }
                    }
                }
            } else if (response.has("statusCode") && response.getInt("statusCode") == 409) {
                // For listener, medium_code 2 goes to routeForkingData on the activity cast to
                // RegisterActivity and re-enables buttons; any other code goes back to the
                // fragment.
                if (listener != null) {
                    if (response.has("medium_code") && response.getInt("medium_code") == 2) {
                        ((RegisterActivity) this.activity).routeForkingData(response, this.email, isRetryFlow);
                        listener.enableSocialButtons();
                    } else
                        listener.handleLoginResponse(response, false, isRetryFlow);

                } else if (fallbackListener != null) {
                    // For fallbackListener the routing is reversed: medium_code 2 prompts for the
                    // guest password and other codes go to routeForkingData.
                    if (response.has("medium_code") && response.getInt("medium_code") == 2)
                        fallbackListener.showGuestPasswordPrompt(response, this.email);
                    else
                        ((RegisterActivity) this.activity).routeForkingData(response, this.email, isRetryFlow);
                } else if (this.activity instanceof FbEmailMissingActivity) {
                    // medium_code 1 to 4 each pick one message resource; other values or a missing
                    // code show no toast, and the buttons are re-enabled either way.
                    if (response.has("medium_code")) {
                        if (response.getInt("medium_code") == 1) {
                            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.social_login_409_normalRegisteredMsg), Toast.LENGTH_LONG).show();
                        } else if (response.getInt("medium_code") == 2) {
                            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.social_login_409_guestRegisteredMsg), Toast.LENGTH_LONG).show();
                        } else if (response.getInt("medium_code") == 3) {
                            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.social_login_409_fbRegisteredMsg), Toast.LENGTH_LONG).show();
                        } else if (response.getInt("medium_code") == 4) {
                            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.social_login_409_googleRegisteredMsg), Toast.LENGTH_LONG).show();
                        }
                    }
                    ((FbEmailMissingActivity) this.activity).enableSocialButtons();
                } else if (this.activity instanceof CompleteProfileActivity) {

                    ((CompleteProfileActivity) this.activity).onSocialLoginError(null, 409, response.getInt("medium_code"));
                } else if (this.activity instanceof ActivateWalletScreen) {

                    ((ActivateWalletScreen) this.activity).onLoginError(null, 409, response.getInt("medium_code"));
                }
            } else if (response.has("statusCode") && response.getInt("statusCode") == 406) {
                // A 406 clears only the pending flag, Google first, and shows no message.
                if ((attachment != null && attachment.isSelected()) || (serverResponse != null && serverResponse.isSuccess())) {
                    if (attachment != null && attachment.isSelected())
                        attachment.setSelected(false);
                    else if (serverResponse != null && serverResponse.isSuccess())
                        serverResponse.setSuccess(false);
                }
            } else if (response.has("statusCode") && response.getInt("statusCode") == 403) {
                // Only RegisterActivity shows a dialog, and only for the two msgCodes checked;
                // other screens and codes are ignored.
                if (response.has("msgCode") && response.getString("msgCode").equalsIgnoreCase("ORC-007")) {
                    if (this.activity instanceof RegisterActivity)
                        ((RegisterActivity) this.activity).showErrorDialog("ORC-007");
                } else if (response.has("msgCode") && response.getString("msgCode").equalsIgnoreCase("ORC-008")) {
                    if (this.activity instanceof RegisterActivity)
                        ((RegisterActivity) this.activity).showErrorDialog("ORC-008");
                }
            } else {
                // Same clearing as for 406, followed by a centered server-error toast.
                if ((attachment != null && attachment.isSelected()) || (serverResponse != null && serverResponse.isSuccess())) {
                    if (attachment != null && attachment.isSelected())
                        attachment.setSelected(false);
                    else if (serverResponse != null && serverResponse.isSuccess())
                        serverResponse.setSuccess(false);
                }

                Toast toast = Toast.makeText(this.activity, this.activity.getString(R.string.server_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the profile photo from whichever social source is pending, logs the login as "google"
     * when the attachment is selected and as "fb" otherwise, then clears both flags.
     * FbEmailMissingActivity gets no analytics event here.
     */
    private void syncSocialSessions(MediaAttachment attachment, ServerResponse serverResponse) {
        try {
            if (attachment != null && attachment.isSelected()) {
                new AppUtils().sendPhotoProfile(attachment, null);
            } else {
                new AppUtils().sendPhotoProfile(null, serverResponse);
            }
            if (this.activity instanceof RegisterActivity) {
                new AnalyticsTracker((RegisterActivity) this.activity).logLoginDone(attachment == null || !attachment.isSelected() ? "fb" : "google");
            } else if (this.activity instanceof CompleteProfileActivity) {
                new AnalyticsTracker((CompleteProfileActivity) this.activity).logLoginDone(attachment == null || !attachment.isSelected() ? "fb" : "google");
            } else if (this.activity instanceof ActivateWalletScreen) {
                new AnalyticsTracker((ActivateWalletScreen) this.activity).logLoginDone(attachment == null || !attachment.isSelected() ? "fb" : "google");
            }
            if (attachment != null)
                attachment.setSelected(false);
            if (serverResponse != null)
                serverResponse.setSuccess(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context fields are set before queueing so the response callbacks see the values of this
     * call.
     */
    public void postLogin(String url, JSONObject jsonRequest, String comingFromScreen, boolean
            isRoundTrip, String
                                  voucherAction, final String loginMethod) {
        this.isRoundTrip = isRoundTrip;
        this.voucherAction = voucherAction;
        this.comingFromScreen = comingFromScreen;
        progressDialog.show();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply is handled before the buttons are re-enabled and the spinner is
                    // dismissed.
                    LoginRequestHandler.handleResponse(LoginRequestHandler.this, response, loginMethod);
                    LoginRequestHandler.completeFlow(LoginRequestHandler.this);
                    // The spinner is dismissed only if it is still showing.
                    if (activity != null && progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // A connectivity toast is shown only when no HTTP response arrived and the
                    // error is a network or no-connection error; timeouts and errors carrying a
                    // response show nothing and only re-enable the buttons.
                    if (error.networkResponse == null && !(error instanceof ServerError
                            || error instanceof AuthFailureError
                            || error instanceof ParseError)) {
                        if (error instanceof NetworkError || error instanceof NoConnectionError) {
                            Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (error instanceof TimeoutError) {

                        }
                    }
                    LoginRequestHandler.completeFlow(LoginRequestHandler.this);
                    if (activity != null && progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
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
                headers.put("x-client-id", "2");
                if (!CookieStore.getInstance(activity).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(activity).getCookie());
                }
                return headers;
            }
        };
        // Zero retries, so a login POST that times out is not sent again.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under the shared tag "tag_json_obj".
        AppController.getInstance().addToRequestQueue(jsonObjReq, "tag_json_obj");
    }
}
