/*
 * Fetches reschedule details for a pass behind a blocking progress dialog and reports them to the
 * callback. fetchDetails queues a GET, and each reply starts a DetailsDeliveryThread that calls
 * deliverResult, so callback.onResult runs on that worker thread. The dialog is dismissed on reply
 * or on error. A failed request produces no callback at all.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the reschedule details of a pass from the backend
 * Need callback listener to get the result
 */
public class ReschedulePresenter {
    String logTag = PassSyncer.class.getName();
    String requestTag = "tag_json_obj";
    Context context;
    public ResponseCallback callback;
    Boolean cancelled = false;
    ProgressDialog progressDialog;

    public ReschedulePresenter(Context context, ResponseCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Unwraps the body by statusCode. A 200 passes the result object, or null when it is empty, so
     * {statusCode:200, result:{}} gives onResult(null, 200). A 400 passes the whole body. Other
     * codes, or a 200 without a result object, give no callback.
     */
    private void deliverResult(JSONObject jsonResult) {
        try {
            if(jsonResult.getInt("statusCode") == 200) {
                JSONObject result = jsonResult.getJSONObject("result");

                if(result.length() > 0 ) {
                    this.callback.onResult(result,jsonResult.getInt("statusCode"));
                } else {
                    this.callback.onResult(null,jsonResult.getInt("statusCode"));
                }
            }else  if(jsonResult.getInt("statusCode") == 400){
                this.callback.onResult(jsonResult,jsonResult.getInt("statusCode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ProgressDialog needs a context that can show a window, such as an Activity, and show() must
     * run on the main thread.
     */
    public void fetchDetails(String passReference, String transportType) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.order_processing));
        progressDialog.setCanceledOnTouchOutside(false);
        // Neither touch nor back can close the dialog, so only the two Volley callbacks dismiss
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        final String url = "https://api.transit.example/app/wsapi/commuter/reschedule/details"+
                new QueryBuilder().sessionQuery();

        // passQuery, built from the pass reference and transport type, is appended after the
        // session query.
        final String restUrl = url+new QueryBuilder().passQuery(passReference,transportType);

        final JsonObjectRequest scheduleReq = new JsonObjectRequest(0,
                restUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DetailsDeliveryThread loadThread = new DetailsDeliveryThread(response);
                        loadThread.start();
                        // The dialog closes right after the thread starts, so it may be gone
                        // before the callback receives the result.
                        if(progressDialog !=null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only close the dialog, so the caller gets no onResult for a
                        // failed request.
                        if(context!=null){
                            if(progressDialog !=null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }
                    }
                }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().getHeaders();
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        // Zero retries, so only one attempt is made.
        scheduleReq.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1.0f));

        AppController.getInstance().addToRequestQueue(scheduleReq, "tag_json_obj");
    }

    /**
     * One instance is created and started once for each reply.
     */
    class DetailsDeliveryThread implements Runnable {
        JSONObject response;
        Thread thread;

        DetailsDeliveryThread(JSONObject response) {
            thread = new Thread(this);
            this.response = response;
        }

        public void start() {
            thread.start();
        }

        public void run() {
            deliverResult(response);
        }
    }
}
