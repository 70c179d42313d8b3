/*
 * Shows the service terms and the privacy policy, read from two asset text files, with an OK
 * button that the caller can hide. Loading is staggered on the main thread: onCreate posts to
 * mReadTermHandler after 200 ms, and that handler fills the terms and then posts to
 * mReadPolicyHandler 300 ms later. Either button sets RESULT_OK and closes the screen.
 */
package com.cylarel.goAdfun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;

import java.io.IOException;
import java.io.InputStream;

public class PolicyActivity extends BaseActivity implements View.OnClickListener{
    private TextView mTextTitle;
    private LinearLayout mCloseBtn;
    private TextView mTermText, mPolicyText;
    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs there and
     * can update views.
     */
    private Handler mReadTermHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                mTermText.setText(readText("adfunserviceterm.txt"));
                mTermText.setMovementMethod(new ScrollingMovementMethod());
                // The policy load is chained from here, so it starts only after the terms were
                // read. If reading the terms throws, the policy is never loaded.
                mReadPolicyHandler.sendEmptyMessageDelayed(0, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Handler mReadPolicyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                mPolicyText.setText(readText("adfunprivacypolicy.txt"));
                mPolicyText.setMovementMethod(new ScrollingMovementMethod());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_policy);
        mCloseBtn = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
        Button okButton = (Button) findViewById(R.id.policy_ok_btn);
        mTermText = (TextView) findViewById(R.id.policy_term_textview);
        mPolicyText = (TextView) findViewById(R.id.policy_privacy_textview);
        mTextTitle.setText(R.string.policy_title);
        // The terms appear about 200 ms after onCreate and the policy about 300 ms later, roughly
        // 500 ms in total.
        mReadTermHandler.sendEmptyMessageDelayed(0, 200);
        okButton.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);

        // IS_HIDE_BUTTON_AGREE set to true hides OK; a missing key reads as false, so the button
        // stays visible.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("IS_HIDE_BUTTON_AGREE")) {
                okButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mReadTermHandler != null) mReadTermHandler = null;
        if(mReadPolicyHandler != null) mReadPolicyHandler = null;
    }

    /**
     * Reads the asset in one read call into a buffer sized from available(), then decodes it with
     * the platform default charset.
     */
    private String readText(String fileName) throws IOException {
        InputStream is = getAssets().open(fileName);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        return new String(buffer);
    }
    @Override
    public void onClick(View v) {
        // Both ids set RESULT_OK, and the finish call after the switch runs for any clicked view,
        // so every click closes the screen.
        switch (v.getId()) {
            case R.id.common_sub_layout_back :
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.policy_ok_btn : {
                setResult(Activity.RESULT_OK);
            }
            break;
        }
        finish();
    }
}
