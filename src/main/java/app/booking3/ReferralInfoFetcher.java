/*
 * fetchReferralInfo always appends the session query. On status 200, saveReferralInfo stores
 * discount_amount as a string (empty when the field is missing or null). It then sends the
 * refer-data broadcast to this app's package only. The broadcast is sent after the preference
 * write, so a receiver that reads the preference sees the new value. The cookie handling matches
 * the other referral requests.
 */
package app.booking3;

import android.content.Context;
import android.content.Intent;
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
 * Fetches the referral discount for the current session and stores it under "referAmount" in
 * ObreTorReferPreferences.
 */
public class ReferralInfoFetcher {
    /**
     * Used for the preferences, the broadcast, the cookie store and the error handler; it must
     * outlive the request.
     */
    Context context;

    public ReferralInfoFetcher(Context context) {
        this.context = context;
    }

    public void saveReferralInfo(JSONObject jsonObj) {
        try {
            // getInt throws when statusCode is missing; the catch then only logs, so nothing is
            // stored or broadcast.
            int statusCode = jsonObj.getInt("statusCode");
            if (statusCode == 200) {

                String strReferAmount = "";

                // getString returns the value as text, so a numeric discount such as 50 is stored
                // as "50".
                if (jsonObj.has("discount_amount") && !jsonObj.isNull("discount_amount")) {
                    strReferAmount = jsonObj.getString("discount_amount");
                }

                SharedPreferences.Editor editor = context.getSharedPreferences("ObreTorReferPreferences", Context.MODE_PRIVATE).edit();
                editor.putString("referAmount", strReferAmount);
                editor.apply();
                editor.commit();

                Intent referIntent = new Intent("ObreTorReferData");
                // The flag is always true here; when a fetch fails, receivers get no broadcast at
                // all.
                referIntent.putExtra("isReferDataFound", true);
                // setPackage limits delivery to receivers in this app.
                referIntent.setPackage(context.getPackageName());
                context.sendBroadcast(referIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void fetchReferralInfo() {
        QueryBuilder apiParams = new QueryBuilder();
        String apiUrl = "https://api.transit.example/transit/wsapi/commuter/referralinfo" + apiParams.sessionQuery();

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject referJsonObj) {
                saveReferralInfo(referJsonObj);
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
                if (!CookieStore.getInstance(context).getCookie().equals(""))
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // keep the session cookie for later requests
                String headerValue = response.headers.get("Set-Cookie");
                // The Set-Cookie value from the reply is passed to the shared store, which the
                // other referral requests read their Cookie header from.
                CookieStore.getInstance(context).setCookie(headerValue);
                return super.parseNetworkResponse(response);
            }
        };
        // Zero retries: a timeout goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));
        AppController.getInstance().addToRequestQueue(request);

    }


}
