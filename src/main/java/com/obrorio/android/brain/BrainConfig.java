package com.obrorio.android.brain;

/**
 * What the brain script is given: the merged config as JSON text.
 */
public class BrainConfig {
    private final String baseUrl;
    private String mergedConfig;

    public BrainConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setMergedConfig(String mergedConfig) {
        this.mergedConfig = mergedConfig;
    }

    /**
     * JSON text, spliced as it is into the script's input; null until the SDK sets it.
     */
    public String getMergedConfig() {
        return mergedConfig;
    }

    public BrainConfig cloneConfig() {
        BrainConfig clone = new BrainConfig(baseUrl);
        clone.mergedConfig = mergedConfig;
        return clone;
    }
}
