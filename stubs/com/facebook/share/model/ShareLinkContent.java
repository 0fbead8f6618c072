// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent. The builder keeps the
// minified setter names the app calls: p = setQuote, h = setContentUrl.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    public final String quote;
    public final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        quote = builder.quote;
        contentUrl = builder.contentUrl;
    }

    public static class Builder {
        private String quote;
        private Uri contentUrl;

        public Builder p(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder h(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
