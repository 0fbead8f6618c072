// Stand-in for App Center Crashes (not served here); only named when App Center is started.
package com.microsoft.appcenter.crashes;

public final class Crashes {
    private Crashes() {
    }
}
