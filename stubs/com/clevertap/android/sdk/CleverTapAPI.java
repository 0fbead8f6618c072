// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
// Nothing is sent: events, the user profile, the push token and the notifications asked for are
// kept for a test to read. The inbox is empty. The app calls several members by their minified
// names, which are kept beside the real ones: A = getDefaultInstance, d0/e0 = pushEvent,
// Z = onUserLogin, f0 = pushFcmRegistrationId, v0 = setNotificationHandler,
// o0/t0/s0 = set{CTNotificationInbox,InboxMessageButton,InAppNotificationButton}Listener,
// N = initializeInbox, K = getAllInboxMessages, w0 = showAppInbox, b0 = a boolean setting.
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

    public static CleverTapAPI A(Context context) {
        return getDefaultInstance(context);
    }

    public static void setDebugLevel(LogLevel level) {
        debugLevel = level;
    }

    public static void v0(NotificationHandler handler) {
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

    public static void createNotification(Context context, Bundle extras) {
        notifications.add(extras);
    }

    public void pushEvent(String eventName) {
        events.add(eventName);
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        events.add(eventName);
    }

    public void d0(String eventName) {
        pushEvent(eventName);
    }

    public void e0(String eventName, Map<String, Object> eventActions) {
        pushEvent(eventName, eventActions);
    }

    public void Z(Map<String, Object> userProfile) {
        profile.putAll(userProfile);
    }

    public void f0(String token, boolean register) {
        fcmToken = register ? token : null;
    }

    public void b0(boolean value) {
        b0Setting = value;
    }

    public void o0(CTInboxListener listener) {
        inboxListener = listener;
    }

    public void t0(InboxMessageButtonListener listener) {
        inboxMessageButtonListener = listener;
    }

    public void s0(InAppNotificationButtonListener listener) {
        inAppNotificationButtonListener = listener;
    }

    public void N() {
        if (inboxListener != null) {
            inboxListener.inboxDidInitialize();
        }
    }

    public ArrayList<CTInboxMessage> getAllInboxMessages() {
        return inboxMessages;
    }

    public ArrayList<CTInboxMessage> K() {
        return getAllInboxMessages();
    }

    public void showAppInbox(CTInboxStyleConfig config) {
        shownInbox = config;
    }

    public void w0(CTInboxStyleConfig config) {
        showAppInbox(config);
    }
}
