/*
 * Shows the rider details form for one or two scheduled rides and turns it into a TripBooking for
 * the summary screen. onCreate binds the views, then populateFromRideResponse parses the RESPONSE
 * extra: element 0 of rideDetails fills the outbound section and an optional element 1 fills the
 * return section. In each section one location field is locked to the stop side and the other gets
 * place autocomplete. Picking a suggestion runs resolveLocation, which keeps the coordinates in
 * the activity's latitude and longitude fields only if they lie within 5 miles of the fixed stop.
 * The submit button runs validateFields over those fields, then goToTripSummary copies the form
 * and fields into bookingModel before submitBooking logs it.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obretor.commuter.R;
import com.obretor.commuter.models.TripBooking;
import com.obretor.commuter.widget.CustomTextInputEditText;
import com.obretor.commuter.widget.CustomTextView;

import app.places.PlacesApi;
import app.places.PlacesAutoCompleteAdapter;
import app.social.login.SocialLoginActivity;
import app.util.AnalyticsTracker;
import app.util.AppUtils;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the submit button; every other control gets a lambda
 * listener.
 */
public class DToDUserDetailActivity extends SocialLoginActivity implements View.OnClickListener {

    /**
     * Ride objects taken from the rideDetails array. returnRideJson stays null when the array has
     * a single element, and that null decides whether the return section is validated and copied
     * into the booking.
     */
    JSONObject outboundRideJson = null, returnRideJson = null;


    /*VIEWS*/
    private CustomTextView upcomingRidesText, beginTripText, returnTripText, outboundPassengerCount, outboundLuggageCount,
            returnPassengerCount, returnLuggageCount, submitButton;

    private ImageView
            outboundAddPassengerButton, outboundMinusPassengerButton, outboundAddLuggageButton, outboundMinusLuggageButton,
            returnAddPassengerButton, returnMinusPassengerButton, returnAddLuggageButton, returnMinusLuggageButton;

    private TextInputLayout outboundPickUpLayout, outboundArriveLayout, outboundTimeLayout, returnPickUpLayout,
            returnArriveLayout, returnTimeLayout;

    /**
     * Containers whose visibility populateFromRideResponse toggles. The ride containers start
     * hidden and are shown once their ride is read; the hint rows are shown only for pickDropType
     * D.
     */
    private LinearLayout returnTimeHintLayout, outboundTimeHintLayout, returnHintLayout, outboundHintLayout, returnRideContainer, departureRideContainer;

    private MaterialAutoCompleteTextView outboundArriveInput, outboundPickUpInput, returnArriveInput, returnPickUpInput;

    private TextInputEditText outboundTimeInput, returnTimeInput, returnPassengerInput, emailInput, outboundDescriptionInput,
            returnDescriptionInput, countryCodeInput, passengerNameInput;

    private TextInputEditText outboundPassengerInput;

    private CustomTextInputEditText passengerPhoneInput;

    private NestedScrollView scrollView;

    /**
     * rideOption defaults to P but is overwritten from the RIDE_OPTION extra, and the value BOTH
     * switches the banner to the two-ride sentence. The stop, time and eta strings start empty, so
     * the banner builders get empty text rather than null for a ride that is absent.
     */
    private String outboundMasterRouteId, returnMasterRouteId, returnPickDropType, outboundPickDropType,
            outboundPassReference, returnPassReference, rideOption = "P", outboundPickStopName = "", outboundDropStopName = "", outboundTime = "", outboundEta = "", returnPickStopName = "", returnDropStopName = "", returnTime = "", returnEta = "";


    /**
     * Each ride keeps two coordinate pairs: the Alt pair belongs to the pick-up field and the
     * plain pair to the arrive field. One pair is loaded from the ride's latitude and longitude
     * for the locked field, and resolveLocation writes the other. validateFields treats any value
     * below 1, including the zero written before a lookup, as not chosen.
     */
    private double outboundLatitude, outboundLongitude, returnLatitude, returnLongitude, outboundAltLatitude, returnAltLatitude, outboundAltLongitude, returnAltLongitude;
    /**
     * The passenger maxima are also the starting counts, and the counters move only between 1 and
     * these values. Stop and trip ids are copied into the booking.
     */
    private int outboundPassengerMax, returnPassengerMax, outboundStopId, returnStopId, outboundTripId, returnTripId;

    /**
     * The whole parsed response, forwarded as a string to the summary screen and passed to the
     * scheduling analytics event.
     */
    private JSONObject rideResponseJson;

    /**
     * Assigned only in goToTripSummary, so submitBooking must run after it.
     */
    private TripBooking bookingModel;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d_to_d_user_detail);

        // Must run before the steps below, which all read the fields it assigns.
        bindViews();
        setToolbarTitle(getString(R.string.ride_details));
        setupCountryCodeListeners();
        setupToolbar();
        populateFromRideResponse();
        // Passes the scroll view found in bindViews, so this call has to stay after bindViews.
        attachScrollView(scrollView);

    }

    /**
     * Looks up every view once and stores it in a field; the passenger, description and contact
     * TextInputLayouts are kept only as locals. Only the submit button gets a listener here,
     * because the ride controls are wired once the ride data is known.
     */
    private void bindViews() {
        outboundHintLayout = findViewById(R.id.ll_drop_hint);

        outboundTimeHintLayout = findViewById(R.id.ll_time_hint);
        returnHintLayout = findViewById(R.id.ll_drop_hint_return);
        returnTimeHintLayout = findViewById(R.id.ll_time_hint_return);

        scrollView = findViewById(R.id.nsv_main);
        returnRideContainer = findViewById(R.id.ll_return);
        departureRideContainer = findViewById(R.id.ll_departure);

        upcomingRidesText = findViewById(R.id.tv_upcoming_rides);
        beginTripText = findViewById(R.id.tv_begnning_trip);
        outboundPickUpLayout = findViewById(R.id.tv_pick_up_location);
        outboundPickUpInput = findViewById(R.id.et_pick_up_location);
        outboundArriveLayout = findViewById(R.id.tv_arrive_location);
        outboundArriveInput = findViewById(R.id.et_arrive_location);
        outboundTimeLayout = findViewById(R.id.tv_time);
        outboundTimeInput = findViewById(R.id.et_time);
        TextInputLayout outboundPassengerLayout = findViewById(R.id.tv_passenger);
        outboundPassengerInput = findViewById(R.id.et_passenger);
        outboundMinusPassengerButton = findViewById(R.id.iv_minus_passenger);
        outboundPassengerCount = findViewById(R.id.iv_passenger_count);
        outboundAddPassengerButton = findViewById(R.id.iv_add_passenger);
        outboundMinusLuggageButton = findViewById(R.id.iv_minus_luggage);
        outboundLuggageCount = findViewById(R.id.iv_luggage_count);
        outboundAddLuggageButton = findViewById(R.id.iv_add_luggage);
        outboundDescriptionInput = findViewById(R.id.et_description);

        returnTripText = findViewById(R.id.tv_trip_return);
        returnPickUpLayout = findViewById(R.id.tv_pick_up_location_return);
        returnPickUpInput = findViewById(R.id.et_pick_up_location_return);
        returnArriveLayout = findViewById(R.id.tv_arrive_location_return);
        returnArriveInput = findViewById(R.id.et_arrive_location_return);
        returnTimeLayout = findViewById(R.id.tv_time_return);
        returnTimeInput = findViewById(R.id.et_time_return);
        returnPassengerInput = findViewById(R.id.et_passenger_return);
        returnMinusPassengerButton = findViewById(R.id.iv_minus_passenger_return);
        returnPassengerCount = findViewById(R.id.iv_passenger_count_return);
        returnAddPassengerButton = findViewById(R.id.iv_add_passenger_return);
        returnMinusLuggageButton = findViewById(R.id.iv_minus_luggage_return);
        returnLuggageCount = findViewById(R.id.iv_luggage_count_return);
        returnAddLuggageButton = findViewById(R.id.iv_add_luggage_return);
        TextInputLayout returnDescriptionLayout = findViewById(R.id.tv_description_return);
        returnDescriptionInput = findViewById(R.id.et_description_return);

        TextInputLayout passengerInfoNameLayout = findViewById(R.id.tv_passenger_name);
        passengerNameInput = findViewById(R.id.et_passenger_name);
        TextInputLayout passengerInfoPhoneNumberLayout = findViewById(R.id.tv_phone_number);
        countryCodeInput = findViewById(R.id.et_country_code);
        passengerPhoneInput = findViewById(R.id.et_passenger_phone_no);

        TextInputLayout passengerInfoEmailLayout = findViewById(R.id.tv_email);
        emailInput = findViewById(R.id.et_email);

        submitButton = findViewById(R.id.btn_submit);
        // The activity itself handles this click in onClick.
        submitButton.setOnClickListener(this);
    }

    /**
     * Reads RIDE_OPTION and RESPONSE from the launch extras and fills both ride sections and the
     * contact fields. Any JSON error is caught at the end, such as a missing rideDetails array, an
     * empty array, a missing latitude, or an outbound ride without noOfPassengers. The screen is
     * then left filled only up to the failing step.
     */
    private void populateFromRideResponse() {
        // requireNonNull throws before the try when the activity was started without extras, so
        // that case is not caught below.
        rideOption = Objects.requireNonNull(getIntent().getExtras()).getString("RIDE_OPTION");
        String response = getIntent().getExtras().getString("RESPONSE");
        try {
            rideResponseJson = new JSONObject(response);

            // Missing keys give country code 1 and empty name, phone and email.
            countryCodeInput.setText(rideResponseJson.optString("countryCode", "1"));
            passengerPhoneInput.setText(rideResponseJson.optString("phone"));
            passengerNameInput.setText(rideResponseJson.optString("name"));
            emailInput.setText(rideResponseJson.optString("email"));

            rideResponseJson.optString("serviceType", "");
            JSONArray jsonArray = rideResponseJson.getJSONArray("rideDetails");

            // getJSONObject throws for an empty array, so once this line passes an outbound ride
            // is present.
            outboundRideJson = jsonArray.getJSONObject(0);
            returnRideJson = null;

            if (jsonArray.length() > 1) {
                returnRideJson = jsonArray.getJSONObject(1);
            }

            //outbound
            departureRideContainer.setVisibility(View.GONE);
            // Both ride sections start hidden and each is shown only after its ride's values are
            // read, so a parse error before that point leaves it hidden.
            returnRideContainer.setVisibility(View.GONE);

            if (outboundRideJson != null) {
                outboundPickStopName = outboundRideJson.optString("pickStopName");

                outboundMasterRouteId = outboundRideJson.optString("masterRouteId");
                outboundDropStopName = outboundRideJson.optString("dropStopName");
                String pickStopSide = outboundRideJson.optString("pickStopSide");
                String dropStopSide = outboundRideJson.optString("dropStopSide");
                outboundTime = outboundRideJson.optString("time");
                outboundEta = outboundRideJson.optString("eta");
                // getInt throws when noOfPassengers is missing, which aborts population at this
                // point.
                outboundPassengerMax = outboundRideJson.getInt("noOfPassengers");
                outboundPassReference = outboundRideJson.optString("passReference");
                outboundTripId = outboundRideJson.optInt("tripId");

                outboundStopId = outboundRideJson.optInt("stopId");
                outboundPickDropType = outboundRideJson.optString("pickDropType");

                departureRideContainer.setVisibility(View.VISIBLE);
                // For type D the arrive field is locked to pickStopSide, the JSON coordinates
                // become the plain pair, and the rider searches for the pick-up point. Any other
                // type mirrors this: the pick-up field is locked to dropStopSide, the JSON
                // coordinates become the Alt pair, and the rider searches for the arrive point.
                if (outboundRideJson.optString("pickDropType").equalsIgnoreCase("D")) {

                    beginTripText.setText("PICK UP IN " + outboundPickStopName);
                    outboundArriveInput.setText(pickStopSide);
                    outboundArriveInput.setTextColor(getResources().getColor(R.color.color_801f2532));
                    outboundArriveInput.setEnabled(false);
                    outboundArriveLayout.setEnabled(false);
                    outboundLatitude = outboundRideJson.getDouble("latitude");
                    outboundLongitude = outboundRideJson.getDouble("longitude");

                    // Suggestions come from PlacesAutoCompleteAdapter; only the text it puts into
                    // the field is handled here, through the watcher below.
                    outboundPickUpInput.setAdapter(new PlacesAutoCompleteAdapter(DToDUserDetailActivity.this));

                    outboundPickUpInput.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override public void afterTextChanged(Editable s) {
                            // A chosen suggestion is recognised by the #### separator. The part
                            // after it is resolved to coordinates and the part before it replaces
                            // the field text. Replacing the text fires this watcher again, but the
                            // new text has no separator, so it does not loop.
                            if (getOutboundPickUpInput().getText().toString().contains("####")) {
                                String array[] = getOutboundPickUpInput().getText().toString().split("####");
                                // Outbound pick-up writes the Alt pair, and its distance is
                                // measured from the plain pair loaded from the JSON above.
                                applyLocationSearch(getOutboundPickUpInput(), array[1], true, true);
                                getOutboundPickUpInput().setText(array[0]);
                            }
                        }
                    });

                    // Type D shows the time through AppUtils.datePrefix, with the drop-off hint
                    // and both hint rows. The other branch shows the raw time and the pick-up
                    // hint, and hides the rows.
                    outboundTimeInput.setText(AppUtils.datePrefix(outboundTime));
                    outboundTimeLayout.setHint(getString(R.string.you_will_be_drop_off_at));
                    outboundHintLayout.setVisibility(View.VISIBLE);
                    outboundTimeHintLayout.setVisibility(View.VISIBLE);

                } else {

                    beginTripText.setText("DROP OFF IN " + outboundDropStopName);
                    outboundPickUpInput.setText(dropStopSide);
                    outboundPickUpInput.setTextColor(getResources().getColor(R.color.color_801f2532));
                    outboundPickUpInput.setEnabled(false);
                    outboundPickUpLayout.setEnabled(false);

                    outboundAltLatitude = outboundRideJson.getDouble("latitude");
                    outboundAltLongitude = outboundRideJson.getDouble("longitude");

                    outboundArriveInput.setAdapter(new PlacesAutoCompleteAdapter(DToDUserDetailActivity.this));

                    outboundArriveInput.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override public void afterTextChanged(Editable s) {
                            if (getOutboundArriveInput().getText().toString().contains("####")) {
                                String array[] = getOutboundArriveInput().getText().toString().split("####");
                                // Outbound arrive writes the plain pair, and its distance is
                                // measured from the Alt pair loaded from the JSON just above.
                                applyLocationSearch(getOutboundArriveInput(), array[1], true, false);
                                getOutboundArriveInput().setText(array[0]);
                            }
                        }
                    });

                    outboundTimeInput.setText(outboundTime);
                    outboundTimeLayout.setHint(getString(R.string.you_will_be_picked_up_at));
                    outboundHintLayout.setVisibility(View.GONE);
                    outboundTimeHintLayout.setVisibility(View.GONE);
                }


                // Banner for the outbound ride. A return ride overwrites it below, and the BOTH
                // option overwrites it again at the end.
                upcomingRidesText.setText(buildUpcomingRideText(outboundPickStopName, outboundDropStopName, outboundTime));
                // The counter starts at the maximum, so a value of 3 shows 3 Passengers and a
                // count of 3.
                outboundPassengerInput.setText(formatPassengerCount(outboundPassengerMax));
                outboundPassengerCount.setText(String.valueOf(outboundPassengerMax));
                // Listeners are attached only for a ride that exists, so the return buttons do
                // nothing in a one-way booking.
                setupOutboundPassengerListeners();
                setupOutboundLuggageListeners();
            }


            // Same steps as the outbound section, applied to the second ride with the return
            // fields and with isOutbound false in the watchers.
            if (returnRideJson != null) {
                returnPickStopName = returnRideJson.optString("pickStopName");
                returnMasterRouteId = returnRideJson.optString("masterRouteId");
                returnDropStopName = returnRideJson.optString("dropStopName");
                String returnPickStopSide = returnRideJson.optString("pickStopSide");
                String returnDropStopSide = returnRideJson.optString("dropStopSide");
                returnTime = returnRideJson.optString("time");
                returnEta = returnRideJson.optString("eta");
                // optInt gives 0 when the key is missing. With a maximum of 0 the count shows 0,
                // and neither counter button changes it because add needs a count below 0 and
                // minus a count above 1.
                returnPassengerMax = returnRideJson.optInt("noOfPassengers");
                returnPassReference = returnRideJson.optString("passReference");
                returnTripId = returnRideJson.optInt("tripId");
                returnStopId = returnRideJson.optInt("stopId");
                returnPickDropType = returnRideJson.optString("pickDropType");
                returnRideContainer.setVisibility(View.VISIBLE);
                if (returnRideJson.optString("pickDropType").equalsIgnoreCase("D")) {

                    returnTripText.setText("PICK UP IN " + returnPickStopName);
                    returnArriveInput.setText(returnPickStopSide);
                    returnArriveInput.setTextColor(getResources().getColor(R.color.color_801f2532));
                    returnArriveInput.setEnabled(false);
                    returnArriveLayout.setEnabled(false);
                    returnLatitude = returnRideJson.getDouble("latitude");
                    returnLongitude = returnRideJson.getDouble("longitude");

                    returnPickUpInput.setAdapter(new PlacesAutoCompleteAdapter(DToDUserDetailActivity.this));

                    returnPickUpInput.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override public void afterTextChanged(Editable s) {
                            if (getReturnPickUpInput().getText().toString().contains("####")) {
                                String array[] = getReturnPickUpInput().getText().toString().split("####");
                                // Return pick-up writes the return Alt pair and measures from the
                                // return plain pair.
                                applyLocationSearch(getReturnPickUpInput(), array[1], false, true);
                                getReturnPickUpInput().setText(array[0]);
                            }
                        }
                    });

                    returnTimeInput.setText(AppUtils.datePrefix(returnTime));
                    returnTimeLayout.setHint(getString(R.string.you_will_be_drop_off_at));
                    returnHintLayout.setVisibility(View.VISIBLE);
                    returnTimeHintLayout.setVisibility(View.VISIBLE);
                } else {
                    returnTripText.setText("DROP OFF IN " + returnDropStopName);
                    returnPickUpInput.setText(returnDropStopSide);
                    returnPickUpInput.setTextColor(getResources().getColor(R.color.color_801f2532));
                    returnPickUpInput.setEnabled(false);
                    returnPickUpLayout.setEnabled(false);
                    returnAltLatitude = returnRideJson.getDouble("latitude");
                    returnAltLongitude = returnRideJson.getDouble("longitude");

                    returnArriveInput.setAdapter(new PlacesAutoCompleteAdapter(DToDUserDetailActivity.this));

                    returnArriveInput.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override public void afterTextChanged(Editable s) {
                            if (getReturnArriveInput().getText().toString().contains("####")) {
                                String array[] = getReturnArriveInput().getText().toString().split("####");
                                // Return arrive writes the return plain pair and measures from the
                                // return Alt pair.
                                applyLocationSearch(getReturnArriveInput(), array[1], false, false);
                                getReturnArriveInput().setText(array[0]);
                            }
                        }
                    });

                    returnTimeInput.setText(returnTime);
                    returnTimeLayout.setHint(getString(R.string.you_will_be_picked_up_at));
                    returnHintLayout.setVisibility(View.GONE);
                    returnTimeHintLayout.setVisibility(View.GONE);
                }

                // Replaces the outbound banner, so a two-ride response shows only this one unless
                // the option is BOTH.
                upcomingRidesText.setText(buildUpcomingRideText(returnPickStopName, returnDropStopName, returnTime));
                returnPassengerInput.setText(formatPassengerCount(returnPassengerMax));
                returnPassengerCount.setText(String.valueOf(returnPassengerMax));
                setupReturnPassengerListeners();
                setupReturnLuggageListeners();
            }

            // A null RIDE_OPTION makes equalsIgnoreCase throw here. That exception is caught
            // below, after both sections are already filled.
            if (rideOption.equalsIgnoreCase("BOTH")) {
                upcomingRidesText.setText(buildBothRidesText(outboundPickStopName, outboundDropStopName, outboundTime, returnPickStopName, returnDropStopName, returnTime));
            }
        } catch (Exception e) {
            // Errors are only printed: nothing is shown to the user and the activity stays open.
            e.printStackTrace();
        }
    }

    /**
     * Singular only for exactly 1: 1 gives 1 Passenger, 0 gives 0 Passengers, and 4 gives 4
     * Passengers.
     */
    private String formatPassengerCount(int count) {
        return count == 1 ? "1 Passenger" : count + " Passengers";
    }

    /**
     * Bolds the route part of the sentence; StyleSpan(1) is Typeface.BOLD. For pick A and drop B
     * the prefix is 31 characters, so the span runs from 31 to 41 and covers "A to B on" but not
     * the formatted time.
     */
    private SpannableString buildUpcomingRideText(String pickStopName, String dropStopName, String time) {
        String formattedTime = AppUtils.replacePipe(time);
        SpannableString spannableString = new SpannableString("You have an upcoming ride from " + pickStopName + " to " + dropStopName + " on " + formattedTime);
        spannableString.setSpan(new StyleSpan(1), "You have an upcoming ride from ".length(), ("You have an upcoming ride from " + pickStopName + " to " + dropStopName + " on ").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Joins the same sentence for two rides with "and". The first span covers the outbound route
     * through its trailing "on". The second starts after "and" and ends at the return drop name,
     * so it leaves out the "on" before the return time.
     */
    private SpannableString buildBothRidesText(String outboundPickStopName, String outboundDropStopName, String outboundTime,
                                               String returnPickStopName, String returnDropStopName, String returnTime) {
        String formattedOutboundTime = AppUtils.replacePipe(outboundTime);
        String formattedReturnTime = AppUtils.replacePipe(returnTime);
        SpannableString spannableString = new SpannableString("You have an upcoming ride from " + outboundPickStopName + " to " + outboundDropStopName + " on " + formattedOutboundTime + " and " + returnPickStopName + " to " + returnDropStopName + " on " + formattedReturnTime);
        spannableString.setSpan(new StyleSpan(1), "You have an upcoming ride from ".length(), ("You have an upcoming ride from " + outboundPickStopName + " to " + outboundDropStopName + " on ").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(1),
                ("You have an upcoming ride from " + outboundPickStopName + " to " + outboundDropStopName + " on " + formattedOutboundTime + " and ").length(),
                ("You have an upcoming ride from " + outboundPickStopName + " to " + outboundDropStopName + " on " + formattedOutboundTime + " and " + returnPickStopName + " to " + returnDropStopName).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    /**
     * Checks the sections that exist in the order outbound, return, then contact. It stops at the
     * first failure with a long toast, so only one message appears per tap.
     */
    private boolean validateFields() {
        if (outboundRideJson != null) {
            // Empty text in either location field fails first, before any coordinates are checked.
            if (outboundPickUpInput.getText().length() < 1 || outboundArriveInput.getText().length() < 1) {
                showToast(getString(R.string.fill_all_details));
                return false;
            }
            // A pair below 1 means no accepted lookup. resolveLocation zeroes the pair before each
            // lookup and refills it only when the result is within 5 miles. The Alt pair belongs
            // to pick-up, so the pick-up message is shown.
            if (outboundAltLatitude < 1) {
                showToast(getString(R.string.select_pick_loc_from_drop_down));
                return false;
            }

            // The plain pair belongs to the arrive field, so the drop message is shown.
            if (outboundLatitude < 1) {
                showToast(getString(R.string.select_drop_loc_from_drop_down));
                return false;
            }
        }

        // Same three checks for the return ride, run only when a second ride was parsed.
        if (returnRideJson != null) {
            if (returnPickUpInput.getText().length() < 1 || returnArriveInput.getText().length() < 1) {
                showToast(getString(R.string.fill_all_details));
                return false;
            }
            if (returnAltLatitude < 1) {
                showToast(getString(R.string.select_pick_loc_from_drop_down));
                return false;
            }

            if (returnLatitude < 1) {
                showToast(getString(R.string.select_drop_loc_from_drop_down));
                return false;
            }
        }

        // Name and phone are required; email and country code are not checked here.
        if (passengerNameInput.getText().length() < 1) {
            showToast(getString(R.string.fill_all_details));
            return false;
        }

        if (passengerPhoneInput.getText().length() < 1) {
            showToast(getString(R.string.fill_all_details));
            return false;
        }

        return true;
    }


    /**
     * Both the click listener and the focus listener go to openCountryCodePicker, and the field is
     * made non-focusable so it is not typed into directly.
     */
    private void setupCountryCodeListeners() {
        countryCodeInput.setOnClickListener(view -> onCountryCodeClicked(view));
        countryCodeInput.setFocusable(false);
        countryCodeInput.setOnFocusChangeListener((view, hasFocus) -> onCountryCodeFocusChanged(view, hasFocus));
    }

    private void onCountryCodeClicked(View view) {
        openCountryCodePicker();
    }

    private void onCountryCodeFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            openCountryCodePicker();
        }
    }

    /**
     * Luggage counters have a floor of 0 and no ceiling. Each tap parses the count label, so the
     * label must hold an integer or parseInt throws.
     */
    private void setupOutboundLuggageListeners() {
        outboundAddLuggageButton.setOnClickListener(view -> onOutboundLuggageAdd(view));
        outboundMinusLuggageButton.setOnClickListener(view -> onOutboundLuggageMinus(view));
    }

    private void onOutboundLuggageAdd(View view) {
        int currentCount = Integer.parseInt(outboundLuggageCount.getText().toString());
        outboundLuggageCount.setText(String.valueOf(currentCount + 1));
    }

    private void onOutboundLuggageMinus(View view) {
        int currentCount = Integer.parseInt(outboundLuggageCount.getText().toString());
        if (currentCount > 0) {
            outboundLuggageCount.setText(String.valueOf(currentCount - 1));
        }
    }

    /**
     * A ride limited to one passenger gets greyed count text, since the counter starts at 1, minus
     * stops at 1 and add stops at the maximum.
     */
    private void setupOutboundPassengerListeners() {
        if (outboundPassengerMax == 1) {
            outboundPassengerCount.setTextColor(getResources().getColor(R.color.color_801f2532));
            outboundPassengerInput.setTextColor(getResources().getColor(R.color.color_801f2532));
        }

        outboundAddPassengerButton.setOnClickListener(view -> onOutboundPassengerAdd(view));
        outboundMinusPassengerButton.setOnClickListener(view -> onOutboundPassengerMinus(view));
    }

    /**
     * Raises the count only while it is below the maximum. Starting from a maximum of 3: minus
     * gives 2, add gives 3, and another add leaves 3.
     */
    private void onOutboundPassengerAdd(View view) {
        int currentCount = Integer.parseInt(outboundPassengerCount.getText().toString());
        if (currentCount < outboundPassengerMax) {
            currentCount++;
            outboundPassengerInput.setText(formatPassengerCount(currentCount));
            outboundPassengerCount.setText(String.valueOf(currentCount));
        }
    }

    /**
     * Stops at 1, so a booking always keeps at least one passenger.
     */
    private void onOutboundPassengerMinus(View view) {
        int currentCount = Integer.parseInt(outboundPassengerCount.getText().toString());
        if (currentCount > 1) {
            currentCount--;
            outboundPassengerInput.setText(formatPassengerCount(currentCount));
            outboundPassengerCount.setText(String.valueOf(currentCount));
        }
    }

    /**
     * Same rules as the outbound luggage controls, applied to the return views.
     */
    private void setupReturnLuggageListeners() {
        returnAddLuggageButton.setOnClickListener(view -> onReturnLuggageAdd(view));
        returnMinusLuggageButton.setOnClickListener(view -> onReturnLuggageMinus(view));
    }

    private void onReturnLuggageAdd(View view) {
        int currentCount = Integer.parseInt(returnLuggageCount.getText().toString());
        returnLuggageCount.setText(String.valueOf(currentCount + 1));
    }

    private void onReturnLuggageMinus(View view) {
        int currentCount = Integer.parseInt(returnLuggageCount.getText().toString());
        if (currentCount > 0) {
            returnLuggageCount.setText(String.valueOf(currentCount - 1));
        }
    }

    /**
     * Same rules as the outbound passenger controls, bounded by returnPassengerMax.
     */
    private void setupReturnPassengerListeners() {
        if (returnPassengerMax == 1) {
            returnPassengerCount.setTextColor(getResources().getColor(R.color.color_801f2532));
            returnPassengerInput.setTextColor(getResources().getColor(R.color.color_801f2532));
        }

        returnAddPassengerButton.setOnClickListener(view -> onReturnPassengerAdd(view));
        returnMinusPassengerButton.setOnClickListener(view -> onReturnPassengerMinus(view));
    }

    private void onReturnPassengerAdd(View view) {
        int currentCount = Integer.parseInt(returnPassengerCount.getText().toString());
        if (currentCount < returnPassengerMax) {
            currentCount++;
            returnPassengerInput.setText(formatPassengerCount(currentCount));
            returnPassengerCount.setText(String.valueOf(currentCount));
        }
    }

    private void onReturnPassengerMinus(View view) {
        int currentCount = Integer.parseInt(returnPassengerCount.getText().toString());
        if (currentCount > 1) {
            currentCount--;
            returnPassengerInput.setText(formatPassengerCount(currentCount));
            returnPassengerCount.setText(String.valueOf(currentCount));
        }
    }

    /**
     * onActivityResult matches request code 11 and reads the chosen countryCode extra. The listId
     * extra is passed to SelectCountryCode as it is.
     */
    private void openCountryCodePicker() {
        Intent intent = new Intent(this, SelectCountryCode.class);
        intent.putExtra("listId", 1);
        startActivityForResult(intent, 11);
    }

    /**
     * Builds a fresh TripBooking on each submit and copies in the sections that exist and the
     * contact fields. It then opens DToDTripSummary with the booking, the isShowBookPassCall flag
     * from this activity's own extras, and the original response. Request code 1311 lets
     * onActivityResult close this screen when the summary returns 101.
     */
    private void goToTripSummary() {
        bookingModel = new TripBooking();

        if (outboundRideJson != null) {
            fillOutboundBooking(bookingModel);
        }

        if (returnRideJson != null) {
            fillReturnBooking(bookingModel);
        }

        bookingModel.setCountryCode(countryCodeInput.getText().toString());
        bookingModel.setPhone(passengerPhoneInput.getText().toString());
        bookingModel.setName(passengerNameInput.getText().toString());
        bookingModel.setRideOption(rideOption);
        bookingModel.setEmail(emailInput.getText().toString());

        Intent intent = new Intent(DToDUserDetailActivity.this, DToDTripSummary.class);
        intent.putExtra("D_TO_D_DATA", bookingModel);
        // getBoolean gives false when the flag was not passed to this activity.
        intent.putExtra("isShowBookPassCall", getIntent().getExtras().getBoolean("isShowBookPassCall"));
        intent.putExtra("RESPONSE", rideResponseJson.toString());
        startActivityForResult(intent, 1311);
    }

    /**
     * Only logs the scheduling event, using bookingModel, which goToTripSummary must have assigned
     * first.
     */
    private void submitBooking(TripBooking tripBooking) {
        new AnalyticsTracker(this).logD2dScheduleRide(tripBooking, rideResponseJson, "");
    }

    /**
     * Runs when a looked-up place is over 5 miles away. It logs the place as a non-serviceable
     * area together with the ride object for the matching direction and the typed text.
     */
    private void requestLocationFare(String message, double distanceFromHq, double latitude, double longitude, boolean isOutbound) {
        JSONObject jsonObject;

        if (isOutbound) {
            jsonObject = outboundRideJson;
        } else {
            jsonObject = returnRideJson;
        }

        new AnalyticsTracker(this).logNonServiceableArea(jsonObject, message, distanceFromHq, latitude, longitude);
    }

    /**
     * Copies the outbound section. For type D the rider chose the pick-up point, so the Alt pair
     * goes into the booking; otherwise the rider chose the arrive point and the plain pair is
     * used. Counts are parsed from the counter labels, not from the passenger text.
     */
    private void fillOutboundBooking(TripBooking bookingModel) {
        bookingModel.setPickUpLocation(outboundPickUpInput.getText().toString());
        bookingModel.setArriveLocation(outboundArriveInput.getText().toString());
        bookingModel.setMasterRouteId(outboundMasterRouteId);
        bookingModel.setPickStopName(outboundPickStopName);
        bookingModel.setDropStopName(outboundDropStopName);

        if (outboundPickDropType.equalsIgnoreCase("D")) {
            bookingModel.setLatitude(outboundAltLatitude);
            bookingModel.setLongitude(outboundAltLongitude);
        } else {
            bookingModel.setLatitude(outboundLatitude);
            bookingModel.setLongitude(outboundLongitude);
        }

        bookingModel.setNoOfPassengers(Integer.parseInt(outboundPassengerCount.getText().toString()));
        bookingModel.setLuggageCount(Integer.parseInt(outboundLuggageCount.getText().toString()));
        // requireNonNull throws if the description field returns null text.
        bookingModel.setDescription(Objects.requireNonNull(outboundDescriptionInput.getText()).toString());
        bookingModel.setTime(outboundTime);
        bookingModel.setEta(outboundEta);
        bookingModel.setPassReference(outboundPassReference);
        bookingModel.setTripId(outboundTripId);
        bookingModel.setAdultCount(outboundStopId);
        bookingModel.setPickDropType(outboundPickDropType);
    }

    /**
     * Mirror of fillOutboundBooking, using the return fields and the Return setters; type D again
     * selects the Alt pair.
     */
    private void fillReturnBooking(TripBooking bookingModel) {
        bookingModel.setReturnPickUpLocation(returnPickUpInput.getText().toString());
        bookingModel.setReturnArriveLocation(returnArriveInput.getText().toString());
        bookingModel.setReturnMasterRouteId(returnMasterRouteId);
        bookingModel.setReturnPickStopName(returnPickStopName);
        bookingModel.setReturnDropStopName(returnDropStopName);
        if (returnPickDropType.equalsIgnoreCase("D")) {
            bookingModel.setReturnLatitude(returnAltLatitude);
            bookingModel.setReturnLongitude(returnAltLongitude);
        } else {
            bookingModel.setReturnLatitude(returnLatitude);
            bookingModel.setReturnLongitude(returnLongitude);
        }
        bookingModel.setReturnNoOfPassengers(Integer.parseInt(returnPassengerCount.getText().toString()));
        bookingModel.setReturnLuggageCount(Integer.parseInt(returnLuggageCount.getText().toString()));
        bookingModel.setReturnDescription(Objects.requireNonNull(returnDescriptionInput.getText()).toString());
        bookingModel.setReturnTime(returnTime);
        bookingModel.setReturnEta(returnEta);
        bookingModel.setReturnPassReference(returnPassReference);
        bookingModel.setReturnTripId(returnTripId);
        bookingModel.setReturnStopId(returnStopId);
        bookingModel.setReturnPickDropType(returnPickDropType);
    }

    /**
     * Accessors read inside the watchers and the Places callback, so they return the field values
     * at the moment those run, not when the listener was created.
     */
    private double getOutboundLatitude() {
        return outboundLatitude;
    }

    private double getOutboundLongitude() {
        return outboundLongitude;
    }

    private double getReturnLatitude() {
        return returnLatitude;
    }

    private double getReturnLongitude() {
        return returnLongitude;
    }

    private MaterialAutoCompleteTextView getOutboundArriveInput() {
        return outboundArriveInput;
    }

    private MaterialAutoCompleteTextView getReturnArriveInput() {
        return returnArriveInput;
    }

    private MaterialAutoCompleteTextView getOutboundPickUpInput() {
        return outboundPickUpInput;
    }

    private MaterialAutoCompleteTextView getReturnPickUpInput() {
        return returnPickUpInput;
    }

    private double getOutboundAltLatitude() {
        return outboundAltLatitude;
    }

    private double getReturnAltLatitude() {
        return returnAltLatitude;
    }

    private double getOutboundAltLongitude() {
        return outboundAltLongitude;
    }

    private double getReturnAltLongitude() {
        return returnAltLongitude;
    }

    /**
     * Entry point from the four text watchers. isOutbound picks the ride, and isPickup picks the
     * Alt pair for pick-up or the plain pair for arrive.
     */
    private void applyLocationSearch(MaterialAutoCompleteTextView materialAutoCompleteTextView, String address, boolean isOutbound, boolean isPickup) {
        resolveLocation(materialAutoCompleteTextView, address, isOutbound, isPickup);
    }

    /**
     * Clears the target pair before the request, so validateFields rejects the ride until an
     * accepted result arrives. The other pair of the same ride is the stop location that the
     * distance is measured from.
     */
    private void resolveLocation(MaterialAutoCompleteTextView autoCompleteTextView, String address, boolean isOutbound, boolean isPickup) {

        if (isOutbound) {
            if (isPickup) {
                outboundAltLatitude = 0;
                outboundAltLongitude = 0;
            } else {
                outboundLatitude = 0;
                outboundLongitude = 0;
            }
        } else {
            if (isPickup) {
                returnAltLatitude = 0;
                returnAltLongitude = 0;
            } else {
                returnLatitude = 0;
                returnLongitude = 0;
            }
        }
        // onFailure is empty, so a failed lookup leaves the cleared zeros in place and the rider
        // has to pick again.
        new PlacesApi().fetchPlaceDetails(DToDUserDetailActivity.this, address, new PlacesApi.Callback() {
            @Override public void onLocationFound(double latitude, double longitude) {

                Log.i("latlng", latitude + " : " + longitude);

                // distance is measured from the stop location of the opposite end of the ride
                double distance;
                if (isOutbound) {
                    if (isPickup) {
                        distance = AppUtils.distanceMiles(getOutboundLatitude(), getOutboundLongitude(), latitude, longitude);
                    } else {
                        distance = AppUtils.distanceMiles(getOutboundAltLatitude(), getOutboundAltLongitude(), latitude, longitude);
                    }
                } else {
                    if (isPickup) {
                        distance = AppUtils.distanceMiles(getReturnLatitude(), getReturnLongitude(), latitude, longitude);
                    } else {
                        distance = AppUtils.distanceMiles(getReturnAltLatitude(), getReturnAltLongitude(), latitude, longitude);
                    }
                }

                // Anything over 5 miles is rejected: the rider sees a toast, the attempt is
                // logged, the field is cleared and the pair stays zero. For example, 5.2 miles is
                // rejected, while exactly 5.0 is stored.
                if (distance > 5) {
                    showToast(getString(R.string.five_miles_error));
                    // Reads the field text when the callback runs, before the next line clears it.
                    requestLocationFare(autoCompleteTextView.getText().toString(), distance, latitude, longitude, isOutbound);
                    autoCompleteTextView.setText("");
                } else if (isOutbound) {
                    if (isPickup) {
                        outboundAltLatitude = latitude;
                        outboundAltLongitude = longitude;
                    } else {
                        outboundLatitude = latitude;
                        outboundLongitude = longitude;
                    }
                } else {
                    if (isPickup) {
                        returnAltLatitude = latitude;
                        returnAltLongitude = longitude;
                    } else {
                        returnLatitude = latitude;
                        returnLongitude = longitude;
                    }
                }

            }

            @Override public void onFailure() {
            }
        });
    }

    /**
     * Every validation and distance message goes through this long toast.
     */
    private void showToast(String msg) {
        Toast.makeText(DToDUserDetailActivity.this, msg, Toast.LENGTH_LONG).show();
    }


    /**
     * Code 11 copies the picked country code into the field, or empty text if the extra is
     * missing. Code 1311 with result 101 passes 101 on to this screen's caller and closes it. Any
     * other summary result keeps the form open for edits.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                countryCodeInput.setText(data.getExtras().getString("countryCode", ""));
            }
        }


        if (requestCode == 1311) {
            if (resultCode == 101) {
                setResult(101);
                finish();
            }
        }
    }

    /**
     * Only the submit button is handled here, and validateFields must pass first. goToTripSummary
     * then assigns bookingModel, which submitBooking logs, so the two calls cannot be swapped.
     */
    @Override public void onClick(View v) {

        if (submitButton.getId() == v.getId()) {
            if (validateFields()) {
                goToTripSummary();
                submitBooking(bookingModel);
            }
            return;
        }

    }
}
