/*
 * Entry point that keeps one SDK instance per application: initApp creates it, and its constructor
 * starts the shared ObrorioThread and posts build there, which wires storage, the URL manager,
 * assets, configuration, the flow runner, the flow factory and the brain together. From then on,
 * each configuration change calls applyConfig on that thread, which pushes a new RootConfig into
 * the components and into every event created so far. createEvent and setSid post their work to
 * the same thread, after build's post, and state values such as the app key and sid enter the
 * configuration through mergeState. listenerAdapter carries event callbacks to the app's
 * EventListener: shouldOpen on the ObrorioThread, the rest on the main thread.
 */
package com.obrorio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.brain.BrainConfig;
import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.RootConfig;
import com.obrorio.android.events.Event;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.flows.FlowRunnerImpl;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.ExternalFileStorage;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.state.StateBasicConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point. initApp builds the components on the ObrorioThread; from then on every
 * config change is pushed to them, and events made by createEvent fire the flows the brain picks.
 */
public class Obrorio {

    /**
     * The app's hooks for an event; with no listener set, shouldOpen counts as true and the other
     * three calls are dropped.
     */
    public interface EventListener {
        void onClosed(ObrorioEvent event);

        void onUnavailable(ObrorioEvent event);

        boolean shouldOpen(ObrorioEvent event);

        void openFlow(ObrorioEvent event, String flowName);
    }

    private static Obrorio instance;
    /**
     * volatile because the app sets it from its own threads while the ObrorioThread and the main
     * thread read it.
     */
    private static volatile EventListener eventListener;
    /**
     * Static, so a sid set before initApp is still picked up by build.
     */
    private static volatile String sid;

    private final Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Used to post the listener callbacks to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Application application;
    private final HostContext hostContext;

    // Used on the ObrorioThread only.
    private UrlManager urlManager;
    private AssetsManager assetsManager;
    private Configuration configuration;
    private Brain brain;
    private FlowRunnerImpl flowRunner;
    private FlowFactory flowFactory;
    private RootConfig rootConfig;
    /**
     * Every event createEvent has set up; applyConfig hands each of them its new config.
     */
    private final ArrayList<Event> events = new ArrayList<Event>();

    /**
     * May be called on every start of an activity: the SDK is built once per application.
     */
    public static synchronized void initApp(Activity activity, String appKey) {
        // A new instance is built only when none exists or the application differs; otherwise only
        // the host activity is updated.
        if (instance == null || instance.application != activity.getApplication()) {
            instance = new Obrorio(activity.getApplication(), appKey);
        }
        // Each call points the SDK's activity starts at the calling activity.
        instance.hostContext.setActivity(activity);
    }

    public static void setSid(final String newSid) {
        // Stored first, so a build not yet run, or an instance not yet created, reads it from the
        // field.
        sid = newSid;
        final Obrorio obrorio = getInstance();
        // Without an instance only the field is set, and build merges it later.
        if (obrorio != null) {
            getObrorioThread().post(new Runnable() {
                @Override
                public void run() {
                    obrorio.mergeState(StateBasicConfig.CONFIG_KEY_SID, newSid);
                }
            });
        }
    }

    public static String getSid() {
        return sid;
    }

    public static void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * The event is set up on the ObrorioThread, after the SDK itself. Call initApp first.
     */
    public static ObrorioEvent createEvent(final String name, final Map<String, Object> info) {
        final Obrorio obrorio = getInstance();
        final Event event = new Event(name, obrorio.listenerAdapter);
        ObrorioEvent obrorioEvent = new ObrorioEvent(event);
        // The parent link lets listenerAdapter map the internal Event back to the ObrorioEvent it
        // hands to the app.
        event.setParent(obrorioEvent);
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                // Runs after the constructor's build post, so brain, urlManager, flowRunner and
                // rootConfig have been set by then.
                event.init(info, obrorio.brain, obrorio.urlManager, obrorio.flowRunner,
                        obrorio.rootConfig.getEventConfig(name, obrorio.flowFactory), null);
                // Added so that later config changes reach this event through applyConfig.
                obrorio.events.add(event);
            }
        });
        // Returned at once, before init has run on the worker.
        return obrorioEvent;
    }

    private static synchronized Obrorio getInstance() {
        return instance;
    }

    private static ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    private Obrorio(Application application, final String appKey) {
        this.application = application;
        this.hostContext = new HostContext(application);
        try {
            // ObrorioThread is one process-wide instance, so a second Obrorio tries to start it
            // again.
            getObrorioThread().start();
        } catch (RuntimeException alreadyStarted) {
            // a worker left by an earlier application in this process is used as it is
            logger.d("worker already running");
        }
        // All the components are built on the worker, not on the caller's thread.
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                build(appKey);
            }
        });
    }

    private void build(String appKey) {
        // Order matters: urlManager and assetsManager must exist before configuration and brain
        // take them, and everything before the first applyConfig.
        ExternalFileStorage storage = new ExternalFileStorage(application);
        SystemInfo systemInfo = new SystemInfo(application);
        urlManager = new UrlManager();
        urlManager.setSystemInfo(systemInfo);
        assetsManager = new AssetsManager(urlManager, storage);
        assetsManager.setPartialsTmpDir(storage.getPartialsTmpDir());
        configuration = new Configuration(new Router(), assetsManager, storage);
        flowRunner = new FlowRunnerImpl(new UiController(application));
        flowFactory = new FlowFactory(hostContext, urlManager, null);
        brain = new Brain(application, assetsManager);
        brain.setSystemInfo(systemInfo);
        // Every later change to the merged config reruns applyConfig with the new object.
        configuration.subscribeOnChangeListener(new Configuration.OnConfigChangeListener() {
            @Override
            public void onChange(ConfigJson mergedConfig, JSONObject mergedChange, JSONObject originalChanges) {
                applyConfig(mergedConfig);
            }
        });
        // Applied once directly, so the components have a config before any change arrives.
        applyConfig(configuration.getMergedConfig());
        mergeState(StateBasicConfig.CONFIG_KEY_APP_KEY, appKey);
        // A sid set before build is merged here; one set after is merged by setSid's own post.
        if (sid != null) {
            mergeState(StateBasicConfig.CONFIG_KEY_SID, sid);
        }
    }

    /**
     * The merged config is a new object after every change, so the root config is rebuilt each time.
     */
    private void applyConfig(ConfigJson mergedConfig) {
        // Built fresh and swapped in whole before any component reads from it.
        RootConfig root = new RootConfig(mergedConfig);
        rootConfig = root;
        Logger.setRootConfig(root.getLoggerConfig());
        urlManager.setConfig(root.getStateBasicConfig(), root.getStateCustomParamsConfig(), root.getStateExtendedApiConfig());
        // Only assets matching the default download strategy are passed to the assets manager.
        assetsManager.setConfig(root.getAssetsConfig(true).toFilteredMap(AssetsConfig.ASSETS_DOWNLOAD_STRATEGY_DEFAULT),
                root.getRootDownloaderConfig());
        // The brain config is read with an empty key and then given the full merged config as JSON
        // text.
        BrainConfig brainConfig = root.getBrainConfig("");
        brainConfig.setMergedConfig(mergedConfig.toJSONString());
        brain.setConfig(brainConfig, root.getStateExtendedApiConfig());
        // Each event gets a config rebuilt from the new root with the same flow factory.
        for (Event event : events) {
            event.setConfig(root.getEventConfig(event.getName(), flowFactory));
        }
    }

    /**
     * SDK-set values live in the config's sdk scope.
     */
    private void mergeState(String key, String value) {
        JSONObject changes = new JSONObject();
        try {
            // A failed put is only logged, and the object is merged all the same.
            changes.put(key, value);
        } catch (JSONException e) {
            logger.e(e);
        }
        // One key per call; mergeState(CONFIG_KEY_SID, "abc") merges a one-entry object mapping
        // that key to "abc".
        configuration.mergePartialChanges(changes);
    }

    /**
     * Hands the app's listener the ObrorioEvent of each internal event, on the main thread. Only
     * shouldOpen answers on the ObrorioThread, as the fire waits for it.
     */
    private final Event.EventListener listenerAdapter = new Event.EventListener() {
        @Override
        public boolean shouldOpen(Event event) {
            // Read once into a local, so a concurrent setEventListener can't swap it between the
            // null check and the call.
            EventListener listener = eventListener;
            // With no listener, the flow opens.
            return listener == null || listener.shouldOpen((ObrorioEvent) event.getParent());
        }

        @Override
        public void openFlow(final Event event, final String flowName) {
            onMainThread(event, new Callback() {
                @Override
                public void call(EventListener listener, ObrorioEvent obrorioEvent) {
                    listener.openFlow(obrorioEvent, flowName);
                }
            });
        }

        @Override
        public void onUnavailable(Event event) {
            onMainThread(event, new Callback() {
                @Override
                public void call(EventListener listener, ObrorioEvent obrorioEvent) {
                    listener.onUnavailable(obrorioEvent);
                }
            });
        }

        @Override
        public void onClosed(Event event) {
            onMainThread(event, new Callback() {
                @Override
                public void call(EventListener listener, ObrorioEvent obrorioEvent) {
                    listener.onClosed(obrorioEvent);
                }
            });
        }
    };

    private interface Callback {
        void call(EventListener listener, ObrorioEvent obrorioEvent);
    }

    /**
     * The listener is looked up when the callback runs, as the app may set it after createEvent.
     */
    private void onMainThread(Event event, final Callback callback) {
        // The parent is read on the calling thread; the listener is looked up later, on the main
        // thread.
        final ObrorioEvent obrorioEvent = (ObrorioEvent) event.getParent();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = eventListener;
                // The call is dropped when no listener is set by the time it runs, or when the
                // event has no parent.
                if (listener != null && obrorioEvent != null) {
                    callback.call(listener, obrorioEvent);
                }
            }
        });
    }

    /**
     * Starts the SDK's activities from the latest activity that called initApp while it lives,
     * else as a new task.
     */
    private static class HostContext extends ContextWrapper {
        /**
         * Weak, so the SDK doesn't keep a finished activity alive; volatile, since initApp callers
         * write it and any thread may start an activity.
         */
        private volatile WeakReference<Activity> activity = new WeakReference<Activity>(null);

        HostContext(Context base) {
            super(base);
        }

        void setActivity(Activity activity) {
            this.activity = new WeakReference<Activity>(activity);
        }

        @Override
        public void startActivity(Intent intent) {
            Activity host = activity.get();
            if (host != null) {
                host.startActivity(intent);
            } else {
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                super.startActivity(intent);
            }
        }
    }
}
