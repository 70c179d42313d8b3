/*
 * Builds an AdMob smart-banner view using the banner unit id from string resources, attaches a
 * listener that only logs openings and load failures, and starts loading an ad during
 * construction. Callers take the already-loading view from getAdView() and place it in their own
 * layout.
 */
package com.cylarel.goAdfun.view;

import android.content.Context;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobAdBanner {
    private final AdView mAdView;
    private final Context context;


    public AdMobAdBanner(Context context) {
        this.context = context;
        this.mAdView = new AdView(context);
        this.mAdView.setAdSize(AdSize.SMART_BANNER);
        this.mAdView.setAdUnitId(context.getString(R.string.admob_ad_unit_id_banner));
        // The listener is attached before loadAd() so that a failure of this first request is also
        // logged.
        setAdViewListener();
        loadAd();
    }

    private void setAdViewListener() {
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                LogUtil.e("AdMobAdBanner - onAdOpened");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                LogUtil.e("AdMobAdBanner - onAdFailedToLoad" + errorCode);
            }
        });
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * The view is not attached anywhere here; the caller must add it to a view hierarchy for the
     * ad to appear.
     */
    public AdView getAdView() {
        return mAdView;
    }
}
