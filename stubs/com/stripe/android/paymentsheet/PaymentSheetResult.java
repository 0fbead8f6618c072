// Stand-in for Stripe's PaymentSheetResult: Completed, Canceled or Failed.
package com.stripe.android.paymentsheet;

/**
 * Completed and Canceled are made with new here, while in Stripe they are single Kotlin objects.
 */
public abstract class PaymentSheetResult {
    private PaymentSheetResult() {
    }

    public static final class Completed extends PaymentSheetResult {
    }

    public static final class Canceled extends PaymentSheetResult {
    }

    public static final class Failed extends PaymentSheetResult {
        public final Throwable error;

        public Failed(Throwable error) {
            this.error = error;
        }
    }
}
