/*
 * Shows an AdColony interstitial video and, once it has been watched, either returns a result to
 * the calling screen or claims a token reward from the server. onCreate logs the SDK launch to the
 * server, configures AdColony and builds the listener; onResume then requests the ad, and the
 * listener's callbacks drive the rest. A filled request is shown at once, opening sets
 * mIsAdOpened, and closing after an open either finishes with RESULT_OK in scratch mode or calls
 * reqSdkEarnToken. Both server requests reply through mServerTaskCallback, which on a successful
 * earn stores the new user token and passes token_value to GetTokenActivity.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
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

public class AdAdcolonyActivity extends BaseActivity
{
    private final static String     TAG = "AdAdcolonyActivity";

    private FrameLayout             mLayoutRoot;
    private ImageButton             mBtnClose;

    private AdColonyInterstitial    adColonyInterstitial;
    private AdColonyInterstitialListener adColonyInterstitialListener;

    /**
     * Empty unless the caller passes sdk_mode; only "sdk_mode_scratch" changes behaviour, making
     * this screen return a result instead of requesting a reward.
     */
    private String                  mSdkMode = "";

    /**
     * Set when the ad actually opens and cleared on close or expiry, so a close with no open
     * before it earns nothing.
     */
    private boolean                 mIsAdOpened;
    private AdfunPreference         mPreference;
    private ServerTask mServerTask;


    /**
     * Built without an explicit Looper, so it posts to the thread that creates the activity; any
     * message just reveals the close button.
     */
    private Handler mBtnHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            mBtnClose.setVisibility(View.VISIBLE);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk_loading);
        mPreference = new AdfunPreference(getApplicationContext());

        if(getIntent().hasExtra("sdk_mode")) {
            mSdkMode = getIntent().getStringExtra("sdk_mode");
        }

        mLayoutRoot  = (FrameLayout) findViewById(R.id.sdk_loading_layout);

        mBtnClose = (ImageButton) findViewById(R.id.sdk_loading_btn_close);

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In scratch mode an early close reports RESULT_CANCELED; in other modes the
                // screen finishes without setting a result.
                if(mSdkMode.equals("sdk_mode_scratch")) {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });

        // 15초 후 닫기 버튼 표시
        mBtnHandler.sendEmptyMessageDelayed(0, 15000);

        // The launch log goes out before AdColony is configured, so it is sent even if no ad is
        // ever filled.
        reqSdkLog();


        AdColonyAppOptions appOptions = new AdColonyAppOptions().setUserID(Utils.getUserEmail(getApplicationContext()));

        // 애드콜로니 앱 등록시 받은 app ID,
        // 등록시 받은 Zone ID
        AdColony.configure(
                this,
                appOptions,
                "YOUR_ADCOLONY_APP_ID",
                "YOUR_ADCOLONY_ZONE_ID"
        );

        adColonyInterstitialListener = new AdColonyInterstitialListener() {

            @Override
            public void onRequestFilled(AdColonyInterstitial interstitial) {
                LogUtil.e("onRequestFilled:");

                adColonyInterstitial = interstitial;
                // Shown as soon as it loads; storing it also stops onResume from requesting
                // another ad.
                adColonyInterstitial.show();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                LogUtil.e("onRequestNotFilled: " + zone.isValid());
            }

            @Override
            public void onOpened(AdColonyInterstitial adColonyInterstitial) {
                LogUtil.e("onOpened: ");
                mIsAdOpened = true;
            }

            @Override
            public void onClosed(AdColonyInterstitial adColonyInterstitial) {
                LogUtil.e("onClosed: ");
                    // In scratch mode the reward is left to the caller, which receives RESULT_OK;
                    // otherwise the server is asked to grant a token.
                    if(mIsAdOpened) {

                        if(mSdkMode.equals("sdk_mode_scratch")) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            reqSdkEarnToken();
                        }
                    }

                mIsAdOpened = false;
            }

            @Override
            public void onExpiring(AdColonyInterstitial interstitial) {
                LogUtil.e("onExpiring: ");
                // An expiring ad clears the flag, so a later close cannot trigger a reward.
                mIsAdOpened = false;
            }
        };

    }



    @Override
    protected void onResume() {
        super.onResume();

        // Requests only while nothing has been filled, so returning to this screen after a fill
        // does not load a second interstitial; each resume before a fill sends a new request.
        if(adColonyInterstitial == null) {
            AdColony.requestInterstitial( "YOUR_ADCOLONY_ZONE_ID", adColonyInterstitialListener );
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();


        if(mPreference != null)
        {
            mPreference = null;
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




    // 서버에 SDK 실행 로그 전송
    private void reqSdkLog() {
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_LOG_REQ);

        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("sdk_id", "adcolony");
        mServerTask.setValue("out_date", Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
        mServerTask.setValue("os_type", "android");

        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback()
    {
        @Override
        public void onProgress(Integer value) {

        }

        @Override
        public void onComplete(int bizSeq, int position, BasicResponse voRes) {
            switch (bizSeq)
            {
                case RequestCommand.SDK_EARN_POINT_REQ :
                    SdkEarnResponse sdkEarnResponse = (SdkEarnResponse) voRes;

                    if(sdkEarnResponse.getResult().equals("00")) {
                        LogUtil.d("sdk earn");
                        // onDestroy nulls the preference and this reply can arrive after that, so
                        // the token is saved only while the field is still set.
                        if(mPreference != null) {
                            mPreference.setPrefValue("PREF_KEY_USER_TOKEN", sdkEarnResponse.getUserToken());
                        }
                        Intent i = new Intent(getApplicationContext(), GetTokenActivity.class);
                        i.putExtra("token_value", sdkEarnResponse.getToken());
                        startActivity(i);

                        finish();
                    } else if (!isFinishing()) {
                        showErrorPopup(sdkEarnResponse.getMessage());
                    }
                    break;
                case RequestCommand.SDK_LOG_REQ:
                    CommonResponse commonResponse = (CommonResponse) voRes;
                    if(commonResponse.getResult().equals("00")) {
                        LogUtil.d("success");
                    } else {
                        showErrorPopup(commonResponse.getMessage());
                    }
                    break;
            }
        }

        @Override
        public void onError(int bizSeq, String errorMsg) {
            // Only a failed earn request is shown to the user; a failed launch log stays silent.
            if(bizSeq == RequestCommand.SDK_EARN_POINT_REQ && !isFinishing()) {
                showErrorPopup(getString(R.string.sdk_earn_failed));
            }
        }
    };




    protected void reqSdkEarnToken() {
        // The SSID is built from email, ad name and timestamp in that order, and the timestamp
        // parameter reads the last element back, so both carry the same string; adding items after
        // the timestamp would break that pairing.
        ArrayList<String> ssidList = new ArrayList<String>();

        String adName = "adcolony";
        String timestamp = Utils.getTimeStamp("MM/dd/yy HH:mm:ss");

        ssidList.add(Utils.getUserEmail(getApplicationContext()));
        ssidList.add(adName);
        ssidList.add(timestamp);

        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_EARN_POINT_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("sdk_id", adName);
        mServerTask.setValue("ad_category", "fixedvideo");
        mServerTask.setValue("timestamp", ssidList.get(ssidList.size() - 1));
        mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(ssidList));

        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * Back is ignored, so the screen can be left only through the close button, which appears
     * after 15 seconds, or through the ad flow.
     */
    @Override
    public void onBackPressed() {

    }
}
