// Stand-in for the Braintree drop-in UI (billing service, not rebuilt; drop-in is not usable here).
// K(boolean) is the minified name of a boolean option the app sets; it is only kept.
package com.braintreepayments.api;

public class DropInRequest {
    public boolean optionK;

    public void K(boolean value) {
        optionK = value;
    }
}
