/*
 * Shows a ranking screen, and every way out of it (back press, the exit confirmation popup and
 * both JavaScript bridge methods) finishes the activity with the same hold/right_out slide
 * animation. Bridge calls hand their work to a main-thread handler before finishing. A nested
 * WebViewClient keeps link navigation inside the web view. onCreate calls rankWeb before it looks
 * up the banner container.
 */
package com.cylarel.goAdfun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.view.CommonPopup;

public class RankingActivity extends BaseActivity {

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the bridge methods below rely on that.
     */
    private final Handler handler = new Handler();
    private WebView rankWebView;
    private RelativeLayout rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);


        rankWeb();

       rootView = (RelativeLayout) findViewById(R.id.cauly_rank_banner);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with the hold/right_out pair that the popup and
        // bridge exits also use.
        overridePendingTransition(R.anim.hold, R.anim.right_out);
    }

    private void showExitPopup() {

        // Button 1 confirms: it dismisses the popup and then finishes the activity. Button 2 only
        // dismisses the popup, so the screen stays open.
        final CommonPopup popup = new CommonPopup(this);
        popup.setContent(R.string.popup_text_exit_game2);
        popup.setBtn1Text(R.string.popup_text_ok);
        popup.setBtn2Text(R.string.popup_text_cancel);
        popup.setBtn1OnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
                finish();
                overridePendingTransition(R.anim.hold, R.anim.right_out);
            }
        });
        popup.setBtn2OnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.show();

    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public void Gameexit() {
            // JavaScript bridge calls arrive on a WebView background thread, so finishing is
            // posted to the main-thread handler instead of being called directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                    overridePendingTransition(R.anim.hold, R.anim.right_out);
                }
            });


        }

        @JavascriptInterface
        public void Rankexit() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    finish();
                    overridePendingTransition(R.anim.hold, R.anim.right_out);

                }
            });
        }



    }

    class RankWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loads each requested URL in this same view and returns true, so links stay inside
            // the WebView instead of going to another app.
            view.loadUrl(url);
            return true;
        }


    }

    public void rankWeb(){

    }
}
