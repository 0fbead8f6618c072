/*
 * Drives a full ride through Robolectric against the fake backend. One helper books and pays for a
 * pass on trip 101 for tomorrow. Another moves the backend's clock past the trip's end, so that
 * opening the track map hands off to the trip-end screen and then to the review screen. The tests
 * rate the trip, tick feedback options and read what the backend stored by reflecting into its
 * private reviews list. They also follow the map's driver name into the driver profile.
 */
package com.obretor.commuter.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obretor.commuter.AppStartTest;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.DriverProfile;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.ReviewRide;
import com.obretor.commuter.activity.TripEndActivity;
import com.obretor.commuter.activity.TripMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import app.booking2.MyPassesFragment;
import app.data.CommuterContract;

/** Rating a finished trip (job 41) and the driver profile from the track map (job 42). */
@RunWith(RobolectricTestRunner.class)
public class TripReviewTest extends JobTestBase {

    /**
     * Dates are computed in New York time, so that tomorrow for the booking is the same day the
     * backend clock is later moved to.
     */
    static final ZoneId NY = ZoneId.of("America/New_York");
    /**
     * Holds the trip-end screen from the latest tripEnded call so a test can press back on it
     * after the review is done.
     */
    static TripEndActivity ended;

    @SuppressWarnings("unchecked")
    static List<JSONObject> reviews() throws Exception {
        // The store's reviews list is private, so it is read by reflection; the reference returned
        // is the list the store keeps adding to, so sizes taken before and after a submit show
        // what was added.
        Field f = backend.store().getClass().getDeclaredField("reviews");
        f.setAccessible(true);
        return (List<JSONObject>) f.get(backend.store());
    }

    /** A card-paid pass on trip 101 (07:00-09:30, driver 1) tomorrow; its pass reference. */
    static String book(String email) throws Exception {
        // signIn returns the user id, which together with the backend's token for that email forms
        // the query that both checkout calls carry.
        String session = "?userid=" + signIn(email, "Rate#2024") + "&token=" + backend.sessionToken(email);
        // The trip date is one day after today in New York, written as MM/dd/yyyy.
        String date = LocalDate.now(NY).plusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // Orders one seat on trip 101 from stop 1 to stop 3 with route type L; the order number
        // returned is then paid by card.
        JSONObject order = post("chkout/order" + session, new JSONObject().put("ticket_detail", new JSONObject().put("route_type", "L")
                .put("up_id", 101).put("up_pick_stop_id", 1).put("up_drop_stop_id", 3).put("member_count", 1).put("date", date)));
        // Card approval is switched on before the transaction so the checkout succeeds and its
        // first pass reference can be read.
        backend.approveCardPayments(true);
        return post("chkout/trx" + session, new JSONObject().put("order_no", order.getString("order_no")).put("card_info",
                new JSONObject().put("holder", "Test Rider").put("number", "4242424242424242").put("code", "123").put("expiry", "12/30")))
                .getJSONArray("pass_details").getJSONObject(0).getString("pass_reference");
    }

    /** Tracking the pass after its trip is over (as the ETA notification opens the map): the trip-end and review screens. */
    static ReviewRide tripEnded(String email) throws Exception {
        String ref = book(email);
        // 10:00 on the trip day is after the 09:30 end of trip 101, so the map sees the trip as
        // over and hands off to the trip-end screen.
        backend.setClock(Clock.fixed(LocalDate.now(NY).plusDays(1).atTime(10, 0).atZone(NY).toInstant(), NY));
        Robolectric.buildActivity(TripMap.class, new Intent(context(), TripMap.class).putExtra("passReference", ref)).setup();
        Intent[] end = new Intent[1];
        // The single-element array lets the lambda keep the intent it found, since a local
        // captured by a lambda must be effectively final.
        waitFor("the trip end", () -> (end[0] = nextStarted()) != null);
        // The clock goes back to real time right after the hand-off so later backend calls are not
        // dated to the trip day.
        backend.setClock(Clock.systemUTC());
        assertEquals(TripEndActivity.class.getName(), end[0].getComponent().getClassName());
        // Setting up the trip-end screen is what starts the review screen read next.
        ended = Robolectric.buildActivity(TripEndActivity.class, end[0]).setup().get();
        Intent review = nextStarted();
        assertEquals(ReviewRide.class.getName(), review.getComponent().getClassName());
        // The review intent carries trip 101 and driver 1 from the booking.
        assertEquals(101, review.getLongExtra("routeId", 0));
        assertEquals(1, review.getLongExtra("driverId", 0));
        ReviewRide screen = Robolectric.buildActivity(ReviewRide.class, review).setup().get();
        // The review screen loads its feedback options into the review table, so any row there
        // means they have arrived.
        waitFor("feedback options", () -> {
            try (Cursor c = context().getContentResolver().query(CommuterContract.REVIEW_URI, null, null, null, null)) {
                return c.getCount() > 0;
            }
        });
        return screen;
    }

    @Test
    public void aRatedTripIsStoredForItsDriver() throws Exception {
        ReviewRide review = tripEnded("rate@rest.test");
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(2);
        LinearLayout options = review.findViewById(R.id.amenities_sub);
        assertEquals(2, options.getChildCount()); // three 2-star options, two to a row
        // The second row holds the third option alone, so its second checkbox is hidden.
        assertEquals(View.GONE, options.getChildAt(1).findViewById(R.id.driving).getVisibility());
        CheckBox late = options.getChildAt(0).findViewById(R.id.timing);
        assertEquals("Bus was late", late.getText().toString());
        // Ticking late, then the driving option, then unticking late leaves only the driving
        // option, which reaches the backend as the feedback string "2".
        late.performClick();
        options.getChildAt(0).findViewById(R.id.driving).performClick();
        late.performClick();                                              // unticked again
        ((EditText) review.findViewById(R.id.comment)).setText("Twenty minutes late");
        // Counting first lets the new review be found by index even when earlier tests already
        // stored some.
        int before = reviews().size();
        review.findViewById(R.id.submitR).performClick();
        waitFor("the review to be sent", review::isFinishing);
        JSONObject sent = reviews().get(before);
        assertEquals(101, sent.getLong("route_id"));
        assertEquals(1, sent.getLong("driver_id"));
        assertEquals(2, sent.getInt("rating"));
        assertEquals(AppStartTest.prefs().getLong("user_id", 0), sent.getLong("commuter_id"));
        assertEquals("2", sent.getString("feedback"));
        assertEquals("Twenty minutes late", sent.getString("user_comment"));
        // Once a review is sent, the local review table is emptied.
        try (Cursor c = context().getContentResolver().query(CommuterContract.REVIEW_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Going back from the trip-end screen starts MainActivity, which must settle on My Passes.
        ended.onBackPressed();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        waitFor("My Passes", () -> AppStartTest.shown(main) instanceof MyPassesFragment);
    }

    @Test
    public void submittingWithoutStarsSendsNothingAndAChangedRatingDropsItsTicks() throws Exception {
        ReviewRide review = tripEnded("norate@rest.test");
        int before = reviews().size();
        // With no stars set, the screen shows the rating prompt as a toast, stores nothing and
        // stays open.
        review.findViewById(R.id.submitR).performClick();
        settle();
        assertEquals(review.getString(R.string.trip_rating_title), ShadowToast.getTextOfLatestToast());
        assertEquals(before, reviews().size());
        assertFalse(review.isFinishing());

        RatingBar stars = review.findViewById(R.id.ratingBar);
        String apology = review.getString(R.string.sorry_msg);
        // The apology is absent at zero stars.
        assertFalse(texts(review).contains(apology));
        stars.setRating(3);
        assertTrue(texts(review).contains(apology)); // 1 to 3 stars show the apology
        ((LinearLayout) review.findViewById(R.id.amenities_sub)).getChildAt(0).findViewById(R.id.timing).performClick(); // "Bus was late"
        stars.setRating(4); // no options at 4 stars: the tick goes with its option
        review.findViewById(R.id.submitR).performClick();
        waitFor("the review to be sent", review::isFinishing);
        assertEquals(4, reviews().get(before).getInt("rating"));
        assertEquals("", reviews().get(before).getString("feedback"));
    }

    @Test
    public void theDriverOfTheTrackedBusShowsTheirProfile() throws Exception {
        // The clock is left at real time, so the trip, booked for tomorrow, is not over and the
        // map stays open.
        String ref = book("driver@rest.test");
        // as the ETA notification opens the map: only the pass reference, the track is fetched
        TripMap map = Robolectric.buildActivity(TripMap.class, new Intent(context(), TripMap.class).putExtra("passReference", ref)).setup().get();
        TextView driver = map.findViewById(R.id.driver_name);
        // The driver name arrives with the fetched track, so the test waits for it before tapping.
        waitFor("the driver", () -> driver.getText().toString().equals("Sam Ortiz"));
        driver.performClick();
        // Tapping the name starts DriverProfile, which is built from that started intent.
        DriverProfile profile = Robolectric.buildActivity(DriverProfile.class, nextStarted()).setup().get();
        TextView miles = profile.findViewById(R.id.miles_num);
        // The stats load after the name, so waiting for the miles figure makes sure the profile is
        // filled in before all its texts are read.
        waitFor("the driver's stats", () -> miles.getText().toString().equals("152340"));
        List<String> shown = texts(profile);
        // The name, two further figures and the hobbies line must all appear among the texts
        // shown.
        assertTrue(shown.toString(), shown.containsAll(List.of("Sam Ortiz", "12", "8400", "Sam has driven the university line since it opened.")));
    }

    @Test
    public void missingDriverStatsShowNA() {
        // Driver 3 is opened directly with an empty url and hobbies, and with no stats to load,
        // both figures must fall back to NA.
        Intent intent = new Intent(context(), DriverProfile.class).putExtra("driver_id", 3L).putExtra("driver_url", "")
                .putExtra("driver_name", "Lee Grant").putExtra("driver_hobbies", "");
        DriverProfile profile = Robolectric.buildActivity(DriverProfile.class, intent).setup().get();
        TextView miles = profile.findViewById(R.id.miles_num), hours = profile.findViewById(R.id.hours_num);
        waitFor("the driver's stats", () -> miles.getText().toString().equals("NA"));
        assertEquals("NA", hours.getText().toString());
    }
}
