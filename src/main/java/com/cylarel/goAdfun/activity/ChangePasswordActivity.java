/*
 * Lets a user change their account password. Which panel is shown depends on the saved login type:
 * only type "A" gets the old, new and confirm fields, and any other type sees a panel whose single
 * button closes the screen. The update button runs checkPwd, then reqChangePassword sends the
 * email with the old and new passwords. mServerTaskCallback re-enables the button and either
 * clears the fields and shows a confirmation popup that closes the screen, or shows the server's
 * error message. onDestroy cancels a request still in flight.
 */
package com.cylarel.goAdfun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.CommonPopup;

import java.util.regex.Pattern;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept so onDestroy can cancel the request it started.
     */
    private ServerTask mServerTask;
    private AdfunPreference mPreference;
    private Toast mToast;

    private LinearLayout mLayoutBack;
    private TextView mTextTitle;
    private LinearLayout mLayoutChangePw;
    private LinearLayout mLayoutFb;
    private EditText mEditOldPwd;
    private EditText mEditNewPwd;
    private EditText mEditConfirmPwd;
    private Button mBtnUpdatePwd;
    private Button mBtnFbOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        mPreference = new AdfunPreference(ChangePasswordActivity.this);

        mLayoutBack = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
        mLayoutChangePw = (LinearLayout) findViewById(R.id.chpw_layout);
        mLayoutFb = (LinearLayout) findViewById(R.id.chpw_layout_fb);
        mEditOldPwd = (EditText) findViewById(R.id.chpw_edit_old_pwd);
        mEditNewPwd = (EditText) findViewById(R.id.chpw_edit_new_pwd);
        mEditConfirmPwd = (EditText) findViewById(R.id.chpw_edit_confirm_pwd);
        mBtnUpdatePwd = (Button) findViewById(R.id.chpw_btn_update);
        mBtnFbOk = (Button) findViewById(R.id.chpw_btn_fb_ok);

        mTextTitle.setText(R.string.change_password_title);

        // The empty default sends a missing login type to the else branch.
        if (mPreference.getPrefValue("PREF_KEY_LOGIN_TYPE", "").equals("A")) {
            mLayoutChangePw.setVisibility(View.VISIBLE);
            mLayoutFb.setVisibility(View.GONE);
        } else {
            mLayoutChangePw.setVisibility(View.GONE);
            mLayoutFb.setVisibility(View.VISIBLE);
        }

        // All three fields accept only letters and digits, as registration does.
        mEditOldPwd.setFilters(new InputFilter[]{mFilterAlphaNum});
        mEditNewPwd.setFilters(new InputFilter[]{mFilterAlphaNum});
        mEditConfirmPwd.setFilters(new InputFilter[]{mFilterAlphaNum});

        mLayoutBack.setOnClickListener(this);
        mBtnUpdatePwd.setOnClickListener(this);
        mBtnFbOk.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only the back key plays the slide-down exit animation; closing through the back layout
        // or the OK buttons calls finish() without it.
        overridePendingTransition(0, R.anim.bottom_down);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServerTask != null) {
            // cancel(true) on the AsyncTask allows the running request to be interrupted when the
            // screen is destroyed.
            mServerTask.cancel(true);
            mServerTask = null;
        }
        if (mServerTaskCallback != null) mServerTaskCallback = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_sub_layout_back:
                finish();
                break;
            case R.id.chpw_btn_update:
                if (checkPwd()) {
                    // Disabled while the request runs so it cannot be sent twice; the callback
                    // enables it again on error or completion.
                    mBtnUpdatePwd.setEnabled(false);
                    reqChangePassword();
                }
                break;
            case R.id.chpw_btn_fb_ok:
                finish();
                break;
        }
    }

    /**
     * Checks run in order and only the first failure is reported, e.g. a five-character old
     * password shows the old-password toast even if the other fields are also wrong. Each field
     * needs at least six characters and the new and confirm entries must match exactly; the old
     * password is not compared with the new one.
     */
    public boolean checkPwd() {
        if (mEditOldPwd.getText().length() < 6) {
            showToast(getApplicationContext(), getString(R.string.change_password_info_old_password));
            return false;
        } else if (mEditNewPwd.getText().length() < 6) {
            showToast(getApplicationContext(), getString(R.string.change_password_info_new_password));
            return false;
        } else if (mEditConfirmPwd.getText().length() < 6) {
            showToast(getApplicationContext(), getString(R.string.change_password_info_confirm_password));
            return false;
        } else if (!mEditNewPwd.getText().toString().equals(mEditConfirmPwd.getText().toString())) {
            showToast(getApplicationContext(), getString(R.string.change_password_info_passwrd_not_match));
            return false;
        }

        return true;
    }

    /**
     * The popup's OK button both dismisses it and finishes the activity.
     */
    public void showOKPopup() {
        final CommonPopup popup = new CommonPopup(ChangePasswordActivity.this);
        popup.setContent(getString(R.string.change_password_info_passwrd_update));
        popup.setBtn1Text(getString(R.string.common_ok));
        popup.setBtn1OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

                finish();
            }
        });
        popup.show();
    }

    public void reqChangePassword() {
        LogUtil.d("reqPushOnOff");
        // The task is built with the application context rather than the activity.
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.CHANGE_PWD_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("old_pwd", mEditOldPwd.getText().toString());
        mServerTask.setValue("new_pwd", mEditNewPwd.getText().toString());
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer value) {
        }

        @Override
        public void onError(int msgTaskId, String message) {
            mBtnUpdatePwd.setEnabled(true);
            LogUtil.d("onError");
        }

        @Override
        public void onComplete(int msgTaskId, int position, final BasicResponse response) {
            switch (msgTaskId) {
                case RequestCommand.CHANGE_PWD_REQ:
                    // Re-enabled before the result is checked so the user can retry after the
                    // server refuses the change.
                    mBtnUpdatePwd.setEnabled(true);
                    CommonResponse commonResponse = (CommonResponse) response;
                    // "00" marks success; the fields are emptied before the popup so no password
                    // text remains on screen.
                    if (commonResponse.getResult().equals("00")) {
                        mEditOldPwd.setText("");
                        mEditNewPwd.setText("");
                        mEditConfirmPwd.setText("");
                        showOKPopup();
                    } else {
                        showErrorPopup(commonResponse.getMessage());
                    }
                    break;
            }
        }
    };


    /**
     * Returning "" drops the inserted text and returning null keeps it. The whole inserted chunk
     * is rejected if any character is outside a-z, A-Z and 0-9, so pasting "ab-1" inserts nothing. A
     * deletion passes an empty source, which fails the pattern, but the replacement is "" anyway,
     * so deleting still works.
     */
    private InputFilter mFilterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches()) {

                return "";
            }
            return null;
        }
    };
}
