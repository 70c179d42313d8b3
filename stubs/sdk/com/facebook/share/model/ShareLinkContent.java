// Stand-in for the Facebook SDK's ShareLinkContent: a link to share; its title, description, URL and image would only matter to Facebook, so the builder keeps none of them.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private ShareLinkContent() {
    }

    public static final class Builder {
        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
