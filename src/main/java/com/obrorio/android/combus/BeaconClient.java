package com.obrorio.android.combus;

/**
 * Pings a beacon host and reports whether the message store has something new.
 */
interface BeaconClient {
    interface EventListener {
        void onBeaconResponse(Long lastId, Long messageId, String s);
    }

    void ping(long lastDownloadedMessageId, double timeoutSecs, boolean skipFirstPing);

    BeaconClient addEventListener(EventListener listener);

    void shutdown();
}
