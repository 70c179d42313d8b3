package com.obrorio.android;

import static com.obrorio.android.ObrorioRulesTest.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.cylarel.goAdfun.TestSupport;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.IndexedJsonUtils;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.services.ExternalFileStorage;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.video.VideoAssetsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the SDK keeps: downloaded assets and the download queue, stored config scopes, the indexed
 * JSON text and the video cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ObrorioStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExternalFileStorage storage = new ExternalFileStorage(app);
    /** One attempt per download, so a failure is reported at once. */
    private final DownloaderConfig oneAttempt = new DownloaderConfig(null);

    {
        // With a retry count of 0, a failed download is given up after its first attempt.
        oneAttempt.setRetryMaxCount(0);
    }

    @Test
    public void downloadsGoOnAfterAnEarlyForcedDownloadAndAFailedOne() throws Exception {
        // A fresh backend so the brain asset URL below can be served.
        TestSupport.freshBackend();
        final AssetsManager assets = onWorker(() -> new AssetsManager(new UrlManager(), storage));
        onWorker(() -> {
            // Forces a download before the manager has any assets config.
            assets.forceDownload("default_config");
            return null;
        });
        // "broken" comes first in the queue's order
        onWorker(() -> {
            assets.setConfig(new AssetsConfig(new DummyJson("{\"broken\":{\"url\":\"http://127.0.0.1:1/brain.js\"},"
                    + "\"brain\":{\"url\":\"http://assets.cdn.example/obrorio/brain.js\"}}"))
                    .toFilteredMap(AssetsConfig.ASSETS_DOWNLOAD_STRATEGY_DEFAULT), oneAttempt);
            return null;
        });
        // Polls storage from the test thread. Storing brain shows that the failure of "broken",
        // which comes before it in the queue, did not stall the downloads.
        TestSupport.waitFor("the asset after the failed one", () -> storage.hasAsset("brain"));
    }

    @Test
    public void aDownloadThatBreaksOffLeavesNoAssetAndTheConfigGoesOn() throws Exception {
        final AssetsManager assets = onWorker(() -> new AssetsManager(new UrlManager(), storage));
        final AtomicReference<ConfigJson> merged = new AtomicReference<ConfigJson>();
        onWorker(() -> {
            new Configuration(new Router(), assets, storage).subscribeOnChangeListener((config, change, original) -> merged.set(config));
            // The asset URL cannot be fetched, so the test hands results in itself through
            // onDownloaderResult.
            assets.setConfig(new AssetsConfig(new DummyJson("{\"default_config\":{\"url\":\"http://127.0.0.1:1/config\"}}"))
                    .toFilteredMap(AssetsConfig.ASSETS_DOWNLOAD_STRATEGY_DEFAULT), oneAttempt);
            return null;
        });
        // Yields the bytes of {"a": and then throws, like a connection that breaks off mid-body.
        InputStream dropped = new InputStream() {
            private final InputStream part = new ByteArrayInputStream("{\"a\":".getBytes());

            @Override
            public int read() throws IOException {
                int b = part.read();
                if (b < 0) {
                    throw new IOException("connection reset");
                }
                return b;
            }
        };
        assets.onDownloaderResult("default_config", dropped);
        // The partial body leaves no stored asset.
        assertFalse(onWorker(() -> assets.hasDownloadedAsset("default_config")));

        // A complete body for the same asset arrives next.
        assets.onDownloaderResult("default_config", new ByteArrayInputStream("{\"a\":1}".getBytes()));
        // the config takes the asset in a task of its own
        onWorker(() -> null);
        // getInteger with a null default; a value of 1 shows the config took the second, complete
        // body.
        assertEquals(1, (int) onWorker(() -> merged.get().getInteger("a", null)));
    }

    @Test
    public void forceFlushAlsoWritesTheScopesWaitingForTheirFlush() throws Exception {
        final ObrorioRulesTest.AssetsFromTest assets = onWorker(() -> new ObrorioRulesTest.AssetsFromTest(storage));
        // Configuration subscribes to the assets, so the delivery below becomes its default scope.
        final Configuration configuration = onWorker(() -> new Configuration(new Router(), assets, storage));
        onWorker(() -> assets.deliver("default_config", "{\"a\":1}"));
        onWorker(() -> {
            configuration.forceFlush();
            return null;
        });
        // Read back through a new ExternalFileStorage, so the value must come from what was
        // written to disk.
        JSONObject stored = new ExternalFileStorage(app).readConfigScope(Configuration.Scope.DEFAULT_CONFIG);
        assertNotNull(stored);
        assertEquals(1, stored.getInt("a"));
    }

    /**
     * Each case applies changes to indexed text in turn. A null value removes the key, and
     * rewritten pairs are joined with " : ". For example, {"a":1,"b":2} with {"b":22} and then
     * {"a":5} gives {"a" : 5,"b" : 22}.
     */
    @Test
    public void editsOfTheIndexedTextKeepItValidJson() throws Exception {
        // the middle key removed
        assertEquals("{\"a\" : 1,\"c\" : 3}", edited("{\"a\":1,\"b\":2,\"c\":3}", "{\"b\":null}"));
        // a key added, then the key before it changed
        assertEquals("{\"a\" : 100,\"b\" : 2}", edited("{\"a\":1}", "{\"b\":2}", "{\"a\":100}"));
        // a value changed to another length, then the key before it changed
        assertEquals("{\"a\" : 5,\"b\" : 22}", edited("{\"a\":1,\"b\":2}", "{\"b\":22}", "{\"a\":5}"));
    }

    @Test
    public void aFullVideoCacheEvictsTheExpiredVideo() throws Exception {
        final HashMap<String, Integer> cached = new HashMap<String, Integer>();
        // Ten videos on disk, each with a one-hour ttl. The test expects an eleventh request to
        // need one of their places.
        for (int i = 0; i < 10; i++) {
            String url = "http://127.0.0.1:1/video" + i + ".mp4";
            storage.saveAsset(url, new ByteArrayInputStream("video".getBytes()));
            cached.put(url, 3600);
        }
        final VideoAssetsManager videos = onWorker(() -> {
            VideoAssetsManager v = new VideoAssetsManager(new UrlManager(), storage, storage.getPartialsTmpDir());
            // The assets config is built from null; only oneAttempt's settings matter here.
            v.setConfig(new AssetsConfig(null), oneAttempt);
            v.requestVideoDownloads(cached);
            // asked again: now known as downloaded, and video0 already expired
            cached.put("http://127.0.0.1:1/video0.mp4", -10);
            v.requestVideoDownloads(cached);
            HashMap<String, Integer> next = new HashMap<String, Integer>();
            next.put("http://127.0.0.1:1/video10.mp4", 3600);
            // The new video10 is what forces an eviction. The expired video0 is the one expected
            // to go.
            v.requestVideoDownloads(next);
            return v;
        });
        // video0 has no path after the eviction, and each of video1 to video9 still has one.
        assertNull(onWorker(() -> videos.getVideoFilePath("http://127.0.0.1:1/video0.mp4")));
        for (int i = 1; i < 10; i++) {
            final String url = "http://127.0.0.1:1/video" + i + ".mp4";
            assertNotNull(url, onWorker(() -> videos.getVideoFilePath(url)));
        }
    }

    /** The indexed text of json after each change is applied in turn. */
    private static String edited(String json, String... changes) throws Exception {
        StringBuilder text = new StringBuilder();
        IndexedJsonUtils.IndexNode root = new IndexedJsonUtils.IndexNode();
        LinkedList<IndexedJsonUtils.IndexNode> index = new LinkedList<IndexedJsonUtils.IndexNode>();
        // Fills text with the serialized JSON and records the position of each key in root and
        // index. applyChange then rewrites text in place through those positions.
        IndexedJsonUtils.buildIndexedJsonString(text, new JSONObject(json), root, index);
        for (String change : changes) {
            IndexedJsonUtils.applyChange(text, root, index, new JSONObject(change));
        }
        return text.toString();
    }
}
