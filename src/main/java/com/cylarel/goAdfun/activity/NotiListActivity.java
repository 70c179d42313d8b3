/*
 * Shows the user's notifications in a list and, on a tap, either returns a chosen bid to the
 * caller, opens that bid's details, or opens the winner list. onCreate binds the views, attaches
 * an adapter that starts with no items and sends one NOTI_LIST_REQ. The shared callback appends
 * the returned items and switches between the list and the empty-state text. The noti_type extra
 * decides whether an in-progress item is handed back through setResult or opened in
 * BidDetailActivity.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.adapter.NotiListAdapter;
import com.cylarel.goAdfun.model.ListItemNoti;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

public class NotiListActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private NotiListAdapter mListAdapter;
    /**
     * Set to 1 in onCreate and never advanced, so only the first page of up to 100 items is
     * requested.
     */
    private int mPageNo;
    private TextView mTextNotiEmpty;
    private TextView mTextTitle;
    private LinearLayout mBtnBack;
    private ServerTask mServerTask;
    /**
     * A non-null default lets onItemClick call equals even when the noti_type extra is absent.
     */
    private String mNotiType = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_activity);
        if (getIntent().hasExtra("noti_type")) {
            mNotiType = getIntent().getStringExtra("noti_type");
        }
        mListView = (ListView) findViewById(R.id.noti_listview);
        mTextNotiEmpty = (TextView) findViewById(R.id.noti_text_empty);
        mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
        mBtnBack = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mTextTitle.setText(R.string.noti_text_title);
        mPageNo = 1;
        // The adapter starts without items and is filled by add calls in the callback.
        mListAdapter = new NotiListAdapter(this, 0, null);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with the same slide-down exit animation as the system back key.
                finish();
                overridePendingTransition(0, R.anim.bottom_down);
            }
        });
        reqNotiList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.bottom_down);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }
        if(mServerTaskCallback != null) mServerTaskCallback = null;
        if(mListView != null) mListView = null;
        if(mListAdapter != null) {
            // Clearing the adapter drops the loaded notifications before the reference is
            // released.
            mListAdapter.clear();
            mListAdapter = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Scroll events are ignored, so scrolling never triggers another page request.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onError(int code, String message) {
            LogUtil.d("onError");
        }
        @Override
        public void onComplete(int reqcode, int position, BasicResponse res) {
            CommonResponse response = null;
            switch (reqcode) {
            case RequestCommand.NOTI_LIST_REQ: // 알림 리스트
                response = (CommonResponse) res;
                // A result other than "00" changes nothing, so the views keep their state from the
                // layout.
                if (response.getResult().equals("00")) {
                    // Items are appended to any rows already present, and then a single
                    // notifyDataSetChanged refreshes the list.
                    if (response.getNotiListItem().size() > 0) {
                        for (ListItemNoti noti : response.getNotiListItem()) {
                            mListAdapter.add(noti);
                        }
                        mListAdapter.notifyDataSetChanged();
                        mListView.setVisibility(View.VISIBLE);
                        mTextNotiEmpty.setVisibility(View.GONE);
                    } else {
                        /** 리스트가 없을경우 **/
                        mListView.setVisibility(View.GONE);
                        mTextNotiEmpty.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
        @Override
        public void onProgress(Integer progress) {
        }
    };
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItemNoti item = mListAdapter.getItem(position);
        // Status "I" opens a bid and "E" opens the winner list; a tap on an item with any other
        // status does nothing.
        if (item.status .equals("I")) {
            // noti_type_bid means the caller wants a result: the bid id and image path go back
            // with RESULT_OK instead of a new screen being opened.
            if (mNotiType.equals("noti_type_bid")) {
                /** 입찰시 화면 선택 **/
                Intent intent = new Intent();
                intent.putExtra("img_path", mListAdapter.getItem(position).notiImgUrl);
                intent.putExtra("bid_id", item.bidNo);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Otherwise the bid detail screen is started in place of this list, which then
                // closes.
                Intent intent = new Intent(NotiListActivity.this,BidDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("img_path", mListAdapter.getItem(position).notiImgUrl);
                intent.putExtra("bid_id", item.bidNo);
                startActivity(intent);
                finish();
            }
        } else if (item.status .equals("E")) {
            Intent intent = new Intent(NotiListActivity.this, WinnerListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 알림 리스트 조회 (API)
     */
    private void reqNotiList() {
        // Requests page mPageNo with page_size 100 for the stored email; the reply arrives in
        // mServerTaskCallback.
        mServerTask = new ServerTask(this, RequestCommand.NOTI_LIST_REQ);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("page_no", String.valueOf(mPageNo));
        mServerTask.setValue("page_size", String.valueOf(100));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }
}
