// Stand-in for the AppNext SDK's OnAdLoaded: told when a rewarded video has loaded.
package com.appnext.core.callbacks;

public interface OnAdLoaded {
    void adLoaded();
}
