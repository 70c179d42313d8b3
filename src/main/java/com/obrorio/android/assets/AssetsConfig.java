/*
 * Holds the configs of many assets, keyed by asset id, built by turning each top-level key of the
 * JSON node into an AssetConfig. updateAsset merges into an existing entry or creates one, while
 * deleteAsset and remove drop a key from both the map and the node. toFilteredMap picks out the
 * assets that belong to one download queue.
 */
package com.obrorio.android.assets;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class holds a generic assets config
 */
public class AssetsConfig extends ComponentConfig {

    public AssetsConfig(JsonInterface json) {
        super(json);
        init();
    }

    public static final String ASSETS_DOWNLOAD_STRATEGY_DEFAULT = "default";

    @Override
    public JSONObject getPaths() {
        return null;
    }

    /**
     * Filled by init from the node's keys; HashMap gives no order, so neither do getKeys or
     * toFilteredMap.
     */
    private HashMap<String, AssetConfig> assets = new HashMap<String, AssetConfig>();

    private void init() {
        // traverse all assets
        Set<String> keys = node.getKeys();
        for (String key : keys) {
            JsonInterface assetJson = node.getJson(key, "{}");
            assets.put(key, new AssetConfig(assetJson));
        }
    }

    public Set<String> getKeys() {
        return assets.keySet();
    }

    public AssetConfig getAssetConfig(String key) {
        return assets.get(key);
    }

    public AssetsConfig cloneConfig() {
        return new AssetsConfig(node.cloneFiltered(getPaths()));
    }

    public void updateAsset(String key, AssetConfig asset) {
        AssetConfig assetNode = assets.get(key);
        if (null != assetNode) {
            assetNode.update(asset);
        } else {
            // A new asset is built from the node's child for this key, using a "{}" default, and
            // only then merged, so it picks up the update's settings.
            JsonInterface assetJson = node.getJson(key, "{}");
            assetNode = new AssetConfig(assetJson);
            assetNode.update(asset);
            assets.put(key, assetNode);
        }
    }

    public void deleteAsset(String key) {
        assets.remove(key);
        // Removing the key from the node as well as the map keeps a later rebuild from the node
        // from bringing the asset back.
        node.removeChild(key);
    }

    public Map<String, AssetConfig> toFilteredMap(String queueName) {
        Map<String, AssetConfig> result = new HashMap<String, AssetConfig>();
        for (Map.Entry<String, AssetConfig> asset : assets.entrySet()) {
            AssetConfig assetConfig = asset.getValue();
            // An asset matches when its queue name equals queueName, or when its queue name is
            // null and queueName is null or "default"; for example, filtering by "default" selects
            // an asset with no download_strategy.
            if ((assetConfig.getQueueName() == null && (queueName == null || queueName.equals(ASSETS_DOWNLOAD_STRATEGY_DEFAULT))) ||
                    assetConfig.getQueueName() != null && assetConfig.getQueueName().equals(queueName)) {
                result.put(asset.getKey(), asset.getValue());
            }
        }
        return result;
    }

    public void remove(String key) {
        assets.remove(key);
        node.removeChild(key);
    }
}
