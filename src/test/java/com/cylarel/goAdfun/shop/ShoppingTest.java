/*
 * Checks the shopping tab for guests and for members. The shop list and guide are open to
 * everyone, while opening a shop or the rebate screen needs a login. A member opens a shop in a
 * browser and reports a purchase through ShopPurchaseActivity. The test drives the date picker and
 * the price check, then reads the stored claim from StubServer.
 */
package com.cylarel.goAdfun.shop;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.ShopPurchaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Shopping rebates: the partner shops, their guide, and reporting a purchase for a rebate. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    @Test
    public void guestSeesShopsAndGuideButMustLogIn() {
        // No logIn call, so the home screen runs as a guest.
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        ListView list = StoreTest.openTab(home, R.id.main_tab_shopping, R.id.shop_listview);
        assertEquals(2, list.getAdapter().getCount());

        // A null row view is enough here, because only the position reaches the click handling.
        list.performItemClick(null, 0, 0);
        assertEquals(home.getString(R.string.common_info_login), ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.shop_rebate_layout).performClick();
        // The guest's tap on the rebate link starts nothing, and getNextStartedActivity returns
        // null.
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.shop_info_layout).performClick();
        assertTrue(TestSupport.popupText().startsWith("Shopping guide"));
    }

    @Test
    public void memberOpensShopAndReportsPurchase() {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        ListView list = StoreTest.openTab(home, R.id.main_tab_shopping, R.id.shop_listview);
        // Position 1 is the second shop, so the browser intent points at shop 2.
        list.performItemClick(null, 1, 1);
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.rewardsite.example/shop/2", shop.getDataString());

        home.findViewById(R.id.shop_rebate_layout).performClick();
        // The purchase screen is built from the intent that the rebate button queued.
        ShopPurchaseActivity report = Robolectric.buildActivity(ShopPurchaseActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Button date = report.findViewById(R.id.shop_purchase_date);
        date.performClick();
        // Idling lets the date picker dialog appear before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month index 0 is shown as "01".
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button shows month, day, then year, joined by hyphens.
        assertEquals("01-05-2026", date.getText().toString());

        // With no price entered, OK shows the not-enough popup and sends nothing.
        report.findViewById(R.id.shop_purchase_btn_ok).performClick();
        assertEquals(report.getString(R.string.shop_purchase_not_enough), TestSupport.popupText());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) report.findViewById(R.id.shop_purchase_edit_price)).setText("25.50");
        report.findViewById(R.id.shop_purchase_btn_ok).performClick();
        waitFor("thank-you popup", () -> report.getString(R.string.shop_purchase_thank).equals(TestSupport.popupText()));
        Store.Rebate claim = StubServer.store().rebates.get(0);
        // The claim records the user's email, the shop's name, the price and the ship date.
        assertEquals("alice@example.com|Amazon|25.5|01-05-2026",
                claim.email + "|" + claim.shopping_id + "|" + claim.price + "|" + claim.ship_date);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_01).performClick();
        // Button 01 on the thank-you popup closes the report screen.
        assertTrue(report.isFinishing());
    }
}
