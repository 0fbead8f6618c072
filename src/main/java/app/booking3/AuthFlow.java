/*
 * Runs the register, resend-verification and verify calls against the auth web service with
 * Volley, and turns each JSON reply into local state and screen changes. register and verify both
 * pass their reply to processAuthResponse. That method takes a redirect target from an optional
 * result wrapper, then branches on statusCode. On success it clears and rewrites the stored
 * commuter, preferences and analytics and then navigates; on 303, 409 and 403 it updates the
 * calling screen. register stores the redirect target, keep-logged-in flag and source screen in
 * fields before sending, because the reply handler reads them. The progress dialog is also a
 * field, replaced by each call that shows one.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appsflyer.AppsFlyerLib;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ActivateWalletScreen;
import com.obretor.commuter.activity.FbEmailMissingActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.webservices.AppController;

import app.booking2.LoginFragment;
import app.booking2.SignUpFragment;
import app.data.CommuterContract;
import app.data.LocalDataCleaner;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthFlow {
    Activity activity;
    Fragment fragment;
    /**
     * Shared by register and resendVerification. Each call creates a new dialog, and the callbacks
     * dismiss whichever dialog the field holds when they run.
     */
    ProgressDialog progressDialog;
    /**
     * Passed to navigateAfterLogin. register sets it, and processAuthResponse overwrites it when
     * the reply carries result.redirectPath.
     */
    String redirectFragment;
    /**
     * Set only by register. verify leaves whatever an earlier register call stored, which is false
     * if register was never called.
     */
    boolean keepLoggedIn;
    String sourceScreen;

    /**
     * Keeps the activity with no fragment, so the reply handlers take their fragment-null
     * branches.
     */
    public AuthFlow(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity is stored only when it is a RegisterActivity or FbEmailMissingActivity. For any
     * other activity the field stays null, while the fragment is still kept.
     */
    public AuthFlow(Activity activity, Fragment fragment) {
        this.fragment = fragment;
        if(activity instanceof RegisterActivity) {
            this.activity = activity;
        } else if(activity instanceof FbEmailMissingActivity) {
            this.activity = activity;
        }
    }

    /**
     * Success path of verify, which reuses the registration processing. processAuthResponse
     * catches its own exceptions, so the debug line runs after it and the caller gets no sign of
     * failure.
     */
    private void onVerifyResponse(JSONObject response) {
        try {
            processAuthResponse(response);
            Log.d("#AuthDebug", "verfiy response received");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error path of verify. Failures are dropped with no message, and nothing needs dismissing
     * because verify shows no dialog.
     */
    private static void ignoreError(VolleyError error) {

    }

    /**
     * First unwraps result.redirectData when present, then branches on statusCode. Only 200, 201,
     * 206, 303, 409 and 403 are acted on. Any other code, or a missing statusCode, leads to
     * nothing beyond the version check at the end.
     */
    private void processAuthResponse(JSONObject response) {
        JSONObject json;
        try {
            // Starts as an empty object. A result without redirectData therefore leaves json with
            // no statusCode, and none of the branches below runs.
            json = new JSONObject();
            //Reading the redirect info from the result; the status is then read from its redirect data
            if (response.has("result")) {
                if (response.getJSONObject("result").has("redirectData")) {
                    json = response.getJSONObject("result").getJSONObject("redirectData");
                }
                // The first matching substring wins, and contains is case-sensitive. A path such
                // as /mypasses/checkout gives MyPassesFragment, and only a path holding Wallet
                // with a capital W reaches WalletFragment. A missing redirectPath throws into the
                // outer catch and ends processing.
                if (response.getJSONObject("result").getString("redirectPath").contains("mypasses")) {
                    redirectFragment = "MyPassesFragment";
                } else if (response.getJSONObject("result").getString("redirectPath").contains("mycoupons")) {
                    redirectFragment = "CouponFragment";
                } else if (response.getJSONObject("result").getString("redirectPath").contains("sspass")) {
                    redirectFragment = "SuperSaverFragment";
                } else if (response.getJSONObject("result").getString("redirectPath").contains("checkout")) {
                    redirectFragment = "psngrListFlow";
                } else if (response.getJSONObject("result").getString("redirectPath").contains("Wallet")) {
                    redirectFragment = "WalletFragment";
                } else {
                    redirectFragment = "MainActivity";
                }
            } else {
                // Without a result wrapper the reply itself carries statusCode, user and token,
                // and redirectFragment keeps the value given to register.
                json = response;
            }

            // 200, 201 and 206 are all treated as a successful sign-in. 206 differs only in the
            // default message code set below.
            if (json.has("statusCode") && (json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 || json.getInt("statusCode") == 206)) {

                try {

                    //clean old local data
                    new LocalDataCleaner().clear(activity);

                    //getting the user json
                    JSONObject userJSONObj = json.getJSONObject("user");
                    // Passed to navigateAfterLogin. It stays empty when the reply has no usable
                    // msgCode and the status is 200 or 201.
                    String messageCode = "";

                    // Row for the commuters provider. Only keys present in the user object are
                    // put, so absent ones are left out of the insert.
                    ContentValues values = new ContentValues();
                    if (json.has("user")) {
                        long commuterId=0;
                        String name = "";
                        String email = "";
                        // commuterId stays 0 when the id is missing, and that 0 is what reaches
                        // the profile call below.
                        if (userJSONObj.has("commuter_id")) {
                            commuterId = userJSONObj.getLong("commuter_id");
                            values.put("_id", userJSONObj.getLong("commuter_id"));
                        }
                        // The text null, in any case, is treated as absent, so the name is neither
                        // sent nor stored; email below follows the same rule.
                        if (userJSONObj.has("commuter_name") && !userJSONObj.getString("commuter_name").equalsIgnoreCase("null")) {
                            name = userJSONObj.getString("commuter_name").trim();
                            values.put("name", userJSONObj.getString("commuter_name").trim());
                        }
                        if (userJSONObj.has("email") && !userJSONObj.getString("email").equalsIgnoreCase("null")) {
                            email = userJSONObj.getString("email").trim();
                            values.put("email", userJSONObj.getString("email").trim());
                        }
                        // Sends the profile built from the parsed id, name and email with an empty
                        // fourth argument. It runs before the token and settings are read.
                        new AppUtils().sendCleverTapProfile(commuterId, name, email, "", false);
                    }

                    if (json.has("token")) {
                        values.put("auth_token", json.getString("token"));
                    }

                    // Example: a null msgCode with statusCode 206 gives ORC006, while with 200 the
                    // code stays empty.
                    if (json.has("msgCode") && !json.getString("msgCode").equalsIgnoreCase("null")) {
                        messageCode = json.getString("msgCode");
                    } else if (json.getInt("statusCode") == 206) {
                        messageCode = "ORC006";
                    }

                    // The pickup time goes to AppController's app-wide preferences, not the named
                    // preferences file written further down. A user_setting without
                    // eta_pick_time_in_min throws into the inner catch and skips every later
                    // sign-in step.
                    if (json.has("user_setting")) {
                        JSONObject etaPickUpJSON = json.getJSONObject("user_setting");
                        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                        editor.putInt("eta_pick_time_in_min", etaPickUpJSON.getInt("eta_pick_time_in_min"));
                        editor.apply();
                    }

                    // Logged before the database insert, so a later failure in this branch still
                    // leaves the event recorded.
                    new AnalyticsTracker(activity).logRegistrationDone("shuttle");

                    // Runs after LocalDataCleaner.clear, which is called first in this branch.
                    activity.getContentResolver().insert(CommuterContract.COMMUTERS_URI, values);


                    // Marks a full, non-guest login: it stores the id, drops any guest email and
                    // resets the wallet balance and activation flag to 0.
                    SharedPreferences sharedpreferences = activity.getSharedPreferences(
                            "ObreTorCommuterPreferences", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    // Unlike the guarded read above, commuter_id is read here without a has check.
                    // A user object without it throws and skips the registration service, the
                    // referral fetch, the install event and navigation.
                    editor.putLong(AppController.USER_ID_KEY, userJSONObj.getLong("commuter_id"));
                    editor.putBoolean("isGuestLogin", false);
                    editor.remove("guestEmail");
                    editor.putFloat("walletBalance", 0f);
                    editor.putInt("isWalletActive", 0);
                    editor.apply();

                    /**Call Registration Service**/
                    AppController.getInstance().startRegistrationService(activity);

                    /*
                    Fetching the referral code
                     */
                    new ReferCodeFetcher(activity).fetchReferCode();

                    Log.d("#AuthDebug", "context = "+activity);
                    // Attribution event with the commuter id as customer id and a fixed
                    // registration method. It is sent for every successful reply, whether it came
                    // from register or verify.
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_registration_method", "normal register");
                    eventValue.put("af_customer_user_id", userJSONObj.getLong("commuter_id"));
                    AppsFlyerLib.getInstance().logEvent(activity, "af_complete_registration", eventValue);

                    AppUtils appUtilsObj = new AppUtils();
                    // Navigation is the last step, so it happens only when every earlier step
                    // succeeded. It receives the redirect target, the flags from register and the
                    // message code worked out above.
                    appUtilsObj.navigateAfterLogin(activity, redirectFragment, keepLoggedIn, sourceScreen, messageCode, false);

                } catch (Exception e) {
                    // Any failure in the success steps is printed, and processing continues to the
                    // version check.
                    e.printStackTrace();
                }
            } else if (json.has("statusCode") && json.getInt("statusCode") == 303) { //Verification required

                // 303 acts only when msg is non-empty. Outside ActivateWalletScreen, the fragment
                // is taken to be a SignUpFragment.
                if (json.has("msg") && !json.getString("msg").isEmpty()) {
                    if (activity instanceof ActivateWalletScreen) {
                        ((ActivateWalletScreen) activity).scheduleVerificationReveal();
                    } else {
                        ((SignUpFragment) fragment).showVerificationDelayed();
                    }
                }

            } else if (json.has("statusCode") && json.getInt("statusCode") == 409) {   //User already registered

                // 409 handling depends on the caller. A SignUpFragment routes the reply through
                // RegisterActivity, FbEmailMissingActivity shows a message chosen by medium_code,
                // and otherwise the LoginFragment's social buttons are re-enabled.
                if (fragment != null) {
                    if (fragment instanceof SignUpFragment) {

                        ((RegisterActivity) activity).routeForkingData(json, null, false);

                        ((SignUpFragment) fragment).enableSocialButtons();
                    } else if (activity instanceof FbEmailMissingActivity) {
                        // medium_code values 1 to 4 each pick one resource message. Any other
                        // value, or no medium_code, shows no toast but still re-enables the
                        // buttons.
                        if (json.has("medium_code")) {
                            int mediumCode = json.getInt("medium_code");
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
                        ((FbEmailMissingActivity) activity).enableSocialButtons();
                    } else {
                        ((LoginFragment) fragment).enableSocialButtons();
                    }
                } else {
                    // With no fragment, only FbEmailMissingActivity reacts, using the same
                    // medium_code messages as above.
                    if (activity instanceof FbEmailMissingActivity) {
                        if (json.has("medium_code")) {
                            int mediumCode = json.getInt("medium_code");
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

                        ((FbEmailMissingActivity) activity).enableSocialButtons();
                    }
                }
            } else if (json.has("statusCode") && json.getInt("statusCode") == 403) {
                // 403 opens an error dialog only for the codes ORC-007 and ORC-008, compared
                // without case, and only on RegisterActivity. Other 403 replies show nothing.
                if (json.has("msgCode") && json.getString("msgCode").equalsIgnoreCase("ORC-007")) {
                    if (activity instanceof RegisterActivity) {
                        ((RegisterActivity) activity).showErrorDialog("ORC-007");
                    }
                } else if (json.has("msgCode") && json.getString("msgCode").equalsIgnoreCase("ORC-008")) {
                    if (activity instanceof RegisterActivity) {
                        ((RegisterActivity) activity).showErrorDialog("ORC-008");
                    }
                }

            }
        } catch (Exception e) {
            // The early return skips the version check, so a reply that fails to parse above never
            // reaches it.
            e.printStackTrace();
            return;
        }

        // Runs for every status once the branches above finish, including when the inner
        // success-path catch swallowed a failure.
        try {
            //Check for an app update
            if (json.has("version_detail")) {
                // Receives the unwrapped json, so with a result wrapper, version_detail must sit
                // inside redirectData to be seen.
                new AppUpdateChecker(activity).checkForUpdate(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts JsonPost to the register endpoint behind a progress dialog. The three fields are set
     * before the request is queued because the reply handler reads them through
     * processAuthResponse.
     */
    public void register(final JSONObject JsonPost, String redirectFragment, boolean isKeepLoggedIn, String sourceScreen) {
        this.keepLoggedIn = isKeepLoggedIn;
        this.sourceScreen = sourceScreen;
        this.redirectFragment = redirectFragment;
        // The user cannot dismiss this dialog. Only the success or error callback closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        String url = "https://api.shuttle.example/shuttle/wsapi/auth/v2/register";

        JsonObjectRequest jsonObjReq2 = new JsonObjectRequest(Request.Method.POST, url, JsonPost, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    final JSONObject json = response;

                    // Processing runs before the buttons are re-enabled and the dialog is
                    // dismissed, so any navigation started inside it is started first.
                    processAuthResponse(json);

                    // Same re-enable routing as the error path below: SignUpFragment first, then
                    // FbEmailMissingActivity; otherwise the fragment is treated as a
                    // LoginFragment.
                    if (fragment != null) {
                        if (fragment instanceof SignUpFragment) {
                            ((SignUpFragment) fragment).enableSocialButtons();
                        } else if (activity instanceof FbEmailMissingActivity) {
                            ((FbEmailMissingActivity) activity).enableSocialButtons();
                        } else {
                            ((LoginFragment) fragment).enableSocialButtons();
                        }
                    } else {
                        if (activity instanceof FbEmailMissingActivity) {
                            ((FbEmailMissingActivity) activity).enableSocialButtons();
                        }
                    }


                    // hide the progress dialog

                    if (activity != null && progressDialog != null) {

                        if (progressDialog.isShowing()) {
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

                // On failure the buttons are re-enabled, as on success. With no fragment, only
                // FbEmailMissingActivity is re-enabled here.
                VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(activity);
                // The error is reported before the buttons are re-enabled and the dialog is
                // closed.
                volleyErrorHandler.handle(error);

                if (fragment != null) {
                    if (fragment instanceof SignUpFragment) {
                        ((SignUpFragment) fragment).enableSocialButtons();
                    } else if (activity instanceof FbEmailMissingActivity) {
                        ((FbEmailMissingActivity) activity).enableSocialButtons();
                    } else {
                        ((LoginFragment) fragment).enableSocialButtons();
                    }
                } else {
                    if (activity instanceof FbEmailMissingActivity) {
                        ((FbEmailMissingActivity) activity).enableSocialButtons();
                    }
                }

                // hide the progress dialog

                if (activity != null && progressDialog != null) {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }) {

            /**
             * Passing some request headers
             */

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Fixed JSON headers plus an x-client-id header. No cookie or token is sent with a
                // registration.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("x-client-id", "2");
                return headers;
            }
        };
        // Zero retries with a backoff multiplier of 1 means Volley does not resend a timed-out
        // POST, so one tap sends at most one registration.
        jsonObjReq2.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f)); // Adding request to request queue
        // Queued under the tag tag_json_obj, the same tag the other two calls in this class use.
        AppController.getInstance().addToRequestQueue(jsonObjReq2, "tag_json_obj");

    }


    /**
     * Asks the server to resend the verification message for email, showing the progress dialog
     * until a reply or error arrives.
     */
    public void resendVerification(String email) {



        QueryBuilder queryBuilderObj = new QueryBuilder();
        // The email is URI-encoded before it goes into the query with the flag false. verify
        // passes its token unencoded with the flag true.
        String authUrl = "https://api.shuttle.example/shuttle/wsapi/v1/verify/resend" +
                queryBuilderObj.tokenOrEmailQuery(false, Uri.encode(email));
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObjectRequest jsonObjReq2 = new JsonObjectRequest(Request.Method.GET, authUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try {
                    // The body is only logged. Any successful reply counts as a resend, whatever
                    // it holds.
                    Log.d("#AuthDebug", "response = "+response.toString());
                    // With no fragment, nothing is shown. A fragment that is neither a
                    // SignUpFragment nor a LoginFragment shows the text only when the activity is
                    // an ActivateWalletScreen.
                    if (fragment != null) {
                        if (fragment instanceof SignUpFragment) {
                            ((SignUpFragment) fragment).showVerificationMessage();
                        } else if (fragment instanceof LoginFragment) {
                            ((LoginFragment) fragment).showVerificationText();
                        } else {
                            if (activity instanceof ActivateWalletScreen) {
                                ((ActivateWalletScreen) activity).showVerificationText();
                            }
                        }
                    }

                    // hide the progress dialog
                    if (activity != null && progressDialog != null) {

                        if (progressDialog.isShowing()) {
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
                VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(activity);
                // Unlike register, the error path re-enables no buttons. It only reports the error
                // and closes the dialog.
                volleyErrorHandler.handle(error);
                // hide the progress dialog

                if (activity != null && progressDialog != null) {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }) {

            /**
             * Passing some request headers
             */

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("x-client-id", "2");
                return headers;
            }
        };
        // No retries, so one call sends at most one resend request through Volley.
        jsonObjReq2.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq2, "tag_json_obj");
    }

    /**
     * Sends the verification token and hands the reply to onVerifyResponse. No progress dialog is
     * shown and errors are ignored, so a failed verify leaves the screen as it was.
     */
    public void verify(String token) {
        QueryBuilder queryBuilderObj = new QueryBuilder();
        String authUrl = "https://api.shuttle.example/shuttle/wsapi/v1/verify" +
                queryBuilderObj.tokenOrEmailQuery(true, token);

        // redirectFragment, keepLoggedIn and sourceScreen are not set here. processAuthResponse
        // uses their current values unless the reply carries a result redirect.
        JsonObjectRequest jsonObjReq2 = new JsonObjectRequest(Request.Method.GET, authUrl, null, response -> onVerifyResponse(response), error -> ignoreError(error)) {

            /**
             * Passing some request headers
             */

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("x-client-id", "2");
                return headers;
            }
        };
        // Same single-attempt policy with the long timeout as the other two calls.
        jsonObjReq2.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq2, "tag_json_obj");
    }
}
