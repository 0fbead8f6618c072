package app.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Removes the signed-in user's rows and the search caches from the local database, on logout,
 * on a 403 and before a new login is stored. Country codes (imported from assets) and amenities
 * (fetched at start) are kept. Preferences and the cookie are left to the callers.
 */
public class LocalDataCleaner {

    private static final Uri[] USER_TABLES = {
            CommuterContract.COMMUTERS_URI, CommuterContract.PASSES_URI,
            CommuterContract.PASSENGERS_URI, CommuterContract.CANCEL_PASS_URI,
            CommuterContract.NOTIFICATIONS_URI, CommuterContract.ROUTE_REQUEST_URI,
            CommuterContract.SIMILAR_ROUTE_URI, CommuterContract.PEOPLE_WHO_JOIN_URI,
            CommuterContract.REVIEW_URI, CommuterContract.COUPONS_URI,
            CommuterContract.MY_VOUCHERS_URI, CommuterContract.ACTIVE_VOUCHERS_URI,
            CommuterContract.ROUTES_URI, CommuterContract.STOPS_URI,
            CommuterContract.STOP_LIST_URI, CommuterContract.LONG_ROUTE_STOP_LIST_URI,
            CommuterContract.LEG_NAME_URI};

    /** Callers run this inside Volley listeners, so one failing table does not stop the others. */
    public void clear(Context context) {
        ContentResolver resolver = context.getContentResolver();
        for (Uri uri : USER_TABLES) {
            try {
                resolver.delete(uri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
