/*
 * Shows a list of ad channels fetched from the server and opens the matching ad screen when one of
 * a row's two images is tapped. reqAdsList starts a list request. The shared mServerTaskCallback
 * adds the returned rows to mListAdapter and sends states to mLoadingHandler, which switches
 * between the spinner, the retry button and a hidden retry layout. Image taps work only when the
 * auto-login preference is true; otherwise a toast asks the user to log in. Each resume with a
 * non-empty list, a hidden spinner and no request in flight clears the adapter and reloads page 1.
 * onDestroy cancels both server tasks and drops the view and activity references.
 */
package com.cylarel.goAdfun.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.AdAdcolonyActivity;
import com.cylarel.goAdfun.activity.AdAppNextActivity;
import com.cylarel.goAdfun.activity.AdFyberVideoActivity;
import com.cylarel.goAdfun.activity.AdFyberWallActivity;
import com.cylarel.goAdfun.activity.AdLiverailActivity;
import com.cylarel.goAdfun.activity.AdTapJoyActivity;
import com.cylarel.goAdfun.activity.AdTrialpaylActivity;
import com.cylarel.goAdfun.activity.AdVugleActivity;
import com.cylarel.goAdfun.activity.CombinedAdActivity;
import com.cylarel.goAdfun.activity.RhythmOneActivity;
import com.cylarel.goAdfun.adapter.AdChListAdapter;
import com.cylarel.goAdfun.model.ListItemAds;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonArrayListResponse;
import com.cylarel.goAdfun.network.vo.response.SdkEarnResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;

import java.util.ArrayList;

public class AdChListFragment extends BaseFragment implements View.OnClickListener
{

    private ProgressBar mLoadingProgress;
    private ListView mListView;
    private AdChListAdapter mListAdapter;
    /**
     * Sent as page_no. It starts at 1, and onResume and the retry button reset it to 1. No code
     * here moves it past 1, so each request shown asks for page 1.
     */
    private int mPageNumber;
    private ImageButton mRetryBtn;
    private LinearLayout mRetryLayout;
    /**
     * True from reqAdsList until the callback handles a list response or a list error. onResume
     * reads it so that a reload never starts while a list request is still pending.
     */
    private boolean mIsLoading;
    private AdfunPreference mPreference;
    private ServerTask mServerTask;
    /**
     * Holds the latest earn-token request. A newer tap replaces this reference without cancelling
     * the older task, so onDestroy cancels only the last one.
     */
    private ServerTask mEarnTask;

    /**
     * Sent as page_size on every list request.
     */
    private static final int PAGE_SIZE = 100;

    public AdChListFragment()
    {
        // Lists start at page 1, the same value that onResume and retry restore.
        mPageNumber = 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built from mActivity, which BaseFragment.onAttach sets before onCreate runs, so the
        // preference store exists before any click can read it.
        mPreference = new AdfunPreference(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_ad_channel_list, container, false);

        mRetryLayout = (LinearLayout) v.findViewById(R.id.ad_ch_retry_layout);
        mRetryBtn = (ImageButton) v.findViewById(R.id.ad_ch_retry);
        mLoadingProgress = (ProgressBar) v.findViewById(R.id.ad_ch_progress);
        mListView = (ListView) v.findViewById(R.id.ad_ch_listview);
        mListAdapter = new AdChListAdapter(mActivity, 0, null);
        mListView.setAdapter(mListAdapter);
        // The adapter forwards its image clicks to this fragment. onClick tells the first and
        // second image apart by view id and reads the row position from the view's tag.
        mListAdapter.setOnClickListener(this);
        mRetryBtn.setOnClickListener(this);
        mIsLoading = false;
        // The first load starts as soon as the view is built. mIsLoading is cleared above and set
        // again inside reqAdsList.
        reqAdsList();

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogUtil.d("onResume");
        // Reload only after a finished load that produced rows: the adapter is non-empty, the
        // spinner is hidden and no list request is pending.
        if (mListAdapter != null && mListAdapter.getCount() > 0 && mLoadingProgress.getVisibility() == View.GONE && !mIsLoading)
        {
            // The callback only appends rows, so the adapter is cleared first; otherwise the fresh
            // page-1 rows would follow the old ones.
            mListAdapter.clear();
            mListAdapter.notifyDataSetChanged();
            mPageNumber = 1;

            reqAdsList();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Queued state messages are removed so that handleMessage does not touch the views after
        // the fragment is destroyed.
        if (mLoadingHandler != null)
        {
            mLoadingHandler.removeMessages(0);
            mLoadingHandler = null;
        }

        if (mPreference != null)
        {
            mPreference = null;
        }

        if (mServerTask != null)
        {
            // The most recently started list request; the token request is held apart below.
            mServerTask.cancel(true);
            mServerTask = null;
        }

        if (mEarnTask != null)
        {
            mEarnTask.cancel(true);
            mEarnTask = null;
        }

        if (mServerTaskCallback != null)
        {
            mServerTaskCallback = null;
        }
        if (mActivity != null)
        {
            mActivity = null;
        }
        if (mListAdapter != null)
        {
            mListAdapter.clear();
            mListAdapter = null;
        }
        if (mListView != null)
        {
            mListView = null;
        }

    }

    @Override
    public void onClick(View v)
    {
        // Read on every click, so a login or logout elsewhere takes effect without recreating the
        // fragment. The value defaults to false when the preference is unset.
        boolean prefAutoLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false);

        switch (v.getId())
        {
        case R.id.item_first_image:
            if (prefAutoLogin)
            {
                // The row position comes from an Integer tag on the image. A null tag would throw
                // when it is unboxed.
                int position = (Integer) v.getTag();
                // The first image uses sdk_name1 and max_ad_runtime1, and the second image uses
                // the fields ending in 2.
                callSdkActivity(mListAdapter.getItem(position).sdk_name1, mListAdapter.getItem(position).max_ad_runtime1);
            }
            else
            {
                showToast(mActivity, getString(R.string.common_info_login));
            }
            break;

        case R.id.item_second_image:
            if (prefAutoLogin)
            {
                int position = (Integer) v.getTag();
                callSdkActivity(mListAdapter.getItem(position).sdk_name2, mListAdapter.getItem(position).max_ad_runtime2);
            }
            else
            {
                showToast(mActivity, getString(R.string.common_info_login));
            }
            break;

        case R.id.ad_ch_retry:
            // Retry restarts from an empty adapter at page 1, the same reset that onResume
            // performs.
            mListAdapter.clear();
            mPageNumber = 1;
            reqAdsList();
            break;

        default:
            break;
        }
    }

    private void setLoadingProg(int enumValue)
    {
        // Every state message uses what 0, so removeMessages(0) in handleMessage and onDestroy can
        // drop the pending ones.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = enumValue;
        mLoadingHandler.sendMessage(msg);
    }

    // arg1: 1002 = loading, 1003 = failed (show retry), anything else = done
    private Handler mLoadingHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            // Only the newest state counts. Any older state message still queued is dropped before
            // this one is applied.
            removeMessages(0);
            if (msg.arg1 == 1002)
            {
                mRetryLayout.setVisibility(View.VISIBLE);
                mRetryBtn.setVisibility(View.GONE);
                mLoadingProgress.setVisibility(View.VISIBLE);
            }
            else if (msg.arg1 == 1003)
            {
                mRetryLayout.setVisibility(View.VISIBLE);
                mRetryBtn.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
            }
            else
            {
                // The done state, for example 1004 after a successful list response, hides the
                // whole retry layout along with the spinner.
                mRetryLayout.setVisibility(View.GONE);
                mRetryBtn.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Maps the server's sdk name to an action. Most names open a dedicated activity. Two names
     * share one activity that is told apart by the ads_type extra. The three combined names share
     * one activity that also receives sdk_name and max_ad_runtime. An unknown name does nothing,
     * and a null name throws on equals.
     */
    private void callSdkActivity(String sdkName, String maxAdRunTime)
    {
        if (sdkName.equals("adcolony"))
        {
            Intent adColonyIntent = new Intent(mActivity, AdAdcolonyActivity.class);
            startActivity(adColonyIntent);
        }
        else if (sdkName.equals("app_review"))
        {
            // Opens the app's own store listing in whatever app handles ACTION_VIEW for that link.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.cylarel.goAdfun");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        else if (sdkName.equals("fblike"))
        {
            // This is the only branch that also requests an earn token. That request runs in the
            // background while the web page opens, and its result only updates preferences or
            // shows a popup.
            reqSdkEarnToken(sdkName);
            Uri uri = Uri.parse("http://www.rewardsite.example/fbLike.aspx");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivityForResult(intent, 12457);
        }
        else if (sdkName.equals("liverail"))
        {
            Intent lrailIntent = new Intent(mActivity, AdLiverailActivity.class);
            startActivity(lrailIntent);
        }
        else if (sdkName.equals("sponsorpay_video"))
        {
            Intent fyberVideoIntent = new Intent(mActivity, AdFyberVideoActivity.class);
            startActivity(fyberVideoIntent);
        }
        else if (sdkName.equals("sponsorpay_wall"))
        {
            Intent fyberWallIntent = new Intent(mActivity, AdFyberWallActivity.class);
            startActivity(fyberWallIntent);
        }
        else if (sdkName.equals("tapjoy_video"))
        {
            Intent tapjoyIntent = new Intent(mActivity, AdTapJoyActivity.class);
            tapjoyIntent.putExtra("ads_type", "ads_video");
            startActivity(tapjoyIntent);
        }
        else if (sdkName.equals("tapjoy_wall"))
        {
            Intent tapjoyIntent = new Intent(mActivity, AdTapJoyActivity.class);
            tapjoyIntent.putExtra("ads_type", "ads_wall");
            startActivity(tapjoyIntent);
        }
        else if (sdkName.equals("obrorio"))
        {
            Intent trialIntent = new Intent(mActivity, AdTrialpaylActivity.class);
            startActivity(trialIntent);
        }
        else if (sdkName.equals("vungle"))
        {
            Intent vungleIntent = new Intent(mActivity, AdVugleActivity.class);
            startActivity(vungleIntent);
        }
        else if (sdkName.equals("appnext"))
        {
            Intent appnextIntent = new Intent(mActivity, AdAppNextActivity.class);
            startActivity(appnextIntent);
        }
        else if (sdkName.equals("rhythmone"))
        {
            Intent rhythmoneIntent = new Intent(mActivity, RhythmOneActivity.class);
            startActivity(rhythmoneIntent);
        }
        else if (sdkName.equals("combined_ad") || sdkName.equals("combined_rhythmone")
                || sdkName.equals("combined_aerserv"))
        {
            Intent i = new Intent(mActivity, CombinedAdActivity.class);
            i.putExtra("sdk_name", sdkName);
            i.putExtra("max_ad_runtime", maxAdRunTime);
            startActivity(i);
        }

    }

    private void reqAdsList()
    {
        LogUtil.d("reqAdsList");
        // Set before the task starts so that onResume cannot start an overlapping load. The
        // callback clears it when the list response or list error arrives.
        mIsLoading = true;

        setLoadingProg(1002);
        // Replaces any earlier list task reference, so onDestroy can cancel only this one.
        mServerTask = new ServerTask(mActivity, RequestCommand.ADS_LIST_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(mActivity.getApplicationContext()));
        mServerTask.setValue("page_size", String.valueOf(PAGE_SIZE));
        mServerTask.setValue("page_no", String.valueOf(mPageNumber));
        mServerTask.setValue("os_type", "android");

        // Runs on the thread pool instead of the default serial executor, so a list request and an
        // earn-token request can run at the same time.
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * One callback serves both request types and tells them apart by reqType. It updates the
     * adapter and shows popups, so it has to run on the main thread.
     */
    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback()
    {

        @Override
        public void onError(int reqType, String errorMsg)
        {
            // Any error, including a failed earn-token request, switches the UI to the retry
            // state. Only a list error clears mIsLoading.
            setLoadingProg(1003);

            if (reqType == RequestCommand.ADS_LIST_REQ)
            {
                mIsLoading = false;
            }
        }

        @Override
        public void onComplete(int reqType, int position, BasicResponse basicRes)
        {
            switch (reqType)
            {
            case RequestCommand.ADS_LIST_REQ:
                mIsLoading = false;
                CommonArrayListResponse response = (CommonArrayListResponse) basicRes;

                // A result of "00" counts as success. Any other result shows the server message in
                // a popup and switches to the retry state.
                if (response.getResult().equals("00"))
                {
                    setLoadingProg(1004);

                    // Rows are appended, not replaced; callers clear the adapter before they
                    // request page 1. An empty row list still leaves the done state with no rows
                    // shown.
                    if (response.getAdsListItem().size() > 0)
                    {
                        for (ListItemAds item : response.getAdsListItem())
                        {
                            mListAdapter.add(item);
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                }
                else
                {
                    showErrorPopup(response.getMessage());
                    setLoadingProg(1003);
                }
                break;

            case RequestCommand.SDK_EARN_POINT_REQ:
                SdkEarnResponse sdkResponse = (SdkEarnResponse) basicRes;

                // On failure the stored token is left unchanged and only the server message is
                // shown.
                if (sdkResponse.getResult().equals("00"))
                {
                    // The new balance is kept in preferences under PREF_KEY_USER_TOKEN.
                    mPreference.setPrefValue("PREF_KEY_USER_TOKEN", sdkResponse.getUserToken());
                }
                else
                {
                    showErrorPopup(sdkResponse.getMessage());
                }

                break;
            default:
                break;
            }
        }

        @Override
        public void onProgress(Integer value)
        {

        }
    };

    /**
     * Builds the earn request. The email, the sdk id and a timestamp formatted MM/dd/yy HH:mm:ss
     * go into a list in that order, and SSIDGenerator turns that list into the ssid value.
     */
    private void reqSdkEarnToken(String sdkId)
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(Utils.getUserEmail(mActivity));
        list.add(sdkId);
        list.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));

        mEarnTask = new ServerTask(mActivity, RequestCommand.SDK_EARN_POINT_REQ);
        mEarnTask.setValue("email", Utils.getUserEmail(mActivity));
        mEarnTask.setValue("sdk_id", sdkId);
        // Reads the last list entry, so the timestamp that is sent is the same string the ssid was
        // built from.
        mEarnTask.setValue("timestamp", list.get(list.size() - 1));
        mEarnTask.setValue("ssid", SSIDGenerator.getInstance().makeSSID(list));

        mEarnTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

}
