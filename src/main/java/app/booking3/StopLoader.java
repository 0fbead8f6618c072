/*
 * Loads the stop list, places the user's saved boarding stop and destination on the map, and then
 * reopens MainActivity. fetch sends a GET request with the stored cookie and saves the Set-Cookie
 * value from the reply. handleStops passes the JSON to processStops. processStops maps each stop
 * by its key, looks up the profile's boarding and destination names, and sets start and end
 * coordinates on the shared profile. It then finishes the activity stack and starts MainActivity.
 * handleError also restarts MainActivity when preferences exist, passes the error to
 * VolleyErrorHandler and deletes the stored stop list.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches all stop locations and resolves the user's origin/destination coordinates,
 * then navigates to MainActivity.
 */
public class StopLoader {

    private Activity activity;
    /**
     * Built only when the response has a "stops" object; its keys are compared directly with the
     * profile's stop names.
     */
    HashMap<String, JSONObject> stopsById;
    Uri uri;

    public StopLoader(Activity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    /**
     * The dialog belongs to the caller; both the success and the error path dismiss it if it is
     * still showing.
     */
    public void fetch(String url, final ProgressDialog progressDialog) {
        Request<JSONObject> getStops = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> handleStops(progressDialog, response),
                error -> handleError(progressDialog, error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                params.put("x-client-id", "2");
                if (!CookieStore.getInstance(activity).getCookie().equals("")) {
                    String cookie = CookieStore.getInstance(activity).getCookie();
                    params.put("Cookie", cookie);
                }
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The stored cookie is replaced with this reply's Set-Cookie value before the body
                // is parsed; later requests in this class, LoginHelper and GuestLogout send it
                // back.
                String sessionId = response.headers.get("Set-Cookie");
                CookieStore.getInstance(activity).setCookie(sessionId);
                return super.parseNetworkResponse(response);
            }
        };

        // One attempt with the long timeout.
        getStops.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1f));
        AppController.getInstance().addToRequestQueue(getStops);
    }

    private void handleStops(ProgressDialog progressDialog, JSONObject response) {
        try {
            // processStops may already have dismissed the dialog; the isShowing check makes this
            // second dismissal harmless.
            processStops(response, progressDialog);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleError(ProgressDialog progressDialog, VolleyError error) {
        try {
            // Navigation happens only when preferences exist, and it runs before the error is
            // handed to VolleyErrorHandler.
            if (AppController.getInstance().prefs != null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                activity.finishAffinity();
                Intent main = new Intent(activity, MainActivity.class);
                activity.startActivity(main);
            }
            new VolleyErrorHandler(activity).handle(error);
            // A null selection with no arguments targets every row at STOP_LIST_URI, so no partial
            // stop list survives a failed load.
            activity.getContentResolver().delete(CommuterContract.STOP_LIST_URI, null, null);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null response does nothing at all, so there is no navigation and the dialog is not
     * dismissed here.
     */
    public void processStops(JSONObject response, ProgressDialog progressDialog) throws Exception {
        if (response != null) {
            try {
                if (response.has("stops")) {
                    JSONObject stops = response.getJSONObject("stops");
                    Iterator i = stops.keys();
                    stopsById = new HashMap<>();
                    while (i.hasNext()) {
                        String t = (String) i.next();
                        JSONObject stopInfo = (JSONObject) stops.get(t);
                        stopsById.put(t, stopInfo);
                    }
                }
                // The profile's boarding name must be an exact key of the stops object. A missing
                // stops map or profile throws here, and the catch below handles it.
                if (stopsById.containsKey(AppController.getInstance().getProfile().getBoardingStopName())) {
                    String stopName = AppController.getInstance().getProfile().getBoardingStopName();
                    JSONObject stopInfo = stopsById.get(stopName);
                    // These fixed fallback coordinates apply only when the stop has no lat or lng
                    // key, and each coordinate falls back on its own.
                    String stopLat = "40.7128", stopLng = "-74.006";
                    if (stopInfo.has("lat")) stopLat = stopInfo.getDouble("lat") + "";
                    if (stopInfo.has("lng")) stopLng = stopInfo.getDouble("lng") + "";
                    // The coordinates pass through a String and back; for example, lat 1.5 becomes
                    // "1.5", which parses back to 1.5.
                    LatLng startLocation = new LatLng(Double.parseDouble(stopLat), Double.parseDouble(stopLng));
                    AppController.getInstance().getProfile().setStartLocation(startLocation);
                }
                if (stopsById.containsKey(AppController.getInstance().getProfile().getDestinationName())) {
                    String stopName = AppController.getInstance().getProfile().getDestinationName();
                    JSONObject stopInfo = stopsById.get(stopName);
                    String stopLat = "40.7128", stopLng = "-74.006";
                    if (stopInfo.has("lat")) stopLat = stopInfo.getDouble("lat") + "";
                    if (stopInfo.has("lng")) stopLng = stopInfo.getDouble("lng") + "";
                    LatLng endLocation = new LatLng(Double.parseDouble(stopLat), Double.parseDouble(stopLng));
                    AppController.getInstance().getProfile().setEndLocation(endLocation);
                }
                // The current stack is finished before MainActivity is started, and every
                // preference branch below starts it with CLEAR_TOP.
                activity.finishAffinity();
                if (AppController.getInstance().prefs != null) {
                    Long commuterID = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
                    if (commuterID != 0) {
                        Intent main = new Intent(activity, MainActivity.class);
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(main);
                    } else {
                        Intent main = new Intent(activity, MainActivity.class);
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(main);
                    }
                } else {
                    Intent main = new Intent(activity, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(main);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // On failure MainActivity is still started, but finishAffinity may not have run;
                // handleStops dismisses the dialog after this returns.
                e.printStackTrace();
                Intent main = new Intent(activity, MainActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(main);
            }
        }
    }
}
