/*
 * Checks what the home screen's ad rows show and do, using the shared AdChannel steps. The house
 * ad with id 501 must show its title, name, token count and an image that loads later. A
 * logged-out tap must start nothing and show the log-in toast. The fblike and app_review rows
 * start view intents. The fblike row credits 20 tokens once, taking 900 to 920, and a second tap
 * only brings the already-rewarded popup.
 */
package com.cylarel.goAdfun.ads;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The ad channel's rows: house ads, the log-in notice, and the rows that open the browser. */
@RunWith(RobolectricTestRunner.class)
public class AdChannelRowsTest {

    /**
     * Reads a text view from a bound row as a plain string.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void houseAdRowShowsImageNameAndTokens() {
        AdfunActivity home = AdChannel.home(false);
        // The house row is found by its ads_id, so the test does not depend on row order.
        View row = AdChannel.row(home, AdChannel.position(home, item -> "501".equals(item.ads_id)));

        assertEquals(View.VISIBLE, row.findViewById(R.id.item_house_layout).getVisibility());
        assertEquals("Invite your friends", text(row, R.id.item_house_title_text));
        assertEquals("goAdfun", text(row, R.id.item_house_name_text));
        assertEquals("3", text(row, R.id.item_house_token_text));
        ImageView image = row.findViewById(R.id.item_house_ad_image);
        // The image is set only after it loads, so it is polled.
        waitFor("house ad image", () -> image.getDrawable() != null);
    }

    @Test
    public void loggedOutTapShowsTheLogInNotice() {
        AdfunActivity home = AdChannel.home(false);

        // A null intent means the tap started no screen.
        assertNull(AdChannel.tap(home, "adcolony"));
        assertEquals(home.getString(R.string.common_info_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fbLikeCreditsOnceAndAppReviewOpensTheStore() {
        AdfunActivity home = AdChannel.home(true);
        Intent page = AdChannel.tap(home, "fblike");
        assertEquals("http://www.rewardsite.example/fbLike.aspx", page.getDataString());
        // The credit arrives after the page is opened, so the saved balance is polled before the
        // store's 920 is checked.
        waitFor("balance kept", () -> "920".equals(AdChannel.pref().getPrefValue("PREF_KEY_USER_TOKEN", "")));
        assertEquals(920, AdChannel.balance());

        // The second like leaves the balance at 920.
        AdChannel.tap(home, "fblike");
        waitFor("already rewarded", () -> "You have already been rewarded for liking us.".equals(TestSupport.popupText()));
        assertEquals(920, AdChannel.balance());

        // app_review opens the Play store page for the app's own package.
        Intent store = AdChannel.tap(home, "app_review");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.cylarel.goAdfun", store.getDataString());
    }
}
