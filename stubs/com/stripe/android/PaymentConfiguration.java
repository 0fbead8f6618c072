// Stand-in for the Stripe SDK (billing service, not rebuilt; stripe-android is not usable here).
package com.stripe.android;

import android.content.Context;

public final class PaymentConfiguration {
    public static String publishableKey;

    private PaymentConfiguration() {
    }

    public static void init(Context context, String key) {
        publishableKey = key;
    }
}
