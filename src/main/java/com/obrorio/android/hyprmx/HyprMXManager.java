/*
 * Runs HyprMX offers for a set of per-vic configs. setConfig stores copies and starts a cycle;
 * init posts the wrapper's init and schedules itself again after each availability interval; fire
 * posts the wrapper's show. Availability comes back through setIsAvailable, which sets the flag on
 * every stored config. isShowingOffer, set by fire and cleared by the offer-finished listener,
 * makes init return early. The reward and offer-finished listeners live in static fields so they
 * can be fetched without a manager instance.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives HyprMX only through HyprMXWrapper, found by reflection, so this class needs no SDK types.
 * State changes run on the Obrorio thread, and wrapper calls are posted to the main thread.
 */
public class HyprMXManager {
    /**
     * Computed once in the constructor; init and fire do nothing when it is false.
     */
    private boolean isHyprMXInstalled;

    /**
     * Keyed by vic and starting empty, so a first setConfig with an empty map returns as
     * unchanged, while one with entries always goes through.
     */
    private Map<String, FlowThirdPartyHyprMXConfig> config = new HashMap<>();

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Written by initWrapper on the Obrorio thread and read inside runnables on the main thread;
     * volatile makes those writes visible across the two threads.
     */
    private volatile Class hyprMXWrapperClass = null;
    private volatile Method initMethod = null;
    private volatile  Method showMethod = null;
    private volatile Object hyprMxWrapperObj;
    /**
     * The config handed to the wrapper's init, whose interval also times the re-check; chosen anew
     * on each init.
     */
    private FlowThirdPartyHyprMXConfig globalConfigNode;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    /**
     * Static, so shared by every manager instance. Each non-empty config change raises it before
     * calling init, and a delayed re-check runs only while its captured value still matches.
     * Example: cycle 1 is running, setConfig raises the counter to 2 and starts cycle 2, and cycle
     * 1's pending task sees 2 != 1 and stops.
     */
    private static int cycleId = 0;
    /**
     * While true, init returns before posting anything.
     */
    private boolean isShowingOffer = false;
    private boolean isInitialized;
    /**
     * Static so the static getters can hand them out; each setRewardListener call replaces both.
     */
    private static HyprMXRewardListener rewardListener;
    private static HyprMXOfferFinishedListener offerFinishedListener;

    public HyprMXManager(Activity activity) {
        this.activity = activity;
        isHyprMXInstalled = validateHyprMXSdkInstalled();
    }

    /**
     * Must run on the Obrorio thread. An unchanged config returns early, so the running re-check
     * cycle is kept. An empty map is stored but starts no new cycle.
     */
    public void setConfig(Map<String, FlowThirdPartyHyprMXConfig> config) {
        getObrorioThread().check();
        logger.d("setConfig");

        if (areConfigsEqual(this.config, config)) {
            logger.d("nothing to do");
            return;
        }

        this.config = cloneConfig(config);

        // The wrapper is looked up only while the class field is still null and there is at least
        // one config.
        if (hyprMXWrapperClass == null && this.config.size() > 0) {
            this.initWrapper();
        }

        if (this.config.size() > 0) {
            cycleId++;
            this.init(cycleId, activity);
        }
    }

    /**
     * Applies the flag to every stored config, whatever vic it belongs to, so all vics share one
     * availability; must run on the Obrorio thread.
     */
    public void setIsAvailable(boolean isAvailable) {
        getObrorioThread().check();
        for (Map.Entry<String, FlowThirdPartyHyprMXConfig> pair : this.config.entrySet()) {
            pair.getValue().setIsAvailable(isAvailable);
        }
    }

    /**
     * Each call posts the wrapper's init and then schedules another call after the interval,
     * forming a loop that lasts while cycleId equals the captured value. Returning at either check
     * below also skips that scheduling, so the loop ends there and only a later setConfig starts a
     * new one.
     */
    private void init(final int cycleId, final Activity activity) {
        getObrorioThread().check();
        logger.d("init");
        if (isShowingOffer) {
            logger.d("hyprmx - init - skip while showing offer");
            return;
        }

        if (!isHyprMXInstalled) {
            logger.d("sdk is not found");
            return;
        }
        // fire refuses to show anything until this point has been reached once.
        this.isInitialized = true;

        // Takes the first value only; with several vics, which one is picked follows HashMap
        // iteration order, which is not specified.
        for (FlowThirdPartyHyprMXConfig conf: this.config.values()) {
            this.globalConfigNode = conf;
            break;
        }
        // The Activity is passed where the wrapper's init takes a Context.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.d("init " + initMethod);
                    initMethod.invoke(hyprMxWrapperObj, activity, HyprMXManager.this, globalConfigNode);
                } catch (IllegalAccessException e) {
                    logger.e(e);
                } catch (InvocationTargetException e) {
                    logger.e(e);
                }
            }
        });
        // Re-check availability periodically while this config cycle is current
        ObrorioThread.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A mismatch means a newer setConfig has started its own cycle.
                if (HyprMXManager.cycleId != cycleId) {
                    return;
                }
                init(cycleId, activity);
            }
        }, globalConfigNode.getAvailabilityInterval() * 1000);
    }

    /**
     * Looks up HyprMXWrapper, its init and show methods and a new instance by reflection; the
     * parameter lists must match init(Context, HyprMXManager, FlowThirdPartyHyprMXConfig) and
     * show(HyprMXManager, Context) in the wrapper. A missing method returns early and leaves the
     * later fields null.
     */
    private void initWrapper() {
        if (isHyprMXInstalled) {
            Class hyprMXWrapperClass;
            try {
                hyprMXWrapperClass = Class.forName("com.obrorio.android.hyprmx.HyprMXWrapper");
            } catch (ClassNotFoundException e) {
                logger.d("HyprMXWrapperClass wrapper class not found");
                return;
            }
            // Stored before the method lookups; setConfig calls initWrapper only while this field
            // is null.
            this.hyprMXWrapperClass = hyprMXWrapperClass;
            try {
                this.initMethod = this.hyprMXWrapperClass.getMethod("init", Context.class, HyprMXManager.class, FlowThirdPartyHyprMXConfig.class);
            } catch (NoSuchMethodException e) {
                logger.d("initMethod method not found");
                return;
            }
            try {
                this.showMethod = this.hyprMXWrapperClass.getMethod("show", HyprMXManager.class, Context.class);
            } catch (NoSuchMethodException e) {
                logger.d("showMethod method not found");
                return;
            }
            try {
                this.hyprMxWrapperObj = this.hyprMXWrapperClass.getConstructor().newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            logger.e("Could not find HyprMXWrapper class");
        }
    }

    public boolean isSdkInstalled() {
        return this.isHyprMXInstalled;
    }

    /**
     * The reward callback is forwarded unchanged. When an offer finishes, the flag is cleared on
     * the Obrorio thread, then the wrapper's init is re-run on the main thread with the last
     * global config to prepare the next offer.
     */
    public void setRewardListener(final HyprMXRewardListener listener) {
        // The wrapper only forwards name and value to the listener passed in.
        rewardListener = new HyprMXRewardListener() {
            @Override
            public void onReward(String name, int value) {
                listener.onReward(name, value);
            }
        };

        offerFinishedListener = new HyprMXOfferFinishedListener() {
            @Override
            public void onOfferFinished() {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        isShowingOffer = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    initMethod.invoke(hyprMxWrapperObj, activity, HyprMXManager.this, globalConfigNode);
                                } catch (IllegalAccessException e) {
                                    logger.e(e);
                                } catch (InvocationTargetException e) {
                                    logger.e(e);
                                }
                            }
                        });
                    }
                });
            }
        };
    }

    public static HyprMXRewardListener getRewardListener() {return rewardListener;}
    public static HyprMXOfferFinishedListener getOfferFinishedListener() {return offerFinishedListener;}

    /**
     * Must run on the Obrorio thread after init has run at least once.
     */
    public void fire(String vic) {
        getObrorioThread().check();
        logger.d("HyprMX.fire");
        if (!isInitialized) {
            logger.e("HyprMX hasn't been initialized");
            return;
        }
        if (!isHyprMXInstalled) {
            logger.e("no HyprMX SDK was provided, skip");
            return;
        }

        FlowThirdPartyHyprMXConfig currentConfig = config.get(vic);
        if (currentConfig == null) {
            logger.e("hyprmx - no HyprMX configuration for the vic " + vic);
        }

        if (currentConfig == null || !currentConfig.isAvailable()) {
            logger.e("hyprmx - not available, something went wrong");
        }

        // Set on the Obrorio thread before show is posted, so any re-check that runs next returns
        // early.
        isShowingOffer = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showMethod.invoke(hyprMxWrapperObj, HyprMXManager.this, activity);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Checks via reflection that the HyprMX SDK classes and methods used by the wrapper are present
    private boolean validateHyprMXSdkInstalled() {
        // Stays true only if every class and method lookup in the try succeeds; the first
        // ClassNotFoundException or NoSuchMethodException returns false.
        boolean result = true;
        Class<?> hyprHelperClass;
        Class<?> hyprPresentationClass;
        Class<?> hyprRewardClass;
        Class<?> offerHolderClass;
        Class<?> offerClass;
        Class<?> offersAvailableResponseClass;
        Class<?> hyprHelperListenerClass;
        Class<?> offerHolderListenerClass;
        try {
            hyprHelperClass = Class.forName("com.hyprmx.android.sdk.HyprMXHelper");
            hyprPresentationClass = Class.forName("com.hyprmx.android.sdk.HyprMXPresentation");
            hyprRewardClass = Class.forName("com.hyprmx.android.sdk.HyprMXReward");
            offerHolderClass = Class.forName("com.hyprmx.android.sdk.utility.OfferHolder");
            offerClass = Class.forName("com.hyprmx.android.sdk.api.data.Offer");
            offersAvailableResponseClass = Class.forName("com.hyprmx.android.sdk.api.data.OffersAvailableResponse");
            hyprHelperListenerClass = Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener");
            offerHolderListenerClass = Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener");

            Method getInstanceMethod, handleOnCreateMethod, processActivityResult, handleOnBackPressed;
            getInstanceMethod = hyprHelperClass.getMethod(
                    "getInstance", Context.class, String.class, String.class, String.class);
            getInstanceMethod = hyprHelperClass.getMethod("getInstance");
            handleOnCreateMethod = hyprHelperClass.getMethod("handleOnCreate", Activity.class, Bundle.class);
            processActivityResult = hyprHelperClass.getMethod(
                    "processActivityResult", Activity.class, int.class, int.class, Intent.class, hyprHelperListenerClass);
            handleOnBackPressed = hyprHelperClass.getMethod("handleOnBackPressed");

            Method prepareMethod, showMethod, setRewards;
            prepareMethod = hyprPresentationClass.getMethod("prepare", offerHolderListenerClass);
            showMethod = hyprPresentationClass.getMethod("show", Context.class);
            setRewards = hyprPresentationClass.getMethod("setRewards", List.class);

            Method onOffersAvailable, onNoOffersAvailable, onError;
            onOffersAvailable = offerHolderListenerClass.getMethod("onOffersAvailable", offersAvailableResponseClass);
            onNoOffersAvailable = offerHolderListenerClass.getMethod("onNoOffersAvailable", offersAvailableResponseClass);
            onError = offerHolderListenerClass.getMethod("onError", int.class);

            Method onOfferCompleted, onOfferCancelled, onNoContentAvailable, onOptedOut;
            onOfferCompleted = hyprHelperListenerClass.getMethod("onOfferCompleted", offerClass);
            onOfferCancelled = hyprHelperListenerClass.getMethod("onOfferCancelled", offerClass);
            onNoContentAvailable = hyprHelperListenerClass.getMethod("onNoContentAvailable");
            onOptedOut = hyprHelperListenerClass.getMethod("onUserOptedOut");


        } catch (ClassNotFoundException e) {
            result = false;
            logger.d("One of the HyprMX Classes not found");
            e.printStackTrace();
            return result;
        } catch (NoSuchMethodException e) {
            result = false;
            logger.d("One of the HyprMX Methods not found");
            e.printStackTrace();
            return result;
        }

        return result;
    }

    /**
     * Builds a fresh HashMap with the same keys and the cloneConfig of each value; an empty input
     * gives an empty map.
     */
    private static Map<String, FlowThirdPartyHyprMXConfig> cloneConfig(Map<String, FlowThirdPartyHyprMXConfig> config) {
        Map<String, FlowThirdPartyHyprMXConfig> clone = new HashMap<>();
        for (Map.Entry<String, FlowThirdPartyHyprMXConfig> pair : config.entrySet()) {
            String vic = pair.getKey();
            FlowThirdPartyHyprMXConfig configItem = pair.getValue();
            clone.put(vic, configItem.cloneConfig());
        }
        return clone;
    }

    /**
     * Map keys are unique, so equal sizes plus each key of the first map found in the second means
     * both hold the same keys; the values are then compared with equals.
     */
    private static boolean areConfigsEqual(Map<String, FlowThirdPartyHyprMXConfig> config1, Map<String, FlowThirdPartyHyprMXConfig> config2) {
        if (config1.size() != config2.size()) {
            return false;
        }
        for (Map.Entry<String, FlowThirdPartyHyprMXConfig> pair1 : config1.entrySet()) {
            String vic1 = pair1.getKey();
            FlowThirdPartyHyprMXConfig conf1 = pair1.getValue();
            FlowThirdPartyHyprMXConfig conf2 = config2.get(vic1);
            if (conf2 == null) {
                return false;
            }
            if (!conf1.equals(conf2)) {
                return false;
            }
        }

        return true;
    }

    protected static ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public interface HyprMXRewardListener {
        void onReward(String name, int value);
    }

    public interface HyprMXOfferFinishedListener {
        void onOfferFinished();
    }
}
