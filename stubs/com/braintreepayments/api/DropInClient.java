// Stand-in for the Braintree drop-in UI (billing service, not rebuilt; drop-in is not usable here).
// No payment screen is shown and nothing is charged: launching the drop-in fails at once as
// cancelled by the user, unless a test called setNextNonce first; then that nonce is handed out
// once as a success.
package com.braintreepayments.api;

import androidx.fragment.app.FragmentActivity;

public class DropInClient {
    private static String nextNonce;
    public static String lastAuthorization;

    private final String authorization;
    private DropInListener listener;

    public DropInClient(FragmentActivity activity, String authorization) {
        this.authorization = authorization;
    }

    /** Test hook: the nonce of the next approved payment. */
    public static void setNextNonce(String nonce) {
        nextNonce = nonce;
    }

    public void setListener(DropInListener listener) {
        this.listener = listener;
    }

    public void launchDropIn(DropInRequest request) {
        lastAuthorization = authorization;
        String nonce = nextNonce;
        nextNonce = null;
        if (listener == null) {
            return;
        }
        if (nonce != null) {
            listener.onDropInSuccess(new DropInResult(new PaymentMethodNonce(nonce)));
        } else {
            listener.onDropInFailure(new Exception("User canceled DropIn."));
        }
    }
}
