// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
package com.clevertap.android.sdk;

import android.app.Application;

public final class ActivityLifecycleCallback {
    public static Application registered;

    private ActivityLifecycleCallback() {
    }

    public static void register(Application application) {
        registered = application;
    }
}
