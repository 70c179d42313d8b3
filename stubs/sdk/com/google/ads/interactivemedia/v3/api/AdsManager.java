// Stand-in for the Google IMA SDK's AdsManager: plays the loaded ads and reports their events.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {
    void addAdEventListener(AdEvent.AdEventListener listener);

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void init();

    void start();

    void pause();

    void resume();

    void destroy();

    Ad getCurrentAd();
}
