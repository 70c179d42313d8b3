package com.obrorio.android.configuration;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends DummyJson with the 'OnChange' events registered and triggered.  OnChange event is fired when this instance of
 * json changed via {@link #set(String, Object)} call.
 */
public class ConfigJson extends DummyJson {

    private ArrayList<OnChangeListener> listeners = new ArrayList<OnChangeListener>();
    // cache objects returned by getJson() and so preserve the same instance
    // to support the idea of having the same instance against equal json block
    private HashMap<String, ConfigJson> cache = new HashMap<String, ConfigJson>();
    // name of this json subnode is added into the event call relative the root json
    private String[] path = new String[0];

    /**
     * The interface for listeners of {@link #set} calls.
     */
    public interface OnChangeListener {
        void onChanged(String[] path, String child, Object value);
    }

    public ConfigJson() {
        super();
    }

    public ConfigJson(String data) throws JSONException {
        super(data);
    }

    public ConfigJson(JSONObject json) {
        super(json);
    }

    private void notifyListeners(String child, Object value) {
        for(OnChangeListener listener: listeners) {
            listener.onChanged(path, child, value);
        }
    }

    /**
     * Add onChange event listener into this root json tree.
     * @param listener
     */
    public void addOnChangeListener(OnChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove onChange event listener from this root json tree.
     * @param listener
     */
    public void removeOnChangeListener(OnChangeListener listener) {
        listeners.remove(listener);
    }

    // separate method so that it can be overridden
    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    @Override
    protected boolean set(String key, Object value) {
        boolean changed = super.set(key, value);
        // check if for sub-node
        if (changed) {
            // invalidate the cache on every successful set() call
            // indicating the inner/sub/child(ren) objects returned by getJson() no longer equal
            // internal truly updated instances sharing the original key/name
            // so that getJson() will create a new instance
            cache.remove(key);
            // notify own listeners
            notifyListeners(key, value);
        }
        return changed;
    }

    /**
     * Create an overridable in sub-classes constructor for this exact sub-class.
     * @param data json string
     * @return dummy json with {} content if error
     */
    @Override
    public JsonInterface factory(String data) {
        ConfigJson instance;
        try {
            instance = new ConfigJson(data);
        } catch (JSONException e) {
            Logger.getRootLogger().createChildLogger(this).e(e);
            instance = new ConfigJson();
        }
        // inherit listeners
        instance.listeners = this.listeners;
        return instance;
    }

    /**
     * Create an overridable in sub-classes constructor for this exact sub-class.
     * @param json original json object
     * @return clone of json object
     */
    @Override
    protected JsonInterface factory(JSONObject json) {
        ConfigJson instance = new ConfigJson(json);
        // inherit listeners
        instance.listeners = this.listeners;
        return instance;
    }

    @Override
    public JsonInterface getJson(String key, String defaultJSON) {
        if (cache.containsKey(key))
            return cache.get(key);
        // get super implementation result and define parents
        ConfigJson child = (ConfigJson)super.getJson(key, defaultJSON);
        if (child != null) {
            child.path = Arrays.copyOf(path, path.length + 1);
            child.path[path.length] = key;
            // inherit listeners
            child.listeners = this.listeners;
        }
        // update cache on every getJson() call to ensure object preserved and descendants have the same instances
        cache.put(key, child);
        return child;
    }

    @Override
    public JsonInterface cloneFiltered(JSONObject paths) {
        ConfigJson filtered = (ConfigJson)super.cloneFiltered(paths);
        // inherit parents
        filtered.path = this.path;
        return filtered;
    }
}
