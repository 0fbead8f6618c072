// Stand-in for CleverTap push templates (not served here); only handed to CleverTapAPI.v0.
package com.clevertap.android.pushtemplates;

import com.clevertap.android.sdk.interfaces.NotificationHandler;

public class PushTemplateNotificationHandler implements NotificationHandler {
}
