/*
 * Fetches a stop-specific price for a chosen route. Depending on the direction and the shared
 * order state, it then opens checkout, asks for a return route, or repeats the last search.
 * fetchPrice shows a blocking dialog and sends a GET whose query carries the URL-encoded request
 * JSON, using the headers held by AppController. handlePriceResponse writes the price and ids into
 * AppController.orderInfo and navigates. An up-leg reply may broadcast a return-route request and,
 * for one date comparison result, call retrySearch. retrySearch rewrites the stored search JSON's
 * date, refreshes country headers and starts the search again. All booking state lives in the
 * global orderInfo, so later screens read what is written here.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.PickDropStopSelectionActivity;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;
import app.util.VolleyErrorHandler;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PricingHandler {
    /**
     * Used as a plain context for intents, dialogs and toasts. It is also cast to
     * PickDropStopSelectionActivity to re-enable the select button, log analytics and finish the
     * screen.
     */
    Context context;
    /**
     * When false, the accepted up-leg paths cast context to PickDropStopSelectionActivity without
     * a type check, so the caller must pass that activity.
     */
    boolean isReturn;
    /**
     * Optional voucher forwarded to checkout as a string extra; when null, no extra is added.
     */
    JSONObject voucherJson;

    public PricingHandler(Context context, boolean isReturn, JSONObject voucherJson){
        this.context = context;
        this.isReturn = isReturn;
        this.voucherJson = voucherJson;
    }

    /**
     * Sends the last search again. The stored JSON comes from the selected route: getVehicleNumber
     * when the order is approved, getRouteCode otherwise. If the JSON has a date key, the date is
     * replaced by orderInfo.getTimeZone for a down remark and by getCurrency otherwise. The JSON
     * is then URL-encoded into the search query, with the user id in the path. Any failure, such
     * as text that is not JSON, is printed and nothing is sent.
     */
    private void retrySearch(){
        try{
            String json;
            if(AppController.orderInfo.getApproved()){
                json = AppController.getInstance().getSelectedRoute().getVehicleNumber();
            }else{
                json = AppController.getInstance().getSelectedRoute().getRouteCode();
            }
            OrderInfo orderInfo = AppController.orderInfo;

            // A null stored value means there is no search to repeat.
            if (json!=null){
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("date")){
                    String date;
                    if (orderInfo.getRemark()!=null && orderInfo.getRemark().equalsIgnoreCase("down")){
                        date = orderInfo.getTimeZone();
                    }else{
                        date = orderInfo.getCurrency();
                    }
                    jsonObject.put("date", date);
                }
                json = jsonObject.toString();
                // Falls back to 0 when no user id is stored, so the path then ends in 0.
                String userId = new Long(AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY,0)).toString();
                String url = "https://api.transit.example/transit/wsapi/commuter/search/intercity/v2/" + userId;
                String query = "&query="+ URLEncoder.encode(json,"UTF-8");
                url += new QueryBuilder().sessionQuery() + query;
                String finalUrl = url;
                // The country headers are fetched and stored in AppController before the search is
                // started. The context is cast to Activity for the search handler.
                AppUtils.fetchCountryHeaders(context, new MapResultListener() {
                    @Override
                    public void onMapResult(HashMap<String, String> result) {
                        AppController.getInstance().setHeaders(result);
                        new SearchResultHandler((Activity) context).requestSearch(finalUrl,true, null, null, null);
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Status 204 means there is no stop-specific price: the select button is re-enabled and a
     * toast is shown. Other non-200 codes show a server error. The dialog is dismissed even if an
     * exception was thrown first.
     */
    public void handlePriceResponse(JSONObject response, String phone, String direction, ProgressDialog progressDialog, String currency, RouteSelectionData tag1, RouteSelectionData tag2){
        // Status 200 stores the price and navigates; the other codes only re-enable the button and
        // show a toast.
        try {
            // A reply without statusCode throws here and goes to the catch, which re-enables the
            // button and closes the dialog without a toast.
            int status = response.getInt("statusCode");
            if (status == 200) {
                double price = 0;
                int driverId=0;
                long updatedAt=0;
                // With no pricing object, price and both ids stay 0 and navigation still goes
                // ahead.
                JSONObject pricingObject = response.has("pricing") && !response.isNull("pricing") ? response.getJSONObject("pricing") : null;
                if (pricingObject != null) {
                    // The three reads are separate ifs, so any subset of pass_amount, pass_id and
                    // route_id may be present.
                    if (pricingObject.has("pass_amount")) {
                        price = pricingObject.getDouble("pass_amount");
                    } if (pricingObject.has("pass_id")) {
                        // pass_id ends up in driverId and route_id in updatedAt. The down leg
                        // stores them with setDriverId and setUpdatedAt, and the up leg with
                        // setRideId and setCreatedAt.
                        driverId = pricingObject.getInt("pass_id");
                    }if (pricingObject.has("route_id")) {
                        updatedAt = pricingObject.getLong("route_id");
                    }
                }
                OrderInfo orderInfo = AppController.orderInfo;
                // Set on every 200 reply, before either direction branch runs.
                orderInfo.setCancelled(true);

                // The down leg is the last pricing step: it stores its values through the down-leg
                // setters, marks round trip and opens checkout with both route tags.
                if(direction.equalsIgnoreCase("down")){

                    orderInfo.setFinalPrice(price);
                    orderInfo.setDriverId(driverId);
                    orderInfo.setUpdatedAt(updatedAt);
                    orderInfo.setCustomerPhone(phone);
                    orderInfo.setRoundTrip(true);

                    Intent intent = new Intent(context, CheckOutActivity.class);
                    intent.putExtra("currency", currency);
                    intent.putExtra("getTaggedData",tag1);
                    intent.putExtra("returnGetTaggedData",tag2);
                    if(voucherJson!=null) {
                        intent.putExtra("voucherJsonObject", voucherJson.toString());
                    }

                    ((Context)context).startActivity(intent);

                    // Finishing the selection screen keeps it off the back stack behind checkout;
                    // other contexts stay open.
                    if (((Context)context) instanceof PickDropStopSelectionActivity){
                        ((PickDropStopSelectionActivity)context).logRouteSelectionAnalytics(direction);
                        ((PickDropStopSelectionActivity)context).finish();
                    }

                }else { //this is for up direction........
                    // The phone argument is stored with setCustomerName on this leg, while the
                    // down leg uses setCustomerPhone.
                    orderInfo.setRideId(driverId);
                    orderInfo.setCreatedAt(updatedAt);//set route id here.......
                    orderInfo.setOriginalPrice(price);
                    orderInfo.setCustomerName(phone);

                    // For an accepted order, status 1 together with approval opens checkout with
                    // the up tag only; any other combination sends the user on to pick a return
                    // route.
                    if (AppController.orderInfo.getAccepted()) {
                        if (orderInfo.getStatus() == 1 && orderInfo.getApproved()) {

                            Intent intent = new Intent(context, CheckOutActivity.class);
                            intent.putExtra("getTaggedData", tag1);
                            intent.putExtra("currency", currency);
                            if(voucherJson!=null) {
                                intent.putExtra("voucherJsonObject", voucherJson.toString());
                            }
                            ((Context)context).startActivity(intent);

                            if(!isReturn){
                                ((PickDropStopSelectionActivity)context).logRouteSelectionAnalytics(direction);
                                ((PickDropStopSelectionActivity)context).finish();}
                        } else {
                            if(AppController.orderInfo.getApproved()) {
                                AppUtils appUtils = new AppUtils();
                                // Only result 3 from compareTripDates repeats the search and
                                // clears the round-trip flag; other results go straight to the
                                // broadcast.
                                int result = appUtils.compareTripDates();
                                if (result == 3) {
                                    retrySearch();
                                    orderInfo.setRoundTrip(false);

                                }
                            }

                            // Restricting the broadcast to this app's package means only its own
                            // receivers get the return-route request.
                            Intent intent = new Intent("com.obretor.commuter.RETURN");
                            intent.setPackage(((Context)context).getPackageName());
                            intent.putExtra("isReturnRouteSelection",true);
                            intent.setPackage(((Context)context).getPackageName());
                            ((Context)context).sendBroadcast(intent);

                            if(!isReturn){
                                ((PickDropStopSelectionActivity)context).logRouteSelectionAnalytics(direction);
                                ((PickDropStopSelectionActivity)context).finish();}
                        }
                    } else {
                        // An order that is not accepted opens checkout straight away with only the
                        // up-leg tag.
                        Intent intent = new Intent(context, CheckOutActivity.class);
                        intent.putExtra("currency", currency);
                        intent.putExtra("getTaggedData", tag1);
                        if(voucherJson!=null) {
                            intent.putExtra("voucherJsonObject", voucherJson.toString());
                        }

                        ((Context)context).startActivity(intent);

                        if (((Context)context) instanceof PickDropStopSelectionActivity){
                            ((PickDropStopSelectionActivity)context).logRouteSelectionAnalytics(direction);
                            ((PickDropStopSelectionActivity)context).finish();
                        }
                    }
                }

            } else if (status == 204) {
                // Re-enabling the button lets the user choose other stops after the 204 toast.
                if (((Context)context) instanceof PickDropStopSelectionActivity){
                    ((PickDropStopSelectionActivity)context).enableSelectButton();
                }
                Toast.makeText(((Context)context), ((Context)context).getResources().getString(R.string.stop_specific_pricing_error_toast), Toast.LENGTH_SHORT).show();
            } else {
                if (((Context)context) instanceof PickDropStopSelectionActivity){
                    ((PickDropStopSelectionActivity)context).enableSelectButton();
                }
                Toast.makeText(((Context)context), ((Context)context).getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            // Placed after all three status branches so the dialog closes whichever one ran.
            if (context != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }catch(Exception e){
            e.printStackTrace();
            if (((Context)context) instanceof PickDropStopSelectionActivity){
                ((PickDropStopSelectionActivity)context).enableSelectButton();
            }
            if (context != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The dialog is final so both callbacks can close it. tag1 and tag2 are passed on unchanged to
     * handlePriceResponse.
     */
    public void fetchPrice(final String phone, String jsonString, final String direction, final String currency, final RouteSelectionData tag1, RouteSelectionData tag2){
        try{
            String userId = new QueryBuilder().sessionQuery();
            // The session query is appended right after the path, and the encoded JSON follows as
            // an extra parameter beginning with an ampersand.
            String url = "https://api.transit.example/transit/wsapi/commuter/stops/price" + userId;

            String query = "&query="+ URLEncoder.encode(jsonString,"UTF-8");
            url += query;

            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            Log.d("#Dana", "tagged data = "+tag1);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            handlePriceResponse(response,phone,direction,progressDialog,currency,tag1,tag2);
                        }
                    }, new Response.ErrorListener() {

                // On a failed request no navigation happens; the button is re-enabled and the
                // dialog closed so the user can try again.
                @Override
                public void onErrorResponse(VolleyError error) {
                    try
                    {
                        new VolleyErrorHandler(context).handle(error);

                        if (((Context)context) instanceof PickDropStopSelectionActivity){
                            ((PickDropStopSelectionActivity)context).enableSelectButton();
                        }

                        if (context != null && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Sends whatever headers were last stored in AppController, such as the
                    // country headers set by retrySearch.
                    return AppController.getInstance().getHeaders();
                }

            };

            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        }catch(Exception e){

        }
    }

}
