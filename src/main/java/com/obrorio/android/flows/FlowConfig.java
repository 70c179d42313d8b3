/*
 * Wraps a flow's JSON node, held by the superclass as `node`, and exposes typed accessors with
 * defaults for absent keys. The constructor parses the ack and impression URL objects under
 * container_config.urls, and the AdColony and HyprMX objects under third_party_sdks, once; later
 * edits to the node do not refresh those fields. Subflow video data is parsed lazily and memoized
 * per oid. updateSubflows and eraseSubflows replace that cache whenever the subflows node changes,
 * and they and the lookup first check that they run on the Obrorio thread. Container type, vic,
 * TTL, availability and touchpoint info are read from the node on each call.
 */
package com.obrorio.android.flows;

import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.adcolony.FlowThirdPartyAdColonyConfig;
import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.hyprmx.FlowThirdPartyHyprMXConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.video.OfferVideoDataConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds the configuration of a flow.
 * UI elements are located in Flow class (started by FlowRunner)
 */
public class FlowConfig extends ComponentConfig {
    /**
     * Associative array config keys
     */
    protected static final String CONFIG_KEY_IS_AVAILABLE = "is_available"; //boolean
    protected static final String CONFIG_KEY_THIRDPARTY_SDKS = "third_party_sdks"; //map
    protected static final String CONFIG_KEY_CONTAINER = "container"; //string
    protected static final String CONFIG_KEY_VIC = "vic"; //string
    protected static final String CONFIG_KEY_TOUCHPOINT_INFO = "mobile_display_info";

    protected static final String CONFIG_KEY_CONTAINER_CONFIG = "container_config"; //map
    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URLS = "urls"; //map
    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URL_IMPRESSION = "impression";
    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URL_ACK = "ack";

    protected static final String CONFIG_KEY_THIRDPARTY_SDKS_ADCOLONY = "adcolony"; //map
    protected static final String CONFIG_KEY_THIRDPARTY_SDKS_HYPRMX = "hyprmx"; //map

    protected static final String CONFIG_KEY_TTL = "ttl"; //int
    protected static final String CONFIG_KEY_SUBFLOWS = "subflows"; //map
    protected static final String CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS = "subflows_last_updated_ts";
    protected static final String CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION = "offer_rotation";
    protected static final String CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION_VIDEO_DATA = "video_trailer_data";

    private FlowThirdPartyAdColonyConfig adColonyConfig;
    private FlowThirdPartyHyprMXConfig hyprMXConfig;
    private UrlConfig impressionUrlConfig;
    private UrlConfig ackUrlConfig;

    /**
     * Maps the "container" string to a variant. resolve scans the values and needs an exact,
     * case-sensitive match, so "Popup", an unknown string or null all resolve to null.
     */
    enum ContainerType {
        FULLSCREEN("fullscreen"),
        POPUP("popup"),
        VIDEO("video"),
        ADCOLONY("adcolony"),
        HYPRMX("hyprmx");

        String value;
        ContainerType (String type) {
            value = type;
        }

        static ContainerType resolve(String value) {
            for (ContainerType containerType : ContainerType.values()) {
                if (containerType.value.equals(value)) {
                    return containerType;
                }
            }
            return null;
        }
    }


    /**
     * Keyed by oid. A key mapped to null records that a lookup already found no video data, which
     * is why the lookup tests containsKey rather than comparing get to null.
     */
    private Map<String, OfferVideoDataConfig> cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();

    public FlowConfig(JsonInterface container) {
        super(container);

        // The "{}" defaults let the chain continue when container_config or urls is missing. Only
        // the last lookup defaults to null, so a missing ack object leaves ackUrlConfig null, and
        // getAckUrlConfig then returns null.
        JsonInterface ackObj = node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URL_ACK, null);
        if(ackObj != null) {
            ackUrlConfig = new UrlConfig(ackObj);
        }

        JsonInterface impressionObj = node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URL_IMPRESSION, null);
        if(impressionObj != null) {
            impressionUrlConfig = new UrlConfig(impressionObj);
        }

        // Each SDK config is built only when its own sub-object exists; otherwise its getter
        // returns null. FlowFactory only builds AdColony and HyprMX flows, not these configs.
        JsonInterface thirdpartySdksObj = node.getJson(CONFIG_KEY_THIRDPARTY_SDKS, null);
        if(thirdpartySdksObj != null) {
            JsonInterface adcolonySdkObj = thirdpartySdksObj.getJson(CONFIG_KEY_THIRDPARTY_SDKS_ADCOLONY, null);
            if(adcolonySdkObj != null) {
                adColonyConfig = new FlowThirdPartyAdColonyConfig(adcolonySdkObj);
            }

            JsonInterface hyprmxSdkObj = thirdpartySdksObj.getJson(CONFIG_KEY_THIRDPARTY_SDKS_HYPRMX, null);
            if(hyprmxSdkObj!= null) {
                hyprMXConfig = new FlowThirdPartyHyprMXConfig(hyprmxSdkObj);
            }
        }
    }

    /**
     * Gets the vic string ("undefined" if not set)
     */
    public String getVic() {
        return node.getString(CONFIG_KEY_VIC, "undefined");
    }

    /**
     * Gets config for AdColony third-party platform
     */
    public FlowThirdPartyAdColonyConfig getAdColonyConfig() {
        return adColonyConfig;
    }

    /**
     * Gets config for HyprMX third-party platform
     */
    public FlowThirdPartyHyprMXConfig getHyprMXConfig() {
        return hyprMXConfig;
    }

    /**
     * Gets TTL (0 if not set)
     */
    public Integer getTtl() {
        return node.getInteger(CONFIG_KEY_TTL, 0);
    }

    /**
     * Sets Time-To-Live
     */
    public void setTtl(int ttl) {
        node.setInteger(CONFIG_KEY_TTL, ttl);
    }

    /**
     * Sets 'subflows' map to config
     * @param subflows map
     * @param timestamp update timestamp
     */
    public void updateSubflows(JSONObject subflows, long timestamp) {
        // Must run on the Obrorio thread, like every method that touches the video data cache.
        getObrorioThread().check();

        // The cache is replaced after the node is updated because its entries, including null
        // placeholders, describe the old subflows; keeping it would return stale or missing video
        // data for reused oids.
        node.setJson(CONFIG_KEY_SUBFLOWS, subflows);
        cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public void eraseSubflows() {
        getObrorioThread().check();
        node.removeChild(CONFIG_KEY_SUBFLOWS);
        cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();
    }


    /**
     * Returns a fresh empty set when there is no subflows node, otherwise the keys of the subflows
     * object.
     */
    public Set<String> getSubflowOids() {
        JsonInterface subflows = node.getJson(CONFIG_KEY_SUBFLOWS, null);
        if(subflows == null) {return new HashSet<String>();}
        return subflows.getKeys();
    }

    /**
     * Walks subflows, then the oid, then offer_rotation, then video_trailer_data, and returns null
     * as soon as any level is missing.
     */
    public OfferVideoDataConfig getSubflowOfferVideoDataConfig(String oid) {
        getObrorioThread().check();

        if(cachedOfferVideoData.containsKey(oid)) {
            return cachedOfferVideoData.get(oid);
        }
        // The placeholder is stored before the walk, so every early return leaves a cached null.
        // Example: if subflow "a" has no offer_rotation, the first call stores a to null and
        // returns null; later calls return null straight from the cache until subflows are updated
        // or erased.
        cachedOfferVideoData.put(oid, null); //fill placeholder

        JsonInterface subflowsList = node.getJson(CONFIG_KEY_SUBFLOWS, null);
        if (subflowsList  == null) {return null;} //subflows does not exist

        JsonInterface subflow = subflowsList.getJson(oid, null);
        if (subflow  == null) {return null;} //subflow for input oid is not exist

        JsonInterface offerRotation = subflow.getJson(CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION, null);
        if (offerRotation  == null) {return null;} //offer rotation for requested oid is not exist

        JsonInterface videoDataConfig = offerRotation.getJson(CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION_VIDEO_DATA, null);
        if (videoDataConfig  == null) {return null;} //video data config for requested oid is not exist

        OfferVideoDataConfig offerVideoDataConfig = new OfferVideoDataConfig(videoDataConfig);
        cachedOfferVideoData.put(oid, offerVideoDataConfig);
        return offerVideoDataConfig;
    }

    public ContainerType getContainerType() {
        // Null when the key is missing or the string is not a known type, so callers must handle
        // null before switching on the result.
        return ContainerType.resolve(node.getString(CONFIG_KEY_CONTAINER, null));
    }

    /**
     * Builds a new FlowConfig from a filtered copy of the node, so the constructor parses URL and
     * SDK configs again for the clone. Subclasses override this to keep their own type, as
     * WebFlowConfig does.
     */
    public FlowConfig cloneConfig() {
        return new FlowConfig(node.cloneFiltered(getPaths()));
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }


    public TouchpointInfo getTouchpointInfo() {
        // The contains check makes a missing key return null instead of a TouchpointInfo over an
        // empty object.
        if(node.contains(CONFIG_KEY_TOUCHPOINT_INFO)) {
            return new TouchpointInfo(node.getJson(CONFIG_KEY_TOUCHPOINT_INFO, "{}"));
        }
        return null;
    }

    public UrlConfig getImpressionUrlConfig() {
        return impressionUrlConfig;
    }
    public UrlConfig getAckUrlConfig() {
        return ackUrlConfig;
    }

    public void setIsAvailable(boolean available) {
        node.setBoolean(CONFIG_KEY_IS_AVAILABLE, available);
    }

    public boolean getIsAvailable() {
        // False until setIsAvailable has stored a value.
        return node.getBoolean(CONFIG_KEY_IS_AVAILABLE, false);
    }
}
