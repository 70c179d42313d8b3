/*
 * Flattens one JSON node into a map of text values, taking each key once at construction, so the
 * map holds the texts as they were read then.
 */
package com.obrorio.android;

import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Display information of the current flow ("mobile_display_info"), as text values by key.
 */
public class TouchpointInfo {
    private final Map<String, String> map = new HashMap<String, String>();

    public TouchpointInfo(JsonInterface node) {
        for (String key : node.getKeys()) {
            Object value = node.get(key, null);
            // A non-null value of any type becomes its toString text; a null value is kept as a
            // null entry, so the key still appears in the map.
            map.put(key, value == null ? null : value.toString());
        }
    }

    public TouchpointInfo(TouchpointInfo other) {
        map.putAll(other.map);
    }

    /**
     * The live map is returned, so edits through it change this object.
     */
    public Map<String, String> getMap() {
        return map;
    }
}
