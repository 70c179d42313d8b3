// Stand-in for the Google IMA SDK's Ad: what is known of the ad that plays.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    String getAdId();

    String getAdSystem();

    String getAdvertiserName();

    String getContentType();

    String getTitle();

    String getDescription();

    double getDuration();
}
