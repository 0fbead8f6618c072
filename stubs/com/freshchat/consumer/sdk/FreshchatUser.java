// Stand-in for the Freshchat SDK (chat; it would send traffic and is not served here).
// No server hands out a restore id, so it stays null.
package com.freshchat.consumer.sdk;

public class FreshchatUser {
    public String getRestoreId() {
        return null;
    }
}
