/*
 * Reads and writes the logging level stored under the "log_level" key of a configuration node,
 * accepting either an Android priority number or a level name; Logger.setRootConfig reads
 * getLogLevel from it.
 */
package com.obrorio.android.logger;

import android.util.Log;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggerConfig extends ComponentConfig {

    private static final String CONFIG_KEY_LOG_LEVEL = "log_level";

    private static JSONObject PATHS;

    static {
        // built but never assigned to PATHS, so getPaths() returns null
        JSONObject paths = new JSONObject();
        try {
            paths.put(CONFIG_KEY_LOG_LEVEL, new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Filled in the constructor; lookups are case-sensitive, so "Warn" is not found.
     */
    private HashMap<String, Integer> levelResolve = new HashMap<String, Integer>();

    @Override
    public JSONObject getPaths() {
        return PATHS;
    }

    public static boolean isAffected(JSONObject configA, JSONObject configB) {
        // True when either configuration contains the key; the values are not compared.
        return configA.has(CONFIG_KEY_LOG_LEVEL) || configB.has(CONFIG_KEY_LOG_LEVEL);
    }

    public LoggerConfig(JsonInterface configJson) {
        super(configJson);
        levelResolve.put("v", Log.VERBOSE);
        levelResolve.put("verbose", Log.VERBOSE);
        levelResolve.put("d", Log.DEBUG);
        levelResolve.put("debug", Log.DEBUG);
        levelResolve.put("i", Log.INFO);
        levelResolve.put("info", Log.INFO);
        levelResolve.put("w", Log.WARN);
        levelResolve.put("warn", Log.WARN);
        levelResolve.put("warning", Log.WARN);
        levelResolve.put("e", Log.ERROR);
        levelResolve.put("err", Log.ERROR);
        levelResolve.put("error", Log.ERROR);

    }

    public int getLogLevel() {
        // A stored integer wins, and the string form is tried only when none is stored, defaulting
        // to "verbose". Example: "warning" maps to WARN, while an unknown name such as "loud"
        // falls back to VERBOSE.
        Integer logLevel = node.getInteger(CONFIG_KEY_LOG_LEVEL, null);
        if (logLevel == null) {
            String level = node.getString(CONFIG_KEY_LOG_LEVEL, "verbose");
            Integer result = levelResolve.get(level);
            if (result != null) {
                return result.intValue();
            }
            return Log.VERBOSE;
        }
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        // Stored as an integer, which getLogLevel reads first.
        node.setInteger(CONFIG_KEY_LOG_LEVEL, logLevel);
    }

    public LoggerConfig cloneConfig() {
        return new LoggerConfig(node.cloneFiltered(getPaths()));
    }

}
