/*
 * Runs a downloaded JavaScript asset inside a hidden WebView and calls it synchronously from the
 * ObrorioThread. When the asset arrives, onUpdated stores its bytes and builds a WebView on the
 * main thread; the page runs the script and then calls Android.onReady, which sets isReady.
 * calculateCurrentFlow and onStateChange each build a JSON argument string, park it in
 * callbackParams under a random callback id, post a call of a named JS function with that id, and
 * block in getJsResponse until the script answers through onResult. processResult parses the
 * answer, forwards any config or dirty_events to the listener and returns the "output" object. The
 * Brain monitor guards the WebView, the response map and the wait/notify handoff.
 */
package com.obrorio.android.brain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.IndexedJsonString;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateExtendedParamsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Brain implements AssetsManager.OnAssetUpdatedListener {

    /**
     * Receives the config object and dirty event names that processResult finds in a script
     * answer.
     */
    public interface BrainUpdatedListener {
        void onUpdated(JSONObject config, List<String> dirtyEvents);
    }

    private static final int JS_TIMEOUT_MS = 2000;
    private static final String ASSET_ID = "event_handler_js";
    private static final String FUNC_ON_STATE_CHANGE = "on_state_change_android";
    private static final String FUNC_GET_CURRENT_FLOW = "get_current_flow_android";
    private static final String CALCULATE_CURRENT_FLOW_OUTPUT = "output";
    private static final String ON_STATE_CHANGE_CONFIG = "config";
    private static final String ON_STATE_CHANGE_DIRTY_EVENTS = "dirty_events";

    /**
     * The pieces are joined in order around the merged config, event name, event info and system
     * info to form a one-element JSON array; the extra spaces are only whitespace to the JSON
     * parser.
     */
    private static final String[] FUNC_GET_CURRENT_FLOW_ARGS = {"[{\"config\":  ",
        ",\"event\": {       \"name\" : ", ",        \"info\" :{               \"info\":  ",
        "           }       }", "}]"};
    private static final String[] FUNC_GET_ON_STATE_CHANGE_ARGS = {"[{\"config\":  ",
        "}]"};

    /**
     * mergedConfig and info are inserted as raw text, so they must already be valid JSON; only
     * eventName is escaped and quoted. With config "{}", name "open", info "{}" and no system
     * info, the result nests as [{"config": {}, "event": {"name": "open", "info": {"info": {}}}}].
     */
    private static String generateCurrentFlowArgs(String mergedConfig, String eventName,
        String info, String jsonStringSystemInfo) {

        StringBuilder builder = new StringBuilder();
        builder.append(FUNC_GET_CURRENT_FLOW_ARGS[0]);
        builder.append(mergedConfig);
        builder.append(FUNC_GET_CURRENT_FLOW_ARGS[1]);
        builder.append("\"");
        builder.append(IndexedJsonString.escapeString(eventName));
        builder.append("\"");
        builder.append(FUNC_GET_CURRENT_FLOW_ARGS[2]);
        builder.append(info);
        builder.append(FUNC_GET_CURRENT_FLOW_ARGS[3]);
        // Cutting off the first and last characters strips the object braces, so the system info
        // members sit beside config and event in the outer object. Text of 5 characters or fewer
        // is skipped, which covers the initial empty string and "{}".
        if (jsonStringSystemInfo.length() > 5) {
            builder.append(',');
            builder.append(jsonStringSystemInfo.substring(1, jsonStringSystemInfo.length()-1));
        }
        builder.append(FUNC_GET_CURRENT_FLOW_ARGS[4]);
        return builder.toString();
    }

    /**
     * Builds the same outer object as generateCurrentFlowArgs, but with only config plus any
     * system info members.
     */
    private static String generateOnStateChangeParams(String mergedConfig,
        String jsonStringSystemInfo) {

        StringBuilder builder = new StringBuilder();
        builder.append(FUNC_GET_ON_STATE_CHANGE_ARGS[0]);
        builder.append(mergedConfig);
        if (jsonStringSystemInfo.length() > 5) {
            builder.append(',');
            builder.append(jsonStringSystemInfo.substring(1, jsonStringSystemInfo.length()-1));
        }
        builder.append(FUNC_GET_ON_STATE_CHANGE_ARGS[1]);
        return builder.toString();
    }

    /**
     * Stays empty until setSystemInfo stores the JSON text of osName, sdkVersion and osVersion.
     */
    private String jsonStringSystemInfo = "";

    /**
     * Bound to the main looper; every WebView call is posted through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private BrainConfig config;
    private StateExtendedParamsConfig stateExtendedParamsConfig;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private AssetsManager assetsManager;
    private WebView webView;
    private Context ctx;
    /**
     * Kept across asset updates, so a later update with no readable bytes rebuilds the WebView
     * with these.
     */
    private byte[] script;
    /**
     * Set by the page through JSInterface.onReady and cleared whenever the WebView is rebuilt.
     */
    private boolean isReady = false;

    /**
     * Input text per callback id; the script fetches it with getInputParams, and the caller
     * removes it in its finally block.
     */
    private volatile HashMap<String, String> callbackParams = new HashMap<String, String>();
    /**
     * Answers per callback id, written from the JavaScript bridge and read by the waiting caller
     * under the Brain lock.
     */
    private Map<String, String> response = new HashMap<String, String>();

    private SystemInfo systemInfo;

    BrainUpdatedListener brainUpdatedListener;

    /**
     * Subscribes before checking for an existing download, so a script already on disk is loaded
     * at once instead of waiting for the next update.
     */
    public Brain(Context ctx, AssetsManager assetsManager) {
        getObrorioThread().check();
        logger.d("create");

        this.ctx = ctx;

        this.assetsManager = assetsManager;
        if (this.assetsManager == null) {
            logger.e("No assetsManager were provided, should have never happen");
        } else {
            this.assetsManager.subscribeOnAssetUpdated(ASSET_ID, this);
            if (this.assetsManager.hasDownloadedAsset(ASSET_ID)) {
                onUpdated(ASSET_ID);
            }
        }
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * The config is always replaced by a clone, but onStateChange runs only on the first call or
     * when the extended params differ; its result is dropped here.
     */
    public void setConfig(BrainConfig config, StateExtendedParamsConfig stateExtendedParamsConfig) {
        getObrorioThread().check();
        this.config = config.cloneConfig();
        if (this.stateExtendedParamsConfig == null ||
                ! this.stateExtendedParamsConfig.equals(stateExtendedParamsConfig)) {
            this.stateExtendedParamsConfig = stateExtendedParamsConfig.cloneConfig();
            onStateChange();
        }
    }

    public void setSystemInfo(SystemInfo systemInfo) {
        getObrorioThread().check();
        this.systemInfo = systemInfo;

        // If a put fails, the error is logged and the keys added before it are still serialized.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("osName", systemInfo.getOsType());
            jsonObject.put("sdkVersion", systemInfo.getSdkVersion());
            jsonObject.put("osVersion", systemInfo.getOsVersion());
        } catch (JSONException e) {
            logger.e(e);
        }
        jsonStringSystemInfo = jsonObject.toString();
    }

    /**
     * Runs the build directly on the main looper, otherwise posts it there.
     */
    private void initWebView() {
        getObrorioThread().check();

        if (Looper.getMainLooper() == Looper.myLooper()) {
            doInitWebView();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doInitWebView();
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private synchronized void doInitWebView() {
        logger.d("init webview");
        if (webView != null) {
            webView.removeJavascriptInterface("Android");
            webView.destroy();
            webView = null;
            isReady = false;
        }

        webView = new WebView(ctx);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {

                String sourceId;
                if (message.sourceId() == null)
                    sourceId = "null";
                else
                    sourceId = message.sourceId();

                // Messages that begin with "I " are logged at info level with that prefix removed;
                // all others go to debug.
                if (message.message().startsWith("I ")) {
                    logger.i("JS: " + message.message().substring(2) +
                            " at " + message.lineNumber() + ", " + sourceId);
                } else {
                    logger.d("JS: " + message.message() +
                            " at " + message.lineNumber() + ", " + sourceId);
                }
                return true;
            }
        });
        webView.addJavascriptInterface(new JSInterface(), "Android");

        String html = "<html><head><script>" +
                "function ready() {   console.log(\"ready at 2 (of 2)\");};\n" +
                new String(script) + "; Android.onReady();" +
                "</script></head></html>";
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    public boolean isReady() {
        getObrorioThread().check();
        return this.isReady;
    }

    @Override
    public void onUpdated(String assetId) {
        // Always runs on the ObrorioThread. If nothing can be read, the previously loaded script
        // is kept and the WebView is rebuilt with it.
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {

                byte[] downloadedAsset = assetsManager.getDownloadedAsset(ASSET_ID);
                logger.d("on asset updated");
                if (downloadedAsset != null) {
                    script = downloadedAsset;
                }

                // The script check and the rebuild happen under the Brain lock, the same lock the
                // posted JS calls take before touching webView.
                synchronized (Brain.this) {
                    if (script != null) {
                        initWebView();
                    }
                }
            }
        });
    }

    /**
     * Must be called on the ObrorioThread. Returns null when the script is not ready, no merged
     * config exists, the script gives no answer in time, or it reports an error.
     */
    public JSONObject calculateCurrentFlow(final String eventName, final String info) {
        getObrorioThread().check();

        logger.d("calculateCurrentFlow");
        logger.v("eventName", eventName);
        logger.v("eventInfo", info);

        if (!isReady()) {
            logger.d("not ready");
            return null;
        }

        if (config == null) {
            logger.d("config not provided");
            return null;
        }

        if (config.getMergedConfig() == null) {
            logger.d("merged config not provided");
            return null;
        }

        // Every guard above returns null before any callback id is created, so nothing is left in
        // the maps on those paths.
        final String inputStr = generateCurrentFlowArgs(config.getMergedConfig(), eventName, info, jsonStringSystemInfo);
        // A random id per call lets concurrent answers be matched to the right waiter.
        final String callbackId = UUID.randomUUID().toString();

        logger.v("callbackId", callbackId);
        logger.v("inputStr", inputStr);

        try {
            // The input is stored before the call is posted, so the script finds it when it asks
            // for it.
            callbackParams.put(callbackId, inputStr);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (Brain.this) {
                        if (webView != null) {
                            // The JS function receives only the id; it reads its input via
                            // getInputParams and replies via onResult.
                            String tocall = String.format("javascript:%s(\"%s\")", FUNC_GET_CURRENT_FLOW, callbackId);
                            logger.v("tocall", tocall);
                            webView.loadUrl(tocall);
                        } else {
                            // With no WebView, a null answer is stored at once so the waiter
                            // returns without running out the timeout.
                            setJSResponse(callbackId, null);
                        }
                    }
                }
            });
            // Blocks the ObrorioThread for up to JS_TIMEOUT_MS waiting for the script's answer.
            return processResult(getJsResponse(callbackId, JS_TIMEOUT_MS));
        } finally {
            // Clears this id from both maps whether the call returned a result, timed out or
            // threw.
            synchronized (Brain.this) {
                callbackParams.remove(callbackId);
                this.response.remove(callbackId);
            }
        }
    }

    /**
     * Waits until this callback's answer arrives or the timeout runs out. Woken by another
     * callback's answer, it waits on for the rest of the time.
     */
    private synchronized String getJsResponse(String callbackId, int timeoutMs) {
        // The remaining time is recomputed after each wake-up: with a 2000 ms timeout and a
        // wake-up at 1500 ms, the loop waits about 500 ms more.
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (!response.containsKey(callbackId) && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                logger.e(e.toString());
                // An interrupt ends the wait early; the lookup below then usually yields null.
                break;
            }
        }

        String result = response.get(callbackId);
        logger.v("response size", "" + ((result != null) ? result.length() : 0) + " for callback " + callbackId);
        response.remove(callbackId);
        return result;
    }

    /**
     * Called from the JavaScript bridge thread or from a main-thread post. notifyAll wakes every
     * waiter, and each one checks only its own key.
     */
    private synchronized void setJSResponse(final String callbackId, String jsResponse) {
        response.put(callbackId, jsResponse);

        final int CLEAR_DELAY = 4000;

        // Drops an answer 4000 ms later if no waiter collected it, such as one that arrived after
        // its caller had timed out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (Brain.this) {
                    response.remove(callbackId);
                }
            }
        }, CLEAR_DELAY);

        notifyAll();
    }

    /**
     * Uses the same handshake as calculateCurrentFlow but calls the state-change function with
     * only config and system info as input.
     */
    public JSONObject onStateChange() {
        getObrorioThread().check();

        logger.d("onStateChange");

        if (!isReady()) {
            logger.d("not ready");
            return null;
        }

        if (config == null) {
            logger.d("config not provided");
            return null;
        }

        if (config.getMergedConfig() == null) {
            logger.d("merged config not provided");
            return null;
        }

        final String inputStr = generateOnStateChangeParams(config.getMergedConfig(), jsonStringSystemInfo);
        final String callbackId = UUID.randomUUID().toString();

        logger.v("callbackId", callbackId);
        logger.v("inputStr", inputStr);

        try {
            callbackParams.put(callbackId, inputStr);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (Brain.this) {
                        if (webView != null) {
                            String tocall = String.format("javascript:%s(\"%s\")", FUNC_ON_STATE_CHANGE, callbackId);
                            logger.v("tocall", tocall);
                            webView.loadUrl(tocall);
                        } else {
                            setJSResponse(callbackId, null);
                        }
                    }
                }

            });
            return processResult(getJsResponse(callbackId, JS_TIMEOUT_MS));
        } finally {
            synchronized (Brain.this) {
                callbackParams.remove(callbackId);
                this.response.remove(callbackId);
            }
        }

    }

    /**
     * For {"output":{...},"dirty_events":["a",1]}, the listener gets a null config and ["a","1"],
     * and the output object is returned. An "error" key logs the message and returns null without
     * notifying; text that is not JSON is logged and returns null.
     */
    private JSONObject processResult(String resultStr) {

        if (resultStr == null) {
            return null;
        }

        try {
            JSONObject result = new JSONObject(resultStr);
            if (result.has("error")) {
                logger.e("error: " + result.getString("error"));
                result = null;
            }

            if (result != null) {
                // Notify listener about config and dirty_events changes.
                JSONObject config = result.optJSONObject(ON_STATE_CHANGE_CONFIG);
                JSONArray dirtyEventsArray = result.optJSONArray(ON_STATE_CHANGE_DIRTY_EVENTS);
                List<String> dirtyEvents = new ArrayList<String>();
                if (dirtyEventsArray != null) {
                    for (int i = 0; i < dirtyEventsArray.length(); i++) {
                        dirtyEvents.add(dirtyEventsArray.get(i).toString());
                    }
                }
                // Either key alone triggers the listener; an empty array still notifies it, with
                // an empty list.
                if (config != null || dirtyEventsArray != null) {
                    notifyListener(config, dirtyEvents);
                }
            }

            // Return output.
            return (result != null) ? result.optJSONObject(CALCULATE_CURRENT_FLOW_OUTPUT) : result;

        } catch (JSONException e) {
            logger.e(e);
            return null;
        }

    }

    public synchronized void setBrainUpdatedListener(BrainUpdatedListener brainUpdatedListener) {
        this.brainUpdatedListener = brainUpdatedListener;
    }

    /**
     * The listener runs while holding the Brain lock and must be on the ObrorioThread.
     */
    protected synchronized void notifyListener(JSONObject config, List<String> dirtyEvents) {
        // processResult runs on the caller's thread, which calculateCurrentFlow and onStateChange
        // both require to be the ObrorioThread.
        getObrorioThread().check();
        if (brainUpdatedListener != null) {
            brainUpdatedListener.onUpdated(config, dirtyEvents);
        }
    }

    /**
     * Methods exposed to the page as "Android"; WebView invokes them on its JavaScript bridge
     * thread, so each one takes the Brain lock or goes through setJSResponse.
     */
    private class JSInterface {
        @JavascriptInterface
        public void onReady() {
            synchronized (Brain.this) {
                logger.d("ready at 1 (of 2)");
                // Native calls are accepted from here on; the page's ready() is then called from
                // the main thread.
                isReady = true;

                // Tell the page that the native side is ready.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (Brain.this) {
                            webView.loadUrl("javascript:ready()");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public String getInputParams(String callbackId) {
            synchronized (Brain.this) {
                // Returns null for an id that was never stored or has already been removed.
                return callbackParams.get(callbackId);
            }
        }

        @JavascriptInterface
        public void onResult(String callbackId, String result) {
            logger.v("onResult callbackId", callbackId);
            logger.v("result", result);
            setJSResponse(callbackId, result);
        }
    }

}
