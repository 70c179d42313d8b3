package com.obrorio.android.video;

/**
 * Manager of video offers handed to video flows. Nothing in the SDK creates one.
 */
public class VideoManager {
}
