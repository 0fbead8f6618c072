/*
 * Tests for finishing a guest's profile after checkout, for editing the profile in MainActivity
 * and for changing the password. They reuse AccountTest's helpers and check the outcome on the
 * backend through direct API calls. Each test first sets up its user through the backend (a guest
 * login written into preferences, or signIn), then works the screens. The last checks log in
 * through login() and read statusCode from the reply body, for example 200 for the right password.
 */
package com.obretor.commuter.account;

import static com.obretor.commuter.account.AccountTest.call;
import static com.obretor.commuter.account.AccountTest.error;
import static com.obretor.commuter.account.AccountTest.prefs;
import static com.obretor.commuter.account.AccountTest.shown;
import static com.obretor.commuter.account.AccountTest.str;
import static com.obretor.commuter.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ChangePasswordActivity;
import com.obretor.commuter.activity.CompleteProfileActivity;
import com.obretor.commuter.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.booking2.ProfileFragment;

/** Account jobs 9, 37, 38: complete a guest's profile, view and edit the profile, change the password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends JobTestBase {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static JSONObject login(String email, String password) throws Exception {
        // The password is sent as sha256, as the app sends it. The caller reads statusCode from
        // the reply body: 200 for the current password and 406 for a wrong one.
        return post("auth/v2/login", new JSONObject().put("username", email).put("pass", sha256(password)));
    }

    /** Drawer > My account, once the profile has come from the backend. */
    static View openProfile(String email) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_account));
        View[] view = new View[1];
        // The wait ends only when the container holds a ProfileFragment, its view exists and the
        // email field shows the expected address, which means the profile has arrived. The
        // one-element array carries the view out of the lambda, because a lambda can only capture
        // effectively final locals.
        waitFor("profile", () -> {
            Object f = main.getSupportFragmentManager().findFragmentById(R.id.container);
            return f instanceof ProfileFragment && (view[0] = ((ProfileFragment) f).getView()) != null
                    && email.equals(text(view[0], R.id.email));
        });
        return view[0];
    }

    @Test
    public void completeProfileOfAGuestAfterCheckout() throws Exception {
        JSONObject guest = post("commuter/guestlogin?client_id=2", new JSONObject().put("email", "gwen@example.com").put("name", "gwen"));
        // These are the preference values the app keeps for a logged-in guest, written by hand so
        // the screen starts from that state.
        prefs().edit().putLong("user_id", guest.getLong("commuter_id")).putBoolean("isGuestLogin", true)
                .putString("guestEmail", "gwen@example.com").putString("token", guest.getString("token")).commit();
        // The "signup" medium makes the screen show the sign-up form instead of the login form.
        Intent fromTicket = new Intent(context(), CompleteProfileActivity.class).putExtra("email", "gwen@example.com").putExtra("medium", "signup");
        CompleteProfileActivity a = Robolectric.buildActivity(CompleteProfileActivity.class, fromTicket).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(shown(root, R.id.signup_layout));

        // A password without an uppercase letter, digit or symbol is refused, and the password
        // rules panel is shown.
        type(root, R.id.signup_password, "weakpass");
        root.findViewById(R.id.signup_submit).performClick();
        assertTrue(shown(root, R.id.passwordLinearLayout));

        type(root, R.id.signup_password, "Gwen#2025");
        root.findViewById(R.id.signup_submit).performClick();
        waitFor("account completed", () -> !prefs().getBoolean("isGuestLogin", true));
        // Completing the profile keeps the guest's commuter id.
        assertEquals(guest.getLong("commuter_id"), prefs().getLong("user_id", 0));
        assertTrue(started(MainActivity.class).getBooleanExtra("isShowMyProfileCall", false));
        assertEquals(200, login("gwen@example.com", "Gwen#2025").getInt("statusCode"));
    }

    @Test
    public void viewAndEditTheProfile() throws Exception {
        long id = signIn("pat@example.com", "Pat#20255");
        View profile = openProfile("pat@example.com");
        // The password section is shown because this account has a password.
        assertTrue(shown(profile, R.id.password_section));

        profile.findViewById(R.id.name).requestFocus();
        type(profile, R.id.name, "Pat Lane");
        // A three-digit zip fails the check when saving.
        type(profile, R.id.home_zip, "123");
        assertTrue(shown(profile, R.id.without_login_bottom_section));
        profile.findViewById(R.id.without_login_bottom_section).performClick();
        assertEquals(str(R.string.signup_invalid_homezip), error(profile, R.id.home_zip));

        type(profile, R.id.home_zip, "10001");
        type(profile, R.id.phone, "5550199");
        profile.findViewById(R.id.without_login_bottom_section).performClick();
        waitFor("saved", () -> str(R.string.OUP001).equals(ShadowToast.getTextOfLatestToast()));
        // After a save the save section is hidden again.
        assertFalse(shown(profile, R.id.without_login_bottom_section));
        // The profile is read back from the backend, so this checks that the values were stored,
        // not only shown.
        JSONObject stored = call("GET", "auth/v2/profile?userid=" + id + "&token=" + backend.sessionToken("pat@example.com"), null);
        assertEquals("Pat Lane", stored.getString("commuter_name"));
        assertEquals("5550199", stored.getString("phone_number"));
        assertEquals("10001", stored.getString("home_zip"));
    }

    @Test
    public void changeThePassword() throws Exception {
        signIn("cora@example.com", "Cora#2025");
        openProfile("cora@example.com").findViewById(R.id.change_password).performClick();
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, started(ChangePasswordActivity.class)).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(shown(root, R.id.change_password_flow));

        // An empty form is refused with a toast before any request.
        root.findViewById(R.id.submit).performClick();
        assertEquals(str(R.string.enter_password), ShadowToast.getTextOfLatestToast());

        type(root, R.id.password, "Wrong#2025");
        type(root, R.id.newpassword, "Cora#2026");
        root.findViewById(R.id.submit).performClick();
        // The backend refuses the wrong old password, and its message is shown as a toast.
        waitFor("old password refused", () -> "The old password is wrong".equals(ShadowToast.getTextOfLatestToast()));

        type(root, R.id.password, "Cora#2025");
        root.findViewById(R.id.submit).performClick();
        waitFor("changed", a::isFinishing);
        assertEquals(str(R.string.change_pass_success_text), ShadowToast.getTextOfLatestToast());
        // After the change the old password gets 406 and the new one works.
        assertEquals(406, login("cora@example.com", "Cora#2025").getInt("statusCode"));
        assertEquals(200, login("cora@example.com", "Cora#2026").getInt("statusCode"));
    }
}
