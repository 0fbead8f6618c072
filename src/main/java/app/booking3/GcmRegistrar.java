/*
 * Registers this device for push notifications by POSTing a JSON body to a notifier endpoint keyed
 * by user id. The body holds the registration id, user id, app version and Build fields.
 * buildRegistrationJson assembles the body, register sends it, and a successful reply is ignored.
 * On HTTP 403 the error listener wipes the local session, resets login preferences and brings
 * MainActivity forward; connection failures show a toast. Headers are built from CookieStore here,
 * and the request retries up to NetworkConfig.MAX_RETRIES times.
 */
package app.booking3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import app.data.LocalDataCleaner;
import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GcmRegistrar {
    Context context;
    String logTag = "GCMRegister";
    public GcmRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Any put that ran before an exception stays in the returned object, so if the package lookup
     * throws, the body carries only user_id, reg_id and type. A null user_id goes through
     * JSONObject.put(String, Object), which removes the key instead of storing null.
     */
    private JSONObject buildRegistrationJson(String regId, Long user_id) {
        JSONObject reqParams = new JSONObject();
        try {
            reqParams.put("user_id", user_id);
            reqParams.put("reg_id", regId);
            reqParams.put("type", "A");
            String app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            reqParams.put("app_version", app_ver);
            // SDK_INT is the numeric API level, not the release name.
            reqParams.put("OS_version", Build.VERSION.SDK_INT);
            reqParams.put("serial_no", Build.SERIAL);
            reqParams.put("device", Build.DEVICE);
            reqParams.put("model", Build.MODEL);
            reqParams.put("product", Build.PRODUCT);
            reqParams.put("brand", Build.BRAND);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqParams;
    }

    /**
     * user_id appears both in the path and in the body. A null id becomes the text "null" in the
     * path through string concatenation.
     */
    public void register(String regid, Long user_id) {
        Log.i(logTag, "Registering device for notifications");

        final String url = "https://api.transit.example/app/wsapi/notifier/"+user_id+
                new QueryBuilder().sessionQuery();
        JSONObject reqParams = buildRegistrationJson(regid, user_id);
        // Method 1 is Volley's POST, which sends reqParams as the JSON body.
        Request<JSONObject> reqGcmReg = new JsonObjectRequest(1,
                url, reqParams,
                new Response.Listener<JSONObject>() {
                    // The reply body is not read, because success needs no further work here.
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Show error message to the user

                        NetworkResponse errorResponse = error.networkResponse;

                        try {
                            // A null networkResponse means no HTTP reply arrived, so the error is
                            // classified by its Volley type below.
                            if (errorResponse != null) {
                                int statusCode = errorResponse.statusCode;
                                if (statusCode == 403) {
                                    CookieStore.getInstance(context).clearCookie();
                                    LocalDataCleaner cleaner = new LocalDataCleaner();
                                    cleaner.clear(context);
                                    AppController.getInstance().authToken = null;
                                    SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                                    // Resetting the stored user id to 0 makes the userId > 0
                                    // guards in CouponListLoader.fetchCoupons and
                                    // RefundRequest.requestRefund skip their requests. Unlike the
                                    // 403 path in CouponListLoader, the other preferences are kept
                                    // and only these keys change.
                                    editor.putLong(AppController.USER_ID_KEY, 0);
                                    editor.putBoolean("isGuestLogin", true);
                                    editor.remove("guestEmail");
                                    editor.putFloat("walletBalance", 0f);
                                    editor.putInt("isWalletActive", 0);
                                    editor.apply();
                                    editor.commit();

                                    Toast msg = Toast.makeText(context, context.getString(R.string.logout_403_error), Toast.LENGTH_SHORT);
                                    msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                    msg.show();

                                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity
                                    // instead of stacking a new one. The callers pass the
                                    // application context, which needs NEW_TASK to start it.
                                    Intent loginIntent = new Intent(context, MainActivity.class);
                                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    loginIntent.putExtra("isShowBookPassCall", true);
                                    context.startActivity(loginIntent);
                                    // The cached profile is dropped only when it has no stop type;
                                    // a profile that has one survives the logout.
                                    RouteMapInfo routeMapInfo = AppController.getInstance().getProfile();
                                    if (routeMapInfo!=null) {
                                        if (routeMapInfo.getStopType() == null) {
                                            AppController.getInstance().setProfile(null);
                                        }
                                    }
                                }
                            } else if (error instanceof ServerError) {
                            } else if (error instanceof AuthFailureError) {
                            } else if (error instanceof ParseError) {
                            } else if (error instanceof NetworkError) {
                                // Only the NetworkError and NoConnectionError branches show a message; the others stay
                                // silent.
                                Toast msg = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                                msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                msg.show();
                            } else if (error instanceof NoConnectionError) {
                                Toast msg = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                                msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                msg.show();
                            } else if (error instanceof TimeoutError) {
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        ) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Builds JSON headers locally rather than calling AppController.getHeaders. The
                // Cookie header is added only when the stored cookie is non-empty.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if (!CookieStore.getInstance(context).getCookie().equals(""))
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                return headers;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs before delivery and stores the reply's Set-Cookie value, null when absent,
                // which the next request's Cookie header reuses.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        // DefaultRetryPolicy adds timeout × multiplier on each retry, so a multiplier of 1.0
        // doubles the timeout. A starting timeout T gives attempts of T, 2T, 4T and so on, for
        // MAX_RETRIES retries.
        reqGcmReg.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
                NetworkConfig.MAX_RETRIES, 1.0f));

        AppController.getInstance().addToRequestQueue(reqGcmReg, "tag_json_obj");
    }

}
