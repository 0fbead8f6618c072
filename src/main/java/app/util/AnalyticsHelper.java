/*
 * Sends analytics events: each call builds a Bundle and passes it to send, which logs it to
 * Firebase and copies it into a map for CleverTap. A single instance is created lazily through
 * Companion.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide analytics for page views and route searches, sent to Firebase and CleverTap.
 * Reached as AnalyticsHelper.Companion.getInstance(context).
 */
public class AnalyticsHelper {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private AnalyticsHelper instance;

        private Companion() {
        }

        /**
         * Synchronized lazy creation: the first caller's application context is kept, and later
         * context arguments are ignored.
         */
        public synchronized AnalyticsHelper getInstance(Context context) {
            if (instance == null) {
                instance = new AnalyticsHelper(context.getApplicationContext());
            }
            return instance;
        }
    }

    private final Context context;

    private AnalyticsHelper(Context context) {
        this.context = context;
    }

    /** The bundle carries "page_name". */
    public void logPageView(Context ctx, Bundle params) {
        send("page_view", params);
    }

    /** The search response as shown on the route list, with the travel type the user picked. */
    public void logSearchEvent(JSONObject search, String travelType) {
        Bundle params = new Bundle();
        params.putString("travel_type", travelType);
        // count gives 0 for a null response or a missing array, so absent lists are logged as zero
        // routes.
        params.putInt("routes", count(search, "list"));
        params.putInt("similar_routes", count(search, "similar_search"));
        send(context.getString(R.string.analytics_search_routes), params);
    }

    /** The passes offered on a route list page. */
    public void logRoutes(JSONArray vouchers, String pageName) {
        Bundle params = new Bundle();
        params.putString("page_name", pageName);
        // Null vouchers are logged as zero.
        params.putInt("vouchers", vouchers == null ? 0 : vouchers.length());
        send("voucher_list_viewed", params);
    }

    private static int count(JSONObject json, String key) {
        JSONArray array = json == null ? null : json.optJSONArray(key);
        return array == null ? 0 : array.length();
    }

    /**
     * Firebase is called first, then CleverTap only when AppController holds a client. Any
     * exception is printed, so a failing analytics call does not reach the caller.
     */
    private void send(String event, Bundle params) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent(event, params);
            CleverTapAPI cleverTap = AppController.getInstance().cleverTap;
            if (cleverTap != null) {
                Map<String, Object> properties = new HashMap<>();
                // Every bundle entry is copied as-is into the CleverTap property map under the
                // same key.
                for (String key : params.keySet()) {
                    properties.put(key, params.get(key));
                }
                cleverTap.pushEvent(event, properties);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
