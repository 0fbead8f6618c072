/*
 * Robolectric tests that drive the register screen and the screens around it against the test
 * backend, then check what each flow leaves behind in shared preferences, the commuter content
 * provider, toasts, dialogs and the intents of started activities. The static helpers open
 * RegisterActivity, fill in the fields of its login or sign-up tab, press a button and wait for
 * the reply. ProfileTest reuses these helpers. A user_id of 0 in preferences means no one is
 * logged in, so most tests treat userId() > 0 as the sign that a flow finished. Tests that switch
 * a backend mode on switch it off again once the step that needs it is done.
 */
package com.obretor.commuter.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ChangePasswordActivity;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.CompleteProfileActivity;
import com.obretor.commuter.activity.FbEmailMissingActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PaymentSummaryActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.activity.SplashActivity;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.pay.PayJobsTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.data.CommuterContract;

/** Account jobs 2-8: log in, sign up, verify the e-mail, Facebook, Google, guest, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends JobTestBase {

    /**
     * Mode 0 is Context.MODE_PRIVATE. This file holds the app state the tests read: user_id,
     * isGuestLogin, token, guestEmail, guestMedium and walletBalance.
     */
    static SharedPreferences prefs() {
        return context().getSharedPreferences("ObreTorCommuterPreferences", 0);
    }

    static long userId() {
        // Gives 0 when no one is logged in, because 0 is the default for a missing key.
        return prefs().getLong("user_id", 0);
    }

    static String str(int id) {
        return context().getString(id);
    }

    /** RegisterActivity as a screen opens it ("Drawer" for the drawer header, "ticketFlow" from checkout...). */
    static RegisterActivity open(String from) {
        // The comingFromWhichScreen value decides where the app goes after login. The tests check
        // a matching extra on the MainActivity intent: "Drawer" leads to isShowBookPassCall,
        // "MyPassesFragment" to isPassGeneratedCall and "CouponFragment" to isShowMyCouponsCall.
        return open(new Intent(context(), RegisterActivity.class).putExtra("comingFromWhichScreen", from));
    }

    static RegisterActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, and settle() runs before
        // the caller reads the tabs.
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        settle();
        return a;
    }

    /** Tab 0 is the login form, tab 1 the sign-up form. */
    static View tab(RegisterActivity a, int index) {
        // The index is the position in the fragment manager's list, so this relies on the two tab
        // fragments being the only ones and being added in order.
        return a.getSupportFragmentManager().getFragments().get(index).getView();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String error(View root, int id) {
        // getError() is null when the field has no error, and that null is passed through so
        // assertEquals can compare it directly with an expected string.
        CharSequence e = ((EditText) root.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    static boolean shown(View root, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both give false.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Presses the login button and waits for the reply (the buttons come back on). */
    static void logIn(View login, String user, String password) {
        type(login, R.id.userName, user);
        type(login, R.id.password, password);
        View submit = login.findViewById(R.id.login_submit);
        submit.performClick();
        waitFor("login reply", submit::isEnabled);
    }

    /** Waits for a shown dialog other than a progress spinner. */
    static AlertDialog dialog(String what) {
        // ProgressDialog extends AlertDialog, so the second check is needed to skip a spinner. The
        // instanceof check also fails on null, which keeps the wait going until some dialog has
        // appeared.
        waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A test's own call to the backend with any method (no body when null). */
    static JSONObject call(String method, String endpoint, JSONObject body) throws Exception {
        // The endpoint can carry a query string, for example "auth/v2/profile?userid=7&token=abc",
        // because it is appended to the base URL as it stands.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/app/wsapi/" + endpoint).openConnection();
        c.setRequestMethod(method);
        // Output is only enabled when there is a body, so a GET sent with a null body writes
        // nothing.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The whole reply is read as one JSON object. For an HTTP error status HttpURLConnection
        // throws at getInputStream instead, and that exception ends the test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void logInFromTheDrawerHeader() {
        // The test starts as a guest with no user id, so tapping the name in the drawer header
        // opens the register screen instead of the profile.
        prefs().edit().putLong("user_id", 0).putBoolean("isGuestLogin", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navigationView.getHeaderView(0).findViewById(R.id.commuter_name).performClick();
        // The register screen is opened with the intent that MainActivity actually started, so the
        // extras MainActivity set go with it.
        RegisterActivity a = open(started(RegisterActivity.class));
        View login = tab(a, 0);

        // An empty password is caught on the device: it sets the field error and no login happens.
        logIn(login, "riley@example.com", "");
        assertEquals(str(R.string.login_password_empty_error), error(login, R.id.password));
        assertEquals(0, userId());

        logIn(login, "riley@example.com", "Riley#2024");
        assertEquals(false, prefs().getBoolean("isGuestLogin", true));
        // The commuter row is looked up by the stored user id. Its name and auth_token must match
        // what the backend holds for the account.
        try (Cursor c = context().getContentResolver().query(CommuterContract.COMMUTERS_URI, null,
                "_id=" + userId(), null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Riley Park", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals(backend.sessionToken("riley@example.com"), c.getString(c.getColumnIndexOrThrow("auth_token")));
        }
        assertTrue(started(MainActivity.class).getBooleanExtra("isShowBookPassCall", false));
        SharedPreferences refer = context().getSharedPreferences("ObreTorReferPreferences", 0);
        // The referral data arrives after login, so the test waits for referAmount to be filled.
        // The code is "REF" plus the user id, so id 7 would give "REF7".
        waitFor("referral code and amount", () -> !refer.getString("referAmount", "").isEmpty());
        assertEquals("REF" + userId(), refer.getString("referCode", null));
    }

    @Test
    public void logInWithPhoneAndPickedCountryCode() throws Exception {
        String email = "piet@example.com";
        // The account is registered straight through the API. The pass field carries sha256 of the
        // password, in the same form the tests use for every login call.
        JSONObject reg = call("POST", "auth/v2/register", new JSONObject().put("username", email).put("pass", sha256("Piet#2025")));
        // The profile gets a phone number and country code 31, so a later phone login can match
        // this account.
        call("PUT", "auth/v2/profile?userid=" + reg.getJSONObject("user").getLong("commuter_id") + "&token=" + reg.getString("token"),
                new JSONObject().put("commuter_name", "Piet Bakker").put("phone_number", "612345678").put("country_code", "31"));
        RegisterActivity a = open("MyPassesFragment");
        View login = tab(a, 0);

        // "1234" is refused as a phone number before any request is sent.
        logIn(login, "1234", "Piet#2025");
        assertEquals(str(R.string.enter_valid_phone_number), error(login, R.id.userName));

        login.findViewById(R.id.country_code_layout).performClick();
        pickCountry(a, "Netherlands");
        // The label shows the picked code with a leading space and plus sign.
        assertEquals(" +31", ((TextView) login.findViewById(R.id.country_value)).getText().toString());

        // The phone number together with the picked country code logs into the account registered
        // above.
        logIn(login, "612345678", "Piet#2025");
        assertEquals(reg.getJSONObject("user").getLong("commuter_id"), userId());
        assertTrue(started(MainActivity.class).getBooleanExtra("isPassGeneratedCall", false));
    }

    @Test
    public void logInRepliesTakeTheirPaths() throws Exception {
        // Email verification is on only while this first account registers, so it stays
        // unverified. The accounts registered after it are active.
        backend.requireEmailVerification(true);
        call("POST", "auth/v2/register", new JSONObject().put("username", "una@example.com").put("pass", sha256("Una#20255")));
        backend.requireEmailVerification(false);
        call("POST", "auth/v2/register/google", new JSONObject().put("email", "gil@example.com").put("data", new JSONObject().put("id", "g-77")));
        call("POST", "auth/v2/register", new JSONObject().put("username", "lou@example.com").put("pass", sha256("Lou#20255")));
        // Five wrong passwords in a row put this account in the locked state that the login
        // further down expects.
        for (int i = 0; i < 5; i++) {
            call("POST", "auth/v2/login", new JSONObject().put("username", "lou@example.com").put("pass", sha256("guess" + i)));
        }
        RegisterActivity a = open("Drawer");
        View login = tab(a, 0);

        logIn(login, "riley@example.com", "Wrong#123");                  // 406: wrong password
        assertEquals(str(R.string.unauthorized_access), ShadowToast.getTextOfLatestToast());
        logIn(login, "nobody@example.com", "Nobody#123");                // 401: offer to sign up
        // The negative button turns the offer down, so the screen stays on the login tab.
        dialog("sign-up offer").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();                           // the button's handler runs
        logIn(login, "una@example.com", "Una#20255");                    // 303: not verified yet
        assertTrue(shown(login, R.id.verification_tv));
        logIn(login, "lou@example.com", "Lou#20255");                    // 403 ORC-008: locked
        // The expected text is the unlock message with the support phone string placed into its
        // format slot.
        String locked = String.format(str(R.string.account_unlock_message), str(R.string.account_deactivate_phone_support));
        assertEquals(locked, ((TextView) dialog("locked").findViewById(R.id.message)).getText().toString());
        logIn(login, "gil@example.com", "Gil#20255");                    // 409: a Google account
        assertTrue(shown(login, R.id.forking_layout) && shown(login, R.id.cnt_google));
        // None of these replies logged anyone in.
        assertEquals(0, userId());
    }

    @Test
    public void signUpWithEmail() {
        RegisterActivity a = open("Drawer");
        View signup = tab(a, 1);
        // An address with no dot in the domain part fails the check on the device before any
        // request.
        type(signup, R.id.userName, "sam@example");
        type(signup, R.id.password, "Sam#20255");
        signup.findViewById(R.id.signup_submit).performClick();
        assertEquals(str(R.string.enter_valid_email_ID), error(signup, R.id.userName));

        type(signup, R.id.userName, "riley@example.com");                 // 409: already registered
        signup.findViewById(R.id.signup_submit).performClick();
        // A duplicate is reported in the error_text on the login tab, not on the sign-up tab.
        waitFor("duplicate refused", () -> shown(tab(a, 0), R.id.error_text));
        assertEquals(0, userId());

        type(signup, R.id.userName, "sam@example.com");
        signup.findViewById(R.id.signup_submit).performClick();
        waitFor("signed up", () -> userId() > 0);
        assertNotNull(backend.sessionToken("sam@example.com"));
        // A new account starts with a wallet balance of 0. The default of -1 would show up if the
        // key was never written.
        assertEquals(0f, prefs().getFloat("walletBalance", -1f), 0f);
        assertTrue(started(MainActivity.class).getBooleanExtra("isShowBookPassCall", false));
    }

    @Test
    public void verifyTheEmailedLink() {
        // The finally block turns verification off again even when an assertion fails, so later
        // tests get active accounts.
        backend.requireEmailVerification(true);
        try {
            RegisterActivity a = open("Drawer");
            View signup = tab(a, 1);
            type(signup, R.id.userName, "vera@example.com");
            type(signup, R.id.password, "Vera#2025");
            signup.findViewById(R.id.signup_submit).performClick();
            waitFor("verification sent", () -> shown(signup, R.id.verification_tv));
            String first = backend.verificationToken("vera@example.com");
            signup.findViewById(R.id.resend_verification_tv).performClick();
            // A resend must issue a new token, so the wait ends when the stored token differs from
            // the first one.
            waitFor("resent", () -> !first.equals(backend.verificationToken("vera@example.com")));
            assertEquals(0, userId());

            // The get-started flag is cleared before the splash screen runs on the deep link.
            context().getSharedPreferences("GetStartedPreference", 0).edit().putBoolean("isNextGetStartedScreen", false).commit();
            Intent link = new Intent(context(), SplashActivity.class)
                    .putExtra("DeeplinkFlow", "transit://bookticketemail/" + backend.verificationToken("vera@example.com"));
            Robolectric.buildActivity(SplashActivity.class, link).setup();
            waitFor("verified and logged in", () -> userId() > 0);
            // After verification the backend no longer holds a token for the address.
            assertNull(backend.verificationToken("vera@example.com"));
            assertNotNull(started(MainActivity.class));
        } finally {
            backend.requireEmailVerification(false);
        }
    }

    @Test
    public void facebookSignUpFromTheLoginTab() throws Exception {
        RegisterActivity a = open("Drawer");
        View login = tab(a, 0);
        // No Facebook login is queued, so the click ends as cancelled and the button is enabled
        // again.
        login.findViewById(R.id.fb_button).performClick();              // no Facebook account: cancelled
        assertTrue(login.findViewById(R.id.fb_button).isEnabled());

        // setNextLogin queues the token and profile that the next Facebook button press gets back.
        LoginManager.setNextLogin("fb-token-1", new JSONObject().put("id", "fb-1001").put("name", "Fay Book").put("email", "fay@example.com"));
        login.findViewById(R.id.fb_button).performClick();
        dialog("sign-up offer").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("signed up with Facebook", () -> userId() > 0);
        assertNotNull(backend.sessionToken("fay@example.com"));
        assertTrue(started(MainActivity.class).getBooleanExtra("isShowBookPassCall", false));
    }

    @Test
    public void facebookWithoutEmailAsksForIt() throws Exception {
        RegisterActivity a = open("Drawer");
        // This profile has no email, so accepting the sign-up offer starts FbEmailMissingActivity
        // instead of signing up.
        LoginManager.setNextLogin("fb-token-2", new JSONObject().put("id", "fb-1002").put("name", "Nell Mail"));
        tab(a, 0).findViewById(R.id.fb_button).performClick();
        dialog("sign-up offer").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FbEmailMissingActivity missing = Robolectric.buildActivity(FbEmailMissingActivity.class, started(FbEmailMissingActivity.class)).setup().get();
        View root = missing.getWindow().getDecorView();
        root.findViewById(R.id.signup).performClick();
        assertEquals(str(R.string.signup_email_empty_error), error(root, R.id.mail));

        type(root, R.id.mail, "nell@example.com");
        root.findViewById(R.id.signup).performClick();
        waitFor("signed up with the typed e-mail", () -> userId() > 0);
        assertNotNull(backend.sessionToken("nell@example.com"));
        assertTrue(started(MainActivity.class).getBooleanExtra("isShowBookPassCall", false));
    }

    @Test
    public void googleSignUpFromTheSignUpTab() throws Exception {
        RegisterActivity a = open("CouponFragment");
        View signup = tab(a, 1);
        signup.findViewById(R.id.google_button).performClick();         // no Google account: cancelled
        // The Google button starts an activity for a result. The test answers that request by
        // hand, the way the system would.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, new Intent());
        assertEquals(str(R.string.not_able_signup_toast), ShadowToast.getTextOfLatestToast());

        // setNextAccount queues the Google account that the next sign-in returns.
        GoogleSignInApi.setNextAccount(new JSONObject().put("id", "g-2002").put("email", "gus@example.com")
                .put("displayName", "Gus Green").put("givenName", "Gus").put("familyName", "Green").put("tokenId", "g-token"));
        signup.findViewById(R.id.google_button).performClick();
        req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent());
        waitFor("signed up with Google", () -> userId() > 0);
        assertNotNull(backend.sessionToken("gus@example.com"));
        // Opening from "CouponFragment" makes MainActivity open on the coupons.
        assertTrue(started(MainActivity.class).getBooleanExtra("isShowMyCouponsCall", false));
    }

    @Test
    public void continueAsGuestFromCheckout() throws Exception {
        CheckOutActivity checkout = PayJobsTest.checkout(null, 6, 1, null);     // a new rider continues at checkout
        PayJobsTest.row(checkout, 0, R.id.passenger).setText("Gina");
        PayJobsTest.row(checkout, 0, R.id.passenger_phn_num).setText("2015550123");
        // Paying with no one logged in asks for a login through startActivityForResult, and the
        // test opens that request itself.
        checkout.findViewById(R.id.pay_now).performClick();
        Intent asked = shadowOf(checkout).getNextStartedActivityForResult().intent;
        RegisterActivity a = open(asked);
        View login = tab(a, 0);
        assertTrue(shown(login, R.id.guest_login_layout));
        // The first button opens the guest form. Submitting it empty puts an error on the email
        // field.
        login.findViewById(R.id.ctn_guest_submit).performClick();
        login.findViewById(R.id.guest_submit).performClick();
        assertEquals(str(R.string.enter_email_id_text), error(login, R.id.guest_email));

        type(login, R.id.guest_email, "gina@example.com");
        login.findViewById(R.id.guest_submit).performClick();
        waitFor("back to checkout", a::isFinishing);
        // Result code 3 is what the screen sends back to checkout after a guest login.
        assertEquals(3, shadowOf(a).getResultCode());
        assertTrue(prefs().getBoolean("isGuestLogin", false));
        assertEquals("gina@example.com", prefs().getString("guestEmail", null));
        assertEquals(backend.sessionToken("gina@example.com"), prefs().getString("token", null));
        // guestMedium is filled in after the screen has closed, so the test waits for it to become
        // 2.
        waitFor("medium looked up", () -> prefs().getInt("guestMedium", 0) == 2);
        shadowOf(checkout).receiveResult(asked, 3, shadowOf(a).getResultIntent());  // checkout goes on with no second tap
        // The passenger name typed before the login reaches the payment summary.
        assertEquals("Gina", started(PaymentSummaryActivity.class).getStringArrayListExtra("psngrLst").get(0));
    }

    @Test
    public void aGuestWithAnAccountsEmailPaysThenLogsInToTheAccount() throws Exception {
        RegisterActivity a = open("ticketFlow");
        View login = tab(a, 0);
        login.findViewById(R.id.ctn_guest_submit).performClick();
        // The guest uses the email of an existing account, which changes what the complete-profile
        // screen shows later.
        type(login, R.id.guest_email, "riley@example.com");
        login.findViewById(R.id.guest_submit).performClick();
        waitFor("back to checkout", a::isFinishing);
        // The guest's id is kept so it can be compared with the account's id after the login.
        long guest = userId();
        // Card payments are approved only for this one purchase.
        backend.approveCardPayments(true);
        PayJobsTest.enterCard(PayJobsTest.pay(PayJobsTest.summary(null, 6)));
        TransactionStatus paid = Robolectric.buildActivity(TransactionStatus.class, started(TransactionStatus.class)).setup().get();
        backend.approveCardPayments(false);

        paid.findViewById(R.id.complete_profile_card).performClick();
        View root = Robolectric.buildActivity(CompleteProfileActivity.class, started(CompleteProfileActivity.class)).setup().get().getWindow().getDecorView();
        // The email already has an account, so the screen asks for its password instead of
        // offering a sign-up.
        assertTrue(shown(root, R.id.login_layout));
        type(root, R.id.login_password, "Riley#2024");
        root.findViewById(R.id.login_submit).performClick();
        waitFor("logged in to the account", () -> !prefs().getBoolean("isGuestLogin", true));
        // After the login the stored user id is the account's id, not the guest's.
        assertNotEquals(guest, userId());
    }

    @Test
    public void forgotPassword() {
        RegisterActivity a = open("Drawer");
        View login = tab(a, 0);
        login.findViewById(R.id.forgot_password).performClick();
        // Forgot password with an empty field sets an error and sends no request.
        assertEquals(str(R.string.forgot_password_empty_error), error(login, R.id.userName));

        type(login, R.id.userName, "nobody@example.com");
        login.findViewById(R.id.forgot_password).performClick();
        waitFor("not registered", () -> str(R.string.email_not_register_title).equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.userName, "riley@example.com");
        login.findViewById(R.id.forgot_password).performClick();
        // A registered email moves on to ChangePasswordActivity and leaves a reset token on the
        // backend.
        Intent next = started(ChangePasswordActivity.class);
        assertNotNull(backend.passwordResetToken("riley@example.com"));
        ChangePasswordActivity reset = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        // texts() collects the text shown on the reset screen, which must include the instruction
        // line exactly as written.
        assertTrue(texts(reset).contains("Password Reset Instructions have been\n sent to rxlxy@xxxxx.com."));
    }
}
