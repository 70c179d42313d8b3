/*
 * Builds flow configs from JSON and flows from configs, both chosen by container type.
 * createFlowConfig reads the type through a throwaway base FlowConfig, then builds the matching
 * subclass; createFlow relies on that when it casts the config for the web, popup and video types.
 * The AdColony and HyprMX managers are optional and set after construction, and until they are set
 * createFlow returns null for those types.
 */
package com.obrorio.android.flows;

import android.content.Context;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.events.Event;
import com.obrorio.android.hyprmx.HyprMXManager;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.video.VideoManager;

/**
 * Flow factory makes instances from input configs. Factory also gives required
 * services to created instances (url manager, video manager, etc).
 */
public class FlowFactory {

    private Context ctx;
    private VideoManager videoManager;
    private UrlManager urlManager;

    private AdColonyManager adColonyManager;
    private HyprMXManager hyprMXManager;

    public FlowFactory(Context ctx, UrlManager urlManager, VideoManager videoManager) {
        this.ctx = ctx;
        this.urlManager = urlManager;
        this.videoManager = videoManager;
    }

    public void setAdColonyManager(AdColonyManager adColonyManager) {
        this.adColonyManager = adColonyManager;
    }

    public void setHyprMXManager(HyprMXManager hyprMXManager) {
        this.hyprMXManager = hyprMXManager;
    }

    /**
     * Simple factory method that gives required flow based on input config's type
     */
    public Flow createFlow(FlowConfig config, FlowRunner flowRunner, Event callerEvent) {
        // Switching on a null enum throws NullPointerException, so a config whose type did not
        // resolve must not reach here. A config that is not the matching subclass, such as a plain
        // FlowConfig with container "popup", fails the cast with ClassCastException.
        switch(config.getContainerType()) {
            case FULLSCREEN:
                return new WebFlow(ctx, (WebFlowConfig) config, urlManager, flowRunner, this, callerEvent);
            case POPUP:
                return new WebFlowPopup(ctx, (WebFlowPopupConfig) config, urlManager, flowRunner, this, callerEvent);
            case VIDEO:
                return new VideoFlow(videoManager, (VideoFlowConfig) config);
            case ADCOLONY:
                if(adColonyManager == null) {return null;}
                return new AdColonyFlow(config, adColonyManager);
            case HYPRMX:
                if(hyprMXManager == null) {return null;}
                return new HyprMXFlow(config, hyprMXManager);
            default:
                return null;
        }
    }

    public FlowConfig createFlowConfig(JsonInterface flowConfigJson) {
        FlowConfig preConfig = new FlowConfig(flowConfigJson);
        // This null check is required because the switch below would throw on a null type. It
        // makes missing or unknown container types yield a null config.
        if(preConfig.getContainerType() == null) {return null;}
        switch(preConfig.getContainerType()) {
            case FULLSCREEN:
                return new WebFlowConfig(flowConfigJson);
            case POPUP:
                return new WebFlowPopupConfig(flowConfigJson);
            case VIDEO:
                return new VideoFlowConfig(flowConfigJson);
            case ADCOLONY:
                // AdColony and HyprMX flows need no keys beyond the base config, so they get a
                // plain FlowConfig, which createFlow passes on without a cast.
                return new FlowConfig(flowConfigJson);
            case HYPRMX:
                return new FlowConfig(flowConfigJson);
            default:
                return null;
        }
    }
}
