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
        oneAttempt.setRetryMaxCount(0);
    }

    @Test
    public void editsOfTheIndexedTextKeepItValidJson() throws Exception {
        // the middle key removed
        assertEquals("{\"a\" : 1,\"c\" : 3}", edited("{\"a\":1,\"b\":2,\"c\":3}", "{\"b\":null}"));
        // a key added, then the key before it changed
        assertEquals("{\"a\" : 100,\"b\" : 2}", edited("{\"a\":1}", "{\"b\":2}", "{\"a\":100}"));
        // a value changed to another length, then the key before it changed
        assertEquals("{\"a\" : 5,\"b\" : 22}", edited("{\"a\":1,\"b\":2}", "{\"b\":22}", "{\"a\":5}"));
    }

    /** The indexed text of json after each change is applied in turn. */
    private static String edited(String json, String... changes) throws Exception {
        StringBuilder text = new StringBuilder();
        IndexedJsonUtils.IndexNode root = new IndexedJsonUtils.IndexNode();
        LinkedList<IndexedJsonUtils.IndexNode> index = new LinkedList<IndexedJsonUtils.IndexNode>();
        IndexedJsonUtils.buildIndexedJsonString(text, new JSONObject(json), root, index);
        for (String change : changes) {
            IndexedJsonUtils.applyChange(text, root, index, new JSONObject(change));
        }
        return text.toString();
    }
}
