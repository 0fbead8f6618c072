// Stand-in for Stripe's PaymentSheet (billing service, not rebuilt). No sheet is shown and nothing
// is charged: presenting it answers Canceled at once, unless a test called setNextResult first;
// that result is handed out once.
package com.stripe.android.paymentsheet;

import androidx.activity.ComponentActivity;

public class PaymentSheet {
    public static final class Configuration {
        public final String merchantDisplayName;

        public Configuration(String merchantDisplayName) {
            this.merchantDisplayName = merchantDisplayName;
        }
    }

    private static PaymentSheetResult nextResult;
    public static String lastClientSecret;

    private final PaymentSheetResultCallback callback;

    public PaymentSheet(ComponentActivity activity, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    /** Test hook: the result of the next presented sheet, e.g. new PaymentSheetResult.Completed(). */
    public static void setNextResult(PaymentSheetResult result) {
        nextResult = result;
    }

    public void presentWithPaymentIntent(String clientSecret, Configuration configuration) {
        lastClientSecret = clientSecret;
        PaymentSheetResult result = nextResult != null ? nextResult : new PaymentSheetResult.Canceled();
        nextResult = null;
        callback.onPaymentSheetResult(result);
    }
}
