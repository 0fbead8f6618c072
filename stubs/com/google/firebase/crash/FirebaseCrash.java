// Stand-in for FirebaseCrash (crash reporting would send traffic; not served here). It only keeps
// the switch it is given.
package com.google.firebase.crash;

public final class FirebaseCrash {
    public static boolean crashCollectionEnabled;

    private FirebaseCrash() {
    }

    public static void setCrashCollectionEnabled(boolean enabled) {
        crashCollectionEnabled = enabled;
    }
}
