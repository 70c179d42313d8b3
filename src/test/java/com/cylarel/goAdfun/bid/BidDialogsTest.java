/*
 * Drives the bid screen's dialogs and the two standalone screens against the reseeded stub server:
 * it types on the pad, scrolls paged lists and sends comments. Results are read back from the
 * views and from the server's Store (balances, comments, members), with waitFor covering replies
 * that arrive asynchronously. The bid and writeComment helpers are shared between tests.
 * writeComment takes any view root, so it serves both the comment dialog and CommentListActivity.
 */
package com.cylarel.goAdfun.bid;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.BidDetailActivity;
import com.cylarel.goAdfun.activity.BidPadActivity;
import com.cylarel.goAdfun.activity.CommentListActivity;
import com.cylarel.goAdfun.activity.LoginAdfunActivity;
import com.cylarel.goAdfun.model.ListItemComment;
import com.cylarel.goAdfun.view.AllBidDialog;
import com.cylarel.goAdfun.view.BidPadDialog;
import com.cylarel.goAdfun.view.CommentDialog;
import com.cylarel.goAdfun.view.CommonPopup;
import com.cylarel.goAdfun.view.MyBidDialog;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The dialogs of the bid screen (bid pad, my bids, all bids, comments) and the two screens that
 * do the same jobs when started with their extras (BidPadActivity, CommentListActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class BidDialogsTest {

    @Before
    public void setUp() {
        // Reseeds the store before each test, so the starting balances and the two seeded comments
        // that the tests count from hold every time.
        TestSupport.freshBackend();
    }

    private static String balance(String email) {
        // stripTrailingZeros followed by toPlainString turns 888.00 into "888". It also keeps 900
        // as "900" instead of the exponent form 9E+2 that stripTrailingZeros alone produces.
        return StubServer.store().balance(email).stripTrailingZeros().toPlainString();
    }

    /** Types the digits on the pad in view and taps bid. */
    private static void bid(Dialog pad, int... digits) {
        // Only the digits 0 to 3 have keys here. Passing a larger digit throws
        // ArrayIndexOutOfBoundsException.
        int[] keys = {R.id.pad_btn_00, R.id.pad_btn_01, R.id.pad_btn_02, R.id.pad_btn_03};
        StringBuilder typed = new StringBuilder();
        for (int digit : digits) {
            pad.findViewById(keys[digit]).performClick();
            // Each tapped digit is recorded so the pad's price text can be compared with what was
            // typed. With no digits, the expected price text is empty.
            typed.append(digit);
        }
        assertEquals(typed.toString(), ((TextView) pad.findViewById(R.id.pad_price_text)).getText().toString());
        pad.findViewById(R.id.pad_btn_bid).performClick();
    }

    @Test
    public void bidTakesTokensAndShowsMyBids() {
        TestSupport.logIn("alice@example.com");
        BidDetailActivity bid = BidSupport.openBid("1001");
        bid.findViewById(R.id.bid_detail_bidding_btn).performClick();
        Dialog pad = BidSupport.dialog(BidPadDialog.class);
        // Bids 12 tokens, which takes the balance from 900 to 888.
        bid(pad, 1, 2);

        // A successful bid must bring up the my-bids dialog, listing that one bid.
        ListView mine = BidSupport.dialog(MyBidDialog.class).findViewById(R.id.bid_my_listview);
        waitFor("my bid", () -> mine.getAdapter().getCount() == 1);
        assertEquals("888", balance("alice@example.com"));
        TextView token = bid.findViewById(R.id.title_text_token);
        waitFor("balance", () -> "888".equals(token.getText().toString()));
    }

    @Test
    public void refusedBidsShowTheServerMessage() {
        BidDetailActivity bid = BidSupport.openBid("1001");
        bid.findViewById(R.id.bid_detail_bidding_btn).performClick();
        // With no one logged in, tapping bid shows a popup. Its first button starts the login
        // screen and passes it the bid id.
        BidSupport.dialog(CommonPopup.class).findViewById(R.id.popup_btn_01).performClick();
        Intent login = shadowOf(bid).getNextStartedActivity();
        assertEquals(LoginAdfunActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("1001", login.getStringExtra("bid_id"));

        TestSupport.logIn("carol@example.com");
        bid.findViewById(R.id.bid_detail_bidding_btn).performClick();
        Dialog pad = BidSupport.dialog(BidPadDialog.class);
        // An empty price is refused on the device with a toast.
        bid(pad);
        assertEquals(bid.getString(R.string.bid_text_input_price), ShadowToast.getTextOfLatestToast());

        // A bid of 20 tokens is more than this member holds, so the server refuses it.
        bid(pad, 2, 0);
        waitFor("balance refusal", () -> "You do not have enough tokens.".equals(TestSupport.popupText()));
        // Raises the minimum on the store's first bid, the one opened here, to 5, so that a bid of
        // 3 breaks the rule.
        StubServer.store().bids.get(0).min_token = new BigDecimal("5");
        bid(pad, 3);
        waitFor("rule refusal", () -> "The lowest bid is 5 token(s).".equals(TestSupport.popupText()));
        // Neither refused bid took tokens, so the balance is still 10.
        assertEquals("10", balance("carol@example.com"));
    }

    private static void addPosts(String email, int count) {
        for (int i = 0; i < count; i++) {
            Store.BidPost post = new Store.BidPost();
            post.bid_id = "1001";
            post.email = email;
            // The nick name is the part of the e-mail before the '@'. An address without '@' would
            // make substring throw.
            post.nick_name = email.substring(0, email.indexOf('@'));
            post.post_token = BigDecimal.ONE;
            post.reg_date = "2026-11-05 10:00:00";
            StubServer.store().bidPosts.add(post);
        }
    }

    @Test
    public void myAndAllBidsPageThroughLongLists() {
        // The expected totals, 107 for all bids and 102 for this member's bids, each include one
        // post already in the store beyond the 101 and 5 added here.
        addPosts("bob@example.com", 101);
        addPosts("alice@example.com", 5);
        TestSupport.logIn("bob@example.com");
        BidDetailActivity bid = BidSupport.openBid("1001");

        bid.findViewById(R.id.bid_all_btn).performClick();
        Dialog all = BidSupport.dialog(AllBidDialog.class);
        BidSupport.pageToEnd(all.findViewById(R.id.bid_all_listview), 100, 107);
        all.findViewById(R.id.bid_all_close_btn).performClick();

        bid.findViewById(R.id.bid_my_btn).performClick();
        BidSupport.pageToEnd(BidSupport.dialog(MyBidDialog.class).findViewById(R.id.bid_my_listview), 100, 102);
    }

    @Test
    public void commentsListAndWriteRefusingEmptyOnes() {
        TestSupport.logIn("alice@example.com");
        BidDetailActivity bid = BidSupport.openBid("1001");
        bid.findViewById(R.id.bid_detail_comment_btn).performClick();
        Dialog comments = BidSupport.dialog(CommentDialog.class);
        writeComment(comments.getWindow().getDecorView());
        // The error toast from the empty send is still the latest one after the later successful
        // send, so a successful write shows no toast of its own.
        assertEquals(bid.getString(R.string.comment_edit_error), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the two seeded comments, sends an empty one, then writes one and sees it listed. */
    private static void writeComment(View screen) {
        ListView list = screen.findViewById(R.id.comment_list);
        // The seeded backend holds two comments on this bid.
        waitFor("comments", () -> list.getAdapter().getCount() == 2);
        // The edit box is still empty at this point, so this first send must be refused.
        screen.findViewById(R.id.comment_list_send).performClick();
        ((EditText) screen.findViewById(R.id.comment_list_edit)).setText("Count me in");
        screen.findViewById(R.id.comment_list_send).performClick();
        waitFor("new comment", () -> list.getAdapter().getCount() == 3);
        assertEquals("Count me in", ((ListItemComment) list.getAdapter().getItem(2)).comment);
        // The new comment is also third in the store and is recorded under the logged-in member.
        assertEquals("alice@example.com", StubServer.store().comments.get(2).email);
    }

    @Test
    public void bidPadScreenPostsTheBidFromItsExtras() {
        TestSupport.logIn("alice@example.com");
        // use_point is passed as an int extra, unlike the other extras, which are strings.
        Intent intent = new Intent().putExtra("bid_id", "1001").putExtra("maxbid", "500").putExtra("use_point", 2);
        BidPadActivity pad = Robolectric.buildActivity(BidPadActivity.class, intent).setup().get();
        // Tapping key 3 bids 3 tokens, so 900 minus 3 leaves 897, and the pad finishes with
        // RESULT_OK.
        pad.findViewById(R.id.pad_btn_03).performClick();
        pad.findViewById(R.id.pad_btn_bid).performClick();
        waitFor("pad closed", pad::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertEquals("897", balance("alice@example.com"));
    }

    @Test
    public void commentScreenListsAndWritesFromItsExtras() {
        TestSupport.logIn("alice@example.com");
        Intent intent = new Intent().putExtra("contents_id", "1001").putExtra("comment_type", "B");
        CommentListActivity screen = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
        writeComment(screen.getWindow().getDecorView());
        assertEquals(screen.getString(R.string.comment_edit_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentScreenAsksForTheNextPageOnceWhileItLoads() {
        for (int i = 0; i < 150; i++) {
            // Adds the same comment object 150 more times, for 152 in all, which is more than one
            // page of 100.
            StubServer.store().comments.add(StubServer.store().comments.get(0));
        }
        Intent intent = new Intent().putExtra("contents_id", "1001").putExtra("comment_type", "B");
        CommentListActivity screen = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.comment_list);
        waitFor("first page", () -> list.getAdapter().getCount() == 100);
        // Scrolls to the last row twice before the next page has arrived. The screen must request
        // that page only once, or the count would go past 152.
        screen.onScroll(list, 99, 1, 100);
        screen.onScroll(list, 99, 1, 100);
        waitFor("next page", () -> list.getAdapter().getCount() >= 152);
        // Gives any duplicate reply time to arrive before the exact count is checked.
        TestSupport.settle("late replies", 1000);
        assertEquals(152, list.getAdapter().getCount());
    }

    @Test
    public void commentsPageOnceAndRefusedWriteEndsItsProgress() {
        Gson gson = new Gson();
        // Each copy is a separate object made by a JSON round trip. The 101 copies plus the two
        // seeded comments make 103.
        String seeded = gson.toJson(StubServer.store().comments.get(0));
        for (int i = 0; i < 101; i++) {
            StubServer.store().comments.add(gson.fromJson(seeded, Store.Comment.class));
        }
        TestSupport.logIn("alice@example.com");
        BidDetailActivity bid = BidSupport.openBid("1001");
        bid.findViewById(R.id.bid_detail_comment_btn).performClick();
        Dialog comments = BidSupport.dialog(CommentDialog.class);
        BidSupport.pageToEnd(comments.findViewById(R.id.comment_list), 100, 103);

        // The account is closed meanwhile: the backend refuses the comment.
        StubServer.store().members.remove("alice@example.com");
        ((EditText) comments.findViewById(R.id.comment_list_edit)).setText("Count me in");
        // The member was removed just before this send, so the server refuses it.
        comments.findViewById(R.id.comment_list_send).performClick();
        waitFor("refusal", () -> "No account uses this e-mail.".equals(TestSupport.popupText()));
        // The progress indicator must also be hidden after a refused send, not only after a
        // successful one.
        assertEquals(View.GONE, comments.findViewById(R.id.comment_list_progress).getVisibility());
    }
}
