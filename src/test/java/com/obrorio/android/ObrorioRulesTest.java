/*
 * Tests several rules the SDK works by: how Configuration merges a downloaded scope with SDK
 * changes, how UrlManager builds a URL from a template and url_info, how FlowRunnerImpl tracks the
 * SDK activities it opens, which offer a web flow reports, and that the HyprMX and ComBus setups
 * accept minimal configs. SDK objects are built and called inside onWorker, which is shared with
 * the other test classes. It runs each task on the ObrorioThread and then waits behind a barrier
 * task. Activities are driven on the test thread through Robolectric. AssetsFromTest replaces real
 * downloads with deliver(), which stores bytes and calls that asset's subscribed listener.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.combus.ComBus;
import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.events.Event;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.flows.FlowRunnerImpl;
import com.obrorio.android.hyprmx.FlowThirdPartyHyprMXConfig;
import com.obrorio.android.hyprmx.HyprMXManager;
import com.obrorio.android.hyprmx.HyprMXWrapper;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.services.ExternalFileStorage;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules the Wall job rests on: scope merging and config changes, URL building, and the flow
 * runner's activity stack. SDK code runs on the ObrorioThread, as in the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ObrorioRulesTest {

    @Test
    public void scopesMergeWithSdkChangesOverTheDownloadedDefaultScope() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // assets exists before Configuration because Configuration subscribes to it. deliver needs
        // that subscription for "default_config" already in place.
        final AssetsFromTest assets = onWorker(() -> new AssetsFromTest(new ExternalFileStorage(app)));
        final AtomicReference<ConfigJson> merged = new AtomicReference<ConfigJson>();
        final Configuration configuration = onWorker(() -> {
            Configuration c = new Configuration(new Router(), assets, new ExternalFileStorage(app));
            // merged always holds the latest merged config that a change reported.
            c.subscribeOnChangeListener((mergedConfig, change, original) -> merged.set(mergedConfig));
            return c;
        });
        onWorker(() -> assets.deliver("default_config", "{\"ttl\":60,\"a\":1,\"b\":{\"x\":1}}"));
        // The downloaded ttl is also copied into ttl_default_config. sorted makes the comparison
        // independent of key order.
        assertEquals("{\"a\":1,\"b\":{\"x\":1},\"ttl\":60,\"ttl_default_config\":60}", sorted(merged));

        onWorker(() -> {
            // The SDK scope's a=2 wins over the downloaded a=1. Values the SDK did not set, such
            // as b and ttl, still come from the download.
            configuration.mergePartialChanges(new JSONObject("{\"a\":2}"));
            return null;
        });
        assertEquals("{\"a\":2,\"b\":{\"x\":1},\"ttl\":60,\"ttl_default_config\":60}", sorted(merged));

        // a write through the merged config lands in the sdk scope too
        onWorker(() -> {
            merged.get().setString("c", "set");
            return null;
        });
        // a new download replaces the whole default scope; sdk values still win
        onWorker(() -> assets.deliver("default_config", "{\"a\":3,\"c\":\"downloaded\",\"d\":4}"));
        // The new download has no ttl and no b, so both disappear, ttl_default_config included.
        // a=2 and c="set" come from the SDK scope; d=4 comes from the download.
        assertEquals("{\"a\":2,\"c\":\"set\",\"d\":4}", sorted(merged));
    }

    @Test
    public void urlsCarryTheUrlInfoValuesEncodedAfterTheTemplate() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        String url = onWorker(() -> {
            UrlManager urlManager = new UrlManager();
            urlManager.setSystemInfo(new SystemInfo(app));
            // app_key holds '&' and sid holds '@', so the expected URL shows where each value is
            // encoded and where it is not.
            urlManager.setConfig(new StateBasicConfig(new DummyJson("{\"app_key\":\"K&1\",\"sid\":\"member@example.com\"}")),
                    new StateCustomParamsConfig(new DummyJson("{\"tag\":\"a b\"}")),
                    new StateExtendedParamsConfig(new DummyJson()));
            return urlManager.buildUrl(new UrlConfig(new DummyJson("{\"url\":\"http://h/w/%app_id%?x=1\","
                    + "\"url_info\":[\"user\",\"app_id\",\"sdkver\",\"custom_params\",\"device_ids\",\"unknown\"]}")));
        });
        // the template takes the raw value; url_info values are encoded; no gaid leaves device ids out
        assertEquals("http://h/w/K&1?x=1&sid=member%40example.com&app_id=K%261&sdkver=1.0&tag=a%20b", url);
    }

    @Test
    public void flowRunnerClosesWhenTheLastSdkActivityIsDestroyed() throws Exception {
        final AtomicInteger triggered = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();
        // The runner is built on the worker, like the SDK objects it works with.
        final FlowRunnerImpl runner = onWorker(() -> new FlowRunnerImpl(new UiController(RuntimeEnvironment.getApplication())));
        final Flow flow = new Flow() {
            @Override
            protected void doTrigger() {
                triggered.incrementAndGet();
            }
        };
        onWorker(() -> {
            // fire triggers the flow before onWorker returns, so triggered is already 1 when
            // checked.
            runner.fire(new Event("Wall", null), new Flow[]{flow}, closed::incrementAndGet);
            return null;
        });
        assertEquals(1, triggered.get());

        Intent page = new Intent().putExtra("url", "about:blank");
        ActivityController<WebContainerActivity> container = Robolectric.buildActivity(WebContainerActivity.class, page).setup();
        // the app's own activity stays open and is not on the runner's stack
        Robolectric.buildActivity(Activity.class).setup();
        ActivityController<WebContainerPopupActivity> popup = Robolectric.buildActivity(WebContainerPopupActivity.class, page).setup();
        // The popup is destroyed while the container is still open, so the runner's stack is not
        // empty and the close callback does not run.
        popup.destroy();
        assertEquals(0, (int) onWorker(closed::get));

        // The container is the last SDK activity, so closing it runs the close callback exactly
        // once.
        container.destroy();
        assertEquals(1, (int) onWorker(closed::get));

        // the container may also close before the popup above it
        onWorker(() -> {
            // A second fire with the destroy order reversed. The callback still runs only after
            // both SDK activities are gone, raising the count from 1 to 2.
            runner.fire(new Event("Wall", null), new Flow[]{flow}, closed::incrementAndGet);
            return null;
        });
        container = Robolectric.buildActivity(WebContainerActivity.class, page).setup();
        popup = Robolectric.buildActivity(WebContainerPopupActivity.class, page).setup();
        container.destroy();
        assertEquals(1, (int) onWorker(closed::get));
        popup.destroy();
        assertEquals(2, (int) onWorker(closed::get));
    }

    @Test
    public void aWebFlowReportsTheOfferItsOwnContainerOpened() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> opened = new ArrayList<String>();
        final Event event = new Event("Wall", new Event.EventListener() {
            public boolean shouldOpen(Event e) { return true; }
            public void openFlow(Event e, String flowName) { opened.add(flowName); }
            public void onUnavailable(Event e) { }
            public void onClosed(Event e) { }
        });
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Flow flow = onWorker(() -> {
            FlowFactory factory = new FlowFactory(host, new UrlManager(), null);
            // The flow config asks for a fullscreen container, the kind OfferContainer extends.
            FlowConfig config = factory.createFlowConfig(new DummyJson("{\"container\":\"fullscreen\"}"));
            return factory.createFlow(config, new FlowRunnerImpl(new UiController(app)), event);
        });
        Intent page = new Intent().putExtra("url", "about:blank");
        // another SDK activity closes before the flow starts
        Robolectric.buildActivity(WebContainerPopupActivity.class, page).setup().destroy();
        onWorker(() -> {
            flow.trigger();
            return null;
        });
        // Only this container's destroy reports an offer id. The popup destroyed before trigger
        // adds nothing, so opened holds just "o1".
        Robolectric.buildActivity(OfferContainer.class, page).setup().destroy();
        // opened is read inside onWorker, so the check waits for any worker task the destroy
        // posted.
        assertEquals(Arrays.asList("o1"), onWorker(() -> opened));
    }

    /** A container whose page opened the offer "o1". */
    public static class OfferContainer extends WebContainerActivity {
        @Override
        public String getCustomerFlowId() {
            return "o1";
        }
    }

    @Test
    public void hyprMXPreparesItsRewardWithoutACurrencyValue() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes as long as init throws nothing, with a config that has only a distributor and a
        // property id.
        HyprMXManager manager = onWorker(() -> new HyprMXManager(activity));
        new HyprMXWrapper().init(activity, manager,
                new FlowThirdPartyHyprMXConfig(new DummyJson("{\"distributor_id\":\"d\",\"property_id\":\"p\"}")));
    }

    @Test
    public void comBusStaysIdleWithoutAConfig() throws Exception {
        onWorker(() -> {
            // Passes as long as setConfig throws nothing with an empty config and null for the
            // other two arguments.
            new ComBus().setConfig(new StateBasicConfig(new DummyJson()), null, null);
            return null;
        });
    }

    /** Runs the task on the ObrorioThread (started if no SDK started it yet) and returns its result. */
    static <T> T onWorker(Callable<T> task) throws Exception {
        try {
            // Any RuntimeException from start is taken to mean the worker is already running,
            // whether the SDK or an earlier test started it.
            ObrorioThread.getInstance().start();
        } catch (RuntimeException alreadyStarted) {
            // the SDK's worker is running
        }
        FutureTask<T> future = new FutureTask<T>(task);
        ObrorioThread.getInstance().post(future);
        // Waits at most 10 s. A failure inside the task surfaces here as an ExecutionException.
        T result = future.get(10, TimeUnit.SECONDS);
        // let the tasks it posted run too
        FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
        // The barrier waits only for tasks queued before it. Tasks posted later, while those run,
        // can still be pending when onWorker returns.
        ObrorioThread.getInstance().post(barrier);
        barrier.get(10, TimeUnit.SECONDS);
        return result;
    }

    private static String sorted(AtomicReference<ConfigJson> merged) throws Exception {
        JSONObject json = merged.get().toJSONObject();
        // Copying into a TreeMap puts the keys in alphabetical order, so the expected strings can
        // be written in a fixed order.
        java.util.TreeMap<String, Object> map = new java.util.TreeMap<String, Object>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.get(key));
        }
        return new JSONObject(map).toString();
    }

    /** An AssetsManager whose downloads the test hands in. */
    static class AssetsFromTest extends AssetsManager {
        /**
         * One listener per asset id; a second subscription for the same id replaces the first.
         */
        private final HashMap<String, OnAssetUpdatedListener> listeners = new HashMap<String, OnAssetUpdatedListener>();
        private final HashMap<String, byte[]> data = new HashMap<String, byte[]>();

        AssetsFromTest(ExternalFileStorage storage) {
            super(new UrlManager(), storage);
        }

        @Override
        public void subscribeOnAssetUpdated(String assetId, OnAssetUpdatedListener listener) {
            listeners.put(assetId, listener);
        }

        @Override
        public byte[] getDownloadedAsset(String assetId) {
            // Returns null for an asset that has not been delivered.
            return data.get(assetId);
        }

        /**
         * Returns Void so deliver can be passed straight to onWorker as a Callable.
         */
        Void deliver(String assetId, String json) {
            // Stored first, because the listener reads the asset back through getDownloadedAsset.
            data.put(assetId, json.getBytes());
            listeners.get(assetId).onUpdated(assetId);
            return null;
        }
    }
}
