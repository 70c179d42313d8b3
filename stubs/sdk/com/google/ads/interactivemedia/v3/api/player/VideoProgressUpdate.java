// Stand-in for the Google IMA SDK's VideoProgressUpdate: the content progress an app reports, here only "not ready".
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate();

    private VideoProgressUpdate() {
    }
}
