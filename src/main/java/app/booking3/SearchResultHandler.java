/*
 * Runs a route search over Volley, stores the returned routes through the routes content provider,
 * and tells the calling screen to refresh. requestSearch shows a blocking spinner, sends a GET,
 * saves any Set-Cookie header, and passes the JSON to processResponse. On status 200,
 * processResponse deletes old rows, upserts the routes with saveRouteList, and stores the currency
 * and conversion rate. It then writes the new date into the saved search JSON and calls
 * sendRefreshBroadcasts. The shared state is the activity, its progress dialog, and the global
 * AppController order info and search session, whose getApproved() value picks the per-direction
 * or whole-table path.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.PickDropStopSelectionActivity;
import com.obretor.commuter.activity.SelectRouteActivity;
import com.obretor.commuter.activity.SelectTwoWayRouteActivity;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.webservices.AppController;

import app.util.VolleyErrorHandler;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.data.CommuterContract;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one activity. Its single progress dialog is reused by every request it
 * starts, including the follow-up searches that sendRefreshBroadcasts queues on the same instance.
 */
public class SearchResultHandler {

    /**
     * Supplies the content resolver, toasts, broadcasts and preferences. Its runtime type also
     * decides which refresh path sendRefreshBroadcasts takes.
     */
    Activity activity;
    /**
     * Shown at the start of each requestSearch and dismissed on the success path and the error
     * path.
     */
    ProgressDialog progressDialog;

    public SearchResultHandler(Activity activity) {
        this.activity = activity;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the dialog is not cancelable, the back key cannot close it. Only the dismiss
        // calls in the response handlers take it down.
        progressDialog.setCancelable(false);
    }

    /**
     * Handles three cases: status 200 writes data and refreshes the screens, 204 shows a no-result
     * toast, and anything else (including a missing statusCode) shows a server-error toast. Both
     * non-200 cases also pass the response to AppUpdateChecker. Any exception is printed and
     * swallowed, and the caller's onResponse still dismisses the dialog.
     */
    private void processResponse(JSONObject response, boolean isReturn, String query, String returnQuery, String queryString) {
        try {
            OrderInfo orderInfo = AppController.orderInfo;

            if (response.has("statusCode") &&
                    response.getInt("statusCode") == 200) {

                // Old rows are removed before new ones are saved. When approved, only the
                // direction being refreshed is deleted ('up' for a departure search, 'down' for a
                // return search), so the other direction's rows stay. Otherwise the whole table is
                // cleared. This must come before saveRouteList, which updates matching rows first
                // and would merge new data into stale rows.
                if (orderInfo.getApproved()) {
                    if (!isReturn) {
                        activity.getApplicationContext().getContentResolver().delete(CommuterContract.ROUTES_URI, "up_down_type='up'", null);
                    } else {
                        activity.getApplicationContext().getContentResolver().delete(CommuterContract.ROUTES_URI, "up_down_type='down'", null);
                    }
                } else {
                    activity.getApplicationContext().getContentResolver().delete(CommuterContract.ROUTES_URI, null, null);
                }

                // Rows from "list" are stored with is_actual_route=1 and rows from
                // "similar_search" with 0. Both go into the same table.
                if (response.has("list")) {
                    saveRouteList(true, response, isReturn);
                }

                if (response.has("convRate")) {
                    AppController.getInstance().setConversionRate(response.getDouble("convRate"));
                }

                if (response.has("similar_search")) {
                    saveRouteList(false, response, isReturn);
                }

                if (response.has("currency")) {

                    // The currency is written to the "GetStartedPreference" file so it outlives
                    // the process. It is also set on AppController for the current session.
                    // apply() writes in the background without blocking this callback.
                    SharedPreferences.Editor editor = activity.getSharedPreferences(
                            "GetStartedPreference", Activity.MODE_PRIVATE).edit();
                    editor.putString("currency", response.getString("currency"));
                    editor.apply();

                    AppController.getInstance().setCurrency(response.getString("currency"));
                }

                // A null queryString skips the date rewrite. The follow-up searches started in
                // sendRefreshBroadcasts pass null, so they leave the saved search dates alone.
                if (queryString != null) {
                    saveSearchDate(queryString, isReturn, orderInfo);
                }

                // Runs after the provider writes, so receivers that read the routes table see the
                // rows from this response. They also get the raw JSON as apiResultData.
                sendRefreshBroadcasts(response, isReturn, query, returnQuery);


            } else if (response.has("statusCode") &&
                    response.getInt("statusCode") == 204) {
                // No rows were deleted or written on this path, so the table keeps whatever the
                // previous search stored.
                Toast.makeText(activity, R.string.no_result_found, Toast.LENGTH_SHORT).show();
                new AppUpdateChecker(activity).checkForUpdate(response);
            } else {
                Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
                new AppUpdateChecker(activity).checkForUpdate(response);
            }
            // Dismisses here on every status path. onResponse checks isShowing() again, so its
            // second dismiss is skipped unless an exception cut this method short.
            if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the two two-way screens, it broadcasts refresh intents that carry the raw response. Any
     * other activity is cast to SelectRouteActivity. An activity of a different type fails that
     * cast, and the exception is printed and ignored, so nothing is refreshed.
     */
    private void sendRefreshBroadcasts(JSONObject response, boolean isReturn, String query, String returnQuery) {
        try {
            if (activity instanceof SelectTwoWayRouteActivity || activity instanceof PickDropStopSelectionActivity) {
                // When approved, one direction is handled per response. A return response
                // broadcasts REFRESH_RETURN and, if returnQuery is given, starts a departure
                // search. A departure response starts a return search if returnQuery is given,
                // then broadcasts REFRESH_DEPART. Follow-ups pass null for returnQuery, so their
                // own pass through here starts no further request. The chain stops after one extra
                // search.
                if (AppController.orderInfo.getApproved()) {
                    if (isReturn) {

                        Intent intent = new Intent("com.obretor.commuter.REFRESH_RETURN");
                        intent.putExtra("ReturnDatebarRefresh", true);
                        intent.putExtra("apiResultData", response.toString());
                        // Restricting the intent to this app's package keeps it from reaching
                        // receivers in other apps.
                        intent.setPackage(activity.getPackageName());
                        activity.sendBroadcast(intent);

                        if (returnQuery != null) {
                            // The search URL is built from the stored user id (0 when none is
                            // saved), then the session query string, then the URL-encoded query
                            // text.
                            String searchApi = "https://api.commuter.example/app/wsapi/commuter/search/intercity/v2/" +
                                    AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
                            QueryBuilder apiParams = new QueryBuilder();
                            searchApi = searchApi + apiParams.sessionQuery();
                            // URLEncoder.encode declares a checked UnsupportedEncodingException.
                            // The outer catch handles it along with any other failure.
                            searchApi = searchApi + "&query=" + URLEncoder.encode(query, "UTF-8");

                            // A separate final copy is needed because the anonymous listener can
                            // only capture effectively final locals, and searchApi is reassigned
                            // above.
                            String finalSearchApi = searchApi;

                            // The search is sent only from this callback, after the fetched
                            // headers are stored on AppController.
                            AppUtils.fetchCountryHeaders(activity, new MapResultListener() {
                                @Override
                                public void onMapResult(HashMap<String, String> headers) {
                                    AppController.getInstance().setHeaders(headers);

                                    // With isReturn false, the follow-up's response deletes and
                                    // replaces the 'up' rows and broadcasts REFRESH_DEPART.
                                    // Because it passes a null returnQuery, it starts no further
                                    // search.
                                    requestSearch(finalSearchApi, false, null, null, null);
                                }
                            });
                        }

                    } else {
                        if (returnQuery != null) {
                            String searchApi = "https://api.commuter.example/app/wsapi/commuter/search/intercity/v2/" +
                                    AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
                            QueryBuilder apiParams = new QueryBuilder();
                            searchApi = searchApi + apiParams.sessionQuery();
                            searchApi = searchApi + "&query=" + URLEncoder.encode(returnQuery, "UTF-8");
                            // The request carries two query parameters: the encoded return query
                            // first, then the encoded departure query.
                            searchApi = searchApi + "&query=" + URLEncoder.encode(query, "UTF-8");

                            String finalSearchApi = searchApi;

                            AppUtils.fetchCountryHeaders(activity, new MapResultListener() {
                                @Override
                                public void onMapResult(HashMap<String, String> headers) {
                                    AppController.getInstance().setHeaders(headers);

                                    // With isReturn true, the follow-up's response replaces the
                                    // 'down' rows and broadcasts REFRESH_RETURN.
                                    requestSearch(finalSearchApi, true, null, null, null);
                                }
                            });

                        }
                        // Sent right after the follow-up is queued, without waiting for it. The
                        // departure screen refreshes from this response first.
                        Intent intent = new Intent("com.obretor.commuter.REFRESH_DEPART");
                        intent.putExtra("DeptDatebarRefresh", true);
                        intent.putExtra("apiResultData", response.toString());
                        intent.setPackage(activity.getPackageName());
                        activity.sendBroadcast(intent);
                    }
                } else {
                    // When not approved, processResponse cleared the whole table. Both the
                    // departure and return date bars are refreshed from this same response.
                    Intent intent = new Intent("com.obretor.commuter.REFRESH_DEPART");
                    intent.putExtra("DeptDatebarRefresh", true);
                    intent.putExtra("apiResultData", response.toString());
                    intent.setPackage(activity.getPackageName());
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);

                    Intent returnIntent = new Intent("com.obretor.commuter.REFRESH_RETURN");
                    returnIntent.putExtra("ReturnDatebarRefresh", true);
                    returnIntent.putExtra("apiResultData", response.toString());
                    returnIntent.setPackage(activity.getPackageName());
                    returnIntent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(returnIntent);
                }
            } else {

                // The date search handler receives the response together with the current
                // departure search JSON. saveSearchDate has already written the new date into that
                // JSON when a queryString was given.
                SelectRouteActivity selectRouteActivity = (SelectRouteActivity) activity;
                selectRouteActivity.handleDateSearch(response, AppController.getInstance().getSearchSession().getSearchJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes queryString into the "date" field of the saved search JSON for one direction. For
     * example, {"date":"a","from":1} with queryString "b" becomes {"date":"b","from":1}. When
     * there is no "date" key, the JSON is stored back re-serialized but otherwise unchanged. A
     * stored value that does not parse as JSON throws, and then nothing is updated, order info
     * included.
     */
    private void saveSearchDate(String queryString, boolean isReturn, OrderInfo orderInfo) {
        try {
            if (isReturn) {
                String query = AppController.getInstance().getSearchSession().getReturnSearchJson();
                JSONObject returnQuery = new JSONObject(query);

                if (returnQuery.has("date")) {
                    returnQuery.put("date", queryString);
                }
                AppController.getInstance().getSearchSession().setReturnSearchJson(returnQuery.toString());

                orderInfo.setTimeZone(queryString);
            } else {
                String query = AppController.getInstance().getSearchSession().getSearchJson();
                JSONObject departureQuery = new JSONObject(query);

                if (departureQuery.has("date")) {
                    departureQuery.put("date", queryString);
                }
                AppController.getInstance().getSearchSession().setSearchJson(departureQuery.toString());

                orderInfo.setCurrency(queryString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the public entry point. isReturn picks the direction, finalQuery and returnQuery
     * drive the follow-up search, and queryString is the date to save. The dialog is shown before
     * the request is queued. The success callback dismisses it, and the error callback dismisses
     * it after VolleyErrorHandler returns. Volley delivers both callbacks on the main thread.
     */
    public void requestSearch(String url, final boolean isReturn, final String finalQuery, final String returnQuery, final String queryString) {

        progressDialog.show();

        // method 0 is GET
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(0, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            processResponse(response, isReturn, finalQuery, returnQuery, queryString);
                            // This second dismissal covers the case where processResponse stopped
                            // early on an exception, before reaching its own dismiss.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    // Error display is handed to VolleyErrorHandler. No rows are deleted or
                    // written when the request fails.
                    VolleyErrorHandler volleyError = new VolleyErrorHandler(activity);
                    volleyError.handleError(error);

                    if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception e) {
                }

            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when the request is performed, so the headers stored on
                // AppController at that moment are the ones sent.
                return AppController.getInstance().getRequestHeaders();
            }


            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // Called on a Volley worker thread before delivery. The cookie value is null when
                // the response has no Set-Cookie header and is passed to CookieStore unchanged.
                String cookies = response.headers.get("Set-Cookie");
                CookieStore.getInstance(activity).setCookie(cookies);
                return super.parseNetworkResponse(response);
            }
        };
        // Uses the long timeout, 0 retries and a backoff multiplier of 1.0. Each search makes a
        // single attempt, and a timed-out GET is not resent automatically.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                NetworkConfig.LONG_TIMEOUT_MS.intValue(),
                0,
                1.0f));
        // Queuing returns at once. All further work happens in the callbacks above.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Converts each element of "list" or "similar_search" into ContentValues keyed by provider
     * column names, then upserts them in a second loop. Elements without route_id leave null
     * slots. All rows are built before any is written, so one bad field (for example a non-numeric
     * tax) throws and aborts the whole save with nothing written.
     */
    public void saveRouteList(boolean isActualRoute, JSONObject response, boolean isReturn) {

        try {

            JSONArray list;

            if (isActualRoute) {
                list = response.getJSONArray("list");
            } else {
                list = response.getJSONArray("similar_search");
            }

            int listSize = list.length();
            // Sized to the JSON array so that index i matches element i. Skipped elements stay
            // null and are filtered out in the write loop.
            final ContentValues[] listArray = new ContentValues[listSize];

            for (int i = 0; i < list.length(); i++) {

                JSONObject data = list.getJSONObject(i);

                if (data.has("route_id")) {
                    listArray[i] = new ContentValues();


                    // Optional fields are copied only when present and not JSON null. On update, a
                    // column left out of the ContentValues keeps its old value; on insert, it gets
                    // the table default.
                    if (data.has("tax")&&!data.isNull("tax")) {
                        listArray[i].put("hstAmt",
                                data.getDouble("tax"));
                    }

                    if (data.has("returnTax")&&!data.isNull("returnTax")) {
                        listArray[i].put("returnHstAmt",
                                data.getDouble("returnTax"));
                    }

                    if(data.has("pick_tax_rate")&&!data.isNull("pick_tax_rate")){
                        listArray[i].put("pick_tax_rate",data.getDouble("pick_tax_rate"));
                    }

                    if(data.has("drop_tax_rate")&&!data.isNull("drop_tax_rate")){
                        listArray[i].put("drop_tax_rate",data.getDouble("drop_tax_rate"));
                    }

                    if (data.has("pick_tax_tool_tip") && !data.isNull("pick_tax_tool_tip")) {
                        listArray[i].put("pick_tax_tool_tip", data.getString("pick_tax_tool_tip"));
                    }
                    if (data.has("drop_tax_tool_tip") && !data.isNull("drop_tax_tool_tip")) {
                        listArray[i].put("drop_tax_tool_tip", data.getString("drop_tax_tool_tip"));
                    }

                    // The boolean is stored as 1 or 0 because SQLite has no boolean column type.
                    if (data.has("couponApplicable")&&!data.isNull("couponApplicable")) {
                        if (data.getBoolean("couponApplicable")) {

                            listArray[i].put("couponApplicable", 1);
                        } else {

                            listArray[i].put("couponApplicable", 0);
                        }
                    }

                    // A route_id of 0 leaves _id unset. The write loop then matches that row with
                    // "_id IS NULL". The id is stored as text, so 42 becomes "42".
                    if (data.has("route_id") && data.getLong("route_id") != 0) {
                        listArray[i].put("_id", data.getString("route_id"));
                    }

                    if (isActualRoute) {
                        listArray[i].put("is_actual_route", 1);
                    } else {
                        listArray[i].put("is_actual_route", 0);
                    }

                    // An empty route name is treated like a missing one, so the column is not set.
                    if (data.has("route_name") && data.getString("route_name") != null && !data.getString("route_name").equalsIgnoreCase("")) {
                        listArray[i].put("route_name", data.getString("route_name"));
                    }

                    if (data.has("first_stop_eta") &&!data.isNull("first_stop_eta")) {
                        listArray[i].put("first_stop_eta", data.getString("first_stop_eta"));
                    }

                    if (data.has("last_stop_eta") && !data.isNull("last_stop_eta")) {
                        listArray[i].put("last_stop_eta", data.getString("last_stop_eta"));
                    }

                    if (data.has("first_stop_id") && !data.isNull("first_stop_id")) {
                        listArray[i].put("first_stop_id", data.getString("first_stop_id"));
                    }

                    if (data.has("first_stop_name") && !data.isNull("first_stop_name")) {
                        listArray[i].put("first_stop_name", data.getString("first_stop_name"));
                    }

                    if (data.has("last_stop_id") && !data.isNull("last_stop_id")) {
                        listArray[i].put("last_stop_id", data.getString("last_stop_id"));
                    }

                    if (data.has("last_stop_name") && !data.isNull("last_stop_name")) {
                        listArray[i].put("last_stop_name", data.getString("last_stop_name"));
                    }

                    if (data.has("first_stop_zipcode") &&!data.isNull("first_stop_zipcode")) {
                        listArray[i].put("first_stop_zipcode", data.getString("first_stop_zipcode"));
                    }

                    if (data.has("partner_trip")&&!data.isNull("partner_trip")) {
                        listArray[i].put("partner_trip", data.getInt("partner_trip"));
                    }

                    if (data.has("tpId")&&!data.isNull("tpId")) {
                        listArray[i].put("tpId", data.getInt("tpId"));
                    }

                    if (data.has("policies")&&!data.isNull("policies")) {
                        JSONObject policiesObj = data.getJSONObject("policies");

                        if (policiesObj.has("text")) {
                            listArray[i].put("policy_text", policiesObj.getString("text"));
                        }
                    }

                    if (data.has("user_notes") && !data.isNull("user_notes")) {
                        String userNotes = data.getString("user_notes");
                        if (!userNotes.isEmpty()) {
                            listArray[i].put("user_notes", userNotes);
                        }
                    }

                    // Only the first transfer is read; an empty array is skipped.
                    if (data.has("bus_transfer_details")&&!data.isNull("bus_transfer_details")&&data.getJSONArray("bus_transfer_details").length() > 0) {
                        // Only transfer_stop_id is read as an int. The stop name and ETA stay
                        // strings.
                        JSONArray busTransferDetailsArray = data.getJSONArray("bus_transfer_details");
                        JSONObject busTransferDetails = busTransferDetailsArray.getJSONObject(0);

                        if (busTransferDetails.has("transfer_stop_name")) {
                            listArray[i].put("stopName", busTransferDetails.getString("transfer_stop_name"));
                        }

                        if (busTransferDetails.has("transfer_stop_eta")) {
                            listArray[i].put("stopEta", busTransferDetails.getString("transfer_stop_eta"));
                        }

                        if (busTransferDetails.has("transfer_stop_id")) {
                            listArray[i].put("stopId", busTransferDetails.getInt("transfer_stop_id"));
                        }
                    }

                    if (data.has("last_stop_zipcode") &&!data.isNull("last_stop_zipcode")) {
                        listArray[i].put("last_stop_zipcode", data.getString("last_stop_zipcode"));
                    }

                    // For return searches, every row is labelled 'down' whatever its own
                    // up_down_type says, matching the 'down' delete in processResponse. The fees
                    // in usd_search_amount are also copied into return_usd_* columns. Because the
                    // generic USD block below runs for both directions, a booking_fee of 2.5 ends
                    // up as both return_usd_booking_fee=2.5 and usd_booking_fee=2.5. Departure
                    // rows take up_down_type from the data when present.
                    if (isReturn) {
                        listArray[i].put("up_down_type", "down");
                        if (data.has("usd_search_amount")&&!data.isNull("usd_search_amount")) {
                            JSONObject usdSearchAmount = data.getJSONObject("usd_search_amount");

                            if (usdSearchAmount.has("booking_fee")) {
                                listArray[i].put("return_usd_booking_fee", usdSearchAmount.getDouble("booking_fee"));
                            }
                            if (usdSearchAmount.has("facility_fee")) {
                                listArray[i].put("return_usd_facility_fee", usdSearchAmount.getDouble("facility_fee"));
                            }
                            if (usdSearchAmount.has("pass_amount")) {
                                listArray[i].put("return_usd_pass_amount", usdSearchAmount.getDouble("pass_amount"));
                            }
                            if (usdSearchAmount.has("tax")&&!usdSearchAmount.isNull("tax")) {
                                listArray[i].put("return_usd_tax",
                                        usdSearchAmount.getDouble("tax"));
                            }

                            if (usdSearchAmount.has("returnTax")&&!usdSearchAmount.isNull("returnTax")) {
                                listArray[i].put("return_usd_returnTax",
                                        usdSearchAmount.getDouble("returnTax"));
                            }
                        }
                    } else if (data.has("up_down_type")&&!data.isNull("up_down_type")) {
                        listArray[i].put("up_down_type", data.getString("up_down_type"));
                    }
                    if (data.has("pass_id") && !data.isNull("pass_id")) {
                        listArray[i].put("pass_id", data.getString("pass_id"));
                    }
                    // pass_amount is stored as a string here, while usd_pass_amount below is
                    // stored as a double.
                    if (data.has("pass_amount") && !data.isNull("pass_amount")) {
                        listArray[i].put("pass_amount", data.getString("pass_amount"));
                    }
                    if (data.has("transport_provider")&&!data.isNull("transport_provider")) {
                        listArray[i].put("transport_provider", data.getString("transport_provider"));
                    }

                    // A stop id of 0 and an empty stop name or zipcode count as absent. An unset
                    // src_stop_id or dest_stop_id makes the write loop match on IS NULL for that
                    // column.
                    if (data.has("src_stop_id") && !data.isNull("src_stop_id") && data.getLong("src_stop_id") != 0) {
                        listArray[i].put("src_stop_id", data.getLong("src_stop_id"));
                    }
                    if (data.has("src_stop_name") && !data.isNull("src_stop_name") && !data.getString("src_stop_name").equalsIgnoreCase("")) {
                        listArray[i].put("src_stop_name", data.getString("src_stop_name"));
                    }
                    if (data.has("src_zipcode") && !data.isNull("src_zipcode") && !data.getString("src_zipcode").equalsIgnoreCase("")) {
                        listArray[i].put("src_zipcode", data.getString("src_zipcode"));
                    }
                    if (data.has("src_stop_eta") && !data.isNull("src_stop_eta")) {
                        listArray[i].put("src_stop_eta", data.getString("src_stop_eta"));
                    }
                    if (data.has("dest_stop_id") && !data.isNull("dest_stop_id") && data.getLong("dest_stop_id") != 0) {
                        listArray[i].put("dest_stop_id", data.getLong("dest_stop_id"));
                    }
                    if (data.has("dest_stop_name") && !data.isNull("dest_stop_name") && !data.getString("dest_stop_name").equalsIgnoreCase("")) {
                        listArray[i].put("dest_stop_name", data.getString("dest_stop_name"));
                    }
                    if (data.has("dest_zipcode") && !data.isNull("dest_zipcode") && !data.getString("dest_zipcode").equalsIgnoreCase("")) {
                        listArray[i].put("dest_zipcode", data.getString("dest_zipcode"));
                    }
                    if (data.has("dest_stop_eta") && !data.isNull("dest_stop_eta")) {
                        listArray[i].put("dest_stop_eta", data.getString("dest_stop_eta"));
                    }
                    if (data.has("available_seat") && !data.isNull("available_seat")) {
                        listArray[i].put("available_seat", data.getInt("available_seat"));
                    }
                    if (data.has("src_landmark") && !data.isNull("src_landmark")) {
                        listArray[i].put("src_landmark", data.getString("src_landmark"));
                    }
                    if (data.has("dest_landmark") && !data.isNull("dest_landmark")) {
                        listArray[i].put("dest_landmark", data.getString("dest_landmark"));
                    }
                    if (data.has("running_status") && !data.isNull("running_status")) {
                        listArray[i].put("running_status", data.getString("running_status"));
                    }
                    if (data.has("new_eta") && !data.isNull("new_eta")) {
                        listArray[i].put("new_eta", data.getString("new_eta"));
                    }
                    // Unlike most fields, the fees are read whenever the key exists, with no
                    // JSON-null check.
                    if (data.has("booking_fee")) {
                        listArray[i].put("booking_fee", data.getDouble("booking_fee"));
                    }
                    if (data.has("facility_fee")) {
                        listArray[i].put("facility_fee", data.getDouble("facility_fee"));
                    }

                    if(data.has("trip_status")&&!data.isNull("trip_status")) {
                        listArray[i].put("trip_status",data.getString("trip_status"));
                    }

                    if(data.has("trip_amenities")&&!data.isNull("trip_amenities")){
                        listArray[i].put("trip_amenities",data.getString("trip_amenities"));
                    }

                    // amounts in USD

                    if (data.has("usd_search_amount")&&!data.isNull("usd_search_amount")) {
                        // Copied for both directions, so return rows carry these usd_* columns as
                        // well as the return_usd_* columns set above.
                        JSONObject usdSearchAmount = data.getJSONObject("usd_search_amount");
                        if (usdSearchAmount.has("booking_fee")) {
                            listArray[i].put("usd_booking_fee", usdSearchAmount.getDouble("booking_fee"));
                        }
                        if (usdSearchAmount.has("facility_fee")) {
                            listArray[i].put("usd_facility_fee", usdSearchAmount.getDouble("facility_fee"));
                        }
                        if (usdSearchAmount.has("pass_amount")) {
                            listArray[i].put("usd_pass_amount", usdSearchAmount.getDouble("pass_amount"));
                        }

                        if (usdSearchAmount.has("tax")&&!usdSearchAmount.isNull("tax")) {
                            listArray[i].put("usd_tax",
                                    usdSearchAmount.getDouble("tax"));
                        }

                        if (usdSearchAmount.has("returnTax")&&!usdSearchAmount.isNull("returnTax")) {
                            listArray[i].put("usd_returnTax",
                                    usdSearchAmount.getDouble("returnTax"));
                        }

                    }

                    // add first mile and last mile param
                    listArray[i].put("first_mile", data.optInt("first_mile",0));
                    // Both mile fields are always written. optInt gives 0 when the key is absent
                    // or not numeric, so an update resets them to 0 unless the data supplies a
                    // value.
                    listArray[i].put("last_mile", data.optInt("last_mile",0));

                }
            }

            // Upserts each row keyed by (_id, src_stop_id, dest_stop_id). It tries an update first
            // and inserts when no row matched. For example, _id "42", src 7 and no dest give
            // "_id=? AND src_stop_id=? AND dest_stop_id IS NULL" with args ["42","7"]. Two
            // elements with the same key in one response collapse into one row, with the later one
            // updating the earlier.
            for (int i = 0; i < listSize; i++) {

                // entries without a route id were not filled in
                if (listArray[i] == null) {
                    continue;
                }

                StringBuilder selection = new StringBuilder();
                List<String> selectionArgs = new ArrayList<>();
                appendEquals(selection, selectionArgs, "_id", listArray[i].getAsString("_id"));
                appendEquals(selection, selectionArgs, "src_stop_id", listArray[i].getAsString("src_stop_id"));
                appendEquals(selection, selectionArgs, "dest_stop_id", listArray[i].getAsString("dest_stop_id"));

                // The provider reports how many rows matched. A count of 0 means this key is new
                // after the earlier delete, so the row is inserted instead.
                int updated = activity.getApplicationContext().getContentResolver().update(CommuterContract.ROUTES_URI, listArray[i],
                        selection.toString(),
                        selectionArgs.toArray(new String[0]));
                if (updated == 0) {
                    // Insert failures are caught per row, so the remaining rows are still written.
                    // An exception from update instead ends the loop through the outer catch.
                    try {
                        activity.getApplicationContext().getContentResolver().insert(CommuterContract.ROUTES_URI,
                                listArray[i]);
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
     * Appends "column=?" joined by AND and adds value to args. A null value adds " IS NULL" and no
     * argument, so the number of "?" placeholders always equals args.size().
     */
    private static void appendEquals(StringBuilder selection, List<String> args, String column, String value) {
        // No " AND " goes before the first column, so the selection starts with a column name. For
        // example, one non-null value gives "_id=?".
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        if (value == null) {
            selection.append(column).append(" IS NULL");
        } else {
            selection.append(column).append("=?");
            args.add(value);
        }
    }
}
