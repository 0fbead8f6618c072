/*
 * fetchReferCode sends one GET, adding the session query only when a positive user id is stored.
 * saveReferCode writes the reply's code and message to the refer preferences, using empty strings
 * when a field is missing or null. The request sends the cookie held by CookieStore and passes
 * each reply's Set-Cookie value back to it, the same store the other referral requests here use.
 */
package app.booking3;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the user's refer code and message into ObreTorReferPreferences. A successful fetch also
 * starts a referral info fetch.
 */
public class ReferCodeFetcher {
    /**
     * Used for the preferences, the cookie store and the error handler, so it must stay valid
     * until the reply arrives.
     */
    Context context;

    public ReferCodeFetcher(Context context) {
        this.context = context;
    }

    public void saveReferCode(JSONObject jsonObj) {
        try {
            // getInt throws when statusCode is missing; the catch then logs the error and nothing
            // is saved.
            int statusCode = jsonObj.getInt("statusCode");
            if (statusCode == 200) {

                // The chained referral-info fetch starts on any 200 reply, whether or not
                // refer_code is present.
                new ReferralInfoFetcher(context).fetchReferralInfo();

                // The empty-string defaults mean a missing or JSON-null field overwrites any
                // earlier stored value with an empty one.
                String strReferCode = "";
                String strReferMsg = "";

                if (jsonObj.has("refer_code") && !jsonObj.isNull("refer_code")) {
                    strReferCode = jsonObj.getString("refer_code");
                }
                if (jsonObj.has("message") && !jsonObj.isNull("message")) {
                    strReferMsg = jsonObj.getString("message");
                }

                SharedPreferences.Editor editor = context.getSharedPreferences("ObreTorReferPreferences", Context.MODE_PRIVATE).edit();
                editor.putString("referCode", strReferCode);
                editor.putString("referMsg", strReferMsg);
                editor.apply();
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void fetchReferCode() {
        String apiUrl;
        SharedPreferences pref = context.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
        // 0 is returned when no user id is stored, so a user without one gets the bare URL with no
        // session query.
        long userId = pref.getLong(AppController.USER_ID_KEY, 0);
        if (userId > 0) {
            QueryBuilder apiParams = new QueryBuilder();
            apiUrl = "https://api.transit.example/transit/wsapi/commuter/refercode" + apiParams.sessionQuery();
        } else {
            apiUrl = "https://api.transit.example/transit/wsapi/commuter/refercode";
        }

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject referJsonObj) {
                saveReferCode(referJsonObj);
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
                // The Cookie header is sent only when the store holds a non-empty value; getCookie
                // must not return null, or equals would throw.
                if (!CookieStore.getInstance(context).getCookie().equals(""))
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // keep the session cookie for later requests
                String headerValue = response.headers.get("Set-Cookie");
                // A parsed response overwrites the stored cookie only when Set-Cookie is present.
                CookieStore.getInstance(context).setCookie(headerValue);
                return super.parseNetworkResponse(response);
            }
        };
        // Zero retries: a timeout goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));
        AppController.getInstance().addToRequestQueue(request);
    }
}
