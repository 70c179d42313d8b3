package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;

/**
 * Config of a webflow: container flow and navbar urls, and optionally
 * selector flows (then the container chooses one of the listed subflows).
 */
public class WebFlowConfig extends FlowConfig {

    /**
     * Associative array static keys
     */
    private static final String CONFIG_KEY_ALLOWED_ORIENTATION = "allowed_orientations"; //string
    private static final String CONFIG_KEY_SELECTOR_FLOWS = "selector_flows"; //map
    private static final String CONFIG_KEY_FLOW = "flow"; //map
    private static final String CONFIG_KEY_NAVBAR = "navbar"; //map

    /**
     * Both configs are built in the constructor and are never null.
     */
    private UrlConfig navbarUrlConfig;
    private UrlConfig containerUrlConfig;
    private UrlConfig ackUrlConfig;

    /**
     * Values must match exactly in lower case, e.g. "portrait". Anything else resolves to null,
     * and no orientation is locked.
     */
    public enum AllowedOrientation {
        PORTRAIT("portrait"),
        LANDSCAPE("landscape");

        private String value;
        AllowedOrientation (String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }

        public static AllowedOrientation resolve(String value) {
            for (AllowedOrientation orientation : AllowedOrientation.values()) {
                if (orientation.value.equals(value)) {
                    return orientation;
                }
            }
            return null;
        }
    }

    public WebFlowConfig(JsonInterface container) {
        super(container);

        // Missing container_config, urls, flow or navbar fall back to empty objects, so both
        // UrlConfigs always exist.
        JsonInterface urls = container.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}");
        JsonInterface flowJson = urls.getJson(CONFIG_KEY_FLOW, "{}");
        JsonInterface navBarJson = urls.getJson(CONFIG_KEY_NAVBAR, "{}");

        containerUrlConfig = new UrlConfig(flowJson);
        navbarUrlConfig = new UrlConfig(navBarJson);
    }


    public UrlConfig getContainerFlowUrlConfig() {
        return containerUrlConfig;
    }

    public UrlConfig getContainerNavbarUrlConfig() {
        return navbarUrlConfig;
    }


    /**
     * Returns flow config node of a particular selector subflow
     */
    public JsonInterface getSelectorFlowSubflow(String flowId) {
        return node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")  //empty if missing
                .getJson(CONFIG_KEY_SELECTOR_FLOWS, "{}") // empty if this is not a selector flow config
                .getJson(flowId, "{}"); //empty if this flow_id does not exist
    }

    /**
     * Returns whether this flow config belongs to selector flow, or just usual web-flow
     */
    public boolean isSelectorFlow() {
        // True whenever container_config has a selector_flows key, even if that map is empty.
        return node
                .getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .contains(CONFIG_KEY_SELECTOR_FLOWS);
    }

    public boolean containsSelectorFlowId(String flowId) {
        // Always false for a non-selector config, because the map falls back to empty.
        return node
                .getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .getJson(CONFIG_KEY_SELECTOR_FLOWS, "{}")
                .contains(flowId);
    }

    public String getContainerConfigStr() {
        // Serialises the whole container_config including selector_flows, or an empty object when
        // absent.
        return node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").toJSONString();
    }

    public AllowedOrientation getAllowedOrientation() {
        // allowed_orientations is read from inside container_config, not from the top level.
        return AllowedOrientation.resolve(node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").getString(CONFIG_KEY_ALLOWED_ORIENTATION, null));
    }

    @Override
    public WebFlowConfig cloneConfig() {
        // Overridden so a clone keeps the WebFlowConfig type and its URL configs.
        return new WebFlowConfig(node.cloneFiltered(getPaths()));
    }

}
