/*
 * Contract for running an event's flows in order and for telling subscribers when availability
 * changes.
 */
package com.obrorio.android.flows;

import com.obrorio.android.events.Event;

/**
 * Runs the flows an event fires, one after another.
 */
public interface FlowRunner {
    /**
     * Listeners receive the old value and the new value, each one of these two states.
     */
    enum State {
        Available, Unavailable
    }

    interface StateChangedListener {
        void onFlowRunnerStateChanged(State oldState, State newState);
    }

    String getEventName();

    void addFlow(Flow flow);

    void addSelectorFlow(Flow flow);

    void subscribeOnStateChanged(StateChangedListener listener);

    void fire(Event event, Flow[] flows, Runnable beforeCloseCallback);

    State getState();
}
