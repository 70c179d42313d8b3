// Stand-in for the Google IMA SDK's AdsManagerLoadedEvent: carries the AdsManager of a loaded request.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
    AdsManager getAdsManager();
}
