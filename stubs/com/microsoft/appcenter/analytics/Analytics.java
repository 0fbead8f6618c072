// Stand-in for App Center Analytics (not served here); only named when App Center is started.
package com.microsoft.appcenter.analytics;

public final class Analytics {
    private Analytics() {
    }
}
