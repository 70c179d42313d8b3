// Stand-in for the HyprMX SDK's HyprMXReward (ad service, not served by a registry): a plain value holder.
package com.hyprmx.android.sdk;

public class HyprMXReward {
    public final int rewardId;
    public final float value;
    public final int maxQuantity;
    public final String title;

    public HyprMXReward(int rewardId, float value, int maxQuantity, String title, int x) {
        this.rewardId = rewardId;
        this.value = value;
        this.maxQuantity = maxQuantity;
        this.title = title;
    }
}
