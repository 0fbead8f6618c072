// Stand-in for the AppsFlyer SDK (attribution; it would send traffic and is not used here).
package com.appsflyer.deeplink;

public class DeepLinkResult {
    public enum Status {
        FOUND, NOT_FOUND, ERROR
    }

    /** No lookup is made, so no error is ever produced. */
    public enum Error {
    }

    private final DeepLink deepLink;

    public DeepLinkResult(DeepLink deepLink) {
        this.deepLink = deepLink;
    }

    public Status getStatus() {
        return deepLink == null ? Status.NOT_FOUND : Status.FOUND;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public Error getError() {
        return null;
    }
}
