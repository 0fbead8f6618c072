/*
 * Shows the summary screen for buying a voucher. The voucher JSON arrives in the launching intent
 * and sets the price and description. A coupon can be checked against the server, and stored
 * wallet credit can be deducted before the user moves on to PaymentScreenActivity. All of these
 * steps share the payableAmount field, which is also the displayed total. onCreate must call
 * bindViews first, so that voucherPrice is set. Next, updateTotals adds that price to the total,
 * and then loadWalletState may deduct credit. The coupon handlers and the credit toggle later
 * rebuild the total from voucherPrice, totalDiscount and creditUsed, rather than editing it step
 * by step.
 */
package com.obretor.commuter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import app.util.AppUtils;
import app.util.AnalyticsTracker;

import app.data.CommuterContract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.booking3.WalletOtpRequester;
import app.booking3.ValidateCouponTask;

import org.json.JSONObject;

/**
 * Activity for the voucher payment summary. Apart from the views, its state is a few plain fields:
 * price, running total, coupon discount and ids, and wallet figures. Every handler runs on the
 * main thread and reads and writes these fields directly.
 */
public class WalletPaymentSummary extends BaseActivity {

    private FirebaseAnalytics analytics;

    TextView privacyPolicyView;

    TextView membershipAmountView;
    TextView resultantAmountView;
    TextView voucherDescription;
    TextView payNowView;

    EditText couponEditText;
    ImageView editCouponIcon;
    LinearLayout couponValidityLayout;
    ImageView couponAppliedCheck;
    RelativeLayout couponField;
    RelativeLayout membershipAmountSection;
    TextView couponValidityError;
    TextView enterCouponHeader;
    TextView applyText;
    TextView totalDiscountAmount;
    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can inflate
        // vector drawables from resources on this screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Taken from the voucher JSON's "price" key in bindViews. It stays 0 when that key or the
     * extras are absent, and the total-rebuild paths then leave the total alone.
     */
    double voucherPrice;
    /**
     * Running total shown in resultantAmountView. It starts at 0 and gains voucherPrice once in
     * updateTotals. After that, discounts and credit reduce it, and it is sent to the payment
     * screen as "resultantAmount".
     */
    double payableAmount;

    // Credits
    ImageView creditStatusIcon;
    TextView creditAmountTitle;
    TextView creditAmountCreditTitle;
    TextView creditAmountPrice;
    TextView creditTicketAmount;
    TextView creditEnableOption;
    RelativeLayout creditClickableLayout;
    View creditSection;
    View creditSectionDivider;

    //user enter coupon
    String couponCode = "";
    //resultant coupon amount
    double totalDiscount;
    String couponId = "";
    JSONObject voucherDetail;

    /**
     * Request code passed to startActivityForResult for the activation popup. onActivityResult
     * does not compare it, so any returning result is handled the same way.
     */
    final int activationRequestCode = 1181;

    CouponTextWatcher couponTextWatcher = new CouponTextWatcher();

    /**
     * Keeps couponCode in step with the coupon box and decides when Apply is shown. For example,
     * "ABC12" has 5 characters and hides Apply, while "ABC123" has 6 and shows it. Any edit also
     * hides the previous valid or invalid message.
     */
    class CouponTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            couponValidityLayout.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // The 15-character filter is attached only once the text reaches 15. From then on it
            // stops further typing from making the code longer.
            if (text.length() >= 6) {
                applyText.setVisibility(View.VISIBLE);
                if (text.length() >= 15)
                    editable.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            } else {
                applyText.setVisibility(View.GONE);
            }
            // couponCode is copied on every change, including the empty text set by the edit icon,
            // so validateCoupon always sends what is currently in the box.
            couponCode = editable.toString();
            couponValidityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the summary views and wires the coupon header, Apply and edit-coupon listeners. It
     * then reads the voucher from the "voucher_detail" extra, fills voucherPrice and the
     * description, and finally binds the credit section views. It must run before updateTotals and
     * loadWalletState, which use these fields and views.
     */
    private void bindViews() {
        membershipAmountSection = (RelativeLayout) findViewById(R.id.membership_amount_section);
        membershipAmountView = (TextView) findViewById(R.id.membership_amount);
        voucherDescription = (TextView) findViewById(R.id.voucher_desc);
        resultantAmountView = (TextView) findViewById(R.id.resultant_amount);
        privacyPolicyView = (TextView) findViewById(R.id.privacy_policy);
        payNowView = (TextView) findViewById(R.id.pay_now);
        couponField = (RelativeLayout) findViewById(R.id.coupon_field);
        couponValidityError = (TextView) findViewById(R.id.coupan_validity_error);
        enterCouponHeader = (TextView) findViewById(R.id.enter_coupon_header_tv);
        couponEditText = (EditText) findViewById(R.id.apply_coupon_edittext);
        editCouponIcon = (ImageView) findViewById(R.id.edit_coupan_icon);
        applyText = (TextView) findViewById(R.id.apply_text);
        couponEditText.addTextChangedListener(couponTextWatcher);
        totalDiscountAmount = (TextView) findViewById(R.id.total_discount_amount);
        couponValidityLayout = (LinearLayout) findViewById(R.id.coupon_validity_ll);
        couponAppliedCheck = (ImageView) findViewById(R.id.coupon_applied_check_iv);

        // Tapping the header only ever reveals the coupon field; nothing in this listener hides it
        // again.
        enterCouponHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (couponField.getVisibility() == View.GONE) {
                    couponField.setVisibility(View.VISIBLE);
                }
            }
        });

        applyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (applyText.getVisibility() == View.GONE) {
                    applyText.setVisibility(View.VISIBLE);
                }
                //validating coupon code length
                if (couponCode == null || couponCode.length() > 15) {
                    Toast.makeText(WalletPaymentSummary.this, getResources().getString(R.string.invalid_coupon_text), Toast.LENGTH_SHORT).show();
                } else {
                    //validating coupon
                    validateCoupon();
                }


            }
        });

        // Removes the current coupon, whether it was accepted or rejected, and makes the box
        // editable again. The total is rebuilt only when a discount was applied. For example, with
        // a price of 10, a discount of 2.50 and credit of 3 in use, the total goes back to 10 and
        // then to 7.00 after credit.
        editCouponIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                couponValidityLayout.setVisibility(View.GONE);
                couponAppliedCheck.setVisibility(View.GONE);
                if (totalDiscount != 0) {
                    // This undoes an applied coupon. The total is rebuilt from voucherPrice, and
                    // credit is applied again only when it is in use.
                    payableAmount = voucherPrice;
                    if (creditUsed) updateCreditUsage(true);
                    // Rounds half-up to two decimals through BigDecimal, so the stored total
                    // matches the two-decimal text shown. For example, 7.005 becomes 7.01.
                    payableAmount = BigDecimal.valueOf(payableAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    String payable = "$" + String.format(Locale.ENGLISH, "%.2f", payableAmount);
                    resultantAmountView.setText(payable);
                }
                couponCode = "";
                couponId = "";
                // Clearing the box fires the watcher, which sets couponCode to "" again and hides
                // Apply, because the length 0 is under 6.
                couponEditText.setText("");
                editCouponIcon.setVisibility(View.GONE);
                couponEditText.setEnabled(true);
                couponEditText.setClickable(true);
                // totalDiscount is reset only after the total has been rebuilt. Any later
                // updateCreditUsage(false) call then starts from the full voucherPrice.
                totalDiscount = 0;
                String total = AppUtils.formatPrice(totalDiscount);
                totalDiscountAmount.setText(total);


            }
        });

        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The extra holds the voucher as a JSON string. Without it, voucherDetail stays
                // null and voucherPrice stays 0.
                String voucherDetailData = bundle.getString("voucher_detail", null);
                if (voucherDetailData != null) {
                    voucherDetail = new JSONObject(voucherDetailData);
                    if (voucherDetail.has("price")) {
                        voucherPrice = voucherDetail.getDouble("price");
                    }

                    // The map stays empty when there is no "voucher_description" key, so the check
                    // below falls through to the "tnc" text.
                    Map<String, String> descriptions = new HashMap<>();
                    if (voucherDetail.has("voucher_description")) {
                        descriptions = new AppUtils().parseVoucherDescription(voucherDetail);
                    }

                    // The landing description is preferred. Its templates are filled in from the
                    // voucher JSON first, and then it is rendered as HTML. "tnc" is used only when
                    // the landing description is absent.
                    if (descriptions.containsKey("landing_description_not_purchased")) {
                        String landingDescription = (String) descriptions.get("landing_description_not_purchased");
                        String replacedDescription = new AppUtils().replaceTemplates(landingDescription, voucherDetail, null, false, false);

                        Spanned description;

                        // API 24 and later need the flags overload of Html.fromHtml. Older devices
                        // use the single-argument form, which is all they have.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            description = Html.fromHtml(replacedDescription, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            description = Html.fromHtml(replacedDescription);
                        }
                        CharSequence charSequence = new AppUtils().trimTrailingWhitespace(description);
                        voucherDescription.setText(charSequence);
                    } else if (voucherDetail.has("tnc")) {
                        String tnc = voucherDetail.getString("tnc");
                        Spanned description;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            description = Html.fromHtml(tnc, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            description = Html.fromHtml(tnc);
                        }
                        CharSequence charSequence = new AppUtils().trimTrailingWhitespace(description);
                        voucherDescription.setText(charSequence);
                    }
                }
            }

            creditStatusIcon = (ImageView) findViewById(R.id.credit_status);
            creditAmountTitle = (TextView) findViewById(R.id.credit_amount_title);
            creditAmountCreditTitle = (TextView) findViewById(R.id.credit_amount_credit_title);
            creditAmountPrice = (TextView) findViewById(R.id.credit_amount_price);
            creditTicketAmount = (TextView) findViewById(R.id.credit_tkt_amount);
            creditEnableOption = (TextView) findViewById(R.id.credit_enable_option);
            creditClickableLayout = (RelativeLayout) findViewById(R.id.credit_clickable_layout);
            creditSection = findViewById(R.id.credit_section);
            creditSectionDivider = findViewById(R.id.credit_section_divider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a coupon reply. The box is locked and the edit icon shown whatever the outcome, so
     * the edit icon is the only way to try another code. A "statusCode" of 200 applies the coupon,
     * and any other value shows the error. If "statusCode" is missing, getInt throws: the box
     * stays locked and Apply stays visible.
     */
    public void onCouponResponse(JSONObject response) {
        try {
            Log.d("#VoucherPaymentTag", "response = " + response);
            editCouponIcon.setVisibility(View.VISIBLE);
            couponEditText.setEnabled(false);
            couponEditText.setClickable(false);
            if (response.getInt("statusCode") == 200) {
                //Applying coupon
                handleCouponApplied(response);
                couponEditText.clearFocus();
            } else {
                handleCouponError(response);
                hideKeyboard();
            }
            applyText.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps "coupon_id" for the payment screen when the reply includes it. It then shows the
     * applied message in green and passes the reply to applyDiscount to change the total.
     */
    private void handleCouponApplied(JSONObject response) {
        try {
            if (response.has("coupon_id")) {
                couponId = response.getString("coupon_id");
            }
            couponValidityLayout.setVisibility(View.VISIBLE);
            couponValidityError.setText(getString(R.string.coupon_applied_text));
            couponValidityError.setTextColor(Color.parseColor("#55AC70"));
            applyDiscount(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any earlier discount, shows the reply's "errorMsg" in red when present, and makes the
     * total reflect the undiscounted price again.
     */
    private void handleCouponError(JSONObject response) {
        try {
            totalDiscount = 0;
            String total = AppUtils.formatPrice(totalDiscount);
            totalDiscountAmount.setText(total);
            if (response.has("errorMsg")) {
                couponValidityLayout.setVisibility(View.VISIBLE);
                couponValidityError.setText(response.getString("errorMsg"));
                couponValidityError.setTextColor(Color.parseColor("#EB3D2F"));
            }

            // totalDiscount was set to 0 above, so this resets the total to the full voucher price
            // before credit is applied again in its current on or off state.
            if (walletBalance >= voucherPrice) {
                payableAmount = voucherPrice - totalDiscount;
                updateCreditUsage(creditUsed);
            } else if (voucherPrice > 0 && payableAmount == 0) {
                payableAmount += voucherPrice;
                String payable = "$" + String.format(Locale.ENGLISH, "%.2f", payableAmount);
                resultantAmountView.setText(payable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the reply has "total_discount". Otherwise it stores the discount, shows
     * it with a leading minus when it is non-zero, and recomputes the total.
     */
    private void applyDiscount(JSONObject response) {
        try {
            if (response.has("total_discount")) {
                totalDiscount = response.getDouble("total_discount");
                String discount = totalDiscount != 0.0D ? "-" : "";
                discount = discount + AppUtils.formatPrice(totalDiscount);
                totalDiscountAmount.setText(discount);
                // When the wallet covers the price, the total is rebuilt from voucherPrice and
                // credit is applied again in its current on or off state. Otherwise the total is
                // rebuilt the same way, for example 10 - 2.5 = 7.50 before credit.
                if (walletBalance >= voucherPrice) {
                    payableAmount = voucherPrice - totalDiscount;
                    updateCreditUsage(creditUsed);
                } else {
                    payableAmount = voucherPrice - totalDiscount;
                    updateCreditUsage(creditUsed);
                    // Only this branch rounds and rewrites the total text, replacing the text that
                    // updateCreditUsage just set with the same value at two decimals.
                    payableAmount = BigDecimal.valueOf(payableAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    String payable = "$" + String.format(Locale.ENGLISH, "%.2f", payableAmount);
                    resultantAmountView.setText(payable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds voucherPrice to the total a single time, and only when the price is positive. It
     * depends on running exactly once after bindViews: a second call would count the price twice.
     * For example, a price of 12.5 gives a total of 0 + 12.5, shown as "$12.50". A price of 0
     * shows "$0.00" and leaves the membership row as the layout sets it.
     */
    private void updateTotals() {
        try {
            if (voucherPrice > 0.0) {
                payableAmount += voucherPrice;
                membershipAmountSection.setVisibility(View.VISIBLE);
                membershipAmountView.setText(String.format(Locale.US, "$%.2f", voucherPrice));
            }
            resultantAmountView.setText(String.format(Locale.US, "$%.2f", payableAmount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the validation request from the typed code and the voucher's id and price, read as
     * strings. If voucherDetail is null or either key is missing, the exception is caught and no
     * request is sent.
     */
    private void validateCoupon() {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("coupon_code", couponCode);
            requestData.put("voucher_id", voucherDetail.getString("voucher_id"));
            requestData.put("voucher_amount", voucherDetail.getString("price"));
            requestData.put("client_id", 2);
            (new ValidateCouponTask(this)).validateCoupon(requestData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.wallet_payment_summary);
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        super.setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(getResources().getString(R.string.wallet_payment_summary_title));

        analytics.setCurrentScreen(this, getResources().getString(R.string.payment_summary_title), null);

        // This order is required. bindViews sets voucherPrice, updateTotals turns it into the
        // starting total, and loadWalletState, at the end of this method, may then deduct credit
        // from that total.
        bindViews();
        updateTotals();

        // The link is hidden, but its click listener is still attached below.
        privacyPolicyView.setVisibility(View.GONE);

        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The same "source" value goes into a map for CleverTap and a Bundle for
                    // Firebase, because each library takes its own container type.
                    Map<String, Object> properties = new HashMap<>();
                    Bundle params = new Bundle();

                    properties.put("source", getString(R.string.analytics_tnc_payment));
                    params.putString("source", getString(R.string.analytics_tnc_payment));
                    //Firebase
                    analytics.logEvent(getString(R.string.analytics_terms_conditions), params);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_terms_conditions), properties);

                    Intent intent = new Intent(WalletPaymentSummary.this, WebViewActivity.class);
                    intent.putExtra("url", "brokeragetermsandconditions");
                    intent.putExtra("title", getResources().getString(R.string.brokerage_tnc_text));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Hides the keyboard and logs the continue event before leaving the screen. Because
        // logging runs first, it sees the total and credit state that are about to be sent.
        payNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                logPaymentContinueEvent();
                openPaymentScreen();
            }
        });

        new AppUtils().hideKeyboard(WalletPaymentSummary.this);
        //Credit details
        loadWalletState();
    }

    /**
     * True while wallet credit is deducted from the total. The coupon handlers read it to decide
     * whether credit should be deducted again after they rebuild the total.
     */
    boolean creditUsed;
    /**
     * Read from preferences as a float. It is compared directly with the double voucherPrice and
     * subtracted from the double total.
     */
    float walletBalance = 0;
    int walletActive = 0;
    boolean isGuestLogin = false;
    String guestEmail;
    boolean guestEmailAvailable = false;
    int guestMedium = 0;

    String userEmail = null;
    long userId = 0;

    /**
     * Reads the user id, guest flags and wallet figures from preferences, then sets up the credit
     * section in one of four ways. With no balance, the section is hidden. A signed-in user with
     * active credit gets it deducted at once. A signed-in user with inactive credit sees an
     * activate link. A guest with a stored email sees a login or sign-up prompt. When a prompt is
     * shown, it also looks up the user's email.
     */
    void loadWalletState() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            userId = sharedPreferences.getLong("user_id", 0);
            if (sharedPreferences.contains("isGuestLogin")) {
                isGuestLogin = sharedPreferences.getBoolean("isGuestLogin", false);
            }
            if (sharedPreferences.contains("guestEmail")) {
                guestEmail = sharedPreferences.getString("guestEmail", null);
            }
            if (sharedPreferences.contains("walletBalance")) {
                walletBalance = sharedPreferences.getFloat("walletBalance", 0F);
            }
            if (sharedPreferences.contains("isWalletActive")) {
                walletActive = sharedPreferences.getInt("isWalletActive", 0);
            }
            if (sharedPreferences.contains("guestMedium")) {
                guestMedium = sharedPreferences.getInt("guestMedium", 0);
            }
            // True only for a guest login that has a stored email. Such users can see the credit
            // but cannot toggle it.
            guestEmailAvailable = isGuestLogin && guestEmail != null;

            String loginEvent = null;

            SpannableString options = null;

            if (walletBalance > 0) {
                creditSection.setVisibility(View.VISIBLE);
                creditSectionDivider.setVisibility(View.VISIBLE);

                if (!guestEmailAvailable) {
                    if (walletActive > 0) {
                        creditStatusIcon.setVisibility(View.VISIBLE);
                        creditStatusIcon.setImageResource(R.drawable.ic_checked_obretor_credits);
                        creditStatusIcon.setTag(R.drawable.ic_checked_obretor_credits);
                        creditAmountCreditTitle.setVisibility(View.GONE);
                        creditAmountPrice.setVisibility(View.VISIBLE);
                        creditEnableOption.setVisibility(View.GONE);

                        // Deducts the credit at once. For example, a total of 10 with a balance of
                        // 4 shows "-$4.00" and leaves 6.00.
                        updateCreditUsage(true);

                    } else {
                        // Credit is non-active
                        options = new SpannableString(getString(R.string.wallet_activate_text));
                        // Balance is available
                        loginEvent = "activate";
                        creditStatusIcon.setVisibility(View.GONE);
                        creditStatusIcon.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                        creditStatusIcon.setTag(R.drawable.ic_unchecked_obretor_credits);
                        creditAmountCreditTitle.setVisibility(View.VISIBLE);

                        // The balance is formatted with Locale.US so the decimal separator is
                        // always a dot, and it is then placed into the localized string resource.
                        String balance = String.format(Locale.US, "$%.2f", walletBalance);
                        String balanceText = getString(R.string.credit_amount_title_credit_text, balance);
                        creditAmountCreditTitle.setText(balanceText);

                        creditAmountPrice.setVisibility(View.GONE);
                        creditEnableOption.setVisibility(View.VISIBLE);
                    }

                    creditAmountTitle.setText(getString(R.string.credit_amount_title_text));
                    // Toggles credit on and off. The icon's tag holds the drawable id that is
                    // shown, and that tag is the only record of the current state. Turning credit
                    // off calls updateCreditUsage(false), which rebuilds the total as voucherPrice
                    // minus totalDiscount.
                    creditClickableLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (walletBalance > 0 && !guestEmailAvailable) {
                                // The tag has been set to an Integer drawable id in every branch
                                // above, so this cast and comparison can always read it.
                                if ((int) creditStatusIcon.getTag() == R.drawable.ic_checked_obretor_credits) {
                                    creditStatusIcon.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                                    creditStatusIcon.setTag(R.drawable.ic_unchecked_obretor_credits);

                                    creditAmountCreditTitle.setVisibility(View.VISIBLE);
                                    String balance = String.format(Locale.US, "$%.2f", walletBalance);
                                    String balanceText = String.format(getString(R.string.credit_amount_title_credit_text), balance);
                                    creditAmountCreditTitle.setText(balanceText);

                                    creditAmountPrice.setVisibility(View.GONE);
                                    updateCreditUsage(false);
                                } else {
                                    creditStatusIcon.setImageResource(R.drawable.ic_checked_obretor_credits);
                                    creditStatusIcon.setTag(R.drawable.ic_checked_obretor_credits);

                                    creditAmountCreditTitle.setVisibility(View.GONE);
                                    creditAmountPrice.setVisibility(View.VISIBLE);
                                    updateCreditUsage(true);
                                }
                            }
                        }
                    });

                } else {
                    creditStatusIcon.setVisibility(View.GONE);
                    creditStatusIcon.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                    creditStatusIcon.setTag(R.drawable.ic_unchecked_obretor_credits);

                    creditAmountCreditTitle.setVisibility(View.GONE);
                    creditAmountPrice.setVisibility(View.GONE);
                    creditEnableOption.setVisibility(View.VISIBLE);
                    creditAmountTitle.setText(getString(R.string.wallet_credit_available_text));
                    if (walletActive > 0) {
                        options = new SpannableString(getString(R.string.wallet_login_activated_text));
                        loginEvent = "login";
                    } else {
                        // User is guest
                        if (guestMedium == 2) {
                            options = new SpannableString(getString(R.string.wallet_signup_to_activate_text));
                            loginEvent = "signup";
                        } else {
                            options = new SpannableString(getString(R.string.wallet_login_to_activate_text));
                            loginEvent = "login";
                        }
                    }
                }
            } else {
                creditSection.setVisibility(View.GONE);
                creditSectionDivider.setVisibility(View.GONE);

                creditStatusIcon.setVisibility(View.GONE);
                creditStatusIcon.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                creditStatusIcon.setTag(R.drawable.ic_unchecked_obretor_credits);

                creditAmountCreditTitle.setVisibility(View.GONE);
                creditAmountPrice.setVisibility(View.GONE);

                creditEnableOption.setVisibility(View.GONE);
            }

            if (options != null) {
                // The whole prompt is underlined. The tag stores the event name, and the click
                // listener reads it back later.
                options.setSpan(new UnderlineSpan(), 0, options.length(), 0);
                creditEnableOption.setText(options);
                creditEnableOption.setTag(loginEvent);

                // Finds the user's row by _id in the commuters provider and reads "email" from the
                // first row. If there is no row, userEmail stays null. The cursor is closed in
                // both cases.
                String selection = "_id=" + userId;
                Cursor userCursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, selection, null, null);
                if (userCursor != null && userCursor.moveToFirst()) {
                    userEmail = userCursor.getString(userCursor.getColumnIndexOrThrow("email"));
                }
                if (userCursor != null) userCursor.close();

                creditEnableOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is read from the clicked view when it is tapped. Only "activate"
                        // starts an OTP request, while "login" and "signup" prompts do nothing
                        // when tapped here.
                        String loginEvent = v.getTag().toString();
                        if (loginEvent.equalsIgnoreCase("activate")) {
                            //activate in wallet
                            new WalletOtpRequester(WalletPaymentSummary.this).requestOtp(null);
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the activation popup with the email looked up in loadWalletState and the name of this
     * screen, waits for its result, and logs that the popup was opened.
     */
    public void openWalletActivation() {
        Intent intent = new Intent(WalletPaymentSummary.this, WalletActivationPopup.class);
        intent.putExtra("userEmail", userEmail);
        intent.putExtra("screen_name", "WalletPaymentSummary");

        startActivityForResult(intent, activationRequestCode);

        new AnalyticsTracker(WalletPaymentSummary.this).logOpenActivationPopup();
    }

    /**
     * Reloads the wallet state after any returning activity. Result code 5 with the wallet still
     * inactive asks for a new OTP.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        loadWalletState();
        if (resultCode == 5) {
            if (walletActive < 1) {
                new WalletOtpRequester(this).requestOtp(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With true, the credit is deducted from the current total. If the total is larger than the
     * balance, the whole balance is used. For example, a total of 10 with a balance of 4 leaves
     * 6.00. Otherwise the credit covers everything: a total of 7.50 with a balance of 10 shows
     * "-$7.50" and leaves $0.00. With false, the total is rebuilt as voucherPrice minus
     * totalDiscount. Callers passing true must reset the total first, because it is reduced from
     * its current value.
     */
    void updateCreditUsage(boolean status) {
        if (status) {
            if ((payableAmount - walletBalance) > 0.0) {
                String balance = "-$" + String.format(Locale.US, "%.2f", walletBalance);
                creditAmountPrice.setText(balance);

                String payable = "$" + String.format(Locale.US, "%.2f", (payableAmount - walletBalance));
                payableAmount = (payableAmount - (double) walletBalance);
                resultantAmountView.setText(payable);
            } else {

                String balance = "-$" + String.format(Locale.US, "%.2f", payableAmount);
                creditAmountPrice.setText(balance);

                payableAmount = 0.00D;
                resultantAmountView.setText("$0.00");
            }
            creditUsed = true;
        } else {
            double discount = totalDiscount;
            // With no positive price there is nothing to rebuild from, so the current total is
            // shown as it is.
            if (voucherPrice > 0.0) {
                payableAmount = (voucherPrice - discount);
            }
            String payable = "$" + String.format(Locale.US, "%.2f", payableAmount);
            resultantAmountView.setText(payable);
            creditUsed = false;
        }
    }

    /**
     * Disables Pay now before starting the payment screen so a second tap cannot open it twice.
     * onResume enables the button again, and so does the catch below if building the intent fails.
     */
    private void openPaymentScreen() {
        try {
            payNowView.setEnabled(false);
            payNowView.setClickable(false);

            Intent paymentActivity = new Intent(this, PaymentScreenActivity.class);

            JSONObject voucherDetails = new JSONObject();

            // The id is sent as a long, taken from "voucher_id" or else from "id". If neither key
            // exists, the JSON is sent without an id.
            if (voucherDetail.has("voucher_id")) {
                voucherDetails.put("voucher_id", voucherDetail.getLong("voucher_id"));
            } else if (voucherDetail.has("id")) {
                voucherDetails.put("voucher_id", voucherDetail.getLong("id"));
            }

            // Empty strings mean there is no coupon, and these extras are then left out rather
            // than sent blank.
            if (!couponId.equals("")) {
                paymentActivity.putExtra("couponId", couponId);
            }

            if (!couponCode.equals("")) {
                paymentActivity.putExtra("userEnterCouponCode", couponCode);
            }

            paymentActivity.putExtra("resultantAmount", payableAmount);
            paymentActivity.putExtra("isDiscountedTicket", totalDiscount > 0);
            paymentActivity.putExtra("voucher_detail", voucherDetails.toString());

            // credit_used is added only when true, so the receiving screen can tell credit use
            // from the key being present.
            if (creditUsed) {
                paymentActivity.putExtra("credit_used", true);
            }

            startActivity(paymentActivity);
        } catch (Exception e) {
            payNowView.setEnabled(true);
            payNowView.setClickable(true);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            hideKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. When nothing has focus,
     * it does nothing.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same continue event to CleverTap, AppsFlyer and Firebase. Both total_amount and
     * payable_amount carry the current total. If voucherDetail has no "voucher_id", getLong throws
     * and the empty catch skips the event.
     */
    private void logPaymentContinueEvent() {
        try {
            Map<String, Object> properties = new HashMap<>();
            Bundle paymentContinueParams = new Bundle();
            long voucherId = voucherDetail.getLong("voucher_id");
            properties.put("screen_name", "Voucher Summary");
            paymentContinueParams.putString("screen_name", "Voucher Summary");
            properties.put("voucher_id", voucherId);
            paymentContinueParams.putLong("voucher_id", voucherId);
            properties.put("currency", "USD");
            paymentContinueParams.putString("currency", "USD");
            properties.put("total_amount", payableAmount);
            paymentContinueParams.putDouble("total_amount", payableAmount);
            properties.put("payable_amount", payableAmount);
            paymentContinueParams.putDouble("payable_amount", payableAmount);
            if (walletActive > 0) {
                if (creditUsed) {
                    // The credit reported is the smaller of the balance and the discounted price.
                    // For example, a price of 10 with a discount of 2 reports 5 when the balance
                    // is 5, and 8 when the balance is 20.
                    float walletBalanceUsed = (voucherPrice - totalDiscount) > walletBalance ? walletBalance : (float) (voucherPrice - totalDiscount);
                    properties.put("wallet_amount", walletBalanceUsed);
                    paymentContinueParams.putFloat("wallet_amount", walletBalanceUsed);
                    properties.put("wallet_state", "Checked");
                    paymentContinueParams.putString("wallet_state", "Checked");
                } else {
                    properties.put("wallet_state", "Unchecked");
                    paymentContinueParams.putString("wallet_state", "Unchecked");
                }
            } else {
                properties.put("wallet_state", "Not Activated Balance Exists");
                paymentContinueParams.putString("wallet_state", "Not Activated Balance Exists");
            }
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_continue_pay_pass_summary), properties);
            AppsFlyerLib.getInstance().logEvent(getApplicationContext(), getString(R.string.analytics_continue_pay_pass_summary), properties);
            analytics.logEvent(getString(R.string.analytics_continue_pay_pass_summary), paymentContinueParams);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // Enables Pay now again after it was disabled when the payment screen opened, for example
        // when the user comes back from that screen.
        payNowView.setEnabled(true);
        payNowView.setClickable(true);
        super.onResume();
    }
}
