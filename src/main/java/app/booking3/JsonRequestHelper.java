/*
 * Sends one JSON request through the shared Volley queue while a progress dialog covers the
 * screen, then reports the outcome to the hosting activity if that activity implements
 * ResultCallback. A successful reply goes through showResult, which sorts it by its statusCode
 * field: 200, 201 and 204 report success, 400 opens a blocking popup, and any other value shows a
 * centred toast built from the body's error text. A network failure goes through
 * VolleyErrorHandler instead and reports failure with a null body. The dialog is closed after the
 * reply is handled, and the requestCode given to sendRequest comes back unchanged so one activity
 * can tell several requests apart.
 */
package app.booking3;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import dialog.LoadingDialog;

import java.util.Map;

import org.json.JSONObject;

public class JsonRequestHelper {

    /**
     * The activity itself implements this; nothing is passed in. The helper checks with instanceof
     * before every call, so an activity without it still gets the dialogs and toasts but no
     * result. success is true only for status 200, 201 or 204, and response is null only after a
     * network failure.
     */
    public interface ResultCallback {
        void onResult(boolean success, JSONObject response, int requestCode);

    }

    Activity activity;
    /**
     * Holds only the dialog from the latest sendRequest, so whichever request finishes first
     * closes that dialog.
     */
    public LoadingDialog dialog;


    public JsonRequestHelper(Activity activity) {
        this.activity = activity;
    }

    public void sendRequest(String url, int method, JSONObject requestJson, int requestCode) {

        // Replaced on every call. Any dialog still showing from an earlier call is closed first.
        dismissDialog();
        dialog = AppUtils.showProgressDialog(activity,null);

        JsonObjectRequest request =
                new JsonObjectRequest(
                        method,
                        url,
                        requestJson,

                        response -> {
                            handleResult(requestCode, response);
                        },

                        error -> {

                            handleError(requestCode, error);
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return AppUtils.jsonHeaders();
                    }
                };

        // Uses the LONG_TIMEOUT_MS timeout with zero retries, so the request is sent once and a
        // slow reply ends in handleError rather than a second send.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        NetworkConfig.LONG_TIMEOUT_MS,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // Volley delivers the response and error lambdas on the main thread, which is where the
        // dialog, popup and toasts below are touched.
        AppController.getInstance().addToRequestQueue(request, "jsonObjectRequest");
    }

    /* ---------------------------------------------------------
       RESULT HANDLER
    --------------------------------------------------------- */

    private void handleResult(int requestCode, JSONObject response) {
        // The result is reported before the dialog closes, so the callback runs while the progress
        // dialog is still up.
        showResult(response,requestCode);
        dismissDialog();
    }

    /* ---------------------------------------------------------
       ERROR HANDLER
    --------------------------------------------------------- */

    private void handleError(int requestCode, VolleyError error) {

        // The error is shown to the user first. The callback below then gets success false and a
        // null response, so callers must not read the body on this path.
        new VolleyErrorHandler(activity).handle(error);

        // For a finishing activity, the callback is skipped.
        if (activity != null && !activity.isFinishing()) {

            if (activity instanceof ResultCallback){
                ((ResultCallback) activity).onResult(false,null,requestCode);
            }
        }

        dismissDialog();
    }

    /* ---------------------------------------------------------
       DIALOG
    --------------------------------------------------------- */

    private void dismissDialog() {
        // The null and showing checks let this run before any dialog exists, as on the first
        // sendRequest, or after one is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /* ---------------------------------------------------------
       RESPONSE UI HANDLING
    --------------------------------------------------------- */

    private void showResult(JSONObject response, int requestCode) {

        try {

            // has guards the first getInt. A body without statusCode skips this branch and also
            // the 400 test, because optInt gives 0, so it lands in the last branch.
            if (response.has("statusCode") && (response.getInt("statusCode") == 200 || response.getInt("statusCode") == 201 || response.getInt("statusCode") == 204)) {

                if (activity instanceof ResultCallback){
                    ((ResultCallback) activity).onResult(true,response,requestCode);
                }
            }

            /* ---------- BAD REQUEST ---------- */

            else if (response.optInt("statusCode") == 400) {

                // This local Dialog shadows the dialog field, so dismissDialog never closes it.
                // With both cancel options off, only the OK button closes it.
                Dialog dialog = new Dialog(activity);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_popup);

                TextView errorText =
                        dialog.findViewById(R.id.error_msg);

                // The same fixed text is shown for every 400, whatever message the body holds.
                errorText.setText("Cab not found");

                Button okButton =
                        dialog.findViewById(R.id.ok_btn);

                okButton.setOnClickListener(v -> dialog.dismiss());

                dialog.show();

                if (activity instanceof ResultCallback){
                    ((ResultCallback) activity).onResult(false,response,requestCode);
                }
            }

            /* ---------- UNKNOWN ERROR ---------- */

            else {

                // Fallback order is errorMsg if that key exists, then msg, then the server_error
                // string. For example, {"statusCode":500,"msg":"x"} shows x.
                String message = activity.getString(R.string.server_error);

                if (response.has("errorMsg")) {
                    message = response.optString("errorMsg");
                } else if (response.has("msg")) {
                    message = response.optString("msg");
                }

                Toast toast =
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                if (activity instanceof ResultCallback){
                    ((ResultCallback) activity).onResult(false,response,requestCode);
                }
            }

        } catch (Exception e) {
            // A JSON failure here, such as a statusCode that is not a number, is only printed. No
            // callback runs, but handleResult still closes the dialog afterwards.
            e.printStackTrace();
        }
    }


}
