/*
 * Covers the notice, news and winner screens. Each screen is built directly with Robolectric
 * against the seeded stub server, with a member logged in during setUp. Notice rows are tapped to
 * check which screen they start. When the list was opened from a bid screen, the test checks the
 * result it returns instead. The winner tests grow the store with copies of a closed bid to force
 * a second page, and one of them toggles the offline flag that tearDown resets.
 */
package com.cylarel.goAdfun.bid;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.BidDetailActivity;
import com.cylarel.goAdfun.activity.NewsDetailActivity;
import com.cylarel.goAdfun.activity.NewsListActivity;
import com.cylarel.goAdfun.activity.NotiListActivity;
import com.cylarel.goAdfun.activity.WinnerListActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Notifications (to a bid, to the winners, or back to the bid screen that opened them), news
 * with its badge, and the paged winner list.
 */
@RunWith(RobolectricTestRunner.class)
public class NotiNewsTest {

    @Before
    public void setUp() {
        TestSupport.freshBackend();
        TestSupport.logIn("alice@example.com");
    }

    @After
    public void tearDown() {
        StubServer.setOffline(false);
    }

    /** Alice's notices, newest first: the close of bid 1004 ("E"), then the seeded new bid ("I"). */
    private static NotiListActivity notices(Intent intent) {
        NotiListActivity notices = Robolectric.buildActivity(NotiListActivity.class, intent).setup().get();
        ListView list = notices.findViewById(R.id.noti_listview);
        // Waiting for both seeded notices ensures the row taps that follow land on loaded rows.
        waitFor("notices", () -> list.getAdapter().getCount() == 2);
        return notices;
    }

    private static String startedClass(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // in turn.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void noticeOpensItsBidOrTheWinners() {
        NotiListActivity notices = notices(new Intent());
        // Row 0 is the notice about a closed bid, and tapping it opens the winner list.
        shadowOf((ListView) notices.findViewById(R.id.noti_listview)).performItemClick(0);
        assertEquals(WinnerListActivity.class.getName(), startedClass(notices));

        notices = notices(new Intent());
        shadowOf((ListView) notices.findViewById(R.id.noti_listview)).performItemClick(1);
        Intent bid = shadowOf(notices).getNextStartedActivity();
        assertEquals(BidDetailActivity.class.getName(), bid.getComponent().getClassName());
        // The bid notice passes the bid id together with the image path built from it, the same
        // two extras that BidSupport.openBid sends.
        assertEquals("1001", bid.getStringExtra("bid_id"));
        assertEquals("http://www.media.example/img/bid/1001.png", bid.getStringExtra("img_path"));
    }

    @Test
    public void noticesOpenedFromBidScreenReturnTheChosenBid() {
        BidDetailActivity bid = BidSupport.openBid("1002");
        bid.findViewById(R.id.title_mail_btn).performClick();
        // The mail button's intent is kept so it can later serve as the request when the result is
        // delivered back.
        Intent mail = shadowOf(bid).getNextStartedActivity();
        NotiListActivity notices = notices(mail);
        shadowOf((ListView) notices.findViewById(R.id.noti_listview)).performItemClick(1);
        // When the list is opened from a bid screen, tapping a row sets RESULT_OK instead of
        // starting a screen.
        assertEquals(Activity.RESULT_OK, shadowOf(notices).getResultCode());

        // receiveResult matches this intent to the request the bid screen made and passes it the
        // notice's result intent. The title then changes from bid 1002 to the chosen bid.
        shadowOf(bid).receiveResult(mail, Activity.RESULT_OK, shadowOf(notices).getResultIntent());
        TextView title = bid.findViewById(R.id.bid_detail_title_text);
        waitFor("chosen bid", () -> "Smart Watch".equals(title.getText().toString()));
    }

    @Test
    public void readingNewsClearsTheBadgeAndOpensAnItem() {
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        View badge = home.findViewById(R.id.title_image_news_new);
        // The home screen shows the news badge once its reply arrives.
        waitFor("news badge", () -> badge.getVisibility() == View.VISIBLE);

        NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        ListView list = news.findViewById(R.id.news_listview);
        waitFor("news", () -> list.getAdapter().getCount() == 2);
        // Loading the news list must hide the badge on the home screen that is still alive.
        waitFor("badge cleared", () -> badge.getVisibility() == View.GONE);

        shadowOf(list).performItemClick(0);
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
                shadowOf(news).getNextStartedActivity()).setup().get();
        assertEquals("Daily check-in", ((TextView) detail.findViewById(R.id.common_sub_text_title)).getText().toString());
        assertEquals("2026-11-10 09:00:00", ((TextView) detail.findViewById(R.id.news_detail_text_date)).getText().toString());
    }

    /** 100 more closed bids, so the winner list runs to a second page. */
    private static void addClosedBids() {
        Gson gson = new Gson();
        // Entry 3 of the store's bids is used as the closed bid. The copies get ids 5000 to 5099,
        // which with it make 101 rows: 100 on the first page and 1 on the second.
        Store.Bid closed = StubServer.store().bids.get(3);
        for (int i = 0; i < 100; i++) {
            Store.Bid copy = gson.fromJson(gson.toJson(closed), Store.Bid.class);
            copy.bid_id = String.valueOf(5000 + i);
            StubServer.store().bids.add(copy);
        }
    }

    @Test
    public void winnerListPagesThroughClosedBids() {
        addClosedBids();
        WinnerListActivity winners = Robolectric.buildActivity(WinnerListActivity.class).setup().get();
        BidSupport.pageToEnd(winners.findViewById(R.id.win_listview), 100, 101);
    }

    @Test
    public void winnerListPagesOnAfterAFailedPage() {
        addClosedBids();
        WinnerListActivity winners = Robolectric.buildActivity(WinnerListActivity.class).setup().get();
        ListView list = winners.findViewById(R.id.win_listview);
        waitFor("first page", () -> list.getAdapter().getCount() == 100);
        StubServer.setOffline(true);
        // While offline, this next-page request fails, and the only sign of that is an onError log
        // line.
        winners.onScroll(list, 99, 1, 100);
        waitFor("failed page", () -> ShadowLog.getLogsForTag("goAdfun").stream().anyMatch(log -> "onError".equals(log.msg)));
        StubServer.setOffline(false);
        // A second scroll once back online must request the page again, which shows the failed
        // attempt did not leave paging blocked.
        winners.onScroll(list, 99, 1, 100);
        waitFor("next page", () -> list.getAdapter().getCount() == 101);
    }
}
