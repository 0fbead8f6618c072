// Stand-in for the Freshchat SDK (chat; it would send traffic and is not served here).
package com.freshchat.consumer.sdk;

public class FreshchatConfig {
    public final String appId;
    public final String appKey;
    public String domain;

    public FreshchatConfig(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
