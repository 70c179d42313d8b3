/*
 * A full-screen translucent dialog lists all bids for one bid id, fetched from the server in pages
 * of 100. Each time the dialog is attached to a window, it clears the list and requests page 1.
 * Scrolling to the bottom requests the next page while the row count is below the server's total
 * and no request is pending. The "all" button restarts the load from page 1. A successful reply
 * either shows the empty-result text or appends rows and advances the page. The other two buttons
 * close the dialog and pass the click to the owning BidDetailActivity.
 */
package com.cylarel.goAdfun.view;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.BidDetailActivity;
import com.cylarel.goAdfun.adapter.BidDetailAllListAdapter;
import com.cylarel.goAdfun.model.ListItemBidPost;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonArrayListResponse;
import com.cylarel.goAdfun.util.Utils;


public class AllBidDialog extends Dialog {

    /**
     * This is the next page to request. It is reset to 1 by clearBidAllAdapterAndRequestBidAll and
     * advanced only after a successful reply with a non-zero total.
     */
    private int mPageNo;
    /**
     * This holds the total from the last successful reply. The scroll listener compares it with
     * the row count to decide whether more pages remain.
     */
    private int mTotalCount;
    /** Set while a page request is out, so scrolling at the end asks for that page only once. */
    private boolean mIsLoading;
    private ImageView mBidAllCloseBtn;
    private ListView mBidAllListView;
    private TextView mBidAllResultText;

    private String mBidId;
    private BidDetailAllListAdapter mBidAllAdapter;

    private Button bidMyBtn, bidDetailBiddingBtn, bidAllBtn;
    private BidDetailActivity bidDetailActivity;

    /**
     * The context must be a BidDetailActivity because two buttons forward their clicks to its
     * onClick.
     */
    public AllBidDialog(BidDetailActivity context, String bidId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.bidDetailActivity = context;
        this.mBidId = bidId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_all_bid);

        setUpLayout();
        setUpButtonListener();
        setUpAdapter();
        setUpListViewScrollListener();
    }

    private void setUpLayout() {
        mBidAllCloseBtn = (ImageView) findViewById(R.id.bid_all_close_btn);
        mBidAllListView = (ListView) findViewById(R.id.bid_all_listview);
        mBidAllResultText = (TextView) findViewById(R.id.bid_all_result);

        bidMyBtn = (Button) findViewById(R.id.bid_my_btn);
        bidDetailBiddingBtn = (Button) findViewById(R.id.bid_detail_bidding_btn);
        bidAllBtn = (Button) findViewById(R.id.bid_all_btn);
    }

    private void setUpButtonListener() {
        mBidAllCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllBidDialog.this.dismiss();
            }
        });

        bidMyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllBidDialog.this.dismiss();
                // The dialog closes first, then the clicked view is passed on, so the activity
                // handles it by the same view as its own buttons.
                bidDetailActivity.onClick(v);
            }
        });

        bidDetailBiddingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllBidDialog.this.dismiss();
                bidDetailActivity.onClick(v);
            }
        });

        bidAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onComplete or onError re-enables it, so repeated
                // taps cannot start overlapping reloads.
                bidAllBtn.setEnabled(false);
                clearBidAllAdapterAndRequestBidAll();
            }
        });
    }

    private void setUpAdapter() {
        // The adapter starts without a list; rows are added one by one from each reply.
        mBidAllAdapter = new BidDetailAllListAdapter(getContext(), 0, null);
        mBidAllListView.setAdapter(mBidAllAdapter);
        mBidAllListView.setSelected(false);
    }

    private void setUpListViewScrollListener() {
        mBidAllListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 리스트 뷰 끝에 도달했는지 & 총 경매가 요청 걥수 > 총 페이지 갯수 인지
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0 && mTotalCount > totalItemCount && mTotalCount > 0 && !mIsLoading) {
                    // Example: with mTotalCount 250, reaching row 100 of 100 requests page 2, and
                    // reaching row 200 requests page 3. At 250 rows, mTotalCount > totalItemCount
                    // is false and loading stops. mIsLoading blocks the repeated onScroll calls
                    // that arrive while a request is still out.
                    reqBidAll();
                }
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The list is reloaded from page 1 on every attach, so reopening the dialog shows current
        // data.
        clearBidAllAdapterAndRequestBidAll();
    }

    private void clearBidAllAdapterAndRequestBidAll() {
        // Clearing before resetting the page keeps rows from an earlier load from mixing with the
        // new page 1.
        mBidAllAdapter.clear();
        mPageNo = 1;
        reqBidAll();
    }

    private void reqBidAll() {
        // This is set before the task starts and cleared in both onComplete and onError, so a
        // failed request does not block further scrolling.
        mIsLoading = true;
        ServerTask serverTask = new ServerTask(getContext(), RequestCommand.BID_POST_ALL_LIST_REQ);
        serverTask.setValue("bid_id", String.valueOf(mBidId));// 경매 id
        serverTask.setValue("email", Utils.getUserEmail(getContext()));// 내 이메일
        serverTask.setValue("type", "A");
        serverTask.setValue("page_no", String.valueOf(mPageNo));// 페이지 넘버
        serverTask.setValue("page_size", String.valueOf(100));// 페이지 크기

        ServerTaskCallback serverCallback = new ServerTaskCallback() {
            @Override
            public void onComplete(int what, int position, BasicResponse basicResponse) {
                mIsLoading = false;
                CommonArrayListResponse response = (CommonArrayListResponse) basicResponse;

                // The code treats "00" as success; any other result shows the server's message in
                // a popup and leaves the rows and page unchanged.
                if (response.getResult().equals("00")) {
                    // A total of 0 hides the list and shows the empty-result text instead.
                    if (Utils.getInt(response.getTotalCount()) == 0) {
                        mBidAllListView.setVisibility(View.GONE);
                        mBidAllResultText.setVisibility(View.VISIBLE);

                    } else {
                        mBidAllListView.setVisibility(View.VISIBLE);
                        mBidAllResultText.setVisibility(View.GONE);

                        mTotalCount = Utils.getInt(response.getTotalCount());
                        // Rows are appended rather than replaced, so pages accumulate in the
                        // adapter.
                        for (ListItemBidPost item : response.getBidPostListItem()) {
                            mBidAllAdapter.add(item);
                        }
                        // mPageNo goes 1, 2, 3 and is sent as page_no.
                        mPageNo++;
                        mBidAllAdapter.notifyDataSetChanged();

                    }

                } else {
                    showErrorPopup(response.getMessage());
                }
                // The button is re-enabled after any reply, successful or not.
                bidAllBtn.setEnabled(true);
            }

            @Override
            public void onProgress(Integer progress) {

            }

            @Override
            public void onError(int what, String errorMsg) {
                mIsLoading = false;
                // On error nothing else changes, so mPageNo still points at the same page and the
                // next scroll to the end retries it.
                bidAllBtn.setEnabled(true);
            }
        };

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverCallback);
    }

    /**
     * The popup shows the given text with a single OK button that only dismisses it.
     */
    public void showErrorPopup(String contentStr) {
        final CommonPopup popup = new CommonPopup(getContext());
        popup.setContent(contentStr);
        popup.setBtn1Text(R.string.popup_text_ok);
        popup.setBtn1OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.show();
    }
}
