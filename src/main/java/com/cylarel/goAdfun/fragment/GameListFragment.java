/*
 * Loads the game list page in a WebView for the current user and bridges page scripts back to
 * native code. onCreate builds FULL_URL from the base URL plus the stored user email, and
 * onCreateView configures the WebView and loads it. Scripts call the bridge to open GameActivity
 * with a game URL or to show a one-button popup, and GameWebClient handles link navigation.
 */
package com.cylarel.goAdfun.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.GameActivity;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.CommonPopup;

public class GameListFragment extends BaseFragment {
	private WebView gameWebView;
	/**
	 * The user_idx query value is filled in onCreate with the stored email, or an empty string
	 * when none is stored.
	 */
	private String URL = "http://games.example:4012/index.aspx?user_idx=";
	private String FULL_URL = "";
	/**
	 * Bridge methods run on a WebView background thread, so each one posts its work here to touch
	 * views on the main thread.
	 */
	private final Handler handler = new Handler();
	private AdfunPreference mPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreference = new AdfunPreference(mActivity.getApplicationContext());
		// Built in onCreate so it is ready before onCreateView calls loadUrl.
		FULL_URL = URL + mPreference.getPrefValue("PREF_KEY_USER_EMAIL", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game_list, container, false);

		gameWebView = (WebView)view.findViewById(R.id.wb_gamelist);
		gameWeb();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mPreference != null) {
            mPreference = null;
        }

		// Removes the child views before destroy() releases the WebView.
		if(gameWebView != null) {
			gameWebView.removeAllViews();
            gameWebView.destroy();
            gameWebView = null;
        }
	}

	public void gameWeb()
	{
		gameWebView.setWebViewClient(new GameWebClient());

		// 게임의 경우는 자바스크립트 사용을 필수적으로 가진다.
		gameWebView.getSettings().setJavaScriptEnabled(true);
		String ua = gameWebView.getSettings().getUserAgentString();

		// Appends a fixed suffix directly to the default user agent, with no separating space.
		gameWebView.getSettings().setUserAgentString(ua + "Adfun");
		gameWebView.setLayerType(View.LAYER_TYPE_NONE, null);
		gameWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Skips the cache so every load fetches the page again from the server.
		gameWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		gameWebView.setFocusable(true);
		gameWebView.setFocusableInTouchMode(true);

		// Only methods marked @JavascriptInterface can be called from page scripts through this
		// object.
		gameWebView.addJavascriptInterface(new JavaScriptInterface(), "AdfunGame");

		gameWebView.loadUrl(FULL_URL);
	}

	public class JavaScriptInterface {

		@JavascriptInterface
		public void gameMove(final String url){
			handler.post(new Runnable() {
				public void run() {
					Intent gameIntent = new Intent(mActivity, GameActivity.class);
					gameIntent.putExtra("game_url", url);
					startActivity(gameIntent);
					mActivity.overridePendingTransition(R.anim.bottom_up, R.anim.hold);
				}
			});
			
		}

		@JavascriptInterface
		public void Alert(final String msg) {
			handler.post(new Runnable() {
				public void run() {
					finishPopup(msg);
				}
			});
		}

		@JavascriptInterface
		public void Ranking(final String data){
			handler.post(new Runnable() {
				public void run() {
				}
			});

		}
	}
	
	@Override
	public void finishPopup(String msg)
	{
		final CommonPopup topCallPopup = new CommonPopup(mActivity);
		topCallPopup.setContent(msg);
		topCallPopup.setBtn1Text(R.string.popup_text_ok);
		topCallPopup.setBtn1OnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topCallPopup.dismiss();
			}
		});
		topCallPopup.show();
	}

	class GameWebClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Only the game host's pages load here, beside the AdfunGame bridge.
			Utils.loadOnHostOrBrowse(webView, URL, url);
			// Returning true stops the WebView from loading the URL itself; the helper call
			// decides where it goes.
			return true;
		}
	}
}
