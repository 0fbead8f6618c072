// Stand-in for the AppsFlyer SDK (attribution; it would send traffic and is not used here).
// The link parameters as a test gives them, e.g. deep_link_value, source, campaign.
package com.appsflyer.deeplink;

import java.util.Map;

public class DeepLink {
    private final Map<String, String> values;

    public DeepLink(Map<String, String> values) {
        this.values = values;
    }

    public String getDeepLinkValue() {
        return values.get("deep_link_value");
    }

    public String getStringValue(String key) {
        return values.get(key);
    }
}
