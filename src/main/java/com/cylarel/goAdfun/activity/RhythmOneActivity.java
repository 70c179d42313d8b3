/*
 * Plays a RhythmOne video ad inside a full-screen frame, tells the server the SDK was shown, and
 * asks for an earn-point reward when the video completes. onCreate shows a progress indicator,
 * builds the ad view with a listener, and sends the log request at once, while the video loads.
 * The listener hides the indicator when playback starts, sends the earn request on completion, and
 * closes the screen on an ad error. Both server requests report to mServerTaskCallback. A failed
 * log request or a successful earn request finishes the activity, and a non-"00" result shows an
 * error popup instead.
 */
package com.cylarel.goAdfun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.adview.AdViewBase;
import com.cylarel.goAdfun.adview.AdViewRhythmOne;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.network.vo.response.SdkEarnResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.LoadProgressIndicator;

import java.util.ArrayList;

public class RhythmOneActivity extends BaseActivity {
	private static final String TAG = RhythmOneActivity.class.getSimpleName();

	/**
	 * Holds only the most recent request, because reqSdkLog and reqSdkEarnToken each replace it
	 * with a new task.
	 */
	private ServerTask mServerTask;
	private AdfunPreference mPreference;
	private AdViewRhythmOne adViewRhythmOne;

	private FrameLayout rootLayoutRhythmOne;
	private LoadProgressIndicator mLoadProgressIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreference = new AdfunPreference(getApplicationContext());

		setContentView(R.layout.activity_rhythmone);
		rootLayoutRhythmOne = (FrameLayout) findViewById(R.id.root_layout_rhythmone);
		mLoadProgressIndicator = new LoadProgressIndicator(this);

		// Stays visible until the ad listener reports playback in isPlaying, or until the screen
		// finishes in onPause.
		showPgbLoadIndicator(true);
		initAdViewRhythmOne();
		// Sent right after the ad starts loading, so the log reply and the video's events can
		// arrive in either order.
		reqSdkLog();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// adViewRhythmOne is null once onPause has run while finishing, so the guard also covers a
		// resume after teardown.
		if (adViewRhythmOne != null) {
			adViewRhythmOne.onResume();
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (isFinishing()) {
			if (mPreference != null) mPreference = null;
			if (rootLayoutRhythmOne != null) rootLayoutRhythmOne = null;

			if (adViewRhythmOne != null) adViewRhythmOne = null;
			if (mServerTask != null) mServerTask = null;
			
			if (mLoadProgressIndicator != null) {
				showPgbLoadIndicator(false);
			}
			mLoadProgressIndicator = null;
		} else {
			if (adViewRhythmOne != null) {
				adViewRhythmOne.onPause();
			}
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored, so the screen closes only through the finish() calls on an ad
		// error, a failed log request or a successful earn.
		return;
	}

	private void initAdViewRhythmOne() {
		adViewRhythmOne = new AdViewRhythmOne();
		adViewRhythmOne.init(this, rootLayoutRhythmOne, new AdViewBase.IAdViewListener() {

			@Override
			public void isPlaying() {
				showPgbLoadIndicator(false);
			}

			@Override
			public void videoCompleted(boolean isCompleted) {
				// Only a completed video sends the earn request. An incomplete one sends nothing
				// and leaves the screen open.
				if (isCompleted) {
					reqSdkEarnToken();
				}
			}

			@Override
			public void errorOccurred() {
				finish();
			}

		});

		// Called after init so the listener is attached before any playback event can fire.
		adViewRhythmOne.showVideo();
	}

	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
		
		@Override
		public void onProgress(Integer progress) {}
		
		@Override
		public void onError(int requestCode, String statusMsg) {
			LogUtil.e(TAG + "onError " + requestCode + " " + statusMsg);
			
			// Only a failed log request closes the screen. A failed earn request is just logged,
			// and the user stays on the video screen.
			if (requestCode == RequestCommand.SDK_LOG_REQ) {
				finish();
			}
		}
		
		@Override
		public void onComplete(int requestCode, int position, BasicResponse resultObj) {
			switch (requestCode) {
			case RequestCommand.SDK_LOG_REQ:
				CommonResponse logResponse = (CommonResponse) resultObj;
				String resultCode = logResponse.getResult();
				// "00" means the log was accepted. Any other code shows the server's message in a
				// popup and leaves the activity running.
				if (resultCode.equals("00")) {
					LogUtil.d("success");
				} else {
					showErrorPopup(logResponse.getMessage());
				}
				break;
			case RequestCommand.SDK_EARN_POINT_REQ:
				SdkEarnResponse earnResponse = (SdkEarnResponse) resultObj;
				resultCode = earnResponse.getResult();
				// The screen closes only after the server confirms the reward, so the user cannot
				// leave before the earn reply arrives.
				if (resultCode.equals("00")) {
					LogUtil.d("sdk earn");
					finish();
				} else {
					showErrorPopup(earnResponse.getMessage());
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void reqSdkLog() {
		mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_LOG_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.setValue("sdk_id", "rhythmone");
		mServerTask.setValue("out_date", Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
		mServerTask.setValue("os_type", "android");
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	
	private void reqSdkEarnToken() {
		// The SSID is built from email, SDK id and timestamp in that order. The timestamp is read
		// once and reused for the "timestamp" field, so the field always matches the value hashed
		// into the SSID, even across a second boundary.
		ArrayList<String> ssidList = new ArrayList<String>();
		ssidList.add(Utils.getUserEmail(getApplicationContext()));
		ssidList.add("rhythmone");
		ssidList.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
		
		// Uses the activity as context here, while the log request uses the application context.
		mServerTask = new ServerTask(this, RequestCommand.SDK_EARN_POINT_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.setValue("ad_category", "fixedvideo");
		mServerTask.setValue("sdk_id", "rhythmone");
		mServerTask.setValue("timestamp", ssidList.get(ssidList.size() - 1));
		mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(ssidList));
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	/**
	 * Shows or hides only when the dialog's state differs, so repeated calls are harmless, and it
	 * does nothing once the indicator has been released.
	 */
	private void showPgbLoadIndicator(boolean show) {
		if (mLoadProgressIndicator == null) {
			return;
		}
		
		if (show) {
			if (!mLoadProgressIndicator.isShowing()) {
				mLoadProgressIndicator.show();
			}
		} else {
			if (mLoadProgressIndicator.isShowing()) {
				mLoadProgressIndicator.dismiss();
			}
		}
	}
}
