package com.obrorio.android.configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for individual nodes from <code>Configuration.getApp().get("tracking")</code> and other data structures.
 */
public abstract class ComponentConfig {
    // local wrapping of original JSON
    public JsonInterface node;

    public ComponentConfig(JsonInterface node) {
        // wrap null node into a DummyJson
        this.node = (node == null ? new DummyJson() : node);
    }

    /**
     * Return JSON structure that defines patch for deeper comparison via {@link JsonInterface#arePathsEqual(JsonInterface, org.json.JSONObject)}
     */
    public abstract JSONObject getPaths();

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false; // deep compare is considered false

        if (getClass() != o.getClass())
            return false; // class differs

        ComponentConfig other = (ComponentConfig)o;

        if (node.getClass() != other.node.getClass())
            return false; // class of the `node` differs

        return other.node.arePathsEqual(node, getPaths());
    }

    @Override
    public String toString() {
        return node.toString();
    }

    /**
     * Return a json string dump of this component config.
     * @return a json string dump of this component config.
     */
    public String toJSONString() {
        return node.toJSONString();
    }

    /**
     * Return a pretty-printed json string with the given indent factor.
     * @return a pretty-printed json string with the given indent factor.
     */
    public String toJSONString(int indentFactor) {
        try {
            return node.toJSONObject().toString(indentFactor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return node.toJSONString();
    }

}
