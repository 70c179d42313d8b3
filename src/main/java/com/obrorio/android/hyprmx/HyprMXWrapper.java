/*
 * Calls the HyprMX SDK on behalf of HyprMXManager, which reaches this class by reflection. init
 * gets or rebuilds the shared HyprMXHelper, prepares a new presentation and attaches one reward
 * built from the config, while show starts HyprMXActivityWrapper. The prepare listener reports
 * availability to the manager only when it changes. offersAvailable links the two methods: prepare
 * callbacks set it, and show reads and clears it.
 */
package com.obrorio.android.hyprmx;

import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.HyprMXReward;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;
import com.obrorio.android.Obrorio;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;

public class HyprMXWrapper {
    /**
     * Static, so only the first init of any wrapper skips resetInstance; every later key change
     * resets an existing helper before getting a new one.
     */
    private static boolean isFirstInit = true;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Static and replaced on every init, so getPresentation returns the one prepared most
     * recently.
     */
    private static HyprMXPresentation presentation;
    /**
     * null until a prepare callback arrives, then true or false; the null state makes the first
     * callback of either kind always report to the manager.
     */
    Boolean offersAvailable = null;
    private String globalCacheKey;
    FlowThirdPartyHyprMXConfig config = null;

    public void init(final Context context, final HyprMXManager hyprMXManager, FlowThirdPartyHyprMXConfig config) {
        this.config = config;
        HyprMXHelper hyprMxHelper;
        String cacheKey = config.getDistributorId() + config.getPropertyId() + Obrorio.getSid();
        logger.d("hyprmx - cachekey " + cacheKey + " global " + globalCacheKey);
        // Example: distributor "d1", property "p2" and sid "s3" give "d1p2s3"; while the key stays
        // the same and an instance exists, the helper is reused rather than rebuilt.
        if (cacheKey.equals(globalCacheKey) && HyprMXHelper.getInstance() != null) {
            hyprMxHelper = HyprMXHelper.getInstance();
        } else {
            if (!isFirstInit && HyprMXHelper.getInstance() != null) {
                logger.d("hyprmx - resetInstance");
                HyprMXHelper.resetInstance();
            }
            isFirstInit = false;
            hyprMxHelper = HyprMXHelper.getInstance(context, config.getDistributorId(), config.getPropertyId(), Obrorio.getSid());
            globalCacheKey = cacheKey;
        }
        logger.d("hyprmx - getInstance " + hyprMxHelper);
        presentation = new HyprMXPresentation();
        presentation.prepare(new OfferHolder.OnOffersAvailableResponseReceivedListener() {
            @Override
            public void onOffersAvailable(OffersAvailableResponse response) {
                // Each callback hops to the Obrorio thread, because HyprMXManager.setIsAvailable
                // checks that it runs there.
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onOffersAvailable");
                        // Reports only on a change: the first onOffersAvailable sees null and
                        // calls setIsAvailable(true), and a repeat finds true and skips the call.
                        if (offersAvailable == null || !offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - true");
                            hyprMXManager.setIsAvailable(true);
                        }
                        offersAvailable = true;
                    }
                });
            }

            @Override
            public void onNoOffersAvailable(OffersAvailableResponse offersAvailableResponse) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onNoOffersAvailable");
                        if (offersAvailable == null || offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - false");
                            hyprMXManager.setIsAvailable(false);
                        }
                        offersAvailable = false;
                    }
                });
            }

            @Override
            public void onError(int code) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onError");
                        logger.e("hyprmx - presentation error");
                        if (offersAvailable == null || offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - false");
                            hyprMXManager.setIsAvailable(false);
                        }
                        offersAvailable = false;
                    }
                });
            }
        });
        HyprMXReward reward = new HyprMXReward(0, Float.valueOf(config.getCurrencyValue()), config.getCurrencyMax(), config.getCurrencyTitle(), -1);
        ArrayList<HyprMXReward> rewards = new ArrayList<>();
        rewards.add(reward);
        presentation.setRewards(rewards);
    }

    public static HyprMXPresentation getPresentation() {return presentation;}

    /**
     * Starts nothing before any prepare callback or after a no-offers or error callback, since
     * offersAvailable must be true.
     */
    public void show(final HyprMXManager hyprMXManager, Context context) {
        if (offersAvailable != null && offersAvailable) {
            context.startActivity(new Intent(context, HyprMXActivityWrapper.class));
            // After starting the activity, availability is cleared on the Obrorio thread for this
            // wrapper and for every manager config, so a later show needs a fresh
            // onOffersAvailable.
            getObrorioThread().post(new Runnable() {
                @Override
                public void run() {
                    logger.d("hyprmx - setIsAvailable - false");
                    offersAvailable = false;
                    hyprMXManager.setIsAvailable(false);
                }
            });
        } else {
            logger.e("hyprmx - no offers to show");
        }
    }

    public ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
}
