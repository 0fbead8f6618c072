/*
 * Loads the stop list with a GET and hands the reply to a stops list screen or to a booking
 * fragment. The activity field decides where the reply goes and whether a progress dialog is
 * shown: when it is null, the fragment gets the reply and no dialog appears. The request sends
 * JSON headers plus the stored session cookie. Each reply's Set-Cookie header is saved for later
 * requests. Retries are disabled and the long timeout is used.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.activity.StopsListActivity;
import com.obretor.commuter.webservices.AppController;

import app.booking2.BookAPassFragment;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StopsLoader2 {

    /**
     * When non-null, the reply is cast to StopsListActivity's loader and a dialog is shown; when
     * null, fragment must be set.
     */
    Activity activity;
    BookAPassFragment fragment;
    ProgressDialog progressDialog;

    public StopsLoader2(Activity activity){
        this.activity = activity;
    }

    public StopsLoader2(Activity activity, BookAPassFragment fragment){
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Static entry point used by the response listener; it forwards to the instance.
     */
    static void deliverResponse(StopsLoader2 loader, JSONObject response){
        loader.dispatchResponse(response);
    }

    /**
     * Exceptions from the cast or from either receiver are printed and dropped, so the listener
     * still closes the dialog afterwards.
     */
    private void dispatchResponse(JSONObject response){
        try {
            if (activity != null) {
                ((StopsListActivity) activity).loadStops(response);
            } else {
                fragment.parseDropStops(response);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void loadStops(){
        String userId = new QueryBuilder().sessionQuery();
        String url = "https://api.transit.example/transit/wsapi/commuter/search/stops" + userId;
        if (activity != null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        Request<JSONObject> postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The stops are delivered before the dialog closes.
                        deliverResponse(StopsLoader2.this, response);
                        if (activity != null) {
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error handler receives activity, which is null in fragment mode.
                        new VolleyErrorHandler(activity).handle(error);
                        if (activity != null) {
                            progressDialog.dismiss();
                        }
                    }
                }

        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The cookie store is looked up through the activity or, in fragment mode, through
                // the fragment's host activity. An empty stored cookie sends no Cookie header.
                Context context = activity != null ? activity : fragment.getActivity();
                if (!CookieStore.getInstance(context).getCookie().equals("")){
                    headers.put("Cookie",CookieStore.getInstance(context).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // store the session cookie sent by the server
                String cookie = response.headers.get("Set-Cookie");
                // Every reply overwrites the stored cookie with its Set-Cookie value, which is
                // null when the header is absent.
                CookieStore.getInstance(activity).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };
        // No retries, so a slow stops request fails after one long timeout instead of being
        // repeated.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(postRequest);
    }
}
