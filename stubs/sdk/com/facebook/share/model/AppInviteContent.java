// Stand-in for the Facebook SDK's AppInviteContent: an app invite; its app link and preview image would only matter to Facebook, so the builder keeps neither.
package com.facebook.share.model;

public final class AppInviteContent {
    private AppInviteContent() {
    }

    public static class Builder {
        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
