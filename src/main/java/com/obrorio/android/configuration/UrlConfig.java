/*
 * Wraps a JSON node holding a "url" string and a "url_info" array of names, and turns those names
 * into UrlInfo constants. The resolved array is cached and cleared whenever addUrlInfo or update
 * changes the stored list, so the next getUrlInfo re-reads the node. Names that do not match a
 * constant are logged and dropped. cloneConfig copies only the keys listed in the shared PATHS
 * filter.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlConfig extends ComponentConfig {
    private static final String CONFIG_KEY_URL = "url";
    private static final String CONFIG_KEY_URL_INFO = "url_info";
    /**
     * Shared by all instances and built on first use as {"url": {}, "url_info": {}}. It lists the
     * keys cloneConfig keeps.
     */
    private static JSONObject PATHS;
    private UrlInfo[] urlInfo;

    public static JSONObject getPathsStatic() {
        if (PATHS == null) {
            PATHS = new JSONObject();
            try {
                PATHS.put(CONFIG_KEY_URL, new JSONObject());
                PATHS.put(CONFIG_KEY_URL_INFO, new JSONObject());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return PATHS;
    }
    /**
     * Each constant carries the exact string stored in the "url_info" array, for example UserAgent
     * uses "ua".
     */
    public enum UrlInfo {

        App("app"),
        Base("base"),
        Completions("completions"),
        CustomParams("custom_params"),
        DeviceIds("device_ids"),
        Display("display"),
        ExtendedApi("extended_api"),
        System("system"),
        Timestamp("timestamp"),
        User("user"),
        Video("video"),

        SdkVersion ("sdkver"),
        UserAgent("ua"),

        Os("os"),
        OsVersion("os_version"),
        AppVersion("appver"),

        AppId("app_id"),
        Sid("sid");


        String value;
        /**
         * Reverse lookup from stored string to constant, filled once on the first resolve call.
         */
        static HashMap<String, UrlInfo> infosByName;

        UrlInfo(String name) {
            this.value = name;
        }

        /**
         * Synchronized so that the lazy fill and the lookups run one at a time. resolve("sdkver")
         * returns SdkVersion.
         */
        synchronized static public UrlInfo resolve(String name) {
            if (infosByName == null) {
                infosByName = new HashMap<String, UrlInfo>();
                for (UrlInfo urlInfo : UrlInfo.values())
                    infosByName.put(urlInfo.value, urlInfo);
            }
            UrlInfo result = infosByName.get(name);
            // An unknown name such as "foo" is logged as an error and null is returned, so callers
            // must check for null.
            if (result == null) {
                Logger.getRootLogger().createChildLogger(UrlInfo.App).e("Unable to resolve " + name + " to UrlInfo");
            }
            return result;
        }
    }

    @Override
    public JSONObject getPaths() {
        return getPathsStatic();
    }

    public UrlConfig(JsonInterface node) {
        super(node);
    }

    public void setUrl(String url) {
        node.setString(CONFIG_KEY_URL, url);
    }

    public String getUrl() {
        // An absent "url" yields the empty string rather than null.
        return node.getString(CONFIG_KEY_URL, "");
    }

    public UrlInfo[] getUrlInfo() {
        if (urlInfo == null) {
            resolveUrlInfos();
        }
        return urlInfo;
    }

    public void addUrlInfo(UrlInfo info) {
        // The cache is dropped before appending so the next getUrlInfo includes the new entry.
        urlInfo = null;
        node.appendArray(CONFIG_KEY_URL_INFO, info.value);
    }

    private void resolveUrlInfos() {
        ArrayList<UrlInfo> result = new ArrayList<UrlInfo>();
        if (node.contains(CONFIG_KEY_URL_INFO)) {
            // When the key is missing, this block is skipped and the cached array ends up with
            // length zero rather than null.
            String[] value = node.getArray(CONFIG_KEY_URL_INFO, new String[0], String.class);
            for (String name : value) {
                UrlInfo info = UrlInfo.resolve(name);
                // Unresolvable names are skipped, so ["app", "bogus", "ua"] becomes [App,
                // UserAgent].
                if (info != null) result.add(info);
            }
        }
        urlInfo = new UrlInfo[result.size()];
        result.toArray(urlInfo);
    }

    public void update(UrlConfig updates) {
        this.setUrl(updates.getUrl());
        // Replaces the whole "url_info" array. If updates has none, the default empty array clears
        // ours.
        this.node.setArray(CONFIG_KEY_URL_INFO, updates.node.getArray(CONFIG_KEY_URL_INFO, new String[0], String.class));
        urlInfo = null;
    }

    public UrlConfig cloneConfig() {
        // The copy keeps only "url" and "url_info", as listed in PATHS. The new instance starts
        // with no cached UrlInfo array.
        return new UrlConfig(node.cloneFiltered(getPaths()));
    }
}
