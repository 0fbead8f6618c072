/*
 * Runs the screen for buying luggage add-ons on an existing order. onCreate reads the order JSON
 * from the intent and shows its passengers, stops, times, purchased luggage and wallet credit,
 * then calls loadAddOns to fetch the add-ons that can still be bought. Free add-ons are
 * preselected, and the others fill a spinner. Picking from the spinner, or changing quantities in
 * the list adapter, updates shared running totals (addOnSubtotal, addOnTaxTotal, taxAmount,
 * totalPayable, payableAmount2). updateCreditSection redraws the credit rows from those totals.
 * startPayment turns the selection into AddOnOrder entries and opens PaymentScreenActivity through
 * walletLauncher.
 */
package com.obretor.commuter.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obretor.commuter.R;
import com.obretor.commuter.models.AcquiredLuggage;
import com.obretor.commuter.models.AddOnOrder;
import com.obretor.commuter.models.LuggageAddOnListener;
import com.obretor.commuter.models.LuggageAddOnModel;
import com.obretor.commuter.models.RescheduleAddOnLuggage;

import app.social.login.BaseActivity;

import app.booking.AcquiredLuggageAdapter;
import app.booking.LuggageAddOnAdapter;
import app.booking.LuggageAddOnAdapter2;

import app.util.AppUtils;

import app.booking3.StopsCallback;
import app.booking3.TripOrderApi;
import app.booking3.WalletOtpRequester;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LuggageAddOnListener so that the add-on list adapter can report quantity and removal
 * changes back here. onCreate stores this instance in addOnListener, which is passed to every
 * LuggageAddOnAdapter it builds.
 */
public class LuggageAddOnsPaymentSummary extends BaseActivity implements LuggageAddOnListener {
    RecyclerView rescheduleLuggageList, freeLuggageList;

    TextView pickStopLandmark, dropStopLandmark, pickStopNameText, dropStopNameText, creditAmountSubtitle, pickTime, dropTime;
    TextView passengerListText, pickDate, addOnTicketAmount, addOnTaxAmount, creditTicketAmountTitle;
    TextView totalAmount, purchasedLuggageHeader, passengerListHeader, privacyPolicyText;
    TextView payableAmount, creditAmountTitle, creditAmountCreditTitle, creditAmountPrice;
    TextView creditEnableOption, payNowButton;
    LinearLayout luggageAddOnLayout;
    Spinner addOnSpinner;
    View commonDivider, secondDivider, creditSection, afterHeader;
    /**
     * Add-ons chosen for purchase. Free preselection and the spinner handler both append to it,
     * and it is the backing list of the adapter in freeLuggageList, so any change to it needs a
     * notify or a new adapter before the list shows it.
     */
    ArrayList<LuggageAddOnModel> selectedAddOns = new ArrayList<>();
    /**
     * Spinner options. Index 0 is a placeholder entry that the spinner handler treats as "nothing
     * chosen". loadAddOns reassigns this field to a new list before setupAddOnAdapter wraps it.
     */
    List<LuggageAddOnModel> addOnChoices = new ArrayList<>();
    ArrayList<RescheduleAddOnLuggage> rescheduleLuggage = new ArrayList<>();
    /**
     * Both adapters start over empty lists, so notify calls made before loadAddOns finishes have
     * an object to act on. loadAddOns and the spinner handler replace both.
     */
    LuggageAddOnAdapter2 spinnerAdapter = new LuggageAddOnAdapter2(LuggageAddOnsPaymentSummary.this, new ArrayList<>());
    LuggageAddOnAdapter addOnListAdapter = new LuggageAddOnAdapter(LuggageAddOnsPaymentSummary.this, new ArrayList<>(), null, false, false, 0);
    LuggageAddOnListener addOnListener;
    int passengerCount;
    /**
     * addOnSubtotal is the running price of the selection and taxAmount mirrors addOnTaxTotal.
     * totalPayable is subtotal plus tax, and payableAmount2 is what remains after credit. Example:
     * subtotal 15 and tax 2.25 give totalPayable 17.25.
     */
    double addOnTotalPrice = 0.0, addOnTaxTotal = 0.0, addOnSubtotal = 0.0, taxAmount = 0.0, totalPayable = 0.0, payableAmount2 = 0.0, pendingAmount = 0.0;

    double creditBalance;
    int orderId, tripId, walletHasBalance, walletActiveState;
    /**
     * 0 means credit counts toward the payment and shows the checked icon. 1 means the user has
     * switched it off. The credit row's click listener flips between the two values.
     */
    int creditApplied = 0;
    String email;
    /**
     * Request code passed to startActivityForResult when the ActivateWalletScreen is opened from
     * the credit link.
     */
    final int addOnRequestCode = 1190;
    /**
     * Filled by startPayment and cleared in onResume, so each payment attempt builds its list from
     * the current selection without entries from an earlier attempt.
     */
    ArrayList<AddOnOrder> addOnOrders = new ArrayList<>();
    /**
     * A Spinner reports an initial selection once its adapter and listener are set. This flag lets
     * the handler swallow that first callback.
     */
    private boolean selectionReady = false;
    /**
     * Set in onCreate when the purchased luggage already contains a free-luggage entry. While set,
     * loadAddOns does not preselect free add-ons again, and the spinner handler rebuilds the list
     * adapter.
     */
    boolean hasFreeLuggage = false;
    /**
     * Becomes "CA" for the currency symbol "C$" and "USA" for any other symbol. It stays empty
     * when the intent has no symbol, and it is sent with the add-on fetch.
     */
    String country = "";

    /**
     * Disables the pay button first so repeated taps do not launch a second payment screen. The
     * button is enabled again in the catch block or when walletLauncher receives a result other
     * than OK.
     */
    private void startPayment() {
        try {
            payNowButton.setEnabled(false);
            payNowButton.setClickable(false);
            payNowButton.setAlpha(0.6f);
            // Builds one AddOnOrder per selected add-on, carrying its id, the trip id from the
            // order JSON and the quantity chosen in the list.
            if (selectedAddOns.size() > 0) {
                for (LuggageAddOnModel m : selectedAddOns) {
                    AddOnOrder addOnOrder = new AddOnOrder(m.getAddOnId(), tripId, m.getSelectedQuantity());
                    addOnOrders.add(addOnOrder);
                }
            }
            Intent i = new Intent(this, PaymentScreenActivity.class);
            i.putExtra("addOnOrderInfo", addOnOrderJson);
            i.putExtra("addOnOrderId", orderId);
            i.putExtra("postDepartureAddOnPurchase", true);
            // The list extra is attached only when there is at least one entry, so the payment
            // screen can tell from its absence that nothing was selected.
            if (addOnOrders.size() > 0) {
                i.putParcelableArrayListExtra("addOnOrderList", addOnOrders);
            }
            // credit_used is sent only when there is a positive balance and credit is switched on
            // (creditApplied 0), which matches the state updateCreditSection shows.
            if ((creditBalance > 0)) {
                if (creditApplied == 0) {
                    i.putExtra("credit_used", true);
                }
            }
            // Launched through walletLauncher rather than startActivity so the result can update
            // the payable amount or enable the button again.
            walletLauncher.launch(i);
        } catch (Exception ex) {
            payNowButton.setEnabled(true);
            payNowButton.setClickable(true);
            payNowButton.setAlpha(1f);
        }
    }

    /**
     * Called from setupAddOnAdapter after the spinner has its adapter, so the initial-selection
     * callback lands in the selectionReady check below.
     */
    private void bindSpinnerListeners() {
        addOnSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                addOnSpinner.performClick(); // Simulate the click event
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    addOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
                }
                return false; // Return false to allow further handling if needed
            }
        });

        addOnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
                if (!selectionReady) {
                    selectionReady = true;
                    return; // Ignore the first automatic selection
                }
                // Returning the spinner to the placeholder lets the user pick another entry, even
                // one at the same position, and get a fresh callback. The callback this reset
                // triggers arrives with position 0 and is skipped by the check below.
                addOnSpinner.setSelection(0); //force selection
                if (pos != 0) {
                    try {
                        LuggageAddOnModel data;
                        // The model is read before addOnChoices.remove(pos) below, because that
                        // removal shifts every later position down by one.
                        data = (LuggageAddOnModel) adapter.getItemAtPosition(pos);
                        data.setSelectedQuantity(1);
                        selectedAddOns.add(data);
                        // The stream sums need API 24 or higher. On older devices addOnTotalPrice
                        // and addOnTaxTotal keep their earlier values. Example: selected taxes of
                        // 1.50 and 0.75 give addOnTaxTotal 2.25.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            addOnTotalPrice = selectedAddOns.stream()
                                    .mapToDouble(LuggageAddOnModel::getPrice)
                                    .sum();

                            addOnTaxTotal = selectedAddOns.stream()
                                    .mapToDouble(LuggageAddOnModel::getTax)
                                    .sum();
                        }
                        // The subtotal grows by the new item's price, while the tax is re-summed
                        // over the whole selection. Example: subtotal 10 plus a price of 5 gives
                        // 15, and with tax 2.25 totalPayable becomes 17.25.
                        addOnSubtotal += data.getPrice();
                        taxAmount = addOnTaxTotal;
                        addOnTaxAmount.setText(AppUtils.formatPrice(taxAmount));
                        String price = AppUtils.formatPrice(addOnSubtotal);
                        addOnTicketAmount.setText(price);
                        totalPayable = addOnSubtotal + taxAmount;
                        totalAmount.setText(AppUtils.formatPrice(totalPayable));
                        payNowButton.setEnabled(true);
                        payNowButton.setClickable(true);
                        payNowButton.setAlpha(1f);
                        // totalPayable has just changed, so the credit rows and payable amount are
                        // recomputed from it.
                        updateCreditSection();

                        // When the order already has free luggage, or no free model was shown in
                        // loadAddOns, the list is built here over selectedAddOns.
                        if (hasFreeLuggage || freeLuggageList.getVisibility() != View.VISIBLE) {
                            freeLuggageList.setVisibility(View.VISIBLE);
                            // The adapter wraps selectedAddOns itself rather than a copy, so later
                            // notify calls and the removal callback act on the same list.
                            addOnListAdapter = new LuggageAddOnAdapter(LuggageAddOnsPaymentSummary.this, selectedAddOns, addOnListener, false, false, passengerCount);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(LuggageAddOnsPaymentSummary.this);
                            freeLuggageList.setLayoutManager(layoutManager);
                            freeLuggageList.setAdapter(addOnListAdapter);
                        } else {
                            // Here the adapter built by loadAddOns already wraps selectedAddOns,
                            // so a notify is enough to show the appended item.
                            addOnListAdapter.notifyDataSetChanged();
                        }
                        // Taking the chosen item out of the spinner stops it from being picked
                        // twice. onLuggageAddOnSelected puts it back when the user removes it from
                        // the list.
                        addOnChoices.remove(pos);
                        spinnerAdapter.notifyDataSetChanged();
                        addOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                addOnSpinner.setBackgroundResource(R.drawable.select_add_on_spinner_bg);
            }
        });

        addOnSpinner.setSelection(0);

    }

    /**
     * Fetches the add-ons for the trip's first stop, last stop and route id, all sent as strings.
     * The callback parses them, preselects free ones, trims each choice by what was already
     * bought, and posts its view helpers with runOnUiThread.
     */
    private void loadAddOns(long pick, long drop, long routeId) {
        TripOrderApi orderApi = new TripOrderApi(this, new StopsCallback() {
            // Shows the list and enables payment only if free preselection added something. With
            // an empty selection the list is hidden and the pay button dimmed until the spinner
            // adds an item.
            private void showAddOnList() {
                if (selectedAddOns.size() > 0) {
                    freeLuggageList.setVisibility(View.VISIBLE);
                    addOnListAdapter = new LuggageAddOnAdapter(LuggageAddOnsPaymentSummary.this, selectedAddOns, addOnListener, false, false, passengerCount);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(LuggageAddOnsPaymentSummary.this);
                    freeLuggageList.setLayoutManager(layoutManager);
                    freeLuggageList.setAdapter(addOnListAdapter);
                    payNowButton.setEnabled(true);
                    payNowButton.setClickable(true);
                    payNowButton.setAlpha(1f);
                } else {
                    freeLuggageList.setVisibility(View.GONE);
                    payNowButton.setEnabled(false);
                    payNowButton.setClickable(false);
                    payNowButton.setAlpha(0.6f);
                }
            }

            // Must run after addOnChoices is reassigned in onStopsReceived, otherwise the spinner
            // would keep wrapping the earlier list.
            private void setupAddOnAdapter() {
                spinnerAdapter = new LuggageAddOnAdapter2(LuggageAddOnsPaymentSummary.this, addOnChoices);
                addOnSpinner.setAdapter(spinnerAdapter);
                bindSpinnerListeners();
            }

            // Hides all add-on controls, shows an error dialog and closes the screen, because
            // nothing new can be bought.
            private void showNoNewAddOns() {
                addOnSpinner.setVisibility(View.GONE);
                luggageAddOnLayout.setVisibility(View.GONE);
                commonDivider.setVisibility(View.GONE);
                secondDivider.setVisibility(View.GONE);
                AppUtils.showErrorDialog(LuggageAddOnsPaymentSummary.this, getString(R.string.no_new_add_ons));
                finish();
            }

            @Override
            public void onStopsReceived(JSONArray stops, int responseCode) {
                try {
                    if (responseCode == 200) {
                        // A 200 response without add-ons (TripOrderApi passes null for an empty
                        // array) is handled like a response with no new add-ons.
                        if (stops != null && stops.length() > 0) {
                            addOnSpinner.setVisibility(View.VISIBLE);
                            luggageAddOnLayout.setVisibility(View.VISIBLE);
                            commonDivider.setVisibility(View.VISIBLE);
                            secondDivider.setVisibility(View.VISIBLE);
                            ArrayList<LuggageAddOnModel> choiceList = new ArrayList<>();
                            for (int i = 0; i < stops.length(); i++) {
                                JSONObject innerObject = stops.getJSONObject(i);
                                Log.d("#AddOnTag", "innerObject is = " + innerObject);

                                // Each non-null JSON object is turned into a LuggageAddOnModel by
                                // Gson. Nothing is added for null entries.
                                if (innerObject != null) {
                                    String innerObjStr = String.valueOf(innerObject);
                                    Gson gson = new Gson();
                                    LuggageAddOnModel addOnModel = gson.fromJson(innerObjStr, LuggageAddOnModel.class);
                                    choiceList.add(addOnModel);
                                }
                            }

                            for (LuggageAddOnModel model : choiceList) {
                                double individualPrice = model.getPrice();
                                int pCount = passengerCount;
                                // The fetched price and tax are kept as unit values. Quantity
                                // changes later add or subtract one unit, and removal restores
                                // price and tax from them.
                                model.setUnitPrice(model.getPrice());
                                model.setUnitTax(model.getTax());
                                // Free add-ons are preselected at their full maximum quantity, but
                                // only when the order does not already hold free luggage.
                                if (model.isFree()) {
                                    if (!hasFreeLuggage) {
                                        model.setSelectedQuantity(model.getMaxQuantity());
                                        selectedAddOns.add(model);
                                    }
                                }
                            }
                            runOnUiThread(() -> showAddOnList());

                            // Placeholder at index 0, which the spinner handler ignores as a
                            // selection.
                            choiceList.add(0, new LuggageAddOnModel(999, "Select an add-on", ""));
                            // A new list holding the same model objects, so the maximum-quantity
                            // changes below are also seen through choiceList and any preselected
                            // free models.
                            addOnChoices = new ArrayList<>(choiceList);

                            // Remove add-ons whose limit is already reached by the purchased luggage
                            for (RescheduleAddOnLuggage passenger : rescheduleLuggage) {
                                // An explicit iterator is used because removing from addOnChoices
                                // inside a for-each loop would throw
                                // ConcurrentModificationException.
                                Iterator<LuggageAddOnModel> iterator = addOnChoices.iterator();
                                while (iterator.hasNext()) {
                                    LuggageAddOnModel luggage = iterator.next();
                                    if (passenger.getAddOnType().equals(luggage.getAddOnType())) {
                                        if (passenger.getQuantity() >= luggage.getMaxQuantity()) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }

                            for (RescheduleAddOnLuggage passenger : rescheduleLuggage) {
                                for (LuggageAddOnModel luggage : addOnChoices) {
                                    if (passenger.getAddOnType().equals(luggage.getAddOnType())) {
                                        // The remaining allowance is the maximum minus what was
                                        // already bought. Example: max 3 with 2 bought leaves 1.
                                        // Types at or over the limit were already dropped above.
                                        if (luggage.getMaxQuantity() > 0 && passenger.getQuantity() > 0) {
                                            int newQuantity = luggage.getMaxQuantity() - passenger.getQuantity();
                                            luggage.setMaxQuantity(newQuantity);
                                        }
                                    }
                                }
                            }


                            // Free add-ons are taken out of the spinner choices whether or not
                            // they were preselected. The loop runs over choiceList because it is
                            // addOnChoices that is being changed.
                            for (LuggageAddOnModel model : choiceList) {
                                if (model.isFree()) {
                                    addOnChoices.remove(model);
                                }
                            }

                            runOnUiThread(() -> setupAddOnAdapter());
                        } else {
                            runOnUiThread(() -> showNoNewAddOns());
                        }
                    } else {
                        runOnUiThread(() -> showNoNewAddOns());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        orderApi.fetchAddons(String.valueOf(pick), String.valueOf(drop), String.valueOf(routeId), country);
    }

    @Override
    public void onErrorMessage(String message) {

    }

    /**
     * Shows the luggage already on the order. The currency symbol comes from the intent when
     * present, and null is passed otherwise.
     */
    private void showRescheduleLuggage(List luggageList) {
        String cSymbol = null;
        if (getIntent().getExtras().containsKey("currencySymbol")) {
            cSymbol = getIntent().getExtras().getString("currencySymbol");
        }
        AcquiredLuggageAdapter adapter = new AcquiredLuggageAdapter(luggageList, LuggageAddOnsPaymentSummary.this, false, cSymbol);
        LinearLayoutManager layoutManager = new LinearLayoutManager(LuggageAddOnsPaymentSummary.this);
        rescheduleLuggageList.setLayoutManager(layoutManager);
        rescheduleLuggageList.setAdapter(adapter);
    }

    /**
     * Redraws the credit rows in one of four states: no balance, balance with an inactive wallet,
     * balance with credit applied, or balance with credit switched off. Example: totalPayable 20
     * and balance 15 with credit applied give payable 5 and a credit line of -15. A balance of 25
     * gives payable 0 and a credit line of -20.
     */
    private void updateCreditSection() {
        try {
            SpannableString s = null;
            String tag = null;

            String totalAmountText;
            if (creditBalance > 0) {

                if (creditApplied == 0) {
                    if (walletActiveState == 1) {
                        afterHeader.setVisibility(View.VISIBLE);
                        creditTicketAmountTitle.setVisibility(View.VISIBLE);
                        creditSection.setVisibility(View.VISIBLE);
                        totalAmount.setVisibility(View.VISIBLE);
                        creditStatusIcon.setVisibility(View.VISIBLE);
                        creditStatusIcon.setImageResource(R.drawable.ic_checked_obretor_credits);
                        // The tag mirrors the drawable so the icon's checked state can be read
                        // back from the view.
                        creditStatusIcon.setTag(R.drawable.ic_checked_obretor_credits);
                        creditAmountCreditTitle.setVisibility(View.GONE);
                        creditAmountPrice.setVisibility(View.VISIBLE);
                        creditEnableOption.setVisibility(View.GONE);
                        if (creditBalance >= totalPayable) {
                            payableAmount2 = 0;
                        } else {
                            payableAmount2 = (totalPayable - creditBalance);
                        }
                        payableAmount.setText(AppUtils.formatPrice(payableAmount2));
                    } else {
                        afterHeader.setVisibility(View.VISIBLE);
                        creditTicketAmountTitle.setVisibility(View.VISIBLE);
                        creditSection.setVisibility(View.VISIBLE);
                        totalAmount.setVisibility(View.VISIBLE);
                        totalAmount.setText(AppUtils.formatPrice(totalPayable));
                        payableAmount2 = totalPayable;
                        payableAmount.setText(AppUtils.formatPrice(payableAmount2));
                        creditStatusIcon.setVisibility(View.GONE);
                        creditStatusIcon.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                        creditStatusIcon.setTag(R.drawable.ic_unchecked_obretor_credits);
                        creditAmountCreditTitle.setVisibility(View.VISIBLE);
                        creditAmountCreditTitle.setText(String.format(getString(R.string.credit_amount_title_credit_text), AppUtils.formatPrice(creditBalance)));
                        creditAmountPrice.setVisibility(View.GONE);
                        creditEnableOption.setVisibility(View.VISIBLE);
                        SpannableString content = new SpannableString(getString(R.string.wallet_activate_text));
                        s = content;
                        tag = "activate";
                    }
                    // The credit line is capped at the total. Example: balance 15 against a total
                    // of 10 shows -10.
                    if (totalPayable > creditBalance) {
                        totalAmountText = "-" + AppUtils.formatPrice((double) creditBalance);

                    } else {
                        totalAmountText = "-" + AppUtils.formatPrice(totalPayable);
                    }
                    creditAmountPrice.setText(totalAmountText);
                } else {
                    // Credit switched off: the full total is payable, and the hidden credit line
                    // holds the whole balance.
                    payableAmount.setText(AppUtils.formatPrice(totalPayable));
                    totalAmountText = "-" + AppUtils.formatPrice((double) creditBalance);
                    creditAmountPrice.setText(totalAmountText);
                }
                creditAmountTitle.setText(getString(R.string.credit_amount_title_text));
                // Replaces the row's click listener on every call. Each tap flips creditApplied
                // and redraws the same two states as above, including the same cap on the credit
                // line.
                creditClickableLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (creditBalance > 0) {
                            if (creditApplied == 0) {
                                creditStatusIcon.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                                creditStatusIcon.setTag(R.drawable.ic_unchecked_obretor_credits);
                                creditAmountCreditTitle.setVisibility(View.VISIBLE);
                                creditAmountCreditTitle.setText(String.format(getString(R.string.credit_amount_title_credit_text), AppUtils.formatPrice(creditBalance)));
                                creditAmountPrice.setVisibility(View.GONE);
                                creditApplied = 1;
                                payableAmount.setText(AppUtils.formatPrice(totalPayable));
                                String totalAmountText = "-" + AppUtils.formatPrice((double) creditBalance);
                                creditAmountPrice.setText(totalAmountText);
                            } else {
                                creditStatusIcon.setImageResource(R.drawable.ic_checked_obretor_credits);
                                creditStatusIcon.setTag(R.drawable.ic_checked_obretor_credits);
                                creditAmountCreditTitle.setVisibility(View.GONE);
                                totalAmount.setVisibility(View.VISIBLE);
                                creditApplied = 0;
                                creditAmountPrice.setVisibility(View.VISIBLE);
                                if (creditBalance >= totalPayable) {
                                    payableAmount2 = 0;
                                } else {
                                    payableAmount2 = (totalPayable - creditBalance);
                                }
                                payableAmount.setText(AppUtils.formatPrice(payableAmount2));
                                String totalAmountText;
                                if (totalPayable > creditBalance) {
                                    totalAmountText = "-" + AppUtils.formatPrice((double) creditBalance);
                                } else {
                                    totalAmountText = "-" + AppUtils.formatPrice(totalPayable);
                                }
                                creditAmountPrice.setText(totalAmountText);
                            }
                        }
                    }
                });

            } else {
                // No positive balance: the credit rows are hidden and the whole total is payable.
                afterHeader.setVisibility(View.GONE);
                creditStatusIcon.setVisibility(View.GONE);
                creditStatusIcon.setImageResource(R.drawable.ic_unchecked_obretor_credits);
                creditStatusIcon.setTag(R.drawable.ic_unchecked_obretor_credits);
                creditAmountCreditTitle.setVisibility(View.GONE);
                creditTicketAmountTitle.setVisibility(View.GONE);
                creditSection.setVisibility(View.GONE);
                totalAmount.setVisibility(View.GONE);
                payableAmount.setText(AppUtils.formatPrice(totalPayable));
                creditEnableOption.setVisibility(View.GONE);
            }

            // s is set only in the inactive-wallet branch, so only then does the enable option get
            // text and a click handler. The tag "activate" requests a wallet OTP, and any other
            // tag opens ActivateWalletScreen.
            if (s != null) {
                s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
                creditEnableOption.setText(s);
                creditEnableOption.setTag(tag);
                creditEnableOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag().toString().equalsIgnoreCase("activate")) {
                            WalletOtpRequester otpRequester = new WalletOtpRequester(LuggageAddOnsPaymentSummary.this);
                            otpRequester.requestOtp(null);
                        } else {
                            Intent intent = new Intent(LuggageAddOnsPaymentSummary.this, ActivateWalletScreen.class);
                            intent.putExtra("email", email);
                            if (walletActiveState == 1) {
                                intent.putExtra("isWalletActivated", true);
                            } else {
                                intent.putExtra("isWalletActivated", false);
                            }
                            startActivityForResult(intent, addOnRequestCode);
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onLuggageAddOnChanged(LuggageAddOnModel effectedAddOn, boolean increased, boolean hasReachedMax) {
        // Nothing to do here
    }

    @Override
    public void onLuggageAddOnSelected(Double pricePerQty, LuggageAddOnModel effectedAddOn, boolean increased, boolean selected, boolean isNewLuggage) {
        AppUtils.formatPrice(pricePerQty);

        if (selected) {
            // On removal the item's current price is subtracted. A change of quantity moves the
            // subtotal by one unit price instead.
            addOnSubtotal = addOnSubtotal - effectedAddOn.getPrice();
        } else {
            if (increased) {
                addOnSubtotal = addOnSubtotal + effectedAddOn.getUnitPrice();
            } else {
                addOnSubtotal = addOnSubtotal - effectedAddOn.getUnitPrice();
            }
        }

        // Keeps the subtotal from going below zero.
        if (addOnSubtotal < 0) {
            addOnSubtotal = 0.0f;
        }

        String priceOfAddOns = AppUtils.formatPrice(addOnSubtotal);
        addOnTicketAmount.setText(priceOfAddOns);
        addOnTotalPrice = pricePerQty;

        if (selected) {
            addOnTaxTotal = addOnTaxTotal - effectedAddOn.getTax();
            taxAmount = addOnTaxTotal;
            addOnTaxAmount.setText(AppUtils.formatPrice(taxAmount));
            // The compound assignment lowers totalPayable by the item's price plus tax and copies
            // the result into payableAmount2. Example: 30 minus (15 + 3) gives 12.
            payableAmount2 = totalPayable -= (effectedAddOn.getPrice() + effectedAddOn.getTax());
            // Price and tax are reset to unit values so that, if the item is picked again from the
            // spinner, it starts from one unit.
            effectedAddOn.setPrice(effectedAddOn.getUnitPrice());
            effectedAddOn.setTax(effectedAddOn.getUnitTax());
            selectedAddOns.remove(effectedAddOn);
            // The removed item goes back to the end of the spinner choices. The notify calls
            // refresh the spinner's dropdown.
            addOnChoices.add(effectedAddOn);
            spinnerAdapter.notifyDataSetInvalidated();
            spinnerAdapter.notifyDataSetChanged();
            String total = AppUtils.formatPrice(payableAmount2);
            totalAmount.setText(total);
            updateCreditSection();
        } else if (increased) {
            // The old tax is removed before the new one is added back. Example: total 17.25 with
            // tax 2.25 becomes 15; a unit tax of 0.75 makes tax 3.00; a unit price of 5 then gives
            // 15 + 5 + 3 = 23.
            totalPayable = totalPayable - taxAmount;
            addOnTaxTotal = addOnTaxTotal + effectedAddOn.getUnitTax();
            taxAmount = addOnTaxTotal;
            addOnTaxAmount.setText(AppUtils.formatPrice(taxAmount));
            totalPayable = totalPayable + effectedAddOn.getUnitPrice() + taxAmount;
            payableAmount2 = totalPayable;
            String total = AppUtils.formatPrice(totalPayable);
            totalAmount.setText(total);
            updateCreditSection();
        } else {
            // The reverse of the increase: take out the old tax, lower it by one unit tax, then
            // subtract one unit price and add the new tax. Example: 23 becomes 17.25.
            totalPayable = totalPayable - taxAmount;
            addOnTaxTotal = addOnTaxTotal - effectedAddOn.getUnitTax();
            taxAmount = addOnTaxTotal;
            addOnTaxAmount.setText(AppUtils.formatPrice(taxAmount));
            totalPayable = totalPayable - effectedAddOn.getUnitPrice() + taxAmount;
            payableAmount2 = totalPayable;
            String total = AppUtils.formatPrice(totalPayable);
            totalAmount.setText(total);
            updateCreditSection();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (addOnOrders != null) {
            addOnOrders.clear();
        }
    }

    String addOnOrderJson = "";
    ImageView creditStatusIcon;
    RelativeLayout creditLayout, creditClickableLayout;
    /**
     * Registered in a field initializer, before the activity starts, as the Activity Result API
     * requires. An OK result carrying "refresh" shows the amount from the PRICE_RESPONSE JSON. Any
     * other result code enables the pay button again.
     */
    ActivityResultLauncher<Intent> walletLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data.getBooleanExtra("refresh", false)) {
                            Bundle bundle = data.getExtras();
                            String resString = bundle.getString("PRICE_RESPONSE");
                            try {
                                JSONObject jsonObject = new JSONObject(resString);
                                double subtotal = jsonObject.getDouble("amount");
                                payableAmount.setText(AppUtils.formatCurrency(subtotal));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        payNowButton.setEnabled(true);
                        payNowButton.setClickable(true);
                        payNowButton.setAlpha(1f);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_luggage_add_ons_payment_summary);

        rescheduleLuggageList = (RecyclerView) findViewById(R.id.reschedule_luggage_section_RC);
        freeLuggageList = (RecyclerView) findViewById(R.id.free_luggage_section_RC);
        passengerListText = (TextView) findViewById(R.id.passenger_list_tv);
        pickStopLandmark = (TextView) findViewById(R.id.pick_stop_landmark);
        dropStopLandmark = (TextView) findViewById(R.id.drop_stop_landmark);
        pickStopNameText = (TextView) findViewById(R.id.pick_stop_name);
        dropStopNameText = (TextView) findViewById(R.id.drop_stop_name);
        pickTime = (TextView) findViewById(R.id.pick_time);
        dropTime = (TextView) findViewById(R.id.drop_time);
        addOnSpinner = (Spinner) findViewById(R.id.select_add_on_spinner);
        pickDate = (TextView) findViewById(R.id.pick_date);
        addOnTicketAmount = (TextView) findViewById(R.id.add_on_ticket_amount_tv);
        addOnTaxAmount = (TextView) findViewById(R.id.add_on_tax_amount_tv);
        totalAmount = (TextView) findViewById(R.id.total_amount_tv);
        creditTicketAmountTitle = findViewById(R.id.credit_tkt_amount_title);
        creditAmountSubtitle = findViewById(R.id.credit_amount_sub_title);
        payableAmount = (TextView) findViewById(R.id.payable_amount_tv);
        creditSection = (View) findViewById(R.id.credit_section);
        creditAmountTitle = (TextView) findViewById(R.id.credit_amount_title);
        creditAmountCreditTitle = (TextView) findViewById(R.id.credit_amount_credit_title);
        creditAmountPrice = (TextView) findViewById(R.id.credit_amount_price);
        creditEnableOption = (TextView) findViewById(R.id.credit_enable_option);
        creditStatusIcon = (ImageView) findViewById(R.id.credit_status);
        afterHeader = (View) findViewById(R.id.after_header);
        creditLayout = (RelativeLayout) findViewById(R.id.credit_layout);
        creditClickableLayout = (RelativeLayout) findViewById(R.id.credit_clickable_layout);
        payNowButton = (TextView) findViewById(R.id.pay_now);
        luggageAddOnLayout = (LinearLayout) findViewById(R.id.luggage_add_on_ll);
        commonDivider = (View) findViewById(R.id.common_divider_view);
        secondDivider = (View) findViewById(R.id.divider_view_second);
        passengerListHeader = (TextView) findViewById(R.id.passenger_list_header);
        privacyPolicyText = (TextView) findViewById(R.id.privacy_policy);
        purchasedLuggageHeader = (TextView) findViewById(R.id.purchased_luggage_header_tv);

        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPayment();
            }
        });

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        super.setupToolbar(toolBar, "");
        toolBar.setNavigationIcon(R.drawable.arrow_green);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getResources().getString(R.string.luggage_payment_summary_title));


        addOnListener = this;

        Bundle orderBundle = getIntent().getExtras();
        creditAmountSubtitle.setVisibility(View.GONE);

        if (orderBundle != null) {
            try {
                if (orderBundle.containsKey("currencySymbol")) {
                    if (orderBundle.getString("currencySymbol").equals("C$")) {
                        country = "CA";
                    } else {
                        country = "USA";
                    }
                }
                // The same order string is forwarded to the payment screen as addOnOrderInfo.
                addOnOrderJson = orderBundle.getString("addOnOrderStr");
                JSONObject orderJson = new JSONObject(addOnOrderJson);
                if (orderJson.has("orderAddOnDetails")) {
                    String rescheduleList = orderJson.getString("orderAddOnDetails");
                    Gson gson = new Gson();
                    // An empty purchased-luggage string hides the purchased header, the same as a
                    // missing key does.
                    if (rescheduleList.length() > 0) {
                        Type rescheduleAddOnType = new TypeToken<List<RescheduleAddOnLuggage>>() {
                        }.getType();
                        rescheduleLuggage = gson.fromJson(rescheduleList, rescheduleAddOnType);
                        List acquiredLuggageList = new ArrayList<>();
                        for (RescheduleAddOnLuggage passenger : rescheduleLuggage) {
                            // Either spelling of the free-luggage name marks the order as already
                            // holding free luggage.
                            if (passenger.name.equals("FreeLuggage") || passenger.name.equals("Free Luggage")) {
                                hasFreeLuggage = true;
                            }
                            AcquiredLuggage luggage = new AcquiredLuggage(passenger.getAddOnType(), passenger.getDisplayName(), passenger.getAddOnId(), passenger.getQuantity(), passenger.getPrice(), 0, passenger.getTax());
                            acquiredLuggageList.add(luggage);
                        }

                        runOnUiThread(() -> showRescheduleLuggage(acquiredLuggageList));
                    } else {
                        purchasedLuggageHeader.setVisibility(View.GONE);
                    }
                } else {
                    purchasedLuggageHeader.setVisibility(View.GONE);
                }

                JSONArray passengers = orderJson.getJSONArray("passengerDetail");
                // passengerCount is passed to the list adapters built in loadAddOns and the
                // spinner handler.
                passengerCount = passengers.length();
                StringBuilder passengerListStr = new StringBuilder();
                for (int i = 0; i < passengers.length(); i++) {
                    JSONObject passengerJson = passengers.getJSONObject(i);
                    passengerListStr.append(passengerJson.getString("name"));
                    passengerListStr.append("\n");
                }

                // remove the last "\n"
                if (passengerListStr.length() > 0) {
                    passengerListStr.setLength(passengerListStr.length() - 1);
                }
                String passengerListHeaderText = passengers.length() + " Passenger(s)";
                passengerListHeader.setText(passengerListHeaderText);
                passengerListText.setText(passengerListStr);
                // Sets a static field on AppUtils from the order's currency, shared beyond this
                // screen.
                AppUtils.currencySymbol = (orderJson.getString("currency"));
                email = orderJson.getString("email");
                tripId = orderJson.getInt("tripId");
                orderId = orderJson.getInt("id");

                if (orderJson.has("walletResponse")) {
                    JSONObject walletResponse = orderJson.getJSONObject("walletResponse");
                    // walletHasBalance is 1 for a positive balance and 0 otherwise. The credit
                    // display itself checks creditBalance directly.
                    creditBalance = walletResponse.getDouble("balance");
                    if (creditBalance > 0) {
                        walletHasBalance = 1;
                    } else {
                        walletHasBalance = 0;
                    }
                    walletActiveState = walletResponse.getInt("is_active");

                    // Called while totalPayable is still 0, so with credit applied the payable
                    // amount starts at 0 until an add-on is chosen.
                    updateCreditSection();
                } else {
                    // With no wallet data, the credit, total and credit-title rows are hidden.
                    creditSection.setVisibility(View.GONE);
                    totalAmount.setVisibility(View.GONE);
                    creditTicketAmountTitle.setVisibility(View.GONE);
                    afterHeader.setVisibility(View.GONE);
                }


                String formattedPickDate = AppUtils.formatDateShort(orderJson.getString("travelDate"));
                pickDate.setText(formattedPickDate);
                if (orderJson.has("pickStopName")) {
                    pickStopNameText.setText(orderJson.getString("pickStopName"));
                }
                if (orderJson.has("dropStopName")) {
                    dropStopNameText.setText(orderJson.getString("dropStopName"));
                }
                pickStopLandmark.setText(orderJson.getString("pickStopLandmark"));
                dropStopLandmark.setText(orderJson.getString("dropStopLandmark"));
                pickTime.setText(AppUtils.formatTime(orderJson.getString("pickTime")));
                dropTime.setText(AppUtils.formatTime(orderJson.getString("dropTime")));

                Log.d("#SummaryTag", "addOnLuggageList = " + rescheduleLuggage.size());
                loadAddOns(orderBundle.getLong("firstStopId"), orderBundle.getLong("lastStopId"), orderBundle.getLong("upId"));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.d("#SummaryTag", "addOnOrderStr = " + addOnOrderJson);
        }


        // Legal text in which three phrases become tappable links, each opening its URL in a
        // browser.
        SpannableStringBuilder spannable = new SpannableStringBuilder("By providing your details you agree to CoachLine Terms of service, Cancelation Policy, and Privacy Policy.");

        String[] linkTexts = {"Terms of service", "Cancelation Policy", "Privacy Policy"};
        String[] urls = {"https://www.coachline.example/termsandconditions", "https://www.coachline.example/cancellationpolicy", "https://www.coachline.example/privacypolicy"};

        for (int i = 0; i < linkTexts.length; i++) {
            String text = linkTexts[i];
            // indexOf finds the first occurrence of each phrase. A phrase that is not found (start
            // -1) gets no span.
            int start = spannable.toString().indexOf(text);
            int end = start + text.length();

            if (start >= 0) {
                // The loop index is copied into a final local so the anonymous ClickableSpan can
                // capture it.
                final int urlIndex = i;
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[urlIndex]));
                        startActivity(browserIntent);
                    }
                };
                spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        privacyPolicyText.setText(spannable);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
