package app.tracking;

import android.app.Application;

/**
 * Activates app-event tracking when the application starts. App-event logging of the ad SDK is
 * not part of this build, so there is nothing to switch on.
 */
public class AppTracker {

    public static void activate(Application application) {
    }
}
