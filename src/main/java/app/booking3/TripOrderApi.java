/*
 * Issues two authenticated GET requests through the shared Volley queue: one for an order's
 * details and one for a trip's add-on stops. Each request stores the Set-Cookie header in
 * CookieStore and makes a single attempt with a long timeout. On success it hands the JSON to a
 * new thread, which checks statusCode and calls the listener. Network errors call the same
 * listener directly with a null result and the HTTP status, or 0 when there is no response. Each
 * constructor sets only one listener, so the constructor chosen decides which fetch method can be
 * used.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TripOrderApi - Handles API calls for trip order operations.
 *
 * <p>This class provides two main functionalities:</p>
 * <ul>
 *   <li><b>Order Details:</b> Fetches booking details for a specific order.</li>
 *   <li><b>Add-ons/Stops:</b> Fetches available stops/add-ons for a trip search.</li>
 * </ul>
 *
 * <h3>Usage for Order Details:</h3>
 * <pre>{@code
 * TripOrderApi api = new TripOrderApi(context, listener);
 * api.fetchOrderDetails(orderCode, orderedAt);
 * }</pre>
 *
 * <h3>Usage for Add-ons:</h3>
 * <pre>{@code
 * TripOrderApi api = new TripOrderApi(context, stopsCallback);
 * api.fetchAddons(tripCode, tripDate, routeCode, countryCode);
 * }</pre>
 *
 * <h3>Async Processing:</h3>
 * <p>API responses are processed on background threads.</p>
 *
 * <h3>Key Dependencies:</h3>
 * <ul>
 *   <li>{@link AppController} - Singleton for request queue management</li>
 *   <li>{@link QueryBuilder} - Builds API URLs with parameters</li>
 *   <li>{@link CookieStore} - Manages session cookies</li>
 * </ul>
 *
 */
public class TripOrderApi {
    String logTag = TripOrderApi.class.getName();
    Context context;
    /**
     * Created on each fetchAddons call and dismissed by that request's response or error handler.
     */
    ProgressDialog progressDialog;
    /**
     * Set only by the StopsCallback constructor; it stays null otherwise.
     */
    public StopsCallback addonsListener;
    /**
     * Set only by the RefundResultListener constructor.
     */
    public RefundResultListener detailsListener = null;
    /**
     * Both requests are queued under this one tag.
     */
    String requestTag = "tag_json_obj";

    public TripOrderApi(Context ctx, StopsCallback listener) {
        this.context = ctx;
        this.addonsListener = listener;
    }

    /**
     * Needs an instance built with the RefundResultListener constructor, because both the error
     * path and the background handler call detailsListener. The URL is the session query followed
     * by the order code and order time from QueryBuilder.
     */
    public void fetchOrderDetails(String orderCode, String orderedAt) {
        String url = "https://api.transit.example/transit/wsapi/v1/order/details" + new QueryBuilder().sessionQuery();
        String finalUrl = url + new QueryBuilder().passQuery(orderCode, orderedAt);
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                finalUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Parsing and the callback run on a new thread, so detailsListener must switch
                // threads itself before touching views.
                OrderDetailsTask mTask = new OrderDetailsTask(response);
                mTask.start();
            }
        }, new Response.ErrorListener() {

            // On a network error detailsListener gets a null result.
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, such as after a timeout,
                // hence the 0.
                detailsListener.onResult(null, error.networkResponse != null ? error.networkResponse.statusCode : 0);
            }
        }) {
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                return AppController.getInstance().getHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Saves the cookie header from each parsed response before the default JSON
                // parsing runs.
                String rawCookies = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(rawCookies);
                return super.parseNetworkResponse(response);
            }
        };
        // Zero retries with a backoff multiplier of 1 means one attempt, bounded by
        // LONG_TIMEOUT_MS.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));
        AppController.getInstance().addToRequestQueue(jsObjRequest, requestTag);
    }

    /**
     * Needs an instance built with the StopsCallback constructor. A non-cancelable progress dialog
     * is shown before the request is queued.
     */
    public void fetchAddons(String tripCode, String travelDate, String source, String countryCode) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.order_processing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = "https://api.transit.example/transit/wsapi/v1/search/trip/addons" + new QueryBuilder().sessionQuery();
        String finalUrl = url + new QueryBuilder().tripQuery(tripCode, travelDate, source);

        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, finalUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        AddonsResponseTask mTask = new AddonsResponseTask(response);
                        mTask.start();
                        // Dismissed right after the thread starts, so the dialog can close before
                        // addonsListener has been called.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (context != null && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                addonsListener.onStopsReceived(null, error.networkResponse != null ? error.networkResponse.statusCode : 0);
            }
        }) {

            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                // A null or empty countryCode keeps AppController's headers as they are. Otherwise
                // x-client-cc is replaced with the given code.
                if (countryCode != null && !countryCode.equals("")) {
                    Map<String, String> prams = AppController.getInstance().getHeaders();
                    prams.remove("x-client-cc");
                    prams.put("x-client-cc", countryCode);
                    return prams;
                } else
                    return AppController.getInstance().getHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String rawCookies = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(rawCookies);
                return super.parseNetworkResponse(response);
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));
        AppController.getInstance().addToRequestQueue(jsObjRequest, requestTag);
    }

    /**
     * Sets only detailsListener; addonsListener stays null, so this instance suits
     * fetchOrderDetails.
     */
    public TripOrderApi(Context ctx, RefundResultListener listener) {
        this.context = ctx;
        this.detailsListener = listener;
    }

    /**
     * Wraps one response with its own Thread, so each successful response is handled on a new
     * thread.
     */
    class OrderDetailsTask implements Runnable {
        Thread thread;
        JSONObject response;

        OrderDetailsTask(JSONObject response) {
            thread = new Thread(this);
            this.response = response;
        }

        public void start() {
            thread.start();
        }

        @Override
        public void run() {
            dispatchDetails(TripOrderApi.this, response);
        }

    }

    /**
     * Static bridge from the task thread to the private handler of the given instance.
     */
    static void dispatchDetails(TripOrderApi api, JSONObject response) {
        api.handleDetailsResponse(response);
    }

    /**
     * 200 with a non-empty result passes that result, and 200 with an empty one passes null. 400
     * passes the whole response so the caller can read the error, and other codes pass null. A
     * missing or mistyped field also passes null.
     */
    private void handleDetailsResponse(JSONObject object) {
        // Runs on the OrderDetailsTask thread.
        try {
            if (object.getInt("statusCode") == 200) {
                JSONObject orderObject = object.getJSONObject("result");
                if (orderObject.length() > 0) {
                    detailsListener.onResult(orderObject, object.getInt("statusCode"));

                } else
                    detailsListener.onResult(null, object.getInt("statusCode"));
            } else if (object.getInt("statusCode") == 400) {
                detailsListener.onResult(object, object.getInt("statusCode"));

            } else
                detailsListener.onResult(null, object.getInt("statusCode"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            // optInt returns 0 when statusCode is absent or not numeric, the same code the error
            // path reports when no response exists.
            detailsListener.onResult(null, object.optInt("statusCode"));
        }
    }

    class AddonsResponseTask implements Runnable {
        Thread thread;
        JSONObject response;

        AddonsResponseTask(JSONObject response) {
            thread = new Thread(this);
            this.response = response;
        }

        public void start() {
            thread.start();
        }

        @Override
        public void run() {
            dispatchAddons(TripOrderApi.this, response);
        }

    }

    static void dispatchAddons(TripOrderApi api, JSONObject response) {
        api.handleAddonsResponse(response);
    }

    /**
     * Runs on the AddonsResponseTask thread. A 200 with a non-empty result array passes that
     * array. An empty array or any other status passes null together with the status.
     */
    private void handleAddonsResponse(JSONObject object) {
        try {
            if (object.getInt("statusCode") == 200) {
                JSONArray stopsArray = object.getJSONArray("result");
                if (stopsArray.length() > 0) {
                    addonsListener.onStopsReceived(stopsArray, object.getInt("statusCode"));

                } else
                    addonsListener.onStopsReceived(null, object.getInt("statusCode"));
            } else
                addonsListener.onStopsReceived(null, object.getInt("statusCode"));
        } catch (JSONException ex) {
            // A missing or mistyped field is only logged, so addonsListener gets no call in that
            // case, unlike in handleDetailsResponse.
            ex.printStackTrace();
        }
    }
}
