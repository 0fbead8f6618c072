/*
 * Sends a door-to-door booking order as a POST and turns the server's reply into the next step of
 * the payment flow. requestPayment shows a blocking progress dialog and queues the request;
 * onPaymentResponse and onPaymentError are its callbacks, and both close the dialog held in the
 * shared progressDialog field. A 201 reply passes the order fields to onOrderCreated, a 200 reply
 * goes to processFreeTicket, and other statuses show a message or run the update check. The
 * activity must be a DTODPaymentScreenActivity for 201 and error replies, since those paths cast
 * to it.
 */
package app.booking3;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.DTODPaymentScreenActivity;
import com.obretor.commuter.activity.DToDTransactionStatus;
import com.obretor.commuter.models.TripBooking;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.util.AppUtils;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DToDPaymentHandler {
    Activity activity;
    ProgressDialog progressDialog;
    /**
     * This class never reads the booking data itself; it is passed unchanged to the
     * transaction-status screen as D_TO_D_DATA.
     */
    private final TripBooking dToDData;


    public DToDPaymentHandler(Activity activity, TripBooking d2DData) {
        this.activity = activity;
        this.dToDData = d2DData;
    }

    /**
     * Closes the dialog only if one was made and is still showing, so calling it before
     * requestPayment or after an earlier dismissal does nothing.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A thin wrapper so the request can take a method reference as its success listener.
     */
    private void onPaymentResponse(JSONObject jsonObject) {
        handlePaymentResponse(jsonObject);
    }

    /**
     * The screen gets code 500 with all-null values before the error is shown. If any step throws,
     * the rest is skipped and the dialog is closed.
     */
    private void onPaymentError(VolleyError error) {
        try {
            ((DTODPaymentScreenActivity) activity).onOrderCreated(500, null, null, null, null, null);
            new VolleyErrorHandler(activity).handleError(error);
            dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    private void handlePaymentResponse(JSONObject jsonObject) {
        try {
            // Each branch reads statusCode again. A body with no statusCode fails every branch and
            // ends in the final else.
            if (jsonObject.has("statusCode") && jsonObject.getInt("statusCode") == 201) {
                // A field stays null when the reply lacks its key, and onOrderCreated receives
                // that null as it is.
                String clientToken = null;
                Double amount = null;
                String orderNo = null;
                String msgText = null;
                JSONArray reservationIds = null;

                if (jsonObject.has("client_token")) {
                    clientToken = jsonObject.getString("client_token");
                }

                if (jsonObject.has("amount")) {
                    // getDouble also accepts a numeric string. A non-numeric value throws, and the
                    // catch below then only closes the dialog.
                    amount = jsonObject.getDouble("amount");
                }

                if (jsonObject.has("order_no")) {
                    orderNo = jsonObject.getString("order_no");
                }
                if (jsonObject.has("split_ticket")) {
                    msgText = jsonObject.getString("split_ticket");
                }
                if (jsonObject.has("reservation_ids")) {
                    reservationIds = jsonObject.getJSONArray("reservation_ids");
                }

                // When version_detail is present, the update check runs first. The order is then
                // handed to the screen only while analyticsEnabled is false.
                if (jsonObject.has("version_detail")) {
                    AppUpdateChecker errorReporter = new AppUpdateChecker(activity);
                    errorReporter.checkForUpdate(jsonObject);
                    if (!AppController.getInstance().analyticsEnabled) {
                        ((DTODPaymentScreenActivity) activity).onOrderCreated(201, clientToken, amount,
                                orderNo, msgText, reservationIds);
                    }
                } else {
                    ((DTODPaymentScreenActivity) activity).onOrderCreated(201, clientToken, amount,
                            orderNo, msgText, reservationIds);
                }

            } else if (jsonObject.has("statusCode") && jsonObject.getInt("statusCode") == 200) {
                // processFreeTicket finishes this activity before the update check runs on the
                // same reply.
                processFreeTicket(jsonObject);
                AppUpdateChecker errorReporter = new AppUpdateChecker(activity);
                errorReporter.checkForUpdate(jsonObject);

            } else if (jsonObject.has("statusCode") && jsonObject.getInt("statusCode") == 204) {
                Toast toast = Toast.makeText(activity, jsonObject.getString("errorMsg"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // The activity closes right after the toast is shown; a toast is not tied to the
                // activity window, so it stays visible.
                activity.finish();
            } else if (jsonObject.has("statusCode") && jsonObject.getInt("statusCode") == 400) {
                if (jsonObject.has("errorMsg")) {
                    // When errorMsg is present, a fixed message is shown. The dialog cannot be
                    // cancelled, so the activity finishes only when OK is tapped.
                    final Dialog dialog = new Dialog(activity);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_popup);
                    TextView error_msg = (TextView) dialog.findViewById(R.id.error_msg);
                    error_msg.setText("Cab not found");
                    Button ok_btn = (Button) dialog.findViewById(R.id.ok_btn);

                    ok_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    dialog.show();
                } else if (jsonObject.has("msgCode")) {

                    // Only the three listed codes map to a string resource. Any other code shows
                    // no toast, but the activity still finishes.
                    String msgCode = jsonObject.getString("msgCode");

                    String str = null;
                    if (msgCode.equalsIgnoreCase("WOR-001")) {
                        str = activity.getResources().getString(R.string.WOR_001);
                    } else if (msgCode.equalsIgnoreCase("WOR-002")) {
                        str = activity.getResources().getString(R.string.WOR_002);
                    } else if (msgCode.equalsIgnoreCase("WOR-003")) {
                        str = activity.getResources().getString(R.string.WOR_003);
                    }
                    if (str != null) {
                        Toast toast = Toast.makeText(activity, str, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    activity.finish();

                }
            } else if (jsonObject.has("statusCode") && jsonObject.getInt("statusCode") == 406) {
                // A 406 runs only the update check and leaves the activity open.
                AppUpdateChecker errorReporter = new AppUpdateChecker(activity);
                errorReporter.checkForUpdate(jsonObject);
            } else {
                // Any other status, or a body with no statusCode, shows the generic server error
                // and closes the screen.
                Toast toast = Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                activity.finish();
            }

            // Runs after every handled status; after an exception the catch closes it.
            if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    public void requestPayment(String url, JSONObject jsonObject) {
        // The dialog is stored in the field so the callbacks can close it. A second call before
        // the first reply arrives replaces that reference.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                this::onPaymentResponse, this::onPaymentError) {
            @Override
            public Map<String, String> getHeaders() {
                // The headers come from the shared helper instead of being built here.
                return AppUtils.jsonHeaders();
            }
        };
        // Zero retries: a timeout after LONG_TIMEOUT_MS goes straight to onPaymentError.
        request.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS.intValue(), 0, 1.0f));
        AppController.getInstance().addToRequestQueue(request, "tag_json_obj");
    }

    /**
     * Stores the passengers from pass_details through the content provider and builds the payment
     * summary. It then saves the wallet balance, starts DToDTransactionStatus and finishes this
     * activity with result 101. An exception outside the per-entry try skips every step after it,
     * including the screen change, and is only logged.
     */
    public void processFreeTicket(JSONObject jsonObject) {
        try {
            ContentValues dToDPsginger;
            // store passengers
            if (jsonObject.has("pass_details")) {
                JSONArray passDetailArray = jsonObject.getJSONArray("pass_details");
                JSONObject passDetails;
                if (passDetailArray != null) {
                    for (int i = 0; i < passDetailArray.length(); i++) {
                        passDetails = passDetailArray.getJSONObject(i);
                        // The isNull check also skips entries whose passengerList is JSON null,
                        // which getJSONArray would reject.
                        if (passDetails.has("passengerList") && !passDetails.isNull("passengerList")) {
                            // a failing entry does not stop the remaining ones
                            try {
                                JSONArray passengerList = passDetails.getJSONArray("passengerList");
                                for (int j = 0; j < passengerList.length(); j++) {
                                    dToDPsginger = new ContentValues();
                                    JSONObject singleObject = passengerList.getJSONObject(j);
                                    dToDPsginger.put("_id", singleObject.getLong("id"));
                                    dToDPsginger.put("passenger_name", singleObject.getString("passenger_name"));
                                    // order_id comes from the enclosing pass_details entry, so
                                    // every passenger in one list gets the same order.
                                    dToDPsginger.put("order_id", passDetails.getLong("order_id"));
                                    // The row is updated by _id first and inserted only when no
                                    // row matched, so a passenger that appears twice is stored
                                    // once. Example: if id 42 is already stored, update returns 1
                                    // and no insert runs; for a new id, update returns 0 and the
                                    // row is inserted.
                                    int number = activity.getContentResolver().update(CommuterContract.PASSENGERS_URI, dToDPsginger, "_id=" + dToDPsginger.getAsLong("_id"), null);
                                    if (number == 0) {
                                        activity.getContentResolver().insert(CommuterContract.PASSENGERS_URI, dToDPsginger);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // paymentData stays an empty object when transaction_detail is absent, and the status
            // screen receives it as a JSON string.
            JSONObject paymentData = new JSONObject();
            JSONObject transactionDetail;
            if (jsonObject.has("transaction_detail")) {
                transactionDetail = jsonObject.getJSONObject("transaction_detail");
                if (transactionDetail.has("transaction_id")) {
                    paymentData.put("transactionId", transactionDetail.getString("transaction_id"));
                }
                if (transactionDetail.has("order_no")) {
                    transactionDetail.getLong("order_no");
                }

                if (transactionDetail.has("amount")) {
                    // Two decimals under Locale.ENGLISH, so the decimal separator is always a dot:
                    // 12.5 becomes 12.50.
                    paymentData.put("amount", String.format(Locale.ENGLISH, "%.2f", transactionDetail.getDouble("amount")));
                } else {
                    // Without an amount, the free-transaction resource string is stored in place
                    // of a number.
                    paymentData.put("amount", activity.getResources().getString(R.string.transaction_free_amount_string));
                }
            }

            if (jsonObject.has("balance")) {
                try {
                    SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                    // The balance is narrowed to float for SharedPreferences. Any failure here is
                    // swallowed, so the screen change below still runs.
                    editor.putFloat("walletBalance", (float) jsonObject.getDouble("balance"));
                    editor.apply();
                    editor.commit();
                } catch (Exception ignored) {
                }
            }

            //start transaction status
            Intent in = new Intent(activity, DToDTransactionStatus.class);
            in.putExtra("is_success", true);
            in.putExtra("D_TO_D_DATA", dToDData);
            in.putExtra("paymentData", paymentData.toString());
            in.putExtra("responseData", jsonObject.toString());
            in.putExtra("FreeTicket", true);
            // The intent that launched this activity must carry extras; otherwise this line throws
            // and the outer catch skips the screen change.
            in.putExtra("isShowBookPassCall", activity.getIntent().getExtras().getBoolean("isShowBookPassCall"));
            activity.startActivityForResult(in, 1311);
            // The result is set before finish() so that the screen which opened this one receives
            // 101.
            activity.setResult(101);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
