// Stand-in for the Google IMA SDK's AdErrorEvent: an ad error and the listener it goes to.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
