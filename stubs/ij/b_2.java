// Stand-in for the Kount device data collector (fraud-check service; not served here), under the
// minified names the app calls: s = getInstance, w = setDebug, v = setContext, y = setEnvironment,
// A = setMerchantID, z = setLocationCollectorConfig, m = collectForSession; e_2 is the completion
// handler (a = failed, b = completed), f_2 the error type and g_2 the location setting.
// Nothing is collected or sent: the settings are kept, and a collection completes at once with
// its session id.
package ij;

import android.content.Context;

public class b_2 {
    public enum g_2 {
        COLLECT
    }

    /** No collection fails here, so no error value exists. */
    public enum f_2 {
    }

    public interface e_2 {
        void a(String sessionId, f_2 error);

        void b(String sessionId);
    }

    private static final b_2 INSTANCE = new b_2();

    public Boolean debug;
    public int environment;
    public String merchantId;
    public g_2 locationConfig;
    public String lastSessionId;

    public static b_2 s() {
        return INSTANCE;
    }

    public void w(Boolean debug) {
        this.debug = debug;
    }

    public void v(Context context) {
    }

    public void y(int environment) {
        this.environment = environment;
    }

    public void A(String merchantId) {
        this.merchantId = merchantId;
    }

    public void z(g_2 config) {
        locationConfig = config;
    }

    public void m(String sessionId, e_2 handler) {
        lastSessionId = sessionId;
        handler.b(sessionId);
    }
}
