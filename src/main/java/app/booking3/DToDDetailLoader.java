/*
 * Fetches one ride's detail as JSON for DToDDetailActivity and reports the outcome through
 * activity.onRideDetailsResult. requestDetail shows a loading dialog and queues a GET. The success
 * path dismisses that dialog before classifying the body. The error path hands the failure to
 * VolleyErrorHandler first. The shared loader field links each request to dismissDialog, so the
 * dialog shown by a call is the one closed when its response or error arrives.
 */
package app.booking3;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.DToDDetailActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import dialog.LoadingDialog;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class DToDDetailLoader {

    DToDDetailActivity activity;
    public LoadingDialog loader;

    public DToDDetailLoader(DToDDetailActivity activity) {
        this.activity = activity;
    }


    public void requestDetail(String rideId) {
        loader = AppUtils.showProgressDialog(activity, null);

        // rideId is passed unchanged as the request URL, and the null body makes this a plain GET;
        // the lambdas route the parsed JSON and any VolleyError into the two handlers below.
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.GET, rideId, null,
                response -> handleDetailResponse(response), error -> handleError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AppUtils.jsonHeaders();
            }
        };
        // Volley's DefaultRetryPolicy takes a timeout, a retry count and a backoff multiplier, so
        // this makes a single attempt with NetworkConfig.LONG_TIMEOUT_MS and no retries.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1));
        AppController.getInstance().addToRequestQueue(jsonRequest, "jsonObjectRequest");

    }

    private void handleDetailResponse(JSONObject jsonObj) {
        dismissDialog();
        processDetail(jsonObj);
    }

    /**
     * The callback runs only while the activity is not finishing; the dialog is always dismissed.
     */
    private void handleError(VolleyError error) {
        new VolleyErrorHandler(activity).handle(error);
        if (activity != null && !activity.isFinishing()) {
            activity.onRideDetailsResult(false, null);
        }
        dismissDialog();
    }

    private void processDetail(JSONObject jsonObj) {
        try {
            // Status 200 or 206 counts as success, and the whole body goes to the activity. If
            // statusCode is absent this test fails and the next getInt throws, so the catch below
            // reports failure with the same body.
            if (jsonObj.has("statusCode") && (jsonObj.getInt("statusCode") == HttpURLConnection.HTTP_OK ||
                    jsonObj.getInt("statusCode") == HttpURLConnection.HTTP_PARTIAL)) {
                activity.onRideDetailsResult(true, jsonObj);
            }
            else if(jsonObj.getInt("statusCode") == HttpURLConnection.HTTP_NO_CONTENT){
                // A 204 status shows a modal popup with a fixed message, closable only through its
                // OK button because outside touches and back presses are disabled; the activity is
                // still told the load failed.
                Dialog noInternetDialog = new Dialog(activity);
                noInternetDialog.setCanceledOnTouchOutside(false);
                noInternetDialog.setCancelable(false);
                noInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                noInternetDialog.setContentView(R.layout.custom_popup);

                TextView errorMsgTV = (TextView) noInternetDialog.findViewById(R.id.error_msg);
                errorMsgTV.setText("Cab not found");
                Button okButton = (Button)noInternetDialog.findViewById(R.id.ok_btn);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noInternetDialog.dismiss();
                    }
                });
                noInternetDialog.show();
                activity.onRideDetailsResult(false, jsonObj);
            }
            else {
                String errorMsg = "";
                errorMsg = activity.getString(R.string.server_error);
                if(jsonObj.has("errorMsg")) {
                    errorMsg = jsonObj.optString("errorMsg");
                }
                else if(jsonObj.has("msg")) {
                    errorMsg = jsonObj.optString("msg");
                }
                activity.onRideDetailsResult(false, jsonObj);
            }
        } catch (Exception e) {
            // Parse failures, including a missing or non-numeric statusCode, still reach the
            // activity as a failed result.
            e.printStackTrace();
            activity.onRideDetailsResult(false, jsonObj);
        }
    }

    private void dismissDialog() {
        if (loader != null && loader.isShowing()) {
            loader.dismiss();
        }
    }
}
