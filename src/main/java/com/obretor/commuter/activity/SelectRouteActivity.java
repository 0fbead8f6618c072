/*
 * Shows the routes returned by a trip search and lets the user pick one, re-sort them, or jump to
 * another travel date. onCreate reads the search JSON from the intent extras. It fills the header,
 * the next-available card and the date strip, builds a RouteListAdapter, and starts loader 5,
 * which reads up-direction rows from the routes content provider. Two paths reload the list:
 * onLoadFinished, and refreshRouteList for later changes. Both compute actual versus other route
 * counts before swapping the cursor into the adapter. Route-selection state and order details are
 * shared through AppController's static orderInfo and its singleton, which onResume also clears of
 * selection lists.
 */
package com.obretor.commuter.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.PriceRowState;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.DateBar;

import app.data.CommuterContract;

import app.booking.RouteListAdapter;

import app.booking3.AppUpdateChecker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for selecting a route from the list of returned routes
 */

public class SelectRouteActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Shown only when the launching intent carries the rescheduledData extra.
     */
    LinearLayout currentBookingLayout;

    /**
     * Header views filled in onCreate from orderInfo, or else from the first entry of the search
     * JSON's list array.
     */
    TextView routeNameView, fromStopView, toStopView, fromTimeView, toTimeView, fromLocationView, toLocationView;

    /**
     * Takes the place of the no-routes layout when routes exist; the next-available card also
     * toggles it.
     */
    ListView routeList;
    LinearLayout noRoutesLayout, dateLayout;
    HorizontalScrollView scrollView;

    /**
     * Built once in onCreate with a null cursor; every cursor it later shows arrives through
     * swapCursor, together with route counts set just before.
     */
    RouteListAdapter adapter;
    /**
     * Captured in onPrepareOptionsMenu; updateSortMenu depends on it being set.
     */
    Menu optionsMenu;

    /**
     * Filled only when the nextAvailableTrip extra is true.
     */
    TextView nextAvailableDateView, nextAvailablePriceView, nextAvailableTimeView;

    CardView nextAvailableCard;
    LinearLayout bookNowLayout;
    /**
     * Passed to the adapter, and dismissed in onResume if it is still showing on return.
     */
    private ProgressDialog progressDialog;

    /**
     * Registered for the FINISH action in onCreate and unregistered in onDestroy.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to do on the finish broadcast
        }
    };
    /**
     * Registered for the EDIT action, so an edit elsewhere reloads this list from the provider
     * through refreshRouteList.
     */
    public final BroadcastReceiver editReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Errors are only logged, so a failed reload leaves the current list in place.
                refreshRouteList();
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Logs a page view named Routes through AnalyticsHelper; it is called at the end of onCreate
     * even when JSON parsing stopped the setup early.
     */
    private void logPageView() {
        Bundle bundle = new Bundle();
        bundle.putString("page_name", "Routes");
        AnalyticsHelper.Companion.getInstance(this).logPageView(this, bundle);
    }

    /**
     * Created on the thread that builds the activity, normally the main thread, so the posted
     * scroll runs where views may be touched.
     */
    Handler handler = new Handler();
    /**
     * Delay in milliseconds before scrollToSelected moves the date strip.
     */
    int scrollDelay = 1000;

    /**
     * Starts as "$"; onCreate replaces it with the JSON currency field when present, and then
     * passes it to the adapter.
     */
    String currencySymbol = "$";

    /**
     * Scrolls the date strip after scrollDelay so the item at position sits in the middle of the
     * screen.
     */
    public void scrollToSelected(final int itemWidth, final int position) {
        //ask handler to create new scheduled action
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Half the display width in pixels is the screen's centre point.
                    int middle_of_the_screen = displayMetrics.widthPixels / 2;
                    // The item's right edge minus half the screen and half an item gives the
                    // scroll offset; for itemWidth 200, position 3 and a 1080-pixel screen: 4*200
                    // - (540+100) = 160, placing the item's centre (700) at screen centre.
                    int startPoint = ((position + 1) * itemWidth) - (middle_of_the_screen + (itemWidth / 2));
                    scrollView.smoothScrollTo(startPoint, 0);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }, scrollDelay);
    }

    /**
     * Builds one PriceRowState per entry of date_search_data and hands them to DateBar, which
     * draws the date strip; shouldRefresh says whether the route list is reloaded afterwards.
     */
    public void showDates(JSONObject json, String travelDates, boolean shouldRefresh, String currencySymbolFinal) {
        try {
            PriceRowState[] priceRowStates = null;
            JSONArray dateSearchArray = null;
            // A null json leaves priceRowStates null, so the loop below throws and the outer catch
            // ends the call before anything is drawn.
            if (json != null) {
                if (json.has("date_search_data")) {
                    dateSearchArray = json.getJSONArray("date_search_data");
                }
                // A currency in the JSON overrides the one passed in, so every row and the DateBar
                // use the same symbol.
                if (json.has("currency")) {
                    currencySymbolFinal = json.getString("currency");
                }
                // Zero length when the key is absent, which later skips the date strip.
                priceRowStates = new PriceRowState[dateSearchArray != null ? dateSearchArray.length() : 0];
                // Whenever json is non-null, the same JSON is also handed to AppUpdateChecker.
                AppUpdateChecker appUpdateChecker = new AppUpdateChecker(SelectRouteActivity.this);
                appUpdateChecker.checkForUpdate(json);

            }


            for (int m = 0; m < priceRowStates.length; m++) {
                try {
                    PriceRowState prs = new PriceRowState();
                    LayoutInflater mInflater = getLayoutInflater();
                    // Each row gets its own freshly inflated search_date_item view with no parent.
                    View row_price = mInflater.inflate(R.layout.search_date_item, null);
                    prs.setView(row_price);
                    prs.setJson(dateSearchArray.getJSONObject(m));
                    prs.setCurrencySymbol(currencySymbolFinal);
                    // Every row starts unchecked.
                    prs.setChecked(false);
                    priceRowStates[m] = prs;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            // The strip is shown only with a non-null travelDates and at least one date; otherwise
            // its visibility is left as it was.
            if (travelDates != null && priceRowStates.length > 0) {
                scrollView.setVisibility(View.VISIBLE);
                // Old rows are removed first, so repeated calls replace the strip instead of
                // appending to it.
                dateLayout.removeAllViews();
                DateBar dateBar = new DateBar(SelectRouteActivity.this, dateLayout, travelDates);
                dateBar.showDates(priceRowStates, false, currencySymbolFinal);
                // refresh the route list only when asked to
                if (shouldRefresh) {
                    refreshRouteList();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Entry point for a new date search result; a travelDates value containing "month" hides the
     * strip, and any other value redraws it and reloads the route list.
     */
    public void handleDateSearch(JSONObject json, String travelDates) {
        try{
            // Local default that shadows the field; only the JSON currency or "$" reaches
            // showDates from here.
            String currencySymbol = "$";
            if (travelDates.contains("month")) {
                findViewById(R.id.horizontal_scrollview).setVisibility(View.GONE);
            } else {
                String currencySymbolFinal = currencySymbol;
                if (json.has("currency")) {
                    currencySymbolFinal = json.getString("currency");
                }
                // true makes showDates call refreshRouteList once the strip is drawn.
                showDates(json, travelDates, true, currencySymbolFinal);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.routes);

        try {
            Toolbar toolbar=findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.route_list_screen), null);
            // Reports a fixed Adjust event token each time the screen is created.
            Adjust.trackEvent(new AdjustEvent("8d0ob6"));

            // Both receivers are registered through AppUtils.registerNotExported, so they listen
            // for these app actions only as that helper configures.
            AppUtils.registerNotExported(this, finishReceiver, new IntentFilter("com.obretor.commuter.FINISH"));
            AppUtils.registerNotExported(this, editReceiver, new IntentFilter("com.obretor.commuter.EDIT"));
            TextView toolbar_title = findViewById(R.id.title);
            // The toolbar is set again before setupToolbar adjusts it and the title and icon are
            // applied.
            setSupportActionBar(toolbar);
            setupToolbar(toolbar, "");
            toolbar.setNavigationIcon(R.drawable.arrow_green);
            toolbar_title.setText(R.string.route_select);

            currentBookingLayout = findViewById(R.id.current_booking_ll);

            routeList = (ListView) findViewById(R.id.route_list);
            // Keeps the list from taking focus.
            routeList.setFocusable(false);
            dateLayout = (LinearLayout) findViewById(R.id.date_layout);
            routeNameView = (TextView) findViewById(R.id.route_name);
            noRoutesLayout = (LinearLayout) findViewById(R.id.no_routes_rl);
            fromStopView = (TextView) findViewById(R.id.fromStop_tv);
            fromLocationView = findViewById(R.id.fromLocation_tv);
            fromTimeView = (TextView) findViewById(R.id.fromTime_tv);
            toStopView = (TextView) findViewById(R.id.toStop_tv);
            toLocationView = findViewById(R.id.toLocation_tv);
            toTimeView = (TextView) findViewById(R.id.toTime_tv);

            //next available views
            nextAvailableDateView = findViewById(R.id.na_date_tv);
            nextAvailablePriceView = findViewById(R.id.na_price_tv);
            nextAvailableTimeView = findViewById(R.id.na_time_tv);
            nextAvailableCard = findViewById(R.id.next_available_ui_CV);
            bookNowLayout = findViewById(R.id.na_book_now_ll);

            scrollView = findViewById(R.id.horizontal_scrollview);

            // Only the presence of the extra matters, not its value.
            if (getIntent().hasExtra("rescheduledData")) {
                currentBookingLayout.setVisibility(View.VISIBLE);
            } else {
                currentBookingLayout.setVisibility(View.GONE);
            }

            // The whole search response arrives as a JSON string; a JSONException here or below
            // skips the rest of setup and goes to the outer catch.
            String data = getIntent().getStringExtra("JsonObject");
            JSONObject json = new JSONObject(data);

            // Declared outside the try so the AppsFlyer event further down can still use them.
            Date pickTime = null, dropTime = null;
            try {
                // Times come as 24-hour HH:mm:ss and are shown as hh:mm a, so "17:05:00" displays
                // as "05:05 PM".
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                // In edit mode the stored booking's times win; otherwise the first entry of list,
                // then of similar_search, is used, and with neither the field stays null.
                if (AppController.orderInfo.isEditMode()) {
                    pickTime = dateFormat.parse(AppController.getInstance().getPickupTime());
                } else if (json.has("list")) {
                    pickTime = dateFormat.parse(json.getJSONArray("list").getJSONObject(0).getString("src_stop_eta"));
                } else {
                    if(json.has("similar_search"))
                    {
                        pickTime = dateFormat.parse(json.getJSONArray("similar_search").getJSONObject(0).getString("src_stop_eta"));
                    }
                }

                SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                // Stays empty when no time was found, which leaves the view untouched and gives an
                // empty half of the next-available time range.
                String pickTimeText = "";
                if (pickTime != null) {
                    pickTimeText = displayFormat.format(pickTime);
                    fromTimeView.setText(pickTimeText);
                }

                if (AppController.orderInfo.isEditMode()) {
                    dropTime = dateFormat.parse(AppController.getInstance().getDropTime());
                } else if (json.has("list")) {
                    dropTime = dateFormat.parse(json.getJSONArray("list").getJSONObject(0).getString("dest_stop_eta"));
                } else {
                    if(json.has("similar_search"))
                    {
                        dropTime = dateFormat.parse(json.getJSONArray("similar_search").getJSONObject(0).getString("dest_stop_eta"));
                    }
                }
                String dropTimeText = "";
                if (dropTime != null) {
                    dropTimeText = displayFormat.format(dropTime);
                    toTimeView.setText(dropTimeText);
                }

                // The card is shown instead of the list only when the extra exists and is true;
                // both other cases show the list.
                if (getIntent().hasExtra("nextAvailableTrip")) {
                    if (getIntent().getBooleanExtra("nextAvailableTrip", false)) {
                        nextAvailableCard.setVisibility(View.VISIBLE);
                        routeList.setVisibility(View.GONE);
                        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
                        if (json.has("list")) {
                            try {
                                // Dates come as yyyy-MM-dd and are shown as weekday, day and short
                                // month; a parse failure leaves the date view blank but still
                                // fills price and time.
                                Date date = inputDateFormat.parse(json.getJSONArray("list").getJSONObject(0).getString("travel_date"));
                                if (date != null) {
                                    String strDate = outputDateFormat.format(date);
                                    nextAvailableDateView.setText(strDate);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // String concatenation of the double, so an amount of 12.5 appears as
                            // "$12.5" with no rounding or grouping.
                            String priceFormatted = currencySymbol + json.getJSONArray("list").getJSONObject(0).getDouble("pass_amount");
                            nextAvailablePriceView.setText(priceFormatted);
                            nextAvailableTimeView.setText(pickTimeText + "-" + dropTimeText);
                        } else {
                            if(json.has("similar_search"))
                            {
                                try {
                                    Date date = inputDateFormat.parse(json.getJSONArray("similar_search").getJSONObject(0).getString("travel_date"));
                                    if (date != null) {
                                        String strDate = outputDateFormat.format(date);
                                        nextAvailableDateView.setText(strDate);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                String priceFormatted = currencySymbol + json.getJSONArray("similar_search").getJSONObject(0).getDouble("pass_amount");
                                nextAvailablePriceView.setText(priceFormatted);
                                nextAvailableTimeView.setText(pickTimeText + "-" + dropTimeText);
                            }

                        }

                        // Book now hides the card, shows the list and reloads it from the
                        // provider.
                        bookNowLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                nextAvailableCard.setVisibility(View.GONE);
                                routeList.setVisibility(View.VISIBLE);

                                refreshRouteList();
                            }
                        });
                    } else {
                        nextAvailableCard.setVisibility(View.GONE);
                        routeList.setVisibility(View.VISIBLE);
                    }
                } else {
                    nextAvailableCard.setVisibility(View.GONE);
                    routeList.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Expected to hold the travel dates string; as in handleDateSearch, a value containing
            // "month" hides the date strip.
            String apiData = getIntent().getStringExtra("apiData");
            JSONArray voucherArray = null;

            // Vouchers are optional and stay null when the key is absent; they are passed to the
            // adapter.
            if (json.has("voucher")) {
                voucherArray = json.getJSONArray("voucher");
            }

            if (json.has("currency")) {
                currencySymbol = json.getString("currency");
            }


            if (apiData.contains("month")) {
                scrollView.setVisibility(View.GONE);
            } else {
                String currencySymbolFinal = currencySymbol;
                // false here because loader 5, started below, already fills the list for the first
                // time.
                showDates(json, apiData, false, currencySymbolFinal);
            }

            // When orderInfo exists it supplies the title; the JSON stop names are used only when
            // it is null.
            OrderInfo order = AppController.orderInfo;
            if (order != null) {
                // With stop names the title reads "source to destination"; without them the
                // order's route name is shown and the stop views are left as they are.
                if (order.hasStopNames()) {
                    String srcStop = order.getSrcStopName();
                    String destStop = order.getDestStopName();

                    String routeTitle = srcStop + " to " + destStop;
                    routeNameView.setText(routeTitle);

                    fromStopView.setText(AppController.orderInfo.getSrcStopName());
                    toStopView.setText(AppController.orderInfo.getDestStopName());
                } else {
                    routeNameView.setText(order.getRouteName());
                }

            } else {
                // With no order and no list, the header stays empty.
                if (json.has("list")) {
                    String routeTitle = json.getJSONArray("list").getJSONObject(0).getString("src_stop_name") + " to " +
                            json.getJSONArray("list").getJSONObject(0).getString("dest_stop_name");
                    fromStopView.setText(json.getJSONArray("list").getJSONObject(0).getString("src_stop_name"));

                    toStopView.setText(json.getJSONArray("list").getJSONObject(0).getString("dest_stop_name"));
                    routeNameView.setText(routeTitle);
                }
            }

            // Landmarks always come from the first list entry, whichever source gave the title.
            if (json.has("list")) {
                fromLocationView.setText(json.getJSONArray("list").getJSONObject(0).getString("src_landmark"));
                toLocationView.setText(json.getJSONArray("list").getJSONObject(0).getString("dest_landmark"));
            }

            try {
                // A response without list shows the no-routes layout, even if similar_search
                // supplied times and the next-available card.
                if (!json.has("list")) {
                    noRoutesLayout.setVisibility(View.VISIBLE);
                    routeList.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Non-cancellable spinner; the adapter receives it, and onResume dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);

            // The disclaimer is optional; without it the adapter gets null.
            if (json.has("disclaimer")) {

                String disclaimer = json.getString("disclaimer");
                // Starts with a null cursor, maps route_name to the route_name view, and receives
                // vouchers, dialog, disclaimer and currency.
                adapter = new RouteListAdapter(
                        this, this, R.layout.new_trip_list_item, null,
                        new String[]{"route_name"}, new int[]{R.id.route_name}, voucherArray, progressDialog, disclaimer, currencySymbol);
            } else {
                adapter = new RouteListAdapter(
                        this, this, R.layout.new_trip_list_item, null,
                        new String[]{"route_name"}, new int[]{R.id.route_name}, voucherArray, progressDialog, null, currencySymbol);
            }


            routeList.setAdapter(adapter);
            firebaseAnalytics.logEvent("view_item", null);
            //ANALYTICS appsflyer-search
            Map<String, Object> afSearchValues = new HashMap<>();
            afSearchValues.put("af_destination_a", fromStopView.getText().toString().trim());
            afSearchValues.put("af_destination_b", toStopView.getText().toString().trim());
            afSearchValues.put("af_departing_departure_date", pickTime);
            if (dropTime != null) {
                afSearchValues.put("af_returning_departure_date", dropTime);
            }
            if (order != null) {
                afSearchValues.put("af_num_adults", order.getAdultCount());
            }
            AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_search", afSearchValues);

            // A local instance shadows the field; both come from getInstance on this context.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("search_results_viewed", null);
            // Loader id 5 must match the checks in onCreateLoader, onLoadFinished and
            // onLoaderReset, or those callbacks ignore it.
            getSupportLoaderManager().initLoader(5, null, this);
            String eventType = null;
            if (getIntent() != null) {
                // Optional TRAVEL_TYPE extra passed with the JSON to logSearchEvent; without it
                // the event type is null.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("TRAVEL_TYPE")) {
                    eventType = getIntent().getExtras().getString("TRAVEL_TYPE");
                }
            }

            AnalyticsHelper.Companion.getInstance(this).logSearchEvent(json, eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the try, so the page view is logged even when JSON setup failed.
        logPageView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 5) { // The id parameter to the onCreateLoader() callback is the ID you specified in the initLoader() call above.
            try {
                // Fixed sort-order argument, the same value buildRouteCursor passes.
                String sortOrder = "Y";
                String selectedRouteQueryTxt = "";

                RouteSelectionData rdh = AppController.getInstance().getRouteSelectionData();
                // A previously chosen route is marked only outside edit mode, with a positive
                // route id and a stored travel date on the same day as the order's date.
                if (AppController.orderInfo != null && !AppController.orderInfo.isEditMode() && rdh != null) {
                    if (rdh.getRouteId() > 0 && rdh.getTravelDate() != null && AppUtils.isSameDate(rdh.getTravelDate(), AppController.orderInfo.getTravelDate())) {
                        // Matches the selected row by route id plus source and destination stop
                        // ids, so the same route with other stops is not marked.
                        selectedRouteQueryTxt = "_id =" + rdh.getRouteId() + " AND " + "src_stop_id" + " = " + rdh.getSrcStopId() + " AND " +
                                "dest_stop_id" + " = " + rdh.getDestStopId() ;
                    }
                }

                String selection = "";
                // the selection holds the full query, the selected route is listed first
                if (!selectedRouteQueryTxt.equalsIgnoreCase("")) {
                    // The selection argument carries a full SELECT: up-direction rows, the
                    // matching selected route first as isSelectedRoute 1, then actual routes
                    // before others.
                    selection = "SELECT *, case when " + selectedRouteQueryTxt + " then '1' else '0' end as " +
                            "isSelectedRoute" + "  FROM " + "routes" + " where " +
                            "up_down_type" + "=" + "'" + "up'" + " ORDER BY " +
                            "isSelectedRoute" + " desc, " + "is_actual_route" + " desc";
                } else {
                    // Without a selection every row gets isSelectedRoute 0, so ordering falls back
                    // to is_actual_route alone.
                    selection = "SELECT *, '0' as " + "isSelectedRoute" + " FROM " + "routes" +
                            " where " + "up_down_type" + "=" + "'" + "up'" + " ORDER BY " + "isSelectedRoute" + " desc, " +
                            "is_actual_route" + " desc";
                }

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(this,
                        CommuterContract.ROUTES_URI,
                        null,
                        selection,
                        null,
                        sortOrder
                );

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 5) { // The id parameter to the onLoadFinished() callback is the ID you specified when you initialized the loader.
            // Counts up-direction rows with is_actual_route 1 through a separate provider query;
            // the loaded cursor's count minus this gives the other routes, so 7 loaded and 3
            // actual give 3 and 4.
            String actualBusesCondition = "up_down_type" + "=" + "'" + "up' AND " + "is_actual_route" + "=" + "1";
            Cursor actualBusesCursor = getContentResolver().query(
                    CommuterContract.ROUTES_URI,
                    null,
                    actualBusesCondition,
                    null,
                    null
            );
            int nbb = cursor.getCount();
            int actualBuses = actualBusesCursor.getCount();
            // Only the helper cursor is closed here; the loaded cursor goes to the adapter and
            // belongs to the loader.
            actualBusesCursor.close();
            int otherBuses = nbb - actualBuses;
            // Counts are set before the swap, so the adapter already has them when the new rows
            // appear.
            adapter.setRouteCounts(actualBuses, otherBuses);
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            // For whatever reason, the Loader's data is now unavailable.
            // Remove any references to the old data by replacing it with a null Cursor.
            if (loader.getId() == 5) {
                // Drops the adapter's reference to the cursor the loader is releasing.
                adapter.swapCursor(null);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads routes directly from the provider outside the loader, updating the counts and the
     * empty state; it does nothing when buildRouteCursor returns null.
     */
    void refreshRouteList() {
        try{
            Cursor updatedCursor = buildRouteCursor();
            if (updatedCursor != null) {
                // Same split as onLoadFinished: actual means is_actual_route 1 in the up
                // direction, and other is the rest of the rebuilt cursor.
                String actualBusesCondition = "up_down_type" + "=" + "'" + "up' AND " + "is_actual_route" + "=" + "1";
                Cursor actualBusesCursor = getContentResolver().query(
                        CommuterContract.ROUTES_URI,
                        null,
                        actualBusesCondition,
                        null,
                        null
                );
                int nbb = updatedCursor.getCount();
                int actualBuses = actualBusesCursor.getCount();
                actualBusesCursor.close();
                int otherBuses = nbb - actualBuses;

                // A second query counts is_actual_route 0 rows, and the cursor total minus that
                // gives actualBuses0, the mirror of the first split.
                Cursor otherBusesCursor = getContentResolver().query(
                        CommuterContract.ROUTES_URI,
                        null,
                        "up_down_type" + "=" + "'" + "up' AND " + "is_actual_route" + "=" + "0",
                        null,
                        null
                );
                int updatedNbb = updatedCursor.getCount();
                int otherBuses0 = otherBusesCursor.getCount();
                otherBusesCursor.close();
                int actualBuses0 = updatedNbb - otherBuses0;

                // The empty view appears only when neither an actual nor an other-route row
                // exists.
                if (actualBuses == 0 && otherBuses0 == 0) {
                    noRoutesLayout.setVisibility(View.VISIBLE);
                    routeList.setVisibility(View.GONE);
                } else {
                    noRoutesLayout.setVisibility(View.GONE);
                    routeList.setVisibility(View.VISIBLE);
                    // With actual routes the counts go in as actual then other; with none, the
                    // is_actual_route 0 count goes first, so 5 rows that are all other give (5,
                    // 0).
                    if (actualBuses != 0) {
                        adapter.setRouteCounts(actualBuses, otherBuses);
                    } else {
                        adapter.setRouteCounts(otherBuses0, actualBuses0);
                    }
                    adapter.swapCursor(updatedCursor);
                    // Moves the list back to its first item after the new cursor is in place.
                    routeList.setSelectionAfterHeaderView();

                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds the same ordered query as onCreateLoader and runs it straight through the content
     * resolver; any exception is logged and null is returned.
     */
    Cursor buildRouteCursor() {
        Cursor updatedCursor = null;
        try {
            OrderInfo info =  AppController.orderInfo;
            RouteSelectionData rdh = AppController.getInstance().getRouteSelectionData();
            String selectedRouteQueryTxt = "";
            // Unlike the loader path, edit mode is not checked, and a route id with a non-empty
            // trip list in orderInfo is enough to mark the selected route even when the dates
            // differ.
            if (rdh != null) {
                // Reads AppController.orderInfo's travel date without a null check; an exception
                // from that lands in the catch and yields null.
                if (rdh.getRouteId() > 0 && rdh.getTravelDate() != null && AppUtils.isSameDate(rdh.getTravelDate(), AppController.orderInfo.getTravelDate())) {
                    selectedRouteQueryTxt = "_id =" + rdh.getRouteId() + " AND " + "src_stop_id" + " = " + rdh.getSrcStopId() + " AND " +
                            "dest_stop_id" + " = " + rdh.getDestStopId();
                }else if (rdh.getRouteId() > 0 && info.getTripList() != null && info.getTripList().size() > 0) {
                    selectedRouteQueryTxt = "_id =" + rdh.getRouteId() + " AND " + "src_stop_id" + " = " + rdh.getSrcStopId() + " AND " +
                            "dest_stop_id" + " = " + rdh.getDestStopId();
                }
            }

            String sQueryFinalFirst = "";
            if (!selectedRouteQueryTxt.equalsIgnoreCase("")) {
                // Puts the selected route first, then actual routes, within up-direction rows, as
                // the loader does.
                sQueryFinalFirst = "SELECT *, case when " + selectedRouteQueryTxt + " then '1' else '0' end as " +
                        "isSelectedRoute" + "  FROM " + "routes" + " where " +
                        "up_down_type" + "=" + "'" + "up'" + " ORDER BY " + "isSelectedRoute" + " desc, " +
                        "is_actual_route" + " desc";
            } else {
                sQueryFinalFirst = "SELECT *, '0' as " + "isSelectedRoute" + " FROM " + "routes"
                        + " where " + "up_down_type" + "=" + "'" + "up'" + " ORDER BY " + "isSelectedRoute"
                        + " desc, " + "is_actual_route" + " desc";
            }

            // The whole statement travels as the selection, with "Y" as the sort-order argument,
            // matching the loader.
            updatedCursor = getContentResolver().query(CommuterContract.ROUTES_URI, null, sQueryFinalFirst, null, "Y");

        }catch (Exception e){
            e.printStackTrace();
        }

        return updatedCursor;
    }

    //////////MENU START//////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.route_sort_criteria, menu);
        return true;
    }

    /**
     * 1 = pickup time, 2 = drop time, 3 = lowest price; this decides which menu title shows as
     * selected.
     */
    int sortOption = 1;

    /**
     * Gives exactly one item its selected title; any value other than 2 or 3 marks pickup time. It
     * needs optionsMenu, set in onPrepareOptionsMenu.
     */
    void updateSortMenu() {
        if (sortOption == 1) {
            optionsMenu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort_selected);
            optionsMenu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
            optionsMenu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
        } else if (sortOption == 2) {
            optionsMenu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort);
            optionsMenu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort_selected);
            optionsMenu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
        } else if (sortOption == 3) {
            optionsMenu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort);
            optionsMenu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
            optionsMenu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort_selected);
        } else {
            optionsMenu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort_selected);
            optionsMenu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
            optionsMenu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so updateSortMenu can change titles after later selections.
        optionsMenu = menu;
        updateSortMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each sort item stores its option, updates the titles and asks AppUtils.sortRoutes to
        // reorder with this activity and 0; other items go to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.pickup_time) {
            sortOption = 1;
            updateSortMenu();
            new AppUtils().sortRoutes(sortOption, this, 0);
            return true;
        } else if (itemId == R.id.drop_time) {
            sortOption = 2;
            updateSortMenu();
            new AppUtils().sortRoutes(sortOption, this, 0);
            return true;
        } else if (itemId == R.id.lowest_price) {
            sortOption = 3;
            updateSortMenu();
            new AppUtils().sortRoutes(sortOption, this, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //////////MENU END//////////

    @Override
    protected void onDestroy() {
        // Receivers are unregistered after super; a failure, such as one that was never registered
        // because onCreate failed early, is ignored.
        super.onDestroy();
        try{
            unregisterReceiver(finishReceiver);
            unregisterReceiver(editReceiver);
        }catch (Exception ignored){
        }

    }

    @Override
    public void onResume() {
        try {
            //handle dialog dismissal
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            //avoid mixing
            if (AppController.getInstance().getSelectionList() != null &&
                    AppController.getInstance().getSelectionList().size() > 0) {
                AppController.getInstance().setSelectionList(null);
            }
            if (AppController.getInstance().getOtherSelectionList() != null && AppController.getInstance().getOtherSelectionList().size() > 0) {
                AppController.getInstance().setOtherSelectionList(null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // super.onResume runs last, after the shared state is reset.
        super.onResume();
    }
}
