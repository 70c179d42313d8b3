// Stand-in for the AerServ SDK's AerServConfig: holds the placement and the event listener of an interstitial (it always loads on show, so preload changes nothing).
package com.aerserv.sdk;

import android.content.Context;

public class AerServConfig {
    final String placement;
    AerServEventListener listener;

    public AerServConfig(Context context, String placement) {
        this.placement = placement;
    }

    public AerServConfig setPreload(boolean preload) {
        return this;
    }

    public AerServConfig setEventListener(AerServEventListener listener) {
        this.listener = listener;
        return this;
    }
}
