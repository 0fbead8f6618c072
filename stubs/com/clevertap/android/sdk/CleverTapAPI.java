// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
// Nothing is sent: events, the user profile, the push token and the notifications asked for are
// kept for a test to read. The inbox is empty. b0 is the minified name of a boolean setting that
// the app calls; it is only kept.
package com.clevertap.android.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.clevertap.android.sdk.inbox.CTInboxMessage;
import com.clevertap.android.sdk.interfaces.NotificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CleverTapAPI {
    public enum LogLevel {
        INFO
    }

    private static CleverTapAPI instance;
    public static LogLevel debugLevel;
    public static NotificationHandler notificationHandler;
    public static final List<Bundle> notifications = new ArrayList<>();

    public final List<String> events = new ArrayList<>();
    public final Map<String, Object> profile = new HashMap<>();
    public final ArrayList<CTInboxMessage> inboxMessages = new ArrayList<>();
    public String fcmToken;
    public boolean b0Setting;
    public CTInboxStyleConfig shownInbox;
    public CTInboxListener inboxListener;
    public InboxMessageButtonListener inboxMessageButtonListener;
    public InAppNotificationButtonListener inAppNotificationButtonListener;

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    public static void setDebugLevel(LogLevel level) {
        debugLevel = level;
    }

    public static void setNotificationHandler(NotificationHandler handler) {
        notificationHandler = handler;
    }

    /** A push comes from CleverTap when its data carries the wzrk_pn key. */
    public static NotificationInfo getNotificationInfo(Bundle extras) {
        return new NotificationInfo(extras != null && extras.containsKey("wzrk_pn"));
    }

    public static void createNotificationChannel(Context context, String channelId, String channelName,
                                                 String channelDescription, int importance, boolean showBadge) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(showBadge);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Only keeps the extras, while the CleverTap SDK builds and shows a notification from them.
     */
    public static void createNotification(Context context, Bundle extras) {
        notifications.add(extras);
    }

    public void pushEvent(String eventName) {
        events.add(eventName);
    }

    /**
     * The eventActions map is dropped here, while the CleverTap SDK sends these properties along
     * with the event.
     */
    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        events.add(eventName);
    }

    public void onUserLogin(Map<String, Object> userProfile) {
        profile.putAll(userProfile);
    }

    public void pushFcmRegistrationId(String token, boolean register) {
        fcmToken = register ? token : null;
    }

    public void b0(boolean value) {
        b0Setting = value;
    }

    public void setCTNotificationInboxListener(CTInboxListener listener) {
        inboxListener = listener;
    }

    public void setInboxMessageButtonListener(InboxMessageButtonListener listener) {
        inboxMessageButtonListener = listener;
    }

    public void setInAppNotificationButtonListener(InAppNotificationButtonListener listener) {
        inAppNotificationButtonListener = listener;
    }

    public void initializeInbox() {
        if (inboxListener != null) {
            inboxListener.inboxDidInitialize();
        }
    }

    public ArrayList<CTInboxMessage> getAllInboxMessages() {
        return inboxMessages;
    }

    /**
     * Only keeps the style, while the CleverTap SDK opens its inbox screen styled by it.
     */
    public void showAppInbox(CTInboxStyleConfig config) {
        shownInbox = config;
    }
}
