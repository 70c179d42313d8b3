/*
 * Plays video ads one after another in a single container, cycling a queue of ad views that the
 * "sdk_name" extra fills and that always ends with an "adfun" view. Each view reports back through
 * the listener methods; a completed or failed non-adfun view moves to the back and the new head
 * plays at once. When the adfun view completes, the menu and a random countdown appear, and the
 * next round starts when it runs out or on the next button, each round preceded by a server log
 * request. Successful non-adfun plays counted since the last adfun completion lead to an
 * earn-point request for an auto-logged-in user. Once whole elapsed hours reach the limit, a
 * blocking popup ends the activity.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.adview.AdViewAdfun;
import com.cylarel.goAdfun.adview.AdViewAerServ;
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
import com.cylarel.goAdfun.view.CommonPopup;
import com.cylarel.goAdfun.view.LoadProgressIndicator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class CombinedAdActivity extends FragmentActivity implements AdViewBase.IAdViewListener {
    private static final String TAG = CombinedAdActivity.class.getSimpleName() + " ";
    private static final int COUNTDOWN_TIME = 6000;
    /**
     * Milliseconds per second, used both as the tick interval and as the divisor that turns
     * remaining milliseconds into the seconds label.
     */
    private static final int COUNTDOWN_MILLISECOND = 1000;

    /**
     * The head is the view now showing. After initAdViewQueue it holds at least the adfun view,
     * and rotation never changes its size, so peek returns a view from then on.
     */
    private final Queue<AdViewBase> adViewQueue = new LinkedList <>();

    private AdfunPreference mPreference;

    private LoadProgressIndicator mLoadProgressIndicator;

    private String mSdkName;
    /**
     * Limit in whole hours parsed from the "max_ad_runtime" extra; 0 turns the limit off.
     */
    private int maxAdRuntime;
    /**
     * Successful completions of non-adfun views since the last adfun completion, which resets it
     * to 0.
     */
    private int videoPlaySuccessCounts;

    private LinearLayout mBtnBack;
    private FrameLayout mFlRootContainer;
    private LinearLayout mLlMenuContainer;

    private ServerTask mServerTask;
    private CommonPopup mMaxAdRuntimePopup;

    private TextView mTxtTitle;
    private TextView tvCountDown;
    private Button btnShowNext;

    /**
     * Set only by a pause that is not finishing, so onResume resumes the head view only after such
     * a pause.
     */
    private boolean isPaused;

    /**
     * Set once in onCreate; the runtime limit measures from here, not from each round.
     */
    private long adStartTime;

    /**
     * The live countdown. Cancelling sets it to null and each new countdown replaces it, and a
     * timer's delayed runnable compares itself against it.
     */
    private AdfunCountDownTimer mAdfunCountDownTimer;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: the name must be read before initAdViewQueue picks views, the
        // container must be found before the views are inited into it, and showVideo needs a
        // filled queue.
        setAdStartTime();
        mPreference = new AdfunPreference(getApplicationContext());
        setSdkName();
        setContentView(R.layout.activity_combined_ad);
        setUpViewReferences();
        setUpTitle();
        setUpButtonListener();
        initAdViewQueue();
        reqSdkLog();
        showVideo();
    }

    private void setAdStartTime() {
        adStartTime = System.currentTimeMillis();
        // These are time-of-day parts in UTC taken from epoch millis, used only in the log line.
        long hours = TimeUnit.MILLISECONDS.toHours(adStartTime) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(adStartTime) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(adStartTime) % 60;

        LogUtil.e(TAG + " adStartTime " + adStartTime + " hours " + hours + " minutes " + minutes + " seconds " + seconds);
    }

    private void setSdkName() {
        if (getIntent() != null) {
            mSdkName = (String) getIntent().getExtras().get("sdk_name");
            // The limit arrives as a String extra; parseInt throws NumberFormatException if it is
            // not a plain integer.
            maxAdRuntime = Integer.parseInt((String) getIntent().getExtras().get("max_ad_runtime"));
        }
        LogUtil.e(TAG + " :: " + maxAdRuntime);
    }

    private void setUpViewReferences() {
        mFlRootContainer = (FrameLayout) findViewById(R.id.fl_root_container);
        mLlMenuContainer = (LinearLayout) findViewById(R.id.ll_menu_container);

        mBtnBack = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mTxtTitle = (TextView) findViewById(R.id.common_sub_text_title);
        tvCountDown = (TextView) findViewById(R.id.tv_count_down);
        btnShowNext = (Button) findViewById(R.id.btn_show_next);

        mLoadProgressIndicator = new LoadProgressIndicator(this);
    }

    @Override
    protected void onResume () {
        super.onResume();
        LogUtil.e(TAG + "onResume " + isPaused);

        if (mMaxAdRuntimePopup != null && mMaxAdRuntimePopup.isShowing()) {
            return;
        }

        if (isPaused) {
            // The countdown was cancelled in onPause, so a visible menu means the activity was
            // between rounds; a new countdown with a fresh random length starts instead of the old
            // one continuing.
            adViewQueue.peek().onResume();
            if (mLlMenuContainer.getVisibility() == View.VISIBLE) {
                createAndStartAdfunCountDownTimer();
            }
            isPaused = false;
        }
    }

    @Override
    protected void onPause () {
        super.onPause();
        LogUtil.e(TAG + "onPause " + isFinishing());
        // When finishing, every queued view is destroyed; a plain pause only pauses the head and
        // cancels the countdown.
        if (isFinishing()) {
            cancelAdfunCountDownTimer();
            for (AdViewBase adView : adViewQueue) {
                adView.destroy();
            }
        }
        else {
            isPaused = true;
            adViewQueue.peek().onPause();
            cancelAdfunCountDownTimer();
            showPgbLoadIndicator(false);
        }
    }

    private void initAdViewQueue() {
        // "combined_ad" queues RhythmOne before AerServ, the two single-name values queue one of
        // them, and any other name queues only the adfun view. Each view gets this activity as its
        // listener.
        if ("combined_ad".equals(mSdkName)) {
            AdViewBase rhythmOne = new AdViewRhythmOne();
            rhythmOne.init(this, mFlRootContainer, this);
            adViewQueue.add(rhythmOne);
            AdViewBase aerServ = new AdViewAerServ();
            aerServ.init(this, mFlRootContainer, this);
            adViewQueue.add(aerServ);
        }
        else if ("combined_aerserv".equals(mSdkName)) {
            AdViewBase aerServ = new AdViewAerServ();
            aerServ.init(this, mFlRootContainer, this);
            adViewQueue.add(aerServ);
        }
        else if ("combined_rhythmone".equals(mSdkName)) {
            AdViewBase rhythmOne = new AdViewRhythmOne();
            rhythmOne.init(this, mFlRootContainer, this);
            adViewQueue.add(rhythmOne);
        }

        AdViewBase adfun = new AdViewAdfun();
        adfun.init(this, mFlRootContainer, this);
        adViewQueue.add(adfun);
    }

    private void showVideo() {
        LogUtil.e(TAG + "showVideo " + adViewQueue.peek().sdkName + " isFinishing " + isFinishing());

        // While the runtime popup is up or the activity is finishing, no further ad starts.
        if (mMaxAdRuntimePopup != null && mMaxAdRuntimePopup.isShowing()) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        showLLMenuContainer(false);

        // The spinner is shown only for non-adfun views; isPlaying or errorOccurred hides it.
        if ("adfun".equals(adViewQueue.peek().sdkName)) {
            showPgbLoadIndicator(false);
        }
        else {
            showPgbLoadIndicator(true);
        }

        adViewQueue.peek().showVideo();
    }

    private void showLLMenuContainer(boolean isShow) {
        if (isShow) {
            mLlMenuContainer.setVisibility(View.VISIBLE);
        }
        else {
            mLlMenuContainer.setVisibility(View.GONE);
        }
    }

    private void setUpTitle() {
        mTxtTitle.setText("Adfun Video Channel");
    }

    private void setUpButtonListener() {
        // The system back key is overridden to do nothing, so this button and the popup's CONFIRM
        // are the user's ways out.
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                LogUtil.e(TAG + "BACK");

                showPgbLoadIndicator(false);
                cancelAdfunCountDownTimer();
                finish();
            }
        });

        btnShowNext.setVisibility(View.INVISIBLE);
        btnShowNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the rest of the countdown and starts the next round at once, with its own
                // log request.
                cancelAdfunCountDownTimer();
                reqSdkLog();
                showVideo();
            }
        });
    }

    @Override
    public void onBackPressed () {

    }

    @Override
    public void isPlaying () {
        showPgbLoadIndicator(false);
        LogUtil.e(TAG + "isPlaying " + adViewQueue.peek().sdkName);
    }

    @Override
    public void videoCompleted (boolean isSuccess) {
        // Example with queue [RhythmOne, AerServ, adfun]: RhythmOne succeeds (count 1) and
        // rotates, AerServ fails (count stays 1) and rotates, then adfun completes, the earn
        // request is sent if logged in, the count resets, and the queue is back at [RhythmOne,
        // AerServ, adfun].
        if ("adfun".equals(adViewQueue.peek().sdkName)) {
            LogUtil.e(TAG + "videoCompleted " + adViewQueue.peek().sdkName + " " + videoPlaySuccessCounts);
            showLLMenuContainer(true);
            if (videoPlaySuccessCounts >= 1 &&
                    mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false)) {
                reqSdkEarnToken();
            }

            videoPlaySuccessCounts = 0;

            // When the limit has passed, the queue is not rotated and no countdown starts, so the
            // popup is the only way forward.
            if (isMaxAdRuntimeExpired()) {
                showMaxAdRuntimePopup();
            }
            else {
                createAndStartAdfunCountDownTimer();
                pollAdQueueAndPutItToLast();
            }
        }
        else {
            if (!"adfun".equals(adViewQueue.peek().sdkName)) {
                if (isSuccess) {
                    videoPlaySuccessCounts++;
                }
            }
            LogUtil.e(TAG + "videoCompleted " + adViewQueue.peek().sdkName + " " + videoPlaySuccessCounts);

            pollAdQueueAndPutItToLast();
            showVideo();
        }
    }

    /**
     * The limit is checked only when the adfun view completes.
     */
    private boolean isMaxAdRuntimeExpired() {
        long millis = System.currentTimeMillis();
        long elapsed = millis - adStartTime;

        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        long elapsedHours = TimeUnit.MILLISECONDS.toHours(elapsed);
        long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60;
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60;

        LogUtil.e(TAG + "hours " + hours + " minutes " + minutes + " seconds " + seconds +
                " elapsedHours " + elapsedHours + " elapsedMinutes " + elapsedMinutes +
                " elapsedSeconds " + elapsedSeconds);

        // Whole hours are truncated. With maxAdRuntime 2, an elapsed 7,199,999 ms gives 1 hour and
        // is not expired, while 7,200,000 ms gives 2 and is.
        return maxAdRuntime != 0 && elapsedHours >= maxAdRuntime;
    }

    private void createAndStartAdfunCountDownTimer() {
        // A draw of 90 gives 90000 ms, and the label shows "90".
        int countdownMillis = Utils.generateRandomNumber(60, 200) * COUNTDOWN_MILLISECOND;

        // Sets the label straight away, before the first tick arrives.
        tvCountDown.setText(String.valueOf(countdownMillis / COUNTDOWN_MILLISECOND));

        // Replacing the field makes any runnable posted by an earlier timer see a mismatch and
        // stop.
        mAdfunCountDownTimer = new AdfunCountDownTimer(countdownMillis, COUNTDOWN_MILLISECOND);
        mAdfunCountDownTimer.start();
    }

    @Override
    public void errorOccurred () {
        LogUtil.e(TAG + "errorOccurred " + adViewQueue.peek().sdkName);
        showPgbLoadIndicator(false);
        pollAdQueueAndPutItToLast();
        showVideo();
    }

    private void pollAdQueueAndPutItToLast() {
        // Moves the head to the tail, keeping the queue size.
        AdViewBase adViewBase = adViewQueue.poll();
        adViewQueue.add(adViewBase);
    }

    /*** Sends the ad request time and sdk name to the server */
    private void reqSdkLog() {
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_LOG_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("sdk_id", mSdkName);
        mServerTask.setValue("out_date", Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
        mServerTask.setValue("os_type", "android");
        // If this request fails, the shared callback's onError finishes the activity.
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private void reqSdkEarnToken() {
        ArrayList<String> ssidList = new ArrayList<String>();
        ssidList.add(Utils.getUserEmail(getApplicationContext()));
        ssidList.add(mSdkName);
        ssidList.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));

        mServerTask = new ServerTask(this, RequestCommand.SDK_EARN_POINT_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("ad_category", "fixedvideo");
        mServerTask.setValue("sdk_id", mSdkName);
        // The timestamp sent is the same string that went into the ssid list, so both fields carry
        // the same value.
        mServerTask.setValue("timestamp", ssidList.get(ssidList.size() - 1));
        mServerTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(ssidList));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private void showPgbLoadIndicator(boolean show) {
        // Show and dismiss are called only when the state would change, so repeated calls do
        // nothing.
        if (mLoadProgressIndicator == null) return;
        if (show) {
            if (!mLoadProgressIndicator.isShowing()) mLoadProgressIndicator.show();
        }
        else {
            if (mLoadProgressIndicator.isShowing()) mLoadProgressIndicator.dismiss();
        }
    }

    private void cancelAdfunCountDownTimer() {
        if (mAdfunCountDownTimer != null) {
            mAdfunCountDownTimer.cancel();
            // Setting the field to null is what lets a pending runnable from this timer see that
            // it was cancelled.
            mAdfunCountDownTimer = null;
        }
    }

    private void showMaxAdRuntimePopup() {
        makeMaxAdRuntimePopup();
        mMaxAdRuntimePopup.show();
    }

    private void makeMaxAdRuntimePopup() {
        mMaxAdRuntimePopup = new CommonPopup(this);
        // The popup can't be cancelled, its close and second buttons are hidden, and CONFIRM
        // dismisses it and finishes, so the user can only leave.
        mMaxAdRuntimePopup.setCancelable(false);
        mMaxAdRuntimePopup.getmCloseBtn().setVisibility(View.GONE);
        mMaxAdRuntimePopup.setPopupTitle(R.string.max_ad_runtime_title);
        mMaxAdRuntimePopup.setContent(R.string.max_ad_runtime_subtitle);
        mMaxAdRuntimePopup.getmContentTextView().setTextSize(getResources().getDimension(R.dimen.com_12px));
        mMaxAdRuntimePopup.setBtn1Text("CONFIRM");
        mMaxAdRuntimePopup.getmPopupBtn2().setVisibility(View.GONE);
        mMaxAdRuntimePopup.setBtn1OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMaxAdRuntimePopup.dismiss();
                finish();
            }
        });
    }

    /**
     * Shared by the log and earn requests. Only a failed log request finishes the activity; a
     * failed earn request is only logged.
     */
    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

        @Override
        public void onProgress(Integer values) {

        }

        @Override
        public void onError(int nRequestCode, String response) {
            LogUtil.e(TAG + "onError " + nRequestCode + " " + response);
            if (nRequestCode == RequestCommand.SDK_LOG_REQ) {
                finish();
            }
        }

        @Override
        public void onComplete(int nRequestCode, int position, BasicResponse result) {
            switch (nRequestCode) {
                case RequestCommand.SDK_EARN_POINT_REQ:
                    SdkEarnResponse earnResponse = (SdkEarnResponse) result;
                    LogUtil.e(TAG + "onComplete " + result);
                    // A token counts only with result "00" and a value that is neither null nor
                    // the literal string "null": the balance is kept and the amount shown.
                    if (earnResponse.getResult().equals("00") && earnResponse.getToken() != null && !earnResponse.getToken().equals("null")) {
                        // getUserToken is saved to preferences, while getToken is what
                        // GetTokenActivity receives as "token_value".
                        mPreference.setPrefValue("PREF_KEY_USER_TOKEN", earnResponse.getUserToken());
                        startActivity(new Intent(getApplicationContext(), GetTokenActivity.class).putExtra("token_value", earnResponse.getToken()));
                    }
                    break;

                case RequestCommand.SDK_LOG_REQ:
                    CommonResponse commonResponse = (CommonResponse) result;
                    // The log result is only logged; a result other than "00" changes nothing.
                    if (commonResponse.getResult().equals("00")) {
                        LogUtil.d("success");
                    }
                    break;
            }
        }

    };

    private class AdfunCountDownTimer extends CountDownTimer {

        public AdfunCountDownTimer (long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick (long millisUntilFinished) {
            // The cast truncates, so 1,999 ms left shows "1".
            String secondsLeft = String.valueOf((int) (millisUntilFinished / COUNTDOWN_MILLISECOND));
            tvCountDown.setText(secondsLeft);

            // When one second is left, the next ad is scheduled a second later from here, unless
            // this countdown is cancelled by then. onFinish does nothing.
            if ("1".equals(secondsLeft)) {
                tvCountDown.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The field must still point to this timer: a cancel or a newer countdown
                        // since the post makes this runnable a no-op.
                        if (mAdfunCountDownTimer != AdfunCountDownTimer.this) {
                            return;
                        }
                        tvCountDown.setText("0");
                        reqSdkLog();
                        showVideo();
                    }
                }, COUNTDOWN_MILLISECOND);
            }
        }

        @Override
        public void onFinish () {
        }
    }

}
