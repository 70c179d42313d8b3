/*
 * Covers token gifting and the token history with alice logged in against the stub store. The gift
 * flow runs in order: search for a receiver, send an amount, and have that amount refused or
 * moved. The worked numbers are alice's 900 minus 100 giving 800 on screen and in preferences, and
 * bob's 395 plus 100 giving 495 in the store. The history tests count list rows per tab. The last
 * one holds the store's lock so that a tab switch happens before any reply arrives.
 */
package com.cylarel.goAdfun.account;

import static com.cylarel.goAdfun.account.AccountSteps.awaitPopup;
import static com.cylarel.goAdfun.account.AccountSteps.click;
import static com.cylarel.goAdfun.account.AccountSteps.popupOk;
import static com.cylarel.goAdfun.account.AccountSteps.prefs;
import static com.cylarel.goAdfun.account.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.TokenGiftActivity;
import com.cylarel.goAdfun.activity.TokenHistoryListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Gifting tokens to another member, and the token history. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    @Before
    public void setUp() {
        AccountSteps.freshDevice();
        TestSupport.logIn("alice@example.com");
    }

    @Test
    public void giftFindsReceiverRefusesTooMuchAndMovesTokens() {
        // The balance view shows alice's tokens only once a receiver search has answered.
        TokenGiftActivity gift = Robolectric.buildActivity(TokenGiftActivity.class).setup().get();
        TextView balance = gift.findViewById(R.id.token_present_text_token);
        // Searching with an empty nickname field gives the nickname error popup.
        click(gift, R.id.token_present_btn_search);
        assertEquals(gift.getString(R.string.token_gift_error_nick), awaitPopup());
        popupOk();

        type(gift, R.id.token_present_edit_nick, "bob");
        click(gift, R.id.token_present_btn_search);
        // "900" appears once bob's search reply is handled, which also fills in the receiver's
        // nickname.
        TestSupport.waitFor("receiver", () -> "900".equals(balance.getText().toString()));
        assertEquals("bob", ((TextView) gift.findViewById(R.id.token_present_receive_nick)).getText().toString());

        // 1000 is more than alice's 900, so it gets the max-token popup and the screen stays open.
        type(gift, R.id.token_present_eidt_token, "1000");
        click(gift, R.id.token_present_send_btn);
        assertEquals(gift.getString(R.string.token_gift_error_max_token), awaitPopup());
        popupOk();
        assertFalse(gift.isFinishing());

        type(gift, R.id.token_present_eidt_token, "100");
        click(gift, R.id.token_present_send_btn);
        // The send is checked in three places: the screen, the saved preference, and bob's balance
        // in the store.
        assertEquals(gift.getString(R.string.token_gift_toast_send_token), awaitPopup());
        assertEquals("800", balance.getText().toString());
        assertEquals("800", prefs().getPrefValue("PREF_KEY_USER_TOKEN", ""));
        assertEquals("495", StubServer.store().balance("bob@example.com").toPlainString());
        popupOk();
        // Closing the success popup leaves the gift screen open.
        assertFalse(gift.isFinishing());
    }

    @Test
    public void historyShowsTotalAndBothTabs() {
        TokenHistoryListActivity history = Robolectric.buildActivity(TokenHistoryListActivity.class).setup().get();
        ListView rows = history.findViewById(R.id.history_listview);
        // The default tab lists two rows, and the total shown is alice's 900.
        TestSupport.waitFor("token rows", () -> rows.getAdapter().getCount() == 2);
        assertEquals("900", ((TextView) history.findViewById(R.id.history_text_sum)).getText().toString());

        click(history, R.id.history_btn_bid);
        // The bid tab replaces the list with its single row.
        TestSupport.waitFor("bid rows", () -> rows.getAdapter().getCount() == 1);
    }

    @Test
    public void giftRefusesALoneDecimalPoint() {
        TokenGiftActivity gift = Robolectric.buildActivity(TokenGiftActivity.class).setup().get();
        type(gift, R.id.token_present_edit_nick, "bob");
        click(gift, R.id.token_present_btn_search);
        // The receiver is found first, so the refusal that follows can only come from the amount.
        TestSupport.waitFor("receiver", () -> gift.findViewById(R.id.token_present_search_result_layout).isShown());
        type(gift, R.id.token_present_eidt_token, ".");
        click(gift, R.id.token_present_send_btn);
        // A lone decimal point is not a usable amount and gives the token error popup.
        assertEquals(gift.getString(R.string.token_gift_error_token), awaitPopup());
    }

    @Test
    public void historyTabChosenBeforeTheFirstReplyShowsOnlyItsRows() {
        TokenHistoryListActivity history;
        // The store answers one request at a time, so holding it keeps the first reply back.
        synchronized (StubServer.store()) {
            // Both the screen's first request and the tab click happen while the store is locked,
            // so the bid tab is chosen before any reply.
            history = Robolectric.buildActivity(TokenHistoryListActivity.class).setup().get();
            click(history, R.id.history_btn_bid);
        }
        ListView rows = history.findViewById(R.id.history_listview);
        TestSupport.waitFor("bid rows", () -> rows.getAdapter().getCount() >= 1);
        // Waiting a second gives any late reply for the default tab time to replace the list; the
        // count must still be 1.
        TestSupport.settle("late replies", 1000);
        assertEquals(1, rows.getAdapter().getCount());
    }
}
