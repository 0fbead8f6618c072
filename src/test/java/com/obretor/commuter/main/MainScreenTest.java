/*
 * Exercises MainActivity's navigation drawer, reminder-time settings, chat button, update prompt
 * and logout. Each test opens a fresh main screen with openMain, which waits for the default Book
 * a Pass fragment. select fires a menu item and idles the main looper for 100 ms, so the fragment
 * swap and title update have landed before any assertion. Settings and logout results are checked
 * in two places: in the app's shared preferences and commuters table, and at the backend through
 * direct login or settings requests.
 */
package com.obretor.commuter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.clevertap.android.sdk.CleverTapAPI;
import com.obretor.commuter.AppStartTest;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.yellowmessenger.ymchat.YMChat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.booking2.BookAPassFragment;
import app.booking2.ContactUsFragment;
import app.booking2.MyCouponsFragment;
import app.booking2.MyPassesFragment;
import app.booking2.ProfileFragment;
import app.booking2.ReferFriendFragment;
import app.booking2.RequestCharterFragment;
import app.booking2.SettingsFragment;
import app.booking2.SuperSaverFragment;
import app.booking2.TermsFragment;
import app.booking2.VoucherLandingFragment;
import app.booking2.WalletFragment;
import app.data.CommuterContract;

/** Issue 6: the main screen's drawer, settings, chat, the update prompt and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends JobTestBase {

    private static MainActivity openMain() {
        // The main screen is built from an empty intent, so it starts with no deep link or flow
        // extras.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        waitFor("Book a Pass", () -> AppStartTest.shown(activity) instanceof BookAPassFragment);
        return activity;
    }

    private static void select(MainActivity activity, int id) {
        // The menu runs the item's action as a tap would; the drawer does not have to be open for
        // this.
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() throws Exception {
        signIn("drawer@example.com", "Drawer#2024");
        MainActivity activity = openMain();
        ImageView menuIcon = activity.findViewById(R.id.menu_icon); // a visible icon opens the drawer
        // The icon must have a drawable to count as visible before it is clicked.
        assertNotNull(menuIcon.getDrawable());
        menuIcon.performClick();
        for (int frame = 0; frame < 20; frame++) { // the drawer slides in over frames
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            // computeScroll advances the slide animation for each 50 ms step; 20 steps give it one
            // second.
            activity.drawerLayout.computeScroll();
        }
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        // Insertion order sets the order in which the items are selected, ending on Book a Pass.
        screens.put(R.id.nav_passes, MyPassesFragment.class);
        screens.put(R.id.nav_my_coupons, MyCouponsFragment.class);
        screens.put(R.id.nav_wallet, WalletFragment.class);
        screens.put(R.id.nav_account, ProfileFragment.class);
        screens.put(R.id.nav_refer_friend, ReferFriendFragment.class);
        screens.put(R.id.nav_settings, SettingsFragment.class);
        screens.put(R.id.nav_super_saver, SuperSaverFragment.class);
        screens.put(R.id.nav_commuter_select, VoucherLandingFragment.class);
        screens.put(R.id.nav_charter, RequestCharterFragment.class);
        screens.put(R.id.nav_tnc, TermsFragment.class);
        screens.put(R.id.contact_us, ContactUsFragment.class);
        // Intercity shares its fragment with the commuter membership; the routeType argument
        // checked below tells them apart.
        screens.put(R.id.nav_intercity_select, VoucherLandingFragment.class);
        screens.put(R.id.nav_book_pass, BookAPassFragment.class);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            select(activity, e.getKey());
            Fragment shown = AppStartTest.shown(activity);
            assertEquals(e.getValue(), shown.getClass());
            // The toolbar title must match the title of the selected menu item.
            assertEquals(activity.navigationView.getMenu().findItem(e.getKey()).getTitle().toString(),
                    activity.titleText.getText().toString());
        }
        select(activity, R.id.nav_intercity_select);
        // The intercity entry passes route type "L" to the fragment.
        assertEquals("L", AppStartTest.shown(activity).getArguments().getString("routeType"));

        // Notifications open the CleverTap inbox rather than a fragment.
        select(activity, R.id.nav_notifications);
        assertNotNull(CleverTapAPI.getDefaultInstance(activity).shownInbox);
        select(activity, R.id.nav_rate_us);
        // Rate-us starts a market intent for the app's package id.
        assertEquals("market://details?id=com.obretor.commuter", nextStarted().getDataString());

        // Cleared so that index 0 below is the event sent by this click.
        YMChat.getInstance().sentEvents.clear();
        activity.findViewById(R.id.freshChat_fab).performClick();
        assertTrue(YMChat.getInstance().started);
        // Chat is started with the signed-in user's email attached.
        assertEquals("drawer@example.com", YMChat.getInstance().sentEvents.get(0).data.get("email"));
    }

    @Test
    public void bookingTicketsFromTheCommuterMembershipOpensTheCommuterForm() {
        MainActivity activity = openMain();
        select(activity, R.id.nav_commuter_select);
        // The membership screen's "book tickets" button switches back to Book a Pass.
        AppStartTest.shown(activity).getView().findViewById(R.id.book_tickets).performClick();
        waitFor("Book a Pass", () -> AppStartTest.shown(activity) instanceof BookAPassFragment);
        // The simpleSwitch is left unchecked on the Book a Pass screen opened this way.
        assertFalse(((Switch) AppStartTest.shown(activity).getView().findViewById(R.id.simpleSwitch)).isChecked());
    }

    @Test
    public void settingsKeepTheReminderTime() throws Exception {
        signIn("settings@example.com", "Setting#2024");
        MainActivity activity = openMain();
        select(activity, R.id.nav_settings);
        // The reminder shows 5 minutes before any change; etaTimeView is a static field of
        // SettingsFragment.
        assertEquals("5", SettingsFragment.etaTimeView.getText().toString());
        activity.findViewById(R.id.edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.fifteen)).setChecked(true);
        dialog.findViewById(R.id.submit_time).performClick();
        // The preference is written only after saving, so the test waits for it.
        waitFor("setting saved", () -> AppStartTest.prefs().getInt("eta_pick_time_in_min", 0) == 15);
        assertEquals("15", SettingsFragment.etaTimeView.getText().toString());
        // A new login returns the stored setting, which shows the backend kept 15.
        JSONObject login = post("auth/v2/login", new JSONObject().put("username", "settings@example.com")
                .put("pass", sha256("Setting#2024")).put("client_id", "2"));
        assertEquals(15, login.getJSONObject("user_setting").getInt("eta_pick_time_in_min"));

        // offline: nothing is sent and the choice stays
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The "before" control opens the same time dialog; this time five is chosen.
        activity.findViewById(R.id.before).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.five)).setChecked(true);
        dialog.findViewById(R.id.submit_time).performClick();
        settle();
        // Offline submission shows the connection error toast.
        assertEquals(activity.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        // The preference keeps 15, so the offline choice of five was not applied.
        assertEquals(15, AppStartTest.prefs().getInt("eta_pick_time_in_min", 0));
    }

    @Test
    public void logoutReturnsToGuest() throws Exception {
        long id = signIn("leaver@example.com", "Leaver#2024");
        // The token is read before logging out, since logout empties the commuters table.
        String token = AppStartTest.userRow(id, "auth_token");
        MainActivity activity = openMain();
        select(activity, R.id.nav_logout);
        // Logout sets user_id to 0; -1 as the default keeps a missing key from counting as logged
        // out.
        waitFor("logged out", () -> AppStartTest.prefs().getLong("user_id", -1) == 0);
        assertTrue(AppStartTest.prefs().getBoolean("isGuestLogin", false));
        assertEquals(0, AppStartTest.count(CommuterContract.COMMUTERS_URI));
        // The old token is rejected with 401, so the session ended at the backend too.
        JSONObject afterwards = post("commuter/settings/" + id + "?userid=" + id + "&token=" + token,
                new JSONObject().put("eta_pick_time_in_min", 10));
        assertEquals(401, afterwards.getInt("statusCode"));
        Intent next = nextStarted();
        // The next screen is the main screen in guest mode, opened on its login entry.
        assertEquals("login", next.getStringExtra("guestLoginScreen"));

        MainActivity guest = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The guest's drawer header shows the login/sign-up text in place of a name.
        assertEquals(guest.getString(R.string.login_signup_text),
                ((TextView) guest.navigationView.getHeaderView(0).findViewById(R.id.commuter_name)).getText().toString());
        assertFalse(guest.navigationView.getMenu().findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void logoutWithAnEndedSessionStillLogsOut() throws Exception {
        long id = signIn("stale@example.com", "Stale#2024");
        // The stored token is replaced, so the backend cannot recognise the session at logout.
        ContentValues stale = new ContentValues();
        stale.put("auth_token", "ended-session");
        context().getContentResolver().update(CommuterContract.COMMUTERS_URI, stale, "_id=" + id, null);
        MainActivity activity = openMain();
        select(activity, R.id.nav_logout);
        // Even though the backend refuses the logout, the app still switches to guest.
        waitFor("logged out", () -> AppStartTest.prefs().getBoolean("isGuestLogin", false));
        assertEquals(0L, AppStartTest.prefs().getLong("user_id", -1));
        // The refusal is reported with the logout_403_error toast.
        assertEquals(activity.getString(R.string.logout_403_error), ShadowToast.getTextOfLatestToast());
        assertTrue(nextStarted().getBooleanExtra("isShowBookPassCall", false));
    }

    @Test
    public void versionDetailShowsTheUpdatePrompt() throws Exception {
        MainActivity activity = openMain();
        // A release timestamp one day (86400 seconds) ahead of now, in seconds, so the build
        // counts as out of date.
        long later = System.currentTimeMillis() / 1000 + 86400;
        JSONObject reply = new JSONObject().put("statusCode", 200).put("version_detail",
                new JSONObject().put("release_timestamp", later).put("is_forced", false).put("message", "A new version is out"));
        // The version detail is broadcast through PassSyncer; idling the main looper lets the
        // receiver show the dialog.
        new app.booking3.PassSyncer(activity).broadcastVersionDetail(reply);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A new version is out", ((TextView) dialog.findViewById(R.id.update_msg)).getText().toString());
        // Skipping closes the prompt and stores a future time in skipedTime, in milliseconds.
        dialog.findViewById(R.id.skip).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppStartTest.prefs().getLong("skipedTime", 0) > System.currentTimeMillis());

        // an older release than this build shows nothing
        reply.getJSONObject("version_detail").put("release_timestamp", 1_500_000_000L).put("is_forced", true);
        new app.booking3.PassSyncer(activity).broadcastVersionDetail(reply);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the one shown earlier, so no new dialog appeared.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
