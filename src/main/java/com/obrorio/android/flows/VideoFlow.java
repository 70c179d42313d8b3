package com.obrorio.android.flows;

import com.obrorio.android.logger.Logger;
import com.obrorio.android.video.VideoManager;

/**
 * A video flow. No video player is built into this SDK, so triggering it only logs.
 */
public class VideoFlow extends Flow {
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    public VideoFlow(VideoManager videoManager, VideoFlowConfig config) {
    }

    @Override
    protected void doTrigger() {
        logger.e("video flows are not supported");
    }
}
