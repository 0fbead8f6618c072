// Stand-in for the Braintree drop-in UI (billing service, not rebuilt; drop-in is not usable here).
package com.braintreepayments.api;

public class PaymentMethodNonce {
    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getString() {
        return nonce;
    }

    @Override
    public String toString() {
        return nonce;
    }
}
