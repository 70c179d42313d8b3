// Stand-in for the Fyber SDK's RewardedVideoRequester: requests a rewarded video shown by the stand-in RewardedVideoActivity.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;
import com.fyber.ads.videos.RewardedVideoActivity;

public class RewardedVideoRequester extends Requester<RewardedVideoRequester> {
    private RewardedVideoRequester(RequestCallback callback) {
        super(callback);
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    /**
     * The currency requester is ignored, so no balance query runs after the video.
     */
    public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester requester) {
        return this;
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notify) {
        return this;
    }

    @Override
    AdFormat adFormat() {
        return AdFormat.REWARDED_VIDEO;
    }

    @Override
    Class<?> adActivity() {
        return RewardedVideoActivity.class;
    }
}
