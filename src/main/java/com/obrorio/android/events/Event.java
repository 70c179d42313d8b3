/*
 * Tracks one named event's current flow, which it gets by asking the brain on the ObrorioThread,
 * and runs that flow through a flow runner when fired. init joins the additional info into a JSON
 * string and stores the collaborators. setConfig clears the cached flow, so updateIfNeeded, called
 * from isAvailable and from delayed posts, asks the brain again. updateCurrentFlow turns the
 * answer into one flow config or a list of offer configs and reports HAS_OFFERS or NO_OFFERS to a
 * status listener on the main thread. fire checks availability on the ObrorioThread, builds a flow
 * sequence that may include a reward flow, and reports unavailable if the flow has not started
 * after 750 ms.
 */
package com.obrorio.android.events;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.ObrorioEventStatusChangeListener;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.HttpClient;
import com.obrorio.android.downloader.HttpClientBase;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEvent;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.services.UrlManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    /**
     * Shared sentinel flow config with a null node and a ttl of 10 seconds. It is set as current
     * when the brain reports an error, so isAvailable is false and updateIfNeeded retries after 10
     * s instead of after a full TTL.
     */
    private static final FlowConfig NOT_AVAILABLE;
    /**
     * Reschedule delay used when the brain response failed, and at least that long when it is
     * unchanged. The config's update delay is added on top of it.
     */
    private final int DEFAULT_TTL = 120000;
    /**
     * Held weakly so this event does not keep its parent alive; once the parent is collected,
     * status callbacks stop and the listener is dropped.
     */
    private WeakReference<Object> parent;
    protected Logger logger;
    protected EventConfig config;
    private Brain brain;
    private UrlManager urlManager;
    private String eventName;
    /**
     * The event name, plus an underscore and the info's name for button_clicked, show_ui and
     * hide_ui when additional info is given; used for logging and getFullName.
     */
    private String fullName;
    /**
     * Time the current flow was last computed; null makes updateIfNeeded recompute at once.
     */
    private Date flowUpdatedOn;
    private FlowRunner flowRunner;
    /**
     * Subordinate reward event from the rewards manager; stays null when init gets no rewards
     * manager.
     */
    private Event rewardEvent;
    protected FlowConfig currentFlowConfig;
    private EventListener eventListener;
    private TouchpointInfo touchpointInfo;
    private Handler handler;
    /**
     * Text of the brain response the current flow was built from; an equal response skips the
     * rebuild. invalidate clears it so the next answer always rebuilds.
     */
    private String lastBrainResponse = null;
    /**
     * One flow config for each entry of native_api_offers in the last changed response, and empty
     * when the response has no such array; currentOfferIndex points into it and is reset to 0 on
     * each rebuild with offers.
     */
    ArrayList<FlowConfig> offerConfigs = new ArrayList<>();
    int currentOfferIndex = 0;
    /**
     * Last status given to callStatusChangedCallback, set even when no listener was called; it is
     * null until the first update. It suppresses duplicate callbacks and is read by fire and
     * getOfferCount.
     */
    private TPEventStatus lastStatus = null;
    private ObrorioEventStatusChangeListener statusChangeListener;
    /**
     * Stays "{}" when init gets null info; this string is what the brain receives.
     */
    private String jsonStringInfo = "{}";
    /**
     * True once the fired sequence already holds a reward flow, so the completion runnable does
     * not append a second one in After mode.
     */
    private boolean rewardFlowScheduled = false;
    /**
     * States of one fire call, shared through an AtomicInteger by the 750 ms timeout on the main
     * thread and the firing task; whichever leaves FIRING_READY first under the lock decides
     * whether onUnavailable is sent.
     */
    private static final int FIRING_STATE_ERROR_DUE_TO_DELAY = 1;
    private static final int FIRING_STATE_FIRING_READY = 2;
    private static final int FIRING_STATE_FIRED = 3;

    static {
        NOT_AVAILABLE = new FlowConfig(null);
        NOT_AVAILABLE.setTtl(10);
    }

    /**
     * May run on any thread. The handler targets the main looper, where status callbacks and the
     * fire timeout run, and the logger tag includes this object's string form to tell instances
     * apart.
     */
    public Event(String eventName, EventListener eventListener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.eventName = eventName;
        this.fullName = eventName;
        this.eventListener = eventListener;
        this.logger = Logger.getRootLogger().createChildLogger("Event[" + this.fullName+":"+ this + "]");
        this.logger.d("created event " + getFullName());
    }

    /**
     * For example, button_clicked with info name "buy" gets the full name button_clicked_buy, or
     * button_clicked_UNDEFINED when there is no name. An entry that JSONObject.put rejects is
     * logged and left out. The logger is rebuilt because its tag holds the full name. setConfig
     * comes last, once brain and flowRunner are stored.
     */
    public void init(Map<String, Object> additionalInfo, Brain brain, UrlManager urlManager, FlowRunner flowRunner, EventConfig config, RewardsManager rewardsManager) {
        getObrorioThread().check();
        this.logger.v("init", this.eventName);
        boolean isContainsInfo;
        if ("button_clicked".equals(eventName) || "show_ui".equals(eventName) || "hide_ui".equals(eventName)) {
            isContainsInfo = true;
        } else {
            isContainsInfo = false;
        }

        // With null info the full name stays the event name, even for the three UI events.
        if (additionalInfo != null) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : additionalInfo.entrySet()) {
                try {
                    this.logger.v("info[" + entry.getKey() + "]", entry.getValue());
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    this.logger.e(e);
                }
            }
            if (isContainsInfo) {
                Object name = additionalInfo.get("name");
                if (name != null) {
                    this.fullName += "_" + name.toString();
                } else {
                    this.fullName += "_UNDEFINED";
                    this.logger.w("cannot define subname");
                }
            }
            this.logger.v("fullName", this.fullName);

            this.logger = Logger.getRootLogger().createChildLogger("Event[" + this.fullName + ":" + this + "]");
            this.jsonStringInfo = json.toString();
        }
        this.brain = brain;
        this.urlManager = urlManager;
        this.flowRunner = flowRunner;
        if (rewardsManager != null) {
            this.rewardEvent = rewardsManager.createSubordinateRewardEvent(eventName, additionalInfo, brain, eventListener);
        }
        setConfig(config);
    }

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * Must run on the ObrorioThread. A null or equal config keeps the cached flow. Otherwise the
     * cloneConfig result is stored and the next update recomputes.
     */
    public void setConfig(EventConfig eventConfig) {
        getObrorioThread().check();
        this.logger.d("set config");
        if (eventConfig == null) {
            this.logger.d("nothing to do, keep " + this.config);
            return;
        }
        if (eventConfig.equals(this.config)) {
            this.logger.d("nothing to do(2), keep " + this.config);
            return;
        }
        this.config = eventConfig.cloneConfig();
        invalidate("setConfig");
    }

    /**
     * Leaves currentFlowConfig in place: a null timestamp makes the next updateIfNeeded recompute,
     * and a null response text makes that recompute rebuild even if the brain answers the same.
     */
    public void invalidate(String reason) {
        this.logger.d("invalidate: " + reason);
        this.flowUpdatedOn = null;
        this.lastBrainResponse = null;
    }

    public String getName() { return this.eventName; }

    public String getJsonStringInfo() { return this.jsonStringInfo; }

    /**
     * The touchpoint info is copied under the object lock because getTouchpointInfo is
     * synchronized and can be called from other threads; null and the sentinel both leave no
     * touchpoint info.
     */
    protected void setCurrentFlowConfig(FlowConfig flowConfig) {
        getObrorioThread().check();
        this.currentFlowConfig = flowConfig;
        this.logger.d("setCurrentFlowConfig");

        synchronized (this) {
            if (flowConfig != null && flowConfig != Event.NOT_AVAILABLE) {
                this.touchpointInfo = flowConfig.getTouchpointInfo() != null ? new TouchpointInfo(flowConfig.getTouchpointInfo()) : null;
            } else {
                this.touchpointInfo = null;
            }

            if (this.touchpointInfo != null) {
            	this.logger.d("updating touchpointInfo " + this.touchpointInfo.getMap());
            }
        }
    }

    /**
     * Must run on the ObrorioThread. When the brain returns, this reschedules itself. With no
     * config or a brain that is not ready, it does not reschedule.
     */
    private void updateCurrentFlow() {
        getObrorioThread().check();
        // Stays 120000 ms after an error, becomes the new flow's ttl in ms after a change, and is
        // at least the current ttl when the response is unchanged.
        int delay = this.DEFAULT_TTL;
        this.logger.d("updating current flow");

        // Without a config there is no flow factory, so nothing is built and no later update is
        // posted; a later isAvailable or setConfig followed by an update starts again.
        if (this.config == null) {
            this.logger.d("no config provided, no flow factory, skip");
            setCurrentFlowConfig(null);
            callStatusChangedCallback(TPEventStatus.NO_OFFERS, false);
            return;
        }
        if (brain.isReady()) {
            JSONObject result = brain.calculateCurrentFlow(this.eventName, this.jsonStringInfo);
            this.logger.d("the brain returned the result");

            // A response carrying an error key is handled exactly like a null result.
            if (result != null && result.has("error")) {
                this.logger.d("error: " + result.optString("error"));
                result = null;
            }
            int updateDelay = config.getUpdateDelay();

            // The sentinel makes isAvailable false, and setting flowUpdatedOn makes updateIfNeeded
            // wait its 10 s ttl before asking again.
            if (result == null) {
                this.logger.d("some error, no current flow, not available");
                this.offerConfigs.clear();
                setCurrentFlowConfig(NOT_AVAILABLE);
                callStatusChangedCallback(TPEventStatus.NO_OFFERS, false);
                this.flowUpdatedOn = new Date();

            } else {
                String responseStr = result.toString();

                // An unchanged response keeps the current flow and its offers and sends no status
                // callback, while a flow from it is current. Only the timestamp is refreshed.
                if (!responseStr.equals(lastBrainResponse) || currentFlowConfig == null || currentFlowConfig == NOT_AVAILABLE) {
                    lastBrainResponse = responseStr;
                    this.offerConfigs.clear();
                    FlowConfig flowConfig;
                    // A non-empty native_api_offers array gives one offer per element with the
                    // first as current; otherwise the whole response becomes one flow config. A
                    // non-object element gives optJSONObject null, which is passed on to
                    // DummyJson.
                    JSONArray offers = result.optJSONArray("native_api_offers");
                    if (offers != null && offers.length() > 0) {
                        currentOfferIndex = 0;
                        for (int i = 0; i < offers.length(); i++) {
                            JSONObject configObj = offers.optJSONObject(i);
                            offerConfigs.add(config.getFlowFactory().createFlowConfig(new DummyJson(configObj)));
                        }
                        flowConfig = offerConfigs.get(0);
                    } else {
                        flowConfig = config.getFlowFactory().createFlowConfig(new DummyJson(result));
                    }
                    setCurrentFlowConfig(flowConfig);
                    // ttl is in seconds, so a ttl of 60 gives 60000 ms plus the update delay
                    // before the next scheduled update.
                    delay = flowConfig.getTtl() * 1000;
                    // HAS_OFFERS is sent again after each rebuild, but callStatusChangedCallback
                    // passes it on only when the last status differed.
                    callStatusChangedCallback(TPEventStatus.HAS_OFFERS, false);
                } else {
                    // For example, a ttl of 30 gives max(120000, 30000) = 120000 ms.
                    delay = Math.max(delay, currentFlowConfig.getTtl() * 1000);
                }
                this.flowUpdatedOn = new Date();
            }
            // For example, with defaults the next refresh comes after 120000 + 2000 = 122000 ms; a
            // new flow with ttl 300 (seconds) is refreshed after 300000 + 2000 ms.
            getObrorioThread().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateIfNeeded();
                }
            }, delay + updateDelay);
        } else {
            // The null flow makes isAvailable false. No retry is posted, but the next
            // updateIfNeeded sees the null flow and asks the brain again.
            this.logger.d("brain is not ready yet, calculate later");
            this.offerConfigs.clear();
            setCurrentFlowConfig(null);
        }
    }

    /**
     * Refreshes first if needed, then is true only when the runner exists and is Available and the
     * current flow is a real config, neither null nor the sentinel.
     */
    public boolean isAvailable(String debugLogReason) {
        this.logger.d("isAvailable: " + debugLogReason);
        getObrorioThread().check();
        updateIfNeeded();

        boolean flowRunnerCheck = false;
        if (flowRunner != null && flowRunner.getState() == FlowRunner.State.Available) {
            flowRunnerCheck = true;
        }

        boolean currentFlowCheck = false;
        if (currentFlowConfig != null) {
            currentFlowCheck = true;
        }

        boolean flowAvailableCheck = currentFlowConfig != NOT_AVAILABLE;

        boolean output = flowRunnerCheck && currentFlowCheck && flowAvailableCheck;

        this.logger.d("isAvailable " + (output ? "YES" : "NO"));
        if (!output) {
            this.logger.v("flowRunnerCheck", flowRunnerCheck);
            this.logger.v("currentFlowCheck", currentFlowCheck);
            this.logger.v("flowAvailableCheck", flowAvailableCheck);
        }
        return output;
    }

    /**
     * Recomputes when the flow or timestamp is missing, or when more than ttl seconds have passed;
     * for example, ttl 10 and a last update 10001 ms ago recomputes. Each recompute with a ready
     * brain posts its own delayed call back here.
     */
    protected void updateIfNeeded() {
        getObrorioThread().check();
        this.logger.d("updateIfNeeded");

        if (this.currentFlowConfig != null && this.flowUpdatedOn != null) {
            int ttl = this.currentFlowConfig.getTtl();
            Date now = new Date();
            if (now.getTime() > this.flowUpdatedOn.getTime() + (ttl * 1000)) {
                this.logger.d("updateIfNeeded - expired, recalculate");
                updateCurrentFlow();
            }
        } else {
            this.logger.d("updateIfNeeded - recalculate");
            updateCurrentFlow();
        }
    }

    /**
     * Posts only when a listener and a live parent exist and the status differs from lastStatus or
     * forceUpdate is set. lastStatus is updated in every case, so a status reached while nobody
     * listens is sent later only through setOnStatusChangeListener.
     */
    private void callStatusChangedCallback(final TPEventStatus status, Boolean forceUpdate) {
        if (getParent() == null) {
            clearOnStatusChangeListener();
        }
        if (statusChangeListener != null && getParent() != null && (status != lastStatus || forceUpdate)) {
            this.logger.d("callStatusChangedCallback " + status.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A listener cleared or a parent collected since the post gets nothing.
                    ObrorioEventStatusChangeListener listener = statusChangeListener;
                    Object parent = getParent();
                    if (listener != null && parent != null) {
                        // The parent must be an ObrorioEvent for this cast to succeed.
                        listener.statusChanged((ObrorioEvent) parent, status);
                    }
                }
            });
        }
        lastStatus = status;
    }

    /**
     * Callable from any thread; results reach the event listener as one onUnavailable, or as
     * shouldOpen followed by onClosed once the runner ends the sequence.
     */
    public void fire() {
        this.logger.d("Event.fire! - " + this.fullName +
                ((this.touchpointInfo != null) ? " touchpointInfo " + this.touchpointInfo.getMap() : "no tpinfo"));
        // Each call has its own state, so overlapping fires do not share timeouts.
        final AtomicInteger firingState = new AtomicInteger(FIRING_STATE_FIRING_READY);
        final Event event = this;
        // reports the event as unavailable if the fire has not started within 750 ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same lock as the firing task's checks, so only one side wins the move out of
                // FIRING_READY.
                synchronized (Event.this) {
                    if (firingState.get() == FIRING_STATE_FIRING_READY) {
                        firingState.set(FIRING_STATE_ERROR_DUE_TO_DELAY);
                        eventListener.onUnavailable(event);
                    }
                }
            }
        }, 750);
        getObrorioThread().post(new Runnable() {

            @Override
            public void run() {
                // Counts every attempt, including ones that turn out to be unavailable.
                if (config != null) {
                    config.incrementFireCounter();
                }

                // When a listener is set, isAvailable is short-circuited and so does not refresh.
                // The check then relies on lastStatus being HAS_OFFERS and an Available runner.
                if ((statusChangeListener != null
                        || isAvailable("fire"))
                        && (lastStatus == TPEventStatus.HAS_OFFERS
                        && flowRunner.getState() == FlowRunner.State.Available)) {

                    synchronized (Event.this) {
                        // The timeout already reported unavailable, so the flow is not started.
                        if (firingState.get() == FIRING_STATE_ERROR_DUE_TO_DELAY) {
                            return;
                        }
                        firingState.set(FIRING_STATE_FIRED);
                    }

                    // From FIRED on, the timeout does nothing. Later state changes only mark the
                    // attempt as ended, and neither a cancel nor a failed flow sends
                    // onUnavailable.
                    if (!eventListener.shouldOpen(event)) {
                        logger.d("cancelled");
                        firingState.set(FIRING_STATE_ERROR_DUE_TO_DELAY);
                        return;
                    }
                    rewardFlowScheduled = false;
                    Flow flow = createCurrentFlow();
                    if (flow == null) {
                        logger.d("unable to instantiate the flow");
                        firingState.set(FIRING_STATE_ERROR_DUE_TO_DELAY);
                        return;
                    }
                    Flow[] sequence = generateFlowsSequence(flow);
                    // Two flows means a reward flow was added before or after; one flow that is
                    // not the scheduled one means Replace put the reward flow in its place.
                    rewardFlowScheduled = sequence.length == 2;
                    if (sequence.length == 1 && flow != sequence[0]) {
                        rewardFlowScheduled = true;
                    }
                    // The runnable checks it is on the ObrorioThread. In After mode with no reward
                    // flow yet, and an available reward event, it appends the reward flow;
                    // otherwise it reports onClosed.
                    flowRunner.fire(event, sequence, new Runnable() {
                        @Override
                        public void run() {
                            getObrorioThread().check();
                            if (config.getRewardMode() == EventConfig.RewardMode.After && !rewardFlowScheduled && rewardEvent != null && rewardEvent.isAvailable("reward event in fire")) {
                                flowRunner.addFlow(rewardEvent.createCurrentFlow());
                                // With the flag now set, the next call of this runnable reports
                                // onClosed instead of adding again.
                                rewardFlowScheduled = true;
                            } else {
                                eventListener.onClosed(event);
                            }
                        }
                    });

                } else {
                    logger.d("not available");
                    // Skips onUnavailable if the timeout already sent it, so the listener hears it
                    // once.
                    synchronized (Event.this) {
                        if (firingState.get() == FIRING_STATE_ERROR_DUE_TO_DELAY) {
                            return;
                        }
                        firingState.set(FIRING_STATE_ERROR_DUE_TO_DELAY);
                    }
                    eventListener.onUnavailable(event);
                }
            }
        });
    }

    /**
     * Returns null without a config or a current flow; otherwise the factory builds a flow from
     * the current config, tied to this event and its runner.
     */
    protected Flow createCurrentFlow() {
        getObrorioThread().check();
        this.logger.d("createCurrentFlow");
        if (this.config == null) {
            this.logger.d("no config");
            return null;
        } else if (this.currentFlowConfig == null) {
            this.logger.d("no current flow");
            return null;
        } else {
            return this.config.getFlowFactory().createFlow(this.currentFlowConfig, this.flowRunner, this);
        }
    }

    /**
     * Places the reward event's flow by reward mode: Before puts it first, After last, and Replace
     * uses it alone. Unknown, NoRewards, or a reward event that is not available keep only the
     * scheduled flow.
     */
    private Flow[] generateFlowsSequence(Flow scheduledFlow) {
        getObrorioThread().check();
        if (rewardEvent != null) {
            this.logger.v("rewardMode", config.getRewardMode());
            switch (config.getRewardMode()) {
                case Unknown: case NoRewards:
                    return new Flow[] {scheduledFlow};
                case Before:
                    if (rewardEvent.isAvailable("reward event generateFlowSequence - before")) {
                        return new Flow[] { rewardEvent.createCurrentFlow(), scheduledFlow };
                    } else {
                        return new Flow[] {scheduledFlow};
                    }
                case After:
                    if (rewardEvent.isAvailable("reward event generateFlowSequence - after")) {
                        return new Flow[] { scheduledFlow, rewardEvent.createCurrentFlow() };
                    } else {
                        return new Flow[] {scheduledFlow};
                    }
                case Replace:
                    if (rewardEvent.isAvailable("reward event generateFlowSequence - replace")) {
                        return new Flow[] { rewardEvent.createCurrentFlow() };
                    } else {
                        return new Flow[] {scheduledFlow};
                    }
                default:
                    this.logger.e("unknown reward mode " + config.getRewardMode());
                    return new Flow[] {scheduledFlow};
            }
        } else if (this instanceof RewardEvent) {
            return new Flow[] {scheduledFlow};
        } else {
            this.logger.e("unexpected behavior: no reward event");
            return new Flow[] {scheduledFlow};
        }
    }

    /**
     * With offers, returns a new copy of the touchpoint info of the offer at currentOfferIndex,
     * read directly because nextOffer updates currentFlowConfig only later. Without offers it
     * returns the field itself.
     */
    public synchronized TouchpointInfo getTouchpointInfo() {
    	this.logger.d("touchpointInfo " + ((this.touchpointInfo != null) ? " touchpointInfo " + this.touchpointInfo.getMap() : "no tpinfo"));
        if (this.offerConfigs.size() > 0) {
            if (this.offerConfigs.get(this.currentOfferIndex).getTouchpointInfo() == null) {
                return null;
            }
            return new TouchpointInfo(this.offerConfigs.get(this.currentOfferIndex).getTouchpointInfo());
        } else {
            return this.touchpointInfo;
        }
    }

    /**
     * The flow is read on the ObrorioThread. The GET runs on a new thread so neither that thread
     * nor the main thread waits on the network.
     */
    public void fireImpression() {
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                if (currentFlowConfig != null) {
                    UrlConfig urlConfig = currentFlowConfig.getImpressionUrlConfig();
                    if (urlConfig == null) {
                        return;
                    }
                    final String impressionUrlStr = urlManager.buildUrl(urlConfig);
                    // buildUrl's result must not be null because isEmpty is called on it; an empty
                    // URL is logged and nothing is sent.
                    if (!impressionUrlStr.isEmpty()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HttpClient httpClient = new HttpClientBase();
                                    httpClient.get(impressionUrlStr);
                                    int responseCode = httpClient.getResponseCode();
                                    // Codes 200 to 399 are logged as success; other codes are not
                                    // logged.
                                    if (responseCode >= 200 && responseCode < 400) {
                                        logger.d("Successfully fired impression to " + impressionUrlStr);
                                    }
                                }
                                catch (Exception e) {
                                    logger.d("Impression firing failed (url: " + impressionUrlStr + ")");
                                    logger.e(e);
                                }
                            }
                        }).start();
                    }
                    else {
                        logger.d("Impression firing failed: no impression url found");
                    }
                }
            }
        });
    }

    public void notifyListenerOpenFlow(String flowName) {
        this.eventListener.openFlow(this, flowName);
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Should be called before setOnStatusChangeListener, because a status callback made without a
     * live parent clears the listener.
     */
    public void setParent(Object parent) {
        this.parent = new WeakReference<Object>(parent);
    }

    public Object getParent() {
        return parent == null ? null : parent.get();
    }

    /**
     * Wraps around: with 3 offers, index 2 goes to 0. The index returns at once, but the current
     * flow changes later on the ObrorioThread. With no offers, returns 0 and changes nothing.
     */
    public int nextOffer() {
        if (offerConfigs.size() == 0) {
            return 0;
        }
        currentOfferIndex = (currentOfferIndex == offerConfigs.size() - 1) ? 0 : ++currentOfferIndex;
        final FlowConfig flowConfig = offerConfigs.get(currentOfferIndex);
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                setCurrentFlowConfig(flowConfig);
            }
        });
        return currentOfferIndex;
    }

    /**
     * Mirror of nextOffer: with 3 offers, index 0 goes to 2. The index changes at once on the
     * caller's thread, and the current flow changes later on the ObrorioThread.
     */
    public int previousOffer() {
        if (offerConfigs.size() == 0) {
            return 0;
        }
        currentOfferIndex = (currentOfferIndex == 0) ? offerConfigs.size() - 1 : --currentOfferIndex;
        final FlowConfig flowConfig = offerConfigs.get(currentOfferIndex);
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                setCurrentFlowConfig(flowConfig);
            }
        });
        return currentOfferIndex;
    }

    public int getOfferIndex() {
        return currentOfferIndex;
    }

    /**
     * Zero after NO_OFFERS. Otherwise it is the number of offers and at least 1, because a
     * response without an offers array still yields one flow; before any status it is also 1.
     */
    public int getOfferCount() {
        if (lastStatus == TPEventStatus.NO_OFFERS) {
            return 0;
        }
        return Math.max(offerConfigs.size(), 1);
    }

    /**
     * A first listener forces a callback with the last status. A replacing listener gets only a
     * changed status, so it hears nothing until the status changes. With no status yet, the posted
     * update's result reaches the listener.
     */
    public void setOnStatusChangeListener(ObrorioEventStatusChangeListener obrorioEventStatusChangeListener) {
        this.logger.v("setOnStatusChangeListener", obrorioEventStatusChangeListener);
        Boolean forceUpdate = statusChangeListener == null;
        statusChangeListener = obrorioEventStatusChangeListener;
        if (lastStatus != null) {
            callStatusChangedCallback(lastStatus, forceUpdate);
        } else {
            getObrorioThread().post(new Runnable() {
                @Override
                public void run() {
                    updateIfNeeded();
                }
            });
        }
    }

    public void clearOnStatusChangeListener() {
        this.logger.v("clearOnStatusChangeListener");
        statusChangeListener = null;
    }

    /**
     * Callbacks used by fire: shouldOpen can cancel, and onUnavailable or onClosed ends an
     * attempt. onUnavailable may arrive on the main thread from the timeout or on the
     * ObrorioThread; openFlow comes through notifyListenerOpenFlow.
     */
    public interface EventListener {
        boolean shouldOpen(Event event);
        void openFlow(Event event, String flowName);
        void onUnavailable(Event event);
        void onClosed(Event event);
    }

}
