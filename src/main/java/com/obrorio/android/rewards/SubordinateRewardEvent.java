/*
 * Builds a RewardEvent for a named event with its own UrlManager and a flow runner that never runs
 * flows: adding or firing flows only logs an error, and its state is always Available. Its log tag
 * carries the event name.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.events.Event;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.util.Map;

public class SubordinateRewardEvent extends RewardEvent {
    UrlManager urlManager = new UrlManager();


    protected SubordinateRewardEvent(String eventName, Map<String, Object> params, Brain brain, EventConfig eventConfig, Event.EventListener eventListener) {
        super(eventListener);
        logger.setTag("SREvent[" + eventName + ".reward]");
        // Init gets null as its last argument, as the main event's init does.
        super.init(params, brain, urlManager, new FakeFlowRunner(), eventConfig, null);
    }

    private static class FakeFlowRunner implements FlowRunner {
        Logger logger = Logger.getRootLogger().createChildLogger(this);

        @Override
        public String getEventName() {
            return "dummy flow runner";
        }

        @Override
        public void addFlow(Flow flow) {
            logger.e("Should never happen");
        }

        @Override
        public void addSelectorFlow(Flow flow) {
            logger.e("Should never happen");
        }

        @Override
        public void subscribeOnStateChanged(StateChangedListener handler) {
            // Do nothing
        }

        @Override
        public void fire(Event event, Flow[] flows, Runnable beforeCloseCallback) {
            logger.e("Should never happen "+event.getFullName());
        }

        @Override
        public State getState() {
            // Always Available, so the runner's state never holds this event back.
            return State.Available;
        }

    }
}
