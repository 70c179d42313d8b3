/*
 * Gives config classes one node-level API for typed reads and writes, key listing, cloning and
 * comparison, so classes such as TouchpointInfo and StateBasicConfig can work on any
 * implementation. Each getter takes a default chosen by the caller.
 */
package com.obrorio.android.configuration;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read/write access to one node of a JSON tree. Implemented by {@link DummyJson} and {@link ConfigJson}.
 */
public interface JsonInterface {

    /**
     * The filter has the shape of StateBasicConfig.PATHS: a JSONObject whose keys name the paths
     * to keep. That class passes its paths here so that it clones only app_key and sid.
     */
    JsonInterface cloneFiltered(JSONObject filter);

    JsonInterface getJson(String key, String defaultJSON);

    boolean isJson(String key);

    boolean contains(String key);

    Set<String> getKeys();

    String getString(String key, String defaultValue);

    void setString(String key, String value);

    Integer getInteger(String key, Integer defaultValue);

    void setInteger(String key, Integer value);

    Long getLong(String key, Long defaultValue);

    void setLong(String key, Long value);

    Double getDouble(String key, Double defaultValue);

    void setDouble(String key, Double value);

    Boolean getBoolean(String key, Boolean defaultValue);

    void setBoolean(String key, Boolean value);

    void setJson(String key, JSONObject json);

    void setArray(String key, JSONArray value);

    <T> void setArray(String key, T[] values);

    <T> T[] getArray(String key, T[] defaultValue, Class<T> clazz);

    <T> void appendArray(String key, T value);

    Object get(String key, Object defaultValue);

    void removeChild(String key);

    JSONObject toJSONObject();

    String toJSONString();

    /**
     * paths takes the same shape as the cloneFiltered filter.
     */
    boolean arePathsEqual(JsonInterface json, JSONObject paths);
}
