/*
 * Shows the details of one coupon. onCreate binds the views and, when the launching intent carries
 * a non-empty "uuid_id", starts a CouponDetailsFetcher built with this activity. populateCoupon
 * takes the coupon JSON and posts its work to a handler, and that work fills the text fields and
 * switches sections and dividers on or off based on which keys are present. populateCoupon records
 * whether each stop list exists in two flags. The details icon's click listener reads those flags
 * together with the expanded flag to decide which lists to reveal or hide.
 */
package com.obretor.commuter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;

import app.booking3.CouponDetailsFetcher;
import app.social.login.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponDetail extends BaseActivity{

    TextView titleView;
    TextView codeValueView;
    TextView couponValueView;
    TextView minPurchaseView;
    TextView validityView;
    TextView maxDiscountView;
    TextView canBeUsedView;
    LinearLayout consumedTile;
    LinearLayout noteSection;
    LinearLayout eligibleStopsLayout;
    LinearLayout notEligibleStopsLayout;
    LinearLayout routesTransportLayout;
    LinearLayout notValidLayout;
    TextView alreadyUsedView;
    TextView travelTypeView;
    TextView travelOnView;
    TextView applicableView;
    TextView validForView;
    TextView noteView;
    private FirebaseAnalytics analytics;
    /**
     * Created without a Looper argument while the activity is built, so it binds to the UI thread.
     * Runnables posted by populateCoupon therefore touch views on that thread whichever thread
     * calls it.
     */
    private Handler handler = new Handler();
    /**
     * Tracks whether the details icon currently shows the stop lists. The screen starts collapsed.
     */
    private boolean expanded = false;
    LinearLayout eligibleLayout;
    TextView eligibleTextView;
    TextView eligibleValueView;
    View eligibleView;
    View naDivider;
    /**
     * Set to true by populateCoupon only when the matching JSON array is present. The click
     * listener reads them to decide which layouts it may show.
     */
    private boolean eligibleStopsShown=false;
    private boolean notEligibleStopsShown=false;
    TextView notValidView;
    TextView eligibleStopsView;
    TextView notEligibleStopsView;
    ImageView seeDetailsIcon;
    View goodForTravelView;
    View minPurchaseCouponDivider;
    View notValidDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_detail_screen_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        super.setupToolbar(toolbar, getResources().getString(R.string.coupon_detail_title));
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(CouponDetail.this, getResources().getString(R.string.coupon_detail_screen), null);
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        titleView = findViewById(R.id.title);
        codeValueView = findViewById(R.id.code_value);
        couponValueView = findViewById(R.id.coupon_value);
        minPurchaseView = findViewById(R.id.min_purchase);
        validityView = findViewById(R.id.validity);
        maxDiscountView = findViewById(R.id.max_discount);
        canBeUsedView = findViewById(R.id.can_be_used);
        consumedTile = findViewById(R.id.consumed_tile);
        alreadyUsedView = findViewById(R.id.already_used);
        travelTypeView = findViewById(R.id.travel_type);
        travelOnView = findViewById(R.id.travel_on);
        applicableView = findViewById(R.id.applicable);
        validForView = findViewById(R.id.valid_for);
        noteSection = findViewById(R.id.note_section);
        noteView = findViewById(R.id.note);
        eligibleStopsLayout = findViewById(R.id.elg_stops_ll);
        notEligibleStopsLayout = findViewById(R.id.not_elg_stops_ll);
        seeDetailsIcon = findViewById(R.id.see_details_icon);
        eligibleStopsView = findViewById(R.id.eligible_stops);
        notEligibleStopsView = findViewById(R.id.not_eligible_stops);
        routesTransportLayout = findViewById(R.id.routes_transport_ll);
        goodForTravelView = findViewById(R.id.good_for_travel);
        notValidLayout=findViewById(R.id.not_valid_ll);
        eligibleValueView=findViewById(R.id.eligibleValue);
        eligibleTextView=findViewById(R.id.eligibleText);
        eligibleLayout=findViewById(R.id.eligibleLL);
        eligibleView=findViewById(R.id.eligibleView);
        notValidDivider=findViewById(R.id.not_valid_view);
        naDivider=findViewById(R.id.na_divider);
        minPurchaseCouponDivider = findViewById(R.id.min_purchase_coupon_divider);
        notValidView=findViewById(R.id.not_valid);
        titleView.setText(getResources().getString(R.string.coupon_detail_title));

        // uuid stays empty when there are no extras, when the key is absent, or when reading it
        // throws, and in each of those cases no fetch starts.
        String uuid = "";
        if (getIntent().getExtras() != null) {
            try {
                if (getIntent().getExtras().containsKey("uuid_id")) {
                    uuid = getIntent().getExtras().getString("uuid_id", "");
                }
            } catch (Exception e) {
            }
        }

        // With an empty uuid nothing is fetched, so the views keep their layout defaults.
        if (!uuid.isEmpty()) {

            CouponDetailsFetcher couponDetailsFetcher=new CouponDetailsFetcher(this);
            couponDetailsFetcher.fetchCouponDetails(uuid);
        }

        seeDetailsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When collapsed, a tap shows each stop list only if populateCoupon found it. When
                // expanded, a tap hides both regardless. For example, a coupon with stop_name but
                // no tp_name shows only the eligible stops on the first tap and hides them on the
                // second.
                if (!isExpanded()){
                    if(isEligibleStopsShown()){
                        eligibleStopsLayout.setVisibility(View.VISIBLE);
                    }
                    if(isNotEligibleStopsShown()){
                        notEligibleStopsLayout.setVisibility(View.VISIBLE);
                    }

                    setExpanded(true);
                }
                else {
                    eligibleStopsLayout.setVisibility(View.GONE);
                    notEligibleStopsLayout.setVisibility(View.GONE);
                    setExpanded(false);
                }
            }
        });
    }
    /**
     * Every field is written only when its key exists and is not JSON null, so absent keys leave
     * the layout's text in place. All updates share one try block, so an exception, such as a
     * wrong value type or a missing nthValue, stops the remaining updates while keeping the ones
     * already applied.
     */
    public void populateCoupon(final JSONObject json){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (json.has("coupon_name") && !json.isNull("coupon_name")) {
                        codeValueView.setText(json.getString("coupon_name"));
                    }
                    if (json.has("discount_value") && !json.isNull("discount_value")) {
                        couponValueView.setText(json.getString("discount_value"));
                    }
                    if (json.has("min_purchase") && !json.isNull("min_purchase")) {
                        minPurchaseView.setText(json.getString("min_purchase"));
                    }
                    if (json.has("coupon_validity") && !json.isNull("coupon_validity")) {
                        validityView.setText(json.getString("coupon_validity"));
                    }
                    // The multi-use branch runs only when is_multiuse is present, non-null and
                    // reads as the integer 1. Multi-use coupons format max_discount through a
                    // string resource and show the consumed tile when consumption_count exists.
                    // Other coupons show the raw max_discount and always hide the tile.
                    if (json.has("is_multiuse") && !json.isNull("is_multiuse") && json.getInt("is_multiuse") == 1) {
                        if (json.has("max_discount") && !json.isNull("max_discount")) {
                            maxDiscountView.setText(getResources().getString(R.string.coupon_detail_max_discount_value, json.getString("max_discount")));
                        }
                        if (json.has("consumption_count") && !json.isNull("consumption_count")) {
                            consumedTile.setVisibility(View.VISIBLE);
                            alreadyUsedView.setText(json.getString("consumption_count"));
                        } else {
                            consumedTile.setVisibility(View.GONE);
                        }
                    } else {
                        if (json.has("max_discount") && !json.isNull("max_discount")) {
                            maxDiscountView.setText(json.getString("max_discount"));
                        }
                        consumedTile.setVisibility(View.GONE);
                    }
                    if (json.has("consumption_allowed") && !json.isNull("consumption_allowed")) {
                        // consumption_allowed is read as an int and converted to text before it is
                        // placed in the string resource, so a non-numeric value throws and ends
                        // the update.
                        canBeUsedView.setText(getResources().getString(R.string.coupon_detail_can_be_used_value, String.valueOf(json.getInt("consumption_allowed"))));
                    }
                    if (json.has("travel_type") && !json.isNull("travel_type")) {
                        travelTypeView.setText(json.getString("travel_type"));
                    }
                    // A present nthLabel turns on the eligible row, its view and the not-valid
                    // divider, and hides naDivider. nthValue is read with getString, so it must
                    // exist alongside nthLabel.
                    if (json.has("nthLabel") && !json.isNull("nthLabel")) {
                        eligibleLayout.setVisibility(View.VISIBLE);
                        eligibleView.setVisibility(View.VISIBLE);
                        notValidDivider.setVisibility(View.VISIBLE);
                        eligibleTextView.setText(json.getString("nthLabel"));
                        eligibleValueView.setText(json.getString("nthValue"));
                        naDivider.setVisibility(View.GONE);
                    } else {
                        eligibleLayout.setVisibility(View.GONE);
                        eligibleView.setVisibility(View.GONE);
                        naDivider.setVisibility(View.VISIBLE);
                    }
                    // A blackout date shows naDivider again even when the nthLabel branch hid it,
                    // and it leaves notValidLayout's visibility as the layout set it. Without a
                    // blackout date, the not-valid layout is hidden. Its divider is hidden only if
                    // nthLabel did not turn it on. For example, nthLabel present and blackoutDate
                    // absent gives a visible divider, a hidden naDivider and a hidden
                    // notValidLayout.
                    if (json.has("blackoutDate") && !json.isNull("blackoutDate")) {
                        notValidView.setText(json.getString("blackoutDate"));
                        naDivider.setVisibility(View.VISIBLE);

                    } else {
                        notValidLayout.setVisibility(View.GONE);
                        if(!(json.has("nthLabel") && !json.isNull("nthLabel")))
                            notValidDivider.setVisibility(View.GONE);
                    }
                    if (json.has("travel_validity") && !json.isNull("travel_validity")) {
                        travelOnView.setText(json.getString("travel_validity"));
                    }
                    if (json.has("applicable_on") && !json.isNull("applicable_on")) {
                        applicableView.setText(json.getString("applicable_on"));
                    }
                    if (json.has("valid_for") && !json.isNull("valid_for")) {
                        validForView.setText(json.getString("valid_for"));
                    }
                    // The routes section is shown when either list exists. Each missing list hides
                    // its own layout and shows the good-for-travel view. When both are missing,
                    // the whole section is hidden instead.
                    if ((json.has("stop_name") && !json.isNull("stop_name")) ||
                            (json.has("tp_name") && !json.isNull("tp_name"))) {
                        routesTransportLayout.setVisibility(View.VISIBLE);
                        if (json.has("stop_name") && !json.isNull("stop_name")) {
                            String stopNameValue="";
                            JSONArray stopArray = json.getJSONArray("stop_name");
                            StringBuilder stopBuilder = new StringBuilder();
                            // Joins entries one per line, e.g. ["A","B"] becomes "A\nB". An empty
                            // array gives an empty string.
                            for(int i = 0; i < stopArray.length(); i++) {
                                stopBuilder.append(stopArray.getString(i)).append("\n");
                            }
                            // drop the trailing line break
                            stopNameValue = stopBuilder.length() > 0 ? stopBuilder.substring(0, stopBuilder.length() - 1) : "";
                            eligibleStopsView.setText(stopNameValue);
                            // Marks the list as available for the details icon. The layout itself
                            // is not made visible here.
                            setEligibleStopsShown(true);
                        } else {
                            eligibleStopsLayout.setVisibility(View.GONE);
                            goodForTravelView.setVisibility(View.VISIBLE);
                        }

                        if (json.has("tp_name") && !json.isNull("tp_name")) {
                            String tpNameValue="";
                            JSONArray tpNameArray = json.getJSONArray("tp_name");
                            StringBuilder tpNameBuilder = new StringBuilder();
                            for(int i = 0; i < tpNameArray.length(); i++) {
                                tpNameBuilder.append(tpNameArray.getString(i)).append("\n");
                            }
                            // The same join as the stop list. An empty tp_name array gives an
                            // empty string in the same way.
                            tpNameValue = tpNameBuilder.length() > 0 ? tpNameBuilder.substring(0, tpNameBuilder.length() - 1) : "";
                            notEligibleStopsView.setText(tpNameValue);
                            setNotEligibleStopsShown(true);
                        } else {
                            notEligibleStopsLayout.setVisibility(View.GONE);
                            goodForTravelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        routesTransportLayout.setVisibility(View.GONE);
                        goodForTravelView.setVisibility(View.VISIBLE);
                    }
                    // Reached only when no earlier step threw. In that case the note section ends
                    // up hidden whatever the JSON contains.
                    noteSection.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isEligibleStopsShown() {
        return eligibleStopsShown;
    }

    private boolean isNotEligibleStopsShown() {
        return notEligibleStopsShown;
    }

    private boolean isExpanded() {
        return expanded;
    }

    private void setEligibleStopsShown(boolean b) {
        eligibleStopsShown=b;
    }

    private void setNotEligibleStopsShown(boolean b) {
        notEligibleStopsShown=b;
    }

    private void setExpanded(boolean b) {
        expanded=b;
    }
}
