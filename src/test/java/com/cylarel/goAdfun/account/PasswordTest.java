/*
 * Drives the screens for finding the saved e-mail id, resetting and changing the password, and
 * deleting the account. The stub server can be taken offline or made to answer with a page that is
 * not a reply; tearDown switches both off so neither reaches the next test. Server answers are
 * awaited through the popups and views they change, and the store is then read to check what the
 * server kept.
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.ChangePasswordActivity;
import com.cylarel.goAdfun.activity.DeleteAccountActivity;
import com.cylarel.goAdfun.activity.FindEmailIdActivity;
import com.cylarel.goAdfun.activity.FindPasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Finding the e-mail id, resetting, changing the password, and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Before
    public void setUp() {
        AccountSteps.freshDevice();
    }

    @After
    public void tearDown() {
        // Both flags are reset even when a test fails midway.
        StubServer.setOffline(false);
        StubServer.setPortal(false);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void findEmailShowsTheIdSavedOnThisDevice() {
        // No id is saved yet, so the not-found text shows; the screen reads only the local
        // preference, so no wait is needed.
        FindEmailIdActivity none = Robolectric.buildActivity(FindEmailIdActivity.class).setup().get();
        assertEquals(none.getString(R.string.find_email_not_found), text(none, R.id.find_email_list_text));

        prefs().setPrefValue("PREF_KEY_SAVE_ID", "alice@example.com");
        FindEmailIdActivity saved = Robolectric.buildActivity(FindEmailIdActivity.class).setup().get();
        assertEquals("alice@example.com", text(saved, R.id.find_email_list_text));
    }

    @Test
    public void resetPasswordNeedsEmailSurvivesNetworkErrorOrPortalPageAndSetsNewPassword() {
        FindPasswordActivity screen = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        // An empty e-mail is refused by a popup before any request is sent.
        click(screen, R.id.find_pw_ok_btn);
        assertEquals(screen.getString(R.string.find_pw_email_empty), awaitPopup());
        popupOk();

        StubServer.setOffline(true);
        type(screen, R.id.find_pw_email_edit, "alice@example.com");
        click(screen, R.id.find_pw_ok_btn);
        // The test only asks that OK be enabled again after the failed request, so the screen can
        // be used for the next try.
        TestSupport.waitFor("OK usable again", () -> screen.findViewById(R.id.find_pw_ok_btn).isEnabled());

        StubServer.setOffline(false);
        // Online again, but the answer is a page that is not a reply; OK must again come back
        // enabled.
        StubServer.setPortal(true);
        click(screen, R.id.find_pw_ok_btn);
        TestSupport.waitFor("OK usable after a page that is no reply", () -> screen.findViewById(R.id.find_pw_ok_btn).isEnabled());

        StubServer.setPortal(false);
        click(screen, R.id.find_pw_ok_btn);
        TestSupport.waitFor("result shown", () -> screen.findViewById(R.id.find_pw_result_layout).isShown());
        // Only a change away from the seed password is checked, since the new one is not shown to
        // the test.
        assertNotEquals("alice123", StubServer.store().members.get("alice@example.com").passwd);
    }

    @Test
    public void changePasswordTakesCapitalsAndChecksOldOne() {
        TestSupport.logIn("alice@example.com");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The old password is wrong, so the server refuses with its own message and nothing is
        // changed.
        type(screen, R.id.chpw_edit_old_pwd, "alice999");
        // Upper-case letters in the new password must pass the screen's checks.
        type(screen, R.id.chpw_edit_new_pwd, "Secret99");
        type(screen, R.id.chpw_edit_confirm_pwd, "Secret99");
        click(screen, R.id.chpw_btn_update);
        assertEquals("The current password is wrong.", awaitPopup());
        popupOk();

        screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(screen, R.id.chpw_edit_old_pwd, "alice123");
        type(screen, R.id.chpw_edit_new_pwd, "Secret99");
        type(screen, R.id.chpw_edit_confirm_pwd, "Secret99");
        click(screen, R.id.chpw_btn_update);
        assertEquals(screen.getString(R.string.change_password_info_passwrd_update), awaitPopup());
        // The new password is stored exactly as typed, capitals kept.
        assertEquals("Secret99", StubServer.store().members.get("alice@example.com").passwd);
    }

    /**
     * Delete opens a popup with a password field; its title is checked so the password goes into
     * the right dialog, and OK sends it.
     */
    private static void deleteWith(DeleteAccountActivity screen, String password) {
        click(screen, R.id.delete_acc_btn_delete);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.delete_acc_pop_title),
                ((TextView) popup.findViewById(R.id.popup_title_text)).getText().toString());
        ((EditText) popup.findViewById(R.id.popup_findpw_edit)).setText(password);
        popupOk();
    }

    @Test
    public void deleteAccountNeedsPasswordThenLogsOut() {
        TestSupport.logIn("alice@example.com");
        DeleteAccountActivity screen = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        deleteWith(screen, "alice999");
        // The server refuses the wrong password with its message.
        assertEquals("The password is wrong.", awaitPopup());
        popupOk();

        // The right password is given on a fresh screen.
        deleteWith(Robolectric.buildActivity(DeleteAccountActivity.class).setup().get(), "alice123");
        awaitScreen(AdfunActivity.class);
        // The member is removed from the store, and the device is logged out: auto-login off and
        // the saved e-mail cleared.
        assertNull(StubServer.store().members.get("alice@example.com"));
        assertFalse(prefs().getPrefValue("PREF_KEY_AUTO_LOGIN", true));
        assertEquals("", prefs().getPrefValue("PREF_KEY_USER_EMAIL", ""));
    }
}
