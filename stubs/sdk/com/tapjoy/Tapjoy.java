// Stand-in for the Tapjoy SDK's Tapjoy: keeps the video and view listeners; showOffers() has no offers, so the wall opens and closes at once, reported on the main looper; adsAvailable (default true) decides whether a placement gets content.
package com.tapjoy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Tapjoy {
    public static boolean adsAvailable = true;

    static TJVideoListener videoListener;
    private static TJViewListener viewListener;

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setUserID(String userId) {
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    public static void setTapjoyViewListener(TJViewListener listener) {
        viewListener = listener;
    }

    public static void showOffers() {
        // The wall is the only view the stand-in opens; 0 is its view type.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (viewListener != null) {
                    viewListener.onViewWillOpen(0);
                    viewListener.onViewDidOpen(0);
                    viewListener.onViewWillClose(0);
                    viewListener.onViewDidClose(0);
                }
            }
        });
    }
}
