/*
 * Hosts a web game in a JavaScript-enabled WebView, loaded from the game_url intent extra, and
 * lets the page drive the activity through a bridge registered as AioAd. The WebView calls bridge
 * methods off the main thread, so each one posts its work to handler, which was created with the
 * activity, to vibrate, show popups or finish. Quitting is a round trip: the page calls Gamestop,
 * and the confirm popup's OK runs the page's own gamestop(). Link navigation from the page goes
 * through GameWebClient.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.CommonPopup;

public class GameActivity extends BaseActivity {
	private RelativeLayout rootView;
    private WebView gameWebView;
    /**
     * Created during activity construction on the main thread, so posting to it moves bridge calls
     * onto the UI thread.
     */
    private final Handler handler = new Handler();
    private AdfunPreference mPreference;
    private Vibrator mVib;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_game_play);
    	mPreference= new AdfunPreference(this);
    	mVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    	gameWeb();
	}
    
    public void gameWeb(){
    	String gameURL = getIntent().getStringExtra("game_url");
    	
    	gameWebView =(WebView) findViewById(R.id.gameWb);
    	gameWebView.setWebViewClient(new GameWebClient());
    	WebSettings webSettings = gameWebView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    	// With a hardware layer and no cache, the game page is fetched from the network on each
    	// launch instead of from the cache.
    	gameWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	gameWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);          // 우선순위를 높임
    	gameWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);          // 캐시 사용 안함
		gameWebView.setFocusable(true);
		gameWebView.setFocusableInTouchMode(true);
    	// The page reaches this object as window.AioAd, and only its @JavascriptInterface methods
    	// can be called from script.
    	gameWebView.addJavascriptInterface(new JavaScriptInterface(), "AioAd");
    	gameWebView.loadUrl(gameURL);
    }
    
	// 알럿창 생성
	@Override
	public void finishPopup(String text){
    	// Shows the Alert text from the page with a single OK that only dismisses the popup; the
    	// game and the activity keep running.
    	final CommonPopup popup = new CommonPopup(this);
			popup.setContent(text);
			popup.setBtn1Text(R.string.popup_text_ok);
			popup.setBtn1OnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});
		popup.show();
    }

	//게임종료 버튼 팝업
	private void showWebPopup() {
		final CommonPopup popup = new CommonPopup(this);
		popup.setContent(R.string.popup_text_exit_game);
		popup.setBtn1Text(R.string.popup_text_ok);
		popup.setBtn2Text(R.string.popup_text_cancel);


		popup.setBtn1OnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands control back to the page by calling its gamestop() function; this popup
				// does not close the activity itself.
				gameWebView.loadUrl("javascript:gamestop()");
				popup.dismiss();
			}
		});
		popup.setBtn2OnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.show();
	}
    
/**
 * Each method runs on a WebView background thread. Ranking, adMove and enpt post empty Runnables,
 * so those calls are accepted and do nothing.
 */
public class JavaScriptInterface {
		
		/**
		 * @brief 효과 연출을 위해 진동을 발생시킨다.
		 */
		@JavascriptInterface
		public void Vibrator(){
			handler.post(new Runnable() {
				@Override
				public void run() {
					mVib.vibrate(300); //0.3초 진동
				}
			});
		}
		
		/**
		 * @brief 랭킹 호출 수신 (처리 없음)
		 * @param _package : 웹에서 넘어온 값
		 */
		@JavascriptInterface
		public void Ranking(final String _package){
	    		handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		
		/**
		 * @brief 광고 이동 호출 수신 (처리 없음)
		 * @param _package : 웹에서 넘어온 값
		 */
		@JavascriptInterface
		public void adMove(final String _package){
	    		handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		
		/**
		 * @brief Alert 메세지 처리
		 * @param msg 표시할 메세지
		 */
		@JavascriptInterface
		public void Alert(String msg){
			// Copied into a final local so the Runnable can capture it.
			final String arrivalText = msg;
			handler.post(new Runnable() {
				@Override
				public void run() {
					finishPopup(arrivalText);
				}
			});
		}
		
		/**
		 * @brief 게임의 실행 종료 신호를 수신받아 처리
		 */
		@JavascriptInterface
		public void Gamestop(){
			handler.post(new Runnable() {
				@Override
				public void run() {
					showWebPopup();
				}
			});
		}

		/**
		 * @brief 게임 종료 신호를 받아 화면을 닫는다.
		 */
		@JavascriptInterface
		public void Gameexit(){
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes with the default transition, unlike Rankexit.
					finish();
				}
			});
		}
		
		/**
		 * @brief enpt 호출 수신 (처리 없음)
		 */
		@JavascriptInterface
		public void enpt(){
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		
		/**
		 * @brief 랭킹 화면 종료 신호를 받아 화면을 닫는다.
		 */
		@JavascriptInterface
		public void Rankexit(){
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish();
					overridePendingTransition(R.anim.hold, R.anim.right_out);
				}
			});
		}
	}
	
	class GameWebClient extends WebViewClient {
		/*Overiding shouldOverrideUrlLoading()*/
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the game host's pages load here, beside the AioAd bridge.
			Utils.loadOnHostOrBrowse(view, getIntent().getStringExtra("game_url"), url);
			// Returning true tells the WebView not to load the URL itself, so the call above
			// handles every link the page follows.
			return true;
		}
	}
}
