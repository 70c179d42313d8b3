/*
 * Lists shop offers loaded from the server for the user's email and opens an item's destination in
 * an external viewer; it also offers a shopping guide popup read from an asset, an entry to the
 * purchase screen and an AdMob banner. reqShopList starts the request and shows the loading
 * overlay, and mServerTaskCallback fills ShopListAdapter and switches the overlay to hidden or
 * retry. Overlay changes go through setLoadingProg, which posts a message to mLoadingHandler
 * rather than touching the views directly. mIsLoading, the adapter's item count and the progress
 * bar's visibility together decide whether onResume reloads.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.ShopPurchaseActivity;
import com.cylarel.goAdfun.adapter.ShopListAdapter;
import com.cylarel.goAdfun.model.ListItemShop;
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

public class ShoppingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private AdfunPreference mPreference;
	private LinearLayout mInfoLayout;
	private LinearLayout mRebateLayout;
	private ListView mListView;
	private ShopListAdapter mListAdapter;
	private LinearLayout mRetryLayout;
	private ImageButton mRetryBtn;
	private ProgressBar mLoadingProgress;

	private RelativeLayout rlAdBannerContainer;

	/**
	 * Set in reqShopList and cleared by either callback method.
	 */
	private boolean mIsLoading;

	/**
	 * Kept so onDestroy can cancel a request still in flight.
	 */
	private ServerTask mServerTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreference = new AdfunPreference(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_shopping_layout, container, false);

		mInfoLayout = (LinearLayout) v.findViewById(R.id.shop_info_layout);
		mRebateLayout = (LinearLayout) v.findViewById(R.id.shop_rebate_layout);
		mListView = (ListView) v.findViewById(R.id.shop_listview);
		mRetryLayout = (LinearLayout) v.findViewById(R.id.shop_retry_layout);
		mRetryBtn = (ImageButton)v.findViewById(R.id.shop_retry);
		mLoadingProgress = (ProgressBar)v.findViewById(R.id.shop_progress);
		mListAdapter = new ShopListAdapter(mActivity, 0, null);
		mListView.setAdapter(mListAdapter);

		rlAdBannerContainer = (RelativeLayout)v.findViewById(R.id.rl_ad_banner_container);

		mListView.setOnItemClickListener(this);

		mInfoLayout.setOnClickListener(this);
		mRebateLayout.setOnClickListener(this);
		mRetryBtn.setOnClickListener(this);
		
		mIsLoading = false;
		
		reqShopList();
		setAdMobBanner();
		
		return v;
	}

	private void setAdMobBanner(){
		AdMobAdBanner adAdBanner = new AdMobAdBanner(getActivity());

		rlAdBannerContainer.addView(adAdBanner.getAdView());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.d("onResume");
		// All four checks must pass. After a failed load the adapter is empty, so resuming does
		// not retry and the retry button is the only way to reload. While a load runs, the
		// progress bar is visible and mIsLoading is true, so no second request starts.
		if(mListAdapter != null && mListAdapter.getCount() > 0 && mLoadingProgress.getVisibility() == View.GONE && mIsLoading == false){
			mListAdapter.clear();
			reqShopList();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.shop_info_layout:
			showShoppingGuidePopup();
			break;
		case R.id.shop_rebate_layout:
			if(mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false)){
				startActivity(new Intent(mActivity, ShopPurchaseActivity.class));
			}else{
				showToast(mActivity, getString(R.string.common_info_login));
			}
			break;
		case R.id.shop_retry:
			// Clearing first keeps the new reply from being appended to the old rows.
			mListAdapter.clear();
			reqShopList();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		if (mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false)) {
			// Opens the tapped item's destination string as an ACTION_VIEW URI; without auto-login
			// only a toast appears.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mListAdapter.getItem(position).destination)));
		} else {
			Toast.makeText(mActivity.getApplicationContext(), R.string.common_info_login, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mListView != null) {
			mListView = null;
		}
		if (mListAdapter != null) {
			mListAdapter.clear();
			mListAdapter = null;
		}
		if (mPreference != null) {
			mPreference = null;
		}
		if (mActivity != null) {
			mActivity = null;
		}
		if (mServerTaskCallback != null) {
			mServerTaskCallback = null;
		}
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}

		// Pending overlay updates are dropped before the handler reference is released.
		if (mLoadingHandler != null) {
			mLoadingHandler.removeMessages(0);
			mLoadingHandler = null;
		}
	}

	// arg1: 1002 loading, 1003 failed (retry shown), anything else finished
	private Handler mLoadingHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Handling one message drops every other queued what-0 message; if 1002 and then 1004
			// are queued, 1002 is shown and 1004 is discarded.
			removeMessages(0);
			if(msg.arg1 == 1002){
				mRetryLayout.setVisibility(View.VISIBLE);
				mRetryBtn.setVisibility(View.GONE);
				mLoadingProgress.setVisibility(View.VISIBLE);
			} else if(msg.arg1 == 1003){
				mRetryLayout.setVisibility(View.VISIBLE);
				mRetryBtn.setVisibility(View.VISIBLE);
				mLoadingProgress.setVisibility(View.GONE);
			} else {
				// Codes such as 1004 hide the whole retry layout while leaving the button itself
				// marked visible.
				mRetryLayout.setVisibility(View.GONE);
				mRetryBtn.setVisibility(View.VISIBLE);
				mLoadingProgress.setVisibility(View.GONE);
			}
		}
	};

	private void setLoadingProg(int value){
		Message msg = new Message();
		// what is fixed at 0 so that removeMessages(0), in the handler and in onDestroy, matches
		// every overlay update.
		msg.what = 0;
		msg.arg1 = value;
		mLoadingHandler.sendMessage(msg);
	}

	private String readText(String input) throws IOException {
		InputStream is = null;
		is = mActivity.getAssets().open(input);
		// The buffer is sized from available() and filled by one read, then decoded with the
		// platform default charset.
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();
		return new String(buffer);
	}
	
	public void showShoppingGuidePopup(){
		try{
			// Any failure, such as a missing asset, is caught and printed, and then no popup
			// appears.
			String content = readText("shopinfo.txt");
			final CommonPopup popup = new CommonPopup(mActivity);
			popup.setCloseBtn();
			popup.setPopupTitle(R.string.shop_informations);
			popup.setContent(content);
			popup.setGravityContentLeft();
			popup.setScroll();
			popup.setBtn1Text(R.string.popup_text_ok);
			popup.setBtn1OnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});
			popup.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void finishPopup(String message) {
		final CommonPopup popup =new CommonPopup(mActivity);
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
	
	private void reqShopList(){
		// The load is flagged and the overlay shown before the task starts, so onResume will not
		// send a second request in the meantime.
		mIsLoading = true;
		setLoadingProg(1002);
		mServerTask = new ServerTask(mActivity, RequestCommand.SHOPPING_LIST_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(mActivity.getApplicationContext()));
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
		
		@Override
		public void onProgress(Integer value) {
		}
		
		@Override
		public void onError(int request_cd, String errorMsg) {
			// A failed request shows the retry button and leaves the adapter as it was.
			setLoadingProg(1003);
			mIsLoading = false;
		}
		
		@Override
		public void onComplete(int request_cd, int position, BasicResponse response) {
			mIsLoading = false;
			switch (request_cd) {
			// shop list request
			case RequestCommand.SHOPPING_LIST_REQ:
				CommonResponse shop_list_response = (CommonResponse)response;
				// Result "00" hides the overlay through code 1004 and appends the shop items; any
				// other code shows the retry button and the server message.
				if(shop_list_response.getResult().equals("00")){
					setLoadingProg(1004);
					for(ListItemShop item: shop_list_response.getShopListItem()){
						mListAdapter.add(item);
					}
				}else{
					setLoadingProg(1003);
					showErrorPopup(shop_list_response.getMessage());
				}
				// Called on both branches, so the list refreshes even when nothing was added.
				mListAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
}
