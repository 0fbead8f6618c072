// Stand-in for the Freshchat SDK (chat; it would send traffic and is not served here).
package com.freshchat.consumer.sdk;

public interface UnreadCountCallback {
    void onResult(FreshchatCallbackStatus status, int unreadCount);
}
