// Stand-in for the Adjust web bridge (attribution; not served here). It only keeps the WebView it
// is given; nothing is injected into the page.
package com.adjust.sdk.webbridge;

import android.app.Application;
import android.webkit.WebView;

public final class AdjustBridge {
    public static WebView webView;

    private AdjustBridge() {
    }

    public static void registerAndGetInstance(Application application, WebView view) {
        webView = view;
    }

    public static void unregister() {
        webView = null;
    }
}
