// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
// The app calls the setters by their minified one-letter names (K is the navigation bar title,
// the others are colours); each value is kept under that name.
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

    public void K(String title) {
        values.put("K", title);
    }

    public void M(String color) {
        values.put("M", color);
    }
}
