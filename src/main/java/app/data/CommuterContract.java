/*
 * Maps each local table name to a content URI under one authority. These constants are what
 * callers pass to the ContentResolver.
 */
package app.data;

import android.net.Uri;

/**
 * Content URIs of the local database provider (com.obretor.commuter.database.DatabaseTable).
 * Each path is the UriMatcher path of one table there. For ROUTES_URI, STOP_LIST_URI,
 * LEG_NAME_URI and COUNTRY_CODES_URI a query with sortOrder "Y" runs the selection as raw SQL.
 */
public final class CommuterContract {

    public static final String AUTHORITY = "com.obretor.commuter.db";
    /**
     * All table URIs are built from this base, so changing the authority moves every table at
     * once.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri COMMUTERS_URI = table("commuters");
    public static final Uri ROUTES_URI = table("routes");
    public static final Uri STOPS_URI = table("stops");
    public static final Uri NOTIFICATIONS_URI = table("notifications");
    public static final Uri PASSES_URI = table("passes");
    public static final Uri REVIEW_URI = table("review");
    public static final Uri ROUTE_REQUEST_URI = table("routeRequest");
    public static final Uri SIMILAR_ROUTE_URI = table("similarRoute");
    public static final Uri PEOPLE_WHO_JOIN_URI = table("peopleWhoJoin");
    public static final Uri STOP_LIST_URI = table("stopListOnBoardingTable");
    public static final Uri LONG_ROUTE_STOP_LIST_URI = table("longRouteStopListOnBoardingTable");
    public static final Uri PASSENGERS_URI = table("passengers");
    public static final Uri CANCEL_PASS_URI = table("cancelPass");
    public static final Uri LEG_NAME_URI = table("legName");
    public static final Uri COUNTRY_CODES_URI = table("countryCodes");
    public static final Uri COUPONS_URI = table("coupons");
    public static final Uri MY_VOUCHERS_URI = table("myVouchers");
    public static final Uri ACTIVE_VOUCHERS_URI = table("activeVouchers");
    public static final Uri AMENITIES_URI = table("amenities");

    /**
     * The class holds constants only and is never instantiated.
     */
    private CommuterContract() {
    }

    private static Uri table(String path) {
        return Uri.withAppendedPath(BASE_CONTENT_URI, path);
    }
}
