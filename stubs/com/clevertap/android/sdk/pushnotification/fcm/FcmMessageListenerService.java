// Stand-in for the CleverTap SDK (analytics and push; it would send traffic and is not used here).
// The real service renders CleverTap pushes and registers the FCM token with CleverTap; here it is
// the plain Firebase messaging service.
package com.clevertap.android.sdk.pushnotification.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmMessageListenerService extends FirebaseMessagingService {
}
