// Stand-in for the Tapjoy SDK's TJPlacement: requestContent() succeeds and, when Tapjoy.adsAvailable, makes content ready; showContent() plays nothing and reports show, video start, video complete and dismiss; all on the main looper.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final TJPlacementListener listener;
    private boolean contentAvailable;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        post(new Runnable() {
            @Override
            public void run() {
                // Availability comes from the Tapjoy.adsAvailable switch rather than a server
                // reply, and onRequestFailure is never sent.
                contentAvailable = Tapjoy.adsAvailable;
                listener.onRequestSuccess(TJPlacement.this);
                if (contentAvailable) {
                    listener.onContentReady(TJPlacement.this);
                }
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void showContent() {
        if (!contentAvailable) {
            return;
        }
        contentAvailable = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                if (Tapjoy.videoListener != null) {
                    Tapjoy.videoListener.onVideoStart();
                    Tapjoy.videoListener.onVideoComplete();
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
