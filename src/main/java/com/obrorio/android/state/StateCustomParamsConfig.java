package com.obrorio.android.state;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.Set;

import org.json.JSONObject;

/**
 * Internal class used for communication with backend.
 */
public class StateCustomParamsConfig extends ComponentConfig {

    /**
     * @internal
     * @nodoc
     *
     * Constructor that builds instance from JsonInterface.
     */
    public StateCustomParamsConfig(JsonInterface ji) {
        super(ji);
    }

    /**
     * Returns a set of custom keys currently stored in this instance.
     */
    public Set<String> getCustomParamKeys() {
        // The keys are whatever the node holds, because custom params have no fixed key set.
        // Unlike the value accessors, this is not synchronized.
        return node.getKeys();
    }

    /**
     * Retrieves custom parameter value.
     * @param key Key to obtain the value.
     * @return String value of custom param, null if key holds null or does not exist in the config.
     */
    public synchronized String getCustomParam(String key) {
        return node.getString(key, null);
    }

    /**
     * Updates or adds custom parameter.
     * @param key Name of the parameter.
     * @param value Value of the parameter.
     */
    public synchronized void setCustomParam(String key, String value) {
        node.setString(key, value);
    }

    /**
     * Create a copy of this object, filtered by the paths of this config.
     * Do not discard the return value, as this does not mutate the original object!
     * @return Clone of this object.
     */
    public StateCustomParamsConfig cloneConfig() {
        // The filter passed is getPaths(), which is null for this class.
        return new StateCustomParamsConfig(this.node.cloneFiltered(getPaths()));
    }

    /**
     * @internal
     * @nodoc
     */
    @Override
    public JSONObject getPaths() {
        // There is no fixed path set, since custom parameter names are arbitrary.
        return null;
    }
}
