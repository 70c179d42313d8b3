/*
 * Exercises the scratch lottery against StubServer's store. A prize row opens ScratchPlayActivity,
 * which shows a video ad first and draws a ticket only after the ad returns RESULT_OK. Scratching
 * past the threshold reveals the result and credits the prize. Touches are synthesized as
 * MotionEvents. WScratchView's cover is sampled as real pixels under native graphics. Some tests
 * set static SDK flags or hold the store's lock, and they reset that state before they return.
 */
package com.cylarel.goAdfun.shop;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdFyberVideoActivity;
import com.cylarel.goAdfun.activity.AdLiverailActivity;
import com.cylarel.goAdfun.activity.AdTapJoyActivity;
import com.cylarel.goAdfun.activity.AdVugleActivity;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.ScratchPlayActivity;
import com.cylarel.goAdfun.model.LotteryItem;
import com.cylarel.goAdfun.view.WScratchView;
import com.fyber.requesters.Requester;
import com.liverail.library.AdView;
import com.tapjoy.Tapjoy;
import com.vungle.publisher.VunglePub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import stubserver.StubServer;

/** The scratch lottery: the prize list, a round after its ad, scratching the card and the win. */
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {

    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    /** Strokes across the card, row by row, over the given share of its height, then lifts. */
    private static void scratch(View card, float share) {
        touch(card, MotionEvent.ACTION_DOWN, 0, 0);
        // Card width and height must already be laid out. At height 0 only row 0 is stroked, and
        // at width 0 each stroke has no length.
        for (int y = 0; y <= card.getHeight() * share; y += 10) {
            touch(card, MotionEvent.ACTION_MOVE, 0, y);
            touch(card, MotionEvent.ACTION_MOVE, card.getWidth(), y);
        }
        touch(card, MotionEvent.ACTION_UP, 0, 0);
    }

    private static void touch(View card, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and meta state 0 means no modifier keys.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void winningCardScratchedPastThreeQuartersIsCredited() {
        // A chance of 1.0 on the first prize makes every drawn ticket a win.
        StubServer.store().lottery.prizes.get(0).chance = 1.0;
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        ListView prizes = StoreTest.openTab(home, R.id.main_tab_scratch, R.id.scratch_list);
        assertEquals("100 Tokens", ((LotteryItem) prizes.getAdapter().getItem(0)).product_name);

        prizes.performItemClick(prizes.getAdapter().getView(0, null, prizes), 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The limit is passed as a string. Starting from 3, one draw leaves the "2" checked below.
        assertEquals("3", intent.getStringExtra("lottery_limit"));
        ScratchPlayActivity play = Robolectric.buildActivity(ScratchPlayActivity.class, intent).setup().get();
        WScratchView card = play.findViewById(R.id.scratch_play_view_scratch);
        // Waiting for a nonzero width as well as the prize ensures layout has run, so the strokes
        // cover the card.
        waitFor("ticket drawn", () -> "100 Tokens".equals(text(play, R.id.scratch_play_text_prize)) && card.getWidth() > 0);
        assertEquals("2", text(play, R.id.scratch_play_text_ticket));
        // The ad shown before the round is logged as a nonincentive vungle earning for the user.
        assertTrue(StubServer.store().earnLog.get(0).startsWith("alice@example.com|vungle|nonincentive|"));

        // Half the card stays below the 75 percent reveal threshold, so the result stays hidden.
        scratch(card, 0.5f);
        assertTrue(card.getScratchedRatio() < 75f);
        assertEquals(View.GONE, play.findViewById(R.id.rl_result_container).getVisibility());
        // Scratching the whole card reveals the win and locks the card so no more scratching
        // counts.
        scratch(card, 1f);
        assertEquals(View.VISIBLE, play.findViewById(R.id.iv_result_win).getVisibility());
        assertFalse(card.isScratchable());
        // The five visible digits are concatenated, and the winning number must appear among them.
        String digits = text(play, R.id.scratch_play_text_number_1) + text(play, R.id.scratch_play_text_number_2)
                + text(play, R.id.scratch_play_text_number_3) + text(play, R.id.scratch_play_text_number_4)
                + text(play, R.id.scratch_play_text_number_5);
        assertTrue(digits.contains(text(play, R.id.scratch_play_text_win_num)));
        // 900 less the 10-token ticket, plus the 100-token prize.
        waitFor("prize credited", () -> new BigDecimal(990).compareTo(StubServer.store().balance("alice@example.com")) == 0);

        // Restart clears the cover at once but keeps the card locked until the next ticket
        // arrives. That ticket drops the count to "1" and unlocks the card.
        play.findViewById(R.id.rl_scratch_play_restart).performClick();
        assertEquals(0f, card.getScratchedRatio(), 0f);
        assertFalse(card.isScratchable());
        waitFor("next ticket", () -> "1".equals(text(play, R.id.scratch_play_text_ticket)));
        assertTrue(card.isScratchable());
    }

    @Test
    public void videoAdFirstThenNoTicketPopupWithCardLocked() {
        TestSupport.logIn("alice@example.com");
        // A limit of "0" means no ticket is left, yet the round still opens with the video ad.
        Intent intent = new Intent().putExtra("lottery_id", "1").putExtra("lottery_limit", "0")
                .putExtra("sdk_name", "vungle").putExtra("is_video_ad", "Y");
        ScratchPlayActivity play = Robolectric.buildActivity(ScratchPlayActivity.class, intent).setup().get();
        Intent ad = shadowOf(play).getNextStartedActivity();
        assertEquals(AdVugleActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("sdk_mode_scratch", ad.getStringExtra("sdk_mode"));

        // Even a finished ad yields only the no-ticket popup.
        shadowOf(play).receiveResult(ad, Activity.RESULT_OK, null);
        assertEquals(play.getString(R.string.scratch_play_no_ticket), TestSupport.popupText());
        // settle waits 1000 ms so any request that was sent would show up in plays or earnLog.
        TestSupport.settle("no request", 1000);
        assertTrue(StubServer.store().plays.isEmpty() && StubServer.store().earnLog.isEmpty());
        WScratchView card = play.findViewById(R.id.scratch_play_view_scratch);
        // The card stays locked, so a full scratch erases nothing.
        scratch(card, 1f);
        assertEquals(0f, card.getScratchedRatio(), 0f);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_01).performClick();
        assertTrue(play.isFinishing());

        // An ad left unfinished ends the round before any play.
        ScratchPlayActivity again = Robolectric.buildActivity(ScratchPlayActivity.class, intent).setup().get();
        // A cancelled ad finishes the play screen at once.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void unavailableVideoAdEndsItsScreenAndTheRoundUnplayed() {
        TestSupport.logIn("alice@example.com");
        // The four availability flags are static and are set in one chained assignment. The
        // finally block restores them so later tests see ads again.
        AdView.adsAvailable = VunglePub.adsAvailable = Requester.adsAvailable = Tapjoy.adsAvailable = false;
        try {
            Object[][] screens = {{"liverail", AdLiverailActivity.class}, {"vungle", AdVugleActivity.class},
                {"sponsorpay_video", AdFyberVideoActivity.class}, {"tapjoy_video", AdTapJoyActivity.class}};
            for (Object[] sdkScreen : screens) {
                String sdk = (String) sdkScreen[0];
                Intent intent = new Intent().putExtra("lottery_id", "1").putExtra("lottery_limit", "3")
                        .putExtra("sdk_name", sdk).putExtra("is_video_ad", "Y");
                ScratchPlayActivity play = Robolectric.buildActivity(ScratchPlayActivity.class, intent).setup().get();
                Intent ad = shadowOf(play).getNextStartedActivity();
                @SuppressWarnings("unchecked")
                Activity screen = Robolectric.buildActivity((Class<Activity>) sdkScreen[1], ad).setup().get();

                assertTrue(sdk, screen.isFinishing());
                assertEquals(sdk, Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
                shadowOf(play).receiveResult(ad, shadowOf(screen).getResultCode(), null);
                assertTrue(sdk, play.isFinishing());
            }
        } finally {
            AdView.adsAvailable = VunglePub.adsAvailable = Requester.adsAvailable = Tapjoy.adsAvailable = true;
        }
        // None of the four SDKs led to a recorded play.
        assertTrue(StubServer.store().plays.isEmpty());
    }

    @Test
    public void leavingWhileTheTicketIsDrawnClosesQuietly() {
        TestSupport.logIn("alice@example.com");
        Intent intent = new Intent().putExtra("lottery_id", "1").putExtra("lottery_limit", "3")
                .putExtra("sdk_name", "vungle").putExtra("is_video_ad", "Y");
        // The controller is kept so the screen can be paused, stopped and destroyed inside the
        // locked block.
        ActivityController<ScratchPlayActivity> controller = Robolectric.buildActivity(ScratchPlayActivity.class, intent).setup();
        ScratchPlayActivity play = controller.get();
        // The backend answers only once the screen is gone.
        synchronized (StubServer.store()) {
            shadowOf(play).receiveResult(shadowOf(play).getNextStartedActivity(), Activity.RESULT_OK, null);
            play.onBackPressed();
            // Button 01 confirms leaving, and the screen is destroyed before the draw reply can
            // arrive.
            ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_01).performClick();
            controller.pause().stop().destroy();
        }

        // Once the lock is released the draw is recorded, and the reply then goes to a destroyed
        // screen. The settle passes only if handling that reply does not throw.
        waitFor("ticket drawn", () -> StubServer.store().plays.size() == 1);
        TestSupport.settle("reply handled", 1000);
    }

    /** What the card shows: the cover's alpha at a point (0 where scratched off). */
    private static int alpha(View card, int x, int y) {
        // The card is drawn into an ARGB_8888 bitmap so each pixel's alpha can be read back.
        Bitmap shot = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(shot));
        return Color.alpha(shot.getPixel(x, y));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchesEraseTheCoverWhereCounted() {
        // The card is created outside any layout and given 100 by 100 bounds so touches land
        // inside it.
        WScratchView card = new WScratchView(Robolectric.setupActivity(Activity.class));
        card.layout(0, 0, 100, 100);
        // A touch before setScratchable is ignored and leaves the ratio at 0.
        touch(card, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(0f, card.getScratchedRatio(), 0f);
        card.setScratchable(true);
        // A single tap at (20,20) clears that point. A stroke from (50,70) to (90,70) clears
        // (70,70). The point (20,80) is never touched and keeps alpha 255.
        touch(card, MotionEvent.ACTION_DOWN, 20, 20);
        touch(card, MotionEvent.ACTION_UP, 20, 20);
        touch(card, MotionEvent.ACTION_DOWN, 50, 70);
        touch(card, MotionEvent.ACTION_MOVE, 90, 70);
        touch(card, MotionEvent.ACTION_UP, 90, 70);
        assertEquals("tap, stroke, untouched", "0 0 255",
                alpha(card, 20, 20) + " " + alpha(card, 70, 70) + " " + alpha(card, 20, 80));
        float ratio = card.getScratchedRatio();
        // The ratio is a percentage, as the 100 after setScratchAll shows. One tap and one short
        // stroke clear between 5 and 20 percent.
        assertTrue(ratio > 5f && ratio < 20f);

        card.setScratchAll(true);
        assertEquals(100f, card.getScratchedRatio(), 0f);
        assertEquals(0, alpha(card, 20, 80));
        // resetView restores the full cover and a ratio of 0.
        card.resetView();
        assertEquals(0f, card.getScratchedRatio(), 0f);
        assertEquals(255, alpha(card, 20, 20));
    }
}
