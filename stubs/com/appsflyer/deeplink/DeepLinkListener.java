// Stand-in for the AppsFlyer SDK (attribution; it would send traffic and is not used here).
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
