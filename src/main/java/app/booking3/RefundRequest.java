/*
 * Asks the backend for the refund breakdown of one pass and acts on the statusCode inside the
 * reply body. A 400 goes to the listener. A 200 with card and wallet amounts opens the
 * cancellation flow through AppUtils.startTicketCancellation. A 410 opens CancellationStatus
 * flagged as a refund error. Other codes, and HTTP failures handled by VolleyErrorHandler, produce
 * no listener call.
 */
package app.booking3;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.activity.CancellationStatus;
import com.obretor.commuter.models.TripSchedule;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;
import app.util.VolleyErrorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefundRequest {
    private TripSchedule cdData;
    private Activity activity;
    /**
     * Set only by the six-argument constructor, and used only for 400 replies.
     */
    public ResponseCallback listener = null;
    /**
     * transportProvider and isPartner are used only as extras for the CancellationStatus screen
     * opened on 410.
     */
    String transportProvider;
    boolean isPartner;
    private String passReference;
    public RefundRequest(Activity act , String passReference, TripSchedule cdData) {
        this.activity = act;
        this.passReference = passReference;
        this.cdData = cdData;
    }
    public RefundRequest(Activity act ,boolean isPartner, String transportProvider,String passReference, TripSchedule cdData,ResponseCallback listener) {
        this.activity = act;
        this.passReference = passReference;
        this.cdData = cdData;
        this.listener = listener;
        this.isPartner = isPartner;
        this.transportProvider = transportProvider;
    }

    /**
     * Sends nothing when no user id is stored (the preference defaults to 0). The pass reference
     * is appended as a pass_reference parameter after the session query.
     */
    public void requestRefund() {
        long userId = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
        if (userId > 0) {
            String topologyType = "medium";
            String restUrl = "https://api.transit.example/app/wsapi/commuter/refund/"+topologyType+
                    new QueryBuilder().sessionQuery();
            String url = restUrl + "&pass_reference="+this.passReference;
            // Method 0 is GET. No retry policy or header override is set on this request.
            final JsonObjectRequest cancelReq = new JsonObjectRequest(0,
                    url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try{
                                // getInt throws when statusCode is absent, which ends in the catch
                                // with no action. Codes other than 400, 200 and 410 fall through
                                // silently.
                                int statusCode= response.getInt("statusCode");
                                JSONArray cardinfoArr= new JSONArray();
                                if(statusCode==400) {
                                    listener.onResult(response,statusCode);
                                }else if(statusCode==200) {
                                    // A 200 reply missing either card or wallet does nothing.
                                    if(response.has("card") && response.has("wallet")){
                                        // card, wallet and actual are read with getInt, so
                                        // fractional amounts are truncated (12.75 becomes 12).
                                        // walletAmount and cardAmount keep their decimals through
                                        // getDouble.
                                        int cardAmount = response.getInt("card");
                                        int walletAmount = response.getInt("wallet");
                                        // When absent, the optional fields default to 0, 0.0,
                                        // empty text, a null msgCode and an empty cardInfos array.
                                        int totalAmount=0;
                                        double twalletAmount=0.0;
                                        double tcardAmount=0.0;
                                        String cardLastDigit="";
                                        String currency ="";
                                        String msgCode = null;
                                        if(response.has("actual")){
                                            totalAmount= response.getInt("actual");
                                        }
                                        if(response.has("walletAmount")){
                                            twalletAmount= response.getDouble("walletAmount");
                                        }
                                        if(response.has("cardAmount")){
                                            tcardAmount= response.getDouble("cardAmount");
                                        }
                                        if(response.has("lastFourDigit")){
                                            cardLastDigit= response.getString("lastFourDigit");
                                        }
                                        if(response.has("currency")){
                                            currency= response.getString("currency");
                                        }
                                        if(response.has("cardInfos")){
                                            cardinfoArr=response.getJSONArray("cardInfos");
                                        }

                                        if(response.has("msgCode")){
                                            msgCode= response.getString("msgCode");
                                        }

                                        new AppUtils().startTicketCancellation(getActivity(RefundRequest.this), cardAmount, walletAmount, getCdData(RefundRequest.this),
                                                msgCode,totalAmount,tcardAmount,twalletAmount,cardLastDigit,currency,cardinfoArr);

                                    }
                                }else if(statusCode==410){
                                    // Opens the cancellation status screen in its refund-error
                                    // state, carrying the trip data and the partner details.
                                    Intent i = new Intent(getActivity(RefundRequest.this), CancellationStatus.class);
                                    i.putExtra("isRefundError", true);
                                    i.putExtra("cdData", getCdData(RefundRequest.this));
                                    i.putExtra("isPartner",isPartner);
                                    i.putExtra("transPortProvider",transportProvider);
                                    getActivity(RefundRequest.this).startActivity(i);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Show error message to the user
                            VolleyErrorHandler errorHndlr = new VolleyErrorHandler(getActivity(RefundRequest.this));
                            errorHndlr.handleError(error);
                        }
                    }) {
            };
            AppController.getInstance().addToRequestQueue(cancelReq);
        }
    }

    /**
     * Static accessors through which the anonymous callbacks reach the private activity and cdData
     * fields.
     */
    static Activity getActivity(RefundRequest refundRequest) {
        return refundRequest.activity;
    }

    static TripSchedule getCdData(RefundRequest refundRequest) {
        return refundRequest.cdData;
    }
}
