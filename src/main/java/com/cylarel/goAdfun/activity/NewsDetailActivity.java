/*
 * Shows one news item whose title, date and HTML body arrive as intent extras from the news list,
 * and closes with a slide-down animation.
 */
package com.cylarel.goAdfun.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;

public class NewsDetailActivity extends BaseActivity{

    private LinearLayout mBtnBack;
    private TextView mTextTitle;
    private TextView mTextDate;
    private WebView mWebDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        mBtnBack = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
        mTextDate = (TextView) findViewById(R.id.news_detail_text_date);
        mWebDesc = (WebView) findViewById(R.id.news_detail_text_desc);

        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // The animation is set right after finish() so the exit uses bottom_down, as in
                // onBackPressed.
                overridePendingTransition(0, R.anim.bottom_down);
            }
        });

        mTextTitle.setText(getIntent().getStringExtra("news_title"));
        mTextDate.setText(getIntent().getStringExtra("news_date"));
        // The extra key "news_desx" must match the key NewsListActivity sends. A null base URL
        // gives the body no origin for relative links.
        mWebDesc.loadDataWithBaseURL(null, getIntent().getStringExtra("news_desx"), "text/html", "UTF-8", null);
        // Turns off the WebView cache for this page.
        mWebDesc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Keeps the WebView from taking focus.
        mWebDesc.setFocusable(false);
        mWebDesc.setFocusableInTouchMode(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.bottom_down);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
