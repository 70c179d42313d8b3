package com.obrorio.android.flows;

import android.app.Activity;

import com.obrorio.android.events.Event;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * When instance created, subscribes to UiController activity creation event
 * to keep track of currently running activities.
 */
public class FlowRunnerImpl implements FlowRunner {
    private State state = State.Available;
    private Runnable beforeCloseCallback;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private ArrayList<StateChangedListener> listeners = new ArrayList<>();
    private LinkedList<Flow> runningFlows = new LinkedList<Flow>();
    /**
     * Class names of open activities, most recent first, each class at most once.
     */
    private LinkedList<String> runningActivitiesStack= new LinkedList<String>();
    private String eventName;
    private UiController controller;
    private boolean selectorFlowAdded = false;

    public FlowRunnerImpl(UiController controller) {
        this.controller = controller;
        controller.addStateChangeListener(new UiController.OnActivityStateChangeListener() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                getObrorioThread().check();
                String className = activity.getClass().getName();
                logger.d("selector - onActivityDestroyed: " + className);
                // Removed wherever it sits, as an activity below the top may close first.
                runningActivitiesStack.remove(className);
                selectorFlowAdded = false; //selector flows spawn between webflows and FlowRunner won't become unavailable during that moment
                // The next flow starts only once every tracked activity has closed.
                if(runningActivitiesStack.size() == 0) {
                    runNext();
                }
            }

            @Override
            public void onActivityCreated(Class<? extends Activity> activityClass) {
                getObrorioThread().check();
                String className = activityClass.getName();
                if(!runningActivitiesStack.contains(className)) { //each activity class is kept in the stack only once
                    runningActivitiesStack.push(className);
                }
            }
        });
    }



    /**
     * All State transition can only happen here
     */
    protected void updateState(State newState) {
        getObrorioThread().check();
        State oldState = state;
        state = newState;
        // Setting the same state again notifies no one.
        if(oldState != newState) {
            for (StateChangedListener listener : listeners) {
                listener.onFlowRunnerStateChanged(oldState, newState);
            }
        }
    }

    public UiController getController() {
        return controller;
    }

    /**
     * Listeners notified only on state transitions
     */
    @Override
    public void subscribeOnStateChanged(StateChangedListener listener) {
        getObrorioThread().check();
        listeners.add(listener);
    }

    @Override
    public State getState() {
        getObrorioThread().check();
        return state;
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * Used to start particular event's flow (called by Event class instance)
     * @param event
     * @param flows flow array
     * @param beforeCloseCallback executed after the last flow, before coming into Available state
     */
    @Override
    public void fire(Event event, Flow[] flows, Runnable beforeCloseCallback) {
        getObrorioThread().check();

        logger.d("fire");
        logger.v("eventName", event.getFullName());
        logger.v("flows.length", flows.length);

        // Becomes Unavailable before the first flow triggers, so listeners see the runner busy for
        // the whole chain.
        updateState(State.Unavailable);
        this.eventName = event.getFullName();
        this.beforeCloseCallback = beforeCloseCallback;
        // Copies the array into a new queue and replaces any flows still queued from an earlier
        // event.
        runningFlows = new LinkedList<>(Arrays.asList(flows));
        runNext();

        //If no activities were created during this time period, we consider that everything went fine and come into Available state
        getObrorioThread().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(runningActivitiesStack.size() == 0 && state == State.Unavailable) {
                    updateState(State.Available);
                    runningFlows.clear();
                }
            }
        }, 1000);
    }

    /**
     * Launches next flow. If there is no flow left in running flow list, we run beforeCloseCallback and try
     * to assign another task or come into Available state
     */
    private void runNext() {
        getObrorioThread().check();

        logger.d("runNext");
        logger.v("runningFlows.size()", runningFlows.size());

        // Flows run in queue order. Each one starts only after the previous flow's activities have
        // all closed.
        Flow nextRunningFlow = runningFlows.pollFirst();
        if(nextRunningFlow == null) {
            // The callback is never cleared, so it runs again every time the queue is found empty.
            if(beforeCloseCallback != null) {
                beforeCloseCallback.run();
            }

            nextRunningFlow = runningFlows.pollFirst(); //in case beforeCloseCallback added new Flow
            if(nextRunningFlow == null) {
                //We do not straight switch to available, but wait for a second;
                //if a selector flow was added meanwhile, the state is left unchanged
                getObrorioThread().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(selectorFlowAdded) {
                            //do nothing
                        }
                        else {
                            updateState(State.Available);
                        }
                    }
                }, 1000);
            }
            else {

                logger.d("beforeCloseCallback offered another flow, let's proceed");
            }
        }
        if(nextRunningFlow != null) {
            nextRunningFlow.trigger();
        }
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    /**
     * Used by beforeCloseCallback function
     */
    @Override
    public void addFlow(Flow additionalFlow) {
        getObrorioThread().check();
        // Appended at the end and picked up the next time runNext polls the queue.
        runningFlows.add(additionalFlow);
    }

    /**
     * Used after SelectorFlow was triggered to insert next flow
     */
    @Override
    public void addSelectorFlow(Flow newSelectorFlow) {
        getObrorioThread().check();

        logger.d("selector - addSelectorFlow");

        // Back to Unavailable, since the selected flow can arrive after the chain already emptied.
        updateState(State.Unavailable);

        runningFlows.add(newSelectorFlow);
        // Set before runNext so a pending delayed switch to Available is skipped.
        selectorFlowAdded = true;
        runNext();
    }
}
