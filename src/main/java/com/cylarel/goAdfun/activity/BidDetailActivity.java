/*
 * Shows the details of one bid item and lets the user bid on it, view all or their own bids,
 * comment on it, and share it. The bid id from the launching intent drives a detail request. Its
 * reply fills the title, description, image pager, countdown and token balance, and it builds the
 * bidding dialogs. Every server request shares the mServerTask field and one callback that
 * dispatches on the request code. Depending on the reply's hookup value, the image pager either
 * auto-slides and then plays a video ad, or offers a blank last page that starts the ad. A
 * finished ad earns tokens for logged-in users. Pause and resume stop and restart the sliding or
 * the ad, and a local broadcast refreshes the token balance.
 */
package com.cylarel.goAdfun.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.adapter.BidImageAdapter;
import com.cylarel.goAdfun.adview.AdViewBase;
import com.cylarel.goAdfun.adview.AdViewRhythmOne;
import com.cylarel.goAdfun.fragment.NavigationDrawerFragment;
import com.cylarel.goAdfun.model.ListItemBidDetail;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.BidDetailResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.network.vo.response.NotiReadResponse;
import com.cylarel.goAdfun.network.vo.response.SdkEarnResponse;
import com.cylarel.goAdfun.network.vo.response.TokenInquiryResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.AllBidDialog;
import com.cylarel.goAdfun.view.BidPadDialog;
import com.cylarel.goAdfun.view.CommentDialog;
import com.cylarel.goAdfun.view.CommonPopup;
import com.cylarel.goAdfun.view.MyBidDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as the click listener for every title and detail button, as the page listener of the
 * image pager, and as the drawer callback host, whose two drawer callbacks do nothing here.
 */
public class BidDetailActivity extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    public final static int BID_REQUEST_CODE = 1001;
    /**
     * Request code for the notification list started by the mail button; onActivityResult reloads
     * the detail only for this code with RESULT_OK.
     */
    public final static int NOTI_REQUEST_CODE = 1002;

    /**
     * Millisecond spans used by the countdown to split the remaining time; for example 90061000 ms
     * splits into 1 day, 1 hour, 1 minute and 1 second.
     */
    private static final int TIME_SEQUENCE_DAY = 1000 * 60 * 60 * 24;
    private static final int TIME_SEQUENCE_HOUR = 1000 * 60 * 60;
    private static final int TIME_SEQUENCE_MINUTE = 1000 * 60;

    /**
     * The countdown ticks once per second.
     */
    private static final int DELAY_TIME = 1000;

    private static final int BID_LIST_PAGE = 0;
    private static final int BID_ALL_PAGE = 1;
    private static final int BID_MY_PAGE = 2;

    /**
     * Gap between auto-slide steps; the first step after doAutoSlidePreviewPager comes after 2000
     * ms instead.
     */
    private static final int PREVIEW_PAGER_DELAY_TIME = 1000 * 4;

    /**
     * Hookup ad modes chosen from the detail reply: NONE has no ad, AUTO slides the pager and
     * plays the ad after the last page, and MANU adds a blank last page whose selection starts the
     * ad.
     */
    private static final int HOOKUP_AD_MODE_NONE = 1;
    private static final int HOOKUP_AD_MODE_AUTO = 2;
    private static final int HOOKUP_AD_MODE_MANU = 3;

    private FrameLayout mParentView;
    private FrameLayout mNavigationBtn;
    private FrameLayout mMailBtn;
    private TextView mTokenText;
    private ImageView mImageNoti;
    private TextView mTitleText;
    private TextView mTimeText;
    private TextView mBidContentsText;
    private TextView mBidInfoText;
    private TextView mBidComingText;
    private ViewPager mViewPager;
    private BidImageAdapter mPagerAdapter;
    private LinearLayout mPagerIndicator;
    private LinearLayout mBidBackBtn;
    private LinearLayout mLayoutInfo;
    private FrameLayout mVideoLayout;
    private Button mCommentBtn;
    private Button mFbShareBtn;
    private Button mBiddingBtn;
    private Button mBidAllBtn;
    private Button mBidMyBtn;
    private ImageView mImageNews;
    private LinearLayout mRetryLayout;
    private ProgressBar mLoadingProgress;
    private ImageButton mRetryBtn;
    /**
     * Static, so the last loaded title is shared across instances; it is set from each successful
     * detail reply.
     */
    static String mBidTitle = "";
    private String mMaxBidToken;
    /**
     * Stays NONE until a detail reply sets the mode, so no sliding or blank page exists before
     * then.
     */
    private int mHookupAdMode = HOOKUP_AD_MODE_NONE;

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private AdfunPreference mPreference;

    /**
     * Holds only the most recent request; each req method replaces it, so onDestroy cancels only
     * the last one started.
     */
    private ServerTask mServerTask;

    private String mBidId = "";
    private String mSdkId = "";

    /**
     * Fixed at 2 here; it picks the ".00" suffix in makeMaxBidText and is passed to the bid pad
     * dialog.
     */
    private int mUsePoint = 2;
    private String mBidTime;
    private int mStartRow = 1;
    private int mTotalCount = 0;

    private int mHourCnt;
    private int mDDay;
    private int mMinCnt;
    private int mSecCnt;

    /**
     * These four dialogs are null until setUpBidDialog runs after a successful detail reply,
     * except the comment dialog, which is built in onCreate.
     */
    private Dialog bidPadDialog;
    private CommentDialog commentDialog;
    private AllBidDialog allBidDialog;
    private MyBidDialog myBidDialog;

    /**
     * Created by setUpBiddingCountDownTimer when the bid is running; it is cancelled in onPause
     * only when the activity is finishing.
     */
    private CountDownTimer biddingCountDownTimer;
    /**
     * Receives share results through onActivityResult; publishShareDialog replaces it, so results
     * go to the latest share dialog's callback.
     */
    private CallbackManager mCallbackManager;

    private String mShareTitle = "";

    private AdViewRhythmOne adViewRhythmOne;

    /**
     * Posts AutoSlideRunnable; it is nulled in onDestroy, which is why the slide methods check for
     * null before posting.
     */
    private Handler mViewPagerHandler = new Handler();
    private AutoSlideRunnable mAutoSlideRunnable;
    private boolean isAdComplete;
    /**
     * Set in onPause so that onResume acts only on a real resume; the first onResume after
     * onCreate is skipped.
     */
    private boolean isPaused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_detail);

        // The token-update receiver is registered here and unregistered in onPause, but only when
        // the activity is finishing.
        addEventBroadcastManager();

        mPreference = new AdfunPreference(getApplicationContext());

        mCallbackManager = CallbackManager.Factory.create();

        // Reads the bid id and share image path from the intent; a path that does not contain
        // "http" gets the site prefix, so "/img/a.jpg" becomes the prefix followed by
        // "/img/a.jpg".
        if (getIntent() != null) {
            mBidId = getIntent().getStringExtra("bid_id");
            mShareImage = getIntent()
                    .getStringExtra("img_path");
            if (mShareImage != null && !mShareImage.contains("http")) {
                mShareImage = "http://www.promo-site.example" + mShareImage;
            }
        } else {
            finish();
        }

        // initLayout also sends the first detail request, so all views are bound before any reply
        // can arrive.
        initLayout();

        if (mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false)) {
            // The notification badge request is sent only for users with the auto-login flag.
            reqNotiCount();
        }

        // Bound to the current bid id; onActivityResult rebuilds it when the notification list
        // picks another bid.
        setUpCommentDialog();

        // Must follow initLayout, because the ad view is attached to mVideoLayout.
        initAdViewRhythmOne();
    }

    private void setUpCommentDialog() {
        commentDialog = new CommentDialog(this, mBidId, "B");
    }

    /**
     * On completion (skipped or not), the listener earns tokens if logged in, hides the black
     * video layer and restarts the auto slide. On error it only restarts sliding, and
     * doAutoSlidePreviewPager acts only in AUTO mode.
     */
    private void initAdViewRhythmOne() {
        adViewRhythmOne = new AdViewRhythmOne();
        adViewRhythmOne.init(this, mVideoLayout, new AdViewBase.IAdViewListener() {
            @Override
            public void videoCompleted(boolean isSkipped) {
                requestEarnTokenIfItIsSigned();
                mVideoLayout.setVisibility(View.GONE);
                mVideoLayout.setBackgroundColor(Color.TRANSPARENT);
                doAutoSlidePreviewPager();
            }

            @Override
            public void isPlaying() {

            }

            @Override
            public void errorOccurred() {
                doAutoSlidePreviewPager();
            }
        });
    }

    private void addEventBroadcastManager() {
        // Only the "UPDATE_USER_TOKEN" action is registered, and broadcastReceiver answers it with
        // a token balance request.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                broadcastReceiver, new IntentFilter("UPDATE_USER_TOKEN"));
    }

    /**
     * Binds all views, wires every clickable view to onClick, hides the bid buttons and then
     * requests the detail; the request comes last so the reply finds every view ready.
     */
    public void initLayout() {

        mParentView = (FrameLayout) findViewById(R.id.bid_container);

        // 네비게이션바
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bid_navigation_drawer);
        // The drawer fragment needs its own id, the drawer layout and the content view to attach
        // itself.
        mNavigationDrawerFragment.setUp(R.id.bid_navigation_drawer,
                (DrawerLayout) findViewById(R.id.bid_drawer_layout), mParentView);

        mNavigationBtn = (FrameLayout) findViewById(R.id.title_navigation_btn);
        mImageNews = (ImageView) findViewById(R.id.title_image_news_new);

        // 메일 버튼
        mMailBtn = (FrameLayout) findViewById(R.id.title_mail_btn);

        // 토큰잔액
        mTokenText = (TextView) findViewById(R.id.title_text_token);
        mImageNoti = (ImageView) findViewById(R.id.title_image_noti_new);

        // 뒤로가기 버튼
        mBidBackBtn = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mBidInfoText = (TextView) findViewById(R.id.common_sub_text_title);

        mLayoutInfo = (LinearLayout) findViewById(R.id.bid_detail_layout_info);
        mTitleText = (TextView) findViewById(R.id.bid_detail_title_text);
        mCommentBtn = (Button) findViewById(R.id.bid_detail_comment_btn);
        mFbShareBtn = (Button) findViewById(R.id.bid_detail_share_btn);

        mBidContentsText = (TextView) findViewById(R.id.bid_contents_info);
        // Lets a long bid description scroll inside the text view itself.
        mBidContentsText.setMovementMethod(new ScrollingMovementMethod());
        mTimeText = (TextView) findViewById(R.id.bid_end_time_text);
        mViewPager = (ViewPager) findViewById(R.id.bid_image_pager);
        mPagerIndicator = (LinearLayout) findViewById(R.id.bid_pager_indicator);

        mVideoLayout = (FrameLayout) findViewById(R.id.bid_video_layout);

        mBidComingText = (TextView) findViewById(R.id.bid_comingsoon_text);
        mBiddingBtn = (Button) findViewById(R.id.bid_detail_bidding_btn);
        mBidAllBtn = (Button) findViewById(R.id.bid_all_btn);
        mBidMyBtn = (Button) findViewById(R.id.bid_my_btn);
        // Hidden until a detail reply shows them, as their dialogs exist only from then on.
        mBiddingBtn.setVisibility(View.GONE);
        mBidAllBtn.setVisibility(View.GONE);
        mBidMyBtn.setVisibility(View.GONE);

        mRetryLayout = (LinearLayout) findViewById(R.id.bid_detail_retry_layout);
        mRetryBtn = (ImageButton) findViewById(R.id.bid_detail_retry);
        mLoadingProgress = (ProgressBar) findViewById(R.id.bid_detail_progress);

        mNavigationBtn.setOnClickListener(this);
        mMailBtn.setOnClickListener(this);
        mBidBackBtn.setOnClickListener(this);
        mBiddingBtn.setOnClickListener(this);
        mBidAllBtn.setOnClickListener(this);
        mBidMyBtn.setOnClickListener(this);
        mCommentBtn.setOnClickListener(this);
        mFbShareBtn.setOnClickListener(this);
        mRetryBtn.setOnClickListener(this);

        reqBidDetail();
    }

    /**
     * Sends the loading state to mLoadingHandler with the type in arg1: 1002 shows progress, 1003
     * shows the retry button, and any other value hides the overlay. After onDestroy the handler
     * is null, so calls are dropped.
     */
    private void setLoadingProg(int type) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = type;
        if (mLoadingHandler != null) {
            mLoadingHandler.sendMessage(msg);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onNavigationDrawerChange(boolean isopen) {

    }

    @Override
    public void onNewsOpened() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isPaused) {
            if (mVideoLayout.getVisibility() == View.VISIBLE) {
                adViewRhythmOne.onResume();
            } else {
                doAutoSlidePreviewPager();
            }
            isPaused = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        if (mVideoLayout.getVisibility() == View.VISIBLE) {
            adViewRhythmOne.onPause();
        } else {
            removeCallbacksFromPreviewPagerHandler();
        }
        if (isFinishing()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            if (biddingCountDownTimer != null) {
                biddingCountDownTimer.cancel();
            }
            adViewRhythmOne.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pending slide steps are removed so the runnable cannot move the pager of a closing
        // screen.
        removeCallbacksFromPreviewPagerHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }
        if (mServerTaskCallback != null) {
            mServerTaskCallback = null;
        }
        if (mPreference != null) {
            mPreference = null;
        }
        if (mVideoLayout != null) {
            mVideoLayout.removeAllViews();
        }
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment = null;
        }
        if (mViewPager != null) {
            mViewPager = null;
        }
        if (mViewPagerHandler != null) {
            mViewPagerHandler = null;
        }
        if (mAutoSlideRunnable != null) {
            mAutoSlideRunnable = null;
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.clear();
            mPagerAdapter = null;
        }
        if (mCallbackManager != null) {
            mCallbackManager = null;
        }
        if (mLoadingHandler != null) {
            mLoadingHandler.removeMessages(0);
            mLoadingHandler = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Share results must reach the callback manager first, so the share dialog callbacks fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // After the notification list returns OK, the chosen bid is read from the result and
        // the detail is reloaded.
        if (resultCode == RESULT_OK && requestCode == NOTI_REQUEST_CODE) {
            if (data != null) {
                mBidId = data.getStringExtra("bid_id");
                mShareImage = data.getStringExtra(
                        "img_path");
                setUpCommentDialog();
            }

            // Runs even when no data came back, which reloads the current bid id.
            reqBidDetail();
        }
    }

    @Override
    public void onClick(View v) {
        boolean isLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false);

        switch (v.getId()) {
            case R.id.title_navigation_btn:
                mNavigationDrawerFragment.drawerToggle();
                break;

            case R.id.title_mail_btn:
                if (isLogin) {
                    Intent mailIntent = new Intent(BidDetailActivity.this,
                            NotiListActivity.class);
                    mailIntent.putExtra("noti_type", "noti_type_bid");
                    startActivityForResult(mailIntent, NOTI_REQUEST_CODE);
                } else {
                    showToast(getApplicationContext(), getString(R.string.common_info_login));
                }
                break;

            case R.id.common_sub_layout_back:
                onBackPressed();
                break;

            case R.id.bid_detail_comment_btn:
                commentDialog.show();
                break;

            case R.id.bid_detail_share_btn:
                publishShareDialog();
                break;

            case R.id.bid_detail_retry:
                reqBidDetail();
                break;

            case R.id.bid_detail_bidding_btn:
                if (isLogin) {
                    // Reachable only after the button was shown by a successful reply, which also
                    // built bidPadDialog; without login, a popup offers the login screen instead
                    // of a toast.
                    bidPadDialog.show();
                } else {
                    showLoginPopup();
                }

                break;
            case R.id.bid_all_btn:
                if (isLogin) {
                    allBidDialog.show();
                } else {
                    showToast(getApplicationContext(), getString(R.string.common_info_login));
                }
                break;

            case R.id.bid_my_btn:
                if (isLogin) {
                    myBidDialog.show();
                } else {
                    showToast(getApplicationContext(), getString(R.string.common_info_login));
                }
                break;

            // Closing the all-bids or my-bids list restarts the auto slide, which only takes
            // effect in AUTO mode.
            case R.id.bid_all_close_btn:
                doAutoSlidePreviewPager();
                break;

            case R.id.bid_my_close_btn:
                doAutoSlidePreviewPager();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetpix) {

    }

    @Override
    public void onPageSelected(int position) {
        if (mHookupAdMode == HOOKUP_AD_MODE_MANU
                && position == mPagerAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(0);
            showVideoLayout();
            return;
        }
        for (int i = 0; i < mPagerIndicator.getChildCount(); i++) {
            ImageView child = (ImageView) mPagerIndicator.getChildAt(i);
            child.setScaleType(ImageView.ScaleType.FIT_XY);
            if (position == i) {
                child.setBackgroundResource(R.drawable.pagination_active);
            } else {
                child.setBackgroundResource(R.drawable.pagintation);
            }
        }
    }

    /**
     * Appends a decimal suffix chosen by mUsePoint; with the value 2, "150" becomes "150.00". The
     * len argument does not affect the result.
     */
    public String makeMaxBidText(int len, String num) {
        String dotString = "";
        if (mUsePoint == 1) {
            dotString = ".0";
        } else if (mUsePoint == 2) {
            dotString = ".00";
        }
        return num + dotString;
    }

    /**
     * Drops any queued state message before applying this one, so only the latest loading state is
     * shown; the success path sends 1004, which falls into the hide branch.
     */
    private Handler mLoadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            this.removeMessages(0);
            if (msg.arg1 == 1002) {
                mRetryLayout.setVisibility(View.VISIBLE);
                mRetryBtn.setVisibility(View.GONE);
                mLoadingProgress.setVisibility(View.VISIBLE);
            } else if (msg.arg1 == 1003) {
                mRetryLayout.setVisibility(View.VISIBLE);
                mRetryBtn.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
            } else {
                mRetryLayout.setVisibility(View.GONE);
                mRetryBtn.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any token change broadcast in the app leads to a fresh balance request, so the title
            // shows the current balance.
            if (intent.getAction().equals("UPDATE_USER_TOKEN")) {
                reqPointInquiry();
            }
        }
    };

    /**
     * Absolute image URL for sharing; when it is null or empty, the link is shared without an
     * image.
     */
    private String mShareImage = "";

    /**
     * Each call makes a new callback manager so onActivityResult feeds this dialog, and the
     * callbacks only log. Without an image, the description comes from a string resource; with
     * one, a fixed English description and the image URL are added. Nothing is shown when the
     * share dialog cannot show link content.
     */
    private void publishShareDialog() {
        ShareDialog dialog = new ShareDialog(BidDetailActivity.this);

        mCallbackManager = CallbackManager.Factory.create();

        dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                LogUtil.d("onSuccess");
            }

            @Override
            public void onCancel() {
                LogUtil.d("onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                LogUtil.d("onError e : " + error.toString());
            }
        });

        if (mShareImage == null || mShareImage.isEmpty()) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle(mShareTitle)
                        .setContentDescription(getString(R.string.common_share))
                        .setContentUrl(
                                Uri.parse("https://play.google.com/store/apps/details?id=com.cylarel.goAdfun"))
                        .build();
                dialog.show(content);
            }
        } else {

            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle(mShareTitle)
                        .setContentDescription(
                                "Choose your favorite prizes, invite your friends, and win together!")
                        .setContentUrl(
                                Uri.parse("https://play.google.com/store/apps/details?id=com.cylarel.goAdfun"))
                        .setImageUrl(Uri.parse(mShareImage))
                        .build();
                dialog.show(content);
            }
        }
    }

    /**
     * 서버 전송
     */
    private void reqBidDetail() {

        // Shows the progress state first; the reply is handled by the BID_DETAIL_REQ case, and an
        // error leads to the retry state.
        setLoadingProg(1002);

        mServerTask = new ServerTask(this, RequestCommand.BID_DETAIL_REQ);
        mServerTask.setValue("email",
                Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("bid_id",
                String.valueOf(mBidId));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private void reqSdkLog() {
        // Records that the ad is being shown, with the sdk id and the current time;
        // showVideoLayout sends it right before playing. It uses the application context, unlike
        // the other requests.
        mServerTask = new ServerTask(getApplicationContext(), RequestCommand.SDK_LOG_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("sdk_id", mSdkId);
        mServerTask.setValue("out_date", Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
        mServerTask.setValue("os_type", "android");
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private void reqSdkEarnToken() {
        // Email, sdk id and timestamp are fed to SSIDGenerator. The timestamp field takes the same
        // list element, so the value sent matches the one inside the ssid, which a second
        // getTimeStamp call might not.
        ArrayList<String> params = new ArrayList<String>();
        params.add(Utils.getUserEmail(getApplicationContext()));
        params.add(mSdkId);
        params.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
        mServerTask = new ServerTask(this, RequestCommand.SDK_EARN_POINT_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("ad_category", "slidevideo");
        mServerTask.setValue("sdk_id", mSdkId);
        mServerTask.setValue("timestamp", params.get(params.size() - 1));
        mServerTask.setValue("ssid",
                SSIDGenerator.getInstance().makeSSID(params));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    public void reqPointInquiry() {
        // Fetches the current token balance; the reply updates both the stored preference and the
        // title text.
        mServerTask = new ServerTask(this, RequestCommand.POINT_INQUIRY_REQ);
        mServerTask.setValue("email",
                Utils.getUserEmail(getApplicationContext()));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    public void reqNotiCount() {
        // Fetches the read flags that drive the notification and news badge dots.
        mServerTask = new ServerTask(this, RequestCommand.NOTI_COUNT_REQ);
        mServerTask.setValue("email",
                Utils.getUserEmail(getApplicationContext()));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * Shared by all requests started here and dispatched on the request code. A result of "00"
     * means success; replies with another result show an error popup only for the detail and
     * balance requests.
     */
    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer progress) {

        }

        @Override
        public void onError(int nRequestCode, String message) {
            // Only detail and bid list failures switch to the retry state; failures of the other
            // requests are ignored.
            switch (nRequestCode) {
                case RequestCommand.BID_DETAIL_REQ:
                case RequestCommand.BID_POST_MY_LIST_REQ:
                case RequestCommand.BID_POST_ALL_LIST_REQ:
                    setLoadingProg(1003);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onComplete(int nRequestCode, int position, BasicResponse data) {
            switch (nRequestCode) {
                case RequestCommand.BID_DETAIL_REQ:
                    BidDetailResponse res = (BidDetailResponse) data;
                    if (res.getResult().equals("00")) {
                        setLoadingProg(1004);
                        mShareTitle = res.getTitle();

                        // Checked case-insensitively and in order: "none" gives NONE, anything
                        // containing "_a" gives AUTO (for example "xyz_A"), and every other value
                        // gives MANU. In each case the hookup string itself becomes the sdk id.
                        if ((res.getHookupAd()).toLowerCase().equals("none")) {
                            mSdkId = res.getHookupAd();
                            mHookupAdMode = HOOKUP_AD_MODE_NONE;
                        } else if (res.getHookupAd().toLowerCase().contains("_a")) {
                            mSdkId = res.getHookupAd();
                            mHookupAdMode = HOOKUP_AD_MODE_AUTO;
                            // Sliding starts 3500 ms after the reply, plus the 2000 ms delay
                            // inside doAutoSlidePreviewPager.
                            mParentView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doAutoSlidePreviewPager();
                                }
                            }, 3500);
                        } else {
                            mSdkId = res.getHookupAd();
                            mHookupAdMode = HOOKUP_AD_MODE_MANU;
                        }

                        // A status of "c" shows the countdown; other statuses hide the time text.
                        if ((res.getStatus()).toLowerCase().equals("c")) {
                            mTimeText.setVisibility(View.VISIBLE);
                            String endDate = res.getEndDate();
                            String serverDate = res.getServerDate();
                            setUpBiddingCountDownTimer(endDate, serverDate);
                        } else {
                            mTimeText.setVisibility(View.GONE);
                        }

                        // The mode was set above, and it must be, because setListAdapter appends
                        // the blank page only in MANU mode.
                        if (res.getBidDetailItem().size() > 0) {
                            setListAdapter(res.getBidDetailItem());
                        }

                        // A time status of "c" means coming soon, which shows the notice and hides
                        // all three bid buttons.
                        if (((res.getTimeStatus()).toLowerCase()).equals("c")) {
                            mBidComingText.setVisibility(View.VISIBLE);
                            mBidAllBtn.setVisibility(View.GONE);
                            mBidMyBtn.setVisibility(View.GONE);
                            mBiddingBtn.setVisibility(View.GONE);
                        } else {
                            mBidComingText.setVisibility(View.GONE);
                            mBidAllBtn.setVisibility(View.VISIBLE);
                            mBidMyBtn.setVisibility(View.VISIBLE);
                            mBiddingBtn.setVisibility(View.VISIBLE);
                        }

                        mTokenText.setText(Utils.formatString(res.getToken()));
                        mTitleText.setText(res.getTitle());
                        // The server sends line breaks as "<br>", which a plain text view would
                        // show literally.
                        mBidContentsText.setText(res.getBidInfo().replace("<br>", "\n"));

                        mBidTitle = res.getTitle();
                        mMaxBidToken = res.getMaxToken();
                        mBidInfoText.setText(getString(R.string.bid_detail_text_bid_point) + " "
                                + mMaxBidToken);

                        mBiddingBtn.setEnabled(true);

                        // Must follow mMaxBidToken, since the bid pad dialog takes it; rebuilding
                        // here also keeps the dialogs on the current bid id.
                        setUpBidDialog();

                    } else {
                        setLoadingProg(1003);
                        showErrorPopup(res.getMessage());
                    }
                    break;

                case RequestCommand.SDK_EARN_POINT_REQ:
                    SdkEarnResponse earnResponse = (SdkEarnResponse) data;
                    if (earnResponse.getResult().equals("00")) {
                        // Saves the new balance so other screens reading the preference see the
                        // earned tokens.
                        mPreference.setPrefValue("PREF_KEY_USER_TOKEN",
                                earnResponse.getUserToken());
                        mTokenText.setText(Utils.formatString(earnResponse.getUserToken()));
                    }
                    break;

                case RequestCommand.POINT_INQUIRY_REQ:
                    TokenInquiryResponse tokenResponse = (TokenInquiryResponse) data;
                    if (tokenResponse.getResult().equals("00")) {
                        mPreference.setPrefValue("PREF_KEY_USER_TOKEN",
                                tokenResponse.getToken());
                        mTokenText.setText(Utils.formatString(tokenResponse.getToken()));
                    } else {
                        showErrorPopup(tokenResponse.getMessage());
                    }
                    break;

                case RequestCommand.NOTI_COUNT_REQ:
                    NotiReadResponse notiResponse = (NotiReadResponse) data;
                    if (notiResponse.getResult().equals("00")) {
                        // A flag of "y", in either case, shows the badge dot; any other value
                        // hides it.
                        if (notiResponse.getNotiReadFlag().toLowerCase().equals("y")) {
                            mImageNoti.setVisibility(View.VISIBLE);
                        } else {
                            mImageNoti.setVisibility(View.GONE);
                        }

                        if (notiResponse.getNewsReadFlag().toLowerCase().equals("y")) {
                            mImageNews.setVisibility(View.VISIBLE);
                        } else {
                            mImageNews.setVisibility(View.GONE);
                        }
                    }
                    break;

                case RequestCommand.SDK_LOG_REQ:
                    CommonResponse logResponse = (CommonResponse) data;
                    if (logResponse.getResult().equals("00")) {
                        LogUtil.d("success");
                    }
                    break;
            }
        }
    };

    private void setListAdapter(ArrayList<ListItemBidDetail> data) {
        // Builds a new adapter each time with one indicator dot per real item, the first one
        // active and the others spaced by a left margin. In MANU mode a blank page without a dot
        // follows, so 3 items give 3 dots and 4 pages. The offscreen limit equals the page count,
        // so every page stays alive.
        mPagerAdapter = new BidImageAdapter(getSupportFragmentManager());
        LogUtil.d("setListAdapter : ");

        int nMargin = (int) getResources().getDimension(R.dimen.com_11px);
        mPagerIndicator.removeAllViews();
        if (mPagerIndicator.getVisibility() == View.GONE) {
            mPagerIndicator.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < data.size(); i++) {
            ImageView child = new ImageView(getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i != 0) {
                params.leftMargin = nMargin;
                child.setBackgroundResource(R.drawable.pagintation);
            } else {
                child.setBackgroundResource(R.drawable.pagination_active);
            }
            mPagerIndicator.addView(child, params);
        }

        for (ListItemBidDetail item : data) {
            mPagerAdapter.add(item);
        }
        // extra last page; selecting it starts the video ad
        if (mHookupAdMode == HOOKUP_AD_MODE_MANU) {
            ListItemBidDetail blankPage = new ListItemBidDetail();
            mPagerAdapter.add(blankPage);
        }

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        mViewPager.setCurrentItem(0);
        mPagerAdapter.notifyDataSetChanged();
    }

    private void doAutoSlidePreviewPager() {
        // Only AUTO mode slides; the first step runs 2000 ms later, and the same runnable is
        // reused until removeCallbacksFromPreviewPagerHandler clears it.
        if (isFinishing()) {
            return;
        }
        if (mHookupAdMode != HOOKUP_AD_MODE_AUTO) {
            return;
        }

        if (mAutoSlideRunnable == null) {
            mAutoSlideRunnable = new AutoSlideRunnable();
        }
        if (mViewPagerHandler != null) {
            mViewPagerHandler.postDelayed(mAutoSlideRunnable, 2000);
        }
    }

    private void removeCallbacksFromPreviewPagerHandler() {
        // Nulling the runnable makes the next doAutoSlidePreviewPager create a fresh one.
        if (mAutoSlideRunnable != null) {
            if (mViewPagerHandler != null) {
                mViewPagerHandler.removeCallbacks(mAutoSlideRunnable);
            }
            mAutoSlideRunnable = null;
        }
    }

    /**
     * Moves one page forward every 4 s and, on the last page, returns to page 0, stops itself and
     * starts the ad on a black layer. With 3 pages it moves to 1 at 2 s and to 2 at 6 s, and the
     * ad starts at 10 s. The ad listener restarts the cycle.
     */
    private class AutoSlideRunnable implements Runnable {
        @Override
        public void run() {
            if (mViewPager != null) {
                if (mViewPager.getCurrentItem() == mPagerAdapter.getCount() - 1) {
                    if (isAdComplete) {
                        requestEarnTokenIfItIsSigned();
                    }
                    isAdComplete = false;
                    mViewPager.setCurrentItem(0);
                    removeCallbacksFromPreviewPagerHandler();
                    mVideoLayout.setVisibility(View.VISIBLE);
                    mVideoLayout.setBackgroundColor(Color.BLACK);
                    showVideoLayout();
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    mViewPagerHandler.postDelayed(this, PREVIEW_PAGER_DELAY_TIME);
                }
            }
        }
    }

    private void showVideoLayout() {
        // The ad display is logged before the video plays; the call returns early once the
        // activity is finishing.
        if (isFinishing()) {
            return;
        }
        reqSdkLog();
        showRhythmOneVideo();
    }

    private void showRhythmOneVideo() {
        adViewRhythmOne.showVideo();
    }

    private void showLoginPopup() {
        // The login button opens the login screen with the current bid id, and the cancel button
        // just closes the popup.
        final CommonPopup popup = new CommonPopup(this);
        popup.setContent(getString(R.string.common_info_login));
        popup.setBtn1Text(getString(R.string.popup_text_login));
        popup.setBtn2Text(getString(R.string.popup_text_cancel));
        popup.setBtn1OnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(BidDetailActivity.this,
                        LoginAdfunActivity.class);
                loginIntent.putExtra("bid_id",
                        mBidId);
                startActivity(loginIntent);
            }
        });
        popup.setBtn2OnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.show();
    }

    private void setUpBiddingCountDownTimer(String endDate, String serverDate) {
        // Both server strings have backslashes removed and are converted from "MM/dd/yyyy hh:mm:ss
        // a" to "yyyy-MM-dd HH:mm:ss", and the difference gives the remaining milliseconds. A
        // parse failure counts as 0, which shows "Bidding End" at once.
        String nowBiddingtime = serverDate.replaceAll("\\\\", "");
        nowBiddingtime = Utils.formattedDate(nowBiddingtime, "MM/dd/yyyy hh:mm:ss a",
                "yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        endDate = endDate.replaceAll("\\\\", "");
        endDate = Utils.formattedDate(endDate, "MM/dd/yyyy hh:mm:ss a", "yyyy-MM-dd HH:mm:ss");

        SimpleDateFormat endformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long diffDate;
        try {
            diffDate = endformatter.parse(endDate).getTime() - sdf.parse(nowBiddingtime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            diffDate = 0;
        }

        if (diffDate > 0) {
            biddingCountDownTimer = new CountDownTimer(diffDate, DELAY_TIME) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time into units; 3725000 ms gives 0 days, 1 hour, 2
                    // minutes and 5 seconds, shown as "1 Hour 2 Minute 5 Sec". Leading zero units
                    // are omitted, and under one second the text is left unchanged.
                    int nDay = (int) Math.floor(millisUntilFinished / TIME_SEQUENCE_DAY);
                    long nDayRest = millisUntilFinished % TIME_SEQUENCE_DAY;
                    int nHour = (int) Math.floor(nDayRest / TIME_SEQUENCE_HOUR);

                    long nHourRest = nDayRest % TIME_SEQUENCE_HOUR;
                    int nMinute = (int) (nHourRest / TIME_SEQUENCE_MINUTE);
                    int nSec = (int) ((nHourRest % TIME_SEQUENCE_MINUTE) / 1000);

                    if (nHour >= 0 && nMinute >= 0 && nSec >= 0) {
                        if (nDay != 0) {
                            mTimeText.setText(nDay + " Day " + nHour + " Hour " + nMinute
                                    + " Minute " + nSec + " Sec");
                        } else if (nHour != 0) {
                            mTimeText.setText(nHour + " Hour " + nMinute + " Minute " + nSec
                                    + " Sec");
                        } else {
                            if (nMinute != 0) {
                                mTimeText.setText(nMinute + " Minute " + +nSec + " Sec");
                            } else {
                                if (nSec != 0) {
                                    mTimeText.setText(+nSec + " Sec");
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // The final text replaces the last tick.
                    mTimeText.setText("Bidding End");
                    cancel();
                }
            }.start();
        } else {
            mTimeText.setText("Bidding End");
        }
    }

    private void setUpBidDialog() {
        // After a bid is posted from the pad, the my-bids dialog opens so the user sees the new
        // bid.
        myBidDialog = new MyBidDialog(this, mBidId);
        allBidDialog = new AllBidDialog(this, mBidId);
        bidPadDialog = new BidPadDialog(this, mBidId, mUsePoint, mMaxBidToken, new BidPadDialog.IBidPadViewListener() {
            @Override
            public void onBidPostComplete() {
                myBidDialog.show();
            }
        });
    }

    private void requestEarnTokenIfItIsSigned() {
        // Tokens are earned only with the auto-login flag; anonymous viewers watch the ad without
        // a request.
        if (mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false)) {
            reqSdkEarnToken();
        }
    }
}
