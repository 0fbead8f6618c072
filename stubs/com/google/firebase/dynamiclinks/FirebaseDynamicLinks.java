// Stand-in for Firebase Dynamic Links (attribution; not served here). Nothing is resolved over the
// network: there is no pending link (the task succeeds with null), unless a test called
// setPendingLink first; that link is handed out once.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static Uri pendingLink;

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** Test hook: the link that the next getDynamicLink call finds. */
    public static void setPendingLink(Uri link) {
        pendingLink = link;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = pendingLink;
        pendingLink = null;
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(link));
    }
}
