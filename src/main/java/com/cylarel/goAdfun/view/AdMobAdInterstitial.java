/*
 * Keeps one interstitial ad shared across the process. getInstance creates the ad with the
 * interstitial unit id from resources, wires a listener and requests a first load.
 * showInterstitial stores the caller's listener and shows the ad if it is loaded; otherwise it
 * reports a failure to that listener at once. Each close triggers a request for the next ad. All
 * state is static, and adRequest and showInterstitial rely on getInstance having created the ad
 * first. releaseResource clears everything, while nullify drops only the listener.
 */
package com.cylarel.goAdfun.view;

import android.content.Context;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobAdInterstitial {
    // singleton & volatile
    private static volatile AdMobAdInterstitial mAdMobAdInterstitial = null;
    /**
     * Both fields are static and shared by every caller; only the listener passed most recently to
     * showInterstitial receives events.
     */
    private static InterstitialAd mInterstitialAd;
    private static InterstitialListener interstitialListener;


    private AdMobAdInterstitial() {
    }

    public static AdMobAdInterstitial getInstance(Context context) {

        // Setup and the first load request run only when no instance exists, so later calls just
        // return the same object.
        if (mAdMobAdInterstitial == null) {

            synchronized (AdMobAdInterstitial.class) {

                mAdMobAdInterstitial = new AdMobAdInterstitial();
                setUpInterstitial(context);
                adRequest(context);
            }
        }

        return mAdMobAdInterstitial;
    }

    /* Interstitial */
    private static void setUpInterstitial(final Context context) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(R.string.admob_ad_unit_id_interstitial));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                LogUtil.e("AdMobAdInterstitial - onAdLoaded");

                // Each callback logs, then forwards to the current listener only if one is set, so
                // events arriving after nullify() are only logged.
                if (interstitialListener != null)
                    interstitialListener.onAdLoaded();

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                LogUtil.e("AdMobAdInterstitial - onAdOpened");

                if (interstitialListener != null)
                    interstitialListener.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                LogUtil.e("AdMobAdInterstitial - onAdClosed");

                if (interstitialListener != null)
                    interstitialListener.onAdClosed();

                // Requests the next ad as soon as this one closes, so an ad is usually ready for
                // the next showInterstitial call.
                adRequest(context);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                LogUtil.e("AdMobAdInterstitial - onAdFailedToLoad " + errorCode);

                if (interstitialListener != null)
                    interstitialListener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public static void adRequest(Context context) {

        // Skipping while a load is pending or an ad is ready prevents a second request from
        // replacing it.
        if (mInterstitialAd.isLoading() || mInterstitialAd.isLoaded())
            return;

        AdRequest interstitialRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(interstitialRequest);
    }

    public static void showInterstitial(InterstitialListener listener) {

        AdMobAdInterstitial.interstitialListener = listener;


        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

            mInterstitialAd.show();
        } else {

            // When no ad is ready, the listener is called immediately with onAdFailedToLoad(9999),
            // so the caller can continue without waiting for ad events.
            if (AdMobAdInterstitial.interstitialListener != null)
                AdMobAdInterstitial.interstitialListener.onAdFailedToLoad(9999);
        }
    }

    /**
     * Keeps the instance and the ad, so later ad events are still logged and reloads still happen.
     */
    public static void nullify() {
        interstitialListener = null;
    }

    /**
     * After this call, the next getInstance builds a new ad and requests it again.
     */
    public static void releaseResource() {
        mAdMobAdInterstitial = null;
        mInterstitialAd = null;
        interstitialListener = null;
    }

    public interface InterstitialListener {
        void onAdLoaded();

        void onAdOpened();

        void onAdClosed();

        void onAdFailedToLoad(int errorCode);
    }

}
