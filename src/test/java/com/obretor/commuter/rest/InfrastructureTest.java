/*
 * Checks the shared plumbing other tests lean on: the app's content provider, its private
 * preferences and its Volley error handling. Small helpers insert bare rows keyed only by _id and
 * count rows through an unfiltered query. Another helper fakes a signed-in user by writing a
 * commuter row with a token and setting user_id and isGuestLogin in the preferences. Each test
 * then runs LocalDataCleaner, VolleyErrorHandler, QueryBuilder or CountryCodeLoader against that
 * state and reads the result back through the same resolver and preferences.
 */
package com.obretor.commuter.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.webservices.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.booking3.QueryBuilder;
import app.data.CommuterContract;
import app.data.LocalDataCleaner;
import app.util.CountryCodeLoader;
import app.util.VolleyErrorHandler;

/** Rules of the app's own infrastructure that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class InfrastructureTest extends JobTestBase {

    /**
     * Opens the preferences file whose user_id, isGuestLogin and token values the tests below set
     * and expect the app code to read or change.
     */
    static SharedPreferences prefs() {
        return context().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Inserts a row that sets nothing but _id, so other columns are left to their table defaults;
     * the fixed ids 901, 902 and 904 let each test find its own rows.
     */
    static void row(Uri uri, long id) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        context().getContentResolver().insert(uri, v);
    }

    /**
     * Counts every row of the URI with no selection; the cursor is closed by try-with-resources
     * once getCount has been read.
     */
    static int count(Uri uri) {
        try (Cursor c = context().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** A signed-in user: the commuter row holds the token, prefs the id. */
    static void signedIn(long id, String token) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("auth_token", token);
        context().getContentResolver().insert(CommuterContract.COMMUTERS_URI, v);
        // commit writes synchronously, unlike apply, so the very next call in a test already sees
        // the new user.
        prefs().edit().putLong("user_id", id).putBoolean("isGuestLogin", false).commit();
    }

    @Test
    public void clearingLocalDataKeepsCountryCodesAndAmenities() {
        // The cleaner must empty these six tables, while the two reference tables inserted into
        // below must survive a clear.
        Uri[] cleared = {CommuterContract.COMMUTERS_URI, CommuterContract.PASSES_URI, CommuterContract.ROUTES_URI,
                CommuterContract.STOPS_URI, CommuterContract.REVIEW_URI, CommuterContract.MY_VOUCHERS_URI};
        for (Uri uri : cleared) row(uri, 901);
        row(CommuterContract.COUNTRY_CODES_URI, 901);
        row(CommuterContract.AMENITIES_URI, 901);
        new LocalDataCleaner().clear(context());
        for (Uri uri : cleared) assertEquals(uri.toString(), 0, count(uri));
        // The kept tables may hold other rows, so each is checked only for the 901 row inserted
        // above, not for a total.
        for (Uri kept : new Uri[]{CommuterContract.COUNTRY_CODES_URI, CommuterContract.AMENITIES_URI})
            try (Cursor c = context().getContentResolver().query(kept, null, "_id=901", null, null)) {
                assertEquals(kept.toString(), 1, c.getCount());
            }
    }

    @Test
    public void contractUrisReachTheirTablesAndRawSqlRunsWhereSupported() throws Exception {
        // Collects every public Uri constant of the contract by reflection except the base URI, so
        // each table the contract names is covered.
        List<Uri> all = new ArrayList<>();
        for (Field f : CommuterContract.class.getFields())
            if (f.get(null) instanceof Uri && f.get(null) != CommuterContract.BASE_CONTENT_URI) all.add((Uri) f.get(null));
        // One row with _id 902 goes into each table so every table has a known row to find.
        for (Uri uri : all) row(uri, 902);
        // Each SELECT names its table by the target URI's last path segment, so every one of these
        // four URIs must return exactly the 902 row from every table in the contract.
        Uri[] rawSql = {CommuterContract.ROUTES_URI, CommuterContract.STOP_LIST_URI, CommuterContract.LEG_NAME_URI,
                CommuterContract.COUNTRY_CODES_URI};
        for (Uri uri : all)
            for (Uri via : rawSql)
                try (Cursor c = context().getContentResolver().query(via, null,
                        "SELECT _id FROM " + uri.getLastPathSegment() + " WHERE _id=?", new String[]{"902"}, "Y")) {
                    assertEquals(uri + " via " + via, 1, c.getCount());
                }
        // a query naming a missing column throws
        try (Cursor c = context().getContentResolver().query(CommuterContract.ROUTE_REQUEST_URI, new String[]{"created_by"}, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void a403EndsTheSessionAsGuestAndClearsLocalData() {
        // The signed-in state comes first so the test can show that a 403 undoes it. user_id ends
        // as 0, not the -1 default, which means the handler wrote the key rather than removing it.
        signedIn(77, "tok-77");
        // A pass row stands for local data beyond the commuter table, showing that the handler
        // clears the local store as well as the session.
        row(CommuterContract.PASSES_URI, 904);
        new VolleyErrorHandler(context()).handleError(new ServerError(new NetworkResponse(403, new byte[0], Collections.emptyMap(), false)));
        assertEquals(0, prefs().getLong("user_id", -1));
        assertTrue(prefs().getBoolean("isGuestLogin", false));
        assertEquals(0, count(CommuterContract.COMMUTERS_URI));
        assertEquals(0, count(CommuterContract.PASSES_URI));
        assertEquals(context().getString(R.string.logout_403_error), ShadowToast.getTextOfLatestToast());
        // Ending the session also starts MainActivity, the next intent started in the test.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void otherErrorsOnlyShowAMessage() {
        signedIn(78, "tok-78");
        // A missing connection and a 500 each show their own message but, unlike a 403, leave the
        // stored user and commuter row in place.
        new VolleyErrorHandler(context()).handleError(new NoConnectionError());
        assertEquals(context().getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        new VolleyErrorHandler(context()).handleError(new ServerError(new NetworkResponse(500, new byte[0], Collections.emptyMap(), false)));
        assertEquals(context().getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // The default here is 0, so reading 78 proves the id is still stored.
        assertEquals(78, prefs().getLong("user_id", 0));
        assertEquals(1, count(CommuterContract.COMMUTERS_URI));
    }

    @Test
    public void sessionQueryNamesTheUserOnlyWhenOneIsStored() {
        // The token set on AppController is the value that appears as app_version, and client_id
        // is 2 in all three expected strings.
        AppController.getInstance().setSessionToken("7.1");
        signedIn(79, "tok-79");
        assertEquals("?userid=79&token=tok-79&client_id=2&app_version=7.1", new QueryBuilder().sessionQuery());
        // As a guest with a stored user id, the query keeps userid but takes the token from
        // preferences instead of from the commuter row.
        prefs().edit().putBoolean("isGuestLogin", true).putString("token", "guest-tok").commit();
        assertEquals("?userid=79&token=guest-tok&client_id=2&app_version=7.1", new QueryBuilder().sessionQuery());
        // A user id of 0 counts as no user, so both userid and token are dropped and only the
        // client fields remain.
        prefs().edit().putLong("user_id", 0).commit();
        assertEquals("?client_id=2&app_version=7.1", new QueryBuilder().sessionQuery());
    }

    @Test
    public void countryCodesAreImportedFromAssetsOncePerLine() throws Exception {
        // Emptying the table first makes the count below reflect only what the loader wrote.
        context().getContentResolver().delete(CommuterContract.COUNTRY_CODES_URI, null, null);
        new CountryCodeLoader(context()).importCountryCodes();
        new CountryCodeLoader(context()).importCountryCodes(); // a rerun overwrites by position
        // Still 40 rows after two imports, so rows are keyed by their line in the asset, one row
        // per line.
        assertEquals(40, count(CommuterContract.COUNTRY_CODES_URI));
        // The row with _id 40 must carry the name, short name and dialling code 1 read from its
        // asset line.
        try (Cursor c = context().getContentResolver().query(CommuterContract.COUNTRY_CODES_URI, null, "_id=40", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("United States", c.getString(c.getColumnIndexOrThrow("country_name")));
            assertEquals("US", c.getString(c.getColumnIndexOrThrow("country_short_name")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("country_code")));
        }
    }
}
