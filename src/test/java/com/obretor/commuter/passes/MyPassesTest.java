/*
 * Robolectric tests that drive the app's My Passes screens against a test backend. Each test first
 * makes passes at the backend over HTTP: book() places an order and pays it by card, and
 * cancelAtBackend() or a direct cancellation post changes a pass from outside the app. The test
 * then opens the drawer's My Passes tab with myPasses(), which stores the RecyclerView in the list
 * field that card(), shownOnCard() and uberLink() rely on. From there the tests tap card or detail
 * controls and check the activities started, the dialogs, and the backend state read back through
 * backendPass(). Sign-ins are cached per email in a static map, so repeated backend calls for one
 * rider reuse one session.
 */
package com.obretor.commuter.passes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.*;
import com.obretor.commuter.models.AddOnOrder;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.pay.PayJobsTest;
import com.obretor.commuter.webservices.AppController;
import com.squareup.timessquare.CalendarPickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.booking.PassAdapter;
import app.booking2.CancelledPassesFragment;
import app.booking2.MyPassesFragment;
import app.booking2.PassesFragment;
import app.data.CommuterContract;

/** My Passes (jobs 17-24): list and detail, track, share, cancel and refund, cancel a day, reschedule, add-ons, Uber. */
@RunWith(RobolectricTestRunner.class)
public class MyPassesTest extends JobTestBase {

    /**
     * Zone used to compute "tomorrow" and "next month", so booked dates follow New York's calendar
     * day rather than the machine's default zone.
     */
    static final ZoneId NY = ZoneId.of("America/New_York");
    /**
     * Email to session query string; it is static, so it lives for the whole test JVM and one
     * sign-in per email serves every later call.
     */
    static final Map<String, String> sessions = new HashMap<>();
    /**
     * Set by myPasses() and by tests that build the activity themselves; holds the latest
     * MainActivity built.
     */
    MainActivity main;
    /**
     * The pass list found by myPasses(); card(), shownOnCard() and uberLink() read it, so
     * myPasses() must run before them.
     */
    RecyclerView list;

    /** Trip 101 tomorrow, Central Station to University Gate. */
    static JSONObject intercity() throws Exception {
        // The date is formatted MM/dd/yyyy; the route type, trip id and stop ids select the
        // backend's intercity trip.
        return new JSONObject().put("route_type", "L").put("up_id", 101).put("up_pick_stop_id", 1).put("up_drop_stop_id", 3)
                .put("member_count", 1).put("date", LocalDate.now(NY).plusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
    }

    /** Commuter trips 301 and 401 tomorrow, Hillside to Harbor Point and back. */
    static JSONObject roundTrip() throws Exception {
        // Reuses intercity()'s date so both legs share the same day; the down leg runs the up
        // leg's stops in reverse.
        return new JSONObject().put("route_type", "C").put("up_id", 301).put("up_pick_stop_id", 5).put("up_drop_stop_id", 7)
                .put("down_id", 401).put("down_pick_stop_id", 7).put("down_drop_stop_id", 5).put("member_count", 1).put("date", intercity().get("date"));
    }

    /** Session query of a test user, signed in once per test. */
    static String session(String email) throws Exception {
        // A miss signs in and builds "?userid=…&token=…"; the result is appended straight to a
        // path, so callers write no "?" of their own.
        if (!sessions.containsKey(email))
            sessions.put(email, "?userid=" + signIn(email, "Passes#2024") + "&token=" + backend.sessionToken(email));
        return sessions.get(email);
    }

    /** A pass paid by card, made at the backend the way a paid order is; returns its pass_details entry. */
    static JSONObject book(String email, JSONObject ticket) throws Exception {
        return book(email, ticket, new JSONArray());
    }

    /** The same with add-ons ({id, tripId, qty} each) ordered with the ticket. */
    static JSONObject book(String email, JSONObject ticket, JSONArray addOns) throws Exception {
        // The order is created first, because the payment call needs its order_no.
        JSONObject order = post("chkout/order" + session(email), new JSONObject().put("ticket_detail", ticket).put("addOnOrders", addOns));
        // Card approval is switched on before the transaction post, so the payment in the next
        // call succeeds.
        backend.approveCardPayments(true);
        // Only the first pass_details entry is returned; a ticket booked for one member yields the
        // pass the tests use.
        return post("chkout/trx" + session(email), new JSONObject().put("order_no", order.getString("order_no")).put("card_info",
                new JSONObject().put("holder", "Test Rider").put("number", "4242424242424242").put("code", "123").put("expiry", "12/30")))
                .getJSONArray("pass_details").getJSONObject(0);
    }

    /**
     * Cancels at the backend with refund medium 1 and no app involvement, so a list already loaded
     * in the app still shows the pass as live.
     */
    static void cancelAtBackend(String email, String ref) throws Exception {
        post("chkout/cancel/v1" + session(email), new JSONObject().put("pass_reference", ref).put("refund_medium", 1));
    }

    /** The user's latest pass at the backend. */
    static JSONObject backendPass(String email) throws Exception {
        // Reads the pass list over a plain URL stream; try-with-resources closes the stream even
        // when parsing throws.
        try (InputStream in = new URL(backend.baseUrl() + "/app/wsapi/commuter/pass/list" + session(email)).openStream()) {
            JSONArray list = new JSONObject(new String(in.readAllBytes())).getJSONArray("list");
            // Takes the last entry as the latest pass; an empty list gives index -1, and org.json
            // then throws a JSONException.
            return list.getJSONObject(list.length() - 1);
        }
    }

    /** A finger's tap at the view's middle, handed through the window as a device hands it. */
    static void touch(View v) {
        // getLocationInWindow fills the array with the view's left and top in window coordinates.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre, e.g. a 40×20 view at window (100, 200) is tapped at (120, 210).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events go to the root view, so the normal touch dispatch picks the target by
        // hit-testing, as it does for a real finger.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event keeps the down time t and has its own event time 50 ms later, which makes a
        // short tap rather than a long press.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click that the up event posts run before the caller checks its result.
        frames();
    }

    /** The message of the latest dialog, once one with a message shows. */
    static String dialogText() {
        // Polls until the latest dialog has a non-empty message view; a missing dialog or an empty
        // message gives null, and the wait keeps going.
        return (String) waitForValue("a message", () -> {
            TextView m = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return m == null || m.length() == 0 ? null : m.getText().toString();
        });
    }

    /** Drawer > My Passes; the adapter of tab 0 (upcoming) or 2 (cancelled) once its first page is in. */
    PassAdapter myPasses(int tab) {
        // A fresh activity each call, so a pass booked or cancelled since the last call is fetched
        // anew.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_passes));
        // Waits until the fragment is in the container and its ViewPager exists, because
        // setCurrentItem needs the pager.
        MyPassesFragment passes = (MyPassesFragment) waitForValue("My Passes", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
            return f instanceof MyPassesFragment && ((MyPassesFragment) f).viewPager != null ? f : null;
        });
        passes.viewPager.setCurrentItem(tab);
        // Tab 0 looks for the upcoming page; any other tab number looks for the cancelled page.
        Class<?> page = tab == 0 ? PassesFragment.class : CancelledPassesFragment.class;
        // Scans the pager's child fragments for the page's RecyclerView once an adapter is set,
        // which happens only after the first page of passes loads.
        list = (RecyclerView) waitForValue("pass list", () -> {
            for (Fragment f : passes.getChildFragmentManager().getFragments())
                if (page.isInstance(f) && f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.listView)).getAdapter() != null)
                    return f.getView().findViewById(R.id.listView);
            return null;
        });
        return (PassAdapter) list.getAdapter();
    }

    /** The pass card at a position, bound by the adapter. */
    PassAdapter.PassViewHolder card(PassAdapter adapter, int position) {
        // Builds a new holder with view type 0 and binds it, separate from any view the list
        // draws, so clicks reach the listeners bound for that position.
        PassAdapter.PassViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /** A view of the first card as the list shows it, scrolled into sight as a rider scrolls to it. */
    View shownOnCard(int id) {
        // Lets the list lay out, so findViewByPosition finds the first card.
        frames();
        View card = list.getLayoutManager().findViewByPosition(0);
        View v = card.findViewById(id);
        int y = card.getTop();
        // Adds each ancestor's top between the view and the card. For example, a card at top 0
        // with the view 40 px into a section 300 px down gives a scroll of 340.
        for (View c = v; c != card; c = (View) c.getParent()) y += c.getTop();
        // Scrolls by that offset so the view sits near the list's top edge, where a rider would
        // see it.
        list.scrollBy(0, y);
        frames();
        return v;
    }

    @Test
    public void upcomingPassesListTheBookingAndOpenItsDetail() throws Exception {
        // One booking for a fresh rider, so the upcoming tab should hold exactly one card.
        String ref = book("list@passes.test", intercity()).getString("pass_reference");
        PassAdapter adapter = myPasses(0);
        assertEquals(1, adapter.getItemCount());
        View tab = (View) list.getParent(); // a signed-in rider's tab offers no "Log in"
        assertTrue(list.isShown() && !tab.findViewById(R.id.login).isShown());
        PassAdapter.PassViewHolder card = card(adapter, 0);
        assertEquals(ref, card.referenceNo.getText().toString());
        card.llTicketDetails.performClick(); // Ticket details shows the QR code the stand-in serves
        // The drawable is loaded asynchronously after the click, so the test waits for it instead
        // of reading it at once.
        waitForValue("QR code", () -> card.ivQrCode.getDrawable());
        for (TextView control : new TextView[]{card.rescheduleButton, card.routeTrack, card.shareEta, card.showDetail, card.cancelButton})
            assertTrue(control.length() > 0); // the card's buttons show a word
        // The pass must also be in the local content provider, looked up by its reference; closing
        // the cursor is handled by try-with-resources.
        try (Cursor c = context().getContentResolver().query(CommuterContract.PASSES_URI, null, "pass_reference=?", new String[]{ref}, null)) {
            assertTrue(c.moveToFirst());
        }
        card.showDetail.performClick();
        // open() takes the activity the click started.
        PassDetail detail = open(PassDetail.class);
        assertTrue(texts(detail).contains(ref));
        assertTrue(texts(detail).contains(detail.getString(R.string.cancel_ticket)));
        // assertReachable checks the control can be scrolled into view, not just that it exists.
        assertReachable(detail.findViewById(R.id.cancel)); // in the detail's scroll range
        for (int leg : new int[]{R.id.retrn_pick_see_detail, R.id.retrn_drop_see_detail})
            assertFalse(detail.findViewById(leg).isShown()); // a one-way pass: no return leg
    }

    @Test
    public void aGuestGetsTheSignUpPromptInsteadOfPasses() throws Exception {
        // A pass exists for this email, so an empty list cannot explain the hidden list; only the
        // guest flag can.
        book("guest@passes.test", intercity());
        // commit() writes synchronously, so the flag is stored before the activity reads
        // preferences during setup.
        context().getSharedPreferences("ObreTorCommuterPreferences", 0).edit().putBoolean("isGuestLogin", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_passes));
        View signUp = (View) waitForValue("sign-up prompt", () -> main.findViewById(R.id.signup));
        // The prompt's container is the part that must be visible; the sign-up view alone could
        // sit inside a hidden parent.
        assertEquals(View.VISIBLE, ((View) signUp.getParent()).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void trackShowsTheBusStopsAndDriverOnTheMap() throws Exception {
        // Tracking opens the map for the card's onward trip.
        book("track@passes.test", intercity());
        card(myPasses(0), 0).routeTrack.performClick();
        TripMap map = open(TripMap.class);
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> google[0] = g);
        assertEquals(4, google[0].markers.size()); // the three stops of route 1 and the bus
        // The stop table in the content provider must hold route 101's stops, matching the markers
        // counted above.
        try (Cursor c = map.getContentResolver().query(CommuterContract.STOPS_URI, null, "route_id=101", null, null)) {
            assertEquals(3, c.getCount());
        }
        TextView driver = map.findViewById(R.id.driver_name);
        assertEquals("Sam Ortiz", driver.getText().toString());
        driver.performClick();
        // The driver's id travels to the profile screen as a long extra; the default 0 would show
        // it was missing.
        assertEquals(1L, started(DriverProfile.class).getLongExtra("driver_id", 0));
        book("trackround@passes.test", roundTrip());       // a round trip's card tracks its onward leg before the cutoff day
        card(myPasses(0), 0).routeTrack.performClick();
        // For the round trip, key carries the up trip's id, 301.
        assertEquals(301L, started(TripMap.class).getLongExtra("key", 0));
    }

    @Test
    public void trackingACancelledPassShowsTheBackendsMessage() throws Exception {
        String ref = book("notrack@passes.test", intercity()).getString("pass_reference");
        // The list is loaded before the backend cancel, so the card still offers tracking and the
        // click reaches the backend's refusal.
        PassAdapter adapter = myPasses(0);
        cancelAtBackend("notrack@passes.test", ref);
        card(adapter, 0).routeTrack.performClick();
        assertEquals("No live tracking for this pass", dialogText());
    }

    /** Special needs on a card opens its text below its row, one whole phrase coloured, and a tap mails. */
    static void specialNeedsMail(PassAdapter.PassViewHolder card) {
        // Expands the special-needs section of the card.
        card.llSpecialNeeds.performClick();
        ViewGroup sections = (ViewGroup) card.llSpecialNeeds.getParent(); // each section follows its row
        // The expanded section must be the very next child after its row in their shared parent.
        assertEquals(sections.indexOfChild(card.llSpecialNeeds) + 1, sections.indexOfChild(card.llSpecialNeedsExpand));
        Spanned text = (Spanned) card.tvSpecialNeeds.getText();
        // Takes the first colour span; a text with no span would throw here on index 0.
        ForegroundColorSpan colour = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("tap this text", text.subSequence(text.getSpanStart(colour), text.getSpanEnd(colour)).toString());
        card.tvSpecialNeeds.performClick();
        // The mail goes through a chooser; the real mail intent is its EXTRA_INTENT.
        Intent mail = started("mail", i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("pr@busline.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void shareEtaDirectionsAndTheSpecialNeedsMail() throws Exception {
        String ref = book("share@passes.test", intercity()).getString("pass_reference");
        PassAdapter.PassViewHolder card = card(myPasses(0), 0);
        // Checks the intercity card's policy text and mail link.
        specialNeedsMail(card); // the backend's policy text
        card.shareEta.performClick();
        // The share text must carry the pass reference.
        Intent share = started("share sheet", i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(ref));
        // Directions open a maps URL with the pick-up stop's coordinates as the destination.
        card.ticketPickup.performClick();
        assertEquals("http://maps.google.com/maps?daddr=40.7506,-73.9935",
                started("directions", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        // The first pass is cancelled, so the round-trip pass booked next is the one the tab
        // shows.
        cancelAtBackend("share@passes.test", ref); // then from the detail of a round trip: the onward drop stop
        book("share@passes.test", roundTrip());
        PassAdapter.PassViewHolder commuter = card(myPasses(0), 0);
        specialNeedsMail(commuter); // a commuter pass has its policies too
        commuter.llLuggagePolicy.performClick();
        // The luggage section shows the backend's policy sentence unchanged.
        assertEquals("One bag up to 20 kg in the hold.", commuter.luggagePolicyText.getText().toString());
        card(myPasses(0), 0).showDetail.performClick();
        open(PassDetail.class).findViewById(R.id.share_eta).performClick();
        share = started("share sheet", i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        // The spaces around the stop name make this match a whole word inside the detail's share
        // text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" Harbor Point "));
    }

    @Test
    public void aCancelledPassOffersNoDirectionsTrackingOrAddOns() throws Exception {
        String ref = book("gone@passes.test", intercity()).getString("pass_reference");
        cancelAtBackend("gone@passes.test", ref);
        // Tab 2 is the cancelled page.
        PassAdapter.PassViewHolder card = card(myPasses(2), 0);
        assertEquals(ref, card.referenceNo.getText().toString());
        assertEquals(View.VISIBLE, card.cancelLogo.getVisibility());
        assertEquals(View.GONE, card.ticketPickup.getVisibility());
        for (View control : new View[]{card.routeTrack, card.shareEta, card.rescheduleButton, card.cancelButton}) { // no actions
            boolean shown = true;
            // Walks from the control up to the card root; one hidden ancestor is enough to make
            // the control unseen, e.g. a visible button inside a GONE row counts as hidden.
            for (View v = control; v != card.itemView; v = (View) v.getParent()) shown &= v.getVisibility() == View.VISIBLE;
            assertFalse(shown);
        }
        assertEquals(View.GONE, card.exploreAddOnCard.getVisibility());
    }

    @Test
    public void cancelAPassWithAReasonRefundsToTheWallet() throws Exception {
        String email = "cancel@passes.test";
        book(email, intercity());
        card(myPasses(0), 0).cancelButton.performClick();
        TicketCancellation screen = open(TicketCancellation.class);
        // With the pass paid only by card, the back-to-source note is empty.
        assertEquals("", ((TextView) screen.findViewById(R.id.back_to_source_tv)).getText().toString()); // all to the card
        screen.findViewById(R.id.yes).performClick(); // no reason given
        // Cancelling without a reason shows the validation message and sends nothing, as the
        // unchanged is_cancelled flag below shows.
        assertEquals(screen.getString(R.string.cancelation_validation), dialogText());
        assertEquals(0, backendPass(email).getInt("is_cancelled"));

        ((TextView) screen.findViewById(R.id.enter_reason_textField)).setText("Plans changed");
        // A real touch rather than performClick, so the radio group handles the press as it would
        // on a device.
        touch(screen.findViewById(R.id.radioButton)); // refund to the wallet, a finger on its radio
        screen.findViewById(R.id.yes).performClick();
        Intent status = started(CancellationStatus.class);
        assertTrue(status.getBooleanExtra("is_cancelled", false));
        assertTrue(status.getDoubleExtra("refundAmount", 0) > 0);
        // The refund shown on the status screen must equal the wallet balance the backend now
        // reports, to within 0.001.
        assertEquals(status.getDoubleExtra("refundAmount", 0), backend.walletBalance(email), 0.001);
        assertEquals(1, backendPass(email).getInt("is_cancelled"));

        // a pass paid with that credit and $2.00 by card: back to the source, $2.00 to the card and the rest to the wallet
        activateWallet(email, session(email));
        // credit_used asks the backend to pay first from the wallet; the card pays what remains.
        String order = post("chkout/order" + session(email), new JSONObject().put("ticket_detail", intercity()).put("credit_used", true)).getString("order_no");
        post("chkout/trx" + session(email), new JSONObject().put("order_no", order).put("card_info", new JSONObject().put("number", "4242424242424242")));
        card(myPasses(0), 0).cancelButton.performClick();
        // The note splits the refund between the card part and the wallet part.
        assertEquals("$2.0 will be credited back to your card ending with 4242 in 3-5 business days. The remaining $21.1 will be sent to your wallet instantly.",
                ((TextView) open(TicketCancellation.class).findViewById(R.id.back_to_source_tv)).getText().toString());
    }

    @Test
    public void aGuestsMyPassesKeepTheGuest() {
        // Stores the guest flag and the guest's email before the activity is built.
        context().getSharedPreferences("ObreTorCommuterPreferences", 0).edit().putBoolean("isGuestLogin", true)
                .putString("guestEmail", "guest@passes.test").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_passes));
        // settle() lets the tabs' page requests and any replies finish before the checks.
        settle(); // the tabs ask for their pages with no session
        // The guest email must survive those requests made with no session.
        assertEquals("guest@passes.test", context().getSharedPreferences("ObreTorCommuterPreferences", 0).getString("guestEmail", null));
        assertTrue(texts(main).contains(main.getString(R.string.no_passes))); // the empty tab says so
    }

    /** The first weekday (a day the commuter trips run) on or after the day. */
    static LocalDate weekday(LocalDate day) {
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) day = day.plusDays(1);
        return day;
    }

    /** Picks the day in the cancel-a-day calendar as a tap does and confirms its cancellation; returns the picked date. */
    static Date cancelDay(CancelDatePass screen, LocalDate day) throws Exception {
        // clear() zeroes every field, so the Date is midnight of the day rather than carrying the
        // current time.
        Calendar pick = Calendar.getInstance();
        pick.clear();
        // Calendar months count from 0, so the LocalDate month value is lowered by one (March, 3,
        // becomes 2).
        pick.set(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        CalendarPickerView calendar = screen.findViewById(R.id.calendar_view);
        // Selecting the date on its own does not run the screen's date handling.
        calendar.selectDate(pick.getTime());
        Field tap = CalendarPickerView.class.getDeclaredField("dateListener"); // what a tap on the day reports
        tap.setAccessible(true);
        ((CalendarPickerView.OnDateSelectedListener) tap.get(calendar)).onDateSelected(pick.getTime());
        screen.findViewById(R.id.cancel_action).performClick();
        // Lets the confirmation dialog show before its yes button is pressed.
        frames();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // Waits for the transaction status screen, the sign that the cancellation finished.
        started(TransactionStatus.class);
        return pick.getTime();
    }

    @Test
    public void cancelOneDayOfAMonthPass() throws Exception {
        String email = "day@passes.test";
        // A pass for the whole of next month, so every picked day lies in the future.
        YearMonth next = YearMonth.now(NY).plusMonths(1);
        book(email, new JSONObject().put("route_type", "C").put("up_id", 301).put("up_pick_stop_id", 5).put("up_drop_stop_id", 7)
                .put("member_count", 1).put("month", next.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + "," + next.getYear()));
        PassAdapter adapter = myPasses(0);
        card(adapter, 0).showDetail.performClick();
        open(PassDetail.class).findViewById(R.id.canceltrip).performClick();
        CancelDatePass screen = open(CancelDatePass.class);
        screen.findViewById(R.id.cancel_action).performClick(); // no date chosen
        // Pressing cancel with no date picked only shows a toast.
        assertEquals(screen.getString(R.string.cancel_date_select_toast), ShadowToast.getTextOfLatestToast());

        // The month's first weekday, a day the commuter trip runs.
        LocalDate day = weekday(next.atDay(1));
        Date picked = cancelDay(screen, day);
        JSONArray cancelled = backendPass(email).getJSONArray("cancelledDates");
        assertEquals(1, cancelled.length());
        // The backend stores the day in ISO form, the same text LocalDate.toString() gives.
        assertEquals(day.toString(), cancelled.getJSONObject(0).getString("cancel_date"));
        assertTrue(backend.walletBalance(email) > 0);
        card(adapter, 0).showDetail.performClick(); // the day shows as cancelled and is offered no more
        PassDetail detail = open(PassDetail.class);
        // The detail lists the cancelled day as day-of-month then the short month name in the
        // default locale.
        assertTrue(texts(detail).contains(day.getDayOfMonth() + " " + day.getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault())));
        detail.findViewById(R.id.canceltrip).performClick();
        CancelDatePass again = open(CancelDatePass.class);
        // selectDate returns false for a date the calendar no longer offers, so the cancelled day
        // cannot be picked again.
        assertFalse(((CalendarPickerView) again.findViewById(R.id.calendar_view)).selectDate(picked));
        // A second cancellation on the next weekday; the check below shows the first day still
        // cannot be picked.
        cancelDay(again, weekday(day.plusDays(1)));  // a second day: the first stays cancelled, not offered again
        card(adapter, 0).showDetail.performClick();
        open(PassDetail.class).findViewById(R.id.canceltrip).performClick();
        assertFalse(((CalendarPickerView) open(CancelDatePass.class).findViewById(R.id.calendar_view)).selectDate(picked));
    }

    @Test
    public void aCancelledDayStaysShownAfterTheNextPageOfPassesLoads() throws Exception {
        String email = "pages@passes.test";
        YearMonth next = YearMonth.now(NY).plusMonths(1);
        JSONObject month = new JSONObject().put("route_type", "C").put("up_id", 301).put("up_pick_stop_id", 5).put("up_drop_stop_id", 7)
                .put("member_count", 1).put("month", next.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + "," + next.getYear());
        String ref = book(email, month).getString("pass_reference");
        LocalDate day = weekday(next.atDay(1));
        // The day is cancelled through the backend's cancellation call, with no app screen
        // involved.
        post("commuter/cancellation" + session(email), new JSONObject().put("pass_reference", ref)
                .put("dates", new JSONArray().put(new JSONObject().put("route_id", 301).put("cancel_date", day.toString()))));
        for (int i = 0; i < 5; i++) book(email, month); // six passes: two pages of five
        PassAdapter adapter = myPasses(0);
        // An oversized scroll reaches the list's end whatever the card heights.
        list.scrollBy(0, 100000); // to the end of the first page, where Load more shows
        frames();
        View more = ((View) list.getParent()).findViewById(R.id.loadMoreOr);
        assertTrue(more.isShown());
        more.performClick();
        // The second page adds the sixth pass to the same adapter.
        waitFor("the second page", () -> adapter.getItemCount() == 6);
        card(adapter, 0).showDetail.performClick();
        // Card 0's detail must still list the cancelled day after the second page loads.
        assertTrue(texts(open(PassDetail.class)).contains(day.getDayOfMonth() + " " + day.getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault())));
    }

    @Test
    public void rescheduleShowsTheBookingAndSearchesNewTrips() throws Exception {
        // The booking has one named passenger and one add-on (id 1, trip 101, quantity 1), so the
        // rescheduled pass has both to carry over.
        String ref = book("resched@passes.test", intercity().put("passengers", new JSONArray().put(new JSONObject().put("name", "Test Rider")
                .put("country_code", "+1").put("phone", "2015550123"))), new JSONArray().put(new JSONObject().put("id", 1).put("tripId", 101).put("qty", 1)))
                .getString("pass_reference");
        card(myPasses(0), 0).rescheduleButton.performClick();
        RescheduleActivity screen = open(RescheduleActivity.class);
        assertTrue(texts(screen).contains(ref));
        assertTrue(texts(screen).contains("Central Station"));
        screen.findViewById(R.id.continue_btn).performClick();
        SelectRouteActivity results = open(SelectRouteActivity.class);
        // The reschedule screen passes the original booking on to the trip search as the
        // rescheduledData extra.
        assertTrue(results.getIntent().getStringExtra("rescheduledData").contains(ref));
        ViewGroup strip = results.findViewById(R.id.date_layout);
        assertTrue(strip.getChildCount() > 1);
        // The date strip's last entry is used; the day it stands for is its tag.
        View other = strip.getChildAt(strip.getChildCount() - 1); // a later day than the booked one
        String day = (String) other.findViewById(R.id.date_value).getTag();
        other.performClick();
        // The search for the new day has finished once the shared order info holds that travel
        // date.
        waitFor("trips of " + day, () -> day.equals(AppController.orderInfo.getTravelDate()));
        ListView trips = results.findViewById(R.id.route_list);
        // Builds the first result row from the list's adapter and clicks it.
        View row = trips.getAdapter().getView(0, null, trips);
        row.performClick();
        open(PickDropStopSelectionActivity.class).findViewById(R.id.select_route_Layout).performClick();
        Intent checkout = started(CheckOutActivity.class);
        RouteSelectionData trip = checkout.getParcelableExtra("getTaggedData");
        // The row's price must be the order price with two decimals, e.g. 12.5 shows as "$12.50".
        assertEquals(((TextView) row.findViewById(R.id.pass_amount)).getText().toString(), String.format("$%.2f", AppController.orderInfo.getTicketPrice()));
        assertEquals(trip.getTicketPrice(), AppController.orderInfo.getTicketPrice(), 0.001);
        // Runs the checkout built from the started intent, then the payment summary step, to reach
        // the payment screen.
        PaymentScreenActivity payment = PayJobsTest.pay(PayJobsTest.summary(Robolectric.buildActivity(CheckOutActivity.class, checkout).setup().get()));
        // Approval is set before the card is entered, so the payment is accepted.
        backend.approveCardPayments(true);                 // (checkout adds the offered pass: paid by card)
        PayJobsTest.enterCard(payment);
        started(TransactionStatus.class);
        // The latest backend pass is the new one; its add-on list must hold the bag a single time,
        // not once per booking.
        JSONArray bags = backendPass("resched@passes.test").getJSONArray("addOns"); // the new pass carries the bag once
        assertEquals(1, bags.length());
        assertEquals(1, bags.getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void rescheduleOfACancelledPassShowsTheBackendsMessage() throws Exception {
        String ref = book("noresched@passes.test", intercity()).getString("pass_reference");
        PassAdapter adapter = myPasses(0);
        cancelAtBackend("noresched@passes.test", ref);
        card(adapter, 0).rescheduleButton.performClick();
        assertEquals("This booking can't be rescheduled", dialogText());
    }

    @Test
    public void buyALuggageAddOnForABookedPass() throws Exception {
        // The booking's order_id is what the add-on payment must refer to.
        JSONObject pass = book("luggage@passes.test", intercity());
        myPasses(0);
        // Scrolls the first card until its explore-add-ons control is in view, then taps it.
        View explore = shownOnCard(R.id.explore_add_on_cv);
        assertReachable(explore); // the card shows its word
        explore.performClick();
        // Set before the add-on screen opens, so its spinner sends selection events as on a
        // device; it is cleared once payment starts, so the setting does not carry on in the JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selection events as a device sends them
        LuggageAddOnsPaymentSummary screen = open(LuggageAddOnsPaymentSummary.class);
        PayJobsTest.pickExtraBag(screen);
        assertReachable(screen.findViewById(R.id.payable_amount_tv));
        screen.findViewById(R.id.pay_now).performClick();
        Intent pay = started(PaymentScreenActivity.class);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The add-on payment refers to the pass's order through the addOnOrderId extra.
        assertEquals(pass.getLong("order_id"), pay.getIntExtra("addOnOrderId", 0));
        // Index 1 is the paid bag; index 0 is the free one.
        AddOnOrder bag = pay.<AddOnOrder>getParcelableArrayListExtra("addOnOrderList").get(1); // after the free bag
        assertEquals(1, bag.getAddOnId());
        assertEquals(101, bag.getTripId());
        assertEquals(1, bag.getQuantity());
    }

    /** The Uber link of the first pass for a stop: 1, 2 the onward pick-up and drop stops, 3, 4 the return ones. */
    String uberLink(int stop) {
        // Reads the list field, so myPasses() must have run; a fresh card holder is bound for
        // position 0 on each call.
        card((PassAdapter) list.getAdapter(), 0).uberBookLayout.performClick();
        BookUberPopup popup = open(BookUberPopup.class);
        // Maps stop 1–4 to its layout through the array, e.g. stop 4 is index 3, the return drop
        // stop.
        popup.findViewById(new int[]{R.id.upPickLayout, R.id.upDropLayout, R.id.downPickLayout, R.id.downDropLayout}[stop - 1]).performClick();
        popup.findViewById(R.id.schedule_uber_ride).performClick();
        // The ride link is the data of the VIEW intent the schedule button starts.
        return started("uber link", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString();
    }

    @Test
    public void bookUberToThePickupStop() throws Exception {
        String ref = book("uber@passes.test", intercity()).getString("pass_reference");
        myPasses(0);
        assertReachable(shownOnCard(R.id.uber_book_layout)); // the card shows its word
        String link = uberLink(1);
        // The link goes to the ride service's mobile universal-link address.
        assertTrue(link.startsWith("https://m.uber.com/ul/?"));
        // Stop 1 is the onward pick-up stop, so the ride's drop-off is set to it.
        assertTrue(link.contains("dropoff[latitude]=40.7506&dropoff[longitude]=-73.9935"));
        // Stop 2 is the onward drop stop, so the ride starts there, with the stop's name as the
        // pick-up nickname.
        assertTrue(uberLink(2).contains("pickup[latitude]=41.7658&pickup[longitude]=-75.338&pickup[nickname]=University Gate&"));
        cancelAtBackend("uber@passes.test", ref); // then a round trip, Hillside to Harbor Point and back
        book("uber@passes.test", roundTrip());
        myPasses(0);
        // The round trip's onward drop is Harbor Point.
        assertTrue(uberLink(2).contains("pickup[nickname]=Harbor Point&"));
        // Stop 4 is the return drop stop, Hillside, used as the ride's pick-up.
        assertTrue(uberLink(4).contains("pickup[latitude]=40.861&pickup[longitude]=-74.06&pickup[nickname]=Hillside&"));
    }

    @Test
    public void uberForAnUnknownPassOffersNoStop() {
        // Opens the ride popup directly with an order id that has no pass.
        BookUberPopup popup = Robolectric.buildActivity(BookUberPopup.class,
                new Intent(context(), BookUberPopup.class).putExtra("upOrderId", 424242L)).setup().get();
        // The popup shows its error section and hides the schedule button.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.schedule_uber_ride).getVisibility());
    }
}
