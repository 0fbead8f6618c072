/*
 * Downloads route legs with a GET and mirrors them into the stop-list content provider. Each
 * successful reply first wipes the stop list, then saveRouteLegs maps every leg to a row and
 * updates it by id, inserting it when no row was updated; a failed fetch also wipes the list. A
 * spinner dialog built in the constructor is shown per fetch and dismissed by both callbacks.
 * Cookies are read for the request headers and replaced from the reply.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteLegsLoader {

    private Activity activity;
    /**
     * Built once and reused: each fetchRouteLegs shows it again.
     */
    ProgressDialog progressDialog;

    public RouteLegsLoader(Activity activity)
    {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    public void fetchRouteLegs(String url)
    {
        progressDialog.show();
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jobj) {

                try {
                    // The wipe comes before saving, so the list holds only this reply's legs; a
                    // reply without route_legs or with a non-200 status leaves it empty.
                    activity.getContentResolver().delete(CommuterContract.STOP_LIST_URI, null, null);
                    saveRouteLegs(jobj);

                    // Any exception from the delete or from saveRouteLegs jumps to the catch and
                    // skips this dismissal.
                    if (activity != null && progressDialog!=null && progressDialog.isShowing()) {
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
                    VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(activity);
                    volleyErrorHandler.handleError(error);
                    // Clearing on failure keeps legs from an earlier fetch out of the list.
                    activity.getContentResolver().delete(CommuterContract.STOP_LIST_URI, null, null);
                    if (activity != null && progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if (!CookieStore.getInstance(activity).getCookie()
                        .equals("")) {

                    headers.put("Cookie", CookieStore.getInstance(activity)
                            .getCookie());
                }

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // A reply without Set-Cookie yields null here, which is handed to the store as is.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(activity).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                NetworkConfig.LONG_TIMEOUT_MS, 0,
                1.0F));
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }


    /**
     * Converts a 200 reply into stop-list rows; other statuses show a stop-not-found toast. JSON
     * errors are caught here, while provider errors from update propagate to the caller.
     */
    public void saveRouteLegs(JSONObject jobj) throws Exception {

        try {
            if (jobj.has("statusCode")
                    && jobj.getInt("statusCode") == 200) {
                JSONArray drop_stops = null;

                // A 200 reply without route_legs returns quietly without a toast.
                if(!jobj.has("route_legs"))
                    return ;

                drop_stops = jobj.getJSONArray("route_legs");
                // One row per leg, filled in a first pass and written in a second.
                ContentValues[] values = new ContentValues[drop_stops.length()];

                for (int i = 0; i < drop_stops.length(); i++) {
                    JSONObject selectedLeg = drop_stops
                            .getJSONObject(i);
                    values[i] = new ContentValues();

                    if (selectedLeg.has("stop_name")) {
                        values[i].put("stop_name",
                                selectedLeg.getString("stop_name"));
                    }

                    if (selectedLeg.has("latitude")) {
                        values[i].put("to_latitude",
                                selectedLeg.getString("latitude"));
                    }

                    if (selectedLeg.has("longitude")) {
                        values[i].put("to_longitude",
                                selectedLeg.getString("longitude"));
                    }

                    if (selectedLeg.has("stop_id")) {
                        // stop_id becomes the row key _id; latitude and longitude are renamed to
                        // to_latitude and to_longitude. Example: {stop_id:42, latitude:"1.5"}
                        // gives _id=42, to_latitude="1.5" and the filter _id=42.
                        values[i].put("_id",
                                selectedLeg.getInt("stop_id"));
                    }

                    if (selectedLeg.has("route_id")) {
                        values[i].put("route_id",
                                selectedLeg.getString("route_id"));
                    }

                }

                // Update each leg by id, insert it when no row was updated
                for (int i = 0; i < values.length; i++) {
                    // A leg without stop_id has no _id, so s is null and the filter text becomes
                    // _id=null.
                    String s = values[i]
                            .getAsString("_id");
                    String where = "_id=" + s;
                    ContentResolver font = activity.getContentResolver();
                    int resId = 0;
                    resId = font
                            .update(CommuterContract.STOP_LIST_URI, values[i], where,
                                    null);

                    // No row matched, so the leg is inserted; duplicate stop_ids in one reply
                    // update the row inserted for the first one.
                    if (resId == 0) {

                        // An insert failure is logged per row, so the remaining legs are still
                        // written.
                        try {

                            activity.getContentResolver().insert(
                                    CommuterContract.STOP_LIST_URI, values[i]);

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }

            } else {

                Toast.makeText(activity, activity.getResources().getString(R.string.stop_not_found_on_selected_leg), Toast.LENGTH_SHORT).show();

            }

        } catch (JSONException e) {

            e.printStackTrace();
        }




    }

}
