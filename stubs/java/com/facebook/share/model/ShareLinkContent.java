/*
 * Holds a link and quote with no getters, unlike the Facebook SDK class.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Plain stand-in of the Facebook share service's link content: a link and a quote.
 */
public final class ShareLinkContent extends ShareContent {

    private final Uri mContentUrl;
    private final String mQuote;

    private ShareLinkContent(Builder builder) {
        mContentUrl = builder.mContentUrl;
        mQuote = builder.mQuote;
    }

    public static class Builder {
        private Uri mContentUrl;
        private String mQuote;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            mQuote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
