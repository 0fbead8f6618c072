package app.support;

import android.content.Context;

import app.core.AppContextHolder;

/** Called by screens right after super.onCreate; makes sure the application context is held. */
public class ActivityHelper {

    public static void setup(Context context) {
        if (context != null) {
            AppContextHolder.initialize(context);
        }
    }
}
