/*
 * Robolectric tests that drive the commuter app's booking screens much as a rider would, from
 * Main's Book a Pass form through search results and stop selection to checkout and, in one case,
 * a card payment. openHome builds MainActivity and stores it and its Book a Pass fragment in the
 * two fields, which view, text and pick rely on, so it runs first on any path that uses them. pick
 * carries each form row through a child screen and hands its result back to Main. After the
 * search, chooseRoute and routeList work the results screens. The assertions read the intents
 * started, the dialogs and toasts shown, and the static AppController.orderInfo that the screens
 * fill.
 */
package com.obretor.commuter.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PaymentSummaryActivity;
import com.obretor.commuter.activity.PickDropStopSelectionActivity;
import com.obretor.commuter.activity.PlacesActivity;
import com.obretor.commuter.activity.RouteLegNameActivity;
import com.obretor.commuter.activity.SelectRouteActivity;
import com.obretor.commuter.activity.SelectTwoWayRouteActivity;
import com.obretor.commuter.activity.StopsListActivity;
import com.obretor.commuter.activity.TimeSquare;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.pay.PayJobsTest;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.webservices.AppController;
import com.squareup.timessquare.CalendarPickerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.booking2.BookAPassFragment;
import app.booking2.RoundTripFragment;
import app.booking2.RoundTripRouteFragment;
import app.data.CommuterContract;

/** Jobs 10-12: search trips on Book a Pass, a round trip, a trip and its stops up to the priced checkout (and a month pass paid). */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends JobTestBase {

    /**
     * Left null until openHome runs; view() throws a NullPointerException if home is still unset,
     * and pick also uses main.
     */
    MainActivity main;
    BookAPassFragment home;

    /**
     * Gives today at local midnight plus the given days; Calendar carries over month and year
     * ends, so inDays(3) on the 30th of a 31-day month lands on the 2nd. With no time part, the
     * same day can go to the calendar picker and to the MM/dd/yyyy tags that day() compares.
     */
    static Date inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /** The app's start screen: Main with Book a Pass (intercity once its stop catalogue is in). */
    void openHome() {
        // setup() takes the activity through its creation and resume steps; the fragment may still
        // have no view afterwards, so the supplier below gives null until container holds a
        // BookAPassFragment with a view.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = (BookAPassFragment) waitForValue("Book a Pass", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
            return f instanceof BookAPassFragment && f.getView() != null ? f : null;
        });
    }

    View view(int id) {
        return home.getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a form row, answers the screen it opens, and hands the answer back as the app does. */
    <T extends Activity> void pick(int row, Class<T> screen, java.util.function.Consumer<T> answer) {
        // The click starts the child screen. The intent taken from it is reused as the request in
        // receiveResult, so Main gets the result for the request it actually made.
        view(row).performClick();
        Intent request = started(screen);
        T activity = open(screen, request);
        answer.accept(activity);
        // Fails when the answer lambda did not leave the screen with RESULT_OK, for example when
        // the chosen row did not set a result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Delivers the child's result intent to Main's result handling, as the system would when
        // the child finishes; frames() then lets any UI work this posts run before the next step.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        frames();
    }

    /** Taps the row of a list that shows the given text. */
    static void chooseRow(Activity screen, int listId, String text) {
        ListView list = screen.findViewById(listId);
        // Returns the index of the first row whose view tree has a TextView with exactly this
        // text. While the adapter is missing or no row matches, the supplier gives null and the
        // wait goes on.
        int at = (Integer) waitForValue("row " + text, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
            return null;
        });
        // Goes through the ListView's item-click path with a freshly made row view, its position
        // and the adapter's id, so the screen's OnItemClickListener handles it as a real tap.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
    }

    /**
     * Depth-first walk that collects the text of the view and of every descendant TextView,
     * buttons included. Callers use contains(), which needs an exact match with one of these
     * strings, not a substring.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    static void chooseDate(TimeSquare calendar, Date day) {
        CalendarPickerView picker = calendar.findViewById(R.id.calendar_view);
        // selectDate reports whether the picker took the day, so a day the calendar does not offer
        // fails here instead of being confirmed silently; the dn view then confirms the choice.
        assertTrue(picker.selectDate(day));
        calendar.findViewById(R.id.dn).performClick();
    }

    /** Pickup, drop (which loads the fare calendar) and a departure date on the intercity form. */
    void fillIntercity(String from, String to, int inDays) throws Exception {
        openHome();
        pick(R.id.boarding_layout, StopsListActivity.class, s -> chooseRow(s, R.id.listView, from));
        pick(R.id.deboarding_layout, StopsListActivity.class, s -> chooseRow(s, R.id.listView, to));
        // departurePrices is private. Choosing the drop stop loads the fare calendar in the
        // background, so the date is picked only after that map has at least one entry.
        java.lang.reflect.Field prices = BookAPassFragment.class.getDeclaredField("departurePrices");
        prices.setAccessible(true);
        waitFor("fare calendar", () -> {
            try {
                return ((java.util.Map<?, ?>) prices.get(home)).size() > 0;
            } catch (IllegalAccessException e) {
                // Rethrown unchecked because the supplier lambda cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        pick(R.id.travel_date_layout, TimeSquare.class, c -> chooseDate(c, inDays(inDays)));
    }

    static String alertText() {
        // Runs pending frames so the dialog exists. It then reads the alert's standard message
        // view; with no dialog shown, this throws instead of returning.
        frames();
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The rows of a results list once its loader has delivered them. */
    static ListView routeList(View root) {
        ListView list = root.findViewById(R.id.route_list);
        // An empty result keeps the supplier at null, so a search that finds no trips never gets
        // past this wait.
        waitForValue("route rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null);
        return list;
    }

    /** Taps a result row, then "select" on the stops screen it opens (the stops come from the route's stop list). */
    static PickDropStopSelectionActivity chooseRoute(ListView list, int row) {
        // Clicks the row view itself, not performItemClick, so this relies on a click listener set
        // on each row by the adapter.
        list.getAdapter().getView(row, null, list).performClick();
        // The returned stops screen lets callers check afterwards whether it finished.
        PickDropStopSelectionActivity stops = open(PickDropStopSelectionActivity.class, started(PickDropStopSelectionActivity.class));
        stops.findViewById(R.id.select_route_Layout).performClick();
        return stops;
    }

    /**
     * Intercity search for two passengers, three days on. The shown fares must match the cached
     * routes from stop 1 to stop 3, the ids the round-trip test expects for Central Station and
     * University Gate.
     */
    @Test
    public void searchingIntercityTripsListsTheTripsOfThatDayForThePassengers() throws Exception {
        fillIntercity("Central Station", "University Gate", 3);
        view(R.id.passengers_layout).performClick();
        Dialog pax = ShadowDialog.getLatestDialog();
        // One plus from the dialog's starting count should show "2", so the count starts at 1.
        pax.findViewById(R.id.pax_plus).performClick();
        pax.findViewById(R.id.pax_done).performClick();
        assertEquals("2", text(R.id.num));
        assertReachable(view(R.id.search));

        view(R.id.search).performClick();
        SelectRouteActivity results = open(SelectRouteActivity.class, started(SelectRouteActivity.class));
        ListView list = routeList(results.getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        // Collects each row's fare text from pass_amount so both trips' prices can be checked
        // whatever their order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.pass_amount)).getText().toString());
        // Trips 101 ($22) and 501 (Airport Express via Central Station, $20) serve the pair that day.
        assertTrue(rows.toString(), rows.contains("$22.00") && rows.contains("$20.00"));
        assertTrue(texts(results).contains("Central Station to University Gate"));
        assertEquals(2, (int) AppController.orderInfo.getVehicleType());
        // The list must show exactly as many rows as the content provider holds routes from stop 1
        // to stop 3.
        try (Cursor c = context().getContentResolver().query(CommuterContract.ROUTES_URI, null, "src_stop_id=1 AND dest_stop_id=3", null, null)) {
            assertEquals(rows.size(), c.getCount());
        }
    }

    /**
     * Commuter search: turning the switch off moves the form to route legs and their places. The
     * result has exactly two trips, the first at $4.50, and the order is not intercity.
     */
    @Test
    public void searchingCommuterTripsGoesThroughTheRouteLegAndItsStops() throws Exception {
        openHome();
        view(R.id.switch_off).performClick();
        pick(R.id.select_route_section, RouteLegNameActivity.class, legs -> chooseRow(legs, R.id.leg_list, "Hillside - Harbor Point"));
        pick(R.id.boarding_layout, PlacesActivity.class, places -> chooseRow(places, R.id.stopsList, "Hillside"));
        pick(R.id.deboarding_layout, PlacesActivity.class, places -> chooseRow(places, R.id.stopsList, "Harbor Point"));
        Calendar day = Calendar.getInstance();
        day.setTime(inDays(3));
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) day.add(Calendar.DATE, 1);
        pick(R.id.travel_date_layout, TimeSquare.class, c -> chooseDate(c, day.getTime()));
        view(R.id.search).performClick();
        SelectRouteActivity results = open(SelectRouteActivity.class, started(SelectRouteActivity.class));
        ListView list = routeList(results.getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("$4.50"));
        assertTrue(!AppController.orderInfo.isIntercity());
    }

    /**
     * Month pass with a signed-in rider: the total shown on the payment summary must equal the
     * amount in the transaction the backend returns.
     */
    @Test
    public void aMonthPassIsBookedForTheMonthAndChargedWhatTheSummaryShows() throws Exception {
        signIn("month@example.com", "Rider#2024");
        openHome();
        view(R.id.switch_off).performClick();
        pick(R.id.select_route_section, RouteLegNameActivity.class, legs -> chooseRow(legs, R.id.leg_list, "Hillside - Harbor Point"));
        pick(R.id.boarding_layout, PlacesActivity.class, places -> chooseRow(places, R.id.stopsList, "Hillside"));
        pick(R.id.deboarding_layout, PlacesActivity.class, places -> chooseRow(places, R.id.stopsList, "Harbor Point"));
        pick(R.id.travel_date_layout, TimeSquare.class, c -> { // the month grid, next month
            ((RadioButton) c.findViewById(R.id.round_trip)).setChecked(true);
            ((CheckBox) ((GridLayout) c.findViewById(R.id.monthLayout)).getChildAt((Calendar.getInstance().get(Calendar.MONTH) + 1) % 12)).setChecked(true);
            c.findViewById(R.id.dn).performClick();
        });
        view(R.id.search).performClick();
        chooseRoute(routeList(open(SelectRouteActivity.class, started(SelectRouteActivity.class)).getWindow().getDecorView()), 0);
        open(CheckOutActivity.class, started(CheckOutActivity.class)).findViewById(R.id.pay_now).performClick();
        PaymentSummaryActivity summary = open(PaymentSummaryActivity.class, started(PaymentSummaryActivity.class));
        waitFor("the offered pass quoted", () -> texts(summary).contains("10 trip(s) will be used from your pass")); // added at checkout
        // The total is read before paying, so it is the amount the rider saw.
        String total = ((TextView) summary.findViewById(R.id.resultant_amount)).getText().toString();
        backend.approveCardPayments(true);
        PayJobsTest.enterCard(PayJobsTest.pay(summary));
        Intent paid = started(TransactionStatus.class);
        backend.approveCardPayments(false);
        JSONObject done = new JSONObject(paid.getStringExtra("responseData"));
        assertEquals("month", done.getJSONArray("pass_details").getJSONObject(0).getString("type"));
        // Formats the charged amount the way the summary shows it, for example 45.5 as "$45.50",
        // with Locale.US so the decimal separator is a dot.
        assertEquals(total, String.format(Locale.US, "$%.2f", done.getJSONObject("transaction_detail").getDouble("amount")));
        assertTrue(texts(open(TransactionStatus.class, paid)).stream().noneMatch(t -> t.contains("amountPayable"))); // analytics text stays hidden
    }

    /**
     * With only a pickup chosen, Search shows the missing-drop alert and starts no screen.
     */
    @Test
    public void searchingWithoutADropStopOnlyAsksForIt() throws Exception {
        openHome();
        pick(R.id.boarding_layout, StopsListActivity.class, s -> chooseRow(s, R.id.listView, "Central Station"));
        view(R.id.search).performClick();
        assertEquals(context().getString(R.string.select_drop_error), alertText());
        // Runs any remaining frames so that a screen started late would still show up in
        // nextStarted.
        frames();
        assertNull(nextStarted());
    }

    /**
     * Intercity trip to Maple Park. The checkout intent and AppController.orderInfo must agree on
     * the route id and price, and the order carries pickup stop 1 and drop stop 2.
     */
    @Test
    public void choosingATripAndItsStopsOpensCheckoutWithThePrice() throws Exception {
        fillIntercity("Central Station", "Maple Park", 4);
        view(R.id.search).performClick();
        SelectRouteActivity results = open(SelectRouteActivity.class, started(SelectRouteActivity.class));
        chooseRoute(routeList(results.getWindow().getDecorView()), 0);

        Intent checkout = started(CheckOutActivity.class);
        assertEquals("$", checkout.getStringExtra("currency"));
        RouteSelectionData trip = checkout.getParcelableExtra("getTaggedData");
        OrderInfo order = AppController.orderInfo;
        assertEquals(trip.getRouteId(), (long) order.getUpId());
        // The 0.001 tolerance is for comparing the two fare doubles.
        assertEquals(trip.getTicketPrice(), order.getTicketPrice(), 0.001);
        assertEquals(Long.valueOf(1), order.getPickupStop().stopId);
        assertEquals(Long.valueOf(2), order.getDropoffStop().stopId);
        assertEquals("Maple Park", order.getDropoffStop().address);
    }

    @Test
    public void selectingWithoutKnownStopsAsksForThemAndPricesNothing() throws Exception {
        // Builds the search state directly, without the home screen: no loyalty points, cache
        // timestamp 0, fresh search data and intercity mode. The stops screen then opens for route
        // 101 with no pickup or drop chosen.
        AppController.getInstance().setLoyaltyPoints(0);
        AppController.getInstance().setCacheTimestamp(0);
        AppController.createSearchData();
        AppController.orderInfo.setIntercity(true);
        PickDropStopSelectionActivity stops = open(PickDropStopSelectionActivity.class,
                new Intent(context(), PickDropStopSelectionActivity.class).putExtra("key", 101L).putExtra("routeName", "Central Station - University Gate"));
        stops.findViewById(R.id.select_route_Layout).performClick();
        assertEquals(context().getString(R.string.select_pick_drop_stop), ShadowToast.getTextOfLatestToast());
        // Lets pending work finish, so nextStarted would catch a screen started after the toast.
        settle();
        assertNull(nextStarted());
    }

    /** An intercity round trip searched on the home screen, a departure row and the first return trip chosen: checkout's intent. */
    public Intent roundTrip(int departRow) throws Exception {
        // The departure is three days on and the return five days on.
        fillIntercity("Central Station", "University Gate", 3);
        pick(R.id.return_date, TimeSquare.class, c -> chooseDate(c, inDays(5)));
        view(R.id.search).performClick();
        SelectTwoWayRouteActivity trips = open(SelectTwoWayRouteActivity.class, started(SelectTwoWayRouteActivity.class));

        RoundTripRouteFragment depart = (RoundTripRouteFragment) fragment(trips, RoundTripRouteFragment.class);
        PickDropStopSelectionActivity out = chooseRoute(routeList(depart.getView()), departRow);
        // Choosing the departure must price the order before the return list is used. The stops
        // screen must be finishing, which hands control back to the two-way results screen.
        waitFor("departure priced", () -> AppController.orderInfo.getTicketPrice() != null && AppController.orderInfo.getTicketPrice() > 0);
        assertTrue(out.isFinishing());

        RoundTripFragment back = (RoundTripFragment) fragment(trips, RoundTripFragment.class);
        chooseRoute(routeList(back.getView()), 0);
        // The return trip's stop screen leads straight to checkout, whose intent is returned for
        // the caller to check.
        return started(CheckOutActivity.class);
    }

    /**
     * The return leg runs from stop 3 back to stop 1, the reverse of the departure. Integer
     * division makes the last check pass for any return trip id from 200 to 299.
     */
    @Test
    public void aRoundTripTakesTheDepartureThenTheReturnTripToCheckout() throws Exception {
        Intent checkout = roundTrip(0);
        assertTrue(checkout.hasExtra("returnGetTaggedData"));
        OrderInfo order = AppController.orderInfo;
        assertTrue(order.isRoundTrip());
        assertEquals(Long.valueOf(3), order.getReturnPickupStop().stopId);
        assertEquals(Long.valueOf(1), order.getReturnDropoffStop().stopId);
        assertTrue(order.getReturnTicketPrice() > 0);
        assertTrue(order.getDownId() / 100 == 2);
    }

    /**
     * The departure tab shows a strip of days. Tapping a day away from the start rebuilds the
     * strip around that day, so a day that was not in the first strip, seven days on, appears.
     */
    @Test
    public void anotherDepartureDateOnARoundTripShowsTheDaysAroundIt() throws Exception {
        fillIntercity("Central Station", "University Gate", 3);
        pick(R.id.return_date, TimeSquare.class, c -> chooseDate(c, inDays(5)));
        view(R.id.search).performClick();
        SelectTwoWayRouteActivity trips = open(SelectTwoWayRouteActivity.class, started(SelectTwoWayRouteActivity.class));
        View depart = fragment(trips, RoundTripRouteFragment.class).getView();
        routeList(depart);
        // Each child of the strip carries its day as a MM/dd/yyyy string in the tag of its
        // date_value view; Locale.US keeps the digits and format fixed.
        ViewGroup strip = depart.findViewById(R.id.date_layout);
        SimpleDateFormat us = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        day(strip, us.format(inDays(4))).performClick(); // its week runs from tomorrow
        waitFor("the week around the new date", () -> day(strip, us.format(inDays(7))) != null);
    }

    /**
     * Returns the strip child whose date_value tag equals the given string, or null when the day
     * is not shown; waitFor at the caller treats null as not ready yet.
     */
    static View day(ViewGroup strip, String date) {
        for (int i = 0; i < strip.getChildCount(); i++)
            if (date.equals(strip.getChildAt(i).findViewById(R.id.date_value).getTag())) return strip.getChildAt(i);
        return null;
    }

    /**
     * Tapping the return date before any departure date shows the depart-date alert and starts no
     * calendar screen.
     */
    @Test
    public void aReturnDateNeedsADepartureDateFirst() throws Exception {
        openHome();
        pick(R.id.boarding_layout, StopsListActivity.class, s -> chooseRow(s, R.id.listView, "Central Station"));
        pick(R.id.deboarding_layout, StopsListActivity.class, s -> chooseRow(s, R.id.listView, "University Gate"));
        view(R.id.return_date).performClick();
        assertEquals(context().getString(R.string.select_depart_error), alertText());
        frames();
        assertNull(nextStarted());
    }

    /**
     * Returns the first fragment of the given class that already has a view; the supplier gives
     * null until the two-way screen has added and laid out that fragment.
     */
    static Fragment fragment(SelectTwoWayRouteActivity activity, Class<?> cls) {
        return (Fragment) waitForValue(cls.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (cls.isInstance(f) && f.getView() != null) return f;
            return null;
        });
    }
}
