/*
 * Shows the stored user's news list, fetched once when the screen is created. reqNewsUpdate sends
 * the saved email as a NEWS_LIST_REQ ServerTask. mServerTaskCallback then fills NewsListAdapter,
 * switches between the list and an empty-state text, and broadcasts UPDATE_NOTI_COUNT inside the
 * app. Tapping an item opens NewsDetailActivity with that item's title, date and content.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.adapter.NewsListAdapter;
import com.cylarel.goAdfun.model.ListItemNews;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;

/**
 * 뉴스목록 액티비티.
 */

public class NewsListActivity extends BaseActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private LinearLayout mBtnBack;
    private TextView mTextTitle;
    private NewsListAdapter mListAdapter;
    private ListView mListView;
    private TextView mTextNewsEmpty;
    private ServerTask mServerTask;
    private AdfunPreference mPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_update);

        mPreference = new AdfunPreference(this);

        mTextNewsEmpty = (TextView) findViewById(R.id.news_text_empty);
        mBtnBack = (LinearLayout) findViewById(R.id.common_sub_layout_back);
        mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
        mListView = (ListView) findViewById(R.id.news_listview);

        mTextTitle.setText(R.string.news_title);

        // The adapter starts with no backing data. The callback adds items once the server
        // replies.
        mListAdapter = new NewsListAdapter(this, 0, null);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        // This back button closes without the bottom_down animation that the system back key uses.
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This is the only request the screen makes. Nothing refreshes or pages the list later.
        reqNewsUpdate();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.bottom_down);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending news request with interruption and clears the adapter and references.
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }

        if (mServerTaskCallback != null) {
            mServerTaskCallback = null;
        }

        if (mListView != null) {
            mListView = null;
        }

        if (mListAdapter != null) {
            mListAdapter.clear();
            mListAdapter = null;
        }

    }

    /**
     * The scroll callbacks are empty, so scrolling triggers no loading.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // These keys must match the ones NewsDetailActivity reads, including "news_desx".
        ListItemNews item = (ListItemNews) mListAdapter.getItem(position);
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("news_title", item.title);
        intent.putExtra("news_date", item.regDate);
        intent.putExtra("news_desx", item.content);
        startActivity(intent);
    }

    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer value) {

        }

        @Override
        public void onError(int code, String error) {
            // Errors are only logged. Neither the list nor the empty text is shown or hidden.
            LogUtil.d("onError");
        }

        @Override
        public void onComplete(int code, int position, BasicResponse result) {
            switch (code) {
                case RequestCommand.NEWS_LIST_REQ :

                    CommonResponse newsUpdateData = (CommonResponse) result;
                    // A result other than "00" leaves both views as the layout defines them.
                    if (newsUpdateData.getResult().equals("00")) {
                        // The broadcast goes out on every "00" reply, even when the list is empty,
                        // before any items are added.
                        sendEventBroadcastForUpdateNotiCount();
                        if (newsUpdateData.getNewsListItem().size()>0) {
                            // Items are appended to whatever the adapter holds. onCreate starts
                            // only one request, so the list is filled once.
                            for (ListItemNews item : newsUpdateData.getNewsListItem()) {
                                mListAdapter.add(item);
                            }
                            mListAdapter.notifyDataSetChanged();
                            mListView.setVisibility(View.VISIBLE);
                            mTextNewsEmpty.setVisibility(View.GONE);

                        } else {
                            mListView.setVisibility(View.GONE);
                            mTextNewsEmpty.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
            }
        }
    };

    private void reqNewsUpdate() {
        mServerTask = new ServerTask(this, RequestCommand.NEWS_LIST_REQ);
        // Sends "" when no email is stored.
        mServerTask.setValue("email", mPreference.getPrefValue("PREF_KEY_USER_EMAIL", ""));
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private void sendEventBroadcastForUpdateNotiCount() {
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("UPDATE_NOTI_COUNT");
        bm.sendBroadcast(intent);
    }

}
