// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
package com.clevertap.android.sdk.interfaces;

public interface NotificationHandler {
}
