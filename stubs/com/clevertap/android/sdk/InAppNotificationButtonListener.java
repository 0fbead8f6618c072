// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
// No in-app message is ever shown, so nothing calls it.
package com.clevertap.android.sdk;

import java.util.HashMap;

public interface InAppNotificationButtonListener {
    void onInAppButtonClick(HashMap<String, String> payload);
}
