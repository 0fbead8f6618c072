// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
// The app sets the navigation bar title, and three colours by their minified one-letter names;
// each value is kept under the setter's name.
package com.clevertap.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class CTInboxStyleConfig {
    public final Map<String, String> values = new HashMap<>();

    public void G(String color) {
        values.put("G", color);
    }

    public void I(String color) {
        values.put("I", color);
    }

    public void setNavBarTitle(String title) {
        values.put("setNavBarTitle", title);
    }

    public void M(String color) {
        values.put("M", color);
    }
}
