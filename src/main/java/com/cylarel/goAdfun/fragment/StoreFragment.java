/*
 * Shows the store as three category tabs, each loading its item list from the server into one
 * shared list adapter. selectTab marks the chosen tab, clears the list and calls reqStoreList,
 * which cancels any running task and starts a new one. mServerTaskCallback then either fills the
 * adapter or switches the screen to its retry state. Loading, retry and loaded states are set by
 * sending a code to mLoadingHandler, which toggles the retry layout, retry button and progress
 * bar. A row's buy button checks login and token balance before opening the purchase screen.
 */
package com.cylarel.goAdfun.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.StorePurchaseActivity;
import com.cylarel.goAdfun.adapter.StoreListAdapter;
import com.cylarel.goAdfun.model.ListItemStore;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.AdMobAdBanner;
import com.cylarel.goAdfun.view.CommonPopup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StoreFragment extends BaseFragment implements OnClickListener {
	
	private AdfunPreference mPreference;
	
	private ListView mListView;
	
	private Button mGiftCardBtn;
	private Button mPayoutBtn;
	private Button mItemsBtn;
	private ImageView mGuide;

	
	private LinearLayout mRetryLayout;
	private ProgressBar mLoadingProgress;
	private ImageButton mRetryBtn;
	
	private RelativeLayout rlAdBannerContainer;
	
	private StoreListAdapter mStoreListAdapter;
	/**
	 * Holds one of the CATEGORY_ constants; onResume and the retry button pass it back to
	 * selectTab to reload the same tab.
	 */
	private int mCategory;
	/**
	 * Server category string of the latest request; onComplete compares each reply's first item
	 * against it to drop replies for a tab already left.
	 */
	private String mCategoryName;
	private boolean mIsLoading;
	/**
	 * selectTab sets this true; onComplete adds rows only while it is true and then clears it, so
	 * one tab selection fills the list at most once.
	 */
	private boolean mLockListView;
	private ServerTask mServerTask;
	
	private static final int CATEGORY_GIFT_CARD = 0;
	private static final int CATEGORY_PAYOUT    = 1;
	private static final int CATEGORY_ITEMS     = 2;

	/**
	 * BtColor marks the selected tab's text and BtInitColor the unselected tabs.
	 */
	private String BtColor = "#00000e";
	private String BtInitColor = "#b5b5b5";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_store_list, container, false);
            
        	mPreference = new AdfunPreference(mActivity.getApplicationContext());
        	mLockListView = true;
        	
            mGiftCardBtn = (Button)view.findViewById(R.id.store_amazon_bt);
            mGiftCardBtn.setTextColor(Color.parseColor(BtColor));
                        
        	mPayoutBtn = (Button)view.findViewById(R.id.store_paypal_bt);
        	mItemsBtn = (Button)view.findViewById(R.id.store_coffee_bt);
        	         

        	mGuide = (ImageView)view.findViewById(R.id.store_guide_bt);
        	mListView = (ListView)view.findViewById(R.id.store_list_listview);
        	
        	mRetryLayout = (LinearLayout)view.findViewById(R.id.store_retry_layout);
        	mRetryBtn = (ImageButton)view.findViewById(R.id.store_retry);
        	mLoadingProgress = (ProgressBar)view.findViewById(R.id.store_progress);
        	
        	// The adapter starts with no rows; only onComplete adds items to it.
        	mStoreListAdapter = new StoreListAdapter(mActivity, 0, null);
        	mStoreListAdapter.setOnClickListener(this);
        	mListView.setAdapter(mStoreListAdapter);
        	     
        	rlAdBannerContainer = (RelativeLayout) view.findViewById(R.id.rl_ad_banner_container);

        	mGuide.setOnClickListener(this);
        	mGiftCardBtn.setOnClickListener(this);
        	mPayoutBtn.setOnClickListener(this);
        	mItemsBtn.setOnClickListener(this);

        	mRetryBtn.setOnClickListener(this);
            
        	
        	mIsLoading = false;
        	   
        	// Must come after every view and the adapter are set, because selectTab touches all
        	// three buttons, the list and the adapter, and it sends the first request.
        	selectTab(CATEGORY_GIFT_CARD);

      		setAdMobBanner();
        	
            return view;
    }

	/** 애드몹 배너 표시 */
	private void setAdMobBanner() {
		AdMobAdBanner adBanner = new AdMobAdBanner(getActivity());
		rlAdBannerContainer.addView(adBanner.getAdView());
	}        
    
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads the current tab only when rows are shown and the progress bar is gone, so a
		// resume during loading starts no second request. On the first resume the list is still
		// empty, so nothing is sent twice.
		if (mStoreListAdapter != null && mStoreListAdapter.getCount() > 0) {
			if (mLoadingProgress.getVisibility() == View.GONE) {
		     mStoreListAdapter.clear();
		     selectTab(mCategory);
			}
		}
	}
     
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        if(mPreference != null) mPreference = null;
        
        if(mActivity != null) mActivity = null;

        
        if (mListView != null) {
        	mListView = null;
        }

        
        if (mServerTaskCallback != null) {
        	mServerTaskCallback = null;
        }

        if (mServerTask != null) {
        	// Cancelling with interrupt stops a pending list request so its reply is not handled
        	// after the views are released.
        	mServerTask.cancel(true);
        	mServerTask = null;
        }
    
        if (mStoreListAdapter != null) {
        	mStoreListAdapter.clear();
        	mStoreListAdapter = null;
        }

        if (mLoadingHandler != null) {
        	// Drops queued state messages so none runs against released views.
        	mLoadingHandler.removeMessages(0);
        	mLoadingHandler = null;
        }
        
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	
    	case R.id.store_amazon_bt :
    		selectTab(CATEGORY_GIFT_CARD);
    		break;

    	case R.id.store_paypal_bt :
    		selectTab(CATEGORY_PAYOUT);
    		break;

    	case R.id.store_coffee_bt :
    		selectTab(CATEGORY_ITEMS);
    		break;    


    	case R.id.store_btn :
    		
        	// Buying needs the auto-login preference set; otherwise a toast is shown and nothing
        	// else happens.
        	if (!mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false))  {
           		showToast(mActivity, getString(R.string.common_info_login));
          		return;
           	}   
    	
    		// The button's tag is read as the row index into the adapter.
    		final int  position = (Integer) v.getTag();
    		
    		int userToken = Utils.getUserTokenWithoutDecimalPoint(mPreference.getPrefValue("PREF_KEY_USER_TOKEN", "0"));
    		
    		int itemToken = Integer.valueOf(mStoreListAdapter.getItem(position).tokenAmount);
    		
    		// Balance and price are compared as whole numbers: an item costing 150 against a
    		// balance of 120 shows the not-enough toast instead of opening the purchase screen.
    		if (userToken < itemToken) {
    			showToast(mActivity,getString(R.string.shop_purchase_not_enough_token));
    		} else {
    			// Only the item's title and id are handed to the purchase screen.
    			Intent intent = new Intent(mActivity, StorePurchaseActivity.class);
	    		
	    		intent.putExtra("store_item_title", mStoreListAdapter.getItem(position).title);
	    		intent.putExtra("store_item_id", mStoreListAdapter.getItem(position).itemId);
	    			    		
	    		startActivity(intent);
    		}

    		break;
    		
    	case R.id.store_guide_bt :    		
    		showStoreGuidePopup();
    		break;
    		
    	case R.id.store_retry :
    		// Retry clears the list and repeats the request for the tab that failed.
    		mStoreListAdapter.clear();
    		selectTab(mCategory);
    		break;
    	default :
    		break;
    	}
    }
    
    public void selectTab(int category) {

    	// Stored first so a later retry or resume reloads this same tab.
    	mCategory = category;

    	// All three tabs are reset to the unselected colour, then the switch below highlights the
    	// chosen one.
    	mGiftCardBtn.setTextColor(Color.parseColor(BtInitColor));
    	mPayoutBtn.setTextColor(Color.parseColor(BtInitColor));
    	mItemsBtn.setTextColor(Color.parseColor(BtInitColor));

  
		// Locking and clearing before the request lets only this tab's reply fill the list. An
		// unknown category still resets the colours and clears the list but sends no request.
		mLockListView = true;
		mStoreListAdapter.clear();
    	mListView.setSelection(0);

    	switch(category) {
    	case CATEGORY_GIFT_CARD :
    		reqStoreList("Gift Cards");
    		mGiftCardBtn.setTextColor(Color.parseColor(BtColor));
    		break;
    		
    	case CATEGORY_PAYOUT :
    		reqStoreList("Payout");
    		mPayoutBtn.setTextColor(Color.parseColor(BtColor));
    		break;
 
    	case CATEGORY_ITEMS :
    		reqStoreList("Items");
    		mItemsBtn.setTextColor(Color.parseColor(BtColor));
    		break;    		


    	default : 
    		break;
    	}
    }

    /**
     * Codes used: 1002 shows loading, 1003 shows retry, and any other value (1004 here) hides the
     * retry layout once rows are loaded.
     */
    private void setLoadingProg(int flag) {
    	Message msg = new Message();
		
		msg.what = 0;
		msg.arg1 = flag;
		
		// The handler runs on the looper of the thread that created the fragment, so view changes
		// happen there.
		mLoadingHandler.sendMessage(msg);
    }
    
    private Handler mLoadingHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		removeMessages(0);
    		
    		// 1002 shows the layout with the spinner and no retry button, and 1003 shows the retry
    		// button without the spinner. Every other code hides the whole layout.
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
    
    /**
     * Reads a whole asset file into a buffer sized by available(), fills it with one read call and
     * decodes it with the platform default charset.
     */
    private String readText(String fileName) throws IOException {
    	InputStream is = mActivity.getAssets().open(fileName);
    	int size = is.available();
    	byte[] buffer = new byte[size];
    	is.read(buffer);
    	is.close();
    	return new String(buffer);
    }
    
    public void showStoreGuidePopup() {
    	// Any failure, such as a missing storeinfo.txt asset, is printed and no popup is shown.
    	try {
    		String sContent;

    		sContent = readText("storeinfo.txt");
			final CommonPopup popup = new CommonPopup(mActivity);
			popup.setCloseBtn();
			popup.setPopupTitle(R.string.store_popup_title);
			popup.setContent(sContent);
			popup.setGravityContentLeft();
			popup.setScroll();
			popup.setBtn1Text(R.string.popup_text_ok);
			popup.setBtn1OnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});
			popup.show();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    public void showOopsPopup() {
		final CommonPopup popup = new CommonPopup(mActivity);
		popup.setCloseBtn();
		popup.setPopupTitle(R.string.store_popup_opps);
		popup.setContent(R.string.store_popup_not_enough);
		popup.setBtn1Text(R.string.store_popup_ok);
		popup.setBtn1OnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.show();    	
    }
    
	/** 스토어 아템 리스트 전체 보기 최초 페이지 요청 */
	private void reqStoreList(String category) {
		LogUtil.d("reqStoreListGoods");
		
		mIsLoading = true;
		mCategoryName = category;

		// Shows the spinner and hides retry until a reply or an error arrives.
		setLoadingProg(1002);//loading
		
		// A request still running for the tab left before is cancelled, so its reply never reaches the list.
		if (mServerTask != null) mServerTask.cancel(true);
		// STORE_LIST_REQ is the request code that onComplete switches on.
		ServerTask task = new ServerTask(mActivity,
				RequestCommand.STORE_LIST_REQ);
		task.setValue("email", Utils.getUserEmail(mActivity.getApplicationContext()));		
		task.setValue("category", category);

		// The reference is kept so the next reqStoreList and onDestroy can cancel this task.
		mServerTask = task;
		// The thread pool executor runs this task alongside other AsyncTasks rather than queuing
		// behind them on the serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				mServerTaskCallback);
	}
      
	/** 서버 교환 Listener */
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

		@Override
		public void onError(int requestCode, String message) {
			// Any failed request leads to the same retry state.
			mIsLoading = false;
			// The list is left as it is, and the retry button reloads mCategory.
			setLoadingProg(1003);//retry			
		}

		@Override
		public void onProgress(Integer value) {
			
		}

		@Override
		public void onComplete(int requestCode, int position, BasicResponse response) {

			mIsLoading = false;
			
			switch (requestCode) {
			case RequestCommand.STORE_LIST_REQ:
				CommonResponse storeListResponse = (CommonResponse) response;
				// A reply for a tab left before it arrived is dropped; the chosen tab's reply fills the list.
				ArrayList<ListItemStore> items = storeListResponse.getStoreListItem();
				// For example, after switching from "Gift Cards" to "Payout", a late reply whose
				// first item has category "Gift Cards" breaks out here, skipping notify and any
				// state change. An empty item list skips this check and goes on to the result
				// test.
				if (!items.isEmpty() && !mCategoryName.equals(items.get(0).category)) break;
				// Rows are added only when the result code is "00" and the list is still locked;
				// otherwise the retry state and an error popup with the server message are shown.
				if (storeListResponse.getResult().equals("00") && mLockListView) {
					setLoadingProg(1004);//clear
					for (ListItemStore item : storeListResponse
							.getStoreListItem()) {
						mStoreListAdapter.add(item);
					}
					// Unlocking here means a second "00" reply for the same selection goes to the
					// retry branch instead of adding duplicate rows.
					mLockListView = false;
				} else {
					setLoadingProg(1003);//retry
					showErrorPopup(storeListResponse.getMessage());
				}

				// Runs after both branches, so the list view redraws whether rows were added or
				// not.
				mStoreListAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};


}
