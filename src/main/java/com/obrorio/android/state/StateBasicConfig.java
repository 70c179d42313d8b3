/*
 * Reads the app key and sid from its config node and names those two keys in PATHS, so that
 * cloning and change checks consider only them.
 */
package com.obrorio.android.state;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app key and the user's sid, written into the config by the SDK itself.
 */
public class StateBasicConfig extends ComponentConfig {
    public static final String CONFIG_KEY_APP_KEY = "app_key";
    public static final String CONFIG_KEY_SID = "sid";

    /**
     * Each key maps to an empty object, the shape that cloneFiltered and arePathsEqual take.
     */
    public static final JSONObject PATHS;
    static {
        PATHS = new JSONObject();
        try {
            PATHS.put(CONFIG_KEY_APP_KEY, new JSONObject());
            PATHS.put(CONFIG_KEY_SID, new JSONObject());
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked; a failure here would stop the
            // class from initialising.
            throw new RuntimeException(e);
        }
    }

    /**
     * Tells whether either of the configs contains any of the paths.
     */
    public static boolean isAffected(JSONObject oldConfig, JSONObject newConfig) {
        Iterator<String> it = PATHS.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Only presence is tested, not values: a config that keeps the same sid still counts
            // as affected, while two configs both lacking app_key and sid give false. Both
            // arguments must be non-null.
            if (oldConfig.has(key) || newConfig.has(key))
                return true;
        }
        return false;
    }

    public StateBasicConfig(JsonInterface ji) {
        super(ji);
    }

    public synchronized String getAppKey() {
        // Null is passed as the default, so callers must handle a null app key.
        return node.getString(CONFIG_KEY_APP_KEY, null);
    }

    public synchronized String getSid() {
        return node.getString(CONFIG_KEY_SID, null);
    }

    @Override
    public JSONObject getPaths() {
        return PATHS;
    }

    public StateBasicConfig cloneConfig() {
        // The clone is built from this node filtered down to the PATHS keys.
        return new StateBasicConfig(this.node.cloneFiltered(getPaths()));
    }
}
