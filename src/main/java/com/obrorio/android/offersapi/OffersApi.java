/*
 * Keeps event configurations in step with the offers asset. When the asset manager reports a new
 * download, onUpdated parses it, keeps its "offers" object and the asset's timestamp, and calls
 * syncWithConfig. setConfig also calls syncWithConfig, so whichever of config and response arrives
 * second triggers the first real sync. syncWithConfig passes each flow's entry from the offers
 * object to that flow's config, or erases the flow's subflows when the flow has no entry.
 */
package com.obrorio.android.offersapi;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersApi implements AssetsManager.OnAssetUpdatedListener {

    private static final String ASSET_ID = "offers_api";

    private AssetsManager assetsManager;
    /**
     * Holds the "offers" object from the last successful parse, or an empty object when the asset
     * had none; it is null until then.
     */
    private JSONObject lastResponse;
    private HashMap<String, EventConfig> config;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Asset timestamp in seconds, or -1 when the manager has none; it is passed along with every
     * subflow update.
     */
    private long lastUpdatedOn = -1l;


    /**
     * Must run on the Obrorio thread. It calls onUpdated right away, so an asset that is already
     * downloaded gets applied without waiting for a notification.
     */
    public OffersApi(AssetsManager assetsManager) {
        getObrorioThread().check();
        this.assetsManager = assetsManager;

        logger.d("created");
        assetsManager.subscribeOnAssetUpdated(ASSET_ID, this);
        onUpdated(ASSET_ID);

    }

    public void setConfig(final HashMap<String, EventConfig> config) {
        // Stores each entry's cloneConfig result instead of the caller's instance, then syncs at
        // once against whatever response is already held.
        this.config = new HashMap<String, EventConfig>();
        for (Map.Entry<String, EventConfig> entry : config.entrySet()) {
            this.config.put(entry.getKey(), entry.getValue().cloneConfig());
        }
        syncWithConfig();
    }

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    @Override
    public void onUpdated(String assetId) {
        getObrorioThread().check();
        logger.d("on updated " + this);
        if (assetsManager.getDownloadedAsset(assetId) != null) {
            // Bytes are decoded with the platform default charset.
            String response = new String(assetsManager.getDownloadedAsset(assetId));
            try {
                JSONObject responseJson = new JSONObject(response);
                logger.v("offersApiResult(parsed)", responseJson);
                JSONObject subflowsJson = responseJson.optJSONObject("offers");
                // The timestamp is read only after the JSON has parsed, so a parse failure leaves
                // both lastResponse and lastUpdatedOn at their previous values.
                Long lastUpdatedOnObj = assetsManager.getAssetUpdatedOnTimestampSecs(ASSET_ID);
                lastUpdatedOn = lastUpdatedOnObj == null ? -1 : lastUpdatedOnObj.longValue();
                if (subflowsJson == null) {
                    logger.v("no subflows");
                    // An empty object still lets syncWithConfig run, and every configured flow
                    // then has its subflows erased.
                    lastResponse = new JSONObject();
                } else {
                    lastResponse = subflowsJson;
                }
            } catch (JSONException e) {
                logger.e("parsing failed");
                logger.e(e);
            }

        } else {
            logger.v("empty");
        }
        // Runs even when parsing failed or nothing is downloaded, using the previously held
        // response if there is one.
        syncWithConfig();
    }

    private void syncWithConfig() {
        // Nothing happens until both a config and a response exist.
        if (config != null && lastResponse != null) {
            for (Map.Entry<String, EventConfig> entry : config.entrySet()) {
                EventConfig eventConfig = entry.getValue();
                for (String flowName : eventConfig.getFlowNames()) {
                    // Example: with offers {"a": {...}} and flows a and b, flow a gets
                    // updateSubflows with that object and flow b gets eraseSubflows.
                    JSONObject subflowCfg = lastResponse.optJSONObject(flowName);
                    if (subflowCfg != null) {

                        if (eventConfig != null && eventConfig.getFlowConfig(flowName) != null) {
                            eventConfig.getFlowConfig(flowName).updateSubflows(subflowCfg, lastUpdatedOn);
                        }
                    } else {
                        if (eventConfig != null && eventConfig.getFlowConfig(flowName) != null) {
                            eventConfig.getFlowConfig(flowName).eraseSubflows();
                        }
                    }
                }
            }
        }
    }
}
