/*
 * Event configuration for rewards that also keeps three lists of completion IDs in its node:
 * announced, issued and ignored. The add methods append to the stored array, and the getters
 * return it as a set. The remove methods read the set, drop one ID and write the whole array back.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.FlowFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class RewardEventConfig extends EventConfig {

    private static final String CONFIG_KEY_COMPLETION_IDS_ANNOUNCED = "completion_ids_announced";
    private static final String CONFIG_KEY_COMPLETION_IDS_ISSUED = "completion_ids_issued";
    private static final String CONFIG_KEY_COMPLETION_IDS_IGNORED = "completion_ids_ignored";

    public RewardEventConfig(JsonInterface configJson, FlowFactory flowFactory) {
        super(configJson, flowFactory);
    }

    public Set<Long> getAnnouncedCompletionIds() {
        // Duplicates collapse and order is lost in the returned set; a missing key gives an empty
        // set.
        return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_ANNOUNCED, new Long[] {}, Long.class));
    }

    public void addAnnouncedCompletionId(long announced) {
        // Appends without checking whether the ID is already present.
        node.appendArray(CONFIG_KEY_COMPLETION_IDS_ANNOUNCED, announced);
    }

    public Set<Long> getIssuedCompletionIds() {
        return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_ISSUED, new Long[] {}, Long.class));
    }

    public void removeIssuedCompletionId(Long completionId) {
        // Rewrites the stored array from the set, so duplicates and order are not kept. Example:
        // issued [5, 7, 5] with 5 removed is stored as [7].
        Long[] newArray = removeCompletionId(completionId, getIssuedCompletionIds());
        node.setArray(CONFIG_KEY_COMPLETION_IDS_ISSUED, newArray);
    }

    public void removeIgnoredCompletionId(Long completionId) {
        Long[] newArray = removeCompletionId(completionId, getIgnoredCompletionIds());
        node.setArray(CONFIG_KEY_COMPLETION_IDS_IGNORED, newArray);
    }

    private Long[] removeCompletionId(Long completionId, Set<Long> completionIds) {
        ArrayList<Long> completions = new ArrayList<Long>(completionIds);
        // completionId is a Long, so this removes the matching value rather than an index; an ID
        // that is not present leaves the list unchanged.
        completions.remove(completionId);

        return completions.toArray(new Long[completions.size()]);
    }

    public void addIssuedCompletionId(long issued) {
        node.appendArray(CONFIG_KEY_COMPLETION_IDS_ISSUED, issued);
    }

    public Set<Long> getIgnoredCompletionIds() {
        return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_IGNORED, new Long[] {}, Long.class));
    }

    private <T> Set<T> convertArrayToSet(T[] completionArray) {
        Set<T> result = new HashSet<T>();
        for (T val : completionArray) {
            result.add(val);
        }
        return result;
    }

    public void addIgnoredCompletionId(long ignored) {
        node.appendArray(CONFIG_KEY_COMPLETION_IDS_IGNORED, ignored);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    @Override
    public RewardEventConfig cloneConfig() {
        // Passes this config's flow factory to the new config.
        return new RewardEventConfig(node.cloneFiltered(getPaths()), getFlowFactory());
    }


}
