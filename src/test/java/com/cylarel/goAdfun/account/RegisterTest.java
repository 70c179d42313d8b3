/*
 * Drives the registration screen under Robolectric against the stub backend and checks both the
 * screen's reactions and what lands in the stub store. Each test gets a freshDevice and a newly
 * built RegisterActivity. The AccountSteps helpers type, click and then wait for a popup or the
 * next started screen. The first test walks the terms link, the nickname check, a full form with a
 * promo code and the arrival on home. The others check refusals for a taken nickname, an already
 * registered address, and an address missing its name or its own domain.
 */
package com.cylarel.goAdfun.account;

import static com.cylarel.goAdfun.account.AccountSteps.awaitPopup;
import static com.cylarel.goAdfun.account.AccountSteps.awaitScreen;
import static com.cylarel.goAdfun.account.AccountSteps.click;
import static com.cylarel.goAdfun.account.AccountSteps.nextScreen;
import static com.cylarel.goAdfun.account.AccountSteps.popupOk;
import static com.cylarel.goAdfun.account.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.PolicyActivity;
import com.cylarel.goAdfun.activity.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Signing up with an e-mail: nickname check, terms, registration and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Rebuilt by setUp before every test, so no field text or popup carries over from an earlier
     * test's screen.
     */
    private RegisterActivity mScreen;

    @Before
    public void setUp() {
        // Runs before the activity is built, so the screen starts from the state freshDevice
        // leaves.
        AccountSteps.freshDevice();
        mScreen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /**
     * Blocks until a popup appears; callers then read its text with TestSupport.popupText and
     * dismiss it with popupOk.
     */
    private void checkNickname(String nickname) {
        type(mScreen, R.id.reg_nickname_edit, nickname);
        click(mScreen, R.id.reg_nickname_check);
        awaitPopup();
    }

    /**
     * Fills every field the register button reads except the promo code and any own domain. The
     * password and its confirmation match, so a mismatch never causes the refusal a test looks
     * for. emailName is only the part before the domain.
     */
    private void fillForm(String nickname, String emailName) {
        type(mScreen, R.id.reg_nickname_edit, nickname);
        type(mScreen, R.id.reg_first_nam_edit, "Dave");
        type(mScreen, R.id.reg_last_name_edit, "Moss");
        type(mScreen, R.id.reg_email_edit, emailName);
        type(mScreen, R.id.reg_password_edit, "Dave1234");
        type(mScreen, R.id.reg_confirm_password_edit, "Dave1234");
    }

    @Test
    public void registrationCreatesMemberWithPromoAndGoesHome() {
        // The terms text starts PolicyActivity and nextScreen consumes that intent, while mScreen
        // stays the screen the test keeps driving.
        click(mScreen, R.id.reg_term_text);
        nextScreen(PolicyActivity.class);

        checkNickname("dave1");
        assertEquals(mScreen.getString(R.string.register_error_usable_nickname), TestSupport.popupText());
        popupOk();
        // Dismissing the usable-nickname popup must leave the register screen open for the form.
        assertFalse(mScreen.isFinishing());

        fillForm("dave1", "dave");
        type(mScreen, R.id.register_edit_promo_code, "FRIEND7");
        click(mScreen, R.id.reg_register_btn);

        awaitScreen(AdfunActivity.class);
        Store.Member dave = StubServer.store().members.get("dave@gmail.com");
        assertEquals("dave1", dave.nick_name);
        assertEquals("Dave1234", dave.passwd);
        assertEquals("FRIEND7", dave.ref_info);
    }

    @Test
    public void takenNicknameAndRegisteredEmailAreRefused() {
        checkNickname("alice");
        assertEquals(mScreen.getString(R.string.register_error_used_nickname), TestSupport.popupText());
        popupOk();
        assertFalse(mScreen.isFinishing());
        // A taken nickname also empties the nickname field.
        assertEquals("", ((EditText) mScreen.findViewById(R.id.reg_nickname_edit)).getText().toString());

        fillForm("newbie", "alice");
        Spinner domains = mScreen.findViewById(R.id.reg_email_spinner);
        // Choosing the spinner's last entry reveals the own-domain field, which only becomes
        // visible later, hence the wait before typing into it.
        domains.setSelection(domains.getCount() - 1);
        TestSupport.waitFor("own domain field",
                () -> mScreen.findViewById(R.id.reg_email_domain_edit).getVisibility() == View.VISIBLE);
        type(mScreen, R.id.reg_email_domain_edit, "example.com");
        click(mScreen, R.id.reg_register_btn);

        // The refusal comes back from the backend as a toast, so it is polled for.
        TestSupport.waitFor("refusal", () -> "This e-mail is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        // The store still holds its 3 members, so the refused address added none.
        assertEquals(3, StubServer.store().members.size());
    }

    @Test
    public void emailWithoutNameOrDomainIsRefused() {
        fillForm("newbie", "");
        click(mScreen, R.id.reg_register_btn);
        // An empty name is refused at once, without the backend, so the toast is asserted without
        // waiting.
        assertEquals(mScreen.getString(R.string.register_error_input_email), ShadowToast.getTextOfLatestToast());

        // Cleared so the next assertion cannot pass on the toast left by the first refusal.
        ShadowToast.reset();
        type(mScreen, R.id.reg_email_edit, "dave.moss");
        Spinner domains = mScreen.findViewById(R.id.reg_email_spinner);
        domains.setSelection(domains.getCount() - 1);
        TestSupport.waitFor("own domain field",
                () -> mScreen.findViewById(R.id.reg_email_domain_edit).getVisibility() == View.VISIBLE);
        // This time there is a name but the own-domain field stays empty, which must give the same
        // refusal.
        click(mScreen, R.id.reg_register_btn);
        assertEquals(mScreen.getString(R.string.register_error_input_email), ShadowToast.getTextOfLatestToast());
    }
}
