// Stand-in for the LiveRail SDK's AdView: an empty view; initAd() fires "AdLoaded" (or "AdError" when adsAvailable, default true, is false) and startAd() plays nothing and fires "AdImpression" then "AdStopped", each on the main looper.
package com.liverail.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends FrameLayout {
    public static boolean adsAvailable = true;

    private final Map<String, List<VPAIDEventListener>> listeners = new HashMap<>();

    public AdView(Context context) {
        super(context);
    }

    public void addEventListener(String type, VPAIDEventListener listener) {
        if (!listeners.containsKey(type)) {
            listeners.put(type, new ArrayList<VPAIDEventListener>());
        }
        listeners.get(type).add(listener);
    }

    public void initAd(Map<String, String> config) {
        fire(adsAvailable ? "AdLoaded" : "AdError");
    }

    public void startAd() {
        fire("AdImpression");
        fire("AdStopped");
    }

    private void fire(final String type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.containsKey(type)) {
                    for (VPAIDEventListener listener : listeners.get(type)) {
                        listener.onEvent(new VPAIDEvent());
                    }
                }
            }
        });
    }
}
