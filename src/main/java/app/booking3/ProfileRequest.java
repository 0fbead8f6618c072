/*
 * Saves profile changes to the server and mirrors the accepted fields into the local commuters
 * table. fetchProfile shows a blocking dialog, sends the params with a PUT, and stores any
 * Set-Cookie value from the reply while parsing it. handleProfileResponse then writes the sent
 * fields for user_id and passes the msgCode and status to ProfileFragment, and only after that
 * does the listener dismiss the dialog. Transport errors close the dialog and go to
 * VolleyErrorHandler.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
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

import app.util.VolleyErrorHandler;
import app.util.CookieStore;
import app.util.NetworkConfig;

import app.booking2.ProfileFragment;

import app.data.CommuterContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileRequest {

    Context context;
    ProfileFragment listener;
    ProgressDialog progressDialog;

    public ProfileRequest(Context context, ProfileFragment listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Takes the same params object that was sent, so the local row reflects what the client asked
     * for; the response supplies only the status and msgCode.
     */
    public void handleProfileResponse(JSONObject response, JSONObject params, long user_id){
        int statusCode ;
        try {
            statusCode = response.getInt("statusCode");
            // Only 200, 206 and 406 with a non-null msgCode count as handled; a 406 skips the
            // local write but still reaches populateProfile, while any other status, or no
            // msgCode, shows the server error toast.
            if((statusCode == 200 || statusCode == 206 || statusCode == 406) && response.has("msgCode") && !response.isNull("msgCode")){

                if(statusCode == 200 || statusCode == 206) {
                    ContentValues profileUpdateData = new ContentValues();

                    // Name and email are skipped when they hold the text "null" in any letter
                    // case, the other fields only when they are JSON null; kept values are
                    // trimmed, so phone_number " 12345 " is stored as "12345".
                    if (params.has("commuter_name") && !params.getString("commuter_name").equalsIgnoreCase("null")) {
                        profileUpdateData.put("name", params.getString("commuter_name").trim());
                    }
                    if (params.has("email") && !params.getString("email").equalsIgnoreCase("null")) {
                        profileUpdateData.put("email", params.getString("email").trim());
                    }
                    if (params.has("country_code") && !params.isNull("country_code")) {
                        profileUpdateData.put("country_code", params.getInt("country_code"));
                    }
                    if (params.has("phone_number") && !params.isNull("phone_number")) {
                        profileUpdateData.put("phone_number", params.getString("phone_number").trim());
                    }
                    if (params.has("home_zip") && !params.isNull("home_zip")) {
                        profileUpdateData.put("home_zip", params.getString("home_zip").trim());
                    }
                    if (params.has("office_zip") && !params.isNull("office_zip")) {
                        profileUpdateData.put("office_zip", params.getString("office_zip").trim());
                    }
                    if (params.has("show_pass") && !params.isNull("show_pass")) {
                        // Boolean flags are stored as 1 or 0 in the row.
                        profileUpdateData.put("show_pass", (params.getBoolean("show_pass") ? 1 : 0));
                    }
                    // A 206 always stores show_ref_code 0 whatever was sent; a 200 copies the sent
                    // flag only when present.
                    if(statusCode == 206){
                        profileUpdateData.put("show_ref_code", 0);
                    }else {
                        if (params.has("show_ref_code") && !params.isNull("show_ref_code")) {
                            profileUpdateData.put("show_ref_code", (params.getBoolean("show_ref_code") ? 1 : 0));
                        }
                    }

                    try {
                        String where = "_id=" + user_id;
                        // When no row with this _id is updated, the values are inserted as a new
                        // row; a provider failure is only logged and populateProfile still runs.
                        if (context.getContentResolver().update(CommuterContract.COMMUTERS_URI, profileUpdateData, where, null) < 1) {
                            context.getContentResolver().insert(CommuterContract.COMMUTERS_URI, profileUpdateData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // getString cannot throw here for a missing msgCode because the condition above
                // already required it.
                listener.populateProfile(user_id, response.getString("msgCode"), statusCode);
            }else{
                Toast.makeText(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchProfile(JSONObject params, long user_id) {

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.order_processing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        QueryBuilder apiParams = new QueryBuilder();
        String profileUpdateUrl = "https://api.transit.example/transit/wsapi/auth/v2/profile" + apiParams.sessionQuery();

        Request<JSONObject> jsonrequest = new JsonObjectRequest(Request.Method.PUT, profileUpdateUrl,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // The dialog closes only after handleProfileResponse returns, so it stays up
                // during the local write and the fragment callback.
                handleProfileResponse(response, params, user_id);
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (context != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // The spinner is closed before the shared handler reports the error.
                new VolleyErrorHandler(context).handleError(volleyError);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if (!(CookieStore.getInstance(context).getCookie().equals(""))) {
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // The Set-Cookie value of every parsed reply replaces the stored cookie that later
                // getHeaders calls send; a reply without that header passes null to setCookie.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };
        // One attempt with no retries, so Volley never repeats the PUT; unlike the other requests,
        // it is queued without a tag.
        jsonrequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));
        AppController.getInstance().addToRequestQueue(jsonrequest);
    }
}
