/*
 * Shows a pass's outbound and return stops as up to four selectable tiles and, once one is chosen,
 * opens an m.uber.com link through an ACTION_VIEW intent that sets the pickup or the dropoff at
 * that stop. onCreate reads the intent extras and fills the shared fields ride, routeType and
 * selectedStop through one of two loaders: loadOrdersFromJson when a response string is passed,
 * and loadOrdersFromDb when only order ids are passed. Both loaders decide whether each stop's
 * tile is shown from the order type, the pass end month and the stop's ETA, and they call
 * highlightStop, which records the selection, so the first visible stop becomes the default.
 * onCreate then shows either the booking panel or the error panel depending on whether any stop
 * was selected. The schedule button sends an analytics event through sendScheduleAnalytics and
 * then builds the link from ride and the selectedStop value at tap time.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.PriceBreakdown;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;

import app.data.CommuterContract;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity keeps no saved instance state of its own, so a recreated instance runs the loaders
 * again from the same intent extras, and the default selection is worked out again.
 */
public class BookUberPopup extends AppCompatActivity {

    /**
     * Tile texts for the four stops, which the loaders prefix with To or From, the departure and
     * return headings, and scheduleButton, a TextView used as the button that is shown only when a
     * stop is selected.
     */
    private TextView departureLabel, returnLabel, upPickStopText, upDropStopText, downPickStopText,
            downDropStopText, scheduleButton;
    /**
     * The four stop tiles, whose visibility the loaders set and whose background highlightStop
     * swaps. returnTripLayout is shown or hidden together with the return stops, bookLayout and
     * errorLayout are switched against each other in onCreate, and dateLayout is hidden with the
     * departure heading when no outbound stop was selected.
     */
    private RelativeLayout upPickLayout, upDropLayout, downPickLayout, downDropLayout, 
            returnTripLayout,  bookLayout, errorLayout, dateLayout;
    /**
     * routeType comes from the first order. C makes the tile route titles use the stored route
     * names, and L enables reading the second order as the return leg and labels analytics
     * Intercity. Any other value, including the initial empty string, gets neither.
     * fromWhichScreen comes from the intent and is used only to pick the analytics screen_name.
     */
    String routeType = "", fromWhichScreen;
    /**
     * Pin icons for the four tiles, in the order up pick, up drop, down pick, down drop.
     * highlightStop gives the selected one loc_white and the other three shape_copy.
     */
    private ImageView locImage, locImage1, locImage2, locImage3;
    /**
     * Appended as the client_id query parameter of every booking link built in the schedule button
     * listener.
     */
    String uberClientId = null;
    /**
     * Built by whichever loader runs and read by the link builder and by analytics.
     * minFare/baseRate hold the first outbound stop's latitude/longitude, maxFare/surcharge the
     * last outbound stop's, tollFee/grandTotal the first return stop's, and subtotal/taxRate the
     * last return stop's. currencyCode, fareLabel, discountLabel and feeLabel hold those four stop
     * names, methodName the outbound route title, statusText the return route title, and note the
     * order type. It stays null when no first order could be read.
     */
    private PriceBreakdown ride = null;
    /**
     * 0 means nothing is selected. Values 1 to 4 are up pick, up drop, down pick and down drop.
     * Only highlightStop writes it, and onCreate checks it after loading to choose between the
     * booking and error panels.
     */
    private int selectedStop = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // One handler covers the whole setup. Any failure, such as a missing extras bundle or a
        // response string that is not valid JSON, is printed, skips the panel choice below and
        // leaves both panels as the layout defines them.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_book_uber_popup);

            // ✅ Uber Client ID
            uberClientId = "YOUR_UBER_CLIENT_ID";

            // Initialize Views
            departureLabel = findViewById(R.id.upDate);
            returnLabel = findViewById(R.id.downDate);
            upPickStopText = findViewById(R.id.upPickStop);
            upDropStopText = findViewById(R.id.upDropStop);
            downPickStopText = findViewById(R.id.downPickStop);
            downDropStopText = findViewById(R.id.downDropStop);
            returnTripLayout = findViewById(R.id.dropLayout);
            upPickLayout = findViewById(R.id.upPickLayout);
            upDropLayout = findViewById(R.id.upDropLayout);
            downPickLayout = findViewById(R.id.downPickLayout);
            downDropLayout = findViewById(R.id.downDropLayout);
            locImage = findViewById(R.id.loc_image);
            locImage1 = findViewById(R.id.loc_image_1);
            locImage2 = findViewById(R.id.loc_image_2);
            locImage3 = findViewById(R.id.loc_image_3);
            bookLayout = findViewById(R.id.book_layout);
            errorLayout = findViewById(R.id.error_layout);
            dateLayout = findViewById(R.id.dateLayout);
            scheduleButton = findViewById(R.id.schedule_uber_ride);

            // ✅ Get data from intent
            Bundle b = getIntent().getExtras();
            // A null fromWhichScreen makes the analytics event carry no screen_name. Order ids
            // default to 0, which both loaders treat as nothing to load.
            fromWhichScreen = b.getString("fromWhichScreen", null);
            long upOrderId = b.getLong("upOrderId", 0);
            long downOrderId = b.getLong("downOrderId", 0);
            String response = b.getString("response", null);

            // A passed response takes priority. The database path runs only when no response
            // string was given, even if ids were passed as well, and the ids are ignored in the
            // JSON case because the loader reads them from the JSON itself.
            if (response != null) {
                JSONObject res = new JSONObject(response);
                loadOrdersFromJson(res);
            } else {
                loadOrdersFromDb(upOrderId, downOrderId);
            }

            // ✅ Handle selected stop availability
            if (selectedStop > 0) {
                bookLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                scheduleButton.setVisibility(View.VISIBLE);

                // The listener reads selectedStop when tapped, not when created, so tapping
                // another tile after loading changes both the link that is built and the stop
                // reported to analytics.
                scheduleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Analytics is sent before the ride check and swallows its own errors, so
                        // a failed event never stops the link from opening.
                        sendScheduleAnalytics(selectedStop);
                        // Without ride no link is built and nothing is launched; only the
                        // analytics event is sent.
                        if (ride != null) {
                            String uberUrl = "";
                            // Stop 1: the pickup is the device location and the dropoff is the
                            // first outbound stop. The coordinates are Double objects joined by
                            // string concatenation, so an unset one appears as the text null.
                            // Uri.encode with a space as the allowed character keeps spaces and
                            // escapes other reserved characters, so a name such as Stop A & B
                            // becomes Stop A %26 B.
                            if (selectedStop == 1) {
                                uberUrl = "https://m.uber.com/ul/?client_id=" + uberClientId +
                                        "&action=setPickup&pickup=my_location" +
                                        "&dropoff[latitude]=" + ride.getMinFare() +
                                        "&dropoff[longitude]=" + ride.getBaseRate() +
                                        "&dropoff[nickname]=" + Uri.encode(ride.getCurrencyCode(), " ") +
                                        "&dropoff[formatted_address]=" + Uri.encode(ride.getCurrencyCode(), " ");
                            } else if (selectedStop == 2) {
                                // Stop 2: the pickup is set to the last outbound stop's
                                // coordinates and name, and no dropoff parameter is sent.
                                uberUrl = "https://m.uber.com/ul/?client_id=" + uberClientId +
                                        "&action=setPickup&pickup[latitude]=" + ride.getMaxFare() +
                                        "&pickup[longitude]=" + ride.getSurcharge() +
                                        "&pickup[nickname]=" + Uri.encode(ride.getFareLabel(), " ") +
                                        "&pickup[formatted_address]=" + Uri.encode(ride.getFareLabel(), " ");
                            } else if (selectedStop == 3) {
                                // Stop 3 has the same shape as stop 1: the pickup is the device
                                // location and the dropoff is the first return stop, using tollFee
                                // and grandTotal as latitude and longitude.
                                uberUrl = "https://m.uber.com/ul/?client_id=" + uberClientId +
                                        "&action=setPickup&pickup=my_location" +
                                        "&dropoff[latitude]=" + ride.getTollFee() +
                                        "&dropoff[longitude]=" + ride.getGrandTotal() +
                                        "&dropoff[nickname]=" + Uri.encode(ride.getDiscountLabel(), " ") +
                                        "&dropoff[formatted_address]=" + Uri.encode(ride.getDiscountLabel(), " ");
                            } else if (selectedStop == 4) {
                                // Stop 4 has the same shape as stop 2: the pickup is the last
                                // return stop, using subtotal and taxRate as latitude and
                                // longitude, with no dropoff.
                                uberUrl = "https://m.uber.com/ul/?client_id=" + uberClientId +
                                        "&action=setPickup&pickup[latitude]=" + ride.getSubtotal() +
                                        "&pickup[longitude]=" + ride.getTaxRate() +
                                        "&pickup[nickname]=" + Uri.encode(ride.getFeeLabel(), " ") +
                                        "&pickup[formatted_address]=" + Uri.encode(ride.getFeeLabel(), " ");
                            }

                            Intent uberIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uberUrl));
                            startActivity(uberIntent);
                            // The popup finishes once the link is handed off, so coming back from
                            // the browser or app does not show it again.
                            finish();
                        }
                    }
                });
            } else {
                // No stop was selected, so the booking panel and schedule button are hidden and
                // the error panel is shown instead.
                bookLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                scheduleButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // ✅ Click listeners
        upPickLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                highlightStop(1);
            }
        });

        upDropLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                highlightStop(2);
            }
        });

        downPickLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                highlightStop(3);
            }
        });

        downDropLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                highlightStop(4);
            }
        });
    }

    /**
     * Reads up to two orders from the pass_details array. Element 0 supplies all four stops.
     * Element 1 is used only for L routes, where its outbound leg replaces the return stops. For
     * each stop with coordinates, the method fills ride, sets the tile text and decides visibility
     * from the order type, end month and ETA. A failure in the stop handling is caught by an inner
     * handler that keeps whatever was set before it.
     */
    private void loadOrdersFromJson(JSONObject res) {
        long upOrderId = 0;
        long downOrderId = 0;
        JSONObject upOrder = null;
        JSONObject downOrder = null;
        
        // ss formats today's date, and s parses that date joined with a stop's ETA time. s is
        // shared by all four stops, so each ETA check sets its time zone before parsing.
        final SimpleDateFormat ss = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // A missing pass_details key leaves upOrderId at 0, so the method returns below. An
            // empty array makes getJSONObject(0) throw, which the outermost handler swallows
            // without loading anything.
            if (res != null && res.has("pass_details")) {
                JSONArray passDetails = res.getJSONArray("pass_details");
                if (passDetails != null) {
                    if (passDetails.getJSONObject(0) != null) {
                        upOrder = passDetails.getJSONObject(0);
                        // getLong throws when order_id is absent and aborts the whole load. The
                        // second order uses optLong instead, which gives 0 and only skips the
                        // intercity step.
                        upOrderId = upOrder.getLong("order_id");
                    }
                    if (passDetails.length() > 1 && passDetails.getJSONObject(1) != null) {
                        downOrder = passDetails.getJSONObject(1);
                        downOrderId = downOrder.optLong("order_id");
                    }
                }
            }

            // Without a positive first order id nothing is loaded, ride stays null and
            // selectedStop stays 0, so onCreate shows the error panel.
            if (upOrderId <= 0) {
                return;
            }

            try {
                // Each list holds one stop's coordinate string split on commas: part 0 is used as
                // latitude and part 1 as longitude.
                List<String> upFirstStopLatLong = null, upLastStopLatLong = null, 
                        downFirstStopLatLong = null, downLastStopLatLong = null;
                // The return trip values may be replaced by the second order below
                Double tollFee = null, grandTotal = null, subtotal = null, taxRate = null;
                if (upOrder != null) {
                    if(upOrder.has("up_first_stop_lat_long") &&
                            upOrder.getString("up_first_stop_lat_long") != null) {
                        // A value such as 12.97,77.59 splits into two parts. An empty string
                        // splits into a single empty part, and Double.valueOf on it later throws,
                        // which ends stop handling in the inner handler.
                        upFirstStopLatLong = Arrays.asList(upOrder.getString("up_first_stop_lat_long").split(","));
                    }
                    if (upOrder.has("up_last_stop_lat_long") &&
                            upOrder.getString("up_last_stop_lat_long") != null) {
                        upLastStopLatLong = Arrays.asList(upOrder.getString("up_last_stop_lat_long").split(","));
                    }
                    if (upOrder.has("down_first_stop_lat_long") &&
                            upOrder.getString("down_first_stop_lat_long") != null) {
                        downFirstStopLatLong = Arrays.asList(upOrder.getString("down_first_stop_lat_long").split(","));
                    }
                    if (upOrder.has("down_last_stop_lat_long") &&
                            upOrder.getString("down_last_stop_lat_long") != null) {
                        downLastStopLatLong = Arrays.asList(upOrder.getString("down_last_stop_lat_long").split(","));
                    }

                    // The empty default sends every stop down the non-month branch, where
                    // visibility comes from the stored ETA timestamps.
                    String orderType = "";
                    if (upOrder.has("type") && upOrder.getString("type") != null) {
                        orderType = upOrder.getString("type");
                    }

                    if(upOrder.has("route_type") && upOrder.getString("route_type")!= null) {
                        // Stored on the field, because the intercity check below, the database
                        // path and sendScheduleAnalytics all read it.
                        routeType = upOrder.getString("route_type");
                    }

                    // ride is created only once a first order exists, so the link builder and
                    // analytics see null whenever loading stopped before this point.
                    ride = new PriceBreakdown();

                    if(upOrder.has("up_route_name") && upOrder.getString("up_route_name") != null) {
                        // For C routes the stored up route name is the title. Otherwise the title
                        // is built from the stop names, for example Stop A to Stop B. Either way
                        // it is only set when up_route_name is present, even though the second
                        // form does not use its value.
                        if(routeType.equalsIgnoreCase("C")) {
                            ride.setMethodName(upOrder.getString("up_route_name"));
                        } else {
                            if (upOrder.has("up_first_stop_name") &&
                                    upOrder.getString("up_first_stop_name") != null &&
                                    upOrder.has("up_last_stop_name") &&
                                    upOrder.getString("up_last_stop_name") != null) {
                                ride.setMethodName(upOrder.getString("up_first_stop_name") + " to " +
                                        upOrder.getString("up_last_stop_name"));
                            }
                        }
                    }

                    // Only C routes take the return title from down_route_name. For L routes it is
                    // set from the second order below, and other route types get no return title.
                    if(upOrder.has("down_route_name") && upOrder.getString("down_route_name") != null) {
                        if(routeType.equalsIgnoreCase("C")) {
                            ride.setStatusText(upOrder.getString("down_route_name"));
                        }
                    }

                    // These hold the outbound coordinates until the final setters store all eight
                    // values together.
                    Double minFare = null, baseRate = null, maxFare = null, surcharge = null;

                    if (upFirstStopLatLong != null) {
                        // size() > 0 is the only length check, so a value with one part throws at
                        // get(1), and the inner handler then skips every later stop.
                        if (upFirstStopLatLong.size() > 0) {
                            minFare = Double.valueOf(upFirstStopLatLong.get(0));
                            baseRate = Double.valueOf(upFirstStopLatLong.get(1));
                            ride.setMinFare(minFare);
                            ride.setBaseRate(baseRate);
                            if (upOrder.has("up_first_stop_name") && upOrder.getString("up_first_stop_name") != null) {
                                upPickStopText.setText("To " + upOrder.getString("up_first_stop_name"));
                                ride.setCurrencyCode(upOrder.getString("up_first_stop_name"));
                            }
                            departureLabel.setText("DEPARTURE TRIP");
                            // Month passes are checked against the pass end date from end_date;
                            // any other order type uses the stored ETA timestamp below.
                            if (orderType.equalsIgnoreCase("month")) {
                                int orderMonth = 0;
                                if (upOrder.has("end_date") && upOrder.getString("end_date") != null) {
                                    // end_date is split on hyphens: field 1 is taken as the month
                                    // and field 0 as the year, so a middle field of 08 gives 8.
                                    orderMonth = Integer.parseInt(upOrder.getString("end_date").split("-")[1]);
                                }
                                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                                // Calendar.MONTH counts from 0, so it is raised by one to compare
                                // with the 1-based month from end_date. For example, a raw value
                                // of 5 becomes 6.
                                int month = c.get(Calendar.MONTH);
                                month++;
                                // The tile is shown without an ETA check when the end month is
                                // later than the current month, or when the end year is later than
                                // the current one. For example, end month 3 with current month 11
                                // and an end year one greater passes on the year. The year is only
                                // parsed when orderMonth is positive, so a missing end_date skips
                                // it. If neither this branch nor the equal-month branch matches,
                                // the tile's visibility is left untouched.
                                if (orderMonth > month || (orderMonth > 0 &&
                                        Integer.parseInt(upOrder.getString("end_date").split("-")[0]) > c.get(Calendar.YEAR))) {
                                    c.add(Calendar.MONTH, 1); // next month
                                    c.set(Calendar.DAY_OF_MONTH, 1); // set to first day of the month
                                    departureLabel.setText("DEPARTURE TRIP");
                                    upPickLayout.setVisibility(View.VISIBLE);
                                    // Stop 1 is the first stop evaluated, so it is highlighted
                                    // without the selectedStop < 1 guard that the later stops use.
                                    highlightStop(1);
                                } else if (orderMonth == month) {
                                    // Pass ends this month: check today's ETA for this stop
                                    departureLabel.setText("DEPARTURE TRIP");
                                    // Without a stop time zone the ETA check is skipped entirely
                                    // and the tile keeps its current visibility.
                                    if (upOrder.has("up_first_stop_eta_timezone") &&
                                            upOrder.getString("up_first_stop_eta_timezone") != null) {
                                        // TimeZone.getTimeZone returns GMT for an id it does not
                                        // recognise, so an unknown zone is treated as GMT instead
                                        // of failing.
                                        Calendar cN = Calendar.getInstance(TimeZone.getTimeZone(upOrder.getString("up_first_stop_eta_timezone")));
                                        // Today's date is taken in the stop's own zone, so near
                                        // midnight the date matches the stop's local day and not
                                        // the device's.
                                        String date = ss.format(cN.getTime());
                                        // With no ETA time the string is empty, and the parse
                                        // below throws into the inner handler, skipping the
                                        // remaining stops.
                                        String dateStr = (upOrder.has("up_first_stop_eta") && upOrder.getString("up_first_stop_eta") != null)
                                                ? date + " " + upOrder.getString("up_first_stop_eta") : "";

                                        if (upOrder.has("up_first_stop_eta_timezone") &&
                                                upOrder.getString("up_first_stop_eta_timezone") != null) {
                                            // Sets the shared parser to the stop's zone so that
                                            // the ETA time is read as local time there and not in
                                            // the zone left by a previous stop.
                                            s.setTimeZone(TimeZone.getTimeZone(upOrder.getString("up_first_stop_eta_timezone")));
                                        }
                                        Date schedule = s.parse(dateStr);
                                        // Converts milliseconds to whole seconds by integer
                                        // division, for example 90,500 ms becomes 90; the value is
                                        // then passed as a string.
                                        Long epoch = schedule.getTime()/1000;
                                        AppUtils appUtils = new AppUtils();
                                        // The pickup tiles pass 5 and the drop tiles 30 as the
                                        // second argument. When the check reports expiry the tile
                                        // is hidden; otherwise it is shown and highlighted.
                                        if (appUtils.isTokenExpired(String.valueOf(epoch), 5)) {
                                            upPickLayout.setVisibility(View.GONE);
                                        } else {
                                            upPickLayout.setVisibility(View.VISIBLE);
                                            highlightStop(1);
                                        }
                                    }
                                }
                            } else {
                                AppUtils appUtils = new AppUtils();
                                // Non-month orders check the stored timestamp string directly.
                                // getString throws if the key is absent, which ends stop handling
                                // in the inner handler.
                                if (appUtils.isTokenExpired(upOrder.getString("up_first_stop_eta_timestamp"), 5)) {
                                    upPickLayout.setVisibility(View.GONE);
                                } else {
                                    upPickLayout.setVisibility(View.VISIBLE);
                                    highlightStop(1);
                                }
                            }
                        }
                    }

                    // Last outbound stop: its coordinates go to maxFare and surcharge, and its
                    // name becomes the From tile text and fareLabel.
                    if (upLastStopLatLong != null) {
                        if (upLastStopLatLong.size() > 0) {
                            maxFare = Double.valueOf(upLastStopLatLong.get(0));
                            surcharge = Double.valueOf(upLastStopLatLong.get(1));
                            ride.setMaxFare(maxFare);
                            ride.setSurcharge(surcharge);
                            if (upOrder.has("up_last_stop_name") && upOrder.getString("up_last_stop_name") != null) {
                                upDropStopText.setText("From " + upOrder.getString("up_last_stop_name"));
                                ride.setFareLabel(upOrder.getString("up_last_stop_name"));
                            }
                            if (orderType.equalsIgnoreCase("month")) {
                                int orderMonth = 0;
                                if (upOrder.has("end_date") && upOrder.getString("end_date") != null) {
                                    orderMonth = Integer.parseInt(upOrder.getString("end_date").split("-")[1]);
                                }
                                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                                int month = c.get(Calendar.MONTH);
                                month++;
                                if (orderMonth > month || (orderMonth > 0 &&
                                        Integer.parseInt(upOrder.getString("end_date").split("-")[0]) > c.get(Calendar.YEAR))) {
                                    c.add(Calendar.MONTH, 1); // next month
                                    c.set(Calendar.DAY_OF_MONTH, 1); // set to first day of the month
                                    departureLabel.setText("DEPARTURE TRIP");
                                    upDropLayout.setVisibility(View.VISIBLE);
                                    // The later stops are highlighted only when nothing is
                                    // selected yet, so the default selection is the earliest
                                    // visible stop in the order 1 to 4.
                                    if (selectedStop < 1)
                                        highlightStop(2);
                                } else if (orderMonth == month) {
                                    // Pass ends this month: check today's ETA for this stop
                                    departureLabel.setText("DEPARTURE TRIP");
                                    if (upOrder.has("up_last_stop_eta_timezone") &&
                                            upOrder.getString("up_last_stop_eta_timezone") != null) {
                                        Calendar cN = Calendar.getInstance(TimeZone.getTimeZone(upOrder.getString("up_last_stop_eta_timezone")));
                                        String date = ss.format(cN.getTime());
                                        String dateStr = (upOrder.has("up_last_stop_eta") && upOrder.getString("up_last_stop_eta") != null)
                                                ? date + " " + upOrder.getString("up_last_stop_eta") : "";

                                        if (upOrder.has("up_last_stop_eta_timezone") &&
                                                upOrder.getString("up_last_stop_eta_timezone") != null) {
                                            s.setTimeZone(TimeZone.getTimeZone(upOrder.getString("up_last_stop_eta_timezone")));
                                        }
                                        Date schedule = s.parse(dateStr);
                                        Long epoch = schedule.getTime()/1000;
                                        AppUtils appUtils = new AppUtils();
                                        if (appUtils.isTokenExpired(String.valueOf(epoch), 30)) {
                                            upDropLayout.setVisibility(View.GONE);
                                        } else {
                                            upDropLayout.setVisibility(View.VISIBLE);
                                            if (selectedStop < 1)
                                                highlightStop(2);
                                        }
                                    }
                                }
                            } else {
                                AppUtils appUtils = new AppUtils();
                                if (appUtils.isTokenExpired(upOrder.getString("up_last_stop_eta_timestamp"), 30)) {
                                    upDropLayout.setVisibility(View.GONE);
                                } else {
                                    upDropLayout.setVisibility(View.VISIBLE);
                                    if (selectedStop < 1)
                                        highlightStop(2);
                                }
                            }
                        }
                    }

                    // When neither outbound tile was selected, the departure heading and date row
                    // are hidden. This runs before the return stops are handled.
                    if (selectedStop < 1) {
                        departureLabel.setVisibility(View.GONE);
                        dateLayout.setVisibility(View.GONE);
                    }

                    // First return stop, which the return section depends on: with coordinates it
                    // makes returnTripLayout visible, and without them it hides it.
                    if (downFirstStopLatLong != null && downFirstStopLatLong.size() > 0) {
                        tollFee = Double.valueOf(downFirstStopLatLong.get(0));
                        grandTotal = Double.valueOf(downFirstStopLatLong.get(1));
                        ride.setTollFee(tollFee);
                        ride.setGrandTotal(grandTotal);
                        if (upOrder.has("down_first_stop_name") && upOrder.getString("down_first_stop_name") != null) {
                            downPickStopText.setText("To " + upOrder.getString("down_first_stop_name"));
                            ride.setDiscountLabel(upOrder.getString("down_first_stop_name"));
                        }
                        returnTripLayout.setVisibility(View.VISIBLE);
                        returnLabel.setText("RETURN TRIP");

                        // The same month rules as the outbound stops apply, using the return
                        // stop's own ETA, time zone and timestamp keys.
                        if (orderType.equalsIgnoreCase("month")) {
                            int orderMonth = 0;
                            if (upOrder.has("end_date") && upOrder.getString("end_date") != null) {
                                orderMonth = Integer.parseInt(upOrder.getString("end_date").split("-")[1]);
                            }
                            Calendar c = Calendar.getInstance(TimeZone.getDefault());
                            int month = c.get(Calendar.MONTH);
                            month++;
                            if (orderMonth > month || (orderMonth > 0 &&
                                    Integer.parseInt(upOrder.getString("end_date").split("-")[0]) > c.get(Calendar.YEAR))) {
                                c.add(Calendar.MONTH, 1); // next month
                                c.set(Calendar.DAY_OF_MONTH, 1); // set to first day of the month
                                returnLabel.setText("RETURN TRIP");
                                downPickLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(3);
                            } else if (orderMonth == month) {
                                // Pass ends this month: check today's ETA for this stop
                                departureLabel.setText("DEPARTURE TRIP");
                                if (upOrder.has("down_first_stop_eta_timezone") &&
                                        upOrder.getString("down_first_stop_eta_timezone") != null) {
                                    Calendar cN = Calendar.getInstance(TimeZone.getTimeZone(upOrder.getString("down_first_stop_eta_timezone")));
                                    String date = ss.format(cN.getTime());
                                    String dateStr = (upOrder.has("down_first_stop_eta") && upOrder.getString("down_first_stop_eta") != null)
                                            ? date + " " + upOrder.getString("down_first_stop_eta") : "";

                                    if (upOrder.has("down_first_stop_eta_timezone") &&
                                            upOrder.getString("down_first_stop_eta_timezone") != null) {
                                        s.setTimeZone(TimeZone.getTimeZone(upOrder.getString("down_first_stop_eta_timezone")));
                                    }
                                    Date schedule = s.parse(dateStr);
                                    Long epoch = schedule.getTime()/1000;
                                    AppUtils appUtils = new AppUtils();
                                    if (appUtils.isTokenExpired(String.valueOf(epoch), 5)) {
                                        downPickLayout.setVisibility(View.GONE);
                                    } else {
                                        downPickLayout.setVisibility(View.VISIBLE);
                                        if (selectedStop < 1)
                                            highlightStop(3);
                                    }
                                }
                            }
                        } else {
                            AppUtils appUtils = new AppUtils();
                            if (appUtils.isTokenExpired(upOrder.getString("down_first_stop_eta_timestamp"), 5)) {
                                downPickLayout.setVisibility(View.GONE);
                            } else {
                                downPickLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(3);
                            }
                        }
                    } else {
                        // No first return stop coordinates, so the whole return section is hidden.
                        returnTripLayout.setVisibility(View.GONE);
                    }

                    // Last return stop: its coordinates are kept in subtotal and taxRate and reach
                    // ride only through the final setters below.
                    if (downLastStopLatLong != null && downLastStopLatLong.size() > 0) {
                        subtotal = Double.valueOf(downLastStopLatLong.get(0));
                        taxRate = Double.valueOf(downLastStopLatLong.get(1));
                        if (upOrder.has("down_last_stop_name") && upOrder.getString("down_last_stop_name") != null) {
                            downDropStopText.setText("From " + upOrder.getString("down_last_stop_name"));
                            ride.setFeeLabel(upOrder.getString("down_last_stop_name"));
                        }
                        if (orderType.equalsIgnoreCase("month")) {
                            int orderMonth = 0;
                            if (upOrder.has("end_date") && upOrder.getString("end_date") != null) {
                                orderMonth = Integer.parseInt(upOrder.getString("end_date").split("-")[1]);
                            }
                            Calendar c = Calendar.getInstance(TimeZone.getDefault());
                            int month = c.get(Calendar.MONTH);
                            month++;
                            if (orderMonth > month || (orderMonth > 0 &&
                                    Integer.parseInt(upOrder.getString("end_date").split("-")[0]) > c.get(Calendar.YEAR))) {
                                c.add(Calendar.MONTH, 1); // next month
                                c.set(Calendar.DAY_OF_MONTH, 1); // set to first day of the month
                                returnLabel.setText("RETURN TRIP");
                                downDropLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(4);

                            } else if (orderMonth == month) {
                                // Pass ends this month: check today's ETA for this stop
                                returnLabel.setText("RETURN TRIP");
                                if (upOrder.has("down_last_stop_eta_timezone") &&
                                        upOrder.getString("down_last_stop_eta_timezone") != null) {
                                    Calendar cN = Calendar.getInstance(TimeZone.getTimeZone(upOrder.getString("down_last_stop_eta_timezone")));
                                    String date = ss.format(cN.getTime());
                                    String dateStr = (upOrder.has("down_last_stop_eta") && upOrder.getString("down_last_stop_eta") != null)
                                            ? date + " " + upOrder.getString("down_last_stop_eta") : "";

                                    if (upOrder.has("down_last_stop_eta_timezone") &&
                                            upOrder.getString("down_last_stop_eta_timezone") != null) {
                                        s.setTimeZone(TimeZone.getTimeZone(upOrder.getString("down_last_stop_eta_timezone")));
                                    }
                                    Date schedule = s.parse(dateStr);
                                    Long epoch = schedule.getTime()/1000;
                                    AppUtils appUtils = new AppUtils();
                                    if (appUtils.isTokenExpired(String.valueOf(epoch), 30)) {
                                        downDropLayout.setVisibility(View.GONE);
                                    } else {
                                        downDropLayout.setVisibility(View.VISIBLE);
                                        if (selectedStop < 1)
                                            highlightStop(4);
                                    }
                                }
                            }
                        } else {
                            AppUtils appUtils = new AppUtils();
                            if (appUtils.isTokenExpired(upOrder.getString("down_last_stop_eta_timestamp"), 30)) {
                                downDropLayout.setVisibility(View.GONE);
                            } else {
                                downDropLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(4);
                            }
                        }
                    } else {
                        // This hides the return section even if the first return stop made it
                        // visible above, so the section stays visible only when both return
                        // coordinate values are present.
                        returnTripLayout.setVisibility(View.GONE);
                    }

                    // All eight coordinate parts are stored here. A failure earlier in this block
                    // leaves only the stops handled before it with coordinates on ride.
                    ride.setMinFare(minFare);
                    ride.setBaseRate(baseRate);
                    ride.setMaxFare(maxFare);
                    ride.setSurcharge(surcharge);
                    ride.setTollFee(tollFee);
                    ride.setGrandTotal(grandTotal);
                    ride.setSubtotal(subtotal);
                    ride.setTaxRate(taxRate);
                    // The order type is kept on ride as its note.
                    ride.setNote(orderType);
                }

                // Intercity: the second order's outbound leg is shown as the return trip
                if (downOrderId > 0 && routeType.equalsIgnoreCase("L") && downOrder != null) {
                    // This step has its own handler, so a failure here keeps everything already
                    // loaded from the first order.
                    try {
                        if (downOrder.has("up_first_stop_lat_long") &&
                                downOrder.getString("up_first_stop_lat_long") != null) {
                            downFirstStopLatLong = Arrays.asList(downOrder.getString("up_first_stop_lat_long").split(","));
                        }
                        if (downOrder.has("up_last_stop_lat_long") &&
                                downOrder.getString("up_last_stop_lat_long") != null) {
                            downLastStopLatLong = Arrays.asList(downOrder.getString("up_last_stop_lat_long").split(","));
                        }
                        if (downFirstStopLatLong != null && downFirstStopLatLong.size() > 0) {
                            tollFee = Double.valueOf(downFirstStopLatLong.get(0));
                            grandTotal = Double.valueOf(downFirstStopLatLong.get(1));
                            ride.setTollFee(tollFee);
                            ride.setGrandTotal(grandTotal);
                            if (downOrder.has("up_first_stop_name") && downOrder.getString("up_first_stop_name") != null) {
                                downPickStopText.setText("To " + downOrder.getString("up_first_stop_name"));
                                ride.setDiscountLabel(downOrder.getString("up_first_stop_name"));
                            }
                            returnTripLayout.setVisibility(View.VISIBLE);
                            returnLabel.setText("RETURN TRIP");
                            // The return title is set only when both of the second order's stop
                            // names are non-empty, for example Stop C to Stop D.
                            if ((downOrder.has("up_first_stop_name") && downOrder.getString("up_first_stop_name") != null) &&
                                    !downOrder.getString("up_first_stop_name").equalsIgnoreCase("") &&
                                    (downOrder.has("up_last_stop_name") && downOrder.getString("up_last_stop_name") != null) &&
                                    !downOrder.getString("up_last_stop_name").equalsIgnoreCase("")) {
                                ride.setStatusText(downOrder.getString("up_first_stop_name") + " to " +
                                        downOrder.getString("up_last_stop_name"));
                            }

                            // There is no month handling for the second order; its tiles depend
                            // only on the stored ETA timestamps, with 5 for the pickup and 30 for
                            // the drop.
                            AppUtils appUtils = new AppUtils();
                            if (appUtils.isTokenExpired(downOrder.getString("up_first_stop_eta_timestamp"), 5)) {
                                downPickLayout.setVisibility(View.GONE);
                            } else {
                                downPickLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(3);
                            }
                        } else {
                            // The second order has no first-stop coordinates, so the return
                            // section is hidden even if the first order's data had shown it.
                            returnTripLayout.setVisibility(View.GONE);
                        }

                        if (downLastStopLatLong != null && downLastStopLatLong.size() > 0) {
                            subtotal = Double.valueOf(downLastStopLatLong.get(0));
                            taxRate = Double.valueOf(downLastStopLatLong.get(1));
                            if (downOrder.has("up_last_stop_name") && downOrder.getString("up_last_stop_name") != null) {
                                downDropStopText.setText("From " + downOrder.getString("up_last_stop_name"));
                                ride.setFeeLabel(downOrder.getString("up_last_stop_name"));
                            }

                            AppUtils appUtils = new AppUtils();
                            if (appUtils.isTokenExpired(downOrder.getString("up_last_stop_eta_timestamp"), 30)) {
                                downDropLayout.setVisibility(View.GONE);
                            } else {
                                downDropLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(4);
                            }
                        } else {
                            // As on the first-order path, a missing last return stop hides the
                            // whole return section.
                            returnTripLayout.setVisibility(View.GONE);
                        }

                        // Stores the return coordinates again after the second order has replaced
                        // them.
                        ride.setTollFee(tollFee);
                        ride.setGrandTotal(grandTotal);
                        ride.setSubtotal(subtotal);
                        ride.setTaxRate(taxRate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // A failure in the stop handling is printed; the tiles and ride fields set before
                // it stay in place.
                ex.printStackTrace();
            }

        } catch (Exception e) {
            // Unreadable pass details: nothing is loaded
        }
    }

    /**
     * Reads the same stop data from the passes content provider by row _id and applies the same
     * rules per stop as the JSON path. Columns are read with getColumnIndexOrThrow and values are
     * not checked for null, so a missing column throws into the handler that closes the cursors,
     * and a null stop name appears in the tile text as null.
     */
    private void loadOrdersFromDb(long upOrderId, long downOrderId) {
        final SimpleDateFormat ss = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat sss = new SimpleDateFormat("MMM dd, yyyy");
        // s is shared by the four stops and has its time zone set before each parse, for the same
        // reason as on the JSON path.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Without a positive first order id there is no query; ride stays null and onCreate shows
        // the error panel.
        if (upOrderId <= 0) {
            return;
        }
        Cursor c;
        try {
            // The selection is built by appending the id, for example _id=42. If the query throws,
            // the method returns without loading anything.
            c = getContentResolver().query(CommuterContract.PASSES_URI, null, "_id=" + upOrderId, null, null);
        } catch (Exception e) {
            return;
        }

        // The return trip values may be replaced by the second order below
        List<String> downFirstStopLatLong = null, downLastStopLatLong = null;
        Double tollFee = null, grandTotal = null, subtotal = null, taxRate = null;
        Cursor downCursor;
        try {
            // A null cursor or a cursor with no row skips all stop handling, so ride stays null
            // and the schedule button then only sends analytics.
            if (c != null && c.moveToFirst()) {
                List<String> upFirstStopLatLong = null, upLastStopLatLong = null;
                if (c.getString(c.getColumnIndexOrThrow("up_first_stop_lat_long")) != null) {
                    upFirstStopLatLong = Arrays.asList(c.getString(c.getColumnIndexOrThrow("up_first_stop_lat_long")).split(","));
                }
                if (c.getString(c.getColumnIndexOrThrow("up_last_stop_lat_long")) != null) {
                    upLastStopLatLong = Arrays.asList(c.getString(c.getColumnIndexOrThrow("up_last_stop_lat_long")).split(","));
                }
                if (c.getString(c.getColumnIndexOrThrow("down_first_stop_lat_long")) != null) {
                    downFirstStopLatLong = Arrays.asList(c.getString(c.getColumnIndexOrThrow("down_first_stop_lat_long")).split(","));
                }
                if (c.getString(c.getColumnIndexOrThrow("down_last_stop_lat_long")) != null) {
                    downLastStopLatLong = Arrays.asList(c.getString(c.getColumnIndexOrThrow("down_last_stop_lat_long")).split(","));
                }

                String orderType = c.getString(c.getColumnIndexOrThrow("type"));
                // routeType is taken as stored; a null value makes the equalsIgnoreCase calls
                // below throw into the cursor-closing handler.
                routeType = c.getString(c.getColumnIndexOrThrow("route_type"));

                ride = new PriceBreakdown();

                // Unlike the JSON path, the route title needs a non-empty up_route_name; an empty
                // one leaves methodName unset.
                if(c.getString(c.getColumnIndexOrThrow("up_route_name")) != null &&
                        !c.getString(c.getColumnIndexOrThrow("up_route_name")).equalsIgnoreCase("")) {
                    if(routeType.equalsIgnoreCase("C")) {
                        ride.setMethodName(c.getString(c.getColumnIndexOrThrow("up_route_name")));
                    } else {
                        ride.setMethodName(c.getString(c.getColumnIndexOrThrow("up_first_stop_name")) + " to " +
                                c.getString(c.getColumnIndexOrThrow("up_last_stop_name")));
                    }
                }
                if(c.getString(c.getColumnIndexOrThrow("down_route_name")) != null &&
                        !c.getString(c.getColumnIndexOrThrow("down_route_name")).equalsIgnoreCase("")) {
                    if(routeType.equalsIgnoreCase("C")) {
                        ride.setStatusText(c.getString(c.getColumnIndexOrThrow("down_route_name")));
                    }
                }

                Double minFare = null, baseRate = null, maxFare = null, surcharge = null;

                if(upFirstStopLatLong != null) {
                    if (upFirstStopLatLong.size() > 0) {
                        minFare = Double.valueOf(upFirstStopLatLong.get(0));
                        baseRate = Double.valueOf(upFirstStopLatLong.get(1));
                        ride.setMinFare(minFare);
                        ride.setBaseRate(baseRate);
                        upPickStopText.setText("To " + c.getString(c.getColumnIndexOrThrow("up_first_stop_name")));
                        ride.setCurrencyCode(c.getString(c.getColumnIndexOrThrow("up_first_stop_name")));
                        departureLabel.setText("DEPARTURE TRIP");

                        if (orderType.equalsIgnoreCase("month")) {
                            // end_date is split on hyphens and field 1 is taken as the month; a
                            // null end_date throws here.
                            int orderMonth = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("end_date")).split("-")[1]);
                            Calendar cc = Calendar.getInstance(TimeZone.getDefault());
                            int month = cc.get(Calendar.MONTH);
                            month++;
                            // Here the year test has no orderMonth > 0 guard, so it is always
                            // evaluated when the month test fails.
                            if (orderMonth > month || Integer.parseInt(c.getString(c.getColumnIndexOrThrow("end_date")).split("-")[0]) > cc.get(Calendar.YEAR)) {
                                cc.add(Calendar.MONTH, 1); // next month
                                cc.set(Calendar.DAY_OF_MONTH, 1); // set to first day of the month
                                departureLabel.setText("DEPARTURE TRIP");
                                upPickLayout.setVisibility(View.VISIBLE);
                                highlightStop(1);
                            } else if (orderMonth == month) {
                                // Pass ends this month: check today's ETA for this stop
                                departureLabel.setText("DEPARTURE TRIP");
                                // Today's date is taken in the stop's zone; getTimeZone returns
                                // GMT for an unrecognised id.
                                Calendar cN = Calendar.getInstance(TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow("up_first_stop_eta_timezone"))));
                                String date = ss.format(cN.getTime());
                                String time = c.getString(c.getColumnIndexOrThrow("up_first_stop_eta"));
                                // The ETA time is joined to that date, for example an ETA of
                                // 08:30:00 gives today's date followed by 08:30:00, which the
                                // shared parser reads in the same zone.
                                String dateStr = date + " " + time;

                                s.setTimeZone(TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow("up_first_stop_eta_timezone"))));
                                Date schedule = s.parse(dateStr);
                                Long epoch = schedule.getTime()/1000;
                                AppUtils appUtils = new AppUtils();
                                // The pickup tiles pass 5 as the second argument; when expiry is
                                // reported the tile is hidden, otherwise it is shown and
                                // highlighted.
                                if (appUtils.isTokenExpired(String.valueOf(epoch), 5)) {
                                    upPickLayout.setVisibility(View.GONE);
                                } else {
                                    upPickLayout.setVisibility(View.VISIBLE);
                                    highlightStop(1);
                                }
                            }

                        } else {
                            AppUtils appUtils = new AppUtils();
                            // Non-month orders check the stored timestamp column directly.
                            if (appUtils.isTokenExpired(c.getString(c.getColumnIndexOrThrow("up_first_stop_eta_timestamp")), 5)) {
                                upPickLayout.setVisibility(View.GONE);
                            } else {
                                upPickLayout.setVisibility(View.VISIBLE);
                                highlightStop(1);
                            }
                        }

                    }
                }

                if(upLastStopLatLong != null) {
                    if (upLastStopLatLong.size() > 0) {
                        maxFare = Double.valueOf(upLastStopLatLong.get(0));
                        surcharge = Double.valueOf(upLastStopLatLong.get(1));
                        ride.setMaxFare(maxFare);
                        ride.setSurcharge(surcharge);
                        upDropStopText.setText("From " + c.getString(c.getColumnIndexOrThrow("up_last_stop_name")));
                        ride.setFareLabel(c.getString(c.getColumnIndexOrThrow("up_last_stop_name")));

                        if (orderType.equalsIgnoreCase("month")) {
                            int orderMonth = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("end_date")).split("-")[1]);
                            Calendar cc = Calendar.getInstance(TimeZone.getDefault());
                            int month = cc.get(Calendar.MONTH);
                            month++;
                            if (orderMonth > month || Integer.parseInt(c.getString(c.getColumnIndexOrThrow("end_date")).split("-")[0]) > cc.get(Calendar.YEAR)) {
                                cc.add(Calendar.MONTH, 1); // next month
                                cc.set(Calendar.DAY_OF_MONTH, 1); // set to first day of the month
                                departureLabel.setText("DEPARTURE TRIP");
                                upDropLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(2);

                            } else if (orderMonth == month) {
                                // Pass ends this month: check today's ETA for this stop
                                departureLabel.setText("DEPARTURE TRIP");
                                Calendar cN = Calendar.getInstance(TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow("up_last_stop_eta_timezone"))));
                                String date = ss.format(cN.getTime());
                                String time = c.getString(c.getColumnIndexOrThrow("up_last_stop_eta"));
                                String dateStr = date + " " + time;

                                s.setTimeZone(TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow("up_last_stop_eta_timezone"))));
                                Date schedule = s.parse(dateStr);
                                Long epoch = schedule.getTime()/1000;
                                AppUtils appUtils = new AppUtils();
                                // The drop tiles pass 30 as the second argument.
                                if (appUtils.isTokenExpired(String.valueOf(epoch), 30)) {
                                    upDropLayout.setVisibility(View.GONE);
                                } else {
                                    upDropLayout.setVisibility(View.VISIBLE);
                                    if (selectedStop < 1)
                                        highlightStop(2);
                                }
                            }
                        } else {
                            AppUtils appUtils = new AppUtils();
                            if (appUtils.isTokenExpired(c.getString(c.getColumnIndexOrThrow("up_last_stop_eta_timestamp")), 30)) {
                                upDropLayout.setVisibility(View.GONE);
                            } else {
                                upDropLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(2);
                            }
                        }
                    }
                }

                // When no outbound tile was selected, the departure heading and date row are
                // hidden before the return stops are handled.
                if(selectedStop < 1) {
                    departureLabel.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                }

                // The first return stop controls returnTripLayout, the same way as on the JSON
                // path.
                if(downFirstStopLatLong != null && downFirstStopLatLong.size() > 0) {
                    tollFee = Double.valueOf(downFirstStopLatLong.get(0));
                    grandTotal = Double.valueOf(downFirstStopLatLong.get(1));
                    ride.setTollFee(tollFee);
                    ride.setGrandTotal(grandTotal);
                    downPickStopText.setText("To " + c.getString(c.getColumnIndexOrThrow("down_first_stop_name")));
                    ride.setDiscountLabel(c.getString(c.getColumnIndexOrThrow("down_first_stop_name")));
                    returnTripLayout.setVisibility(View.VISIBLE);
                    returnLabel.setText("RETURN TRIP");

                    if (orderType.equalsIgnoreCase("month")) {
                        int orderMonth = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("end_date")).split("-")[1]);
                        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
                        int month = cc.get(Calendar.MONTH);
                        month++;
                        if (orderMonth > month || Integer.parseInt(c.getString(c.getColumnIndexOrThrow("end_date")).split("-")[0]) > cc.get(Calendar.YEAR)) {
                            cc.add(Calendar.MONTH, 1); // next month
                            cc.set(Calendar.DAY_OF_MONTH, 1); // set to first day of the month
                            returnLabel.setText("RETURN TRIP");
                            downPickLayout.setVisibility(View.VISIBLE);
                            if (selectedStop < 1)
                                highlightStop(3);

                        } else if (orderMonth == month) {
                            // Pass ends this month: check today's ETA for this stop
                            departureLabel.setText("DEPARTURE TRIP");
                            Calendar cN = Calendar.getInstance(TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow("down_first_stop_eta_timezone"))));
                            String date = ss.format(cN.getTime());
                            String time = c.getString(c.getColumnIndexOrThrow("down_first_stop_eta"));
                            String dateStr = date + " " + time;

                            s.setTimeZone(TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow("down_first_stop_eta_timezone"))));
                            Date schedule = s.parse(dateStr);
                            Long epoch = schedule.getTime() / 1000;
                            AppUtils appUtils = new AppUtils();
                            if (appUtils.isTokenExpired(String.valueOf(epoch), 5)) {
                                downPickLayout.setVisibility(View.GONE);
                            } else {
                                downPickLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(3);
                            }
                        }
                    } else {
                        AppUtils appUtils = new AppUtils();
                        if (appUtils.isTokenExpired(c.getString(c.getColumnIndexOrThrow("down_first_stop_eta_timestamp")), 5)) {
                            downPickLayout.setVisibility(View.GONE);
                        } else {
                            downPickLayout.setVisibility(View.VISIBLE);
                            if (selectedStop < 1)
                                highlightStop(3);
                        }
                    }
                } else {
                    // No first return stop coordinates, so the return section is hidden.
                    returnTripLayout.setVisibility(View.GONE);
                }

                if(downLastStopLatLong != null && downLastStopLatLong.size() > 0) {
                    subtotal = Double.valueOf(downLastStopLatLong.get(0));
                    taxRate = Double.valueOf(downLastStopLatLong.get(1));
                    downDropStopText.setText("From " + c.getString(c.getColumnIndexOrThrow("down_last_stop_name")));
                    ride.setFeeLabel(c.getString(c.getColumnIndexOrThrow("down_last_stop_name")));

                    if (orderType.equalsIgnoreCase("month")) {
                        int orderMonth = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("end_date")).split("-")[1]);
                        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
                        int month = cc.get(Calendar.MONTH);
                        month++;
                        if (orderMonth > month || Integer.parseInt(c.getString(c.getColumnIndexOrThrow("end_date")).split("-")[0]) > cc.get(Calendar.YEAR)) {
                            cc.add(Calendar.MONTH, 1); // next month
                            cc.set(Calendar.DAY_OF_MONTH, 1); // set to first day of the month
                            returnLabel.setText("RETURN TRIP");
                            downDropLayout.setVisibility(View.VISIBLE);
                            if (selectedStop < 1)
                                highlightStop(4);

                        } else if (orderMonth == month) {
                            // Pass ends this month: check today's ETA for this stop
                            returnLabel.setText("RETURN TRIP");
                            Calendar cN = Calendar.getInstance(TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow("down_last_stop_eta_timezone"))));
                            String date = ss.format(cN.getTime());
                            String time = c.getString(c.getColumnIndexOrThrow("down_last_stop_eta"));
                            String dateStr = date + " " + time;

                            s.setTimeZone(TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow("down_last_stop_eta_timezone"))));
                            Date schedule = s.parse(dateStr);
                            Long epoch = schedule.getTime() / 1000;
                            AppUtils appUtils = new AppUtils();
                            if (appUtils.isTokenExpired(String.valueOf(epoch), 30)) {
                                downDropLayout.setVisibility(View.GONE);
                            } else {
                                downDropLayout.setVisibility(View.VISIBLE);
                                if (selectedStop < 1)
                                    highlightStop(4);
                            }
                        }
                    } else {
                        AppUtils appUtils = new AppUtils();
                        if (appUtils.isTokenExpired(c.getString(c.getColumnIndexOrThrow("down_last_stop_eta_timestamp")), 30)) {
                            downDropLayout.setVisibility(View.GONE);
                        } else {
                            downDropLayout.setVisibility(View.VISIBLE);
                            if (selectedStop < 1)
                                highlightStop(4);
                        }
                    }
                } else {
                    // This hides the return section even if the first return stop showed it, so
                    // both return coordinate values are needed for it to stay visible.
                    returnTripLayout.setVisibility(View.GONE);
                }

                // All eight coordinate parts are stored here. A failure before this leaves only the
                // stops handled before it with coordinates on ride.
                ride.setMinFare(minFare);
                ride.setBaseRate(baseRate);
                ride.setMaxFare(maxFare);
                ride.setSurcharge(surcharge);
                ride.setTollFee(tollFee);
                ride.setGrandTotal(grandTotal);
                ride.setSubtotal(subtotal);
                ride.setTaxRate(taxRate);
                ride.setNote(orderType);
            }

            // The first cursor is closed before the second query, so the handler below checks
            // isClosed before closing it again.
            if (c != null) {
                c.close();
            }

            // Only L routes with a positive second id read the second order; every other case ends
            // here with the first order's data.
            if (downOrderId <= 0 || !routeType.equalsIgnoreCase("L")) {
                return;
            }
            // The second query runs inside the first try, so a failure here also closes the first
            // cursor if it is still open.
            downCursor = getContentResolver().query(CommuterContract.PASSES_URI, null, "_id=" + downOrderId, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            // isClosed prevents a second close when the failure came after the cursor was already
            // closed above.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return;
        }

        // Intercity: the second order's outbound leg is shown as the return trip
        try {
            // A null cursor or no row leaves the first order's return stops as loaded.
            if (downCursor != null && downCursor.moveToFirst()) {
                if (downCursor.getString(downCursor.getColumnIndexOrThrow("up_first_stop_lat_long")) != null) {
                    // An up lat_long column that is null keeps the list from the first order's
                    // down column, so coordinates can come from the first order while names come
                    // from the second.
                    downFirstStopLatLong = Arrays.asList(downCursor.getString(downCursor.getColumnIndexOrThrow("up_first_stop_lat_long")).split(","));
                }
                if (downCursor.getString(downCursor.getColumnIndexOrThrow("up_last_stop_lat_long")) != null) {
                    downLastStopLatLong = Arrays.asList(downCursor.getString(downCursor.getColumnIndexOrThrow("up_last_stop_lat_long")).split(","));
                }

                if(downFirstStopLatLong != null && downFirstStopLatLong.size() > 0) {
                    tollFee = Double.valueOf(downFirstStopLatLong.get(0));
                    grandTotal = Double.valueOf(downFirstStopLatLong.get(1));
                    ride.setTollFee(tollFee);
                    ride.setGrandTotal(grandTotal);
                    downPickStopText.setText("To " + downCursor.getString(downCursor.getColumnIndexOrThrow("up_first_stop_name")));
                    ride.setDiscountLabel(downCursor.getString(downCursor.getColumnIndexOrThrow("up_first_stop_name")));
                    returnTripLayout.setVisibility(View.VISIBLE);
                    returnLabel.setText("RETURN TRIP");

                    // The return title is set only when both of the second row's stop names are
                    // non-empty.
                    if ((downCursor.getString(downCursor.getColumnIndexOrThrow("up_first_stop_name")) != null &&
                            !downCursor.getString(downCursor.getColumnIndexOrThrow("up_first_stop_name")).equalsIgnoreCase("")) &&
                            (downCursor.getString(downCursor.getColumnIndexOrThrow("up_last_stop_name")) != null &&
                                    !downCursor.getString(downCursor.getColumnIndexOrThrow("up_last_stop_name")).equalsIgnoreCase(""))) {
                        ride.setStatusText(downCursor.getString(downCursor.getColumnIndexOrThrow("up_first_stop_name")) + " to " +
                                downCursor.getString(downCursor.getColumnIndexOrThrow("up_last_stop_name")));
                    }

                    AppUtils appUtils = new AppUtils();
                    // As on the JSON path, the second order's tiles depend only on stored ETA
                    // timestamps, with 5 for the pickup and 30 for the drop.
                    if (appUtils.isTokenExpired(downCursor.getString(downCursor.getColumnIndexOrThrow("up_first_stop_eta_timestamp")), 5)) {
                        downPickLayout.setVisibility(View.GONE);
                    } else {
                        downPickLayout.setVisibility(View.VISIBLE);
                        if (selectedStop < 1)
                            highlightStop(3);
                    }
                } else {
                    returnTripLayout.setVisibility(View.GONE);
                }

                if(downLastStopLatLong != null && downLastStopLatLong.size() > 0) {
                    subtotal = Double.valueOf(downLastStopLatLong.get(0));
                    taxRate = Double.valueOf(downLastStopLatLong.get(1));
                    downDropStopText.setText("From " + downCursor.getString(downCursor.getColumnIndexOrThrow("up_last_stop_name")));
                    ride.setFeeLabel(downCursor.getString(downCursor.getColumnIndexOrThrow("up_last_stop_name")));

                    AppUtils appUtils = new AppUtils();
                    if (appUtils.isTokenExpired(downCursor.getString(downCursor.getColumnIndexOrThrow("up_last_stop_eta_timestamp")), 30)) {
                        downDropLayout.setVisibility(View.GONE);
                    } else {
                        downDropLayout.setVisibility(View.VISIBLE);
                        if (selectedStop < 1)
                            highlightStop(4);
                    }
                } else {
                    returnTripLayout.setVisibility(View.GONE);
                }

                // Stores the return coordinates again after the second order has replaced them.
                ride.setTollFee(tollFee);
                ride.setGrandTotal(grandTotal);
                ride.setSubtotal(subtotal);
                ride.setTaxRate(taxRate);
            }

            if (downCursor != null) {
                downCursor.close();
            }
        } catch (Exception e) {
            // The first order's data stays as loaded
            if (downCursor != null && !downCursor.isClosed()) {
                // The first order's data stays in place; only the second cursor needs closing
                // here.
                downCursor.close();
            }
        }
    }

    /**
     * Logs one event with the same keys to Firebase Analytics and to the app controller's
     * cleverTap client. Every failure is caught and printed, so analytics never interrupts the
     * booking that follows it.
     */
    private void sendScheduleAnalytics(int stop) {
        try {
            Map<String, Object> screenHashMap = new HashMap<String, Object>();
            Bundle bundle = new Bundle();
            // screen_name is added only when fromWhichScreen matches one of three string
            // resources, compared without case; any other value, or null, sends the event without
            // it.
            if (fromWhichScreen != null) {
                if (fromWhichScreen.equalsIgnoreCase(getResources().getString(R.string.pass_details_string))) {
                    screenHashMap.put("screen_name",
                            getResources().getString(R.string.pass_details_string));
                    bundle.putString("screen_name",
                            getResources().getString(R.string.pass_details_string));
                } else if (fromWhichScreen.equalsIgnoreCase(getResources().getString(R.string.my_passes))) {
                    screenHashMap.put("screen_name",
                            getResources().getString(R.string.my_passes));
                    bundle.putString("screen_name",
                            getResources().getString(R.string.my_passes));
                } else if (fromWhichScreen.equalsIgnoreCase(getResources().getString(R.string.transaction_success_string))) {
                    screenHashMap.put("screen_name",
                            getResources().getString(R.string.transaction_success_string));
                    bundle.putString("screen_name",
                            getResources().getString(R.string.transaction_success_string));
                }
            }

            String stopType = "", stopName = "", routeName = "";
            // Stop details are added only when ride exists and a stop is selected. Stops 1 and 3
            // are reported as Pick and stops 2 and 4 as Drop. Outbound stops use methodName as the
            // route name and return stops use statusText.
            if(ride != null && stop > 0) {
                if (stop == 1) {
                    stopType = "Pick";
                    stopName = ride.getCurrencyCode();
                    routeName = ride.getMethodName();
                } else if (stop == 2) {
                    stopType = "Drop";
                    stopName = ride.getFareLabel();
                    routeName = ride.getMethodName();
                } else if (stop == 3) {
                    stopType = "Pick";
                    stopName = ride.getDiscountLabel();
                    routeName = ride.getStatusText();
                } else if (stop == 4) {
                    stopType = "Drop";
                    stopName = ride.getFeeLabel();
                    routeName = ride.getStatusText();
                }

                screenHashMap.put("stop_type", stopType);
                bundle.putString("stop_type", stopType);
                screenHashMap.put("stop_name", stopName);
                bundle.putString("stop_name", stopName);

                String routeTypeName;
                // Only L maps to Intercity; C, an empty routeType and any other value are all
                // reported as Commuter.
                if (routeType.equalsIgnoreCase("L")) {
                    routeTypeName = "Intercity";
                } else {
                    routeTypeName = "Commuter";
                }

                screenHashMap.put("route_type", routeTypeName);
                bundle.putString("route_type", routeTypeName);
                screenHashMap.put("route_name", routeName);
                bundle.putString("route_name", routeName);
            }

            // Both sinks get the same event name from the string resource and the same keys, one
            // as a Bundle and one as a Map.
            FirebaseAnalytics.getInstance(this).logEvent(getResources().getString(R.string.analytics_schedule_uber), bundle);
            AppController.getInstance().cleverTap.pushEvent(getResources().getString(R.string.analytics_schedule_uber), screenHashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects one of the four tiles: it stores the number in selectedStop, gives the selected tile
     * the loc_white icon, black_border background and white text, and resets the other three to
     * shape_copy, border and black. A number outside 1 to 4 changes nothing, including
     * selectedStop. The loaders call it to set the default and the tile listeners call it on tap.
     */
    void highlightStop(int stop) {
        // Every branch sets all four tiles, not just the old and new ones, so the result does not
        // depend on which stop was selected before.
        if(stop == 1) {
            selectedStop = 1;
            locImage.setImageResource(R.drawable.loc_white);
            locImage1.setImageResource(R.drawable.shape_copy);
            locImage2.setImageResource(R.drawable.shape_copy);
            locImage3.setImageResource(R.drawable.shape_copy);

            upPickLayout.setBackgroundResource(R.drawable.black_border);
            upDropLayout.setBackgroundResource(R.drawable.border);
            downPickLayout.setBackgroundResource(R.drawable.border);
            downDropLayout.setBackgroundResource(R.drawable.border);

            upPickStopText.setTextColor(getResources().getColor(R.color.white));
            upDropStopText.setTextColor(getResources().getColor(R.color.black));
            downPickStopText.setTextColor(getResources().getColor(R.color.black));
            downDropStopText.setTextColor(getResources().getColor(R.color.black));
        } else if(stop == 2) {
            // Stop 2 is the last outbound stop.
            selectedStop = 2;
            locImage.setImageResource(R.drawable.shape_copy);
            locImage1.setImageResource(R.drawable.loc_white);
            locImage2.setImageResource(R.drawable.shape_copy);
            locImage3.setImageResource(R.drawable.shape_copy);

            upPickLayout.setBackgroundResource(R.drawable.border);
            upDropLayout.setBackgroundResource(R.drawable.black_border);
            downPickLayout.setBackgroundResource(R.drawable.border);
            downDropLayout.setBackgroundResource(R.drawable.border);

            upPickStopText.setTextColor(getResources().getColor(R.color.black));
            upDropStopText.setTextColor(getResources().getColor(R.color.white));
            downPickStopText.setTextColor(getResources().getColor(R.color.black));
            downDropStopText.setTextColor(getResources().getColor(R.color.black));
        } else if(stop == 3) {
            // Stop 3 is the first return stop.
            selectedStop = 3;
            locImage.setImageResource(R.drawable.shape_copy);
            locImage1.setImageResource(R.drawable.shape_copy);
            locImage2.setImageResource(R.drawable.loc_white);
            locImage3.setImageResource(R.drawable.shape_copy);

            upPickLayout.setBackgroundResource(R.drawable.border);
            upDropLayout.setBackgroundResource(R.drawable.border);
            downPickLayout.setBackgroundResource(R.drawable.black_border);
            downDropLayout.setBackgroundResource(R.drawable.border);

            upPickStopText.setTextColor(getResources().getColor(R.color.black));
            upDropStopText.setTextColor(getResources().getColor(R.color.black));
            downPickStopText.setTextColor(getResources().getColor(R.color.white));
            downDropStopText.setTextColor(getResources().getColor(R.color.black));
        } else if(stop == 4) {
            // Stop 4 is the last return stop.
            selectedStop = 4;
            locImage.setImageResource(R.drawable.shape_copy);
            locImage1.setImageResource(R.drawable.shape_copy);
            locImage2.setImageResource(R.drawable.shape_copy);
            locImage3.setImageResource(R.drawable.loc_white);

            upPickLayout.setBackgroundResource(R.drawable.border);
            upDropLayout.setBackgroundResource(R.drawable.border);
            downPickLayout.setBackgroundResource(R.drawable.border);
            downDropLayout.setBackgroundResource(R.drawable.black_border);

            upPickStopText.setTextColor(getResources().getColor(R.color.black));
            upDropStopText.setTextColor(getResources().getColor(R.color.black));
            downPickStopText.setTextColor(getResources().getColor(R.color.black));
            downDropStopText.setTextColor(getResources().getColor(R.color.white));
        }
    }
}
