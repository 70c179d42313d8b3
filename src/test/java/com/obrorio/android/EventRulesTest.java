/*
 * Tests how an Event decides it is available, keeps its offers and ends a fire, as the brain's
 * answers change. Wiring builds a real Event named "Wall" and gives it a Scripted brain, a Runner
 * and a listener. The brain replays queued answers and counts calls. The Runner reports a settable
 * state and closes each fire at once. The listener records what it hears in heard. Event setup and
 * isAvailable run on the ObrorioThread through onWorker. Tests sleep when a ttl must run out, then
 * assert on brain call counts or on heard.
 */
package com.obrorio.android;

import static com.obrorio.android.ObrorioRulesTest.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.events.Event;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.flows.FlowRunnerImpl;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.services.UrlManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An event's current flow, offers and status as the brain's answers change, and how a fire ends.
 * The brain answers from a script; the runner runs a fired chain to its end at once.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
    /**
     * The refresh delay is set large enough that no automatic refresh happens during a test, so
     * brain calls come only from isAvailable.
     */
    private static final String NO_REFRESH = "{\"auto_update_status_delay\":600000}";
    /**
     * A ttl of 0 makes the next isAvailable ask the brain again once the clock has moved.
     */
    private static final String FLOW = "{\"container\":\"fullscreen\",\"ttl\":0}";
    private static final String OFFERS = "{\"native_api_offers\":[{\"container\":\"fullscreen\",\"ttl\":0},"
            + "{\"container\":\"popup\",\"ttl\":0}]}";
    /**
     * The same shape brainAnswer gives when an event has no flow.
     */
    private static final String ERROR = "{\"error\":\"no flow for Wall\"}";

    @Test
    public void theSameOffersAnsweredAgainStayListed() throws Exception {
        final Wiring wiring = new Wiring(NO_REFRESH, OFFERS);
        onWorker(() -> wiring.event.isAvailable("first"));
        Thread.sleep(5); // a ttl of 0 runs out once the clock has moved
        onWorker(() -> wiring.event.isAvailable("expired"));
        // One brain call per isAvailable. The second, identical answer neither adds to the two
        // offers nor drops them.
        assertEquals(2, wiring.brain.calls.get());
        assertEquals(2, wiring.event.getOfferCount());
        assertEquals(1, wiring.event.nextOffer());
    }

    @Test
    public void theSameFlowAnsweredAfterAnErrorIsAvailableAgain() throws Exception {
        // The answers are used in order: FLOW, then ERROR, then FLOW, which repeats for any later
        // calls.
        final Wiring wiring = new Wiring(NO_REFRESH, FLOW, ERROR, FLOW);
        assertTrue(onWorker(() -> wiring.event.isAvailable("first")));
        Thread.sleep(5);
        assertFalse(onWorker(() -> wiring.event.isAvailable("error")));
        // the failed answer is kept for 10 s
        Thread.sleep(10100);
        assertTrue(onWorker(() -> wiring.event.isAvailable("again")));
    }

    @Test
    public void aFlowIsAskedForAgainOnceItsTtlInSecondsRunsOut() throws Exception {
        // A 1 s ttl with a 50 ms refresh delay, so the refresh should ask the brain again within
        // the 3 s the loop waits.
        final Wiring wiring = new Wiring("{\"auto_update_status_delay\":50}", "{\"container\":\"fullscreen\",\"ttl\":1}");
        onWorker(() -> wiring.event.isAvailable("first"));
        long end = System.currentTimeMillis() + 3000;
        // Polls every 50 ms until a second call appears or 3 s pass. The assertion after the loop
        // reports which happened.
        while (wiring.brain.calls.get() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, wiring.brain.calls.get());
    }

    @Test
    public void withAStatusListenerFireWithoutOffersIsUnavailableWhileTheRunnerIsBusy() throws Exception {
        final Wiring wiring = new Wiring(NO_REFRESH, ERROR);
        onWorker(() -> wiring.event.isAvailable("no offers"));
        // The listener is empty. Setting it selects the branch where a fire with no offers reports
        // through the runner's state.
        wiring.event.setOnStatusChangeListener((event, status) -> { });
        wiring.runner.state = FlowRunner.State.Unavailable;
        wiring.event.fire();
        // Only "unavailable" is heard: shouldOpen is never asked, so "open" is absent.
        assertEquals(Arrays.asList("unavailable"), onWorker(() -> wiring.heard));
    }

    @Test
    public void aFlowEndingInAfterRewardModeClosesWithoutRewards() throws Exception {
        final Wiring wiring = new Wiring("{\"auto_update_status_delay\":600000,\"reward_mode\":\"after\"}", FLOW);
        onWorker(() -> wiring.event.isAvailable("first"));
        // The Runner runs the close callback at once. With reward_mode "after", the record is
        // "open" then "closed", with no "flow" entry.
        wiring.event.fire();
        assertEquals(Arrays.asList("open", "closed"), onWorker(() -> wiring.heard));
    }

    @Test
    public void aStatusPostedBeforeTheListenerIsClearedReachesNoOne() throws Exception {
        final Wiring wiring = new Wiring(NO_REFRESH, FLOW);
        final List<TPEventStatus> statuses = new ArrayList<TPEventStatus>();
        wiring.event.setOnStatusChangeListener((event, status) -> statuses.add(status));
        // An empty task flushes the worker, so any status update reaches the main looper's queue
        // before the listener is cleared. Idling the main looper afterwards delivers it to no one.
        onWorker(() -> null);
        wiring.event.clearOnStatusChangeListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), statuses);
    }

    /** An event "Wall" with the given config, a scripted brain, a runner and a listener that notes its calls. */
    private static class Wiring {
        final Scripted brain;
        final Runner runner;
        /**
         * Synchronized because the listener adds from the worker thread while tests read the list.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        final Event event;

        /**
         * The order matters: the listener and parent are set on the test thread, then the brain
         * and runner are built on the worker, and init runs on the worker last, when all of them
         * exist.
         */
        Wiring(final String eventConfig, String... answers) throws Exception {
            final Application app = RuntimeEnvironment.getApplication();
            event = new Event("Wall", new Event.EventListener() {
                public boolean shouldOpen(Event e) {
                    heard.add("open");
                    return true;
                }

                public void openFlow(Event e, String flowName) {
                    heard.add("flow " + flowName);
                }

                public void onUnavailable(Event e) {
                    heard.add("unavailable");
                }

                public void onClosed(Event e) {
                    heard.add("closed");
                }
            });
            event.setParent(new ObrorioEvent(event));
            brain = onWorker(() -> new Scripted(app, answers));
            runner = onWorker(() -> new Runner(new UiController(app)));
            onWorker(() -> {
                UrlManager urlManager = new UrlManager();
                event.init(null, brain, urlManager, runner,
                        new EventConfig(new DummyJson(eventConfig), new FlowFactory(app, urlManager, null)), null);
                return null;
            });
        }
    }

    /** Answers each call with the next answer; the last one is repeated. */
    private static class Scripted extends Brain {
        final ArrayDeque<String> answers;
        final AtomicInteger calls = new AtomicInteger();

        Scripted(Application app, String[] answers) {
            // The second constructor argument is null; only the overridden methods below are used
            // by these tests.
            super(app, null);
            this.answers = new ArrayDeque<String>(Arrays.asList(answers));
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public JSONObject calculateCurrentFlow(String eventName, String info) {
            // Counts every call, including one whose answer fails to parse.
            calls.incrementAndGet();
            try {
                // poll consumes answers while more than one remain, and peek then repeats the
                // last. For example, FLOW, ERROR, FLOW gives FLOW, ERROR, FLOW, FLOW on four
                // calls.
                return new JSONObject(answers.size() > 1 ? answers.poll() : answers.peek());
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The fired flows run and close at once. */
    private static class Runner extends FlowRunnerImpl {
        /**
         * Volatile because tests set it on the test thread while the event reads it on the worker.
         */
        volatile FlowRunner.State state = FlowRunner.State.Available;

        Runner(UiController controller) {
            super(controller);
        }

        @Override
        public FlowRunner.State getState() {
            return state;
        }

        @Override
        public void fire(Event event, Flow[] flows, Runnable beforeCloseCallback) {
            // No flow is triggered; running the close callback at once makes every fire end
            // immediately.
            beforeCloseCallback.run();
        }
    }
}
