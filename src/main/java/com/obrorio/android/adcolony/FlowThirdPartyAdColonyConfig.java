package com.obrorio.android.adcolony;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/**
 * Typed view over one AdColony placement's JSON config node.
 */
public class FlowThirdPartyAdColonyConfig extends ComponentConfig {
    public FlowThirdPartyAdColonyConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }
}
