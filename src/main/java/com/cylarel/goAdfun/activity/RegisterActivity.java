/*
 * Runs account sign-up. Input filters restrict what each field accepts keystroke by keystroke,
 * checkRegData validates the whole form, and reqRegistration sends it through a ServerTask. One
 * shared callback handles replies to both the nickname check and registration. checkRegData must
 * succeed before reqRegistration, because it is the step that copies the field values into the
 * member strings the request reads, including the full email built from the local part plus the
 * chosen domain. A successful registration stores the credentials in preferences and opens
 * AdfunActivity, passing on any incoming bid_id.
 */
package com.cylarel.goAdfun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.NickCheckResponse;
import com.cylarel.goAdfun.network.vo.response.RegistrationResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.CommonPopup;
import com.cylarel.goAdfun.view.EditTextWatcher;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Register Class.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Shared limit: the nickname watcher, the nickname button check and the alphanumeric filter's
     * length cap all use 12.
     */
    public static final int NICKNAME_LENGTH = 12;
    private LinearLayout mCloseBtn;
    private TextView mTextTitle, mTermText, mPolicyText;

    private EditText mNicknameEdit, mFirstNameEdit, mLastNameEdit, mEmailEdit, mEmailDomainEdit, mPassEdit;
    private EditText mPassConfirmEdit, mEditPromoCode;
    private Button mNickCheckBtn, mRegisterBtn;

    private CommonPopup mResultPopup;

    private Spinner mEmailSpinner;
    private String mNickname = "";
    private String mFirstname = "";
    private String mLastname = "";
    private String mEmail = "";
    /**
     * Separator inserted between the local part and the domain when checkRegData assembles mEmail.
     */
    private String mEmailat = "@";
    private String mEmailDomain = "";
    /**
     * Domain taken from the spinner; it is used only while the free-text domain field is hidden.
     */
    private String mEmailDomainSpinner = "";
    private String mPasswd = "";
    private String mConfirmPasswd = "";
    /**
     * Empty unless the launching intent carried "bid_id"; it is forwarded unchanged to
     * AdfunActivity after successful registration.
     */
    private String mBidId = "";

    private ServerTask mServerTask;
    private AdfunPreference mPreference;

    private EditTextWatcher mTextWatcher;

    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

        @Override
        public void onProgress(Integer progress) {
        }

        @Override
        public void onError(int request_code, String message) {
            // Failures are only logged, so the user sees no message and can press the button
            // again.
            LogUtil.d("onError");
        }

        @Override
        public void onComplete(int request_code, int position, BasicResponse response) {

            switch (request_code) {

                case RequestCommand.REGISTRATION_REQ:

                    RegistrationResponse regResponse = (RegistrationResponse) response;

                    // A result of "00" means success; for any other result the server's message is
                    // shown in a toast and nothing is saved.
                    if (regResponse.getResult().equals("00")) {
                        // save login information
                        mPreference.setPrefValue("PREF_KEY_AUTO_LOGIN", true);
                        // Marks the login type as "A", the same type value sent in the
                        // registration request.
                        mPreference.setPrefValue("PREF_KEY_LOGIN_TYPE", "A");

                        mPreference.setPrefValue("PREF_KEY_USER_NICKNAME", mNickname);
                        mPreference.setPrefValue("PREF_KEY_USER_FIRST_NAME", mFirstname);
                        mPreference.setPrefValue("PREF_KEY_USER_LAST_NAME", mLastname);
                        mPreference.setPrefValue("PREF_KEY_USER_EMAIL", mEmail);
                        mPreference.setPrefValue("PREF_KEY_USER_PASSWORD", mPasswd);
                        mPreference.setPrefValue("PREF_KEY_SAVE_ID", mEmail);

                        Intent intent = new Intent(RegisterActivity.this, AdfunActivity.class);
                        // NEW_TASK with CLEAR_TOP starts AdfunActivity clearing any copy of it
                        // already on the stack above, and finish() removes this form so back does
                        // not return to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("bid_id", mBidId);
                        startActivity(intent);
                        RegisterActivity.this.finish();
                    } else {
                        Toast.makeText(RegisterActivity.this, regResponse.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;

                case RequestCommand.NICK_CHECK_REQ:

                    NickCheckResponse nickResponse = (NickCheckResponse) response;

                    if (nickResponse.getResult().equals("00")) {

                        // The exist flag is compared case-insensitively; "y" means the nickname is
                        // taken, so the field is cleared to force a new choice.
                        if (nickResponse.getExist().toLowerCase().equals("y")) {
                            showErrorPopup(getString(R.string.register_error_used_nickname), false);
                            mNicknameEdit.setText("");
                        } else {
                            showErrorPopup(getString(R.string.register_error_usable_nickname), false);
                        }

                    } else {
                        Toast.makeText(RegisterActivity.this, nickResponse.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;
            }

        }

    };

    /**
     * Filter for promo code and password(alpha + number).
     */
    private InputFilter mFilterAlphaNum = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                int dend) {

            // Returning null accepts the typed text and returning "" drops it. A delete passes an
            // empty source, which fails "+" and returns "", and that still equals the deletion, so
            // deleting keeps working.
            Pattern p = Pattern.compile("^[a-zA-Z0-9]+$");
            Matcher m = p.matcher(source);

            // dend is where the edit ends in the current text, so with 12 characters already
            // present typing at the end (dend 12) is rejected; this caps promo code and both
            // password fields. Example: 11 characters, dend 11, accepted, giving 12.
            if (m.matches() && dend < NICKNAME_LENGTH) {
                return null;
            } else {

                return "";
            }
        }
    };

    /**
     * Filter for nickname(alpha + number).
     */
    private InputFilter mFilterAlphaNumKorea = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                int dend) {

            // Allows lowercase letters, digits and the listed extra characters only; uppercase and
            // spaces are rejected, and a paste containing any other character is dropped as a
            // whole because the entire source must match.
            Pattern p = Pattern.compile("^[a-z0-9\u318d\u119e\u11a2\u2022\u2025a\u00b7\ufe55]+$");
            Matcher m = p.matcher(source);

            if (m.matches()) {
                return null;
            } else {

                return "";
            }
        }
    };

    /**
     * Filter for name(alpha).
     */
    private InputFilter mFilterAlpha = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                int dend) {

            // Letters only, either case; digits, spaces and hyphens are refused, so a name such as
            // "Mary Ann" cannot be typed.
            Pattern p = Pattern.compile("^[a-zA-Z]+$");
            Matcher m = p.matcher(source);

            if (m.matches()) {
                return null;
            } else {

                return "";
            }
        }
    };
    /**
     * Filter for E-mail(alpha numeric + _ - .)
     */
    private InputFilter mFilterEmail = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                int dend) {

            // Lowercase letters, digits and the listed punctuation only; "@" is rejected here
            // because the domain is chosen separately.
            Pattern p = Pattern.compile("^[a-z0-9-_.]+$");
            Matcher m = p.matcher(source);

            if (m.matches()) {
                return null;
            } else {

                return "";
            }
        }
    };
    /**
     * Filter for E-mail domain(lowercase alpha + .)
     */
    private InputFilter mFilterEmailDomain = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                int dend) {

            // Only lowercase letters and dots, so a domain containing digits or hyphens cannot be
            // entered.
            Pattern p = Pattern.compile("^[a-z.]+$");
            Matcher m = p.matcher(source);

            if (m.matches()) {
                return null;
            } else {

                return "";
            }
        }
    };

    /**
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_register);

        mCloseBtn = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);

        mNicknameEdit = (EditText) findViewById(R.id.reg_nickname_edit);
        mNickCheckBtn = (Button) findViewById(R.id.reg_nickname_check);
        mFirstNameEdit = (EditText) findViewById(R.id.reg_first_nam_edit);
        mLastNameEdit = (EditText) findViewById(R.id.reg_last_name_edit);
        mEmailEdit = (EditText) findViewById(R.id.reg_email_edit);
        mEmailEdit.setNextFocusDownId(R.id.reg_password_edit);
        mEmailSpinner = (Spinner) findViewById(R.id.reg_email_spinner);
        mEmailDomainEdit = (EditText) findViewById(R.id.reg_email_domain_edit);
        mPassEdit = (EditText) findViewById(R.id.reg_password_edit);
        mPassEdit.setNextFocusDownId(R.id.reg_confirm_password_edit);
        mPassConfirmEdit = (EditText) findViewById(R.id.reg_confirm_password_edit);
        mEditPromoCode = (EditText) findViewById(R.id.register_edit_promo_code);

        mTermText = (TextView) findViewById(R.id.reg_term_text);
        mPolicyText = (TextView) findViewById(R.id.reg_policy_text);

        mRegisterBtn = (Button) findViewById(R.id.reg_register_btn);

        mTextTitle.setText(R.string.register_title);
        // The watcher gets the same 12-character limit as the click-time check.
        mTextWatcher = new EditTextWatcher(getApplicationContext(), mNicknameEdit, NICKNAME_LENGTH);
        mNicknameEdit.addTextChangedListener(mTextWatcher);
        mNicknameEdit.setFilters(new InputFilter[] {mFilterAlphaNumKorea});

        // The last entry of this array is treated as the choice to type a custom domain (see
        // onItemSelected).
        String[] emailDomain = getResources().getStringArray(R.array.email);
        ArrayAdapter<String> adpt = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.spinner_item_registration, emailDomain);
        mEmailSpinner.setAdapter(adpt);
        mEmailSpinner.setOnItemSelectedListener(this);

        mFirstNameEdit.setFilters(new InputFilter[] {mFilterAlpha});
        mLastNameEdit.setFilters(new InputFilter[] {mFilterAlpha});
        mEmailEdit.setFilters(new InputFilter[] {mFilterEmail});
        mEmailDomainEdit.setFilters(new InputFilter[] {mFilterEmailDomain});

        mEditPromoCode.setFilters(new InputFilter[] {mFilterAlphaNum});
        mPassEdit.setFilters(new InputFilter[] {mFilterAlphaNum});
        mPassConfirmEdit.setFilters(new InputFilter[] {mFilterAlphaNum});

        mPreference = new AdfunPreference(getApplicationContext());

        // bid_id is optional; without it mBidId stays "" and "" is forwarded.
        if (getIntent().hasExtra("bid_id")) {
            mBidId = getIntent().getStringExtra("bid_id");
        }

        // listener
        mCloseBtn.setOnClickListener(this);
        mNickCheckBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mTermText.setOnClickListener(this);
        mPolicyText.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPreference != null) {
            mPreference = null;
        }
        if (mServerTask != null) {
            // Only the registration task is kept in a field, so it is the only request cancelled
            // here; a nickname check in flight is not.
            mServerTask.cancel(true);
            mServerTask = null;
        }
        if (mServerTaskCallback != null) {
            mServerTaskCallback = null;
        }
        if (mEmailDomainSpinner != null) {
            mEmailDomainSpinner = null;
        }
        if (mFilterAlphaNum != null) {
            mFilterAlphaNum = null;
        }
        if (mFilterAlphaNumKorea != null) {
            mFilterAlphaNumKorea = null;
        }
        if (mResultPopup != null) {
            mResultPopup = null;
        }
        if (mTextWatcher != null) {
            mTextWatcher = null;
        }
    }

    /**
     * onItemSelected.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int location, long id) {
        // ArrayAdapter item ids equal positions, so this detects the last entry, which swaps the
        // spinner for the free-text domain field. checkRegData then reads the domain from
        // whichever of the two is visible.
        if (parent.getItemIdAtPosition(location) == (parent.getCount() - 1)) {
            mEmailDomainEdit.setVisibility(View.VISIBLE);
            mEmailSpinner.setVisibility(View.GONE);
            // soft keyboard show
            mEmailDomainEdit.requestFocus();
            // The keyboard request is delayed 50 ms so it runs after focus has moved to the newly
            // shown field.
            mEmailDomainEdit.postDelayed(new Runnable() {

                @Override
                public void run() {

                    InputMethodManager imm = (InputMethodManager) RegisterActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(mEmailDomainEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);

        } else {
            // Any other entry is remembered as the domain. The spinner's initial selection is
            // reported here too, so the first entry is used if the user never changes it.
            mEmailDomainSpinner = parent.getItemAtPosition(location).toString();
            LogUtil.d("mEmailDomainSpinner : " + mEmailDomainSpinner);
        }

    }

    /**
     * onNothingSelected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * onClick.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.common_sub_layout_back:
                finish();
                break;

            case R.id.reg_nickname_check:
                mNickname = mNicknameEdit.getText().toString();

                // Nickname must be 4 to 12 characters before the server is asked; the isEmpty test
                // is already covered by the length test.
                if (mNickname.isEmpty() || mNickname.length() < 4 || mNickname.length() > NICKNAME_LENGTH) {
                    Toast.makeText(RegisterActivity.this, R.string.nickname_error_input, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    reqNicknameCheck(mNickname);
                }
                break;

            case R.id.reg_register_btn:
                // reqRegistration reads the fields checkRegData fills in, so it is sent only after
                // validation passes.
                if (checkRegData()) {
                    reqRegistration();
                }
                break;

            case R.id.reg_term_text:
            case R.id.reg_policy_text:
                startActivity(new Intent(RegisterActivity.this, PolicyActivity.class));
                break;

        }

    }

    /**
     * verification method.
     */
    public boolean checkRegData() {

        // Checks run in form order and stop at the first failure, each showing its own message;
        // every call re-reads the fields, so mEmail does not keep the domain appended by an
        // earlier call.
        mNickname = mNicknameEdit.getText().toString();
        if (mNickname.isEmpty()) {
            Toast.makeText(RegisterActivity.this, R.string.register_error_input_nick, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        mFirstname = mFirstNameEdit.getText().toString();
        if (mFirstname.isEmpty()) {
            Toast.makeText(RegisterActivity.this, R.string.register_error_input_fname, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        mLastname = mLastNameEdit.getText().toString();
        if (mLastname.isEmpty()) {
            Toast.makeText(RegisterActivity.this, R.string.register_error_input_lname, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        mEmail = mEmailEdit.getText().toString();
        mEmailDomain = mEmailDomainEdit.getText().toString();

        // A local part containing ".com" or ".net" suggests the whole address was typed into the
        // first field; a modal popup explains the format and validation stops.
        if (mEmail.contains(".com") || mEmail.contains(".net")) {
            final CommonPopup popup = new CommonPopup(this);
            popup.setCloseBtn();
            popup.setCancelable(false);
            popup.setPopupTitle("Check E-Mail Format");
            popup.setContent(R.string.popup_text_register_email_format_guide);
            popup.setBtn1Text(R.string.popup_text_ok);
            popup.setBtn1OnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
            popup.show();

            return false;
        }

        // The free-text field is GONE until the last spinner entry is chosen, so its visibility
        // decides which domain source is used.
        if (mEmailDomainEdit.getVisibility() == View.GONE) {
            mEmail += mEmailat + mEmailDomainSpinner;
        } else {
            mEmail += mEmailat + mEmailDomain;
        }

        if (mEmail.indexOf("@") < 1 || mEmail.lastIndexOf(".") < mEmail.indexOf("@")) {
            Toast.makeText(RegisterActivity.this, R.string.register_error_input_email, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        mPasswd = mPassEdit.getText().toString();
        // Minimum 6 characters; the input filter stops typing at about 12.
        if (mPasswd.isEmpty() || mPasswd.length() < 6) {
            Toast.makeText(RegisterActivity.this, R.string.register_error_input_passwd, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        mConfirmPasswd = mPassConfirmEdit.getText().toString();
        if (mConfirmPasswd.isEmpty() || mConfirmPasswd.length() < 6) {
            Toast.makeText(RegisterActivity.this, R.string.register_error_input_confirm_passwd,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // Compared only after both fields pass the length check, so the mismatch message appears
        // only for two acceptable-length values.
        if (!mPasswd.equals(mConfirmPasswd)) {
            Toast.makeText(RegisterActivity.this, R.string.register_error_input_check_passwd,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    public void reqNicknameCheck(String nickname) {

        // Kept in a local variable, so onDestroy cannot cancel this request; its reply arrives
        // through the shared callback under NICK_CHECK_REQ.
        ServerTask checktask = new ServerTask(RegisterActivity.this, RequestCommand.NICK_CHECK_REQ);

        // set values
        checktask.setValue("nick_name", nickname);

        // execute task
        checktask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);

    }

    /**
     * send registration info.
     */
    public void reqRegistration() {

        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.REGISTRATION_REQ);

        // The SSID is computed from the email and a timestamp taken once; the "timestamp"
        // parameter reuses that same list entry, so both values sent describe the same instant.
        ArrayList<String> ssidList = new ArrayList<String>();
        ssidList.add(mEmail);
        ssidList.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));

        // add value
        mServerTask.setValue("email", mEmail);
        mServerTask.setValue("fname", mFirstname);
        mServerTask.setValue("lname", mLastname);
        mServerTask.setValue("passwd", mPasswd);
        mServerTask.setValue("uid", Utils.getRegistrationId(getApplicationContext()));
        mServerTask.setValue("serialno", Utils.getDeviceId(getApplicationContext()));

        mServerTask.setValue("type", "A");
        mServerTask.setValue("nick_name", mNickname);
        mServerTask.setValue("ref_info", mEditPromoCode.getText().toString());
        mServerTask.setValue("timestamp", ssidList.get(ssidList.size() - 1));
        // Built from the same list whose last element was sent as "timestamp" above, keeping the
        // two consistent.
        mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(ssidList));
        mServerTask.setValue("ver_info", Utils.getVerInfo(getApplicationContext()));

        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

}
