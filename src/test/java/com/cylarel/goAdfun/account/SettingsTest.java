/*
 * Checks the account settings screen and the screens it links to, each test starting from
 * freshDevice with alice logged in. The first test reads the version label and flips the push
 * switch until the stub store records "N" for alice. It then presses each link and checks which
 * activity was started. The terms link must pass IS_HIDE_BUTTON_AGREE as true. The second test
 * builds PolicyActivity with that extra itself and checks that the agree button is gone and that
 * the policy, terms and licence texts are filled.
 */
package com.cylarel.goAdfun.account;

import static com.cylarel.goAdfun.account.AccountSteps.click;
import static com.cylarel.goAdfun.account.AccountSteps.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AccountSettingActivity;
import com.cylarel.goAdfun.activity.ChangePasswordActivity;
import com.cylarel.goAdfun.activity.DeleteAccountActivity;
import com.cylarel.goAdfun.activity.OpensourceActivity;
import com.cylarel.goAdfun.activity.PolicyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Account settings: version, push switch, and the screens it links to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AccountSteps.freshDevice();
        TestSupport.logIn("alice@example.com");
    }

    @Test
    public void settingsShowVersionSwitchPushAndOpenTheirScreens() {
        AccountSettingActivity screen = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        assertEquals("Version  1.0", ((TextView) screen.findViewById(R.id.setting_text_version)).getText().toString());

        click(screen, R.id.setting_btn_push);
        // The push change reaches the store only after the screen's request completes, so it is
        // polled rather than asserted.
        TestSupport.waitFor("push off", () -> "N".equals(StubServer.store().members.get("alice@example.com").push));

        // Each click only starts an activity, so the same settings screen serves all four links,
        // and each nextScreen call consumes the intent just started.
        click(screen, R.id.setting_layout_chg_pwd);
        nextScreen(ChangePasswordActivity.class);
        click(screen, R.id.setting_layout_delete_account);
        nextScreen(DeleteAccountActivity.class);
        click(screen, R.id.setting_text_opensource);
        nextScreen(OpensourceActivity.class);
        click(screen, R.id.setting_terms_and_conditions);
        Intent terms = nextScreen(PolicyActivity.class);
        // From settings the policy screen opens for reading only, without its agree button.
        assertTrue(terms.getBooleanExtra("IS_HIDE_BUTTON_AGREE", false));
    }

    @Test
    public void policyAndLicenceScreensShowTheirTexts() {
        Intent terms = new Intent().putExtra("IS_HIDE_BUTTON_AGREE", true);
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, terms).setup().get();
        assertEquals(View.GONE, policy.findViewById(R.id.policy_ok_btn).getVisibility());
        TextView privacy = policy.findViewById(R.id.policy_privacy_textview);
        // The privacy text fills in after setup, so it is polled. The terms text is checked only
        // after that wait.
        TestSupport.waitFor("privacy policy", () -> privacy.getText().length() > 0);
        assertTrue(((TextView) policy.findViewById(R.id.policy_term_textview)).getText().length() > 0);

        OpensourceActivity licences = Robolectric.buildActivity(OpensourceActivity.class).setup().get();
        // The licence text is already set once setup returns, so it is asserted without waiting.
        assertTrue(((TextView) licences.findViewById(R.id.tv_osl_text)).getText().length() > 0);
    }
}
