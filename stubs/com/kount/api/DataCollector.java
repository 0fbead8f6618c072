// Stand-in for the Kount device data collector (fraud-check service; not served here).
// Nothing is collected or sent: the settings are kept, and a collection completes at once with
// its session id.
package com.kount.api;

import android.content.Context;

public class DataCollector {
    public enum LocationConfig {
        COLLECT
    }

    /** No collection fails here, so no error value exists. */
    public enum Error {
    }

    public interface CompletionHandler {
        void failed(String sessionId, Error error);

        void completed(String sessionId);
    }

    private static final DataCollector INSTANCE = new DataCollector();

    public Boolean debug;
    public int environment;
    public String merchantId;
    public LocationConfig locationConfig;
    public String lastSessionId;

    public static DataCollector getInstance() {
        return INSTANCE;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public void setContext(Context context) {
    }

    public void setEnvironment(int environment) {
        this.environment = environment;
    }

    public void setMerchantID(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setLocationCollectorConfig(LocationConfig config) {
        locationConfig = config;
    }

    public void collectForSession(String sessionId, CompletionHandler handler) {
        lastSessionId = sessionId;
        handler.completed(sessionId);
    }
}
