package com.obrorio.android.flows;

import com.obrorio.android.hyprmx.HyprMXManager;

/**
 * A HyprMX flow: shows the HyprMX offer for the flow's vic.
 */
public class HyprMXFlow extends Flow {
    private final FlowConfig config;
    private final HyprMXManager hyprMXManager;

    public HyprMXFlow(FlowConfig config, HyprMXManager hyprMXManager) {
        this.config = config;
        this.hyprMXManager = hyprMXManager;
    }

    @Override
    protected void doTrigger() {
        hyprMXManager.fire(config.getVic());
    }
}
