// Stand-in for the Braintree drop-in UI (billing service, not rebuilt; drop-in is not usable here).
package com.braintreepayments.api;

public interface DropInListener {
    void onDropInSuccess(DropInResult result);

    void onDropInFailure(Exception error);
}
