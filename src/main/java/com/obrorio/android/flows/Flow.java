package com.obrorio.android.flows;

import com.obrorio.android.internal.ObrorioThread;

/**
 * One step a FlowRunner runs: {@link #trigger()} runs the optional before-trigger runnable, then the flow itself.
 */
public abstract class Flow {
    private Runnable beforeTriggerRunnable;

    public void setBeforeTriggerRunnable(Runnable runnable) {
        this.beforeTriggerRunnable = runnable;
    }

    public void trigger() {
        if (beforeTriggerRunnable != null) {
            beforeTriggerRunnable.run();
        }
        doTrigger();
    }

    protected abstract void doTrigger();

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
}
