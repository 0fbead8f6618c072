// Stand-in for the AppsFlyer SDK (attribution; it would send traffic and is not used here).
// Nothing is sent: the settings and the logged events are kept for a test to read. A deep-link
// subscriber is answered at once: NOT_FOUND, unless a test called setPendingDeepLink first.
package com.appsflyer;

import android.content.Context;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static DeepLink pendingDeepLink;

    public String devKey;
    public AppsFlyerConversionListener conversionListener;
    public boolean started;
    public String customerUserId;
    public boolean waitForCustomerUserId;
    public int minTimeBetweenSessions;
    public String appInviteOneLink;
    public final List<String> events = new ArrayList<>();
    public Map<String, Object> lastEventValues;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Test hook: the deep link that the next subscriber finds. */
    public static void setPendingDeepLink(DeepLink deepLink) {
        pendingDeepLink = deepLink;
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
    }

    public void start(Context context) {
        started = true;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventName);
        lastEventValues = eventValues;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public void setMinTimeBetweenSessions(int seconds) {
        minTimeBetweenSessions = seconds;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        appInviteOneLink = oneLinkId;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        DeepLink deepLink = pendingDeepLink;
        pendingDeepLink = null;
        listener.onDeepLinking(new DeepLinkResult(deepLink));
    }
}
