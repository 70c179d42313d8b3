/*
 * Drives the combined video screen through the AdChannel helpers. Each test taps a channel row on
 * the home screen, starts the CombinedAdActivity that the tap produced, and ends its house video
 * by firing the video view's completion listener. Earning is judged by the stub server's balance
 * and sdk log, the stored token preference, and whether the screen starts another activity. The
 * static ad-availability flags on the two partner SDK classes are shared by all tests, so a test
 * that clears them relies on tearDown to restore them.
 */
package com.cylarel.goAdfun.ads;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.aerserv.sdk.AerServSdk;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.CombinedAdActivity;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The combined video channels: partner ads (IMA, AerServ) then the bundled house video; a round
 * with at least one partner ad earns the row's reward (409) when the house video ends.
 */
@RunWith(RobolectricTestRunner.class)
public class CombinedAdTest {

    /**
     * Restores both static flags after every test, because roundWithoutPartnerAdsEarnsNothing
     * turns them off and they would otherwise carry into later tests.
     */
    @After
    public void tearDown() {
        ImaSdkFactory.adsAvailable = true;
        AerServSdk.adsAvailable = true;
    }

    /** Waits for the house video to play, then ends it as the player would. */
    private static void finishHouseVideo(CombinedAdActivity screen) {
        // The house video is taken to be the first child of the root container. If any other view
        // sits there, the cast throws ClassCastException.
        VideoView video = (VideoView) ((ViewGroup) screen.findViewById(R.id.fl_root_container)).getChildAt(0);
        // The completion below is fired only after the shadow reports START, so it always follows
        // a playback that has really begun.
        waitFor("house video playing", () -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START);
        // Robolectric plays no media, so the listener is called directly with a null player. This
        // works only if the listener does not use its argument.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The menu container becoming visible is how every test sees that a round has ended.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_menu_container).getVisibility());
    }

    @Test
    public void roundWithPartnerAdsCreditsTheRowAndShowsIt() {
        AdfunActivity home = AdChannel.home(true);
        // All three rows reuse one home screen. For that reason the expected balance is read again
        // before each round instead of being fixed once.
        for (String sdk : new String[] {"combined_ad", "combined_rhythmone", "combined_aerserv"}) {
            // For example, a balance of 900 gives an expected 912. If that round credits 12, the
            // next row then expects 924.
            int expected = AdChannel.balance() + 12;
            CombinedAdActivity screen = AdChannel.start(AdChannel.tap(home, sdk));
            finishHouseVideo(screen);

            // The credit is detected by the screen starting another activity. The assertions below
            // run only after that has happened.
            waitFor(sdk + " credited", () -> shadowOf(screen).peekNextStartedActivity() != null);
            assertEquals(sdk, "12", AdChannel.shownAmount(screen));
            assertEquals(sdk, expected, AdChannel.balance());
            // The token preference holds the balance as a decimal string, so a balance of 912 must
            // be stored as "912".
            assertEquals(sdk, String.valueOf(expected), AdChannel.pref().getPrefValue("PREF_KEY_USER_TOKEN", ""));
            assertTrue(sdk, AdChannel.logged(sdk));
        }
    }

    @Test
    public void leavingMidRoundStartsNothingMore() {
        AdfunActivity home = AdChannel.home(true);
        // This one intent is used to build both screens below.
        Intent aerServ = AdChannel.tap(home, "combined_aerserv");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // Left while the partner ad loads.
        ActivityController<CombinedAdActivity> left = AdChannel.build(aerServ);
        // Back is tapped while the partner ad is still loading, and only then does the controller
        // run the rest of the lifecycle.
        left.create().start().resume().get().findViewById(R.id.common_sub_layout_back).performClick();
        left.pause().stop().destroy();
        // Idling runs any callbacks the left screen posted. The test fails if one of them starts
        // work on the destroyed screen or crashes.
        looper.idle();

        // Paused in the countdown's last second: the next ad waits for the return.
        ActivityController<CombinedAdActivity> controller = AdChannel.build(aerServ);
        // setup() drives the screen through create, start, resume and visible in one call.
        CombinedAdActivity screen = controller.setup().get();
        finishHouseVideo(screen);
        TextView countdown = screen.findViewById(R.id.tv_count_down);
        // Advances to the countdown's last second. For example, if the text reads 5, idling for 4
        // seconds leaves 1.
        looper.idleFor(Duration.ofSeconds(Integer.parseInt(countdown.getText().toString()) - 1));
        assertEquals("1", countdown.getText().toString());
        controller.pause();
        // The 2 seconds cover the moment the countdown would reach zero. While paused, the menu
        // must stay visible and no next ad may start.
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_menu_container).getVisibility());
        controller.resume();
        // After resume the countdown reads 60 or more, which means the waiting round starts a
        // fresh countdown instead of firing at once.
        assertTrue(Integer.parseInt(countdown.getText().toString()) >= 60);
    }

    @Test
    public void roundWithoutPartnerAdsEarnsNothing() {
        // With neither partner SDK offering ads, the round holds only the house video.
        ImaSdkFactory.adsAvailable = false;
        AerServSdk.adsAvailable = false;
        AdfunActivity home = AdChannel.home(true);
        CombinedAdActivity screen = AdChannel.start(AdChannel.tap(home, "combined_ad"));
        finishHouseVideo(screen);

        // "Show next" logs the next round; any earn of the first round was sent before it.
        screen.findViewById(R.id.btn_show_next).performClick();
        // Two log entries mean both rounds were logged. At that point the balance must still be
        // the seeded 900, and no credit screen may have been started.
        waitFor("next round logged", () -> StubServer.store().sdkLog.size() == 2);
        assertEquals(900, AdChannel.balance());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
