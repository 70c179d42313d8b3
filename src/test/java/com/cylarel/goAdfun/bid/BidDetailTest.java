/*
 * Exercises the bid detail screen against the stub server that setUp reseeds. Tests reach the
 * screen either through the home screen's bid tab or by starting it directly through BidSupport.
 * Server replies arrive asynchronously, so the tests poll view state with waitFor instead of
 * asserting at once. Failure and list-change cases are driven by toggling StubServer's static
 * offline flag or by editing its store, and tearDown clears the flag for later tests.
 */
package com.cylarel.goAdfun.bid;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.BidDetailActivity;
import com.cylarel.goAdfun.activity.GuideActivity;
import com.cylarel.goAdfun.view.BidPadDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;

import stubserver.StubServer;

/**
 * The bid detail screen: opened from the bid list, its info, pager, countdown, balance, badges
 * and drawer, the retry after a failed load, a coming-soon bid, the slide video ad, sharing, and
 * the guides the bid list opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BidDetailTest {

    @Before
    public void setUp() {
        // Each test starts from the seeded backend, which is what makes counts such as the 900
        // balance and the two pager images hold.
        TestSupport.freshBackend();
    }

    @After
    public void tearDown() {
        StubServer.setOffline(false);
    }

    private static AdfunActivity bidChannel() {
        // Builds a fresh home screen through its whole lifecycle. The overload below exists for
        // tests that need the controller itself to pause and resume the screen.
        return bidChannel(Robolectric.buildActivity(AdfunActivity.class).setup());
    }

    private static AdfunActivity bidChannel(ActivityController<AdfunActivity> controller) {
        AdfunActivity home = controller.get();
        home.findViewById(R.id.main_tab_bid).performClick();
        // The null check covers the list view not yet being in the hierarchy right after the tab
        // tap. The count check covers the reply not yet having arrived.
        waitFor("bid rows", () -> {
            ListView bids = home.findViewById(R.id.bid_list_listview);
            return bids != null && bids.getAdapter().getCount() > 0;
        });
        return home;
    }

    @Test
    public void bidRowOpensDetailWithInfoPagerCountdownBalanceBadgesAndDrawer() {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = bidChannel();
        // Tapping the first row should start the detail screen. openBid then builds that screen
        // from the captured intent and waits for its title.
        shadowOf((ListView) home.findViewById(R.id.bid_list_listview)).performItemClick(0);
        BidDetailActivity bid = BidSupport.openBid(shadowOf(home).getNextStartedActivity());

        assertEquals("Smart Watch", ((TextView) bid.findViewById(R.id.bid_detail_title_text)).getText().toString());
        assertEquals("A water-proof smart watch.\nBid tokens to win it.",
                ((TextView) bid.findViewById(R.id.bid_contents_info)).getText().toString());
        // The seeded bid has two images. The retry panel stays hidden because the load succeeded.
        assertEquals(2, ((ViewPager) bid.findViewById(R.id.bid_image_pager)).getAdapter().getCount());
        assertEquals(View.GONE, bid.findViewById(R.id.bid_detail_retry_layout).getVisibility());
        TextView countdown = bid.findViewById(R.id.bid_end_time_text);
        // Accepting either 2 or 3 days keeps the check independent of the exact moment the test
        // runs.
        waitFor("countdown", () -> countdown.getText().toString().matches("[23] Day .* Sec"));
        TextView token = bid.findViewById(R.id.title_text_token);
        waitFor("balance", () -> "900".equals(token.getText().toString()));
        // Both title badges must be visible at the same time.
        waitFor("badges", () -> bid.findViewById(R.id.title_image_noti_new).getVisibility() == View.VISIBLE
                && bid.findViewById(R.id.title_image_news_new).getVisibility() == View.VISIBLE);

        bid.findViewById(R.id.title_navigation_btn).performClick();
        DrawerLayout drawer = bid.findViewById(R.id.bid_drawer_layout);
        // Each poll calls computeScroll to step the drawer's settle animation. Without it,
        // isDrawerOpen may never become true.
        waitFor("drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(bid.findViewById(R.id.bid_navigation_drawer));
        });
    }

    @Test
    public void guidesFromBidListShowHowToAndWinTips() {
        AdfunActivity home = bidChannel();
        home.findViewById(R.id.bid_layout_how_guide).performClick();
        // The guide screen is built from the intent the home screen started, so that intent's
        // extras decide which guide appears.
        GuideActivity how = Robolectric.buildActivity(GuideActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager pager = how.findViewById(R.id.guide_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The bid-style button jumps to the third page, which is index 2 of 3.
        how.findViewById(R.id.guide_btn_bid_style).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Waits until all three pages are attached, because the close button is searched for among
        // them.
        waitFor("last page", () -> pager.getChildCount() == 3);
        View close = null;
        // The last visible close button found is the one kept. If none is visible, close stays
        // null and the click below throws NullPointerException, failing the test.
        for (int i = 0; i < 3; i++) {
            View page = pager.getChildAt(i).findViewById(R.id.guide_close_btn);
            close = page.getVisibility() == View.VISIBLE ? page : close;
        }
        close.performClick();
        assertTrue(how.isFinishing());

        home.findViewById(R.id.bid_layout_win_guide).performClick();
        GuideActivity win = Robolectric.buildActivity(GuideActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The win guide has two pages and hides its winning button.
        assertEquals(2, ((ViewPager) win.findViewById(R.id.guide_pager)).getAdapter().getCount());
        assertEquals(View.GONE, win.findViewById(R.id.guide_btn_winning).getVisibility());
    }

    @Test
    public void failedLoadShowsRetryThatReloads() {
        TestSupport.logIn("alice@example.com");
        // The server goes offline before the screen starts, so the first load fails. startBid
        // returns without waiting for a title.
        StubServer.setOffline(true);
        BidDetailActivity bid = BidSupport.startBid(new Intent().putExtra("bid_id", "1001"));
        View retry = bid.findViewById(R.id.bid_detail_retry);
        waitFor("retry button", retry::isShown);
        // All three bid actions stay hidden while the load has failed, and the test requires them
        // to reappear after a successful retry.
        int[] bidButtons = {R.id.bid_detail_bidding_btn, R.id.bid_all_btn, R.id.bid_my_btn};
        for (int id : bidButtons) {
            assertEquals(View.GONE, bid.findViewById(id).getVisibility());
        }

        StubServer.setOffline(false);
        retry.performClick();
        TextView title = bid.findViewById(R.id.bid_detail_title_text);
        waitFor("bid title", () -> "Smart Watch".equals(title.getText().toString()));
        assertEquals(View.GONE, bid.findViewById(R.id.bid_detail_retry_layout).getVisibility());
        for (int id : bidButtons) {
            assertEquals(View.VISIBLE, bid.findViewById(id).getVisibility());
        }
        // After the retry, the bid button must open the bid pad. dialog() waits for that dialog to
        // show.
        bid.findViewById(R.id.bid_detail_bidding_btn).performClick();
        BidSupport.dialog(BidPadDialog.class);
    }

    @Test
    public void comingSoonBidHidesBidButtons() {
        // The seeded bid 1003 is coming soon. Its label shows, while the bid button and the
        // countdown stay hidden.
        BidDetailActivity bid = BidSupport.openBid("1003");
        assertEquals(View.VISIBLE, bid.findViewById(R.id.bid_comingsoon_text).getVisibility());
        assertEquals(View.GONE, bid.findViewById(R.id.bid_detail_bidding_btn).getVisibility());
        assertEquals(View.GONE, bid.findViewById(R.id.bid_end_time_text).getVisibility());
    }

    @Test
    public void slideVideoAfterTheLastImageCreditsTheMember() {
        TestSupport.logIn("alice@example.com");
        BidDetailActivity bid = BidSupport.openBid("1002");
        ViewPager pager = bid.findViewById(R.id.bid_image_pager);
        assertEquals(2, pager.getAdapter().getCount());

        // Selecting page index 1, the second and last image, starts the slide video that credits
        // the member.
        pager.setCurrentItem(1);
        TextView token = bid.findViewById(R.id.title_text_token);
        waitFor("credited balance", () -> "906".equals(token.getText().toString()));
        // The server confirms the seeded 900 plus a credit of 6. compareTo is used because
        // BigDecimal.equals also compares scale, so 906.00 would not equal 906.
        assertEquals(0, StubServer.store().balance("alice@example.com").compareTo(new BigDecimal("906")));
        // Log entries are pipe-separated and start with the member and the sdk name. Only entry 0
        // is checked, which relies on the fresh store having no earlier entry.
        assertTrue(StubServer.store().sdkLog.get(0).startsWith("alice@example.com|rhythmone|"));
        assertTrue(StubServer.store().earnLog.get(0).startsWith("alice@example.com|rhythmone|slidevideo|"));
    }

    @Test
    public void shareButtonSharesTheBid() {
        BidDetailActivity bid = BidSupport.openBid("1001");
        bid.findViewById(R.id.bid_detail_share_btn).performClick();
        // The only sign that sharing completed is a log line tagged goAdfun whose message is
        // onSuccess.
        waitFor("share done", () -> ShadowLog.getLogsForTag("goAdfun").stream()
                .anyMatch(log -> "onSuccess".equals(log.msg)));
    }

    @Test
    public void slideVideoCreditWithoutItsTokenFieldKeepsTheScreen() {
        TestSupport.logIn("alice@example.com");
        // Makes the store send the earn reply without its token field. The screen must still reach
        // 906 despite that.
        StubServer.store().earnWithoutToken = true;
        BidDetailActivity bid = BidSupport.openBid("1002");
        ((ViewPager) bid.findViewById(R.id.bid_image_pager)).setCurrentItem(1);
        TextView token = bid.findViewById(R.id.title_text_token);
        waitFor("credited balance", () -> "906".equals(token.getText().toString()));
    }

    @Test
    public void bidListBackAfterScrollingWithFewerBidsListed() {
        ActivityController<AdfunActivity> controller = Robolectric.buildActivity(AdfunActivity.class).setup();
        ListView bids = bidChannel(controller).findViewById(R.id.bid_list_listview);
        // Selecting the last row scrolls the list, so the first visible position moves past 0.
        bids.setSelection(bids.getAdapter().getCount() - 1);
        waitFor("scrolled", () -> bids.getFirstVisiblePosition() > 0);

        controller.pause();
        // While the screen is paused, the store drops every bid except 1001. The list reloaded on
        // resume therefore has fewer rows than the scrolled-to position.
        StubServer.store().bids.removeIf(bid -> !bid.bid_id.equals("1001"));
        controller.resume();
        waitFor("the one bid left", () -> bids.getAdapter().getCount() == 1);
        // The retry panel stays hidden, so the shorter list is treated as a normal load and not as
        // a failure.
        assertEquals(View.GONE, controller.get().findViewById(R.id.bid_retry_layout).getVisibility());
    }
}
