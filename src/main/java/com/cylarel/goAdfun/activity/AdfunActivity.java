/*
 * Runs the home screen: onCreate wires the title bar, the side drawer and the six tab buttons,
 * shows channel 0 and starts the start-up work, and onResume refreshes the token balance and the
 * two "new" markers for a logged-in member. Every server request goes out as a ServerTask
 * reporting to the one mServerTaskCallback, which switches on the command to update the token text
 * or the markers, or to ask for an app update. A local broadcast receiver asks again for the
 * balance or the notice flags when another screen announces a change. StartUpTask stores the
 * advertising id and push registration in the background, and the start intent's bid extras are
 * acted on only when it ends; onNewIntent acts on them at once.
 */
package com.cylarel.goAdfun.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.fragment.AdChListFragment;
import com.cylarel.goAdfun.fragment.BidListFragment;
import com.cylarel.goAdfun.fragment.GameListFragment;
import com.cylarel.goAdfun.fragment.NavigationDrawerFragment;
import com.cylarel.goAdfun.fragment.ScratchFragment;
import com.cylarel.goAdfun.fragment.ShoppingFragment;
import com.cylarel.goAdfun.fragment.StoreFragment;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.AppVerResponse;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.NotiReadResponse;
import com.cylarel.goAdfun.network.vo.response.TokenInquiryResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.AdMobAdInterstitial;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

/**
 * The home screen and launcher: the main title bar, the side menu and the six channels. It also
 * does the start-up work no other screen does (interstitial, advertising id, push registration,
 * version check) and opens the bid or winner list that a log-in or a push notification names.
 */
public class AdfunActivity extends BaseActivity implements View.OnClickListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Passed to GoogleCloudMessaging.register by StartUpTask, and only when no registration id is
     * stored yet.
     */
    private static final String SENDER_ID = "goadfun-push";

    /**
     * Tab buttons in channel order: a button's index here is the index showChannel takes, so
     * reordering this array changes which fragment each button opens.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_ad, R.id.main_tab_bid, R.id.main_tab_game,
            R.id.main_tab_scratch, R.id.main_tab_shopping, R.id.main_tab_store};

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private TextView mTokenText;
    private ImageView mImageNoti;
    private ImageView mImageNews;
    private AdfunPreference mPreference;
    /**
     * -1 matches no tab index, so the first showChannel(0) in onCreate gets past the same-tab
     * check.
     */
    private int mCurrentTab = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adfun);
        // Set before anything else, since onResume, the receiver and StartUpTask all read it.
        mPreference = new AdfunPreference(getApplicationContext());

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.main_navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.main_navigation_drawer,
                (DrawerLayout) findViewById(R.id.main_drawer_layout),
                (FrameLayout) findViewById(R.id.main_container));

        findViewById(R.id.title_navigation_btn).setOnClickListener(this);
        findViewById(R.id.title_mail_btn).setOnClickListener(this);
        mTokenText = (TextView) findViewById(R.id.title_text_token);
        mImageNoti = (ImageView) findViewById(R.id.title_image_noti_new);
        mImageNews = (ImageView) findViewById(R.id.title_image_news_new);
        // Each tab button lands in onClick's default branch, which maps the view id back to its
        // index.
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        showChannel(0);

        IntentFilter filter = new IntentFilter("UPDATE_USER_TOKEN");
        filter.addAction("UPDATE_NOTI_COUNT");
        // Registered here and removed in onDestroy, so broadcasts are also handled while the
        // screen is paused or covered.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        AdMobAdInterstitial.getInstance(this);
        // Rewritten on every create, so the preference holds the address from the latest launch.
        mPreference.setPrefValue("PREF_KEY_PUBLIC_IP_ADDRESS", Utils.getIPAddress(this));
        // Runs on the thread pool rather than AsyncTask's serial executor, so it neither waits for
        // nor holds up other tasks.
        new StartUpTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Checked on every create; a newer version on the server leads to finishPopup in the
        // callback.
        reqAppVersion();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, which StartUpTask.onPostExecute
        // reads if it has not finished yet.
        setIntent(intent);
        handleExtras(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login state is the stored auto-login flag; the stored token is shown first, so the bar
        // has the last known balance until reqPointInquiry answers.
        if (isLogin()) {
            mTokenText.setText(Utils.formatString(mPreference.getPrefValue("PREF_KEY_USER_TOKEN", "")));
            reqPointInquiry();
            reqNotiCount();
        } else {
            // Clears the balance and hides both markers, which an earlier logged-in resume may
            // have shown.
            mTokenText.setText("");
            mImageNoti.setVisibility(View.GONE);
            mImageNews.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the activity handles Back only while the drawer is
        // closed.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.drawerToggle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_navigation_btn:
                mNavigationDrawerFragment.drawerToggle();
                break;
            case R.id.title_mail_btn:
                // The notice list needs a login; without one only a toast appears.
                if (isLogin()) {
                    startActivity(new Intent(this, NotiListActivity.class));
                } else {
                    showToast(getApplicationContext(), getString(R.string.common_info_login));
                }
                break;
            default:
                // Finds the clicked id's tab index; an id not in TAB_IDS matches nothing, and the
                // click does nothing.
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == v.getId()) {
                        showChannel(i);
                    }
                }
                break;
        }
    }

    @Override
    public void onNavigationDrawerChange(boolean isOpened) {
    }

    @Override
    public void onNewsOpened() {
        // Hides the news marker until the next notice-count reply sets it again.
        mImageNews.setVisibility(View.GONE);
    }

    private boolean isLogin() {
        return mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false);
    }

    private void showChannel(int index) {
        // Tapping the tab that is already shown keeps the current fragment instead of building a
        // new one.
        if (index == mCurrentTab) {
            return;
        }
        Fragment fragment;
        switch (index) {
            case 1:
                fragment = new BidListFragment();
                break;
            case 2:
                fragment = new GameListFragment();
                break;
            case 3:
                fragment = new ScratchFragment();
                break;
            case 4:
                fragment = new ShoppingFragment();
                break;
            case 5:
                fragment = new StoreFragment();
                break;
            // Index 0, and any index outside 1 to 5, opens the ad channel list.
            default:
                fragment = new AdChListFragment();
                break;
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Only the chosen button is selected; for example, index 2 selects main_tab_game and
            // clears the other five.
            findViewById(TAB_IDS[i]).setSelected(i == index);
        }
        mCurrentTab = index;
        // replace drops the previous channel fragment without a back stack entry, so Back leaves
        // the activity instead of returning to the earlier tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_channel_container, fragment).commit();
    }

    /**
     * A log-in started from a bid, or a tapped push, names a bid ("bid_id") or the winners
     * ("bid_type" "E"); the screen they name opens on top of the home screen.
     */
    private void handleExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        String bidId = intent.getStringExtra("bid_id");
        String bidType = intent.getStringExtra("bid_type");
        // A bid_type of "E" wins: the winner list opens even when a bid_id is also present.
        if ("E".equals(bidType)) {
            startActivity(new Intent(this, WinnerListActivity.class));
        } else if (bidId != null && !bidId.isEmpty()) {
            String imgPath = intent.getStringExtra("img_path");
            Intent bidIntent = new Intent(this, BidDetailActivity.class);
            bidIntent.putExtra("bid_id", bidId);
            // A missing img_path is passed on as an empty string, so the detail screen always
            // finds the extra.
            bidIntent.putExtra("img_path", imgPath == null ? "" : imgPath);
            startActivity(bidIntent);
        }
        // Removing the extras keeps a later handleExtras on the same intent from opening the
        // screen twice, as when StartUpTask ends after onNewIntent has already handled it.
        intent.removeExtra("bid_id");
        intent.removeExtra("bid_type");
    }

    /**
     * Sends the OS type and the version name; the reply is handled under APP_VER_REQ in
     * mServerTaskCallback.
     */
    private void reqAppVersion() {
        ServerTask task = new ServerTask(this, RequestCommand.APP_VER_REQ);
        task.setValue("os_type", "android");
        task.setValue("app_ver", Utils.getStrAppVersionName(getApplicationContext()));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * Ties the new push registration id to the member's email on the server.
     */
    private void reqUidUpdate(String regId) {
        ServerTask task = new ServerTask(this, RequestCommand.UID_UPDATE_REQ);
        task.setValue("email", Utils.getUserEmail(getApplicationContext()));
        task.setValue("uid", regId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private void reqPointInquiry() {
        ServerTask task = new ServerTask(this, RequestCommand.POINT_INQUIRY_REQ);
        task.setValue("email", Utils.getUserEmail(getApplicationContext()));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private void reqNotiCount() {
        ServerTask task = new ServerTask(this, RequestCommand.NOTI_COUNT_REQ);
        task.setValue("email", Utils.getUserEmail(getApplicationContext()));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while logged out are dropped, since both requests send the
            // member's email.
            if (!isLogin()) {
                return;
            }
            if ("UPDATE_USER_TOKEN".equals(intent.getAction())) {
                reqPointInquiry();
            } else {
                reqNotiCount();
            }
        }
    };

    private final ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer values) {
        }

        @Override
        public void onComplete(int cmd, int position, BasicResponse data) {
            switch (cmd) {
                case RequestCommand.APP_VER_REQ:
                    AppVerResponse ver = (AppVerResponse) data;
                    // Dots are stripped and the rest parsed, so "1.2.3" becomes 123 and is
                    // compared with Utils.getAppVersionName; a larger server number opens a popup
                    // whose text holds the message and the store link joined by '|'.
                    if ("00".equals(ver.getResult()) && Integer.valueOf(ver.getCurrVer().replace(".", ""))
                            > Utils.getAppVersionName(getApplicationContext())) {
                        finishPopup(getString(R.string.main_update_app) + "|"
                                + "https://play.google.com/store/apps/details?id=com.cylarel.goAdfun");
                    }
                    break;
                case RequestCommand.POINT_INQUIRY_REQ:
                    TokenInquiryResponse tokenResponse = (TokenInquiryResponse) data;
                    // "00" marks success in these replies; on any other result the stored token
                    // and the shown balance stay as they were.
                    if ("00".equals(tokenResponse.getResult())) {
                        // Stored so the next onResume shows this balance before its own inquiry
                        // answers.
                        mPreference.setPrefValue("PREF_KEY_USER_TOKEN", tokenResponse.getToken());
                        mTokenText.setText(Utils.formatString(tokenResponse.getToken()));
                    }
                    break;
                case RequestCommand.NOTI_COUNT_REQ:
                    NotiReadResponse res = (NotiReadResponse) data;
                    if ("00".equals(res.getResult())) {
                        // Each marker is shown for "y" in either case and hidden for anything
                        // else, including null.
                        mImageNoti.setVisibility("y".equalsIgnoreCase(res.getNotiReadFlag()) ? View.VISIBLE : View.GONE);
                        mImageNews.setVisibility("y".equalsIgnoreCase(res.getNewsReadFlag()) ? View.VISIBLE : View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(int cmd, String result) {
            // Errors are only logged; no screen state changes.
            LogUtil.e("AdfunActivity onError " + cmd + " " + result);
        }
    };

    /**
     * Stores the advertising id for the video ad tags and registers for push off the main
     * thread; then the screen the start intent names opens, and a new registration id goes to
     * the server when a member is logged in.
     */
    private class StartUpTask extends AsyncTask<Void, Void, String> {
        /**
         * Read in doInBackground, off the main thread, where the application context is used
         * instead of the activity.
         */
        private final Context mAppContext;

        StartUpTask(Context context) {
            mAppContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Runs in the background because getAdvertisingIdInfo blocks and may not be called
                // on the main thread.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mAppContext);
                // The whole Info object is stored as JSON; on failure any value stored earlier
                // stays in place.
                mPreference.setPrefValue("PREF_KEY_ADVERTISE_ID", new Gson().toJson(info));
            } catch (Exception e) {
                LogUtil.e("advertising id " + e.getMessage());
            }
            // With an id already stored, registration is skipped and null is returned, so
            // onPostExecute sends no update.
            if (!Utils.getRegistrationId(mAppContext).isEmpty()) {
                return null;
            }
            try {
                String regId = GoogleCloudMessaging.getInstance(mAppContext).register(SENDER_ID);
                // Stored before returning, so the next launch takes the early return above.
                Utils.storeRegistrationId(mAppContext, regId);
                return regId;
            } catch (Exception e) {
                LogUtil.e("gcm register " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String regId) {
            // The bid screen's video ad reads the advertising id, so the extras wait for it.
            handleExtras(getIntent());
            // Only a new registration is sent, and only for a logged-in member; one made while
            // logged out is stored but not sent by this code.
            if (regId != null && isLogin()) {
                reqUidUpdate(regId);
            }
        }
    }
}
