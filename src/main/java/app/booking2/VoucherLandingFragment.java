/*
 * Shows the membership voucher page for one route type: either the customer's ongoing purchased
 * voucher for that route or the voucher currently on offer, with a title, description, an upgrade
 * or book button and terms, all built from server data. For a signed-in customer the chain fetches
 * the purchased vouchers, upserts them into the local my-vouchers store, then loadRouteVoucher
 * either refreshes an ongoing voucher's detail or fetches the route's offer into the
 * active-vouchers store; guests go straight to the offer. Successful paths end in
 * showVoucherState, which reads the local stores back into a Bundle and picks the layout and texts
 * from it. The progressDialog field is shared by the chain: the first request opens it and the end
 * of showVoucherState or an error handler closes it. Buying as a guest detours through
 * RegisterActivity, after which onActivityResult refetches vouchers and a 204 reply starts payment
 * for selectedVoucher.
 */
package app.booking2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import android.app.ProgressDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.webservices.AppController;
import com.obretor.commuter.widget.CustomTextView;

import app.places.VoucherPurchase;
import app.booking3.QueryBuilder;
import app.booking3.WalletBalanceRequest;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import app.data.CommuterContract;
import network.NetworkChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the views looked up in onCreateView and the state the asynchronous callbacks share; the
 * callbacks use getActivity() and these views directly, so they rely on the fragment still being
 * attached when a response arrives.
 */
public class VoucherLandingFragment extends Fragment {

    Button bookTicketsButton;
    /**
     * Route type from the arguments; "L" in any case selects the intercity texts, analytics screen
     * and event values, and any other value the commuter ones. It also filters every local store
     * query and is sent to the voucherinfo request.
     */
    String routeType;
    TextView voucherTitle;
    View rootView;
    ScrollView parentScroll;
    LinearLayout noVoucherSection;
    CustomTextView noVoucherText;
    TextView selectInfo;
    TextView selectButton;
    /**
     * Must contain "routeType"; onCreateView reads it without a null check, so a fragment created
     * without arguments throws there.
     */
    Bundle arguments;
    WebView tncWebView;
    /**
     * Voucher bound to the upgrade button at the last click; onMyVouchersResponse reads it after a
     * guest has registered to start the pending payment.
     */
    VoucherPurchase selectedVoucher;
    /**
     * Shared by the request chain: fetchMyVouchers, or fetchVoucherInfo with its flag set,
     * replaces it with a new dialog, while later steps and error handlers only dismiss whatever
     * instance is current.
     */
    ProgressDialog progressDialog;
    /**
     * Set in onCreateView; getAnalytics and logAddMembershipEvent read it, so both need the view
     * to have been created first.
     */
    private FirebaseAnalytics analytics;


    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * route type travels in the arguments Bundle instead of a constructor parameter.
     */
    public VoucherLandingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the host activity's toolbar visible and hides the soft keyboard; any exception is
        // only printed so creation still completes.
        try{
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if(toolbar!=null) {
                toolbar.setVisibility(View.VISIBLE);
            }

            AppUtils utils = new AppUtils();
            utils.hideKeyboard(getActivity());

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_select_landing, container, false);

        arguments = getArguments();

        // routeType must be non-null, since equalsIgnoreCase is called on it several times below.
        routeType = arguments.getString("routeType");

        noVoucherSection = (LinearLayout) rootView.findViewById(R.id.no_voucher_section);
        parentScroll = (ScrollView) rootView.findViewById(R.id.sub_parent);
        noVoucherText = (CustomTextView) rootView.findViewById(R.id.no_voucher_text);

        voucherTitle = (TextView) rootView.findViewById(R.id.voucher_title);
        TextView works2 = (TextView) rootView.findViewById(R.id.works2_text);
        TextView works1 = (TextView) rootView.findViewById(R.id.works1_text);

        // Only the second selling point differs by route; the first uses the commuter string for
        // both.
        works1.setText(getResources().getString(R.string.fares_don_t_rise_commuter));

        if (routeType.equalsIgnoreCase("L")) {

            works2.setText(getResources().getString(R.string.save_upto_intercity));
        } else {
            works2.setText(getResources().getString(R.string.save_upto_commuter));
        }

        // Filled in up front so the offline branch below, which only toggles visibility, already
        // names the route, e.g. "Intercity" for "L" and "Commuter" for anything else.
        noVoucherText.setText(String.format(getString(R.string.no_ongoing_offers_data), routeType.equalsIgnoreCase("L") ? "Intercity" : "Commuter"));

        analytics = FirebaseAnalytics.getInstance(getActivity());

        // The analytics screen name follows the same route split as the texts.
        if (routeType.equalsIgnoreCase("L")) {

            analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.intercity_membership_screen), null);
        } else {

            analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.commuter_membership_screen), null);
        }

        bookTicketsButton = (Button)rootView.findViewById(R.id.book_tickets);
        // Logs the booking event to Firebase with no parameters and to CleverTap, swallowing any
        // analytics failure, then asks MainActivity to open pass booking for this route; the cast
        // requires the host to be MainActivity.
        bookTicketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    Bundle analyticsBundle = null;

                    VoucherLandingFragment.getAnalytics(VoucherLandingFragment.this)
                            .logEvent(VoucherLandingFragment.this.getString(R.string.analytics_book_ticket_membership), analyticsBundle);

                    AppController.getInstance().cleverTap.pushEvent(VoucherLandingFragment.this.getString(R.string.analytics_book_ticket_membership));

                } catch (Exception e) {
                }

                ((MainActivity) getActivity()).openBookPass(routeType);
            }
        });

        selectInfo = (TextView) rootView.findViewById(R.id.select_info);
        selectButton = (TextView) rootView.findViewById(R.id.select_button);

        tncWebView = (WebView) rootView.findViewById(R.id.tnc_text);

        // Offline: a toast and the no-voucher section are shown; no request is made and the local
        // store is not read.
        if (NetworkChecker.isConnected(getActivity())) {

            SharedPreferences settings = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            boolean isGuestLogin = settings.getBoolean("isGuestLogin", false);

            // Signed-in customers start from their purchased vouchers so an ongoing one is shown
            // before the offer; the scroll area is made visible now and filled when the chain
            // completes.
            if (!isGuestLogin) {

                noVoucherSection.setVisibility(View.GONE);
                parentScroll.setVisibility(View.VISIBLE);

                fetchMyVouchers(false);
            } else {

                // Guests have no purchases, so only the route's current offer is fetched, and
                // fetchFromServer true also makes fetchVoucherInfo open its own dialog.
                loadRouteVoucher(routeType, true);
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();

            parentScroll.setVisibility(View.GONE);
            noVoucherSection.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * With fetchFromServer false it looks for an ongoing purchase (is_completed=0) of this route
     * in the local my-vouchers store and refreshes that voucher's detail; with no such row, or
     * with fetchFromServer true, it requests the route's offer. The flag is passed on as
     * fetchVoucherInfo's dialog flag, so the local path reuses the dialog fetchMyVouchers already
     * opened.
     */
    private void loadRouteVoucher(String routeType, boolean fetchFromServer) {

        if (!fetchFromServer) {

            Cursor purchasedVoucherCursor = null;

            String queryString = "is_completed=0 AND route_type='" + routeType + "'";

            purchasedVoucherCursor = getActivity().getContentResolver().query(CommuterContract.MY_VOUCHERS_URI,
                    null, queryString, null, null);

            if (purchasedVoucherCursor != null && purchasedVoucherCursor.moveToFirst()) {

                // Only the first matching row is used when several ongoing vouchers share the
                // route.
                int voucherId = purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("_id"));
                // showPage false makes the reply render through showVoucherState flag 0, the
                // ongoing-purchase layout.
                fetchVoucherDetail(voucherId, false);
            } else {
                fetchVoucherInfo(routeType, fetchFromServer);
            }
            // Closed after the branch so the cursor is released on both paths; the id was already
            // copied out before the request was queued.
            if (purchasedVoucherCursor != null) {
                purchasedVoucherCursor.close();
            }

        } else {
            fetchVoucherInfo(routeType, fetchFromServer);
        }
    }

    /**
     * Requests the signed-in customer's purchased vouchers and hands the reply, with result, to
     * onMyVouchersResponse. result is true only when called after registration, which lets a 204
     * reply start the pending payment. With no stored user id (default 0) or a negative one, no
     * dialog opens and no request is sent, so the views keep the visibility onCreateView set.
     */
    public void fetchMyVouchers(final boolean result) {

        long customerId = Long.valueOf(AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0));

        if (customerId > 0) {

            QueryBuilder apiParams = new QueryBuilder();
            // The session parameters from QueryBuilder form the query string appended to the
            // endpoint path.
            String params = apiParams.sessionQuery();

            String url = "https://api.busline.example/busline/wsapi/commuter/myvouchers" + params;

            // This non-cancellable dialog stays up across the chained requests until
            // showVoucherState or one of the error paths dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    onMyVouchersResponse(response, result);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // On failure the shared error handler reports it, the dialog closes and the
                    // no-voucher section replaces the content, so the chain stops here.
                    VolleyErrorHandler handler = new VolleyErrorHandler(getActivity());
                    handler.handle(error);

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    parentScroll.setVisibility(View.GONE);
                    noVoucherSection.setVisibility(View.VISIBLE);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");

                    if (!CookieStore.getInstance(getActivity()).getCookie().equals("")) {
                        headers.put("Cookie", CookieStore.getInstance(getActivity()).getCookie());
                    }
                    return headers;
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    String cookie = response.headers.get("Set-Cookie");
                    CookieStore.getInstance(getActivity()).setCookie(cookie);
                    return super.parseNetworkResponse(response);
                }
            };

            // Timeout is NetworkConfig.LONG_TIMEOUT_MS with zero retries, so each request is tried
            // once and the backoff multiplier has no effect.
            jsonObjectRequest
                    .setRetryPolicy(
                            new DefaultRetryPolicy(
                                    NetworkConfig.LONG_TIMEOUT_MS,
                                    0,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    );
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        }
    }

    /**
     * Fetches one voucher's detail by id and passes showPage through to onVoucherDetailResponse,
     * where it picks the layout: false for an ongoing purchase found by loadRouteVoucher, true for
     * an offer the customer already owns, from showVoucher. It opens no dialog of its own but
     * closes the shared one on error.
     */
    public void fetchVoucherDetail(final int voucherId, final boolean showPage) {

        // The id is a path segment, and the session query string follows it.
        String url = "https://api.busline.example/busline/wsapi/commuter/voucherdetail/" + voucherId;

        QueryBuilder apiParams = new QueryBuilder();
        String params = apiParams.sessionQuery();
        url = url + params;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onVoucherDetailResponse(response, voucherId, showPage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Same failure handling as fetchMyVouchers: report the error, close the dialog and
                // show the no-voucher section.
                VolleyErrorHandler handler = new VolleyErrorHandler(getActivity());
                handler.handle(error);

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                parentScroll.setVisibility(View.GONE);
                noVoucherSection.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");

                if (!CookieStore.getInstance(getActivity()).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(getActivity()).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(getActivity()).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        jsonObjectRequest
                .setRetryPolicy(
                        new DefaultRetryPolicy(
                                NetworkConfig.LONG_TIMEOUT_MS,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                );
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * On status 200 it copies value_per_trip and tnc from voucher_detail into the my-vouchers row
     * with this id, so the cursor read in showVoucherState sees the fresh price and terms, and
     * then renders. Any other status closes the dialog and shows a server-error toast; a JSON
     * error is caught, closes the dialog and is printed, leaving the page as it was.
     */
    public void onVoucherDetailResponse(JSONObject jsonObject, int voucherId, boolean showPage) {

        try {

            int statusCode = jsonObject.getInt("statusCode");
            if (statusCode == 200) {

                JSONObject voucherDetail = jsonObject.getJSONObject("voucher_detail");

                Map<String, String> voucherDescription = null;

                // The parsed map holds the landing titles and descriptions keyed by state; without
                // voucher_description it stays null and showVoucherState sets no title or
                // description text.
                if (voucherDetail.has("voucher_description")) {

                    AppUtils utils = new AppUtils();
                    voucherDescription = utils.parseVoucherDescription(voucherDetail);
                }

                ContentValues contentValues = new ContentValues();

                if (voucherDetail.has("value_per_trip")) {

                    // value_per_trip is stored under discounted_price, the column showVoucherState
                    // reads back.
                    contentValues.put("discounted_price", voucherDetail.getString("value_per_trip"));
                }

                if (voucherDetail.has("tnc")) {

                    contentValues.put("tnc", voucherDetail.getString("tnc"));
                }

                // The update must come before showVoucherState, because that method reads the row
                // back from the store rather than from this JSON.
                getActivity().getContentResolver().update(CommuterContract.MY_VOUCHERS_URI,
                        contentValues, "_id=" + voucherId, null);

                // showPage true maps to flag 1 (offer already bought), false to flag 0 (ongoing
                // purchase).
                showVoucherState(showPage ? 1 : 0, voucherDescription, voucherDetail);

            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            ex.printStackTrace();
        }
    }


    /**
     * Builds a Bundle from the local stores and renders it. Flag 0 reads the route's first ongoing
     * purchase; flag 1 reads the route's active offer and, if the customer owns that voucher id,
     * the purchased row instead. hasData 1 shows the scroll area and otherwise the no-voucher
     * section; is_purchased 0 gives an upgrade button and 1 a book button. Guests never get a
     * purchased row. The shared dialog is dismissed at the end on every path, including after a
     * caught exception.
     */
    private void showVoucherState(int flag, Map<String, String> descriptionMap, JSONObject voucherResponse) {

        try {

            SharedPreferences settings = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            boolean isGuestLogin = settings.getBoolean("isGuestLogin", false);


            Bundle voucherDataBundle = new Bundle();


            // Flag 0 never sets is_purchased to 0, so it yields either the purchased layout or,
            // for a guest or when no row matches, the no-voucher section.
            if (flag == 0) {

                String queryString = "is_completed=0 AND route_type='" + routeType + "'";

                voucherDataBundle.putString("routeType", routeType);

                Cursor purchasedVoucherCursor = getActivity().getContentResolver().query(CommuterContract.MY_VOUCHERS_URI,
                        null, queryString, null, null);

                // Bundle.getInt returns 0 for absent keys, so leaving hasData unset here leads to
                // the no-voucher section below.
                if (!isGuestLogin && purchasedVoucherCursor != null && purchasedVoucherCursor.moveToFirst()) {

                    // The int _id is widened to long to match the voucher_id key, which the rest
                    // of the method reads with getLong.
                    voucherDataBundle.putLong("voucher_id",
                            purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("_id")));
                    voucherDataBundle.putString("discounted_price",
                            purchasedVoucherCursor.getString(purchasedVoucherCursor.getColumnIndexOrThrow("discounted_price")));
                    voucherDataBundle.putInt("allowed_consumption",
                            purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("allowed_consumption")));
                    voucherDataBundle.putInt("consumption_count",
                            purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("consumption_count")));
                    voucherDataBundle.putInt("duration",
                            purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("duration")));
                    voucherDataBundle.putString("tnc",
                            purchasedVoucherCursor.getString(purchasedVoucherCursor.getColumnIndexOrThrow("tnc")));

                    voucherDataBundle.putInt("is_purchased", 1);
                    voucherDataBundle.putInt("hasData", 1);
                }
                if (purchasedVoucherCursor != null) {
                    purchasedVoucherCursor.close();
                }
            } else if (flag == 1) {

                Cursor availableVoucherCursor = null;

                // Only the route filter is applied here; the first active offer row for the route
                // is taken.
                String queryString = "route_type='" + routeType + "'";

                availableVoucherCursor = getActivity().getContentResolver().query(CommuterContract.ACTIVE_VOUCHERS_URI,
                        null, queryString, null, null);

                if (availableVoucherCursor != null && availableVoucherCursor.moveToFirst()) {

                    // The offer's id is then looked up among the purchased vouchers with the same
                    // route.
                    Integer voucherId = availableVoucherCursor.getInt(availableVoucherCursor.getColumnIndexOrThrow("_id"));

                    // Prefer the purchased copy of this voucher, if there is one
                    Cursor purchasedVoucherCursor = getActivity().getContentResolver().query(CommuterContract.MY_VOUCHERS_URI,
                            null, "route_type='" + routeType + "' AND _id=" + voucherId, null, null);

                    // A purchased copy wins so the page shows remaining trips and days instead of
                    // the sale texts; actual_duration is copied only on this branch.
                    if (!isGuestLogin && purchasedVoucherCursor != null && purchasedVoucherCursor.moveToFirst()) {

                        voucherDataBundle.putLong("voucher_id",
                                purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("_id")));
                        voucherDataBundle.putString("discounted_price",
                                purchasedVoucherCursor.getString(purchasedVoucherCursor.getColumnIndexOrThrow("discounted_price")));
                        voucherDataBundle.putInt("allowed_consumption",
                                purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("allowed_consumption")));
                        voucherDataBundle.putInt("consumption_count",
                                purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("consumption_count")));
                        voucherDataBundle.putInt("duration",
                                purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("duration")));
                        voucherDataBundle.putString("tnc",
                                purchasedVoucherCursor.getString(purchasedVoucherCursor.getColumnIndexOrThrow("tnc")));
                        voucherDataBundle.putInt("is_purchased", 1);
                        voucherDataBundle.putInt("actual_duration",
                                purchasedVoucherCursor.getInt(purchasedVoucherCursor.getColumnIndexOrThrow("actual_duration")));
                        voucherDataBundle.putInt("hasData", 1);


                    } else {

                        // Offer data: consumption_count is not set, so a later getInt reads 0, and
                        // amount is set only here, which the upgrade button needs for its
                        // VoucherPurchase.
                        voucherDataBundle.putLong("voucher_id", voucherId.intValue());
                        voucherDataBundle.putString("discounted_price",
                                availableVoucherCursor.getString(availableVoucherCursor.getColumnIndexOrThrow("discounted_price")));
                        voucherDataBundle.putInt("allowed_consumption",
                                availableVoucherCursor.getInt(availableVoucherCursor.getColumnIndexOrThrow("allowed_consumption")));
                        voucherDataBundle.putInt("duration",
                                availableVoucherCursor.getInt(availableVoucherCursor.getColumnIndexOrThrow("duration")));
                        voucherDataBundle.putString("tnc",
                                availableVoucherCursor.getString(availableVoucherCursor.getColumnIndexOrThrow("tnc")));
                        voucherDataBundle.putString("amount",
                                availableVoucherCursor.getString(availableVoucherCursor.getColumnIndexOrThrow("amount")));
                        voucherDataBundle.putInt("is_purchased", 0);
                        voucherDataBundle.putInt("hasData", 1);

                    }

                    if (purchasedVoucherCursor != null) {
                        purchasedVoucherCursor.close();
                    }

                } else {
                    // No active offer for the route, e.g. after a 204 from voucherinfo deleted it.
                    voucherDataBundle.putInt("hasData", 0);
                }

                if (availableVoucherCursor != null) {
                    availableVoucherCursor.close();
                }
            }

            if (voucherDataBundle.getInt("hasData") == 1) {

                noVoucherSection.setVisibility(View.GONE);
                parentScroll.setVisibility(View.VISIBLE);


                // is_purchased 0 is only produced by the flag 1 offer branch, so these are the
                // sale texts.
                if (voucherDataBundle.getInt("is_purchased") == 0) {

                    // Ends up holding the filled description text; it also becomes the
                    // VoucherPurchase description, and a null one makes the click do nothing for
                    // signed-in users.
                    String fallback = null;

                    if(descriptionMap != null) {

                        if (descriptionMap.containsKey("landing_title_not_purchased")) {

                            String title = descriptionMap.get("landing_title_not_purchased");
                            // Texts are percent-encoded, so they are decoded with Uri.decode
                            // before placeholders are filled and the result is parsed as HTML.
                            title = Uri.decode(title);
                            // purchased false makes {trips} and {duration_in_days} come from the
                            // server response, not the Bundle.
                            title = fillPlaceholders(title, voucherResponse, false, voucherDataBundle);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                AppUtils utils = new AppUtils();
                                voucherTitle.setText(utils.trimTrailingWhitespace(Html.fromHtml(title)));
                            } else {
                                AppUtils utils = new AppUtils();
                                voucherTitle.setText(utils.trimTrailingWhitespace(Html.fromHtml(title)));
                            }


                        }

                        if (descriptionMap.containsKey("landing_description_not_purchased")) {

                            fallback = descriptionMap.get("landing_description_not_purchased");
                            fallback = Uri.decode(fallback);
                            fallback = fillPlaceholders(fallback, voucherResponse, false, voucherDataBundle);

                            // From API 24 (N) the overload taking a mode flag is used, and
                            // FROM_HTML_MODE_LEGACY keeps the older block spacing; earlier
                            // releases only offer the one-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                AppUtils utils = new AppUtils();
                                selectInfo.setText(utils.trimTrailingWhitespace(Html.fromHtml(fallback, Html.FROM_HTML_MODE_LEGACY)));
                            } else {
                                AppUtils utils = new AppUtils();
                                selectInfo.setText(utils.trimTrailingWhitespace(Html.fromHtml(fallback)));
                            }
                        }
                    }

                    selectButton.setVisibility(View.VISIBLE);
                    selectButton.setText(getActivity().getResources().getString(R.string.upgrade_now_string));

                    // Amount and per-trip price are parsed from the stored strings, e.g. "49.99"
                    // becomes 49.99; a null or non-numeric value throws, the outer catch prints
                    // it, and the button shows its new text without a new listener.
                    VoucherPurchase voucherPurchase =
                            new VoucherPurchase(voucherDataBundle.getLong("voucher_id"),
                                    Double.parseDouble(voucherDataBundle.getString("amount")),
                                    voucherDataBundle.getInt("duration"),
                                    Double.parseDouble(voucherDataBundle.getString("discounted_price")),
                                    fallback);

                    // The purchase rides on the view's tag so the click handler reads the values
                    // bound at render time rather than any later state.
                    selectButton.setTag(voucherPurchase);
                    selectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Stored in the field so payment can resume in onMyVouchersResponse
                            // after a guest registers.
                            selectedVoucher = (VoucherPurchase) v.getTag();
                            long voucherId = selectedVoucher.getVoucherId();
                            double voucherAmount = selectedVoucher.getAmount();

                            logAddMembershipEvent(routeType, selectedVoucher);

                            SharedPreferences settings = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                            boolean isGuestLogin = settings.getBoolean("isGuestLogin", false);

                            // Guests are sent to RegisterActivity with the voucher id;
                            // MainActivity's dialog shown just before is closed again in onResume
                            // when this fragment comes back to the front.
                            if (isGuestLogin) {

                                ((MainActivity) getActivity()).progressDialog.show();

                                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("comingFromWhichScreen", "LandingPage");
                                intent.putExtra("voucherId", voucherId);

                                // Calling startActivityForResult on the fragment routes the result
                                // to this fragment's onActivityResult, which reacts to resultCode
                                // 1.
                                startActivityForResult(intent, 1);

                            } else {
                                // Signed-in users pay at once, but only when the description text
                                // exists, because it is sent as the tnc field of the payment data.
                                if (selectedVoucher.getDescription() != null) {
                                    startPayment(VoucherLandingFragment.this, voucherId, voucherAmount, selectedVoucher.getDescription());
                                }
                            }
                        }
                    });
                } else {

                    // Purchased state: the title and description need the description map; without
                    // it only the button and terms are updated.
                    if (descriptionMap != null) {

                        // Remaining trips, e.g. 10 allowed and 10 used gives 0.
                        int allowed_trips_left = voucherDataBundle.getInt("allowed_consumption") - voucherDataBundle.getInt("consumption_count");


                        // Flag 1 (offer already bought) distinguishes how the voucher ran out;
                        // flag 0 (ongoing purchase) always uses the purchased texts.
                        if (flag == 1) {

                            // Zero trips left on a voucher with a day limit picks the
                            // trips-expired texts, e.g. 10 allowed, 10 used, duration 30; any
                            // trips left, or duration 0, picks the days-expired texts, e.g. 10
                            // allowed, 4 used.
                            if (allowed_trips_left == 0 && voucherDataBundle.getInt("duration") != 0) {

                                if (descriptionMap.containsKey("landing_title_expire_trips")) {

                                    String title = descriptionMap.get("landing_title_expire_trips");
                                    title = Uri.decode(title);
                                    // purchased true fills {trips} with the trips left and
                                    // {duration_in_days} with the stored duration from the Bundle.
                                    title = fillPlaceholders(title, voucherResponse, true, voucherDataBundle);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        AppUtils utils = new AppUtils();
                                        voucherTitle.setText(utils.trimTrailingWhitespace(Html.fromHtml(title)));
                                    } else {
                                        AppUtils utils = new AppUtils();
                                        voucherTitle.setText(utils.trimTrailingWhitespace(Html.fromHtml(title)));
                                    }

                                }

                                if (descriptionMap.containsKey("landing_description_expire_trips")) {

                                    String description = descriptionMap.get("landing_description_expire_trips");
                                    description = Uri.decode(description);
                                    description = fillPlaceholders(description, voucherResponse, true, voucherDataBundle);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        AppUtils utils = new AppUtils();
                                        selectInfo.setText(utils.trimTrailingWhitespace(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)));
                                    } else {
                                        AppUtils utils = new AppUtils();
                                        selectInfo.setText(utils.trimTrailingWhitespace(Html.fromHtml(description)));
                                    }
                                }

                            } else {

                                if (descriptionMap.containsKey("landing_title_expire_days")) {

                                    String title = descriptionMap.get("landing_title_expire_days");
                                    title = Uri.decode(title);
                                    title = fillPlaceholders(title, voucherResponse, true, voucherDataBundle);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        AppUtils utils = new AppUtils();
                                        voucherTitle.setText(utils.trimTrailingWhitespace(Html.fromHtml(title)));
                                    } else {
                                        AppUtils utils = new AppUtils();
                                        voucherTitle.setText(utils.trimTrailingWhitespace(Html.fromHtml(title)));
                                    }
                                }


                                if (descriptionMap.containsKey("landing_description_expire_days")) {

                                    String description = descriptionMap.get("landing_description_expire_days");
                                    description = Uri.decode(description);
                                    description = fillPlaceholders(description, voucherResponse, true, voucherDataBundle);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        AppUtils utils = new AppUtils();
                                        selectInfo.setText(utils.trimTrailingWhitespace(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)));
                                    } else {
                                        AppUtils utils = new AppUtils();
                                        selectInfo.setText(utils.trimTrailingWhitespace(Html.fromHtml(description)));
                                    }
                                }
                            }

                        } else {

                            // Ongoing purchase from flag 0: the purchased title and description,
                            // filled from the Bundle the same way.
                            if (descriptionMap.containsKey("landing_title_purchased")) {

                                String title = descriptionMap.get("landing_title_purchased");
                                title = Uri.decode(title);
                                title = fillPlaceholders(title, voucherResponse, true, voucherDataBundle);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    AppUtils utils = new AppUtils();
                                    voucherTitle.setText(utils.trimTrailingWhitespace(Html.fromHtml(title)));
                                } else {
                                    AppUtils utils = new AppUtils();
                                    voucherTitle.setText(utils.trimTrailingWhitespace(Html.fromHtml(title)));
                                }

                            }


                            if (descriptionMap.containsKey("landing_description_purchased")) {

                                String description = descriptionMap.get("landing_description_purchased");
                                description = Uri.decode(description);
                                description = fillPlaceholders(description, voucherResponse, true, voucherDataBundle);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    AppUtils utils = new AppUtils();
                                    selectInfo.setText(utils.trimTrailingWhitespace(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)));
                                } else {
                                    AppUtils utils = new AppUtils();
                                    selectInfo.setText(utils.trimTrailingWhitespace(Html.fromHtml(description)));
                                }
                            }
                        }
                    }

                    // A bought voucher is used by booking: the button logs the same event as the
                    // top booking button and opens pass booking for the route.
                    selectButton.setVisibility(View.VISIBLE);
                    selectButton.setText(getActivity().getResources().getString(R.string.voucher_book_now_string));
                    selectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Unlike the top button, openBookPass sits inside this try, so an
                            // exception from it is swallowed as well.
                            try {

                                Bundle analyticsBundle = null;

                                VoucherLandingFragment.getAnalytics(VoucherLandingFragment.this)
                                        .logEvent(VoucherLandingFragment.this.getString(R.string.analytics_book_ticket_membership), analyticsBundle);

                                AppController.getInstance().cleverTap.pushEvent(VoucherLandingFragment.this.getString(R.string.analytics_book_ticket_membership));

                                ((MainActivity) getActivity()).openBookPass(routeType);

                            } catch (Exception e) {
                            }
                        }
                    });
                }


                // Terms come from the Bundle, from either the offer or the purchased row; a null
                // value leaves the WebView untouched.
                if(voucherDataBundle.getString("tnc") != null)
                {
                    if (voucherDataBundle.getString("tnc") != null) {

                        String webData = voucherDataBundle.getString("tnc");
                        // Stored terms are percent-encoded, so they are decoded before being
                        // loaded as an HTML document with JavaScript enabled.
                        webData = Uri.decode(webData);

                        tncWebView.getSettings().setJavaScriptEnabled(true);
                        tncWebView.loadDataWithBaseURL("", webData, "text/html", "UTF-8", "");
                    }
                }

            } else {

                // Rebuilds the same route-named message onCreateView prepared, e.g. "Commuter" for
                // any route type other than "L".
                noVoucherSection.setVisibility(View.VISIBLE);
                parentScroll.setVisibility(View.GONE);
                String routeTypeString = (routeType.equalsIgnoreCase("L") ? "Intercity" : "Commuter");
                String data = String.format(getActivity().getResources().getString(R.string.no_ongoing_offers_data), routeTypeString);
                noVoucherText.setText(data);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try so the dialog is closed even when rendering threw.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Requests the route's current offer and passes the reply to onVoucherInfoResponse.
     * toogleProgressBar true opens a new dialog, used when this is the first request of the chain;
     * false keeps the one fetchMyVouchers opened. On failure it only reports the error and closes
     * the dialog, so the views keep their current visibility.
     */
    public void fetchVoucherInfo(final String routeType, final boolean toogleProgressBar) {

        if(toogleProgressBar) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        QueryBuilder apiParams = new QueryBuilder();
        String params = apiParams.sessionQuery();

        // Route type L, for example, adds &routetype=L after the session parameters.
        params = params + "&routetype=" + routeType;

        String url = "https://api.busline.example/busline/wsapi/commuter/voucherinfo" + params;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onVoucherInfoResponse(response, routeType);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The try keeps anything thrown while reporting or dismissing from escaping the
                // error callback.
                try {

                    VolleyErrorHandler handler = new VolleyErrorHandler(getActivity());
                    handler.handle(error);

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                } catch (Exception e) {

                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");

                if (!CookieStore.getInstance(getActivity()).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(getActivity()).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(getActivity()).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        jsonObjectRequest
                .setRetryPolicy(
                        new DefaultRetryPolicy(
                                NetworkConfig.LONG_TIMEOUT_MS,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                );
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Status 200 replaces the route's row in the active-vouchers store with voucher_info, mapping
     * voucher_price to amount and value_per_trip to discounted_price, then calls showVoucher.
     * Status 204 means no offer: the route's rows are deleted and showVoucherState flag 1 then
     * finds none and shows the no-voucher section. Other statuses show a server-error toast and
     * close the dialog.
     */
    public void onVoucherInfoResponse(JSONObject jsonObject, String routeType) {

        try {

            int statusCode = jsonObject.getInt("statusCode");
            if (statusCode == 200) {

                JSONObject voucherDetail = jsonObject.getJSONObject("voucher_info");
                ContentValues contentValues = new ContentValues();


                if (voucherDetail.has("voucher_id")) {

                    // The offer's id becomes the row's _id so showVoucherState can match it
                    // against a purchased voucher with the same id.
                    contentValues.put("_id", voucherDetail.getLong("voucher_id"));
                }

                if (voucherDetail.has("voucher_code")) {

                    contentValues.put("code", voucherDetail.getString("voucher_code"));
                }

                if (voucherDetail.has("value_per_trip")) {

                    contentValues.put("discounted_price", voucherDetail.getString("value_per_trip"));
                }

                if (voucherDetail.has("tnc")) {

                    contentValues.put("tnc", voucherDetail.getString("tnc"));
                }

                if (voucherDetail.has("duration")) {

                    contentValues.put("duration", voucherDetail.getInt("duration"));
                }

                if (voucherDetail.has("allowed_consumption")) {

                    contentValues.put("allowed_consumption", voucherDetail.getInt("allowed_consumption"));
                }

                if (voucherDetail.has("voucher_price")) {

                    contentValues.put("amount", voucherDetail.getString("voucher_price"));
                }

                Map<String, String> voucherDescription = null;

                if (voucherDetail.has("voucher_description")) {

                    AppUtils utils = new AppUtils();
                    voucherDescription = utils.parseVoucherDescription(voucherDetail);
                }

                // route_type is always set from the argument, because every query on this store
                // filters by it.
                contentValues.put("route_type", routeType);

                // Deleting the route's rows before the insert leaves this offer as the route's
                // row, so showVoucherState's first-row read returns it.
                getActivity().getContentResolver().delete(CommuterContract.ACTIVE_VOUCHERS_URI,
                        "route_type='" + routeType + "'", null);
                getActivity().getContentResolver().insert(CommuterContract.ACTIVE_VOUCHERS_URI,
                        contentValues);

                // getAsInteger narrows the stored long id to the int that showVoucher takes.
                showVoucher(routeType, contentValues.getAsInteger("_id"), voucherDescription, voucherDetail);

            } else if (statusCode == 204) {

                // Clearing the route's offer is what makes the flag 1 read below come back empty.
                getActivity().getContentResolver().delete(CommuterContract.ACTIVE_VOUCHERS_URI,
                        "route_type='" + routeType + "'", null);
                showVoucherState(1, null, null);

            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                if(progressDialog != null)
                {
                    if(progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }
            }
        } catch (Exception ex) {
            if(progressDialog != null)
            {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
            ex.printStackTrace();
        }
    }

    /**
     * For a signed-in customer who already owns this offer's voucher id, the detail is refetched
     * with showPage true so the purchased row gets fresh price and terms before rendering;
     * otherwise the offer is rendered at once with flag 1 and the voucherinfo description.
     */
    void showVoucher(String routeType, int voucherId, Map<String, String> descriptionMap, JSONObject response) {

        SharedPreferences settings = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
        boolean isGuestLogin = settings.getBoolean("isGuestLogin", false);

        // A purchased copy is refreshed from the server; otherwise the offer is shown as is
        Cursor purchasedVoucherCursor = getActivity().getContentResolver().query(CommuterContract.MY_VOUCHERS_URI,
                null, "route_type='" + routeType + "' AND _id=" + voucherId, null, null);

        if (!isGuestLogin && purchasedVoucherCursor != null && purchasedVoucherCursor.moveToFirst()) {

            fetchVoucherDetail(voucherId, true);

        } else {

            showVoucherState(1, descriptionMap, response);
        }

        // Closed after the branch; only the presence of a row was needed, not its values.
        if (purchasedVoucherCursor != null) {
            purchasedVoucherCursor.close();
        }
    }

    /**
     * Packs the voucher id, the price and the description text (under tnc) into JSON, hands it
     * with the landingVoucherPayment tag to WalletBalanceRequest and calls fetchBalance on it. A
     * JSON error is only printed, and then no request object is created.
     */
    private void payForVoucher(long voucherId, double voucherAmount, String tnc) {

        try {

            JSONObject bundleData = new JSONObject();
            bundleData.put("voucher_id", voucherId);
            bundleData.put("price", voucherAmount);
            bundleData.put("tnc", tnc);

            WalletBalanceRequest balanceRequest = new WalletBalanceRequest(getActivity(), "landingVoucherPayment", null, null, bundleData);
            balanceRequest.fetchBalance();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode 1, the value of Activity.RESULT_FIRST_USER, triggers a refetch; the
        // request code is not checked. fetchMyVouchers(true) resyncs purchases after registration
        // and lets a 204 reply start payment for selectedVoucher.
        if (resultCode == 1) {

            fetchMyVouchers(true);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Status 200 upserts each entry of my_vouchers by id and keeps local rows the reply omits; 204
     * clears the my-vouchers store and, when paymentFirst is set and a voucher with a description
     * was selected, starts its payment. Any status then runs loadRouteVoucher against the local
     * store, so other statuses render from earlier local data. A parse error before that closes
     * the dialog and stops the chain.
     */
    public void onMyVouchersResponse(JSONObject jsonObject, boolean paymentFirst) {
        try {

            int statusCode = jsonObject.getInt("statusCode");
            if (statusCode == 200) {
                final JSONArray vouchersArray = jsonObject.getJSONArray("my_vouchers");


                // All entries are converted first and written afterwards, so a malformed entry
                // throws before any row is written.
                final ContentValues[] voucherPurchaseValues = new ContentValues[vouchersArray.length()];

                for (int i = 0; i < vouchersArray.length(); i++) {

                    ContentValues customerVoucherContentValues = new ContentValues();

                    JSONObject voucherObject = vouchersArray.getJSONObject(i);

                    if (voucherObject.has("id")) {

                        customerVoucherContentValues.put("_id", voucherObject.getLong("id"));
                    }

                    // code and title skip JSON null, since getString would otherwise store the
                    // text "null".
                    if (voucherObject.has("code") && !voucherObject.isNull("code")) {

                        customerVoucherContentValues.put("code", voucherObject.getString("code"));
                    }

                    if (voucherObject.has("title") && !voucherObject.isNull("title")) {

                        customerVoucherContentValues.put("title", voucherObject.getString("title"));
                    }

                    if (voucherObject.has("voucher_order_id")) {

                        customerVoucherContentValues.put("voucher_order_id", voucherObject.getString("voucher_order_id"));
                    }

                    if (voucherObject.has("amount")) {

                        customerVoucherContentValues.put("amount", voucherObject.getString("amount"));
                    }

                    if (voucherObject.has("valid_till")) {

                        customerVoucherContentValues.put("valid_till", voucherObject.getString("valid_till"));
                    }

                    if (voucherObject.has("consumption_count")) {

                        customerVoucherContentValues.put("consumption_count", voucherObject.getInt("consumption_count"));
                    }

                    if (voucherObject.has("allowed_consumption")) {

                        customerVoucherContentValues.put("allowed_consumption", voucherObject.getInt("allowed_consumption"));
                    }


                    if (voucherObject.has("is_completed")) {

                        customerVoucherContentValues.put("is_completed", voucherObject.getInt("is_completed"));
                    }

                    if (voucherObject.has("voucher_name")) {

                        customerVoucherContentValues.put("voucher_name", voucherObject.getString("voucher_name"));
                    }

                    if (voucherObject.has("route_type")) {

                        customerVoucherContentValues.put("route_type", voucherObject.getString("route_type"));
                    }

                    if (voucherObject.has("duration_in_days")) {

                        // duration_in_days is stored in the duration column that showVoucherState
                        // and fillPlaceholders read.
                        customerVoucherContentValues.put("duration", voucherObject.getInt("duration_in_days"));
                    }

                    if (voucherObject.has("trips_left")) {
                    }

                    if (voucherObject.has("actual_duration")) {

                        customerVoucherContentValues.put("actual_duration", voucherObject.getInt("actual_duration"));

                    }

                    voucherPurchaseValues[i] = customerVoucherContentValues;

                }

                // Upsert by _id: update first and insert when no row matched, e.g. reply ids 5 and
                // 8 with only 5 stored updates 5 and inserts 8.
                for (int a = 0; a < vouchersArray.length(); a++) {

                    int updateCustomerVoucherCount = getActivity().getContentResolver().update(CommuterContract.MY_VOUCHERS_URI,
                            voucherPurchaseValues[a],
                            "_id=" + voucherPurchaseValues[a].getAsLong("_id"), null);

                    if (updateCustomerVoucherCount == 0) {
                        getActivity().getContentResolver().insert(CommuterContract.MY_VOUCHERS_URI, voucherPurchaseValues[a]);
                    }
                }

            } else if (statusCode == 204) {

                try {

                    // A null selection asks the provider to delete all stored purchases, matching
                    // the server's report of none.
                    getActivity().getContentResolver().delete(CommuterContract.MY_VOUCHERS_URI, null, null);

                    // paymentFirst is only true after registration, so this resumes the purchase
                    // the guest started from the upgrade button.
                    if (paymentFirst) {

                        if (selectedVoucher != null) {

                            long voucherId = selectedVoucher.getVoucherId();
                            double voucherAmount = selectedVoucher.getAmount();

                            if (selectedVoucher.getDescription() != null) {
                                payForVoucher(voucherId, voucherAmount, selectedVoucher.getDescription());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs for every status parsed so far; false makes it read the just-written local data
            // before going to the server for the offer.
            loadRouteVoucher(routeType, false);

        } catch (Exception e) {
            if(progressDialog != null)
            {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }

            e.printStackTrace();
        }
    }

    /**
     * These static helpers let the anonymous listeners reach the private analytics field and
     * payForVoucher through an explicit instance.
     */
    static FirebaseAnalytics getAnalytics(VoucherLandingFragment voucherLandingFragment) {

        return voucherLandingFragment.analytics;
    }

    static void startPayment(VoucherLandingFragment voucherLandingFragment, long voucherId, double voucherAmount, String tnc) {

        voucherLandingFragment.payForVoucher(voucherId, voucherAmount, tnc);
    }

    /**
     * Sends the same add-membership values to Firebase as a Bundle and to CleverTap as a Map:
     * screen name, currency USD, total amount, days, per-trip price and voucher type. For example
     * route L with amount 49.99 and 30 days gives total_amount 49.99, duration_in_days 30 and
     * voucher_type "Intercity Voucher". Errors are only printed so the purchase flow continues.
     */
    void logAddMembershipEvent(String routeType, VoucherPurchase voucherPurchase)
    {
        try
        {
            Map<String, Object> params = new HashMap<>();

            Bundle bundle = new Bundle();
            params.put("screen_name", "Membership");
            bundle.putString("screen_name", "Membership");

            params.put("currency", "USD");
            bundle.putString("currency", "USD");


            params.put("total_amount", voucherPurchase.getAmount());
            bundle.putDouble("total_amount", voucherPurchase.getAmount());

            params.put("duration_in_days", voucherPurchase.getDuration());
            bundle.putInt("duration_in_days", voucherPurchase.getDuration());

            params.put("per_trip_amount", voucherPurchase.getDiscountedPrice());
            bundle.putDouble("per_trip_amount", voucherPurchase.getDiscountedPrice());

            String voucherType = "";

            // Same route split as the page texts: "L" in any case is intercity, anything else
            // commuter.
            if(routeType.equalsIgnoreCase("L"))
            {
                voucherType = "Intercity Voucher";
            }
            else
            {
                voucherType = "Commuter Voucher";
            }
            params.put("voucher_type", voucherType);
            bundle.putString("voucher_type", voucherType);

            analytics.logEvent(getString(R.string.analytics_add_membership), bundle);

            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_add_membership), params);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        // Closes MainActivity's dialog that was shown before RegisterActivity started, once this
        // fragment resumes; if the host is not MainActivity the cast throws and the exception is
        // only printed.
        try{

            if(((MainActivity) getActivity()).progressDialog != null) {
                if (((MainActivity) getActivity()).progressDialog.isShowing()) {
                    ((MainActivity) getActivity()).progressDialog.dismiss();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    // Fills the {price}, {trips}, {trip_amount}, {duration_in_days} and {actual_ticket_amount} placeholders
    public String fillPlaceholders(String data, JSONObject voucherResponse, boolean purchased, Bundle voucherDataBundle) {

        // Each placeholder is replaced only when the text contains it and its source value exists;
        // otherwise it stays literal in the output, and String.replace swaps every occurrence.
        String replaceAble = null;

        try {

            if (data.contains("{price}")) {

                if (voucherResponse.has("voucher_price")) {

                    // Two decimals in the default locale, e.g. 49.5 becomes "49.50".
                    replaceAble = String.format("%.2f", voucherResponse.getDouble("voucher_price"));
                    data = data.replace("{price}", replaceAble);
                }
            }

            if (data.contains("{trips}")) {

                replaceAble = null;

                // Purchased texts show trips left from the Bundle, e.g. 10 allowed and 3 used
                // gives "7"; offer texts show the response's allowed_consumption as given. The
                // offer Bundle lacks consumption_count, but it is only read when purchased is
                // true.
                if (purchased) {
                    int allowed_trips_left = voucherDataBundle.getInt("allowed_consumption") - voucherDataBundle.getInt("consumption_count");
                    replaceAble = String.valueOf(allowed_trips_left);
                    data = data.replace("{trips}", replaceAble);

                } else {

                    if (voucherResponse.has("allowed_consumption")) {
                        replaceAble = voucherResponse.getString("allowed_consumption");
                        data = data.replace("{trips}", replaceAble);
                    }
                }

            }

            if (data.contains("{trip_amount}")) {

                if (voucherResponse.has("value_per_trip")) {

                    // Same two-decimal formatting, e.g. 2.5 becomes "2.50".
                    replaceAble = String.format("%.2f", voucherResponse.getDouble("value_per_trip"));

                    if (replaceAble.endsWith(".0")) {
                        replaceAble = replaceAble.replace(".0", "");
                    }
                    data = data.replace("{trip_amount}", replaceAble);
                }
            }

            if (data.contains("{duration_in_days}")) {

                replaceAble = null;

                // Purchased texts take the duration stored in the Bundle; offer texts take the
                // response's duration value as given.
                if (purchased) {

                    replaceAble = String.valueOf(voucherDataBundle.getInt("duration"));
                    data = data.replace("{duration_in_days}", replaceAble);

                } else {

                    if (voucherResponse.has("duration")) {
                        replaceAble = voucherResponse.getString("duration");
                        data = data.replace("{duration_in_days}", replaceAble);
                    }
                }
            }

            if (data.contains("{actual_ticket_amount}")) {

                // {actual_ticket_amount} is filled from the same value_per_trip as {trip_amount}.
                if (voucherResponse.has("value_per_trip")) {

                    replaceAble = String.format("%.2f", voucherResponse.getDouble("value_per_trip"));

                    if (replaceAble.endsWith(".0")) {
                        replaceAble = replaceAble.replace(".0", "");
                    }
                    data = data.replace("{actual_ticket_amount}", replaceAble);
                }
            }

        } catch (Exception ex) {
            // On a JSON error the text is returned with the placeholders replaced so far; a null
            // data throws here and null is returned.
            ex.printStackTrace();
        }

        return data;
    }

}
