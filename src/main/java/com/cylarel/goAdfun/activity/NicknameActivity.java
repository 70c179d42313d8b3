/*
 * Lets the user pick a nickname, check it with the server, and then either update an existing
 * account or finish registering a new one before opening AdfunActivity. onCreate reads the intent
 * extras into fields, binds the views and wires the listeners. onClick validates the typed text
 * and starts one of three ServerTask requests, and each request reports back to the shared
 * mServerTaskCallback. The callback branches on the request code and updates preferences, popups
 * and navigation. The touched flag and the Facebook-new-user flag together decide whether OK
 * revalidates the field or just resends the nickname that came with the intent.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.network.vo.response.NickCheckResponse;
import com.cylarel.goAdfun.network.vo.response.RegistrationResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.CommonPopup;
import com.cylarel.goAdfun.view.EditTextWatcher;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 닉네임 선택
 */
public class NicknameActivity extends BaseActivity implements View.OnClickListener {
    public static final int REQUEST_CODE_REGISTER = 101;
    /** 닉네임 체크 버튼  */
    private Button mNickCheckBtn;
    /** 확인 버튼  */
    private Button mOkBtn;
    /** 닉네임 체크 결과 고지 레이아웃  */
    private FrameLayout mLayoutBottom;
    /** 닉네임 체크 결과 팝업 */
    private CommonPopup mResultPopup;
    /** 닉네임 입력 */
    private EditText mNicknameEditText;
    /**
     * Explanation text above the input; it is replaced with the nickname_input_info string only
     * for new Facebook users.
     */
    private TextView tvNicknameInputInfo;
    /** 글자수 제한 */
    private EditTextWatcher mTextWatcher;
    /** 닉네임 글자수 제한  */
    public static final int NICKNAME_LENGTH = 12;
    /** 어댑푼 프리퍼런스 */
    private AdfunPreference mPreference;
    /** 타이틀  */
    private TextView mTextTitle;
    /** 백버튼  */
    private LinearLayout mBackBtn;
    /** 인텐트 키 : 비드 번호  */
    private String mBidId;
    /** 인텐트 키 : 닉네임 입력 화면 유형 */
    private String mNickType;
    /** 닉네임 */
    private String mNickname = "";
    /** 네트워크 태스크*/
    private ServerTask mServerTask;
    /** 페이스북 신규 계정 여부 */
    private boolean isFacebookNewUser;
    /** 닉네임 입력 텍스트 변경 여부*/
    private boolean isNickNameEditTextTouched;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_nickname);
        // Preferences are ready before anything else because onClick and every success branch of
        // the callback read or write saved user values through mPreference.
        mPreference = new AdfunPreference(this.getApplicationContext());
        // Extras must be read first: setUpNickNameEditText copies mNickname into the field, and
        // setUpDescriptionTextAndLayoutBottom reads isFacebookNewUser.
        getIntentExtras();
        setUpLayout();
        setUpTopTitleBarName();
        setUpNickNameEditText();
        setUpDescriptionTextAndLayoutBottom();
        setUpButtonOnClickListener();
    }

    /** 인텐트 데이터 가져옴 */
    private void getIntentExtras() {
        // Each extra is read only when present, so a missing key keeps the field's initial value:
        // mNickname keeps its initializer, isFacebookNewUser stays false, and mBidId and mNickType
        // stay null.
        if (getIntent().hasExtra("bid_id")) {
            mBidId = getIntent().getStringExtra("bid_id");
        }
        if (getIntent().hasExtra("nick_type")) {
            mNickType = getIntent().getStringExtra("nick_type");
        }
        if (getIntent().hasExtra("nick_facebook_is_new_user")) {
            isFacebookNewUser = getIntent().getBooleanExtra("nick_facebook_is_new_user", false);
        }
        if (getIntent().hasExtra("nickname")) {
            mNickname = getIntent().getStringExtra("nickname");
        }
    }

    /** 레이아웃 초기화 */
    private void setUpLayout() {
        mBackBtn = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        // The back row is hidden, and onBackPressed is overridden to do nothing, so this screen
        // offers no back navigation.
        mBackBtn.setVisibility(View.GONE);
        mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
        mNicknameEditText = (EditText) findViewById(R.id.nickname_nickname_edit);
        tvNicknameInputInfo = (TextView) findViewById(R.id.tv_nickname_input_info);
        mLayoutBottom = (FrameLayout) findViewById(R.id.nickname_layout_bottom);
        mNickCheckBtn = (Button) findViewById(R.id.nickname_nickname_check_btn);
        mOkBtn = (Button) findViewById(R.id.nickname_ok_btn);
    }

    /** 상단 타이틀 바 텍스트 설정 */
    private void setUpTopTitleBarName() {
        mTextTitle.setText(R.string.nickname_title);
    }

    /** 닉네임 입력 에디트 설정 */
    private void setUpNickNameEditText() {
        // The prefilled nickname is set before the watcher and the filter are attached, so the
        // initial text is neither seen by the watcher nor passed through the filter.
        mNicknameEditText.setText(mNickname);
        // 글자수 제한
        mTextWatcher = new EditTextWatcher(getApplicationContext(), mNicknameEditText, NICKNAME_LENGTH);
        // The watcher gets NICKNAME_LENGTH (12), and onClick checks the same bound again before
        // any request is sent.
        mNicknameEditText.addTextChangedListener(mTextWatcher);
        // 영문자 제한
        mNicknameEditText.setFilters(new InputFilter[] { mFilterAlphaNum });
        // 터치 리스너
        mNicknameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch marks the field as edited, which makes OK revalidate the text, and
                // hides the result notice because an earlier check may no longer match the text.
                // Returning false lets the EditText still handle the touch itself (focus, cursor).
                isNickNameEditTextTouched = true;
                mLayoutBottom.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /** 타이틀과, 하단 레이아웃 설명 문구 및 설정  */
    private void setUpDescriptionTextAndLayoutBottom() {
        if (isFacebookNewUser) {  // 페이스북 신규 유저이면 설명 문구 변경
            tvNicknameInputInfo.setText(getString(R.string.nickname_input_info));
            mLayoutBottom.setVisibility(View.GONE); // 체크 결과 고지 뷰 안보이게 설정함
        }
    }

    /**  버튼 리스너 설정 */
    private void setUpButtonOnClickListener() {
        // All three views share this activity's onClick, which dispatches on the view id.
        mBackBtn.setOnClickListener(this);
        mNickCheckBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
    }

    /** 종료 */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) asks AsyncTask to interrupt the running request and skip onPostExecute; the
        // callback reference is dropped as well.
        if(mPreference != null) mPreference = null;
        if (mResultPopup != null) mResultPopup = null;
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }
        if(mServerTaskCallback != null) mServerTaskCallback = null;
    }
    @Override
    public void onClick(View v) {
        // The main-screen intent is built on every click but started only in the back case.
        // CLEAR_TOP removes the activities above an existing AdfunActivity in the task, and bid_id
        // is passed on unchanged, even when it is null.
        Intent activityMain = new Intent(getApplicationContext(),
                AdfunActivity.class);
        activityMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityMain.putExtra("bid_id", mBidId);
        switch (v.getId()) {
            case R.id.common_sub_layout_back : {
                if (mPreference.getPrefValue("PREF_KEY_LOGIN_TYPE", "").equals("F")) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().logOut();
                finish();
                startActivity(activityMain);
                break;
            }
            case R.id.nickname_nickname_check_btn : {
                // Pressing check counts as editing, so OK will later revalidate whatever text is
                // in the field.
                isNickNameEditTextTouched = true;
                mLayoutBottom.setVisibility(View.GONE);
                // The text is stored in mNickname before it is validated, so even a rejected value
                // replaces the prefilled one.
                mNickname = mNicknameEditText.getText().toString();
                // A nickname is accepted at 4 to NICKNAME_LENGTH (12) characters inclusive.
                // An empty string already fails the lower bound.
                if (mNickname.isEmpty() || mNickname.length() < 4 || mNickname.length() > NICKNAME_LENGTH) {
                    Toast.makeText(this, R.string.nickname_error_input, Toast.LENGTH_SHORT).show();
                    return;
                }
                // This only sends the request; the answer arrives in mServerTaskCallback under
                // NICK_CHECK_REQ.
                reqNicknameCheck();
                break;
            }
            case R.id.nickname_ok_btn : {
                if (isFacebookNewUser || isNickNameEditTextTouched) {
                    // This uses the same 4 to 12 rule as the check button: "abc" (3 characters)
                    // shows the error toast, and "abcd1234" (8 characters) passes.
                    mNickname = mNicknameEditText.getText().toString();
                    if (mNickname.isEmpty() || mNickname.length() < 4 || mNickname.length() > NICKNAME_LENGTH) {
                        Toast.makeText(this, R.string.nickname_error_input, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The nickname is saved locally before the server answers. The ADD_INFO
                    // success branch saves it again, and a successful registration overwrites it
                    // with the nickname the server returns.
                    mPreference.setPrefValue("PREF_KEY_USER_NICKNAME", mNickname);
                    // nick_type must be present on this path: "nick_add" updates an existing
                    // account, and any other value registers a new one.
                    if (mNickType.equals("nick_add")) {
                        reqAddInfo();
                    } else {
                        reqRegistration();
                    }
                } else {
                    // The field was never touched and the user is not a new Facebook user, so the
                    // nickname from the intent is sent unchanged without the length check.
                    reqAddInfo();
                }
                break;
            }
        }
    }

    /** 예외 문자 체크 */
    private InputFilter mFilterAlphaNum = new InputFilter() {
        // Runs for each edit with the inserted chunk in source, and was created when the activity
        // was constructed, before onCreate installs it. Returning "" drops the whole chunk and
        // returning null keeps it. Only lowercase ASCII letters and digits pass: typing or pasting
        // "ab1" is accepted, while "Ab" or "a_" is rejected as a whole, not trimmed. A deletion
        // has an empty source, which fails the "+" pattern, but replacing nothing with "" still
        // lets the deletion through.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only permit alphanumerics
            Pattern ps = Pattern.compile("^[a-z0-9]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    /**
     * 서버 콜백
     */
    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onError(int code, String message) {
            // Errors are only logged: no message is shown and no field or view changes.
            LogUtil.d("onError");
        }
        @Override
        public void onComplete(int reqcode, int position, BasicResponse res) {
            // Routes by request code; each branch casts res to that request's response class and
            // treats result "00" as success.
            switch (reqcode) {
                case RequestCommand.NICK_CHECK_REQ: { // 닉네임 중복 체크
                    NickCheckResponse response = (NickCheckResponse) res;
                    if (response.getResult().equals("00")) {
                        // exist is compared case-insensitively, so "Y" or "y" means the name is
                        // taken and the field is cleared. Any other value counts as available and
                        // shows the bottom notice together with a popup.
                        if (response.getExist().toLowerCase().equals("y")) {
                            showErrorPopup(getString(R.string.nickname_duple), false);
                            mNicknameEditText.setText("");
                        } else {
                            mLayoutBottom.setVisibility(View.VISIBLE);
                            showErrorPopup(getString(R.string.nickname_usable), false);
                        }
                    } else {
                        // Any result other than "00" shows the server's message and leaves the
                        // field as it is.
                        Toast.makeText(NicknameActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case RequestCommand.ADD_INFO_REQ: { // 닉네임 변경
                    CommonResponse response = (CommonResponse) res;
                    if (response.getResult().equals("00")) {
                        // mNickname is the value reqAddInfo sent, because it was set before the
                        // request started.
                        mPreference.setPrefValue("PREF_KEY_USER_NICKNAME", mNickname);
                        Intent intentToMain = new Intent(NicknameActivity.this, AdfunActivity.class);
                        intentToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentToMain.putExtra("bid_id", mBidId);
                        startActivity(intentToMain);
                        finish();
                    } else {
                        showToast(getApplicationContext(), response.getMessage());
                    }
                    break;
                }
                case RequestCommand.REGISTRATION_REQ: { // 닉네임 등록
                    RegistrationResponse response = (RegistrationResponse) res;
                    if (response.getResult().equals("00")) {
                        // Success turns on auto-login and stores the profile values the server
                        // returned, replacing the nickname saved at click time.
                        mPreference.setPrefValue("PREF_KEY_AUTO_LOGIN", true);
                        mPreference.setPrefValue("PREF_KEY_USER_NICKNAME", response.getUserNickname());
                        mPreference.setPrefValue("PREF_KEY_USER_EMAIL", response.getUserEmail());
                        mPreference.setPrefValue("PREF_KEY_USER_IMAGE_PATH", response.getUserThum());
                        //가입 완료 팝업
                        if (isFacebookNewUser) {
                            // New Facebook users first see a completion popup; its OK button
                            // performs the same navigation as the else branch.
                            makePopup();
                        } else {
                            Intent intentToMain = new Intent(NicknameActivity.this, AdfunActivity.class);
                            intentToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intentToMain.putExtra("bid_id", mBidId);
                            startActivity(intentToMain);
                            finish();
                        }
                    } else {
                        //계정 등록 안됨, 화면 종료
                        if (isFacebookNewUser) {// 페이스북 신규 계정이면 로그아웃
                            LoginManager.getInstance().logOut();
                        }
                        // popup is final so its listener can dismiss it. The button only finishes
                        // this screen and does not open the main screen.
                        final CommonPopup popup = new CommonPopup(NicknameActivity.this);
                        popup.setContent(response.getMessage());
                        popup.setBtn1Text(R.string.popup_text_ok);
                        popup.setBtn1OnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                popup.dismiss();
                            }
                        });
                        popup.show();
                    }
                    break;
                }
            }
        }
        @Override
        public void onProgress(Integer progress) {
        }
    };

    /**
     * 가입 완료 팝업
     */
    private void makePopup() {
        // Kept in mResultPopup so onDestroy can drop it. Its button dismisses it, then opens
        // AdfunActivity with bid_id and finishes this screen.
        mResultPopup = new CommonPopup(this);
        mResultPopup.setPopupTitle(R.string.popup_text_register_title);
        mResultPopup.setContent(getString(R.string.popup_text_register_complete));
        mResultPopup.setBtn1Text(R.string.popup_text_ok);
        mResultPopup.setBtn1OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResultPopup.dismiss();
                Intent intentToMain = new Intent(NicknameActivity.this,
                        AdfunActivity.class);
                intentToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToMain.putExtra("bid_id", mBidId);
                startActivity(intentToMain);
                finish();
            }
        });
        mResultPopup.show();
    }

    /**
     * 닉네임 중복 체크 (API)
     */
    public void reqNicknameCheck() {
        // Each request replaces mServerTask, so onDestroy cancels only the most recent one.
        mServerTask = new ServerTask(this, RequestCommand.NICK_CHECK_REQ);
        mServerTask.setValue("nick_name", mNickname);
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * 회원 정보 변경 (API)
     */
    public void reqAddInfo() {
        mServerTask = new ServerTask(this, RequestCommand.ADD_INFO_REQ);
        // Sends the email from Utils with the current mNickname as nick_name.
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("nick_name", mNickname);
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * 회원 가입 (API)
     */
    public void reqRegistration() {
        // Uses the application context, while the other two requests pass the activity.
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.REGISTRATION_REQ);

        // The SSID is made from the email followed by a timestamp. The timestamp field sends the
        // list's last element, the same string, so both come from a single clock reading.
        ArrayList<String> ssidList = new ArrayList<String>();
        ssidList.add(Utils.getUserEmail(getApplicationContext()));
        ssidList.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));

        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("fname", mPreference.getPrefValue("PREF_KEY_USER_FIRST_NAME", ""));
        mServerTask.setValue("lname", mPreference.getPrefValue("PREF_KEY_USER_LAST_NAME", ""));
        mServerTask.setValue("uid", Utils.getRegistrationId(getApplicationContext()));
        mServerTask.setValue("serialno", Utils.getDeviceId(getApplicationContext()));
        // type is always "F" here, whatever login type is saved in preferences.
        mServerTask.setValue("type", "F");
        mServerTask.setValue("thumb_url", Utils.getUrlEncoding(mPreference.getPrefValue("PREF_KEY_USER_IMAGE_PATH", "")));
        mServerTask.setValue("nick_name", mNickname);
        mServerTask.setValue("facebook_uid", mPreference.getPrefValue("PREF_KEY_USER_FACEBOOK_UID", ""));
        mServerTask.setValue("timestamp", ssidList.get(ssidList.size() - 1));
        mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(ssidList));
        mServerTask.setValue("ver_info", Utils.getVerInfo(getApplicationContext()));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back key never closes this screen.
        return;
    }
}
