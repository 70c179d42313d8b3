// Stand-in for the HyprMX SDK's HyprMXPresentation (ad service, not served by a registry): always has an offer.
package com.hyprmx.android.sdk;

import android.content.Context;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;

import java.util.ArrayList;
import java.util.List;

public class HyprMXPresentation {
    private List<HyprMXReward> rewards = new ArrayList<HyprMXReward>();

    public HyprMXPresentation() {
    }

    public void prepare(OfferHolder.OnOffersAvailableResponseReceivedListener listener) {
        listener.onOffersAvailable(new OffersAvailableResponse());
    }

    public void setRewards(List<HyprMXReward> rewards) {
        this.rewards = new ArrayList<HyprMXReward>(rewards);
    }

    public void show(Context context) {
    }
}
