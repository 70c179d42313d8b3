/*
 * Requests a Fyber rewarded video, plays it in the activity Fyber supplies, and closes once that
 * activity returns. onCreate logs the SDK visit to the server, then asks for a video tagged with
 * pub0 "fixedvideo" and linked to a virtual-currency requester whose callbacks here only log. An
 * available ad is launched for a result; unavailability or a request error finishes at once,
 * cancelling in scratch mode and otherwise showing a retry toast. Scratch mode also turns off
 * Fyber's completion notice and, when the ad returns RESULT_OK, passes RESULT_OK on to the caller.
 */
package com.cylarel.goAdfun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

public class AdFyberVideoActivity extends BaseActivity implements RequestCallback, VirtualCurrencyCallback {

	private ImageButton mBtnClose;

	private AdfunPreference mPreference;

	private ServerTask mServerTask;

	/**
	 * Request code that onActivityResult matches to recognise the return of the video ad.
	 */
	private static final int ACTIVITY_ADFUN_VIDEO_REQUEST = 4097;

	/**
	 * Starts empty so that, when the intent has no sdk_mode extra, the equals checks treat the
	 * screen as non-scratch mode.
	 */
	private String mSdkMode = "";

	private boolean notifyUserOnCompletion = false;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_sdk_loading);
		mPreference = new AdfunPreference(getApplicationContext());

		if (getIntent().hasExtra("sdk_mode")) {
			mSdkMode = getIntent().getStringExtra("sdk_mode");
		}

		// Scratch mode reports completion through the activity result instead, so Fyber's own
		// completion notice is switched off there.
		if (mSdkMode.equals("sdk_mode_scratch")) {
			notifyUserOnCompletion = false;
		} else {
			notifyUserOnCompletion = true;
		}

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

		reqSdkLog();
		VirtualCurrencyRequester virtualCurrencyRequester = VirtualCurrencyRequester.create(this);
		// Tags the request with pub0 "fixedvideo" and attaches the currency requester whose
		// results reach onSuccess and onError below.
		RewardedVideoRequester requester = RewardedVideoRequester.create(this).withVirtualCurrencyRequester(virtualCurrencyRequester).addParameter("pub0", "fixedvideo");
		// request(this) routes the outcome to onAdAvailable, onAdNotAvailable or onRequestError.
		requester.notifyUserOnCompletion(notifyUserOnCompletion).request(this);

		// Makes the close button visible after 15000 ms in case no ad arrives.
		mBtnHandler.sendEmptyMessageDelayed(0, 15000);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Finishes on every return whatever the codes; only RESULT_OK with request code 4097 in
	 * scratch mode sets RESULT_OK for the caller, so any other combination leaves the default
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtil.e("################################################ " + resultCode);

		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case ACTIVITY_ADFUN_VIDEO_REQUEST:
				if (mSdkMode.equals("sdk_mode_scratch")) {
					setResult(Activity.RESULT_OK);
				}

				break;

			default:
				break;
			}

			break;

		case RESULT_CANCELED:
			break;

		default:
			break;
		}

		finish();
	}

	@Override
	public void onAdAvailable(Intent intent) {
		// The result of this launch comes back to onActivityResult under request code 4097.
		startActivityForResult(intent, ACTIVITY_ADFUN_VIDEO_REQUEST);
	}

	@Override
	public void onAdNotAvailable(AdFormat adFormat) {
		// Scratch mode reports the missing ad as a cancellation; other modes tell the user to try
		// again.
		if (mSdkMode.equals("sdk_mode_scratch")) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			showToast(getApplicationContext(), getString(R.string.sdk_loading_try_again));
			finish();
		}
	}

	@Override
	public void onRequestError(RequestError requestError) {
		if (mSdkMode.equals("sdk_mode_scratch")) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			showToast(getApplicationContext(), getString(R.string.sdk_loading_try_again));
			finish();
		}
	}

	@Override
	public void onError(VirtualCurrencyErrorResponse errorResponse) {
		// Only logged; no reward is handled in this activity.
		LogUtil.e("AdFyberVideoActivity onError " + errorResponse.getErrorMessage());
	}

	@Override
	public void onSuccess(VirtualCurrencyResponse currencyResponse) {
		LogUtil.e("AdFyberVideoActivity onSuccess " + currencyResponse.toString());
	}

	private void reqSdkLog() {
		mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_LOG_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		// Recorded on the server as "sponsorpay_video", the identifier this screen reports for its
		// SDK.
		mServerTask.setValue("sdk_id", "sponsorpay_video");
		mServerTask.setValue("out_date", Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
		mServerTask.setValue("os_type", "android");
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	@Override
	public void onBackPressed() {
		// ignore back button.
	}

	private Handler mBtnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mBtnClose.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Handles only the log response; onError is empty because this screen sends no earn request.
	 */
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

		@Override
		public void onProgress(Integer progress) {

		}

		@Override
		public void onComplete(int reqType, int position, BasicResponse result) {
			switch (reqType) {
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

		}
	};
}
