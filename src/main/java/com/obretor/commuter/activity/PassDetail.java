/*
 * Shows one purchased commuter pass, read from the local passes content provider, and wires up the
 * actions offered on it. onCreate loads the row whose _id matches the passId intent extra. It
 * fills the onward and return leg views, the amounts, the dates and the door-to-door cab section,
 * and copies key values into fields that the click listeners and showCancellations read later.
 * Tracking runs from the route-tracking listener through trackRoute and fetchPassStatus to a
 * Volley GET; handleTrackResponse turns the JSON reply into a TripMap launch or an error dialog.
 * Cancellation, refund, sharing, stop detail and cab screens are reached by starting other
 * activities with values taken from the same row.
 */
package com.obretor.commuter.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.TicketRecord;
import com.obretor.commuter.models.TripSchedule;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.VolleyErrorHandler;

import app.data.CommuterContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.booking3.QueryBuilder;
import app.booking3.RefundRequest;

import org.json.JSONObject;

/**
 * Implements OnClickListener so the four stop "see details" views share onClick, which reads each
 * stop path from the view's tag. Every other button gets its own anonymous listener in onCreate.
 */
public class PassDetail extends BaseActivity implements OnClickListener {
    /**
     * Raw end_date string from the pass row. parseCalendar turns it into the shown day, month and
     * year, the month appended to cancellation days, the CancelDatePass month and year, and the
     * date compared against today when tracking.
     */
    String passEndDate;
    /**
     * Row id from the passId intent extra, or 0 when the extra is absent. It is the _id filter for
     * the pass and cancellation queries and the order_id filter for passengers, and it is passed
     * to TripMap, CancelDatePass, the refund schedule and BookUberPopup.
     */
    Long passId;
    public TextView showDetailsView;
    public TextView dtodBookedView;
    /**
     * pass_reference column of the loaded row. trackRoute sends nothing while this is null, and
     * the cab, cancellation and refund screens all receive it.
     */
    String passReference;
    /**
     * True only when the up_id and down_id columns are both non-null; it switches the tracking
     * listener to the time-based choice between legs.
     */
    Boolean roundTrip = false;
    /**
     * type column. The value "date" selects the daily-pass layout and refund type; the tracking
     * and refund code treat any other value as monthly.
     */
    String passType = "";
    /**
     * Cleared after 200, 204 and 500 track responses and after a request error that carries no
     * network response.
     */
    boolean loading;
    AppUtils dateUtil = new AppUtils();
    /**
     * return_date column, read only for route type L and only when it is non-null.
     */
    String returnDate;
    /**
     * route_type column. "L", compared ignoring case, switches stop names to landmarks and stop
     * titles and changes how the tracked leg and its display name are chosen.
     */
    String routeType;
    /**
     * up_id read as a long. The single-leg tracking path treats the onward leg as absent when this
     * is null or 0.
     */
    public Long upRouteId;
    /**
     * down_id read as a long. showCancellations uses a value of 0 to decide that the pass has no
     * return leg.
     */
    public Long downRouteId;
    /**
     * route_name column. It is the display name sent to tracking for non-L routes and the refund
     * route name when routeTitle is null.
     */
    public String routeName;
    /**
     * "first stop to last stop" of the onward leg, set only for route type L; it stays null
     * otherwise, which the cancel listener checks.
     */
    String routeTitle = null;
    /**
     * Built as "first stop name to last stop name" for each leg present in the row. These are the
     * cancellation section headings, the tracked titles for L routes and the leg names passed to
     * CancelDatePass.
     */
    public String upRouteTitle;
    public String downRouteTitle;
    private FirebaseAnalytics analytics;
    /**
     * Formatted onward drop-off time from formatTime12h, or null. The round-trip tracking path
     * compares the current time against it.
     */
    public String upLastStopEta;
    /**
     * Parsed cab_available value. It stays 0 when the column is null or not numeric, which leaves
     * the door-to-door section hidden; status 2 is also reported to the refund request as a booked
     * cab.
     */
    private int cabStatus = 0;
    /**
     * Column indices for the cab fields, resolved in onCreate. A missing column makes
     * getColumnIndexOrThrow throw, which abandons the rest of the row load.
     */
    private int cabAvailableColumn, pickBookingColumn, dropBookingColumn;
    public LinearLayout dtodLayout;
    public RelativeLayout dtodContainer;

    /**
     * Sends a Volley GET for the tracking URL behind a progress dialog. The success listener hands
     * the JSON to handleTrackResponse and dismisses the dialog afterwards; the error listener
     * delegates to VolleyErrorHandler. passid, routeid and routeName are final so the anonymous
     * listeners can capture them and pass them on unchanged.
     */
    private void fetchPassStatus(String url, final Long passid, final Long routeid, final CharSequence routeName) {
        // Created before the request so both listeners can close it. setCancelable(false) keeps
        // back presses from dismissing it, so only a listener closes it.
        final ProgressDialog progressDialog = new ProgressDialog(PassDetail.this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // This may start TripMap and finish the activity; the dialog is still
                            // dismissed afterwards on this path.
                            handleTrackResponse(response, passid, routeid, routeName);

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    // A null networkResponse means no HTTP reply arrived at all, for example a
                    // timeout or no connection; it is the only error case that clears loading
                    // here.
                    if (error.networkResponse == null) {
                        loading = false;
                    }
                    // VolleyErrorHandler decides what the user sees for this error; the progress
                    // dialog is closed only after it returns.
                    new VolleyErrorHandler(PassDetail.this).handleError(error);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every track request both sends and accepts JSON.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The stored session cookie is attached only when it is non-empty, so a request
                // made before any cookie has been saved goes out without a Cookie header.
                if (!CookieStore.getInstance(PassDetail.this).getCookie().equals("")) {

                    headers.put("Cookie", CookieStore.getInstance(PassDetail.this).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The Set-Cookie header of each reply replaces the stored cookie before Volley
                // parses the body, so the next request sends the latest value.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(PassDetail.this).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        // Queued on the app-wide request queue; Volley delivers both listeners on the main thread,
        // so they can touch views and the dialog directly.
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Reads passenger_name from each remaining cursor row and numbers them from 1, one per line.
     * Every line, including the last, ends in a newline: rows named A and B give "1. A\n2. B\n".
     * The cursor is left at its end and is closed by the caller. An empty cursor yields an empty
     * string.
     */
    private String buildPassengerList(Cursor passengers) {
        int passengerCount = 1;
        String passengerList = "";
        String passenger_name;
        while (passengers.moveToNext()) {
            passenger_name = passengers.getString(passengers.getColumnIndexOrThrow("passenger_name"));
            passengerList = passengerList + passengerCount + ". " + passenger_name + "\n";
            passengerCount += 1;
        }

        return passengerList;
    }

    /**
     * Fills the cancellation sections from CANCEL_PASS_URI rows whose _id equals passId. Each
     * row's cancel_date is a comma-separated list; only the last two characters of each entry are
     * kept as the day, without a leading zero, and the short month of passEndDate is appended
     * after the row's days. Entries ending in 03 and 17 show as "3, 17" followed by that month
     * name. Exceptions are printed and stop processing of further rows.
     */
    public void showCancellations() {
        try {
            // Rows are selected by the pass id; route_id is then used only to route each row to
            // the onward or return section.
            String selection = "_id=" + passId;
            String[] projection = new String[]{"route_id", "cancel_date"};

            Cursor cursor = getContentResolver().query(CommuterContract.CANCEL_PASS_URI, projection,
                    selection, null, null);
            // each leg collects its own list of cancelled days
            StringBuffer dates = new StringBuffer();
            StringBuffer returnDates = new StringBuffer();
            StringBuffer onwardDates = new StringBuffer();
            while (cursor != null && cursor.moveToNext()) {
                long route_id = cursor.getLong(cursor.getColumnIndexOrThrow("route_id"));
                // With a return leg present, rows for downRouteId go to the return section and
                // every other route id goes to the onward section.
                if (downRouteId != 0) {
                    if (route_id == downRouteId) {
                        String cancel_date = cursor.getString(cursor.getColumnIndexOrThrow("cancel_date"));
                        TextView datesTextView = (TextView) findViewById(R.id.return_cancel_dates);
                        TextView cancelTextView = (TextView) findViewById(R.id.return_cancel_text);
                        LinearLayout return_cancelation_layout = (LinearLayout) findViewById(R.id.return_cancelation_layout);
                        // The section and its heading are made visible only for a non-empty date
                        // list. The heading names the leg's "first to last" title.
                        if (!cancel_date.equalsIgnoreCase("")) {
                            return_cancelation_layout.setVisibility(View.VISIBLE);
                            cancelTextView.setText(downRouteTitle + " Cancellation");
                        }
                        String days[] = cancel_date.split(",");
                        for (int i = 0; i < days.length; i++) {
                            int k = days[i].length();
                            // Days build up across all rows of the same leg: the first day goes in
                            // bare and every later one after ", ".
                            if (returnDates.toString().equalsIgnoreCase("")) {
                                returnDates.append(stripLeadingZero(days[i].substring(k - 2, k)));
                            } else {
                                returnDates.append(", " + stripLeadingZero(days[i].substring(k - 2, k)));
                            }
                        }
                        // The month comes from the pass end date, not from the entry, so every
                        // listed day is shown in that month. The view is reset with the whole
                        // accumulated text after each row.
                        Calendar c = dateUtil.parseCalendar(passEndDate);
                        returnDates.append(" " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                        datesTextView.setText(returnDates);
                    } else {
                        String cancel_date = cursor.getString(cursor.getColumnIndexOrThrow("cancel_date"));
                        TextView datesTextView = (TextView) findViewById(R.id.onward_cancel_dates);
                        TextView cancelTextView = (TextView) findViewById(R.id.cancel_text);
                        LinearLayout onward_cancelation_layout = (LinearLayout) findViewById(R.id.onward_cancelation_layout);
                        if (!cancel_date.equalsIgnoreCase("")) {
                            onward_cancelation_layout.setVisibility(View.VISIBLE);
                            cancelTextView.setText(upRouteTitle + " Cancellation");
                        }

                        String days[] = cancel_date.split(",");
                        for (int i = 0; i < days.length; i++) {
                            int k = days[i].length();
                            if (onwardDates.toString().equalsIgnoreCase("")) {
                                onwardDates.append(stripLeadingZero(days[i].substring(k - 2, k)));
                            } else {
                                onwardDates.append(", " + stripLeadingZero(days[i].substring(k - 2, k)));
                            }
                        }
                        Calendar c = dateUtil.parseCalendar(passEndDate);
                        onwardDates.append(" " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                        datesTextView.setText(onwardDates);
                    }
                } else {
                    // Without a return leg every row goes to the onward section. The return
                    // section is hidden and the heading uses the generic cancelled_for_text
                    // string.
                    String cancel_date = cursor.getString(cursor.getColumnIndexOrThrow("cancel_date"));
                    TextView datesTextView = (TextView) findViewById(R.id.onward_cancel_dates);
                    TextView cancelTextView = (TextView) findViewById(R.id.cancel_text);
                    LinearLayout return_cancelation_layout = (LinearLayout) findViewById(R.id.return_cancelation_layout);
                    LinearLayout onward_cancelation_layout = (LinearLayout) findViewById(R.id.onward_cancelation_layout);
                    return_cancelation_layout.setVisibility(View.GONE);
                    if (!cancel_date.equalsIgnoreCase("")) {
                        onward_cancelation_layout.setVisibility(View.VISIBLE);
                        cancelTextView.setText(getResources().getString(R.string.cancelled_for_text));
                    }
                    String days[] = cancel_date.split(",");
                    for (int i = 0; i < days.length; i++) {
                        int k = days[i].length();
                        if (dates.toString().equalsIgnoreCase("")) {
                            dates.append(stripLeadingZero(days[i].substring(k - 2, k)));
                        } else {
                            dates.append(", " + stripLeadingZero(days[i].substring(k - 2, k)));
                        }
                    }
                    Calendar c = dateUtil.parseCalendar(passEndDate);
                    dates.append(" " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                    datesTextView.setText(dates);
                }

            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a two-character day: "05" becomes "5" and "17" stays "17". When the first character
     * is '0', only the second character is kept.
     */
    public String stripLeadingZero(String day) {
        if (day.startsWith("0")) {
            return String.valueOf(day.charAt(1));
        } else
            return day;
    }

    /**
     * Builds the track endpoint URL from passReference plus QueryBuilder's query string and
     * fetches it. Nothing happens, not even the progress dialog, when passReference is null. id,
     * routeId and routeName travel through unchanged to handleTrackResponse.
     */
    public void trackRoute(long id, long routeId, String routeName) {
        if (passReference != null) {
            String url = "https://api.transit.example/transit/wsapi/commuter/track/" + passReference;
            StringBuilder urlBuilder = new StringBuilder(url);
            QueryBuilder params = new QueryBuilder();
            urlBuilder.append(params.getQueryString());
            fetchPassStatus(urlBuilder.toString(), id, routeId, routeName);


        }

    }

    /**
     * Acts on the statusCode field inside the JSON body, not on the HTTP status. A code of 200
     * opens TripMap with the route id, pass id, the whole response as a string and the display
     * name. A code of 204 or 500, any other code or no code at all shows the server-error dialog,
     * which also deletes the cached stops for routeid. JSON errors are printed.
     */
    public void handleTrackResponse(JSONObject response, Long passid, Long routeid, final CharSequence routeName) {

        try {
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                Intent intent = new Intent(this, TripMap.class);
                intent.putExtra("key", routeid);
                intent.putExtra("passId", passid);
                intent.putExtra("result", response.toString());
                intent.putExtra("routeName", routeName);
                if (passReference != null) {
                    // passReference is added only when set; trackRoute already refuses to run
                    // without it.
                    intent.putExtra("passReference", passReference);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // This screen is finished straight after the map starts, so it is not left behind
                // TripMap.
                PassDetail.this.finish();
                loading = false;
            } else if (response.has("statusCode") && response.getInt("statusCode") == 204) {
                loading = false;
                showErrorDialog(routeid, true);

            } else if (response.has("statusCode") && response.getInt("statusCode") == 500) {
                loading = false;
                showErrorDialog(routeid, true);

            } else {
                showErrorDialog(routeid, true);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a stop-detail tap with source "Pass Detail" and the full stop page URL as
     * destination. It is sent once as a Bundle to Firebase Analytics and once as a map to
     * AppController's event tracker. Any exception is dropped, so a tracking failure does not stop
     * onClick from opening the web view.
     */
    void logStopDetailClick(String stopPath) {
        String stopURL = "https://www.transit.example/stopdetails/" + stopPath;
        try {
            Map<String, Object> params = new HashMap<>();
            Bundle bundle = new Bundle();
            params.put("source_name", "Pass Detail");
            bundle.putString("source_name", "Pass Detail");
            params.put("destination_name", stopURL);
            bundle.putString("destination_name", stopURL);
            // Both trackers receive the same event name from the analytics_stop_detail string
            // resource.
            analytics.logEvent(getString(R.string.analytics_stop_detail), bundle);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_stop_detail), params);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a one-button alert. With server_error true, the STOPS_URI rows whose route_id equals
     * routeId are deleted before the server-error message is set; with false only the connection
     * message is shown. Every call in this activity passes true.
     */
    public void showErrorDialog(Long routeId, boolean server_error) {

        final AlertDialog dialog = new AlertDialog.Builder(PassDetail.this).create();
        if (server_error) {

            String selection = "route_id=" + routeId;
            // The route id is concatenated into the delete selection, so a null routeId produces
            // the text "route_id=null".
            getContentResolver().delete(CommuterContract.STOPS_URI, selection, null);
            dialog.setMessage(getResources().getString(R.string.server_error));
        } else {

            dialog.setMessage(getResources().getString(R.string.internet_connection_error));
        }

        // The positive button only closes the dialog; setCanceledOnTouchOutside(false) below stops
        // taps outside from closing it.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.text_neutral_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for request code 501 closes this screen, whatever resultCode and data
        // contain.
        if (requestCode == 501) {
            finish();
        }
    }

    /**
     * Shared handler for the four stop "see details" views registered in onCreate. Each view's tag
     * holds the stop path column set while the legs were filled. The path is logged and passed to
     * WebViewActivity as stopPath; any exception, including a tag that is not a String, is
     * printed.
     */
    @Override
    public void onClick(View view) {

        try {
            String tagName = (String) view.getTag();
            logStopDetailClick(tagName);
            Intent webviewIntent = new Intent(this, WebViewActivity.class);
            webviewIntent.putExtra("stopPath", tagName);
            startActivity(webviewIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the whole screen from one pass row, and the order matters: views are looked up first,
     * then the row is read and copied into fields, then listeners that read those fields are
     * attached, and showCancellations runs last. If the cursor is null or a column lookup fails,
     * the views not yet filled keep their layout defaults, but the listeners are still attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pass_detail_screen_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, "");
        // The analytics handle must exist before any listener or logStopDetailClick can fire.
        analytics = FirebaseAnalytics.getInstance(PassDetail.this);
        analytics.setCurrentScreen(this, "Pass Detail Screen", null /* class override */);
        toolbar.setNavigationIcon(R.drawable.arrow_green);


        TextView titleTextView = (TextView) findViewById(R.id.title);

        TextView passTypeTextView = (TextView) findViewById(R.id.pass_type);
        TextView adultTextView = (TextView) findViewById(R.id.no_of_adult);
        LinearLayout track_route_layout = (LinearLayout) findViewById(R.id.track_route_layout);

        TextView dateOfTravelTextView = (TextView) findViewById(R.id.date);
        TextView monthOfTravelTextView = (TextView) findViewById(R.id.date_month);
        TextView yearOfTravel = (TextView) findViewById(R.id.year);
        TextView routeTextView = (TextView) findViewById(R.id.route_name);
        TextView routeDownTextView = (TextView) findViewById(R.id.route_down_name);
        TextView pickupStopDetailTextView = (TextView) findViewById(R.id.pick_see_detail);
        TextView onwardsPickUpStopTimeTextView = (TextView) findViewById(R.id.pick_time);
        TextView onwardsPickUpStopNameTextView = (TextView) findViewById(R.id.pick_stop_name);
        TextView onwardsPickUpPinTextView = (TextView) findViewById(R.id.pick_pin_code);
        TextView dropOffStopDetailTextView = (TextView) findViewById(R.id.drop_see_detail);
        TextView onwardsDropOffStopTimeTextView = (TextView) findViewById(R.id.drop_time);
        TextView onwardsDropOffStopNameTextView = (TextView) findViewById(R.id.drop_stop_name);
        TextView onwardsDropOffStopPinTextView = (TextView) findViewById(R.id.drop_pin_code);

        TextView returnpickupStopDetailTextView = (TextView) findViewById(R.id.retrn_pick_see_detail);
        TextView returnPickUpStopTimeTextView = (TextView) findViewById(R.id.retrn_pick_time);
        TextView returnPickUpStopNameTextView = (TextView) findViewById(R.id.retrn_pick_stop_name);
        TextView returnPickUpStopPinTextView = (TextView) findViewById(R.id.retrn_pick_pin_code);
        TextView returnDropOffStopDetailTextView = (TextView) findViewById(R.id.retrn_drop_see_detail);
        TextView returnDropOffStopTimeTextView = (TextView) findViewById(R.id.retrn_drop_time);
        TextView returnDropOffStopNameTextView = (TextView) findViewById(R.id.retrn_drop_stop_name);
        TextView returnDropOffStopPinTextView = (TextView) findViewById(R.id.retrn_drop_pin_code);

        TextView totalAmountTextView = (TextView) findViewById(R.id.amount_value);
        TextView referenceNoTextView = (TextView) findViewById(R.id.reference_no);
        TextView orderDateValueTextView = (TextView) findViewById(R.id.purchasing_date);
        TextView routeTrackingTextView = (TextView) findViewById(R.id.route_track);
        TextView shareETATextView = (TextView) findViewById(R.id.share_eta);
        final TextView cancelTextView = (TextView) findViewById(R.id.cancel);
        final TextView cancelTripTextView = (TextView) findViewById(R.id.canceltrip);
        LinearLayout returnLayout = (LinearLayout) findViewById(R.id.retrn);
        LinearLayout onwardsLayout = (LinearLayout) findViewById(R.id.onwards);
        View dividerView = (View) findViewById(R.id.divider);

        final LinearLayout ticketHeaderLayout = (LinearLayout) findViewById(R.id.ticket_header);


        LinearLayout bookUberLinearLayout = (LinearLayout) findViewById(R.id.book_uber);
        ImageView scheduleUberImageView = (ImageView) findViewById(R.id.schedule_uber);
        TextView uberRequestIdTextView = (TextView) findViewById(R.id.transport_provider);
        LinearLayout passengerLayout = (LinearLayout) findViewById(R.id.passengers_layout);
        TextView passengerNamesTextView = (TextView) findViewById(R.id.passenger_name);
        final TextView passengerTextView = (TextView) findViewById(R.id.passenger_txt);
        final ImageView bookLogoImageView = (ImageView) findViewById(R.id.cancel_logo);
        TextView oneWayTextView = (TextView) findViewById(R.id.departure_text);
        TextView roundTripHeadereRight = (TextView) findViewById(R.id.return_text);

        TextView promoDiscountTextView = (TextView) findViewById(R.id.tckt_paid_amount);
        TextView promoCodeTextView = (TextView) findViewById(R.id.wallet_amount);
        LinearLayout promoDiscountLayout = (LinearLayout) findViewById(R.id.wallet_price_section);
        dtodLayout = findViewById(R.id.ll_my_pass_dtod);
        dtodContainer = findViewById(R.id.rl_my_pass_dtod);
        showDetailsView = findViewById(R.id.tv_show_details);
        dtodBookedView = findViewById(R.id.tv_my_pass_dtod_booked);


        // Defaults to 0 when the extra is missing; the query below then looks for _id=0.
        passId = getIntent().getLongExtra("passId", 0);
        // These four views share onClick; their tags receive the stop paths further down.
        pickupStopDetailTextView.setOnClickListener(this);
        dropOffStopDetailTextView.setOnClickListener(this);
        returnpickupStopDetailTextView.setOnClickListener(this);
        returnDropOffStopDetailTextView.setOnClickListener(this);
        // All columns of the pass with this _id; the id is concatenated straight into the
        // selection.
        Cursor cursor = getContentResolver().query(CommuterContract.PASSES_URI,
                null, "_id=" + passId, null,
                null);

        if (cursor != null) {
            try {
                // Only the first matching row is read.
                cursor.moveToFirst();
                final int passIdColumn = cursor.getColumnIndexOrThrow("_id");
                final int routeNameColumn = cursor.getColumnIndexOrThrow("route_name");
                final int typeColumn = cursor.getColumnIndexOrThrow("type");
                final int noOfAdultColumn = cursor.getColumnIndexOrThrow("no_of_adult");
                final int upRouteIdColumn = cursor.getColumnIndexOrThrow("up_id");
                final int downRouteIdColumn = cursor.getColumnIndexOrThrow("down_id");
                final int orderTimeColumn = cursor.getColumnIndexOrThrow("order_time");
                final int passReferenceColumn = cursor.getColumnIndexOrThrow("pass_reference");
                // Read early so the cab click handlers below can capture it as passRef.
                passReference = cursor.getString(passReferenceColumn);
                final int totalAmountColumn = cursor
                        .getColumnIndexOrThrow("amount_in_usd");
                final int endDateColumn = cursor.getColumnIndexOrThrow("end_date");
                final int upFirstStopTitleColumn = cursor
                        .getColumnIndexOrThrow("up_first_stop_name");
                final int upFirstStopETAColumn = cursor
                        .getColumnIndexOrThrow("up_first_stop_eta");
                final int upLastStopTitleColumn = cursor
                        .getColumnIndexOrThrow("up_last_stop_name");
                final int upLastStopETAColumn = cursor
                        .getColumnIndexOrThrow("up_last_stop_eta");
                final int downFirstStopTitleColumn = cursor
                        .getColumnIndexOrThrow("down_first_stop_name");
                final int downFirstStopETAColumn = cursor
                        .getColumnIndexOrThrow("down_first_stop_eta");
                final int downLastStopTitleColumn = cursor
                        .getColumnIndexOrThrow("down_last_stop_name");
                final int downLastStopETAColumn = cursor
                        .getColumnIndexOrThrow("down_last_stop_eta");
                final int isExpiredColumn = cursor.getColumnIndexOrThrow("is_expired");
                final int onwardsPickUpPinColumn = cursor
                        .getColumnIndexOrThrow("up_first_stop_zip");
                final int onwardsDropOffPinColumn = cursor
                        .getColumnIndexOrThrow("up_last_stop_zip");
                final int returnPickUpPinColumn = cursor
                        .getColumnIndexOrThrow("down_first_stop_zip");
                final int returnDropOffPinColumn = cursor
                        .getColumnIndexOrThrow("down_last_stop_zip");
                final int routeNameToTrackColumn = cursor
                        .getColumnIndexOrThrow("track_url");

                final int routeTypeColumn = cursor.getColumnIndexOrThrow("route_type");
                final int returnDateColumn = cursor.getColumnIndexOrThrow("return_date");

                final int isCancelledColumn = cursor.getColumnIndexOrThrow("is_cancelled");
                final int upRouteNameColumn = cursor.getColumnIndexOrThrow("up_route_name");
                final int downRouteNameColumn = cursor.getColumnIndexOrThrow("down_route_name");
                final int downAdultColumn = cursor.getColumnIndexOrThrow("down_adult");
                final int upLastStopIdColumn = cursor.getColumnIndexOrThrow("up_last_stop_id");
                final int upFirstStopIdColumn = cursor.getColumnIndexOrThrow("up_first_stop_id");
                final int downFirstStopIdColumn = cursor.getColumnIndexOrThrow("down_first_stop_id");
                final int downLastStopIdColumn = cursor.getColumnIndexOrThrow("down_last_stop_id");
                final int uberRequestIdColumn = cursor.getColumnIndexOrThrow("transport_provider");
                final int amount_in_usdColumn = cursor.getColumnIndexOrThrow("discount_amount");
                final int onUpLandmarkColumn = cursor
                        .getColumnIndexOrThrow("up_first_stop_landmark");
                final int offUpLandmarkColumn = cursor
                        .getColumnIndexOrThrow("up_last_stop_landmark");
                final int onUpETATimeColumn = cursor
                        .getColumnIndexOrThrow("up_first_stop_eta_timestamp");
                final int onUpETATimeZoneColumn = cursor
                        .getColumnIndexOrThrow("up_first_stop_eta_timezone");
                final int offUpETATimeColumn = cursor
                        .getColumnIndexOrThrow("up_last_stop_eta_timestamp");
                final int offUpETATimeZoneColumn = cursor
                        .getColumnIndexOrThrow("up_last_stop_eta_timezone");
                final int onDownETATimeColumn = cursor
                        .getColumnIndexOrThrow("down_first_stop_eta_timestamp");
                final int onDownETATimeZoneColumn = cursor
                        .getColumnIndexOrThrow("down_first_stop_eta_timezone");
                final int offDownETATimeColumn = cursor
                        .getColumnIndexOrThrow("down_last_stop_eta_timestamp");
                final int offDownETATimeZoneColumn = cursor
                        .getColumnIndexOrThrow("down_last_stop_eta_timezone");
                final int creditsColumn = cursor
                        .getColumnIndexOrThrow("credits");
                final int upFirstStopPathColumn = cursor.getColumnIndexOrThrow("up_first_stop_path");
                final int upLastStopPathColumn = cursor.getColumnIndexOrThrow("up_last_stop_path");
                final int downFirstStopPathColumn = cursor.getColumnIndexOrThrow("down_first_stop_path");
                final int downLastStopPathColumn = cursor.getColumnIndexOrThrow("down_last_stop_path");
                cabAvailableColumn = cursor.getColumnIndexOrThrow("cab_available");
                pickBookingColumn = cursor.getColumnIndexOrThrow("pick_booking_id");
                dropBookingColumn = cursor.getColumnIndexOrThrow("drop_booking_id");

                // cab status 1: door-to-door cab can be booked, 2: a cab is already booked
                try {
                    // Hidden by default; only statuses 1 and 2 reveal it, and an expired or
                    // cancelled pass hides it again near the end of this block.
                    dtodLayout.setVisibility(View.GONE);
                    // A null cab_available leaves cabStatus at 0. A non-numeric value throws
                    // NumberFormatException, which is caught below and leaves the section hidden.
                    if (cursor.getString(cabAvailableColumn) != null)
                        cabStatus = Integer.parseInt(cursor.getString(cabAvailableColumn));

                    if (cabStatus == 1) {
                        dtodLayout.setVisibility(View.VISIBLE);
                        dtodContainer.setVisibility(View.VISIBLE);
                        dtodBookedView.setVisibility(View.GONE);
                        // The show-details label is underlined along its full length.
                        SpannableString content = new SpannableString(getString(R.string.show_details));
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        showDetailsView.setText(content);
                        // Copied into a final local so the anonymous listener can capture it.
                        final String passRef = passReference;
                        dtodLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The tap is ignored when the pass reference is null or empty.
                                    if (!TextUtils.isEmpty(passRef)) {
                                        Intent dToDDetailsIntent = new Intent(PassDetail.this, DToDDetailActivity.class);
                                        dToDDetailsIntent.putExtra("PASS_REF_ONE", passRef);
                                        dToDDetailsIntent.putExtra("isShowBookPassCall",true);
                                        dToDDetailsIntent.putExtra("SCREEN_NAME",getString(R.string.Ticket_detail));
                                        startActivity(dToDDetailsIntent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if (cabStatus == 2) {
                        // Status 2 swaps the booking container for the "booked" label, and the
                        // whole layout opens the cab detail screen instead.
                        dtodLayout.setVisibility(View.VISIBLE);
                        dtodContainer.setVisibility(View.GONE);
                        dtodBookedView.setVisibility(View.VISIBLE);
                        // Both booking ids are optional, and either may stay null.
                        String pickBookingId = null;
                        if (cursor.getString(pickBookingColumn) != null) {
                            pickBookingId = cursor.getString(pickBookingColumn);
                        }
                        String dropBookingId = null;
                        if (cursor.getString(dropBookingColumn) != null) {
                            dropBookingId = cursor.getString(dropBookingColumn);
                        }
                        final String passRef = passReference;
                        final String pickId = pickBookingId;
                        final String dropId = dropBookingId;
                        dtodLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (!TextUtils.isEmpty(passRef)) {
                                        Intent dToDCabDetailsIntent = new Intent(PassDetail.this, DToDCabDetailActivity.class);
                                        // The drop booking id is preferred; the pick booking id is
                                        // sent only when the drop id is null or empty.
                                        dToDCabDetailsIntent.putExtra("BookingId", TextUtils.isEmpty(dropId) ? pickId : dropId);
                                        dToDCabDetailsIntent.putExtra("PASS_REF_ONE", passRef);
                                        dToDCabDetailsIntent.putExtra("isShowBookPassCall",true);
                                        startActivity(dToDCabDetailsIntent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Each leg time is formatted only when both its timestamp and its timezone are
                // present; otherwise it stays null and the matching time view keeps its layout
                // text. An exception from one formatting call skips the legs after it.
                String onwardsPickUpStopTime = null;
                String onwardsDropOffStopTime = null;
                String returnPickupStopTime = null;
                String returnDropOffStopTime = null;
                try {
                    if (cursor.getString(onUpETATimeColumn) != null && cursor.getString(onUpETATimeZoneColumn) != null) {
                        onwardsPickUpStopTime = new AppUtils().formatTime12h(cursor.getString(onUpETATimeColumn), cursor.getString(onUpETATimeZoneColumn));
                    }
                    if (cursor.getString(offUpETATimeColumn) != null && cursor.getString(offUpETATimeZoneColumn) != null) {
                        onwardsDropOffStopTime = new AppUtils().formatTime12h(cursor.getString(offUpETATimeColumn), cursor.getString(offUpETATimeZoneColumn));
                    }
                    if (cursor.getString(onDownETATimeColumn) != null && cursor.getString(onDownETATimeZoneColumn) != null) {
                        returnPickupStopTime = new AppUtils().formatTime12h(cursor.getString(onDownETATimeColumn), cursor.getString(onDownETATimeZoneColumn));
                    }
                    if (cursor.getString(offDownETATimeColumn) != null && cursor.getString(offDownETATimeZoneColumn) != null) {
                        returnDropOffStopTime = new AppUtils().formatTime12h(cursor.getString(offDownETATimeColumn), cursor.getString(offDownETATimeZoneColumn));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Expired or cancelled passes lose route tracking; only cancelled ones show the
                // cancel logo.
                int expired = cursor.getInt(isExpiredColumn);
                if (expired == 1 || cursor.getInt(isCancelledColumn) == 1) {
                    track_route_layout.setVisibility(View.GONE);
                    routeTrackingTextView.setVisibility(View.GONE);
                    if (cursor.getInt(isCancelledColumn) == 1) {
                        bookLogoImageView.setVisibility(View.VISIBLE);
                    } else {
                        bookLogoImageView.setVisibility(View.GONE);
                    }
                } else {
                    bookLogoImageView.setVisibility(View.GONE);
                }

                // tripSchedule becomes the cancel view's tag, and ticket is the share-ETA tag.
                // setTag keeps the object reference, so fields set on ticket after this line are
                // seen by the share listener.
                TripSchedule tripSchedule = new TripSchedule();
                tripSchedule.setRouteType(cursor.getString(routeTypeColumn));
                tripSchedule.setPassId(cursor.getLong(passIdColumn));
                final TicketRecord ticket = new TicketRecord();
                shareETATextView.setTag(ticket);
                ticket.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                // Stored for the tracking listener's time comparison.
                upLastStopEta = onwardsDropOffStopTime;
                // getLong supplies the ids; the leg branches below test the same columns with
                // getString for null.
                upRouteId = cursor.getLong(upRouteIdColumn);
                downRouteId = cursor.getLong(downRouteIdColumn);
                routeName = cursor.getString(routeNameColumn);

                routeType = cursor.getString(routeTypeColumn);
                // Only a formatted time is stored; the ticket keeps its default otherwise.
                if (onwardsDropOffStopTime != null) {

                    ticket.setUpLastStopEta(onwardsDropOffStopTime);
                }

                ticket.setTrackUrl(cursor.getString(routeNameToTrackColumn));

                ticket.setRouteType(cursor.getString(routeTypeColumn));
                // transport_provider text is rendered as HTML when present.
                String uberRequestIdTextViewString = cursor.getString(uberRequestIdColumn);
                if (uberRequestIdTextViewString != null) {

                    uberRequestIdTextView.setText(Html.fromHtml(cursor.getString(uberRequestIdColumn)));
                }
                tripSchedule.setRouteType(cursor.getString(routeTypeColumn));
                // For route type L, the onward name is "first stop to last stop", the pickup shows
                // the landmark, the cancel view replaces cancel-trip, and passengers for this
                // order are listed. Other route types show up_route_name instead.
                boolean routeTypeCheck = cursor.getString(routeTypeColumn).equalsIgnoreCase("L");
                if (routeTypeCheck) {
                    if (cursor.getString(returnDateColumn) != null) {
                        returnDate = cursor.getString(returnDateColumn);
                        ticket.setReturnDate(cursor.getString(returnDateColumn));
                    }

                    tripSchedule.setRouteName(cursor.getString(upFirstStopTitleColumn) + " to "
                            + cursor.getString(upLastStopTitleColumn));
                    routeTitle = cursor.getString(upFirstStopTitleColumn) + " to "
                            + cursor.getString(upLastStopTitleColumn);
                    routeTextView.setText(cursor.getString(upFirstStopTitleColumn) + " to "
                            + cursor.getString(upLastStopTitleColumn));
                    onwardsPickUpStopNameTextView.setText(cursor.getString(onUpLandmarkColumn));

                    TextView cancelPass = (TextView) findViewById(R.id.cancel);
                    cancelPass.setVisibility(View.VISIBLE);

                    TextView cancelTrip = (TextView) findViewById(R.id.canceltrip);
                    cancelTrip.setVisibility(View.GONE);

                    ContentResolver contentResolver = getContentResolver();
                    // Passengers are keyed by order_id equal to the pass id.
                    Cursor cursor1 = contentResolver.query(CommuterContract.PASSENGERS_URI, null,
                            "order_id=" + passId, null, null);
                    if (cursor1 != null && cursor1.getCount() != 0) {
                        String passengers_list = buildPassengerList(cursor1);
                        passengerLayout.setVisibility(View.VISIBLE);
                        // Drops the trailing newline that buildPassengerList leaves; the string is
                        // non-empty here because the cursor had at least one row.
                        passengerNamesTextView.setText(passengers_list.substring(0, passengers_list.length() - 1));
                        cursor1.close();
                    } else if (cursor1 != null) {
                        cursor1.close();
                    }
                } else {
                    tripSchedule.setRouteName(cursor.getString(upRouteNameColumn));
                    routeTextView.setText(cursor.getString(upRouteNameColumn));
                }

                // Counts above 1 read "N adults"; any other stored value, 0 included, reads "1
                // adult". The passenger label follows the same split.
                if (cursor.getString(noOfAdultColumn) != null) {
                    String stringToShow = null;
                    if (cursor.getInt(noOfAdultColumn) > 1) {
                        stringToShow = cursor.getInt(noOfAdultColumn) + " "
                                + getResources().getString(R.string.pass_detail_adults_text);
                    } else {
                        stringToShow = 1 + " " + getResources().getString(R.string.pass_detail_adult_text);
                    }
                    adultTextView.setText(stringToShow);

                    if (cursor.getInt(noOfAdultColumn) > 1) {
                        passengerTextView.setText(R.string.pass_detail_adults_text);
                    } else {
                        passengerTextView.setText(R.string.pass_detail_adult_text);
                    }
                }

                // The end date drives the shown travel date and the schedule date, and it is kept
                // in passEndDate for the listeners.
                passEndDate = cursor.getString(endDateColumn);
                ticket.setEndDate(cursor.getString(endDateColumn));
                Calendar c = dateUtil.parseCalendar(passEndDate);
                tripSchedule.setDate(c);
                passType = cursor.getString(typeColumn);
                ticket.setPassType(cursor.getString(typeColumn));
                tripSchedule.setPassType(cursor.getString(typeColumn));

                tripSchedule.setPassReference(cursor.getString(passReferenceColumn));

                // There are three leg layouts. Both ids non-null is a round trip with both
                // sections. Only down_id is a one-way pass shown in the return section, and only
                // up_id is a one-way pass shown in the onward section. With both ids null none of
                // these branches runs.
                if (cursor.getString(upRouteIdColumn) != null && cursor.getString(downRouteIdColumn) != null) {
                    roundTrip = true;
                    ticket.setRoundTrip(roundTrip);
                    // Both leg titles are built here; they head the cancellation sections and name
                    // the legs for CancelDatePass.
                    upRouteTitle = cursor.getString(upFirstStopTitleColumn) + " to " + cursor.getString(upLastStopTitleColumn);
                    downRouteTitle = cursor.getString(downFirstStopTitleColumn) + " to " + cursor.getString(downLastStopTitleColumn);
                    returnLayout.setVisibility(View.VISIBLE);
                    if (onwardsDropOffStopTime != null) {
                        ticket.setUpLastStopEta(onwardsDropOffStopTime);
                    }
                    ticket.setUpLastStopName(cursor.getString(upLastStopTitleColumn));

                    // For L routes the onward names and landmark were set above, so only
                    // visibility changes here. Other routes get the dark header, the divider, the
                    // round-trip label and the onward stop names, times and detail tags.
                    if (cursor.getString(routeTypeColumn).equalsIgnoreCase("L")) {

                        onwardsLayout.setVisibility(View.VISIBLE);

                    } else {
                        onwardsLayout.setVisibility(View.VISIBLE);
                        ticketHeaderLayout.setBackgroundResource(R.drawable.black_ticket_card);
                        dividerView.setVisibility(View.VISIBLE);
                        passTypeTextView.setText(R.string.round_trip_text);
                        onwardsPickUpStopNameTextView.setText(cursor.getString(upFirstStopTitleColumn));
                        pickupStopDetailTextView.setText(getString(R.string.see_details));
                        pickupStopDetailTextView.setTag(cursor.getString(upFirstStopPathColumn));
                        if (onwardsPickUpStopTime != null) {
                            onwardsPickUpStopTimeTextView.setText(onwardsPickUpStopTime);
                        }

                        onwardsDropOffStopNameTextView.setText(cursor.getString(upLastStopTitleColumn));
                        dropOffStopDetailTextView.setText(getString(R.string.see_details));
                        dropOffStopDetailTextView.setTag(cursor.getString(upLastStopPathColumn));
                        if (onwardsDropOffStopTime != null) {
                            onwardsDropOffStopTimeTextView.setText(onwardsDropOffStopTime);
                        }

                    }

                    // The return leg is filled the same way for every route type: detail tags from
                    // the down stop paths, names, times and zip codes.
                    returnpickupStopDetailTextView.setText(getString(R.string.see_details));
                    returnpickupStopDetailTextView.setTag(cursor.getString(downFirstStopPathColumn));
                    returnPickUpStopNameTextView.setText(cursor.getString(downFirstStopTitleColumn));
                    if (returnPickupStopTime != null) {
                        returnPickUpStopTimeTextView.setText(returnPickupStopTime);
                    }

                    returnPickUpStopPinTextView.setText(cursor.getString(returnPickUpPinColumn));
                    returnDropOffStopDetailTextView.setText(getString(R.string.see_details));
                    returnDropOffStopDetailTextView.setTag(cursor.getString(downLastStopPathColumn));
                    returnDropOffStopNameTextView.setText(cursor.getString(downLastStopTitleColumn));

                    if (returnDropOffStopTime != null) {
                        returnDropOffStopTimeTextView.setText(returnDropOffStopTime);
                        ticket.setDownLastStopEta(returnDropOffStopTime);
                    }
                    ticket.setDownLastStopName(cursor.getString(downLastStopTitleColumn));
                    returnDropOffStopPinTextView.setText(cursor.getString(returnDropOffPinColumn));

                    // The departure and return headers appear only for round trips; both one-way
                    // branches hide them.
                    oneWayTextView.setVisibility(View.VISIBLE);
                    roundTripHeadereRight.setVisibility(View.VISIBLE);

                    routeDownTextView.setText(cursor.getString(downRouteNameColumn));

                } else if (cursor.getString(upRouteIdColumn) == null && cursor.getString(downRouteIdColumn) != null) {

                    // Both route types get the same header card here.
                    if (cursor.getString(routeTypeColumn).equalsIgnoreCase("L")) {
                        ticketHeaderLayout.setBackgroundResource(R.drawable.black_ticket_card);
                    } else {
                        ticketHeaderLayout.setBackgroundResource(R.drawable.black_ticket_card);
                    }
                    roundTrip = false;
                    ticket.setRoundTrip(roundTrip);
                    // Only the return title is built; upRouteTitle stays unset for this layout.
                    downRouteTitle = cursor.getString(downFirstStopTitleColumn) + " to " + cursor.getString(downLastStopTitleColumn);
                    dividerView.setVisibility(View.GONE);

                    returnLayout.setVisibility(View.VISIBLE);
                    onwardsLayout.setVisibility(View.GONE);
                    // A down-only pass is labelled one-way and shown through the return section
                    // with the onward section hidden.
                    passTypeTextView.setText(R.string.oneway_text);
                    returnpickupStopDetailTextView.setText(getString(R.string.see_details));
                    returnpickupStopDetailTextView.setTag(cursor.getString(downFirstStopPathColumn));
                    returnPickUpStopNameTextView.setText(cursor.getString(downFirstStopTitleColumn));
                    if (returnPickupStopTime != null) {
                        returnPickUpStopTimeTextView.setText(returnPickupStopTime);
                    }
                    returnPickUpStopPinTextView.setText(cursor.getString(returnPickUpPinColumn));
                    returnDropOffStopDetailTextView.setText(getString(R.string.see_details));
                    returnDropOffStopDetailTextView.setTag(cursor.getString(downLastStopPathColumn));
                    returnDropOffStopNameTextView.setText(cursor.getString(downLastStopTitleColumn));
                    ticket.setDownLastStopName(cursor.getString(downLastStopTitleColumn));
                    if (returnDropOffStopTime != null) {
                        ticket.setDownLastStopEta(returnDropOffStopTime);
                        returnDropOffStopTimeTextView.setText(returnDropOffStopTime);
                    }
                    returnDropOffStopPinTextView.setText(cursor.getString(returnDropOffPinColumn));
                    oneWayTextView.setVisibility(View.GONE);
                    roundTripHeadereRight.setVisibility(View.GONE);
                } else if (cursor.getString(upRouteIdColumn) != null) {
                    if (cursor.getString(routeTypeColumn).equalsIgnoreCase("L")) {
                        ticketHeaderLayout.setBackgroundResource(R.drawable.black_ticket_card);
                    } else {
                        ticketHeaderLayout.setBackgroundResource(R.drawable.black_ticket_card);
                    }
                    // Up-only pass: the onward section is shown and the return section hidden.
                    roundTrip = false;
                    ticket.setRoundTrip(roundTrip);
                    upRouteTitle = cursor.getString(upFirstStopTitleColumn) + " to "
                            + cursor.getString(upLastStopTitleColumn);
                    onwardsLayout.setVisibility(View.VISIBLE);
                    returnLayout.setVisibility(View.GONE);
                    passTypeTextView.setText(R.string.oneway_text);
                    pickupStopDetailTextView.setText(getString(R.string.see_details));
                    pickupStopDetailTextView.setTag(cursor.getString(upFirstStopPathColumn));
                    // L routes show landmarks for the onward stops, others show the stop titles.
                    if (routeType.equalsIgnoreCase("L")) {
                        onwardsPickUpStopNameTextView.setText(cursor.getString(onUpLandmarkColumn));
                    } else {
                        onwardsPickUpStopNameTextView.setText(cursor.getString(upFirstStopTitleColumn));
                    }
                    if (onwardsPickUpStopTime != null) {
                        onwardsPickUpStopTimeTextView.setText(onwardsPickUpStopTime);
                    }
                    onwardsPickUpPinTextView.setText(cursor.getString(onwardsPickUpPinColumn));

                    dropOffStopDetailTextView.setText(getString(R.string.see_details));
                    dropOffStopDetailTextView.setTag(cursor.getString(upLastStopPathColumn));
                    if (routeType.equalsIgnoreCase("L")) {
                        onwardsDropOffStopNameTextView.setText(cursor.getString(offUpLandmarkColumn));
                    } else {
                        onwardsDropOffStopNameTextView.setText(cursor.getString(upLastStopTitleColumn));
                    }
                    // The ticket keeps the stop title even when a landmark is displayed.
                    ticket.setUpLastStopName(cursor.getString(upLastStopTitleColumn));
                    if (onwardsDropOffStopTime != null) {
                        ticket.setUpLastStopEta(onwardsDropOffStopTime);
                        onwardsDropOffStopTimeTextView.setText(onwardsDropOffStopTime);
                    }
                    onwardsDropOffStopPinTextView.setText(cursor.getString(onwardsDropOffPinColumn));
                    oneWayTextView.setVisibility(View.GONE);
                    roundTripHeadereRight.setVisibility(View.GONE);

                }

                // type "date" is a single-day pass: the day, short month and year of the end date
                // are shown. Any other type is treated as monthly: the day is hidden, cancellation
                // switches to the cancel-trip view, and only the month and year appear.
                if (cursor.getString(typeColumn).equalsIgnoreCase("date")) {

                    // For L date passes the cancel view replaces cancel-trip and the title reads
                    // as a ticket; other date passes are titled as daily passes.
                    if (cursor.getString(routeTypeColumn).equalsIgnoreCase("L")) {

                        cancelTextView.setVisibility(View.VISIBLE);
                        cancelTripTextView.setVisibility(View.GONE);
                        titleTextView.setText(R.string.ticket_detail);
                    } else {
                        titleTextView.setText(R.string.daily_pass);
                    }
                    // Concatenating with "" turns the day number into text, so setText does not
                    // treat it as a resource id.
                    dateOfTravelTextView.setText(c.get(Calendar.DAY_OF_MONTH) + "");

                    monthOfTravelTextView.setText(c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                            + " ");
                    yearOfTravel.setText(", " + c.get(Calendar.YEAR));

                } else {
                    cancelTextView.setVisibility(View.GONE);
                    cancelTripTextView.setVisibility(View.VISIBLE);
                    dateOfTravelTextView.setVisibility(View.GONE);
                    titleTextView.setText(R.string.monthly_pass);
                    monthOfTravelTextView.setText(c.getDisplayName(Calendar.MONTH, Calendar.SHORT,

                            Locale.getDefault()));
                    yearOfTravel.setText(", " + c.get(Calendar.YEAR));

                }

                tripSchedule.setRoundTrip(roundTrip);

                cursor.getString(orderTimeColumn);
                // order_time is parsed the same way as the end date and shown as the day, the
                // short month name and the year, separated by spaces.
                Calendar calendar = dateUtil.parseCalendar(cursor.getString(orderTimeColumn));

                orderDateValueTextView.setText(calendar.get(Calendar.DAY_OF_MONTH) + " "
                        + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " "
                        + calendar.get(Calendar.YEAR));

                // The paid amount is amount_in_usd minus discount_amount, shown with two decimals:
                // 25.00 and 5.00 give "$20.00". String.format uses the default locale, so the
                // decimal separator follows it.
                double amount = cursor.getDouble(totalAmountColumn);
                double discountAmount = cursor.getDouble(amount_in_usdColumn);
                amount = amount - discountAmount;
                totalAmountTextView.setText("$" + String.format("%.2f", amount));

                referenceNoTextView.setText(cursor.getString(passReferenceColumn));

                // The cancel view carries the schedule built from the row as its tag.
                cancelTextView.setTag(tripSchedule);
                // With credits above zero, the header switches to the total-amount text, the
                // credits are shown, and the other view gets the amount minus credits: 20.00 with
                // 3.50 in credits shows "$3.50" and "$16.50". Without credits that section is
                // hidden.
                if (cursor.getDouble(creditsColumn) > 0.00) {

                    double promoCode = cursor.getDouble(creditsColumn);

                    TextView amount_header_txt = (TextView) findViewById(R.id.amount_header);
                    amount_header_txt.setText(getResources().getString(R.string.obretor_pass_total_amount_text));

                    promoDiscountLayout.setVisibility(View.VISIBLE);
                    promoCodeTextView.setText("$" + String.format("%.2f", promoCode));

                    double t = amount - promoCode;

                    promoDiscountTextView.setText("$" + String.format("%.2f", t));
                } else {

                    TextView amount_header_txt = (TextView) findViewById(R.id.amount_header);
                    amount_header_txt.setText(getResources().getString(R.string.amount_paid_text));
                    promoDiscountLayout.setVisibility(View.GONE);
                }

                // Runs after the cab block so that an expired or cancelled pass hides the
                // door-to-door section whatever cabStatus said.
                if (cursor.getInt(isExpiredColumn) == 1 || cursor.getInt(isCancelledColumn) == 1) {
                    dtodLayout.setVisibility(View.GONE);
                }

                cursor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Builds plain text from the TicketRecord held in the view's tag and offers it through a
        // chooser titled "Share ETA".
        shareETATextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logged to Firebase Analytics and AppController's event tracker before the
                // chooser opens.
                analytics.logEvent(getString(R.string.analytics_share_eta_ticket_detail), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_share_eta_ticket_detail));
                TicketRecord ticket = (TicketRecord) v.getTag();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_eta_share));
                shareIntent.putExtra(Intent.EXTRA_TEXT, dateUtil.buildShareEtaMessage(ticket, PassDetail.this));
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "Share ETA"));

            }
        });

        // Opens CancelDatePass for the pass's month. The month is Calendar.MONTH, so it counts
        // from 0 (March is 2), and the year comes from the same end date. Both leg ids and titles
        // are passed, and for a one-way pass the missing leg's title may be null.
        cancelTripTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar c = dateUtil.parseCalendar(passEndDate);
                final int month = c.get(Calendar.MONTH);
                final int year = c.get(Calendar.YEAR);
                Intent cancelDatePass = new Intent(PassDetail.this, CancelDatePass.class);
                cancelDatePass.putExtra("upRouteName", upRouteTitle);
                cancelDatePass.putExtra("passReference", passReference);
                cancelDatePass.putExtra("upRouteId", upRouteId);
                cancelDatePass.putExtra("downRouteName", downRouteTitle);
                cancelDatePass.putExtra("downRouteId", downRouteId);
                cancelDatePass.putExtra("orderId", passId);
                cancelDatePass.putExtra("month", month);
                cancelDatePass.putExtra("year", year);
                startActivity(cancelDatePass);
            }
        });
        // Builds a fresh TripSchedule from the fields and hands it to RefundRequest. passType
        // "date" stays "date" and anything else becomes "month". The route name is the L title
        // when set, otherwise route_name. cabBooked is true only for cab status 2.
        cancelTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_cancel_ticket_detail), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_cancel_ticket_detail));
                TripSchedule tripSchedule = new TripSchedule();
                tripSchedule.setPassReference(passReference);

                tripSchedule.setPassId(passId);
                tripSchedule.setCabBooked(cabStatus == 2);
                if (passType.equals("date")) {
                    tripSchedule.setPassType("date");
                } else {
                    tripSchedule.setPassType("month");
                }
                tripSchedule.setRouteType(routeType);
                if (routeTitle != null) {
                    tripSchedule.setRouteName(routeTitle);
                } else {
                    tripSchedule.setRouteName(routeName);
                }
                tripSchedule.setDate(dateUtil.parseCalendar(passEndDate));
                // RefundRequest gets this activity, the pass reference and the schedule;
                // requestRefund starts the refund flow from there.
                RefundRequest refundRequest = new RefundRequest(PassDetail.this, passReference, tripSchedule);
                refundRequest.requestRefund();
            }
        });
        routeTrackingTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_track_bus_ticket_detail), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_track_bus_ticket_detail));

                try {
                    // Round trips choose a leg by date and time; single-leg passes always track
                    // the leg they have.
                    if (roundTrip) {
                        // the onward leg is tracked until its last stop's arrival time, the return leg afterwards
                        // upLastStopEta is formatTime12h's "h:mm AM" form, so the AM/PM marker is read too.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
                        // A parse failure is printed and leaves the matching Date null.
                        Date etaDate = null;
                        Date currentDate = null;
                        Date currentTimeInDate = null;
                        Date passEndDateInDate = null;
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            // The ETA is pinned to today's date, and the current time goes through
                            // the same pattern, so both are compared at minute precision.
                            etaDate = sdf.parse(sdf2.format(new Date()) + " " + upLastStopEta);
                            currentTimeInDate = sdf.parse(sdf.format(new Date()));
                            passEndDateInDate = sdf2.parse(passEndDate);
                            currentDate = sdf2.parse(sdf2.format(new Date()));
                            if (routeType.equalsIgnoreCase("L")) {
                                sdf2.parse(returnDate);
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Daily pass: on the travel day the time decides, so an ETA of 9:30 AM
                        // with the time now 10:15 AM tracks the return leg. On other days L routes
                        // track the onward leg while the end date is still ahead and the return
                        // leg once it has passed; other route types track the onward leg.
                        if (passType.equals("date")) {
                            if (passEndDateInDate.equals(currentDate)) {
                                if (currentTimeInDate.before(etaDate)) {
                                    // L routes are tracked under the leg title, other routes under
                                    // route_name.
                                    trackRoute(passId, upRouteId,
                                            routeType.equalsIgnoreCase("L") ? upRouteTitle : routeName);
                                } else {
                                    trackRoute(passId, downRouteId, routeType.equalsIgnoreCase("L")
                                            ? downRouteTitle : routeName);
                                }
                            } else if (routeType.equalsIgnoreCase("L")) {
                                if (passEndDateInDate.after(currentDate)) {
                                    trackRoute(passId, upRouteId, upRouteTitle);
                                } else {
                                    trackRoute(passId, downRouteId, downRouteTitle);
                                }
                            } else {
                                trackRoute(passId, upRouteId, routeType.equalsIgnoreCase("L")
                                        ? upRouteTitle : routeName);
                            }

                        } else {

                            // Monthly pass: only the time of day decides. Before the onward ETA
                            // the onward leg is tracked, otherwise the return leg, both under
                            // route_name.
                            if (currentTimeInDate.before(etaDate)) {
                                trackRoute(passId, upRouteId, routeName);
                            } else {
                                trackRoute(passId, downRouteId, routeName);
                            }
                        }

                    } else {

                        // Single-leg pass: the return id is used when the onward id is null or 0.
                        long routeId;
                        if (upRouteId == null || upRouteId == 0) {
                            routeId = downRouteId;
                        } else {
                            routeId = upRouteId;
                        }
                        String routeName = null;
                        // For L routes the title follows the same choice as the id; other routes
                        // use the routeName field, named through PassDetail.this because the local
                        // variable shadows it.
                        if (routeType.equalsIgnoreCase("L")) {

                            if (upRouteId == null || upRouteId == 0) {
                                routeName = downRouteTitle;

                            } else {
                                routeName = upRouteTitle;
                            }
                        } else {
                            routeName = PassDetail.this.routeName;
                        }

                        // trackRoute does nothing if the pass has no reference.
                        trackRoute(passId, routeId, routeName);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Records the tap through AppUtils, then opens BookUberPopup with the pass id as upOrderId
        // and this screen's name as the source.
        scheduleUberImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppUtils().trackUberClick(PassDetail.this);
                Intent intent = new Intent(PassDetail.this, BookUberPopup.class);
                intent.putExtra("upOrderId", passId);
                intent.putExtra("fromWhichScreen", getResources().getString(R.string.pass_details_string));
                startActivity(intent);
            }
        });
        // Runs last because it reads downRouteId, passEndDate and the leg titles set while the row
        // was loaded.
        showCancellations();
    }
}
