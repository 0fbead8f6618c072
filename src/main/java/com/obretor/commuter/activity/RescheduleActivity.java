/*
 * Shows a booked trip that the user wants to move, then searches for other routes and passes the
 * results on to route selection. onCreate reads the booking JSON and two "lat,long" strings from
 * the launching intent, fills the views, and copies fares, passengers and add-ons into shared
 * controller state. Tapping continue calls startSearch, which resets the route selection data,
 * builds the query with buildSearchQuery, fetches country headers and sends the search request.
 * handleBookingResponse, on status 200, fills the shared order info as a one-way intercity
 * reschedule and hands the response to openSelectRoute, which starts SelectRouteActivity.
 */
package com.obretor.commuter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.social.login.BaseActivity;
import model.PassengerResponse;
import app.booking3.MapResultListener;
import app.booking3.QueryBuilder;
import app.booking3.SearchResponseHandler;
import app.util.AppUtils;
import app.util.EventTracker;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obretor.commuter.R;
import com.obretor.commuter.models.PassengerDetails;
import com.obretor.commuter.models.RescheduleAddOnLuggage;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.webservices.AppController;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RescheduleActivity extends BaseActivity {

    TextView titleView;
    /**
     * srcLatLong and destLatLong hold "latitude,longitude" text from the intent; buildSearchQuery
     * splits them on the comma.
     */
    String passRef, srcLatLong, destLatLong;
    TextView passengerNameView,fromDateView, fromTimeView,fromLocationView,fromStopView, toDateView,toTimeView,toLocationView, toStopView,passRefView,rescheduleStepOneView,rescheduleStepThreeView,emailView;
    TextView continueButton, cancelButton;
    /**
     * Set inside the onCreate runnable and read by every later step, so any step that runs before
     * it is set fails on a null reference.
     */
    JSONObject  rescheduleObject;
    LatLng srcLatLng,destLatLng;
    List<PassengerResponse.Passenger> passengerList;
    List<RescheduleAddOnLuggage> addOnLuggageList;

    CardView nonObicNoteView,obicNoteView;
    /**
     * Filled in onCreate with one entry per passengerDetail item, and later handed to the order
     * info in handleBookingResponse.
     */
    ArrayList<PassengerDetails> passengerDetails = new ArrayList<>();
    /**
     * Turns the yyyy-MM-dd travelDate into "MMM d, yyyy" text (short month name, day without a
     * leading zero, then year); below API 26, or when the key is missing or unparsable, it returns
     * an empty string.
     */
    private String formatTravelDate(JSONObject json){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDate date = LocalDate.parse(json.getString("travelDate"));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM d, yyyy");
                return date.format(formatter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Copies only voucher, list, date_search_data, statusCode and currency from the search
     * response into a new object, so any other key in the response never reaches
     * SelectRouteActivity.
     */
    private void openSelectRoute(JSONObject jsonObject) {
        try {
            JSONObject hackedJsonData = new JSONObject();

            if (jsonObject.has("voucher")) {
                hackedJsonData.put("voucher", jsonObject.getJSONArray("voucher"));
            }
            if (jsonObject.has("list")) {
                hackedJsonData.put("list", jsonObject.getJSONArray("list"));
            }
            if (jsonObject.has("date_search_data")) {
                hackedJsonData.put("date_search_data", jsonObject.getJSONArray("date_search_data"));
            }
            if (jsonObject.has("statusCode")) {
                hackedJsonData.put("statusCode", jsonObject.getInt("statusCode"));
            }
            if (jsonObject.has("currency")) {
                hackedJsonData.put("currency", jsonObject.getString("currency"));
            }

            // A failure while reading the guest flag is caught on its own, so the intent is still
            // sent with the voucher setting left unchanged.
            Intent intent = new Intent(RescheduleActivity.this, SelectRouteActivity.class);
            try {
                SharedPreferences commuterPreferences = getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                boolean isGuestMode = false;
                if (commuterPreferences.contains("isGuestLogin")) {
                    isGuestMode = commuterPreferences.getBoolean("isGuestLogin", false);
                }

                // Vouchers are marked usable only if the response has a voucher array and the user
                // is not a guest; without a voucher key the order info flag is not touched.
                if (jsonObject.has("voucher")) {
                    AppController.orderInfo.setVoucherApplicable(!isGuestMode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The query is rebuilt from the current views and fields, so it matches the one sent
            // in startSearch only if nothing changed in between.
            String query = buildSearchQuery();

            intent.putExtra("TRAVEL_TYPE", "intercity");
            intent.putExtra("JsonObject", hackedJsonData.toString());
            intent.putExtra("apiData", query);
            intent.putExtra("rescheduledData", rescheduleObject.toString());
            startActivity(intent);
            // Runs after startActivity and relies on startSearch having already installed a fresh
            // RouteSelectionData.
            AppController.getInstance().getRouteSelectionData().setApiData(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing and then replacing the shared RouteSelectionData makes each search start with empty
     * route data.
     */
    public void startSearch() {
        try {
            AppController.getInstance().setRouteSelectionData(null);
            AppController.getInstance().setRouteSelectionData(new RouteSelectionData());
            String baseUrl = "https://api.busline.example/service/wsapi/commuter/search/intercity/v2/" + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
            boolean isGuest = false;
            SharedPreferences sharedPref = getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            if (sharedPref.contains("isGuestLogin")) {
                isGuest = sharedPref.getBoolean("isGuestLogin", false);
            }

            // The URL is the base path plus the stored user id (0 if none is stored), then the
            // session query, the guest flag as 1 or 0, and the URL-encoded JSON from
            // buildSearchQuery.
            final String url = baseUrl + new QueryBuilder().sessionQuery() +
                    (isGuest ? "&is_guest_login=1" : "&is_guest_login=0") +
                    "&query=" + URLEncoder.encode(buildSearchQuery(), "UTF-8");

            // The headers come back through a callback, so the request is sent only when
            // onMapResult runs; a clientCC value in the booking is added as the x-client-cc header
            // before the headers are stored globally.
            AppUtils.fetchCountryHeaders(this, new MapResultListener() {
                @Override
                public void onMapResult(HashMap<String, String> headers) {
                    if (rescheduleObject.has("clientCC")) {
                        try {
                            headers.put("x-client-cc", rescheduleObject.getString("clientCC"));
                            AppController.getInstance().setFcmToken(rescheduleObject.getString("clientCC"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    AppController.getInstance().setHeaders(headers);
                    new SearchResponseHandler(RescheduleActivity.this, null).requestSimpleSearch(url,false, false, false, false);
                }
            });

            // The button is enabled again as soon as the header fetch has been started, without
            // waiting for the search to finish.
            continueButton.setEnabled(true);
            continueButton.setClickable(true);

        } catch (Exception e) {
        }
    }

    /**
     * Public so that other code can make the continue button usable again; any exception is only
     * printed.
     */
    public void enableContinue() {
        try {
            continueButton.setEnabled(true);
            continueButton.setClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts yyyy-MM-dd into MM/dd/yyyy with both fields kept at two digits; on a parse failure
     * it returns an empty string instead of throwing.
     */
    private String toUsDate(String dateString) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat targetFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        String formattedDate = "";
        try {
            formattedDate = targetFormat.format(originalFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
    /**
     * Builds a one-way ("O") search for the booked seat count on the booked date. Because every
     * step shares one try block, a failure partway through returns only the keys added so far: a
     * non-numeric seatBooked, for example, yields just {"trip_type":"O"}.
     */
    public String buildSearchQuery() {

        JSONObject jo = new JSONObject();
        try {
            jo.put("trip_type", "O");

            SimpleDateFormat datesdf = new SimpleDateFormat("MM/dd/yyyy");

            JSONObject src = new JSONObject();
            JSONObject dest = new JSONObject();

            // seatBooked is read as a string and parsed, so a value such as "3" gives pass_count
            // 3.
            jo.put("pass_count", Integer.parseInt(rescheduleObject.getString("seatBooked")));
            jo.put("route_type", "L");
            jo.put("sort_criteria", "");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date startDate = df.parse(rescheduleObject.getString("travelDate"));
            String query_date = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(startDate);
            jo.put("date", query_date);

            // Each string must have at least two comma-separated parts: "12.5,-7.25" gives
            // latitude 12.5 and longitude -7.25, while a string without a comma throws and cuts
            // the query short.
            String latLngSource[] = srcLatLong.split(",");
           String latLngDestination[] = destLatLong.split(",");
            double srcLatitude = Double.parseDouble(latLngSource[0]);
            double srcLongitude = Double.parseDouble(latLngSource[1]);
            srcLatLng = new LatLng(srcLatitude, srcLongitude);
            double desLatitude = Double.parseDouble(latLngDestination[0]);
            double desLongitude = Double.parseDouble(latLngDestination[1]);
            destLatLng = new LatLng(desLatitude, desLongitude);
            dest.put("lat", destLatLng.latitude);
            dest.put("long", destLatLng.longitude);
            src.put("lat", srcLatLng.latitude);
            src.put("long", srcLatLng.longitude);
            // The src and dest sent in the query are the stop names shown in the views, not the
            // coordinates parsed above.
            jo.put("src", fromStopView.getText().toString());
            jo.put("dest", toStopView.getText().toString());
            // The strategy array tells the search endpoint to treat this as a reschedule that also
            // returns date bar data.
            JSONArray strategyType = new JSONArray();
            strategyType.put("reschedule");
            strategyType.put("datebar");
            jo.put("strategy", strategyType);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
    /**
     * The continue button is enabled again whatever the status; only a 200 response fills the
     * order info and moves on to route selection.
     */
    public void handleBookingResponse(int statusCode, final JSONObject jsonObject_response) {
        try {
            continueButton.setEnabled(true);
            continueButton.setClickable(true);
            if (statusCode == 200) {
                // Called first so that the static orderInfo exists before the setters below use
                // it.
                AppController.getOrderInfo();
                AppController.orderInfo.setPassengerCount(Integer.parseInt(rescheduleObject.getString("seatBooked")));
                // The list stays empty if travelDate cannot be parsed, and the order info still
                // receives that empty list.
                List<Date> travelDate = new ArrayList<>();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date startDate;
                try {
                    startDate = df.parse(rescheduleObject.getString("travelDate"));
                    travelDate.add(startDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                AppController.orderInfo.setTravelDates(travelDate);
                AppController.orderInfo.setReturnTrip(false);
                AppController.orderInfo.setIntercity(true);
                AppController.orderInfo.setRescheduling(true);
                AppController.orderInfo.setPickStopName(rescheduleObject.getString("pickStopName"));
                AppController.orderInfo.setDropStopName(rescheduleObject.getString("dropStopName"));
                AppController.orderInfo.setDateSelected(true);
                // The order info receives the travel date as MM/dd/yyyy through toUsDate, while
                // travelDates above holds the parsed Date.
                AppController.orderInfo.setTravelDate(toUsDate(rescheduleObject.getString("travelDate")));
                AppController.orderInfo.setPassengerDetails(passengerDetails);
                openSelectRoute(jsonObject_response);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sends an analytics event keyed by the reschedule string resource, with the pass reference,
     * email and a route name built as "<pick stop> to <drop stop>"; a missing key ends the method
     * without sending anything.
     */
    void trackRescheduleEvent(JSONObject json) {
        try {
            final Map<String, Object> params = new HashMap<>();

            final String routeName = json.getString("pickStopName") + " to " + json.getString("dropStopName");

            params.put("pass_reference", json.getString("passReference"));
            params.put("user_email", json.getString("email"));
            params.put("route_name", routeName);
            params.put("pick_stop_name",json.getString("pickStopName"));
            params.put("app_version", "1.10.1.20250512");
            params.put("app_os", "Android");

            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_reschedule_button), params);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the superclass onCreate runs, so the view lookups below find
        // their views.
        setContentView(R.layout.activity_rechedule);
        super.onCreate(savedInstanceState);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setupToolbar(mToolbar, "");
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.confirm_rescheduling));
        mToolbar.setNavigationIcon(R.drawable.arrow_green);
        AppController.getInstance().startRegistrationService(this /* context */);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // getExtras() is used without a null check, so this screen needs an intent that carries
        // extras.
        passRef = getIntent().getExtras().getString("passRef");
        srcLatLong = getIntent().getExtras().getString("srcLatLong");
        destLatLong = getIntent().getExtras().getString("destLatLong");
        nonObicNoteView = (CardView) findViewById(R.id.reschedule_non_obic_note_view);
        obicNoteView = (CardView) findViewById(R.id.reschedule_obic_note_view);
        passengerNameView = (TextView) findViewById(R.id.passengerName);
        fromDateView = (TextView) findViewById(R.id.fromDate);
        fromTimeView = (TextView) findViewById(R.id.fromTime);
        fromLocationView = (TextView) findViewById(R.id.fromLocation);
        fromStopView = (TextView) findViewById(R.id.fromStop);
        toDateView = (TextView) findViewById(R.id.toDate);
        toTimeView = (TextView) findViewById(R.id.toTime);
        toLocationView = (TextView) findViewById(R.id.toLocation);
        toStopView = (TextView) findViewById(R.id.toStop);
        passRefView = (TextView) findViewById(R.id.passRef);
        emailView = (TextView) findViewById(R.id.emailId);
        continueButton = (TextView)findViewById(R.id.continue_btn);
        cancelButton = (TextView) findViewById(R.id.cancel_reschedule);
        rescheduleStepOneView = (TextView)findViewById(R.id.rescheduleStepOneTextView);
        rescheduleStepThreeView = (TextView)findViewById(R.id.rescheduleStepThreeTextView);

        // Clears earlier fare data so that the amounts copied from this booking below are not
        // mixed with an older order.
        AppController.resetFareInfo();
        EventTracker.track(getApplicationContext(), "Ticket Reschedule");

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The search starts before the tracking event, and both use rescheduleObject as set in the
        // runnable below.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
                trackRescheduleEvent(rescheduleObject);
            }
        });
        // onCreate already runs on the UI thread, so runOnUiThread runs this block at once;
        // rescheduleObject and the views are filled before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing rescheduleObject extra gives null, the JSONObject constructor then
                    // throws, and the catch skips all of the setup below.
                    String jsonObject = getIntent().getExtras().getString("rescheduleObject", null);
                    final JSONObject json = new JSONObject(jsonObject);
                    rescheduleObject = json;
                    fromDateView.setText(formatTravelDate(json));


                    fromTimeView.setText(json.getString("pickTime"));
                    fromLocationView.setText(json.getString("pickStopLandmark"));
                    fromStopView.setText(json.getString("pickStopName"));
                    toDateView.setText(formatTravelDate(json));
                    toTimeView.setText(json.getString("dropTime"));
                    // Passes the pick and drop times split on ':' into hour and minute parts to
                    // AppUtils for display in the time views.
                    new AppUtils().setTimeLabels(json.getString("pickTime").split(":"), RescheduleActivity.this, fromTimeView, null, null);
                    new AppUtils().setTimeLabels(json.getString("dropTime").split(":"), RescheduleActivity.this, toTimeView, null, null);

                    toLocationView.setText(json.getString("dropStopLandmark"));
                    toStopView.setText(json.getString("dropStopName"));
                    passRefView.setText(json.getString("passReference"));
                    emailView.setText(json.getString("email"));

                    // Saves several booking fields on the shared controller for later screens;
                    // edited is read as a long.
                    AppController.getInstance().setRouteName(json.getString("travelDate"));
                    AppController.getInstance().setDepartureTime(json.getString("pickTime"));
                    AppController.getInstance().setPromoCode(json.getString("dropTime"));
                    AppController.getInstance().setDropoffAddress(json.getString("paidAmt"));
                    AppController.getInstance().setPickupAddress(json.getString("id"));
                    AppController.getInstance().setStartTime(json.getLong("edited"));
                    final Gson gson = new Gson();

                    // Add-ons are stored only when the array exists and is not empty, so an older
                    // add-on list in sharedHelper is kept otherwise.
                    if(json.has("addOnsDetail"))
                    {
                        JSONArray addOnsArray = json.getJSONArray("addOnsDetail");
                        if(addOnsArray.length()>0) {
                            final java.lang.reflect.Type luggageListType = new TypeToken<List<RescheduleAddOnLuggage>>() {
                            }.getType();
                            addOnLuggageList = gson.fromJson(addOnsArray.toString(), luggageListType);
                            AppController.sharedHelper.setAddOns(addOnLuggageList);
                        }

                    }
                    // passengerDetail is required; Gson maps it to Passenger objects that are
                    // shared through sharedHelper, and the raw array is read again below.
                    JSONArray jsonArray = json.getJSONArray("passengerDetail");
                    final java.lang.reflect.Type passengerListType = new TypeToken<List<PassengerResponse.Passenger>>() {
                    }.getType();
                    passengerList = gson.fromJson(jsonArray.toString(), passengerListType);
                    AppController.sharedHelper.setPassengers(passengerList);

                    String passengerNames = "";
                    // With two or more passengers the names are joined with ", " and the trailing
                    // separator is cut off, so Ann and Bo give "2. Ann, Bo". With an empty list
                    // the lookup of index 0 below throws, and the catch skips every later step.
                    if (passengerList.size()>1) {
                        for (PassengerResponse.Passenger name : passengerList) {
                            passengerNames += name.getName() + ", ";
                        }
                        passengerNameView.setText(String.valueOf(passengerList.size()) + ". " + passengerNames.substring(0, passengerNames.length() - 2));
                    }
                    else {
                        passengerNameView.setText(String.valueOf(passengerList.size()) + ". " +json.getJSONArray("passengerDetail").getJSONObject(0).getString("name"));

                    }

                    // The amounts arrive as strings and are parsed as doubles; a missing or
                    // non-numeric value throws and stops the rest of the setup, including the
                    // passenger details loop.
                    AppController.sharedHelper.setFacilityFee(Double.parseDouble(json.getString("facilityFee")));
                    AppController.sharedHelper.setBookingFee(Double.parseDouble(json.getString("bookingFee")));
                    AppController.sharedHelper.setFuelSurcharge(Double.parseDouble(json.getString("fuelSurcharge")));
                    AppController.sharedHelper.setTicketAmount(Double.parseDouble(json.getString("ticketAmt")));
                    AppController.sharedHelper.setPaidAmount(Double.parseDouble(json.getString("paidAmt")));
                    AppController.sharedHelper.setDiscountAmount(Double.parseDouble(json.getString("discountAmt")));
                    // tax takes precedence; pick_tax_rate is used only when tax is absent, and
                    // with neither key no tax is set.
                    if (json.has("tax")){
                        AppController.sharedHelper.setTax(Double.parseDouble(json.getString("tax")));
                    }
                    else if (json.has("pick_tax_rate")) {
                        AppController.sharedHelper.setTax(Double.parseDouble(json.getString("pick_tax_rate")));
                    }
                    if (rescheduleObject.has("convRate")) {
                        AppController.getInstance().setConversionRate(rescheduleObject.getDouble("convRate"));
                    }

                    // An edited status of 1 swaps in the step texts for an edited booking and
                    // shows the matching note card in place of the default one.
                    if (AppController.getInstance().getEditedStatus() == 1) {
                        rescheduleStepOneView.setText(getString(R.string.reschedule_step_edited_1));
                        rescheduleStepThreeView.setText(getString(R.string.reschedule_step_edited_3));
                        obicNoteView.setVisibility(View.VISIBLE);
                        nonObicNoteView.setVisibility(View.GONE);
                    }

                    // Builds the passenger details used for the new order; a one-character
                    // countryCode gets a "+" prefix ("1" becomes "+1"), longer codes such as "44"
                    // are kept as they are, and a missing code defaults to "+1".
                    for (int i=0;i<jsonArray.length();i++) {
                        PassengerDetails passengerDetails1 = new PassengerDetails();
                        passengerDetails1.setName(jsonArray.getJSONObject(i).getString("name"));
                        if (jsonArray.getJSONObject(i).has("countryCode")) {
                            if (jsonArray.getJSONObject(i).getString("countryCode").length() == 1) {
                                passengerDetails1.setCountryCode("+" + jsonArray.getJSONObject(i).getString("countryCode"));
                            }
                            else {
                                passengerDetails1.setCountryCode(jsonArray.getJSONObject(i).getString("countryCode"));
                            }
                        }
                        else {
                            passengerDetails1.setCountryCode("+1");
                        }

                        // phone is required for each passenger; a missing value throws and leaves
                        // passengerDetails holding only the passengers added before it.
                        passengerDetails1.setPhone(jsonArray.getJSONObject(i).getString("phone"));
                        passengerDetails.add(passengerDetails1);
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
