/*
 * Downloads the user's passes with Volley and mirrors them into the local content provider.
 * fetchPasses pulls the full list after a cutoff date taken from stored passes, while requestOrder
 * pulls one page for a status and reports it through PassesCallback. Both requests send the stored
 * session cookie and save any Set-Cookie from the reply. Each successful reply goes to
 * ResponseTask, which runs on a fresh thread and picks saveOrderList or savePagedOrders by the
 * shared processingOrder flag. The save paths upsert passes, passengers and per-route cancelled
 * dates, then broadcastVersionDetail forwards any version_detail block inside the app. A 403 from
 * either request clears the session, local data and wallet preferences and switches to guest
 * login.
 */
package app.booking3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.models.GetMyPasses;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.data.LocalDataCleaner;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.OrderContentMapper;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassSyncer {
    String tag = PassSyncer.class.getName();
    /**
     * Tag attached to every request this class queues, so both request types share one tag and the
     * queue can act on them as a group.
     */
    String requestTag = "tag_json_obj";
    Context context;
    /**
     * Receives paged results from savePagedOrders; the one-argument constructor leaves it null, so
     * only the two-argument form suits requestOrder.
     */
    public PassesCallback listener = null;
    /**
     * processingOrder decides which save path ResponseTask takes; requestOrder sets it to true and
     * nothing in this class sets it back, so after one requestOrder call every later response on
     * this instance, fetchPasses ones included, goes to savePagedOrders.
     */
    Boolean processingOrder = false, busy = false;
    ProgressDialog progressDialog;
    public PassSyncer(Context c) {
        this.context = c;
        this.listener = null;
    }

    public PassSyncer(Context c, PassesCallback listener) {
        this.context = c;
        this.listener = listener;
    }

    /**
     * Static bridges that let ResponseTask.run reach the private save methods of the owning
     * instance.
     */
    static void handleListResponse(PassSyncer ref, JSONObject response) {
        ref.saveOrderList(response);
    }

    static void handlePagedResponse(PassSyncer ref, JSONObject response) {
        ref.savePagedOrders(response);
    }

    // Handles a response off the main thread
    class ResponseTask implements Runnable {
        Thread start;
        JSONObject response;
        /**
         * The thread is created here but not started; execute must be called exactly once, since
         * starting the same Thread twice throws IllegalThreadStateException.
         */
        ResponseTask (JSONObject response) {
            this.start = new Thread(this);
            this.response = response;
        }
        public void execute () {start.start();}
        @Override
        public void run() {
            // The flag is read when the thread runs, not when the task was built, so a
            // requestOrder call made in between changes which path an earlier fetchPasses reply
            // takes.
            if (processingOrder) {
                handlePagedResponse(PassSyncer.this, response);
            }
            else {
                handleListResponse(PassSyncer.this, response);
            }
        }
    }

    /**
     * Returns the current local date as a four-digit year, two-digit month and two-digit day
     * joined by hyphens, or an empty string if formatting throws; fetchPasses compares end_date
     * against this text.
     */
    private String formatToday () {
        String date = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = df.format(new Date(System.currentTimeMillis()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Full-list save path: on statusCode 200 it rebuilds the cancelled-date table, upserts each
     * order's passengers, then upserts all orders in a second pass; any other status, or a missing
     * statusCode, only forwards version details. Passes are written only after every order has
     * been mapped, so an exception while reading the list skips every pass write for that
     * response.
     */
    private void saveOrderList (JSONObject response) {
        try {
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                try {
                    // delete any remaining cancelled dates
                    context.getContentResolver().delete(CommuterContract.CANCEL_PASS_URI, null, null);
                    JSONArray list = response.getJSONArray("list");
                    ContentValues[] orderValues = new ContentValues[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject order = list.getJSONObject(i);
                        // Orders without order_id skip the cancelled dates but are still mapped;
                        // the passenger block below reads order_id again and would then throw into
                        // its own catch.
                        if (order.has("order_id")) {
                            saveCancelledDates(order, order.getLong("order_id"));
                        }
                        OrderContentMapper map = new OrderContentMapper();
                        ContentValues cv = map.toContentValues(order, true);

                        // update passengerList
                        try {
                            // Passenger writes sit in their own try, so one bad passenger entry
                            // stops the rest of that order's passengers but not the order itself.
                            if (order.has("passengerList") && !order.isNull("passengerList")) {
                                JSONArray passengerList = order.getJSONArray("passengerList");
                                for (int j = 0; j < passengerList.length(); j++) {
                                    ContentValues cst = new ContentValues();
                                    JSONObject passenger = passengerList.getJSONObject(j);
                                    cst.put("_id", passenger.getLong("id"));
                                    cst.put("passenger_name", passenger.getString("passenger_name"));
                                    cst.put("order_id", order.getLong("order_id"));
                                    // Upsert rule used throughout: update the row matched by _id
                                    // and insert only when no row matched, so repeated syncs do
                                    // not duplicate passengers.
                                    if (context.getContentResolver().update(CommuterContract.PASSENGERS_URI, cst, "_id=" + cst.getAsLong("_id"), null) == 0) {
                                        context.getContentResolver().insert(CommuterContract.PASSENGERS_URI, cst);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        orderValues[i] = cv;
                    }
                    // Second pass writes the orders with the same update-then-insert rule, keyed
                    // by the _id read back from each mapped ContentValues.
                    for (int i = 0; i < orderValues.length; i++) {
                        if (context.getContentResolver().update(CommuterContract.PASSES_URI, orderValues[i], "_id=" + orderValues[i].getAsLong("_id"), null) == 0) {
                            context.getContentResolver().insert(CommuterContract.PASSES_URI, orderValues[i]);
                        }
                    }
                    broadcastVersionDetail(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // Non-200 responses save nothing but still forward any version_detail block.
                broadcastVersionDetail(response);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Paged save path used after requestOrder: reads hasNext and page from the result object,
     * defaulting to false and 0, writes the page's orders as saveOrderList does, then hands the
     * page to the listener. Cancelled dates are cleared only for orders on this page rather than
     * wiped in full.
     */
    private void savePagedOrders (JSONObject response) {
        boolean hasNext = false;
        int page = 0;
        try {
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                try {
                    // result must exist on a 200 response: getJSONObject throws if it is missing,
                    // which skips all writes and the listener call.
                    hasNext = response.getJSONObject("result").has("hasNext") ? response.getJSONObject("result").getBoolean("hasNext"):false;
                    page = response.getJSONObject("result").has("page") ? response.getJSONObject("result").getInt("page"):0;
                    JSONArray list = response.getJSONObject("result").getJSONArray("content");
                    ContentValues[] orderValues = new ContentValues[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject order = list.getJSONObject(i);
                        if (order.has("order_id")) {
                            // delete this order's remaining cancelled dates; other pages keep theirs
                            context.getContentResolver().delete(CommuterContract.CANCEL_PASS_URI, "_id=?", new String[]{String.valueOf(order.getLong("order_id"))});
                            saveCancelledDates(order, order.getLong("order_id"));
                        }
                        OrderContentMapper map = new OrderContentMapper();
                        ContentValues cv = map.toContentValues(order, true);

                        // update passengerList
                        try {
                            if (order.has("passengerList") && !order.isNull("passengerList")) {
                                JSONArray passengerList = order.getJSONArray("passengerList");
                                for (int j = 0; j < passengerList.length(); j++) {
                                    ContentValues cst = new ContentValues();
                                    JSONObject passenger = passengerList.getJSONObject(j);
                                    cst.put("_id", passenger.getLong("id"));
                                    cst.put("passenger_name", passenger.getString("passenger_name"));
                                    cst.put("order_id", order.getLong("order_id"));
                                    if (context.getContentResolver().update(CommuterContract.PASSENGERS_URI, cst, "_id=" + cst.getAsLong("_id"), null) == 0) {
                                        context.getContentResolver().insert(CommuterContract.PASSENGERS_URI, cst);
                                    }
                                }
                            }
                        }catch (Exception e){e.printStackTrace();}

                        orderValues[i] = cv;
                    }
                    for (int i = 0; i < orderValues.length; i++) {
                        if (context.getContentResolver().update(CommuterContract.PASSES_URI, orderValues[i], "_id=" + orderValues[i].getAsLong("_id"), null) == 0) {
                            context.getContentResolver().insert(CommuterContract.PASSES_URI, orderValues[i]);
                        }
                    }
                    broadcastVersionDetail(response);
                    // The content array is parsed a second time with Gson into GetMyPasses objects
                    // for the caller; the database rows above come from the mapper, not from these
                    // objects.
                    String _response = response.getJSONObject("result").getJSONArray("content").toString();
                    Gson f = new Gson();
                    Type listType = new TypeToken<ArrayList<GetMyPasses>>(){}.getType();
                    ArrayList<GetMyPasses> data = f.fromJson(_response, listType);
                    // Runs on the ResponseTask thread, not the main thread, and is reached only if
                    // every step above succeeded, so a failure leaves the caller with no callback
                    // at all.
                    listener.onPassesLoaded(data, hasNext, page);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // Non-200 replies still answer the caller, with an empty list, no next page and
                // page 0, before forwarding version details.
                listener.onPassesLoaded(new ArrayList<GetMyPasses>(), false, 0);
                broadcastVersionDetail(response);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Collapses an order's cancelledDates entries into one row per route, joining that route's
     * dates with commas in array order, keyed by order id and route id. For example, entries
     * (route 3, d1), (route 5, d2), (route 3, d3) become two rows: route 3 with "d1,d3" and route
     * 5 with "d2". Entries without route_id are skipped; an entry with route_id but no cancel_date
     * throws, and the outer catch drops the whole order's dates.
     */
    public void saveCancelledDates (JSONObject order, Long orderId) {
        try {
            if (order.has("cancelledDates")) {
                JSONArray dates = order.getJSONArray("cancelledDates");
                Map<Integer, String> routeCancelledDates = new HashMap<>();
                for (int i = 0; i < dates.length(); i++) {
                    // Group cancel dates by route id
                    JSONObject date = dates.getJSONObject(i);
                    if (date.has("route_id")) {
                        if (routeCancelledDates.containsKey(date.getInt("route_id"))) {
                            String _dates = routeCancelledDates.get(date.getInt("route_id")) + "," + date.getString("cancel_date");
                            routeCancelledDates.put(date.getInt("route_id"), _dates);
                        }
                        else {
                            routeCancelledDates.put(date.getInt("route_id"), date.getString("cancel_date"));
                        }
                    }
                }

                ContentValues[] orderValues = new ContentValues[routeCancelledDates.size()];
                int i = 0;
                for (int rid: routeCancelledDates.keySet()) {
                    ContentValues cv = new ContentValues();
                    cv.put("route_id", rid);
                    cv.put("cancel_date", routeCancelledDates.get(rid));
                    // _id holds the order id, not a per-row id, so several rows share one _id and
                    // route_id tells them apart; the update below therefore matches on both.
                    cv.put("_id", orderId);
                    orderValues[i] = cv;
                    i++;
                }

                for (int j = 0; j < orderValues.length; j++) {
                    String where = "_id=" + orderId + " AND route_id=" + orderValues[j].getAsString("route_id");
                    // Uses the application context's resolver, unlike the save paths; an insert
                    // failure is caught per row, so the remaining routes are still written.
                    if (context.getApplicationContext().getContentResolver().update(CommuterContract.CANCEL_PASS_URI, orderValues[j], where,null) == 0){
                        try {
                            context.getApplicationContext().getContentResolver().insert(CommuterContract.CANCEL_PASS_URI, orderValues[j]);
                        } catch (Exception e){e.printStackTrace();}
                    }
                }
            }
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * Requests the full pass list after a cutoff date, taken from the earliest order_time among
     * passes that are not expired or that end after today. The reply is saved through
     * ResponseTask; the caller gets no callback, only the database changes and any version
     * broadcast.
     */
    public void fetchPasses () {
        // Fallback cutoff used when no stored pass qualifies or the query fails; %20 is a
        // URL-encoded space between the date and a midnight time.
        String date = "0000-00-00%2000:00:00";
        try {
            String today = formatToday();
            // The sort clause carries LIMIT 1, so the cursor holds at most the earliest
            // order_time.
            Cursor c = context.getContentResolver().query(CommuterContract.PASSES_URI, new String[] {
                    "order_time"
            },"is_expired=0 OR end_date > ?", new String[] {today}, "order_time Limit 1");
            if (c != null && c.moveToFirst()) {
                String orderTime = c.getString(c.getColumnIndexOrThrow("order_time"));
                if (orderTime != null) {
                    // Appends an encoded space and a midnight time to the stored value, matching
                    // the shape of the fallback.
                    date = orderTime + "%2000:00:00";
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = "https://api.transit.example/transit/wsapi/commuter/pass/list" + new QueryBuilder().sessionQuery();
        if (date != null) {
            url += "&afterdate=" + date;
        }

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley delivers onResponse on the main thread; the task moves the
                        // database writes onto a new thread.
                        ResponseTask task = new ResponseTask(response);
                        task.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                try {
                    if (response != null) {
                        // A 403 is handled as a lost session: cookie, local data and token are
                        // cleared, and preferences are reset to a guest with user id 0 and an
                        // inactive zero wallet.
                        if (response.statusCode == 403) {
                            CookieStore.getInstance(context).clearCookie();
                            new LocalDataCleaner().clear(context);
                            AppController.getInstance().authToken = null;
                            SharedPreferences.Editor e = AppController.getInstance().prefs.edit();
                            e.putLong(AppController.USER_ID_KEY, 0L);
                            e.putBoolean("isGuestLogin", true);
                            e.remove("guestEmail");
                            e.putFloat("walletBalance", 0);
                            e.putInt("isWalletActive", 0);
                            e.apply();
                            e.commit();

                            Toast toast = Toast.makeText(context, context.getString(R.string.logout_403_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // Clear-top with single-top reuses an existing MainActivity instead of
                            // stacking a new one on the back stack.
                            Intent i = new Intent(context, MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("isShowBookPassCall", true);
                            context.startActivity(i);
                            RouteMapInfo info = AppController.getInstance().getProfile();
                            // The cached profile is dropped only when its stop type is null; a
                            // profile with a stop type survives the reset.
                            if (info != null && info.getStopType() == null) {
                                AppController.getInstance().setProfile(null);
                            }
                        }
                    } else if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    } else if (error instanceof ServerError) {
                    } else if (error instanceof AuthFailureError) {
                    } else if (error instanceof ParseError) {
                    } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
                        // These type checks run only when there is no network response;
                        // NoConnectionError extends Volley's NetworkError, and a plain
                        // NetworkError is taken by the earlier empty branch, so only a
                        // NoConnectionError reaches this toast.
                        Toast toast = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (error instanceof TimeoutError) {
                    }
                }catch (Exception e) {e.printStackTrace();}

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Builds a new map on each call and adds the stored session cookie only when the
                // store holds a non-empty value.
                if (!CookieStore.getInstance(context).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread before JSON parsing, so the stored cookie is
                // refreshed from each successful HTTP reply, even one whose body then fails to
                // parse.
                String cookie =  response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };
        // Zero retries with the long timeout: each call makes a single attempt and reports failure
        // through the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, requestTag);
    }


    // Requests a page of passes with the given status
    public void requestOrder (String status, int page) {
        // Set before the request so the ResponseTask for this reply takes the paged save path.
        processingOrder = true;
        // The user cannot dismiss the dialog, so it closes only through the response or error
        // listener below; context must be able to show a dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.order_processing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = "https://api.transit.example/transit/wsapi/v2/pass" + new QueryBuilder().sessionQuery();
        url += new QueryBuilder().passStatusQuery(status, page, 5);
        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseTask task = new ResponseTask(response);
                        task.execute();
                        // The dialog closes as soon as the background save starts, so
                        // onPassesLoaded may arrive after it is gone.
                        Dialog dialog = progressDialog;
                        if (dialog != null && dialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context != null) {
                    Dialog dialog = progressDialog;
                    if (dialog != null && dialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                NetworkResponse response = error.networkResponse;
                try {
                    if (response != null) {
                        // Same session reset as fetchPasses on 403, but with no toast and no
                        // return to MainActivity; no error path calls the listener, so a caller
                        // waiting on onPassesLoaded hears nothing.
                        if (response.statusCode == 403) {
                            CookieStore.getInstance(context).clearCookie();
                            new LocalDataCleaner().clear(context);
                            AppController.getInstance().authToken = null;
                            SharedPreferences.Editor e = AppController.getInstance().prefs.edit();
                            e.putLong(AppController.USER_ID_KEY, 0L);
                            e.putBoolean("isGuestLogin", true);
                            e.remove("guestEmail");
                            e.putFloat("walletBalance", 0);
                            e.putInt("isWalletActive", 0);
                            e.apply();
                            e.commit();
                            RouteMapInfo info = AppController.getInstance().getProfile();
                            if (info != null && info.getStopType() == null) {
                                AppController.getInstance().setProfile(null);
                            }
                        }
                    } else if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    } else if (error instanceof ServerError) {
                    } else if (error instanceof AuthFailureError) {
                    } else if (error instanceof ParseError) {
                    } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
                        Toast toast = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (error instanceof TimeoutError) {
                    }
                }catch (Exception e){e.printStackTrace();}

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if (!CookieStore.getInstance(context).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, requestTag);
    }

    /**
     * Forwards a response containing version_detail as a broadcast limited to this app's package,
     * carrying the whole response JSON as a string; receivers must use the extra key exactly as
     * spelled here. Responses without the key send nothing.
     */
    public void broadcastVersionDetail(JSONObject response) {
        try{
            if (response.has("version_detail")) {
                Intent i = new Intent("com.obretor.commuter.FINISH");
                i.putExtra("isVersionDetail", true);
                i.putExtra("versionJsonObjext", response.toString());
                i.setPackage(context.getPackageName());
                context.sendBroadcast(i);
            }
        }catch(Exception e){e.printStackTrace();}
    }


}
