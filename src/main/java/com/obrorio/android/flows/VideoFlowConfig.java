package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;

/**
 * Config of a video flow.
 */
public class VideoFlowConfig extends FlowConfig {
    public VideoFlowConfig(JsonInterface container) {
        super(container);
    }
}
