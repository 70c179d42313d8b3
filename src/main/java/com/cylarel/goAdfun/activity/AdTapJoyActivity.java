/*
 * Shows a Tapjoy ad, either the "android_video" placement or the offer wall depending on the
 * "ads_type" extra, and reports how it ended. onCreate reads the "sdk_mode" and "ads_type" extras,
 * shows the loading layout and arms a 15-second timer for the close button. It then starts the ad
 * and sends a view log to the server. In "sdk_mode_scratch" mode the close button, request
 * failures and the video callbacks set an activity result for the caller, and no earn request is
 * made. In other modes a completed video sends an earn request, and a "00" reply stores the user
 * token and opens GetTokenActivity with the earned token.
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
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.TJViewListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;

public class AdTapJoyActivity extends BaseActivity implements TJPlacementListener, TJVideoListener {

    /**
     * Cleared in onDestroy; the earn reply checks it for null before writing the user token, since
     * that reply can arrive after the screen is gone.
     */
    private AdfunPreference mPreference;

    /**
     * Holds the latest request only; each req method replaces it with a new task.
     */
    private ServerTask mServerTask;
    /**
     * Either "tapjoy_video" or "tapjoy_wall", sent as sdk_id in both the log request and the earn
     * request.
     */
    private String sdkLogTag;
    /**
     * Starts empty so the equals("sdk_mode_scratch") checks do not run on null when the extra is
     * missing.
     */
    private String mSdkMode = "";
    /**
     * Only "ads_video" selects the video placement; null or any other value opens the offer wall.
     */
    private String mAdType;

    private ImageButton mBtnClose;
    /**
     * Created only on the video path; the placement callbacks and showDirectPlayContent read it.
     */
    private TJPlacement videoPlacement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk_loading);
        mPreference = new AdfunPreference(getApplicationContext());

        if(getIntent().hasExtra("sdk_mode")) {
            mSdkMode = getIntent().getStringExtra("sdk_mode");
        }
        mBtnClose = (ImageButton)findViewById(R.id.sdk_loading_btn_close);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scratch caller is told the ad was skipped; other modes close without setting a
                // result.
                if (mSdkMode.equals("sdk_mode_scratch")) {
                    setResult(RESULT_CANCELED);
                }

                finish();
            }
        });
        // After 15000 ms mBtnHandler makes the close button visible, so a stalled ad can still be
        // dismissed.
        mBtnHandler.sendEmptyMessageDelayed(0, 15000L);

        mAdType = getIntent().getStringExtra("ads_type");
        showVideoOrWall();

        // sdkLogTag is chosen in showVideoOrWall()
        reqSdkLog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the field null, a late earn reply skips the token write instead of touching a
        // destroyed screen.
        if (mPreference != null) {
            mPreference = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with Tapjoy.onActivityStop in onStop, so the SDK sees exactly this activity's
        // started period.
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    /**
     * Sets the Tapjoy user and starts one of two paths. The video path requests content and waits
     * for onRequestSuccess or onRequestFailure. The wall path opens the offers at once and
     * finishes when the wall view closes.
     */
    private void showVideoOrWall() {
        Tapjoy.setDebugEnabled(false);
        // Scratch mode uses the fixed user ID "Adfun"; other modes use the user's email as the
        // Tapjoy user ID.
        if (mSdkMode.equals("sdk_mode_scratch")) {
            Tapjoy.setUserID("Adfun");
        } else {
            Tapjoy.setUserID(Utils.getUserEmail(getApplicationContext()));
        }

        if (mAdType != null && mAdType.equals("ads_video")) {
            sdkLogTag = "tapjoy_video";
            videoPlacement = new TJPlacement(AdTapJoyActivity.this, "android_video", this);
            videoPlacement.requestContent();
            // The video listener routes playback end to onVideoComplete and failures to
            // onVideoError.
            Tapjoy.setVideoListener(this);
        } else {
            sdkLogTag = "tapjoy_wall";
            // The wall path shows the close button at once instead of waiting for the 15-second
            // timer.
            mBtnClose.setVisibility(View.VISIBLE);
            Tapjoy.setTapjoyViewListener(new TJViewListener() {
                @Override
                public void onViewWillOpen(int viewType) {}
                @Override
                public void onViewDidOpen(int viewType) {}
                @Override
                public void onViewWillClose(int viewType) {}

                @Override
                public void onViewDidClose(int viewType) {
                    // Closing the wall ends the screen with no activity result and no earn
                    // request.
                    finish();
                }
            });
            Tapjoy.showOffers();
        }
    }

    /**
     * Runs after a successful request. If no content is available, scratch mode gets
     * RESULT_CANCELED (0), other modes a retry toast, and the screen closes.
     */
    private void showDirectPlayContent() {
        if (videoPlacement.isContentAvailable()) {
            // Playback then reports through the video listener, ending in onVideoComplete or
            // onVideoError.
            videoPlacement.showContent();
        } else {
            if (mSdkMode.equals("sdk_mode_scratch")) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                showTryAgainToast();
                finish();
            }
        }
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        showDirectPlayContent();
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        // Only scratch mode sets a result here; other modes close without a toast.
        if (mSdkMode.equals("sdk_mode_scratch")) {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        // The placement lifecycle and reward callbacks below are only logged; points are requested
        // from the server in onVideoComplete.
        LogUtil.d("onContentReady");
    }
    @Override
    public void onContentShow(TJPlacement placement) {
        LogUtil.d("onContentShow");
    }
    @Override
    public void onContentDismiss(TJPlacement placement) {
        LogUtil.d("onContentDismiss");
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        LogUtil.d("onPurchaseRequest");
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        LogUtil.d("onRewardRequest");
    }

    @Override
    public void onVideoStart() {
        LogUtil.d("onVideoStart");
    }

    @Override
    public void onVideoError(int statusCode) {
        LogUtil.d("onVideoError");
        // Same handling as the no-content case: scratch mode gets RESULT_CANCELED, other modes see
        // a retry toast, and both close.
        if (mSdkMode.equals("sdk_mode_scratch")) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            showTryAgainToast();
            finish();
        }
    }

    @Override
    public void onVideoComplete() {
        LogUtil.d("onVideoComplete");
        if (mSdkMode.equals("sdk_mode_scratch")) {
            // A finished video counts as success (-1) for a scratch caller; other modes ask for
            // the earn (409), whose reply closes the screen.
            setResult(RESULT_OK);
            finish();
        } else {
            reqSdkEarnToken(sdkLogTag);
        }
    }

    /**
     * Any message reveals the close button; onCreate posts the only one, delayed 15000 ms.
     */
    private Handler mBtnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mBtnClose.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Back is ignored, so the screen ends only through the close button or the SDK callbacks.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Handles the replies to both the log and earn requests; a result of "00" is treated as
     * success.
     */
    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer value) { }

        @Override
        public void onComplete(int requestID, int position, BasicResponse result) {
            switch (requestID) {
                case RequestCommand.SDK_LOG_REQ:
                    CommonResponse sdkLogResponse = (CommonResponse)result;
                    // A failed log reply shows the error popup, and pressing OK on it also
                    // finishes this screen because showErrorPopup(msg) passes finish as true.
                    if (!sdkLogResponse.getResult().equals("00")) {
                        showErrorPopup(sdkLogResponse.getMessage());
                    }
                    break;

                case RequestCommand.SDK_EARN_POINT_REQ:
                    SdkEarnResponse earnResponse = (SdkEarnResponse)result;
                    // On success the user token is saved, GetTokenActivity opens with the earned
                    // token, and this screen finishes.
                    if(earnResponse.getResult().equals("00")) {
                        LogUtil.d( "sdk earn");
                        if (mPreference != null) {
                            mPreference.setPrefValue("PREF_KEY_USER_TOKEN", earnResponse.getUserToken());
                        }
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
            // Only earn failures reach the user; a failed log request is dropped silently.
            if (requestID == RequestCommand.SDK_EARN_POINT_REQ && !isFinishing()) {
                showErrorPopup(getString(R.string.sdk_earn_failed));
            }
        }

    };

    /**
     * Reports that this ad SDK was opened, with the email, sdkLogTag, the current time as MM/dd/yy
     * HH:mm:ss and "android", on the thread pool executor so it can run alongside other tasks.
     */
    private void reqSdkLog() {
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_LOG_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("sdk_id", sdkLogTag);
        mServerTask.setValue("out_date", Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
        mServerTask.setValue("os_type", "android");
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * Asks the server to credit the user for the finished video. SSIDGenerator builds the ssid
     * from email, sdk id and timestamp, in that order.
     */
    protected void reqSdkEarnToken(String sdkId) {
        ArrayList<String> makeSSIDList = new ArrayList<String>();
        makeSSIDList.add(Utils.getUserEmail(getApplicationContext()));
        makeSSIDList.add(sdkId);
        makeSSIDList.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));

        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_EARN_POINT_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("sdk_id", sdkId);
        // Uses the list's last item, so the sent timestamp is the same string given to makeSSID; a
        // second getTimeStamp call could fall in a later second.
        mServerTask.setValue("timestamp", makeSSIDList.get(makeSSIDList.size() - 1));
        mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(makeSSIDList));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * Posts through runOnUiThread, so it can be called from any thread.
     */
    private void showTryAgainToast() {
        runOnUiThread(new Runnable() {
            public void run() {
                showToast(getApplicationContext(), getString(R.string.sdk_loading_try_again));
            }
        });
    }
}
