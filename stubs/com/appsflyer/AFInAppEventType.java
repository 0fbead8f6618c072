// Stand-in for the AppsFlyer SDK (attribution; it would send traffic and is not used here).
package com.appsflyer;

public final class AFInAppEventType {
    public static final String COMPLETE_REGISTRATION = "af_complete_registration";

    private AFInAppEventType() {
    }
}
