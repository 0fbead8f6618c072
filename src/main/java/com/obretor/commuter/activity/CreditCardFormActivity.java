/*
 * Collects card details with CardForm and hands them back to the calling activity. The form
 * requires the card number, expiry, CVV and postal code but not a mobile number, and the Done
 * button is enabled or disabled as the form's validity changes. On Done, the card fields and the
 * "usdAmount" extra received at launch go into a result Intent with RESULT_OK. Cancel finishes
 * without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.obretor.commuter.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.braintreepayments.cardform.OnCardFormValidListener;
import com.braintreepayments.cardform.view.CardForm;
import com.obretor.commuter.R;

import app.social.login.BaseActivity;

public class CreditCardFormActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_credit_card_form);

        super.onCreate(savedInstanceState);

        final CardForm cardForm = (CardForm) findViewById(R.id.card_form);
        // setup(this) applies these requirements to the form, so it is called last in the chain.
        cardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .cardholderName(2)
                .postalCodeRequired(true)
                .mobileNumberRequired(false)
                .setup(this);
        final Button doneButton = (Button) findViewById(R.id.btnDone);
        cardForm.setOnCardFormValidListener(new OnCardFormValidListener() {
            @Override
            public void onCardFormValid(boolean valid) {
                // The button state follows cardForm.isValid(), not the callback's own valid argument.
                // The click handler checks it again.
                if(cardForm.isValid()) {
                    doneButton.setEnabled(true);
                } else {
                    doneButton.setEnabled(false);
                }
            }
        });
        Button cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validity is checked again here, so an invalid form never produces a RESULT_OK
                // result even if the button is enabled.
                if(cardForm.isValid()) {
                    Intent intent = new Intent();
                    intent.putExtra("holder", cardForm.getCardholderName());
                    intent.putExtra("cardNumber", cardForm.getCardNumber());
                    intent.putExtra("cvv", cardForm.getCvv());
                    intent.putExtra("zip", cardForm.getPostalCode());
                    intent.putExtra("expiryMonth", cardForm.getExpirationMonth());
                    intent.putExtra("expiryYear", cardForm.getExpirationYear());
                    // Month followed by year with no separator, so month "04" and year "27" give
                    // "0427".
                    intent.putExtra("expiry", cardForm.getExpirationMonth() + cardForm.getExpirationYear());
                    // The amount is passed through unchanged. The launching intent is expected to
                    // carry extras.
                    String value = getIntent().getExtras().getString("usdAmount");
                    intent.putExtra("usdAmount", value);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } else {
                    Toast.makeText(CreditCardFormActivity.this, "Please enter all the fields", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
