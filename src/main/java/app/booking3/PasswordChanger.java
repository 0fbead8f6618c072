/*
 * Sends a PUT with the given JSON body to the password endpoint, with the session query from
 * QueryBuilder appended to the path, and interprets the statusCode in the reply body. On 200 it
 * shows a success toast and finishes the hosting activity, so the context must be an Activity; 406
 * shows the server's errorMsg when present; 500 shows a generic server error. Transport failures
 * produce a centred toast only for connection problems. A new spinner dialog is created per call
 * and each callback dismisses it.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PasswordChanger {

    Context context;

    public PasswordChanger(Context context) {
        super();
        this.context = context;
    }


    public void changePassword(JSONObject jsonObjBody)
    {
        String tag_json_obj = "tag_json_obj";
        String url = "https://api.transit.example/transit/wsapi/auth/v2/password" ;

        QueryBuilder queryBuilder = new QueryBuilder();
        // The returned string is appended verbatim with no separator, so whatever it starts with
        // becomes the start of the query.
        String querysession = queryBuilder.sessionQuery();

        url = url+ querysession;

        // Not cancelable, so the user cannot dismiss it; only the callbacks below close it.
        ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage("Please Wait...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        // PUT with the caller's object as body; Volley serialises it as the request JSON.
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, jsonObjBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jobj) {

                        try {

                            if (jobj.has("statusCode")
                                    && jobj.getInt("statusCode") == 200) {

                                Toast.makeText(context,context.getResources().getString(R.string.change_pass_success_text),Toast.LENGTH_SHORT).show();
                                // A context that is not an Activity makes this cast throw; the
                                // catch then skips the dismissal below, though the toast has
                                // already been queued.
                                Activity activity = (Activity) context;
                                activity.finish();

                            }
                            else if (jobj.has("statusCode")
                                    && jobj.getInt("statusCode") == 406) {

                                // A missing or JSON-null errorMsg leaves the 406 without a
                                // message.
                                if(jobj.has("errorMsg") && !jobj.isNull("errorMsg")) {
                                    Toast.makeText(context, jobj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else if (jobj.has("statusCode")
                                    && jobj.getInt("statusCode") == 500) {

                                Toast.makeText(context,context.getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();
                            }

                            // Runs after every recognised or unrecognised status, so the spinner
                            // closes even when no branch matched.
                            if(pDialog!=null && pDialog.isShowing())
                            {
                                pDialog.dismiss();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    // A toast is considered only when the failure carried no HTTP response and is
                    // not a server, auth or parse error; a timeout matches the empty branch and
                    // shows nothing.
                    if (error.networkResponse == null
                            && !(error instanceof ServerError) && !(error instanceof AuthFailureError)
                            && !(error instanceof ParseError)) {

                        if (error instanceof NetworkError) {

                            Toast toast = Toast.makeText(context, context.getResources()
                                            .getString(R.string.internet_connection_error),
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else if (error instanceof NoConnectionError) {

                            Toast toast = Toast.makeText(context, context.getResources()
                                            .getString(R.string.no_connection_error),
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else if (error instanceof TimeoutError) {

                        }
                    }

                    // The dialog is closed whether or not a toast was shown.
                    if(pDialog!=null && pDialog.isShowing())
                    {
                        pDialog.dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // Cookie is added only when the store returns a non-empty value.
                if (!CookieStore.getInstance(context).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(context).getCookie());
                }
                return headers;
            }
        };

        // Sent once, with no retries, waiting up to the long timeout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                NetworkConfig.LONG_TIMEOUT_MS, 0,
                1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                tag_json_obj);


    }

}
