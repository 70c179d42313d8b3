/*
 * Gives read access to a reward-issue response, pulling the amount, the reward ID and the
 * comma-separated completion IDs out of the wrapped node.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.logger.Logger;

public class IssueRewardCommandData {


    private static final String RESPONSE_KEY_AMOUNT = "amount";
    private static final String RESPONSE_KEY_COMPLETION_IDS = "completion_ids";
    private static final String RESPONSE_KEY_REWARD_ID = "reward_id";


    private DummyJson node;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    IssueRewardCommandData(DummyJson response) {
        node = response;
    }

    public int getAmount() {
        // amount may come as a number or as a numeric string
        int amountInt = node.getInteger(RESPONSE_KEY_AMOUNT, -1);
        // -1 is the not-found marker, so a stored integer -1 also takes the string path. With
        // neither form present, the default "-1" parses back to -1, and a non-numeric string
        // throws NumberFormatException.
        if (amountInt == -1) {
            String amountStr = node.getString(RESPONSE_KEY_AMOUNT, "-1");
            return Integer.parseInt(amountStr);
        } else {
            return amountInt;
        }

    }

    public long[] getCompletionIds() {
        String ids = node.getString(RESPONSE_KEY_COMPLETION_IDS, "");
        if (ids.length() > 0) {
            // Example: "12,34" gives [12, 34]. Parts are not trimmed, so "12, 34" fails on " 34";
            // that entry is logged and its slot keeps 0, so the array length always equals the
            // number of parts.
            String[] splitIds = ids.split(",");
            long[] result = new long[splitIds.length];
            for (int i = 0; i < splitIds.length; i++) {
                try {
                    result[i] = Long.parseLong(splitIds[i]);
                } catch (NumberFormatException e) {
                    logger.e("unable to parse completion_id " + splitIds[i] + ", skip");
                }
            }
            return result;
        } else {
            // A missing or empty value gives an empty array.
            return new long[] {};
        }
    }

    public String getRewardId() {
        return node.getString(RESPONSE_KEY_REWARD_ID, null);
    }

    @Override
    public String toString() {
        return node.toString();
    }

    public String toDebugString() {
        return node.toDebugString();
    }

}
