// Stand-in for the AppNext SDK's OnAdClosed: told when a rewarded video is closed.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
