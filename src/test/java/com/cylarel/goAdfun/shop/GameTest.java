/*
 * Tests the game screens from the Java side. The game-list WebView loads a per-user URL. Its
 * AdfunGame bridge starts GameActivity and shows alerts. GameActivity's AioAd bridge vibrates,
 * alerts, asks to stop and exits. The WebViewClients of both screens keep game URLs in-page and
 * send other sites to a browser. The bridges are fetched through the shadow WebView's registered
 * interfaces and called directly. The main looper is idled after each call so the posted UI work
 * has run before the checks.
 */
package com.cylarel.goAdfun.shop;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.GameActivity;
import com.cylarel.goAdfun.activity.RankingActivity;
import com.cylarel.goAdfun.fragment.GameListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Games: the game list page and its AdfunGame bridge, a game and its AioAd bridge, the ranking
 * screen. Robolectric's WebView runs no page, so the bridges are called as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Used both as the game a bridge opens and as an in-site URL that both web clients load
     * themselves.
     */
    private static final String GAME = "http://games.example:4012/game.aspx?id=1";

    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    private static void idle() {
        // Runs everything queued on the main thread, such as dialogs and activity starts a bridge
        // call posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game tab's page, once the tab is shown. */
    private static WebView gameList(AdfunActivity home) {
        // The game page is created only after its tab is shown, so the lookup waits until the
        // WebView exists.
        home.findViewById(R.id.main_tab_game).performClick();
        waitFor("game page", () -> home.findViewById(R.id.wb_gamelist) != null);
        return home.findViewById(R.id.wb_gamelist);
    }

    @Test
    public void gameListOpensGameAndShowsAlert() {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        WebView page = gameList(home);
        // The list URL carries the logged-in email as user_idx, so this check depends on the logIn
        // call before it.
        assertEquals("http://games.example:4012/index.aspx?user_idx=alice@example.com", shadowOf(page).getLastLoadedUrl());

        GameListFragment.JavaScriptInterface bridge =
                (GameListFragment.JavaScriptInterface) shadowOf(page).getJavascriptInterface("AdfunGame");
        // gameMove starts GameActivity and passes the URL through the game_url extra.
        bridge.gameMove(GAME);
        idle();
        Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(GAME, game.getStringExtra("game_url"));

        bridge.Alert("New high score!");
        idle();
        assertEquals("New high score!", TestSupport.popupText());
    }

    @Test
    public void gameBridgeAlertsVibratesStopsAndExits() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("game_url", GAME)).setup().get();
        WebView page = game.findViewById(R.id.gameWb);
        assertEquals(GAME, shadowOf(page).getLastLoadedUrl());
        GameActivity.JavaScriptInterface bridge =
                (GameActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("AioAd");

        bridge.Vibrator();
        idle();
        // The vibrate call asks the system vibrator for 300 ms.
        assertEquals(300, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
        bridge.Alert("Level 2");
        idle();
        assertEquals("Level 2", TestSupport.popupText());
        // The alert is dismissed so it does not remain beneath the exit popup that follows.
        ShadowDialog.getLatestDialog().dismiss();

        // Gamestop only asks for confirmation. Confirming with button 01 loads
        // javascript:gamestop() into the page, and the screen stays open until Gameexit finishes
        // it.
        bridge.Gamestop();
        idle();
        assertEquals(game.getString(R.string.popup_text_exit_game), TestSupport.popupText());
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_01).performClick();
        assertEquals("javascript:gamestop()", shadowOf(page).getLastLoadedUrl());
        assertFalse(game.isFinishing());
        bridge.Gameexit();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void rankingOpensAndBackCloses() {
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
        // isShown is true only if the banner and all of its parents are visible.
        assertTrue(ranking.findViewById(R.id.cauly_rank_banner).isShown());
        ranking.onBackPressed();
        assertTrue(ranking.isFinishing());
    }

    @Test
    public void gameListAndGameKeepOtherSitesOutOfTheirPages() {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class).setup().get();
        keepsOtherSitesOut(home, gameList(home));
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("game_url", GAME)).setup().get();
        keepsOtherSitesOut(game, game.findViewById(R.id.gameWb));
    }

    /**
     * Both URLs return true, so the WebView never loads either one itself. For the game list, the
     * last loaded URL moves from index.aspx to GAME, which shows the client loaded GAME itself.
     * The other host leaves the page on GAME and is handed to an ACTION_VIEW activity instead.
     */
    private static void keepsOtherSitesOut(Activity screen, WebView page) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, GAME));
        assertEquals(GAME, shadowOf(page).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(page, "http://elsewhere.example/win.html"));
        assertEquals(GAME, shadowOf(page).getLastLoadedUrl());
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://elsewhere.example/win.html", browser.getDataString());
    }
}
