/*
 * Wraps an event's JSON config node together with a flow factory. At construction it builds a flow
 * config for each entry under flows. Each call reads the reward mode, fire counter and update
 * delay from the node.
 */
package com.obrorio.android.events;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class EventConfig extends ComponentConfig {

    private static final String CONFIG_KEY_FLOWS = "flows";

    private static final String CONFIG_KEY_REWARD_MODE = "reward_mode";

    /**
     * Milliseconds added to each scheduled status update; the default of 2000 applies when the key
     * is absent.
     */
    protected static final String CONFIG_KEY_UPDATE_DELAY = "auto_update_status_delay";

    private final int DEFAULT_UPDATE_DELAY = 2000;

    private HashMap<String, FlowConfig> flowConfigs = new HashMap<String, FlowConfig>();
    private FlowFactory factory;

    public EventConfig(JsonInterface node, FlowFactory factory) {
        super(node);
        this.factory = factory;
        init();
    }

    /**
     * Reads and writes the node in two steps, starting from 0 when the key is absent.
     */
    public void incrementFireCounter() {
        int value = node.getInteger("fire_counter", 0);
        node.setInteger("fire_counter", value + 1);
    }

    /**
     * Runs once from the constructor. Each key under flows maps to a config built by the factory,
     * and an absent flows key gives no entries.
     */
    private void init() {
        JsonInterface configs = node.getJson(CONFIG_KEY_FLOWS, "{}");

        for (String name : configs.getKeys()) {
            FlowConfig config = factory.createFlowConfig(configs.getJson(name, "{}"));
            flowConfigs.put(name, config);
        }
    }

    public enum RewardMode {
        Unknown("unknown"),
        Before("before"),
        Replace("replace"),
        NoRewards("no_rewards"),
        After("after");

        private String val;

        RewardMode(String v) {
            val = v;
        }

        /**
         * Matches the stored string, so "after" gives After; any other string, including null,
         * gives Unknown.
         */
        public static RewardMode resolve(String v) {
            for (RewardMode mode : values()) {
                if (mode.val.equals(v)) {
                    return mode;
                }
            }
            return Unknown;
        }
    }

    public RewardMode getRewardMode() {
        return RewardMode.resolve(node.getString(CONFIG_KEY_REWARD_MODE, RewardMode.Unknown.val));
    }

    public void setRewardMode(RewardMode rewardMode) {
        node.setString(CONFIG_KEY_REWARD_MODE, rewardMode.val);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    /**
     * Passes getPaths, which returns null here, to cloneFiltered; the copy rebuilds its flow
     * configs with the same factory.
     */
    public EventConfig cloneConfig() {
        return new EventConfig(node.cloneFiltered(getPaths()), factory);
    }

    /**
     * A live key view of the map, not a copy.
     */
    public Set<String> getFlowNames() {
        return flowConfigs.keySet();
    }

    public Integer getUpdateDelay() {
        return node.getInteger(CONFIG_KEY_UPDATE_DELAY, DEFAULT_UPDATE_DELAY);
    }

    public FlowConfig getFlowConfig(String name) {
        return flowConfigs.get(name);
    }

    public FlowFactory getFlowFactory() {
        return factory;
    }
}
