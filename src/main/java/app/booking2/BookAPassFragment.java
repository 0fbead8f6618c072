/*
 * Drives the ticket-search form, where a switch picks commuter mode (off) or intercity mode (on).
 * Picker screens are started for results, and onActivityResult writes each pick into the text
 * views and into the coordinate, stop-id and date fields, clearing any field the pick makes stale.
 * A search turns that state into a JSON payload in buildSearchPayload and sends it through
 * SearchResponseHandler once country headers arrive. handleSearchResponse then either retries on
 * the nearest later priced date or calls saveSearchState, which persists the form, fills
 * AppController.orderInfo and opens a results screen. When the view is created, the form is
 * restored from the landing search, the "last_search" preference or the fragment arguments.
 */
package app.booking2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.clevertap.android.sdk.CTInboxStyleConfig;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PlacesActivity;
import com.obretor.commuter.activity.RouteLegNameActivity;
import com.obretor.commuter.activity.SelectRouteActivity;
import com.obretor.commuter.activity.SelectTwoWayRouteActivity;
import com.obretor.commuter.activity.StopsListActivity;
import com.obretor.commuter.activity.TimeSquare;
import com.obretor.commuter.models.AmenitiesResponse;
import com.obretor.commuter.models.AmenityInfo;
import com.obretor.commuter.models.AmenityChip;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.webservices.AppController;
import com.tylersuehr.chips.ChipsInputLayout;

import app.places.ChipImageLoader;
import app.places.PlaceDetails;
import app.booking3.QueryBuilder;
import app.booking3.DateSearch;
import app.booking3.MapResultListener;
import app.booking3.RouteLegsLoader2;
import app.booking3.SearchResponseHandler;
import app.booking3.StopsLoader2;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.EventTracker;

import app.data.CommuterContract;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.clevertap.android.sdk.InboxMessageButtonListener;

import network.NetworkChecker;
import dialog.AlertBuilder;
import services.AmenitiesService;
import dialogs.PassengerCountDialog;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered in onCreate as the inbox and button listener of the notification client. The three
 * listener callbacks below have empty bodies, so the only inbox work here is opening it from the
 * bell icon and the unread dot set in onResume.
 */
public class BookAPassFragment extends Fragment implements CTInboxListener, InAppNotificationButtonListener, InboxMessageButtonListener {

    /**
     * Request codes for startActivityForResult. Each onActivityResult branch matches one of them
     * together with RESULT_OK, so a cancelled picker leaves the form unchanged.
     */
    static final int BOARDING_POINT_REQUEST = 2;
    static final int DEBOARDING_POINT_REQUEST = 3;
    static final int TRAVEL_DATE_REQUEST = 4;
    static final int RETURN_DATE_REQUEST = 5;
    /**
     * These are static, so every onCreateView call replaces them for all instances.
     * saveSearchState and buildSearchPayload read the count with Integer.parseInt, so its text
     * must stay a plain integer such as "1".
     */
    public static TextView passengerCountView;
    public static TextView passengerTypeView;
    /**
     * Request code for the route-leg picker. The onActivityResult branch that uses it also
     * requires non-null result data.
     */
    final int PICK_ROUTELEGNAME_REQ_CODE = 9;
    Gson gson = new Gson();
    PlaceDetails searchModel;
    RelativeLayout passengersLayout;
    RelativeLayout travelDateLayout;
    LinearLayout returnDateIconLayout;
    ImageView returnDateIcon;
    TextView travelDateView;
    TextView returnDateView;
    /**
     * Days picked in the travel-date calendar. The field is null until a pick is made, and it is
     * reset to null when a new stop or a month pass is chosen. buildSearchPayload joins every
     * entry, while validateForm compares only the first one.
     */
    List<Date> departureDates;
    /**
     * Days picked in the return calendar. A departure pick clears them when the first return day
     * falls before any departure day, and the earlier boarding and drop picks also reset them.
     */
    List<Date> returnDates;
    /**
     * JSON array text of the drops allowed for the current pickup. It is set by parseDropStops or
     * by the boarding picker result and forwarded to the intercity drop picker. It keeps its old
     * value when a new response has no entry for the pickup.
     */
    String dropStops;
    /**
     * Text of the last stops response. While it is null, turning the switch to intercity starts a
     * StopsLoader2 load; once it is set, the drop picker receives it as an extra.
     */
    String response;
    TextView pickupView;
    TextView dropView;
    /**
     * Coordinates of the chosen stops. buildSearchPayload and the intercity travel-date click read
     * them without null checks, and loadFareCalendar asks for fares only when both are set.
     */
    LatLng pickupLatLng;
    LatLng dropLatLng;
    TextView searchButton;
    RelativeLayout boardingLayout;
    RelativeLayout deboardingLayout;
    RelativeLayout waterIconLayout;
    Typeface regularFont;
    Typeface boldFont;
    ImageView passengerDropIcon;
    RelativeLayout selectRouteSection;
    TextView selectRouteView;
    Switch simpleSwitch;
    TextView switchOffLabel;
    TextView switchOnLabel;
    ImageView menuIcon;
    ImageView bellIcon;
    ImageView bellNotifyIcon;
    /**
     * Stop ids from the pickers. Zero means none is chosen, and the alternate picker branches use
     * -1 as the default when the extra is missing.
     */
    long pickStopId = 0L;
    long dropStopId = 0L;
    /**
     * Currency label that came with the fare calendar. It is passed to the date pickers next to
     * the price maps.
     */
    String denomination = "";
    boolean dayChecked;
    boolean monthChecked;
    /**
     * First three characters of the travel-date text, taken when the travel-date field is tapped.
     * For text like "Mon, 03 Jun" this gives "Mon", and it is passed to both calendars as
     * "monthString".
     */
    String monthString;
    String selectedDateText;
    String month;
    private FirebaseAnalytics analytics;
    /**
     * Price strings returned by the date pickers. logSearchEvents uses them only to report whether
     * the departure and return legs are serviced: an empty or null price gives "No".
     */
    private String departurePrice;
    private String returnPrice;
    /**
     * Comma-free id text of the chosen route leg, as returned by the route-leg picker or restored
     * from searchModel. The commuter stop pickers receive it only when it is non-empty.
     */
    String legIds = "";
    /**
     * Month-pass identifier from the travel-date picker. saveSearchState copies it into orderInfo
     * when selectedMonths is set.
     */
    String monthPass;
    androidx.drawerlayout.widget.DrawerLayout drawerLayout;
    /**
     * Non-null only when a month pass was picked, and it then holds exactly one entry. Picking
     * days or return days sets it back to null, and buildSearchPayload sends its first entry as
     * "month".
     */
    List<String> selectedMonths;
    /**
     * Comma-joined MM/dd/yyyy dates sent as the "date" of the last departure search.
     * handleSearchResponse looks these keys up in the price maps, and saveSearchState copies them
     * into orderInfo. The month-pass path sets the departure key back to null.
     */
    String departureDateKey = null;
    String returnDateKey = null;
    LinearLayout commuterLayout;
    /**
     * Fare calendars, mapping a date key to its price text. findNearestDate parses the keys with
     * parseDate, so they must be in MM/dd/yyyy form, and LinkedHashMap keeps the order in which
     * they were inserted. setCalendarPrices replaces both maps with the caller's instances.
     */
    LinkedHashMap<String, String> departurePrices = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> returnPrices = new LinkedHashMap<String, String>();

    View rootView;
    CleverTapAPI cleverTap;
    /**
     * Counts return-leg payloads built since the last onStop. The first return search sends the
     * picked return date as is; from the second one on, buildSearchPayload may move it to the
     * nearest later priced date.
     */
    int requestCount = 0;
    /**
     * Set once a search has been moved to the nearest priced date. onStop resets it, and it is
     * forwarded as the nextAvailableReturn flag on the departure retry.
     */
    boolean returnDateAutoSet = false;
    /**
     * Clears both stop names, both coordinates and both stop ids together. Because the coordinates
     * become null here, loadFareCalendar will then only empty the price maps.
     */
    Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                pickupView.setText("");
                dropView.setText("");
                pickupLatLng = null;
                dropLatLng = null;
                pickStopId = 0;
                dropStopId = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private ChipsInputLayout amenitiesInput;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. clearSavedSearch uses it to run clearRunnable after the current work ends.
     */
    private Handler handler = new Handler();
    /**
     * Clears only the pickup, drop and travel-date text. Coordinates, stop ids and date lists keep
     * their values, unlike clearRunnable.
     */
    public final BroadcastReceiver clearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dropView.setText("");
                pickupView.setText("");
                travelDateView.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows at most one alert per call and returns false as soon as a check fails. Pickup and drop
     * are always checked; mode 2, used by the search button, goes on to departure date, return
     * date order and passenger type, and any other mode stops after the stops. Note the else-if
     * chain: the passenger-type check runs only when the return field is empty. If an exception is
     * thrown, the value reached so far is returned.
     */
    private boolean validateForm(int mode) {
        boolean result = true;
        try {
            if (pickupView.getText().toString().trim().equals("")) {
                AlertBuilder alert = new AlertBuilder(getActivity());
                alert.setTitle("");
                alert.setOkButton(R.string.ok_alert, null);
                alert.setMessage(getActivity().getString(R.string.select_pick_error));
                result = false;
                alert.showAlert();
            } else if (dropView.getText().toString().trim().equals("")) {
                AlertBuilder alert = new AlertBuilder(getActivity());
                alert.setTitle("");
                alert.setOkButton(R.string.ok_alert, null);
                alert.setMessage(getActivity().getString(R.string.select_drop_error));
                result = false;
                alert.showAlert();
            } else if (mode == 2) {
                if (travelDateView.getText().toString().trim().equals("")) {
                    AlertBuilder alert = new AlertBuilder(getActivity());
                    alert.setTitle("");
                    alert.setOkButton(R.string.ok_alert, null);
                    alert.setMessage(getActivity().getString(R.string.select_depart_error));
                    alert.showAlert();
                    result = false;
                } else if (returnDateView.getText() != null && !returnDateView.getText().toString().trim().equals("")) {
                    // When the date lists are null, as for a month pass or a commuter round-trip
                    // marker, no order check is made. A return day after departure, or the same
                    // day, passes.
                    if (departureDates != null && returnDates != null) {
                        // Compare only single dates using .get(0)
                        if (departureDates.get(0).after(returnDates.get(0))) {
                            AlertBuilder alert = new AlertBuilder(getActivity());
                            alert.setTitle("");
                            alert.setOkButton(R.string.ok_alert, null);
                            alert.setMessage(getActivity().getString(R.string.select_return_error));
                            alert.showAlert();
                            result = false;
                        }
                    }
                } else if (passengerTypeView.getText().toString().trim().equals("")) {
                    AlertBuilder alert = new AlertBuilder(getActivity());
                    alert.setTitle("");
                    alert.setOkButton(R.string.ok_alert, null);
                    alert.setMessage(getActivity().getString(R.string.select_pax_error));
                    alert.showAlert();
                    result = false;
                } else {
                    clearErrors();
                }
            } else {
                clearErrors();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Formats with the same fixed MM/dd/yyyy English pattern as parseDate, so formatting a Date
     * and parsing it back round-trips at day precision. A new formatter is built on each call.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        return format.format(date);
    }

    /**
     * Returns null instead of throwing when the text does not parse. Parsing starts at the front
     * of the string, so for a comma-joined key only the first date is read.
     */
    public static Date parseDate(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the earliest date key strictly after inputDate, or null when the map is empty or
     * holds no later date. For example, with keys for days 3, 5 and 9 of one month and an input of
     * day 5, day 3 and day 5 are skipped and day 9 is returned. Insertion order does not matter,
     * because every key is compared.
     */
    public static Date findNearestDate(LinkedHashMap<String, String> dateMap, Date inputDate) {
        Date nearestDate = null;
        long minDiff = Long.MAX_VALUE;
        long inputMillis = inputDate.getTime();
        for (Map.Entry<String, String> entry : dateMap.entrySet()) {
            Date currentDate = parseDate(entry.getKey());
            long currentMillis = currentDate.getTime();
            // Skip dates that are not after the input date
            if (currentMillis <= inputMillis) continue;
            // Earlier and equal dates were skipped above, so the absolute value here equals
            // currentMillis minus inputMillis, and the smallest value is the closest later date.
            long diff = Math.abs(currentMillis - inputMillis);
            if (diff < minDiff) {
                minDiff = diff;
                nearestDate = currentDate;
            }
        }
        return nearestDate;
    }

    /**
     * Does nothing when onCreate could not take a drawer from the host activity.
     */
    private void openDrawer(View v) {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(3);
        }
    }


    private void onBellClicked(View v) {
        openNotificationInbox();
    }

    /**
     * Records a "Book Ticket" page view through AnalyticsHelper. onCreate calls it once for each
     * fragment creation.
     */
    private void logScreenView() {
        Bundle bundle = new Bundle();
        bundle.putString("page_name", "Book Ticket");
        AnalyticsHelper.Companion.getInstance(requireContext()).logPageView(requireContext(), bundle);
    }

    /**
     * Builds an inbox style from fixed values and the localized notification title. The inbox is
     * shown only when onCreate obtained a client instance.
     */
    private void openNotificationInbox() {
        CTInboxStyleConfig styleConfig = new CTInboxStyleConfig();
        styleConfig.I("#FFFFFF");
        styleConfig.G("#000000");
        styleConfig.M("#000000");
        styleConfig.setNavBarTitle(getResources().getString(R.string.notification));

        if (cleverTap != null) {
            cleverTap.showAppInbox(styleConfig);
        }
    }

    /**
     * Must run on the results path only: it persists the form, fills the shared
     * AppController.orderInfo and then always ends in openResults. The statusCode argument is not
     * read here.
     */
    private void saveSearchState(int statusCode, JSONObject departureObject, JSONObject returnObject, boolean nextAvailableTrip, boolean nextAvailableTripReturn) {

        // Reuses the model restored at start-up, so fields of the mode not currently shown keep
        // their saved values. For example, a commuter search keeps the last intercity stops in the
        // model.
        if (searchModel == null) {
            searchModel = new PlaceDetails();
        }

        // Round trip here means any non-empty return text. In commuter mode that includes the
        // round-trip marker set by the return-date toggle.
        searchModel.setRoundTrip(returnDateView.getText() != null && !returnDateView.getText().toString().equalsIgnoreCase(""));

        // Only the half of the model that matches the current mode is overwritten. Route name and
        // leg ids are saved only for commuter searches.
        if (!simpleSwitch.isChecked()) {
            searchModel.setIntercity(false);
            searchModel.setCommuterPickName(pickupView.getText().toString());
            searchModel.setCommuterDropName(dropView.getText().toString());
            searchModel.setCommuterPickLatLng(pickupLatLng);
            searchModel.setCommuterDropLatLng(dropLatLng);
            searchModel.setCommuterPickStopId(pickStopId);
            searchModel.setCommuterDropStopId(dropStopId);
            searchModel.setCommuterSaved(true);
            searchModel.setRouteName(selectRouteView.getText().toString());
            searchModel.setLegIds(legIds);
        } else {
            searchModel.setIntercity(true);
            searchModel.setIntercityPickName(pickupView.getText().toString());
            searchModel.setIntercityDropName(dropView.getText().toString());
            searchModel.setIntercityPickLatLng(pickupLatLng);
            searchModel.setIntercityDropLatLng(dropLatLng);
            searchModel.setIntercityPickStopId(pickStopId);
            searchModel.setIntercityDropStopId(dropStopId);
            // Makes sure the route name is never null in the persisted JSON when an intercity
            // search is saved first.
            if (searchModel.getRouteName() == null) {
                searchModel.setRouteName("");
            }
        }

        // The serialized model goes to the "last_search" preference, which onCreateView reads back
        // as the fallback when there is no landing search.
        String jsonSearchPlaces = gson.toJson(searchModel);
        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
        editor.putString("last_search", jsonSearchPlaces);
        editor.apply();
        editor.commit();

        // save search data in new model class
        AppController.createSearchData();
        AppController.createReturnData();
        AppController.orderInfo.setPassengerCount(Integer.parseInt(passengerCountView.getText().toString()));

        // Return dates are copied only in intercity mode. In commuter mode the return text is just
        // a marker, and returnDates may be stale.
        if (returnDateView.getText() != null && !returnDateView.getText().toString().equalsIgnoreCase("") && simpleSwitch.isChecked()) {
            AppController.orderInfo.setReturnDates(returnDates);
        }

        // A month pass replaces day dates: departure dates and travel date are set to null, and
        // departureDateKey is cleared so the travel-date copy below is skipped.
        if (selectedMonths != null && selectedMonths.size() > 0) {
            AppController.orderInfo.setDepartureDates(null);
            AppController.orderInfo.setMonths(selectedMonths);
            AppController.orderInfo.setMonthPass(monthPass);
            AppController.orderInfo.setTravelDate(null);
            departureDateKey = null;
        } else {
            AppController.orderInfo.setDepartureDates(departureDates);
        }

        AppController.orderInfo.setRoundTrip(returnDateView.getText() != null && !returnDateView.getText().toString().equalsIgnoreCase(""));
        AppController.orderInfo.setIntercity(simpleSwitch.isChecked());
        AppController.orderInfo.setPickName(pickupView.getText().toString());
        AppController.orderInfo.setDropName(dropView.getText().toString());
        if (!simpleSwitch.isChecked())
            AppController.orderInfo.setRouteName(selectRouteView.getText().toString());
        // The keys come from the last buildSearchPayload call. They may differ from the picked
        // dates when a nearest-date retry moved them.
        if (departureDateKey != null) {
            AppController.orderInfo.setTravelDate(departureDateKey);
        }
        if (returnDateKey != null) {
            AppController.orderInfo.setReturnDate(returnDateKey);
        }

        // Passes the departure and return responses on unchanged. openResults reads the first one
        // as the main list.
        openResults(departureObject, returnObject, nextAvailableTrip, nextAvailableTripReturn);
    }

    /**
     * Removes error markers from every form field. The route field is cleared only in commuter
     * mode, the only mode in which it is shown.
     */
    private void clearErrors() {
        try {
            if (!simpleSwitch.isChecked()) {
                selectRouteView.setError(null);
            }
            pickupView.setError(null);
            dropView.setError(null);
            travelDateView.setError(null);
            returnDateView.setError(null);
            passengerTypeView.setError(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds three parallel payloads from the same form values: bundle for "search_initiated",
     * searchBundle for the other Firebase events, and the event map for CleverTap. The AppsFlyer
     * values are built last. Any exception is caught, so a failure here never blocks the search
     * that follows.
     */
    private void logSearchEvents() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("trip_type", returnDateView.getText().toString().equalsIgnoreCase("") ? "One way" : "Round trip");
            bundle.putString("origin", pickupView.getText().toString().trim());
            bundle.putString("destination", dropView.getText().toString().trim());
            bundle.putString("pax", passengerCountView.getText().toString().trim());


            Map<String, Object> event = new HashMap<>();
            Bundle searchBundle = new Bundle();
            event.put("route_type", simpleSwitch.isChecked() ? "Intercity" : "Commuter");
            searchBundle.putString("route_type", simpleSwitch.isChecked() ? "Intercity" : "Commuter");
            event.put("trip_type", returnDateView.getText().toString().equalsIgnoreCase("") ? "One way" : "Round trip");
            searchBundle.putString("trip_type", returnDateView.getText().toString().equalsIgnoreCase("") ? "One way" : "Round trip");
            event.put("passenger_count", passengerCountView.getText().toString().trim());
            searchBundle.putString("passenger_count", passengerCountView.getText().toString().trim());
            event.put("pick_stop_name", pickupView.getText().toString().trim());
            searchBundle.putString("pick_stop_name", pickupView.getText().toString().trim());
            event.put("drop_stop_name", dropView.getText().toString().trim());
            searchBundle.putString("drop_stop_name", dropView.getText().toString().trim());
            event.put("Is_serviced_departure", TextUtils.isEmpty(departurePrice) ? "No" : "Yes");
            searchBundle.putString("Is_serviced_departure", TextUtils.isEmpty(departurePrice) ? "No" : "Yes");
            if (!returnDateView.getText().toString().equalsIgnoreCase("")) {
                event.put("Is_serviced_return", TextUtils.isEmpty(returnPrice) ? "No" : "Yes");
                searchBundle.putString("Is_serviced_return", TextUtils.isEmpty(returnPrice) ? "No" : "Yes");
            }
            if (AppController.getInstance().getCampaignId() != null) {
                event.put("campaign_id", AppController.getInstance().getCampaignId());
                event.put("campaign_name", AppController.getInstance().getCampaignName());
            }
            // Intercity searches log dates from the date lists; commuter searches log either the
            // month pass or the day list.
            if (simpleSwitch.isChecked()) {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

                if (departureDates != null) {
                    // Each pass writes the same key, so with several dates only the last one
                    // formatted is logged. For days 3 and 4 this logs day 4.
                    for (Date dt : departureDates) {
                        String formatted = sdf.format(dt);
                        event.put("departure_date", formatted);
                        searchBundle.putString("departure_date", formatted);
                        bundle.putString("departure_date", formatted);
                    }
                }

                if (returnDateView.getText() != null && !returnDateView.getText().toString().equalsIgnoreCase("")) {
                    if (returnDates != null) {
                        for (Date dt : returnDates) {
                            String formatted = sdf.format(dt);
                            event.put("return_date", formatted);
                            searchBundle.putString("return_date", formatted);
                            bundle.putString("return_date", formatted);
                        }
                    }
                }

            } else {
                event.put("route_name", selectRouteView.getText().toString().trim());
                // When a month pass is set, its first and only entry is logged as the departure
                // date.
                if (selectedMonths != null) {
                    event.put("departure_date", selectedMonths.get(0));
                    searchBundle.putString("departure_date", selectedMonths.get(0));
                    bundle.putString("departure_date", selectedMonths.get(0));
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

                    if (departureDates != null) {
                        for (Date dt : departureDates) {
                            String formatted = sdf.format(dt);
                            event.put("departure_date", formatted);
                            searchBundle.putString("departure_date", formatted);
                            bundle.putString("departure_date", formatted);
                        }
                    }
                }
            }

            // The same searchBundle feeds two events. item_list_name is added after both are
            // logged and before the select_item event.
            analytics.logEvent("search", searchBundle);
            analytics.logEvent(getString(R.string.analytics_search_routes), searchBundle);
            searchBundle.putString("item_list_name", pickupView.getText().toString());
            analytics.logEvent("select_item", searchBundle);
            analytics.logEvent("search_initiated", bundle);
            Map<String, Object> eventValues = new HashMap<>();

            // The departing date comes from the event map, so it can be a month text. The
            // returning date is the raw return field text, which in commuter mode may be the
            // round-trip marker.
            eventValues.put("af_departing_departure_date", event.get("departure_date"));
            if (!returnDateView.getText().toString().equalsIgnoreCase("")) {
                eventValues.put("af_returning_departure_date", returnDateView.getText().toString().trim());
            }
            eventValues.put("af_destination_a", pickupView.getText().toString().trim());
            eventValues.put("af_destination_b", dropView.getText().toString().trim());
            AppsFlyerLib.getInstance().logEvent(requireActivity().getApplicationContext(), "af_content_view", eventValues);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_search_routes), event);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Fills the amenity chips for the current mode. Rows typed B are kept in both modes, L only in
     * intercity mode and C only in commuter mode, matching the route_type letters sent by
     * buildSearchPayload. Rows from the content provider are used first; the network is asked only
     * when the provider returns a null or empty cursor.
     */
    private void loadAmenities() {
        Cursor cursor = getActivity().getContentResolver().query(CommuterContract.AMENITIES_URI, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            List<AmenityChip> list = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("icon_url"));
                String amenity = cursor.getString(cursor.getColumnIndexOrThrow("amenity"));
                String amenityType = cursor.getString(cursor.getColumnIndexOrThrow("route_type"));
                AmenityChip item = new AmenityChip();
                item.setIconUrl(url);
                item.setName(amenity);
                // The switch is read for each row, so all rows are filtered against the mode in
                // effect when the list is built.
                if (simpleSwitch.isChecked()) {
                    if (amenityType.equalsIgnoreCase("B") || amenityType.equalsIgnoreCase("L")) {
                        list.add(item);
                    }
                } else {
                    if (amenityType.equalsIgnoreCase("B") || amenityType.equalsIgnoreCase("C")) {
                        list.add(item);
                    }
                }

                cursor.moveToNext();
            }
            amenitiesInput.setSelectedChipList(list);
        } else {
            // Network fallback; the chip list is set in the callback, after this method has
            // returned.
            try {
                AmenitiesService.fetchAmenities(new Callback<AmenitiesResponse>() {
                    @Override
                    public void onResponse(Call<AmenitiesResponse> call, Response<AmenitiesResponse> response) {
                        // Any status other than 200 leaves the chips unchanged. The switch is read
                        // when the response arrives, so a mode change made meanwhile decides the
                        // filter.
                        if (response.code() == 200) {
                            ArrayList<AmenityInfo> list = response.body().getAmenities();
                            List<AmenityChip> data = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                AmenityInfo item = list.get(i);
                                String url = item.getIconUrl();
                                String amenity = item.getAmenity();
                                String amenityType = item.getRouteType();
                                AmenityChip data1 = new AmenityChip();
                                data1.setIconUrl(url);
                                data1.setName(amenity);
                                if (simpleSwitch.isChecked()) {
                                    if (amenityType.equalsIgnoreCase("B") || amenityType.equalsIgnoreCase("L")) {
                                        data.add(data1);
                                    }
                                } else {
                                    if (amenityType.equalsIgnoreCase("B") || amenityType.equalsIgnoreCase("C")) {
                                        data.add(data1);
                                    }
                                }
                            }
                            amenitiesInput.setSelectedChipList(data);
                        }
                    }

                    @Override
                    public void onFailure(Call<AmenitiesResponse> call, Throwable t) {
                        Log.e("BookAPass", "AmenitiesResponse messages call failure");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Closes the cursor on both paths, including the empty cursor that led to the network
        // fetch.
        if (cursor != null) {
            cursor.close();
        }
    }

    // Create Intent and pass JSON to Search Results
    private void openResults(JSONObject jsonObject, JSONObject jsonObjectDepart, boolean nextAvailableTrip, boolean nextAvailableTrip1) {
        Intent intent;
        try {
            // The response for the results screen keeps only voucher, list, date_search_data,
            // statusCode and currency. A similar_search array is passed under the "list" key when
            // there is no list.
            JSONObject JsonObject = new JSONObject();
            JSONObject departureJsonObject = new JSONObject();
            if (jsonObjectDepart != null) {
                if (jsonObjectDepart.has("voucher")) {
                    departureJsonObject.put("voucher", jsonObject.getJSONArray("voucher"));
                }

                if (jsonObjectDepart.has("list")) {

                    if (jsonObject.has("list")) {
                        departureJsonObject.put("list", jsonObject.getJSONArray("list"));
                    }

                } else if (jsonObjectDepart.has("similar_search")) {

                    if (jsonObject.has("similar_search")) {
                        departureJsonObject.put("list", jsonObject.getJSONArray("similar_search"));
                    }

                }
                if (jsonObjectDepart.has("date_search_data")) {
                    departureJsonObject.put("date_search_data", jsonObject.getJSONArray("date_search_data"));
                }

                if (jsonObjectDepart.has("statusCode")) {
                    departureJsonObject.put("statusCode", jsonObject.getInt("statusCode"));
                }
                if (jsonObjectDepart.has("currency")) {
                    departureJsonObject.put("currency", jsonObject.getString("currency"));
                }

            }

            // Each copy checks for the key first, so an absent field is left out rather than
            // written as null.
            if (jsonObject != null && jsonObject.has("voucher")) {
                JsonObject.put("voucher", jsonObject.getJSONArray("voucher"));
            }
            if (jsonObject != null && jsonObject.has("list")) {
                JsonObject.put("list", jsonObject.getJSONArray("list"));
            } else if (jsonObject != null && jsonObject.has("similar_search")) {
                JsonObject.put("list", jsonObject.getJSONArray("similar_search"));
            }
            if (jsonObject != null && jsonObject.has("date_search_data")) {
                JsonObject.put("date_search_data", jsonObject.getJSONArray("date_search_data"));
            }

            if (jsonObject != null && jsonObject.has("statusCode")) {
                JsonObject.put("statusCode", jsonObject.getInt("statusCode"));
            }
            if (jsonObject != null && jsonObject.has("currency")) {
                JsonObject.put("currency", jsonObject.getString("currency"));
            }
            // Reads the round-trip flag set by saveSearchState, so searchModel is never null here.
            if (searchModel.isRoundTrip()) {
                intent = new Intent(getActivity(), SelectTwoWayRouteActivity.class);
                // On a return search, the results built above go out as the return object, and
                // jsonObject is swapped for the stored departure response so the voucher check
                // below reads the departure.
                if (AppController.orderInfo.isReturnSearch()) {
                    intent.putExtra("JsonReturnObject", JsonObject.toString());
                    jsonObject = AppController.getInstance().getSearchSession().getDepartureResponse();
                }
            } else {
                intent = new Intent(getActivity(), SelectRouteActivity.class);
            }
            try {
                // A guest session turns the voucher off even when the response carries a "voucher"
                // field. Without that field, the voucher flag in orderInfo keeps its previous
                // value.
                boolean isGuestSession = false;
                SharedPreferences preferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                if (preferences.contains("isGuestLogin")) {
                    isGuestSession = preferences.getBoolean("isGuestLogin", false);
                }
                if (jsonObject != null && jsonObject.has("voucher")) {
                    if (isGuestSession) {
                        AppController.orderInfo.setVoucherAvailable(false);
                    } else {
                        AppController.orderInfo.setVoucherAvailable(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Builds a departure payload again for the results screen. As a side effect this
            // recomputes departureDateKey and may update orderInfo's travel date.
            String params = buildSearchPayload(false, nextAvailableTrip);
            intent.putExtra("TRAVEL_TYPE", simpleSwitch.isChecked() ? "intercity" : "commuter");
            intent.putExtra("JsonObject", JsonObject.toString());
            intent.putExtra("nextAvailableTrip", nextAvailableTrip);
            intent.putExtra("nextAvailableTripReturn", nextAvailableTrip1);
            if (jsonObjectDepart != null) {
                intent.putExtra("departureJsonObject", jsonObjectDepart.toString());
            }
            intent.putExtra("apiData", params);
            startActivity(intent);
            // The payload is stored in the search session only after startActivity returns.
            AppController.getInstance().getSearchSession().setApiData(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * Loads the fare calendar once pickup and drop stops are selected.
     * Country headers are fetched first, then the fare calendar is requested.
     * */
    void loadFareCalendar(boolean nextAvailableTrip) {
        try {
            // Fares can be requested only when both stops have coordinates. Otherwise both price
            // maps are emptied, so the calendars show no prices.
            if (dropView.getText() != null && pickupLatLng != null && dropLatLng != null) {
                AppUtils.fetchCountryHeaders(requireActivity(), new MapResultListener() {
                    @Override
                    public void onMapResult(HashMap<String, String> headersMap) {
                        AppController.getInstance().setCountryHeaders(headersMap);

                        DateSearch dateSearch = new DateSearch(getActivity(), BookAPassFragment.this, nextAvailableTrip);
                        dateSearch.searchDates(
                                pickupView.getText().toString().trim(),
                                dropView.getText().toString().trim(),
                                pickupLatLng,
                                dropLatLng);
                    }
                });
            } else {
                // Clearing keeps the same map instances, so a calendar already holding these maps
                // will see them empty.
                if (departurePrices != null) {
                    departurePrices.clear();
                }
                if (returnPrices != null) {
                    returnPrices.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends one search leg. When requestDateSearch is false the departure leg is sent; when it is
     * true the return leg is sent, with stops swapped in buildSearchPayload. A non-null
     * previousResponse goes to requestSearch, which receives the earlier leg's response, and
     * otherwise requestSimpleSearch is used. Any exception is swallowed, and the button is then
     * left as it was.
     */
    public void searchTrips(boolean requestDateSearch, JSONObject previousResponse, boolean nextAvailableTrip, boolean nextAvailableReturn) {
        try {
            // The id is read from prefs under AppController.USER_ID_KEY, defaults to 0, and
            // becomes the last path segment of the URL.
            long countryId = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);

            String baseURL = "https://api.transit.example/transit/wsapi/commuter/search/intercity/v2/" + countryId;
            SharedPreferences preferences = requireActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);

            // Safe RETRIEVE for API call: default to false (not guest)
            boolean isGuestSession = false;
            if (preferences.contains("isGuestLogin")) {
                isGuestSession = preferences.getBoolean("isGuestLogin", false);
            }
            // The QueryBuilder query string comes first; the guest flag and the encoded query are
            // then appended with "&", so the query string must already start its own query part.
            QueryBuilder params = new QueryBuilder();
            baseURL += params.getQueryString();
            baseURL += isGuestSession ? "&is_guest_login=1" : "&is_guest_login=0";

            String requestParams = buildSearchPayload(requestDateSearch, nextAvailableTrip);
            // URL encoding makes the JSON a single query value; for example, a space becomes "+"
            // and a double quote becomes "%22".
            final String url = baseURL + "&query=" + URLEncoder.encode(requestParams, "UTF-8");
            final boolean returnDateSelected;
            final boolean requestSaveSearch;
            // A return-leg search stores its query in the session and asks the handler to save the
            // search. A departure search asks for the return leg only in intercity mode with a
            // return date chosen.
            if (requestDateSearch) {
                AppController.getInstance().getSearchSession().setReturnQuery(requestParams);
                returnDateSelected = false;
                requestSaveSearch = true;
            } else {
                // Basic check if returnDate is even required
                returnDateSelected = simpleSwitch.isChecked() && returnDateView.getText() != null && !returnDateView.getText().toString().equalsIgnoreCase("");
                requestSaveSearch = false;
            }


            // Headers must be stored before the handler is built, because the request is sent from
            // inside this callback.
            AppUtils.fetchCountryHeaders(getActivity(), new MapResultListener() {
                @Override
                public void onMapResult(HashMap<String, String> headersMap) {
                    AppController.getInstance().setCountryHeaders(headersMap);
                    if (previousResponse != null) {
                        SearchResponseHandler handler = new SearchResponseHandler(getActivity(), BookAPassFragment.this);
                        handler.requestSearch(url, returnDateSelected, requestSaveSearch, previousResponse, nextAvailableTrip, nextAvailableReturn);
                    } else {
                        SearchResponseHandler handler = new SearchResponseHandler(getActivity(), BookAPassFragment.this);
                        handler.requestSimpleSearch(url, returnDateSelected, requestSaveSearch, nextAvailableTrip, nextAvailableReturn);
                    }
                }
            });


            // Runs right after the request is scheduled, so the button is enabled again before any
            // response arrives.
            searchButton.setEnabled(true);
            searchButton.setClickable(true);
        } catch (Exception e) {

        }
    }

    /**
     * Replaces both fare maps with the caller's instances, so later edits by the caller show up
     * here. A true nextAvailableTrip also wipes the saved intercity stops.
     */
    public void setCalendarPrices(String denomination, LinkedHashMap<String, String> departurePrices, LinkedHashMap<String, String> returnPrices, boolean nextAvailableTrip) {
        this.denomination = denomination;
        this.departurePrices = departurePrices;
        this.returnPrices = returnPrices;
        if (nextAvailableTrip) {
            clearSavedSearch();
        }
    }

    /**
     * Called by outside code to enable the search button again; any error is only printed.
     */
    public void enableSearch() {
        try {
            searchButton.setEnabled(true);
            searchButton.setClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Callback for CTInboxListener
    @Override
    public void inboxDidInitialize() {

    }

    /**
     * Applies the commuter look without changing the switch. onCreateView calls it once after the
     * listeners are attached, because setting the switch to its current state would not fire the
     * listener.
     */
    void setCommuterLayout() {
        try {
            switchOffLabel.setTypeface(boldFont);
            switchOffLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_323232));
            switchOnLabel.setTypeface(regularFont);
            switchOnLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_626262));
            commuterLayout.setVisibility(View.VISIBLE);
            travelDateView.setHint(getResources().getString(R.string.voucher_detail_travel_date));
            travelDateView.setText("");
            returnDateView.setHint(getResources().getString(R.string.round_trip_text));
            returnDateView.setText("");
            returnDateIcon.setImageResource(R.drawable.unchecked_round_trip);
            waterIconLayout.setVisibility(View.GONE);
            passengerCountView.setText("1");
            passengerTypeView.setText(R.string.adult_text);
            passengerDropIcon.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void inboxMessagesDidUpdate() {

    }

    /**
     * Returns the search JSON as text and also updates departureDateKey or returnDateKey and
     * orderInfo's travel date. Missing coordinates throw inside the try, and the partly built
     * object is returned. Intercity mode always sends "O" as trip_type, since each leg is searched
     * on its own; commuter mode sends "R" when the return field holds any text.
     */
    public String buildSearchPayload(boolean requestDateSearch, boolean nextAvailableTrip) {
        JSONObject searchObject = new JSONObject();
        try {
            if (simpleSwitch.isChecked()) {
                searchObject.put("trip_type", "O");
            } else {
                searchObject.put("trip_type", returnDateView.getText() != null && !returnDateView.getText().toString().equalsIgnoreCase("") ? "R" : "O");
            }
            SimpleDateFormat format1 = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            JSONObject fromLatLang = new JSONObject();
            JSONObject toLatLang = new JSONObject();

            searchObject.put("pass_count", Integer.parseInt(passengerCountView.getText().toString()));
            // JSONObject.put with a null value removes the key, so "month" appears only for a
            // month pass.
            searchObject.put("month", selectedMonths != null ? selectedMonths.get(0) : null);
            searchObject.put("route_type", simpleSwitch.isChecked() ? "L" : "C");
            searchObject.put("sort_criteria", "");
            // Return-leg branch. requestCount is increased on every return payload, and onStop
            // resets it to zero.
            if (requestDateSearch) {
                requestCount++;
                boolean requestSecondApi = requestCount == 1 ? false : true;
                String returnDate = "";
                if (returnDates != null) {
                    for (Date dt : returnDates) {
                        returnDate += format1.format(dt) + ",";
                    }
                }


                // Dates are joined with a comma after each one and the last comma is cut. For
                // example, two days give "A,B," and then "A,B". With a month pass, or no return
                // dates, no "date" is sent.
                if (selectedMonths == null && !returnDate.equalsIgnoreCase("")) {
                    returnDateKey = returnDate.substring(0, returnDate.length() - 1);
                    if (requestSecondApi) {
                        // parseDate reads only the first date of a joined key. When a later priced
                        // date exists, the key shrinks to that single date and returnDateAutoSet
                        // records the move.
                        Date availableDate = parseDate(returnDateKey);
                        Date nearest = findNearestDate(returnPrices, availableDate);
                        if (nearest != null) {
                            returnDateKey = formatDate(nearest);
                            searchObject.put("date", returnDateKey);
                            returnDateAutoSet = true;
                        } else {
                            searchObject.put("date", returnDateKey);
                        }
                    } else {
                        searchObject.put("date", returnDateKey);
                    }
                }

                // The return date is stored as orderInfo's travel date, the same field the
                // departure branch writes below.
                if (returnDateKey != null) {
                    AppController.orderInfo.setTravelDate(returnDateKey);
                }
                // The coordinate objects are filled but never put into searchObject. src and dest
                // are the swapped stop names, so the return leg runs from drop to pickup.
                fromLatLang.put("lat", pickupLatLng.latitude);
                fromLatLang.put("long", pickupLatLng.longitude);
                toLatLang.put("lat", dropLatLng.latitude);
                toLatLang.put("long", dropLatLng.longitude);
                searchObject.put("src", dropView.getText().toString());
                searchObject.put("dest", pickupView.getText().toString());
            } else {
                // Makes sure orderInfo exists before the travel date is written below.
                if (AppController.orderInfo == null) {
                    AppController.createSearchData();
                }
                String departureDate = "";
                if (departureDates != null) {
                    for (Date dt : departureDates) {
                        departureDate += format1.format(dt) + ",";
                    }
                }
                // Same joining as for return dates. For a departure, moving to the nearest priced
                // date depends only on the nextAvailableTrip argument, with no request counter.
                if (selectedMonths == null && !departureDate.equalsIgnoreCase("")) {
                    departureDateKey = departureDate.substring(0, departureDate.length() - 1);
                    if (nextAvailableTrip) {
                        Date availableDate = parseDate(departureDateKey);
                        Date nearest = findNearestDate(departurePrices, availableDate);
                        if (nearest != null) {
                            departureDateKey = formatDate(nearest);
                            searchObject.put("date", departureDateKey);
                        } else {
                            searchObject.put("date", departureDateKey);
                        }
                    } else {
                        searchObject.put("date", departureDateKey);
                    }
                }
                if (departureDateKey != null) {
                    AppController.orderInfo.setTravelDate(departureDateKey);
                }

                fromLatLang.put("lat", pickupLatLng.latitude);
                fromLatLang.put("long", pickupLatLng.longitude);
                toLatLang.put("lat", dropLatLng.latitude);
                toLatLang.put("long", dropLatLng.longitude);
                searchObject.put("src", pickupView.getText().toString());
                searchObject.put("dest", dropView.getText().toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return searchObject.toString();
    }

    /**
     * Wipes the intercity half of the saved model and rewrites "last_search", while the commuter
     * half is kept. Does nothing when no model was loaded.
     */
    void clearSavedSearch() {
        try {
            if (searchModel != null) {
                searchModel.setIntercity(false);
                searchModel.setIntercityPickLatLng(null);
                searchModel.setIntercityDropLatLng(null);
                searchModel.setIntercityPickStopId(0);
                searchModel.setIntercityDropStopId(0);
                searchModel.setIntercityPickName("");
                searchModel.setIntercityDropName("");

                // The visible intercity fields are cleared only when intercity is the current
                // mode, posted through the handler rather than run inline.
                if (simpleSwitch.isChecked()) {
                    handler.post(clearRunnable);
                }

                String jsonSearchPlaces = gson.toJson(searchModel);
                SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                editor.putString("last_search", jsonSearchPlaces);
                editor.apply();
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every 200 response with a list or similar_search goes to the results. An empty 200 retries
     * once on the nearest later priced date when the searched date has no fare but a later one
     * exists; otherwise the results open anyway. Other status codes only enable the button again.
     */
    public void handleSearchResponse(int statusCode, JSONObject object, JSONObject kountObject, boolean nextAvailableTrip, boolean nextAvailableTripReturn, boolean requestSaveSearch) {
        try {
            searchButton.setEnabled(true);
            searchButton.setClickable(true);
            if (statusCode == 200) {
                // A similar_search array counts as a result, and openResults passes it on under
                // "list".
                if (object.has("list") || object.has("similar_search")) {
                    saveSearchState(statusCode, object, kountObject, nextAvailableTrip, nextAvailableTripReturn);
                } else {
                    // Return-leg branch, chosen by the requestSaveSearch flag that searchTrips set
                    // for return searches.
                    if (requestSaveSearch) {
                        if (!returnPrices.containsKey(returnDateKey)) {
                            Date available = parseDate(returnDateKey);
                            Date nearest = findNearestDate(returnPrices, available);
                            if (nearest != null) {
                                // Sends the departure leg again with nextAvailableReturn true;
                                // nextAvailableTrip is false, so the departure date is kept.
                                searchTrips(false, null, false, true);
                            } else {
                                saveSearchState(statusCode, object, kountObject, nextAvailableTrip, nextAvailableTripReturn);
                            }
                        } else {
                            saveSearchState(statusCode, object, kountObject, nextAvailableTrip, nextAvailableTripReturn);
                        }
                    } else {
                        // If departureDateKey is a map key, the date already has a fare and the
                        // results open. The retry sets the key to a formatted map date, so the
                        // second response ends on this branch when the keys use the same
                        // MM/dd/yyyy form, and no further retry follows.
                        if (!departurePrices.containsKey(departureDateKey)) {
                            Date available = parseDate(departureDateKey);
                            Date nearest = findNearestDate(departurePrices, available);
                            if (nearest != null) {
                                // The current returnDateAutoSet is passed before it is set to
                                // true, so the first retry receives the old value.
                                searchTrips(false, null, true, returnDateAutoSet);
                                returnDateAutoSet = true;
                            } else {
                                saveSearchState(statusCode, object, kountObject, nextAvailableTrip, nextAvailableTripReturn);
                            }
                        } else {
                            saveSearchState(statusCode, object, kountObject, nextAvailableTrip, nextAvailableTripReturn);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the whole response text for the drop picker, then picks the pick_drops array whose key
     * equals the trimmed pickup text. For example, with pickup "A" and pick_drops of A mapped to
     * an array of two stops, dropStops becomes that array's JSON text.
     */
    public void parseDropStops(JSONObject jsonResponse) {
        if (jsonResponse != null) {
            try {
                response = jsonResponse.toString();
                if (jsonResponse.has("pick_drops") && jsonResponse.getString("pick_drops") != null) {
                    JSONObject dropStopsJsonObject = jsonResponse.getJSONObject("pick_drops");
                    HashMap<String, JSONArray> dropOffs = new HashMap<>();
                    if (dropStopsJsonObject != null) {
                        Iterator<String> itr = dropStopsJsonObject.keys();
                        dropOffs = new HashMap<>();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            dropOffs.put(key, (JSONArray) dropStopsJsonObject.get(key));
                        }
                    }

                    // Matching is exact and case-sensitive, so a name that differs only in spacing
                    // inside the text finds nothing.
                    String pickupKey = pickupView.getText().toString().trim();
                    if (dropOffs.containsKey(pickupKey)) {
                        JSONArray jsonArray = dropOffs.get(pickupKey);
                        dropStops = jsonArray.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds the commuter form from the landing search. Names and coordinates are set after the
     * switch change, because the switch listener clears pickup and drop. Errors are swallowed.
     */
    public void restoreCommuterSearch(){
        try {
            // If this turns the switch off, the listener applies the commuter layout and refills
            // from searchModel before the landing values below overwrite it.
            simpleSwitch.setChecked(false);
            // Clicking the round-trip toggle in commuter mode sets the marker text when the return
            // field is empty.
            if (AppController.getInstance().getLandingSearch().isRoundTrip()) {
                //return Date
                returnDateIconLayout.callOnClick();
            }
            if (AppController.getInstance().getLandingSearch().getCommuterDropLatLng() != null) {
                dropLatLng = AppController.getInstance().getLandingSearch().getCommuterDropLatLng();
            }
            if (AppController.getInstance().getLandingSearch().getCommuterPickLatLng() != null) {
                pickupLatLng = AppController.getInstance().getLandingSearch().getCommuterPickLatLng();
            }
            // Leg ids and stop ids are copied even when null or zero, unlike the names and
            // coordinates, which are guarded.
            legIds = AppController.getInstance().getLandingSearch().getLegIds();
            pickStopId = AppController.getInstance().getLandingSearch().getPickStopId();
            dropStopId = AppController.getInstance().getLandingSearch().getDropStopId();

            if (AppController.getInstance().getLandingSearch().getRouteName() != null) {
                selectRouteView.setText(AppController.getInstance().getLandingSearch().getRouteName());
            }
            if (AppController.getInstance().getLandingSearch().getCommuterPickName() != null) {
                pickupView.setText(AppController.getInstance().getLandingSearch().getCommuterPickName());
            }
            if (AppController.getInstance().getLandingSearch().getCommuterDropName() != null) {
                dropView.setText(AppController.getInstance().getLandingSearch().getCommuterDropName());
            }
        }catch (Exception e){

        }
    }

    /**
     * Loads the saved model whenever the text is non-null, then aligns its intercity and
     * round-trip flags with the landing search's route type. "L" means intercity, as in the
     * payload's route_type.
     */
    public void restoreSavedSearch(String searchPlaceSaved) {
        try {
            if (AppController.getInstance().getLandingSearch().getRouteType() != null) {
                if (searchPlaceSaved != null) {
                    searchModel = gson.fromJson(searchPlaceSaved, PlaceDetails.class);
                }
                // Intercity with no loaded model only changes the travel-date hint; no form field
                // is filled.
                if (AppController.getInstance().getLandingSearch().getRouteType().equalsIgnoreCase("L")) {
                    if (searchModel != null) {
                        searchModel.setIntercity(true);
                    }
                    if (AppController.getInstance().getLandingSearch().isRoundTrip()) {
                        if (searchModel != null) {
                            searchModel.setRoundTrip(true);
                        } else {
                            travelDateView.setHint(R.string.select_date);
                        }
                    } else {
                        if (searchModel != null) {
                            searchModel.setRoundTrip(false);
                        }
                    }
                } else {
                    if (searchModel != null) {
                        searchModel.setIntercity(false);
                    }
                    if (AppController.getInstance().getLandingSearch().isRoundTrip()) {
                        if (searchModel != null) {
                            searchModel.setRoundTrip(true);
                        }
                        // For a commuter round trip, the toggle is clicked even without a model,
                        // so the return field shows the marker.
                        returnDateIconLayout.callOnClick();
                    } else {
                        if (searchModel != null) {
                            searchModel.setRoundTrip(false);
                        }
                    }
                }
            } else {

                // Without a landing route type, the saved text is loaded without changing any
                // flag.
                if (searchPlaceSaved != null) {
                    searchModel = gson.fromJson(searchPlaceSaved, PlaceDetails.class);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the intercity form from the landing search, then requests the fare calendar for the
     * restored stops. Errors are swallowed.
     */
    public void restoreIntercitySearch() {
        try {
            // Turning the switch on clears the date fields and the pickup and drop, so every
            // restored value must be set after this call.
            simpleSwitch.setChecked(true);
            if (AppController.getInstance().getLandingSearch().isRoundTrip()) {
                travelDateView.setHint(R.string.select_date);
            }
            if (AppController.getInstance().getLandingSearch().getIntercityDropLatLng() != null) {
                dropLatLng = AppController.getInstance().getLandingSearch().getIntercityDropLatLng();
            }
            if (AppController.getInstance().getLandingSearch().getIntercityPickLatLng() != null) {
                pickupLatLng = AppController.getInstance().getLandingSearch().getIntercityPickLatLng();
            }
            if (AppController.getInstance().getLandingSearch().getDepartureDate() != null) {
                // Landing dates arrive as dd/MM/yyyy. Each is formatted and parsed back through a
                // formatter fixed at GMT+05:30 and stored as a one-day list, while the field shows
                // the "EEE, dd MMM" form of the original parse.
                String selectedDateText = AppController.getInstance().getLandingSearch().getDepartureDate();
                SimpleDateFormat sFormat1 = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                SimpleDateFormat sFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
                sFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM", Locale.ENGLISH);
                try {
                    Date selectedDate = sFormat1.parse(selectedDateText);
                    String dateTravel = sFormat.format(selectedDate);
                    Date textDate = sFormat.parse(dateTravel);
                    departureDates = new ArrayList<>();
                    departureDates.add(textDate);
                    // The view is looked up from rootView if this runs before the field was bound.
                    if (travelDateView == null) {
                        travelDateView = (TextView) rootView.findViewById(R.id.travel_date);
                    }
                    travelDateView.setText(format.format(selectedDate));


                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (AppController.getInstance().getLandingSearch().getReturnDate() != null) {
                String selectedDateText = AppController.getInstance().getLandingSearch().getReturnDate();
                SimpleDateFormat sFormat1 = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                SimpleDateFormat sFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
                sFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM", Locale.ENGLISH);
                try {

                    Date selectedDate = sFormat1.parse(selectedDateText);
                    String dateTravel = sFormat.format(selectedDate);
                    Date textDate = sFormat.parse(dateTravel);
                    returnDates = new ArrayList<>();

                    returnDates.add(textDate);
                    if (returnDateView == null) {
                        returnDateView = (TextView) rootView.findViewById(R.id.return_date);

                    }
                    returnDateView.setText(format.format(selectedDate));


                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (AppController.getInstance().getLandingSearch().getIntercityPickName() != null) {
                pickupView.setText(AppController.getInstance().getLandingSearch().getIntercityPickName());
            }
            if (AppController.getInstance().getLandingSearch().getIntercityDropName() != null) {
                dropView.setText(AppController.getInstance().getLandingSearch().getIntercityDropName());
            }

            // Passes false, so the price callback does not wipe the intercity stops just restored.
            loadFareCalendar(false);
        }catch (Exception e){

        }
    }

    /**
     * Copies the mode's half of searchModel into the form: true for intercity, false for commuter.
     * Does nothing when no model is loaded. Null names become empty text, and null coordinates are
     * copied as they are.
     */
    void fillFormFromModel(boolean routeSwitch) {
        try {
            if (searchModel != null) {
                if (routeSwitch) {
                    // Passenger choice is unlocked for intercity, since a commuter month pass may
                    // have locked it.
                    passengerDropIcon.setVisibility(View.VISIBLE);
                    passengersLayout.setEnabled(true);
                    pickupView.setText((searchModel.getIntercityPickName() != null) ? searchModel.getIntercityPickName() : "");
                    dropView.setText((searchModel.getIntercityDropName() != null) ? searchModel.getIntercityDropName() : "");
                    pickupLatLng = searchModel.getIntercityPickLatLng();
                    dropLatLng = searchModel.getIntercityDropLatLng();
                    // Both branches give the same result: a zero id stays zero.
                    if (searchModel.getIntercityPickStopId() != 0) {
                        pickStopId = searchModel.getIntercityPickStopId();
                    } else {
                        pickStopId = 0;
                    }
                    if (searchModel.getIntercityDropStopId() != 0) {
                        dropStopId = searchModel.getIntercityDropStopId();
                    } else {
                        dropStopId = 0;
                    }
                    // getText never returns null for a TextView, so the fare calendar is always
                    // requested here; loadFareCalendar then checks the coordinates.
                    if (dropView.getText() != null) {
                        loadFareCalendar(true);
                    }
                } else {
                    // The commuter route name is restored too, since the commuter stop pickers
                    // depend on it.
                    pickupView.setText((searchModel.getCommuterPickName() != null) ? searchModel.getCommuterPickName() : "");
                    dropView.setText((searchModel.getCommuterDropName() != null) ? searchModel.getCommuterDropName() : "");
                    pickupLatLng = searchModel.getCommuterPickLatLng();
                    dropLatLng = searchModel.getCommuterDropLatLng();
                    if (searchModel.getCommuterPickStopId() != 0) {
                        pickStopId = searchModel.getCommuterPickStopId();
                    } else {
                        pickStopId = 0;
                    }
                    if (searchModel.getCommuterDropStopId() != 0) {
                        dropStopId = searchModel.getCommuterDropStopId();
                    } else {
                        dropStopId = 0;
                    }
                    if (searchModel.getRouteName() != null) {
                        selectRouteView.setText(searchModel.getRouteName());
                    } else {
                        selectRouteView.setText("");
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picked leg comes back in onActivityResult under PICK_ROUTELEGNAME_REQ_CODE as the
     * legName and legIds extras.
     */
    public void openRouteLegPicker() {
        startActivityForResult(new Intent(getActivity(), RouteLegNameActivity.class), PICK_ROUTELEGNAME_REQ_CODE);
    }

    @Override
    public void onInAppButtonClick(HashMap<String, String> map) {

    }

    @Override
    public void onInboxButtonClick(HashMap<String, String> map) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView. Intercity is the default, taken only when neither the
        // arguments nor the landing search named a route type or stops, so a requested or restored
        // commuter form keeps its mode. If the switch was off, this fires the change listener,
        // which clears pickup and drop and refills them from searchModel.
        Bundle bundle = getArguments();
        RouteMapInfo landing = AppController.getInstance().getLandingSearch();
        if ((bundle == null || bundle.getString("landingRouteType") == null) && (landing == null
                || landing.getRouteType() == null && landing.getIntercityPickName() == null && landing.getIntercityDropName() == null)) {
            simpleSwitch.setChecked(true);
        }
    }

    /**
     * Every branch needs RESULT_OK and reads the result extras. A new stop or route clears the
     * dates that depended on the old one, and the drop branch requests a new fare calendar. super
     * is called after the try block, so it runs even when a branch throws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == BOARDING_POINT_REQUEST && resultCode == Activity.RESULT_OK) {
                // Picker result marked with flag 1: coordinates come as strings, the stop id
                // defaults to 0, and the cached stop tables are deleted. Drop and dates are left
                // as they are in this branch.
                if (data.getIntExtra("flagForRander1", 0) == 1) {
                    String stopName = data.getStringExtra("stop_name");
                    Double latitude = Double.parseDouble(data.getStringExtra("latitude"));
                    Double longitude = Double.parseDouble(data.getStringExtra("longitude"));
                    pickStopId = data.getLongExtra("pick_stop_id", 0);
                    pickupLatLng = new LatLng(latitude, longitude);
                    if (stopName != null) {
                        pickupView.setText(stopName);
                        getActivity().getContentResolver().delete(CommuterContract.STOP_LIST_URI, null, null);
                        getActivity().getContentResolver().delete(CommuterContract.LONG_ROUTE_STOP_LIST_URI, null, null);
                    }
                } else {
                    String stopName = data.getStringExtra("stop_name");
                    Double latitude = data.getDoubleExtra("latitude", 0.0);
                    Double longitude = data.getDoubleExtra("longitude", 0.0);
                    // Other picker results carry double coordinates, a -1 default stop id, and the
                    // drop list and stops response for the intercity drop picker.
                    pickStopId = data.getLongExtra("pick_stop_id", -1);
                    dropStops = data.getStringExtra("dropStops");
                    response = data.getStringExtra("response");
                    pickupLatLng = new LatLng(latitude, longitude);
                    if (stopName != null) {
                        pickupView.setText(stopName);
                    }
                    // A new pickup makes drop and dates stale, so they are emptied. The return
                    // icon is reset to the look of the current mode.
                    dropView.setText("");
                    travelDateView.setText("");
                    returnDateView.setText("");
                    if (simpleSwitch.isChecked()) {
                        returnDateIcon.setImageResource(R.drawable.calendar);
                    } else {
                        returnDateIcon.setImageResource(R.drawable.unchecked_round_trip);
                    }
                    departureDates = null;
                    returnDates = null;
                }
            }
            if (requestCode == DEBOARDING_POINT_REQUEST && resultCode == Activity.RESULT_OK) {

                // Same two result shapes as boarding, marked with flag 2. Only this one clears the
                // cached stop tables.
                if (data.getIntExtra("flagForRander2", 0) == 2) {
                    String stopName = data.getStringExtra("stop_name");
                    Double latitude = Double.parseDouble(data.getStringExtra("latitude"));
                    Double longitude = Double.parseDouble(data.getStringExtra("longitude"));
                    dropLatLng = new LatLng(latitude, longitude);
                    dropStopId = data.getLongExtra("stop_id", 0);
                    if (stopName != null) {
                        dropView.setText(stopName);
                    }
                    getActivity().getContentResolver().delete(CommuterContract.STOP_LIST_URI, null, null);
                    getActivity().getContentResolver().delete(CommuterContract.LONG_ROUTE_STOP_LIST_URI, null, null);

                } else {

                    String stopName = data.getStringExtra("stop_name");
                    Double latitude = data.getDoubleExtra("latitude", 0.0);
                    Double longitude = data.getDoubleExtra("longitude", 0.0);
                    dropLatLng = new LatLng(latitude, longitude);
                    dropStopId = data.getLongExtra("stopId", -1);
                    if (stopName != null) {
                        dropView.setText(stopName);
                    }
                }
                // Both drop shapes clear the dates and then request fares for the new stop pair.
                travelDateView.setText("");
                returnDateView.setText("");
                if (simpleSwitch.isChecked()) {
                    returnDateIcon.setImageResource(R.drawable.calendar);
                } else {
                    returnDateIcon.setImageResource(R.drawable.unchecked_round_trip);
                }
                departureDates = null;
                returnDates = null;

                loadFareCalendar(false);

            }
            if (requestCode == TRAVEL_DATE_REQUEST && resultCode == Activity.RESULT_OK) {
                // The unchecked cast trusts the picker to return a List of Date under "dates".
                departureDates = (List<Date>) data.getSerializableExtra("dates");
                dayChecked = data.getBooleanExtra("day_checked", false);
                monthChecked = data.getBooleanExtra("month_checked", false);
                departurePrice = data.getStringExtra("price");
                month = data.getStringExtra("month");

                // Day selection: the month pass is cleared and each day adds "EEE, dd MMM, " to
                // the label. Any return choice that starts before a picked day is dropped.
                if (departureDates != null && departureDates.size() != 0 && dayChecked) {
                    selectedMonths = null;
                    StringBuilder calendarSelection = new StringBuilder();
                    for (Date date : departureDates) {
                        CharSequence totalDepaturedate = android.text.format.DateFormat.format("dd", date);
                        CharSequence totalMonthname = android.text.format.DateFormat.format("MMM", date);
                        CharSequence totaldayname = android.text.format.DateFormat.format("EEE", date);
                        calendarSelection.append(totaldayname + ", " + totalDepaturedate + " " + totalMonthname + ", ");
                        // Compares only the first return day with each departure day. With
                        // departure days 5 and 7 and a first return day of 6, the return is
                        // cleared when day 7 is checked.
                        if (returnDates != null && returnDates.size() > 0 && returnDates.get(0).compareTo(date) < 0) {
                            returnDates = null;
                            returnDateView.setText("");
                            returnDateIcon.setImageResource(R.drawable.calendar);
                        }
                    }
                    passengerDropIcon.setVisibility(View.VISIBLE);
                    passengersLayout.setEnabled(true);
                    String strDate = calendarSelection.toString();
                    // Cuts the last ", " so the label ends on a day. A single day gives something
                    // like "Mon, 03 Jun".
                    strDate = strDate.substring(0, strDate.length() - 2);
                    travelDateView.setText(strDate);
                } else {
                    // A month pass replaces day dates in both directions and fixes the form to one
                    // adult with passenger choice locked. Without day or month data the label is
                    // emptied.
                    if (monthChecked && month != null && !month.equalsIgnoreCase("")) {
                        departureDates = null;
                        returnDates = null;
                        String postedDate = data.getStringExtra("postedMonth");
                        monthPass = data.getStringExtra("monthPass");

                        selectedMonths = new ArrayList<>();
                        selectedMonths.add(postedDate);
                        passengerDropIcon.setVisibility(View.GONE);
                        passengersLayout.setEnabled( false);
                        passengerCountView.setText("1");
                        passengerTypeView.setText(R.string.adult_text);
                        travelDateView.setText(month);
                    } else {
                        travelDateView.setText("");
                    }
                }
            }
            // An empty or null list empties the field but leaves the return icon as it was.
            if (requestCode == RETURN_DATE_REQUEST && resultCode == Activity.RESULT_OK) {
                returnDates = (List<Date>) data.getSerializableExtra("dates");
                returnPrice = data.getStringExtra("price");
                if (returnDates != null && returnDates.size() != 0) {
                    selectedMonths = null;
                    StringBuilder calendarSelection = new StringBuilder();

                    for (Date date : returnDates) {
                        CharSequence totalDepaturedate = android.text.format.DateFormat.format("dd", date);
                        CharSequence totalMonthname = android.text.format.DateFormat.format("MMM", date);
                        CharSequence totaldayname = android.text.format.DateFormat.format("EEE", date);
                        calendarSelection.append(totaldayname + ", " + totalDepaturedate + " " + totalMonthname + ", ");
                    }

                    String strDate = calendarSelection.toString();
                    strDate = strDate.substring(0, strDate.length() - 2);
                    returnDateView.setText(strDate);
                    returnDateIcon.setImageResource(R.drawable.close_green);
                } else {
                    returnDateView.setText("");
                }

            }

            // The picker sends the text "null" when no leg was chosen, and then nothing changes.
            // legIds is still overwritten before that check.
            if (requestCode == PICK_ROUTELEGNAME_REQ_CODE && resultCode == Activity.RESULT_OK && data != null) {
                String legName = data.getStringExtra("legName");
                legIds = data.getStringExtra("legIds");
                // A new leg makes stops and dates stale, so they are cleared and the round-trip
                // toggle is reset.
                if (!legName.equalsIgnoreCase("null")) {
                    selectRouteView.setText(legName);
                    pickupView.setText("");
                    dropView.setText("");
                    travelDateView.setText("");
                    returnDateView.setText("");
                    returnDateIcon.setImageResource(R.drawable.unchecked_round_trip);
                    departureDates = null;
                    returnDates = null;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always called, even after an exception in a branch.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Setup that needs the host activity. The cast means the host must be MainActivity; any other
     * host throws inside the try, and the rest of the setup is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            cleverTap = CleverTapAPI.getDefaultInstance(getActivity());
            // Keeps a reference to the host's drawer for the menu icon.
            drawerLayout = ((MainActivity) getActivity()).drawerLayout;
            Toolbar toolbar3 = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar3 != null) {
                toolbar3.setVisibility(View.GONE);
            }
            AppUtils appUtils = new AppUtils();
            appUtils.hideKeyboard(getActivity());

            // The inbox listeners are registered before initializeInbox, so they are in place when
            // it runs.
            if (cleverTap != null) {
                cleverTap.setCTNotificationInboxListener(this);
                cleverTap.setInboxMessageButtonListener(this);
                cleverTap.initializeInbox();
                cleverTap.setInAppNotificationButtonListener(this);
            }
            logScreenView();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views, attaches every listener, sets the commuter look, then restores the form. A
     * failure during binding returns the view at once, and the restore part is skipped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_book_a_pass, container, false);
            amenitiesInput = rootView.findViewById(R.id.chips_input);
            amenitiesInput.setImageRenderer(new ChipImageLoader());

            analytics = FirebaseAnalytics.getInstance(getActivity());
            EventTracker.track(requireActivity().getApplicationContext(), "Book Ticket");
            analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.book_pass_screen), null);
            regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proxima/proxima-nova-regular.ttf");

            boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proxima/proxima-nova-bold.ttf");
            // Each set to null and then to a new object, so every visit starts with empty route
            // selections.
            AppController.getInstance().setDepartureSelection(null);
            AppController.getInstance().setDepartureSelection(new RouteSelectionData());
            AppController.getInstance().setReturnSelection(null);
            AppController.getInstance().setReturnSelection(new RouteSelectionData());
            simpleSwitch = (Switch) rootView.findViewById(R.id.simpleSwitch);
            switchOffLabel = (TextView) rootView.findViewById(R.id.switch_off);
            switchOnLabel = (TextView) rootView.findViewById(R.id.switch_on);
            commuterLayout = (LinearLayout) rootView.findViewById(R.id.commuter_layout);
            returnDateIconLayout = (LinearLayout) rootView.findViewById(R.id.return_date_icon_layout);
            travelDateLayout = (RelativeLayout) rootView.findViewById(R.id.travel_date_layout);
            returnDateIcon = (ImageView) rootView.findViewById(R.id.return_date_icon);
            travelDateView = (TextView) rootView.findViewById(R.id.travel_date);
            returnDateView = (TextView) rootView.findViewById(R.id.return_date);
            pickupView = (TextView) rootView.findViewById(R.id.pickup);
            dropView = (TextView) rootView.findViewById(R.id.drop);
            boardingLayout = (RelativeLayout) rootView.findViewById(R.id.boarding_layout);
            deboardingLayout = (RelativeLayout) rootView.findViewById(R.id.deboarding_layout);
            waterIconLayout = (RelativeLayout) rootView.findViewById(R.id.icon_water_layout);
            selectRouteSection = (RelativeLayout) rootView.findViewById(R.id.select_route_section);
            selectRouteView = (TextView) rootView.findViewById(R.id.select_route);
            searchButton = (TextView) rootView.findViewById(R.id.search);


            // These static views are bound for every instance, and the count starts at "1" for one
            // adult.
            passengerCountView = (TextView) rootView.findViewById(R.id.num);
            passengerTypeView = (TextView) rootView.findViewById(R.id.adults);

            passengerCountView.setText("1");
            passengerTypeView.setText(R.string.adult_text);

            passengersLayout = (RelativeLayout) rootView.findViewById(R.id.passengers_layout);
            passengerDropIcon = (ImageView) rootView.findViewById(R.id.passenger_drop_icon);

            menuIcon = (ImageView) rootView.findViewById(R.id.menu_icon);
            bellIcon = (ImageView) rootView.findViewById(R.id.bell_icon);
            bellNotifyIcon = (ImageView) rootView.findViewById(R.id.bell_notify_icon);

            // Each visit starts with empty fare calendars until DateSearch fills them.
            if (departurePrices != null) {
                departurePrices.clear();
            }
            if (returnPrices != null) {
                returnPrices.clear();
            }

            menuIcon.setOnClickListener(this::openDrawer);
            bellIcon.setOnClickListener(this::onBellClicked);
            // In intercity mode this only clears a chosen return date. In commuter mode it toggles
            // the round-trip marker text, logging a one-way or round-trip event. restore methods
            // call it through callOnClick.
            returnDateIconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (simpleSwitch.isChecked()) {
                            if (returnDateView.getText() != null && !returnDateView.getText().toString().trim().equalsIgnoreCase("")) {
                                returnDateIcon.setImageResource(R.drawable.calendar);
                                returnDateView.setText("");
                            }
                        } else {
                            if (returnDateView.getText() != null && !returnDateView.getText().toString().trim().equalsIgnoreCase("")) {
                                analytics.logEvent(getString(R.string.analytics_one_way_selection), null);
                                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_one_way_selection));
                                returnDateIcon.setImageResource(R.drawable.unchecked_round_trip);
                                returnDateView.setText("");
                            } else {
                                analytics.logEvent(getString(R.string.analytics_round_trip_selection), null);
                                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_round_trip_selection));
                                returnDateIcon.setImageResource(R.drawable.checked_round_trip);
                                returnDateView.setText(getResources().getString(R.string.round_trip_text));

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Fires only when the checked state changes. Every change clears pickup and drop and
            // then refills them from the model for the new mode, so each mode gets back its own
            // saved stops. Amenities are reloaded for the new mode.
            simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        clearErrors();
                        if (isChecked) {
                            analytics.logEvent(getString(R.string.analytics_intercity_selection), null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_intercity_selection));
                            // Stops are loaded only once per response: a stops response already
                            // kept stops further loads.
                            if (response == null) {
                                try {
                                    StopsLoader2 appHomeFetcher = new StopsLoader2(null, BookAPassFragment.this);
                                    appHomeFetcher.loadStops();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            switchOnLabel.setTypeface(boldFont);
                            switchOnLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_323232));
                            switchOffLabel.setTypeface(regularFont);
                            switchOffLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_626262));
                            commuterLayout.setVisibility(View.GONE);
                            travelDateView.setHint(getResources().getString(R.string.checkout_text_departure));
                            travelDateView.setText("");
                            returnDateView.setHint(getResources().getString(R.string.checkout_text_return));
                            returnDateView.setText("");
                            returnDateIcon.setImageResource(R.drawable.calendar);
                            waterIconLayout.setVisibility(View.VISIBLE);
                            passengerDropIcon.setVisibility(View.VISIBLE);
                        } else {
                            analytics.logEvent(getString(R.string.analytics_commuter_selection), null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_commuter_selection));
                            switchOffLabel.setTypeface(boldFont);
                            switchOffLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_323232));
                            switchOnLabel.setTypeface(regularFont);
                            switchOnLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_626262));
                            commuterLayout.setVisibility(View.VISIBLE);
                            travelDateView.setHint(getResources().getString(R.string.voucher_detail_travel_date));
                            travelDateView.setText("");
                            returnDateView.setHint(getResources().getString(R.string.round_trip_text));
                            returnDateView.setText("");
                            returnDateIcon.setImageResource(R.drawable.unchecked_round_trip);
                            waterIconLayout.setVisibility(View.GONE);
                            passengerCountView.setText("1");
                            passengerTypeView.setText(R.string.adult_text);
                        }
                        pickupView.setText("");
                        dropView.setText("");
                        fillFormFromModel(isChecked);
                        // Reloads chips filtered for the new mode.
                        loadAmenities();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // Tapping either label sets the switch to that side; the change listener does the
            // rest.
            switchOffLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    simpleSwitch.setChecked(false);
                }
            });
            switchOnLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    simpleSwitch.setChecked(true);
                }
            });
            // The route-leg list loads only when the device has a network connection; otherwise a
            // toast is shown. RouteLegsLoader2 is given this fragment.
            selectRouteSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        selectRouteView.setError(null);
                        if (NetworkChecker.isConnected(getActivity())) {


                            analytics.logEvent(getString(R.string.analytics_change_route_book), null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_route_book));
                            String url = "https://api.transit.example/transit/wsapi/commuter/routeleglist" + new QueryBuilder().getQueryString();
                            RouteLegsLoader2 legsTask = new RouteLegsLoader2(getActivity(), BookAPassFragment.this);
                            legsTask.loadRouteLegs(url);
                        } else {
                            Toast.makeText(getActivity(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Disables the button first to block double taps. Every failure path, and searchTrips
            // itself, enables it again.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppController.getInstance().setSelectedTripId(0L);
                        searchButton.setEnabled(false);
                        searchButton.setClickable(false);

                        // Full validation (mode 2): stops, departure date, return order and
                        // passengers.
                        Boolean result = validateForm(2);
                        if (result) {

                            if (NetworkChecker.isConnected(getActivity())) {

                                AdjustEvent adjustEvent = new AdjustEvent("ADJUST_SEARCH_EVENT_TOKEN");
                                adjustEvent.addCallbackParameter("pickStop", pickupView.getText().toString());
                                adjustEvent.addCallbackParameter("dropStop", dropView.getText().toString());
                                adjustEvent.addCallbackParameter("departureDate", departureDateKey);
                                if(returnDateKey != null){
                                    adjustEvent.addCallbackParameter("returnDate", returnDateKey);
                                }
                                adjustEvent.addCallbackParameter("tripType", simpleSwitch.isChecked() ? "L" : "C");
                                adjustEvent.addCallbackParameter("appVersion", AppController.getInstance().getAppVersion());
                                Adjust.trackEvent(adjustEvent);
                                logSearchEvents();

                                // Route, departure and return selections start fresh so results
                                // from an earlier search are not reused.
                                AppController.getInstance().setRouteSelection(null);
                                AppController.getInstance().setRouteSelection(new RouteSelectionData());
                                AppController.getInstance().setDepartureSelection(null);
                                AppController.getInstance().setDepartureSelection(new RouteSelectionData());
                                AppController.getInstance().setReturnSelection(null);
                                AppController.getInstance().setReturnSelection(new RouteSelectionData());
                                // Starts with the departure leg and no earlier response; the
                                // return leg, when needed, is sent later.
                                searchTrips(false, null, false, false);

                            } else {
                                searchButton.setEnabled(true);
                                searchButton.setClickable(true);
                                Toast.makeText(getActivity(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            searchButton.setEnabled(true);
                            searchButton.setClickable(true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        searchButton.setEnabled(true);
                        searchButton.setClickable(true);
                    }
                }
            });
            // Commuter mode needs a route leg first and uses the places picker filtered by legIds.
            // Intercity uses the stops list as boarding picker.
            boardingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        pickupView.setError(null);

                        // An empty route name blocks the commuter pickers with a toast.
                        if (!simpleSwitch.isChecked() && selectRouteView.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.select_legname_first_toast), Toast.LENGTH_SHORT).show();
                        } else {

                            pickupView.setError(null);
                            analytics.logEvent(getString(R.string.analytics_change_boarding), null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_boarding));
                            Adjust.trackEvent(new AdjustEvent("ADJUST_BOARDING_EVENT_TOKEN"));
                            if (simpleSwitch.isChecked()) {
                                Intent intent = new Intent(getActivity(), StopsListActivity.class);
                                intent.putExtra("isBoarding", true);
                                startActivityForResult(intent, BOARDING_POINT_REQUEST);
                            } else {
                                Intent intent = new Intent(getActivity(), PlacesActivity.class);
                                intent.putExtra("boarding_hint", getString(R.string.boarding));
                                intent.putExtra("isLongRoute", false);
                                intent.putExtra("showStopFlag", 1);
                                if (legIds != null && !legIds.equalsIgnoreCase("")) {
                                    intent.putExtra("routeIds", legIds);
                                }
                                startActivityForResult(intent, BOARDING_POINT_REQUEST);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            passengersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        passengerTypeView.setError(null);
                        analytics.logEvent(getString(R.string.analytics_change_passenger_count), null);
                        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_passenger_count));
                        new PassengerCountDialog(getActivity()).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Drop picking needs a route in commuter mode and a pickup in any mode.
            deboardingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dropView.setError(null);
                        if (!simpleSwitch.isChecked() && selectRouteView.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.select_legname_first_toast), Toast.LENGTH_SHORT).show();
                        } else if (pickupView.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.select_form_field_first_toast), Toast.LENGTH_SHORT).show();
                        } else {
                            dropView.setError(null);
                            analytics.logEvent(getString(R.string.analytics_change_destination), null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_destination));
                            Adjust.trackEvent(new AdjustEvent("ADJUST_DROP_EVENT_TOKEN"));
                            if (simpleSwitch.isChecked()) {
                                Intent intent3 = new Intent(getActivity(), StopsListActivity.class);
                                intent3.putExtra("isBoarding", false);
                                // The intercity drop picker gets the allowed drops and the stops
                                // response when they are known.
                                if (dropStops != null) {
                                    intent3.putExtra("dropStops", dropStops);
                                }
                                if (response != null) {
                                    intent3.putExtra("response", response);
                                }
                                startActivityForResult(intent3, DEBOARDING_POINT_REQUEST);
                            } else {
                                Intent intent = new Intent(getActivity(), PlacesActivity.class);
                                intent.putExtra("boarding_hint", getString(R.string.drop_off));
                                intent.putExtra("isLongRoute", false);
                                if (legIds != null && !legIds.equalsIgnoreCase("")) {
                                    intent.putExtra("pickLegId", legIds);
                                }
                                // The commuter picker receives the pickup stop id, which may be 0
                                // or -1 when none is known.
                                intent.putExtra("deptStopId", pickStopId);
                                intent.putExtra("showStopFlag", 1);
                                startActivityForResult(intent, DEBOARDING_POINT_REQUEST);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Opens the travel calendar only after pickup and drop are set (mode 1 checks only
            // stops). Intercity uses single selection with fares and coordinates; commuter uses
            // multiple selection.
            travelDateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        travelDateView.setError(null);
                        boolean ret = validateForm(1);
                        if (ret) {

                            analytics.logEvent(getString(R.string.analytics_change_depart_date), null);
                            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_depart_date));
                            travelDateView.setError(null);
                            selectedDateText = travelDateView.getText().toString();
                            if (!selectedDateText.equalsIgnoreCase("")) {
                                // Taking three characters assumes non-empty text of at least that
                                // length.
                                monthString = selectedDateText.substring(0, 3);
                            }
                            Intent intent1 = new Intent(getActivity(), TimeSquare.class);
                            intent1.putExtra("monthString", monthString);
                            intent1.putExtra("selectorString", "");
                            if (simpleSwitch.isChecked()) {
                                intent1.putExtra("selectionMode", 0);
                                // The price maps are never null here, so fares and currency are
                                // always passed in intercity mode, even when empty.
                                if (!(departurePrices == null)) {
                                    intent1.putExtra("denomination", (Serializable) denomination);
                                    intent1.putExtra("calendarPrice", departurePrices);
                                }
                                intent1.putExtra("pickup", pickupView.getText().toString().trim());
                                intent1.putExtra("drop", dropView.getText().toString().trim());
                                intent1.putExtra("fromLat", pickupLatLng.latitude);
                                intent1.putExtra("fromLng", pickupLatLng.longitude);
                                intent1.putExtra("toLat", dropLatLng.latitude);
                                intent1.putExtra("toLng", dropLatLng.longitude);
                            } else {
                                intent1.putExtra("selectionMode", 1);
                            }
                            // Already picked days are sent back so the calendar can show them.
                            if (departureDates != null) {
                                intent1.putExtra("dates", (Serializable) departureDates);
                            }
                            if (!simpleSwitch.isChecked()) {
                                //multiple
                                intent1.putExtra("calendarView", 1);
                                intent1.putExtra("type", 3);
                            } else {
                                //single
                                intent1.putExtra("type", 1);
                            }

                            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivityForResult(intent1, TRAVEL_DATE_REQUEST);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // A departure date must be set first. Intercity opens the return calendar unless the
            // return fare map is empty; commuter toggles the round-trip marker.
            returnDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        returnDateView.setError(null);
                        if (travelDateView != null && travelDateView.getText() != null && !travelDateView.getText().toString().trim().equalsIgnoreCase("")) {
                            returnDateView.setError(null);
                            if (simpleSwitch.isChecked()) {
                                Intent intent2 = new Intent(getActivity(), TimeSquare.class);
                                intent2.putExtra("monthString", monthString);
                                intent2.putExtra("selectorString", "");
                                intent2.putExtra("selectionMode", 0);
                                intent2.putExtra("type", 2);
                                intent2.putExtra("selected_departure_date", (Serializable) departureDates);
                                analytics.logEvent(getString(R.string.analytics_change_return_date), null);
                                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_return_date));
                                if (returnDates != null) {
                                    intent2.putExtra("dates", (Serializable) returnDates);
                                }
                                if (!(returnPrices == null)) {
                                    intent2.putExtra("denomination", (Serializable) denomination);
                                    intent2.putExtra("calendarPrice", returnPrices);

                                }

                                // An empty fare map means no return trips, so a toast is shown
                                // instead of the calendar.
                                if (returnPrices != null && returnPrices.size() < 1) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.return_trip_not_available), Toast.LENGTH_SHORT).show();
                                } else {
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivityForResult(intent2, RETURN_DATE_REQUEST);
                                }

                            } else {
                                if (returnDateView.getText() != null && !returnDateView.getText().toString().trim().equalsIgnoreCase("")) {
                                    returnDateIcon.setImageResource(R.drawable.unchecked_round_trip);
                                    returnDateView.setText("");
                                } else {
                                    returnDateIcon.setImageResource(R.drawable.checked_round_trip);
                                    returnDateView.setText(getResources().getString(R.string.round_trip_text));
                                }
                            }
                        } else {
                            AlertBuilder alert = new AlertBuilder(getActivity());
                            alert.setTitle("");
                            alert.setOkButton(R.string.ok_alert, null);
                            alert.setMessage(getActivity().getString(R.string.select_depart_error));
                            alert.showAlert();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Amenities load before the switch state is restored, so they are filtered by the
            // default switch state from the layout. A later switch change reloads them.
            loadAmenities();
            setCommuterLayout();
        } catch (Exception e) {

            e.printStackTrace();
            // A failure in view setup returns the partly bound view and skips restoring.
            return rootView;

        }

        // Restore order: the landing search wins over the saved preference, which is used only
        // when there is no landing search. The switch is then aligned with the model, and fragment
        // arguments have the last word.
        String searchPlaceSaved = null;
        try {
            if (AppController.getInstance().prefs != null && AppController.getInstance().prefs.contains("last_search"))
                searchPlaceSaved = AppController.getInstance().prefs.getString("last_search", null);

            if (AppController.getInstance().getLandingSearch() != null) {
                // With no intercity names in the landing search, a model built from its intercity
                // fields replaces searchModel, and the saved "last_search" text is not used.
                if (AppController.getInstance().getLandingSearch().getIntercityPickName() == null && AppController.getInstance().getLandingSearch().getIntercityDropName() == null) {
                    PlaceDetails placeDetails = new PlaceDetails();
                    placeDetails.setIntercityPickName(AppController.getInstance().getLandingSearch().getIntercityPickName());
                    placeDetails.setIntercityDropName(AppController.getInstance().getLandingSearch().getIntercityDropName());
                    placeDetails.setIntercityPickLatLng(AppController.getInstance().getLandingSearch().getIntercityPickLatLng());
                    placeDetails.setIntercityDropLatLng(AppController.getInstance().getLandingSearch().getIntercityDropLatLng());
                    restoreSavedSearch(gson.toJson(placeDetails));
                } else if ("L".equalsIgnoreCase(AppController.getInstance().getLandingSearch().getRouteType())) {
                    restoreIntercitySearch();
                } else {
                    restoreCommuterSearch();
                }
            } else {
                if (searchPlaceSaved != null) {
                    searchModel = gson.fromJson(searchPlaceSaved, PlaceDetails.class);
                }
            }
            if (searchModel != null) {
                legIds = searchModel.getLegIds();
            }


            // setChecked fires the listener only on a change, which fills the form. When the
            // switch already matches, fillFormFromModel is called directly.
            if (searchModel != null) {
                if (searchModel.isIntercity()) {
                    if (!simpleSwitch.isChecked()) {
                        simpleSwitch.setChecked(true);
                    } else {
                        fillFormFromModel(simpleSwitch.isChecked());
                    }
                } else {
                    if (simpleSwitch.isChecked()) {
                        simpleSwitch.setChecked(false);
                    } else {
                        fillFormFromModel(simpleSwitch.isChecked());
                    }
                }
            }

            // An argument bundle without "landingRouteType" throws on the null type; the inner
            // catch keeps that from skipping the return.
            try {
                Bundle bundle = getArguments();
                if (bundle != null) {
                    String type = bundle.getString("landingRouteType");
                    // "L" selects intercity and any other value commuter; the listener then clears
                    // and refills the form for that mode.
                    if (type.equalsIgnoreCase("L")) {
                        simpleSwitch.setChecked(true);
                    } else {
                        simpleSwitch.setChecked(false);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return rootView;
    }

    /**
     * The unread dot shows whenever the inbox holds any message; reading them is not checked.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cleverTap != null && cleverTap.getAllInboxMessages().size() > 0) {
            bellNotifyIcon.setVisibility(View.VISIBLE);
        } else {
            bellNotifyIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the retry state, so the first return search after coming back uses the picked date
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        requestCount = 0;
        returnDateAutoSet = false;
    }
}
