package app.core;

import android.content.Context;

/** Holds the application context for code that has no context of its own. */
public class AppContextHolder {

    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
