/*
 * Shows the stops of one route as a list and as map markers, marks the pickup and drop-off stops
 * chosen earlier, and sends that pair to pricing when the select layout is tapped. onCreate reads
 * the route id and intent extras and fills stopSelectedMap and the source and destination ids
 * through loadRouteStopStates. It then binds the stop cursor to StopListAdapter and requests the
 * map, and onMapReady builds pickStop and dropStop through loadStopMarkers. The click handler
 * needs both stops and reads the shared AppController.orderInfo to pick startBookingAlternate or
 * startBookingWithStops, and each of those encodes the request with buildBookingParams before
 * PricingHandler fetches a price.
 */
package com.obretor.commuter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.utils.StopInfo;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import app.util.AppUtils;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.booking3.PricingHandler;

import app.data.CommuterContract;

import org.json.JSONObject;

/**
 * The activity is its own map callback. getMapAsync in onCreate leads to onMapReady, which is the
 * only caller of loadStopMarkers and so the only place that sets pickStop, dropStop and the
 * markers.
 */
public class PickDropStopSelectionActivity extends BaseActivity implements OnMapReadyCallback, CompoundButton.OnCheckedChangeListener {

    LinearLayout selectRouteLayout;
    ListView stopListView;
    public StopListAdapter stopAdapter;
    /**
     * Read from the "key" extra with a default of 0. Every stop query in this class filters on
     * route_id equal to this value, so the list, the selection map and the markers all describe
     * the same set of rows.
     */
    Long routeId;

    GoogleMap googleMap;

    /**
     * pickMarker and dropMarker mark the two chosen ends. stopMarker is overwritten for each
     * intermediate stop, so after loading it refers to the last intermediate stop the query
     * returned.
     */
    Marker pickMarker;
    Marker dropMarker;
    Marker stopMarker;
    Typeface regularTypeface;
    Typeface boldTypeface;


    //user entered data
    StopInfo intermediateStop;
    /**
     * Both stay null until onMapReady has run loadStopMarkers. The select click handler books only
     * when both are set, and shows a toast naming the missing stop otherwise.
     */
    StopInfo pickStop;
    StopInfo dropStop;


    /**
     * Set by loadRouteStopStates and left at 0 when no stop of the route matches. They feed the
     * JSON in buildBookingParams, the pickup/drop split in loadStopMarkers and the icon choice in
     * styleStopRow.
     */
    long srcStopId;
    long destStopId;

    /**
     * Read only by buildTripLabel, where a null label keeps that end of the route code unchanged.
     */
    String fromLabel;
    String toLabel;

    /**
     * Parsed from the voucherJsonObject extra when that extra is present, and otherwise null. It
     * is passed unchanged to PricingHandler and to the conflict dialogs.
     */
    JSONObject voucherJson;

    /**
     * Points of the route line that onMapReady draws. A null value skips the line.
     */
    List<LatLng> routePath;
    /**
     * Direction of the route. The click handler, buildBookingParams and logRouteSelectionAnalytics
     * compare it case-insensitively with "up" and "down" to choose between outward and return
     * handling.
     */
    String routeType;
    RouteSelectionData routeSelection;
    Double fallbackFare = 0.0d;
    Double initialFare = 0.0d;
    private FirebaseAnalytics analytics;
    /**
     * Lets other screens close this one with the com.obretor.commuter.FINISH broadcast. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Maps each stop id of the route to whether it is the source or destination stop.
     * loadRouteStopStates fills it from the same route_id query the list cursor uses, so bindView
     * looks up the flag for every row it binds.
     */
    Map<Long, Boolean> stopSelectedMap = new HashMap<Long, Boolean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pick_drop_selection_layout);

            String routeCode = getIntent().getStringExtra("routeName");
            routeId = getIntent().getLongExtra("key", 0);
            // The map is cleared and refilled before the adapter is created, because the adapter's
            // bindView reads it for every row it draws.
            stopSelectedMap.clear();
            loadRouteStopStates();

            analytics = FirebaseAnalytics.getInstance(this);
            this.analytics.setCurrentScreen(this, this.getResources().getString(R.string.stop_selection_screen), null /* class override */);
            selectRouteLayout = (LinearLayout) findViewById(R.id.select_route_Layout);
            stopListView = (ListView) findViewById(R.id.pick_drop_listview);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Not exported, so only broadcasts from this app reach finishReceiver. onDestroy
            // unregisters it.
            AppUtils.registerNotExported(this, finishReceiver, new IntentFilter("com.obretor.commuter.FINISH"));
            setSupportActionBar(toolbar);

            // Getting LocationManager object from System Service LOCATION_SERVICE
            LocationManager locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Creating a criteria object to retrieve provider
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Getting the name of the best provider
            locationmanager.getBestProvider(criteria, false);

            String selection = "route_id=" + routeId;

            // Rows are ordered by stop_sequence, so the list shows the stops in travel order. The
            // adapter owns this cursor until onDestroy.
            Cursor stopcursor = getContentResolver().query(CommuterContract.STOPS_URI, null, selection, null, "stop_sequence");

            // The from/to arrays bind only stop_name. StopListAdapter.bindView fills the time,
            // address, landmark and transfer fields and calls styleStopRow for the selection look.
            stopAdapter = new StopListAdapter(getApplicationContext(), R.layout.stops_item, stopcursor, new String[]{"stop_name"},
                    new int[]{R.id.pick_stop_name});

            stopListView.setAdapter(stopAdapter);

            // Both typefaces are read by styleStopRow. Rows are bound when the list is laid out,
            // which happens after onCreate returns and so after these assignments.
            boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-regular.ttf");
            SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            // The map arrives later through onMapReady. Until then googleMap, the markers,
            // pickStop and dropStop are all null.
            fragment.getMapAsync(PickDropStopSelectionActivity.this);

            TextView customTitleTextView = (TextView) findViewById(R.id.title);
            TextView routeNameTextView = (TextView) findViewById(R.id.boarding_deboarding_text);

            routeNameTextView.setText(routeCode);
            customTitleTextView.setText(getResources().getString(R.string.route_details_text));

            super.setupToolbar(toolbar, "");

            // An unchecked cast: the extra must be a serializable list of LatLng points, or
            // absent, in which case the path is null.
            routePath = (List<LatLng>) getIntent().getSerializableExtra("routepath");
            routeSelection = getIntent().getParcelableExtra("currentRSD");
            routeType = getIntent().getStringExtra("routeType");
            String voucherStr = getIntent().getStringExtra("voucherJsonObject");
            if (voucherStr != null)
                voucherJson = new JSONObject(voucherStr);

            toolbar.setNavigationIcon(R.drawable.arrow_green);

            // Booking runs in a fixed order: build the display label, require both stops, disable
            // the layout, choose a booking path from the order state, and finally record routeType
            // on the order. Any exception is logged and leaves the layout in whatever state it had
            // reached.
            selectRouteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // For intercity orders the label can replace either end of the route code.
                        // Some branches pass this label to pricing, and others pass the raw
                        // routeCode.
                        String routeName = buildTripLabel(routeCode);

                        // orderInfo is the shared static order state. The handler does nothing
                        // when the order or the AppController instance is null.
                        OrderInfo orderInfo = AppController.orderInfo;
                        if (AppController.getInstance() != null && orderInfo != null) {
                            if (pickStop != null && dropStop != null) {

                                // The layout is disabled before a price request starts, so
                                // repeated taps cannot start a second one. It is enabled again by
                                // the step-1 round-trip branch, by each dialog branch through
                                // enableSelectButton, and by the catch blocks of the two start
                                // methods.
                                selectRouteLayout.setClickable(false);
                                selectRouteLayout.setEnabled(false);
                                // Round trips branch on booking step, intercity flag and
                                // direction. One-way trips skip all of that and go straight to
                                // startBookingAlternate with the raw route code.
                                if (orderInfo.isRoundTrip()) {
                                    // At booking step 1 the layout is enabled again at once.
                                    // Tapping it again during a round trip's first step therefore
                                    // reruns this whole decision.
                                    if (orderInfo.getBookingStep() == 1) {
                                        selectRouteLayout.setClickable(true);
                                        selectRouteLayout.setEnabled(true);
                                        if (orderInfo.isIntercity()) {
                                            // Intercity round trips at step 1 are checked with
                                            // compareTripDates before booking. The "up" leg uses
                                            // the drop stop for the time check, and the other leg
                                            // uses the pick stop.
                                            if (routeType.equalsIgnoreCase("up")) {
                                                switch (new AppUtils().compareTripDates()) {
                                                    case 1://if pickup date is not booked
                                                        // A true result from the time check stops the
                                                        // booking: it shows the conflict dialog with its
                                                        // last flag set to true, and no price is fetched. A
                                                        // false result books the outward leg.
                                                        if (new AppUtils().isStopTimeValid(routeType, dropStop)) {
                                                            enableSelectButton();
                                                            // The dialog gets the encoded booking params built
                                                            // now from srcStopId and destStopId, so it sees the
                                                            // same request a booking would have sent.
                                                            new AppUtils().showConflictDialog(PickDropStopSelectionActivity.this, false, routeCode, buildBookingParams(routeType), routeType, routeSelection, null, true, voucherJson);
                                                        } else {
                                                            startBookingAlternate(routeName);
                                                        }
                                                        break;
                                                    case 2://when both dates are same
                                                        startBookingAlternate(routeName);
                                                        break;
                                                    case 3://round trip not allowed
                                                        enableSelectButton();
                                                        // Here the dialog gets false for the flag that case
                                                        // 1 sets to true. The button is enabled first so the
                                                        // user can choose again after closing it.
                                                        new AppUtils().showConflictDialog(PickDropStopSelectionActivity.this, false, routeCode, buildBookingParams(routeType), routeType, routeSelection, null, false, voucherJson);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                // The return leg's display name is stored on the
                                                // order before the date check. It is therefore kept
                                                // even when the check ends in the return-date error
                                                // instead of a booking.
                                                orderInfo.setReturnRouteName(routeName);
                                                switch (new AppUtils().compareTripDates()) {
                                                    case 1://if pickup date is not booked
                                                        // For the return leg the pick stop's time is
                                                        // checked. A true result shows the return-date error
                                                        // and leaves the price unfetched.
                                                        if (new AppUtils().isStopTimeValid(routeType, pickStop)) {
                                                            enableSelectButton();
                                                            new AppUtils().showReturnDateError(PickDropStopSelectionActivity.this);
                                                        } else {
                                                            startBookingWithStops(routeName);
                                                        }
                                                        break;
                                                    case 2://when both dates are same
                                                        startBookingWithStops(routeName);
                                                        break;
                                                    case 3://round trip not allowed
                                                        enableSelectButton();
                                                        new AppUtils().showConflictDialog(PickDropStopSelectionActivity.this, false, routeCode, buildBookingParams(routeType), routeType, routeSelection, null, false, voucherJson);
                                                        break;
                                                    default:
                                                        break;
                                                }

                                            }
                                        }
                                        else {
                                            // Non-intercity round trips at step 1 are split only
                                            // by direction: "up" books through the pickup/drop-off
                                            // fields, and any other value through the via/final
                                            // fields.
                                            if (routeType.equalsIgnoreCase("up")) {
                                                startBookingAlternate(routeName);
                                            } else {
                                                startBookingWithStops(routeName);
                                            }
                                        }
                                    } else {
                                        // Outside step 1 the layout stays disabled once a booking
                                        // starts. The intercity return leg still checks the pick
                                        // stop's time when compareTripDates returns 1, and every
                                        // other result books at once.
                                        if (orderInfo.isIntercity()) {
                                            if (routeType.equalsIgnoreCase("up")) {
                                                startBookingAlternate(routeName);
                                            } else {
                                                orderInfo.setReturnRouteName(routeName);
                                                switch (new AppUtils().compareTripDates()) {
                                                    case 1:
                                                        if (new AppUtils().isStopTimeValid(routeType, pickStop)) {
                                                            enableSelectButton();
                                                            new AppUtils().showReturnDateError(PickDropStopSelectionActivity.this);
                                                        } else {
                                                            // This branch and the default below send routeCode,
                                                            // not the built label, as the route name to pricing.
                                                            // The label itself is stored separately through
                                                            // setReturnRouteName.
                                                            startBookingWithStops(routeCode);
                                                        }
                                                        break;
                                                    default:
                                                        startBookingWithStops(routeCode);
                                                        break;
                                                }

                                            }
                                        } else {
                                            if (routeType.equalsIgnoreCase("up")) {
                                                startBookingAlternate(routeName);
                                            } else {
                                                startBookingWithStops(routeCode);
                                            }
                                        }
                                    }
                                } else {
                                    // One-way orders always book through the pickup/drop-off
                                    // fields under the raw route code.
                                    startBookingAlternate(routeCode);
                                }
                                // Recorded after whichever branch ran, including the branches that
                                // only showed a dialog.
                                orderInfo.setRouteType(routeType);
                            } else if (pickStop == null && dropStop == null) {
                                // Each toast names the missing stop. Because both stops come from
                                // onMapReady, tapping before the map is ready gives the first
                                // toast.
                                Toast.makeText(PickDropStopSelectionActivity.this, R.string.select_pick_drop_stop, Toast.LENGTH_SHORT).show();
                            } else if (pickStop == null)
                                Toast.makeText(PickDropStopSelectionActivity.this, R.string.select_pick_stop, Toast.LENGTH_SHORT).show();
                            else if (dropStop == null)
                                Toast.makeText(PickDropStopSelectionActivity.this, R.string.select_drop_stop, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return-leg booking: stores the stops as the order's via and final stops and asks
     * PricingHandler for a price with a null route selection. The params are built first from the
     * current ids, and any exception enables the layout again so the user can retry.
     */
    private void startBookingWithStops(String routeName) {
        try {
            String bookingParamStr = buildBookingParams(routeType);

            // The route selection is saved before the order is changed and the request is made,
            // for both booking paths.
            new AppUtils().saveRouteSelection(routeSelection);
            OrderInfo orderInfo = AppController.orderInfo;
            orderInfo.setViaStop(pickStop);
            orderInfo.setFinalStop(dropStop);
            new PricingHandler(PickDropStopSelectionActivity.this, false, voucherJson).fetchPrice(routeName, bookingParamStr,
                    routeType, AppController.getInstance().getBookingId(), null, null);
        } catch (Exception e) {
            selectRouteLayout.setClickable(true);
            selectRouteLayout.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * Reads every stop of the route, in no requested order, and adds one marker per stop. The
     * start id becomes pickStop with the pickup icon, the end id becomes dropStop with the drop
     * icon, and every other stop gets the unselected icon. googleMap must already be set.
     */
    private void loadStopMarkers(long startStopId, long endStopId) {
        try {
            String selection = "route_id=" + routeId;
            Cursor stopsCursor = getContentResolver().query(CommuterContract.STOPS_URI, null, selection, null, null);
            // Writes every row of the cursor to the log and puts the cursor back at its earlier
            // position, before the first row, so the loop below still starts at row 0.
            DatabaseUtils.dumpCursor(stopsCursor);
            while (stopsCursor != null && stopsCursor.moveToNext()) {
                Long stopId = stopsCursor.getLong(stopsCursor.getColumnIndex("_id"));
                String stopName = stopsCursor.getString(stopsCursor.getColumnIndex("stop_name"));
                Double latitude = stopsCursor.getDouble(stopsCursor.getColumnIndex("latitude"));
                Double longitude = stopsCursor.getDouble(stopsCursor.getColumnIndex("longitude"));
                String stopEta = stopsCursor.getString(stopsCursor.getColumnIndex("stop_eta"));
                String address = stopsCursor.getString(stopsCursor.getColumnIndex("address"));
                String landmark = stopsCursor.getString(stopsCursor.getColumnIndex("landmark"));
                String path = stopsCursor.getString(stopsCursor.getColumnIndex("path"));
                // The first test excludes both ends. When startStopId equals endStopId, that one
                // stop becomes pickStop and dropStop stays null.
                if (stopId != startStopId && stopId != endStopId) {
                    // Each intermediate stop replaces the one before it, so only the last one
                    // survives in the field.
                    intermediateStop = new StopInfo(stopId, stopEta, stopName, address, new LatLng(latitude, longitude), landmark, path);
                    stopMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                            .title(stopName)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.unselected)));
                    stopMarker.setPosition(intermediateStop.coordinates);

                } else if (stopId == startStopId) {
                    pickStop = new StopInfo(stopId, stopEta, stopName, address, new LatLng(latitude, longitude), landmark, path);
                    pickMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                            .title(stopName)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup)));
                    pickMarker.setPosition(pickStop.coordinates);
                } else if (stopId == endStopId) {
                    dropStop = new StopInfo(stopId, stopEta, stopName, address, new LatLng(latitude, longitude), landmark, path);
                    dropMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                            .title(stopName)

                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.drop)));
                    dropMarker.setPosition(dropStop.coordinates);
                }

            }

            if (stopsCursor != null) {
                stopsCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one stop-detail event twice: to Firebase Analytics as a Bundle and to AppController's
     * cleverTap as a map. Both carry the same source_name and a destination_name made of a fixed
     * prefix plus the stop path. Any exception is dropped, so the click handler still goes on to
     * open the web view.
     */
    private void logStopDetailAnalytics(String s) {
        try {
            String url = "https://www.shuttle-operator.example/stopdetails/" + s;
            Map<String, Object> eventPropValues = new HashMap<>();
            Bundle bundle = new Bundle();
            eventPropValues.put("source_name", "Route Details");
            bundle.putString("source_name", "Route Details");
            eventPropValues.put("destination_name", url);
            bundle.putString("destination_name", url);

            this.analytics.logEvent(getString(R.string.analytics_stop_detail), bundle);
            String eventName = getString(R.string.analytics_stop_detail);

            AppController.getInstance().cleverTap.pushEvent(eventName, eventPropValues);
        } catch (Exception e) {
        }
    }

    /**
     * Commuter orders, and intercity orders with neither label set, get routeCode back unchanged.
     * Otherwise the code is split on "-" into a from part and a to part, and the set labels
     * replace those ends: with only toLabel "C", "A - B" becomes "A - C".
     */
    private String buildTripLabel(String routeCode) {
        String routeName = routeCode;

        if (AppController.orderInfo.isIntercity()) {

            if (fromLabel != null || toLabel != null) {
                // The route code must contain a hyphen whenever a label is set. Without one,
                // tokens[1] throws into the click handler's catch.
                String[] tokens = routeName.split("-");
                String routeFrom = tokens[0].trim();
                String routeTo = tokens[1].trim();

                if (fromLabel != null && toLabel != null) {
                    routeName = fromLabel + " - " + toLabel;
                } else {
                    if (fromLabel != null) {
                        routeName = fromLabel + " - " + routeTo;
                    } else {
                        // Only a placeholder: this branch is reached only when fromLabel is null
                        // and toLabel is set, so the toLabel test below always overwrites it.
                        routeName = "";
                    }
                    if (toLabel != null) {

                        routeName = routeFrom + " - " + toLabel;

                    }
                }
            }
        }
        return routeName;
    }

    /**
     * Builds the pricing request as JSON and URL-encodes it. route_type is "L" for intercity and
     * "C" otherwise, trip_type is "R" or "O", and the stop and route ids are included. For
     * example, an intercity round trip from stop 12 to 15 on route 7 yields those ids plus a
     * "date" key.
     */
    public String buildBookingParams(String routeType) {
        String bookingParams = "";
        JSONObject jsonObject = new JSONObject();
        OrderInfo orderInfo = AppController.orderInfo;
        try {
            AppController appController = AppController.getInstance();
            if (appController != null && AppController.orderInfo != null) {
                jsonObject.put("route_type", orderInfo.isIntercity() ? "L" : "C");
                jsonObject.put("trip_type", orderInfo.isRoundTrip() ? "R" : "O");
                jsonObject.put("src_stop_id", srcStopId);
                jsonObject.put("dest_stop_id", destStopId);
                jsonObject.put("route_id", routeId);
                String date = "";
                // Only intercity "down" legs use the return date. All other cases, commuter orders
                // included, use the travel date.
                if (orderInfo.isIntercity()) {
                    if (routeType.equalsIgnoreCase("down")) {
                        date = orderInfo.getReturnDate();
                    } else {
                        date = orderInfo.getTravelDate();
                    }
                } else
                    date = orderInfo.getTravelDate();
                // With no date, the first travel month is sent under "month". An empty month list
                // throws at the get below, skipping the encoding step, so an empty string is
                // returned.
                if (date != null && !date.equalsIgnoreCase("")) {
                    jsonObject.put("date", date);
                } else {
                    orderInfo.getTravelMonths().get(0);
                    jsonObject.put("month", AppController.orderInfo.getTravelMonths().get(0));
                }
            }

            // URL encoding turns the JSON into query-string form, for example { into %7B and "
            // into %22. When the order or the app instance is null, the result is the encoding of
            // {}, which is %7B%7D.
            bookingParams = URLEncoder.encode(jsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookingParams;
    }

    /**
     * Enables the select layout again after a dialog path, since the click handler disables it
     * before choosing a branch.
     */
    public void enableSelectButton() {
        selectRouteLayout.setClickable(true);
        selectRouteLayout.setEnabled(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the finish receiver registered in onCreate. changeCursor(null) then makes the
        // adapter close the stop cursor it was given there.
        unregisterReceiver(finishReceiver);
        if (stopAdapter != null) {
            stopAdapter.changeCursor(null);
        }
    }

    /**
     * Outward or one-way booking: stores the stops as the order's pickup and drop-off stops and,
     * unlike startBookingWithStops, passes routeSelection on to pricing. Any exception enables the
     * layout again.
     */
    public void startBookingAlternate(String routeName) {
        try {
            String bookingParamStr = buildBookingParams(routeType);
            new AppUtils().saveRouteSelection(routeSelection);
            OrderInfo orderInfo = AppController.orderInfo;
            orderInfo.setPickupStop(pickStop);
            orderInfo.setDropoffStop(dropStop);
            new PricingHandler(PickDropStopSelectionActivity.this, false, voucherJson).fetchPrice(routeName, bookingParamStr,
                    routeType, AppController.getInstance().getBookingId(), routeSelection, null);
        } catch (Exception e) {
            selectRouteLayout.setClickable(true);
            selectRouteLayout.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * Walks the route's stops once. The stop whose id equals AppController's getLoyaltyPoints()
     * value becomes the source, the stop equal to getCacheTimestamp() becomes the destination, and
     * both map to true, while every other stop maps to false. If one id matches both values, only
     * the source branch runs.
     */
    void loadRouteStopStates() {
        try {
            int count = 0;
            String selection = "route_id=" + routeId;
            Cursor stopsCursor = getContentResolver().query(CommuterContract.STOPS_URI, null, selection, null, null);

            if (stopsCursor != null && stopsCursor.moveToFirst()) {
                // Counting rows after moveToFirst limits the loop to exactly getCount() rows, with
                // each step advanced by moveToNext at its end.
                while (count < stopsCursor.getCount()) {
                    Long stopId = stopsCursor.getLong(stopsCursor.getColumnIndexOrThrow("_id"));
                    if (AppController.getInstance().getLoyaltyPoints() == stopId) {
                        stopSelectedMap.put(stopId, true);
                        srcStopId = stopId;
                    } else if (AppController.getInstance().getCacheTimestamp() == stopId) {
                        destStopId = stopId;
                        stopSelectedMap.put(stopId, true);
                    } else {
                        stopSelectedMap.put(stopId, false);
                    }
                    stopsCursor.moveToNext();
                    count++;
                }
            }
            if (stopsCursor != null) {
                stopsCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selected rows get the bold typeface and the darker colour with a visible pickup or drop
     * icon. Other rows get the regular typeface, the lighter colour and a hidden icon. The
     * transfer check runs last, so it can override the icon choice made above.
     */
    public void styleStopRow(View view, boolean selected, long id, int isTransfer) {
        try {
            TextView pickStopName = (TextView) view.findViewById(R.id.pick_stop_name);
            TextView pickStopAddress = (TextView) view.findViewById(R.id.stop_address);
            TextView pickTime = (TextView) view.findViewById(R.id.pick_time);
            TextView amPm = (TextView) view.findViewById(R.id.pick_am_pm);
            TextView landMark = (TextView) view.findViewById(R.id.landmark);
            TextView transferLabel = (TextView) view.findViewById(R.id.transfer_tv);
            TextView transferDescription = (TextView) view.findViewById(R.id.transfer_details_tv);

            ImageView pickDropRadioButton = (ImageView) view.findViewById(R.id.pick_button_radio);

            if (selected) {
                pickStopName.setTypeface(boldTypeface);
                pickStopAddress.setTypeface(boldTypeface);
                pickTime.setTypeface(boldTypeface);
                amPm.setTypeface(boldTypeface);
                landMark.setTypeface(boldTypeface);
                pickStopName.setTextColor(getApplicationContext().getResources().getColor(R.color.color_323232));
                pickStopAddress.setTextColor(getApplicationContext().getResources().getColor(R.color.color_323232));
                pickTime.setTextColor(getApplicationContext().getResources().getColor(R.color.color_323232));
                amPm.setTextColor(getApplicationContext().getResources().getColor(R.color.color_323232));
                landMark.setTextColor(getApplicationContext().getResources().getColor(R.color.color_323232));
                pickDropRadioButton.setVisibility(View.VISIBLE);

                // Among selected rows, only the source id gets the pickup icon. Any other selected
                // row, in practice the destination, gets the drop icon.
                if (id == srcStopId) {
                    pickDropRadioButton.setImageResource(R.drawable.pickup);

                } else {
                    pickDropRadioButton.setImageResource(R.drawable.drop);

                }
            } else {
                pickDropRadioButton.setVisibility(View.INVISIBLE);
                pickStopName.setTypeface(regularTypeface);
                pickStopAddress.setTypeface(regularTypeface);

                pickTime.setTypeface(regularTypeface);
                amPm.setTypeface(regularTypeface);
                landMark.setTypeface(regularTypeface);
                landMark.setTextColor(getApplicationContext().getResources().getColor(R.color.color_515151));
                pickStopName.setTextColor(getApplicationContext().getResources().getColor(R.color.color_515151));
                pickStopAddress.setTextColor(getApplicationContext().getResources().getColor(R.color.color_515151));
                pickTime.setTextColor(getApplicationContext().getResources().getColor(R.color.color_515151));
                amPm.setTextColor(getApplicationContext().getResources().getColor(R.color.color_515151));
            }

            // A transfer flag of 1 shows the icon with the transfer image, even on an unselected
            // row, and replaces any pickup or drop icon set above. Any other value hides both
            // transfer texts.
            if (isTransfer == 1) {
                pickDropRadioButton.setVisibility(View.VISIBLE);
                pickDropRadioButton.setImageResource(R.drawable.transferdotdetails);
                transferLabel.setVisibility(View.VISIBLE);
                transferDescription.setVisibility(View.VISIBLE);
            } else {
                transferLabel.setVisibility(View.GONE);
                transferDescription.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same properties twice, into a map for cleverTap and a Bundle for Firebase, then
     * sends both under one event name. One-way trips and outward legs read the pickup/drop-off
     * stops, route name and ticket price. Return legs read the return stops, return route name and
     * return ticket price.
     */
    public void logRouteSelectionAnalytics(String routeType) {
        try {
            OrderInfo orderInfo = AppController.orderInfo;
            Map<String, Object> eventPropValues = new HashMap<>();
            Bundle bundle = new Bundle();
            // Used only when no travel month is set, to turn the stored date into a Date value for
            // the cleverTap map.
            DateFormat inDateFormat = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");

            eventPropValues.put("source_name", "Route Details");
            bundle.putString("source_name", "Route Details");
            if (orderInfo.isRoundTrip()) {
                eventPropValues.put("trip_type", "Round trip");
                bundle.putString("trip_type", "Round trip");
                if (routeType.equalsIgnoreCase("up")) {
                    eventPropValues.put("tab", "Departure");
                    bundle.putString("tab", "Departure");
                    eventPropValues.put("route_name", orderInfo.getCustomerName());
                    bundle.putString("route_name", orderInfo.getCustomerName());
                    eventPropValues.put("pick_stop_name", orderInfo.getPickupStop().stopName);
                    bundle.putString("pick_stop_name", orderInfo.getPickupStop().stopName);
                    eventPropValues.put("drop_stop_name", orderInfo.getDropoffStop().stopName);
                    bundle.putString("drop_stop_name", orderInfo.getDropoffStop().stopName);
                    // The text before the first colon is parsed as an hour and converted to
                    // 12-hour form: 0 gives 12 AM, 9 gives 9 AM, 12 gives 12 PM and 15 gives 3 PM.
                    // The second colon-separated piece is trimmed and kept as the minutes.
                    String[] tokens = orderInfo.getPickupStop().stopName.split(":");
                    int hourOfDay = Integer.parseInt(tokens[0]);
                    if (hourOfDay >= 12) {
                        eventPropValues.put("pick_time", ((hourOfDay == 12) ? hourOfDay : hourOfDay - 12) + ":" + tokens[1].trim() + " " + this.getResources().getString(R.string.pm));
                        bundle.putString("pick_time", ((hourOfDay == 12) ? hourOfDay : hourOfDay - 12) + ":" + tokens[1].trim() + " " + this.getResources().getString(R.string.pm));
                    } else {
                        eventPropValues.put("pick_time", ((hourOfDay == 0) ? 12 : hourOfDay) + ":" + tokens[1].trim() + " " + this.getResources().getString(R.string.am));
                        bundle.putString("pick_time", ((hourOfDay == 0) ? 12 : hourOfDay) + ":" + tokens[1].trim() + " " + this.getResources().getString(R.string.am));
                    }

                    String[] tokens1 = orderInfo.getDropoffStop().stopName.split(":");
                    int dropHourOfDay = Integer.parseInt(tokens1[0]);
                    if (dropHourOfDay >= 12) {
                        eventPropValues.put("drop_time", ((dropHourOfDay == 12) ? dropHourOfDay : dropHourOfDay - 12) + ":" + tokens1[1].trim() + " " + this.getResources().getString(R.string.pm));
                        bundle.putString("drop_time", ((dropHourOfDay == 12) ? dropHourOfDay : dropHourOfDay - 12) + ":" + tokens1[1].trim() + " " + this.getResources().getString(R.string.pm));
                    } else {
                        eventPropValues.put("drop_time", ((dropHourOfDay == 0) ? 12 : dropHourOfDay) + ":" + tokens1[1].trim() + " " + this.getResources().getString(R.string.am));
                        bundle.putString("drop_time", ((dropHourOfDay == 0) ? 12 : dropHourOfDay) + ":" + tokens1[1].trim() + " " + this.getResources().getString(R.string.am));
                    }
                    eventPropValues.put("ticket_price", orderInfo.getTicketPrice());
                    bundle.putString("ticket_price", String.valueOf(orderInfo.getTicketPrice()));
                    // A monthly booking reports its first travel month. Otherwise a single date is
                    // reported: the map gets a parsed Date, while the Bundle keeps the raw string.
                    if (orderInfo.getTravelMonths() != null && orderInfo.getTravelMonths().size() > 0) {
                        eventPropValues.put("travel_month", orderInfo.getTravelMonths().get(0));
                        bundle.putString("travel_month", (String) orderInfo.getTravelMonths().get(0));
                    } else {
                        String booking_date = orderInfo.getTravelDate();
                        String[] monthTokens = booking_date.split("/");
                        inDateFormat.setTimeZone(TimeZone.getTimeZone("EST"));
                        // Swapping the first two slash-separated fields reorders the stored string
                        // to fit the dd/MM/yyyy pattern. The parse uses the EST zone, giving
                        // midnight of that day there.
                        eventPropValues.put("departure_date", inDateFormat.parse(monthTokens[1] + "/" + monthTokens[0] + "/" + monthTokens[2] + "T00:00:00"));
                        bundle.putString("departure_date", booking_date);
                    }

                    if (orderInfo.isIntercity()) {
                        eventPropValues.put("route_type", "Intercity");
                        bundle.putString("route_type", "Intercity");
                    } else {
                        eventPropValues.put("route_type", "Commuter");
                        bundle.putString("route_type", "Commuter");
                    }
                } else {
                    eventPropValues.put("tab", "Return");
                    bundle.putString("tab", "Return");
                    eventPropValues.put("route_name", orderInfo.getReturnRouteName());
                    bundle.putString("route_name", orderInfo.getReturnRouteName());
                    eventPropValues.put("pick_stop_name", orderInfo.getReturnPickupStop().stopName);
                    bundle.putString("pick_stop_name", orderInfo.getReturnPickupStop().stopName);
                    eventPropValues.put("drop_stop_name", orderInfo.getReturnDropoffStop().stopName);
                    bundle.putString("drop_stop_name", orderInfo.getReturnDropoffStop().stopName);
                    String[] pickTokens = orderInfo.getReturnPickupStop().stopName.split(":");
                    int pickHourOfDay = Integer.parseInt(pickTokens[0]);

                    if (pickHourOfDay >= 12) {
                        eventPropValues.put("pick_time", ((pickHourOfDay == 12) ? pickHourOfDay : pickHourOfDay - 12) + ":" + pickTokens[1].trim() + " " + this.getResources().getString(R.string.pm));
                        bundle.putString("pick_time", ((pickHourOfDay == 12) ? pickHourOfDay : pickHourOfDay - 12) + ":" + pickTokens[1].trim() + " " + this.getResources().getString(R.string.pm));
                    } else {
                        eventPropValues.put("pick_time", ((pickHourOfDay == 0) ? 12 : pickHourOfDay) + ":" + pickTokens[1].trim() + " " + this.getResources().getString(R.string.am));
                        bundle.putString("pick_time", ((pickHourOfDay == 0) ? 12 : pickHourOfDay) + ":" + pickTokens[1].trim() + " " + this.getResources().getString(R.string.am));
                    }

                    String[] dropTokens = orderInfo.getReturnDropoffStop().stopName.split(":");
                    int dropHourOfDay = Integer.parseInt(dropTokens[0]);
                    if (dropHourOfDay >= 12) {
                        eventPropValues.put("drop_time", ((dropHourOfDay == 12) ? dropHourOfDay : dropHourOfDay - 12) + ":" + dropTokens[1].trim() + " " + this.getResources().getString(R.string.pm));
                        bundle.putString("drop_time", ((dropHourOfDay == 12) ? dropHourOfDay : dropHourOfDay - 12) + ":" + dropTokens[1].trim() + " " + this.getResources().getString(R.string.pm));
                    } else {
                        eventPropValues.put("drop_time", ((dropHourOfDay == 0) ? 12 : dropHourOfDay) + ":" + dropTokens[1].trim() + " " + this.getResources().getString(R.string.am));
                        bundle.putString("drop_time", ((dropHourOfDay == 0) ? 12 : dropHourOfDay) + ":" + dropTokens[1].trim() + " " + this.getResources().getString(R.string.am));
                    }
                    eventPropValues.put("ticket_price", orderInfo.getReturnTicketPrice());
                    bundle.putString("ticket_price", String.valueOf(orderInfo.getReturnTicketPrice()));
                    if (orderInfo.getTravelMonths() != null && orderInfo.getTravelMonths().size() > 0) {
                        eventPropValues.put("travel_month", orderInfo.getTravelMonths().get(0));
                        bundle.putString("travel_month", (String) orderInfo.getTravelMonths().get(0));
                    } else {
                        String booking_date;
                        // For the return tab, intercity orders report their return date and
                        // commuter orders their travel date.
                        if (orderInfo.isIntercity()) {
                            booking_date = orderInfo.getReturnDate();
                        } else
                            booking_date = orderInfo.getTravelDate();
                        String[] monthTokens = booking_date.split("/");
                        inDateFormat.setTimeZone(TimeZone.getTimeZone("EST"));
                        eventPropValues.put("return_date", inDateFormat.parse(monthTokens[1] + "/" + monthTokens[0] + "/" + monthTokens[2] + "T00:00:00"));
                        bundle.putString("return_date", booking_date);
                    }
                    if (orderInfo.isIntercity()) {
                        eventPropValues.put("route_type", "Intercity");
                        bundle.putString("route_type", "Intercity");
                    } else {
                        eventPropValues.put("route_type", "Commuter");
                        bundle.putString("route_type", "Commuter");
                    }
                }
            } else {
                eventPropValues.put("trip_type", "One way");
                bundle.putString("trip_type", "One way");
                eventPropValues.put("route_name", orderInfo.getCustomerName());
                bundle.putString("route_name", orderInfo.getCustomerName());
                eventPropValues.put("pick_stop_name", orderInfo.getPickupStop().stopName);
                bundle.putString("pick_stop_name", orderInfo.getPickupStop().stopName);
                eventPropValues.put("drop_stop_name", orderInfo.getDropoffStop().stopName);
                bundle.putString("drop_stop_name", orderInfo.getDropoffStop().stopName);
                String[] tokens = orderInfo.getPickupStop().stopName.split(":");
                int hourOfDay = Integer.parseInt(tokens[0]);

                if (hourOfDay >= 12) {
                    eventPropValues.put("pick_time", ((hourOfDay == 12) ? hourOfDay : hourOfDay - 12) + ":" + tokens[1].trim() + " " + this.getResources().getString(R.string.pm));
                    bundle.putString("pick_time", ((hourOfDay == 12) ? hourOfDay : hourOfDay - 12) + ":" + tokens[1].trim() + " " + this.getResources().getString(R.string.pm));
                } else {
                    eventPropValues.put("pick_time", ((hourOfDay == 0) ? 12 : hourOfDay) + ":" + tokens[1].trim() + " " + this.getResources().getString(R.string.am));
                    bundle.putString("pick_time", ((hourOfDay == 0) ? 12 : hourOfDay) + ":" + tokens[1].trim() + " " + this.getResources().getString(R.string.am));
                }

                String[] tokens1 = orderInfo.getDropoffStop().stopName.split(":");
                int dropHourOfDay = Integer.parseInt(tokens1[0]);

                if (dropHourOfDay >= 12) {
                    eventPropValues.put("drop_time", ((dropHourOfDay == 12) ? dropHourOfDay : dropHourOfDay - 12) + ":" + tokens1[1].trim() + " " + this.getResources().getString(R.string.pm));
                    bundle.putString("drop_time", ((dropHourOfDay == 12) ? dropHourOfDay : dropHourOfDay - 12) + ":" + tokens1[1].trim() + " " + this.getResources().getString(R.string.pm));
                } else {
                    eventPropValues.put("drop_time", ((dropHourOfDay == 0) ? 12 : dropHourOfDay) + ":" + tokens1[1].trim() + " " + this.getResources().getString(R.string.am));
                    bundle.putString("drop_time", ((dropHourOfDay == 0) ? 12 : dropHourOfDay) + ":" + tokens1[1].trim() + " " + this.getResources().getString(R.string.am));
                }
                eventPropValues.put("ticket_price", orderInfo.getTicketPrice());
                bundle.putString("ticket_price", String.valueOf(orderInfo.getTicketPrice()));
                if (orderInfo.getTravelMonths() != null && orderInfo.getTravelMonths().size() > 0) {
                    eventPropValues.put("travel_month", orderInfo.getTravelMonths().get(0));
                    bundle.putString("travel_month", (String) orderInfo.getTravelMonths().get(0));
                } else {
                    String booking_date = orderInfo.getTravelDate();
                    String[] monthTokens = booking_date.split("/");
                    inDateFormat.setTimeZone(TimeZone.getTimeZone("EST"));
                    eventPropValues.put("departure_date", inDateFormat.parse(monthTokens[1] + "/" + monthTokens[0] + "/" + monthTokens[2] + "T00:00:00"));
                    bundle.putString("departure_date", booking_date);
                }

                if (orderInfo.isIntercity()) {
                    eventPropValues.put("route_type", "Intercity");
                    bundle.putString("route_type", "Intercity");
                } else {
                    eventPropValues.put("route_type", "Commuter");
                    bundle.putString("route_type", "Commuter");
                }
            }
            // A fresh FirebaseAnalytics instance is fetched here, so this method does not depend
            // on the analytics field set in onCreate.
            FirebaseAnalytics googleAnalytics = FirebaseAnalytics.getInstance(this);
            String evtName = this.getString(R.string.analytics_select_final_route);

            googleAnalytics.logEvent(evtName, bundle);
            AppController.getInstance().cleverTap.pushEvent(evtName, eventPropValues);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap g) {
        if (g != null) {
            try {
                googleMap = g;
                // The markers must exist before the bounds are built, which is why loading runs
                // first.
                loadStopMarkers(srcStopId, destStopId);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                final LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
                // If srcStopId or destStopId matched no row, its marker is null and these calls
                // throw. The catch then skips both the camera fit and the route line.
                boundBuilder.include(pickMarker.getPosition());
                boundBuilder.include(dropMarker.getPosition());

                // Fit the camera to the pick and drop stops once the map has loaded
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Leaves 70 px of padding around the pick and drop bounds and animates
                        // over 1000 ms. newLatLngBounds needs the map to be laid out, which is why
                        // the call waits for the loaded callback.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 70), 1000, null);
                    }
                });

                // The route line is drawn 5 px wide in grey from every point of routePath, in list
                // order.
                if (routePath != null) {
                    final PolylineOptions polyOpt = new PolylineOptions();
                    polyOpt.width(5f);
                    polyOpt.color(getResources().getColor(R.color.color_9b9b9b));
                    polyOpt.addAll(routePath);
                    googleMap.addPolyline(polyOpt);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds per-row formatting on top of the stop_name binding done by SimpleCursorAdapter. The
     * rows come from the stop_sequence-ordered cursor created in onCreate.
     */
    public class StopListAdapter extends SimpleCursorAdapter {

        public StopListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);

        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            try {
                super.bindView(view, context, cursor);

                // The holder is cached in the view's tag, so the findViewById calls and column
                // lookups run once per recycled view. The cached column indexes assume every
                // cursor bound later has the same columns.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.stopName = (TextView) view.findViewById(R.id.pick_stop_name);
                    holder.stopAddress = (TextView) view.findViewById(R.id.stop_address);
                    holder.pickTime = (TextView) view.findViewById(R.id.pick_time);
                    holder.amPm = (TextView) view.findViewById(R.id.pick_am_pm);
                    holder.radioButton = (ImageView) view.findViewById(R.id.pick_button_radio);
                    holder.seeDetails = (TextView) view.findViewById(R.id.see_details);
                    holder.landmark = (TextView) view.findViewById(R.id.landmark);
                    holder.transferLabel = (TextView) view.findViewById(R.id.transfer_tv);
                    holder.transferDetails = (TextView) view.findViewById(R.id.transfer_details_tv);


                    holder.idColumn = cursor.getColumnIndexOrThrow("_id");
                    holder.nameColumn = cursor.getColumnIndexOrThrow("stop_name");
                    holder.etaColumn = cursor.getColumnIndexOrThrow("stop_eta");
                    holder.addressColumn = cursor.getColumnIndexOrThrow("address");
                    holder.landmarkColumn = cursor.getColumnIndexOrThrow("landmark");
                    holder.pathColumn = cursor.getColumnIndexOrThrow("path");
                    holder.transferColumn = cursor.getColumnIndexOrThrow("transfer");

                    view.setTag(holder);
                }

                // Each row's address and path are kept in view tags only when the id text is
                // non-empty and not the literal "null". The path tag is what the details click
                // reads.
                if (cursor.getString(holder.idColumn) != null && !cursor.getString(holder.idColumn).equalsIgnoreCase("") && !cursor.getString(holder.idColumn).equalsIgnoreCase("null")) {

                    holder.stopAddress.setTag((cursor.getString(holder.addressColumn)));
                    holder.seeDetails.setTag((cursor.getString(holder.pathColumn)));

                }

                // The literal text "null" counts as missing and clears the name. A real name also
                // fills the transfer sentence, which is shown only when styleStopRow sees the
                // transfer flag.
                if (cursor.getString(holder.nameColumn) != null && !cursor.getString(holder.nameColumn).equalsIgnoreCase("")) {

                    if (cursor.getString(holder.nameColumn).equalsIgnoreCase("null")) {
                        holder.stopName.setText("");
                    } else {
                        holder.stopName.setText(cursor.getString(holder.nameColumn));
                        holder.transferDetails.setText(String.format("Heading beyond %s? Transfer at %s to continue your journey.", cursor.getString(holder.nameColumn), cursor.getString(holder.nameColumn)));
                    }
                }


                if (cursor.getString(holder.etaColumn) != null && !cursor.getString(holder.etaColumn).equalsIgnoreCase("")) {
                    if (cursor.getString(holder.etaColumn).equalsIgnoreCase("null")) {
                        holder.amPm.setText("");
                    } else {

                        // The ETA is split on ":" and the hour converted to 12-hour form: "14:05"
                        // shows as 2:05 PM, "00:30" as 12:30 AM and "12:10" as 12:10 PM.
                        String[] tokens = cursor.getString(holder.etaColumn).split(":");
                        int pickHourOfDay = Integer.parseInt(tokens[0]);

                        if (pickHourOfDay >= 12) {
                            holder.pickTime.setText(((pickHourOfDay != 12) ? pickHourOfDay - 12 : pickHourOfDay) + ":" + tokens[1]);
                            holder.amPm.setText("PM");

                        } else {
                            holder.pickTime.setText(((pickHourOfDay == 0) ? 12 : pickHourOfDay) + ":" + tokens[1]);
                            holder.amPm.setText("AM");
                        }
                    }
                } else {
                    holder.pickTime.setText("");
                    holder.amPm.setText("");
                }

                // Address and landmark follow the same rule: a null, empty or literal "null" value
                // hides the view, and any other text shows it.
                if (cursor.getString(holder.addressColumn) != null && !cursor.getString(holder.addressColumn).equalsIgnoreCase("")) {
                    if (cursor.getString(holder.addressColumn).equalsIgnoreCase("null")) {
                        holder.stopAddress.setVisibility(View.GONE);
                    } else {
                        holder.stopAddress.setVisibility(View.VISIBLE);
                        holder.stopAddress.setText(cursor.getString(holder.addressColumn));

                    }
                } else {
                    holder.stopAddress.setVisibility(View.GONE);
                }


                if (cursor.getString(holder.landmarkColumn) != null && !cursor.getString(holder.landmarkColumn).equalsIgnoreCase("")) {
                    if (cursor.getString(holder.landmarkColumn).equalsIgnoreCase("null")) {
                        holder.landmark.setVisibility(View.GONE);
                    } else {
                        holder.landmark.setVisibility(View.VISIBLE);
                        holder.landmark.setText(cursor.getString(holder.landmarkColumn));
                    }

                } else {
                    holder.landmark.setVisibility(View.GONE);
                }

                Long stopId = cursor.getLong(holder.idColumn);
                int isTransferStop = cursor.getInt(holder.transferColumn);
                // The flag is unboxed from stopSelectedMap, which loadRouteStopStates filled from
                // the same route's rows before the adapter was created.
                boolean isSelected = stopSelectedMap.get(stopId);
                styleStopRow(view, isSelected, stopId, isTransferStop);

                final ViewHolder finalHolder = holder;
                // The listener is set again on every bind. It reads the path from the tag when
                // clicked, so a recycled view opens the details of the row it currently shows.
                holder.seeDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String stopPath = (String) finalHolder.seeDetails.getTag();
                            logStopDetailAnalytics(stopPath);

                            // The web view receives the stop path under "stopPath", after the
                            // analytics event has been sent.
                            Intent intent = new Intent(PickDropStopSelectionActivity.this, WebViewActivity.class);
                            intent.putExtra("stopPath", stopPath);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Holds the row's views together with the cursor column indexes, both filled on the first
         * bind of each view.
         */
        class ViewHolder {
            TextView stopName, stopAddress, pickTime, amPm, seeDetails, landmark, transferLabel, transferDetails;
            ImageView radioButton;
            int idColumn, nameColumn, etaColumn, addressColumn, landmarkColumn, pathColumn, transferColumn;
        }

    }
}
