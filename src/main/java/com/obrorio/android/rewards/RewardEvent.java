/*
 * A rewards event whose current flow is built by its config's flow factory, with a hook that runs
 * a runnable set within the package just before the flow triggers.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.events.Event;
import com.obrorio.android.flows.Flow;

public class RewardEvent extends Event {


    private Runnable beforeTrigger;

    protected RewardEvent(EventListener listener) {
        super(EVENT_REWARDS_NAME, listener);
    }

    @Override
    protected Flow createCurrentFlow() {
        getObrorioThread().check();
        logger.d("createCurrentFlow");
        // Returns null and creates no flow when either the config or the current flow config is
        // absent.
        if (config == null) {
            logger.d("no config");
            return null;
        }
        if (currentFlowConfig == null) {
            logger.d("no current flow");
            return null;
        }

        Flow result = config.getFlowFactory().createFlow(currentFlowConfig, null, this);

        // The wrapper reads beforeTrigger only when the flow triggers, so a runnable set after
        // this flow was created still applies; if it is null, nothing runs.
        result.setBeforeTriggerRunnable(new Runnable() {
            @Override
            public void run() {
                if (beforeTrigger != null) {
                    getObrorioThread().check();
                    beforeTrigger.run();
                }
            }
        });
        return result;
    }

    public static final String EVENT_REWARDS_NAME = "rewards";

    void setFlowBeforeTriggerRunnable(Runnable runnable) {
        this.beforeTrigger = runnable;
    }
}
