/*
 * Drives the e-mail and Facebook log-in screens and the nickname screen against the stub backend.
 * Robolectric only records the screens an activity starts, so the tests read the next intent with
 * awaitScreen and build the nickname screen themselves from it. Each test checks where the flow
 * goes and what it leaves behind in the preferences and in the server's store.
 */
package com.cylarel.goAdfun.account;

import static com.cylarel.goAdfun.account.AccountSteps.awaitPopup;
import static com.cylarel.goAdfun.account.AccountSteps.awaitScreen;
import static com.cylarel.goAdfun.account.AccountSteps.click;
import static com.cylarel.goAdfun.account.AccountSteps.popupOk;
import static com.cylarel.goAdfun.account.AccountSteps.prefs;
import static com.cylarel.goAdfun.account.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.LoginAdfunActivity;
import com.cylarel.goAdfun.activity.NicknameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** E-mail and Facebook log-in, and choosing a nickname when the server asks for one. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Resets the store and gives the device an Android id before any screen is built.
        AccountSteps.freshDevice();
    }

    private static LoginAdfunActivity loginScreen(Intent intent) {
        // setup runs create, start and resume, so the views are ready to be typed into.
        return Robolectric.buildActivity(LoginAdfunActivity.class, intent).setup().get();
    }

    /** Checks a nickname; the answer's popup must leave the screen open. */
    private static void checkNickname(NicknameActivity nick, String nickname, int answer) {
        type(nick, R.id.nickname_nickname_edit, nickname);
        click(nick, R.id.nickname_nickname_check_btn);
        assertEquals(nick.getString(answer), awaitPopup());
        popupOk();
        // The popup is closed first; isFinishing then shows that neither a usable nor a taken
        // answer ends the screen.
        assertFalse(nick.isFinishing());
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        LoginAdfunActivity login = loginScreen(new Intent());
        // With empty fields the screen refuses by itself with a toast, so nothing is awaited here.
        click(login, R.id.log_adf_login_btn);
        assertEquals(login.getString(R.string.login_error_input_email), ShadowToast.getTextOfLatestToast());

        type(login, R.id.log_adf_email_edit, "alice@example.com");
        type(login, R.id.log_adf_password_edit, "wrong1");
        click(login, R.id.log_adf_login_btn);
        // The server's message is shown word for word in the popup.
        assertEquals("The password is wrong.", awaitPopup());
        // A refused log-in leaves auto-login off.
        assertFalse(prefs().getPrefValue("PREF_KEY_AUTO_LOGIN", false));
    }

    @Test
    public void emailLoginStoresMemberAndGoesHome() {
        // A bid id given to the log-in screen is passed on in the intent that opens home.
        LoginAdfunActivity login = loginScreen(new Intent().putExtra("bid_id", "1001"));
        type(login, R.id.log_adf_email_edit, "alice@example.com");
        type(login, R.id.log_adf_password_edit, "alice123");
        click(login, R.id.log_adf_login_btn);

        assertEquals("1001", awaitScreen(AdfunActivity.class).getStringExtra("bid_id"));
        assertTrue(prefs().getPrefValue("PREF_KEY_AUTO_LOGIN", false));
        assertEquals("alice", prefs().getPrefValue("PREF_KEY_USER_NICKNAME", ""));
        assertEquals("alice@example.com", prefs().getPrefValue("PREF_KEY_SAVE_ID", ""));
        assertTrue(login.isFinishing());
        // The version string the app sends joins the parts without separators: "os_type:android",
        // "os_ver:" plus Build.VERSION.RELEASE, and "app_ver:1".
        assertEquals("os_type:androidos_ver:" + Build.VERSION.RELEASE + "app_ver:1",
                StubServer.store().members.get("alice@example.com").ver_info);
    }

    @Test
    public void memberWithoutNicknameConfirmsOneThenGoesHome() {
        LoginAdfunActivity login = loginScreen(new Intent());
        type(login, R.id.log_adf_email_edit, "carol@example.com");
        type(login, R.id.log_adf_password_edit, "carol123");
        click(login, R.id.log_adf_login_btn);
        // This seeded member has no nickname, so log-in asks for one with type nick_add instead of
        // going home.
        Intent ask = awaitScreen(NicknameActivity.class);
        assertEquals("nick_add", ask.getStringExtra("nick_type"));

        NicknameActivity nick = Robolectric.buildActivity(NicknameActivity.class, ask).setup().get();
        // The name is free in the seed store, so the check answers usable.
        checkNickname(nick, "carolyn", R.string.nickname_usable);
        click(nick, R.id.nickname_ok_btn);

        awaitScreen(AdfunActivity.class);
        Store.Member carol = StubServer.store().members.get("carol@example.com");
        // The server stores the chosen name and sets nick_update_yn to Y.
        assertEquals("carolyn", carol.nick_name);
        assertEquals("Y", carol.nick_update_yn);
    }

    @Test
    public void knownFacebookMemberLogsInAsTypeF() {
        // The Facebook stand-in's profile (stubs/sdk/facebook-profile.json) belongs to a member.
        Store.Member member = StubServer.store().members.remove("bob@example.com");
        member.email = "test.user@example.com";
        StubServer.store().members.put(member.email, member);

        click(loginScreen(new Intent()), R.id.login_adf_facebook_btn);
        awaitScreen(AdfunActivity.class);
        assertTrue(prefs().getPrefValue("PREF_KEY_AUTO_LOGIN", false));
        // A Facebook log-in is stored as login type F, where TestSupport.logIn uses A.
        assertEquals("F", prefs().getPrefValue("PREF_KEY_LOGIN_TYPE", ""));
    }

    @Test
    public void newFacebookUserChoosesFreeNicknameAndIsRegistered() {
        click(loginScreen(new Intent()), R.id.login_adf_facebook_btn);
        Intent ask = awaitScreen(NicknameActivity.class);
        // An e-mail unknown to the store gives nick_reg, a new registration, instead of nick_add.
        assertEquals("nick_reg", ask.getStringExtra("nick_type"));

        NicknameActivity nick = Robolectric.buildActivity(NicknameActivity.class, ask).setup().get();
        // This name belongs to a seeded member, so the check reports it taken and the screen stays
        // open.
        checkNickname(nick, "alice", R.string.nickname_duple);
        type(nick, R.id.nickname_nickname_edit, "tester");
        click(nick, R.id.nickname_ok_btn);

        // Registration ends with its own popup, and home opens only after its OK.
        assertEquals(nick.getString(R.string.popup_text_register_complete), awaitPopup());
        popupOk();
        awaitScreen(AdfunActivity.class);
        Store.Member member = StubServer.store().members.get("test.user@example.com");
        assertEquals("F", member.type);
        assertEquals("tester", member.nick_name);
        // The uid comes from the Facebook profile the log-in read.
        assertEquals("100000000000001", member.facebook_uid);
    }
}
