/*
 * Checks two paths through the ad channel's obrorio screen. In the first, tapping the obrorio row
 * starts AdTrialpaylActivity, the wall container opens with the member's encoded sid, and closing
 * the wall finishes the screen. In the second, the screen finishes when the delay ends before the
 * wall is ready. The helpers share the answeredCalls set. playBrainUntil idles the main looper,
 * reads the last URL the Brain's WebView loaded and answers each new call once through callJs.
 * brainAnswer builds each reply from the call's input parameters, and brainWebView reaches the
 * Brain through reflection on the Obrorio singleton.
 */
package com.cylarel.goAdfun.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdTrialpaylActivity;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.model.ListItemAds;
import com.obrorio.android.Obrorio;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.views.webcontainer.WebContainerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The ad channel's obrorio row: AdTrialpaylActivity starts the offer-wall SDK, which takes its
 * config and brain script from the stub backend. Robolectric's WebView runs no JavaScript, so the
 * test plays brain.js through Brain's JavaScript interface. The main looper's clock stands still
 * except where the test moves it, so the 2 s delay ends when the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTrialpaylActivityTest {
    /**
     * Matches one call the Brain loads into its WebView. For example,
     * javascript:get_current_flow_android("7") gives group 1 the function name and group 2 the
     * call id "7". A URL with any other shape does not match.
     */
    private static final Pattern JS_CALL = Pattern.compile("javascript:(\\w+)\\(\"([^\"]+)\"\\)");

    /**
     * The WebView's last loaded URL stays the same across passes of the playBrainUntil loop, so
     * this set keeps each call id from being answered twice. JUnit makes a new instance per test,
     * so each test starts with an empty set.
     */
    private final Set<String> answeredCalls = new HashSet<String>();

    @Before
    public void setUp() {
        // Each test starts from a fresh backend and a logged-in member. The wall URL asserted
        // below expects this address, percent-encoded, as sid.
        TestSupport.freshBackend();
        TestSupport.logIn("alice@example.com");
    }

    @Test
    public void obrorioRowOpensTheWallForTheMemberAndClosingItEndsTheScreen() throws Exception {
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        ListView ads = home.findViewById(R.id.ad_ch_listview);
        // The adapter fills asynchronously, so rows are read only once at least one exists.
        TestSupport.waitFor("ad rows", () -> ads.getAdapter().getCount() > 0);
        ListAdapter rows = ads.getAdapter();
        int row = 0;
        // Stops at the first row whose sdk_name1 is exactly "obrorio".
        while (!"obrorio".equals(((ListItemAds) rows.getItem(row)).sdk_name1)) {
            row++;
        }
        // Clicking the row's first image starts the screen. getNextStartedActivity consumes that
        // intent, so the later started-activity checks see only what the screen itself starts.
        rows.getView(row, null, ads).findViewById(R.id.item_first_image).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AdTrialpaylActivity.class.getName(), started.getComponent().getClassName());

        // Built from the intent the row started, so the screen gets the row's extras.
        AdTrialpaylActivity screen = Robolectric.buildActivity(AdTrialpaylActivity.class, started).setup().get();
        playBrainUntil("the brain script in the Brain's WebView", this::brainScriptLoaded);
        // The script has been loaded but cannot run, so the test reports readiness itself by
        // calling onReady on the "Android" interface.
        callJs(brainWebView(), "Android", "onReady");
        // Moves the main looper's clock past the 2 s delay so its task runs. Because onReady came
        // first, the screen opens the wall instead of giving up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // peekNextStartedActivity leaves the intent in place, so it can still be consumed below.
        playBrainUntil("the wall started", () -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent wall = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), wall.getComponent().getClassName());
        String url = wall.getStringExtra("url");
        // '@' must arrive as %40. The appver value after the prefix is left unchecked.
        assertTrue(url, url.startsWith("http://assets.cdn.example/obrorio/wall.html"
                + "?sid=alice%40example.com&app_id=OBRORIO_APP_KEY_PLACEHOLDER&appver="));
        ActivityController<WebContainerActivity> container = Robolectric.buildActivity(WebContainerActivity.class, wall).setup();
        // The WebView is reached as the first child of the first child of the content view. This
        // depends on the container's view layout.
        ViewGroup layout = (ViewGroup) ((ViewGroup) container.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) layout.getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // The screen stays open while the wall is showing.
        assertFalse(screen.isFinishing());

        // the wall page's Close button
        callJs(page, "ObrorioContainer", "close");
        assertTrue(container.get().isFinishing());
        // Destroying the container lets the SDK see that its activity is gone. The brain then has
        // to run, through playBrainUntil, before onClosed can finish the screen.
        container.pause().stop().destroy();
        playBrainUntil("onClosed finishing the screen", screen::isFinishing);
        // Closing the wall must not start any other activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void wallNotReadyWhenTheDelayEndsIsUnavailableAndEndsTheScreen() throws Exception {
        // No intent here: the screen is built directly, without going through the home list.
        AdTrialpaylActivity screen = Robolectric.buildActivity(AdTrialpaylActivity.class).setup().get();
        // fires before the brain script has reported ready (Robolectric never runs it)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With no onReady, the delay's task finds the wall unavailable, and the screen finishes
        // without starting anything.
        playBrainUntil("onUnavailable finishing the screen", screen::isFinishing);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // lets the SDK's downloads settle inside this test
        playBrainUntil("the brain script in the Brain's WebView", this::brainScriptLoaded);
    }

    /**
     * Runs the main looper without moving its clock, answering each call the Brain makes into its
     * WebView as brain.js would, until the condition holds.
     */
    private void playBrainUntil(String what, BooleanSupplier done) throws Exception {
        // The 30 s limit uses wall-clock time, because idle() does not move the looper's clock and
        // the SDK's downloads run on other threads.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs only tasks that are already due; delayed tasks wait until a test calls idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            WebView brain = brainWebView();
            // A missing WebView or URL never matches, since null becomes "" or the text "null".
            Matcher call = JS_CALL.matcher(brain == null ? "" : String.valueOf(shadowOf(brain).getLastLoadedUrl()));
            // add returns false for an id that has already been answered, so each call gets
            // exactly one onResult.
            if (call.matches() && answeredCalls.add(call.group(2))) {
                // Hands back the call id and the reply, as brain.js would through its onResult
                // bridge method.
                callJs(brain, "Android", "onResult", call.group(2), brainAnswer(brain, call.group(1), call.group(2)));
            }
            // Gives the SDK's worker and download threads time to move between polls.
            Thread.sleep(10);
        }
    }

    /** brain.js: an event's current flow is the first flow the config lists for it, else an error. */
    private static String brainAnswer(WebView brain, String function, String callId) throws Exception {
        // Every function other than get_current_flow_android gets an empty object as its reply.
        if (!function.equals("get_current_flow_android")) {
            return "{}";
        }
        // getInputParams returns the call's parameters as a JSON array string. Its first element
        // holds the event and the config.
        JSONObject input = new JSONArray((String) callJs(brain, "Android", "getInputParams", callId)).getJSONObject(0);
        String name = input.getJSONObject("event").getString("name");
        JSONObject event = input.getJSONObject("config").optJSONObject("events");
        // A config with no events object, or none for this event name, leaves flows null and leads
        // to the error reply.
        JSONObject flows = event == null || !event.has(name) ? null : event.getJSONObject(name).optJSONObject("flows");
        Iterator<String> ids = flows == null ? null : flows.keys();
        JSONObject answer = new JSONObject();
        // Takes the first key that keys() yields. For example, with events
        // {"Wall":{"flows":{"f1":{...}}}} the reply is {"output":{...f1's object...}}. With no
        // flows the reply is {"error":"no flow for Wall"}.
        if (ids != null && ids.hasNext()) {
            answer.put("output", flows.getJSONObject(ids.next()));
        } else {
            answer.put("error", "no flow for " + name);
        }
        return answer.toString();
    }

    /**
     * True once the Brain's WebView has been given HTML through loadDataWithBaseURL and that HTML
     * contains the full text of brain.js.
     */
    private boolean brainScriptLoaded() {
        try {
            WebView brain = brainWebView();
            // The path is relative to the working directory the tests run in. Any read or
            // reflection failure becomes an AssertionError, because BooleanSupplier cannot throw
            // checked exceptions.
            String script = new String(Files.readAllBytes(Paths.get("stubs/server/obrorio/brain.js")), StandardCharsets.UTF_8);
            return brain != null && shadowOf(brain).getLastLoadDataWithBaseURL() != null
                    && shadowOf(brain).getLastLoadDataWithBaseURL().data.contains(script);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the JavaScript interface a WebView was given under that name. */
    private static Object callJs(WebView view, String interfaceName, String method, String... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(interfaceName);
        // Every argument is a String, so the method is looked up by its name and its number of
        // String parameters.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the reflective call reach methods of interface classes that are not public.
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    /** The hidden WebView of the Brain that the SDK built for this test's application. */
    private static WebView brainWebView() throws Exception {
        // Reads the static field instance and then that object's brain field. This gives null
        // until the SDK has made a Brain.
        Object brain = field(Obrorio.class, "brain").get(field(Obrorio.class, "instance").get(null));
        return brain == null ? null : (WebView) field(Brain.class, "webView").get(brain);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField searches only the given class, not its superclasses, so each field must
        // be declared exactly there.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
