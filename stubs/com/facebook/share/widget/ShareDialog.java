// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog. Nothing is posted: the
// content is kept in lastShown for a test to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static ShareLinkContent lastShown;

    public ShareDialog(Activity activity) {
    }

    public void show(ShareLinkContent content) {
        lastShown = content;
    }
}
