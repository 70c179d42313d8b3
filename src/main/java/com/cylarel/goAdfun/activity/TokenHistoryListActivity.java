/*
 * Shows the user's token history in two tabs: "nbid", selected at start with the token button, and
 * "bid". Each tab click empties the list, switches the selected button and requests that type. The
 * reply's items are appended to the adapter and the reply's total is shown. One ServerTask field
 * and one callback are shared, and reqPointHisList cancels the previous task before it starts a
 * new one.
 */
package com.cylarel.goAdfun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.adapter.TokenHistoryListAdapter;
import com.cylarel.goAdfun.model.ListItemHistoryToken;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.TotalTokenResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

public class TokenHistoryListActivity extends BaseActivity implements AbsListView.OnScrollListener,View.OnClickListener {
	
	private AdfunPreference mPreference;
	
	private TextView mTextTotalToken, mTextNoPoint, mTextTitle;
	private LinearLayout mBtnBack;
	private Button mBtnBid,mBtnToken;
	/**
	 * Type of the tab on screen, "nbid" or "bid"; it is sent with each request.
	 */
	private String mType;
	
	private ListView mListView;
	private TokenHistoryListAdapter mListAdapter;
	
	private ServerTask mServerTask;
	
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
		@Override
		public void onProgress(Integer progress) {
		}
		
		@Override
		public void onError(int triggerId, String errorMessage) {
			LogUtil.d("onError");
		}
		
		@Override
		public void onComplete(int triggerId, int position, BasicResponse response) {
			
			switch (triggerId) {
			case RequestCommand.POINT_HIS_LIST_REQ:
				TotalTokenResponse totalTokenResponse = (TotalTokenResponse) response;
				// On "00" the reply's items are appended, so the list holds only what arrived
				// since the last clear; any other result shows the no-point text and the server's
				// message.
				if(totalTokenResponse.getResult().equals("00")){
					for (ListItemHistoryToken item : totalTokenResponse.getTokenHistoryItem()) {
						mListAdapter.add(item);
					}
					mListAdapter.notifyDataSetChanged();
					// The total comes from the reply and is shown formatted.
					mTextTotalToken.setText(Utils.formatString(totalTokenResponse.getTotalToken()));
				}else{	
					mTextNoPoint.setVisibility(View.VISIBLE);
					showErrorPopup(totalTokenResponse.getMessage());
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_token_history);

		mPreference = new AdfunPreference(getApplicationContext());
		
		// The starting type "nbid" matches the token button, which is marked selected below.
		mType = "nbid";
		mTextTotalToken = (TextView)findViewById(R.id.history_text_sum);
		mTextNoPoint = (TextView)findViewById(R.id.history_text_nopoint);
		mTextTitle = (TextView)findViewById(R.id.common_sub_text_title);
		
		mBtnBack = (LinearLayout)findViewById(R.id.common_sub_layout_back);
		mBtnBid = (Button)findViewById(R.id.history_btn_bid);
		mBtnToken = (Button)findViewById(R.id.history_btn_token);
		
		mTextTitle.setText(R.string.token_history_title);
		
		mListView = (ListView)findViewById(R.id.history_listview);
		mListAdapter = new TokenHistoryListAdapter(TokenHistoryListActivity.this, 0, null);
		mListView.setAdapter(mListAdapter);
		mListAdapter.notifyDataSetChanged();
		
		mListView.setOnScrollListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnBid.setOnClickListener(this);
		mBtnToken.setOnClickListener(this);
		
		mBtnToken.setSelected(true);
		
		// Loads the default tab as soon as the screen opens.
		reqPointHisList(mType);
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
		if (mServerTaskCallback != null) {
			mServerTaskCallback = null;
		}
		// Views and adapter are released; the adapter is emptied first.
		if (mListView != null) {
			mListView = null;
		}
		if (mListAdapter != null) {
			mListAdapter.clear();
			mListAdapter = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_sub_layout_back:
			finish();
			// The close button plays the same exit animation as the back key.
			overridePendingTransition(0, R.anim.bottom_down);
			break;
		case R.id.history_btn_bid:
            // A zero-distance smooth scroll stops any fling still running before the list is
            // emptied.
            mListView.smoothScrollBy(0, 0);
            // Emptying before the request keeps the new tab's items from joining the old tab's
            // rows.
            mListAdapter.clear();
			mType = "bid";
			mBtnBid.setSelected(true);
			mBtnToken.setSelected(false);
			reqPointHisList(mType);
			break;
		case R.id.history_btn_token:
            mListView.smoothScrollBy(0, 0);
            mListAdapter.clear();
			mBtnBid.setSelected(false);
			mBtnToken.setSelected(true);
			mType = "nbid";
			reqPointHisList(mType);
			break;
		}
	}
	
    /**
     * Callers pass "bid" or "nbid", and it is sent as the "type" value.
     */
    public void reqPointHisList(String type) {
    	// A reply still due for the other tab is dropped, so the list holds one type.
    	if (mServerTask != null) mServerTask.cancel(true);
    	mServerTask = new ServerTask(TokenHistoryListActivity.this, RequestCommand.POINT_HIS_LIST_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.setValue("type", type);
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

	/**
	 * Scroll events are not used here; no page number is sent, so each tab loads in one request.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
}
