package com.cylarel.goAdfun;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared steps of the app's tests: a fresh backend, a logged-in member, waiting for replies.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stub backend once and puts its store back to the seed data. */
    public static void freshBackend() {
        StubServer.ensureStarted();
        StubServer.reset();
    }

    /** Marks a member as logged in, the way a successful log-in leaves the preferences. */
    public static void logIn(String email) {
        AdfunPreference pref = new AdfunPreference(RuntimeEnvironment.getApplication());
        pref.setPrefValue("PREF_KEY_AUTO_LOGIN", true);
        pref.setPrefValue("PREF_KEY_LOGIN_TYPE", "A");
        pref.setPrefValue("PREF_KEY_USER_EMAIL", email);
    }

    /**
     * Runs the main looper, with its clock moving as in real time, until the condition holds
     * (replies arrive on background threads).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for the given time, so that replies still on their way are handled. */
    public static void settle(String what, long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(what, () -> System.currentTimeMillis() > end);
    }

    /** The text of the newest CommonPopup, or null when none is showing. */
    public static String popupText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView content = dialog.findViewById(R.id.popup_content_text);
        return content == null || content.getVisibility() != View.VISIBLE ? null : content.getText().toString();
    }
}
