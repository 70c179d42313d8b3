/*
 * Collects reward announcements from the router bus and issued-reward data from the UI controller,
 * moves both onto the Obrorio thread, and queues them until a reward config is set. It records
 * each completion id in that config as announced, issued or ignored. From those sets and the
 * enabled flag it works out whether the default flow is available, and pushes the config to every
 * live RewardEvent it tracks. Issued rewards reach the listener on the main thread, followed by an
 * ack request whose reply "1" re-enables the flow that was disabled just before the reward UI was
 * shown. The constructor must run on the Obrorio thread, and fireAck builds its Downloader from
 * whatever setDownloaderConfig last stored.
 */
package com.obrorio.android.rewards;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.Event;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks reward completion ids in rewardConfig as announced, issued or ignored, and derives
 * whether the default flow is available from them. State is only touched on the Obrorio thread,
 * and listener callbacks go out on the main thread.
 */
public class RewardsManager {
    /**
     * Both callbacks run on the main thread while holding the manager's lock, the same lock
     * setRewardsListener takes.
     */
    public interface RewardsListener {
        public void onRewardAvailable();

        public void onReward(String rewardId, int amount);
    }

    /**
     * Key of the flow config in rewardConfig whose availability this class sets and whose ack URL
     * it requests.
     */
    public static final String DEFAULT_FLOW_KEY = "__default_flow__";

    /**
     * Held weakly so events dropped by their callers can be collected; syncChildren removes
     * cleared references as it walks the list.
     */
    private LinkedList<WeakReference<RewardEvent>> rewardEvents = new LinkedList<WeakReference<RewardEvent>>();
    /**
     * Static, so after any instance's first syncAvailability call it stays false, and it only
     * hides the missing-flow-config error on that first call.
     */
    private static boolean isFirstSyncAvailability = true;

    private final UrlManager urlManager;
    private DownloaderConfig downloaderConfig;
    /**
     * Null until the first setRewardEventConfig; while null, announcements and issues wait in
     * deferredCommands.
     */
    private RewardEventConfig rewardConfig;
    private RewardEvent rewardEvent;
    private Configuration configuration;

    /**
     * Non-null while an ack request is outstanding; fireAck refuses to start a second one until
     * releaseAckDownloader clears it.
     */
    private Downloader ackDownloader;
    private RewardsListener rewardsListener;
    private Downloader.OnDownloaderResult ackDownloaderCallback;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Run once, in arrival order, by setRewardEventConfig and then cleared.
     */
    private ArrayList<Runnable> deferredCommands = new ArrayList<Runnable>();

    /**
     * Cleared just before reward UI is shown, and set again by an ack reply of "1" or a
     * "__NO_REWARDS__" batch; while false the default flow is never available.
     */
    private boolean enabled = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last value seen by syncHasRewards; onRewardAnnounced resets it to false so the next poll
     * counts as a false-to-true change and notifies the listener again.
     */
    private boolean hasRewards = false;

    public RewardsManager(Router router, UiController uiController, UrlManager urlManager, Brain brain, FlowRunner flowRunner, Event.EventListener rewardEventListener, Configuration configuration) {
        logger.d("init, subscribe");
        this.urlManager = urlManager;
        this.configuration = configuration;

        ComBusRewardAnnouncementMsg.subscribe(router, new ComBusRewardAnnouncementMsg.Delegate() {

            @Override
            public void gotMessage(final ComBusRewardAnnouncementMsg msg) {
                // Hop to the Obrorio thread, since rewardConfig and deferredCommands are only
                // read and changed there.
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        // Captured as final so a deferred command can still apply this
                        // announcement once rewardConfig arrives.
                        final HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> newCompletionIds = msg.getCompletionIds();
                        logger.d("reward is available");
                        logger.v("msg", msg);
                        if (rewardConfig==null) {
                            logger.v("deferred");
                            deferredCommands.add(new Runnable() {

                                @Override
                                public void run() {
                                    onRewardAnnounced(newCompletionIds);
                                }
                            });
                        } else {
                            onRewardAnnounced(newCompletionIds);
                        }
                    }
                });
            }
        });

        uiController.addRewardIssuedListener(new UiController.OnRewardReceivedListener() {

            @Override
            public void onRewardReceived(final JSONObject data) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("reward is issued");
                        logger.v("data", data);
                        try {
                            final IssueRewardCommandData[] issueData;
                            // One JSONException anywhere in the "rewards" array drops the whole
                            // batch, because nothing is applied or queued before the loop ends.
                            JSONArray jsonArray = data.getJSONArray("rewards");
                            issueData = new IssueRewardCommandData[jsonArray.length()];
                            for (int i= 0; i<jsonArray.length(); ++i) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                issueData[i] = new IssueRewardCommandData(new DummyJson(jsonObject));
                            }
                            if (rewardConfig==null) {
                                deferredCommands.add(new Runnable() {

                                    @Override
                                    public void run() {
                                        onRewardsIssued(issueData);
                                    }
                                });
                            } else {
                                onRewardsIssued(issueData);
                            }
                        } catch (JSONException e) {
                            logger.e(e);
                        }
                    }
                });
            }
        });

        // initRewardEvent checks the Obrorio thread, so the constructor must run on it.
        // rewardConfig is still null here.
        initRewardEvent(brain, flowRunner, rewardEventListener);
    }

    /**
     * Filters the announced ids against the issued and ignored sets, records the rest as announced
     * and re-checks availability. Example: announced {5: ForceEnqueued, 6: other type} with 5
     * issued and 6 ignored gives 5 removed from issued and recorded as announced, while 6 is
     * skipped.
     */
    private void onRewardAnnounced(HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> announcedCompletionIds) {
        getObrorioThread().check();
        logger.d("handling reward announcement");

        Set<Long> issuedCompletionIds = rewardConfig.getIssuedCompletionIds();
        Set<Long> ignoredCompletionIds = rewardConfig.getIgnoredCompletionIds();

        ///skip already issued events
        HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> newCompletionIds = new HashMap<>();
        for (Long completionId : announcedCompletionIds.keySet()) {
            if (announcedCompletionIds.get(completionId) == ComBusRewardAnnouncementMsg.CompletionType.ForceEnqueued) {

                ///forget about potential cached state
                if (issuedCompletionIds.contains(completionId)) {
                    logger.d("was issued before");
                    rewardConfig.removeIssuedCompletionId(completionId);
                    // Re-read so the check below sees the removal.
                    issuedCompletionIds = rewardConfig.getIssuedCompletionIds();
                }
                if (ignoredCompletionIds.contains(completionId)) {
                    logger.d("was ignored before");
                    rewardConfig.removeIgnoredCompletionId(completionId);
                    ignoredCompletionIds = rewardConfig.getIgnoredCompletionIds();
                }

                logger.d("forcing reward completion " + completionId);
            }
            if (issuedCompletionIds.contains(completionId)) {
                logger.w("skip "+completionId+", was already issued");
                continue;
            }
            if (ignoredCompletionIds.contains(completionId)) {
                logger.w("skip "+completionId+", was already ignored");
                continue;
            }
            newCompletionIds.put(completionId, announcedCompletionIds.get(completionId));
        }

        // With nothing new, availability is left as it was, though the config is still flushed
        // below.
        if (newCompletionIds.size()==0) {
            logger.d("nothing to do");
        } else {
            hasRewards = false;

            for (Long completionId : newCompletionIds.keySet()) {
                // Null keys are dropped here.
                if (completionId == null) {
                    continue;
                }
                logger.v("completionId", completionId);
                rewardConfig.addAnnouncedCompletionId(completionId);
            }

            // false: children get the config only if availability actually flipped.
            syncAvailability(false);
        }
        if (configuration!=null) {
            configuration.forceFlush();
        }
    }

    /**
     * A batch whose single entry has reward id "__NO_REWARDS__" only re-enables the flow; any
     * other batch, an empty one included, issues each entry and then requests an ack. After that,
     * every announced id that is neither issued nor ignored becomes ignored, so no announcement
     * stays pending and the flow remains unavailable until new ids are announced.
     */
    private void onRewardsIssued(IssueRewardCommandData[] issuedRewards) {
        getObrorioThread().check();

        boolean queryAck;
        if (issuedRewards.length==1 && "__NO_REWARDS__".equals(issuedRewards[0].getRewardId())) {
            logger.w("no rewards");
            enabled = true;
            queryAck = false;
        } else {
            for (IssueRewardCommandData data : issuedRewards) {
                doIssueReward(data);
            }
            queryAck = true;
        }
        /**
         * Mark all announcements that were neither issued nor ignored as ignored.
         */
        Set<Long> announcedCompletionIds = rewardConfig.getAnnouncedCompletionIds();
        Set<Long> issuedCompletionIds = rewardConfig.getIssuedCompletionIds();
        Set<Long> ignoredCompletionIds = rewardConfig.getIgnoredCompletionIds();
        for (Long completionId : announcedCompletionIds) {
            if (!issuedCompletionIds.contains(completionId) && !ignoredCompletionIds.contains(completionId)) { 
                rewardConfig.addIgnoredCompletionId(completionId);
                logger.v("newIgnoredId", completionId);
            }
         }

        if (configuration!=null) {
            configuration.forceFlush();
        }

        // true: the config is always pushed to the children after an issue batch, even if
        // availability did not change.
        syncAvailability(true);

        if (queryAck) {
            fireAck();
        }
    }

    /**
     * If any of the reward's completion ids is already issued or ignored, all of its ids are
     * marked both issued and ignored and the listener gets nothing. Example: ids {7, 8} with 8
     * ignored leaves 7 and 8 issued and ignored, and no onReward.
     */
    private void doIssueReward(final IssueRewardCommandData data) {
        getObrorioThread().check();
        logger.d("doIssueReward");
        logger.v("data", data.toDebugString());

        Set<Long> issuedCompletionIds = rewardConfig.getIssuedCompletionIds();
        Set<Long> ignoredCompletionIds = rewardConfig.getIgnoredCompletionIds();

        boolean skip = false;
        for (long completionId : data.getCompletionIds()) {
            if (issuedCompletionIds.contains(completionId) || ignoredCompletionIds.contains(completionId)) {
                logger.e("the reward interferes with earlier ones, skip "+completionId);
                skip = true;
            }
        }
        // Ids are recorded as issued even for a skipped reward, so later announcements of them are
        // skipped as well.
        for (long completionId : data.getCompletionIds()) {
            rewardConfig.addIssuedCompletionId(completionId);
            logger.v("newCompletionId", completionId);
            if (skip) {
                rewardConfig.addIgnoredCompletionId(completionId);
            }
        }
        if (skip) {
            return;
        }

        // Delivered on the main thread under the manager's lock; with no listener set, the reward
        // is only logged and dropped.
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized(RewardsManager.this) {
                    if (rewardsListener==null) {
                        logger.e("reward is received, but no listener was provided, so it is lost! " + data.getRewardId() + ":" + data.getAmount());
                        return;
                    }
                    logger.d("deliver onReward to " + rewardsListener + " " + data.getRewardId() + ", " + data.getAmount());
                    rewardsListener.onReward(data.getRewardId(), data.getAmount());
                }
            }
        });
    }

    /**
     * Requests the default flow's ack URL with the current config; only a reply of "1" re-enables
     * rewards.
     */
    private void fireAck() {
        getObrorioThread().check();

        logger.d("fire ack");
        if (ackDownloader!=null) {
            logger.e("cannot ack, seems that already acking, something is terribly wrong, halt");
            return;
        }
        ackDownloader = new Downloader(downloaderConfig);
        // The URL manager gets the current config before the ack URL is built from it.
        urlManager.setRewardEventConfig(rewardConfig);
        UrlConfig ackUrlConfig = rewardConfig.getFlowConfig(RewardsManager.DEFAULT_FLOW_KEY).getAckUrlConfig();
        ackDownloader.subscribeOnResultListener(ackDownloaderCallback = new Downloader.OnDownloaderResult() {

            @Override
            public boolean onDownloaderResult(String key, InputStream responseStream) {
                // A null stream means the request failed; the downloader is released so a later
                // fireAck can run.
                if (responseStream==null) {
                    logger.e("unable to ack");
                    releaseAckDownloader();
                    return false;
                }

                final String response;
                {
                    StringBuilder builder = new StringBuilder();
                    try {
                        // Lines are joined without separators, so a reply of "1\n" still reads as
                        // "1".
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                        String line;
                        while ((line = reader.readLine())!=null) {
                            builder.append(line);
                        }
                        reader.close();
                    } catch (IOException e) {
                        logger.e(e);
                        return false;
                    }
                    response = builder.toString();
                }
                // The reply changes enabled and availability, so it is applied on the Obrorio
                // thread.
                getObrorioThread().post(new Runnable() {

                    @Override
                    public void run() {
                        logger.d("on ack reply");
                        logger.v("response", response);
                        // Any other reply leaves enabled false, so the default flow stays
                        // unavailable.
                        if (response.equals("1")) {
                            enabled = true;
                            syncAvailability(false);
                        } else {
                            logger.e("unexpected response from the server, leave rewards disabled: " + response);
                        }
                    }
                });

                // Release is posted, so ackDownloader stays set until the Obrorio thread runs that
                // post.
                releaseAckDownloader();

                return true;
            }
        });
        ackDownloader.download("rewards_ack", urlManager.buildUrl(ackUrlConfig), 0.0);
    }

    private void releaseAckDownloader() {
        // Cleared on the Obrorio thread, where fireAck tests ackDownloader.
        getObrorioThread().post(new Runnable() {

            @Override
            public void run() {
                if (ackDownloader!=null) {
                    if (ackDownloaderCallback!=null) {
                        ackDownloader.unsubscribeOnResultListener(ackDownloaderCallback);
                    }
                    ackDownloader = null;
                }
            }
        });
    }

    /**
     * Overridable hook for the thread that every check and post in this class goes through.
     */
    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public void setDownloaderConfig(DownloaderConfig downloaderConfig) {
        this.downloaderConfig = downloaderConfig;
    }


    /**
     * Null or equal configs are ignored. A clone is stored, so later changes to the caller's
     * object do not touch the stored state, while the URL manager gets the caller's object itself.
     * Deferred commands run against the new config before availability is synced and the config is
     * pushed to the children.
     */
    public void setRewardEventConfig(RewardEventConfig rewardConfig) {
        getObrorioThread().check();
        logger.d("update config");
        if (rewardConfig==null) {
            logger.v("nothing to do at 1");
            return;
        }
        if (rewardConfig.equals(this.rewardConfig)) {
            logger.v("nothing to do at 2");
            return;
        }
        this.rewardConfig = rewardConfig.cloneConfig();
        this.urlManager.setRewardEventConfig(rewardConfig);
        if (deferredCommands.size()>0) {
            for (Runnable deferredCommand : deferredCommands) {
                deferredCommand.run();
            }
            deferredCommands.clear();
        }
        syncAvailability(true);
    }

    /**
     * Example: announced {1, 2}, issued {1}, ignored {} leaves 2 pending, so the flow becomes
     * available if enabled is true; with enabled false it is always unavailable. postSync true
     * pushes the config to the children even when nothing changed.
     */
    private void syncAvailability(boolean postSync) {
        getObrorioThread().check();
        // Frame 1 of the new exception's stack trace is the caller of this method.
        logger.d("syncAvailability "+enabled+" by "+(new Exception("trace")).getStackTrace()[1]);
        FlowConfig flowConfig = rewardConfig.getFlowConfig(DEFAULT_FLOW_KEY);
        if (flowConfig!=null) {
            boolean oldIsAvail = flowConfig.getIsAvailable();
            // available only while enabled and some announcement is neither issued nor ignored
            boolean newIsAvail = false;
            sync: if (enabled) {
                Set<Long> announcedCompletionIds = rewardConfig.getAnnouncedCompletionIds();
                Set<Long> issuedCompletionIds = rewardConfig.getIssuedCompletionIds();
                Set<Long> ignoredCompletionIds = rewardConfig.getIgnoredCompletionIds();
                for (Long completionId : announcedCompletionIds) {
                    if (!issuedCompletionIds.contains(completionId) && !ignoredCompletionIds.contains(completionId)) {
                        newIsAvail = true;
                        break sync;
                    }
                }
            }
            logger.v("newIsAvail", newIsAvail);
            flowConfig.setIsAvailable(newIsAvail);
            if (postSync || oldIsAvail!=newIsAvail) {
                syncChildren();
            }
        } else {
            if (!isFirstSyncAvailability) {
                logger.e("no default flow config was found");
            }
        }
        isFirstSyncAvailability = false;
    }

    /**
     * Hands this manager's config object to every event still reachable, pruning cleared
     * references along the way.
     */
    private void syncChildren() {
        for (Iterator<WeakReference<RewardEvent>> iter = rewardEvents.iterator(); iter.hasNext(); ) {
            WeakReference<RewardEvent> rewardEventRef = iter.next();
            RewardEvent reward = rewardEventRef.get();
            if (reward==null) {
                iter.remove();
                continue;
            }
            reward.setConfig(this.rewardConfig);
        }
    }

    /**
     * The new event gets the current rewardConfig, which may still be null, and its before-trigger
     * runnable disables the flow in the same way as the main event's does.
     */
    public RewardEvent createSubordinateRewardEvent(String eventName, Map<String, Object> params, Brain brain, Event.EventListener eventListener) {
        getObrorioThread().check();
        logger.d("create subordinate reward event "+eventName);
        RewardEvent rewardEvent = new SubordinateRewardEvent(eventName, params, brain, rewardConfig, eventListener);
        rewardEvent.setFlowBeforeTriggerRunnable(new Runnable() {

            @Override
            public void run() {
                onBeforeRewardUiIsShown();
            }
        });
        rewardEvents.add(new WeakReference<RewardEvent>(rewardEvent));

        return rewardEvent;
    }

    /**
     * Availability can only come back after an ack reply of "1" or a "__NO_REWARDS__" batch.
     */
    private void onBeforeRewardUiIsShown() {
        getObrorioThread().check();

        enabled = false;
        logger.d("disable rewards flow until not acked");
        syncAvailability(false);
    }

    /**
     * rewardConfig is still null when this runs from the constructor; the event gets the config
     * later through syncChildren.
     */
    private void initRewardEvent(Brain brain, FlowRunner flowRunner, Event.EventListener rewardEventListener) {
        getObrorioThread().check();
        logger.d("init reward event");
        rewardEvent = new RewardEvent(rewardEventListener);
        rewardEvent.setFlowBeforeTriggerRunnable(new Runnable() {

            @Override
            public void run() {
                onBeforeRewardUiIsShown();
            }
        });
        rewardEvent.init(new HashMap<String, Object>(), brain, urlManager, flowRunner, rewardConfig, null);
        rewardEvents.add(new WeakReference<RewardEvent>(rewardEvent));

        // First call of the polling loop that keeps hasRewards current.
        syncHasRewards();
    }

    public RewardEvent getRewardsEvent() {
        return rewardEvent;
    }

    /**
     * Polls every 5000 ms for as long as the Obrorio thread runs, starting from the constructor.
     * onRewardAvailable is only sent on a false-to-true change. It is synchronized because
     * hasRewards() reads the flag from other threads.
     */
    private synchronized void syncHasRewards() {
        getObrorioThread().check();
        boolean hadRewards = hasRewards;
        hasRewards = rewardEvent.isAvailable("syncHasRewards");
        if (hasRewards && !hadRewards) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized(RewardsManager.this) {
                        if (rewardsListener!=null) {
                            logger.d("deliver onRewardAvailable to " + rewardsListener);
                            rewardsListener.onRewardAvailable();
                        } else {
                            logger.d("rewards are available but no listener is found, skip");
                        }
                    }
                }
            });
        }
        getObrorioThread().postDelayed(new Runnable() {

            @Override
            public void run() {
                syncHasRewards();
            }
        }, 5000);
    }

    synchronized public boolean hasRewards() {
        return hasRewards;
    }

    public void showRewards() {
        rewardEvent.fire();
    }

    /**
     * Synchronized so the delivery blocks posted to the main thread see either the old listener or
     * the new one.
     */
    synchronized public void setRewardsListener(RewardsListener rewardsListener) {
        this.rewardsListener = rewardsListener;
    }

}
