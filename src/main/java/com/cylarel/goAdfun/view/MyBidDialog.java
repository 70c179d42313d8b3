/*
 * Lists the current user's bid posts for one bid in a full-screen dialog, loading them from the
 * server one page at a time into a ListView. Attaching the dialog to its window, or pressing the
 * my-bids button, clears the list and requests page 1. Scrolling to the bottom asks for the next
 * page while the server's total is larger than the rows already loaded and no request is pending.
 * A successful page appends its items and advances mPageNo, and both server callbacks clear
 * mIsLoading and re-enable the button. Two other buttons close the dialog and pass their click to
 * the owning BidDetailActivity.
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
import com.cylarel.goAdfun.adapter.BidDetailMyListAdapter;
import com.cylarel.goAdfun.model.ListItemBidPost;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonArrayListResponse;
import com.cylarel.goAdfun.util.Utils;

public class MyBidDialog extends Dialog{
	/**
	 * The owning activity; its onClick handles the bidding and all-bids buttons after this dialog
	 * closes.
	 */
	private BidDetailActivity bidDetailActivity;
	
	// My Bid Data 
	private ListView mBidMyListView = null;
	private BidDetailMyListAdapter mBidMyAdapter = null;
	
	private TextView mBidMyResultText;
	
	// My Bid Layout
	private ImageView mBidMyCloseBtn;
	private Button bidMyBtn;
	private Button bidDetailBiddingBtn;
	private Button bidAllBtn;

	// My Bid Paging
	private int mTotalCount = 0;
	/**
	 * The next page to request, starting at 1; it is reset on every reload and advanced only after
	 * a successful page.
	 */
	private int mPageNo;
	/** Set while a page request is out, so scrolling at the end asks for that page only once. */
	private boolean mIsLoading;
	
	private String mBidId;
	
	public MyBidDialog(BidDetailActivity bidDetailActivity, String bidId) {
		super(bidDetailActivity, android.R.style.Theme_Translucent_NoTitleBar);

		this.bidDetailActivity = bidDetailActivity;
		
		this.mBidId = bidId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: setUpLayout fills the view fields that the listener, adapter and
		// scroll setup read next.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_my_bid);
		
		setUpLayout();
		
		setUpButtonListener();
		
		setUpAdapter();
		
		setUpListViewScrollListener();
	}
	
	private void setUpLayout() {
		mBidMyCloseBtn = (ImageView)findViewById(R.id.bid_my_close_btn);
		mBidMyListView = (ListView)findViewById(R.id.bid_my_listview);
		mBidMyResultText = (TextView)findViewById(R.id.bid_my_result);
		bidMyBtn = (Button)findViewById(R.id.bid_my_btn);
		bidDetailBiddingBtn = (Button)findViewById(R.id.bid_detail_bidding_btn);
		bidAllBtn = (Button)findViewById(R.id.bid_all_btn);
	}
	
	private void setUpButtonListener() {
		mBidMyCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dismiss();
			}
		});
		bidMyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until a server callback re-enables it, so repeated
				// taps cannot start overlapping reloads.
				bidMyBtn.setEnabled(false);
				clearBidMyAdapterDataAndRequestBidMy();
			}
		});
		bidDetailBiddingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes first, then the same view goes to the activity so it can
				// branch on the view's id.
				dismiss();
				bidDetailActivity.onClick(v);
			}
		});
		bidAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				bidDetailActivity.onClick(v);
			}
		});
	}
	
	private void setUpAdapter() {
		// Created with a null item argument; rows arrive only through add() in the request's
		// success callback.
		mBidMyAdapter = new BidDetailMyListAdapter(getContext(), 0, null);
		
		mBidMyListView.setAdapter(mBidMyAdapter);
		mBidMyListView.setSelected(false);
	}
	
	private void setUpListViewScrollListener() {
		mBidMyListView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {					
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load the next page once the end of the list is reached
				if (firstVisibleItem + visibleItemCount == totalItemCount) {			
					// The totalItemCount check stops an empty list from triggering a load. Example
					// with 250 total rows and pages of 100: reaching the end at 100 rows asks for
					// page 2, and at 200 rows for page 3; at 250 rows mTotalCount is no longer
					// larger, so loading stops.
					if(totalItemCount > 0) {
						if(mTotalCount > totalItemCount && mTotalCount > 0 && !mIsLoading) {
							reqBidMy();
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Runs each time the dialog is attached, so reopening the same dialog starts again from an
		// empty list and page 1.
		clearBidMyAdapterDataAndRequestBidMy();
	}
	
	private void clearBidMyAdapterDataAndRequestBidMy() {
		mBidMyAdapter.clear();
		mPageNo = 1;
		reqBidMy();
	}
	
	private void reqBidMy() {
		// Set before the request is built, so scroll events that arrive meanwhile cannot ask for
		// the same page again.
		mIsLoading = true;
		ServerTask task = new ServerTask(getContext(), RequestCommand.BID_POST_MY_LIST_REQ);
		task.setValue("bid_id", String.valueOf(mBidId));
		task.setValue("email", Utils.getUserEmail(getContext()));
		task.setValue("type", "P"); 
		task.setValue("page_no", String.valueOf(mPageNo));
		// 100 rows per page, the step the page-by-page scroll check moves in.
		task.setValue("page_size", String.valueOf(100));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ServerTaskCallback() {				
			@Override
			public void onProgress(Integer progress) {
			}				
			@Override
			public void onError(int taskId, String msg) {
				mIsLoading = false;
				bidMyBtn.setEnabled(true);
			}				
			@Override
			public void onComplete(int taskId, int position, BasicResponse response) {
				mIsLoading = false;
				CommonArrayListResponse listResponse = (CommonArrayListResponse)response;				
				// "00" is treated as success. Any other result shows the server's message in a
				// popup and leaves the list and page number unchanged.
				if (listResponse.getResult().equals("00")) {
					
					mTotalCount = Utils.getInt(listResponse.getTotalCount());								
						
					// A zero total replaces the list with the no-results text and does not advance
					// the page.
					if(mTotalCount == 0) {
						mBidMyListView.setVisibility(View.GONE);
						mBidMyResultText.setVisibility(View.VISIBLE);
					} else {			
						mBidMyListView.setVisibility(View.VISIBLE);
						mBidMyResultText.setVisibility(View.GONE);						
					
						for(ListItemBidPost item : listResponse.getBidPostListItem()) {
							mBidMyAdapter.add(item);						
						}
						// The page advances only after a successful page, so a failed request asks
						// for the same page again on the next scroll.
						mPageNo++;
						mBidMyAdapter.notifyDataSetChanged();
					}
					
				} else {
					showErrorPopup(listResponse.getMessage());
				}
				
				bidMyBtn.setEnabled(true);
			}
			
		});
	}
	
	/**
	 * A CommonPopup with one OK button; its listener calls dismiss itself, because CommonPopup
	 * buttons do not close the popup on their own.
	 */
	public void showErrorPopup(String message) {
		CommonPopup popup = new CommonPopup(getContext());
		popup.setContent(message);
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
