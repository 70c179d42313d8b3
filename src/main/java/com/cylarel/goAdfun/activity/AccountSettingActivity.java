/*
 * Builds the settings screen: it shows the app version, sends taps on the password,
 * account-deletion, terms and open-source rows to other screens, and keeps a push toggle in step
 * with a local preference and the server. Flipping the toggle writes PREF_KEY_PUSH_ON_OFF first
 * and then sends a PUSH_SET_REQ request, whose reply arrives through the shared
 * mServerTaskCallback field. The newest request is kept in mServerTask so that onDestroy can
 * cancel it.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

public class AccountSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values sent as the allow parameter of the push request: PUSH_ON when the toggle turns on,
     * PUSH_OFF when it turns off.
     */
    private static final String PUSH_ON = "Y";
    private static final String PUSH_OFF = "N";


    private LinearLayout        mLayoutBack;

    private TextView            mTextTitle;
    private RelativeLayout      mLayoutChangePw;
    private RelativeLayout      mLayoutDeleteAcc;
    private TextView            mTextOpenSource;
    private TextView            mSettingTermsAndConditions;
    private TextView            mTextVersion;
    private ToggleButton        mBtnPush;

    private AdfunPreference     mPreference;
    private ServerTask mServerTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);

        mPreference = new AdfunPreference(this);

        mLayoutBack       = (LinearLayout)findViewById(R.id.common_sub_layout_back);
        mTextTitle        = (TextView)findViewById(R.id.common_sub_text_title);
        mLayoutChangePw   = (RelativeLayout)findViewById(R.id.setting_layout_chg_pwd);
        mLayoutDeleteAcc  = (RelativeLayout)findViewById(R.id.setting_layout_delete_account);
        mTextOpenSource   = (TextView)findViewById(R.id.setting_text_opensource);
        mSettingTermsAndConditions = (TextView) findViewById(R.id.setting_terms_and_conditions);
        mTextVersion      = (TextView)findViewById(R.id.setting_text_version);
        mBtnPush          = (ToggleButton)findViewById(R.id.setting_btn_push);

        mTextTitle.setText(R.string.setting_title);

        mLayoutBack.setOnClickListener(this);
        mLayoutChangePw.setOnClickListener(this);
        mLayoutDeleteAcc.setOnClickListener(this);
        mTextOpenSource.setOnClickListener(this);
        mSettingTermsAndConditions.setOnClickListener(this);

        mTextVersion.setText(getString(R.string.setting_version) +
                             "  " + Utils.getStrAppVersionName(getApplicationContext()));

        // Defaults to true, so a user who has never touched the toggle sees push as on.
        boolean isPushOn = mPreference.getPrefValue("PREF_KEY_PUSH_ON_OFF", true);

        // The checked state is set before the listener is attached below, so restoring the saved
        // value does not send a request to the server.
        if(isPushOn) {
            mBtnPush.setChecked(true);
        } else {
            mBtnPush.setChecked(false);
        }

        mBtnPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The preference is written before the request goes out and is not changed by the
                // reply, so the local setting follows the toggle even when the server answers with
                // an error.
                if (isChecked) {
                    mPreference.setPrefValue("PREF_KEY_PUSH_ON_OFF", true);
                    reqPushOnOff(PUSH_ON);
                } else {
                    mPreference.setPrefValue("PREF_KEY_PUSH_ON_OFF", false);
                    reqPushOnOff(PUSH_OFF);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 gives the screen underneath no enter animation, while this one leaves with
        // bottom_down.
        overridePendingTransition(0, R.anim.bottom_down);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the latest request so its callback does not act on a destroyed screen; each
        // toggle replaces mServerTask, so only the newest task is held here.
        if(mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }

        if(mServerTaskCallback != null) {
            mServerTaskCallback = null;
        }
    }


    @Override
    public void onClick(View v) {

        // Read on every tap; the change-password and delete-account rows open only when this
        // auto-login flag is set, and otherwise a login toast is shown.
        boolean isLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false);
        switch (v.getId()) {
            case R.id.common_sub_layout_back:
                finish();
                break;
            case R.id.setting_layout_chg_pwd:

                if(isLogin) {
                    Intent i = new Intent(AccountSettingActivity.this, ChangePasswordActivity.class);
                    startActivity(i);
                } else {
                    showToast(getApplicationContext(), getString(R.string.common_info_login));
                }

                break;
            case R.id.setting_layout_delete_account:

                if(isLogin) {
                    Intent i = new Intent(AccountSettingActivity.this, DeleteAccountActivity.class);
                    startActivity(i);
                } else {
                    showToast(getApplicationContext(), getString(R.string.common_info_login));
                }

                break;

            case R.id.setting_terms_and_conditions:
                Intent intent = new Intent(this, PolicyActivity.class);
                intent.putExtra("IS_HIDE_BUTTON_AGREE", true);
                startActivity(intent);
                break;

            case R.id.setting_text_opensource:
                Intent opensourceIntent = new Intent(AccountSettingActivity.this, OpensourceActivity.class);
                startActivity(opensourceIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the user's email with allow set to Y or N; the thread pool executor lets the task run
     * alongside other AsyncTasks instead of waiting behind them on the serial default.
     */
    public void reqPushOnOff(String beEnable) {
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.PUSH_SET_REQ);

        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("allow", beEnable);

        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);

    }

    /**
     * Handles replies for this screen; only PUSH_SET_REQ is matched, so any other command number
     * falls through the switch and is ignored.
     */
    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback()
    {
        @Override
        public void onProgress(Integer value) {
        }

        @Override
        public void onComplete(int bizSeq, int position, BasicResponse voRes) {

            switch(bizSeq)
            {

                case RequestCommand.PUSH_SET_REQ:
                    CommonResponse commonResponse = (CommonResponse) voRes;
                    mBtnPush.setEnabled(true);
                    // A result other than "00" shows the server's message, but the toggle and the
                    // stored preference stay as the user left them.
                    if(!commonResponse.getResult().equals("00")) {
                        showErrorPopup(commonResponse.getMessage());
                    }
                    break;
            }
        }

        @Override
        public void onError(int bizSeq, String errorMsg) {
            mBtnPush.setEnabled(true);
            LogUtil.d("onError");
        }
    };

}
