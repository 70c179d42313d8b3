/*
 * Shows the bundled openlicense.txt asset as scrollable text under a titled header, and closes
 * with a slide-down animation from either the back row or the system back key.
 */
package com.cylarel.goAdfun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 오픈소스 라이선스
 * Asset > openlicense.txt 수정해서 사용
 */
public class OpensourceActivity extends Activity {
    private LinearLayout mBtnBack;
    private TextView mTextLicense;
    private TextView mTextTitle;
    private String mAssetText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opensource);
        mTextLicense = (TextView)findViewById(R.id.tv_osl_text);
        mBtnBack = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
        mTextTitle.setText(R.string.opensource_title);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpensourceActivity.this.finish();
                overridePendingTransition(0, R.anim.bottom_down);
            }
        });

        try {
            // A read failure is only printed, so mAssetText stays null and the text view shows
            // nothing.
            mAssetText = readText("openlicense.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTextLicense.setText(mAssetText);
        // ScrollingMovementMethod lets the TextView itself scroll when the license text is longer
        // than the view.
        mTextLicense.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.bottom_down);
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
}
