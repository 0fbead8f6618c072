/*
 * Landing screen for door-to-door rides tied to booked bus passes. onCreate hides the content,
 * then fetchRideDetails builds a rideDetails request from one or two pass references, taken from a
 * deep-link query or from intent extras, and hands it to DToDDetailLoader. onRideDetailsResult
 * takes the JSON result, stores it along with its serviceType, stop sides and dates, fills the
 * promotional texts and reveals the content. The submit button opens DToDChooseRide when
 * serviceType is "both" and DToDUserDetailActivity otherwise, both with request code 1311, and a
 * 101 result from either finishes this screen with 101.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.booking3.DToDDetailLoader;
import app.social.login.BaseActivity;
import app.util.AnalyticsTracker;
import app.util.AppUtils;

import com.obretor.commuter.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DToDDetailActivity extends BaseActivity implements View.OnClickListener {

    private NestedScrollView scrollView;
    private TextView locationText, statusText, detailText, noteText, questionText, subtitleText, guaranteeText, submitButton;

    /**
     * These are filled only by onRideDetailsResult. The two travel dates are set only for
     * serviceType "both", and serviceType stays "" until a response arrives, so a tap before then
     * routes to openUserDetail.
     */
    private String onwardTravelDate, returnTravelDate, rideResponse, serviceType = "";
    /**
     * Stop sides forwarded to DToDChooseRide. Which JSON field feeds each one depends on
     * serviceType and on the first ride's pickDropType.
     */
    private String pickStopSide = "", dropStopSide = "";

    private String resultKey = "checkout_result";

    private void initViews() {
        scrollView = findViewById(R.id.nsv_main);
        // The content stays hidden until onRideDetailsResult runs. If no request is sent because
        // the onward reference is empty, it stays hidden.
        scrollView.setVisibility(View.GONE);

        locationText = findViewById(R.id.tv_location_text);
        statusText = findViewById(R.id.tv_text5);
        detailText = findViewById(R.id.tv_text_6);
        noteText = findViewById(R.id.tv_text_7);
        questionText = findViewById(R.id.tv_text_1);
        subtitleText = findViewById(R.id.tv_text_2);
        guaranteeText = findViewById(R.id.tv_text_3);
        submitButton = findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_d_to_d_detail);

        initViews();

        setToolbarTitle(getString(R.string.d_to_d_text));
        setupToolbar();

        fetchRideDetails();

        attachScrollView(scrollView);
    }

    private void fetchRideDetails() {
        String pass1 = "";
        String pass2 = "";

        // A deep link supplies only p1, so that path never sends a return pass. Otherwise both
        // references come from the extras, which must then be present.
        if (getIntent().getData() != null) {
            pass1 = getIntent().getData().getQueryParameter("p1");
        } else {
            pass1 = getIntent().getExtras().getString("PASS_REF_ONE");
            pass2 = getIntent().getExtras().getString("PASS_REF_TWO");
        }

        // Example: references X1 and X2 produce rideDetails?onwardPassRef=X1&returnPassRef=X2.
        // With an empty second reference only onwardPassRef is sent, and an empty or null first
        // reference skips the request.
        if (!TextUtils.isEmpty(pass1)) {
            String url = "https://api.ridelink.example/ridelink/wsapi/cab/rideDetails";
            String params = "";

            params = "?onwardPassRef=" + pass1;
            if (!TextUtils.isEmpty(pass2)) {
                params += "&returnPassRef=" + pass2;
            }

            url += params;
            new DToDDetailLoader(this).requestDetail(url);
        }

        // The button label is set whether or not a request was made.
        submitButton.setText(getString(R.string.book_d_to_d_now));
    }

    /**
     * This method will open multiple options screen to choose for user
     */
    private void openChooseRide() {
        // Forwards the stored response and dates, plus this screen's own D_TO_D_DATA and
        // isShowBookPassCall extras; the flag defaults to false when absent.
        Intent intent = new Intent(this, DToDChooseRide.class);
        intent.putExtra("TRAVEL_DATE_ONE_WAY", onwardTravelDate);
        intent.putExtra("TRAVEL_DATE_RETURN", returnTravelDate);
        intent.putExtra("LOCATION_ONE", pickStopSide);
        intent.putExtra("LOCATION_TWO", dropStopSide);
        intent.putExtra("RESPONSE", rideResponse);
        intent.putExtra("D_TO_D_DATA", getIntent().getStringExtra("D_TO_D_DATA"));
        intent.putExtra("isShowBookPassCall", getIntent().getBooleanExtra("isShowBookPassCall", false));
        startActivityForResult(intent, 1311);
    }

    private void openUserDetail() {
        //we have already rejected the case when we have both serviceType in rides
        String rideClickedOn = "P";
        // The comparison ignores case, so "firstMile" maps to option "D". Every other type,
        // including "lastMile" and the empty default, maps to "P".
        if (serviceType.equalsIgnoreCase("firstmile")) {
            rideClickedOn = "D";
        }

        Intent intent = new Intent(this, DToDUserDetailActivity.class);
        intent.putExtra("RIDE_OPTION", rideClickedOn);
        intent.putExtra("RESPONSE", rideResponse);
        intent.putExtra("isShowBookPassCall", getIntent().getBooleanExtra("isShowBookPassCall", false));
        startActivityForResult(intent, 1311);
    }

    private void trackCheckout(){
        new AnalyticsTracker(this).logD2dBookNow(resultKey);
    }

    private void sendRideDetails(JSONObject rideDetailsResponse){
        new AnalyticsTracker(this).logD2dLandingPageLoad(rideDetailsResponse);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On 101, this screen propagates the result and finishes, the same way DToDChooseRide
        // does, so the chain of screens unwinds.
        if (requestCode == 1311 && resultCode == 101) {
            setResult(101);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (submitButton.getId() == v.getId()) {
            //if both D and P options are open then move to next screen, else move to next
            if (serviceType.equalsIgnoreCase("both")) {
                openChooseRide();
            } else {
                openUserDetail();
            }

            // Analytics logs the fixed resultKey after navigation has started, whichever screen
            // was opened.
            trackCheckout();
        }
    }

    /**
     * Receives the rideDetails response. On failure it shows a server-error dialog through
     * AppUtils, and nothing else here runs.
     */
    public void onRideDetailsResult(boolean success, JSONObject rideDetails) {
        if (!success) {
            AppUtils.showErrorDialogAndFinish(this, getString(R.string.server_error));

        } else {

            // These defaults apply when the response brings its own text1 or names no known
            // serviceType. In those cases the status and guarantee lines keep these texts, while
            // the location, detail and note lines end up blank.
            String locationText3 = "";
            String textText5 = "Your bus is booked";
            String detailText6 = "";
            String noteText7 = "";

            String text1 = "";
            String text2 = "";
            String text3 = "The connection is guaranteed so you'll never miss the bus";

            try {
                scrollView.setVisibility(View.VISIBLE);

                // A null result still reveals the content and reaches sendRideDetails, but no text
                // is changed.
                if (rideDetails != null) {
                    rideResponse = rideDetails.toString();
                    serviceType = rideDetails.optString("serviceType", "");

                    // getJSONArray throws when rideDetails is absent. The catch then skips every
                    // setText and the analytics call.
                    JSONArray ridePickDrops = rideDetails.getJSONArray("rideDetails");
                    // An empty array leaves all views with their current text.
                    if (ridePickDrops.length() > 0) {

                        text1 = rideDetails.optString("text1", "");
                        text2 = rideDetails.optString("text2", "");

                        // Server-supplied text1 takes priority. When it is non-empty, none of the
                        // serviceType branches run, so only text1 and text2 come from the
                        // response.
                        if (TextUtils.isEmpty(text1)) {
                            //If first mile is open then show this message
                            if (serviceType.equalsIgnoreCase("firstMile")) {
                                textText5 = "Your bus is booked";
                                // The firstMile and lastMile branches build the same texts. The
                                // wording depends only on whether the first ride is a pick-up
                                // ("D") or a drop-off.
                                if (ridePickDrops.getJSONObject(0).optString("pickDropType").equalsIgnoreCase("D")) {
                                    locationText3 = "SAVE MONEY ON YOUR RIDE TO \n" + ridePickDrops.getJSONObject(0).optString("pickStopName") + " BUS STOP";
                                    noteText7 = "Get picked up and driven to the bus stop in " + ridePickDrops.getJSONObject(0).optString("pickStopName");
                                    detailText6 = "RideLink Door<To>Door is your first mile connection";
                                    text2 = "Tell us where to pick you up and book a ride";
                                    text1 = "So, how are you getting to the bus stop in " + ridePickDrops.getJSONObject(0).optString("pickStopName") + "?";
                                    // Only one of pickStopSide and dropStopSide is set in these
                                    // branches; the other keeps its previous value.
                                    pickStopSide = ridePickDrops.getJSONObject(0).optString("pickStopSide");

                                } else {
                                    locationText3 = "SAVE MONEY ON YOUR RIDE FROM \n" + ridePickDrops.getJSONObject(0).optString("dropStopName") + " BUS STOP";
                                    noteText7 = "Hop on the bus to " + ridePickDrops.getJSONObject(0).optString("dropStopName") + " and enjoy the ride";
                                    detailText6 = "RideLink Door<To>Door is your last mile connection";
                                    text2 = "Tell us where you're going and book a ride";
                                    text1 = "Do you want a ride from the bus stop when you get to " + ridePickDrops.getJSONObject(0).optString("dropStopName") + "?";
                                    dropStopSide = ridePickDrops.getJSONObject(0).optString("dropStopSide");
                                }

                            }

                            //If last mile is open then show this message
                            if (serviceType.equalsIgnoreCase("lastMile")) {
                                textText5 = "Your bus is booked";
                                if (ridePickDrops.getJSONObject(0).optString("pickDropType").equalsIgnoreCase("D")) {
                                    locationText3 = "SAVE MONEY ON YOUR RIDE TO \n" + ridePickDrops.getJSONObject(0).optString("pickStopName") + " BUS STOP";
                                    noteText7 = "Get picked up and driven to the bus stop in " + ridePickDrops.getJSONObject(0).optString("pickStopName");
                                    detailText6 = "RideLink Door<To>Door is your first mile connection";
                                    text2 = "Tell us where to pick you up and book a ride";
                                    text1 = "So, how are you getting to the bus stop in " + ridePickDrops.getJSONObject(0).optString("pickStopName") + "?";
                                    pickStopSide = ridePickDrops.getJSONObject(0).optString("pickStopSide");

                                } else {
                                    locationText3 = "SAVE MONEY ON YOUR RIDE FROM \n" + ridePickDrops.getJSONObject(0).optString("dropStopName") + " BUS STOP";
                                    noteText7 = "Hop on the bus to " + ridePickDrops.getJSONObject(0).optString("dropStopName") + " and enjoy the ride";
                                    detailText6 = "RideLink Door<To>Door is your last mile connection";
                                    text2 = "Tell us where you're going and book a ride";
                                    text1 = "Do you want a ride from the bus stop when you get to " + ridePickDrops.getJSONObject(0).optString("dropStopName") + "?";
                                    dropStopSide = ridePickDrops.getJSONObject(0).optString("dropStopSide");
                                }

                            }

                            //If both D and P options are open then show this message
                            if (serviceType.equalsIgnoreCase("both")) {
                                // This branch reads entry 1, so "both" needs at least two rides.
                                // With only one, getJSONObject(1) throws and no view is updated.
                                if (ridePickDrops.getJSONObject(0).optString("pickDropType").equalsIgnoreCase("D")) {
                                    locationText3 = "SAVE MONEY ON YOUR RIDE TO OR FROM \n" + ridePickDrops.getJSONObject(0).optString("pickStopName") + " BUS STOP";
                                    detailText6 = "RideLink Door<To>Door rides are your first and last mile connections in " + ridePickDrops.getJSONObject(0).optString("pickStopName");
                                    text1 = "So, how are you getting to and from the bus stop in " + ridePickDrops.getJSONObject(0).optString("pickStopName") + "?";
                                    pickStopSide = ridePickDrops.getJSONObject(0).optString("pickStopSide");
                                    dropStopSide = ridePickDrops.getJSONObject(1).optString("dropStopSide");

                                } else {
                                    locationText3 = "SAVE MONEY ON YOUR RIDE TO OR FROM \n" + ridePickDrops.getJSONObject(0).optString("dropStopName") + " BUS STOP";
                                    detailText6 = "RideLink Door<To>Door rides are your first and last mile connections in " + ridePickDrops.getJSONObject(0).optString("dropStopName");
                                    text1 = "So, how are you getting to and from the bus stop in " + ridePickDrops.getJSONObject(0).optString("dropStopName") + "?";
                                    // When the first ride is a drop-off, the sides are read
                                    // crosswise: pickStopSide takes entry 0's dropStopSide, and
                                    // dropStopSide takes entry 1's pickStopSide.
                                    pickStopSide = ridePickDrops.getJSONObject(0).optString("dropStopSide");
                                    dropStopSide = ridePickDrops.getJSONObject(1).optString("pickStopSide");
                                }

                                text2 = "Available for your departure and arrival";
                                textText5 = "Your buses are booked";

                                // Dates default to an empty string when travelDate is missing.
                                // They are passed to DToDChooseRide for its date line.
                                onwardTravelDate = ridePickDrops.getJSONObject(0).optString("travelDate", "");
                                returnTravelDate = ridePickDrops.getJSONObject(1).optString("travelDate", "");
                                noteText7 = "Enjoy easy, discounted rides to and from the bus stop";
                            }
                        }

                        //assign which ever value we add from the result
                        questionText.setText(text1);
                        subtitleText.setText(text2);
                        guaranteeText.setText(text3);

                        //change the view as per the response
                        locationText.setText(locationText3);
                        statusText.setText(textText5);
                        detailText.setText(detailText6);
                        noteText.setText(noteText7);
                    }
                }

                // Analytics is sent after the views are filled. It is also sent when rideDetails
                // is null, in which case null is passed on.
                sendRideDetails(rideDetails);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
    }
}
