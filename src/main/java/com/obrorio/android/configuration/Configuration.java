/*
 * Keeps a layered configuration: four JSON scopes, held in an array indexed by each Scope's merge
 * index, are loaded from storage or built from a default, merged into one JSON tree and exposed as
 * a ConfigJson. All work is checked to run on the ObrorioThread. The constructor posts the initial
 * load, while asset updates and router messages replace scopes other than the SDK one. Edits made
 * through the ConfigJson are gathered as partial changes and replayed into the SDK scope by a
 * callback posted at the head of the queue. Scope changes are written to Storage later by
 * StaticConfigSaver on a 30-second schedule, and listeners are told after each rebuild.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements Router.Delegate {

    private final static String DEFAULT_CONFIG_URL = "https://assets.cdn.example/api/config/default/";

    /**
     * The merge index is both the slot in the scopes array and the position handed to DummyJson's
     * merge; DEFAULT_CONFIG has the largest index, 3, which sets the array size.
     */
    public enum Scope {
        DEFAULT_CONFIG("default_config", 3), APP_CONFIG("app_config", 2), SDK_CONFIG ( "sdk_config", 1), USER_CONFIG("user_config", 0);

        private String level;
        private int mergeNodeIdx;

        /**
         * Matches on the level string that toString returns, e.g. "app_config" gives APP_CONFIG;
         * an unknown string gives null, so callers must handle a missing scope.
         */
        public static Scope resolveScope(String level) {
            Scope result = null;
            for (Scope itr : Scope.values()) {
                if (itr.toString().equals(level)) {
                    result = itr;
                    break;
                }
            }
            return result;
        }

        private Scope( String scope, int mergeNodeIdx ){
            this.level = scope;
            this.mergeNodeIdx = mergeNodeIdx;
        }

        public int getMergeNodeIdx() {
            return mergeNodeIdx;
        }

        public String toString(){
            return level;
        }

        /**
         * Per-scope key that setScope fills from a plain "ttl" entry, e.g. "ttl_app_config", so
         * TTLs from different scopes keep separate names once merged.
         */
        public String getTtlKey() {
            return "ttl_" + toString();
        }

    }

    protected ObrorioThread getObrorioThread(){
        return ObrorioThread.getInstance();
    }

    private Logger logger;
    /**
     * Length is 4, one slot per Scope; each slot starts as an empty object in the constructor, and
     * restore replaces a null read with an empty object.
     */
    private JSONObject scopes [] = new JSONObject[Scope.DEFAULT_CONFIG.getMergeNodeIdx() + 1 ];

    private AssetsManager assetsManager;

    private final StaticConfigSaver saver;

    private JSONObject mergedJson;
    private ConfigJson mergedConfig;

    /**
     * Pending edits not yet applied to the SDK scope; shared with whatever thread calls ConfigJson
     * setters, so reads and swaps are done under this object's monitor.
     */
    private JSONObject syncPartialChanges;

    /**
     * Holds whichever load runnable is still queued, and null once it has run, so
     * partialUpdateCallback can tell whether the initial state is loaded.
     */
    private Runnable initialCallback;
    private Runnable restoreStateCallback;
    private Runnable initDefaultConfigRunnable;
    private Runnable partialUpdateCallback;

    public Configuration(final Router router, final AssetsManager assetsManager, Storage storage) {
        for (int i = 0; i < scopes.length; i++) {
            scopes[i] = new JSONObject();
        }

        logger = Logger.getRootLogger().createChildLogger(this);
        mergedJson = new JSONObject();
        mergedConfig = new ConfigJson();
        syncPartialChanges = null;

        initialCallback = null;
        // Reads every scope back from Storage in enum order. Any exception stops the loop and
        // falls back to the built-in default config rather than merging a partly read state.
        restoreStateCallback = new Runnable() {
            @Override
            public void run() {
                // Cleared first so partialUpdateCallback will not run the load a second time.
                initialCallback = null;
                getObrorioThread().check();

                logger.d("restore state");

                boolean criticalError = false;
                for (Scope itr : Scope.values()) {
                    int mergeNodeIdx = itr.getMergeNodeIdx();
                    scopes[mergeNodeIdx] = null;

                    try {
                        scopes[mergeNodeIdx] = saver.getStorage().readConfigScope(itr);
                    } catch (Exception ex) {
                        logger.e(ex);
                        criticalError = true;
                    }

                    if (criticalError) {
                        break;
                    }

                    if (scopes[mergeNodeIdx] == null) {
                        scopes[mergeNodeIdx] = new JSONObject();
                    }

                }

                if (criticalError) {
                    initDefaultConfigRunnable.run();
                } else {
                    regenerateMergedConfig();
                }
            }
        };
        initDefaultConfigRunnable = new Runnable() {

            @Override
            public void run() {
                initialCallback = null;
                getObrorioThread().check();

                logger.d("populate default(init) config");
                try {
                    // The default scope only says where to download the real default config and
                    // how to retry, so the asset system can fetch it; its TTL is 60.
                    UrlConfig defaultConfigUrl = new UrlConfig(null);
                    // The system property obrorio.config.url, when set, points the download at another host.
                    defaultConfigUrl.setUrl(System.getProperty("obrorio.config.url", DEFAULT_CONFIG_URL));
                    defaultConfigUrl.addUrlInfo(UrlConfig.UrlInfo.System);
                    defaultConfigUrl.addUrlInfo(UrlConfig.UrlInfo.DeviceIds);
                    defaultConfigUrl.addUrlInfo(UrlConfig.UrlInfo.User);
                    defaultConfigUrl.addUrlInfo(UrlConfig.UrlInfo.App);


                    DownloaderConfig downloadConfig = new DownloaderConfig(null);
                    downloadConfig.setRetryCoef(2.0);
                    downloadConfig.setRetryInitialDelaySecs(10.0);
                    downloadConfig.setRetryMaxCount(-1);
                    downloadConfig.setRetryMaxDelaySecs(30);
                    downloadConfig.setTimeout(10);

                    // Built as a string with the key from getTtlKey, giving {"ttl_default_config":
                    // 60, "urls": {"default_config": ...}, "download": ...}; a parse failure is
                    // only logged and nothing is merged.
                    JSONObject defaultConfig = new JSONObject("{\"" + Scope.DEFAULT_CONFIG.getTtlKey() + "\" : " + 60 + ", \"urls\" : {" +
                            "               \"default_config\" : " + defaultConfigUrl.toJSONString() +
                            "}, \"download\" : " + downloadConfig.toJSONString() +
                            "}");

                    setScope(Scope.DEFAULT_CONFIG, defaultConfig);

                    logger.v("initial config", scopes[Scope.DEFAULT_CONFIG.getMergeNodeIdx()]);
                    regenerateMergedConfig();
                } catch (JSONException ex) {
                    logger.e(ex);
                }
            }
        };

        // Applies the pending partial changes to the SDK scope and tells listeners what changed.
        // It only touches the SDK scope, so other scopes stay as downloaded.
        partialUpdateCallback = new Runnable() {

            @Override
            public void run() {
                getObrorioThread().check();

                if ( initialCallback != null ) { //the initial state has not been loaded yet, so load it first and retry

                    // The initial load is removed from the queue and run right away, then this
                    // callback is requeued at the head, so partial changes are never applied on
                    // top of scopes that have not been loaded yet.
                    getObrorioThread().removeCallback(initialCallback);
                    initialCallback.run();
                    initialCallback = null;

                    getObrorioThread().removeCallback(partialUpdateCallback);
                    getObrorioThread().postHead(partialUpdateCallback);


                    return;
                }

                // let's replay the list of partial updates to the Sdk config scope (partial updates only modify
                // the sdk_scope)


                logger.v("partial update");

                JSONObject theChange = null;

                JSONObject partialChanges;

                // Takes the pending changes and clears the field in one locked step, so edits
                // arriving meanwhile start a new batch instead of being lost or applied twice.
                synchronized (Configuration.this) {
                    partialChanges = syncPartialChanges;
                    syncPartialChanges = null;
                }

                if (partialChanges != null) {

                    logger.v("syncPartialChanges", partialChanges);
                    try {

                        if (scopes[Scope.SDK_CONFIG.getMergeNodeIdx()] == null) {
                            scopes[Scope.SDK_CONFIG.getMergeNodeIdx()] = new JSONObject();
                        }

                        // Writes the changes into the SDK slot and into mergedJson and returns
                        // what actually changed in the merged tree; null means nothing visible
                        // changed, and then listeners are not called.
                        theChange = DummyJson.updateMergedJSON(mergedJson, scopes, Scope.SDK_CONFIG.getMergeNodeIdx(), partialChanges, logger);

                        saver.scheduleFlush(Scope.SDK_CONFIG);

                    } catch (JSONException ex) {
                        logger.e(ex);

                        // On a JSON error the taken changes are dropped; they are not put back
                        // into syncPartialChanges.
                        return;
                    }

                    logger.v("theChange", theChange);
                } else {
                    logger.v("nothing to do");
                }


                if (theChange != null) {
                    // A new ConfigJson is built over the updated mergedJson, so listeners get a
                    // fresh instance with the change tracker attached.
                    initMergedConfig();

                    for (OnConfigChangeListener itr : listeners) {
                        itr.onChange(mergedConfig, theChange, partialChanges);
                    }
                }

            }
        };

        listeners = new ArrayList<>();

        getObrorioThread().check();
        logger.d("new Configuration");

        this.assetsManager = assetsManager;

        saver = new StaticConfigSaver(storage, new StaticConfigSaver.ScopeProvider() {
            @Override
            public JSONObject getScope(Scope scope) {
                return scopes[scope.getMergeNodeIdx()];
            }
        });

        // A fresh install gets the built-in default; otherwise the saved scopes are restored.
        // Either way the work is only posted here, and the constructor returns before it runs.
        if (storage.hasConfigData()) {
            initialCallback = restoreStateCallback;
        } else {
            initialCallback = initDefaultConfigRunnable;
        }


        getObrorioThread().post(initialCallback);


        // subscribe on asset updates for every scope except the sdk one
        for (final Scope scope : Scope.values()) {
            // The SDK scope is only written locally through partial changes, so it has no asset to
            // follow.
            if (scope != Scope.SDK_CONFIG ) {
                assetsManager.subscribeOnAssetUpdated(scope.toString(), new AssetsManager.OnAssetUpdatedListener() {
                    @Override
                    public void onUpdated(final String assetId) {
                        getObrorioThread().post(new Runnable() {
                            @Override
                            public void run() {
                                byte[] assetDownloadedData = assetsManager.getDownloadedAsset(scope.toString());

                                String data = assetDownloadedData == null ? null : new String(assetDownloadedData);

                                logger.d("asset is updated " + assetId + " " + scope + " " + this );
                                logger.v("data", data);

                                // Null or empty downloads are ignored and the old scope is kept,
                                // as is a body that fails to parse.
                                if (assetDownloadedData != null && assetDownloadedData.length > 0) {
                                    try {
                                        JSONObject newJson = new JSONObject(data);

                                        JSONObject oldJson = scopes[scope.getMergeNodeIdx()];

                                        // GC compares against the old scope before setScope
                                        // replaces it, so SDK entries for paths this scope dropped
                                        // can be removed.
                                        if ( oldJson != null ) {
                                            runSdkScopeGc(scope, oldJson, newJson);
                                        }

                                        setScope(scope, newJson);
                                        regenerateMergedConfig();
                                    } catch (JSONException ex) {
                                        logger.e(ex);
                                    }
                                }
                            }
                        });
                    }

                });
            }
        }

        ComBusDownloadConfigMsg.subscribe(router, this);
        ComBusUpdateConfigMsg.subscribe(router, this);

        // Rebuilt at once from the empty scopes so a ConfigJson with the change tracker exists
        // before the posted load runs; with no listeners yet, nobody is notified.
        regenerateMergedConfig();
    }

    /**
     * Replaces the scope object outright instead of merging into it, then queues a delayed write
     * to Storage. A top-level "ttl", e.g. 120 in app_config, is copied to "ttl_app_config": 120;
     * the original key stays.
     */
    protected void setScope( Scope scope, JSONObject json ) {
        getObrorioThread().check();
        logger.d("set scope " + scope.toString());

        logger.v("newJson", json);
        if (json.has("ttl")) {
            try {
                json.put(scope.getTtlKey(), json.get("ttl"));
            } catch (JSONException ex) {
                logger.e(ex);
            }
        }

        scopes[scope.getMergeNodeIdx()] = json;
        saver.scheduleFlush(scope);
    }

    /**
     * Full rebuild from all scopes. Listeners get null for both change arguments, which marks a
     * full rebuild rather than a partial one. If the merge throws, the previous mergedJson and
     * mergedConfig stay and nobody is notified.
     */
    protected void regenerateMergedConfig() {
        getObrorioThread().check();

        logger.v("regenerate merged config");

        try {
            mergedJson = (JSONObject) DummyJson.getMergedJSON(scopes);
            // A null merge result becomes an empty object, so later code never sees a null
            // mergedJson.
            mergedJson = (mergedJson == null) ? new JSONObject() :  mergedJson;
            initMergedConfig();
        } catch (JSONException e) {
            logger.e("Unable to merge scopes");
            logger.e(e);
            return;
        }

        for (OnConfigChangeListener itr : listeners) {
            itr.onChange(mergedConfig, null, null);
        }
    }

    private void initMergedConfig() {

        mergedConfig = new ConfigJson(mergedJson);
        // Each setter call on the ConfigJson records the new value in syncPartialChanges at the
        // object that DummyJson.initPath returns for the path, instead of editing scopes directly.
        mergedConfig.addOnChangeListener(new ConfigJson.OnChangeListener() {
            @Override
            public void onChanged(String path[], String key, Object value) {
                logger.d("onChanged");
                logger.v("path", Arrays.toString(path) + " key " + key + " val " + value);

                synchronized (Configuration.this) {
                    if (syncPartialChanges == null) {
                        syncPartialChanges = new JSONObject();
                    }

                    try {
                        JSONObject json = DummyJson.initPath(syncPartialChanges, path);
                        if (value == null) {
                            // JSONObject.put with a null value removes the key, so JSONObject.NULL
                            // is stored to keep the deletion as a change.
                            json.put(key, JSONObject.NULL);
                        } else {
                            json.put(key, value);
                        }
                    } catch (JSONException ex) {
                        logger.e(ex);
                    }
                }

                // Removing before posting keeps one queued copy of the callback however many edits
                // arrive; it drains everything collected so far in one pass.
                getObrorioThread().removeCallback(partialUpdateCallback);
                getObrorioThread().postHead(partialUpdateCallback);
            }
        });
    }

    //remove subtrees that are no longer needed in SDK scope
    protected void runSdkScopeGc(Scope replacedScope, JSONObject oldJson, JSONObject json) throws JSONException {

        JSONObject scopeToGc = scopes[Scope.SDK_CONFIG.getMergeNodeIdx()];
        if ( scopeToGc == null ) {
            return;
        }

        ArrayList<String[]> pathsToRemove = DummyJson.getRemovedPaths(oldJson, json);
        boolean needToFlush = false;

        if ( pathsToRemove.size() > 0 ) {
            scopeToGc = (JSONObject) DummyJson.cloneJSON(scopeToGc);
            for ( String[] itr : pathsToRemove) {

                Object val = DummyJson.getAtPath(scopeToGc, itr);

                // Leaf values are left alone; only object subtrees are collected.
                if ( val == null || !( val instanceof JSONObject ) ) {
                    continue;
                }

                boolean hasRefs = false;

                for ( Scope iScope : Scope.values()) {
                    // The replaced scope is skipped because its slot still holds the old JSON at
                    // this point.
                    if ( iScope != Scope.SDK_CONFIG && iScope != replacedScope ) {
                        JSONObject otherJson = scopes[iScope.getMergeNodeIdx()];
                        if ( otherJson != null ) {
                            val = DummyJson.getAtPath(otherJson, itr);
                            if ( val != null && val instanceof JSONObject ) {
                                hasRefs = true;
                                break;
                            }
                        }
                    }
                }

                if (  hasRefs ) {
                    continue;
                }

                DummyJson.removePathAndEmptyParents(scopeToGc, itr);

                String path = "";

                // Builds a dotted path for the log only, e.g. ["ui","theme"] becomes ".ui.theme".
                for ( int i = 0; i < itr.length; i++ ) {
                    path += "." + itr[i];
                }

                logger.v("gc", path);
                needToFlush = true;
            }
        }

        if ( needToFlush ) {
            setScope(Scope.SDK_CONFIG, scopeToGc);
        }
    }

    @Override
    public void gotMessage(String type, JSONObject arbitraryData) {
        getObrorioThread().check();
        logger.d("gotMessage(" + type + "): updating");

        if (ComBusUpdateConfigMsg.isValid(type, arbitraryData)) {
            ComBusUpdateConfigMsg comBusUpdateConfig = new ComBusUpdateConfigMsg(type, arbitraryData);
            assetsManager.forceRewrite(comBusUpdateConfig.getScope().toString(), arbitraryData.toString().getBytes());
        } else if (ComBusDownloadConfigMsg.isValid(type, arbitraryData)) {
            ComBusDownloadConfigMsg comBusDownloadConfig = new ComBusDownloadConfigMsg(type, arbitraryData);
            assetsManager.forceDownload(comBusDownloadConfig.getScope().toString());
        }
    }

    public static interface OnConfigChangeListener {
        public void onChange(ConfigJson mergedConfigJson, JSONObject mergedChange, JSONObject originalChanges);
    }

    private ArrayList<OnConfigChangeListener> listeners;

    public boolean hasAppConfig () {
        // True only if the app scope is non-null and has at least one key.
        return scopes[Scope.APP_CONFIG.getMergeNodeIdx()] != null && scopes[Scope.APP_CONFIG.getMergeNodeIdx()].length() > 0;
    }

    /**
     * Merges the given changes into the pending set, in the position before the changes already
     * pending, and schedules the same partial update pass that ConfigJson edits use.
     */
    public void mergePartialChanges( JSONObject changes ) {
        try {
            syncPartialChanges = (JSONObject) DummyJson.getMergedJSON(new JSONObject[]{changes, syncPartialChanges});
        } catch (JSONException ex) {
            logger.e(ex);
        }

        getObrorioThread().removeCallback(partialUpdateCallback);
        getObrorioThread().postHead(partialUpdateCallback);
    }

    public void subscribeOnChangeListener(OnConfigChangeListener listener) {
        getObrorioThread().check();
        listeners.add(listener);
    }

    /**
     * A new ConfigJson is made on every rebuild and partial update, so callers should fetch it
     * again after onChange rather than keep an old reference.
     */
    public ConfigJson getMergedConfig() {
        getObrorioThread().check();
        return mergedConfig;
    }

    public void forceFlush() {
        saver.forceFlush();
    }

    /**
     * Batches scope writes to Storage. It reads the current scope objects through ScopeProvider at
     * flush time, so the latest state is written even when a scope was replaced after it was
     * marked dirty.
     */
    public static class StaticConfigSaver {

        Logger logger = Logger.getRootLogger().createChildLogger(this);

        private final Storage storage;

        private Set<Scope> dirtyStorageScopes = new HashSet<>();

        /**
         * Time of the last flush in milliseconds; it is null until the first scheduleFlush, which
         * seeds it with the current time.
         */
        private Long lastExecutedTimeStamp = null;

        interface ScopeProvider {
            JSONObject getScope(Scope scope);
        }

        private final ScopeProvider scopeProvider;

        public StaticConfigSaver( Storage storage, ScopeProvider scopeProvider) {
            getObrorioThread().check();
            logger.d("saver");
            this.storage = storage;
            this.scopeProvider = scopeProvider;
        }

        public Storage getStorage() {
            return storage;
        }

        protected ObrorioThread getObrorioThread(){
            return ObrorioThread.getInstance();
        }

        /**
         * Writes each scope marked dirty. An IOException for one scope is logged and the loop goes
         * on to the rest. The timestamp is updated even if a write failed.
         */
        private Runnable doFlush =  new Runnable() {
            @Override
            public void run() {
                getObrorioThread().check();
                logger.d("flush!");

                for (Scope itr: dirtyStorageScopes ) {
                    try {
                        logger.v("scope", itr);
                        storage.saveConfigScope(itr, scopeProvider.getScope(itr));
                    } catch (IOException ex) {
                        // just ignore
                        logger.e(ex);
                    }
                }

                lastExecutedTimeStamp = (new Date()).getTime();
            }
        };

        //everytime client changes config, we do not need to synchronously save it
        //as client can change config quite often e.g. in onResume() , be extra careful in this case
        public void scheduleFlush( Scope scope ) {
            getObrorioThread().check();
            logger.v("scheduleFlush", scope);
            dirtyStorageScopes.add(scope);

            if ( lastExecutedTimeStamp == null ) {
                lastExecutedTimeStamp = (new Date()).getTime();
            }

            // let's just have the max delay of 30 sec to prevent flooding the storage with requests
            // so first we wait for 30 sec after the first scheduling and then after 30 sec from previous flush etc
            final int MAX_DELAY = 30 * 1000; //30 sec

            // Delay counts from the last flush, not from now. With a flush at T, a request at
            // T+10s waits 20s, and one at T+40s gives -10000, which is already due. Repeated calls
            // therefore keep the same target time instead of pushing it back.
            long deltaTime = (lastExecutedTimeStamp + MAX_DELAY) - ( new Date()).getTime();


            logger.v("delta", deltaTime);

            // Only one doFlush stays queued, and it covers every scope added to the dirty set.
            getObrorioThread().removeCallback(doFlush);
            getObrorioThread().postDelayed(doFlush, deltaTime);
        }

        public void forceFlush() {
            // Posted rather than run directly, so this can be called off the ObrorioThread. The
            // flush itself still runs on that thread.
            ObrorioThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    getObrorioThread().check();
                    logger.d("forceFlush");
                    // SDK_CONFIG joins the dirty set, so scopes still pending are written too.
                    dirtyStorageScopes.add(Scope.SDK_CONFIG);

                    doFlush.run();
                }
            });
        }
    }

    /**
     * readConfigScope may return null, which restore turns into an empty scope; any exception it
     * throws makes restore fall back to the default config.
     */
    public interface Storage {
        boolean hasConfigData();

        JSONObject readConfigScope(Scope scope) throws IOException, JSONException ;
        void saveConfigScope(Scope scope, JSONObject scopeJson) throws IOException ;
    }

}
