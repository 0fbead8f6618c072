/*
 * Fetches the commuter profile and stores it in the local commuters table. fetchProfile issues the
 * GET with JSON headers and the session cookie, and its success callback passes the reply to
 * saveProfile. saveProfile copies the present, non-null fields into the row keyed by the user id,
 * then tells the ProfileFragment to repopulate. Request errors go to VolleyErrorHandler and never
 * reach saveProfile.
 */
package app.booking3;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.webservices.AppController;

import app.booking2.ProfileFragment;
import app.data.CommuterContract;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileSyncer {
    Context context;
    /**
     * Fragment told to refresh after a save; it may be null, which saveProfile checks before
     * calling it.
     */
    ProfileFragment listener;
    public ProfileSyncer(Context c, ProfileFragment listener) {
        this.context = c;
        this.listener = listener;
    }

    /**
     * Copies only the fields that are present, so fields the server omits keep their stored values
     * on update. A missing statusCode, a non-numeric country_code or a non-boolean show flag
     * throws into the outer catch, which skips both the write and the listener.
     */
    public void saveProfile (JSONObject response, long userId) {
        try {
            if (response.getInt("statusCode") == 200 ) {
                ContentValues cv = new ContentValues();
                // org.json's getString turns a JSON null into the text null, so this check skips a
                // JSON null and that literal string in any letter case.
                if (response.has("commuter_name") && !response.getString("commuter_name").equalsIgnoreCase("null")) {
                    cv.put("name", response.getString("commuter_name").trim());
                }
                if (response.has("email") && !response.getString("email").equalsIgnoreCase("null")) {
                    cv.put("email", response.getString("email").trim());
                }
                if (response.has("country_code") && !response.isNull("country_code") && !response.getString("country_code").equalsIgnoreCase("")) {
                    // country_code is stored as an integer; an empty string is skipped first
                    // because parseInt would reject it.
                    cv.put("country_code", Integer.parseInt(response.getString("country_code")));
                }
                if (response.has("phone_number") && !response.isNull("phone_number")) {
                    cv.put("phone_number", response.getString("phone_number").trim());
                }
                if (response.has("home_zip") && !response.isNull("home_zip")) {
                    cv.put("home_zip", response.getString("home_zip").trim());
                }
                if (response.has("office_zip") && !response.isNull("office_zip")) {
                    cv.put("office_zip", response.getString("office_zip").trim());
                }
                if (response.has("show_pass") && !response.isNull("show_pass")) {
                    cv.put("show_pass", response.getBoolean("show_pass") ? 1:0);
                }
                if (response.has("show_ref_code") && !response.isNull("show_ref_code")) {
                    cv.put("show_ref_code", response.getBoolean("show_ref_code") ? 1:0);
                }
                try{
                    // _id is not among the values, so an insert made when no row matches leaves
                    // the row id to the provider rather than setting it to userId.
                    String where = "_id=" + userId;
                    if (context.getContentResolver().update(CommuterContract.COMMUTERS_URI, cv, where, null) < 1) {
                        context.getContentResolver().insert(CommuterContract.COMMUTERS_URI, cv);
                    }
                }catch(Exception e){e.printStackTrace();}
                if (listener != null) {
                    // Called even if the database write above failed, since that failure is caught
                    // separately.
                    listener.populateProfile(userId, null, 200);
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    public void fetchProfile (long userId) {
        String url = "https://api.transit.example/transit/wsapi/auth/v2/profile" + new QueryBuilder().sessionQuery();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Runs on the main thread, where Volley delivers responses, so the
                        // database write happens there too.
                        saveProfile(response, userId);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyErrorHandler(context).handleError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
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
        // Single attempt with the long timeout; the request is queued without a tag, unlike the
        // pass requests.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
