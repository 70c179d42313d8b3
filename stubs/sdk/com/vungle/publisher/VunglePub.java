// Stand-in for the Vungle SDK's VunglePub: keeps the listeners set and not removed; setting them reports an ad playable (or unavailable when adsAvailable, default true, is false); playAd() plays nothing and reports start, a completed view and the end; all on the main looper.
package com.vungle.publisher;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
    public static boolean adsAvailable = true;

    private static final VunglePub instance = new VunglePub();

    private List<EventListener> listeners = Arrays.asList();

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return instance;
    }

    public void setEventListeners(EventListener... eventListeners) {
        final List<EventListener> current = Arrays.asList(eventListeners);
        listeners = current;
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : current) {
                    if (adsAvailable) {
                        listener.onAdPlayableChanged(true);
                    } else {
                        listener.onAdUnavailable("No ad available");
                    }
                }
            }
        });
    }

    public void removeEventListeners(EventListener... eventListeners) {
        List<EventListener> kept = new ArrayList<>(listeners);
        kept.removeAll(Arrays.asList(eventListeners));
        listeners = kept;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void playAd(AdConfig adConfig) {
        final List<EventListener> current = listeners;
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : current) {
                    listener.onAdStart();
                    listener.onVideoView(true, 0, 0);
                    listener.onAdEnd(false);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
