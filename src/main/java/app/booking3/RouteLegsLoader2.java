/*
 * Downloads the list of route legs with a cookie-carrying GET, replaces the locally stored legs
 * with it, and then asks BookAPassFragment to open its leg picker. The constructor builds one
 * progress dialog, which each loadRouteLegs call shows and its callbacks dismiss. Volley passes
 * the reply through parseNetworkResponse, which saves the Set-Cookie header into CookieStore. The
 * next request reads that cookie back in getHeaders, so calls share one session. storeRouteLegs
 * does the database work and can also be called directly with a reply already fetched.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.webservices.AppController;

import app.booking2.BookAPassFragment;
import app.data.CommuterContract;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteLegsLoader2 {
    Activity activity;
    BookAPassFragment listener;
    ProgressDialog progressDialog;

    /**
     * The dialog is created once here and reused by every load. setCancelable(false) keeps the
     * user from closing it while a request runs.
     */
    public RouteLegsLoader2(Activity activity, BookAPassFragment listener ) {
        this.activity = activity;
        this.listener = listener;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Shows the dialog, then queues the GET. The dialog is closed in both the success and the
     * error callback.
     */
    public void loadRouteLegs(String URL) {
        progressDialog.show();

        JsonObjectRequest jsonObjReq2 = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The legs are stored before the dialog is dismissed. storeRouteLegs catches
                    // its own errors, so the dismiss below still runs.
                    storeRouteLegs(response);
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
                try {
                    VolleyErrorHandler handler = new VolleyErrorHandler(activity);
                    handler.handle(error);

                    if (activity != null && progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The cookie saved from an earlier reply is sent only when it is non-empty.
                if (!CookieStore.getInstance(activity).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(activity).getCookie());
                }
                return headers;
            }

            // Runs on Volley's worker thread before the listener is called. Every parsed reply
            // passes its Set-Cookie lookup result to the store, including a reply that has no such
            // header.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // store the session cookie sent by the server
                String cookies =  response.headers.get("Set-Cookie");

                CookieStore.getInstance(activity).setCookie(cookies);

                return super.parseNetworkResponse(response);
            }

        };

        // One attempt with the long timeout and no retry.
        jsonObjReq2.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq2);
    }

    /**
     * Acts only on statusCode 200. The leg table is cleared first, then rebuilt from route_legs
     * with ids 1 to n. A 200 reply without route_legs leaves the table empty and does not open the
     * picker.
     */
    public void storeRouteLegs(JSONObject firstResponse) {
        try {
            if (firstResponse.has("statusCode")) {
                if (firstResponse.getInt("statusCode") == 200) {
                    //on success

                    //delete the existing records from DB
                    activity.getContentResolver().delete(CommuterContract.LEG_NAME_URI, null, null);

                    if (firstResponse.has("route_legs")) {
                        JSONArray routeLegs = firstResponse.getJSONArray("route_legs");

                        int routedLegsCount = routeLegs.length();

                        // One ContentValues per leg, indexed like the array, so the second loop
                        // writes them in the same order.
                        ContentValues[] allContentValues = new ContentValues[routeLegs.length()];

                        //build the content values for each route leg
                        for (int i = 0; i < routeLegs.length(); i++) {
                            JSONObject fetchedRouteLegs = routeLegs.getJSONObject(i);

                            // Ids are 1-based positions in the reply: a list of three legs gets
                            // _id 1, 2 and 3, set last in this loop.
                            allContentValues[i] = new ContentValues();

                            if (fetchedRouteLegs.has("route_type")) {
                                // A JSON null or empty route_type is skipped, leaving that column
                                // out of the row.
                                if (!fetchedRouteLegs.isNull("route_type") && !fetchedRouteLegs.getString("route_type").equalsIgnoreCase("")) {
                                    allContentValues[i].put("route_type", fetchedRouteLegs.getString("route_type"));
                                }
                            }
                            // Empty leg_name and route_id values are skipped the same way, so a
                            // leg can be stored with only its _id.
                            if (fetchedRouteLegs.has("leg_name")) {
                                if (fetchedRouteLegs.getString("leg_name") != null && !fetchedRouteLegs.getString("leg_name").equalsIgnoreCase("")) {
                                    allContentValues[i].put("leg_name", fetchedRouteLegs.getString("leg_name"));
                                }
                            }

                            if (fetchedRouteLegs.has("route_id")) {
                                if (fetchedRouteLegs.getString("route_id") != null && !fetchedRouteLegs.getString("route_id").equalsIgnoreCase("")) {
                                    allContentValues[i].put("route_id", fetchedRouteLegs.getString("route_id"));
                                }
                            }
                            //Set the ID for the record
                            allContentValues[i].put("_id", i + 1);
                        }

                        for (int i = 0; i < routedLegsCount; i++) {
                            // Example: the second leg gives the clause _id=2. After the delete
                            // above, an update that matches no row returns 0, and the leg is
                            // inserted instead.
                            String itemIdClause = "_id=" + allContentValues[i].getAsString("_id");

                            //update the existing record, insert it if none was updated
                            if (activity.getContentResolver().update(CommuterContract.LEG_NAME_URI, allContentValues[i], itemIdClause, null) == 0) {

                                // A failed insert is printed and skipped, so the remaining legs
                                // are still written.
                                try {
                                    activity.getContentResolver().insert(CommuterContract.LEG_NAME_URI, allContentValues[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The picker opens after all legs are written, including when route_legs
                        // is an empty array.
                        if (listener != null) {
                            listener.openRouteLegPicker();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
