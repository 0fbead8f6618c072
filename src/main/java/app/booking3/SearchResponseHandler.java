/*
 * Sends route-search GET requests through Volley, saves the returned routes into the routes
 * content provider, and hands the result to a BookAPassFragment listener or, when no listener was
 * given, to the activity cast to RescheduleActivity. Both request methods show the one shared
 * ProgressDialog when they send, and handleResponse or the error listener dismisses it. One-way
 * searches delete every stored route before handleResponse runs, while round-trip searches keep
 * the rows already stored. handleResponse branches on the response's statusCode: 200 stores routes
 * and session values, 204 reports no results, 403 logs the guest out, and anything else shows a
 * server-error toast. saveRoutes turns each route object into ContentValues and updates rows that
 * match on id, source stop and destination stop, inserting a row when none matches.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RescheduleActivity;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import app.data.CommuterContract;
import app.data.LocalDataCleaner;
import app.booking2.BookAPassFragment;
import dialog.AlertMessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResponseHandler {

    /**
     * Supplies context, resources, shared preferences and the content resolver. When listener is
     * null it is also cast to RescheduleActivity, so in that case it must be one.
     */
    Activity activity;
    /**
     * May be null. A null listener selects the RescheduleActivity path in the error listener, in
     * handleResponse and in the exception fallback.
     */
    BookAPassFragment listener;
    /**
     * Spinner shared by both request methods and by handleResponse. It is shown once per request
     * and dismissed only by code, because it is not cancelable.
     */
    ProgressDialog progressDialog;

    /**
     * Builds the spinner up front so that each request only has to call show().
     * setCancelable(false) stops the back button from closing it while a request is in flight.
     */
    public SearchResponseHandler(Activity activity, BookAPassFragment listener) {
        this.activity = activity;
        this.listener = listener;
        //init progress dialog
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Runs when the server answers with statusCode 403. It drops the stored cookie and local data,
     * and sets the preferences back to a guest state: user id 0, guest flag true, no guest email,
     * zero wallet balance and an inactive wallet. It then sends the user to MainActivity.
     */
    private void logoutGuest() {
        //Remove Cookie
        CookieStore.getInstance(activity).clearCookie();
        // clear app data
        new LocalDataCleaner().clear(activity);
        // Reset login preferences
        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
        editor.putLong(AppController.USER_ID_KEY, 0L);
        editor.putBoolean("isGuestLogin", true);
        editor.remove("guestEmail");
        editor.putFloat("walletBalance", 0f);
        editor.putInt("isWalletActive", 0);
        editor.apply();
        editor.commit();
        // Switch to Main Activity
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity instance already in the task and
        // finishes the activities above it, instead of stacking a new copy. The isShowBookPassCall
        // extra is read by MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isShowBookPassCall", true);
        activity.startActivity(intent);

        RouteMapInfo routeMapInfo = AppController.getInstance().getProfile();
        // Clears the saved profile only when it exists and has no stop type; a profile with a stop
        // type is kept.
        if (routeMapInfo != null && routeMapInfo.getStopType() == null) {
            AppController.getInstance().setProfile(null);
        }

    }

    /**
     * Sends the search that carries json_return, which is passed unchanged through handleResponse
     * to listener.handleSearchResponse. fromSearch selects the callback path in handleResponse,
     * isRoundTrip selects the table wipe and the column set, and flagC and flagD are only
     * forwarded. The spinner is shown before the request is queued, so every outcome must dismiss
     * it.
     */
    public void requestSearch(String URL, final boolean fromSearch, final boolean isRoundTrip, final JSONObject json_return, final boolean flagC, final boolean flagD) {
        progressDialog.show();
        Request<JSONObject> searchRequest =
                new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!isRoundTrip) {
                                // A one-way search replaces the whole routes table, so routes from
                                // an earlier search cannot survive into this result. A round trip
                                // skips the delete, so the return-leg rows are added next to the
                                // rows already stored.
                                activity.getApplicationContext().getContentResolver().delete(CommuterContract.ROUTES_URI, null, null);
                            }
                            handleResponse(response, fromSearch, isRoundTrip, json_return, flagC, flagD);

                        } catch (Exception e) {
                            // Exceptions from the delete or from handleResponse are only printed.
                            // handleResponse catches its own exceptions, so in practice this
                            // mainly covers a failing delete; when the delete throws,
                            // handleResponse never runs.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // When the activity is gone or finishing, error handling and UI
                            // updates are skipped so that no toast or dialog is attached to a
                            // dying window.
                            if (activity != null && !activity.isFinishing()) {
                                VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(activity);
                                volleyErrorHandler.handleError(error);

                                if (listener != null) {
                                    // Re-enables the search control so the user can retry. Without
                                    // a listener the activity is cast to RescheduleActivity; if
                                    // that cast fails, the catch below only prints the error.
                                    listener.enableSearch();
                                } else {
                                    RescheduleActivity rescheduleActivity = (RescheduleActivity) activity;
                                    rescheduleActivity.enableContinue();
                                }
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })

                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Returns the shared header map from AppController. It can include the
                        // x-client-cc header that handleResponse adds after a successful search.
                        return AppController.getInstance().getHeaders();
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        // Volley calls this on its network thread before it parses the body. The
                        // Set-Cookie value is stored first, so later requests use it even when the
                        // JSON cannot be parsed. The value is null when the header is absent.
                        String cookieStr = response.headers.get("Set-Cookie");
                        CookieStore.getInstance(activity).setCookie(cookieStr);
                        return super.parseNetworkResponse(response);
                    }
                };

        // One attempt only: LONG_TIMEOUT_MS as the timeout, zero retries and a backoff multiplier
        // of 1.0. A timeout therefore goes straight to the error listener.
        searchRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0,
                1.0f));

        AppController.getInstance().addToRequestQueue(searchRequest);

    }

    /**
     * Same flow as requestSearch, with the same wipe, error handling, cookie capture and
     * single-attempt policy, except that no return JSON exists and null is passed on as
     * json_return.
     */
    public void requestSimpleSearch(String URL, final boolean fromSearch, final boolean isRoundTrip, final boolean flagC, final boolean flagD) {
        progressDialog.show();
        Request<JSONObject> searchRequest =
                new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!isRoundTrip) {
                                activity.getApplicationContext().getContentResolver().delete(CommuterContract.ROUTES_URI, null, null);
                            }
                            handleResponse(response, fromSearch, isRoundTrip, null, flagC, flagD);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (activity != null && !activity.isFinishing()) {
                                VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(activity);
                                volleyErrorHandler.handleError(error);

                                if (listener != null) {
                                    listener.enableSearch();
                                } else {
                                    RescheduleActivity rescheduleActivity = (RescheduleActivity) activity;
                                    rescheduleActivity.enableContinue();
                                }
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().getHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String cookieStr = response.headers.get("Set-Cookie");
                CookieStore.getInstance(activity).setCookie(cookieStr);
                return super.parseNetworkResponse(response);
            }
        };

        searchRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0,
                1.0f));

        AppController.getInstance().addToRequestQueue(searchRequest);

    }

    /**
     * Decides what to do from the response's statusCode. A missing statusCode field falls through
     * to the generic server-error branch. Every branch reaches the spinner dismissal at the end,
     * unless an exception is thrown first; then the catch block dismisses it and re-enables the
     * relevant control.
     */
    private void handleResponse(JSONObject response, final boolean fromSearch, final boolean isRoundTrip, final JSONObject json_return, final boolean flagC, final boolean flagD) {
        try {
            if (response.has("statusCode") && (response.getInt("statusCode") == 200)) {
                SharedPreferences pref = activity.getSharedPreferences("GetStartedPreference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                // Opens the same preferences file as pref, and is used here only to check which
                // keys already exist.
                SharedPreferences clientCCPrefs = activity.getSharedPreferences("GetStartedPreference", Context.MODE_PRIVATE);

                if (response.has("list")) {
                    // Actual matches from list are saved first with is_actual_route 1. Suggestions
                    // from similar_search are saved further down with 0, so both sets can sit in
                    // the table together.
                    saveRoutes(true, response, isRoundTrip);
                }
                if (response.has("convRate")) {
                    AppController.getInstance().setFare(response.getDouble("convRate"));
                }
                // An empty clientCC string is ignored. A non-empty value is written to preferences
                // only if no clientCC is stored yet. The timestamp is written only when both keys
                // are absent, so a timestamp that already exists is never replaced.
                if (response.has("clientCC") && !response.getString("clientCC").isEmpty()) {
                    String clientCC = response.getString("clientCC");

                    final boolean clientCCExits = clientCCPrefs.contains("clientCC");
                    final boolean timestampExits = clientCCPrefs.contains("timeStamp_timestamp");

                    if (!clientCCExits) {
                        editor.putString("clientCC", clientCC);
                        if (!timestampExits) {
                            editor.putLong("timeStamp_timestamp", System.currentTimeMillis());
                        }
                        editor.apply();
                    }

                    // Puts the client code into the shared header map under x-client-cc, so later
                    // requests send it through getHeaders.
                    HashMap<String, String> headersMap = AppController.getInstance().getHeaders();
                    if (!headersMap.containsKey("clientCC")) {
                        headersMap.put("x-client-cc", clientCC);
                        AppController.getInstance().setHeaders(headersMap);
                    }
                }
                // tax tool tip
                if (response.has("taxToolTip")) {
                    // The taxToolTip string is stored through setSessionId.
                    AppController.getInstance().setSessionId(response.getString("taxToolTip"));
                }
                if (response.has("similar_search")) {
                    saveRoutes(false, response, isRoundTrip);
                }
                // currency
                if (response.has("currency")) {
                    // The currency is saved to preferences and also passed to setBookingId on
                    // AppController.
                    editor.putString("currency", response.getString("currency"));
                    editor.apply();
                    AppController.getInstance().setBookingId(response.getString("currency"));
                }
                try {
                    // fromSearch false sends the full response to listener.handleSearchResponse,
                    // or to RescheduleActivity.handleBookingResponse when there is no listener.
                    // fromSearch true first updates the selected route. Then searchTrips runs if
                    // any routes came back, and handleSearchResponse otherwise. With no listener
                    // on this path, no callback runs.
                    if (!fromSearch) {
                        if (null != listener) {
                            listener.handleSearchResponse(200, response, json_return, flagC, flagD, isRoundTrip);
                        } else {
                            RescheduleActivity resActivity = (RescheduleActivity) activity;
                            resActivity.handleBookingResponse(200, response);
                        }
                    } else {
                        AppController.getInstance().getSelectedRoute().updateSearchResult(response);
                        if (listener != null) {
                            if (response.has("list") || response.has("similar_search")) {
                                listener.searchTrips(true, response, flagC, flagD);
                            } else {
                                listener.handleSearchResponse(200, response, json_return, flagC, flagD, isRoundTrip);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException from these callbacks is only printed here, so it
                    // never reaches the outer catch. Control goes on to the normal spinner
                    // dismissal, and the search control is not re-enabled.
                    e.printStackTrace();
                }
            }
            else if (response.has("statusCode") && response.getInt("statusCode") == 204) {
                // The same no-result message goes into a map for CleverTap and into a Bundle for
                // Firebase Analytics, and both events use the invalid-date event name.
                Map<String, Object> params = new HashMap<String, Object>();
                Bundle b = new Bundle();
                params.put("error_msg", activity.getApplicationContext().getResources().getString(R.string.no_result_found_date));
                b.putString("error_msg", activity.getApplicationContext().getResources().getString(R.string.no_result_found_date));
                FirebaseAnalytics.getInstance(activity).logEvent(activity.getResources().getString(R.string.analytics_invalid_date), b);
                AppController.getInstance().cleverTap.pushEvent(activity.getResources().getString(R.string.analytics_invalid_date), params);
                try {
                    final AlertMessageDialog dialog = new AlertMessageDialog(activity);
                    // The round-trip wording is chosen when isRoundTrip is true, so the user can
                    // tell a missing return leg from a one-way search that found nothing.
                    if (isRoundTrip) {
                        dialog.setMessageText(activity.getApplicationContext().getResources().getString(R.string.no_result_found_date_round_trip));
                    } else {
                        dialog.setMessageText(activity.getApplicationContext().getResources().getString(R.string.no_result_found_date));
                    }

                    dialog.show();
                    // Cancelling the dialog, for example with the back button, dismisses it
                    // explicitly. The listener is attached after show(), so it applies only to
                    // later cancellations.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the fragment path is re-enabled here; with no listener, nothing is
                // re-enabled on a 204.
                if (listener != null) {
                    listener.enableSearch();
                }
                AppUpdateChecker reporter = new AppUpdateChecker(activity);
                reporter.checkForUpdate(response);

            } else if (response.has("statusCode") && response.getInt("statusCode") == 403) {
                // The guest session is cleared and the user is sent to MainActivity. The spinner
                // is still dismissed below, but the search control is not re-enabled on this path.
                logoutGuest();
            } else {
                // Any other status, including a missing statusCode, shows a short server-error
                // toast and re-enables search on the fragment path. Like the 204 branch, it then
                // passes the response to AppUpdateChecker.
                Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.enableSearch();
                }
                AppUpdateChecker reporter = new AppUpdateChecker(activity);
                reporter.checkForUpdate(response);

            }
            // Closes the spinner after any statusCode branch. If an exception escapes first, the
            // catch below closes it.
            if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // Reached mainly on JSON errors, for example when statusCode is present but not an
            // integer. Unlike the error listener, this uses an instanceof check, so a
            // non-Reschedule activity without a listener just leaves the controls unchanged.
            e.printStackTrace();
            if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (listener != null) {
                listener.enableSearch();
            } else if (activity instanceof RescheduleActivity) {
                ((RescheduleActivity) activity).enableContinue();
            }
        }
    }

    /**
     * Reads list when isActual is true and similar_search otherwise. It builds every row first and
     * only then writes them, so a parse error in any route jumps to the catch before anything is
     * written, and the table keeps whatever the caller left in it.
     */
    public void saveRoutes(boolean isActual, JSONObject response, boolean isRoundTrip) {
        try {
            JSONArray list;
            if (isActual) {
                list = response.getJSONArray("list");
            } else {
                list = response.getJSONArray("similar_search");
            }

            // One slot per array element. Elements without route_id leave their slot null, and the
            // write loop skips null slots.
            ContentValues[] contentValuesArray = new ContentValues[list.length()];
            for (int i = 0; i < list.length(); i++) {
                JSONObject route = list.getJSONObject(i);
                // Logs each raw route object at debug level before it is converted.
                Log.d("#Robin", "route = " + route);

                if (route.has("route_id")) {
                    contentValuesArray[i] = new ContentValues();

                    // A route_id of 0 leaves _id unset, so the write loop matches it with "_id IS
                    // NULL" and does not compare it to a stored id of 0.
                    if (route.has("route_id") && route.getLong("route_id") != 0) {
                        contentValuesArray[i].put("_id", route.getString("route_id"));
                    }
                    if (isActual) {
                        // Marks where the row came from. For example, a route found only under
                        // similar_search is stored with is_actual_route 0.
                        contentValuesArray[i].put("is_actual_route", 1);
                    } else {
                        contentValuesArray[i].put("is_actual_route", 0);
                    }
                    // An empty route name is left out, so an update keeps any name already stored
                    // for that row.
                    if (route.has("route_name") && route.getString("route_name") != null && !route.getString("route_name").equalsIgnoreCase("")) {
                        contentValuesArray[i].put("route_name", route.getString("route_name"));
                    }
                    // The JSON tax and returnTax values are stored in the hstAmt and returnHstAmt
                    // columns.
                    if (route.has("tax") && !route.isNull("tax")) {
                        contentValuesArray[i].put("hstAmt", route.getDouble("tax"));
                    }
                    if (route.has("returnTax") && !route.isNull("returnTax")) {
                        contentValuesArray[i].put("returnHstAmt", route.getDouble("returnTax"));
                    }
                    if (route.has("pick_tax_rate") && !route.isNull("pick_tax_rate")) {
                        contentValuesArray[i].put("pick_tax_rate", route.getDouble("pick_tax_rate"));
                    }
                    if (route.has("drop_tax_rate") && !route.isNull("drop_tax_rate")) {
                        contentValuesArray[i].put("drop_tax_rate", route.getDouble("drop_tax_rate"));
                    }
                    if (route.has("pick_tax_tool_tip") && !route.isNull("pick_tax_tool_tip")) {
                        contentValuesArray[i].put("pick_tax_tool_tip", route.getString("pick_tax_tool_tip"));
                    }
                    if (route.has("drop_tax_tool_tip") && !route.isNull("drop_tax_tool_tip")) {
                        contentValuesArray[i].put("drop_tax_tool_tip", route.getString("drop_tax_tool_tip"));
                    }
                    if (route.has("couponApplicable") && !route.isNull("couponApplicable")) {
                        // The JSON boolean is stored as 1 or 0 in couponApplicable.
                        if (route.getBoolean("couponApplicable")) {
                            contentValuesArray[i].put("couponApplicable", 1);
                        } else {
                            contentValuesArray[i].put("couponApplicable", 0);
                        }
                    }
                    if (route.has("first_stop_eta") && !route.isNull("first_stop_eta")) {
                        contentValuesArray[i].put("first_stop_eta", route.getString("first_stop_eta"));
                    }
                    if (route.has("last_stop_eta") && !route.isNull("last_stop_eta")) {
                        contentValuesArray[i].put("last_stop_eta", route.getString("last_stop_eta"));
                    }
                    if (route.has("first_stop_id") && !route.isNull("first_stop_id")) {
                        contentValuesArray[i].put("first_stop_id", route.getString("first_stop_id"));
                    }
                    if (route.has("first_stop_name") && !route.isNull("first_stop_name")) {
                        contentValuesArray[i].put("first_stop_name", route.getString("first_stop_name"));
                    }
                    if (route.has("last_stop_id") && !route.isNull("last_stop_id")) {
                        contentValuesArray[i].put("last_stop_id", route.getString("last_stop_id"));
                    }
                    if (route.has("last_stop_name") && !route.isNull("last_stop_name")) {
                        contentValuesArray[i].put("last_stop_name", route.getString("last_stop_name"));
                    }
                    if (route.has("first_stop_zipcode") && !route.isNull("first_stop_zipcode")) {
                        contentValuesArray[i].put("first_stop_zipcode", route.getString("first_stop_zipcode"));
                    }
                    if (route.has("last_stop_zipcode") && !route.isNull("last_stop_zipcode")) {
                        contentValuesArray[i].put("last_stop_zipcode", route.getString("last_stop_zipcode"));
                    }
                    if (route.has("partner_trip") && !route.isNull("partner_trip")) {
                        contentValuesArray[i].put("partner_trip", route.getInt("partner_trip"));
                    }
                    if (route.has("tpId") && !route.isNull("tpId")) {
                        contentValuesArray[i].put("tpId", route.getInt("tpId"));
                    }
                    if (route.has("policies") && !route.isNull("policies")) {
                        // Only the policy's text field is kept, in the policy_text column; other
                        // policy fields are dropped.
                        JSONObject jsonObject = route.getJSONObject("policies");
                        if (jsonObject.has("text")) {
                            contentValuesArray[i].put("policy_text", jsonObject.getString("text"));
                        }
                    }
                    if (route.has("user_notes") && !route.isNull("user_notes")) {
                        String notes = route.getString("user_notes");
                        if (!notes.isEmpty()) {
                            contentValuesArray[i].put("user_notes", notes);
                        }
                    }
                    // Only the first transfer is stored. An empty array is skipped, and any later
                    // transfers in it are ignored.
                    if (route.has("bus_transfer_details") && !route.isNull("bus_transfer_details") && route.getJSONArray("bus_transfer_details").length() > 0) {
                        JSONArray jsonArray = route.getJSONArray("bus_transfer_details");
                        JSONObject busTransferObj = jsonArray.getJSONObject(0);
                        if (busTransferObj.has("transfer_stop_name")) {
                            contentValuesArray[i].put("stopName", busTransferObj.getString("transfer_stop_name"));
                        }
                        if (busTransferObj.has("transfer_stop_eta")) {
                            contentValuesArray[i].put("stopEta", busTransferObj.getString("transfer_stop_eta"));
                        }
                        if (busTransferObj.has("transfer_stop_id")) {
                            contentValuesArray[i].put("stopId", busTransferObj.getInt("transfer_stop_id"));
                        }
                    }
                    // Round-trip rows are always tagged "down" whatever the server sent, and their
                    // USD amounts go into the return_usd_* columns. For example, booking_fee 2.5
                    // under usd_search_amount becomes return_usd_booking_fee 2.5 here and
                    // usd_booking_fee 2.5 for a one-way search.
                    if (isRoundTrip) {
                        contentValuesArray[i].put("up_down_type", "down");

                        if (route.has("usd_search_amount") && !route.isNull("usd_search_amount")) {
                            JSONObject ob = route.getJSONObject("usd_search_amount");
                            // booking_fee, facility_fee and pass_amount are checked only for
                            // presence. A JSON null in one of them makes getDouble throw, and that
                            // abandons the whole save.
                            if (ob.has("booking_fee")) {
                                contentValuesArray[i].put("return_usd_booking_fee", ob.getDouble("booking_fee"));
                            }
                            if (ob.has("facility_fee")) {
                                contentValuesArray[i].put("return_usd_facility_fee", ob.getDouble("facility_fee"));
                            }
                            if (ob.has("pass_amount")) {
                                contentValuesArray[i].put("return_usd_pass_amount", ob.getDouble("pass_amount"));
                            }
                            if (ob.has("tax") && !ob.isNull("tax")) {
                                contentValuesArray[i].put("return_usd_tax", ob.getDouble("tax"));
                            }
                            if (ob.has("returnTax") && !ob.isNull("returnTax")) {
                                contentValuesArray[i].put("return_usd_returnTax", ob.getDouble("returnTax"));
                            }
                        }
                    } else {
                        // One-way rows keep the server's direction value, and have no direction
                        // when the field is absent or null.
                        if (route.has("up_down_type") && !route.isNull("up_down_type")) {
                            contentValuesArray[i].put("up_down_type", route.getString("up_down_type"));

                        }

                        if (route.has("usd_search_amount") && !route.isNull("usd_search_amount")) {
                            JSONObject ob = route.getJSONObject("usd_search_amount");
                            if (ob.has("booking_fee")) {
                                contentValuesArray[i].put("usd_booking_fee", ob.getDouble("booking_fee"));
                            }
                            if (ob.has("facility_fee")) {
                                contentValuesArray[i].put("usd_facility_fee", ob.getDouble("facility_fee"));
                            }
                            if (ob.has("pass_amount")) {
                                contentValuesArray[i].put("usd_pass_amount", ob.getDouble("pass_amount"));
                            }
                            if (ob.has("tax") && !ob.isNull("tax")) {
                                contentValuesArray[i].put("usd_tax", ob.getDouble("tax"));
                            }
                            if (ob.has("returnTax") && !ob.isNull("returnTax")) {
                                contentValuesArray[i].put("usd_returnTax", ob.getDouble("returnTax"));
                            }

                        }
                    }
                    if (route.has("pass_id") && !route.isNull("pass_id")) {
                        contentValuesArray[i].put("pass_id", route.getString("pass_id"));
                    }
                    if (route.has("pass_amount") && !route.isNull("pass_amount")) {
                        // pass_amount is stored as a string here, while the amounts under
                        // usd_search_amount are stored as doubles.
                        contentValuesArray[i].put("pass_amount", route.getString("pass_amount"));
                    }
                    if (route.has("transport_provider") && !route.isNull("transport_provider")) {
                        contentValuesArray[i].put("transport_provider", route.getString("transport_provider"));
                    }
                    // Stop ids of 0 are left out, so the write loop matches them with IS NULL. For
                    // example, dest_stop_id 0 gives "dest_stop_id IS NULL".
                    if (route.has("src_stop_id") && !route.isNull("src_stop_id") && route.getLong("src_stop_id") != 0) {
                        contentValuesArray[i].put("src_stop_id", route.getLong("src_stop_id"));
                    }
                    // An empty stop name or zipcode is left out, so an update keeps the value
                    // already stored.
                    if (route.has("src_stop_name") && !route.isNull("src_stop_name") && !route.getString("src_stop_name").equalsIgnoreCase("")) {
                        contentValuesArray[i].put("src_stop_name", route.getString("src_stop_name"));
                    }
                    if (route.has("src_zipcode") && !route.isNull("src_zipcode") && !route.getString("src_zipcode").equalsIgnoreCase("")) {
                        contentValuesArray[i].put("src_zipcode", route.getString("src_zipcode"));
                    }
                    if (route.has("src_stop_eta") && !route.isNull("src_stop_eta")) {
                        contentValuesArray[i].put("src_stop_eta", route.getString("src_stop_eta"));
                    }
                    if (route.has("dest_stop_id") && !route.isNull("dest_stop_id") && route.getLong("dest_stop_id") != 0) {
                        contentValuesArray[i].put("dest_stop_id", route.getLong("dest_stop_id"));
                    }
                    if (route.has("dest_stop_name") && !route.isNull("dest_stop_name") && !route.getString("dest_stop_name").equalsIgnoreCase("")) {
                        contentValuesArray[i].put("dest_stop_name", route.getString("dest_stop_name"));
                    }
                    if (route.has("dest_zipcode") && !route.isNull("dest_zipcode") && !route.getString("dest_zipcode").equalsIgnoreCase("")) {
                        contentValuesArray[i].put("dest_zipcode", route.getString("dest_zipcode"));
                    }
                    if (route.has("dest_stop_eta") && !route.isNull("dest_stop_eta")) {
                        contentValuesArray[i].put("dest_stop_eta", route.getString("dest_stop_eta"));
                    }
                    if (route.has("available_seat") && !route.isNull("available_seat")) {
                        contentValuesArray[i].put("available_seat", route.getInt("available_seat"));
                    }
                    if (route.has("src_landmark") && !route.isNull("src_landmark")) {
                        contentValuesArray[i].put("src_landmark", (route.getString("src_landmark") != null ? route.getString("src_landmark") : ""));
                    }
                    if (route.has("dest_landmark") && !route.isNull("dest_landmark")) {
                        contentValuesArray[i].put("dest_landmark", route.getString("dest_landmark"));
                    }
                    if (route.has("running_status") && !route.isNull("running_status")) {
                        contentValuesArray[i].put("running_status", route.getString("running_status"));
                    }
                    if (route.has("new_eta") && !route.isNull("new_eta")) {
                        contentValuesArray[i].put("new_eta", route.getString("new_eta"));
                    }
                    // Only presence is checked. A JSON null here makes getDouble throw, which ends
                    // the save before any row is written.
                    if (route.has("booking_fee")) {
                        contentValuesArray[i].put("booking_fee", route.getDouble("booking_fee"));
                    }
                    if (route.has("facility_fee")) {
                        contentValuesArray[i].put("facility_fee", route.getDouble("facility_fee"));
                    }
                    if (route.has("dest_stop_path") && !route.isNull("dest_stop_path")) {
                        contentValuesArray[i].put("dest_stop_path", route.getString("dest_stop_path"));
                    }
                    if (route.has("src_stop_path") && !route.isNull("src_stop_path")) {
                        contentValuesArray[i].put("src_stop_path", route.getString("src_stop_path"));
                    }
                    if (route.has("trip_status") && !route.isNull("trip_status")) {
                        contentValuesArray[i].put("trip_status", route.getString("trip_status"));
                    }
                    if (route.has("trip_amenities") && !route.isNull("trip_amenities")) {
                        contentValuesArray[i].put("trip_amenities", route.getString("trip_amenities"));
                    }
                    // optInt makes both columns present on every built row, set to 0 when the
                    // field is absent or not numeric.
                    contentValuesArray[i].put("first_mile", route.optInt("first_mile", 0));
                    contentValuesArray[i].put("last_mile", route.optInt("last_mile", 0));
                }

            }
            String selection;
            // Second pass: each built row is written by trying an update against a matching row
            // first.
            for (int i = 0; i < list.length(); i++) {
                if (contentValuesArray[i] == null) {
                    continue;
                }
                List<String> selectionArgs = new ArrayList<String>();
                // Builds the match on _id, src_stop_id and dest_stop_id. For example, _id "12",
                // src "5" and dest null give "_id=? AND src_stop_id=? AND dest_stop_id IS NULL" with
                // args ["12", "5"].
                selection =
                        columnEquals("_id", contentValuesArray[i].getAsString("_id"), selectionArgs)
                                + " AND " + columnEquals("src_stop_id", contentValuesArray[i]
                                .getAsString("src_stop_id"), selectionArgs)
                                + " AND " + columnEquals("dest_stop_id", contentValuesArray[i]
                                .getAsString("dest_stop_id"), selectionArgs);
                //check if trip already exists
                int updated = activity.getApplicationContext().getContentResolver().update(CommuterContract.ROUTES_URI, contentValuesArray[i], selection, selectionArgs.toArray(new String[0]));
                // A new row is inserted only when the update matched nothing. A failed insert is
                // caught here, so the remaining rows are still written.
                if (updated == 0) {
                    try {
                        activity.getApplicationContext().getContentResolver().insert(CommuterContract.ROUTES_URI, contentValuesArray[i]);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null value becomes "IS NULL", because "=?" never matches NULL in SQL and a null argument
     * cannot be bound. A non-null value is appended to selectionArgs in call order, which keeps
     * each argument aligned with its placeholder.
     */
    private static String columnEquals(String column, String value, List<String> selectionArgs) {
        if (value == null) {
            return column + " IS NULL";
        }
        selectionArgs.add(value);
        return column + "=?";
    }
}
