/*
 * Sends a pass cancellation to the server, records the result in the local content provider, and
 * then moves the user to a transaction status screen. requestCancellation builds the endpoint
 * address with the session query and must run before sendCancelRequest, because sendCancelRequest
 * posts the JSON body to the url field. The response listener passes the reply to
 * handleCancelResponse. On status 200 that method groups the cancelled dates by route, updates or
 * inserts one row per route keyed by order id and route id, and launches TransactionStatus. Both
 * the response path and the error path reset the activity's submitting state and close the
 * blocking spinner.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CancelDatePass;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.CommuterContract;

public class CancelPassRequest {

    /**
     * Screen that started the cancellation. It is the Context for the dialog, cookie store, toasts
     * and content resolver, and it starts the next screen and finishes itself.
     */
    CancelDatePass activity;
    /**
     * Holds the endpoint plus the session query. requestCancellation sets it and sendCancelRequest
     * reads it, so requestCancellation must run first on each instance.
     */
    String url;

    public CancelPassRequest(CancelDatePass activity) {
        this.activity = activity;
    }

    /**
     * Posts the given JSON to url and shows a spinner until a reply or an error arrives.
     */
    public void sendCancelRequest(JSONObject data) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is not cancellable, so the user stays blocked until one of the listeners
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST,
                url,
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Exceptions from handling the reply, resetting the activity or
                            // dismissing the dialog are caught and printed below.
                            handleCancelResponse(response);
                            activity.resetSubmitting();
                            if (activity != null) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // VolleyErrorHandler reports the failure to the user. This listener
                            // only resets the submitting state and closes the dialog.
                            VolleyErrorHandler errorHandler = new VolleyErrorHandler(activity);
                            errorHandler.handleError(error);
                            activity.resetSubmitting();
                            if (activity != null) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if (!CookieStore.getInstance(activity).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(activity).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Stores the Set-Cookie header of each parsed response so that getHeaders can send
                // it back on later requests.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(activity).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        // Uses the long timeout, zero retries and a backoff multiplier of 1, so the cancellation
        // POST is sent once and is not repeated after a timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
                0,
                1f));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Appends the session query from QueryBuilder to the cancellation endpoint, stores the result
     * in url, then posts data.
     */
    public void requestCancellation(JSONObject data) {
        url = "https://api.busline.example/service/wsapi/commuter/cancellation";

        QueryBuilder qb = new QueryBuilder();
        String query = qb.sessionQuery();

        url += query;

        sendCancelRequest(data);
    }

    public void handleCancelResponse(JSONObject response) {
        try {
            // statusCode must be a JSON integer. Any other type makes the cast throw, which the
            // catch at the end handles by printing it and changing nothing.
            int status = (int) response.get("statusCode");
            if (status == 200) {
                // Columns shared by every per-route row: the order id and the refund fields. Each
                // field is added only when it is present and non-empty.
                ContentValues values = new ContentValues();
                if (response.has("orderId")) {
                    values.put("_id", response.getString("orderId"));
                }

                if (response.has("refundState") && response.getString("refundState") != null && !response.getString("refundState").equalsIgnoreCase("")) {
                    values.put("refundState", response.getString("refundState"));
                }

                if (response.has("refundAmount") && response.getString("refundAmount") != null && !response.getString("refundAmount").equalsIgnoreCase("")) {
                    values.put("refundAmount", response.getString("refundAmount"));
                }

                if (response.has("refundId") && response.getString("refundId") != null && !response.getString("refundId").equalsIgnoreCase("")) {
                    values.put("refundId", response.getString("refundId"));
                }

                // cancelled_dates is required. Without it getJSONArray throws and no rows are
                // written.
                JSONArray cancelledDatesArray = response.getJSONArray("cancelled_dates");
                // Joins the dates for each route with commas and skips entries that lack route_id.
                // Example: entries (route 7, date A), (route 7, date B) and (route 9, date C) give
                // 7 -> "A,B" and 9 -> "C".
                Map<Integer, String> cancellationDates = new HashMap<>();
                for (int i = 0; i < cancelledDatesArray.length(); i++) {
                    JSONObject jObj = cancelledDatesArray.getJSONObject(i);
                    if (jObj.has("route_id")) {
                        if (cancellationDates.containsKey(jObj.getInt("route_id"))) {
                            String cancel_date = cancellationDates.get(jObj.getInt("route_id")) + "," + jObj.getString("cancel_date");
                            cancellationDates.put(jObj.getInt("route_id"), cancel_date);
                        } else {
                            cancellationDates.put(jObj.getInt("route_id"), jObj.getString("cancel_date"));
                        }
                    }
                }

                // Builds one row per distinct route. Each row copies the shared columns and adds
                // that route's id and joined dates. Row order follows HashMap iteration.
                ContentValues[] cancelValues = new ContentValues[cancellationDates.size()];
                int index = 0;
                for (Integer route_id : cancellationDates.keySet()) {
                    ContentValues cancel_value = new ContentValues(values);
                    cancel_value.put("route_id", route_id);
                    cancel_value.put("cancel_date", cancellationDates.get(route_id));
                    cancelValues[index] = cancel_value;
                    index++;
                }

                // Updates the row matching this order id and route id. When no row matched (m ==
                // 0), the same values are inserted as a new row instead.
                for (int i = 0; i < cancelValues.length; i++) {
                    String w = "_id=" + response.getString("orderId") + " AND route_id=" + cancelValues[i].getAsString("route_id");
                    int m = activity.getApplicationContext().getContentResolver().update(CommuterContract.CANCEL_PASS_URI, cancelValues[i], w,
                            null);
                    if (m == 0) {
                        try {
                            activity.getApplicationContext().getContentResolver().insert(CommuterContract.CANCEL_PASS_URI, cancelValues[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Queries all cancel-pass rows and closes the cursor at once without reading from
                // it.
                Cursor cursor = activity.getContentResolver().query(CommuterContract.CANCEL_PASS_URI,
                        null,
                        null,
                        null,
                        null);
                if (cursor != null) {
                    cursor.close();
                }

                Intent i = new Intent(activity, TransactionStatus.class);
                // refundAmount, refundId and orderId are read here without has() checks. If a
                // success reply lacks them, this throws before the status screen opens, although
                // the rows above are already written.
                i.putExtra("refundAmount", response.getDouble("refundAmount"));
                i.putExtra("refundId", response.getString("refundId"));
                i.putExtra("transactionId", response.getString("orderId"));
                i.putExtra("isFromPassCancellation", true);
                i.putExtra("is_cancelled", true);
                activity.startActivity(i);
                // Finishing the cancel screen removes it from the back stack behind
                // TransactionStatus.
                activity.finish();
            } else if (status == 400) {
                // For status 400 the server's own errorMsg is shown. Any other status shows the
                // generic cancellation error string.
                Toast.makeText(activity, response.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.pass_cancel_server_error), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
