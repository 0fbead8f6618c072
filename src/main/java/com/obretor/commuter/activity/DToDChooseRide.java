/*
 * Lets the rider pick which of two upcoming door-to-door rides to book. The RESPONSE extra holds a
 * JSON object whose rideDetails array needs at least two entries; showRideDetails labels the first
 * two options from entries 0 and 1 and lists both travel dates. Taps on the three radio images
 * record the choice in selectedRideOption. Proceed trims rideDetails to match, starts
 * DToDUserDetailActivity with request code 1311 and logs the choice. A 101 result from that screen
 * is passed back to this activity's caller, and then this screen finishes.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.social.login.BaseActivity;
import app.util.AnalyticsTracker;
import app.util.AppUtils;

import com.obretor.commuter.R;
import com.obretor.commuter.widget.CustomTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DToDChooseRide extends BaseActivity implements View.OnClickListener {

    /**
     * Holds "D", "P" or "both" for options 1, 2 and 3. It starts as "D", so pressing Proceed
     * without a tap drops the second ride.
     */
    private String selectedRideOption = "D";
    private CustomTextView upcomingRidesText, rideOption1Text, rideOption2Text, rideOption3Text, proceedButton;
    private ImageView rideOption1Radio, rideOption2Radio, rideOption3Radio;

    private void initViews() {
        upcomingRidesText = findViewById(R.id.tv_upcoming_rides);
        rideOption1Radio = findViewById(R.id.rb_ride_option_1);
        rideOption1Text = findViewById(R.id.tv_ride_option_1);
        rideOption2Radio = findViewById(R.id.rb_ride_option_2);
        rideOption2Text = findViewById(R.id.tv_ride_option_2);
        rideOption3Radio = findViewById(R.id.rb_ride_option_3);
        rideOption3Text = findViewById(R.id.tv_ride_option_3);
        proceedButton = findViewById(R.id.tv_btn_proceed);

        rideOption1Radio.setOnClickListener(this);
        rideOption2Radio.setOnClickListener(this);
        rideOption3Radio.setOnClickListener(this);
        proceedButton.setOnClickListener(this);
    }

    private void showRideDetails() {
        Bundle extras = getIntent().getExtras();
        String oneWayDate = extras.getString("TRAVEL_DATE_ONE_WAY");
        String roundTripDate = extras.getString("TRAVEL_DATE_RETURN");
        String responseData = extras.getString("RESPONSE");

        JSONObject data;
        JSONArray rideDetailsArray;
        JSONObject ridePickDrop0, ridePickDrop1;
        try {
            data = new JSONObject(responseData);
            rideDetailsArray = data.getJSONArray("rideDetails");
            ridePickDrop0 = rideDetailsArray.getJSONObject(0);
            // getJSONObject(1) throws when fewer than two rides come back. The catch then leaves
            // both option labels unset, but the date line below is still written.
            ridePickDrop1 = rideDetailsArray.getJSONObject(1);

            // A pickDropType of "D" (in any case) labels the ride as a pick-up using pickStopSide.
            // Any other value, including a missing one, labels it as a drop-off using
            // dropStopSide.
            if (ridePickDrop0.optString("pickDropType").equalsIgnoreCase("D")) {
                String pickUpLine = "Schedule pick-up to " + ridePickDrop0.optString("pickStopSide");
                rideOption1Text.setText(pickUpLine);
            }else{
                String pickUpLine = "Schedule drop-off from " + ridePickDrop0.optString("dropStopSide");
                rideOption1Text.setText(pickUpLine);
            }



            if (ridePickDrop1.optString("pickDropType").equalsIgnoreCase("D")) {
                String pickUpLine = "Schedule pick-up to " + ridePickDrop1.optString("pickStopSide");
                rideOption2Text.setText(pickUpLine);
            }else{
                String pickUpLine = "Schedule drop-off from " + ridePickDrop1.optString("dropStopSide");
                rideOption2Text.setText(pickUpLine);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String dateLine = "You have two upcoming rides with us on\n" + AppUtils.formatDateShort(oneWayDate) + " and " + AppUtils.formatDateShort(roundTripDate);
        upcomingRidesText.setText(dateLine);
    }

    /**
     * Parses the D_TO_D_DATA and RESPONSE extras and hands both to
     * AnalyticsTracker.logD2dRideChoice. If either extra is missing or is not valid JSON, the log
     * call is skipped and no error leaves this method.
     */
    private void sendBookingData() {
        try {
            String dToDBookingData = getIntent().getExtras().getString("D_TO_D_DATA");
            String responseData = getIntent().getExtras().getString("RESPONSE");

            JSONObject rideDetails = new JSONObject(responseData);
            JSONObject bookData = new JSONObject(dToDBookingData);

            new AnalyticsTracker(this).logD2dRideChoice(rideDetails, bookData);

        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d_to_d_choose_ride);

        initViews();


        setToolbarTitle(getString(R.string.choose_ride));

        showRideDetails();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1311 matches the request code used with startActivityForResult. Passing 101 upward lets
        // each screen in the booking chain close in turn; DToDDetailActivity handles 101 the same
        // way.
        if (requestCode == 1311 && resultCode == 101) {
            setResult(101);
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        if (rideOption1Radio.getId() == v.getId()) {
            rideOption1Radio.setImageResource(R.drawable.radio_selected);
            rideOption2Radio.setImageResource(R.drawable.radio);
            rideOption3Radio.setImageResource(R.drawable.radio);
            selectedRideOption = "D";

        } else if (rideOption2Radio.getId() == v.getId()) {
            rideOption1Radio.setImageResource(R.drawable.radio);
            rideOption2Radio.setImageResource(R.drawable.radio_selected);
            rideOption3Radio.setImageResource(R.drawable.radio);
            selectedRideOption = "P";

        } else if (rideOption3Radio.getId() == v.getId()) {
            rideOption1Radio.setImageResource(R.drawable.radio);
            rideOption2Radio.setImageResource(R.drawable.radio);
            rideOption3Radio.setImageResource(R.drawable.radio_selected);
            selectedRideOption = "both";

        } else if (proceedButton.getId() == v.getId()) {

            try {
                String responseData = getIntent().getExtras().getString("RESPONSE");
                // The response is re-parsed from the extra on each tap. Trimming therefore never
                // alters the stored string, and repeated taps start again from the full list.
                JSONObject object = new JSONObject(responseData);

                //remove the ride item that was not chosen
                if (selectedRideOption.equalsIgnoreCase("D")) {
                    object.getJSONArray("rideDetails").remove(1);
                } else if (selectedRideOption.equalsIgnoreCase("P")) {
                    object.getJSONArray("rideDetails").remove(0);
                }

                Intent intent = new Intent(this, DToDUserDetailActivity.class);
                intent.putExtra("RESPONSE", object.toString());
                intent.putExtra("RIDE_OPTION", selectedRideOption);
                intent.putExtra("isShowBookPassCall", getIntent().getExtras().getBoolean("isShowBookPassCall"));
                startActivityForResult(intent, 1311);

                // Analytics is sent only after the next screen has been started. sendBookingData
                // catches its own exceptions, so they never reach the catch below.
                sendBookingData();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
