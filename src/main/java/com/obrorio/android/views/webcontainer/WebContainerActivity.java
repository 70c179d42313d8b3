package com.obrorio.android.views.webcontainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Shows a flow's page (and its navbar page, when there is one) in a WebView. The page may close
 * the container through the "ObrorioContainer" bridge; the back button closes it too. The SDK
 * learns of the close through UiController.
 */
public class WebContainerActivity extends Activity {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        String orientation = intent.getStringExtra("allowed_orientation");
        if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String navBarUrl = intent.getStringExtra("nav_bar_url");
        if (navBarUrl != null && navBarUrl.length() > 0) {
            layout.addView(createWebView(navBarUrl), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(createWebView(intent.getStringExtra("url")), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(String url) {
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new ContainerInterface(), "ObrorioContainer");
        webView.loadUrl(url);
        return webView;
    }

    /**
     * The selector flow the page chose: the wall page chooses none.
     */
    public String getFlowId() {
        return null;
    }

    /**
     * The customer flow (oid) the page opened: the wall page opens none.
     */
    public String getCustomerFlowId() {
        return null;
    }

    private class ContainerInterface {
        @JavascriptInterface
        public void close() {
            finish();
        }
    }
}
