/*
 * Shows the list of winners one page of 100 at a time, starting with page 1 from onCreate.
 * onScroll asks for the next page when the last row is visible and fewer rows are shown than the
 * server's total. mPageNo and mLockListView are shared by the scroll handler and the callback, so
 * only one page load runs at a time. Each reply's items are appended to the adapter.
 */
package com.cylarel.goAdfun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.adapter.WinnerListAdapter;
import com.cylarel.goAdfun.model.ListWinnerItem;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonArrayListResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

public class WinnerListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {

	private ServerTask mServerTask;
	private AdfunPreference mPreference;

	private TextView mTextNoWinner, mTextTitle;
	private LinearLayout mBtnBack;
	private WinnerListAdapter mListAdapter;
	private ListView mListView;

	/**
	 * Total row count as the server sends it; null until the first reply and parsed in onScroll.
	 */
	private String mTotalCount;
	/**
	 * 1-based number of the page sent as "page_no".
	 */
	private int mPageNo = 1;
	/**
	 * mLockListView starts true, so no paging happens before the first page. It is set back to
	 * true while each later page loads, and it is cleared when a page arrives or fails.
	 */
	private boolean lastItemVisibleFlag, mLockListView = true;

	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
		@Override
		public void onProgress(Integer progress) {
		}

		@Override
		public void onError(int triggerId, String errorMessage) {
			LogUtil.d("onError");
			// The failed page is asked for again on the next scroll to the end.
			mPageNo--;
			mLockListView = false;
		}

		@Override
		public void onComplete(int triggerId, int position,
				BasicResponse response) {

			switch (triggerId) {
			case RequestCommand.BID_RESULT_LIST_REQ:
				CommonArrayListResponse winnerListResponse = (CommonArrayListResponse) response;
				// A page is added only when the result is "00" and a load holds the lock; after
				// adding, the lock is released so scrolling can ask for the next page.
				if (winnerListResponse.getResult().equals("00")
						&& mLockListView) {
					mTotalCount = winnerListResponse.getTotalCount();
					for (ListWinnerItem item : winnerListResponse
							.getWinnerItem()) {
						mListAdapter.add(item);
					}
					mListAdapter.notifyDataSetChanged();
					mLockListView = false;
				} else {
					// Any other reply shows the no-winner text and the server's message and leaves
					// mLockListView as it was.
					mTextNoWinner.setVisibility(View.VISIBLE);
					showErrorPopup(winnerListResponse.getMessage());
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_win_list);
		mPreference = new AdfunPreference(this);

		mTextNoWinner = (TextView) findViewById(R.id.win_nowinner);
		mBtnBack = (LinearLayout) findViewById(R.id.common_sub_layout_back);
		mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);

		mTextTitle.setText(R.string.win_text_title);

		mListAdapter = new WinnerListAdapter(this, 0, null);
		mListView = (ListView) findViewById(R.id.win_listview);
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		mBtnBack.setOnClickListener(this);

		// The first page goes out with mPageNo 1 while mLockListView is still true.
		reqWinnerList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_sub_layout_back:
			finish();
			overridePendingTransition(0, R.anim.bottom_down);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.bottom_down);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a page load still running when the screen closes.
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The tests short-circuit, so mTotalCount (null before the first reply) is parsed only
		// once the lock is released. With a total of "250": after page 1, 100 < 250 loads page 2;
		// after 200 rows page 3 is loaded; at 250 rows, 250 < 250 is false and paging stops.
		lastItemVisibleFlag = (totalItemCount > 0)
				&& (firstVisibleItem + visibleItemCount >= totalItemCount)
				&& !mLockListView && (totalItemCount < Integer.parseInt(mTotalCount));

		if (lastItemVisibleFlag) {
			mLockListView = true;
			// advance to the next page before requesting it
			mPageNo++;
			reqWinnerList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	private void reqWinnerList() {
		LogUtil.d("reqPoint");
		mServerTask = new ServerTask(WinnerListActivity.this,
				RequestCommand.BID_RESULT_LIST_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.setValue("page_no", String.valueOf(mPageNo));
		// Each request asks for 100 rows, so page n starts after row 100 × (n − 1).
		mServerTask.setValue("page_size", String.valueOf(100));
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				mServerTaskCallback);
	}
}
