/*
 * Wraps one asset's JSON node and reads and writes its refresh settings (ttl, last update time,
 * expiration ttl, queue name, validity) directly on that node. The url and downloader settings are
 * held as separate config objects, built once in the constructor from parts of the same node.
 * cloneConfig builds a new instance from a copy of the node, and update merges another asset's
 * settings into this one in place.
 */
package com.obrorio.android.assets;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.DownloaderConfig;

import org.json.JSONObject;

/**
 * Asset config for single asset
 */
public class AssetConfig extends ComponentConfig {

    /**
     * Keys in the asset's JSON node; ttl and expiration_ttl hold seconds and updated_on holds
     * seconds since the Unix epoch.
     */
    private static final String CONFIG_KEY_TTL_SECS = "ttl";
    private static final String CONFIG_KEY_UPDATED_ON = "updated_on";
    private static final String CONFIG_KEY_QUEUE_NAME = "download_strategy";
    private static final String CONFIG_KEY_EXPIRATION_TTL_SECS = "expiration_ttl";
    private static final String CONFIG_KEY_DOWNLOAD = "download";
    private static final String CONFIG_KEY_IS_VALID = "is_valid";

    private UrlConfig url;
    private DownloaderConfig downloaderConfig;

    public AssetConfig(JsonInterface node) {
        super(node);
        // init runs after super so that node is already set when the url and downloader configs
        // are built from it.
        init();
    }

    @Override
    public JSONObject getPaths() {
        // No filter paths are given; cloneConfig passes this value to cloneFiltered.
        return null;
    }

    private void init() {
        // The url settings come from a nested url object when there is one, and are otherwise read
        // from the asset node itself.
        url = new UrlConfig(node.isJson("url") ? node.getJson("url", "{}") : node);
        downloaderConfig = new DownloaderConfig(node.getJson(CONFIG_KEY_DOWNLOAD, "{}"));
    }

    public Integer getTtlSecs() {
        return node.getInteger(CONFIG_KEY_TTL_SECS, null);
    }

    public void setTtlSecs(Integer ttlSecs) {
        node.setInteger(CONFIG_KEY_TTL_SECS, ttlSecs);
    }

    /**
     * Seconds since the Unix epoch of the last download or failed try. Null means the asset was
     * never tried, and AssetsManager then downloads it at once.
     */
    public Long getUpdatedOnTimestampSecs() {
        return node.getLong(CONFIG_KEY_UPDATED_ON, null);
    }

    public void setUpdatedOnTimestampSecs(Long timestampSecs) {
        node.setLong(CONFIG_KEY_UPDATED_ON, timestampSecs);
    }

    public String getQueueName() {
        // With no stored download_strategy the asset reports the default queue name, so
        // AssetsConfig.toFilteredMap("default") selects it.
        return node.getString(CONFIG_KEY_QUEUE_NAME, AssetsConfig.ASSETS_DOWNLOAD_STRATEGY_DEFAULT);
    }

    public void setQueueName(String queueName) {
        node.setString(CONFIG_KEY_QUEUE_NAME, queueName);
    }

    public Integer getExpirationTtlSecs() {
        return node.getInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, null);
    }

    public void setExpirationTtlSecs(Integer expirationTtlSecs) {
        node.setInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, expirationTtlSecs);
    }

    public UrlConfig getUrl() {
        return url;
    }

    public void updateUrl(UrlConfig update) {
        url.update(update);
    }

    public AssetConfig cloneConfig() {
        return new AssetConfig(node.cloneFiltered(getPaths()));
    }

    public void update(AssetConfig update) {
        // updated_on is not copied, so merging new settings keeps the record of when this asset
        // was last fetched or tried.
        node.setInteger(CONFIG_KEY_TTL_SECS, update.node.getInteger(CONFIG_KEY_TTL_SECS, null));
        node.setInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, update.node.getInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, null));
        url.update(update.getUrl());
        downloaderConfig.update(update.getDownloaderConfig());
        setIsValid(update.getIsValid());
        // The queue name is read with a null default, so an update with no download_strategy
        // passes null here rather than keeping this asset's value.
        node.setString(CONFIG_KEY_QUEUE_NAME, update.node.getString(CONFIG_KEY_QUEUE_NAME, null));
    }

    /**
     * Returns downloader config associated with this asset
     */
    public DownloaderConfig getDownloaderConfig() {
        return downloaderConfig;
    }

    /**
     * Partial downloader config update
     */
    public void updateDownloaderConfig(DownloaderConfig update) {
        downloaderConfig.update(update);
    }

    public void setIsValid(boolean value) {
        // Validity is stored only as a negative flag: true removes the key and false writes 0, and
        // getIsValid reads a missing key as 1, which means valid.
        if (value) {
            node.removeChild(CONFIG_KEY_IS_VALID);
        } else {
            node.setInteger(CONFIG_KEY_IS_VALID, 0);
        }
    }

    public boolean getIsValid() {
        return node.getInteger(CONFIG_KEY_IS_VALID, 1) != 0;
    }
}
