/*
 * Plays one incentivized Vungle video and turns its outcome into either an activity result or a
 * server earn request. onCreate reads the "sdk_mode" extra, arms a 15-second close-button timer
 * and logs the view with sdk_id "vungle". It then builds the ad config and registers
 * vungleListener; playback starts later from onAdPlayableChanged. A completed view sets RESULT_OK
 * in "sdk_mode_scratch" mode and otherwise requests points, and a "00" reply stores the user token
 * and opens GetTokenActivity. The shared VunglePub instance is paused and resumed with this
 * activity, and the listener is removed in onDestroy.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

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
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;

public class AdVugleActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AdVugleActivity";

    /**
     * Used only by the earn reply, to store the user token.
     */
    private AdfunPreference mPreference;

    private ServerTask mServerTask;
    private String mSdkMode = "";

    private ImageButton mBtnClose;
    /**
     * Set once any video view ends, so later onAdPlayableChanged(true) calls do not play a second
     * ad.
     */
    private boolean mIsComplete;
    /**
     * Built in onCreate and given the cancel-dialog text again before each playAd.
     */
    private AdConfig mAdConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk_loading);
        mPreference = new AdfunPreference(getApplicationContext());

        if(getIntent().hasExtra("sdk_mode")) {
            mSdkMode = getIntent().getStringExtra("sdk_mode");
        }
        // After 15000 ms mBtnHandler makes the close button visible.
        mBtnHandler.sendEmptyMessageDelayed(0, 15000L);

        mBtnClose = (ImageButton)findViewById(R.id.sdk_loading_btn_close);
        mBtnClose.setOnClickListener(this);

        mIsComplete = false;

        // Sent before the ad config is built, so the log goes out even if no ad ever becomes
        // playable.
        reqSdkLog();

        mAdConfig = new AdConfig();
        mAdConfig.setIncentivized(true);

        mAdConfig.setSoundEnabled(false);
        // The user's email identifies the user to Vungle for the incentivized view.
        mAdConfig.setIncentivizedUserId(Utils.getUserEmail(getApplicationContext()));
        mAdConfig.setBackButtonImmediatelyEnabled(false);
        mAdConfig.setOrientation(Orientation.autoRotate);

        // Playback is not started here. It starts from onAdPlayableChanged, with this config, once
        // the SDK reports an ad is ready.
        vunglePub.setEventListeners(vungleListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // VunglePub comes from getInstance and is shared, so it is paused and resumed along with
        // this activity.
        vunglePub.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vunglePub.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is only logged; the screen ends through the close button or the ad callbacks.
        LogUtil.e("onBackPressed:");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity's listener so the shared instance stops calling into a destroyed
        // screen.
        vunglePub.removeEventListeners(vungleListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sdk_loading_btn_close:
                // Scratch callers get RESULT_CANCELED; other modes close without a result.
                if (mSdkMode.equals("sdk_mode_scratch")) {
                    setResult(RESULT_CANCELED);
                }

                finish();
                break;
        }
    }

    private Handler mBtnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mBtnClose.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Field initialisers run before onCreate, so the instance is ready when the listener is
     * registered.
     */
    final VunglePub vunglePub = VunglePub.getInstance();
    //event listener
    private final EventListener vungleListener = new EventListener() {
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            // Set first, so a playable change that arrives during the earn request cannot restart
            // playback.
            mIsComplete = true;
            // A view that did not complete closes the screen with no result and no earn request.
            if (isCompletedView) {
                if (mSdkMode.equals("sdk_mode_scratch")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    reqSdkEarnToken("vungle");
                }
            } else {
                finish();
            }
        }

        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {
            LogUtil.d("onAdEnd wasCallToActionClicked : " + wasCallToActionClicked);
        }

        @Override
        public void onAdStart() {}

        @Override
        public void onAdUnavailable(String reason) {
            LogUtil.d("onAdUnavailable reason : " + reason);
            // Scratch mode gets RESULT_CANCELED; other modes show a retry toast, and both close.
            if (mSdkMode.equals("sdk_mode_scratch")) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                showToast(getApplicationContext(), getString(R.string.sdk_loading_try_again));
                finish();
            }
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            LogUtil.d("onAdPlayableChanged isAdPlayable : " + isAdPlayable);
            // Plays only while no view has ended, reusing and updating the same config object each
            // time.
            if (isAdPlayable && !mIsComplete) {
                AdConfig adConfig = mAdConfig;
                adConfig.setIncentivizedCancelDialogTitle(getString(R.string.sdk_loading_popup_title));
                adConfig.setIncentivizedCancelDialogBodyText(getString(R.string.sdk_loading_popup_body));
                adConfig.setIncentivizedCancelDialogCloseButtonText(getString(R.string.sdk_loading_popup_btn_close));
                adConfig.setIncentivizedCancelDialogKeepWatchingButtonText(getString(R.string.sdk_loading_popup_btn_keep));
                adConfig.setIncentivized(true);
                vunglePub.playAd(adConfig);
            }
        }
    };

    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer value) { }

        @Override
        public void onComplete(int requestID, int position, BasicResponse result) {
            switch (requestID) {
                case RequestCommand.SDK_LOG_REQ:
                    CommonResponse sdkLogResponse = (CommonResponse)result;
                    // Any result other than "00" shows the error popup, whose OK button also
                    // finishes the screen.
                    if (sdkLogResponse.getResult().equals("00")) {
                        LogUtil.d( "success");
                    } else {
                        showErrorPopup(sdkLogResponse.getMessage());
                    }
                    break;

                case RequestCommand.SDK_EARN_POINT_REQ:
                    SdkEarnResponse earnResponse = (SdkEarnResponse)result;
                    // On "00" the user token is saved, GetTokenActivity opens with the earned
                    // token, and this screen finishes.
                    if(earnResponse.getResult().equals("00")) {
                        mPreference.setPrefValue("PREF_KEY_USER_TOKEN", earnResponse.getUserToken());
                        Intent intent = new Intent(getApplicationContext(), GetTokenActivity.class);
                        intent.putExtra("token_value", earnResponse.getToken());
                        startActivity(intent);
                        finish();
                    } else if (!isFinishing()) {
                        showErrorPopup(earnResponse.getMessage());
                    }
                    break;
            }
        }

        @Override
        public void onError(int requestID, String errMessage) {
            // Only earn failures are reported; failed log requests are dropped.
            if (requestID == RequestCommand.SDK_EARN_POINT_REQ && !isFinishing()) {
                showErrorPopup(getString(R.string.sdk_earn_failed));
            }
        }
    };

    /**
     * Logs the opening with sdk_id "vungle", the current time as MM/dd/yy HH:mm:ss and os_type
     * "android", on the thread pool executor.
     */
    private void reqSdkLog() {
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_LOG_REQ);

        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("sdk_id", "vungle");
        mServerTask.setValue("out_date", Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
        mServerTask.setValue("os_type", "android");
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * Requests points for the finished video with ad_category "fixedvideo". SSIDGenerator builds
     * the ssid from email, sdk id and timestamp, in that order, and the sent timestamp is the
     * list's last item, so it matches the value given to makeSSID.
     */
    protected void reqSdkEarnToken(String sdkId) {
        ArrayList<String> makeSSIDList = new ArrayList<String>();
        makeSSIDList.add(Utils.getUserEmail(getApplicationContext()));
        makeSSIDList.add(sdkId);
        makeSSIDList.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));

        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_EARN_POINT_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("sdk_id", sdkId);
        mServerTask.setValue("ad_category", "fixedvideo");
        mServerTask.setValue("timestamp", makeSSIDList.get(makeSSIDList.size() - 1));
        mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(makeSSIDList));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }
}
