/*
 * Downloads a stop list with a GET and writes it through the content provider at the URI given to
 * the constructor. The response callback first wipes the table at the contract's stop-list URI,
 * then saveStops updates each stop by id and inserts it when nothing was updated. A failed fetch
 * also wipes that table. A spinner dialog created in the constructor is shown per fetch and
 * dismissed by both callbacks; cookies are sent from and refreshed into the CookieStore.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopsLoader {

    private Activity activity;
    /**
     * Target of every update and insert in saveStops; both deletes use
     * CommuterContract.STOP_LIST_URI instead.
     */
    Uri uri;
    ProgressDialog progressDialog ;

    public StopsLoader(Activity activity, Uri uri)
    {
        this.activity = activity;
        this.uri = uri;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    public void fetchStops(String url)
    {
        progressDialog.show();

        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jobj) {

                try {

                    // Wipes before saving, so after a non-200 reply or one without a stop array
                    // the table is left empty.
                    activity.getContentResolver().delete(CommuterContract.STOP_LIST_URI, null, null);
                    saveStops(jobj);

                    if(activity!=null && progressDialog!=null && progressDialog.isShowing())
                    {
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
                    // Here the dialog is closed before the error is handled, so an exception in
                    // the handler cannot leave it showing.
                    if(activity!=null && progressDialog!=null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }

                    VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(activity);
                    volleyErrorHandler.handleError(error);
                    activity.getContentResolver().delete(CommuterContract.STOP_LIST_URI, null, null);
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
                // Runs on a Volley worker thread before delivery; the reply's Set-Cookie value
                // replaces the stored cookie.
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
     * Only a 200 reply with a stops or drop_stops array is written; any other reply returns
     * without a message. Exceptions are caught and logged inside, so callers see no failure.
     */
    public void saveStops(JSONObject jobj) throws Exception {

        JSONArray stops = null;

        try {

            if (jobj.has("statusCode")
                    && jobj.getInt("statusCode") == 200) {

                if(jobj.has("stops") || jobj.has("drop_stops")) {
                    String stopIds = "";

                    // When both keys are present, stops wins and drop_stops is ignored.
                    if (jobj.has("stops"))
                        stops = jobj.getJSONArray("stops");
                    else if (jobj.has("drop_stops"))
                        stops = jobj.getJSONArray("drop_stops");

                    // One set of values is reused for every stop
                    ContentValues values = new ContentValues();

                    for (int i = 0; i < stops.length(); i++) {
                        // getJSONObject throws for a non-object entry, which ends the whole loop
                        // via the outer catch.
                        JSONObject selectedStop = stops.getJSONObject(i);
                        // Clearing keeps fields of the previous stop from leaking into this one
                        // when a key is absent.
                        values.clear();
                        if (selectedStop.has("stop_name")) {
                            values.put("stop_name",
                                    selectedStop.getString("stop_name"));
                        }

                        if (selectedStop.has("latitude")) {
                            values.put("to_latitude",
                                    selectedStop.getString("latitude"));
                        }

                        if (selectedStop.has("longitude")) {
                            values.put("to_longitude",
                                    selectedStop.getString("longitude"));
                        }

                        if (selectedStop.has("stop_id")) {
                            values.put("_id",
                                    selectedStop.getInt("stop_id"));
                            // Builds a comma-terminated list: stop ids 3 and 7 give "3,7,".
                            stopIds = stopIds + selectedStop.getInt("stop_id") + ",";
                        }

                        // Without stop_id, s is null and the filter reads _id=null.
                        String s = values.getAsString("_id");
                        String where = "_id=" + s;
                        ContentResolver font = activity.getContentResolver();
                        int resId = 0;
                        // An update failure is logged and leaves resId at 0, so an insert is
                        // attempted next.
                        try {
                            resId = font.update(uri, values, where,
                                    null);
                            System.out.println(resId);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Zero updated rows means no existing row matched the id, so the stop is
                        // inserted.
                        if (resId == 0) {

                            try {


                                // Insert failures are caught per stop, so one bad row does not
                                // stop the loop.
                                activity.getContentResolver().insert(uri, values);

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
