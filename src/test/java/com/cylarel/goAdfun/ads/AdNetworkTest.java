/*
 * Starts each ad network's screen from a home row as alice and checks the outcome. For each screen
 * it looks at the store balance, the start log, and the amount screen that follows. The cases are
 * normal play, a double close while crediting, a credit lost offline, ads that are unavailable,
 * and networks that hand over to their own screens. adsAvailable sets static flags on the network
 * classes and StubServer.setOffline changes shared state, so tearDown restores both for later
 * tests. The tests that expect no credit assert 900, the seeded balance.
 */
package com.cylarel.goAdfun.ads;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdFacebookActivity;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.AerServActivity;
import com.cylarel.goAdfun.activity.RhythmOneVideoPlayerActivity;
import com.cylarel.goAdfun.view.GetTokenDialog;
import com.cylarel.goAdfun.view.VideoPlayer;
import com.fyber.requesters.Requester;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.liverail.library.AdView;
import com.tapjoy.Tapjoy;
import com.vungle.publisher.VunglePub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The ad networks' own screens, started from the ad channel rows: the ad plays to its end in the
 * stand-in, the backend logs the start (410) and credits the row's reward (409).
 */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkTest {

    /** Whether the stand-ins of the networks with an "ad not available" branch have an ad. */
    private static void adsAvailable(boolean available) {
        // These are static fields, so the value outlives the test until tearDown sets it back.
        AdView.adsAvailable = available;
        VunglePub.adsAvailable = available;
        Requester.adsAvailable = available;
        Tapjoy.adsAvailable = available;
        ImaSdkFactory.adsAvailable = available;
    }

    @After
    public void tearDown() {
        // Restored after every test, including failed ones, so a later test never starts with ads
        // missing or the store offline.
        adsAvailable(true);
        StubServer.setOffline(false);
    }

    @Test
    public void watchedVideoCreditsTheRowsRewardAndShowsIt() {
        AdfunActivity home = AdChannel.home(true);
        // network, reward of its row, whether its screen sends 410, whether it shows the amount
        Object[][] networks = {
            {"adcolony", 10, true, true}, {"liverail", 6, false, true}, {"vungle", 8, true, true},
            {"appnext", 8, true, true}, {"tapjoy_video", 5, true, true}, {"rhythmone", 6, true, false}};
        // The rows are worked through in order on one home screen, so rewards pile up. For
        // adcolony the expected balance is the previous balance plus 10, and GetTokenActivity must
        // show "10".
        for (Object[] network : networks) {
            String sdk = (String) network[0];
            // Read fresh on each pass because the previous network's reward is already in the
            // balance.
            int expected = AdChannel.balance() + (Integer) network[1];
            Activity screen = AdChannel.start(AdChannel.tap(home, sdk));

            // The balance is asserted right after finishing, so these screens finish only once the
            // credit has landed.
            waitFor(sdk + " credited", () -> screen.isFinishing());
            assertEquals(sdk, expected, AdChannel.balance());
            assertEquals(sdk, network[2], AdChannel.logged(sdk));
            // rhythmone starts no amount screen, so shownAmount gives null for it.
            assertEquals(sdk, (Boolean) network[3] ? String.valueOf(network[1]) : null, AdChannel.shownAmount(screen));
            if ((Boolean) network[3]) {
                // The saved balance is checked only for networks that show an amount.
                assertEquals(sdk, String.valueOf(expected), AdChannel.pref().getPrefValue("PREF_KEY_USER_TOKEN", ""));
            }
        }
    }

    @Test
    public void closeTappedTwiceWhileTheRewardIsCreditedKeepsTheApp() {
        AdfunActivity home = AdChannel.home(true);
        int expected = AdChannel.balance();
        // From a starting balance of 900, the expected total runs 910, 916, 924 and then 929
        // through these four networks.
        Object[][] networks = {{"adcolony", 10}, {"liverail", 6}, {"appnext", 8}, {"tapjoy_video", 5}};
        for (Object[] network : networks) {
            expected += (Integer) network[1];
            ActivityController<Activity> controller = AdChannel.build(AdChannel.tap(home, (String) network[0]));
            // The backend answers only once the screen is gone; the close button shows after 15 s.
            synchronized (StubServer.store()) {
                // While the store is held, the credit request cannot be answered, so the screen is
                // still waiting when it is closed.
                View close = controller.setup().get().findViewById(R.id.sdk_loading_btn_close);
                // Advances the main looper 15 s so the close button becomes active.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                close.performClick();
                close.performClick();
                // The screen is destroyed inside the lock, so the reply arrives only after the
                // screen is gone.
                controller.pause().stop().destroy();
            }

            // Copied into an effectively final local for the lambda.
            int credited = expected;
            waitFor(network[0] + " credited", () -> AdChannel.balance() == credited);
        }
        // Gives the late replies time to be handled; an exception there would fail the test.
        TestSupport.settle("replies handled", 1000);
    }

    @Test
    public void creditLostOnTheWaySaysSoAndCloses() {
        AdfunActivity home = AdChannel.home(true);
        // With the store offline the credit cannot arrive, so each screen must report the failure.
        StubServer.setOffline(true);
        for (String sdk : new String[] {"adcolony", "liverail", "vungle", "appnext", "tapjoy_video"}) {
            Activity screen = AdChannel.start(AdChannel.tap(home, sdk));

            waitFor(sdk + " told", () -> screen.getString(R.string.sdk_earn_failed).equals(TestSupport.popupText()));
            // Pressing the popup's button must finish the screen.
            ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_01).performClick();
            assertTrue(sdk, screen.isFinishing());
        }
        assertEquals(900, AdChannel.balance());
    }

    @Test
    public void unavailableAdSaysTryAgainEarnsNothingAndCloses() {
        adsAvailable(false);
        AdfunActivity home = AdChannel.home(true);
        String tryAgain = home.getString(R.string.sdk_loading_try_again);
        // Each of these networks must close with no credit. All but rhythmone show the try-again
        // toast, and rhythmone shows none.
        for (String sdk : new String[] {"liverail", "vungle", "sponsorpay_video", "tapjoy_video", "rhythmone"}) {
            // Reset per network so the check sees only this screen's toast.
            ShadowToast.reset();
            Activity screen = AdChannel.start(AdChannel.tap(home, sdk));

            waitFor(sdk + " closed", () -> screen.isFinishing());
            assertEquals(sdk, "rhythmone".equals(sdk) ? null : tryAgain, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(900, AdChannel.balance());
    }

    @Test
    public void fyberAndTapjoyHandOverToTheNetworksOwnScreens() {
        AdfunActivity home = AdChannel.home(true);
        for (String sdk : new String[] {"sponsorpay_video", "sponsorpay_wall"}) {
            Activity screen = AdChannel.start(AdChannel.tap(home, sdk));
            // The network's own activity is started for a result some time after setup, so it is
            // polled.
            waitFor(sdk + " ad screen", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult ad = shadowOf(screen).getNextStartedActivityForResult();
            Activity network = AdChannel.start(ad.intent);

            // Feeding the network screen's result code back must finish the starting screen.
            shadowOf(screen).receiveResult(ad.intent, shadowOf(network).getResultCode(), null);
            assertTrue(sdk, screen.isFinishing());
        }
        Activity wall = AdChannel.start(AdChannel.tap(home, "tapjoy_wall"));
        // The tapjoy wall screen finishes by itself.
        waitFor("tapjoy wall closed", () -> wall.isFinishing());

        waitFor("starts logged", () -> AdChannel.logged("sponsorpay_video") && AdChannel.logged("tapjoy_wall"));
        // sponsorpay_video and tapjoy_wall log a start, but sponsorpay_wall does not.
        assertFalse(AdChannel.logged("sponsorpay_wall"));
        // These networks credit through their own servers, not through 409.
        assertEquals(900, AdChannel.balance());
    }

    @Test
    public void screensNothingStartsYetRunWhenShown() {
        // Built directly rather than from a row; the IMA ad must play through and finish the
        // player.
        Activity player = Robolectric.buildActivity(RhythmOneVideoPlayerActivity.class).setup().get();
        waitFor("IMA ad played to its end", player::isFinishing);
        // The Facebook and AerServ screens stay open after setup.
        assertFalse(Robolectric.buildActivity(AdFacebookActivity.class).setup().get().isFinishing());
        Activity aerServ = Robolectric.buildActivity(AerServActivity.class).setup().get();
        assertFalse(aerServ.isFinishing());

        // The dialog shows the amount it was given, and a tap on its layout dismisses it.
        GetTokenDialog dialog = new GetTokenDialog(aerServ, "7");
        dialog.show();
        assertEquals("7", ((TextView) dialog.findViewById(R.id.get_token_text_value)).getText().toString());
        dialog.findViewById(R.id.get_token_layout).performClick();
        assertFalse(dialog.isShowing());

        VideoPlayer video = new VideoPlayer(aerServ);
        // A one-element array lets the anonymous listener record completion.
        boolean[] completed = {false};
        video.addVideoPlayListener(new VideoPlayer.VideoPlayerListener() {
            @Override
            public void onVideoCompleted() {
                completed[0] = true;
            }

            @Override
            public void onError() {
            }
        });
        video.play();
        // Completion is driven by calling the shadow's completion listener with a new MediaPlayer.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(completed[0]);
    }
}
