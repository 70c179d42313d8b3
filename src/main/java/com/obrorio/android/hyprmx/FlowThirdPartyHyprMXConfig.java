/*
 * Typed view over a JsonInterface node holding what one HyprMX placement needs: the ids passed to
 * HyprMXHelper, the reward currency, the re-check interval and an availability flag. Each getter
 * reads one key with a fallback, and each setter writes that key back into the same node.
 * cloneConfig gives HyprMXManager config objects of its own to store and update.
 */
package com.obrorio.android.hyprmx;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.internal.Utils;

import org.json.JSONObject;

public class FlowThirdPartyHyprMXConfig extends ComponentConfig {

    final private static String CONFIG_KEY_DISTRIBUTOR_ID = "distributor_id";

    final private static String CONFIG_KEY_PROPERTY_ID = "property_id";

    final private static String CONFIG_KEY_CURRENCY_TITLE = "currency_title";

    final private static String CONFIG_KEY_CURRENCY_VALUE = "currency_value";

    final private static String CONFIG_KEY_CURRENCY_MAX = "currency_max";

    final private static String CONFIG_KEY_AVAILABILITY_INTERVAL = "availability_check_interval";

    final private static String CONFIG_KEY_IS_AVAILABLE = "is_available";

    public FlowThirdPartyHyprMXConfig(JsonInterface node) {
        super(node);
    }

    public String getDistributorId() {
        return node.getString(CONFIG_KEY_DISTRIBUTOR_ID, "");
    }

    public void setDistributorId(String distributorId) {
        node.setString(CONFIG_KEY_DISTRIBUTOR_ID, distributorId);
    }

    public String getPropertyId() {
        return node.getString(CONFIG_KEY_PROPERTY_ID, "");
    }

    public void setPropertyId(String propertyId) {
        node.setString(CONFIG_KEY_PROPERTY_ID, propertyId);
    }

    public String getCurrencyTitle() {
        return node.getString(CONFIG_KEY_CURRENCY_TITLE, "");
    }

    public void setCurrencyTitle(String title) {
        node.setString(CONFIG_KEY_CURRENCY_TITLE, title);
    }
    /**
     * Kept as text and defaulting to "0"; HyprMXWrapper turns it into a number with Float.valueOf,
     * which throws NumberFormatException for text that is not a number.
     */
    public String getCurrencyValue() {
        return node.getString(CONFIG_KEY_CURRENCY_VALUE, "0");
    }

    public void setCurrencyValue(String value) {
        node.setString(CONFIG_KEY_CURRENCY_VALUE, value);
    }

    /**
     * Without the key, the reward built in HyprMXWrapper receives Integer.MAX_VALUE as its
     * maximum.
     */
    public Integer getCurrencyMax() {
        return node.getInteger(CONFIG_KEY_CURRENCY_MAX, Integer.MAX_VALUE);
    }

    public void setCurrencyMax(Integer max) {
        node.setInteger(CONFIG_KEY_CURRENCY_MAX, max);
    }

    /**
     * In seconds: HyprMXManager multiplies it by 1000 for its delayed re-check, so the default 60
     * gives 60000 ms.
     */
    public Integer getAvailabilityInterval() {
        return node.getInteger(CONFIG_KEY_AVAILABILITY_INTERVAL, 60);
    }

    public void setAvailabilityInterval(Integer interval) {
        node.setInteger(CONFIG_KEY_AVAILABILITY_INTERVAL, interval);
    }

    /**
     * false is passed as the fallback, so a config without the key counts as unavailable until
     * availability is reported.
     */
    public boolean isAvailable() {
        return Utils.parseBooleanKey(node, CONFIG_KEY_IS_AVAILABLE, false);
    }

    public void setIsAvailable(boolean isAvailable) {
        if (isAvailable) {
            node.setBoolean(CONFIG_KEY_IS_AVAILABLE, true);
        } else {
            node.setBoolean(CONFIG_KEY_IS_AVAILABLE, false);
        }
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    /**
     * Wraps the node returned by cloneFiltered(null) in a new config object; HyprMXManager stores
     * these instead of the objects the caller passed in, so its setIsAvailable calls go to these.
     */
    public FlowThirdPartyHyprMXConfig cloneConfig() {
        JsonInterface clonedNode = node.cloneFiltered(null);
        return new FlowThirdPartyHyprMXConfig(clonedNode);
    }

}
