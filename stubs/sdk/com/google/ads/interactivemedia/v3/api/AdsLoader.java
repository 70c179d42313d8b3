// Stand-in for the Google IMA SDK's AdsLoader: sends ad requests and hands back an AdsManager or an error.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {
    void addAdsLoadedListener(AdsLoadedListener listener);

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void requestAds(AdsRequest request);

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
