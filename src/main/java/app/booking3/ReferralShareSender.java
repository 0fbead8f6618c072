/*
 * Posts a referral share request with caller-supplied JSON and tells the user the result.
 * shareReferral shows a spinner the user cannot cancel, sends the stored cookie and saves any new
 * one. If the body reports status 200, the success text is shown and the fragment's form is reset;
 * any other status shows a plain error toast. The dialog is held in a local final variable passed
 * to both callbacks, so overlapping calls each close their own dialog.
 */
package app.booking3;

import android.app.ProgressDialog;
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

import app.booking2.ReferFriendFragment;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReferralShareSender {
    Context context;
    /**
     * Receives resetForm after a share succeeds.
     */
    ReferFriendFragment listener;

    public ReferralShareSender(Context context, ReferFriendFragment listener) {
        this.context = context;
        this.listener = listener;
    }

    private void handleShareResponse(JSONObject jsonObject, ProgressDialog progressDialog) {
        try {
            // statusCode is read from the JSON body; a reply without it falls to the plain error
            // toast.
            if (jsonObject.has("statusCode") && jsonObject.getInt("statusCode") == 200) {
                Toast.makeText(context, context.getResources().getString(R.string.email_share_successfully_sent), Toast.LENGTH_SHORT).show();
                listener.resetForm();
            } else {
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
            }
            if (context != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareReferral(final JSONObject jsonParams) {
        QueryBuilder apiParams = new QueryBuilder();
        String apiUrl = "https://api.transit.example/transit/wsapi/commuter/referralshare" + apiParams.sessionQuery();

        // A local final variable, so each call owns its own dialog and the anonymous listeners can
        // capture it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // jsonParams is sent as the POST body.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, apiUrl, jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                handleShareResponse(jsonObject, progressDialog);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyErrorHandler(context).handleError(error);
                // The error handler is not given the dialog, so the error path closes it here.
                if (context != null && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The Cookie header is added only when the store holds a non-empty value.
                if (!CookieStore.getInstance(context).getCookie().equals(""))
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // keep the session cookie for later requests
                String headerValue = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(headerValue);
                return super.parseNetworkResponse(response);
            }
        };
        // Zero retries: a timeout goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));
        AppController.getInstance().addToRequestQueue(request);

    }


}
