// Stand-in for the Fyber SDK's OfferWallRequester: requests the offer wall shown by the stand-in OfferWallActivity.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;
import com.fyber.ads.ofw.OfferWallActivity;

public class OfferWallRequester extends Requester<OfferWallRequester> {
    private OfferWallRequester(RequestCallback callback) {
        super(callback);
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester closeOnRedirect(boolean close) {
        return this;
    }

    @Override
    AdFormat adFormat() {
        return AdFormat.OFFER_WALL;
    }

    @Override
    Class<?> adActivity() {
        return OfferWallActivity.class;
    }
}
