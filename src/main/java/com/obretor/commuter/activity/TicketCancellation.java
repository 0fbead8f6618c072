/*
 * Runs the ticket cancellation screen: it takes the ticket's refund details, the trip, a message
 * code and a card list from intent extras, shows the refund choices that apply, collects a reason
 * and passes the trip and the chosen refund mode to AppUtils.cancelPass on confirmation. onCreate
 * binds views and listeners, then calls setupViews, which picks the starting refund option and
 * builds the confirmation text, and only then calls setClickListeners, which relies on views
 * looked up in setupViews. updateRefundOption switches radio states and sets refundMode;
 * setupViews also forces wallet mode when nothing is refundable. The reason dropdown and text
 * field both write the reason into cancelData and set reasonEntered, which gates the Yes button.
 */
package com.obretor.commuter.activity;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.LabelledFlag;
import com.obretor.commuter.models.TripSchedule;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import app.booking.SelectReasonPopup;

import app.util.AnalyticsTracker;
import app.util.EventTracker;
import app.util.TicketCancelData;
import app.util.AppUtils;

import dialog.AlertBuilder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketCancellation extends BaseActivity {

    private LinearLayout radioButtonLayout, secondRadioLayout, walletLayout, nonRefundLayout, thirdRadioLayout;
    private RadioButton walletRadio, cardRadio, backToSourceRadio;
    private LinearLayout crossLayout;
    private ImageView stepOneIcon, stepTwoIcon, stepThreeIcon, refundIcon, refundIcon2, refundInfoIcon, backToSourceInfoIcon;
    private TextView confirmText, nonRefundReason;
    private Button yesButton, noButton;
    private TextView selectedItemText, refundNoteText, backToSourceText;
    TextInputEditText reasonField;
    private LinearLayout refundCardLayout, backToSourceCardLayout;
    LinearLayout bottomButtonsLayout;
    private TextView refundCardPrimaryText, refundCardSecondaryText, backToSourceCardPrimaryText, backToSourceCardSecondaryText;
    /**
     * Parsed from cardInfo in setupViews: backToSourceCards when a back-to-source refund exists,
     * refundCards otherwise; the other stays null, and the info-icon handlers check for null
     * before reading.
     */
    private JSONArray refundCards, backToSourceCards;
    private ImageView dropdownImage;
    private Typeface boldTypeface = null, regularTypeface = null;
    // 0 = none, 1 = wallet, 2 = card, 5 = back to source
    private int refundMode = 0;
    /**
     * Refund flags and amounts from the "tcd" extra; read by setupViews, updateRefundOption and
     * the wallet-row click handler.
     */
    private TicketCancelData ticketDetails = null;
    /**
     * Trip from the "cdData" extra; its vehicle code carries the picked or typed reason, its start
     * date and route id feed the confirmation text, and the whole object is handed to cancelPass.
     */
    private TripSchedule cancelData = null;
    /**
     * Code from the "msgCode" extra; OBRM-001 to OBRM-004, in any letter case, select the
     * non-refundable reason text, and any other value leaves that text as laid out.
     */
    private String msgCode = null;
    private SelectReasonPopup dropdownMenu;
    LinearLayout reasonLayout;
    /**
     * reasonEntered gates the Yes button: a non-Others dropdown pick sets it, and the reason field
     * sets it to whether it holds text.
     */
    boolean reasonEntered = false, hasPendingCancel = false;
    /**
     * JSON array text from the "cardInfo" extra, whose elements are read for "cardAmount" and
     * "lastFourDigit"; text that does not parse as an array leaves both card arrays null.
     */
    private String cardInfo = "";

    FirebaseAnalytics analytics;

    /**
     * Sends the chosen mode to Firebase Analytics and to AppController's cleverTap tracker under
     * the same event name; 1 is reported as "Wallet" and every other value, including 5 for back
     * to source, as "Card". Any exception is swallowed, so the caller goes on to
     * updateRefundOption either way.
     */
    private void logTransferMode(int refundMode) {
        try {
            Map<String, Object> params = new HashMap<>();
            Bundle bundleParam = new Bundle();
            if (refundMode == 1) {
                params.put("type", "Wallet");
                bundleParam.putString("type", "Wallet");
            } else {
                params.put("type", "Card");
                bundleParam.putString("type", "Card");
            }
            analytics.logEvent(getString(R.string.analytics_remit_transfer_mode), bundleParam);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_remit_transfer_mode), params);

        } catch (Exception e) {
        }
    }

    /**
     * Turns the arrow to the up icon and opens the reason popup anchored to the tapped view,
     * passing the label currently shown; onDropdownItemSelected turns the arrow back down.
     */
    private void onSelectedItemClick(View view) {
        dropdownImage.setImageResource(R.drawable.updropdown);
        dropdownMenu.show(view, selectedItemText.getText().toString());
    }

    /**
     * Same behaviour as onSelectedItemClick, for taps on the arrow itself.
     */
    private void onDropdownImageClick(View view) {
        dropdownImage.setImageResource(R.drawable.updropdown);
        dropdownMenu.show(view, selectedItemText.getText().toString());
    }

    /**
     * "Others" does not count as a reason by itself: reasonEntered is true only while the reason
     * field is non-empty, and the typed text, not the label, goes into cancelData. Any
     * other label is a reason immediately and is stored through setVehicleCode.
     */
    private void onDropdownItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        LabelledFlag carType = (LabelledFlag) adapterView.getItemAtPosition(position);
        // The match is on the exact label text "Others".
        if (carType.getLabel().equals("Others")) {
            CharSequence typedReason = reasonField.getText();
            // An empty or null field leaves reasonEntered false and cancelData's vehicle code
            // unchanged, so Yes shows the validation alert until text is typed and the TextWatcher
            // sets the flag.
            reasonEntered = typedReason != null && typedReason.length() > 0;
            if (reasonEntered)
                cancelData.setVehicleCode(typedReason.toString());
            refundNoteText.setText(getString(R.string.refund_note_text));
            reasonLayout.setVisibility(View.VISIBLE);
            selectedItemText.setText(carType.getLabel());
        } else {
            // The item at position 5 gets its own refund note; every other non-Others pick uses
            // the standard note.
            if (position == 5)
                refundNoteText.setText(getString(R.string.obic_refund_note_text));
            else
                refundNoteText.setText(getString(R.string.refund_note_text));
            reasonEntered = true;
            selectedItemText.setText(carType.getLabel());
            cancelData.setVehicleCode(carType.getLabel());
            reasonLayout.setVisibility(View.GONE);
            // Only this branch tells the popup which item is selected.
            dropdownMenu.setSelectedItem(carType.getLabel());
        }
        dropdownMenu.dismiss();
        dropdownImage.setImageResource(R.drawable.downdropdown);
    }

    /**
     * Wires the refund rows, the close cross and the Yes and No buttons; it needs the views found
     * in setupViews, and an exception while wiring is printed and leaves the remaining listeners
     * unset.
     */
    void setClickListeners() {
        try {
            radioButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wallet row reacts only when a card or back-to-source refund is positive;
                    // with neither, a tap does nothing.
                    if (getTicketDetails(TicketCancellation.this).getCardRefund() > 0
                            || getTicketDetails(TicketCancellation.this).getBackToSourceRefund() > 0) {
                        logTransferMode(1);
                        updateRefundOption(1);
                    }
                }
            });
            secondRadioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Option 2 can still end in refundMode 5 when a back-to-source refund exists;
                    // see updateRefundOption.
                    logTransferMode(2);
                    updateRefundOption(2);
                }
            });
            thirdRadioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logTransferMode(5);
                    updateRefundOption(5);
                }
            });
            crossLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a reason, no cancel request is made and an alert is shown instead.
                    if (reasonEntered) {
                        // 1 = cancellation confirmed
                        AnalyticsTracker analyticsTracker = new AnalyticsTracker(TicketCancellation.this);
                        analyticsTracker.logCancellationInitiate(1, getRefundMode(TicketCancellation.this));
                        // refundMode is read at tap time, so it holds the value from the last
                        // updateRefundOption call or from the wallet fallback in setupViews.
                        showCancelConfirmation(getCancelData(TicketCancellation.this), getRefundMode(TicketCancellation.this));
                    } else {
                        showValidationError();
                    }
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2 = cancellation declined
                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(TicketCancellation.this);
                    analyticsTracker.logCancellationInitiate(2, getRefundMode(TicketCancellation.this));
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // refundOption: 1 = wallet, 2 = card, 3 = wallet only, 4 = non-refundable, 5 = back to source
    void updateRefundOption(int refundOption) {
        try {
            // The non-refundable reason text is refreshed on every call, whatever the option.
            if (msgCode != null && msgCode.equalsIgnoreCase("OBRM-001")) {
                nonRefundReason.setText(getResources().getString(R.string.OBRM001));
            } else if (msgCode != null && msgCode.equalsIgnoreCase("OBRM-002")) {
                nonRefundReason.setText(getResources().getString(R.string.OBRM002));
            } else if (msgCode != null && msgCode.equalsIgnoreCase("OBRM-003")) {
                nonRefundReason.setText(getResources().getString(R.string.OBRM003));
            } else if (msgCode != null && msgCode.equalsIgnoreCase("OBRM-004")) {
                nonRefundReason.setText(getResources().getString(R.string.OBRM004));
            }
            if (refundOption == 2) {
                nonRefundLayout.setVisibility(View.GONE);
                // The card row is shown here only when the card refund flag is exactly 1; other
                // values leave its visibility as it was.
                if (ticketDetails.getCardRefund() == 1)
                    secondRadioLayout.setVisibility(View.VISIBLE);
                cardRadio.setChecked(true);
                cardRadio.setButtonDrawable(R.drawable.radio_on_green);
                cardRadio.setTypeface(boldTypeface);
                walletRadio.setChecked(false);
                backToSourceRadio.setChecked(false);
                walletRadio.setButtonDrawable(R.drawable.radio_off_grey);
                walletRadio.setTypeface(regularTypeface);
                backToSourceRadio.setButtonDrawable(R.drawable.radio_off_grey);
                backToSourceRadio.setTypeface(regularTypeface);
                // Card selection shows the selected set of step icons, while wallet and
                // back-to-source use the unselected set.
                stepOneIcon.setImageResource(R.drawable.ic_icon_point_01_selected);
                stepTwoIcon.setImageResource(R.drawable.ic_icon_point_02_selected);
                stepThreeIcon.setImageResource(R.drawable.ic_icon_point_03_selected);
                refundIcon.setImageResource(R.drawable.ic_refund_bank_unselected);
                refundIcon2.setImageResource(R.drawable.ic_refund_bank_unselected);
                // With a back-to-source refund available, tapping the card row records mode 5 and
                // checks the back-to-source radio as well as the card radio.
                if (ticketDetails.getBackToSourceRefund() > 0) {
                    refundMode = 5;
                    backToSourceRadio.setChecked(true);
                    backToSourceRadio.setButtonDrawable(R.drawable.radio_on_green);
                    backToSourceRadio.setTypeface(boldTypeface);
                } else {
                    refundMode = 2;
                }
                // The split message is written only when both the card and wallet amounts are
                // positive; otherwise backToSourceText keeps its previous content.
                if (ticketDetails.getCardAmount() > 0 && ticketDetails.getWalletAmount() > 0) {
                    // A currency of the literal text "null" or an empty string falls back to "$";
                    // both branches build the same sentence and differ only in the symbol.
                    if (ticketDetails.getCurrency().equals("null") || ticketDetails.getCurrency().isEmpty()) {
                        String currencySymbol = "$";
                        String text = currencySymbol + ticketDetails.getCardAmount() + " will be credited back to your card ending with " + ticketDetails.getCardLastDigits()
                                + " in 3-5 business days. The remaining " + currencySymbol + ticketDetails.getWalletAmount() + " will be sent to your wallet instantly.";
                        backToSourceText.setText(text);
                    } else {
                        String currencySymbol = ticketDetails.getCurrency();
                        String text = currencySymbol + ticketDetails.getCardAmount() + " will be credited back to your card ending with " + ticketDetails.getCardLastDigits()
                                + " in 3-5 business days. The remaining " + currencySymbol + ticketDetails.getWalletAmount() + " will be sent to your wallet instantly.";
                        backToSourceText.setText(text);
                    }
                }
            } else if (refundOption == 1) {
                cardRadio.setChecked(false);
                cardRadio.setButtonDrawable(R.drawable.radio_off_grey);
                cardRadio.setTypeface(regularTypeface);
                walletRadio.setChecked(true);
                walletRadio.setButtonDrawable(R.drawable.radio_on_green);
                walletRadio.setTypeface(boldTypeface);
                stepOneIcon.setImageResource(R.drawable.ic_icon_point_01_unselected);
                stepTwoIcon.setImageResource(R.drawable.ic_icon_point_02_unselected);
                stepThreeIcon.setImageResource(R.drawable.ic_icon_point_03_unselected);
                refundIcon.setImageResource(R.drawable.ic_refund_bank_selected);
                if (ticketDetails.getBackToSourceRefund() > 0) {
                    backToSourceRadio.setChecked(false);
                    backToSourceRadio.setButtonDrawable(R.drawable.radio_off_grey);
                    backToSourceRadio.setTypeface(regularTypeface);
                }
                refundMode = 1;
            } else if (refundOption == 3) {
                // Wallet only: hides the card row and the wallet radio, shows the non-refundable
                // reason, and lays out the wallet text with no left margin and a 12dp top margin.
                secondRadioLayout.setVisibility(View.GONE);
                nonRefundLayout.setVisibility(View.VISIBLE);
                walletRadio.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) AppUtils.dpToPx(0f, TicketCancellation.this);
                params.topMargin = (int) AppUtils.dpToPx(12f, TicketCancellation.this);
                walletLayout.setLayoutParams(params);
                refundMode = 1;
            } else if (refundOption == 4) {
                secondRadioLayout.setVisibility(View.GONE);
                nonRefundLayout.setVisibility(View.VISIBLE);
                walletRadio.setVisibility(View.GONE);
                walletLayout.setVisibility(View.GONE);
                refundMode = 0;
            } else if (refundOption == 5) {
                walletRadio.setChecked(false);
                walletRadio.setButtonDrawable(R.drawable.radio_off_grey);
                walletRadio.setTypeface(regularTypeface);
                secondRadioLayout.setVisibility(View.GONE);
                thirdRadioLayout.setVisibility(View.VISIBLE);
                backToSourceRadio.setChecked(true);
                backToSourceRadio.setButtonDrawable(R.drawable.radio_on_green);
                backToSourceRadio.setTypeface(boldTypeface);
                stepOneIcon.setImageResource(R.drawable.ic_icon_point_01_unselected);
                stepTwoIcon.setImageResource(R.drawable.ic_icon_point_02_unselected);
                stepThreeIcon.setImageResource(R.drawable.ic_icon_point_03_unselected);
                refundIcon2.setImageResource(R.drawable.ic_refund_bank_selected);
                refundMode = 5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain alert with an OK button and no callback; the screen stays open so a reason can be
     * chosen.
     */
    public void showValidationError() {
        AlertBuilder builder = new AlertBuilder(this);
        builder.setMessage(getString(R.string.cancelation_validation));
        builder.setOkButton(R.string.ok_alert, null);
        builder.display();
    }

    /**
     * Hands the cancellation to AppUtils.cancelPass with the trip and refundType, which is the
     * refundMode value 0, 1, 2 or 5.
     */
    void showCancelConfirmation(TripSchedule cancelData, int refundType) {
        AppUtils appUtils = new AppUtils();
        appUtils.cancelPass(this, cancelData, refundType);
    }

    /**
     * Looks up the refund views, loads the two typefaces from assets, picks the starting refund
     * option from the refund flags and fills in the confirmation text. The typefaces are loaded
     * before any updateRefundOption call because that method applies them. The body sits in one
     * try, so an exception stops the rest of the setup, but onCreate still goes on to
     * setClickListeners.
     */
    void setupViews(TicketCancelData ticketDetails) {
        try {
            radioButtonLayout = findViewById(R.id.radioButtonLayout);
            walletLayout = findViewById(R.id.wallet_layout_text);
            nonRefundLayout = findViewById(R.id.non_refund_layout);
            thirdRadioLayout = findViewById(R.id.radioButtonLayout3);
            secondRadioLayout = findViewById(R.id.radioButtonLayout2);
            walletRadio = findViewById(R.id.radioButton);
            cardRadio = findViewById(R.id.radioButton2);
            backToSourceRadio = findViewById(R.id.radioButton3);
            crossLayout = findViewById(R.id.cross_icon);
            stepOneIcon = findViewById(R.id.point01);
            stepTwoIcon = findViewById(R.id.point02);
            stepThreeIcon = findViewById(R.id.point03);
            refundIcon = findViewById(R.id.refund_icon);
            refundIcon2 = findViewById(R.id.refund_icon1);
            yesButton = findViewById(R.id.yes);
            noButton = findViewById(R.id.no);
            confirmText = findViewById(R.id.confirm_text);
            nonRefundReason = findViewById(R.id.non_refund_reason);
            boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-regular.ttf");

            // All three flags zero gives option 4; a positive card or back-to-source flag gives
            // option 2; anything else gives option 3. For example, card 0, wallet 1 and
            // back-to-source 0 reach the last branch.
            if (ticketDetails.getCardRefund() == 0 && ticketDetails.getWalletRefund() == 0 && ticketDetails.getBackToSourceRefund() == 0) {
                updateRefundOption(4);
            } else if (ticketDetails.getCardRefund() > 0 || ticketDetails.getBackToSourceRefund() > 0) {

                if (ticketDetails.getBackToSourceRefund() > 0) {
                    try {
                        // Parsing only decides whether the info icon shows; a parse failure is
                        // printed and leaves the array null and the icon as laid out.
                        backToSourceCards = new JSONArray(cardInfo);
                        if (backToSourceCards.length() > 0)
                            backToSourceInfoIcon.setVisibility(View.VISIBLE);
                        else
                            backToSourceInfoIcon.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For back-to-source, the third row replaces the card row before option 2
                    // runs.
                    secondRadioLayout.setVisibility(View.GONE);
                    thirdRadioLayout.setVisibility(View.VISIBLE);
                } else {
                    try {
                        refundCards = new JSONArray(cardInfo);
                        if (refundCards.length() > 0)
                            refundInfoIcon.setVisibility(View.VISIBLE);
                        else
                            refundInfoIcon.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                updateRefundOption(2);
            } else {
                updateRefundOption(3);
            }
            // This runs after the option call, so the wallet row's visibility depends only on the
            // wallet flag: 0 hides it, anything else shows it.
            if (ticketDetails.getWalletRefund() == 0) {
                radioButtonLayout.setVisibility(View.GONE);
            } else {
                radioButtonLayout.setVisibility(View.VISIBLE);
            }
            // Same all-zero test as above: after option 4 hid the wallet block, this shows the
            // wallet row again with the wallet-only margins and sets refundMode to 1, so a
            // non-refundable ticket is confirmed in wallet mode.
            if (ticketDetails.getCardRefund() == 0 && ticketDetails.getWalletRefund() == 0 && ticketDetails.getBackToSourceRefund() == 0) {
                radioButtonLayout.setVisibility(View.VISIBLE);
                walletLayout.setVisibility(View.VISIBLE);
                walletRadio.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) AppUtils.dpToPx(0f, TicketCancellation.this);
                params.topMargin = (int) AppUtils.dpToPx(12f, TicketCancellation.this);
                walletLayout.setLayoutParams(params);
                refundMode = 1;
            }

            // The date reads as the short month name in the device locale, the day with the suffix
            // from AppUtils.ordinalSuffix, a comma and the year.
            Calendar now = cancelData.getStartDate();
            int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);

            String dayOfMonthWithSuffix = dayOfMonth + new AppUtils().ordinalSuffix(dayOfMonth);

            String dateString = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + dayOfMonthWithSuffix + ", " + now.get(Calendar.YEAR);

            Spanned textValue;
            // Html.fromHtml with a flags argument needs API 24; flag 0 is legacy mode, matching
            // the one-argument form used on older platforms.
            if (Build.VERSION.SDK_INT >= 24) {
                // The resource string is formatted with three arguments, the fixed text "One Way",
                // the route id and the date string, and the result is parsed as HTML.
                textValue = Html.fromHtml(String.format(getString(R.string.ticket_cancellation_text), "One Way", cancelData.getRouteId(), dateString), 0);
            } else {
                textValue = Html.fromHtml(String.format(getString(R.string.ticket_cancellation_text), "One Way", cancelData.getRouteId(), dateString));
            }

            confirmText.setText(textValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_cancellation_layout);
        // A process-wide switch that lets vector drawables be loaded from resources on older
        // platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, getResources().getString(R.string.ticket_cancellation_screen), null);

        EventTracker.track(getApplicationContext(), "Ticket Cancelation");

        selectedItemText = findViewById(R.id.selected_item_text);
        dropdownImage = findViewById(R.id.dropdownImage);
        // The popup is given the label currently in the layout.
        dropdownMenu = new SelectReasonPopup(this, selectedItemText.getText().toString());
        selectedItemText.setOnClickListener(this::onSelectedItemClick);
        dropdownImage.setOnClickListener(this::onDropdownImageClick);
        refundCardLayout = findViewById(R.id.refund_card_number_ll);
        refundCardPrimaryText = findViewById(R.id.refund_card_number_pri_tv);
        refundCardSecondaryText = findViewById(R.id.refund_card_number_sec_tv);
        backToSourceCardLayout = findViewById(R.id.backToSrc_card_number_ll);
        backToSourceCardPrimaryText = findViewById(R.id.backToSrc_card_number_pri_tv);
        backToSourceCardSecondaryText = findViewById(R.id.backToSrc_card_number_sec_tv);
        reasonLayout = findViewById(R.id.enter_reason_textField_linearLayout);
        refundNoteText = findViewById(R.id.refund_note_tv);
        reasonField = findViewById(R.id.enter_reason_textField);
        bottomButtonsLayout = findViewById(R.id.bottom_buttons_ll);
        backToSourceText = findViewById(R.id.back_to_source_tv);
        refundInfoIcon = findViewById(R.id.refund_info_icon);
        backToSourceInfoIcon = findViewById(R.id.backToSrc_info_icon);

        reasonField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change copies the whole field text into cancelData as the reason and sets
                // reasonEntered to whether the text is non-empty.
                getCancelData(TicketCancellation.this).setVehicleCode(charSequence.toString());
                if (charSequence.length() > 0) {
                    reasonEntered = true;
                } else {
                    reasonEntered = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        dropdownMenu.setItemClickListener(this::onDropdownItemSelected);

        refundInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the card panel: when hidden, it fills the panel from the first one or
                // two entries of refundCards and shows it; when shown, it hides it. Amounts here
                // always get a "$" prefix, not the ticket currency.
                if (getRefundCardLayout(TicketCancellation.this).getVisibility() == View.GONE) {
                    if (refundCards != null && refundCards.length() > 0) {
                        try {
                            JSONObject card1 = refundCards.getJSONObject(0);
                            getRefundCardLayout(TicketCancellation.this).setVisibility(View.VISIBLE);
                            String card1Text = "$" + card1.getString("cardAmount") + " will be credited back to your card ending with " + card1.getString("lastFourDigit");
                            getRefundCardPrimaryText(TicketCancellation.this).setText(card1Text);
                            // With a single card the secondary line is hidden, and nothing in this
                            // code shows it again.
                            if (refundCards.length() > 1) {
                                JSONObject card2 = refundCards.getJSONObject(1);
                                String card2Text = "$" + card2.getString("cardAmount") + " will be credited back to your card ending with " + card2.getString("lastFourDigit");
                                getRefundCardSecondaryText(TicketCancellation.this).setText(card2Text);
                            } else {
                                getRefundCardSecondaryText(TicketCancellation.this).setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    getRefundCardLayout(TicketCancellation.this).setVisibility(View.GONE);
                }
            }
        });

        backToSourceInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the refund info icon, driven by backToSourceCards and the
                // back-to-source panel.
                if (getBackToSourceCardLayout(TicketCancellation.this).getVisibility() == View.GONE) {
                    if (backToSourceCards != null && backToSourceCards.length() > 0) {
                        try {
                            JSONObject card1 = backToSourceCards.getJSONObject(0);
                            getBackToSourceCardLayout(TicketCancellation.this).setVisibility(View.VISIBLE);
                            String card1Text = "$" + card1.getString("cardAmount") + " will be credited back to your card ending with " + card1.getString("lastFourDigit");
                            getBackToSourceCardPrimaryText(TicketCancellation.this).setText(card1Text);

                            if (backToSourceCards.length() > 1) {
                                JSONObject card2 = backToSourceCards.getJSONObject(1);
                                String card2Text = "$" + card2.getString("cardAmount") + " will be credited back to your card ending with " + card2.getString("lastFourDigit");
                                getBackToSourceCardSecondaryText(TicketCancellation.this).setText(card2Text);
                            } else {
                                getBackToSourceCardSecondaryText(TicketCancellation.this).setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    getBackToSourceCardLayout(TicketCancellation.this).setVisibility(View.GONE);
                }
            }
        });
        // Each extra is optional; a missing key leaves its field at the default. The
        // getSerializable results are cast directly, so a value of another type throws, and the
        // exception is caught below, skipping setupViews and setClickListeners.
        Bundle bundle = getIntent().getExtras();

        try {

            if (bundle != null && bundle.containsKey("tcd"))
                ticketDetails = (TicketCancelData) bundle.getSerializable("tcd");
            if (bundle != null && bundle.containsKey("cdData"))
                cancelData = (TripSchedule) bundle.getSerializable("cdData");
            if (bundle != null && bundle.containsKey("msgCode"))
                msgCode = bundle.getString("msgCode", null);
            if (bundle != null && bundle.containsKey("cardInfo"))
                cardInfo = bundle.getString("cardInfo", null);
            setupViews(ticketDetails);
            setClickListeners();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static accessors over the activity's private fields; the anonymous listeners read
     * ticketDetails, cancelData, refundMode and the card panels through them when tapped.
     */
    static JSONArray getBackToSourceCards(TicketCancellation activity) {
        return activity.backToSourceCards;
    }

    static LinearLayout getBackToSourceCardLayout(TicketCancellation activity) {
        return activity.backToSourceCardLayout;
    }

    static TextView getBackToSourceCardPrimaryText(TicketCancellation activity) {
        return activity.backToSourceCardPrimaryText;
    }

    static TextView getBackToSourceCardSecondaryText(TicketCancellation activity) {
        return activity.backToSourceCardSecondaryText;
    }

    static TripSchedule getCancelData(TicketCancellation activity) {
        return activity.cancelData;
    }

    static int getRefundMode(TicketCancellation activity) {
        return activity.refundMode;
    }

    static JSONArray getRefundCards(TicketCancellation activity) {
        return activity.refundCards;
    }

    static LinearLayout getRefundCardLayout(TicketCancellation activity) {
        return activity.refundCardLayout;
    }

    static TextView getRefundCardPrimaryText(TicketCancellation activity) {
        return activity.refundCardPrimaryText;
    }

    static TextView getRefundCardSecondaryText(TicketCancellation activity) {
        return activity.refundCardSecondaryText;
    }

    static TicketCancelData getTicketDetails(TicketCancellation activity) {
        return activity.ticketDetails;
    }

    /**
     * Forwards to logTransferMode, with the same mapping: 1 is logged as Wallet and any other
     * value as Card.
     */
    static void trackTransferMode(TicketCancellation activity, int refundMode) {
        activity.logTransferMode(refundMode);
    }
}
