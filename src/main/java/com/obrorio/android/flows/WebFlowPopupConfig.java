package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;

/**
 * Config of a popup webflow; it reads the same keys as a fullscreen one.
 */
public class WebFlowPopupConfig extends WebFlowConfig {
    public WebFlowPopupConfig(JsonInterface container) {
        super(container);
    }
}
