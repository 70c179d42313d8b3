package com.cylarel.goAdfun.ads;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.GetTokenActivity;
import com.cylarel.goAdfun.adapter.AdChListAdapter;
import com.cylarel.goAdfun.model.ListItemAds;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Predicate;

import stubserver.StubServer;

/** Steps the ad channel tests share: the home screen's ad rows, a tap on a row, the screens it starts. */
final class AdChannel {
    static final String EMAIL = "alice@example.com";

    private AdChannel() {
    }

    /** Opens home (logged in as alice or logged out) and waits for the ad rows and the advertising id. */
    static AdfunActivity home(boolean loggedIn) {
        TestSupport.freshBackend();
        if (loggedIn) {
            TestSupport.logIn(EMAIL);
        }
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        waitFor("ad rows", () -> adapter(home).getCount() > 0);
        waitFor("advertising id", () -> pref().getPrefValue("PREF_KEY_ADVERTISE_ID", null) != null);
        return home;
    }

    static AdChListAdapter adapter(AdfunActivity home) {
        return (AdChListAdapter) ((ListView) home.findViewById(R.id.ad_ch_listview)).getAdapter();
    }

    /** The position of the first row that satisfies the test. */
    static int position(AdfunActivity home, Predicate<ListItemAds> test) {
        for (int i = 0; i < adapter(home).getCount(); i++) {
            if (test.test(adapter(home).getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    /** The row view the list binds for that position. */
    static View row(AdfunActivity home, int position) {
        return adapter(home).getView(position, null, home.findViewById(R.id.ad_ch_listview));
    }

    /** Taps the image of the named network in its row; gives the screen it started, or null. */
    static Intent tap(AdfunActivity home, String sdkName) {
        int position = position(home, item -> sdkName.equals(item.sdk_name1) || sdkName.equals(item.sdk_name2));
        boolean first = sdkName.equals(adapter(home).getItem(position).sdk_name1);
        row(home, position).findViewById(first ? R.id.item_first_image : R.id.item_second_image).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> build(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T start(Intent intent) {
        return AdChannel.<T>build(intent).setup().get();
    }

    /** The amount GetTokenActivity shows for the screen's next started intent (null if none). */
    static String shownAmount(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        GetTokenActivity shown = start(next);
        return ((TextView) shown.findViewById(R.id.get_token_text_value)).getText().toString();
    }

    static int balance() {
        return StubServer.store().balance(EMAIL).intValue();
    }

    static boolean logged(String sdkName) {
        synchronized (StubServer.store()) {
            return StubServer.store().sdkLog.stream().anyMatch(e -> e.startsWith(EMAIL + "|" + sdkName + "|"));
        }
    }

    static AdfunPreference pref() {
        return new AdfunPreference(RuntimeEnvironment.getApplication());
    }
}
