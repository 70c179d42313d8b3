package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's "Wall" job through the facade, the way AdTrialpaylActivity drives it: the default
 * config and the brain script come from the offer-wall stand-in, and the test plays the brain
 * script (Robolectric's WebView runs no JavaScript).
 */
@RunWith(RobolectricTestRunner.class)
public class ObrorioWallTest {
    private static final String STAND_IN_BASE = "http://assets.cdn.example/obrorio/";
    private static final String EMAIL = "member@example.com";

    private HttpServer server;
    private final String configUrlSetting = System.getProperty("obrorio.config.url");
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void stopServer() {
        if (configUrlSetting == null) {
            System.clearProperty("obrorio.config.url");
        } else {
            System.setProperty("obrorio.config.url", configUrlSetting);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void wallOpensWithSidAndClosingFinishesTheActivity() throws Exception {
        String base = serveStandIn(false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ObrorioEvent wall = startLikeTheApp(host);

        PlayedBrain brain = PlayedBrain.await();
        wall.fire();
        brain.answerUntil(() -> shadowOf(host).peekNextStartedActivity() != null);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith(base + "wall.html?sid=member%40example.com&app_id=OBRORIO_APP_KEY_PLACEHOLDER&"));
        assertTrue(requests.toString(), requests.get(0).startsWith("/obrorio/default-config.json?"));
        assertTrue(requests.toString(), requests.contains("/obrorio/brain.js"));

        ActivityController<WebContainerActivity> container = Robolectric.buildActivity(WebContainerActivity.class, intent).setup();
        ViewGroup content = container.get().findViewById(android.R.id.content);
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertFalse(host.isFinishing());

        container.pause().stop().destroy();
        waitFor("onClosed finishes the activity", host::isFinishing);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void withoutAFlowTheAppIsToldUnavailableAndFinishes() throws Exception {
        serveStandIn(true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ObrorioEvent wall = startLikeTheApp(host);

        PlayedBrain brain = PlayedBrain.await();
        wall.fire();
        brain.answerUntil(host::isFinishing);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** The calls of AdTrialpaylActivity.onCreate; closing and unavailability both finish it. */
    private static ObrorioEvent startLikeTheApp(final Activity host) {
        Obrorio.initApp(host, "OBRORIO_APP_KEY_PLACEHOLDER");
        Obrorio.setSid(EMAIL);
        ObrorioEvent event = Obrorio.createEvent("Wall", null);
        Obrorio.setEventListener(new Obrorio.EventListener() {
            public void onClosed(ObrorioEvent e) {
                host.finish();
            }

            public void onUnavailable(ObrorioEvent e) {
                host.finish();
            }

            public boolean shouldOpen(ObrorioEvent e) {
                return true;
            }

            public void openFlow(ObrorioEvent e, String flowName) {
            }
        });
        return event;
    }

    /**
     * Serves stubs/server/obrorio on a loopback port, with the stand-in's base URL pointed at it,
     * and points the default config URL there. Returns the served base URL.
     */
    private String serveStandIn(final boolean withoutWallFlow) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/obrorio/";
        server.createContext("/obrorio/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String name = exchange.getRequestURI().getPath().substring("/obrorio/".length());
            String body = read(name).replace(STAND_IN_BASE, base);
            if (withoutWallFlow && name.equals("default-config.json")) {
                try {
                    JSONObject config = new JSONObject(body);
                    config.remove("events");
                    body = config.toString();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("obrorio.config.url", base + "default-config.json");
        return base;
    }

    static String read(String standInFile) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/server/obrorio", standInFile)), StandardCharsets.UTF_8);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for: " + what);
    }

    /**
     * Plays brain.js through Brain's JavaScript interface: the current flow of an event is the
     * first flow the merged config lists under events.(name).flows, else an error.
     */
    static class PlayedBrain {
        private static final Pattern CALL = Pattern.compile("javascript:(\\w+)\\(\"([^\"]+)\"\\)");
        private final WebView webView;
        private final Object android;
        private final Set<String> answered = new HashSet<String>();

        private PlayedBrain(WebView webView) throws Exception {
            this.webView = webView;
            this.android = shadowOf(webView).getJavascriptInterface("Android");
            call("onReady");
        }

        /** Waits until the Brain's WebView holds the downloaded brain script, then reports it ready. */
        static PlayedBrain await() throws Exception {
            final String script = read("brain.js");
            final WebView[] found = new WebView[1];
            waitFor("the brain script in the Brain's WebView", () -> {
                found[0] = brainWebView();
                return found[0] != null && shadowOf(found[0]).getLastLoadDataWithBaseURL() != null
                        && shadowOf(found[0]).getLastLoadDataWithBaseURL().data.contains(script);
            });
            return new PlayedBrain(found[0]);
        }

        void answerUntil(BooleanSupplier done) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Matcher m = CALL.matcher(String.valueOf(shadowOf(webView).getLastLoadedUrl()));
                if (m.matches() && answered.add(m.group(2))) {
                    answer(m.group(1), m.group(2));
                }
                if (done.getAsBoolean()) {
                    return;
                }
                Thread.sleep(10);
            }
            fail("timed out playing the brain");
        }

        private void answer(String function, String id) throws Exception {
            if (!function.equals("get_current_flow_android")) {
                call("onResult", id, "{}");
                return;
            }
            JSONObject input = new JSONObject("{\"a\":" + call("getInputParams", id) + "}").getJSONArray("a").getJSONObject(0);
            String name = input.getJSONObject("event").getString("name");
            JSONObject event = input.getJSONObject("config").optJSONObject("events");
            JSONObject flows = event == null || event.optJSONObject(name) == null ? null : event.getJSONObject(name).optJSONObject("flows");
            Iterator<String> ids = flows == null ? Collections.<String>emptyIterator() : flows.keys();
            JSONObject result = new JSONObject();
            if (ids.hasNext()) {
                result.put("output", flows.getJSONObject(ids.next()));
            } else {
                result.put("error", "no flow for " + name);
            }
            call("onResult", id, result.toString());
        }

        private Object call(String method, String... args) throws Exception {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method m = android.getClass().getMethod(method, types);
            m.setAccessible(true);
            return m.invoke(android, (Object[]) args);
        }

        private static WebView brainWebView() {
            try {
                Object brain = field(Obrorio.class, "brain").get(field(Obrorio.class, "instance").get(null));
                return brain == null ? null : (WebView) field(Brain.class, "webView").get(brain);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        private static Field field(Class<?> type, String name) throws NoSuchFieldException {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
    }
}
