/*
 * Feeds links into the app three ways: as a pending Firebase Dynamic Link, as a pending AppsFlyer
 * deep link, or as a push extra on the launcher intent. The test then starts SplashActivity and
 * builds whichever MainActivity it started. It checks the fragment AppStartTest.shown reports, or
 * what the AppController singleton holds as landing search and profile. mainFrom wraps one link
 * and returns the main screen once any fragment shows. reach clears the get-started flag first, so
 * links go straight to the main screen, and checks one screen per link in insertion order. The
 * first-run push tests skip that step and expect GetStartedActivity in between.
 */
package com.obretor.commuter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.inbox.CTInboxMessage;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.obretor.commuter.AppStartTest;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.FbEmailMissingActivity;
import com.obretor.commuter.activity.GetStartedActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.SplashActivity;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.booking2.BookAPassFragment;
import app.booking2.ContactUsFragment;
import app.booking2.ReferFriendFragment;
import app.booking2.RequestCharterFragment;
import app.booking2.RequestRouteFragment;
import app.booking2.SuperSaverFragment;
import app.booking2.VoucherLandingFragment;
import app.data.CommuterContract;

/** Issue 6, job 47: links from Firebase Dynamic Links, AppsFlyer and pushes reach their screens. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends JobTestBase {

    private static MainActivity mainFrom(String link) {
        FirebaseDynamicLinks.setPendingLink(Uri.parse("https://commuter.page.example/?deeplink=" + Uri.encode(link)));
        // The splash reads the pending link during setup and starts the main screen; that intent
        // is then used to build MainActivity.
        Robolectric.buildActivity(SplashActivity.class, AppStartTest.launcher()).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        // Resolving a link can be asynchronous, so the main screen is returned only once some
        // fragment is shown.
        waitFor("a screen", () -> AppStartTest.shown(main) != null);
        return main;
    }

    private static void reach(Map<String, Class<?>> screens) {
        // commit writes synchronously, so the splash started next already sees the flag cleared
        // and does not route through the welcome screen.
        AppStartTest.getStarted().edit().putBoolean("isNextGetStartedScreen", false).commit();
        // Each link gets a fresh splash and main screen, and the link serves as the assertion
        // message to identify failures.
        for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
            MainActivity main = mainFrom(e.getKey());
            assertEquals(e.getKey(), e.getValue(), AppStartTest.shown(main).getClass());
            // Nothing further may be started after the main screen, so one link cannot open a
            // second screen.
            assertNull(e.getKey() + " opens one main screen", nextStarted());
        }
    }

    @Test
    public void membershipCharterAndRouteLinks() {
        // LinkedHashMap keeps the links in the order written, so screens are reached in that
        // order.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("commuter://membership/sspass", SuperSaverFragment.class);
        // Two membership links lead to the same fragment.
        screens.put("commuter://membership/commuter", VoucherLandingFragment.class);
        screens.put("commuter://membership/intercity", VoucherLandingFragment.class);
        screens.put("commuter://charter", RequestCharterFragment.class);
        screens.put("commuter://requestRoute", RequestRouteFragment.class);
        reach(screens);
    }

    @Test
    public void contactReferralAndInboxLinks() {
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("commuter://contactUs", ContactUsFragment.class);
        screens.put("commuter://referfriendscreen", ReferFriendFragment.class);
        screens.put("commuter://sspass", SuperSaverFragment.class);
        // An unknown link falls back to the default Book a Pass screen.
        screens.put("commuter://nowhere", BookAPassFragment.class);
        reach(screens);
        // Reset first, so the assertion below shows that this particular link opened the inbox.
        CleverTapAPI.getDefaultInstance(context()).shownInbox = null;
        mainFrom("commuter://notification/notification");
        assertNotNull(CleverTapAPI.getDefaultInstance(context()).shownInbox);

        // a guest who follows a friend's referral link is asked to sign up first
        FirebaseDynamicLinks.setPendingLink(Uri.parse("https://commuter.page.example/?deeplink=commuter://referfriend/FRIEND5"));
        // This run sets no get-started flag and no sign-in, so the splash treats the user as a
        // guest.
        Robolectric.buildActivity(SplashActivity.class, AppStartTest.launcher()).setup();
        assertTrue(started(FbEmailMissingActivity.class).getBooleanExtra("deeplinkFlow", false));
        // The code after "referfriend/" is kept in the profile's getStopId value.
        assertEquals("FRIEND5", AppController.getInstance().getProfile().getStopId());
    }

    @Test
    public void bookingLinksPrefillTheSearch() {
        AppStartTest.getStarted().edit().putBoolean("isNextGetStartedScreen", false).commit();
        // The two path segments become the pick and drop of the landing search, and both are
        // resolved to coordinates.
        mainFrom("commuter://bookticket/Central Station/University Gate");
        RouteMapInfo search = AppController.getInstance().getLandingSearch();
        assertEquals("Central Station", search.getCommuterPickName());
        assertNotNull(search.getCommuterPickLatLng());
        assertNotNull(search.getCommuterDropLatLng());

        // The coupon is the fourth segment and is stored as the profile's getStopType.
        mainFrom("commuter://bookticketWithCoupon/Central Station/University Gate/FREERIDE");
        assertEquals("FREERIDE", AppController.getInstance().getProfile().getStopType());

        // The AppsFlyer map's "source" becomes the pick name, so here the pick is University Gate
        // rather than Central Station.
        Map<String, String> af = new HashMap<>();
        af.put("deep_link_value", "summer");
        af.put("source", "University Gate");
        af.put("destination", "Central Station");
        af.put("campaign", "summer-sale");
        af.put("media_source", "email");
        AppsFlyerLib.setPendingDeepLink(new DeepLink(af));
        Robolectric.buildActivity(SplashActivity.class, AppStartTest.launcher()).setup();
        // The main screen is only asserted as started, not built, so the landing search checked
        // below was set by the splash itself.
        started(MainActivity.class);
        assertEquals("University Gate", AppController.getInstance().getLandingSearch().getCommuterPickName());
        assertNotNull(AppController.getInstance().getLandingSearch().getCommuterPickLatLng());
    }

    @Test
    public void bookingLinksKeepTheReturnTripAndRouteType() {
        AppStartTest.getStarted().edit().putBoolean("isNextGetStartedScreen", false).commit();
        // An "R" segment before the stops marks the search as a round trip.
        mainFrom("commuter://bookticket/R/Central Station/University Gate");
        assertTrue(AppController.getInstance().getLandingSearch().isRoundTrip());
        // A leading "C" sets the route type even with no stop names.
        mainFrom("commuter://bookticket/C/R");
        assertEquals("C", AppController.getInstance().getLandingSearch().getRouteType());
    }

    @Test
    public void aBookingLinkMissingSegmentsStillOpensTheMainScreen() {
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        // Reaching the default screen shows that a link with too few segments is not treated as an
        // error.
        screens.put("commuter://bookticket/O/Central Station/University Gate/X", BookAPassFragment.class); // "O" needs 6 segments
        reach(screens);
    }

    @Test
    public void emailVerificationLinkSignsTheUserIn() throws Exception {
        AppStartTest.getStarted().edit().putBoolean("isNextGetStartedScreen", false).commit();
        // The flag is reset in finally, so other tests are not affected by it even if this one
        // fails.
        backend.requireEmailVerification(true);
        try {
            // The password is sent hashed, matching how sign-in requests send it.
            post("auth/v2/register", new JSONObject().put("username", "verify@example.com").put("email", "verify@example.com")
                    .put("pass", sha256("Verify#2024")).put("name", "Vera Fy").put("client_id", "2"));
            String token = backend.verificationToken("verify@example.com");
            FirebaseDynamicLinks.setPendingLink(Uri.parse("https://commuter.page.example/?deeplink="
                    + Uri.encode("commuter://bookticketemail/" + token)));
            Robolectric.buildActivity(SplashActivity.class, AppStartTest.launcher()).setup();
            // The splash redeems the token from the link, so the test waits until a user id is
            // stored.
            waitFor("signed in", () -> AppStartTest.prefs().getLong("user_id", 0) != 0);
            assertFalse(AppStartTest.prefs().getBoolean("isGuestLogin", true));
            // The stored user row must belong to the account that was just verified.
            assertEquals("verify@example.com", AppStartTest.userRow(AppStartTest.prefs().getLong("user_id", 0), "email"));
        } finally {
            backend.requireEmailVerification(false);
        }
    }

    @Test
    public void aPushLinkOnFirstRunOpensTheWelcomeScreenOnce() {
        // On first run a pushed link sends the user to the welcome screen, which is told that it
        // is handling a deep link.
        Robolectric.buildActivity(SplashActivity.class, AppStartTest.launcher().putExtra("DeeplinkFlow", "commuter://contactUs")).setup();
        assertEquals("DeeplinkFlow", started(GetStartedActivity.class).getStringExtra("type"));
        // Four stored amenities show that the splash's startup work has finished.
        waitFor("amenities stored", () -> AppStartTest.count(CommuterContract.AMENITIES_URI) == 4);
        // Two more seconds of looper time give any delayed second launch the chance to happen.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull("no second welcome screen", nextStarted());
    }

    @Test
    public void pushLinksOnFirstRunGoThroughTheWelcomeScreen() throws Exception {
        Intent push = AppStartTest.launcher().putExtra("DeeplinkFlow", "commuter://contactUs");
        Robolectric.buildActivity(SplashActivity.class, push).setup();
        Intent welcome = started(GetStartedActivity.class);
        assertEquals("DeeplinkFlow", welcome.getStringExtra("type"));
        // Tapping the welcome screen's submit button continues to the main screen.
        Robolectric.buildActivity(GetStartedActivity.class, welcome).setup().get().findViewById(R.id.submit).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        Fragment shown = AppStartTest.shown(main);
        // The link held by the welcome screen still opens its target screen.
        assertEquals(ContactUsFragment.class, shown.getClass());

        // an inbox push stores the inbox messages and opens the inbox
        CleverTapAPI cleverTap = CleverTapAPI.getDefaultInstance(context());
        // Seeds one simple message with a title and body on the shared CleverTap instance.
        cleverTap.inboxMessages.add(new CTInboxMessage(new JSONObject().put("id", "4711_1").put("date", 1700000000)
                .put("msg", new JSONObject().put("type", "simple").put("content", new org.json.JSONArray().put(new JSONObject()
                        .put("title", new JSONObject().put("text", "Spring offer"))
                        .put("message", new JSONObject().put("text", "Ride for less this week")))))));
        // Reset so that the assertion after the launch shows this push opened the inbox.
        cleverTap.shownInbox = null;
        // The "nm" extra carries the app's inbox marker string.
        Robolectric.buildActivity(SplashActivity.class, AppStartTest.launcher().putExtra("nm", context().getString(R.string.app_inbox_nm))).setup();
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        assertNotNull(cleverTap.shownInbox);
        // The seeded inbox message is copied into the app's notifications table.
        waitFor("inbox message stored", () -> AppStartTest.count(CommuterContract.NOTIFICATIONS_URI) == 1);
        // Cleared because the list lives on the shared default instance and other tests would
        // otherwise see it.
        cleverTap.inboxMessages.clear();
    }
}
