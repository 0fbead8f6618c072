/*
 * Loads a page of the signed-in user's coupons with Volley, copies them into the local coupons
 * table through the content resolver, and reports the page to the listener. fetchCoupons sets
 * isRefresh and queues the request. The success callback starts a CouponsDeliverThread, which
 * reads isRefresh to choose between two methods: storeCouponPage parses a paged "result.content"
 * body and notifies the listener, while storeMyCoupons parses a top-level "my_coupons" array and
 * does not. Both empty the table before writing and call broadcastVersion. Failed requests go to
 * handleError, which on HTTP 403 wipes the local session.
 */
package app.booking3;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obretor.commuter.R;
import com.obretor.commuter.models.ContentItem;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.data.LocalDataCleaner;
import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class loads the Coupons from the backend and stores them in local db.
 * A loaded page is passed on to the TripListListener.
 */
public class CouponListLoader {
    String logTag = CouponListLoader.class.getName();
    String requestTag = "tag_json_obj";
    Context context;
    /**
     * Called from storeCouponPage, which runs on a CouponsDeliverThread, so onTripsLoaded arrives
     * off the main thread.
     */
    public TripListListener listener;
    Boolean isLoading = false;
    /**
     * Chooses the body shape the delivery thread parses: true selects storeCouponPage, false
     * selects storeMyCoupons. It is read when the thread runs, not when the request is queued.
     */
    boolean isRefresh=false;

    public CouponListLoader(Context context, TripListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Moves parsing and database writes off the Volley callback onto a new thread for each
     * response. Two responses arriving close together are stored concurrently, with no ordering
     * between them.
     */
    private void parseInBackground(JSONObject jsonResponse) {
        CouponsDeliverThread loadThread = new CouponsDeliverThread(jsonResponse);
        loadThread.start();
    }

    /**
     * Treats a 403 reply as a lost session and resets local login state. Other failures are only
     * classified by Volley type, and most branches do nothing.
     */
    private void handleError(VolleyError error){
        NetworkResponse errorResponse = error.networkResponse;
        try {
            // errorResponse is null when no HTTP response arrived. In that case only an NoConnectionError error
            // shows a message.
            if (errorResponse != null) {
                int statusCode = errorResponse.statusCode;
                // On 403 this drops the session cookie, local data and in-memory auth token,
                // resets preferences and shows a toast. It then clears the cached profile's stop
                // id.
                if(statusCode == 403) {
                    CookieStore.getInstance(context).clearCookie();
                    LocalDataCleaner cleaner = new LocalDataCleaner();
                    cleaner.clear(context);
                    AppController.getInstance().authToken = null;
                    SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                    editor.putBoolean("isGuestLogin", true);
                    editor.remove("guestEmail");
                    // SharedPreferences applies clear() before the queued puts and removes,
                    // whatever the call order. After this editor is written, the preferences hold
                    // only isGuestLogin=true.
                    editor.clear();
                    editor.apply();
                    editor.commit();

                    Toast msg = Toast.makeText(context, context.getString(R.string.logout_403_error), Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    msg.show();
                    // The profile lives in AppController's memory, so it is edited in place after
                    // the persisted state is gone. The null checks let an absent profile or stop
                    // id pass untouched.
                    RouteMapInfo profile = AppController.getInstance().getProfile();
                    if (profile != null) {
                        if (profile.getStopId() != null) {
                            profile.setStopId(null);
                        }
                    }
                }
            } else if(error instanceof NetworkError && !(error instanceof NoConnectionError)) {
            } else if(error instanceof ServerError) {
            } else if(error instanceof AuthFailureError) {
            } else if(error instanceof ParseError) {
            } else if(error instanceof NetworkError) {
                // Volley's NoConnectionError is a subclass of NetworkError, and the earlier branch
                // already took every other NetworkError, so a NoConnectionError lands here.
                Toast msg = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                msg.show();
            } else if(error instanceof NoConnectionError) {
                Toast msg = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                msg.show();
            } else if(error instanceof TimeoutError) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the body {statusCode, result:{hasNext, page, content:[...]}}. For example,
     * statusCode 200 with page 2, hasNext true and three coupons leaves exactly those three rows
     * and calls onTripsLoaded(3 items, true, 2). Missing hasNext or page default to false and 0.
     */
    private void storeCouponPage(JSONObject couponsJson) {
        try {
            if (couponsJson.has("statusCode") && couponsJson.getInt("statusCode") == 200) {
                // Emptying the table first means it only ever holds the latest page, so loading
                // page 2 removes page 1's rows. The update-then-insert below therefore usually
                // inserts. It updates only when one id appears twice in the same page, leaving a
                // single row for that id.
                context.getContentResolver().delete(CommuterContract.COUPONS_URI, null, null);
                boolean hasNext = false;
                if (couponsJson.getJSONObject("result").has("hasNext")) {
                    hasNext = couponsJson.getJSONObject("result").getBoolean("hasNext");
                }
                int pageNo = 0;
                if (couponsJson.getJSONObject("result").has("page")) {
                    pageNo = couponsJson.getJSONObject("result").getInt("page");
                }
                // getJSONArray throws when content is missing. The catch then swallows the
                // exception after the table was already emptied, and the listener is not called.
                JSONArray couponArray = couponsJson.getJSONObject("result").getJSONArray("content");
                int couponArraylen = couponArray.length();

                ContentValues couponCVArray[] = new ContentValues[couponArraylen];

                for (int i = 0; i < couponArray.length(); i++) {
                    JSONObject couponObj = couponArray.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    if (couponObj.has("id")) {
                        values.put("_id", couponObj.getLong("id"));
                    }
                    // org.json's getString renders a JSON null as the text "null", so this test
                    // skips null fields and leaves that column unset. It also skips the literal
                    // string "null", in any case.
                    if (couponObj.has("code") && !couponObj.getString("code").equalsIgnoreCase("null")) {
                        values.put("code", couponObj.getString("code"));
                    }
                    if (couponObj.has("title") && !couponObj.getString("title").equalsIgnoreCase("null")) {
                        values.put("title", couponObj.getString("title"));
                    }
                    if (couponObj.has("is_completed") && !couponObj.getString("is_completed").equalsIgnoreCase("null")) {
                        // getInt accepts a number or a numeric string and truncates fractions, so
                        // 1.7 becomes 1. A non-numeric value throws, which abandons the whole page
                        // in the catch below.
                        values.put("is_completed", couponObj.getInt("is_completed"));
                    }
                    if (couponObj.has("is_voucher") && !couponObj.getString("is_voucher").equalsIgnoreCase("null")) {
                        values.put("is_voucher", couponObj.getInt("is_voucher"));
                    }
                    couponCVArray[i] = values;
                }

                for (int i = 0; i < couponArraylen; i++) {
                    // Upserts by id using a selection built by concatenation, so id 42 gives
                    // "_id=42". Zero updated rows means no such row exists, so the values are
                    // inserted instead.
                    int upRs = context.getContentResolver().update(CommuterContract.COUPONS_URI, couponCVArray[i], "_id=" + couponCVArray[i].getAsLong("_id"), null);
                    if (upRs == 0) {
                        context.getContentResolver().insert(CommuterContract.COUPONS_URI, couponCVArray[i]);
                    }
                }
                broadcastVersion(couponsJson);
                Gson gson = new Gson();
                // Gson builds the listener's items from the raw JSON array, not from the stored
                // rows. They therefore keep fields the ContentValues skipped.
                ArrayList<ContentItem> contentItems = (ArrayList<ContentItem>) gson.fromJson(couponArray.toString(), new TypeToken<ArrayList<ContentItem>>() {
                }.getType());
                listener.onTripsLoaded(contentItems, hasNext, pageNo);
            } else {
                // A body without statusCode 200 still reaches the listener as an empty last page
                // (false, 0). The table is left untouched.
                listener.onTripsLoaded(new ArrayList<>(), false, 0);
                broadcastVersion(couponsJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same per-coupon mapping and table replacement as storeCouponPage, but reads the
     * top-level my_coupons array. It has no paging fields and never calls the listener, so callers
     * see the result only through the content provider.
     */
    private void storeMyCoupons(JSONObject couponsJson) {
        try {
            if (couponsJson.has("statusCode") && couponsJson.getInt("statusCode") == 200) {
                context.getContentResolver().delete(CommuterContract.COUPONS_URI, null, null);
                JSONArray couponArray = couponsJson.getJSONArray("my_coupons");
                int couponArraylen = couponArray.length();

                ContentValues couponCVArray[] = new ContentValues[couponArraylen];

                for (int i = 0; i < couponArray.length(); i++) {
                    JSONObject couponObj = couponArray.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    if (couponObj.has("id")) {
                        values.put("_id", couponObj.getLong("id"));
                    }
                    if (couponObj.has("code") && !couponObj.getString("code").equalsIgnoreCase("null")) {
                        values.put("code", couponObj.getString("code"));
                    }
                    if (couponObj.has("title") && !couponObj.getString("title").equalsIgnoreCase("null")) {
                        values.put("title", couponObj.getString("title"));
                    }
                    if (couponObj.has("is_completed") && !couponObj.getString("is_completed").equalsIgnoreCase("null")) {
                        values.put("is_completed", couponObj.getInt("is_completed"));
                    }
                    if (couponObj.has("is_voucher") && !couponObj.getString("is_voucher").equalsIgnoreCase("null")) {
                        values.put("is_voucher", couponObj.getInt("is_voucher"));
                    }
                    couponCVArray[i] = values;
                }

                for (int i = 0; i < couponArraylen; i++) {
                    int upRs = context.getContentResolver().update(CommuterContract.COUPONS_URI, couponCVArray[i], "_id=" + couponCVArray[i].getAsLong("_id"), null);
                    if (upRs == 0) {
                        context.getContentResolver().insert(CommuterContract.COUPONS_URI, couponCVArray[i]);
                    }
                }
                broadcastVersion(couponsJson);
            } else {
                broadcastVersion(couponsJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A Runnable that owns the Thread it runs on. Each instance must be started once, since
     * starting the same Thread twice throws IllegalThreadStateException.
     */
    class CouponsDeliverThread implements Runnable {
        Thread thread;
        JSONObject response;

        CouponsDeliverThread(JSONObject response) {
            thread = new Thread(this);
            this.response = response;
        }

        public void start() {
            thread.start();
        }

        public void run() {
            if (isRefresh){
                storeCouponPage(response);
            }else {
                storeMyCoupons(response);
            }
        }
    }

    /**
     * Queues a GET for one page of five coupons; the URL is the endpoint, then the session query,
     * then the filter query built from activeUpcoming and pageNo. Nothing is sent, and no callback
     * fires, when no user id is stored (the preference defaults to 0).
     */
    public void fetchCoupons(boolean activeUpcoming, int pageNo) {
        // Set before the user check, so the flag is true even when no request is sent.
        isRefresh = true;
        long userId = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
        if(userId > 0) {
            String query;
            int pageSize = 5;
            final String url = "https://api.transit.example/app/wsapi/v1/coupons" +
                    new QueryBuilder().sessionQuery();
            query = new QueryBuilder().activeFilterQuery(activeUpcoming, pageNo, pageSize);

            String restUrl = url + query;

            final JsonObjectRequest tripReq = new JsonObjectRequest(0,
                    restUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parseInBackground(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleError(error);
                        }
                    }) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    return AppController.getInstance().getHeaders();
                }
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Runs on Volley's network thread before delivery. The Set-Cookie value, null
                    // when the header is absent, replaces the stored cookie for later requests.
                    String cookie = response.headers.get("Set-Cookie");
                    CookieStore.getInstance(context).setCookie(cookie);
                    return super.parseNetworkResponse(response);
                }
            };
            // Zero retries means a single attempt that fails after NetworkConfig.LONG_TIMEOUT_MS,
            // so the 1.0 backoff multiplier never applies.
            tripReq.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1.0f));
            AppController.getInstance().addToRequestQueue(tripReq, requestTag);
        }
    }

    /**
     * Forwards a response that has version_detail as a FINISH broadcast, with the whole response
     * JSON as a string extra. setPackage keeps delivery inside this app. Responses without that
     * key send nothing.
     */
    public void broadcastVersion(JSONObject jsonObject) {
        try {
            Intent intent;
            if (jsonObject.has("version_detail")) {
                intent = new Intent("com.obretor.commuter.FINISH");
                intent.putExtra("isVersionDetail", true);
                intent.putExtra("versionJsonObjext", jsonObject.toString());
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
