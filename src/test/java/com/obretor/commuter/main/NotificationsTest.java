/*
 * Exercises push handling against the shared test backend, reading the results through Robolectric
 * shadows. The push helper feeds one message into MyFirebaseMessagingService, finds the
 * notification it posted by stop id and returns the intent a tap would start, so each test only
 * checks which screen opens and with which extras. The routing test books and pays a pass first,
 * then flips the get-started flag between pushes. The guest test checks that the notification sync
 * leaves guest data alone. The token test reads the backend store by reflection to see which token
 * it holds for the user, and ends with a rejected session.
 */
package com.obretor.commuter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.obretor.commuter.AppStartTest;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.GetStartedActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.SplashActivity;
import com.obretor.commuter.activity.TripMap;
import com.obretor.commuter.fcm.MyFirebaseMessagingService;
import com.obretor.commuter.fcm.RegistrationIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import app.data.CommuterContract;

/** Issue 6, job 40: pushes, the notification list sync and the push-token registration. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends JobTestBase {

    /**
     * All fields travel as one JSON string under the "data" key. The notification is looked up
     * with the stop id cast to int as its id, so each call in a test uses a different stop id; a
     * repeated id would replace and re-read an earlier notification. The value returned is the
     * intent saved in the notification's content PendingIntent, which is the one a tap would
     * start.
     */
    private static Intent push(MyFirebaseMessagingService service, String type, long stopId, String deepLink) throws Exception {
        JSONObject data = new JSONObject().put("title", "Bus update").put("msg", "Your " + type + " message")
                .put("type", type).put("r_id", 101).put("stop_id", stopId).put("pass_reference", "TK0001");
        // deep_link is only sent when one is given, so calls with null test the route each type
        // takes by default.
        if (deepLink != null) {
            data.put("deep_link", deepLink);
        }
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("data", data.toString()).build());
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification((int) stopId);
        // The push type is the assertion message, so a failure names the push that posted nothing.
        assertNotNull(type, n);
        assertEquals("Bus update", n.extras.getString(Notification.EXTRA_TITLE));
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushBuildsTheNotificationThatOpensTheRightScreen() throws Exception {
        // signIn returns the user id, and the query string pairs it with the backend's session
        // token, the form the checkout endpoints take.
        long id = signIn("pushed@example.com", "Pushed#2024");
        String session = "?userid=" + id + "&token=" + backend.sessionToken("pushed@example.com");
        // A one-member local booking for tomorrow with a coupon, paid by card below, so the user
        // already holds a pass when the pushes arrive.
        JSONObject order = post("chkout/order" + session, new JSONObject().put("ticket_detail", new JSONObject().put("route_type", "L")
                .put("up_id", 101).put("up_pick_stop_id", 1).put("up_drop_stop_id", 2).put("member_count", 1)
                .put("date", new java.text.SimpleDateFormat("MM/dd/yyyy").format(AppStartTest.inDays(1)))
                .put("coupon_code", "FREERIDE")));
        backend.approveCardPayments(true); // the fees
        post("chkout/trx" + session, new JSONObject().put("order_no", order.getString("order_no")).put("card_info", new JSONObject()));
        // One service instance handles all five pushes in this test.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // before the welcome screen was passed, every push opens it
        Intent first = push(service, "eta", 1, null);
        assertEquals(GetStartedActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("eta", first.getStringExtra("type"));
        // The notification list sync runs in the background after the push, so the provider's row
        // count is polled until it reaches one.
        waitFor("notification list synced", () -> AppStartTest.count(CommuterContract.NOTIFICATIONS_URI) == 1);

        // Clearing this flag in the get-started preferences makes later pushes route by their
        // type.
        AppStartTest.getStarted().edit().putBoolean("isNextGetStartedScreen", false).commit();
        // An eta push opens the trip map with route id 101 under "key" and the pass reference from
        // the message.
        Intent eta = push(service, "eta", 2, null);
        assertEquals(TripMap.class.getName(), eta.getComponent().getClassName());
        assertEquals(101L, eta.getLongExtra("key", 0));
        assertEquals("TK0001", eta.getStringExtra("passReference"));
        // A DeeplinkFlow push goes through the splash screen and carries the link in an extra
        // named after the type.
        Intent link = push(service, "DeeplinkFlow", 3, "commuter://referfriendscreen");
        assertEquals(SplashActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("commuter://referfriendscreen", link.getStringExtra("DeeplinkFlow"));
        // A pick reminder opens the main screen and forwards its link in an extra.
        Intent reminder = push(service, "pick_reminder", 4, "https://m.uber.example/ul");
        assertEquals(MainActivity.class.getName(), reminder.getComponent().getClassName());
        assertEquals("https://m.uber.example/ul", reminder.getStringExtra("uberDeeplink"));
        // The same link on any other type is dropped: the main screen opens with no link extra, or
        // with no extras at all.
        Intent other = push(service, "booking", 5, "https://m.uber.example/ul");
        assertEquals(MainActivity.class.getName(), other.getComponent().getClassName());
        assertTrue(other.getExtras() == null || !other.hasExtra("uberDeeplink"));
    }

    @Test
    public void pushToAGuestKeepsTheGuestsData() throws Exception {
        // Puts the app into guest mode with a stored guest email, without signing in.
        AppStartTest.prefs().edit().putBoolean("isGuestLogin", true).putString("guestEmail", "guest@example.com").commit();
        push(Robolectric.buildService(MyFirebaseMessagingService.class).create().get(), "eta", 1, null);
        settle(); // the notification list is asked for with no session
        // The sync without credentials must neither wipe the guest email nor raise an error toast.
        assertEquals("guest@example.com", AppStartTest.prefs().getString("guestEmail", null));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("unchecked")
    private static JSONObject device(long userId) throws Exception {
        Object store = backend.store();
        Field f = store.getClass().getDeclaredField("devices");
        f.setAccessible(true);
        synchronized (store) {
            return ((Map<Long, JSONObject>) f.get(store)).get(userId);
        }
    }

    @Test
    public void pushTokensAreRegisteredForTheUser() throws Exception {
        long id = signIn("token@example.com", "Token#2024");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The token reaches the backend asynchronously, so the store is polled until the user's
        // device row carries it.
        service.onNewToken("fresh-token");
        waitFor("token registered", () -> {
            try {
                // The checked JSONException from getString is rethrown as an AssertionError, which
                // ends the wait with a failure.
                return device(id) != null && "fresh-token".equals(device(id).getString("reg_id"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The device is recorded with type "A".
        assertEquals("A", device(id).getString("type"));

        // Running the registration service sends the instance token, which replaces the earlier
        // reg_id in the same user's row.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().get().onStartCommand(new Intent(), 0, 1);
        waitFor("instance token registered", () -> {
            try {
                return FirebaseInstanceId.TOKEN.equals(device(id).getString("reg_id"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // an ended session: the server refuses and the app falls back to a guest
        ContentValues stale = new ContentValues();
        // Only this user's row, selected by _id, gets the token the backend will reject on the
        // next request.
        stale.put("auth_token", "ended-session");
        context().getContentResolver().update(CommuterContract.COMMUTERS_URI, stale, "_id=" + id, null);
        service.onNewToken("late-token");
        // A user id of 0 in the preferences marks the logout. The test then expects guest mode,
        // the 403 logout toast, a started screen flagged to show the book-pass call, and the
        // backend row still holding the instance token, because the late token was refused.
        waitFor("forced logout", () -> AppStartTest.prefs().getLong("user_id", -1) == 0);
        assertTrue(AppStartTest.prefs().getBoolean("isGuestLogin", false));
        assertEquals(context().getString(R.string.logout_403_error), ShadowToast.getTextOfLatestToast());
        assertTrue(nextStarted().getBooleanExtra("isShowBookPassCall", false));
        assertEquals(FirebaseInstanceId.TOKEN, device(id).getString("reg_id"));
    }
}
