/*
 * Shows the return leg of a round-trip search: a horizontal date bar with prices, a list of "down"
 * routes from the routes content provider, and an optional next-available-trip card. Each time the
 * fragment becomes visible, setUserVisibleHint reads the search JSON, builds the date bar through
 * showDateBar, creates the adapter and starts loader 1126, whose callbacks fill the list.
 * refreshRoutes queries on the calling thread through queryRoutes and swaps the result into the
 * adapter, keeping it in refreshedCursor so it is closed once replaced. The receiver registered in
 * onViewCreated and unregistered in onDestroy rebuilds the date bar from a new result and then
 * refreshes routes. The json, apiData and currency fields carry state between these paths, and the
 * adapter created in setUserVisibleHint must exist before onLoadFinished or refreshRoutes can fill
 * the list.
 */
package app.booking2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.obretor.commuter.R;
import com.obretor.commuter.models.PriceRowState;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.utils.StopInfo;
import com.obretor.commuter.webservices.AppController;

import app.booking.RouteListAdapter;
import app.booking3.AppUpdateChecker;
import app.data.CommuterContract;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.DateBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the callback host for its own cursor loader, so the list is filled both asynchronously
 * by the loader and directly by refreshRoutes.
 */
public class RoundTripFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    RouteListAdapter adapter;
    ListView routeList;
    LinearLayout dateLayout,noRoutesLayout,bookNowLayout;
    TextView routeName, dateText;
    HorizontalScrollView scrollView;
    /**
     * Raw search response text, reread by updateHeader when it rebuilds the date bar.
     */
    String json = "";
    /**
     * Tested for the substring "month" to hide the date bar, and otherwise passed to DateBar as
     * its route number.
     */
    String apiData = "";
    /**
     * Starts as "$" and is replaced only when a response carries a "currency" key.
     */
    String currency = "$";
    CardView nextAvailableCard;
    TextView nextAvailableDate, nextAvailablePrice, nextAvailableTime;
    /**
     * The only cursor this fragment opens and owns itself; loader-delivered cursors are not stored
     * here, so closeRefreshedCursor never closes them.
     */
    private Cursor refreshedCursor;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;
        try {
            String filter = "";
            RouteSelectionData selectedRoute = AppController.getInstance().getOutboundRoute();

            // The selected-route filter is built only when an outbound route exists, its departure
            // time is positive, its vehicle type is non-null and AppUtils.isSameDate accepts it
            // against the time zone (approved orders) or the currency field (otherwise). Example:
            // departure 42, arrival 7, booking 9 gives "_id=42 AND src_stop_id = 7 AND
            // dest_stop_id = 9".
            if (selectedRoute != null && selectedRoute.getDepartureTime() > 0 && selectedRoute.getVehicleType() != null && AppUtils.isSameDate(selectedRoute.getVehicleType(), AppController.orderInfo.getApproved() ? AppController.orderInfo.getTimeZone() : AppController.orderInfo.getCurrency())) {
                filter = "_id=" + selectedRoute.getDepartureTime() + " AND src_stop_id = " + selectedRoute.getArrivalTime() + " AND dest_stop_id = " + selectedRoute.getBookingTime();
            }

            // Without a filter every row gets isSelectedRoute '0', so the order falls through to
            // is_actual_route descending.
            String query = "SELECT *, '0' as isSelectedRoute FROM routes where " + "up_down_type='down'" + " ORDER BY isSelectedRoute desc, is_actual_route desc";

            if (!filter.equalsIgnoreCase("")) {
                // With a filter the matching row is flagged '1' and sorts ahead of all others.
                query = "SELECT *, case when " + filter + " then '1' else '0' end as isSelectedRoute  FROM routes where " + "up_down_type='down'" + " ORDER BY isSelectedRoute desc, is_actual_route desc";
            }
            // The complete SELECT is passed where a selection would normally go, with "Y" in the
            // sort-order position; how these are read is up to the provider behind ROUTES_URI.
            cursorLoader = new CursorLoader(getActivity(), CommuterContract.ROUTES_URI, null, query, null, "Y");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null is returned if anything above threw.
        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.round_trip_route, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registration made in onViewCreated.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        routeList = (ListView) view.findViewById(R.id.route_list);
        dateLayout = (LinearLayout) view.findViewById(R.id.date_layout);
        routeName = (TextView) view.findViewById(R.id.route_name);
        dateText = (TextView) view.findViewById(R.id.date_str);
        scrollView =(HorizontalScrollView)view.findViewById(R.id.horizontal_scrollview);
        routeList.setFocusable(false);
        noRoutesLayout = (LinearLayout) view.findViewById(R.id.departure_no_routes_rl);
        nextAvailableDate = (TextView) view.findViewById(R.id.na_date_tv);
        nextAvailablePrice = (TextView) view.findViewById(R.id.na_price_tv);
        nextAvailableTime= (TextView) view.findViewById(R.id.na_time_tv);
        nextAvailableCard = (CardView) view.findViewById(R.id.next_available_ui_CV);
        bookNowLayout = (LinearLayout)view.findViewById(R.id.na_book_now_ll);
        // Registration happens each time the view is created, while unregistering happens only in
        // onDestroy.
        AppUtils.registerNotExported(requireActivity(), refreshReceiver, new IntentFilter("com.obretor.commuter.REFRESH_RETURN"));

        try {
            // The header text is built only for approved orders, from the contact email and driver
            // name fields; for other orders the header is hidden.
            if (AppController.orderInfo != null && AppController.orderInfo.getApproved()) {
                routeName.setText(AppController.orderInfo.getContactEmail() + " to " + AppController.orderInfo.getDriverName());
            } else {
                routeName.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Turns hour and minute parts into a 12-hour string with localized markers. Example:
     * ["14","30"] gives "2:30" plus the pm string, ["12","05"] stays "12:05" with pm, and
     * ["00","15"] gives "0:15" with am. If parsing fails, the result is a single space.
     */
    public String formatTime(String timePart[]) {
        String returnTime = "", amPm = "";
        try {
                // Only the first two parts are used, so a trailing seconds part from "14:30:00" is
                // ignored.
                int hrs = Integer.parseInt(timePart[0]);
                if (hrs > 12) {
                    returnTime = (hrs - 12) + ":" + timePart[1];
                    amPm = getString(R.string.pm);
                } else if (hrs == 12) {
                    returnTime = hrs + ":" + timePart[1];
                    amPm = getString(R.string.pm);
                } else {
                    returnTime = hrs + ":" + timePart[1];
                    amPm = getString(R.string.am);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        return returnTime + " " + amPm;
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // The whole setup below runs again on every visible transition, which replaces the adapter
        // each time.
        if (isVisible) {

            try {
                JSONObject jsonValue = null;
                JSONArray jsonVoucherList = null;
                // Approved orders read the JsonReturnObject extra and the selected route's vehicle
                // number; other orders read the JsonObject and apiData extras.
                if (AppController.orderInfo != null && AppController.orderInfo.getApproved()) {

                    json = getActivity().getIntent().getStringExtra("JsonReturnObject");
                    apiData = AppController.getInstance().getSelectedRoute().getVehicleNumber();

                } else {

                    json = getActivity().getIntent().getStringExtra("JsonObject");
                    apiData = getActivity().getIntent().getStringExtra("apiData");

                }

                // If parsing fails, the outer catch skips everything below, so no adapter is set
                // and no loader is started.
                jsonValue = new JSONObject(json);


                // The voucher array stays null when the key is absent and is passed as-is to the
                // adapter and analytics.
                if (jsonValue.has("voucher")) {
                    jsonVoucherList = jsonValue.getJSONArray("voucher");
                }

                if (jsonValue.has("currency")) {
                    currency = jsonValue.getString("currency");
                }
                // A "month" value hides the date bar; otherwise the bar is built without
                // refreshing routes.
                if (apiData != null && apiData.contains("month")) {
                    scrollView.setVisibility(View.GONE);
                } else {
                    showDateBar(jsonValue, apiData, false,currency);
                }
                String defaultStartTime = "";
                String defaultEndTime = "";
                // Start and end times for the next-available card. Refundable orders take them
                // from AppController's departure time and promo code, and other orders from the
                // first entry of "list" or "similar_search". Input "HH:mm:ss" such as "07:05:00"
                // becomes "07:05 AM".
                try {
                    SimpleDateFormat formatInput = new SimpleDateFormat(
                            "HH:mm:ss", Locale.ENGLISH);
                    Date dateTime = null;
                    if (AppController.orderInfo.getRefundable()) {
                        dateTime = formatInput.parse(AppController.getInstance().getDepartureTime());
                    } else {
                        if (jsonValue.has("list")) {
                            JSONArray jsonArray = jsonValue.getJSONArray("list");
                            dateTime = formatInput.parse(jsonArray.getJSONObject(0).getString("src_stop_eta"));

                        } else if (jsonValue.has("similar_search")) {
                            JSONArray similarArray = jsonValue.getJSONArray("similar_search");
                            dateTime = formatInput.parse(similarArray.getJSONObject(0).getString("src_stop_eta"));
                        }
                    }

                    SimpleDateFormat formatOutput = new SimpleDateFormat(
                            "hh:mm a", Locale.ENGLISH);
                    if (dateTime != null) {
                        defaultStartTime = formatOutput.format(dateTime);
                    }
                    // The end lookup follows the same branch as the start lookup, so when neither
                    // key exists both strings stay empty.
                    if (AppController.orderInfo.getRefundable()) {
                        dateTime = formatInput.parse(AppController.getInstance().getPromoCode());
                    } else {
                        if (jsonValue.has("list")) {
                            JSONArray jsonArray = jsonValue.getJSONArray("list");
                            dateTime = formatInput.parse(jsonArray.getJSONObject(0).getString("dest_stop_eta"));

                        } else if (jsonValue.has("similar_search")) {
                            JSONArray similarArray = jsonValue.getJSONArray("similar_search");
                            dateTime = formatInput.parse(similarArray.getJSONObject(0).getString("dest_stop_eta"));
                        }
                    }
                    if (dateTime != null) {
                        defaultEndTime = formatOutput.format(dateTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {


                    // The card is shown only when the nextAvailableTripReturn extra is present and
                    // true; its fields come from the first entry of whichever array exists.
                    if (requireActivity().getIntent().hasExtra("nextAvailableTripReturn")){
                        boolean isAvailabeCardShowing = requireActivity().getIntent().getBooleanExtra("nextAvailableTripReturn", false);
                        if (isAvailabeCardShowing){
                            Log.d("#SamTheADM", "searchJsonValue = "+jsonValue);

                            nextAvailableCard.setVisibility(View.VISIBLE);
                            routeList.setVisibility(View.GONE);
                            // travel_date is parsed as yyyy-MM-dd and shown as weekday, day and
                            // short month in the default locale.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); // Format of input date
                            SimpleDateFormat outputFormatter = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
                            if (jsonValue.has("list")){
                                try {
                                    JSONArray routeArray = jsonValue.getJSONArray("list");
                                    Date departureDateString = formatter.parse(routeArray.getJSONObject(0).getString("travel_date"));

                                    // Convert Date objects back to desired format (e.g., "EEE, dd MMM")
                                    if (departureDateString != null) {
                                        String departureDateFormatted = outputFormatter.format(departureDateString);
                                        nextAvailableDate.setText(departureDateFormatted);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // The symbol is concatenated with the raw double, so "$" and 12.5
                                // gives "$12.5" with no fixed decimal places.
                                String amount = currency + jsonValue.getJSONArray("list").getJSONObject(0).getDouble("pass_amount");
                                nextAvailablePrice.setText(amount);
                                String time = defaultStartTime + "-" + defaultEndTime;
                                nextAvailableTime.setText(time);
                            }
                            else if (jsonValue.has("similar_search")) {
                                try {
                                    JSONArray routeArray = jsonValue.getJSONArray("similar_search");
                                    Date departureDateString = formatter.parse(routeArray.getJSONObject(0).getString("travel_date"));

                                    // Convert Date objects back to desired format (e.g., "EEE, dd MMM")
                                    if (departureDateString != null) {
                                        String departureDateFormatted = outputFormatter.format(departureDateString);
                                        nextAvailableDate.setText(departureDateFormatted);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                String amount = currency + jsonValue.getJSONArray("similar_search").getJSONObject(0).getDouble("pass_amount");
                                nextAvailablePrice.setText(amount);
                                String time = defaultStartTime + "-" + defaultEndTime;
                                nextAvailableTime.setText(time);
                            }
                            // Book now swaps the card for the route list and queries routes at
                            // once rather than waiting for the loader.
                            bookNowLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    nextAvailableCard.setVisibility(View.GONE);
                                    routeList.setVisibility(View.VISIBLE);
                                    refreshRoutes();
                                }
                            });
                        } else {
                            // The list is shown when the response has either route array, and the
                            // no-routes layout is shown otherwise.
                            nextAvailableCard.setVisibility(View.GONE);
                            if (jsonValue.has("list") || jsonValue.has("similar_search")) {
                                routeList.setVisibility(View.VISIBLE);
                                noRoutesLayout.setVisibility(View.GONE);
                            } else {
                                routeList.setVisibility(View.GONE);
                                noRoutesLayout.setVisibility(View.VISIBLE);
                            }
                        }



                    }
                    else {
                        nextAvailableCard.setVisibility(View.GONE);
                        if (jsonValue.has("list") || jsonValue.has("similar_search")) {
                            routeList.setVisibility(View.VISIBLE);
                            noRoutesLayout.setVisibility(View.GONE);
                        } else {
                            routeList.setVisibility(View.GONE);
                            noRoutesLayout.setVisibility(View.VISIBLE);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The disclaimer reaches the adapter only when present; otherwise null is passed
                // in that slot.
                String disclaimerMessage = "";
                if (jsonValue.has("disclaimer")) {
                    disclaimerMessage = jsonValue.getString("disclaimer");
                    adapter = new RouteListAdapter(getActivity(), getActivity(),
                            R.layout.new_trip_list_item, null, new String[]{"route_name"},
                            new int[]{R.id.route_name}, jsonVoucherList, null, disclaimerMessage, currency);

                } else {
                    adapter = new RouteListAdapter(getActivity(), getActivity(),
                            R.layout.new_trip_list_item, null, new String[]{"route_name"},
                            new int[]{R.id.route_name}, jsonVoucherList, null, null, currency);

                }
                routeList.setAdapter(adapter);
                // The loader manager is scoped to the activity. initLoader reuses an existing
                // loader with id 1126 instead of restarting it, so later visible transitions get
                // its existing data.
                getActivity().getSupportLoaderManager().initLoader(1126, null, this);

                String type = null;
                // The travel type is logged as null when the extra is absent.
                if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("TRAVEL_TYPE")) {
                    type = getActivity().getIntent().getExtras().getString("TRAVEL_TYPE");
                }

                AnalyticsHelper.Companion.getInstance(getContext()).logSearchEvent(jsonValue, type);
                AnalyticsHelper.Companion.getInstance(getContext()).logRoutes(jsonVoucherList, getString(R.string.select_route_small));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; scrollToItem posts its
     * delayed scroll here.
     */
    Handler handler = new Handler();
    int scrollDelayMs = 1000;

    /**
     * Centers a date box after a one-second delay. Example: screen 1080, box 200, position 5 gives
     * item x 1000 and offset 1000 - (540 + 100) = 360, so it scrolls to 560 and shows 560 to 1640,
     * whose middle 1100 is the box center.
     */
    public void scrollToItem(int dateBoxWidth, int selectedItemPosition) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;
                    int selectedItemScrollX = selectedItemPosition * dateBoxWidth;
                    int scrollOffset = selectedItemScrollX - (screenWidth / 2 + dateBoxWidth / 2);
                    scrollView.smoothScrollTo(scrollOffset + dateBoxWidth, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, scrollDelayMs);
    }
    /**
     * Approved orders read date_search_data and other orders read return_date_search_data. The
     * currency parameter is local, so a response currency here does not update the field. When the
     * chosen key is absent, jsonArray.length() throws and the outer catch leaves the bar
     * untouched.
     */
    public void showDateBar(JSONObject jsonValue, String routeNumber, boolean refreshRouteData,String currency) {

        try {
            JSONArray jsonArray = null;
            PriceRowState[] rows=null;
            int size = 0;

            if (jsonValue != null) {
                if (!AppController.orderInfo.getApproved()) {
                    if (jsonValue.has("return_date_search_data")) {
                        jsonArray = jsonValue.getJSONArray("return_date_search_data");
                    }
                } else if (jsonValue.has("date_search_data")) {
                    jsonArray = jsonValue.getJSONArray("date_search_data");
                }
                if (jsonValue.has("currency")) {
                    currency = jsonValue.getString("currency");
                }

                size = jsonArray.length();
                rows = new PriceRowState[size];

                //Update Checker
                AppUpdateChecker mAppUpdateChecker = new AppUpdateChecker(getActivity());
                // The same response is handed to the update checker each time the bar is built.
                mAppUpdateChecker.checkForUpdate(jsonValue);
            }

            // Each row inflates its own search_date_item view. A failing row leaves a null slot in
            // rows, but the loop continues, and every iteration marks the selected route
            // refundable.
            for (int i = 0; i < rows.length; i++) {
                try {
                    PriceRowState priceRowState = new PriceRowState();
                    View view = getActivity().getLayoutInflater().inflate(R.layout.search_date_item, null);
                    priceRowState.setView(view);
                    priceRowState.setJson(jsonArray.getJSONObject(i));
                    priceRowState.setCurrencySymbol(currency);
                    if (AppController.orderInfo.getApproved()) {
                        priceRowState.setChecked(true);
                    }
                    AppController.getInstance().getSelectedRoute().setRefundable(true);
                    rows[i] = priceRowState;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The bar is rebuilt from scratch by clearing dateLayout first. Routes are refreshed
            // afterwards only when the caller asks, which only the receiver does.
            if (routeNumber != null && rows.length > 0) {
                scrollView.setVisibility(View.VISIBLE);
                dateLayout.removeAllViews();
                DateBar dateBar = new DateBar(getActivity(), dateLayout,
                        routeNumber);
                dateBar.showDates(rows, true,currency);
                if (refreshRouteData) {
                    refreshRoutes();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        try {
            //Calculates live (actual) route count
            Cursor actualRouteCursor = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, "up_down_type='down' AND " +
                    "is_actual_route=1", null, null);
            // Both totals come from the loader cursor. Example: 10 loaded rows, 6 actual and 4
            // similar give an actual hidden count of 4 and a similar hidden count of 6.
            int totalActualRouteCount = cursor.getCount();
            int actualRouteCount = actualRouteCursor.getCount();
            int actualRouteHiddenCount = totalActualRouteCount - actualRouteCount;

            //Calculates similar Route count
            Cursor similarRouteCursor = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, "up_down_type='down' AND " +
                    "is_actual_route=0", null, null);
            int totalSimilarRouteCount = cursor.getCount();
            int similarRouteCount = similarRouteCursor.getCount();
            int similarRouteHiddenCount = totalSimilarRouteCount - similarRouteCount;

            actualRouteCursor.close();
            similarRouteCursor.close();
            if (actualRouteCount == 0 && similarRouteCount == 0) {
                noRoutesLayout.setVisibility(View.VISIBLE);
                routeList.setVisibility(View.GONE);
            } else {
                // While the card is showing, the list stays hidden and the extra is removed, so
                // the next load goes through the final branch and shows the list.
                if (requireActivity().getIntent().hasExtra("nextAvailableTripReturn")){
                    boolean isAvailabeCardShowing = requireActivity().getIntent().getBooleanExtra("nextAvailableTripReturn", false);
                    if (isAvailabeCardShowing){
                        routeList.setVisibility(View.GONE);
                        requireActivity().getIntent().removeExtra("nextAvailableTripReturn");

                    }
                    else {
                        routeList.setVisibility(View.VISIBLE);
                        noRoutesLayout.setVisibility(View.GONE);
                        adapter.setRouteCounts(actualRouteCount, actualRouteHiddenCount);
                        // swapCursor hands back the previous cursor. It is closed only if
                        // refreshRoutes opened it, because loader-owned cursors are left to the
                        // loader.
                        closeRefreshedCursor(adapter.swapCursor(cursor));
                        // A single similar route replaces the counts set two lines above before
                        // the cursor is swapped in again.
                        if (similarRouteCount == 1) {
                            adapter.setRouteCounts(similarRouteCount, similarRouteHiddenCount);
                        } else {
                            adapter.setRouteCounts(actualRouteCount, actualRouteHiddenCount);
                        }
                        adapter.swapCursor(cursor);
                        routeList.setSelectionAfterHeaderView();
                    }

                }
                else {
                    // This branch shows the list but leaves the no-routes layout as it was.
                    routeList.setVisibility(View.VISIBLE);
                    adapter.setRouteCounts(actualRouteCount, actualRouteHiddenCount);
                    closeRefreshedCursor(adapter.swapCursor(cursor));
                    routeList.setSelectionAfterHeaderView();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the same query as onCreateLoader on the calling thread, and the caller owns the
     * returned cursor. A second rule also applies the filter whenever the order has tags, even if
     * the date check failed. Returns null if anything throws.
     */
    Cursor queryRoutes() {

        Cursor cursor = null;
        try {

            String filter = "";
            OrderInfo info = AppController.orderInfo;

            RouteSelectionData selectedRoute = AppController.getInstance().getOutboundRoute();

            if (selectedRoute != null && selectedRoute.getDepartureTime() > 0 && selectedRoute.getVehicleType() != null && AppUtils.isSameDate(selectedRoute.getVehicleType(), AppController.orderInfo.getApproved() ? AppController.orderInfo.getTimeZone() : AppController.orderInfo.getCurrency())) {
                filter = "_id=" + selectedRoute.getDepartureTime() + " AND src_stop_id = " + selectedRoute.getArrivalTime() + " AND dest_stop_id = " + selectedRoute.getBookingTime();
            }

            // Overrides the first filter rule; both rules produce the same filter text.
            if (selectedRoute != null && selectedRoute.getDepartureTime() > 0 && info.getTags() != null && info.getTags().size() > 0) {
                filter = "_id=" + selectedRoute.getDepartureTime() + " AND src_stop_id = " + selectedRoute.getArrivalTime() + " AND dest_stop_id = " + selectedRoute.getBookingTime();
            }

            String query = "SELECT *, '0' as isSelectedRoute FROM routes where " + "up_down_type='down'" + " ORDER BY isSelectedRoute desc, is_actual_route desc";

            if (!filter.equalsIgnoreCase("")) {
                query = "SELECT *, case when " + filter + " then '1' else '0' end as isSelectedRoute  FROM routes where " + "up_down_type='down'" + " ORDER BY isSelectedRoute desc, is_actual_route desc";
            }


            cursor = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, query, null, "Y");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Closes the cursor only if it is the one stored by refreshRoutes, and clears the field so it
     * cannot be closed twice.
     */
    private void closeRefreshedCursor(Cursor old) {
        if (old != null && old == refreshedCursor) {
            old.close();
            refreshedCursor = null;
        }
    }

    /**
     * Counts rows the same way onLoadFinished does. When nothing is found, the new cursor is
     * closed at once; otherwise it replaces the adapter's cursor and becomes the owned
     * refreshedCursor.
     */
    public void refreshRoutes() {

        try {
            Cursor cursor = queryRoutes();
            if (cursor != null) {

                //Calculates live (actual) route count
                Cursor actualRouteCursor = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, "up_down_type='down' AND " +
                        "is_actual_route=1", null, null);
                int totalActualRouteCount = cursor.getCount();
                int actualRouteCount = actualRouteCursor.getCount();
                int actualRouteHiddenCount = totalActualRouteCount - actualRouteCount;

                //Calculates similar Route count
                Cursor similarRouteCursor = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, "up_down_type='down' AND " +
                        "is_actual_route=0", null, null);
                int totalSimilarRouteCount = cursor.getCount();
                int similarRouteCount = similarRouteCursor.getCount();
                int similarRouteHiddenCount = totalSimilarRouteCount - similarRouteCount;

                actualRouteCursor.close();
                similarRouteCursor.close();
                if (actualRouteCount == 0 && similarRouteCount == 0) {
                    cursor.close();
                    noRoutesLayout.setVisibility(View.VISIBLE);
                    routeList.setVisibility(View.GONE);
                } else {
                    noRoutesLayout.setVisibility(View.GONE);
                    routeList.setVisibility(View.VISIBLE);
                    // A single similar route switches the adapter to the similar counts; otherwise
                    // the actual counts are used.
                    if (similarRouteCount == 1) {
                        adapter.setRouteCounts(similarRouteCount, similarRouteHiddenCount);
                    } else {
                        adapter.setRouteCounts(actualRouteCount, actualRouteHiddenCount);
                    }
                    closeRefreshedCursor(adapter.swapCursor(cursor));
                    // Stored only after the swap, because closeRefreshedCursor compares the
                    // returned cursor against the previous value.
                    refreshedCursor = cursor;
                    routeList.setSelectionAfterHeaderView();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when ReturnDatebarRefresh is true. It replaces json with apiResultData and takes
     * apiData from the vehicle number for approved orders or the route code otherwise, then
     * rebuilds the bar and refreshes routes.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                boolean showDateBar = intent.getBooleanExtra("ReturnDatebarRefresh", false);

                if (showDateBar) {
                    json = intent.getStringExtra("apiResultData");
                    if (AppController.orderInfo.getApproved()) {
                        apiData = AppController.getInstance().getSelectedRoute().getVehicleNumber();
                    } else {
                        apiData = AppController.getInstance().getSelectedRoute().getRouteCode();
                    }
                    // The same "month" rule as setUserVisibleHint hides the bar rather than
                    // building it.
                    if (apiData.contains("month")) {
                        scrollView.setVisibility(View.GONE);
                    } else {
                        showDateBar(new JSONObject(json), apiData, true,currency);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Builds the departure header and then rebuilds the date bar without refreshing routes. The
     * order's currency field is read as an MM/dd/yyyy date, and the pickup and dropoff stop names
     * are read as colon-separated times.
     */
    public void updateHeader() {
        try {
            OrderInfo info = AppController.orderInfo;
            String date = info.getCurrency();
            StopInfo src = info.getPickupStop();
            StopInfo dest = info.getDropoffStop();

            // The date line is hidden for "month" data or a missing date, and is left unchanged
            // when either stop is missing.
            if (apiData.contains("month") || date == null) {
                dateText.setVisibility(View.GONE);
            } else if (src != null && dest != null) {

                // A stop name such as "18:45" becomes "6:45" plus the pm string.
                String source = formatTime(src.stopName.split(":"));
                String destination = formatTime(dest.stopName.split(":"));

                SimpleDateFormat dt = new SimpleDateFormat("MM/dd/yyyy");
                Calendar cal = Calendar.getInstance();
                cal.setTime(dt.parse(date));
                // The header shows the day number, the short English month and the two times, with
                // the bold part wrapped in b tags for Html.fromHtml.
                String dateString = "Departure on  <b> " + cal.get(Calendar.DATE) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + source + " - " + destination + "</b>";
                Spanned result;
                // Uses the flagged fromHtml on API 24 and later and the single-argument form on
                // older versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    result = Html.fromHtml(dateString + ". Pick your return-", Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml(dateString + ". Pick your return-");
                }
                dateText.setText(result);

            }

            if (apiData.contains("month")) {
                scrollView.setVisibility(View.GONE);
            } else {
                showDateBar(new JSONObject(json), apiData, false,currency);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
