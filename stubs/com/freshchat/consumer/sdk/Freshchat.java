// Stand-in for the Freshchat SDK (chat; it would send traffic and is not served here).
// Nothing is sent: the configs are kept for a test to read, no conversation exists, so the unread
// count is 0 and no push message is taken as a Freshchat one.
package com.freshchat.consumer.sdk;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class Freshchat {
    private static Freshchat instance;

    public FreshchatConfig config;
    public FreshchatNotificationConfig notificationConfig;
    private final FreshchatUser user = new FreshchatUser();

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public static boolean isFreshchatNotification(RemoteMessage message) {
        return false;
    }

    public static void handleFcmMessage(Context context, RemoteMessage message) {
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    public void setNotificationConfig(FreshchatNotificationConfig config) {
        notificationConfig = config;
    }

    public void getUnreadCountAsync(UnreadCountCallback callback) {
        callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, 0);
    }

    public FreshchatUser getUser() {
        return user;
    }
}
