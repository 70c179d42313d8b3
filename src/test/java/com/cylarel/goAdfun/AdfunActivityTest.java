/*
 * Drives AdfunActivity under Robolectric against the stub backend, which setUp resets and tearDown
 * brings back online, so an offline or edited store never reaches the next test. Backend replies
 * arrive on background threads and only reach the views when the main looper runs, so every check
 * polls with TestSupport.waitFor instead of asserting at once. The tests cover the logged-in home
 * screen, a bid id handed in the start intent, a forced update, the offline retry and reload path,
 * and screens torn down while their requests are still pending.
 */
package com.cylarel.goAdfun;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.BidDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The program's start: the home screen, its channels, title bar and drawer, and the start-up
 * checks, against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AdfunActivityTest {

    @Before
    public void setUp() {
        // freshBackend starts the server only once and then restores the seed data, so changes
        // such as a raised currVer do not carry over.
        TestSupport.freshBackend();
    }

    @After
    public void tearDown() {
        // Two tests take the server offline; resetting here keeps a failed assert from leaving it
        // offline for the next test.
        StubServer.setOffline(false);
    }

    @Test
    public void startShowsChannelsBalanceBadgesAndDrawer() {
        // The log-in prefs must be set before the activity is built, because start-up reads them
        // to fetch the member's balance and badges.
        TestSupport.logIn("alice@example.com");
        AdfunActivity activity = Robolectric.buildActivity(AdfunActivity.class).setup().get();

        ListView ads = activity.findViewById(R.id.ad_ch_listview);
        waitFor("ad rows", () -> ads.getAdapter().getCount() > 0);
        TextView token = activity.findViewById(R.id.title_text_token);
        // 900 is the seeded balance for this member; the check-in test in ProfileTest starts from
        // the same 900.
        waitFor("balance", () -> "900".equals(token.getText().toString()));
        waitFor("news badge", () -> activity.findViewById(R.id.title_image_news_new).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.main_tab_bid).performClick();
        // The bid tab's list exists only after the tab is shown, so the lookup sits inside the
        // poll and a null view counts as not ready yet.
        waitFor("bid rows", () -> {
            ListView bids = activity.findViewById(R.id.bid_list_listview);
            return bids != null && bids.getAdapter().getCount() > 0;
        });

        activity.findViewById(R.id.title_navigation_btn).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        View menu = activity.findViewById(R.id.main_navigation_drawer);
        // Robolectric draws no frames: computeScroll moves the drawer as each frame would.
        waitFor("drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(menu);
        });
    }

    @Test
    public void bidNamedByLoginOrPushOpensOverHome() {
        // Only the extra is given, with no log-in, and start-up still opens the bid screen over
        // home.
        Intent intent = new Intent().putExtra("bid_id", "1001");
        AdfunActivity activity = Robolectric.buildActivity(AdfunActivity.class, intent).setup().get();

        Intent[] next = new Intent[1];
        // The assignment keeps the intent, because getNextStartedActivity removes it from the
        // queue and a second call would return null.
        waitFor("bid screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BidDetailActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("1001", next[0].getStringExtra("bid_id"));
        assertEquals("", next[0].getStringExtra("img_path"));
        // The start-up run also fills the advertising-id preference; the check only asks that the
        // stored value contain "id".
        assertTrue(new AdfunPreference(activity).getPrefValue("PREF_KEY_ADVERTISE_ID", "").contains("id"));
    }

    @Test
    public void newerVersionRequiredEndsTheApp() {
        // A current version above the app's own, which LoginTest sees sent as app_ver:1, makes
        // start-up show the update popup.
        StubServer.store().currVer = "2.0";
        ActivityController<AdfunActivity> controller = Robolectric.buildActivity(AdfunActivity.class).setup();
        AdfunActivity activity = controller.get();

        waitFor("update popup", () -> TestSupport.popupText() != null);
        assertEquals(activity.getString(R.string.main_update_app), TestSupport.popupText());
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup's button both finishes the activity and starts an ACTION_VIEW intent, which
        // the next lines check.
        popup.findViewById(R.id.popup_btn_01).performClick();
        waitFor("app closed", activity::isFinishing);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }

    @Test
    public void unreachableBackendShowsRetry() {
        // Offline before setup, so the very first channel request fails and the retry button
        // appears.
        StubServer.setOffline(true);
        ActivityController<AdfunActivity> controller = Robolectric.buildActivity(AdfunActivity.class).setup();
        AdfunActivity activity = controller.get();

        View retry = activity.findViewById(R.id.ad_ch_retry);
        waitFor("retry button", () -> retry.isShown());

        // Back online before the tap, so the retried request gets rows.
        StubServer.setOffline(false);
        retry.performClick();
        ListView ads = activity.findViewById(R.id.ad_ch_listview);
        waitFor("ad rows after retry", () -> ads.getAdapter().getCount() > 0);

        // Back from an ad, the reload empties the list the screen shows, so no stale row is tapped.
        StubServer.setOffline(true);
        // Pausing and resuming is what coming back from an ad does; the reload it starts fails,
        // and the count of 0 shows the rows were dropped.
        controller.pause().resume();
        waitFor("retry button after reload", () -> retry.isShown());
        assertEquals(0, ads.getCount());
    }

    @Test
    public void screensLeftBeforeTheirRepliesTakeNoLateReply() {
        TestSupport.logIn("alice@example.com");
        // The backend answers nothing while the test holds its store: the bid and store tabs are
        // left, then the home screen and its drawer closed, with their requests still running.
        synchronized (StubServer.store()) {
            ActivityController<AdfunActivity> controller = Robolectric.buildActivity(AdfunActivity.class).setup();
            for (int tab : new int[] {R.id.main_tab_bid, R.id.main_tab_store, R.id.main_tab_game}) {
                controller.get().findViewById(tab).performClick();
                // Idling after each tap lets the tab start its request before the next tab
                // replaces it.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The activity is destroyed while the server is still held, so every pending request
            // answers only after the screens are gone.
            controller.pause().stop().destroy();
        }
        // settle runs the main looper for 2000 ms once the store is released, so the late replies
        // are delivered to the destroyed screens; the test passes when none of them throws.
        TestSupport.settle("the replies", 2000);
    }
}
