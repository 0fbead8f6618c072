// Stand-in for the Braintree drop-in UI (billing service, not rebuilt; drop-in is not usable here).
package com.braintreepayments.api;

public class DropInResult {
    private final PaymentMethodNonce nonce;

    public DropInResult(PaymentMethodNonce nonce) {
        this.nonce = nonce;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return nonce;
    }
}
