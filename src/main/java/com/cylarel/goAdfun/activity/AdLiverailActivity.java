/*
 * Plays a LiveRail VPAID video inside a black full-screen container on the SDK loading screen and
 * turns its end into an activity result or a server reward request. onCreate arms a 15-second
 * close-button timer, adds the ad view, registers VPAID listeners by event name and starts loading
 * with a fixed publisher map. Loading starts playback at once; on stop, scratch mode returns
 * RESULT_OK while other modes send an earn request whose success stores the new user token and
 * opens GetTokenActivity. On an ad error the screen finishes, cancelling in scratch mode and
 * otherwise showing a retry toast. mAdView is nulled on stop, error and destroy.
 */
package com.cylarel.goAdfun.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.SdkEarnResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;
import com.liverail.library.AdView;
import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdLiverailActivity extends BaseActivity {

	private FrameLayout mRootView;

	private ImageButton mBtnClose;

	private AdfunPreference mPreference;

	private AdView mAdView;

	private ServerTask mServerTask;

	/**
	 * Starts empty so the equals checks see non-scratch mode when the intent has no sdk_mode
	 * extra.
	 */
	private String mSdkMode = "";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_sdk_loading);

		mPreference = new AdfunPreference(getApplicationContext());

		if (getIntent().hasExtra("sdk_mode")) {
			mSdkMode = getIntent().getStringExtra("sdk_mode");
		}

		mRootView = (FrameLayout) findViewById(R.id.sdk_loading_layout);
		mBtnClose = (ImageButton) findViewById(R.id.sdk_loading_btn_close);
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSdkMode.equals("sdk_mode_scratch")) {
					setResult(Activity.RESULT_CANCELED);
				}

				finish();
			}
		});

		// Makes the close button visible after 15000 ms in case the ad never plays.
		mBtnHandler.sendEmptyMessageDelayed(0, 15000);

		mAdView = new AdView(this);

		// The container fills the root view and paints black behind the ad view.
		FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout adviewContainer = new FrameLayout(getApplicationContext());
		adviewContainer.setLayoutParams(matchParent);
		adviewContainer.setBackgroundColor(Color.BLACK);
		adviewContainer.addView(mAdView);
		mRootView.addView(adviewContainer);

		// add listeners to intercept vpaid events
		mAdView.addEventListener("AdLoaded", onAdLoaded);
		mAdView.addEventListener("AdStopped", onAdStopped);
		mAdView.addEventListener("AdImpression", onAdImpression);
		mAdView.addEventListener("AdError", onAdError);

		// setup where we want our advert to come from and begin loading
		Map<String, String> adInfo = new HashMap<String, String>();
		adInfo.put("LR_PUBLISHER_ID", "YOUR_LIVERAIL_PUBLISHER_ID");
		adInfo.put("LR_LAYOUT_SKIN_MESSAGE", "Advertisement ({COUNTDOWNTIME})");
		adInfo.put("LR_VERTICALS", "test");
		// Loading starts here, after the listeners are registered, so the AdLoaded event reaches
		// onAdLoaded.
		mAdView.initAd(adInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPreference != null) {
			mPreference = null;
		}
		
		// The AdLoaded listener checks this field to skip playback once the screen is gone.
		if(mAdView != null) {
			mAdView = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private Handler mBtnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mBtnClose.setVisibility(View.VISIBLE);
		}
	};

	// listeners for the AdView's VPAID events
	final private VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {
			// Immediately start playing the ad, unless the screen was destroyed while it loaded
			if (mAdView == null) {
				return;
			}
			// Raises the ad view above any siblings before playback starts.
			mAdView.bringToFront();
			mAdView.startAd();
		}
	};

	final private VPAIDEventListener onAdImpression = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {
		}
	};

	final private VPAIDEventListener onAdStopped = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {
			// Cleared so a later AdLoaded event finds null and does not start playback again.
			mAdView = null;
			if (mSdkMode.equals("sdk_mode_scratch")) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				// The screen stays open until the earn response arrives in mServerTaskCallback.
				reqSdkEarnToken("liverail");
			}
		}
	};

	final private VPAIDEventListener onAdError = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent vpaidEvent) {
			// After an error the view is dropped and the screen always finishes, with only the
			// result or message differing by mode.
			mAdView = null;
			if (mSdkMode.equals("sdk_mode_scratch")) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {
				showToast(getApplicationContext(), getString(R.string.sdk_loading_try_again));
				finish();
			}
		}
	};

	/**
	 * The SSID is built from [email, adType, timestamp], and the timestamp field reuses the last
	 * element so the server sees the same time string; for adType "liverail" the list is email,
	 * "liverail", then the time.
	 */
	protected void reqSdkEarnToken(String adType) {
		ArrayList<String> ssidArray = new ArrayList<String>();
		ssidArray.add(Utils.getUserEmail(getApplicationContext()));
		ssidArray.add(adType);
		ssidArray.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));

		mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_EARN_POINT_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.setValue("sdk_id", adType);
		mServerTask.setValue("ad_category", "fixedvideo");
		mServerTask.setValue("timestamp", ssidArray.get(ssidArray.size() - 1));
		mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(ssidArray));
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	@Override
	public void onBackPressed() {
		// ignore back button.
	}

	/**
	 * Results from launched activities are not acted on here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Handles only the earn response; no log request is sent from this screen.
	 */
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

		@Override
		public void onProgress(Integer progress) {

		}

		@Override
		public void onComplete(int reqType, int position, BasicResponse result) {
			switch (reqType) {
			case RequestCommand.SDK_EARN_POINT_REQ:

				SdkEarnResponse sdkEarnRes = (SdkEarnResponse) result;
				// "00" is the success code; any other code shows the server's message.
				if (sdkEarnRes.getResult().equals("00")) {
					LogUtil.d("sdk earn");

					// update user token
					String userToken = sdkEarnRes.getUserToken();
					// mPreference is nulled in onDestroy, so the token is only stored while the
					// activity has not been destroyed.
					if (mPreference != null) {
						mPreference.setPrefValue("PREF_KEY_USER_TOKEN", userToken);
					}

					// show get token
					String token = sdkEarnRes.getToken();
					Intent intent = new Intent(getApplicationContext(), GetTokenActivity.class);
					intent.putExtra("token_value", token);
					startActivity(intent);
					// Finishing means leaving GetTokenActivity does not return to this loading
					// screen.
					finish();
				} else if (!isFinishing()) {
					showErrorPopup(sdkEarnRes.getMessage());
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onError(int reqType, String resultData) {
			// Failures are shown only while the activity is not already finishing.
			if (reqType == RequestCommand.SDK_EARN_POINT_REQ && !isFinishing()) {
				showErrorPopup(getString(R.string.sdk_earn_failed));
			}
		}
	};
}
