/*
 * Displays the details of one voucher identified by a uuid_id intent extra. onCreate binds every
 * view, sets up the toolbar and reports the screen to Firebase Analytics. When the uuid is
 * non-empty, it passes it to CouponDetailsFetcher. showVoucherDetails is public, takes a details
 * JSON and writes each field only when its key exists and is non-null, so views keep their layout
 * text for absent keys. The discount type decides whether the percentage tile is shown, and the
 * multiuse flag decides whether the consumed-count tile is shown.
 */
package com.obretor.commuter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;

import app.social.login.BaseActivity;
import app.booking3.CouponDetailsFetcher;

import org.json.JSONObject;

public class VoucherDetail extends BaseActivity {

    TextView title;
    TextView voucherCode;
    TextView voucherValue;
    TextView voucherValidity;
    TextView canBeUsed;
    TextView perTicketValue;
    TextView perTicketLabel;
    TextView minPurchase;
    TextView maxDiscount;
    TextView alreadyUsed;
    TextView travelType;
    TextView travelValidity;
    TextView applicableOn;
    TextView validFor;
    TextView note;
    LinearLayout consumedTile;
    LinearLayout percentageTile;
    LinearLayout noteSection;
    private FirebaseAnalytics analytics;
    /**
     * Created with the activity, so it is bound to the main thread's looper, and everything posted
     * through it from showVoucherDetails runs on the UI thread.
     */
    private Handler handler = new Handler();


    public void showVoucherDetails(JSONObject detailsJson) {
        // All view updates are posted rather than run inline, so showVoucherDetails may be called
        // from any thread. The JSON is read when the runnable runs, not when the method is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stays null when discount_type is missing or null. The comparison below is
                    // written as "per".equalsIgnoreCase(discountType), so a null value simply
                    // falls into the non-percentage branch.
                    String discountType = null;

                    if (detailsJson.has("discount_type") && !detailsJson.isNull("discount_type")) {
                        discountType = detailsJson.getString("discount_type");
                    }

                    if (detailsJson.has("coupon_name") && !detailsJson.isNull("coupon_name")) {
                        voucherCode.setText(detailsJson.getString("coupon_name"));
                    }
                    if (detailsJson.has("paid_amount") && !detailsJson.isNull("paid_amount")) {
                        voucherValue.setText(detailsJson.getString("paid_amount"));
                    }
                    if (detailsJson.has("discount_value") && !detailsJson.isNull("discount_value")) {
                        perTicketValue.setText(detailsJson.getString("discount_value"));
                    }

                    // Only the value "per", in any case, counts as a percentage voucher: it
                    // switches the label and shows the tile with minimum purchase and maximum
                    // discount. Anything else, including a missing type, hides that tile.
                    if ("per".equalsIgnoreCase(discountType)) {
                        perTicketLabel.setText(getResources().getString(R.string.voucher_detail_percentage_ticket_value));
                        percentageTile.setVisibility(View.VISIBLE);
                        if (detailsJson.has("min_purchase") && !detailsJson.isNull("min_purchase")) {
                            minPurchase.setText(detailsJson.getString("min_purchase"));
                        }
                        if (detailsJson.has("max_discount") && !detailsJson.isNull("max_discount")) {
                            maxDiscount.setText(detailsJson.getString("max_discount"));
                        }
                    } else {
                        perTicketLabel.setText(getResources().getString(R.string.voucher_detail_per_ticket_value));
                        percentageTile.setVisibility(View.GONE);
                    }
                    if (detailsJson.has("coupon_validity") && !detailsJson.isNull("coupon_validity")) {
                        voucherValidity.setText(detailsJson.getString("coupon_validity"));
                    }
                    // getInt accepts a number or a numeric string, but a non-numeric is_multiuse
                    // throws, and the catch below then skips every remaining field. The consumed
                    // tile appears only when is_multiuse is 1 and consumption_count is present.
                    if (detailsJson.has("is_multiuse") && !detailsJson.isNull("is_multiuse") && detailsJson.getInt("is_multiuse") == 1) {

                        if (detailsJson.has("consumption_count") && !detailsJson.isNull("consumption_count")) {
                            consumedTile.setVisibility(View.VISIBLE);
                            alreadyUsed.setText(detailsJson.getString("consumption_count"));
                        } else {
                            consumedTile.setVisibility(View.GONE);
                        }
                    } else {
                        if (detailsJson.has("discount_value") && !detailsJson.isNull("discount_value")) {
                            perTicketValue.setText(detailsJson.getString("discount_value"));
                        }
                        consumedTile.setVisibility(View.GONE);
                    }
                    if (detailsJson.has("consumption_allowed") && !detailsJson.isNull("consumption_allowed")) {
                        // consumption_allowed is read as an int and inserted into a formatted
                        // string resource. For example, 3 becomes "3" inside the can-be-used text.
                        // A non-integer value throws and ends the update at this point.
                        canBeUsed.setText(getResources().getString(R.string.coupon_detail_can_be_used_value, String.valueOf(detailsJson.getInt("consumption_allowed"))));
                    }

                    if (detailsJson.has("travel_type") && !detailsJson.isNull("travel_type")) {
                        travelType.setText(detailsJson.getString("travel_type"));
                    }
                    if (detailsJson.has("travel_validity") && !detailsJson.isNull("travel_validity")) {
                        travelValidity.setText(detailsJson.getString("travel_validity"));
                    }
                    if (detailsJson.has("applicable_on") && !detailsJson.isNull("applicable_on")) {
                        applicableOn.setText(detailsJson.getString("applicable_on"));
                    }
                    if (detailsJson.has("valid_for") && !detailsJson.isNull("valid_for")) {
                        validFor.setText(detailsJson.getString("valid_for"));
                    }
                    // The note section is hidden whatever the JSON contains.
                    noteSection.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_detail_screen_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        super.setupToolbar(toolbar, getResources().getString(R.string.voucher_detail_title));
        analytics = FirebaseAnalytics.getInstance(this);
        // Reports this screen to Firebase Analytics under the voucher_detail_screen string.
        analytics.setCurrentScreen(this, getResources().getString(R.string.voucher_detail_screen), null);

        toolbar.setNavigationIcon(R.drawable.arrow_green);
        title = findViewById(R.id.title);
        voucherCode = findViewById(R.id.voucher_code);
        voucherValue = findViewById(R.id.voucher_value);
        voucherValidity = findViewById(R.id.voucher_validity);
        travelValidity = findViewById(R.id.voucher_travel_date);
        perTicketValue = findViewById(R.id.per_ticket_value);
        perTicketLabel = findViewById(R.id.per_ticket_label);
        minPurchase = findViewById(R.id.min_purchase);
        maxDiscount = findViewById(R.id.max_discount);
        canBeUsed = findViewById(R.id.voucher_can_be_used);
        consumedTile = findViewById(R.id.voucher_consumed_tile);
        percentageTile = findViewById(R.id.percentage_voucher_tile);
        alreadyUsed = findViewById(R.id.voucher_already_used);
        travelType = findViewById(R.id.voucher_travel_type);
        applicableOn = findViewById(R.id.voucher_applicable);
        validFor = findViewById(R.id.voucher_valid_for);
        noteSection = findViewById(R.id.note_section);
        note = findViewById(R.id.note);
        title.setText(getResources().getString(R.string.voucher_detail_title));
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("uuid_id")) {
                    String uuid = extras.getString("uuid_id", "");
                    // The fetch starts only for a non-empty uuid_id. Otherwise the screen keeps
                    // its layout defaults and showVoucherDetails is never reached from here.
                    if (!uuid.isEmpty()) {
                        CouponDetailsFetcher couponDetailsFetcher = new CouponDetailsFetcher(this);
                        couponDetailsFetcher.fetchCouponDetails(uuid);
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
