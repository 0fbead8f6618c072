// Stand-in for Microsoft App Center (analytics and crash reporting; it would send traffic).
// Nothing is sent; the started services are kept.
package com.microsoft.appcenter;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

public final class AppCenter {
    public static String appSecret;
    public static List<Class<?>> services;

    private AppCenter() {
    }

    public static void start(Application application, String secret, Class<?>... started) {
        appSecret = secret;
        services = Arrays.asList(started);
    }
}
