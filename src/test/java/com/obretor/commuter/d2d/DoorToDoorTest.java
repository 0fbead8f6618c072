/*
 * Runs the door-to-door cab flows end to end: a card-paid pass is created over HTTP against the
 * backend from JobTestBase and synced into the app's passes table. The test then opens each screen
 * (ride details, address, summary, payment, status, cab details, cancel) from the intent the
 * previous screen started. The helpers build on one another in a fixed order. session signs in and
 * yields the query string, paidPass orders and pays a pass and waits for its cab_available column
 * to read "1", and bookedCab prices and pays a cab on that pass and waits for "2". The cancel
 * tests share cabDetails and cancelDialog and check the backend's cab/details reply as well as
 * what the screens show.
 */
package com.obretor.commuter.d2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CreditCardFormActivity;
import com.obretor.commuter.activity.DToDCabDetailActivity;
import com.obretor.commuter.activity.DToDCancelActivity;
import com.obretor.commuter.activity.DToDCanceledActivity;
import com.obretor.commuter.activity.DToDDetailActivity;
import com.obretor.commuter.activity.DToDTransactionStatus;
import com.obretor.commuter.activity.DToDTripMap;
import com.obretor.commuter.activity.DToDTripSummary;
import com.obretor.commuter.activity.DToDUserDetailActivity;
import com.obretor.commuter.activity.DTODPaymentScreenActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.TripMap;
import com.obretor.commuter.models.TripBooking;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import app.booking3.PassSyncer;
import app.data.CommuterContract;
import app.places.PlacesAutoCompleteAdapter;
import app.util.AppUtils;

/** Door-to-door cab (jobs 25-26): book a first-mile cab for a pass; view, track and cancel it. */
@RunWith(RobolectricTestRunner.class)
public class DoorToDoorTest extends JobTestBase {

    /**
     * The pickup address used across every test; assertions compare it verbatim with the first
     * suggestion, the summary, the backend's ride address and the cancelled screen, so all of them
     * change together if it changes.
     */
    static final String ELM = "12 Elm Street, Metro City, NY, USA";
    /**
     * Built once when the class loads and sent as card_info by every pay call.
     */
    static final JSONObject CARD = card();

    /**
     * Each put can throw a checked JSONException, which a static field initializer cannot declare,
     * hence the wrapping method.
     */
    static JSONObject card() {
        try {
            return new JSONObject().put("holder", "Test Rider").put("number", "4242424242424242").put("code", "123")
                    .put("expiry", "1230").put("zip", "10001");
        } catch (Exception e) {
            // Rethrown unchecked so a bad card object fails class initialisation instead of
            // leaving CARD null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Produces "?userid=<id>&token=<token>", which callers append to endpoint paths. Java
     * evaluates the operands left to right, so signIn runs before the token is looked up for the
     * same email.
     */
    static String session(String email) throws Exception {
        return "?userid=" + signIn(email, "Cabs#2024") + "&token=" + backend.sessionToken(email);
    }

    /**
     * Switches card approval on and then posts the checkout for the given order's order_no.
     * Approval is left on, so each caller switches it off again after the call.
     */
    static JSONObject pay(String q, JSONObject order) throws Exception {
        backend.approveCardPayments(true);
        return post("chkout/trx" + q, new JSONObject().put("order_no", order.getString("order_no")).put("card_info", CARD));
    }

    /** A card-paid pass on trip 101 tomorrow from Central Station (a door-to-door stop), synced into the app. */
    static String paidPass(String q) throws Exception {
        // One member on trip 101 from stop 1 to stop 3, dated tomorrow in New York time with a
        // two-digit month, two-digit day and four-digit year, so the date does not depend on the
        // machine's zone.
        JSONObject ticket = new JSONObject().put("route_type", "L").put("up_id", 101).put("up_pick_stop_id", 1)
                .put("up_drop_stop_id", 3).put("member_count", 1).put("date", LocalDate.now(ZoneId.of("America/New_York"))
                        .plusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
        // The order is created first, and its reply supplies the order_no that pay needs. The pass
        // reference is read from the first pass_details entry of the payment reply.
        String ref = pay(q, post("chkout/order" + q, new JSONObject().put("ticket_detail", ticket).put("client_id", "2")))
                .getJSONArray("pass_details").getJSONObject(0).getString("pass_reference");
        // Approval is switched back off so it covers only this payment; later payments in a test,
        // such as the card form result in bookFirstMileCab, turn it on again themselves.
        backend.approveCardPayments(false);
        // "1" is the value the app stores once the pass can take a cab booking; the helper returns
        // only after the synced row shows it.
        sync(ref, "1");
        return ref;
    }

    /** The app's pass sync, until the pass shows that cab state. */
    static void sync(String ref, String cabAvailable) {
        // Starts the app's own pass fetch, then polls the passes table until the row's
        // cab_available column equals the expected value. For example, "2" is expected after
        // bookedCab has paid for a cab.
        new PassSyncer(context()).fetchPasses();
        waitFor("pass " + ref + " cab " + cabAvailable, () -> cabAvailable.equals(pass(ref, "cab_available")));
    }

    /**
     * Reads one column of the pass row matched by pass_reference.
     */
    static String pass(String ref, String column) {
        try (Cursor c = context().getContentResolver().query(CommuterContract.PASSES_URI, new String[]{column},
                "pass_reference=?", new String[]{ref}, null)) {
            // A null cursor or an empty result yields null, so a waitFor comparison such as
            // "1".equals(...) stays false until the synced row appears.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Issues a plain GET under /app/wsapi/ on the backend's base URL; the endpoint string carries
     * its own query parameters.
     */
    static JSONObject get(String endpoint) throws Exception {
        try (InputStream in = new URL(backend.baseUrl() + "/app/wsapi/" + endpoint).openStream()) {
            // The whole body is read and parsed as one JSON object, so a non-JSON reply fails the
            // test here.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A pass with a paid cab from 12 Elm Street to its pickup stop, booked through the backend; returns the pass ref. */
    static String bookedCab(String q) throws Exception {
        // The pass must be synced first, because the cab order below refers to its reference.
        String ref = paidPass(q);
        // Prices a drop ("D") ride to stop 1 from the given coordinates; the first entry of the
        // fares array provides the fare id used in the order.
        JSONObject fare = post("cab/pricing" + q, new JSONObject().put("fares", new JSONArray().put(new JSONObject()
                .put("lat", 40.7555).put("lon", -73.9870).put("stopId", 1).put("pickDropType", "D"))))
                .getJSONArray("fares").getJSONObject(0);
        // The order repeats the pricing request's coordinates, stop and pickDropType and cites its
        // fareId, and is then paid through the same checkout as the pass.
        pay(q, post("cab/order" + q, new JSONObject().put("creditUsed", false).put("contactPerson", "Test Rider")
                .put("contactNumber", "5550123").put("clientId", 2).put("cabOrder", new JSONArray().put(new JSONObject()
                        .put("passRef", ref).put("tripId", 101).put("stopId", 1).put("seats", 1).put("luggage", 0)
                        .put("rideLat", 40.7555).put("rideLong", -73.9870).put("fareId", fare.getLong("id"))
                        .put("rideLocation", ELM).put("pickDropType", "D")))));
        // Approval is switched off again, as in paidPass.
        backend.approveCardPayments(false);
        // Returns only after the app's pass row shows "2", which later helpers such as cabDetails
        // need for pick_booking_id to be present.
        sync(ref, "2");
        return ref;
    }

    /**
     * Casts the view to TextView, so an id that names some other view type throws
     * ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Pass card "door-to-door" > ride details > "book now": the address screen. */
    static DToDUserDetailActivity addressScreen(String ref) {
        // Opens ride details the way the pass card does, passing the pass reference and the "My
        // Passes" screen name as extras.
        DToDDetailActivity detail = open(DToDDetailActivity.class, new Intent(context(), DToDDetailActivity.class)
                .putExtra("PASS_REF_ONE", ref).putExtra("SCREEN_NAME", "My Passes").putExtra("isShowBookPassCall", true));
        // nsv_main turns visible once the details have loaded; the assertions below would
        // otherwise read empty views.
        waitFor("ride details", () -> detail.findViewById(R.id.nsv_main).getVisibility() == View.VISIBLE);
        // The expected text includes a line break between the two parts of the message.
        assertEquals("SAVE MONEY ON YOUR RIDE TO \nCentral Station BUS STOP", text(detail, R.id.tv_location_text));
        detail.findViewById(R.id.btn_submit).performClick();
        // started(...) yields the intent the details screen launched, which is then used to build
        // the address screen.
        DToDUserDetailActivity user = open(DToDUserDetailActivity.class, started(DToDUserDetailActivity.class));
        assertEquals("PICK UP IN Central Station", text(user, R.id.tv_begnning_trip));
        // The arrival field arrives prefilled with the stop's description.
        assertEquals("Gate 4, Main Hall", text(user, R.id.et_arrive_location));
        ((TextView) user.findViewById(R.id.et_passenger_phone_no)).setText("5550123");
        // With the phone filled in, the pickup address is the only empty field left, which
        // emptyAddressIsNotPriced relies on.
        return user;
    }

    @Test
    public void bookFirstMileCab() throws Exception {
        String ref = paidPass(session("d2d-book@example.com"));
        DToDUserDetailActivity user = addressScreen(ref);

        // The pickup field's adapter fetches suggestions for the typed text.
        AutoCompleteTextView pickUp = user.findViewById(R.id.et_pick_up_location);
        pickUp.setText("Elm");
        PlacesAutoCompleteAdapter places = (PlacesAutoCompleteAdapter) pickUp.getAdapter();
        // Suggestions arrive asynchronously, so the test waits for at least one row before reading
        // row 0.
        waitFor("address suggestions", () -> places.getCount() > 0);
        assertEquals(ELM, ((TextView) places.getView(0, null, null).findViewById(R.id.item_auto_complete_list_tv)).getText().toString());
        pickUp.setText(places.getItem(0));   // what choosing the suggestion writes into the field
        assertEquals(ELM, pickUp.getText().toString());
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] summaryIntent = new Intent[1];
        // The click is retried until a summary intent appears, since the typed address may not be
        // located yet on the first attempts.
        waitFor("address located", () -> {
            user.findViewById(R.id.btn_submit).performClick();
            // Each attempt drains every started intent, so earlier intents cannot be mistaken for
            // the summary launch.
            for (Intent i = nextStarted(); i != null; i = nextStarted())
                if (i.getComponent().getClassName().equals(DToDTripSummary.class.getName())) summaryIntent[0] = i;
            return summaryIntent[0] != null;
        });

        DToDTripSummary summary = open(DToDTripSummary.class, summaryIntent[0]);
        // ll_departure becomes visible once the cab fare has been fetched.
        waitFor("cab fare", () -> summary.findViewById(R.id.ll_departure).getVisibility() == View.VISIBLE);
        assertEquals(ELM, text(summary, R.id.tv_departure_pick_address));
        // The displayed price is kept for two checks: the pay button's label, and the backend's
        // paidAmount formatted as "$%.2f" (12.5 gives "$12.50").
        String price = text(summary, R.id.tv_payable_amount);
        assertEquals("Proceed to Pay (" + price + ")", text(summary, R.id.btn_submit));
        summary.findViewById(R.id.btn_submit).performClick();

        DTODPaymentScreenActivity payment = open(DTODPaymentScreenActivity.class, started(DTODPaymentScreenActivity.class));
        // The payment screen starts the card form; its result is delivered directly below instead
        // of running that form.
        Intent cardForm = started(CreditCardFormActivity.class);
        backend.approveCardPayments(true);
        // Approval must be on before the result arrives, because the payment is submitted in
        // response to it.
        shadowOf(payment).receiveResult(cardForm, Activity.RESULT_OK, new Intent().putExtra("holder", "Test Rider")
                .putExtra("cardNumber", "4242424242424242").putExtra("cvv", "123").putExtra("zip", "10001").putExtra("expiry", "1230"));
        DToDTransactionStatus status = open(DToDTransactionStatus.class, started(DToDTransactionStatus.class));
        // Switched off only after the status screen has been started.
        backend.approveCardPayments(false);
        assertTrue(texts(status).contains("PICK UP IN Central Station"));
        status.findViewById(R.id.btn_submit).performClick();
        // Leaving the status screen returns to the main screen flagged as coming from a newly
        // generated pass.
        assertTrue(started(MainActivity.class).getBooleanExtra("isPassGeneratedCall", false));

        // The app learns of the booking through its pass sync, which moves cab_available to "2"
        // and fills pick_booking_id.
        waitFor("pass shows the booked cab", () -> "2".equals(pass(ref, "cab_available")));
        // The cab is looked up by the booking id the app stored, which ties the backend record to
        // the pass shown in the app.
        JSONObject cab = get("cab/details?booking_id=" + pass(ref, "pick_booking_id") + "&pass_ref=" + ref);
        JSONObject ride = cab.getJSONArray("rideDetails").getJSONObject(0);
        assertEquals("BOOKED", cab.getString("status"));
        assertEquals(ELM, ride.getString("address"));
        assertEquals(price, String.format("$%.2f", ride.getDouble("paidAmount")));
    }

    @Test
    public void emptyAddressIsNotPriced() throws Exception {
        // The pickup field stays empty while the phone and arrival fields are filled.
        DToDUserDetailActivity user = addressScreen(paidPass(session("d2d-empty@example.com")));
        user.findViewById(R.id.btn_submit).performClick();
        assertEquals(user.getString(R.string.fill_all_details), ShadowToast.getTextOfLatestToast());
        // Pending work is allowed to finish before the launched intents are checked, so a late
        // summary launch would still be caught.
        settle();
        // Drains every started intent and fails if any of them targets the trip summary.
        for (Intent i = nextStarted(); i != null; i = nextStarted())
            assertFalse(i.getComponent().getClassName().equals(DToDTripSummary.class.getName()));
    }

    /**
     * Builds the booking the summary receives directly, skipping the address screen, with an
     * outbound drop ("D") and a return pickup ("P") at stop 1.
     */
    @Test
    public void aRoundTripPricesItsReturnRide() throws Exception {
        // what the address screen hands the summary for a ride to Central Station and one back to 400 Park Avenue
        TripBooking trip = new TripBooking();
        trip.setPickUpLocation(ELM);
        trip.setArriveLocation("Gate 4, Main Hall");
        trip.setPickDropType("D");
        trip.setAdultCount(1);
        trip.setLatitude(40.7555);
        trip.setLongitude(-73.9870);
        trip.setNoOfPassengers(1);
        trip.setTime("Jan 05, 2030 | 07:00 AM");
        trip.setReturnPickUpLocation("Gate 4, Main Hall");
        trip.setReturnArriveLocation("400 Park Avenue, Metro City, NY, USA");
        trip.setReturnPickDropType("P");
        trip.setReturnStopId(1);
        trip.setReturnLatitude(40.7614);
        trip.setReturnLongitude(-73.9718);
        trip.setReturnNoOfPassengers(1);
        trip.setReturnTime("Jan 05, 2030 | 06:00 PM");
        // RESPONSE is an empty JSON object, so the summary gets nothing beyond the booking itself.
        DToDTripSummary summary = open(DToDTripSummary.class, new Intent(context(), DToDTripSummary.class)
                .putExtra("D_TO_D_DATA", trip).putExtra("isShowBookPassCall", true).putExtra("RESPONSE", "{}"));
        // ll_return appears only once the return leg has been priced.
        waitFor("cab fares", () -> summary.findViewById(R.id.ll_return).getVisibility() == View.VISIBLE);
        // Prices the return leg independently through the backend, with the same coordinates, stop
        // and type, to get the expected figure.
        double back = post("cab/pricing", new JSONObject().put("fares", new JSONArray().put(new JSONObject()
                .put("lat", 40.7614).put("lon", -73.9718).put("stopId", 1).put("pickDropType", "P"))))
                .getJSONArray("fares").getJSONObject(0).getDouble("price");
        // The expected text is built with the app's own two-decimal formatter, so both sides round
        // the same way.
        assertEquals("$" + AppUtils.formatTwoDecimals(back), text(summary, R.id.tv_return_cost));
    }

    /** Pass card "booked" > cab details, once they are in. */
    static DToDCabDetailActivity cabDetails(String ref) {
        // The booking id comes from the synced pass row, so the pass must already show the booked
        // cab.
        DToDCabDetailActivity detail = open(DToDCabDetailActivity.class, new Intent(context(), DToDCabDetailActivity.class)
                .putExtra("BookingId", pass(ref, "pick_booking_id")).putExtra("PASS_REF_ONE", ref).putExtra("isShowBookPassCall", true));
        // ll_cab_details becomes visible only after the booking details have arrived from the
        // backend.
        waitFor("cab details", () -> detail.findViewById(R.id.ll_cab_details).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Cab details > "cancel ride" > "cancel ride": the confirmation dialog. */
    static Dialog cancelDialog(DToDCabDetailActivity detail) {
        // The first "cancel ride" button sits on the details screen and opens the cancel screen.
        detail.findViewById(R.id.btn_submit).performClick();
        DToDCancelActivity cancel = open(DToDCancelActivity.class, started(DToDCancelActivity.class));
        // The second button, on the cancel screen, raises the confirmation dialog.
        cancel.findViewById(R.id.btn_submit).performClick();
        // Returns whichever dialog was shown most recently, which is the confirmation dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void viewTrackAndCancelCab() throws Exception {
        String email = "d2d-cancel@example.com";
        // bookingId is read after bookedCab has returned, because only then has the sync filled
        // pick_booking_id.
        String ref = bookedCab(session(email)), bookingId = pass(ref, "pick_booking_id");
        DToDCabDetailActivity detail = cabDetails(ref);
        assertEquals(ELM, text(detail, R.id.tv_pick_up_location));
        assertEquals("Central Station", text(detail, R.id.tv_drop_up_location));
        // The cab number is the booking id with a "CAB-" prefix; booking 57, for example, shows
        // "CAB-57".
        assertEquals("CAB-" + bookingId, text(detail, R.id.tv_cab_number));

        detail.findViewById(R.id.tv_track_cab).performClick();
        DToDTripMap map = open(DToDTripMap.class, started(DToDTripMap.class));
        // The map screen loads the tracking page for this booking into its WebView.
        assertEquals("https://cabs.partner.example/client/job-map?job=" + bookingId,
                shadowOf((WebView) map.findViewById(R.id.wv_map)).getLastLoadedUrl());
        assertTrue(texts(map).contains("CAB-" + bookingId));
        // The "track bus" button appears only after a delay, so the test waits for it before
        // tapping.
        waitFor("track bus", () -> map.findViewById(R.id.btn_track_bus).getVisibility() == View.VISIBLE);
        map.findViewById(R.id.btn_track_bus).performClick();
        // Tracking the bus opens TripMap for the same pass.
        assertEquals(ref, started(TripMap.class).getStringExtra("passReference"));

        // The details activity opened earlier is reused, so the cancel flow starts from the same
        // screen instance.
        Dialog dialog = cancelDialog(detail);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_cancel_message)).getText().toString()
                .startsWith("Cancel your ride to Central Station on "));
        dialog.findViewById(R.id.btn_cancel_yes).performClick();
        DToDCanceledActivity canceled = open(DToDCanceledActivity.class, started(DToDCanceledActivity.class));
        assertTrue(texts(canceled).contains(ELM));
        // The backend marks the booking CANCELLED once "yes" has been tapped.
        assertEquals("CANCELLED", get("cab/details?booking_id=" + bookingId + "&pass_ref=" + ref).getString("status"));
        // The wallet of this test's own account must equal the ride's paidAmount within 0.001,
        // meaning the fare went back to the wallet.
        assertEquals(get("cab/details?booking_id=" + bookingId).getJSONArray("rideDetails").getJSONObject(0)
                .getDouble("paidAmount"), backend.walletBalance(email), 0.001);
        // After cancellation the pass returns to "1", so a new cab can be booked on it.
        waitFor("pass can book a cab again", () -> "1".equals(pass(ref, "cab_available")));
    }

    @Test
    public void keepingTheRideLeavesItBooked() throws Exception {
        String ref = bookedCab(session("d2d-keep@example.com"));
        Dialog dialog = cancelDialog(cabDetails(ref));
        // "No" must close the dialog without cancelling the ride.
        dialog.findViewById(R.id.btn_cancel_no).performClick();
        assertFalse(dialog.isShowing());
        // Pending work is allowed to run so that any cancel request or screen launch would have
        // happened before the checks.
        settle();
        assertEquals("BOOKED", get("cab/details?booking_id=" + pass(ref, "pick_booking_id")).getString("status"));
        // Fails if any started intent targets the cancelled screen.
        for (Intent i = nextStarted(); i != null; i = nextStarted())
            assertFalse(i.getComponent().getClassName().equals(DToDCanceledActivity.class.getName()));
    }

    @Test
    public void refusedCancelDoesNotShowTheRideCancelled() throws Exception {
        String ref = bookedCab(session("d2d-refused@example.com")), bookingId = pass(ref, "pick_booking_id");
        Dialog dialog = cancelDialog(cabDetails(ref));
        // The ride is cancelled behind the app's back, using the cancelToken from the details, so
        // the app's own cancel request is refused.
        post("cab/cancel", new JSONObject().put("booking_id", bookingId)
                .put("cancelToken", get("cab/details?booking_id=" + bookingId).getString("cancelToken")));
        dialog.findViewById(R.id.btn_cancel_yes).performClick();
        // The latest dialog is the confirmation dialog until the refusal popup replaces it, and
        // only the popup has error_msg.
        waitFor("refusal popup", () -> ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null);
        // Refusal must not lead to the cancelled screen.
        for (Intent i = nextStarted(); i != null; i = nextStarted())
            assertFalse(i.getComponent().getClassName().equals(DToDCanceledActivity.class.getName()));
    }

    @Test
    public void cancelRideTappedBeforeTheDetailsArriveIsIgnored() throws Exception {
        // Activity creation stops at resume without idling the main looper, so the details request
        // stays unanswered when the button is tapped.
        String ref = bookedCab(session("d2d-early@example.com")), bookingId = pass(ref, "pick_booking_id");
        // created and resumed, the main looper not run yet: the details request is still unanswered
        DToDCabDetailActivity detail = Robolectric.buildActivity(DToDCabDetailActivity.class, new Intent(context(), DToDCabDetailActivity.class)
                .putExtra("BookingId", bookingId).putExtra("PASS_REF_ONE", ref).putExtra("isShowBookPassCall", true))
                .create().start().resume().get();
        // Tapping "cancel ride" before any details have arrived must neither finish the screen nor
        // fail.
        detail.findViewById(R.id.btn_submit).performClick();
        assertFalse(detail.isFinishing());
        // Once the looper runs, the details arrive and the same button works.
        waitFor("cab details", () -> detail.findViewById(R.id.ll_cab_details).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btn_submit).performClick();
        // The cancel screen receives the booking id of this cab.
        assertEquals(bookingId, started(DToDCancelActivity.class).getStringExtra("BookingId"));
    }
}
