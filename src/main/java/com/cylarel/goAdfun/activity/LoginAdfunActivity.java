/*
 * Signs a user in with email and password or through Facebook, then sends them to the main screen
 * or a nickname screen. Email login runs checkData and then reqLoginAdfun. Facebook login fetches
 * the profile with a Graph request, saves it to AdfunPreference and calls reqEmailCheck, which may
 * go on to reqRegistration. Every server request is a ServerTask that reports to the shared
 * mServerTaskCallback, which branches on the request code. mBidId comes from the launching intent
 * and is passed as the "bid_id" extra to the sign-up, nickname and main screens.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.network.vo.response.LoginResponse;
import com.cylarel.goAdfun.network.vo.response.RegistrationResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAdfunActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout mLayoutBack;
    private TextView mTextTitle;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Button mLoginBtn;
    private LoginButton mLoginFacebookBtn;
    private LinearLayout mLoginFindEmail;
    private LinearLayout mLoginFindPass;
    private LinearLayout mLoginSign;
    /**
     * Holds only the latest request. Each req method overwrites it, so onDestroy cancels only the
     * most recent one.
     */
    private ServerTask mServerTask;
    /**
     * Routes Facebook login activity results to the callback registered in setFbLoginBtn.
     */
    private CallbackManager mCallbackManager;
    private AdfunPreference mPreference;
    /**
     * Stays null when the launching intent has no "bid_id". It is forwarded unchanged either way.
     */
    private String mBidId;
    /**
     * Filled by checkData and read by reqLoginAdfun. mPasswd is also saved to preferences after a
     * successful login.
     */
    private String mEmail;
    private String mPasswd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setFbLoginBtn runs, because registerCallback needs a manager to attach
        // to.
        mCallbackManager = CallbackManager.Factory.create();
        mPreference = new AdfunPreference(this);

        // When the extra is absent, mBidId keeps its null default.
        if (getIntent().hasExtra("bid_id")) {
            mBidId = getIntent().getStringExtra("bid_id");
        }

        setContentView(R.layout.fragment_login_adfun);

        mLayoutBack = (LinearLayout)findViewById(R.id.common_sub_layout_back);
        mTextTitle = (TextView)findViewById(R.id.common_sub_text_title);
        mEmailEditText = (EditText) findViewById(R.id.log_adf_email_edit);
        mPasswordEditText = (EditText) findViewById(R.id.log_adf_password_edit);
        mLoginBtn = (Button)findViewById(R.id.log_adf_login_btn);
        mLoginFacebookBtn = (LoginButton)findViewById(R.id.login_adf_facebook_btn);
        mLoginFacebookBtn.setHeight(mLoginBtn.getHeight());
        mLoginFindEmail = (LinearLayout) findViewById(R.id.log_adfun_find_email);
        mLoginFindPass = (LinearLayout) findViewById(R.id.log_adfun_find_pass);
        mLoginSign = (LinearLayout) findViewById(R.id.log_adfun_sign);

        mTextTitle.setText(R.string.login_title);
        mEmailEditText.requestFocus();

        mLoginFacebookBtn.setBackgroundColor(getResources().getColor(R.color.com_facebook_blue));
        // Zero resource ids remove the button's default drawables, leaving only the blue
        // background set above.
        mLoginFacebookBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        mLayoutBack.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mLoginFacebookBtn.setOnClickListener(this);
        mLoginFindEmail.setOnClickListener(this);
        mLoginFindPass.setOnClickListener(this);
        mLoginSign.setOnClickListener(this);

        // Runs after the view lookups because it configures mLoginFacebookBtn.
        setFbLoginBtn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is what delivers the Facebook login result. Without it onSuccess, onCancel
        // and onError never fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cancels the in-flight request with interruption and drops references held by this
        // activity.
        super.onDestroy();
        if (mPreference != null) {
            mPreference = null;
        }

        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }

        if (mServerTaskCallback != null) {
            mServerTaskCallback = null;
        }

        if (mCallbackManager != null) {
            mCallbackManager = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The Facebook button has no case here. Its login flow comes from the LoginButton itself
        // together with setFbLoginBtn.
        switch (id) {

            case R.id.common_sub_layout_back :
                finish();
                break;

            case R.id.log_adf_login_btn :
                // reqLoginAdfun reads mEmail and mPasswd, which checkData sets, so the check must
                // come first.
                if (checkData()) {
                    reqLoginAdfun();
                }

                break;

            case R.id.log_adfun_find_email :
                startActivity(new Intent(this, FindEmailIdActivity.class));
                break;

            case R.id.log_adfun_find_pass :
                startActivity(new Intent(this, FindPasswordActivity.class));
                break;

            case R.id.log_adfun_sign :
                // Sign-up receives bid_id, but the find-email and find-password screens do not.
                Intent intent = new Intent(LoginAdfunActivity.this, RegisterActivity.class);
                intent.putExtra("bid_id", mBidId);
                startActivity(intent);
                break;
        }
    }

    /**
     * 페이스북 로그인버튼을 설정한다.
     */
    public void setFbLoginBtn() {

        // These are the permissions asked for at login. The Graph request below reads only id,
        // names and email.
        mLoginFacebookBtn.setReadPermissions(Arrays.asList("public_profile","email","user_birthday","user_friends"));

        mLoginFacebookBtn.registerCallback(mCallbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // Asks for the current user's profile with the new access token. onCompleted runs
                // when the Graph response arrives.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // getString throws JSONException when a key is missing, for example when
                        // no email comes back. The remaining writes are then skipped, no request
                        // is sent and only a stack trace is printed.
                        try {
                            LogUtil.d("id : " + response.getJSONObject().getString("id"));
                            mPreference.setPrefValue("PREF_KEY_USER_FIRST_NAME", response.getJSONObject().getString("first_name"));
                            mPreference.setPrefValue("PREF_KEY_USER_LAST_NAME", response.getJSONObject().getString("last_name"));
                            mPreference.setPrefValue("PREF_KEY_USER_EMAIL", response.getJSONObject().getString("email"));
                            mPreference.setPrefValue("PREF_KEY_USER_FACEBOOK_UID", response.getJSONObject().getString("id"));
                            // The profile picture URL is built from the Facebook id.
                            // reqRegistration later sends it as thumb_url.
                            mPreference.setPrefValue("PREF_KEY_USER_IMAGE_PATH", "http://graph.facebook.com/" + response.getJSONObject().getString("id") + "/picture?type=large");
                            mPreference.setPrefValue("PREF_KEY_USER_PASSWORD", "adfun");
                            // "F" marks a Facebook login, while the email path writes "A".
                            // reqRegistration sends this value as "type".
                            mPreference.setPrefValue("PREF_KEY_LOGIN_TYPE", "F");

                            // An empty result from Utils.getUserEmail shows an error and resets
                            // login preferences. Otherwise the server email check starts.
                            if(Utils.getUserEmail(getApplicationContext()).equals("")) {
                                showErrorPopup(getString(R.string.login_adfun_error_email));
                                Utils.initLoginPreference(getApplicationContext());
                            } else {
                                reqEmailCheck();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Limits the response to the four fields read in onCompleted.
                parameters.putString("fields", "id,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled login is only logged, and the user sees no message.
                LogUtil.d("onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                // Facebook errors are only logged, with no popup or preference change.
                LogUtil.d("onError");
                LogUtil.d("exception : " + exception.toString());
            }
        });
    }

    /**
     * 유효성 체크를 한다.
     */
    public boolean checkData() {

        // Values are not trimmed, so whitespace counts as input. The check stops at the first
        // empty field, so mPasswd is refreshed only when the email is non-empty.
        mEmail = mEmailEditText.getText().toString();

        if(mEmail.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.login_error_input_email, Toast.LENGTH_SHORT).show();
            return false;
        }

        mPasswd = mPasswordEditText.getText().toString();

        if(mPasswd.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.login_error_input_passwd, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * NicknameActivity를 실행한다.
     */
    public void callNicknameActivity() {

        // Opens nickname registration for a new Facebook user. finish() is not called, so this
        // screen stays on the back stack.
        Intent intent = new Intent(getApplicationContext(), NicknameActivity.class);
        intent.putExtra("nick_type", "nick_reg");
        intent.putExtra("nick_facebook_is_new_user", true);
        intent.putExtra("bid_id", mBidId);
        startActivity(intent);
    }

    public void reqLoginAdfun() {

        // Sends the typed credentials with the registration id, device id and version info. The
        // reply comes to mServerTaskCallback under LOGIN_REQ.
        mServerTask = new ServerTask(this, RequestCommand.LOGIN_REQ);
        mServerTask.setValue("user_id", mEmail);
        mServerTask.setValue("passwd", mPasswd);
        mServerTask.setValue("uid", Utils.getRegistrationId(getApplicationContext()));
        mServerTask.setValue("serialno", Utils.getDeviceId(getApplicationContext()));
        mServerTask.setValue("ver_info", Utils.getVerInfo(getApplicationContext()));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    public void reqEmailCheck() {
        // Checks the email saved from the Facebook profile. The reply is handled under
        // EMAIL_CHECK_REQ.
        mServerTask = new ServerTask(this, RequestCommand.EMAIL_CHECK_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    public void reqRegistration() {

        // Unlike the other requests, this one is built with the application context.
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.REGISTRATION_REQ);

        // The list holds the email and then one timestamp string. makeSSID receives both values.
        ArrayList<String> params = new ArrayList<>();
        params.add(Utils.getUserEmail(getApplicationContext()));
        params.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));

        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        // The profile values come from preferences written in the Facebook onSuccess handler.
        // Missing ones are sent as "".
        mServerTask.setValue("fname", mPreference.getPrefValue("PREF_KEY_USER_FIRST_NAME", ""));
        mServerTask.setValue("lname", mPreference.getPrefValue("PREF_KEY_USER_LAST_NAME", ""));
        mServerTask.setValue("uid", Utils.getRegistrationId(getApplicationContext()));
        mServerTask.setValue("serialno", Utils.getDeviceId(getApplicationContext()));
        mServerTask.setValue("type", mPreference.getPrefValue("PREF_KEY_LOGIN_TYPE", ""));
        mServerTask.setValue("thumb_url", mPreference.getPrefValue("PREF_KEY_USER_IMAGE_PATH", ""));
        mServerTask.setValue("facebook_uid", mPreference.getPrefValue("PREF_KEY_USER_FACEBOOK_UID", ""));
        // Reuses the list's last element, so the timestamp sent is the same string given to
        // makeSSID.
        mServerTask.setValue("timestamp", params.get(params.size() - 1));
        mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(params));
        mServerTask.setValue("ver_info", Utils.getVerInfo(getApplicationContext()));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * Shared by all three requests. code tells which request finished, and result is cast to that
     * request's response type.
     */
    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

        @Override
        public void onProgress(Integer value) {

        }

        @Override
        public void onError(int code, String error) {
        }

        @Override
        public void onComplete(int code, int position, BasicResponse result) {

            switch (code) {
                case RequestCommand.LOGIN_REQ :
                    LoginResponse loginResult = (LoginResponse) result;

                    // Any result other than "00" resets login preferences and shows the server's
                    // message.
                    if (loginResult.getResult().equals("00")) {

                        mPreference.setPrefValue("PREF_KEY_AUTO_LOGIN", true);
                        mPreference.setPrefValue("PREF_KEY_LOGIN_TYPE", "A");

                        mPreference.setPrefValue("PREF_KEY_USER_EMAIL", loginResult.getUserEmail());
                        mPreference.setPrefValue("PREF_KEY_SAVE_ID", loginResult.getUserEmail());
                        mPreference.setPrefValue("PREF_KEY_USER_NICKNAME", loginResult.getUserNickname());
                        mPreference.setPrefValue("PREF_KEY_USER_IMAGE_PATH", loginResult.getUserThum());
                        mPreference.setPrefValue("PREF_KEY_USER_PASSWORD", mPasswd);

                        // With the constant first, a null flag does not throw and leads to the
                        // nickname branch.
                        if ("Y".equals(loginResult.getNickUpdateYn())) {
                            Intent intent = new Intent(getApplicationContext(), AdfunActivity.class);
                            // CLEAR_TOP removes activities above an existing AdfunActivity in the
                            // task instead of stacking another.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                    .FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("bid_id", mBidId);
                            startActivity(intent);
                            finish();
                        } else {
                            // Opens nickname editing prefilled with the current nickname. Both
                            // branches close this screen.
                            Intent intent = new Intent(getApplicationContext(), NicknameActivity.class);
                            intent.putExtra("nick_type", "nick_add");
                            intent.putExtra("nickname", loginResult.getUserNickname());
                            intent.putExtra("nick_facebook_is_new_user", false);
                            intent.putExtra("bid_id", mBidId);
                            startActivity(intent);
                            finish();
                        }

                    } else {
                        Utils.initLoginPreference(getApplicationContext());
                        showErrorPopup(loginResult.getMessage());
                    }

                    break;

                case RequestCommand.EMAIL_CHECK_REQ :
                    CommonResponse emailCheckResult = (CommonResponse) result;

                    // "00" opens nickname registration, "01" starts a Facebook registration, and
                    // any other result shows the server message.
                    if(emailCheckResult.getResult().equals("00")) {
                        callNicknameActivity();

                    } else if(emailCheckResult.getResult().equals("01")) {
                        reqRegistration();

                    } else {
                        showErrorPopup(emailCheckResult.getMessage());
                    }
                    break;

                case RequestCommand.REGISTRATION_REQ :
                    RegistrationResponse registrationResult = (RegistrationResponse) result;

                    // On success, auto-login is enabled and the type stays "F". Unlike LOGIN_REQ,
                    // neither branch calls finish(), so this screen remains.
                    if (registrationResult.getResult().equals("00")) {


                        mPreference.setPrefValue("PREF_KEY_AUTO_LOGIN", true);
                        mPreference.setPrefValue("PREF_KEY_LOGIN_TYPE", "F");

                        if ("Y".equals(registrationResult.getNickUpdateYn())) {
                            Intent intent = new Intent(getApplicationContext(), AdfunActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                    .FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("bid_id", mBidId);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), NicknameActivity.class);
                            intent.putExtra("nick_type", "nick_add");
                            intent.putExtra("nickname", registrationResult.getUserNickname());
                            intent.putExtra("nick_facebook_is_new_user", false);
                            intent.putExtra("bid_id", mBidId);
                            startActivity(intent);
                        }
                    } else {
                        // Logs out of the Facebook SDK and resets stored login data before showing
                        // the error.
                        LoginManager.getInstance().logOut();
                        Utils.initLoginPreference(getApplicationContext());
                        showErrorPopup(registrationResult.getMessage());
                    }

                    break;

            }
        }
    };

}
