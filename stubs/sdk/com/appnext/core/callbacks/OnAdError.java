// Stand-in for the AppNext SDK's OnAdError: told when a rewarded video fails.
package com.appnext.core.callbacks;

public interface OnAdError {
    void adError(String error);
}
