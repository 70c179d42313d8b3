/*
 * Shows a paged list of bids fetched from the server and keeps the list, the loading and retry
 * views and the scroll position in step. onCreateView builds the adapter, wires the listeners and
 * requests page 1. reqBidList marks a load in progress, shows the spinner and runs a ServerTask
 * whose callback appends the rows, stores the total count, advances the page and restores the
 * saved scroll position. onPause saves the first visible row, and onResume reloads from page 1
 * when the list is already filled and idle. All spinner and retry states are switched through
 * mLoadingHandler messages.
 */
package com.cylarel.goAdfun.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.BidDetailActivity;
import com.cylarel.goAdfun.activity.GuideActivity;
import com.cylarel.goAdfun.adapter.BidListAdapter;
import com.cylarel.goAdfun.model.ListItemBid;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonArrayListResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

public class BidListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {
    private BidListAdapter mListAdapter;
    private ListView mListView;
    private AdfunPreference mPreference;
    private Toast mToast;

    /**
     * Index of the first visible row saved in onPause, or of the tapped row in onItemClick; after
     * a reload the list scrolls back to it.
     */
    private int mPosition = 0;

    private int mTotalCnt = 0;              //총 광고 건수
    /**
     * Advances only after a non-empty page arrives, and is reset to 1 by retry and by onResume
     * before the list is refetched.
     */
    private int mPageNo = 1;                //페이지정보
    /**
     * Set by reqBidList and cleared in both callback paths; onResume checks it so a reload does
     * not start while another request is running.
     */
    private boolean mIsLoading = false;

    private LinearLayout mHowToBtn;
    private LinearLayout mWinnerTips;
    private TextView mResultText;
    private LinearLayout mRetryLayout;
    private ImageButton mRetryBtn;
    private ProgressBar mLoadingProgress;

    /**
     * Bid id of the row at mPosition, so the scroll is restored only if the same bid is still at
     * that index.
     */
    private String mBidIdx;
    private ServerTask mServerTask;

    /**
     * arg1 selects the state: 1002 shows the retry area with the spinner and no button, 1003 shows
     * the button and hides the spinner, and any other value (1004 on success) hides the whole
     * area. Pending what=0 messages are dropped first, so only the newest state applies.
     */
    private Handler mLoadingHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            this.removeMessages(0);
            int show = msg.arg1;
            if (show == 1002) {
                mRetryLayout.setVisibility(View.VISIBLE);
                mRetryBtn.setVisibility(View.GONE);
                mLoadingProgress.setVisibility(View.VISIBLE);
            } else if (show == 1003) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreference = new AdfunPreference(mActivity.getApplicationContext());
        mToast = new Toast(mActivity.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bid_list, container, false);

        mResultText = (TextView) view.findViewById(R.id.bid_result_text);
        mRetryLayout = (LinearLayout) view.findViewById(R.id.bid_retry_layout);
        mRetryBtn = (ImageButton) view.findViewById(R.id.bid_retry);
        mLoadingProgress = (ProgressBar) view.findViewById(R.id.bid_progress);
        mHowToBtn = (LinearLayout) view.findViewById(R.id.bid_layout_how_guide);
        mWinnerTips = (LinearLayout) view.findViewById(R.id.bid_layout_win_guide);

        mListView = (ListView) view.findViewById(R.id.bid_list_listview);
        // Starts empty; rows are added only by the completion callback.
        mListAdapter = new BidListAdapter(mActivity.getApplicationContext(), 0, null);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        mRetryBtn.setOnClickListener(this);
        mWinnerTips.setOnClickListener(this);
        mHowToBtn.setOnClickListener(this);

        // Clears the flag before the first request; reqBidList sets it again at once.
        mIsLoading = false;
        LogUtil.d("call reqBidList");
        reqBidList();
        return view;
    }

    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer progress) {
        }

        @Override
        public void onError(int type, String errMsg) {
            mIsLoading = false;
            mResultText.setVisibility(View.GONE);
            setLoadingProg(1003);
        }

        @Override
        public void onComplete(int type, int position, BasicResponse response) {
            mIsLoading = false;
            switch (type) {
                case RequestCommand.BID_LIST_REQ:
                    CommonArrayListResponse data = (CommonArrayListResponse) response;
                    // A result of "00" takes the success path; any other result shows the server
                    // message in a popup and offers retry.
                    if (data.getResult().equals("00")) {
                        mResultText.setVisibility(View.GONE);
                        setLoadingProg(1004);

                        // An empty page leaves mPageNo and mTotalCnt unchanged, so the next
                        // request asks for the same page again.
                        if (data.getBidListItem().size() > 0) {
                            for (ListItemBid item : data.getBidListItem()) {
                                mListAdapter.add(item);
                            }

                            mTotalCnt = Utils.getInt(data.getTotalCount());
                            mPageNo++;
                        }
                    } else {
                        showErrorPopup(data.getMessage());
                        setLoadingProg(1003);
                    }

                    // Example: paused with row 12 showing bid "X"; after the reload, if the
                    // adapter has more than 12 rows and row 12 is still "X", the list jumps there.
                    // Position 0 is skipped because the list already starts at the top.
                    if (mPosition > 0 && mPosition < mListAdapter.getCount()) {
                        if (!mBidIdx.isEmpty()) {
                            if (mListAdapter.getItem(mPosition).bidId.equals(mBidIdx)) {
                                mListView.setSelection(mPosition);
                            }
                        }
                    }
                    // Notifies once, after all rows from this page have been added.
                    mListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when the list already has rows and the spinner is hidden. Clearing the rows
        // and resetting to page 1 refetches the list from the start.
        if (mListAdapter != null && mListAdapter.getCount() > 0 && mLoadingProgress.getVisibility() == View.GONE) {
            if (!mIsLoading) {
                mListAdapter.clear();
                mPageNo = 1;
                reqBidList();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guarded because getItem on an empty adapter has no row to read.
        if (mListAdapter.getCount() > 0) {
            mPosition = mListView.getFirstVisiblePosition();
            mBidIdx = mListAdapter.getItem(mListView.getFirstVisiblePosition()).bidId;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mListAdapter != null) {
            mListAdapter.clear();
            mListAdapter = null;
        }

        if (mListView != null) {
            mListView = null;
        }

        if (mLoadingHandler != null) {
            mLoadingHandler.removeMessages(0);
            mLoadingHandler = null;
        }

        if (mPreference != null) {
            mPreference = null;
        }

        if (mServerTaskCallback != null) {
            mServerTaskCallback = null;
        }

        // cancel(true) also lets the running request thread be interrupted.
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }

        if (mActivity != null) {
            mActivity = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry drops all rows and restarts from page 1.
            case R.id.bid_retry:
                mListAdapter.clear();
                mPageNo = 1;
                reqBidList();
                break;
            case R.id.bid_layout_win_guide:
                Intent tipIntent = new Intent(mActivity, GuideActivity.class);
                // Each guide entry passes a guide type string that matches the values
                // GuideFragment compares against.
                tipIntent.putExtra("guide_type", "guide_type_win");
                startActivity(tipIntent);
                break;
            case R.id.bid_layout_how_guide:
                Intent intent = new Intent(mActivity, GuideActivity.class);
                intent.putExtra("guide_type", "guide_type_how");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembers the tapped row and its bid so returning from the detail screen can scroll back
        // to it.
        mPosition = position;
        mBidIdx = mListAdapter.getItem(mPosition).bidId;
        Intent i = new Intent(mActivity, BidDetailActivity.class);
        // CLEAR_TOP reuses an existing detail activity in the task and removes the activities
        // above it instead of stacking another one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("img_path", mListAdapter.getItem(position).thumUrl);
        i.putExtra("bid_id", mListAdapter.getItem(position).bidId);
        startActivity(i);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void setLoadingProg(int value) {
        android.os.Message msg = new android.os.Message();
        // what is 0 so that the handler's removeMessages(0) matches these messages.
        msg.what = 0;
        msg.arg1 = value;
        mLoadingHandler.sendMessage(msg);
    }

    private void reqBidList() {
        mIsLoading = true;
        setLoadingProg(1002);
        mServerTask = new ServerTask(mActivity, RequestCommand.BID_LIST_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(mActivity.getApplicationContext()));
        // Pages hold up to 100 rows, and page_no comes from mPageNo.
        mServerTask.setValue("page_size", String.valueOf(100));
        mServerTask.setValue("page_no", String.valueOf(mPageNo));

        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }
}
