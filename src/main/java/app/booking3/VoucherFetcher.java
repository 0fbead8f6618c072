/*
 * Downloads the signed-in user's vouchers, mirrors them into the local voucher table through the
 * ContentResolver, then tells the calling screen to refresh. fetchVouchers stores notifyOnDone,
 * shows a blocking progress dialog and queues a GET. processVouchers runs inside the success
 * callback before that dialog is dismissed. Requests and responses share a session cookie through
 * CookieStore: getHeaders sends the stored value and parseNetworkResponse overwrites it from each
 * reply. The follow-up after processing depends on the runtime type of the activity passed to the
 * constructor.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.PaymentSummaryActivity;
import com.obretor.commuter.activity.SelectTwoWayRouteActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import app.data.CommuterContract;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherFetcher {
    Activity activity;
    ProgressDialog progressDialog;
    /**
     * Copied from fetchVouchers' argument and read only by processVouchers, which forwards it to
     * CheckOutActivity.syncTripFromDatabase.
     */
    boolean notifyOnDone;

    public VoucherFetcher(Activity activity) {
        // Each branch stores the same reference; the concrete type matters later, when
        // processVouchers picks its follow-up with instanceof checks.
        if(activity instanceof CheckOutActivity)
            this.activity = (CheckOutActivity)activity;
        else if(activity instanceof SelectTwoWayRouteActivity)
            this.activity = (SelectTwoWayRouteActivity)activity;
        else if(activity instanceof PaymentSummaryActivity)
            this.activity = (PaymentSummaryActivity)activity;
        else this.activity = activity;
    }

    public void fetchVouchers(boolean notifyIfDone){
        // only fetch vouchers for a signed-in user
        if (AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0L) > 0L) {
            notifyOnDone = notifyIfDone;
            String url = "https://api.transit.example/transit/wsapi/commuter/myvouchers" + new QueryBuilder().sessionQuery();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Processing runs before the dismiss, so the dialog stays up while
                                // rows are written; processVouchers catches its own exceptions, so
                                // the dismiss is still reached.
                                processVouchers(response);
                                if (activity != null && progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                            } catch (Exception e) {
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // hide the progress dialog
                    try {
                        new VolleyErrorHandler(activity).handle(error);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception e) {}
                }
            }) {
                @Override
                public Map<String, String> getHeaders () {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    // The cookie header is added only when the store returns a non-empty value.
                    if (!CookieStore.getInstance(activity).getCookie().equals("")) {
                        headers.put("Cookie", CookieStore.getInstance(activity).getCookie());
                    }
                    return headers;
                }


                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    String header_cookie;
                    // The body is parsed by the superclass first; the Set-Cookie value, null when
                    // the header is absent, is then handed to CookieStore before the listener sees
                    // the response.
                    Response<JSONObject> mresponse = super.parseNetworkResponse(response);

                    header_cookie = response.headers.get("Set-Cookie");
                    CookieStore.getInstance(activity).setCookie(header_cookie);
                    return mresponse;
                }

            };
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1));
            AppController.getInstance().addToRequestQueue(jsonRequest);

        }
    }

    private void processVouchers(JSONObject jsonObj) {
        try {
            // Only a 200 status writes rows; any other status goes straight to the same screen
            // refresh in the else branch. A missing statusCode or my_vouchers key throws and ends
            // in the catch with no refresh.
            if(jsonObj.getInt("statusCode") == HttpURLConnection.HTTP_OK) {
                JSONArray vouchers = jsonObj.getJSONArray("my_vouchers");
                // Values for all vouchers are built before any write, so a malformed entry aborts
                // the batch before the table is touched.
                ContentValues [] values = new ContentValues[vouchers.length()];
                for(int i=0; i < vouchers.length(); i++) {
                    JSONObject voucher = vouchers.getJSONObject(i);
                    values[i] = new ContentValues();

                    // Each JSON key is copied only when present, so an absent key leaves its
                    // column out of the update and keeps the stored value; only code and title
                    // also skip explicit JSON nulls.
                    if (voucher.has("id"))
                        values[i].put("_id", voucher.getLong("id"));

                    if (voucher.has("code") && !voucher.isNull("code"))
                        values[i].put("code", voucher.getString("code"));

                    if (voucher.has("title") && !voucher.isNull("title"))
                        values[i].put("title", voucher.getString("title"));

                    if (voucher.has("voucher_order_id"))
                        values[i].put("voucher_order_id", voucher.getString("voucher_order_id"));

                    if (voucher.has("amount"))
                        values[i].put("amount", voucher.getString("amount"));

                    if (voucher.has("valid_till"))
                        values[i].put("valid_till", voucher.getString("valid_till"));

                    if (voucher.has("consumption_count"))
                        values[i].put("consumption_count", voucher.getInt("consumption_count"));

                    if (voucher.has("allowed_consumption"))
                        values[i].put("allowed_consumption", voucher.getInt("allowed_consumption"));

                    if (voucher.has("is_completed"))
                        values[i].put("is_completed", voucher.getInt("is_completed"));

                    if (voucher.has("voucher_name"))
                        values[i].put("voucher_name", voucher.getString("voucher_name"));

                    if (voucher.has("route_type"))
                        values[i].put("route_type", voucher.getString("route_type"));

                    // The JSON key duration_in_days is stored under the column duration, and id
                    // becomes _id; every other key keeps its name.
                    if (voucher.has("duration_in_days"))
                        values[i].put("duration", voucher.getInt("duration_in_days"));

                    if (voucher.has("trips_left"))
                        values[i].put("trips_left", voucher.getInt("trips_left"));

                    if (voucher.has("actual_duration"))
                        values[i].put("actual_duration", voucher.getInt("actual_duration"));

                }
                // update existing vouchers, insert the ones not stored yet
                for (int i=0;i<vouchers.length();i++) {
                    // Upsert by id: the update is limited to "_id=" plus the voucher id, e.g.
                    // "_id=42" for id 42, and an insert follows only when no row matched.
                    if ( activity.getContentResolver().update(CommuterContract.MY_VOUCHERS_URI, values[i], "_id=" + values[i].getAsLong("_id"), null) == 0)
                        activity.getContentResolver().insert(CommuterContract.MY_VOUCHERS_URI, values[i]);
                }
                // CheckOutActivity re-reads its trip from the database, PaymentSummaryActivity
                // refreshes its voucher status, and any other activity marks the shared order info
                // as edited and broadcasts the EDIT action limited to this app's own package.
                if(activity instanceof CheckOutActivity)
                    ((CheckOutActivity)activity).syncTripFromDatabase(notifyOnDone);
                else if(activity instanceof PaymentSummaryActivity)
                    ((PaymentSummaryActivity)activity).refreshVoucherStatus();
                else{
                    AppController.orderInfo.setEdited(true);
                    Intent intent = new Intent("com.obretor.commuter.EDIT");
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);
                }

            }
            else{
                // Non-200 replies trigger the same refresh without changing stored vouchers, so
                // the screen still re-reads its local state.
                if(activity instanceof CheckOutActivity)
                    ((CheckOutActivity)activity).syncTripFromDatabase(notifyOnDone);
                else if(activity instanceof PaymentSummaryActivity)
                    ((PaymentSummaryActivity)activity).refreshVoucherStatus();
                else{
                    AppController.orderInfo.setEdited(true);
                    Intent intent = new Intent("com.obretor.commuter.EDIT");
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
