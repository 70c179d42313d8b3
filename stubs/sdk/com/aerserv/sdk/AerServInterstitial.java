// Stand-in for the AerServ SDK's AerServInterstitial: show() plays nothing and reports AD_LOADED, VC_REWARDED and AD_DISMISSED on the main looper, or AD_FAILED when AerServSdk.adsAvailable is false.
package com.aerserv.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AerServInterstitial {
    private final AerServConfig config;

    public AerServInterstitial(AerServConfig config) {
        this.config = config;
    }

    public void show() {
        if (AerServSdk.adsAvailable) {
            fire(AerServEvent.AD_LOADED, new ArrayList<Object>());
            fire(AerServEvent.VC_REWARDED, new ArrayList<Object>());
            fire(AerServEvent.AD_DISMISSED, new ArrayList<Object>());
        } else {
            fire(AerServEvent.AD_FAILED, Collections.<Object>singletonList("No ad available for placement " + config.placement));
        }
    }

    private void fire(final AerServEvent event, final List<Object> args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.listener != null) {
                    config.listener.onAerServEvent(event, args);
                }
            }
        });
    }
}
