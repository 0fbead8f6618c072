/*
 * Robolectric tests that walk a pass purchase from CheckOutActivity through PaymentSummaryActivity
 * and PaymentScreenActivity to the card form and TransactionStatus, then on to the trip reminder
 * that follows. The static helpers build this path in stages and each one needs the screen the
 * previous one returned: checkout seeds the shared AppController.orderInfo and opens the checkout
 * screen, summary fills the first phone and follows pay_now, and pay and enterCard carry on to the
 * gateway. Several tests switch the backend's card approval on and later switch it off again.
 * lastOrderStatus reads the backend's newest order through reflection to check what a step did to
 * it.
 */
package com.obretor.commuter.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braintreepayments.cardform.view.CardForm;
import com.google.android.gms.maps.model.LatLng;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.CreditCardFormActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PaymentScreenActivity;
import com.obretor.commuter.activity.PaymentSummaryActivity;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.activity.TripReminderLandingActivity;
import com.obretor.commuter.broadcastreceiver.TripReminderReceiver;
import com.obretor.commuter.models.LuggageAddOnModel;
import com.obretor.commuter.models.PassengerDetails;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.offers.OffersTest;
import com.obretor.commuter.search.SearchJobsTest;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.utils.StopInfo;
import com.obretor.commuter.webservices.AppController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.data.CommuterContract;
import app.util.CountryCodeLoader;
import dialog.PassDialogFragment;

/**
 * Jobs 13-16: checkout, payment, coupon and confirmation of an intercity pass. The order arrives in
 * AppController.orderInfo as the trip choice (RouteListAdapter) and the stop pricing (PricingHandler) leave it:
 * seeded trip 101 (07:00) from Central Station to University Gate, $22 a seat, fees 1.50 + 0.50, 5 % tax.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest extends JobTestBase {

    /**
     * The cast is unchecked, so id must name a TextView (or a subclass) in a's layout; another
     * view type throws ClassCastException, and an id that is not found makes findViewById return
     * null and the call throw NullPointerException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The container holds one child per passenger row, so index 0 is the first rider; an index
     * past the seat count makes getChildAt return null and the lookup throw.
     */
    public static TextView row(Activity a, int index, int id) {
        return ((ViewGroup) a.findViewById(R.id.passenger_field_container)).getChildAt(index).findViewById(id);
    }

    /** Checkout of a signed-in rider (or of the guest already in, for no e-mail) on the priced one-way order for a trip in some days. */
    public static CheckOutActivity checkout(String email, int inDays, int seats, JSONObject offer) throws Exception {
        // A null email skips sign-in and keeps whatever session the test already holds, such as
        // the guest or a rider the test signed in itself.
        if (email != null) signIn(email, "Rider#2024");
        AppController.createSearchData();
        // orderInfo is static and shared, so every value set below stays in place for the later
        // screens and for later steps of the same test.
        OrderInfo o = AppController.orderInfo;
        o.setIntercity(true);
        o.setRoundTrip(false);
        o.setPassengerCount(seats);
        // The trip is inDays days after today, in MM/dd/yyyy; the reminder test repeats today plus
        // 5 days at 07:00 to predict its alarm times.
        o.setTravelDate(LocalDate.now().plusDays(inDays).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
        o.setRate(1.5);
        o.setRating(0.5);
        // 1.1 is 5 % of the $22 fare, so one seat totals 22 + 1.5 + 0.5 + 1.1 = $25.10, the figure
        // the wallet-credit test expects.
        o.setTaxAmount(1.1);
        o.setPriceQuoteFlag(1);
        // The pickup name set here reappears in the cab offer text that
        // aPassPaidByCouponIsKeptAndItsTripReminded checks.
        o.setPickupStop(new StopInfo(1L, "07:00:00", "Central Station", "Metro City", new LatLng(40.75, -73.99), "Gate 4, Main Hall", "central-station"));
        o.setDropoffStop(new StopInfo(3L, "09:30:00", "University Gate", "College Town", new LatLng(41.77, -75.34), "North campus gate", "university-gate"));
        o.setRouteType("up");
        o.setRideId(101);
        o.setCreatedAt(101L);
        o.setOriginalPrice(22.0);
        o.setCustomerName("Central Station - University Gate");
        o.setCancelled(true);
        // The trip's prices travel to the screen as the getTaggedData extra; with 2 seats the 22.0
        // ticket price becomes the 44.0 onWardTcktAmt that the first test asserts.
        RouteSelectionData trip = new RouteSelectionData();
        trip.setTicketPrice(22.0);
        trip.setBookingFee(1.5);
        trip.setFacilityFee(0.5);
        // The voucher flag follows whether an offer was passed, and only in that case is the
        // offer's JSON added as the voucherJsonObject extra.
        o.setVoucherAvailable(offer != null);
        Intent intent = new Intent(context(), CheckOutActivity.class).putExtra("currency", "$").putExtra("getTaggedData", trip);
        return open(CheckOutActivity.class, offer == null ? intent : intent.putExtra("voucherJsonObject", offer.toString()));
    }

    /** One passenger's checkout, continued to the payment summary once its own requests are answered (a pass's quote locks the code field). */
    public static PaymentSummaryActivity summary(String email, int inDays) throws Exception {
        // This order has one seat and no offer, so filling row 0's phone is enough for pay_now to
        // pass validation.
        return summary(checkout(email, inDays, 1, null));
    }

    /**
     * Only row 0's phone is filled here, so every other seat must already have a name; otherwise
     * the checkout shows the empty-name toast and no summary starts, as
     * checkoutWithAnEmptyPassengerNameStaysOnTheScreen shows.
     */
    public static PaymentSummaryActivity summary(CheckOutActivity screen) {
        row(screen, 0, R.id.passenger_phn_num).setText("2015550123");
        screen.findViewById(R.id.pay_now).performClick();
        // The summary opens from the Intent recorded for PaymentSummaryActivity, so it receives
        // exactly the extras the checkout put there.
        PaymentSummaryActivity summary = open(PaymentSummaryActivity.class, started(PaymentSummaryActivity.class));
        // The summary counts as ready when the coupon field is enabled or the intent carries
        // voucherResponse (a pass quote keeps the field locked), and no dialog is still showing;
        // testing the field alone would never succeed for a pass order.
        waitFor("summary quotes", () -> (summary.findViewById(R.id.apply_coupon_edittext).isEnabled() || summary.getIntent().hasExtra("voucherResponse"))
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        return summary;
    }

    public static void applyCoupon(PaymentSummaryActivity summary, String code) {
        // The field being disabled is taken as the sign that an answer arrived, whether it
        // accepted or refused the code, so the field must be enabled before the call; otherwise
        // the wait ends at once.
        summary.findViewById(R.id.enter_coupan_header).performClick();
        ((TextView) summary.findViewById(R.id.apply_coupon_edittext)).setText(code);
        summary.findViewById(R.id.apply_text).performClick();
        waitFor("coupon answer", () -> !summary.findViewById(R.id.apply_coupon_edittext).isEnabled());
    }

    /** Picks "Extra bag", the second add-on offer, in the screen's add-on spinner. */
    public static void pickExtraBag(Activity screen) {
        Spinner spinner = screen.findViewById(R.id.select_add_on_spinner);
        // The spinner's adapter fills in after the screen opens, so each poll runs frames() to let
        // posted work finish. More than one entry is needed because index 1 is the second offer.
        waitFor("add-on offers", () -> {
            frames();
            return spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1;
        });
        spinner.setSelection(1);
        // Running frames after the selection lets the new add-on row and the new total appear
        // before callers read them.
        frames();
    }

    /** Pay on the summary: the payment screen posts the order (chkout/order). */
    public static PaymentScreenActivity pay(PaymentSummaryActivity summary) {
        // Tapping pay_now starts PaymentScreenActivity, which opens from its recorded Intent;
        // callers then find the card-form request that this screen started.
        summary.findViewById(R.id.pay_now).performClick();
        return open(PaymentScreenActivity.class, started(PaymentScreenActivity.class));
    }

    /** Pays on the summary: the card form is asked for the total the summary shows (chkout/order's amount). */
    static void chargedAsShown(PaymentSummaryActivity summary) throws Exception {
        // The total is read before paying so the test compares against what the rider saw. The
        // usdAmount JSON's amount is formatted back to "$%.2f", so for example 25.1 becomes
        // "$25.10".
        String total = text(summary, R.id.resultant_amount);
        pay(summary);
        assertEquals(total, String.format(Locale.US, "$%.2f",
                new JSONObject(started(CreditCardFormActivity.class).getStringExtra("usdAmount")).getDouble("amount")));
    }

    /** Fills and submits the card form the payment screen opened for the gateway, and hands its result back. */
    public static void enterCard(PaymentScreenActivity screen) {
        // The form opens from the exact Intent the payment screen started, so its result can be
        // routed back against that same request.
        Intent request = started(CreditCardFormActivity.class);
        CreditCardFormActivity form = open(CreditCardFormActivity.class, request);
        CardForm card = form.findViewById(R.id.card_form);
        // 4111111111111111 is a well-known test card number that passes the Luhn check. Approval
        // comes from backend.approveCardPayments, not from the number, which is why the declined
        // test uses this same card.
        card.getCardEditText().setText("4111111111111111");
        // The expiry is MMYY for December two years ahead, so it is never in the past; %02d keeps
        // a year ending in 07 as "1207" rather than "127".
        card.getExpirationDateEditText().setText(String.format(Locale.US, "12%02d", (LocalDate.now().getYear() + 2) % 100));
        card.getCvvEditText().setText("123");
        card.getPostalCodeEditText().setText("10001");
        card.getCardholderNameEditText().setText("Test Rider");
        form.findViewById(R.id.btnDone).performClick();
        // The form's result code and Intent reach the payment screen as its activity result for
        // the request, which is how that screen gets the card data in these tests.
        shadowOf(screen).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /** Status of the backend's latest order (checkout), read from its store. */
    static String lastOrderStatus() {
        try {
            Object store = backend.store();
            // Holding the store's monitor makes the map lookup and the status read happen as one
            // step with respect to any code that synchronizes on the same store.
            synchronized (store) {
                Map<?, ?> all = (Map<?, ?>) field(store, "checkouts");
                // Keys are compared as Long, so the newest order is the numerically largest key:
                // between "9" and "10" it picks "10", where string order would pick "9". A
                // non-numeric key throws NumberFormatException, and an empty map throws
                // NoSuchElementException.
                return (String) field(all.get(Collections.max(all.keySet(), Comparator.comparing(k -> Long.valueOf((String) k)))), "status");
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes a test failure, so callers do not have to declare a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only o's own class, so a field inherited from a superclass
        // throws NoSuchFieldException here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void checkoutTakesThePassengersAndAddOnsOnToThePaymentSummary() throws Exception {
        // Two seats, with no offer, for a trip three days out.
        CheckOutActivity screen = checkout("checkout@example.com", 3, 2, null);
        assertReachable(row(screen, 0, R.id.passenger));
        assertFalse(row(screen, 0, R.id.gst_email_edit).isShown());             // no guest e-mail edit for a rider
        assertFalse(screen.findViewById(R.id.return_pick_stop_name).isShown()); // nor a one-way return leg
        // This is polled rather than asserted once, so a button that is still visible at first
        // only has to disappear within waitFor's time.
        waitFor("no pass offered", () -> !screen.findViewById(R.id.procced_to_checkout).isShown()); // nor "Add pass"
        // The first row arrives already filled in; its text is kept so the test can check that
        // psngrLst passes it on unchanged.
        String first = row(screen, 0, R.id.passenger).getText().toString();
        assertTrue(first.length() > 1);
        row(screen, 0, R.id.passenger_phn_num).setText("2015550123");
        row(screen, 1, R.id.passenger).setText("Alex Rider");
        screen.findViewById(R.id.pay_now).performClick();

        Intent summary = started(PaymentSummaryActivity.class);
        assertEquals(Arrays.asList(first, "Alex Rider"), summary.getStringArrayListExtra("psngrLst"));
        assertEquals(44.0, summary.getDoubleExtra("onWardTcktAmt", 0), 0.001);
        // A one-way order with two seats lists three add-on offers.
        assertEquals(3, summary.getParcelableArrayListExtra("luggageAddOnList").size());
    }

    @Test
    public void checkoutWithAnEmptyPassengerNameStaysOnTheScreen() throws Exception {
        CheckOutActivity screen = checkout("checkout@example.com", 3, 2, null);
        row(screen, 0, R.id.passenger_phn_num).setText("2015550123");
        screen.findViewById(R.id.pay_now).performClick();
        // Row 1's empty name is refused with the toast, and no summary is started.
        assertEquals(screen.getString(R.string.enter_all_passenger_name_error), ShadowToast.getTextOfLatestToast());
        // settle runs before nextStarted so that a start posted afterwards would still be caught.
        settle();
        assertNull(nextStarted());
    }

    @Test
    public void aBadPhoneNumberIsRefusedWithItsMessageAndTheSecondRiderTakesThePickedCode() throws Exception {
        CheckOutActivity screen = checkout("checkout@example.com", 3, 2, null);
        TextView error = row(screen, 0, R.id.phone_number_error);
        assertFalse("the phone error starts hidden", error.isShown());
        // "12345" is too short to be a valid number, so validation stops here and row 1's name and
        // phone do not matter yet.
        row(screen, 0, R.id.passenger_phn_num).setText("12345");
        row(screen, 1, R.id.passenger).setText("Alex Rider");
        screen.findViewById(R.id.pay_now).performClick();
        settle();
        assertReachable(error);
        assertEquals(screen.getString(R.string.enter_valid_phone_number), error.getText().toString());
        assertNull(nextStarted());

        row(screen, 0, R.id.passenger_phn_num).setText("2015550123");
        row(screen, 1, R.id.passenger_phn_num).setText("2015550124");
        TextView code = row(screen, 1, R.id.country_code_value);
        assertEquals(screen.getString(R.string.country_code_hint), String.valueOf(code.getHint())); // an empty picker shows a word
        new CountryCodeLoader(screen).importCountryCodes();        // as SplashActivity does at a first start
        ((View) code.getParent()).performClick();                  // country_code_layout_inner
        // pickCountry returns an Intent whose listId is 1 for United States, and the pick writes
        // "+1" into the second row's code.
        assertEquals(1, pickCountry(screen, "United States").getIntExtra("listId", -1));
        assertEquals("+1", code.getText().toString());
        screen.findViewById(R.id.pay_now).performClick();
        List<PassengerDetails> riders = started(PaymentSummaryActivity.class).getParcelableArrayListExtra("psgrDetailList");
        // PassengerDetails keeps the code and the number in separate fields; they are joined here
        // only for the comparison.
        assertEquals("+1 2015550124", riders.get(1).getCountryCode() + " " + riders.get(1).getPhoneNumber());
    }

    @Test
    public void theOfferedPassIsAddedAtCheckoutWithItsTripsQuoted() throws Exception {
        // The pass offer: price 80 for 5 trips at a trip_amount of 22, valid 60 days and not yet
        // bought, so checkout has something to quote.
        JSONObject offer = new JSONObject().put("id", 2).put("code", "SUPER5L").put("title", "Intercity Super Saver 5").put("price", "80")
                .put("trip_amount", "22").put("trips", 5).put("duration_in_days", 60).put("is_purchased", false)
                .put("show_on_android", true).put("voucher_description", new JSONArray());
        CheckOutActivity screen = checkout("offer@example.com", 3, 1, offer);
        // The remove label changing to remove_string is the sign that the pass quote came back.
        waitFor("pass quoted", () -> screen.getString(R.string.remove_string).equals(text(screen, R.id.remove)));
        assertTrue(text(screen, R.id.success_tv).endsWith("Intercity Super Saver 5"));
        row(screen, 0, R.id.passenger_phn_num).setText("2015550123");
        screen.findViewById(R.id.pay_now).performClick();
        Intent summary = started(PaymentSummaryActivity.class);
        assertEquals("SUPER5L", new JSONObject(summary.getStringExtra("vocherJson")).getString("code"));
        // A total_discount of 22.0 is one trip_amount, so the pass covers this single seat's fare.
        assertEquals(22.0, new JSONObject(summary.getStringExtra("voucherResponse")).getDouble("total_discount"), 0.001);
        screen.findViewById(R.id.remove_button_tv).performClick();       // the Remove beside "Well done! ... added"
        assertEquals(View.GONE, screen.findViewById(R.id.suc_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.onward_ticket_updated_amount).getVisibility());
        screen.findViewById(R.id.pay_now).performClick();
        // After Remove, the next summary Intent carries no vocherJson, showing that removing the
        // pass reaches the extras as well as the view.
        summary = started(PaymentSummaryActivity.class);
        assertNull(summary.getStringExtra("vocherJson"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone's screen
    public void payingByCardIssuesThePass() throws Exception {
        PaymentSummaryActivity summary = summary("card@example.com", 4);
        pickExtraBag(summary); // beside the free bag
        String total = text(summary, R.id.resultant_amount);
        PaymentScreenActivity screen = pay(summary);
        // Approval is turned off again in the finally block, so later tests still get declines by
        // default even if an assertion here fails.
        backend.approveCardPayments(true);
        try {
            enterCard(screen);
            Intent status = started(TransactionStatus.class);
            assertTrue(status.getBooleanExtra("is_success", false));
            JSONObject paid = new JSONObject(status.getStringExtra("responseData"));
            // The gateway charged exactly the total the summary showed, extra bag included.
            assertEquals(total, String.format(Locale.US, "$%.2f", paid.getJSONObject("transaction_detail").getDouble("amount")));
            JSONObject pass = paid.getJSONArray("pass_details").getJSONObject(0);
            assertTrue(pass.getString("pass_reference").startsWith("TK"));
            assertEquals("University Gate", pass.getString("up_last_stop_name"));
            assertEquals("PAID", lastOrderStatus());
            TransactionStatus done = open(TransactionStatus.class, status);
            ImageView qr = done.findViewById(R.id.iv_qr_code);
            // Waits until the QR ImageView has a drawable, since it is filled in after the screen
            // opens.
            waitForValue("QR code", qr::getDrawable);
            frames();
            List<String> shown = texts(done); // each add-on, with its quantity
            assertTrue(shown.toString(), shown.containsAll(List.of("Free Luggage", "1X", "Extra bag", done.getString(R.string.trip_qr_code))));
            // At xxhdpi the density is 3, so 160 dp must measure 480 px, within one pixel.
            assertEquals("QR drawn at the pass card's size", 160 * done.getResources().getDisplayMetrics().density, qr.getHeight(), 1);
            ViewGroup addOns = done.findViewById(R.id.tr_acquired_luggage_rc); // the QR leaves room for each row
            // Two add-on rows are expected, the free bag and the extra bag, and each description
            // must stay reachable beside the QR.
            assertEquals(2, addOns.getChildCount());
            for (int i = 0; i < addOns.getChildCount(); i++) assertReachable(addOns.getChildAt(i).findViewById(R.id.reschedule_luggage_description_tv));
        } finally {
            backend.approveCardPayments(false);
        }
    }

    @Test
    public void aCardThatIsNotApprovedEndsAsDeclined() throws Exception {
        // Approval is left at its default of off, so the same card number is declined.
        PaymentScreenActivity screen = pay(summary("declined@example.com", 4));
        enterCard(screen);
        Intent status = started(TransactionStatus.class);
        assertFalse(status.getBooleanExtra("is_success", true));
        TransactionStatus failed = open(TransactionStatus.class, status);
        assertTrue(texts(failed).contains(failed.getString(R.string.transaction_Failed)));
        assertReachable(failed.findViewById(R.id.try_again_cv));
        // A declined payment leaves the order PENDING; it is not released.
        assertEquals("PENDING", lastOrderStatus());
    }

    @Test
    public void leavingTheCardFormReleasesTheHeldSeats() throws Exception {
        PaymentScreenActivity screen = pay(summary("leaver@example.com", 4));
        Intent request = started(CreditCardFormActivity.class);
        // The order is held as PENDING while the card form is open.
        assertEquals("PENDING", lastOrderStatus());
        // A cancelled result with no data stands for the rider backing out of the form.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        // The release is polled for, because it changes the order only some time after the result.
        waitFor("seats released", () -> "RELEASED".equals(lastOrderStatus()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCouponCodeIsQuotedOnTheSummary() throws Exception {
        PaymentSummaryActivity summary = summary("coupon@example.com", 5);
        applyCoupon(summary, "SAVE10");
        assertEquals(summary.getString(R.string.coupon_applied_text), text(summary, R.id.coupon_title_text));
        // -$2.20 is one tenth of the $22 fare; the fees and tax are not discounted.
        assertEquals("-$2.20", text(summary, R.id.total_discount_amount));
        assertReachable(summary.findViewById(R.id.resultant_amount));
        assertFalse(summary.findViewById(R.id.tobe_fromStop).isShown() || summary.findViewById(R.id.credit_tkt_amount).isShown()); // no reschedule trip, no wallet-credit row
        chargedAsShown(summary);
    }

    @Test
    public void aQuickSecondTapOnAnAddOnsRemoveIconRemovesItOnce() throws Exception {
        PaymentSummaryActivity summary = summary("remover@example.com", 4);
        // The total is read before the bag is added; after the removal it must match again.
        String total = text(summary, R.id.resultant_amount);
        pickExtraBag(summary); // beside the free bag
        RecyclerView rows = summary.findViewById(R.id.free_luggage_section_RC);
        View bag = rows.getChildAt(1);
        assertEquals("Extra bag", ((TextView) bag.findViewById(R.id.luggage_description_tv)).getText().toString());
        View remove = bag.findViewById(R.id.remove_luggage_IV);
        remove.performClick();
        remove.performClick(); // again, before the layout pass that follows the removal
        frames();
        // Only the free bag's row is left, so the double tap removed one add-on and not two.
        assertEquals(1, rows.getChildCount());
        assertEquals(total, text(summary, R.id.resultant_amount));
    }

    @Test
    public void anAddOnPickedOnATripWithoutAFreeOneIsListedAndCanBeRemoved() throws Exception {
        CheckOutActivity screen = checkout("picker@example.com", 4, 1, null);
        row(screen, 0, R.id.passenger_phn_num).setText("2015550123");
        screen.findViewById(R.id.pay_now).performClick();
        Intent request = started(PaymentSummaryActivity.class);
        ArrayList<LuggageAddOnModel> offers = request.getParcelableArrayListExtra("luggageAddOnList");
        offers.removeIf(LuggageAddOnModel::isPrebooked); // a trip with no free bag
        PaymentSummaryActivity summary = open(PaymentSummaryActivity.class, request.putParcelableArrayListExtra("luggageAddOnList", offers));
        // Only the coupon field is waited for, because this order has no pass quote.
        waitFor("summary quotes", () -> summary.findViewById(R.id.apply_coupon_edittext).isEnabled());
        String total = text(summary, R.id.resultant_amount);
        pickExtraBag(summary);
        RecyclerView rows = summary.findViewById(R.id.free_luggage_section_RC);
        // With the free bag filtered out, the picked extra bag is the only row.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.remove_luggage_IV).performClick();
        frames();
        assertEquals(0, rows.getChildCount());
        // Removing the only add-on brings the total back to its value before the pick.
        assertEquals(total, text(summary, R.id.resultant_amount));
    }

    @Test
    public void untickingTheWalletCreditAsksTheCardTheWholeTotal() throws Exception {
        String email = "credit@example.com", q = OffersTest.session(email);
        OffersTest.refundToWallet(q); // $23.10 of credit in the rider's active wallet
        activateWallet(email, q);
        // Approval stays off; the test checks only the amount the card form is asked for, not a
        // payment.
        backend.approveCardPayments(false);
        // A null email keeps the session that the wallet calls above left open.
        CheckOutActivity screen = checkout(null, 4, 1, null);
        PaymentSummaryActivity summary = summary(screen);
        View tick = summary.findViewById(R.id.credit_clickable_layout);
        assertReachable(tick); // the tick and its title sit in the tap area
        assertEquals("$2.00", text(summary, R.id.resultant_amount)); // $25.10 less the $23.10 credit
        tick.performClick();
        // With the credit unticked, the whole $25.10 is asked of the card.
        assertEquals("$25.10", text(summary, R.id.resultant_amount));
        chargedAsShown(summary);
    }

    @Test
    public void aRoundTripIsChargedTheTotalItsSummaryShows() throws Exception {
        signIn("round@example.com", "Rider#2024");
        // the 15:30 departure ($17.60, third by time) and the 09:00 return ($22)
        CheckOutActivity screen = open(CheckOutActivity.class, new SearchJobsTest().roundTrip(2));
        // The round trip's checkout is quoted with the offered pass before the first summary
        // opens.
        waitFor("pass quoted", () -> screen.getString(R.string.remove_string).equals(text(screen, R.id.remove)));
        chargedAsShown(summary(screen));                           // with the offered pass, quoted by its code
        screen.findViewById(R.id.remove_button_tv).performClick(); // without it, taxed as the two searches quoted
        chargedAsShown(summary(screen));
    }

    @Test
    public void aPassTheRiderOwnsTakesTheFareAndTheCardIsAskedTheRest() throws Exception {
        long id = signIn("owner@example.com", "Rider#2024");
        String q = "?userid=" + id + "&token=" + backend.sessionToken("owner@example.com");
        // Posting chkout/order with voucher 2 creates a pass order, and chkout/trx then pays for
        // it while approval is briefly on, so the rider owns the pass before checking out.
        JSONObject pass = post("chkout/order" + q, new JSONObject().put("voucher_detail", new JSONObject().put("voucher_id", 2)));
        backend.approveCardPayments(true);
        post("chkout/trx" + q, new JSONObject().put("order_no", pass.getString("order_no")).put("card_info", new JSONObject().put("number", "4242424242424242")));
        backend.approveCardPayments(false);
        CheckOutActivity screen = checkout(null, 4, 1, null);
        waitFor("pass applied", () -> "$0.00".equals(text(screen, R.id.onward_ticket_updated_amount))); // the pass takes the fare
        row(screen, 0, R.id.passenger_phn_num).setText("2015550123");
        screen.findViewById(R.id.pay_now).performClick();
        PaymentSummaryActivity summary = open(PaymentSummaryActivity.class, started(PaymentSummaryActivity.class));
        // The summary states that one trip comes from the pass, which confirms the owned pass was
        // applied.
        waitFor("pass quoted", () -> texts(summary).contains("1 trip(s) will be used from your pass"));
        String total = text(summary, R.id.resultant_amount); // the fees: the fare is one trip of the pass
        pay(summary);
        assertEquals(total, String.format(Locale.US, "$%.2f",
                new JSONObject(started(CreditCardFormActivity.class).getStringExtra("usdAmount")).getDouble("amount")));
    }

    @Test
    public void anUnknownCouponCodeShowsWhyItIsRefused() throws Exception {
        PaymentSummaryActivity summary = summary("nocoupon@example.com", 5);
        applyCoupon(summary, "NOSUCHCODE");
        assertEquals(summary.getString(R.string.coupon_fail_text), text(summary, R.id.coupon_title_text));
        // A refused code shows both the failure title and the backend's reason.
        assertEquals("This code is not valid", text(summary, R.id.coupan_validity_error));
    }

    @Test
    public void aPassPaidByCouponIsKeptAndItsTripReminded() throws Exception {
        PaymentSummaryActivity summary = summary("reminder@example.com", 5);
        applyCoupon(summary, "FREERIDE"); // the fare; the fees are paid by card
        backend.approveCardPayments(true);
        enterCard(pay(summary));
        Intent paid = started(TransactionStatus.class);
        backend.approveCardPayments(false);
        // The pass reference is kept so it can later be found on the reminder screen and in the
        // passes table.
        String ref = new JSONObject(paid.getStringExtra("responseData")).getJSONArray("pass_details").getJSONObject(0).getString("pass_reference");
        TransactionStatus status = open(TransactionStatus.class, paid);
        assertTrue(texts(status).contains(status.getString(R.string.transaction_ticket_completed)));
        assertReachable(status.findViewById(R.id.pass_ref_code_tv));
        // The pickup stop has door-to-door cabs: the confirmation offers one.
        View offer = null;
        // The cab offer is looked for among the status screen's fragments; if no
        // PassDialogFragment is there, offer stays null and the next line throws.
        for (androidx.fragment.app.Fragment f : status.getSupportFragmentManager().getFragments())
            if (f instanceof PassDialogFragment) offer = f.getView();
        assertEquals("SAVE MONEY ON YOUR RIDE TO Central Station BUS STOP", ((TextView) offer.findViewById(R.id.location_text)).getText().toString());

        // Reminders a day, an hour and half an hour before the 07:00 departure; the last opens the ticket.
        long departure = LocalDate.now().plusDays(5).atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        ScheduledAlarm halfHour = null;
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // The half-hour alarm is the one that fires 30 × 60 × 1000 = 1,800,000 ms before the
        // departure.
        for (ScheduledAlarm a : alarms) if (a.getTriggerAtMs() == departure - 30 * 60 * 1000) halfHour = a;
        assertEquals(3, alarms.size());
        assertNotNull(halfHour);
        // The receiver is called directly with the alarm's saved Intent, which stands for the
        // alarm firing.
        new TripReminderReceiver().onReceive(context(), shadowOf(halfHour.operation).getSavedIntent());
        Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent landing = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TripReminderLandingActivity.class.getName(), landing.getComponent().getClassName());
        // The landing screen opened from the notification shows the same pass reference that the
        // payment returned.
        assertTrue(texts(open(TripReminderLandingActivity.class, landing)).contains(ref));

        // "My passes" stores the user's passes and opens them.
        status.findViewById(R.id.goto_mypasses).performClick();
        assertTrue(started(MainActivity.class).getBooleanExtra("isPassGeneratedCall", false));
        waitFor("pass stored", () -> {
            // The stored pass is looked up by its reference and must appear exactly once;
            // try-with-resources closes the cursor on every poll.
            try (Cursor c = context().getContentResolver().query(CommuterContract.PASSES_URI, null, "pass_reference=?", new String[]{ref}, null)) {
                return c != null && c.getCount() == 1;
            }
        });
    }

    @Test
    public void aReminderWithoutItsPassShowsNoTicket() {
        // The Intent has no extras, so the landing screen has no pass to show.
        TripReminderLandingActivity landing = open(TripReminderLandingActivity.class, new Intent(context(), TripReminderLandingActivity.class));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.no_data_ll).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.trip_item_ll).getVisibility());
        View close = landing.findViewById(R.id.close_screen_Iv);          // a close button that shows, and closes
        // A non-null drawable shows the close icon has an image, so the button is visible as well
        // as clickable.
        assertNotNull(((ImageView) close).getDrawable());
        close.performClick();
        assertTrue(landing.isFinishing());
    }
}
