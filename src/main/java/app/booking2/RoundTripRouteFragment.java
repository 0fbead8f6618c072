/*
 * Shows the outbound ("up") routes of a round trip from the routes content provider, along with a
 * horizontal date strip and an optional next-available-trip card. onViewCreated reads the trip
 * JSON from the hosting activity's intent, builds the list adapter and starts loader 1125. The
 * loader's query lists the selected return route first, and onLoadFinished then chooses between
 * the list and the empty layout. Two in-app broadcasts and the book-now button run refreshRoutes,
 * which queries the provider directly and swaps that cursor in, tracking it in manualCursor so it
 * is closed when replaced. The JSON strings and the currency are kept in fields so later refreshes
 * can rebuild the date strip through showDateSearch.
 */
package app.booking2;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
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
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.DateBar;
import app.data.CommuterContract;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoundTripRouteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView routeList;
    RouteListAdapter routeAdapter;
    TextView routeName;
    LinearLayout dateLayout;
    /**
     * Raw search-result JSON from the intent's JsonObject extra. Each refresh broadcast replaces
     * it, and updateReturnTitle rebuilds the date strip from it.
     */
    String tripJson = "";
    /**
     * JSON from the departureJsonObject extra, preferred over tripJson when present.
     * onLoadFinished and refreshRoutes parse it to rebuild the date strip; a value that does not
     * parse leaves the strip unchanged because the exception is caught.
     */
    String departureJson = "";
    /**
     * Whenever this string contains "month", the date strip is hidden instead of built.
     */
    String apiData = "";
    /**
     * Currency symbol put in front of prices; it starts as "$" and onViewCreated replaces it with
     * the JSON's currency field when one is present.
     */
    String currency = "$";
    TextView dateText;
    HorizontalScrollView scrollView;
    /**
     * Created in onViewCreated and handed to the list adapter; onResume dismisses it if it is
     * still showing.
     */
    private ProgressDialog progressDialog;
    LinearLayout noRoutesLayout;
    TextView nextAvailableDate, nextAvailablePrice, nextAvailableTime;
    CardView nextAvailableCard;
    LinearLayout bookNowLayout;
    /**
     * Cursor that refreshRoutes queried itself and swapped into the adapter. Unlike loader
     * cursors, this fragment owns it, so closeManualCursor closes it once the adapter hands it
     * back. It is null while the adapter holds a loader cursor.
     */
    Cursor manualCursor;

    /**
     * Builds the loader query for up routes. When a return route is stored and isSameDate accepts
     * its getVehicleType value against the order's getCurrency value, a CASE column
     * isSelectedRoute is 1 for the row with that id and stop pair. ORDER BY isSelectedRoute desc
     * then lists that row first, with actual routes ahead of the others. Any exception is printed
     * and null is returned.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            // Create a CursorLoader that lists the selected return route first
            String cond = "";
            RouteSelectionData data = AppController.getInstance().getReturnRoute();

            if (data != null && data.getDepartureTime() > 0 && data.getVehicleType() != null && AppUtils.isSameDate(data.getVehicleType(),AppController.orderInfo.getCurrency())) {
                // With getDepartureTime 42, getArrivalTime 7 and getBookingTime 9 this yields
                // "_id=42 AND src_stop_id = 7 AND dest_stop_id = 9". The numbers are concatenated
                // straight into the SQL.
                cond ="_id=" + data.getDepartureTime()
                        + " AND src_stop_id = " + data.getArrivalTime()
                        + " AND dest_stop_id = " + data.getBookingTime();
            }

            String query = "up_down_type='" + "up" + "'";
            if (!cond.equalsIgnoreCase("")) {
                query = "SELECT *, case when " + cond + " then '1' else '0' end as isSelectedRoute  FROM routes where " + query + " " +
                        "ORDER BY isSelectedRoute desc, is_actual_route desc";
            } else {
                // Without a selected route every row gets '0', so the order falls back to
                // is_actual_route alone.
                query = "SELECT *, '0' as isSelectedRoute FROM routes where " + query + " " +
                        "ORDER BY isSelectedRoute desc, is_actual_route desc";
            }

            // The whole SELECT statement goes in the selection argument and "Y" in the sort-order
            // argument. Both must stay in step with how the content provider at
            // CommuterContract.ROUTES_URI reads them.
            return new CursorLoader(getActivity(), CommuterContract.ROUTES_URI, null, query, null, "Y");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }

    /**
     * Counts the rows with is_actual_route 1 and 0 through two extra provider queries, closes
     * both, and subtracts each count from the loader's total. Example: 10 loaded rows with 6
     * actual give hasNow 6, promoCount 4, hasNow_ 4 and promocount_ 6. When both counts are zero
     * the empty layout is shown and the adapter keeps its cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            Cursor c = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, "up_down_type='up' AND is_actual_route=1", null, null);
            int total = data.getCount(), hasNow = c.getCount(), promoCount = total - hasNow;

            Cursor c2 = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, "up_down_type='up' AND is_actual_route=0", null, null);
            int total_ = data.getCount(), hasNow_ = c2.getCount(), promocount_ = total_ - hasNow_;
            c.close();
            c2.close();
            if (hasNow == 0 && hasNow_ == 0) {
                noRoutesLayout.setVisibility(View.VISIBLE);
                routeList.setVisibility(View.GONE);

            } else {
                noRoutesLayout.setVisibility(View.GONE);
                // onViewCreated has already read this extra to decide whether to show the
                // next-available card.
                if (requireActivity().getIntent().hasExtra("nextAvailableTrip")) {
                    if (requireActivity().getIntent().getBooleanExtra("nextAvailableTrip", false)) {
                        routeList.setVisibility(View.GONE);
                        // With the extra removed, the next load takes the plain branch below and
                        // shows the list. While the card is up, the adapter is not given this
                        // cursor.
                        requireActivity().getIntent().removeExtra("nextAvailableTrip");


                    } else {
                        routeList.setVisibility(View.VISIBLE);
                        // With no actual routes, the non-actual count and its complement are
                        // passed in place of the actual ones.
                        if (hasNow == 0) {
                            routeAdapter.setRouteCounts(hasNow_, promocount_);
                        } else {
                            routeAdapter.setRouteCounts(hasNow, promoCount);
                        }
                        // swapCursor returns the previous cursor. Only a cursor made by
                        // refreshRoutes is closed here, because the loader closes the cursors it
                        // delivered itself.
                        closeManualCursor(routeAdapter.swapCursor(data));
                    }
                } else {
                    routeList.setVisibility(View.VISIBLE);
                    routeAdapter.setRouteCounts(hasNow, promoCount);
                    closeManualCursor(routeAdapter.swapCursor(data));
                    // A departureJson that does not parse throws here and is caught below, after
                    // the list has already been updated.
                    JSONObject jsonObject1 = new JSONObject(departureJson);

                    showDateSearch(jsonObject1, apiData, false, currency);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.round_trip_route, container, false);
        return v;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Pairs with the registrations in onViewCreated. The receivers stay active from view creation
     * until the fragment is destroyed, so broadcasts can still arrive while it is stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(editReceiver);
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Binds the views, registers the receivers, then reads the trip JSON from the activity intent
     * to fill the title, date strip, next-available card and list adapter before starting the
     * loader. routeAdapter must exist before initLoader because onLoadFinished calls it.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        routeList = v.findViewById(R.id.route_list);
        dateLayout = v.findViewById(R.id.date_layout);
        routeName = v.findViewById(R.id.route_name);
        dateText = v.findViewById(R.id.date_str);
        scrollView = v.findViewById(R.id.horizontal_scrollview);
        routeList.setFocusable(false);
        noRoutesLayout = v.findViewById(R.id.departure_no_routes_rl);
        nextAvailableDate = (TextView) v.findViewById(R.id.na_date_tv);
        nextAvailablePrice = (TextView) v.findViewById(R.id.na_price_tv);
        nextAvailableTime = (TextView) v.findViewById(R.id.na_time_tv);
        nextAvailableCard = (CardView) v.findViewById(R.id.next_available_ui_CV);
        bookNowLayout = (LinearLayout) v.findViewById(R.id.na_book_now_ll);

        // Not exported, so delivery is limited to broadcasts sent from within the app.
        AppUtils.registerNotExported(requireActivity(), refreshReceiver, new IntentFilter("com.obretor.commuter.REFRESH_DEPART"));
        AppUtils.registerNotExported(requireActivity(), editReceiver, new IntentFilter("com.obretor.commuter.EDIT"));
        try {
            if (AppController.orderInfo != null && AppController.orderInfo.getApproved()) {
                // For approved orders the header reads the getDriverName value, " to ", then the
                // getContactEmail value; otherwise the header is hidden.
                routeName.setText(AppController.orderInfo.getDriverName() + " to " + AppController.orderInfo.getContactEmail());
            } else {
                routeName.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            tripJson = getActivity().getIntent().getStringExtra("JsonObject");
            departureJson = getActivity().getIntent().getStringExtra("departureJsonObject");
            apiData = getActivity().getIntent().getStringExtra("apiData");
            JSONObject jsonObject;
            // departureJsonObject wins over JsonObject. If both are missing, the constructor
            // throws and the outer catch skips all remaining setup, including the adapter and the
            // loader.
            if (departureJson != null)
                jsonObject = new JSONObject(departureJson);
            else
                jsonObject = new JSONObject(tripJson);
            JSONArray voucherArray = null;
            if (jsonObject.has("voucher"))
                voucherArray = jsonObject.getJSONArray("voucher");
            if (jsonObject.has("currency"))
                currency = jsonObject.getString("currency");

            // A null apiData takes the else branch, where showDateSearch itself skips the strip
            // because apiData is null.
            if (apiData != null && apiData.contains("month")) {
                scrollView.setVisibility(View.GONE);
                dateText.setVisibility(View.GONE);
            } else {
                showDateSearch(jsonObject, apiData, false, currency);
                dateText.setText(getActivity().getResources().getString(R.string.pick_your_depart_string));
            }

            // A failure while preparing the trip times must not prevent the route list setup below
            try {
                String startTime = "", endTime = "";
                // Times arrive as 24-hour "HH:mm:ss" and are shown in 12-hour form, so "14:05:00"
                // becomes "02:05 PM".
                DateFormat dateFmt = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                DateFormat dateFmt2 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);


                java.util.Date deptTime = null, arrivTime = null;

                // When getRefundable is true, the times come from AppController's stored departure
                // time and its getPromoCode value. Otherwise they come from the first entry of
                // "list", or else of "similar_search". A parse failure jumps to the inner catch,
                // which skips the card and visibility setup but not the adapter.
                if (AppController.orderInfo.getRefundable()) {
                    deptTime = dateFmt.parse(AppController.getInstance().getDepartureTime());
                } else {
                    if (jsonObject.has("list"))
                        deptTime = dateFmt.parse(jsonObject.getJSONArray("list").getJSONObject(0).getString("src_stop_eta"));
                    else if (jsonObject.has("similar_search"))
                        deptTime = dateFmt.parse(jsonObject.getJSONArray("similar_search").getJSONObject(0).getString("src_stop_eta"));
                }
                if (deptTime != null)
                    startTime = dateFmt2.format(deptTime);

                if (AppController.orderInfo.getRefundable()) {
                    arrivTime = dateFmt.parse(AppController.getInstance().getPromoCode());
                } else {
                    if (jsonObject.has("list"))
                        arrivTime = dateFmt.parse(jsonObject.getJSONArray("list").getJSONObject(0).getString("dest_stop_eta"));
                    else if (jsonObject.has("similar_search"))
                        arrivTime = dateFmt.parse(jsonObject.getJSONArray("similar_search").getJSONObject(0).getString("dest_stop_eta"));
                }
                if (arrivTime != null)
                    endTime = dateFmt2.format(arrivTime);


                // Extra true shows the next-available card in place of the list. Extra false or
                // absent hides the card and shows either the list or the empty layout, depending
                // on whether the JSON has results.
                if (requireActivity().getIntent().hasExtra("nextAvailableTrip")) {
                    if (requireActivity().getIntent().getBooleanExtra("nextAvailableTrip", false)) {
                        Log.d("#TripSearchLog", "searchJsonValue = " + jsonObject);
                        nextAvailableCard.setVisibility(View.VISIBLE);
                        routeList.setVisibility(View.GONE);
                        // travel_date is read as yyyy-MM-dd and shown as an abbreviated weekday,
                        // day and month in the device locale. A bad date leaves the date text
                        // unchanged, but price and time are still set.
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());

                        if (jsonObject.has("list")) {
                            try {
                                Date nextAvailableDateValue = inputFormat.parse(jsonObject.getJSONArray("list").getJSONObject(0).getString("travel_date"));

                                if (nextAvailableDateValue != null) {
                                    String formattedDate = outputFormat.format(nextAvailableDateValue);
                                    nextAvailableDate.setText(formattedDate);

                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Price is the symbol followed by the double's default string, so 12.5
                            // with "$" shows "$12.5" and 12 shows "$12.0".
                            nextAvailablePrice.setText(currency + jsonObject.getJSONArray("list").getJSONObject(0).getDouble("pass_amount"));
                            nextAvailableTime.setText(startTime + "-" + endTime);

                        } else if (jsonObject.has("similar_search")) {
                            try {
                                Date nextAvailableDateValue = inputFormat.parse(jsonObject.getJSONArray("similar_search").getJSONObject(0).getString("travel_date"));

                                if (nextAvailableDateValue != null) {
                                    String formattedDate = outputFormat.format(nextAvailableDateValue);
                                    nextAvailableDate.setText(formattedDate);

                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            nextAvailablePrice.setText(currency + jsonObject.getJSONArray("similar_search").getJSONObject(0).getDouble("pass_amount"));
                            nextAvailableTime.setText(startTime + "-" + endTime);


                        }
                        // Book now swaps the card for the list and queries routes directly,
                        // because onLoadFinished did not put its cursor into the adapter while the
                        // card was shown.
                        bookNowLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                nextAvailableCard.setVisibility(View.GONE);
                                routeList.setVisibility(View.VISIBLE);
                                refreshRoutes();
                            }
                        });
                    } else {
                        nextAvailableCard.setVisibility(View.GONE);


                        {
                            if (jsonObject.has("list") || jsonObject.has("similar_search")) {
                                routeList.setVisibility(View.VISIBLE);
                                noRoutesLayout.setVisibility(View.GONE);
                            } else {
                                routeList.setVisibility(View.GONE);
                                noRoutesLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    nextAvailableCard.setVisibility(View.GONE);


                    {
                        if (jsonObject.has("list") || jsonObject.has("similar_search")) {
                            routeList.setVisibility(View.VISIBLE);
                            noRoutesLayout.setVisibility(View.GONE);
                        } else {
                            routeList.setVisibility(View.GONE);
                            noRoutesLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The dialog is built but not shown here; the adapter receives it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            // The two adapters differ only in the disclaimer text, which is null when the JSON has
            // none. Both start with a null cursor, later filled by the loader or refreshRoutes,
            // and bind the route_name column to R.id.route_name.
            if (jsonObject.has("disclaimer")) {
                String disclaimerText = jsonObject.getString("disclaimer");
                routeAdapter = new RouteListAdapter(requireActivity(), requireActivity(), R.layout.new_trip_list_item, null, new String[]
                        {
                                "route_name"
                        }, new int[]
                        {
                                R.id.route_name
                        }, voucherArray, progressDialog, disclaimerText, currency);
            } else {
                routeAdapter = new RouteListAdapter(requireActivity(), requireActivity(), R.layout.new_trip_list_item, null, new String[]
                        {
                                "route_name"
                        }, new int[]
                        {
                                R.id.route_name
                        }, voucherArray, progressDialog, null, currency);

            }
            routeList.setAdapter(routeAdapter);
            // Uses the activity's LoaderManager with id 1125, so the loader belongs to the
            // activity. initLoader reuses an existing loader with that id and redelivers its last
            // cursor.
            getActivity().getSupportLoaderManager().initLoader(1125, null, this);
            String travelType = null;
            // TRAVEL_TYPE is optional and is logged as null when absent.
            if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("TRAVEL_TYPE")) {
                travelType = getActivity().getIntent().getExtras().getString("TRAVEL_TYPE");
            }
            AnalyticsHelper.Companion.getInstance(getContext()).logSearchEvent(jsonObject, travelType);
            AnalyticsHelper.Companion.getInstance(getContext()).logRoutes(voucherArray, getString(R.string.select_route_small));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Dismisses the progress dialog if it is still showing when the fragment returns to the
     * foreground; errors are printed and ignored.
     */
    @Override
    public void onResume() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Handles REFRESH_DEPART broadcasts, which carry a new search result in apiResultData.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Acts only when DeptDatebarRefresh is true. Passing true to showDateSearch makes
                // it re-run the route query once the strip is rebuilt. The result is kept in
                // departureJson too, which refreshRoutes and onLoadFinished rebuild the strip from.
                boolean refresh = intent.getBooleanExtra("DeptDatebarRefresh", false);
                if (refresh) {
                    tripJson = intent.getStringExtra("apiResultData");
                    departureJson = tripJson;

                    // From here on, apiData comes from the selected route's getRouteCode instead
                    // of the intent. A null selected route throws and is caught.
                    apiData = AppController.getInstance().getSelectedRoute().getRouteCode();

                    if (apiData.contains("month")) {
                        scrollView.setVisibility(View.GONE);
                    } else {
                        JSONObject jsonObject1 = new JSONObject(tripJson);
                        showDateSearch(jsonObject1, apiData, true, currency);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Any EDIT broadcast re-queries routes and rebuilds the strip; the intent's contents are not
     * read.
     */
    public BroadcastReceiver editReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshRoutes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Turns the hour and minute parts of a 24-hour time into 12-hour text with the localized am or
     * pm string. "15","30" gives 3:30 followed by the pm string, 12 stays 12 with pm, and "00"
     * stays 0 with am. Only the first two elements are read, and a non-numeric hour throws
     * NumberFormatException.
     */
    public String formatTime(String[] strarray) {
        String strDept = "";
        int timehr = Integer.parseInt(strarray[0]);
        if (timehr > 12) {
            strDept = (timehr - 12) + ":" + strarray[1];
            strDept += " " + getString(R.string.pm);
        } else if (timehr == 12) {
            strDept = timehr + ":" + strarray[1];
            strDept += " " + getString(R.string.pm);
        } else {
            strDept = timehr + ":" + strarray[1];
            strDept += " " + getString(R.string.am);
        }
        return strDept;
    }

    /**
     * Handler bound to the looper of the thread that constructs the fragment. runtime is the
     * scroll delay in milliseconds.
     */
    Handler handler = new Handler();
    int runtime = 1000;

    /**
     * After runtime milliseconds, scrolls the strip so that item mpos is centred, assuming equal
     * item widths starting at x 0. Example: itemWidth 200, mpos 4 and a screen of 1080 give 200*5
     * - (540 + 100) = 360, which puts the item's centre at 900 in the middle of the screen.
     */
    public void scrollToCenter(final int itemWidth, final int mpos) {
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;

                    int scrollTo = (itemWidth * (mpos + 1)) - ((screenWidth / 2) + (itemWidth / 2));
                    // Early items give negative values; HorizontalScrollView clamps scrollTo to
                    // its content bounds, so the strip stops at its left edge.
                    scrollView.scrollTo(scrollTo, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, runtime);
    }

    /**
     * Builds one PriceRowState per date_search_data entry, each with its own inflated
     * search_date_item view, and hands them to a DateBar that redraws dateLayout. The JSON's
     * currency overrides currLocal, and every call also passes the object to AppUpdateChecker.
     * With reqrefresh true it ends by calling refreshRoutes, which calls back here with false, so
     * the cycle runs only once.
     */
    public void showDateSearch(JSONObject dateObject, String apiData, final boolean reqrefresh, String currLocal) {
        JSONArray jsonArray = null;
        PriceRowState[] priceRowsArray = null;
        try {

            if (dateObject != null) {
                if (dateObject.has("date_search_data")) {
                    jsonArray = dateObject.getJSONArray("date_search_data");
                }
                if (dateObject.has("currency")) {
                    currLocal = dateObject.getString("currency");
                }
                // An object without date_search_data yields an empty array, so the strip is left
                // as it was.
                priceRowsArray = new PriceRowState[jsonArray != null ? jsonArray.length() : 0];
                AppUpdateChecker appupdate = new AppUpdateChecker(getActivity());
                appupdate.checkForUpdate(dateObject);
            }

            for (int i = 0; i < priceRowsArray.length; i++) {
                try {
                    PriceRowState priceRowState = new PriceRowState();
                    // Inflated without a parent. A row that fails leaves a null slot in the array,
                    // which is still passed to DateBar.
                    View convertView = getActivity().getLayoutInflater().inflate(R.layout.search_date_item, null);
                    priceRowState.setView(convertView);
                    priceRowState.setJson(jsonArray.getJSONObject(i));
                    priceRowState.setCurrencySymbol(currLocal);
                    // Approved orders start every row unchecked.
                    if (AppController.orderInfo != null && AppController.orderInfo.getApproved()) {
                        priceRowState.setChecked(false);
                    }
                    priceRowsArray[i] = priceRowState;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (apiData != null && priceRowsArray.length > 0) {
                scrollView.setVisibility(View.VISIBLE);
                // The old date views are removed before the new DateBar draws, so repeated calls
                // replace the strip instead of appending to it.
                dateLayout.removeAllViews();
                {
                    DateBar dateBar = new DateBar(getActivity(), dateLayout, apiData);
                    dateBar.showDates(priceRowsArray, false, currLocal);
                    if (reqrefresh)
                        refreshRoutes();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous version of the loader query, run on the calling thread. It returns a cursor the
     * caller must close, or null on any exception. It also marks the return route as selected when
     * isSameDate fails but the order has at least one tag, a case the loader query does not cover.
     */
    Cursor queryRoutes() {
        Cursor c = null;
        OrderInfo order = null;
        try {


            order = AppController.orderInfo;
            String cond = "";
            RouteSelectionData data = AppController.getInstance().getReturnRoute();

            if (data != null && data.getDepartureTime() > 0 && data.getVehicleType() != null && AppUtils.isSameDate(data.getVehicleType(),AppController.orderInfo.getCurrency())) {
                cond ="_id =" + data.getDepartureTime()
                        + " AND src_stop_id = " + data.getArrivalTime()
                        + " AND dest_stop_id = " + data.getBookingTime();
            }
            else if (data != null && data.getDepartureTime() > 0 && order.getTags() != null && order.getTags().size() > 0) {
                cond = "_id =" + data.getDepartureTime()
                        + " AND src_stop_id = " + data.getArrivalTime()
                        + " AND dest_stop_id = " + data.getBookingTime();
            }

            String query = "up_down_type='" + "up" + "'";
            if (!cond.equalsIgnoreCase("")) {
                query = "SELECT *, case when " + cond + " then '1' else '0' end as isSelectedRoute  FROM routes where " + query + " " +
                        "ORDER BY isSelectedRoute desc, is_actual_route desc";
            } else {
                query = "SELECT *, '0' as isSelectedRoute FROM routes where " + query + " " +
                        "ORDER BY isSelectedRoute desc, is_actual_route desc";
            }
            // As in onCreateLoader, the full SELECT goes in the selection argument and "Y" in the
            // sort order.
            c = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI,
                    null,
                    query,
                    null,
                    "Y");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return c;
    }

    /**
     * Closes a cursor handed back by the adapter only if refreshRoutes created it; loader cursors
     * pass through untouched. Example: with manual cursor M in the adapter, swapping in a loader
     * cursor returns M, which is closed, and manualCursor is cleared.
     */
    private void closeManualCursor(Cursor old) {
        if (old != null && old == manualCursor) {
            old.close();
            manualCursor = null;
        }
    }

    /**
     * Re-runs the route query directly, updates counts and visibility as onLoadFinished does, then
     * rebuilds the date strip from departureJson. It is called from the EDIT receiver, the
     * book-now click and showDateSearch when reqrefresh is true.
     */
    public void refreshRoutes() {
        try {
            Cursor c = queryRoutes();
            if (c != null) {
                Cursor ctrip = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, "up_down_type='up' AND is_actual_route=1", null, null);
                // Unlike onLoadFinished, this always passes the actual-route counts, even when
                // there are no actual routes.
                int total = c.getCount(), hasNow = ctrip.getCount(), promoCount = total - hasNow;

                Cursor cApp = getActivity().getContentResolver().query(CommuterContract.ROUTES_URI, null, "up_down_type='up' AND is_actual_route=0", null, null);
                int total_ = c.getCount(), hasNow_ = cApp.getCount(), promocount_ = total_ - hasNow_;

                ctrip.close();
                cApp.close();
                if (hasNow == 0 && hasNow_ == 0) {
                    noRoutesLayout.setVisibility(View.VISIBLE);
                    routeList.setVisibility(View.GONE);

                } else {
                    noRoutesLayout.setVisibility(View.GONE);
                    routeList.setVisibility(View.VISIBLE);
                    routeAdapter.setRouteCounts(hasNow, promoCount);
                    closeManualCursor(routeAdapter.swapCursor(c));
                    // Recorded only after the swap. Setting it first would drop the reference to
                    // the previous manual cursor, which would then never be closed.
                    manualCursor = c;
                    // Moves the list back to its first item after the header.
                    routeList.setSelectionAfterHeaderView();
                }
            }

            if (apiData.contains("month")) {
                scrollView.setVisibility(View.GONE);
            } else {
                // The date strip is rebuilt from departureJson here, which the refresh receiver
                // keeps at its latest result; updateReturnTitle uses tripJson.
                JSONObject jsonObject1 = new JSONObject(departureJson);
                showDateSearch(jsonObject1, apiData, false, currency);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the date heading to a bold summary of the return leg when the outbound boarding stop, a
     * date string, the via and final stops all exist and getRoundTrip is true. Otherwise it shows
     * the default pick-your-departure string. The date string is getTimeZone for approved orders
     * and getCurrency otherwise, parsed as MM/dd/yyyy. The strip is then rebuilt from tripJson.
     */
    public void updateReturnTitle() {
        try {
            AppController app = AppController.getInstance();
            OrderInfo order = AppController.orderInfo;
            boolean roundTripChecked = order.getRoundTrip();

            if (app.getOutboundRoute() != null && app.getOutboundRoute().getBoardingStop() != null &&
                    (order.getApproved() ? order.getTimeZone() != null : order.getCurrency() != null) && order.getViaStop() != null && order.getFinalStop() != null && roundTripChecked) {
                String strdate = order.getApproved() ? order.getTimeZone() : order.getCurrency();

                StopInfo beginStop = order.getViaStop();
                StopInfo endStop = order.getFinalStop();

                if (strdate != null) {
                    if (beginStop != null && endStop != null) {

                        String startTime = beginStop.stopName;
                        // stopName holds a colon-separated time here, so "18:45" formats as 6:45
                        // with the pm string.
                        String strBeginTime[] = startTime.split(":");
                        String strStartTime = formatTime(strBeginTime);

                        String endTime = endStop.stopName;
                        String strEndTime[] = endTime.split(":");
                        String strEndTimeFinal = formatTime(strEndTime);

                        // Parses in the default locale; only the day of month and the English
                        // short month name are shown.
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                        Date date1 = formatter.parse(strdate);
                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(date1);
                        int startDate = c1.get(Calendar.DAY_OF_MONTH);

                        String month = c1.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);

                        String dateStr = "Return on ";
                        // The day, month and both times go inside a bold tag, which Html.fromHtml
                        // turns into a bold span.
                        dateStr = dateStr + " <b> " + startDate + " " + month + " " + strStartTime + " - " + strEndTimeFinal + "</b>";
                        dateStr = dateStr + ". Pick your departure-";

                        Spanned dispText = null;
                        // API 24 added the flags overload; older versions use the single-argument
                        // form, which behaves like legacy mode.
                        if (Build.VERSION.SDK_INT >= 24) {
                            dispText = Html.fromHtml(dateStr, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            dispText = Html.fromHtml(dateStr);
                        }

                        dateText.setText(dispText);
                    } else {
                        dateText.setText(getActivity().getResources().getString(R.string.pick_your_depart_string));
                    }
                } else {
                    dateText.setText(getActivity().getResources().getString(R.string.pick_your_depart_string));
                }
            } else {
                dateText.setText(getActivity().getResources().getString(R.string.pick_your_depart_string));
            }

            if (apiData.contains("month")) {
                scrollView.setVisibility(View.GONE);
            } else {
                JSONObject jsonObject1 = new JSONObject(tripJson);
                showDateSearch(jsonObject1, apiData, false, currency);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
