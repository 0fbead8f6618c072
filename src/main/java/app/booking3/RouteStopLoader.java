/*
 * Loads a route's stops from the server, mirrors them into the stops table of the content provider
 * and opens the pick/drop stop selection screen. fetchRoute sends a GET with the stored session
 * cookie, saves any Set-Cookie header from the reply, and passes the JSON to handleRouteResponse
 * while a non-cancelable spinner shows. A 200 goes to saveStopsAndOpen, which upserts each stop by
 * _id and route_id and deletes local stops of the route that the server no longer lists. It then
 * starts PickDropStopSelectionActivity with the route details, the constructor's voucher JSON and
 * the route path. Any other status deletes the route's stops and shows a server-error dialog.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.PickDropStopSelectionActivity;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.util.CookieStore;
import app.util.VolleyErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopLoader {

    /**
     * Both fields are set by the constructor. context serves dialogs, the content resolver and
     * activity starts, and voucherJson is used only as a string extra.
     */
    Context context;
    JSONObject voucherJson;

    public RouteStopLoader(Context context, JSONObject voucherJson) {
        this.context = context;
        this.voucherJson = voucherJson;
    }

    /**
     * Fetches route details from the given URL and hands the response to
     * {@link #handleRouteResponse}.
     *
     * @param url          request URL
     * @param routeId      route ID
     * @param routeName    route name
     * @param routeType    route type
     * @param currentRSD   current route selection data
     */
    public void fetchRoute(String url, final Long routeId, final String routeName,
                           final String routeType, final RouteSelectionData currentRSD) {
        // Each call builds a new spinner, which only the listeners can close.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Handling runs before the spinner is dismissed, so the stop writes
                            // and the activity start happen while it still shows.
                            handleRouteResponse(response, routeId, routeName, routeType, currentRSD);

                            if (context != null && progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    // VolleyErrorHandler reports the error, and this listener then closes the
                    // spinner.
                    VolleyErrorHandler handler = new VolleyErrorHandler(context);
                    handler.handleError(error);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header set as the login request but without x-client-id. The cookie is
                // added only when the store holds a non-empty value.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if (!CookieStore.getInstance(context).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Each reply's Set-Cookie value is stored before parsing so the next request sends
                // it. When the header is absent, null is passed to the store.
                String headerValue = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(headerValue);
                return super.parseNetworkResponse(response);
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Works even without a stops key: the table is left unchanged and the screen still opens. A
     * JSONException inside the stop loop, such as a non-numeric stop_sequence, reaches the outer
     * catch, and then the screen does not open.
     */
    public void saveStopsAndOpen(JSONObject responseObj, Long id, String route_name,
                                 String route_type, RouteSelectionData currentRSD) {
        try {
            if (responseObj.has("stops")) {
                JSONArray stopArray = null;
                stopArray = responseObj.getJSONArray("stops");
                int stopLen = stopArray.length();
                // The array holds one ContentValues per element, filled at the same index, so the
                // write loop below can walk all stopLen entries.
                ContentValues contentValues[] = new ContentValues[stopLen];
                int i = 0;
                String stopIdList = "";
                while (i < stopArray.length()) {
                    JSONObject stopJsonObj = stopArray.getJSONObject(i);
                    contentValues[i] = new ContentValues();
                    // An element without stop_id keeps an empty ContentValues with no route_id,
                    // and the write loop still processes it.
                    if (stopJsonObj.has("stop_id")) {
                        contentValues[i].put("route_id", id);
                        // A stop_id of 0 gets route_id but no _id and is left out of stopIdList.
                        if (stopJsonObj.has("stop_id") && stopJsonObj.getLong("stop_id") != 0) {
                            contentValues[i].put("_id",
                                    stopJsonObj.getLong("stop_id"));
                            // Ids are joined with a trailing comma; for example, stops 5 and 9
                            // give "5,9,", which is trimmed to "5,9" before the delete.
                            stopIdList += stopJsonObj.getLong("stop_id") + ",";
                        }
                        // Text fields are stored trimmed and only when non-empty. A value that
                        // reads "null" is stored as it is.
                        if (stopJsonObj.has("stop_name") && stopJsonObj.getString("stop_name") != null && !stopJsonObj.getString("stop_name").equalsIgnoreCase("")) {
                            contentValues[i].put("stop_name",
                                    stopJsonObj.getString("stop_name").trim());
                        }
                        if (stopJsonObj.has("latitude") && stopJsonObj.getString("latitude") != null && !stopJsonObj.getString("latitude").equalsIgnoreCase("")) {
                            contentValues[i].put("latitude",
                                    stopJsonObj.getString("latitude").trim());
                        }
                        if (stopJsonObj.has("longitude") && stopJsonObj.getString("longitude") != null && !stopJsonObj.getString("longitude").equalsIgnoreCase("")) {
                            contentValues[i].put("longitude",
                                    stopJsonObj.getString("longitude").trim());
                        }
                        if (stopJsonObj.has("street") && stopJsonObj.getString("street") != null && !stopJsonObj.getString("street").equalsIgnoreCase("")) {
                            contentValues[i].put("street",
                                    stopJsonObj.getString("street").trim());
                        }
                        if (stopJsonObj.has("lane") && stopJsonObj.getString("lane") != null && !stopJsonObj.getString("lane").equalsIgnoreCase("")) {
                            contentValues[i].put("lane",
                                    stopJsonObj.getString("lane").trim());
                        }
                        if (stopJsonObj.has("city") && stopJsonObj.getString("city") != null && !stopJsonObj.getString("city").equalsIgnoreCase("")) {
                            contentValues[i].put("city",
                                    stopJsonObj.getString("city").trim());
                        }
                        if (stopJsonObj.has("country") && stopJsonObj.getString("country") != null && !stopJsonObj.getString("country").equalsIgnoreCase("")) {
                            contentValues[i].put("country",
                                    stopJsonObj.getString("country").trim());
                        }
                        if (stopJsonObj.has("stop_eta") && stopJsonObj.getString("stop_eta") != null && !stopJsonObj.getString("stop_eta").equalsIgnoreCase("")) {
                            contentValues[i].put("stop_eta",
                                    stopJsonObj.getString("stop_eta").trim());
                        }
                        if (stopJsonObj.has("zipcode") && stopJsonObj.getString("zipcode") != null && !stopJsonObj.getString("zipcode").equalsIgnoreCase("")) {
                            contentValues[i].put("zipcode",
                                    stopJsonObj.getString("zipcode").trim());
                        }
                        // Presence is checked on the string form, but the value is stored through
                        // getInt. For example, "3" stores 3, while non-numeric text throws.
                        if (stopJsonObj.has("stop_sequence") && stopJsonObj.getString("stop_sequence") != null && !stopJsonObj.getString("stop_sequence").equalsIgnoreCase("")) {
                            contentValues[i].put("stop_sequence",
                                    stopJsonObj.getInt("stop_sequence"));
                        }
                        if (stopJsonObj.has("created_date") && stopJsonObj.getString("created_date") != null && !stopJsonObj.getString("created_date").equalsIgnoreCase("")) {
                            contentValues[i].put("created_date",
                                    stopJsonObj.getString("created_date").trim());
                        }
                        if (stopJsonObj.has("up_down_type") && stopJsonObj.getString("up_down_type") != null && !stopJsonObj.getString("up_down_type").equalsIgnoreCase("")) {
                            contentValues[i].put("up_down_type",
                                    stopJsonObj.getString("up_down_type").trim());
                        }
                        if (stopJsonObj.has("pick_drop_type") && stopJsonObj.getString("pick_drop_type") != null && !stopJsonObj.getString("pick_drop_type").equalsIgnoreCase("")) {
                            contentValues[i].put("pick_drop_type",
                                    stopJsonObj.getString("pick_drop_type").trim());
                        }
                        if (stopJsonObj.has("address") && stopJsonObj.getString("address") != null && !stopJsonObj.getString("address").equalsIgnoreCase("")) {
                            contentValues[i].put("address",
                                    stopJsonObj.getString("address").trim());
                        }
                        if (stopJsonObj.has("landmark") && stopJsonObj.getString("landmark") != null && !stopJsonObj.getString("landmark").equalsIgnoreCase("")) {
                            contentValues[i].put("landmark",
                                    stopJsonObj.getString("landmark").trim());
                        }
                        // The boolean is stored as 1 or 0.
                        if (stopJsonObj.has("transfer")) {
                            if (stopJsonObj.getBoolean("transfer")) {
                                contentValues[i].put("transfer", 1);
                            } else {
                                contentValues[i].put("transfer", 0);
                            }
                        }
                        if (stopJsonObj.has("path") && stopJsonObj.getString("path") != null && !stopJsonObj.getString("path").equalsIgnoreCase("")) {
                            contentValues[i].put("path",
                                    stopJsonObj.getString("path").trim());
                        }
                    }
                    i++;
                }
                // Upsert: update the row that matches both _id and route_id, and insert only when
                // no row changed. For example, stop 5 on route 12 updates "_id=5 AND route_id=12"
                // if that row exists and is inserted otherwise. An insert failure is printed and
                // the loop moves on to the next stop.
                for (int j = 0; j < stopLen; j++) {
                    int updateRow = 0;
                    String whereClause = "_id=" +
                            contentValues[j].getAsString("_id") +
                            " AND route_id=" +
                            id;
                    updateRow = context.getContentResolver().update(CommuterContract.STOPS_URI,
                            contentValues[j], whereClause, null);
                    if (updateRow <= 0) {
                        try {
                            context.getContentResolver().insert(CommuterContract.STOPS_URI, contentValues[j]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // An empty stops array deletes every stop of this route. Otherwise, if no stop had
                // a non-zero id, stopIdList is empty and substring(0, -1) throws. The catch logs
                // it and no stops are deleted.
                try {
                    // Remove stops of this route that the server no longer lists
                    context.getContentResolver().delete(CommuterContract.STOPS_URI,
                            stopLen == 0 ? "route_id=?" :
                            "_id NOT IN(" +
                                    stopIdList.substring(0, stopIdList.length() - 1) + ")" +
                                    " and route_id=" + id, stopLen == 0 ? new String[]{String.valueOf(id)} : null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The screen opens after the table writes, whether or not stops were present.
            try {
                Intent pick_dropIntent = new Intent(context, PickDropStopSelectionActivity.class);
                // The route id travels under the extra name "key", alongside the name, type and
                // currentRSD.
                pick_dropIntent.putExtra("key", id);
                pick_dropIntent.putExtra("routeName", route_name);
                pick_dropIntent.putExtra("routeType", route_type);
                // The voucher is passed as its JSON text, or as null when the constructor got
                // none.
                pick_dropIntent.putExtra("voucherJsonObject", voucherJson != null ? voucherJson.toString() : null);
                pick_dropIntent.putExtra("currentRSD", currentRSD);
                // Points missing either coordinate are skipped. Without routepath, the extra is
                // not set.
                if (responseObj.has("routepath")) {
                    ArrayList<LatLng> latLngArrayList = new ArrayList<LatLng>();
                    JSONArray latlongarray = responseObj.getJSONArray("routepath");
                    for (int j = 0; j < latlongarray.length(); j++) {
                        JSONObject latlongobj = latlongarray.getJSONObject(j);
                        if (latlongobj.has("latitude") && latlongobj.has("longitude")) {
                            LatLng latLng = new LatLng(latlongobj.getDouble("latitude"), latlongobj.getDouble("longitude"));
                            latLngArrayList.add(latLng);
                        }
                    }
                    pick_dropIntent.putExtra("routepath", latLngArrayList);
                }
                context.startActivity(pick_dropIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only statusCode 200 saves the stops and opens the screen. 204, 500, any other code and a
     * missing statusCode all call showRouteError as a server error.
     */
    public void handleRouteResponse(JSONObject responseJson, Long id, String route_name, String route_type, RouteSelectionData currentRSD) {
        try {
            if (responseJson.has("statusCode") && responseJson.getInt("statusCode") == 200) {
                saveStopsAndOpen(responseJson, id, route_name, route_type, currentRSD);
            } else if (responseJson.has("statusCode") && responseJson.getInt("statusCode") == 204) {
                showRouteError(id, true);
            } else if (responseJson.has("statusCode") && responseJson.getInt("statusCode") == 500) {
                showRouteError(id, true);
            } else {
                showRouteError(id, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isServerError set, every stored stop of the route is deleted before the server-error
     * message shows. Otherwise only the internet message shows and the table is untouched. Every
     * call in this file passes true.
     */
    public void showRouteError(Long id, boolean isServerError) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        if (isServerError) {
            String whereClause = "route_id=" + id;
            context.getContentResolver().delete(CommuterContract.STOPS_URI, whereClause, null);
            dialog.setMessage(context.getResources().getString(R.string.server_error));
        } else {
            dialog.setMessage(context.getResources().getString(R.string.internet_connection_error));
        }
        // The button only closes the dialog, and touching outside the dialog does not close it.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.text_neutral_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
