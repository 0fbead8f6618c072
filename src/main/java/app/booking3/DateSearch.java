/*
 * Fetches a per-date price calendar for a trip between two places and passes the parsed prices to
 * whichever receiver the constructor set. searchDates builds a JSON query from the names and
 * coordinates, URL-encodes it into a GET request and queues it with the shared request queue,
 * sending the app's stored headers and saving any Set-Cookie header. A successful body goes to a
 * ResponseTask, which parses it on its own thread. Parsing stores currency and client code in
 * shared preferences and hands departure and return maps to the fragment callback, or else to a
 * TimeSquare activity. A 403 error logs the user out and reopens the main screen.
 */
package app.booking3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.TimeSquare;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import app.booking2.BookAPassFragment;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.data.LocalDataCleaner;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each constructor sets one receiver: the three-argument one sets callback, the two-argument one
 * sets activity, so only one of them is non-null.
 */
public class DateSearch {
    String className = DateSearch.class.getName();
    /**
     * Passed with every request this class queues, so all of them share one tag in the queue.
     */
    String requestTag = "tag_json_obj";
    Activity activity;
    /**
     * Fragment Component related to a calendar
     */
    BookAPassFragment callback;
    /**
     * Context of the activity
     */
    Context context;
    /**
     * When true, a 204 reply is reported as empty (last setCalendarPrices argument true). When
     * false, any reply that is not a 200 reports no prices with that flag false.
     */
    boolean notifyOnEmpty = false;

    /**
     * Fragment use: activity stays null, so results reach only callback.
     */
    public DateSearch(Context context, BookAPassFragment callback, boolean notifyOnEmpty) {
        this.context = context;
        this.callback = callback;
        this.notifyOnEmpty = notifyOnEmpty;
    }

    /**
     * Parses one response on a thread of its own; nothing is parsed until start is called. The
     * receivers are therefore called from this new thread, not from the thread that delivered the
     * response.
     */
    class ResponseTask implements Runnable {
        JSONObject response;
        Thread thread;

        ResponseTask(JSONObject res) {
            thread = new Thread(this);
            response = res;
        }

        public void start() {
            thread.start();
        }

        @Override
        public void run() {

            parseResponse(response);
        }
    }

    /**
     * Picks one of three branches: a 200 reply fills the maps; a 204 reply with notifyOnEmpty set
     * reports empty; any other reply with notifyOnEmpty unset reports no prices. Example: a 500
     * reply with notifyOnEmpty true matches none of them, so no receiver is called. A JSON read
     * failure is printed and stops delivery.
     */
    private void parseResponse(JSONObject response) {
        try {
            // LinkedHashMap keeps the order in which the object's keys were iterated, so the
            // receiver sees dates in that order.
            LinkedHashMap<String, String> departureCalendar = new LinkedHashMap<>();
            LinkedHashMap<String, String> returnCalendar = new LinkedHashMap<>();

            // Both handles open the same preference file; writes go through prefEditor and the
            // existence checks read through sp.
            SharedPreferences readWriteSp = context.getSharedPreferences("GetStartedPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = readWriteSp.edit();
            SharedPreferences sp = context.getSharedPreferences("GetStartedPreference", Context.MODE_PRIVATE);
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                String currency = "";
                // An empty currency string is neither stored nor passed on, so the receiver then
                // gets "".
                if (response.has("currency") && !response.getString("currency").equalsIgnoreCase("")) {
                    currency = response.getString("currency");
                    prefEditor.putString("currency", currency);
                    prefEditor.apply();
                }

                if (response.has("clientCC") && !response.getString("clientCC").equalsIgnoreCase("")) {
                    //We have the client cc
                    String clientCc = response.getString("clientCC");
                    // The client code is stored only if none is saved yet, so a later different
                    // value does not replace it. The timestamp is likewise written only when
                    // absent, and both go out in one apply.
                    if (!sp.contains("clientCC")) {
                        prefEditor.putString("clientCC", clientCc);
                        if (!sp.contains("timeStamp_timestamp")) {
                            prefEditor.putLong("timeStamp_timestamp", System.currentTimeMillis());
                        }
                        prefEditor.apply();
                    }
                    // The header map is read, changed and set back, so the new entry reaches later
                    // requests through getHeaders.
                    HashMap<String, String> headers = AppController.getInstance().getHeaders();
                    if (!headers.containsKey("clientCC")) {
                        headers.put("x-client-cc", clientCc);
                        AppController.getInstance().setHeaders(headers);
                    }
                }

                // Each key of the departure object becomes a map entry with its value read as a
                // string; a numeric value 12 under key k is stored as k -> "12".
                if (response.has("departure")) {
                    JSONObject departure = response.getJSONObject("departure");
                    if (departure != null) {
                        Iterator<String> i = departure.keys();
                        while (i.hasNext()) {
                            String k = i.next();
                            departureCalendar.put(k, departure.getString(k));
                        }
                    }
                }

                if (response.has("return")) {
                    JSONObject returnPrice = response.getJSONObject("return");
                    if (returnPrice != null) {
                        Iterator<String> i = returnPrice.keys();
                        while (i.hasNext()) {
                            String k = i.next();
                            returnCalendar.put(k, returnPrice.getString(k));
                        }
                    }
                }
                // The callback wins. The activity is used only when callback is null and it is a
                // TimeSquare; otherwise the prices are dropped.
                if (callback != null) {
                    callback.setCalendarPrices(currency, departureCalendar, returnCalendar, false);
                } else if (activity != null && activity instanceof TimeSquare) {
                    ((TimeSquare) activity).setPricing(currency, departureCalendar);
                }

            } else if (response.has("statusCode") && response.getInt("statusCode") == 204 && notifyOnEmpty) {
                // Empty is signalled as a blank currency, null maps and a true flag.
                if (callback != null) {
                    callback.setCalendarPrices("", null, null, true);
                } else if (activity != null && activity instanceof TimeSquare) {
                    ((TimeSquare) activity).setPricing("", null);
                }
            } else if (!notifyOnEmpty) {
                // Reached for any non-200 reply, including a 204 or a body without statusCode,
                // when notifyOnEmpty is false.
                if (callback != null) {
                    callback.setCalendarPrices("", null, null, false);
                } else if (activity != null && activity instanceof TimeSquare) {
                    ((TimeSquare) activity).setPricing("", null);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * srcLatLng and destLatLng are read directly and must not be null. The query looks like
     * {"src_lat": 1.5, "src_lng": 2.5, ..., "src": "A", "dest": "B"}, with JSONObject.quote
     * escaping the names. If encoding throws, the request is still sent without the query
     * parameter.
     */
    public void searchDates(String src, String dest, LatLng srcLatLng, LatLng destLatLng) {

        String searchDatesUrl = "https://api.busline.example/busline/wsapi/commuter/search/dates" + new QueryBuilder().sessionQuery();

        //The query string
        StringBuilder query = new StringBuilder();
        query.append("{\"src_lat\": " + srcLatLng.latitude + ", \"src_lng\": " + srcLatLng.longitude + ", \"dest_lat\": " + destLatLng.latitude + ", \"dest_lng\": " + destLatLng.longitude + ", ");
        query.append("\"src\": " + JSONObject.quote(src) + ", \"dest\": " + JSONObject.quote(dest) + "}");

        try {
            searchDatesUrl += "&query=" + URLEncoder.encode(query.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener only starts a ResponseTask; all parsing and preference writes happen on
        // that task's thread.
        Request<JSONObject> searchRequest = new JsonObjectRequest(Request.Method.GET, searchDatesUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ResponseTask responseTask = new ResponseTask(response);
                responseTask.start();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply arrived, as with connection failures
                // and timeouts, so status handling is skipped for those.
                NetworkResponse volleyResponse = error.networkResponse;
                try {
                    if (volleyResponse != null) {
                        // A 403 resets the session: it clears cookies and local data, drops the
                        // token, resets the stored user to a guest with zero wallet, shows a
                        // toast, reopens MainActivity and clears a profile that has no stop type.
                        if (volleyResponse.statusCode == 403) {
                            //Logout this user
                            //Clear the cookies
                            CookieStore.getInstance(context).clearCookie();
                            LocalDataCleaner localDataCleaner = new LocalDataCleaner();
                            localDataCleaner.clear(context);
                            /**
                             * Set the required session values to zero or null
                             */
                            AppController.getInstance().authToken = null;
                            //Reset values in sharedpreference
                            SharedPreferences.Editor authEditor = AppController.getInstance().prefs.edit();
                            authEditor.putLong(AppController.USER_ID_KEY, 0);
                            authEditor.putBoolean("isGuestLogin", true);
                            authEditor.remove("guestEmail");
                            authEditor.putFloat("walletBalance", 0.0f);
                            authEditor.putInt("isWalletActive", 0);
                            authEditor.apply();
                            authEditor.commit();

                            /**
                             * Show a toast to the user
                             */
                            Toast toast = Toast.makeText(context, context.getString(R.string.logout_403_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            Intent intent = new Intent(context, MainActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes
                            // the activities above it instead of stacking a new copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("isShowBookPassCall", true);
                            context.startActivity(intent);



                            /**
                             * Clear the profile if it has no stop type
                             */
                            RouteMapInfo profile = AppController.getInstance().getProfile();
                            // A profile with a stop type is kept after logout.
                            if (profile != null) {
                                if (profile.getStopType() == null) {
                                    AppController.getInstance().setProfile(null);
                                }
                            }
                        }

                        // A 400 reports no prices only to the fragment callback; a TimeSquare
                        // activity gets no call.
                        if (volleyResponse.statusCode == 400) {
                            if (callback != null) {
                                callback.setCalendarPrices("", null, null, false);
                            }
                        }
                    } else if (!(error instanceof com.android.volley.ServerError)
                            && !(error instanceof AuthFailureError) && !(error instanceof com.android.volley.ParseError)) {
                        // Only NetworkError and its subclass NoConnectionError show the connection
                        // toast; timeouts and other errors without a response show nothing.
                        if (!(error instanceof com.android.volley.NetworkError) && !(error instanceof com.android.volley.NoConnectionError)) {
                            boolean otherErrorType = error instanceof com.android.volley.TimeoutError;
                        } else {
                            //Show a toast message to the client
                            Toast toast = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().getHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The Set-Cookie value is stored before the body is parsed; when the header is
                // absent, null is passed to setCookie.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(context).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        // Adding the request to the request queue
        searchRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1.0f));
        // The retry policy set just before allows one attempt with the long timeout and zero
        // retries.
        AppController.getInstance().addToRequestQueue(searchRequest, requestTag);
    }

    /**
     * Activity use: callback stays null and notifyOnEmpty false, so any non-200 reply calls
     * setPricing with a blank currency and null map.
     */
    public DateSearch(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
