/*
 * Logs the current user out with a DELETE request and falls back to guest mode. A spinner dialog
 * is built in the constructor, shown by logout and dismissed by the Volley callbacks. If the
 * response body carries statusCode 200, handleResponse wipes local data, resets the shared
 * preferences to a guest state, starts MainActivity, finishes the old activity stack and drops the
 * cached account and settings. An HTTP 403 error gets the same preference reset, a toast and a
 * MainActivity restart. A failure that brings no HTTP response shows a toast only for a lost
 * connection.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import app.data.LocalDataCleaner;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs the user out, resets the stored session to guest mode and reopens MainActivity.
 */
public class GuestLogout {

    /**
     * Created once in the constructor and shared by logout and both callbacks; it is not
     * cancelable, so the user can't dismiss it while the request runs.
     */
    ProgressDialog progressDialog;
    /**
     * handleResponse casts this to MainActivity, so a successful logout needs that activity as the
     * context; any other type makes the cast throw, and the catch at the bottom swallows it.
     */
    Context context;

    /**
     * Only builds and configures the dialog; nothing is shown or sent until logout is called.
     */
    public GuestLogout(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("In Progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * The url is used exactly as given and the request has no body; the call returns at once, and
     * the outcome arrives later through the listeners below.
     */
    public void logout(final String url) {
        progressDialog.show();
        Request<JSONObject> postRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a response that parsed as JSON reaches this point; the status that matters
                // is the body's statusCode field, not the HTTP code.
                handleResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // networkResponse is null when no HTTP answer arrived, for example on a
                    // timeout or with no connection, so only real server replies reach the 403
                    // check.
                    NetworkResponse httpError = error.networkResponse;
                    if (httpError != null) {
                        int errorCode = httpError.statusCode;
                        // A 403 is handled like a session that has already ended: state is reset
                        // to guest as on success, but WalletActivationTime is kept and the current
                        // activity is not finished.
                        if (errorCode == 403) {
                            new LocalDataCleaner().clear(context);
                            // A user id of 0 is what QueryBuilder.sessionQuery reads as "no
                            // logged-in user", so it drops userid and token from later queries.
                            SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                            editor.putLong(AppController.USER_ID_KEY, 0);
                            editor.putBoolean("isGuestLogin", true);
                            editor.remove("guestEmail");
                            editor.putFloat("walletBalance", 0f);
                            editor.putInt("isWalletActive", 0);
                            editor.apply();
                            editor.commit();
                            Toast toast = Toast.makeText(context, context.getString(R.string.logout_403_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            Intent intent = new Intent(context, MainActivity.class);
                            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on the stack
                            // is brought forward and receives this intent, instead of a new
                            // instance being created on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("isShowBookPassCall", true);
                            context.startActivity(intent);
                            // The profile object is shared through AppController, so clearing its
                            // stop id here changes what other screens read.
                            RouteMapInfo info = AppController.getInstance().getProfile();
                            if (info != null) {
                                if (info.getStopId() != null) {
                                    info.setStopId(null);
                                }
                            }
                        }
                    } else {
                        if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                        } else if (error instanceof ServerError) {
                        } else if (error instanceof AuthFailureError) {
                        } else if (error instanceof ParseError) {
                        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
                            // The first branch has already taken NetworkErrors that are not
                            // NoConnectionError, so only a NoConnectionError gets this toast.
                            Toast toast = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (error instanceof TimeoutError) {
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are only printed; the dismissal below sits outside the try, so
                    // the dialog still closes.
                    e.printStackTrace();
                }
                if (context != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A new map is built on each call, so a cookie stored after the request was
                // created is still picked up.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The Cookie header is added only when CookieStore holds a non-empty value, such
                // as the Set-Cookie value StopLoader saves.
                if (!CookieStore.getInstance(context).getCookie().equals("")) {
                    String cookie = CookieStore.getInstance(context).getCookie();
                    headers.put("Cookie", cookie);
                }
                return headers;
            }
        };
        // A retry count of 0 means one attempt, limited by LONG_TIMEOUT_MS; the backoff multiplier
        // of 1 has no effect without retries.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));
        AppController.getInstance().addToRequestQueue(postRequest, "tag_json_obj");
    }

    private void handleResponse(JSONObject response) {
        try {
            // If statusCode is missing or not 200, the else branch shows server_error and leaves
            // the stored session as it is.
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                new LocalDataCleaner().clear(context);
                SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                editor.putLong(AppController.USER_ID_KEY, 0);
                editor.putBoolean("isGuestLogin", true);
                editor.remove("guestEmail");
                editor.putFloat("walletBalance", 0f);
                editor.putInt("isWalletActive", 0);
                // Unlike the 403 path, a successful logout also resets the wallet activation time.
                editor.putLong("WalletActivationTime", 0l);
                editor.apply();
                editor.commit();
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("guestLoginScreen", "login");
                // The dialog is dismissed before the activity stack is torn down, so it is not
                // left attached to a window that is finishing.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                context.startActivity(intent);
                // finishAffinity ends the current MainActivity and the activities below it that
                // share its affinity; the intent started above carries guestLoginScreen="login".
                androidx.core.app.ActivityCompat.finishAffinity((MainActivity) context);
                AppUtils appUtils = new AppUtils();
                appUtils.logoutFacebook();
                // The account and settings are always cleared, but the profile is cleared only
                // when it has no stop type; otherwise it survives logout.
                AppController.getInstance().setAccount(null);
                AppController.getInstance().setSettings(null);
                RouteMapInfo info = AppController.getInstance().getProfile();
                if (info != null) {
                    if (info.getStopType() == null) {
                        AppController.getInstance().setProfile(null);
                    }
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                Toast toast = Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
