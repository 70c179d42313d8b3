package com.obrorio.android.combus;

import org.json.JSONObject;

/**
 * A message delivered by the ComBus, tagged with its type.
 */
public class ComBusMsg {
    private final String type;
    protected final JSONObject json;

    public ComBusMsg(String type, JSONObject json) {
        this.type = type;
        this.json = json;
    }

    public String getType() {
        return type;
    }
}
