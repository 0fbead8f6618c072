// Stand-in for Microsoft App Center (analytics and crash reporting; not served here), under the
// minified name the app calls: t = AppCenter.start. Nothing is sent; the started services are kept.
package nj;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

public final class b_2 {
    public static String appSecret;
    public static List<Class<?>> services;

    private b_2() {
    }

    public static void t(Application application, String secret, Class<?>... started) {
        appSecret = secret;
        services = Arrays.asList(started);
    }
}
