/*
 * Fills a horizontal bar with one card per candidate travel date and marks the card whose date
 * matches the order's current date. Each card shows a price, a full badge or an available badge,
 * and on a return trip some cards are disabled. showDates builds the cards and wires their clicks.
 * A click logs an analytics event through trackDateChange and, when the date differs from the
 * current one, calls loadResults, which rewrites the date inside the stored search JSON and
 * requests a new search. The raw date string travels from each row's JSON into a view tag, which
 * loadResults and the click handler read back.
 */
package app.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.SelectRouteActivity;
import com.obretor.commuter.activity.SelectTwoWayRouteActivity;
import com.obretor.commuter.models.PriceRowState;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.webservices.AppController;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.booking3.MapResultListener;
import app.booking3.QueryBuilder;
import app.booking3.SearchResultHandler;

import network.NetworkChecker;

import org.json.JSONObject;

public class DateBar {

    LinearLayout container;
    Activity activity;
    /**
     * Measured width of the first card, taken during showDates and handed to the activity together
     * with selectedIndex; it stays 0 until a row has been shown.
     */
    int cardWidth;
    /**
     * Last direction passed to showDates and forwarded to loadRoutes; the click listeners capture
     * showDates' parameter of the same name, not this field.
     */
    boolean returnTrip;
    PriceRowState[] dates;
    // Index reported to the activity when no date matches the current selection
    int selectedIndex = 3;
    /**
     * JSON text of the search request; loadResults overwrites its date each time, so every later
     * request starts from the most recently picked date.
     */
    String searchParams;

    /**
     * @param activity Required for instantiating toast
     * @param container Layout the date views are added to
     */
    public DateBar(Activity activity,
                   LinearLayout container,
                   String searchParams) {
        // Only references are stored here; no cards exist until showDates runs.
        this.container = container;
        this.activity = activity;
        this.searchParams = searchParams;
    }


    /**
     * Writes the two stop values into both the map and the bundle under the same keys. An outbound
     * trip puts getDriverName as pickup and getContactEmail as drop, and a return trip swaps them.
     */
    private void putStopNames(Map<String, Object> mApp, Bundle logAppEventBundle, OrderInfo orderInfo, boolean returnTrip) {
        if (returnTrip) {
            mApp.put("pick_stop_name", orderInfo.getContactEmail());
            logAppEventBundle.putString("pick_stop_name", orderInfo.getContactEmail());
            mApp.put("drop_stop_name", orderInfo.getDriverName());
            logAppEventBundle.putString("drop_stop_name", orderInfo.getDriverName());
        } else {
            mApp.put("pick_stop_name", orderInfo.getDriverName());
            logAppEventBundle.putString("pick_stop_name", orderInfo.getDriverName());
            mApp.put("drop_stop_name", orderInfo.getContactEmail());
            logAppEventBundle.putString("drop_stop_name", orderInfo.getContactEmail());
        }
    }

    /**
     * Starts a search for the date on the given card, which must contain R.id.date_value with the
     * raw date string in its tag, as showDates sets it. Without a network it only shows a toast.
     * Any failure, such as searchParams that isn't valid JSON, is printed and no request is made.
     */
    public void loadResults(View v, PriceRowState priceRowState) {

        try {
            if (NetworkChecker.isNetworkAvailable(activity)) {
                final String dateValue = (String) v.findViewById(R.id.date_value).getTag();

                JSONObject json = new JSONObject(searchParams);
                // Only a search that already carries a date key gets the new date; otherwise the
                // query goes out with its old content.
                if (json.has("date")) {
                    json.put("date", dateValue);
                }
                // Writing the result back keeps the field in step with the date picked last.
                searchParams = json.toString();

                final String url;
                // The order's approved flag picks the endpoint path; both paths end with the
                // stored user id, 0 when none is saved, followed by the session query string.
                if (AppController.orderInfo.getApproved()) {
                    url = "https://api.transit.example/transit/wsapi/commuter/search/intercity/v2/" + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0)
                            + new QueryBuilder().sessionQuery();
                } else {
                    url = "https://api.transit.example/transit/wsapi/commuter/search/commuter/v1/" + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0)
                            + new QueryBuilder().sessionQuery();
                }

                // The whole search JSON is URL-encoded as UTF-8, so its braces, quotes and date
                // slashes travel as one query parameter.
                final String url1 = url + "&query=" + URLEncoder.encode(searchParams, "UTF-8");
                // Copied into a final local so the anonymous callback below can read it.
                final boolean isChecked = priceRowState.isChecked();

                // The search is issued only from inside this callback, so the request is made
                // after the country headers have been fetched and installed.
                AppUtils.fetchCountryHeaders(activity, new MapResultListener() {
                    @Override
                    public void onMapResult(HashMap<String, String> map) {
                        // Send the pending header once, then clear it
                        if (AppController.getInstance().getFcmToken() != null) {
                            map.put("x-client-cc", AppController.getInstance().getFcmToken());
                            AppController.getInstance().setFcmToken(null);
                        }
                        // requestSearch receives only the URL, the checked flag and the date, so
                        // the headers have to be set on the controller before it runs.
                        AppController.getInstance().setHeaders(map);
                        new SearchResultHandler(activity).requestSearch(url1, isChecked, null, null, dateValue);
                    }
                });

            } else {
                Toast.makeText(activity, R.string.internet_connection_error,
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs a date change to two sinks with the same keys: a Bundle for Firebase Analytics and a
     * map for the controller's event client. mdy must be month/day/year joined by slashes. For
     * MM/DD/YYYY the parts are rearranged into DD/MM/YYYYT00:00:00 and parsed as midnight in the
     * EST zone. Too few parts or a parse failure throws; the exception is printed and no event is
     * sent.
     */
    public void trackDateChange(OrderInfo orderInfo, boolean returnTrip, String mdy) {
        try {

            Map<String, Object> mApp = new HashMap<>();
            Bundle logAppEventBundle = new Bundle();
            String[] datePart = mdy.split("/");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy" + "'T'" + "HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("EST"));
            Date selectDate = simpleDateFormat.parse(datePart[1] + "/" + datePart[0] + "/" + datePart[2] + "T00:00:00");
            mApp.put("select_date", selectDate);
            // The map keeps the Date object, while the bundle holds its toString text.
            logAppEventBundle.putString("select_date", selectDate + "");
            // Accepted orders log Return or Departure, with the stops swapped by direction. Other
            // orders log One way, with the stops in outbound order.
            if (orderInfo.getApproved()) {
                if (orderInfo.getAccepted()) {
                    mApp.put("source_type ", returnTrip ? "Return" : "Departure");
                    logAppEventBundle.putString("source_type ", returnTrip ? "Return" : "Departure");
                    putStopNames(mApp, logAppEventBundle, orderInfo, returnTrip);
                } else {
                    putStopNames(mApp, logAppEventBundle, orderInfo, false);
                    mApp.put("source_type ", "One way");
                    logAppEventBundle.putString("source_type ", "One way");
                }
            } else {
                // This branch repeats the approved one and adds the route name from
                // getCustomerName, so only unapproved orders carry it.
                if (orderInfo.getAccepted()) {
                    mApp.put("source_type ", returnTrip ? "Return" : "Departure");
                    logAppEventBundle.putString("source_type ", returnTrip ? "Return" : "Departure");
                    putStopNames(mApp, logAppEventBundle, orderInfo, returnTrip);
                } else {
                    putStopNames(mApp, logAppEventBundle, orderInfo, false);
                    mApp.put("source_type ", "One way");
                    logAppEventBundle.putString("source_type ", "One way");
                }
                mApp.put("route_name  ", orderInfo.getCustomerName());
                logAppEventBundle.putString("route_name  ", orderInfo.getCustomerName());
            }

            // Both sinks use the same event name, taken from the string resource.
            FirebaseAnalytics.getInstance(activity).logEvent(activity.getString(R.string.analytics_change_date_datebar), logAppEventBundle);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_change_date_datebar), mApp);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds each row's view to the container in array order, attaches a click listener to it, and
     * then tells the hosting activity the selected index. Each row needs a view with the card,
     * day, date, price and status children, plus a JSON object. Any exception ends the loop, so
     * later rows are not added and the activity is not told.
     */
    public void showDates(PriceRowState[] dates, boolean returnTrip, final String currencySymbol) {

        try {
            this.dates = dates;
            this.returnTrip = returnTrip;

            for (int i1 = 0; i1 < dates.length; i1++) {
                final PriceRowState priceRowState = dates[i1];
                final View priceView = priceRowState.getView();
                final JSONObject json = priceRowState.getJson();

                CardView cardView = priceView.findViewById(R.id.card_view);
                TextView dayName = priceView.findViewById(R.id.day_name);
                TextView dateNumber = priceView.findViewById(R.id.date_value);
                TextView priceValue = priceView.findViewById(R.id.price_value);
                // The card's tag points back to its row view; the click handler uses it to reach
                // the date tag.
                cardView.setTag(priceView);

                final OrderInfo orderInfo = AppController.orderInfo;

                // Dates must be MM/dd/yyyy. The date label is a space, the unpadded day number, a
                // space and the short month name in the device locale, so a string starting
                // "03/05/" gives " 5 Mar" in English.
                if (json.has("date") && json.getString("date") != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormat.parse(json.getString("date")));
                    dateNumber.setText(" " + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                    dayName.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                    // The raw string is kept in the tag, so later readers never parse the label
                    // text.
                    dateNumber.setTag(json.getString("date"));
                    String date = "";
                    // The current date comes from getTimeZone on the return leg of an order that
                    // is both approved and accepted, and from getCurrency in every other case. The
                    // click handler repeats this rule, and the two copies must agree.
                    if (orderInfo.getApproved() && orderInfo.getAccepted()) {
                        date = returnTrip ? orderInfo.getTimeZone() : orderInfo.getCurrency();
                    } else {
                        date = orderInfo.getCurrency();
                    }
                    if (json.getString("date").equals(date)) {
                        cardView.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_4a4a4a));
                        dayName.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        dateNumber.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        priceValue.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        // When several rows match, the last one wins; when none match, the earlier
                        // value is kept.
                        selectedIndex = i1;
                    }
                }

                // A full row gets the badge and a grey card. If that row is also the selected one,
                // the dark colours are applied again so the selection stays visible. A full row
                // without a date key throws here and ends the loop.
                if (json.has("seats_full") && json.getBoolean("seats_full")) {
                    priceView.findViewById(R.id.ticket_status).setVisibility(View.VISIBLE);
                    cardView.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_eeeeee));
                    String date = "";
                    if (orderInfo.getApproved() && orderInfo.getAccepted()) {
                        date = returnTrip ? orderInfo.getTimeZone() : orderInfo.getCurrency();
                    } else {
                        date = orderInfo.getCurrency();
                    }
                    if (json.getString("date").equals(date)) {
                        cardView.setBackgroundColor(ContextCompat.getColor(
                                activity, R.color.color_4a4a4a));
                        dayName.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        dateNumber.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        priceValue.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        selectedIndex = i1;
                    }

                } else {

                    // isNull is true for a missing key as well as for JSON null, so either case
                    // shows the available badge. Locale.ENGLISH keeps a dot as the decimal
                    // separator: symbol "$" and 12.5 give "$12.50".
                    if (!json.isNull("lowest_price")) {
                        String date = json.getString("date");
                        priceValue.setText(currencySymbol +
                                String.format(Locale.ENGLISH, "%.2f",
                                        json.getDouble("lowest_price")));
                        priceValue.setVisibility(View.VISIBLE);
                    } else {
                        priceView.findViewById(R.id.available_status)
                                .setVisibility(View.VISIBLE);
                    }

                }

                // This greying runs after the selection colours, so a card that is both selected
                // and disabled ends up grey.
                if (returnTrip) {
                    if (orderInfo.getApproved()) {
                        String sCurrentDate = AppController.orderInfo.getCurrency();
                        String sChangingDate = json.getString("date");
                        // Both strings go through the Date string constructor, which reads
                        // slash-separated month/day/year as local midnight, so the comparison is
                        // by calendar day.
                        Date currentDate = new Date(sCurrentDate);
                        Date changingDate = new Date(sChangingDate);

                        // Dates before the current one can't be picked
                        if (changingDate.compareTo(currentDate) < 0) {
                            cardView.setBackgroundColor(ContextCompat.getColor(
                                    activity, R.color.color_eeeeee));
                            priceView.setClickable(false);
                            priceView.setEnabled(false);
                        }
                    } else {
                        // For unapproved orders on a return trip, only the card whose date equals
                        // getCurrency stays enabled.
                        if (!json.getString("date").equals(AppController.orderInfo.getCurrency())) {
                            cardView.setBackgroundColor(ContextCompat.getColor(
                                    activity, R.color.color_eeeeee));
                            priceView.setClickable(false);
                            priceView.setEnabled(false);
                        }
                    }

                }

                // Views are added in array order, so index i1 is also the card's position in the
                // container, which selectedIndex relies on.
                container.addView(priceView);
                final PriceRowState rowState = priceRowState;

                priceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (activity instanceof SelectTwoWayRouteActivity) {
                                activity = (SelectTwoWayRouteActivity) activity;
                            } else {
                                activity = activity;
                            }

                            try {
                                // The selected route's flag is cleared first and set again only
                                // when this row says seats_full. If the key is missing, the inner
                                // catch leaves the flag false and the click still goes on.
                                AppController.getInstance().getSelectedRoute().setSeatsFull(false);
                                if (json.getBoolean("seats_full")) {
                                    AppController.getInstance().getSelectedRoute().setSeatsFull(true);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // rootView is the row view stored on the card, which here is the
                            // clicked view itself.
                            View rootView = (View) v.findViewById(R.id.card_view).getTag();
                            String date = "";
                            final OrderInfo orderInfo = AppController.orderInfo;

                            String selectedDate = (String) rootView.findViewById(R.id.date_value).getTag();

                            // The event is logged on every click while an order exists, even when
                            // the current date is clicked again.
                            if (orderInfo != null) {
                                if (orderInfo.getApproved() && orderInfo.getAccepted()) {
                                    date = returnTrip ? orderInfo.getTimeZone() : orderInfo.getCurrency();
                                    trackDateChange(orderInfo, returnTrip, selectedDate);
                                } else {
                                    date = orderInfo.getCurrency();
                                    trackDateChange(orderInfo, returnTrip, selectedDate);
                                }
                            }
                            // Only a date different from the current one starts a new search.
                            if (!json.getString("date").equals(date)) {

                                // Outside a return trip the order's cancelled flag is cleared
                                // before searching; a return trip leaves it unchanged.
                                if (!returnTrip) {
                                    orderInfo.setCancelled(false);
                                }

                                loadResults(rootView, rowState);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });


                // Only the first card is measured, and its width is what goes to the activity.
                if (i1 == 0) {
                    cardView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    cardWidth = cardView.getMeasuredWidth();
                }

            }

            // Any host other than the two-way activity is cast to SelectRouteActivity. A different
            // activity type throws ClassCastException, which the catch prints.
            if (activity instanceof SelectTwoWayRouteActivity) {
                ((SelectTwoWayRouteActivity) activity).loadRoutes(cardWidth, selectedIndex, this.returnTrip);
            } else {
                ((SelectRouteActivity) activity).scrollToSelected(cardWidth, selectedIndex);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
