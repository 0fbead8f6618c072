/*
 * Shows a route's super saver passes: it loads the offers and the user's own passes from the
 * server, caches both through a content provider, and starts payment when a pass is bought. When
 * the view is created, a signed-in user's passes are fetched first, and a reply that parses then
 * leads on to the offer-list load; guests load the offer list directly. The offer reply writes one
 * cached row per route, builds the list models and labels the buy buttons. It then redraws the
 * landing text through showVoucherForRoute and showLandingState, which read the cached rows back.
 * Buy taps pick an entry from the stored voucherInfo array and send its id, price and filled-in
 * terms to WalletBalanceRequest; guests go to the register screen, and a result code of 1
 * refetches passes so a stored purchase can restart. Shared fields such as voucherInfo,
 * selectedVoucher, myVouchers, hasPurchased and progressDialog carry state between these
 * asynchronous steps, so their values depend on which reply ran last.
 */
package app.booking2;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PaymentScreenActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.models.PassModel;
import com.obretor.commuter.models.ResultCallback;
import com.obretor.commuter.webservices.AppController;
import com.obretor.commuter.widget.CustomTextView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import app.booking.PassAdapter2;
import app.booking.TncAdapter;
import app.booking3.QueryBuilder;
import app.booking3.WalletBalanceRequest;
import app.core.AppContextHolder;
import app.data.CommuterContract;
import network.NetworkChecker;
import app.places.VoucherPurchase;
import app.util.AnalyticsHelper;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.EventTracker;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultCallback so that the pass list adapter, which is given this fragment when it is
 * built, can hand a tapped PassModel back through onResult.
 */
public class SuperSaverFragment extends Fragment implements ResultCallback {

    /**
     * The four numbered buttons buy voucherInfo entries 0 to 3 by position. buyNowButton and
     * savingButton go through openBookingScreen. bookTicketsButton opens booking for the route on
     * every tap.
     */
    Button firstVoucherButton, secondVoucherButton, buyNowButton, savingButton, bookTicketsButton, thirdVoucherButton, fourthVoucherButton;
    /**
     * Read only in the fourth button's handler, where a true value adds a credit_used extra to the
     * payment-screen intent it builds.
     */
    boolean creditUsed;
    LinearLayout secondSection, thirdSection, fourthSection, fifthSection, sixthSection, sectionOne, sectionTwo, sectionThree;
    /**
     * Read when a my-vouchers reply with status 204 arrives after login. If it is non-null and has
     * terms, its id, price and terms restart the payment.
     */
    VoucherPurchase purchaseInfo;
    RecyclerView tncRecyclerView;
    ImageView animImage;
    Bundle arguments;
    /**
     * Holds the voucher JSON looked at last. The reply loop, the buy buttons and list taps all
     * overwrite it, so its content depends on which of them ran most recently. The payment helpers
     * read its voucher_description to build the terms text.
     */
    JSONObject selectedVoucher;
    TextView detailText, titleText, deadlineText;
    LinearLayout noVoucherSection;
    CustomTextView noVoucherText;
    View rootView;
    RecyclerView couponsRecyclerView;
    ProgressDialog progressDialog;
    /**
     * The raw voucher_info array from the last 200 reply. Buttons index into it by position, and
     * it stays null until such a reply has arrived.
     */
    JSONArray voucherInfo;
    ScrollView scrollView;
    /**
     * Re-read from preferences on each buy tap; in those handlers a missing isGuestLogin key
     * counts as a guest.
     */
    boolean guestLogin;
    String routeType;
    /**
     * The models behind the pass list. A new list is made on each voucher-info reply, and it gets
     * entries only while hasPurchased is false.
     */
    ArrayList<PassModel> vouchers;
    PassAdapter2 couponAdapter;
    TncAdapter tncAdapter;
    ArrayList<String> tncList;
    /**
     * The array from the last my-vouchers 200 reply. A non-empty array means the user owns a pass,
     * and openBookingScreen uses that to choose booking over scrolling to the list.
     */
    JSONArray myVouchers;
    /**
     * Set to true once a my-vouchers reply lists at least one pass. After that, voucher-info
     * replies add no models, so the pass list sections are hidden.
     */
    boolean hasPurchased = false;
    long pendingVoucherId = 0;
    /**
     * Assigned in onCreateView and returned by getAnalytics for the click handlers that log intent
     * events.
     */
    private FirebaseAnalytics analytics;



    /**
     * The lists start empty here, and each voucher-info response replaces them.
     */
    public SuperSaverFragment() {
        vouchers = new ArrayList<>();
        tncList = new ArrayList<>();

    }


    /**
     * Returns the instance set in onCreateView, so it holds a value only for handlers that run
     * after the view was created.
     */
    private FirebaseAnalytics getAnalytics() {
        return analytics;
    }


    /**
     * Owners of a pass go straight to booking for this route; everyone else is moved to the
     * voucher list so they can buy one first. A null myVouchers counts as owning no pass; guests
     * never fetch it, so it stays null for them.
     */
    private void openBookingScreen() {
        if (myVouchers != null && myVouchers.length() > 0) {
            ((MainActivity) getActivity()).openBookPass(routeType);
        } else {
            // Without a pass, the list in the third section is brought into view instead of
            // opening booking.
            scrollTowardsVoucherListing();
        }
    }



    /**
     * The path used by the numbered buy buttons; the caller has already set selectedVoucher to the
     * same object, which startUnpurchasedPayment reads for the terms.
     */
    private void startPaymentFor(JSONObject selectedVoucher) {
       startUnpurchasedPayment(selectedVoucher);
    }




    /**
     * Packs id, price and terms into JSON and passes it to WalletBalanceRequest under the
     * landingVoucherPayment tag; that request fetches the balance and continues the payment from
     * there. A null terms value is put as given. Any exception, including a JSONException from put
     * for a non-finite price, is only printed, and no payment starts.
     */
    private void startVoucherPayment(long voucherId, double price, String tnc) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("voucher_id", voucherId);
            jsonData.put("price",price);
            jsonData.put("tnc",tnc);
            WalletBalanceRequest walletBalanceRequest = new WalletBalanceRequest(getActivity(), "landingVoucherPayment", null, null, jsonData);
            walletBalanceRequest.fetchBalance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handler for the first buy button. A signed-in user is charged for voucherInfo entry 0 if its
     * isPurchased is false. A guest is sent to RegisterActivity with request code 1, and
     * onActivityResult continues after login.
     */
    private void onBuyVoucherClick(View buttonView) {
        Context activity = getActivity();
        AppContextHolder.getContext();
        SharedPreferences prefs = activity.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);

        // A missing key is read as a guest, so a user with no stored login state is sent to
        // sign-in rather than to payment; the load in onCreateView reads the same key with a
        // default of signed in.
        if (prefs.contains("isGuestLogin")) {
            guestLogin = prefs.getBoolean("isGuestLogin", false);
        } else {
            guestLogin = true;
        }

        if (!guestLogin) {
            AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
            // Logs the purchase intent together with the id of the tapped button.
            tracker.logBuySuperSaverPass(true, R.id.button_1);

            // The guard needs a selectedVoucher with an id, which exists only after a voucher-info
            // reply has set it; before that the tap does nothing.
            if (selectedVoucher != null && selectedVoucher.has("voucher_id")) {
                try {
                    // Button 1 always buys the first entry of voucherInfo, whatever
                    // selectedVoucher held before the tap.
                    selectedVoucher = voucherInfo.getJSONObject(0);

                    // An entry without an isPurchased key, or one already bought, starts no
                    // payment.
                    if (selectedVoucher.has("isPurchased") && !selectedVoucher.getBoolean("isPurchased")) {
                        startPaymentFor(selectedVoucher);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
            tracker.logGoToSignupOrLogin(12, true);
            ((MainActivity) getActivity()).progressDialog.show();
            Intent loginIntent = new Intent(getActivity(), RegisterActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // Tells the register screen which screen opened it.
            loginIntent.putExtra("comingFromWhichScreen", "SuperSaverFragment");
            // onActivityResult ignores this request code and reacts only to result code 1.
            startActivityForResult(loginIntent, 1);
        }
    }

    /**
     * Reports one page view to two trackers under the same page name. It is called from onCreate,
     * where the fragment is attached, so requireContext and requireActivity succeed.
     */
    private void logScreenView() {
        Bundle params = new Bundle();
        params.putString("page_name", "Super Saver Pass");
        AnalyticsHelper.Companion.getInstance(requireContext()).logPageView(requireContext(), params);
        EventTracker.track(requireActivity().getApplicationContext(), "Super Saver Pass");
    }

    /**
     * Path for taps in the pass list. Id and price come from the tapped model, and the terms text
     * comes from selectedVoucher's description, which is first set to the tapped voucher's entry.
     */
    private void startPaymentForVoucher(PassModel voucherData) {
        try {
            JSONObject jsonData = new JSONObject();
            if (voucherData != null) {
                long voucherId = voucherData.getVoucherId();
                double price = voucherData.getVoucherPrice();

                jsonData.put("voucher_id", voucherId);
                jsonData.put("voucher_data", (Object) voucherData);
                // Every entry is checked, and the last one whose id matches wins, so if two
                // entries share an id the later one supplies the terms. With no match,
                // selectedVoucher keeps whatever it held before.
                for (int i = 0; i < voucherInfo.length(); i++) {
                    if (voucherInfo.getJSONObject(i).optLong("voucher_id") == voucherId) {
                        selectedVoucher = voucherInfo.getJSONObject(i);
                    }
                }
                Map<String, String> desc = null;
                if(selectedVoucher.has("voucher_description")) {
                    AppUtils appUtils = new AppUtils();
                   desc = appUtils.parseVoucherDescription(selectedVoucher);
                }
                // The terms are the landing_description_not_purchased template, URL-decoded and
                // then filled with selectedVoucher's price, trip and day values. A voucher with no
                // description, or none under that key, sends null terms.
                String tnc = desc != null && desc.containsKey("landing_description_not_purchased") ? fillPlaceholders(Uri.decode(desc.get("landing_description_not_purchased")),
                        selectedVoucher, false, null) : null;
                startVoucherPayment(voucherId, price, tnc);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes a focus request up the view tree from the third section, so an enclosing scroll view
     * can move the coupons list into view.
     */
    private void scrollTowardsVoucherListing() {
        thirdSection.getParent().requestChildFocus(thirdSection, couponsRecyclerView);
    }

    /**
     * Takes id and price from the given JSON but the terms from selectedVoucher; the numbered
     * buttons set both to the same object first. A missing voucher_price makes getDouble throw,
     * and the payment is skipped after the stack trace is printed.
     */
    private void startUnpurchasedPayment(JSONObject voucherJsonObject) {
        try {
            JSONObject jsonData = new JSONObject();
            if (voucherJsonObject != null && voucherJsonObject.has("voucher_id")) {
                long voucherId = voucherJsonObject.getLong("voucher_id");
                double price = voucherJsonObject.getDouble("voucher_price");

                jsonData.put("voucher_id", voucherId);
                jsonData.put("voucher_data", (Object) voucherJsonObject);
                Map<String, String> desc = null;
                // The description map comes from selectedVoucher, so the terms match the argument
                // only while both refer to the same entry.
                if(selectedVoucher.has("voucher_description")) {
                    AppUtils appUtils = new AppUtils();
                    desc = appUtils.parseVoucherDescription(selectedVoucher);
                }
                String tnc = desc != null && desc.containsKey("landing_description_not_purchased") ? fillPlaceholders(Uri.decode(desc.get("landing_description_not_purchased")),
                        selectedVoucher,false,null):null;
                startVoucherPayment(voucherId, price, tnc);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the title, detail text and sections from cached rows. Type 0 reads the user's first
     * unfinished pass for the route; type 1 reads the route's cached offer and then checks whether
     * the user owns that same id. The row values go into a Bundle so that fillPlaceholders can
     * read trip and day counts from it. When nothing is found, hasData stays 0 and the no-offers
     * text is shown.
     */
    private void showLandingState(int type, Map<String, String> descriptionMap, JSONObject voucherData) {
        try {

            SharedPreferences prefs = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            // Here a missing key defaults to signed in, unlike the buy handlers, where it defaults
            // to guest.
            boolean guestLogin = prefs.getBoolean("isGuestLogin", false);
            Bundle args = new Bundle();
            if (type == 0) {
                String selection = "is_completed=0 AND route_type='" + routeType + "'";
                args.putString("routeType", routeType);
                Cursor voucher = getActivity().getContentResolver().query(CommuterContract.MY_VOUCHERS_URI, null, selection, null, null);
                // A guest is treated as owning nothing even when rows exist in the user's pass
                // table. Only the first matching row is used.
                if (!guestLogin && voucher != null && voucher.moveToFirst()) {
                    args.putLong("voucher_id", voucher.getInt(voucher.getColumnIndexOrThrow("_id")));
                    args.putString("discounted_price", voucher.getString(voucher.getColumnIndexOrThrow("discounted_price")));
                    args.putInt("allowed_consumption", voucher.getInt(voucher.getColumnIndexOrThrow("allowed_consumption")));
                    args.putInt("consumption_count", voucher.getInt(voucher.getColumnIndexOrThrow("consumption_count")));
                    args.putInt("duration", voucher.getInt(voucher.getColumnIndexOrThrow("duration")));
                    args.putString("tnc", voucher.getString(voucher.getColumnIndexOrThrow("tnc")));
                    // is_purchased and hasData choose the display branch further down.
                    args.putInt("is_purchased", 1);
                    args.putInt("hasData", 1);
                }
                if (voucher != null) {
                    voucher.close();
                }
            } else if (type == 1) {
                // The offer cache holds at most one row per route, because the voucher-info loop
                // deletes the route's rows before each insert, so moveToFirst reads that row.
                Cursor offerVoucher = getActivity().getContentResolver().query(CommuterContract.ACTIVE_VOUCHERS_URI, null, "route_type='" + routeType + "'", null, null);
                if (offerVoucher != null && offerVoucher.moveToFirst()) {
                    int offerVoucherId = offerVoucher.getInt(offerVoucher.getColumnIndexOrThrow("_id"));
                    // Checks whether the user owns the offered id on this route.
                    String vSel = "route_type='" + routeType + "' AND _id=" + offerVoucherId;
                    Cursor voucher = getActivity().getContentResolver().query(CommuterContract.MY_VOUCHERS_URI, null, vSel, null, null);
                    if (!guestLogin && voucher != null && voucher.moveToFirst()) {
                        args.putLong("voucher_id", voucher.getInt(voucher.getColumnIndexOrThrow("_id")));
                        args.putString("discounted_price", voucher.getString(voucher.getColumnIndexOrThrow("discounted_price")));
                        args.putInt("allowed_consumption", voucher.getInt(voucher.getColumnIndexOrThrow("allowed_consumption")));
                        args.putInt("consumption_count", voucher.getInt(voucher.getColumnIndexOrThrow("consumption_count")));
                        args.putInt("duration", voucher.getInt(voucher.getColumnIndexOrThrow("duration")));
                        args.putString("tnc", voucher.getString(voucher.getColumnIndexOrThrow("tnc")));
                        args.putInt("is_purchased", 1);
                        args.putInt("actual_duration", voucher.getInt(voucher.getColumnIndexOrThrow("actual_duration")));
                        args.putInt("hasData", 1);
                    } else {
                        // When the offer is not owned, its own price, trips, days, amount and
                        // terms are used, marked as not purchased.
                        args.putLong("voucher_id", offerVoucherId);
                        args.putString("discounted_price", offerVoucher.getString(offerVoucher.getColumnIndexOrThrow("discounted_price")));
                        args.putInt("allowed_consumption", offerVoucher.getInt(offerVoucher.getColumnIndexOrThrow("allowed_consumption")));
                        args.putInt("duration", offerVoucher.getInt(offerVoucher.getColumnIndexOrThrow("duration")));
                        args.putString("tnc",offerVoucher.getString(offerVoucher.getColumnIndexOrThrow("tnc")));
                        args.putString("amount",offerVoucher.getString(offerVoucher.getColumnIndexOrThrow("amount")));
                        args.putInt("is_purchased", 0);
                        args.putInt("hasData", 1);
                    }
                    if (voucher != null) {
                        voucher.close();
                    }
                } else {
                    // No cached offer for this route leads to the no-offers view.
                    args.putInt("hasData", 0);
                }
                if (offerVoucher != null) {
                    offerVoucher.close();
                }

            }

            // Bundle.getInt returns 0 for an absent key, so type 0 with no matching row also falls
            // through to the no-offers branch.
            if (args.getInt("hasData") == 1) {
                scrollView.setVisibility(View.VISIBLE);
                if (args.getInt("is_purchased") == 0) { // not purchased
                    if (descriptionMap != null) {
                        if (descriptionMap.containsKey("landing_title_not_purchased")) {
                            String text = fillPlaceholders(Uri.decode(descriptionMap.get("landing_title_not_purchased")), voucherData, false, args);
                        }
                        if (descriptionMap.containsKey("landing_description_not_purchased")) {
                            String text = fillPlaceholders(Uri.decode(descriptionMap.get("landing_description_not_purchased")), voucherData, false, args);
                        }
                    }
                }
                else {
                    if (descriptionMap != null) {
                        // Remaining trips: 10 allowed and 10 used gives 0, and with a non-zero
                        // duration that selects the trips-expired templates; any other combination
                        // selects the days-expired ones.
                        int trips = args.getInt("allowed_consumption") - args.getInt("consumption_count");
                        if (type == 1) {
                            if (trips == 0 && args.getInt("duration") != 0) {
                                if (descriptionMap.containsKey("landing_title_expire_trips")) {
                                    String text = fillPlaceholders(Uri.decode(descriptionMap.get("landing_title_expire_trips")), voucherData, true, args);
                                    AppUtils utils = new AppUtils();
                                    // Trailing whitespace is trimmed from the rendered text, since
                                    // fromHtml leaves newlines after block tags such as <p>.
                                    titleText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text)));
                                }
                                if (descriptionMap.containsKey("landing_description_expire_trips")) {
                                    String text = fillPlaceholders(Uri.decode(descriptionMap.get("landing_description_expire_trips")), voucherData, true, args);
                                    // The flag form of fromHtml exists from API 24 (N); older
                                    // devices take the one-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        AppUtils utils = new AppUtils();
                                        detailText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)));
                                    } else {
                                        AppUtils utils = new AppUtils();
                                        detailText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text)));
                                    }
                                }
                            } else {
                                if (descriptionMap.containsKey("landing_title_expire_days")) {
                                    String text = fillPlaceholders(Uri.decode(descriptionMap.get("landing_title_expire_days")), voucherData, true, args);
                                    AppUtils utils = new AppUtils();
                                    titleText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text)));
                                }
                                if (descriptionMap.containsKey("landing_description_expire_days")) {
                                    String text = fillPlaceholders(Uri.decode(descriptionMap.get("landing_description_expire_days")), voucherData, true, args);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        AppUtils utils = new AppUtils();
                                        detailText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)));
                                    } else {
                                        AppUtils utils = new AppUtils();
                                        detailText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text)));
                                    }
                                }

                            }
                        } else {
                            if (descriptionMap.containsKey("landing_title_purchased")) {
                                String text = fillPlaceholders(Uri.decode(descriptionMap.get("landing_title_purchased")), voucherData, true, args);
                                AppUtils utils = new AppUtils();
                                titleText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text)));
                            }
                            if (descriptionMap.containsKey("landing_description_purchased")) {
                                String text = fillPlaceholders(Uri.decode(descriptionMap.get("landing_description_purchased")), voucherData, true, args);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    AppUtils utils = new AppUtils();
                                    detailText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)));
                                } else {
                                    AppUtils utils = new AppUtils();
                                    detailText.setText(utils.trimTrailingWhitespace(Html.fromHtml(text)));
                                }
                            }

                        }
                    }
                    // An owned pass hides the sales sections and shows the book button, the terms
                    // section and the image.
                    buyNowButton.setVisibility(View.VISIBLE);
                    secondSection.setVisibility(View.GONE);
                    thirdSection.setVisibility(View.GONE);
                    fourthSection.setVisibility(View.GONE);
                    fifthSection.setVisibility(View.GONE);
                    sixthSection.setVisibility(View.VISIBLE);
                    animImage.setVisibility(View.VISIBLE);
                    buyNowButton.setText(this.getActivity().getResources().getString(R.string.voucher_book_now_amount, "$" + 10));
                    // Replaces the listener set in onCreateView, so an owner's tap opens booking
                    // directly and skips the voucherInfo and guest checks.
                    buyNowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ((MainActivity) getActivity()).openBookPass(routeType);
                            } catch (Exception e) {
                            }
                        }
                    });

                }

            } else {
                // Resets the texts to the no-offers message and collapses every section below the
                // header.
                titleText.setText(getResources().getString(R.string.no_ongoing_offers));
                detailText.setText(getResources().getString(R.string.no_ongoing_offers_data));
                buyNowButton.setText(getResources().getString(R.string.book_pass_ss));
                secondSection.setVisibility(View.GONE);
                thirdSection.setVisibility(View.GONE);
                fourthSection.setVisibility(View.GONE);
                fifthSection.setVisibility(View.GONE);
                sixthSection.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the try on every path, including after a caught exception, since the load
        // that opened the dialog finishes here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    /**
     * Forwards to fetchVoucherInfo. It is called after every parsed my-vouchers reply, and at
     * start for guests.
     */
    private void refreshVoucherInfo(String route_type, boolean isLoading) {
        fetchVoucherInfo(route_type, isLoading);
    }

    /**
     * Terms arrive as URL-encoded HTML. They are decoded as UTF-8, so "a%20b+c" becomes "a b c",
     * then stripped of <p> tags and trimmed. The Charset overload of URLDecoder.decode exists only
     * from API 33, and only that branch also renders the remaining HTML to plain text. Older
     * devices keep any other tags as raw characters. A decode error returns the empty string.
     */
    private String cleanTncText(String tncText) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String tnc = Html.fromHtml(URLDecoder.decode(tncText, StandardCharsets.UTF_8).replace("<p>", "").replace("</p>", "").trim(), Html.FROM_HTML_MODE_LEGACY).toString();
                return tnc;
            } else {
                String tnc = URLDecoder.decode(tncText, "UTF-8").replace("<p>","").replace("</p>","").trim();
                return tnc;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * GETs the offer list for a route, with the session query appended, and passes the reply to
     * handleVoucherInfoResponse. With isLoading true a new modal dialog replaces the field; the
     * reply paths later close whatever progressDialog holds at that time.
     */
    public void fetchVoucherInfo(String route_type, boolean isLoading) {
        if (isLoading) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }
        QueryBuilder builder = new QueryBuilder();
        // The route type is appended unencoded after the session parameters.
        String query = builder.sessionQuery() + "&routetype=" + route_type;
        String url = "https://api.commuter.example/app/wsapi/commuter/voucherinfo/v2" + query;

        JsonObjectRequest voucherInforequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                handleVoucherInfoResponse(response, route_type);

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Errors go to the shared handler, then the dialog is closed; any exception
                    // raised here is swallowed.
                    VolleyErrorHandler errorHandler = new VolleyErrorHandler(getActivity());
                    errorHandler.handleError(error);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception e) {
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Each of these requests sends the shared headers from AppController.
                return AppController.getInstance().getHeaders();
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread before the listener. It saves the response's
                // Set-Cookie value, which is null when the header is absent, in the shared cookie
                // store, then parses as usual.
                String headerString = response.headers.get("Set-Cookie");
                CookieStore cookieStore = CookieStore.getInstance(getActivity());
                cookieStore.setCookie(headerString);
                return super.parseNetworkResponse(response);
            }

        };
        // One long timeout and zero retries, so a slow request is never sent a second time; with
        // no retries, the backoff multiplier of 1 has no effect.
        voucherInforequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1.0F));

        AppController.getInstance().addToRequestQueue(voucherInforequest);

    }


    /**
     * On 200, each voucher is written to the active-vouchers cache, turned into a list model and
     * shown through showVoucherForRoute; after the loop, the last voucher's terms and the pass
     * list are set up. On 204, the route's cached offer is cleared and the no-offers view is
     * shown. Any other code shows a server-error toast and closes the dialog.
     */
    public void handleVoucherInfoResponse(JSONObject response, String route_type) {
        try {
            int statusCode = response.getInt("statusCode");
            if (statusCode == 200) {
                voucherInfo = response.getJSONArray("voucher_info");
                // Each response fills new lists, so a reload does not list its passes and terms twice.
                vouchers = new ArrayList<>();
                tncList = new ArrayList<>();
                // One ContentValues is reused across the loop, so a key present in an earlier
                // entry but missing from a later one keeps the earlier value when the later row is
                // inserted.
                ContentValues contentValues = new ContentValues();
                for (int i = 0; i < voucherInfo.length(); i++) {
                    // Each pass sets selectedVoucher to entry i, so after the loop it holds the
                    // last entry.
                    selectedVoucher = voucherInfo.getJSONObject(i);
                    Map<String, String> desc = null;
                    if (selectedVoucher.has("voucher_id")) {
                        contentValues.put("_id", selectedVoucher.getLong("voucher_id"));
                    }
                    if (selectedVoucher.has("voucher_code")) {
                        contentValues.put("code", selectedVoucher.getString("voucher_code"));
                    }
                    if (selectedVoucher.has("value_per_trip")) {
                        contentValues.put("discounted_price", selectedVoucher.getString("value_per_trip"));
                    }
                    if (selectedVoucher.has("tnc")) {
                        contentValues.put("tnc", selectedVoucher.getString("tnc"));
                    }
                    if (selectedVoucher.has("duration")) {
                        contentValues.put("duration", selectedVoucher.getInt("duration"));
                    }
                    if (selectedVoucher.has("allowed_consumption")) {
                        contentValues.put("allowed_consumption", selectedVoucher.getInt("allowed_consumption"));
                    }
                    if (selectedVoucher.has("voucher_price")) {
                        contentValues.put("amount", selectedVoucher.getString("voucher_price"));
                    }
                    if (selectedVoucher.has("voucher_description")) {
                        AppUtils appUtils = new AppUtils();
                        desc = appUtils.parseVoucherDescription(selectedVoucher);

                    }
                    try {


                        // Models are added only while the user owns nothing and the entry is
                        // flagged for Android. A missing field in an entry throws, which skips
                        // that entry's model and button label but still caches and shows the
                        // entry.
                        if (!hasPurchased && voucherInfo.getJSONObject(i).getInt("shown_on_android") == 1) {

                            PassModel passModel = new PassModel(voucherInfo.getJSONObject(i).getInt("voucher_id"),
                                    voucherInfo.getJSONObject(i).getString("voucher_code"),
                                    voucherInfo.getJSONObject(i).getString("voucher_name"),
                                    voucherInfo.getJSONObject(i).getInt("value_per_trip"),
                                    voucherInfo.getJSONObject(i).getInt("min_purchase"),
                                    voucherInfo.getJSONObject(i).getInt("voucher_price"),
                                    voucherInfo.getJSONObject(i).getString("discount_type"),
                                    voucherInfo.getJSONObject(i).getInt("allowed_consumption"),
                                    voucherInfo.getJSONObject(i).getInt("duration"),
                                    voucherInfo.getJSONObject(i).getString("tnc"),
                                    voucherInfo.getJSONObject(i).getInt("shown_on_web"),
                                    voucherInfo.getJSONObject(i).getInt("shown_on_ios"),
                                    voucherInfo.getJSONObject(i).getInt("shown_on_android"),
                                    voucherInfo.getJSONObject(i).getInt("shown_on_listing_page"),
                                    voucherInfo.getJSONObject(i).getInt("shown_on_trip_summary_page"),
                                    voucherInfo.getJSONObject(i).getInt("position"),
                                    new ArrayList<>(),
                                    voucherInfo.getJSONObject(i).getBoolean("isPurchased"),
                                    voucherInfo.getJSONObject(i).isNull("tax") ? null : voucherInfo.getJSONObject(i).getDouble("tax"),
                                    voucherInfo.getJSONObject(i).getInt("durationInMonth"),
                                    voucherInfo.getJSONObject(i).getInt("benefitPerc")
                            );
                            vouchers.add(passModel);

                        }
                        // Entries 0 to 2 label the first three buy buttons with their price; the
                        // fourth button is labelled from the model list after the loop.
                        if(i==0) {
                            selectedVoucher = voucherInfo.getJSONObject(0);
                            Log.d("VoucherDetails","Voucher 1"+selectedVoucher.toString());
                            if (selectedVoucher.has("voucher_price")) {
                                firstVoucherButton.setText("Buy for only $" + selectedVoucher.getString("voucher_price"));
                            }
                        }
                        else if(i==1) {
                            selectedVoucher = voucherInfo.getJSONObject(1);
                            Log.d("VoucherDetails","Voucher 2"+selectedVoucher.toString());
                            if (selectedVoucher.has("voucher_price")) {
                                secondVoucherButton.setText("Buy for only $" + selectedVoucher.getString("voucher_price"));
                            }
                        }
                        else if(i==2) {
                            Log.d("VoucherDetails","Voucher 3"+selectedVoucher.toString());
                            selectedVoucher = voucherInfo.getJSONObject(2);

                            if (selectedVoucher.has("voucher_price")) {
                                thirdVoucherButton.setText("Buy for only $" + selectedVoucher.getString("voucher_price"));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    contentValues.put("route_type", route_type);

                    // Deleting the route's rows before each insert leaves one cached offer per
                    // route, the last entry's: with three entries, only the third remains.
                    requireActivity().getContentResolver().delete(CommuterContract.ACTIVE_VOUCHERS_URI, "route_type='" + route_type + "'", null);
                    requireActivity().getContentResolver().insert(CommuterContract.ACTIVE_VOUCHERS_URI, contentValues);
                    // Called once per entry, so the landing view is redrawn each time and the last
                    // call decides what stays; an owned id also sends a detail request per entry.
                    // If the first entry has no voucher_id, getAsInteger returns null, unboxing
                    // throws, and the outer catch ends the reply.
                    showVoucherForRoute(route_type, contentValues.getAsInteger("_id"), desc, selectedVoucher);
                }
                // Only the last entry's terms are listed. tncList is new for each reply, so it
                // holds that single item.
                if(selectedVoucher.has("tnc")) {
                    sixthSection.setVisibility(View.VISIBLE);
                    String tncData = cleanTncText(selectedVoucher.getString("tnc"));
                    tncList.add(tncData);

                    tncAdapter = new TncAdapter(getActivity(), tncList);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    tncRecyclerView.setLayoutManager(layoutManager);
                    tncRecyclerView.setAdapter(tncAdapter);

                }
                // The header text is filled with the first model's discount value.
                if(vouchers.size()>0) {
                    detailText.setText(requireActivity().getString(R.string.get_15_off_, String.valueOf(vouchers.get(0).getDiscountValue())));
                    couponAdapter = new PassAdapter2(vouchers, getActivity(), this);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    couponsRecyclerView.setLayoutManager(layoutManager);
                    couponsRecyclerView.setAdapter(couponAdapter);
                    // The deadline text and the fourth button need at least four models;
                    // text_deadline is filled with the deadline and trip count of model 3 and then
                    // of model 1.
                    if (vouchers.size()>3){
                        String date1 = vouchers.get(3).getDeadlineDate();
                        String date2 = vouchers.get(1).getDeadlineDate();

                        int count1 = vouchers.get(3).getTripCount();
                        int count2 = vouchers.get(1).getTripCount();

                        String htmlString = getString(
                                R.string.text_deadline,
                                date1, date2, count1, count2
                        );

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            deadlineText.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            deadlineText.setText(htmlString); // fallback for API < 24
                        }
                        // The label uses model 3's price, while the tap buys voucherInfo entry 3;
                        // these are the same voucher only when every entry up to index 3 is
                        // flagged for Android.
                        fourthVoucherButton.setText("Buy for only $" + vouchers.get(3).getVoucherPrice());
                    }

                } else{
                    // With no models, either because the user owns a pass or because nothing is
                    // flagged for Android, every sales section is hidden.
                    thirdSection.setVisibility(View.GONE);
                    fourthSection.setVisibility(View.GONE);
                    fifthSection.setVisibility(View.GONE);
                    secondSection.setVisibility(View.GONE);
                }
            } else if (statusCode == 204) {
                // 204 means no offers for this route, so its cached row is deleted before the view
                // reads the cache.
                requireActivity().getContentResolver().delete(CommuterContract.ACTIVE_VOUCHERS_URI, "route_type='" + route_type + "'", null);
                showLandingState(1, null, null);
            } else {
                Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            e.printStackTrace();
        }
    }


    /**
     * Runs only when a stored user id is above 0; otherwise nothing happens, with no dialog and no
     * later voucher-info load. The reply goes to handleMyVouchersResponse together with
     * paymentRequest, which decides whether a stored purchase restarts.
     */
    public void fetchMyVouchers(boolean paymentRequest) {
        if (AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0) > 0) {
            String url = "https://api.commuter.example/app/wsapi/commuter/myvouchers" + new QueryBuilder().sessionQuery();
            // Opens its own modal dialog, replacing the field. The voucher-info load that the
            // reply starts opens none, so the dialog stays until that load finishes.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(requireActivity().getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleMyVouchersResponse(response, paymentRequest);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyErrorHandler errorHandler = new VolleyErrorHandler(getActivity());
                    errorHandler.handleError(error);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A screen closed meanwhile has no resources left to fill in.
                    if (!isAdded()) {
                        return;
                    }

                    // Falls back to the same no-offers view that showLandingState shows.
                    titleText.setText(getResources().getString(R.string.no_ongoing_offers));
                    detailText.setText(getResources().getString(R.string.no_ongoing_offers_data));
                    buyNowButton.setText(getResources().getString(R.string.book_pass_ss));
                    secondSection.setVisibility(View.GONE);
                    thirdSection.setVisibility(View.GONE);
                    fourthSection.setVisibility(View.GONE);
                    fifthSection.setVisibility(View.GONE);
                    sixthSection.setVisibility(View.GONE);

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return AppController.getInstance().getHeaders();
                }

                @Override
                protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    String headerString = response.headers.get("Set-Cookie");
                    CookieStore cookieStore = CookieStore.getInstance(getActivity());
                    cookieStore.setCookie(headerString);
                    return super.parseNetworkResponse(response);
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    NetworkConfig.LONG_TIMEOUT_MS,
                    0,
                    1.0F
            ));
            AppController.getInstance().addToRequestQueue(request);
        }
    }


    /**
     * Fetches the details of one owned pass by id and passes the reply to
     * handleVoucherDetailResponse with the landing flag. No dialog is opened here; the error path
     * closes any dialog left open by an earlier load.
     */
    public void fetchVoucherDetail(int userVoucherId, boolean isLanding) {
        String url = "https://api.commuter.example/app/wsapi/commuter/voucherdetail/" + userVoucherId;
        QueryBuilder queryBuilder = new QueryBuilder();
        String query = queryBuilder.sessionQuery();
        url = url + query;

        JsonObjectRequest voucherRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleVoucherDetailResponse(response, userVoucherId, isLanding);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyErrorHandler errorHandler = new VolleyErrorHandler(getActivity());
                errorHandler.handleError(error);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }

                titleText.setText(getResources().getString(R.string.no_ongoing_offers));
                detailText.setText(getResources().getString(R.string.no_ongoing_offers_data));
                buyNowButton.setText(getResources().getString(R.string.book_pass_ss));

                secondSection.setVisibility(View.GONE);
                thirdSection.setVisibility(View.GONE);
                fourthSection.setVisibility(View.GONE);
                fifthSection.setVisibility(View.GONE);
                sixthSection.setVisibility(View.GONE);




            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppController.getInstance().getHeaders();
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String headerString = response.headers.get("Set-Cookie");
                CookieStore cookieStore = CookieStore.getInstance(getActivity());
                cookieStore.setCookie(headerString);
                return super.parseNetworkResponse(response);
            }

        };
        voucherRequest.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1.0F));

        AppController.getInstance().addToRequestQueue(voucherRequest);
    }


    /**
     * Writes the detail's per-trip price and terms back into the user's pass row, then redraws
     * with the detail JSON as template data: landing replies use type 1, all others type 0.
     */
    public void handleVoucherDetailResponse(JSONObject response, int vId, boolean isLanding) {
        try {
            int statusCode = response.getInt("statusCode");
            if (statusCode == 200) {
                JSONObject voucherData = response.getJSONObject("voucher_detail");
                Map<String, String> desc = null;
                if (voucherData.has("voucher_description")) {
                    AppUtils appUtils = new AppUtils();
                    desc = appUtils.parseVoucherDescription(voucherData);
                }

                ContentValues contentValues = new ContentValues();
                if (voucherData.has("value_per_trip")) {
                    contentValues.put("discounted_price", voucherData.getString("value_per_trip"));
                }
                if (voucherData.has("tnc")) {
                    contentValues.put("tnc", voucherData.getString("tnc"));
                }
                // Only updates; if the id is not in the user's table, nothing is inserted.
                requireActivity().getContentResolver().update(CommuterContract.MY_VOUCHERS_URI, contentValues, "_id=" + vId, null);
                showLandingState(isLanding ? 1 : 0, desc, voucherData);
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A non-200 reply closes the dialog and shows the server-error toast without
                // changing the view.
                Toast.makeText(getActivity(), requireActivity().getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the user's passes into the local table with update-or-insert, shows the first pass's
     * summary, and then starts the voucher-info load for this route whatever the status code,
     * unless an exception ends the parse first. On 204 the local table is emptied and, after a
     * login, the stored purchase restarts.
     */
    public void handleMyVouchersResponse(JSONObject response, boolean paymentRequest) {
        try {
            int statusCode = response.getInt("statusCode");
            if (statusCode == 200) {

                myVouchers = response.getJSONArray("my_vouchers");
                int index = 0, length = myVouchers.length();
                // All rows are built before any is written, so a parse error in any entry writes
                // none of them.
                ContentValues[] vouchers = new ContentValues[length];
                while (myVouchers != null && index < myVouchers.length()) {
                    JSONObject jsonObject = myVouchers.getJSONObject(index);
                    ContentValues contentValues = new ContentValues();
                    // A pass with no id gets no _id, so the update below selects _id=null, which
                    // matches no row, and the pass is inserted.
                    if (jsonObject.has("id")) {
                        contentValues.put("_id", jsonObject.getLong("id"));
                    }
                    if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                        contentValues.put("code", jsonObject.getString("code"));
                    }
                    if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                        contentValues.put("title", jsonObject.getString("title"));
                    }
                    if (jsonObject.has("voucher_order_id")) {
                        contentValues.put("voucher_order_id", jsonObject.getString("voucher_order_id"));
                    }
                    if (jsonObject.has("amount")) {
                        contentValues.put("amount", jsonObject.getString("amount"));
                    }
                    if (jsonObject.has("valid_till")) {
                        contentValues.put("valid_till", jsonObject.getString("valid_till"));
                    }
                    if (jsonObject.has("consumption_count")) {
                        contentValues.put("consumption_count", jsonObject.getInt("consumption_count"));
                    }
                    if (jsonObject.has("allowed_consumption")) {
                        contentValues.put("allowed_consumption", jsonObject.getInt("allowed_consumption"));
                    }
                    if (jsonObject.has("is_completed")) {
                        contentValues.put("is_completed", jsonObject.getInt("is_completed"));
                    }
                    if (jsonObject.has("voucher_name")) {
                        contentValues.put("voucher_name", jsonObject.getString("voucher_name"));
                    }
                    if (jsonObject.has("route_type")) {
                        contentValues.put("route_type", jsonObject.getString("route_type"));
                    }
                    if (jsonObject.has("duration_in_days")) {
                        contentValues.put("duration", jsonObject.getInt("duration_in_days"));
                    }
                    if(jsonObject.has("trips_left")) {

                    }
                    if(jsonObject.has("actual_duration")) {
                        contentValues.put("actual_duration", jsonObject.getInt("actual_duration"));
                    }
                    vouchers[index] = contentValues;
                    index++;
                }
                // Updates by _id first; a count of 0 means the pass is new, and it is then
                // inserted.
                for (int i = 0; i < length; i++) {
                    long count = getActivity().getContentResolver().update(CommuterContract.MY_VOUCHERS_URI, vouchers[i], "_id=" + vouchers[i].getAsLong("_id"), null);
                    if (count == 0) {
                        getActivity().getContentResolver().insert(CommuterContract.MY_VOUCHERS_URI, vouchers[i]);
                    }
                }
                if (myVouchers != null && myVouchers.length() > 0) {
                    // Set before the voucher-info reload below, so the refreshed list adds no
                    // models.
                    hasPurchased = true;
                    JSONObject myVoucher = myVouchers.getJSONObject(0);

                    titleText.setText(requireActivity().getString(R.string.ss_purchased_title));

                    // The summary reads trips_left and duration_in_days from the first pass. If
                    // either is missing, the exception jumps to the outer catch, and the
                    // voucher-info reload does not run.
                    String part1 = requireActivity().getString(R.string.ss_purchased_description, myVoucher.getString("trips_left"));
                    String part2 = requireActivity().getString(R.string.ss_purchased_description_two, myVoucher.getString("duration_in_days"));

                    String fullDescription = part1 + " " + part2;
                    detailText.setText(fullDescription);

                    buyNowButton.setText(requireActivity().getResources().getString(R.string.voucher_book_now_amount, "$" + 10));


                }

            } else if (statusCode == 204) {
                try {
                    // 204 means the user owns no pass, so every cached row is deleted, whatever
                    // its route.
                    getActivity().getContentResolver().delete(CommuterContract.MY_VOUCHERS_URI, null, null);
                    // Only the refetch after login passes true; a null purchaseInfo or null terms
                    // start nothing.
                    if (paymentRequest) {
                        if (purchaseInfo != null) {
                            long voucherId = purchaseInfo.getVoucherId();
                            double price = purchaseInfo.getPrice();
                            if(purchaseInfo.getTnc() != null) {
                                startVoucherPayment(voucherId, price, purchaseInfo.getTnc());
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs after every status code, without a new dialog, so the one from fetchMyVouchers
            // stays open until the voucher-info reply closes it.
            refreshVoucherInfo(routeType, false);

        } catch (Exception e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            e.printStackTrace();

        }
    }

    /**
     * Taps in the pass list arrive here with the tapped model.
     */
    @Override
    public void onResult(PassModel item) {
        startPaymentForVoucher(item);
    }

    /**
     * Reacts to result code 1, which equals Activity.RESULT_FIRST_USER rather than RESULT_OK,
     * whatever the request code. It refetches the user's passes with paymentRequest true, which
     * after a 204 restarts the stored purchase.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1) {
            fetchMyVouchers(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shows the host's toolbar, hides the keyboard and logs the screen view; failures are printed
     * so the fragment is still created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
            AppUtils appUtils = new AppUtils();
            appUtils.hideKeyboard(getActivity());
            logScreenView();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and wires the click handlers, then starts loading. Signed-in users fetch
     * their passes first, which leads on to the voucher-info load; guests load voucher info
     * directly with a dialog. Offline, a toast is shown and the scroll view is hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.super_saver_pass_landing, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.sub_parent);
        detailText = (TextView) rootView.findViewById(R.id.voucherDetailText);
        titleText = (TextView) rootView.findViewById(R.id.voucherTitle);
        secondSection = (LinearLayout) rootView.findViewById(R.id.second_section);
        thirdSection = (LinearLayout) rootView.findViewById(R.id.third_section);
        fourthSection = (LinearLayout) rootView.findViewById(R.id.fourth_section);
        fifthSection = (LinearLayout)rootView.findViewById(R.id.fifth_section);
        sixthSection = (LinearLayout) rootView.findViewById(R.id.sixth_section);
        sectionTwo = (LinearLayout) rootView.findViewById(R.id.section_2);
        sectionOne =(LinearLayout) rootView.findViewById(R.id.section_1);
        sectionThree = (LinearLayout) rootView.findViewById(R.id.section_3);
        animImage = (ImageView) rootView.findViewById(R.id.anim_id);
        firstVoucherButton = (Button) rootView.findViewById(R.id.button_1);
        secondVoucherButton = (Button) rootView.findViewById(R.id.button_2);
        thirdVoucherButton = (Button) rootView.findViewById(R.id.button_3);
        fourthVoucherButton = (Button) rootView.findViewById(R.id.button_4);
        savingButton = (Button) rootView.findViewById(R.id.saving_button);
        buyNowButton = (Button) rootView.findViewById(R.id.buy_now);
        arguments = getArguments();
        // The routeType argument is required; missing arguments throw here, and later code puts
        // the value into queries and URLs.
        routeType = arguments.getString("routeType");
        noVoucherSection = (LinearLayout) rootView.findViewById(R.id.no_voucher_section);
        noVoucherText = (CustomTextView)rootView.findViewById(R.id.no_voucher_text);
        couponsRecyclerView = (RecyclerView)rootView.findViewById(R.id.coupons_sections_RC);
        tncRecyclerView  = (RecyclerView)rootView.findViewById(R.id.tnc_RC);
        deadlineText = (TextView) rootView.findViewById(R.id.tview_18);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Route type L, in any case, names the screen as intercity; any other value names it as
        // commuter.
        analytics.setCurrentScreen(getActivity(), routeType.equalsIgnoreCase("L")?getResources().getString(R.string.intercity_membership_screen):getResources().getString(R.string.commuter_membership_screen), null);
        bookTicketsButton = (Button) rootView.findViewById(R.id.book_tickets);

        bookTicketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openBookPass(routeType);
            }
        });
        // With vouchers loaded, the tap goes through openBookingScreen, which opens booking for
        // owners and the list for everyone else, and a signed-in tap logs an intent event first.
        // Without voucher data, booking opens directly.
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(voucherInfo!=null && voucherInfo.length()>0) {
                    Context activity = getActivity();
                    AppContextHolder.getContext();
                    SharedPreferences prefs = activity.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);

                    if (prefs.contains("isGuestLogin")) {
                        guestLogin = prefs.getBoolean("isGuestLogin", false);
                    } else {
                        guestLogin = true;
                    }

                    if (!guestLogin) {
                        try {
                            getAnalytics().logEvent("obsupersaver_buy_now_intent", null);
                            AppController.getInstance().cleverTap.pushEvent("obsupersaver_buy_now_intent");
                            openBookingScreen();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        openBookingScreen();
                    }
                }
                else{
                    ((MainActivity) getActivity()).openBookPass(routeType);
                }

            }
        });
        // Button 1 uses onBuyVoucherClick; buttons 2 to 4 repeat the same steps inline with their
        // own entry index.
        firstVoucherButton.setOnClickListener(view1 -> onBuyVoucherClick(view1));
        secondVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context activity = getActivity();
                AppContextHolder.getContext();
                SharedPreferences prefs = activity.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);

                if (prefs.contains("isGuestLogin")) {
                    guestLogin = prefs.getBoolean("isGuestLogin", false);
                } else {
                    guestLogin = true;
                }

                if (!guestLogin) {
                    AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                    tracker.logBuySuperSaverPass(true, R.id.button_2);

                    if (selectedVoucher != null && selectedVoucher.has("voucher_id")) {
                        try {
                                // Button 2 buys voucherInfo entry 1; with only one entry,
                                // getJSONObject throws, and the exception is printed without
                                // starting a payment.
                                selectedVoucher = voucherInfo.getJSONObject(1);

                            if (selectedVoucher.has("isPurchased") && !selectedVoucher.getBoolean("isPurchased")) {
                                startPaymentFor(selectedVoucher);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                    tracker.logGoToSignupOrLogin(12, true);
                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent loginIntent = new Intent(getActivity(), RegisterActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    loginIntent.putExtra("comingFromWhichScreen", "SuperSaverFragment");
                    startActivityForResult(loginIntent, 1);
                }
            }
        });

        thirdVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context activity = getActivity();
                AppContextHolder.getContext();
                SharedPreferences prefs = activity.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);

                if (prefs.contains("isGuestLogin")) {
                    guestLogin = prefs.getBoolean("isGuestLogin", false);
                } else {
                    guestLogin = true;
                }

                if (!guestLogin) {
                    AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                    tracker.logBuySuperSaverPass(true, R.id.button_3);

                    if (selectedVoucher != null && selectedVoucher.has("voucher_id")) {
                        try {
                                // Button 3 buys voucherInfo entry 2; with fewer than three
                                // entries, the exception is printed and nothing starts.
                                selectedVoucher = voucherInfo.getJSONObject(2);

                            if (selectedVoucher.has("isPurchased") && !selectedVoucher.getBoolean("isPurchased")) {
                                startPaymentFor(selectedVoucher);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                    tracker.logGoToSignupOrLogin(12, true);
                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent loginIntent = new Intent(getActivity(), RegisterActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    loginIntent.putExtra("comingFromWhichScreen", "SuperSaverFragment");
                    startActivityForResult(loginIntent, 1);
                }

            }
        });

        fourthVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context activity = getActivity();
                AppContextHolder.getContext();
                SharedPreferences prefs = activity.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);

                if (prefs.contains("isGuestLogin")) {
                    guestLogin = prefs.getBoolean("isGuestLogin", false);
                } else {
                    guestLogin = true;
                }

                if (!guestLogin) {
                    AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                    tracker.logBuySuperSaverPass(true, R.id.button_4);
                    Intent activityIntent = new Intent(getActivity(), PaymentScreenActivity.class);
                    if (creditUsed) {
                        activityIntent.putExtra("credit_used", true);
                    }

                    if (selectedVoucher != null && selectedVoucher.has("voucher_id")) {
                        try {
                            // Button 4 takes entry 3, or the last entry when there are fewer than
                            // four: with two entries it buys entry 1.
                            if(voucherInfo.length()>0) {
                                if(voucherInfo.length()>3) {
                                    selectedVoucher = voucherInfo.getJSONObject(3);
                                }
                                else {
                                    selectedVoucher = voucherInfo.getJSONObject(voucherInfo.length() - 1);
                                }

                                if (selectedVoucher.has("isPurchased") && !selectedVoucher.getBoolean("isPurchased")) {
                                    startPaymentFor(selectedVoucher);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                    tracker.logGoToSignupOrLogin(12, true);
                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent loginIntent = new Intent(getActivity(), RegisterActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    loginIntent.putExtra("comingFromWhichScreen", "SuperSaverFragment");
                    startActivityForResult(loginIntent, 1);
                }

            }
        });

        // Logs the intent event and then goes through openBookingScreen; an exception while
        // logging also skips the navigation.
        savingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getAnalytics().logEvent("obsupersaver_start_saving_today_intent", null);
                    AppController.getInstance().cleverTap.pushEvent("obsupersaver_start_saving_today_intent");
                    openBookingScreen();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });


        // Here a missing guest key defaults to signed in, so such a user takes the my-vouchers
        // path, which still needs a stored user id to load anything.
        if (NetworkChecker.isNetworkAvailable(getActivity())) {
            SharedPreferences prefs = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("isGuestLogin", false)) {
                scrollView.setVisibility(View.VISIBLE);
                fetchMyVouchers(false);
            } else {
                refreshVoucherInfo(routeType, true);
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            scrollView.setVisibility(View.GONE);
        }


        return rootView;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Closes the host's dialog, which was shown before the login screen opened; errors, for
     * example from a host that is not MainActivity, are printed.
     */
    @Override
    public void onResume() {
        try {
            if (((MainActivity) getActivity()).progressDialog != null && ((MainActivity) getActivity()).progressDialog.isShowing()) {
                ((MainActivity) getActivity()).progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Decides for one voucher whether the user owns it. A signed-in user with a matching row in
     * their own table gets a detail fetch, which redraws later; everyone else gets the offer view
     * from the cache straight away.
     */
    void showVoucherForRoute(String routeType, int voucherId, Map<String, String> descriptionMap, JSONObject voucherData) {
        Cursor voucher;
        SharedPreferences prefs = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
        boolean guestLogin = prefs.getBoolean("isGuestLogin", false);
        String udSel = "route_type='" + routeType + "' AND _id=" + voucherId;
        voucher = getActivity().getContentResolver().query(CommuterContract.MY_VOUCHERS_URI, null, udSel, null, null);
        boolean purchased = !guestLogin && voucher != null && voucher.moveToFirst();
        if (voucher != null) {
            voucher.close();
        }
        if (purchased) {
            fetchVoucherDetail(voucherId, true);
        } else {
            showLandingState(1, descriptionMap, voucherData);
        }

    }


    /**
     * Replaces {price}, {trips}, {trip_amount}, {duration_in_days} and {actual_ticket_amount} in a
     * template. In purchased mode, trips and days come from args; otherwise they come from
     * voucherData. A token whose source is missing stays in the text. On any exception, the text
     * filled so far is returned.
     */
    public String fillPlaceholders(String rawText, JSONObject voucherData, boolean isPurchased, Bundle args) {
        String text = rawText;
        try {
            if (text.contains("{price}") && voucherData.has("voucher_price")) {
                double price = voucherData.getDouble("voucher_price");
                // Uses the English locale with two decimals, so 12.5 becomes 12.50 on every
                // device.
                text = text.replace("{price}", String.format(Locale.ENGLISH, "%.2f", price));
            }

            if (text.contains("{trips}")) {
                if (isPurchased) {
                    int totalTrips = args.getInt("allowed_consumption");
                    int usedTrips = args.getInt("consumption_count");
                    // Remaining trips: 10 allowed and 3 used gives 7. args must be non-null in
                    // purchased mode.
                    long remainingTrips = (totalTrips - usedTrips);
                    text = text.replace("{trips}", String.valueOf(remainingTrips));
                } else {
                    if (voucherData.has("allowed_consumption")) {
                        String consumption = voucherData.getString("allowed_consumption");
                        text = text.replace("{trips}", consumption);
                    }
                }
            }

            if (text.contains("{trip_amount}") && voucherData.has("value_per_trip")) {
                double amount = voucherData.getDouble("value_per_trip");
                // Formatted in the default locale with two decimals: 3.5 becomes 3.50, or 3,50
                // where the decimal separator is a comma.
                String formatted = String.format("%.2f", amount);
                if (formatted.endsWith(".0")) {
                    formatted = formatted.replace(".0", "");
                }
                text = text.replace("{trip_amount}", formatted);
            }

            if (text.contains("{duration_in_days}")) {
                if (isPurchased) {
                    // Bundle.getInt returns 0 when duration is absent, so a missing value shows as
                    // 0 days.
                    long duration = args.getInt("duration");
                    text = text.replace("{duration_in_days}", String.valueOf(duration));
                } else {
                    if (voucherData.has("duration")) {
                        String duration = voucherData.getString("duration");
                        text = text.replace("{duration_in_days}", duration);
                    }
                }
            }

            // Filled from value_per_trip, the same source and format as {trip_amount}.
            if (text.contains("{actual_ticket_amount}") && voucherData.has("value_per_trip")) {
                double amount = voucherData.getDouble("value_per_trip");
                String formatted = String.format("%.2f", amount);
                if (formatted.endsWith(".0")) {
                    formatted = formatted.replace(".0", "");
                }
                text = text.replace("{actual_ticket_amount}", formatted);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }




}
