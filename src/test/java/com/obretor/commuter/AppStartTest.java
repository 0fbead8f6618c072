/*
 * Drives the real launch path under Robolectric. Each activity is built with setup, and the test
 * takes the intent it started and builds the next activity from it. Between steps the main looper
 * runs until shared preferences and content-provider row counts show the app's background work has
 * finished, against the backend that JobTestBase starts. The public static helpers below read that
 * same state.
 */
package com.obretor.commuter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obretor.commuter.activity.GetStartedActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.booking2.BookAPassFragment;
import app.data.CommuterContract;

/**
 * The app's start (job 1): the launcher screen, the first-run welcome screen and the main screen, for a
 * new install and for a launch with a stored user. With -Dstart.print=true each run prints the screen
 * it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends JobTestBase {

    @Test
    public void firstRunShowsWelcomeThenBookAPass() {
        // setup runs create, start and resume, so the splash screen's work is under way before the
        // waits below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        print(splash);
        // waitFor runs the main looper until the condition holds or 30 seconds pass; here exactly
        // four amenity rows are expected.
        waitFor("amenities stored", () -> count(CommuterContract.AMENITIES_URI) == 4);
        waitFor("client country", () -> "US".equals(getStarted().getString("clientCC", null)));
        assertTrue(getStarted().getBoolean("isNextGetStartedScreen", false));
        assertTrue(count(CommuterContract.COUNTRY_CODES_URI) > 0);
        // Moves the paused main-looper clock two seconds forward, so anything the splash screen
        // posted with a delay up to that runs and the next activity gets started.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent welcome = nextStarted();
        assertEquals(GetStartedActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(prefs().getBoolean("isGuestLogin", false));
        // The -1 default tells a missing key apart from a stored guest id of 0.
        assertEquals(0L, prefs().getLong("user_id", -1));

        GetStartedActivity started = Robolectric.buildActivity(GetStartedActivity.class, welcome).setup().get();
        print(started);
        // Tapping submit on the welcome screen starts MainActivity, flagged as a guest flow.
        started.findViewById(R.id.submit).performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("guestLoginFlow", false));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor("Book a Pass", () -> shown(activity) instanceof BookAPassFragment);
        assertEquals(activity.getString(R.string.book_pass), activity.titleText.getText().toString());
        // A guest sees the login and sign-up prompt in the drawer header instead of a name.
        assertEquals(activity.getString(R.string.login_signup_text),
                ((TextView) activity.navigationView.getHeaderView(0).findViewById(R.id.commuter_name)).getText().toString());
        print(activity);

        // a second launch skips the welcome screen
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        // The flag read straight after setup is already false, so the welcome screen is not due
        // again.
        assertFalse(getStarted().getBoolean("isNextGetStartedScreen", true));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Each poll takes one started intent and drops it if it is not MainActivity, so other
        // starts on the way are skipped.
        waitFor("main screen", () -> {
            Intent next = nextStarted();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void storedUserSyncsPassesNotificationsAndWallet() throws Exception {
        long id = signIn("starter@example.com", "Start#2024");
        // The query string the session endpoints below take: the user id and the backend's token
        // for that user.
        String session = "?userid=" + id + "&token=" + backend.sessionToken("starter@example.com");
        // The format of the order's date field, one day ahead through inDays.
        String tomorrow = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(inDays(1));
        JSONObject order = post("chkout/order" + session, new JSONObject().put("ticket_detail", new JSONObject()
                .put("route_type", "L").put("up_id", 101).put("up_pick_stop_id", 1).put("up_drop_stop_id", 2)
                .put("date", tomorrow).put("member_count", 1).put("coupon_code", "FREERIDE")));
        backend.approveCardPayments(true); // the fees
        JSONObject paid = post("chkout/trx" + session, new JSONObject().put("order_no", order.getString("order_no")).put("card_info", new JSONObject()));
        // The reply itself is the failure message, so a failed payment shows the backend's answer.
        assertEquals(paid.toString(), 200, paid.getInt("statusCode"));
        // commit writes synchronously, so the splash screen built next already reads false and
        // goes straight to the main screen.
        getStarted().edit().putBoolean("isNextGetStartedScreen", false).commit();

        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        waitFor("pass stored", () -> count(CommuterContract.PASSES_URI) == 1);
        waitFor("notification stored", () -> count(CommuterContract.NOTIFICATIONS_URI) == 1);
        waitFor("amenities stored", () -> count(CommuterContract.AMENITIES_URI) == 4);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default is true, so the assertion passes only when the extra is present and false.
        assertFalse(main.getBooleanExtra("guestLoginFlow", true));
        // Checks only that the key exists, not its value.
        waitFor("wallet balance", () -> prefs().contains("walletBalance"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor("Book a Pass", () -> shown(activity) instanceof BookAPassFragment);
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_logout).isVisible());
        // The header shows the name from the user's stored row, formatted through
        // drawer_username_text.
        assertEquals(activity.getString(R.string.drawer_username_text, userRow(id, "name")),
                ((TextView) activity.navigationView.getHeaderView(0).findViewById(R.id.commuter_name)).getText().toString());
        print(activity);
    }

    public static String userRow(long id, String column) {
        // Selects the one user by _id. With no such row moveToFirst returns false and getString
        // throws.
        try (Cursor c = context().getContentResolver().query(CommuterContract.COMMUTERS_URI, null, "_id=" + id, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    public static Intent launcher() {
        // The same action and category a home-screen launch uses.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static Fragment shown(MainActivity activity) {
        // Whatever fragment sits in the container view, or null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static SharedPreferences prefs() {
        // The preferences file the app itself writes, opened from the test application.
        return context().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getStarted() {
        return context().getSharedPreferences("GetStartedPreference", Context.MODE_PRIVATE);
    }

    public static int count(Uri uri) {
        try (Cursor c = context().getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor counts as zero rows.
            return c == null ? 0 : c.getCount();
        }
    }

    public static java.util.Date inDays(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar rolls the month and year over, so one day after the last day of a month is the
        // first of the next.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** With -Dstart.print=true: the screen reached, its title and its visible texts. */
    static void print(Activity activity) {
        // Only absence is checked, so any value of start.print, even false, turns printing on.
        if (System.getProperty("start.print") == null) {
            return;
        }
        // Runs pending main-looper work first, so the texts reflect the latest updates.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("== screen: ").append(activity.getClass().getSimpleName());
        if (activity instanceof MainActivity) {
            out.append(" | title: ").append(((MainActivity) activity).titleText.getText());
            Fragment f = shown((MainActivity) activity);
            out.append(" | showing: ").append(f == null ? "-" : f.getClass().getSimpleName());
        }
        System.out.println(out);
        for (String text : texts(activity)) {
            System.out.println("   " + text);
        }
    }
}
