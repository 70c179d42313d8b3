package com.cylarel.goAdfun.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on the account screens: type, tap, answer a popup, see the next screen. */
final class AccountSteps {

    private AccountSteps() {
    }

    /** A fresh backend, on a device that has an Android id as every real one does. */
    static void freshDevice() {
        TestSupport.freshBackend();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for a popup and returns its text. */
    static String awaitPopup() {
        TestSupport.waitFor("a popup", () -> TestSupport.popupText() != null);
        return TestSupport.popupText();
    }

    static void popupOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_01).performClick();
    }

    /** The next screen started, checked to be the given one. */
    static Intent nextScreen(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    static Intent awaitScreen(Class<?> screen) {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(screen.getSimpleName(),
                () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static AdfunPreference prefs() {
        return new AdfunPreference(RuntimeEnvironment.getApplication());
    }
}
