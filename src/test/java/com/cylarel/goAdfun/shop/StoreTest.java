/*
 * Tests the token store on the home screen. A member with 900 tokens is refused an item costing
 * more than that and buys the first item. The purchase screen pre-fills the profile, saves edited
 * shipping details, asks for confirmation and then charges the balance. A guest is told to log in.
 * Two quick category taps must leave only the last tab's rows. openTab is package-visible and is
 * also used by the scratch and shopping tests.
 */
package com.cylarel.goAdfun.shop;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.StorePurchaseActivity;
import com.cylarel.goAdfun.model.ListItemStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubserver.StubServer;

/** The token store: its categories and guide, and buying an item with shipping details. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    /** The store tab of the home screen, once the balance and the first category have arrived. */
    static ListView openTab(AdfunActivity home, int tab, int list) {
        home.findViewById(tab).performClick();
        // A non-empty adapter shows the list's first reply has arrived. A missing view or an empty
        // adapter keeps the wait going.
        waitFor("list rows", () -> {
            ListView rows = home.findViewById(list);
            return rows != null && rows.getAdapter().getCount() > 0;
        });
        return home.findViewById(list);
    }

    /** Taps the buy button of one store row. */
    private static void tapBuy(ListView list, int position) {
        // getView with a null convertView builds a fresh row, so the buy button can be clicked
        // without the row being on screen.
        list.getAdapter().getView(position, null, list).findViewById(R.id.store_btn).performClick();
    }

    private static String title(ListView list, int position) {
        return ((ListItemStore) list.getAdapter().getItem(position)).title;
    }

    @Test
    public void buyItemWithShippingDetails() {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        TextView balance = home.findViewById(R.id.title_text_token);
        // The list is opened only after the balance arrives, because the buy checks compare prices
        // against it.
        waitFor("balance", () -> "900".equals(balance.getText().toString()));
        ListView list = openTab(home, R.id.main_tab_store, R.id.store_list_listview);
        assertEquals("$10 Gift Card", title(list, 1));

        // Row 1 costs more than 900 tokens, so the tap shows a toast and starts no screen.
        tapBuy(list, 1);
        assertEquals(home.getString(R.string.shop_purchase_not_enough_token), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        tapBuy(list, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Row 0 passes its item id to the purchase screen as a string extra.
        assertEquals("2001", intent.getStringExtra("store_item_id"));
        StorePurchaseActivity buy = Robolectric.buildActivity(StorePurchaseActivity.class, intent).setup().get();
        EditText zip = buy.findViewById(R.id.store_purchase_edit_zip);
        // The zip field is filled from the member's profile once it loads, so the edit below
        // replaces that value.
        waitFor("profile prefill", () -> "62701".equals(zip.getText().toString()));
        zip.setText("62702");
        buy.findViewById(R.id.store_purchase_btn_ok).performClick();

        waitFor("confirm popup", () -> TestSupport.popupText() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("$5 Gift Card", ((TextView) confirm.findViewById(R.id.popup_title_text)).getText().toString());
        // The edited zip is already saved to the member before the purchase is confirmed.
        assertEquals("62702", StubServer.store().members.get("alice@example.com").zipcode);
        confirm.findViewById(R.id.popup_btn_01).performClick();

        waitFor("thank-you popup", () -> buy.getString(R.string.store_purchase_thank).equals(TestSupport.popupText()));
        // 900 less the item's price leaves 400, so the first item costs 500 tokens.
        assertEquals(0, new BigDecimal(400).compareTo(StubServer.store().balance("alice@example.com")));
        assertEquals("62702", StubServer.store().orders.get(0).zipcode);
        // A stock count of 9 shows the order took one unit.
        assertEquals(9, StubServer.store().storeItems.get(0).stock_cnt);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_01).performClick();
        assertEquals(true, buy.isFinishing());
    }

    @Test
    public void missingShippingFieldIsNamedAndNothingSent() {
        TestSupport.logIn("bob@example.com");
        Intent intent = new Intent().putExtra("store_item_id", "2201").putExtra("store_item_title", "goAdfun Mug");
        // The item extras are given directly, so the list and balance checks are skipped.
        Activity buy = Robolectric.buildActivity(StorePurchaseActivity.class, intent).setup().get();
        EditText lname = buy.findViewById(R.id.store_purchase_edit_lname);
        // Waiting for the last name ensures the profile has loaded. The birth field is still
        // empty, so validation fails on it.
        waitFor("profile prefill", () -> "Stone".equals(lname.getText().toString()));

        buy.findViewById(R.id.store_purchase_btn_ok).performClick();
        // The toast joins the error text and the missing field's label with a space.
        assertEquals(buy.getString(R.string.store_purchase_error) + " " + buy.getString(R.string.store_purchase_birth),
                ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.popupText());
        assertEquals(0, StubServer.store().orders.size());
    }

    @Test
    public void categoriesGuideAndQuickTabChanges() {
        // No login, so the buy tap below only shows the login toast.
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        ListView list = openTab(home, R.id.main_tab_store, R.id.store_list_listview);
        tapBuy(list, 0);
        assertEquals(home.getString(R.string.common_info_login), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.store_guide_bt).performClick();
        assertEquals(true, TestSupport.popupText().startsWith("Store guide"));
        ShadowDialog.getLatestDialog().dismiss();

        // Two taps before either reply: only the tab chosen last fills the list, even when the
        // tab left before answers with no rows.
        StubServer.store().storeItems.removeIf(item -> item.category.equals("Payout"));
        home.findViewById(R.id.store_paypal_bt).performClick();
        home.findViewById(R.id.store_coffee_bt).performClick();
        waitFor("items row", () -> list.getAdapter().getCount() > 0 && "goAdfun Mug".equals(title(list, 0)));
        // The extra second lets the slower of the two replies arrive too, so the checks below see
        // the final state.
        TestSupport.settle("both replies", 1000);
        // Only the coffee tab's single item is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertNull(TestSupport.popupText());
        // The empty reply from the tab left first shows neither a popup nor the retry layout.
        assertEquals(View.GONE, home.findViewById(R.id.store_retry_layout).getVisibility());
    }
}
