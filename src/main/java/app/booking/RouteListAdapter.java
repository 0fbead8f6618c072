/*
 * Builds the rows of the routes list: cursor rows are bound to stop names, times, fare, seats,
 * running status and amenities, with section headers placed from the route counts. A tap copies
 * the row's fares into the shared order through keepFares, stores the pickup and drop stop ids on
 * AppController, and starts RouteStopLoader with the route-stops URL. setRouteCounts must be
 * called before rows are bound for the headers to appear; with both counts at zero no header is
 * shown.
 */
package app.booking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obretor.commuter.R;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.webservices.AppController;

import app.booking3.QueryBuilder;
import app.booking3.RouteStopLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the routes table on the results screens (one-way list and both round-trip tabs). Actual
 * routes come first (the screens' query orders by is_actual_route), then similar routes, each part
 * under its own header. Tapping a row marks its pickup and drop stops, keeps its fares in a
 * RouteSelectionData and loads the trip's stops, which opens PickDropStopSelectionActivity.
 */
public class RouteListAdapter extends SimpleCursorAdapter {

    /**
     * The route id is appended directly after the trailing slash, then the session query from
     * QueryBuilder.
     */
    static final String ROUTE_STOPS_URL = "https://api.transit.example/transit/wsapi/commuter/routestops/";

    Activity activity;
    JSONArray vouchers;
    ProgressDialog progressDialog;
    String disclaimer;
    String currency;
    /**
     * Both stay zero until setRouteCounts is called.
     */
    int actualCount, otherCount;

    public RouteListAdapter(Context context, Activity activity, int layout, Cursor c, String[] from, int[] to,
                            JSONArray vouchers, ProgressDialog progressDialog, String disclaimer, String currency) {
        super(context, layout, c, from, to, 0);
        this.activity = activity;
        this.vouchers = vouchers;
        this.progressDialog = progressDialog;
        this.disclaimer = disclaimer;
        // A null currency falls back to "$", so the fare prefix is never "null".
        this.currency = currency != null ? currency : "$";
    }

    /** Number of actual (direct) routes and of the other, similar ones in the cursor. */
    public void setRouteCounts(int actualCount, int otherCount) {
        this.actualCount = actualCount;
        this.otherCount = otherCount;
    }

    /**
     * A missing column or a NULL value gives "", so the formatting below never sees null.
     */
    static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }

    /**
     * A missing column or a NULL value gives 0, which also makes casts to int or long safe.
     */
    static double number(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getDouble(i);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        int position = cursor.getPosition();
        TextView header = view.findViewById(R.id.route_header);
        // Views are recycled, so every branch must set the header's visibility. For example, with
        // actualCount 3 and otherCount 2, row 0 gets the direct header and row 3 the similar
        // header. With actualCount 0, row 0 matches the second branch and gets the similar header.
        if (position == 0 && actualCount > 0) {
            header.setVisibility(View.VISIBLE);
            header.setText(context.getString(R.string.direct_routes_header, actualCount));
        } else if (position == actualCount && otherCount > 0) {
            header.setVisibility(View.VISIBLE);
            header.setText(context.getString(R.string.similar_routes_header, otherCount));
        } else {
            header.setVisibility(View.GONE);
        }
        TextView disclaimerView = view.findViewById(R.id.disclaimer);
        // The disclaimer shows only on the first row, and only when it is non-empty.
        disclaimerView.setVisibility(position == 0 && disclaimer != null && !disclaimer.isEmpty() ? View.VISIBLE : View.GONE);
        disclaimerView.setText(disclaimer);

        ((TextView) view.findViewById(R.id.src_stop_name)).setText(text(cursor, "src_stop_name"));
        ((TextView) view.findViewById(R.id.src_stop_eta)).setText(shortTime(text(cursor, "src_stop_eta")));
        ((TextView) view.findViewById(R.id.dest_stop_name)).setText(text(cursor, "dest_stop_name"));
        ((TextView) view.findViewById(R.id.dest_stop_eta)).setText(shortTime(text(cursor, "dest_stop_eta")));
        ((TextView) view.findViewById(R.id.pass_amount)).setText(currency + String.format(java.util.Locale.ENGLISH, "%.2f", number(cursor, "pass_amount")));
        ((TextView) view.findViewById(R.id.available_seat)).setText(context.getString(R.string.seats_left_text, (int) number(cursor, "available_seat")));
        // With new_eta "07:05:00", the status reads as status + " 07:05". With no new_eta, the
        // status is shown alone.
        String status = text(cursor, "running_status"), newEta = text(cursor, "new_eta");
        ((TextView) view.findViewById(R.id.running_status)).setText(newEta.isEmpty() ? status : status + " " + shortTime(newEta));
        ((TextView) view.findViewById(R.id.trip_amenities)).setText(text(cursor, "trip_amenities").replace(",", " · "));

        // Unlike the other reads, a missing _id column throws here instead of defaulting.
        final long routeId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final String routeName = text(cursor, "route_name");
        final String upDown = text(cursor, "up_down_type");
        final long srcStopId = (long) number(cursor, "src_stop_id");
        final long destStopId = (long) number(cursor, "dest_stop_id");
        // The route, source and destination ids go into the selection's departure, arrival and
        // booking time fields, and upDown into its end stop name, for the loader to carry on.
        final RouteSelectionData selection = new RouteSelectionData();
        selection.setDepartureTime(routeId);
        selection.setArrivalTime(srcStopId);
        selection.setBookingTime(destStopId);
        selection.setEndStopName(upDown);
        selection.setTicketPrice(number(cursor, "pass_amount"));
        selection.setFacilityFee(number(cursor, "facility_fee"));
        selection.setBookingFee(number(cursor, "booking_fee"));
        selection.setTaxRate(number(cursor, "pick_tax_rate"));
        selection.setTaxAmount(number(cursor, "hstAmt"));
        // Every value the click needs is read now into finals, because the cursor will have moved
        // to other rows by the time the tap happens.
        final int couponApplicable = (int) number(cursor, "couponApplicable"), partnerTrip = (int) number(cursor, "partner_trip");
        view.setOnClickListener(v -> {
            // Fares are stored on the order before the stop loader starts.
            keepFares(upDown, selection, couponApplicable, partnerTrip);
            selectRoute(routeId, routeName, upDown, srcStopId, destStopId, selection);
        });
    }

    /**
     * The chosen trip's fees, tax, coupon and partner flags go on the shared order for its leg: the return leg of a
     * round-trip search is the "down" trip (as PickDropStopSelectionActivity decides); a one-way trip is the onward leg.
     */
    static void keepFares(String upDown, RouteSelectionData selection, int couponApplicable, int partnerTrip) {
        OrderInfo order = AppController.orderInfo;
        // A null accepted flag counts as not accepted, so the fares go to the onward leg.
        if (Boolean.TRUE.equals(order.getAccepted()) && !"up".equalsIgnoreCase(upDown)) {
            order.setTipAmount(selection.getFacilityFee());
            order.setReturnTax(selection.getTaxAmount());
            order.setReturnPriceQuoteFlag(couponApplicable);
            order.setReturnPartnerType(partnerTrip);
        } else {
            order.setRate(selection.getBookingFee());
            order.setRating(selection.getFacilityFee());
            order.setTaxAmount(selection.getTaxAmount());
            order.setPriceQuoteFlag(couponApplicable);
            order.setPartnerType(partnerTrip);
        }
    }

    /** "07:05:00" shows as "07:05". */
    static String shortTime(String time) {
        // Strings shorter than five characters, including "", are returned unchanged.
        return time.length() >= 5 ? time.substring(0, 5) : time;
    }

    void selectRoute(long routeId, String routeName, String upDown, long srcStopId, long destStopId, RouteSelectionData selection) {
        // PickDropStopSelectionActivity marks and prices the stops kept here.
        AppController.getInstance().setLoyaltyPoints(srcStopId);
        AppController.getInstance().setCacheTimestamp(destStopId);
        // Only the first voucher is passed on; it is null when the list is null or empty.
        JSONObject voucher = vouchers != null && vouchers.length() > 0 ? vouchers.optJSONObject(0) : null;
        String url = ROUTE_STOPS_URL + routeId + new QueryBuilder().sessionQuery();
        new RouteStopLoader(activity, voucher).fetchRoute(url, routeId, routeName, upDown, selection);
    }
}
