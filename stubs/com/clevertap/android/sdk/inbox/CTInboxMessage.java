// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
// The stand-in inbox stays empty, so only a test creates messages.
package com.clevertap.android.sdk.inbox;

import org.json.JSONObject;

public class CTInboxMessage {
    private final JSONObject data;

    public CTInboxMessage(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
