/*
 * Shows an AppNext rewarded video on the SDK loading screen and turns its end into either an
 * activity result or a server reward request. onCreate logs the SDK visit to the server, arms a
 * 15-second timer that reveals the close button, then loads the video, which the load callback
 * shows at once. When the video closes, scratch mode returns RESULT_OK to the caller, while any
 * other mode sends an earn request whose success stores the new user token and opens
 * GetTokenActivity with the earned token. Both server requests share one callback that dispatches
 * on the request type.
 */
package com.cylarel.goAdfun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnVideoEnded;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.network.vo.response.SdkEarnResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;

import java.util.ArrayList;

public class AdAppNextActivity extends BaseActivity {

	private FrameLayout mLayoutRoot;

	private ImageButton mBtnClose;

	private AdfunPreference mPreference;

	/**
	 * Null when the launching intent has no "sdk_mode" extra; the code only tells
	 * "sdk_mode_scratch" apart from every other value, null included.
	 */
	private String mSdkMode;

	/**
	 * Reassigned by each request, so it refers only to the most recently started task.
	 */
	private ServerTask mServerTask;

	/**
	 * Set by loadRewardedVideo and cleared by nullifyRewardListener, which the close button calls
	 * only while this is non-null.
	 */
	private RewardedVideo rewardedVideo;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_sdk_loading);
		mPreference = new AdfunPreference(getApplicationContext());

		if (getIntent().hasExtra("sdk_mode")) {
			mSdkMode = getIntent().getStringExtra("sdk_mode");
		}

		mLayoutRoot = (FrameLayout) findViewById(R.id.sdk_loading_layout);
		mBtnClose = (ImageButton) findViewById(R.id.sdk_loading_btn_close);
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Detaching the callbacks means the listeners from setUpRewardedVideoListener no
				// longer run for this video once the user leaves.
				if (rewardedVideo != null) {
					nullifyRewardListener();
				}
				// Only scratch mode reports a cancellation; other modes finish with the activity's
				// default result.
				if (mSdkMode != null && mSdkMode.equals("sdk_mode_scratch")) {
					setResult(Activity.RESULT_CANCELED);
				}
				finish();
			}
		});

		// mBtnHandler makes the close button visible after 15000 ms, giving the user a way out if
		// the ad never plays.
		mBtnHandler.sendEmptyMessageDelayed(0, 15000);
		// The log request and the ad load start together; the log result does not gate the ad.
		reqSdkLog();
		loadRewardedVideo();
	}

	/**
	 * Dereferences rewardedVideo, so callers must check it for null first.
	 */
	private void nullifyRewardListener() {
		rewardedVideo.setOnAdLoadedCallback(null);
		rewardedVideo.setOnAdClosedCallback(null);
		rewardedVideo.setOnVideoEndedCallback(null);
		rewardedVideo.setOnAdErrorCallback(null);
		rewardedVideo = null;
	}

	private void loadRewardedVideo() {
		rewardedVideo = new RewardedVideo(this, "YOUR_APPNEXT_PLACEMENT_ID");
		// Listeners are attached before loadAd so the loaded event has a handler when it fires.
		setUpRewardedVideoListener();
		rewardedVideo.loadAd();
	}

	private void setUpRewardedVideoListener() {
		rewardedVideo.setOnAdLoadedCallback(new OnAdLoaded() {
			@Override
			public void adLoaded() {
				LogUtil.e("AdAppNextActivity - setOnAdLoadedCallback");
				// Plays the ad as soon as it has loaded, with no user action.
				rewardedVideo.showAd();
			}
		});

		rewardedVideo.setOnAdErrorCallback(new OnAdError() {
			@Override
			public void adError(String error) {
				// Only logged; the screen stays open and the close button is the way out.
				LogUtil.e("AdAppNextActivity - setOnAdErrorCallback " + error);
			}
		});

		rewardedVideo.setOnVideoEndedCallback(new OnVideoEnded() {
			@Override
			public void videoEnded() {
				LogUtil.e("AdAppNextActivity - setOnVideoEndedCallback ");
			}
		});

		rewardedVideo.setOnAdClosedCallback(new OnAdClosed() {
			@Override
			public void onAdClosed() {
				LogUtil.e("AdAppNextActivity - setOnAdClosedCallback ");
				if (mSdkMode != null && mSdkMode.equals("sdk_mode_scratch")) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// The activity stays open until the earn response arrives in
					// mServerTaskCallback.
					reqSdkEarnToken("appnext");
				}
			}
		});
	}

	/**
	 * Created while the activity is constructed, so its messages are handled on that thread; any
	 * message, whatever its content, shows the close button.
	 */
	private Handler mBtnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mBtnClose.setVisibility(View.VISIBLE);
		}
	};

	private void reqSdkLog() {
		mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_LOG_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.setValue("sdk_id", "appnext");
		// The device's current time formatted as MM/dd/yy HH:mm:ss.
		mServerTask.setValue("out_date", Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
		mServerTask.setValue("os_type", "android");
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	/**
	 * The SSID is made from the list [email, adType, timestamp], and the timestamp field reads
	 * back the last element, so the server receives the same time string that went into the SSID;
	 * for adType "appnext" the list is email, "appnext", then the time.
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
	 * Serves both requests; onComplete casts the result by reqType, so each command must produce
	 * its matching response class.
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
					mPreference.setPrefValue("PREF_KEY_USER_TOKEN", userToken);

					// show get token
					String token = sdkEarnRes.getToken();
					Intent intent = new Intent(getApplicationContext(), GetTokenActivity.class);
					intent.putExtra("token_value", token);
					startActivity(intent);
					// Finishing here means leaving GetTokenActivity does not return to this
					// loading screen.
					finish();
				} else if (!isFinishing()) {
					showErrorPopup(sdkEarnRes.getMessage());
				}
				break;

			case RequestCommand.SDK_LOG_REQ:
				CommonResponse comRes = (CommonResponse) result;
				if (comRes.getResult().equals("00")) {
					LogUtil.d("success");
				} else {
					showErrorPopup(comRes.getMessage());
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onError(int reqType, String resultData) {
			// Only earn failures are shown; a failed log request is ignored.
			if (reqType == RequestCommand.SDK_EARN_POINT_REQ && !isFinishing()) {
				showErrorPopup(getString(R.string.sdk_earn_failed));
			}
		}
	};
}
