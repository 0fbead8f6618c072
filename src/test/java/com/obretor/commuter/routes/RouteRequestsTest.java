/*
 * Exercises the route-request flow against the fake backend. It runs from the request form in
 * MainActivity, through the place and time pickers, to the confirmation screen, the list of
 * similar requests, joining one, and the rider's own request list. Helpers open the form through
 * the splash screen's deep link. They fill each row by starting the picker it launches, driving
 * that picker, and handing its result back to MainActivity through the shadow. Some state is set
 * up with direct backend posts that carry a hand-built session query, so other riders can create
 * and join requests before the rider under test signs in.
 */
package com.obretor.commuter.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obretor.commuter.AppStartTest;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ArrivalTimeSelection;
import com.obretor.commuter.activity.DepartureTimeSelection;
import com.obretor.commuter.activity.JoinRoute;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PeopleWhoJoin;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.activity.RequestCreated;
import com.obretor.commuter.activity.RequestPlaces;
import com.obretor.commuter.activity.SimilarRouteActivity;
import com.obretor.commuter.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.booking2.MyRequestsFragment;
import app.booking2.RequestRouteFragment;
import app.data.CommuterContract;

/** Issue 13: requesting a route, similar requests and joining one, and the user's own requests. */
@RunWith(RobolectricTestRunner.class)
public class RouteRequestsTest extends JobTestBase {

    /** The app's start with the "requestRoute" deep link (a push extra) lands on the request form. */
    private static MainActivity openRequestForm() {
        // The get-started flag is cleared before the splash runs; the test then expects the splash
        // to have started MainActivity.
        context().getSharedPreferences("GetStartedPreference", 0).edit().putBoolean("isNextGetStartedScreen", false).commit();
        Robolectric.buildActivity(SplashActivity.class, new Intent(context(), SplashActivity.class)
                .putExtra("DeeplinkFlow", "transit://requestRoute")).setup();
        // MainActivity is built from the intent the splash started, and that start must land on
        // the request form.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        waitFor("request form", () -> AppStartTest.shown(main) instanceof RequestRouteFragment);
        return main;
    }

    /** Taps a row of the form, lets the picker it opens answer, and hands the answer back. */
    private static void pick(MainActivity main, int row, Class<? extends Activity> picker, String place) {
        // Each form row starts a picker; its intent is kept so the answer can be returned against
        // that same request.
        View form = AppStartTest.shown(main).getView();
        form.findViewById(row).performClick();
        Intent request = started(picker);
        Activity a = Robolectric.buildActivity(picker, request).setup().get();
        // A null place, or one containing a colon, means a time picker; null keeps the picker's
        // default time.
        if (place == null || place.contains(":")) {
            if (place != null) {                                        // turns the wheels to "H:MM" (minutes in steps of 15)
                TimePicker wheels = a.findViewById(R.id.timePicker);
                wheels.setHour(Integer.parseInt(place.split(":")[0]));
                // The minute wheel takes a quarter-hour index, so "6:15" sets index 1 and "17:30"
                // sets index 2.
                wheels.setMinute(Integer.parseInt(place.split(":")[1]) / 15);
            }
            a.findViewById(R.id.done).performClick();
        } else {
            AutoCompleteTextView field = a.findViewById(R.id.autoCompleteTextView);
            field.setText(place);
            // A typed fragment such as "Park Av" must first fill the adapter with suggestions; the
            // first one is then chosen by calling the item listener with position 0.
            waitFor("suggestions for " + place, () -> field.getAdapter().getCount() > 0);
            field.getOnItemClickListener().onItemClick(null, null, 0, 0);
            // The picker finishes itself once a place is chosen.
            waitFor("place chosen", a::isFinishing);
        }
        // The picker must report RESULT_OK; its result intent is then passed to MainActivity by
        // hand through the shadow.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(a).getResultIntent());
    }

    /**
     * Fills pickup, drop, arrival and departure in that order; a null time takes the picker's
     * default.
     */
    private static MainActivity fillForm(String from, String to, String arrive, String depart) {
        MainActivity main = openRequestForm();
        pick(main, R.id.l1, RequestPlaces.class, from);
        pick(main, R.id.l2, RequestPlaces.class, to);
        pick(main, R.id.l3, ArrivalTimeSelection.class, arrive);
        pick(main, R.id.l4, DepartureTimeSelection.class, depart);
        return main;
    }

    /**
     * Builds the query for direct backend posts from the user id and the backend's token for that
     * email, with client_id 2.
     */
    private static String session(String email, long id) {
        return "?userid=" + id + "&token=" + backend.sessionToken(email) + "&client_id=2";
    }

    /**
     * Arrival 08:00, departure 17:00 and an empty route name are fixed, so only the places differ
     * between requests; callers add fields such as request_route_anyway or requested_route_id to
     * the returned object.
     */
    private static JSONObject route(String from, double fromLat, double fromLng, String to, double toLat, double toLng) throws Exception {
        return new JSONObject().put("from_text", from).put("from_latitude", fromLat).put("from_longitude", fromLng)
                .put("to_text", to).put("to_latitude", toLat).put("to_longitude", toLng)
                .put("arrival_time", "08:00").put("departure_time", "17:00").put("route_name", "");
    }

    /**
     * Counts rows matching a raw where clause, closing the cursor before returning.
     */
    private static int rows(android.net.Uri uri, String where) {
        try (Cursor c = context().getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void requestANewRoute() throws Exception {
        signIn("asker@example.com", "Asker#2024");
        // 6:15 and 17:30 must read 6:15 AM and 5:30 PM, so the form shows a 12-hour clock.
        MainActivity main = fillForm("Park Av", "College Ro", "6:15", "17:30");
        View form = AppStartTest.shown(main).getView();
        assertEquals("6:15 AM", ((TextView) form.findViewById(R.id.arrival_time)).getText().toString());
        assertEquals("5:30 PM", ((TextView) form.findViewById(R.id.depart_time)).getText().toString());

        form.findViewById(R.id.request_route).performClick();
        // The new request's id travels in selectedRouteId and must already be in the local
        // route-request table.
        Intent created = started(RequestCreated.class);
        long id = created.getLongExtra("selectedRouteId", 0);
        assertEquals(1, rows(CommuterContract.ROUTE_REQUEST_URI, "_id=" + id));
        List<String> shown = texts(Robolectric.buildActivity(RequestCreated.class, created).setup().get());
        // The confirmation shows the full addresses the picker resolved from the typed fragments.
        assertTrue(shown.toString(), shown.contains("400 Park Avenue, Metro City, NY, USA"));
        assertTrue(shown.contains("55 College Road, College Town, PA, USA"));
        assertTrue(shown.contains("6:15 AM") && shown.contains("5:30 PM"));
        // The creator counts as one interested rider, and 1 interested with 9 more needed means 10
        // are needed in all.
        assertTrue(shown.contains("1 interested - 9 more people needed"));
    }

    @Test
    public void anEmptyFormIsNotSent() throws Exception {
        signIn("hasty@example.com", "Hasty#2024");
        MainActivity main = openRequestForm();
        // Only the pickup is filled, so sending must flag the empty fields and start nothing.
        pick(main, R.id.l1, RequestPlaces.class, "Park Av");
        View form = AppStartTest.shown(main).getView();
        form.findViewById(R.id.request_route).performClick();
        settle();
        // The filled pickup carries no error, while arrival and drop show the required message.
        assertNull(((TextView) form.findViewById(R.id.pickup)).getError());
        assertEquals("This field is required", ((TextView) form.findViewById(R.id.arrival_time)).getError().toString());
        assertEquals("This field is required", ((TextView) form.findViewById(R.id.drop)).getError().toString());
        assertNull(nextStarted());
    }

    @Test
    public void joinASimilarRequest() throws Exception {
        // someone else has already joined the seeded request from Elm Street to Hillside
        long early = signIn("early@example.com", "Early#2024");
        // The early rider's own request returns the seeded request as similar, and joining it
        // gives the seeded request two interested riders before the joiner arrives.
        JSONObject similar = post("commuter/routerequest/" + early + session("early@example.com", early),
                route("12 Elm Street", 40.7556, -73.9871, "7 Birch Lane", 40.8681, -74.0511));
        long seeded = similar.getJSONArray("similar_routes").getJSONObject(0).getLong("id");
        post("commuter/acceptrouterequest/" + early + session("early@example.com", early),
                route("12 Elm Street", 40.7556, -73.9871, "7 Birch Lane", 40.8681, -74.0511).put("requested_route_id", seeded));

        signIn("joiner@example.com", "Joiner#2024");
        // Both times are left at the pickers' defaults.
        MainActivity main = fillForm("Elm Str", "Birch La", null, null);
        AppStartTest.shown(main).getView().findViewById(R.id.request_route).performClick();
        SimilarRouteActivity list = Robolectric.buildActivity(SimilarRouteActivity.class, started(SimilarRouteActivity.class)).setup().get();
        ListView routes = list.findViewById(R.id.similar_route_listview);
        // Exactly one similar request is offered, the seeded one.
        assertEquals(1, routes.getAdapter().getCount());
        routes.performItemClick(null, 0, routes.getAdapter().getItemId(0));

        JoinRoute join = Robolectric.buildActivity(JoinRoute.class, started(JoinRoute.class)).setup().get();
        // Two riders are in before this join, so 8 of the 10 are still needed.
        assertEquals("8 more people needed", ((TextView) join.findViewById(R.id.people_joined)).getText().toString());
        // Waits until the riders who joined the seeded request are stored locally as one row for
        // that route.
        waitFor("joinees stored", () -> rows(CommuterContract.PEOPLE_WHO_JOIN_URI, "route_id=" + seeded) == 1);
        assertReachable(join.findViewById(R.id.map));
        join.findViewById(R.id.join_route).performClick();
        Intent created = started(RequestCreated.class);
        // FlowCheck tells the confirmation screen it came from a join; with the joiner added, it
        // reads 3 interested and 7 more needed.
        assertEquals("JoinRoute", created.getStringExtra("FlowCheck"));
        assertEquals(seeded, created.getLongExtra("selectedRouteId", 0));
        assertTrue(texts(Robolectric.buildActivity(RequestCreated.class, created).setup().get()).contains("3 interested - 7 more people needed"));

        join.findViewById(R.id.join_route).performClick();             // a second time: already joined
        waitFor("already joined", () -> "You have already joined this route".equals(ShadowToast.getTextOfLatestToast()));

        join.findViewById(R.id.more_people).performClick();
        // The more-people tap starts PeopleWhoJoin, which is built from that started intent.
        PeopleWhoJoin people = Robolectric.buildActivity(PeopleWhoJoin.class, started(PeopleWhoJoin.class)).setup().get();
        assertEquals("People who joined (2)", ((TextView) people.findViewById(R.id.title)).getText().toString());
        assertEquals(1, ((ListView) people.findViewById(R.id.people_joined_list)).getAdapter().getCount());
    }

    @Test
    public void myRequestsAfterLogin() throws Exception {
        long host = signIn("host@example.com", "Host#2024");           // someone else's request, which the planner joins
        // With request_route_anyway set, the response carries the new request under
        // requested_route, whose id is read next.
        JSONObject hosted = route("7 Birch Lane", 40.8681, -74.0511, "55 College Road", 41.77, -75.33).put("request_route_anyway", 1);
        long other = post("commuter/routerequest/" + host + session("host@example.com", host), hosted).getJSONObject("requested_route").getLong("id");
        long me = signIn("planner@example.com", "Planner#2024");
        JSONObject made = post("commuter/routerequest/" + me + session("planner@example.com", me),
                route("55 College Road", 41.77, -75.33, "900 Far Away Road", 41.2, -73.2).put("request_route_anyway", 1));
        long id = made.getJSONObject("requested_route").getLong("id");
        // The planner joins the host's request, so My Requests later holds two rows: the planner's
        // own and the joined one.
        post("commuter/acceptrouterequest/" + me + session("planner@example.com", me), hosted.put("requested_route_id", other));

        // MainActivity starts plain and then receives a new intent with isMyRequestCall, which
        // must switch it to My Requests.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        c.newIntent(new Intent().putExtra("isMyRequestCall", true));   // as after a login started from My Requests
        MainActivity main = c.get();
        waitFor("my requests", () -> AppStartTest.shown(main) instanceof MyRequestsFragment);
        ListView list = AppStartTest.shown(main).getView().findViewById(R.id.route_request_list);
        waitFor("requests listed", () -> list.getAdapter().getCount() == 2);
        assertTrue("no Log in for a signed-in rider", !AppStartTest.shown(main).getView().findViewById(R.id.login).isShown());
        // The list order is not assumed: whichever position holds the planner's own id is the own
        // row, and the other is the joined one.
        int own = list.getAdapter().getItemId(0) == id ? 0 : 1;
        View joined = list.getAdapter().getView(1 - own, null, list);   // the joined one names its creator and what it still needs
        assertEquals("Created by", ((TextView) joined.findViewById(R.id.invited_by)).getText().toString());
        // The host and the planner are two riders, so 8 more are needed.
        assertEquals("8 more people needed", ((TextView) joined.findViewById(R.id.people_joined)).getText().toString());
        // Tapping the own row opens its confirmation with FlowCheck set to MyRequest.
        list.performItemClick(null, own, id);

        Intent created = started(RequestCreated.class);
        assertEquals("MyRequest", created.getStringExtra("FlowCheck"));
        List<String> shown = texts(Robolectric.buildActivity(RequestCreated.class, created).setup().get());
        // The own request shows its pickup and the fixed 08:00 and 17:00 times in 12-hour form.
        assertTrue(shown.toString(), shown.contains("55 College Road") && shown.contains("8:00 AM") && shown.contains("5:00 PM"));
    }

    @Test
    public void guestsAreAskedToLogInForTheirRequests() {
        // A guest has user id 0 and the guest flag set, the state that QueryBuilder treats as no
        // user.
        AppStartTest.prefs().edit().putLong("user_id", 0).putBoolean("isGuestLogin", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        c.newIntent(new Intent().putExtra("isMyRequestCall", true));
        waitFor("my requests", () -> AppStartTest.shown(c.get()) instanceof MyRequestsFragment);
        View page = AppStartTest.shown(c.get()).getView();
        // For a guest the list is hidden, and the no-requests text is shown instead.
        assertEquals(View.GONE, page.findViewById(R.id.route_request_list).getVisibility());
        waitFor("the empty list's word", () -> texts(c.get()).contains(c.get().getString(R.string.no_route_requests)));
        page.findViewById(R.id.login).performClick();
        // The login button starts registration with an extra naming My Requests as the screen it
        // came from.
        assertEquals("MyRequestFragment", started(RegisterActivity.class).getStringExtra("comingFromWhichScreen"));
    }
}
