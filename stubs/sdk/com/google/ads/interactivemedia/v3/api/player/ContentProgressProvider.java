// Stand-in for the Google IMA SDK's ContentProgressProvider: tells the SDK how far the app's own content has played.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
