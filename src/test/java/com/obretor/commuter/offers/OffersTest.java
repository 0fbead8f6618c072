/*
 * Drives the wallet, coupon, voucher, Super Saver, membership and refer-a-friend screens end to
 * end against the test backend, using UI clicks for the steps under test and direct posts to the
 * checkout API for setup. drawer opens a main-screen entry and waits for the container fragment's
 * view, session signs in and builds the userid and token query, and refundToWallet books, pays and
 * cancels a pass to put credit in the wallet. Wallet state is read from the app's shared
 * preferences, and one-time codes are read back from the backend. A test that stops the backend
 * restarts it in a finally block, so the following tests still have a server.
 */
package com.obretor.commuter.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CouponDetail;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PaymentScreenActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.activity.SplashActivity;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.activity.WalletActivationPopup;
import com.obretor.commuter.activity.WalletPaymentSummary;
import com.obretor.commuter.pay.PayJobsTest;
import com.obretor.commuter.webservices.AppController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import app.booking.CouponAdapter;
import app.booking.WalletStatementAdapter;
import app.booking2.CouponsFragment;
import app.booking2.MyCouponsFragment;
import app.util.AppUtils;
import dialog.ShowMeLaterDialog;

/** Wallet (jobs 27-28), coupons, vouchers at checkout, Super Saver passes, memberships and refer a friend (jobs 29-33). */
@RunWith(RobolectricTestRunner.class)
public class OffersTest extends JobTestBase {

    /**
     * Tomorrow in the New York zone, in the booking format MM/dd/yyyy. The fixed zone makes the
     * date independent of the machine's zone. It is computed once when the class loads, so a run
     * that crosses midnight keeps the earlier date.
     */
    static final String TOMORROW = LocalDate.now(ZoneId.of("America/New_York")).plusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    /**
     * Set by drawer to the main screen it used; tests read strings and fragments from it
     * afterwards.
     */
    MainActivity main;

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Resolves against the window's decor view, so any view in the activity can be read.
     */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static SharedPreferences prefs() {
        // The app's own preferences file, where the tests read the wallet flag and the
        // hidden-voucher data and set the guest flag.
        return context().getSharedPreferences("ObreTorCommuterPreferences", 0);
    }

    /** Opens a drawer entry of the main screen (started unless given); returns the screen's view. */
    View drawer(int item, MainActivity started) {
        // With null, a fresh main screen is built. Passing a screen reuses it, so the new entry's
        // fragment replaces the previous one in the same activity.
        main = started != null ? started : Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(item));
        // waitForValue retries until the container holds a fragment with a view, then returns that
        // view.
        return waitForValue("screen", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
            return f != null ? f.getView() : null;
        });
    }

    public static String session(String email) throws Exception {
        // All users in these tests share one password. signIn returns the id that goes into
        // userid.
        return "?userid=" + signIn(email, "Offers#2024") + "&token=" + backend.sessionToken(email);
    }

    /**
     * A one-member local booking on route 101 for tomorrow, from stop 1 to the given drop stop.
     */
    static JSONObject ticket(int drop) throws Exception {
        return new JSONObject().put("route_type", "L").put("up_id", 101).put("up_pick_stop_id", 1).put("up_drop_stop_id", drop)
                .put("member_count", 1).put("date", TOMORROW);
    }

    /** A pass paid by card and cancelled with the refund to the wallet: $23.10 of credit. */
    public static void refundToWallet(String q) throws Exception {
        // Order, card payment and cancellation go straight to the checkout endpoints. The cancel
        // names the first pass in the payment response by its reference.
        JSONObject order = post("chkout/order" + q, new JSONObject().put("ticket_detail", ticket(3)).put("client_id", "2"));
        // Approval stays on after this call, so later card payments in the same test also succeed.
        backend.approveCardPayments(true);
        JSONObject paid = post("chkout/trx" + q, new JSONObject().put("order_no", order.getString("order_no"))
                .put("card_info", new JSONObject().put("number", "4242424242424242").put("expiry", "12/30").put("code", "123")));
        post("chkout/cancel/v1" + q, new JSONObject().put("refund_medium", 1)
                .put("pass_reference", paid.getJSONArray("pass_details").getJSONObject(0).getString("pass_reference")));
    }

    @Test
    public void activateTheWalletWithTheCodeTheBackendSent() throws Exception {
        String email = "activate@offers.test";
        signIn(email, "Offers#2024");
        View wallet = drawer(R.id.nav_wallet, null);
        // Asking for a code makes the backend store one for this email. The wait also needs the
        // code section to become visible.
        wallet.findViewById(R.id.send_activation_code).performClick();
        waitFor("code entry", () -> backend.walletOtp(email) != null
                && wallet.findViewById(R.id.wlt_activation_process_section).getVisibility() == View.VISIBLE);
        String code = backend.walletOtp(email);

        // an empty code is refused on the screen, a wrong one by the backend
        wallet.findViewById(R.id.wallet_activation_submit).performClick();
        assertEquals(main.getString(R.string.string_please_enter_otp), text(wallet, R.id.wallet_error));
        TextView input = wallet.findViewById(R.id.wallet_code);
        // Picks a six-digit code that is certain to differ from the real one.
        input.setText(code.equals("000000") ? "111111" : "000000");
        wallet.findViewById(R.id.wallet_activation_submit).performClick();
        waitFor("wrong code refused", () -> main.getString(R.string.WAC_001).equals(text(wallet, R.id.wallet_error)));
        // 0 means the wallet is still inactive after the refusal.
        assertEquals(0, prefs().getInt("isWalletActive", 0));

        // The edit icon is tapped before the real code is entered, as a user would after the
        // error.
        wallet.findViewById(R.id.edit_wallet_icon).performClick();
        input.setText(code);
        wallet.findViewById(R.id.wallet_activation_submit).performClick();
        waitFor("activated", () -> prefs().getInt("isWalletActive", 0) == 1);
        assertEquals(main.getString(R.string.wallet_activated_success_text), text(wallet, R.id.wallet_status_title));
        // A code that has been used is removed at the backend.
        assertNull(backend.walletOtp(email));
    }

    @Test
    public void theStatementShowsTheRefundAndTheWalletPayment() throws Exception {
        String email = "statement@offers.test", q = session(email);
        activateWallet(email, q);
        refundToWallet(q);
        // A second order paid from wallet credit. After the 23.10 refund this leaves the balance
        // checked below.
        post("chkout/order" + q, new JSONObject().put("ticket_detail", ticket(2)).put("credit_used", true).put("client_id", "2"));
        // Formats the backend balance in US dollars with two decimals, the form the screen shows.
        // The later 12.70 check confirms 23.10 minus 10.40.
        String balance = String.format(Locale.US, "$%.2f", backend.walletBalance(email));

        // the app's start for a signed-in user fetches the balance
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Three seconds of looper time carry the splash through to the main screen that open picks
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity start = open(MainActivity.class);
        waitFor("balance", () -> prefs().getInt("isWalletActive", 0) == 1);
        View wallet = drawer(R.id.nav_wallet, start);
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.wlt_statement_layout).getVisibility());

        wallet.findViewById(R.id.statement_header_layout).performClick();
        RecyclerView list = wallet.findViewById(R.id.recycler_view);
        // Four statement rows are expected. Row 1 is the wallet payment and row 2 the refund, read
        // by binding a fresh holder to each position.
        waitFor("statement", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals("$12.70", balance);
        assertEquals(balance, text(wallet, R.id.statement_wallet_balance));
        WalletStatementAdapter adapter = (WalletStatementAdapter) list.getAdapter();
        WalletStatementAdapter.StatementViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 1);
        // A debit shows a minus sign and the balance after it; a credit shows a plus sign.
        assertEquals("-$10.40", row.amountText.getText().toString());
        assertEquals(balance, row.balanceText.getText().toString());
        adapter.onBindViewHolder(row, 2);
        assertEquals("+$23.10", row.amountText.getText().toString());
    }

    @Test
    public void activeCouponsListAndOpenTheirDetail() throws Exception {
        signIn("coupons@offers.test", "Offers#2024");
        drawer(R.id.nav_my_coupons, null);
        MyCouponsFragment coupons = (MyCouponsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The list lives in a child CouponsFragment of My Coupons. The wait returns its
        // RecyclerView once an adapter has been set.
        RecyclerView list = waitForValue("coupon list", () -> {
            for (Fragment f : coupons.getChildFragmentManager().getFragments())
                if (f instanceof CouponsFragment && f.getView() != null) {
                    RecyclerView rv = f.getView().findViewById(R.id.listView);
                    return rv.getAdapter() != null ? rv : null;
                }
            return null;
        });
        CouponAdapter adapter = (CouponAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount()); // OLD20 has expired
        CouponAdapter.CouponViewHolder row = adapter.onCreateViewHolder(list, 0);
        // Binding a holder outside the RecyclerView lets the row's buttons be clicked directly.
        // Position 1 is FLAT5.
        adapter.onBindViewHolder(row, 1);
        assertEquals("FLAT5", row.codeText.getText().toString());
        row.copyButton.performClick();
        // The copy toast text ends with a space.
        assertEquals("Code copied on clipboard ", ShadowToast.getTextOfLatestToast());

        row.detailsButton.performClick();
        CouponDetail detail = open(CouponDetail.class);
        // Tapping details opens CouponDetail, which is ready once the description has loaded.
        waitFor("details", () -> "$5 off intercity".equals(text(detail, R.id.code_value)));
        assertEquals("Central Station\nUniversity Gate", text(detail, R.id.eligible_stops));

        // a coupon that is gone meanwhile is reported by the backend
        Robolectric.buildActivity(CouponDetail.class, new Intent(context(), CouponDetail.class).putExtra("uuid_id", "c-gone")).setup();
        waitFor("toast", () -> "This coupon no longer exists".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aQuickSecondTapOnLoadMoreAddsTheNextCouponsOnce() throws Exception {
        String q = session("loadmore@offers.test");
        backend.approveCardPayments(true);
        for (int i = 0; i < 3; i++) { // three passes beside the three live coupons: a page of five and one more
            // Buys voucher 2 and pays for it by card, three times.
            JSONObject order = post("chkout/order" + q, new JSONObject().put("voucher_detail", new JSONObject().put("voucher_id", 2)));
            post("chkout/trx" + q, new JSONObject().put("order_no", order.getString("order_no")).put("card_info", new JSONObject()));
        }
        drawer(R.id.nav_my_coupons, null);
        MyCouponsFragment coupons = (MyCouponsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        View page = waitForValue("coupon list", () -> {
            for (Fragment f : coupons.getChildFragmentManager().getFragments())
                if (f instanceof CouponsFragment && f.getView() != null
                        && ((RecyclerView) f.getView().findViewById(R.id.listView)).getAdapter() != null) return f.getView();
            return null;
        });
        RecyclerView list = page.findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getItemCount());
        // Two taps in a row. After settle drains pending work, a second fetch of the same page
        // would leave more than six rows.
        page.findViewById(R.id.loadMoreOr).performClick();
        page.findViewById(R.id.loadMoreOr).performClick();
        waitFor("next page", () -> list.getAdapter().getItemCount() > 5);
        settle();
        assertEquals(6, list.getAdapter().getItemCount());
    }

    /**
     * Calls the intercity search endpoint directly, with the route and date as a URL-encoded JSON
     * query, and returns its voucher array. openStream throws on an error status, and
     * try-with-resources closes the stream.
     */
    static JSONArray offeredVouchers(String q) throws Exception {
        String query = new JSONObject().put("src", "Central Station").put("dest", "University Gate").put("route_type", "L")
                .put("date", TOMORROW).toString();
        try (InputStream in = new URL(backend.baseUrl() + "/app/wsapi/commuter/search/intercity/v2/0" + q
                + "&query=" + URLEncoder.encode(query, "UTF-8")).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("voucher");
        }
    }

    @Test
    public void aVoucherOfferIsHiddenForADayOrForGood() throws Exception {
        String q = session("hide@offers.test");
        // The first offer on this route is voucher 2.
        assertEquals(2, offeredVouchers(q).getJSONObject(0).getLong("id"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppController.getOrderInfo(); // the booking the offer was shown for

        new ShowMeLaterDialog(main, 2).show();
        // Show me later stores an entry naming voucher 2 in the preferences, without contacting
        // the backend.
        ShadowDialog.getLatestDialog().findViewById(R.id.show_me_later).performClick();
        assertTrue(prefs().getString("voucherNotShowTimeJson", "").contains("\"voucherId\":2"));
        assertFalse(new AppUtils().isVoucherHidden(2)); // false: not to be shown before the day is over

        new ShowMeLaterDialog(main, 2).show();
        // Don't show again is recorded at the backend, so the wait polls the search until it stops
        // offering the voucher.
        ShadowDialog.getLatestDialog().findViewById(R.id.dont_show_agn).performClick();
        waitFor("hidden at the backend", () -> {
            try {
                return offeredVouchers(q).length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // guests can only put it off
        prefs().edit().putBoolean("isGuestLogin", true).commit();
        new ShowMeLaterDialog(main, 2).show();
        // For a guest, the dialog hides the permanent option.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dont_show_agn).getVisibility());
    }

    /** Drawer > Super Saver, first offer bought; returns the wallet payment summary it opens. */
    WalletPaymentSummary buySuperSaver() {
        View screen = drawer(R.id.nav_super_saver, null);
        // The offers have loaded once the first button shows its price.
        waitFor("offers", () -> "Buy for only $80".equals(text(screen, R.id.button_1)));
        screen.findViewById(R.id.button_1).performClick();
        return open(WalletPaymentSummary.class);
    }

    @Test
    public void buyASuperSaverPassWithACoupon() throws Exception {
        signIn("saver@offers.test", "Offers#2024");
        WalletPaymentSummary pay = buySuperSaver();
        // The price is $80 before a coupon. An unknown code shows an error and leaves the price,
        // and SAVE10 brings it to $75.
        assertEquals("$80.00", text(pay, R.id.resultant_amount));
        assertEquals("Ride 5 times within 60 days at up to 22.00 a ride.", text(pay, R.id.voucher_desc));
        TextView code = pay.findViewById(R.id.apply_coupon_edittext);
        code.setText("NOSUCH1");
        pay.findViewById(R.id.apply_text).performClick();
        waitFor("refused", () -> "This code is not valid".equals(text(pay, R.id.coupan_validity_error)));
        // The edit icon is tapped before a new code is entered after a refused one.
        pay.findViewById(R.id.edit_coupan_icon).performClick();
        code.setText("SAVE10");
        pay.findViewById(R.id.apply_text).performClick();
        waitFor("discount", () -> "$75.00".equals(text(pay, R.id.resultant_amount)));

        assertReachable(pay.findViewById(R.id.pay_now)); // Pay now shows its word
        pay.findViewById(R.id.pay_now).performClick();
        // The payment screen receives voucher 2, the discounted amount 75.0, the entered code and
        // coupon id "1" as extras.
        Intent payment = started(PaymentScreenActivity.class);
        assertEquals(2, new JSONObject(payment.getStringExtra("voucher_detail")).getLong("voucher_id"));
        assertEquals(75.0, payment.getDoubleExtra("resultantAmount", 0), 0.001);
        assertEquals("SAVE10", payment.getStringExtra("userEnterCouponCode"));
        assertEquals("1", payment.getStringExtra("couponId"));
        backend.approveCardPayments(true);
        // The same card entry flow as the pass payments completes the purchase.
        PayJobsTest.enterCard(Robolectric.buildActivity(PaymentScreenActivity.class, payment).setup().get());
        TransactionStatus done = open(TransactionStatus.class);
        assertTrue(texts(done).contains(done.getString(R.string.transaction_ticket_supersaver_completed)));
        assertEquals("Your Super Saver pass is ready. Its rides are saved for you in My Coupons.", text(done, R.id.voucherString));
        assertTrue(texts(done).stream().noneMatch(t -> t.equals("Try again") || t.startsWith("Explore"))); // no retry, no ticket add-ons
    }

    @Test
    public void superSaverClosedBeforeItsPassesFailToLoadDoesNotCrash() throws Exception {
        signIn("gone@offers.test", "Offers#2024");
        // The controller is kept so the lifecycle can be driven by hand.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        backend.stop(); // no answer: the owned-passes request fails
        try {
            main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_super_saver));
            // Running the pending transactions starts the Super Saver fragment and its request
            // before the activity is torn down.
            main.getSupportFragmentManager().executePendingTransactions();
            screen.pause().stop().destroy(); // e.g. the phone is turned while the passes load
            settle();
        } finally {
            // Restarts the backend even if a step throws, so the following tests find it running.
            startBackend();
        }
        // Reaching this line without an exception from the failed request is the real check;
        // isDestroyed confirms the teardown ran.
        assertTrue(main.isDestroyed());
    }

    @Test
    public void walletCreditPaysForAPassOnceTheWalletIsActivatedInThePopup() throws Exception {
        String email = "popup@offers.test";
        // Credit exists at the backend, but the wallet has not been activated.
        refundToWallet(session(email));
        WalletPaymentSummary pay = buySuperSaver();
        assertReachable(pay.findViewById(R.id.credit_enable_option));
        pay.findViewById(R.id.credit_enable_option).performClick();
        // The credit option starts the activation popup, which the test builds from that same
        // intent.
        Intent popupIntent = started(WalletActivationPopup.class);
        WalletActivationPopup popup = Robolectric.buildActivity(WalletActivationPopup.class, popupIntent).setup().get();
        ((TextView) popup.findViewById(R.id.wallet_code)).setText(backend.walletOtp(email));
        popup.findViewById(R.id.activate_btn).performClick();
        waitFor("activated", () -> prefs().getInt("isWalletActive", 0) == 1);
        assertEquals(popup.getString(R.string.wallet_activated_success_text), text(popup, R.id.wallet_activation_status));

        // A cancelled result, as when the popup closes, makes the summary apply the credit: 80.00
        // minus 23.10 leaves 56.90.
        shadowOf(pay).receiveResult(popupIntent, Activity.RESULT_CANCELED, null);
        assertEquals("$56.90", text(pay, R.id.resultant_amount));
        pay.findViewById(R.id.pay_now).performClick();
        assertTrue(started(PaymentScreenActivity.class).getBooleanExtra("credit_used", false));
    }

    @Test
    public void aRefusedCouponLeavesWalletCreditTheUserDidNotChooseUnused() throws Exception {
        String q = session("refused@offers.test");
        // Four refunds of 23.10 each.
        for (int i = 0; i < 4; i++) refundToWallet(q); // $92.40 of credit, more than the pass costs
        WalletPaymentSummary pay = buySuperSaver();
        assertReachable(pay.findViewById(R.id.credit_enable_option)); // the wallet is not active, credit not chosen
        assertEquals("$80.00", text(pay, R.id.resultant_amount));
        ((TextView) pay.findViewById(R.id.apply_coupon_edittext)).setText("NOSUCH1");
        pay.findViewById(R.id.apply_text).performClick();
        waitFor("refused", () -> "This code is not valid".equals(text(pay, R.id.coupan_validity_error)));
        // The refused coupon leaves the price at $80 and does not switch credit on.
        assertEquals("$80.00", text(pay, R.id.resultant_amount));

        pay.findViewById(R.id.pay_now).performClick();
        Intent payment = started(PaymentScreenActivity.class);
        assertEquals(80.0, payment.getDoubleExtra("resultantAmount", 0), 0.001);
        // credit_used stays false, because the user never chose the credit.
        assertFalse(payment.getBooleanExtra("credit_used", false));
    }

    @Test
    public void upgradeToACommuterMembership() throws Exception {
        String q = session("member@offers.test");
        View screen = drawer(R.id.nav_commuter_select, null);
        // The button becomes visible once the offer has loaded.
        waitFor("offer", () -> screen.findViewById(R.id.select_button).getVisibility() == View.VISIBLE);
        assertEquals("Ride 10 times within 30 days at up to 5.00 a ride.", text(screen, R.id.select_info));
        screen.findViewById(R.id.select_button).performClick();
        // $35.00 is the membership's price on the summary.
        assertEquals("$35.00", text(open(WalletPaymentSummary.class), R.id.resultant_amount));

        // once paid (the payment screen's part), the landing shows the membership owned
        JSONObject order = post("chkout/order" + q, new JSONObject().put("voucher_detail", new JSONObject().put("voucher_id", 1)));
        backend.approveCardPayments(true);
        post("chkout/trx" + q, new JSONObject().put("order_no", order.getString("order_no")).put("card_info", new JSONObject()));
        // Reopening the entry on the same main screen reloads it. The button then reads the
        // book-now string.
        View owned = drawer(R.id.nav_commuter_select, main);
        waitFor("owned", () -> main.getString(R.string.voucher_book_now_string).equals(text(owned, R.id.select_button)));
    }

    @Test
    public void guestsAreSentToSignInForTheWalletAndBeforeUpgrading() {
        prefs().edit().putBoolean("isGuestLogin", true).commit();
        View wallet = drawer(R.id.nav_wallet, null);
        // Guests see the wallet's sign-in section in place of the statement.
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.guset_wallet_section).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.wlt_statement_layout).getVisibility());
        View screen = drawer(R.id.nav_intercity_select, main);
        waitFor("offer", () -> screen.findViewById(R.id.select_button).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.select_button).performClick();
        // A guest's upgrade tap opens registration marked as coming from LandingPage.
        assertEquals("LandingPage", started(RegisterActivity.class).getStringExtra("comingFromWhichScreen"));
    }

    @Test
    public void referAFriendByEmailAndShareTheCode() throws Exception {
        long id = signIn("refer@offers.test", "Offers#2024");
        View screen = drawer(R.id.nav_refer_friend, null);
        // The referral code is REF followed by the user id.
        waitFor("refer code", () -> ("REF" + id).equals(text(screen, R.id.refer_code)));
        assertTrue(text(screen, R.id.coupon_info).contains("$5"));

        TextView emails = screen.findViewById(R.id.email_input);
        // One bad address in the list blocks the whole share.
        emails.setText("friend@example.com, not-an-address");
        screen.findViewById(R.id.share_email_button).performClick();
        assertEquals(main.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        emails.setText("friend@example.com, pal@example.com");
        screen.findViewById(R.id.share_email_button).performClick();
        waitFor("sent", () -> main.getString(R.string.email_share_successfully_sent).equals(ShadowToast.getTextOfLatestToast()));
        // A successful share clears the field.
        assertEquals("", emails.getText().toString());

        screen.findViewById(R.id.share_all).performClick();
        // share_all starts an intent that wraps the share intent in EXTRA_INTENT. The wrapped
        // intent's text contains the code.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("REF" + id));
    }
}
