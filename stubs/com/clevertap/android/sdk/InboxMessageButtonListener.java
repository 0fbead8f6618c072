// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
// The inbox is never shown, so nothing calls it.
package com.clevertap.android.sdk;

import java.util.HashMap;

public interface InboxMessageButtonListener {
    void onInboxButtonClick(HashMap<String, String> payload);
}
