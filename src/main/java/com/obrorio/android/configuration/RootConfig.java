/*
 * Wraps the root JSON configuration node and hands out typed sub-configurations. Each one is built
 * lazily from a section of the node on first request and then cached in a field for the life of
 * this object. The paired ...Affected methods take an old and a new JSON object and report whether
 * a relevant section appears in either, so callers can tell which sub-configuration a change
 * touches. The cached objects are never reset here. Event configurations are cached per event name
 * and are the base from which the video, AdColony and HyprMX getters walk events, then flows, then
 * subflows.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.adcolony.FlowThirdPartyAdColonyConfig;
import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.brain.BrainConfig;
import com.obrorio.android.combus.ComBusConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.hyprmx.FlowThirdPartyHyprMXConfig;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.logger.LoggerConfig;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;
import com.obrorio.android.video.OfferVideoDataConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Represents the root of the JSON configuration tree.
 */
public class RootConfig extends ComponentConfig {

    /**
     * Per-name cache filled only by getEventConfig. Entries are never removed, so each name maps
     * to the first EventConfig built for it.
     */
    private HashMap<String, EventConfig> eventConfigs = new HashMap<String, EventConfig>();
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Static JSON of the form {"events": {}}, built once by the static block below.
     */
    private static final JSONObject eventsFilter = new JSONObject();

    static {
        try {
            // put declares JSONException, so it is rethrown unchecked and class initialisation
            // fails instead of leaving a half-built filter.
            eventsFilter.put("events", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public RootConfig(JsonInterface node) {
        super(node);
    }

    public boolean isLogConfigAffected(JSONObject oldJson, JSONObject newJson) {
        // LoggerConfig decides which keys count; this class only forwards both objects.
        return LoggerConfig.isAffected(oldJson, newJson);
    }

    private LoggerConfig loggerConfig;

    public LoggerConfig getLoggerConfig() {
        // Built from the whole root node, not a subsection, on the first call only.
        if (loggerConfig == null)
            loggerConfig = new LoggerConfig(node);
        return loggerConfig;
    }

    public boolean isStateBasicConfigAffected(JSONObject oldJson, JSONObject newJson) {
        return StateBasicConfig.isAffected(oldJson, newJson);
    }

    private StateBasicConfig stateBasicConfig;

    public StateBasicConfig getStateBasicConfig() {
        if (stateBasicConfig == null)
            stateBasicConfig = new StateBasicConfig(node);
        return stateBasicConfig;
    }

    public boolean isStateCustomParamsConfigAffected(JSONObject oldJson, JSONObject newJson) {
        // A presence check only: it is true whenever either side has the key, even if the value is
        // unchanged, and false only when neither has it.
        return oldJson.has("custom_params") || newJson.has("custom_params");
    }

    private StateCustomParamsConfig stateCustomParamsConfig;

    public StateCustomParamsConfig getStateCustomParamsConfig() {
        if (stateCustomParamsConfig == null)
            stateCustomParamsConfig = new StateCustomParamsConfig(node.getJson("custom_params", "{}"));
        return stateCustomParamsConfig;
    }

    public boolean isStateExtendedApiConfigAffected(JSONObject oldJson, JSONObject newJson) {
        return StateExtendedParamsConfig.isAffected(oldJson, newJson);
    }

    private StateExtendedParamsConfig stateExtendedParamsConfig;

    public StateExtendedParamsConfig getStateExtendedApiConfig() {
        if (stateExtendedParamsConfig == null)
            stateExtendedParamsConfig = new StateExtendedParamsConfig(node);
        return stateExtendedParamsConfig;
    }

    public boolean isComBusConfigAffected(JSONObject oldJson, JSONObject newJson) {
        // Same presence-only rule as custom_params, applied to "combus_config".
        return oldJson.has("combus_config") || newJson.has("combus_config");
    }

    private ComBusConfig comBusConfig;

    public ComBusConfig getComBusConfig() {
        if (comBusConfig == null)
            comBusConfig = new ComBusConfig(node.getJson("combus_config", "{}"));
        return comBusConfig;
    }


    private BrainConfig brainConfig;

    public boolean isBrainConfigAffected(JSONObject oldJson, JSONObject newJson) {
        // Always true, so every configuration change is treated as touching the brain config.
        return true;
    }

    public BrainConfig getBrainConfig(String baseUrl) {
        // baseUrl is used only on the first call. A later call with a different URL still returns
        // the instance built from the first one.
        if (brainConfig == null)
            brainConfig = new BrainConfig(baseUrl);
        return brainConfig;
    }

    public boolean isAssetsConfigAffected(JSONObject oldJson, JSONObject newJson) {
        // Six presence checks. A key in either object is enough, because asset resolution reads
        // "assets", "urls" and "offers_api".
        return                oldJson.has("assets")
                || oldJson.has("urls")
                || oldJson.has("offers_api")
                || newJson.has("assets")
                || newJson.has("urls")
                || newJson.has("offers_api");
    }

    private AssetsConfig assetsConfig;

    public AssetsConfig getAssetsConfig(boolean resolveSubConfigs) {
        // resolveSubConfigs matters only on this first call. If the first caller passes false,
        // later calls with true get the cached, unresolved config.
        if (assetsConfig == null) {
            assetsConfig = new AssetsConfig(node.getJson("assets", "{}"));
            if (resolveSubConfigs) {
                // Visits APP, DEFAULT and USER in that order. Each scope with an entry under
                // urls.<scope> gets an asset keyed by the scope's string form.
                for (Configuration.Scope scope : new Configuration.Scope[]{Configuration.Scope.APP_CONFIG, Configuration.Scope.DEFAULT_CONFIG, Configuration.Scope.USER_CONFIG}) {
                    JsonInterface scopeUrl = node.getJson("urls", "{}").getJson(scope.toString(), null);
                    if (scopeUrl != null) {
                        UrlConfig urlConfig = new UrlConfig(scopeUrl);
                        // The TTL is read from the root node at the scope's own TTL key. It is
                        // null when that key is absent, and null is passed through to setTtlSecs.
                        Integer ttlSeconds = node.getInteger(scope.getTtlKey(), null);
                        AssetConfig assetConfig = assetsConfig.getAssetConfig(scope.toString());
                        if (assetConfig == null) {
                            // A placeholder is stored and then read back, so the updates below act
                            // on whatever instance assetsConfig itself holds.
                            assetsConfig.updateAsset(scope.toString(), new AssetConfig(null));
                            assetConfig = assetsConfig.getAssetConfig(scope.toString());
                        }
                        assetConfig.updateUrl(urlConfig);
                        assetConfig.setTtlSecs(ttlSeconds);
                    }
                }
                JsonInterface offersUrlConfigNode = node.getJson("urls", "{}").getJson("offers_api", null);
                JsonInterface offersApiNode = node.getJson("offers_api", null);
                // Both urls.offers_api and the top-level offers_api section are required. If
                // either is missing, no offers asset is created or updated.
                if (offersUrlConfigNode != null && offersApiNode != null) {
                    UrlConfig urlConfig = new UrlConfig(offersUrlConfigNode);
                    // TTL comes from offers_api.ttl. Downloader settings come from
                    // offers_api.download, which defaults to an empty object.
                    Integer ttlSeconds = offersApiNode.getInteger("ttl", null);
                    DownloaderConfig downloaderConfig = new DownloaderConfig(offersApiNode.getJson("download", "{}"));
                    AssetConfig assetConfig = assetsConfig.getAssetConfig("offers_api");
                    if (assetConfig == null) {
                        assetsConfig.updateAsset("offers_api", new AssetConfig(null));
                        assetConfig = assetsConfig.getAssetConfig("offers_api");
                    }
                    assetConfig.setTtlSecs(ttlSeconds);
                    assetConfig.updateUrl(urlConfig);
                    assetConfig.updateDownloaderConfig(downloaderConfig);
                }
            }
        }
        return assetsConfig;
    }

    public boolean isRootDownloaderConfigAffected(JSONObject oldJson, JSONObject newJson) {
        // Presence-only check on the top-level "download" key.
        return oldJson.has("download") || newJson.has("download");
    }

    private DownloaderConfig rootDownloaderConfig;

    public DownloaderConfig getRootDownloaderConfig() {
        if (rootDownloaderConfig == null)
            rootDownloaderConfig = new DownloaderConfig(node.getJson("download", "{}"));
        return rootDownloaderConfig;
    }


    public EventConfig getEventConfig(String eventName, FlowFactory flowFactory) {
        // cached per event name
        EventConfig eventConfig = eventConfigs.get(eventName);
        if (eventConfig == null) {
            // "rewards" is the single name that gets the RewardEventConfig subtype. Every other
            // name gets a plain EventConfig.
            if (eventName.equals("rewards")) {
                eventConfig = new RewardEventConfig(node.getJson("events", "{}").getJson(eventName, "{}"), flowFactory);
            } else {
                // An event missing from "events" still yields a config built over an empty object,
                // and that config is cached like any other.
                eventConfig = new EventConfig(node.getJson("events", "{}").getJson(eventName, "{}"), flowFactory);
            }
            eventConfigs.put(eventName, eventConfig);
        }
        return eventConfig;
    }

    public boolean isEventsConfigAffected(JSONObject oldJson, JSONObject newJson) {
        return oldJson.has("events") || newJson.has("events");
    }

    /**
     * True when the old or the new JSON names the event under "events". A null json, or one
     * without "events", counts as not naming it.
     */
    public boolean isEventConfigAffected(JSONObject json, JSONObject newJson, String eventName) {
        boolean result = false;
        if (json != null) {
            try {
                // get throws JSONException when "events" is absent. It is caught and printed, and
                // result stays false. The value is cast, so it must be a JSON object.
                result = ((JSONObject) json.get("events")).has(eventName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The new JSON is consulted only when the old one did not already name the event.
        // optJSONObject returns null for a missing or non-object value.
        if (!result && newJson != null && newJson.optJSONObject("events") != null) {
            result = newJson.optJSONObject("events").has(eventName);
        }
        return result;
    }

    public HashMap<String, EventConfig> getEventConfigs(FlowFactory flowFactory) {
        // Names come from the current node's "events" keys. A name removed from the node is not
        // returned even though its cache entry remains.
        Set<String> events = getEventNames();
        // A fresh map each call, holding the same cached EventConfig instances that getEventConfig
        // returns.
        HashMap<String, EventConfig> subs = new HashMap<String, EventConfig>();
        for (String eventName : events) {
            subs.put(eventName, getEventConfig(eventName, flowFactory));
        }
        return subs;
    }

    public boolean isVideoManagerConfigAffected(JSONObject oldJson, JSONObject newJson) {
        // Video data lives inside event flows, so any "events" presence on either side counts.
        return isEventsConfigAffected(oldJson, newJson);
    }

    public Set<String> getEventNames() {
        return node.getJson("events", "{}").getKeys();
    }

    public Set<OfferVideoDataConfig> getVideoManagerConfig(FlowFactory factory) {
        // A set, so subflow video configs that are equal by equals and hashCode collapse into one
        // entry.
        Set<OfferVideoDataConfig> offerVideoDataConfigs = new HashSet<OfferVideoDataConfig>();

        HashMap<String, EventConfig> eventConfigs = getEventConfigs(factory);
        for (EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                // A flow name that is listed but has no FlowConfig is logged at debug level and
                // skipped.
                if (null != flowConfig) {
                    for (String subflowName : flowConfig.getSubflowOids()) {
                        OfferVideoDataConfig offerVideoDataConfig = flowConfig.getSubflowOfferVideoDataConfig(subflowName);
                        // Subflows without video data are skipped.
                        if (null != offerVideoDataConfig) {
                            offerVideoDataConfigs.add(offerVideoDataConfig);
                        }
                    }
                } else {
                    logger.d("flowConfig was null - getVideoManagerConfig");
                }
            }

        }
        return offerVideoDataConfigs;
    }

    public boolean isAdColonyAffected(JSONObject oldJson, JSONObject newJson){
        // AdColony settings are read from event flows, so this reuses the events presence check.
        return isEventsConfigAffected(oldJson, newJson);
    }

    public boolean isHyprMXAffected(JSONObject oldJson, JSONObject newJson){
        // HyprMX settings are read from event flows, so this reuses the events presence check.
        return isEventsConfigAffected(oldJson, newJson);
    }

    public Map<String, FlowThirdPartyAdColonyConfig> getAdColonyConfig(FlowFactory factory){
        Map<String, FlowThirdPartyAdColonyConfig> adColonyConfig = new HashMap<String, FlowThirdPartyAdColonyConfig>();

        HashMap<String, EventConfig> eventConfigs = getEventConfigs(factory);
        for (EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                if (null != flowConfig) {
                    FlowThirdPartyAdColonyConfig adColony = flowConfig.getAdColonyConfig();
                    if (adColony != null) {
                        // Keyed by flow name alone. If events "a" and "b" both have a flow "f"
                        // with AdColony data, one overwrites the other, and HashMap iteration
                        // order decides which one remains.
                        adColonyConfig.put(flowName, adColony);
                    }
                } else {
                    logger.d("flowConfig was null - getAdColonyConfig");
                }
            }

        }
        return adColonyConfig;
    }

    public Map<String, FlowThirdPartyHyprMXConfig> getHyprMXConfig(FlowFactory factory){
        Map<String, FlowThirdPartyHyprMXConfig> hyprMXConfig = new HashMap<String, FlowThirdPartyHyprMXConfig>();

        HashMap<String, EventConfig> eventConfigs = getEventConfigs(factory);
        for (EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                if (null != flowConfig) {
                    FlowThirdPartyHyprMXConfig hyprMX = flowConfig.getHyprMXConfig();
                    if (hyprMX != null) {
                        // Same flow-name keying as the AdColony map, so a flow name shared across
                        // events keeps only one HyprMX entry.
                        hyprMXConfig.put(flowName, hyprMX);
                    }
                } else {
                    logger.d("flowConfig was null - getHyprMXConfig");
                }
            }

        }
        return hyprMXConfig;
    }

    @Override
    public JSONObject getPaths() {
        // The root defines no path filter and returns null.
        return null;
    }
}
