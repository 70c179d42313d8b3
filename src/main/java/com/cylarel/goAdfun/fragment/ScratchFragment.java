/*
 * Shows a scratch-lottery list fetched from the server for the user's email, plus a Facebook
 * banner, and opens ScratchPlayActivity when the list or its container is tapped. reqLottery
 * starts the request. mServerTaskCallback then fills Lottery_Adapter and stores the lottery id,
 * token, daily limit, SDK name and video flag from the reply, which onClick later passes to the
 * play screen as intent extras. mIsLoading and isScratchItemClicked are shared between the
 * lifecycle methods, the callback and the click handler so that fetches do not overlap and the
 * play screen is not launched twice.
 */
package com.cylarel.goAdfun.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.ScratchPlayActivity;
import com.cylarel.goAdfun.adapter.Lottery_Adapter;
import com.cylarel.goAdfun.model.LotteryItem;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.LotteryListResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.AdMobAdInterstitial;

public class ScratchFragment extends BaseFragment implements View.OnClickListener {

	private AdfunPreference mPreference;

	private ListView mPrizeList;
	private Lottery_Adapter mListAdapter;

	/**
	 * These five values are copied from the last successful list reply and stay null until one
	 * arrives, so a tap before that sends null extras.
	 */
	private String mLotteryId;
	private String mLotteryToken;
	private String mDailyLimit;
	private String mSdkName;
	private String isVideoAd;
	/**
	 * True from reqLottery until either callback method runs; onResume starts no new request while
	 * it is set.
	 */
	private boolean mIsLoading;
	/**
	 * Set after a launch and cleared in onResume, so the play screen opens at most once per visit
	 * to this fragment.
	 */
	private boolean isScratchItemClicked;

	private LinearLayout llScratchItemContainer;

	private AdView mAdView;
	private LinearLayout mLayoutBanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreference = new AdfunPreference(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_scratch, container, false);

		llScratchItemContainer = (LinearLayout) v.findViewById(R.id.ll_scratch_item_container);

		mLayoutBanner = (LinearLayout)v.findViewById(R.id.scratch_banner);
		// The adapter starts with no items; rows arrive only through mServerTaskCallback.
		mListAdapter = new Lottery_Adapter(mActivity, 0, null);
		mPrizeList = (ListView) v.findViewById(R.id.scratch_list);
		mPrizeList.setAdapter(mListAdapter);

		// Row taps are forwarded to onClick with the row view, so they act only if that view's id
		// matches one of the ids handled there.
		mPrizeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				onClick(view);
			}
		});

		llScratchItemContainer.setOnClickListener(this);

		mIsLoading = false;

		reqLottery();
		setFbBanner();

		return v;
	}

	public void setFbBanner(){
		// onDestroy destroys this view and empties mLayoutBanner.
		mAdView = new AdView(mActivity, "FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		mLayoutBanner.addView(mAdView);
		mAdView.loadAd();
	}

	@Override
	public void onResume() {
		super.onResume();

		isScratchItemClicked = false;

		// On the first resume right after onCreateView the request is still pending and the
		// adapter is empty, so no second request is sent; on later resumes the list is cleared and
		// fetched again unless a fetch is still running.
		if (mListAdapter != null && mListAdapter.getCount() > 0) {
			LogUtil.d("mIsLoading : " + mIsLoading);
			if (mIsLoading == false) {
				mListAdapter.clear();
				reqLottery();
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPreference != null) {
			mPreference = null;
		}

		if (mActivity != null) {
			mActivity = null;
		}

		if (mServerTaskCallback != null) {
			mServerTaskCallback = null;
		}

		if(mAdView!=null){
			mAdView.destroy();
			mAdView = null;
			mLayoutBanner.removeAllViews();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.ll_scratch_item_container:
			case R.id.scratch_list:
				// Without the auto-login preference only a login toast is shown.
				if(mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false)){
					if(isScratchItemClicked == false){
						// A flag of "N" requests an interstitial before the play screen opens; any
						// other value, including null before the first reply, skips it.
						if("N".equals(isVideoAd)){
							AdMobAdInterstitial.adRequest(getContext());
						}
						Intent intent = new Intent(mActivity, ScratchPlayActivity.class);
						intent.putExtra("lottery_id", mLotteryId);
						intent.putExtra("lottery_token", mLotteryToken);
						intent.putExtra("lottery_limit", mDailyLimit);
						intent.putExtra("sdk_name", mSdkName);
						intent.putExtra("is_video_ad", isVideoAd);
						startActivity(intent);
						isScratchItemClicked = true;
					}
				}else{
					Toast.makeText(mActivity.getApplicationContext(), R.string.common_info_login, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

		@Override
		public void onProgress(Integer value) {
		}

		@Override
		public void onError(int request_cd, String errorMsg) {
			mIsLoading = false;
		}

		@Override
		public void onComplete(int request_cd, int position, BasicResponse response) {
			mIsLoading = false;
			switch (request_cd) {

				// lottery list request
				case RequestCommand.LOTTERY_LIST_REQ:
					LotteryListResponse lottery_response = (LotteryListResponse) response;
					if(lottery_response.getResult()!=null){
						// Result "00" means success: the server items are added, then one empty
						// LotteryItem is appended, so the list shows one row more than the reply
						// holds.
						if (lottery_response.getResult().equals("00")) {
							for(LotteryItem item: lottery_response.getLotteryItem()){
								mListAdapter.add(item);
							}
							LotteryItem item = new LotteryItem();
							mListAdapter.add(item);
							mListAdapter.notifyDataSetChanged();
							mLotteryToken = lottery_response.getTokenPrice();
							mLotteryId = lottery_response.getLotteryId();
							mDailyLimit = lottery_response.getDailyLimit();
							mSdkName = lottery_response.getSdkName();
							isVideoAd = lottery_response.getIsVideoAd();

						} else {
							// Other result codes show the server message; a null result changes
							// nothing.
							showErrorPopup(lottery_response.getMessage());
						}
					}



					break;
				default:
					break;
			}
		}
	};

	public void reqLottery() {

		mIsLoading = true;
		// Runs on the thread pool executor, in parallel with other AsyncTasks rather than on the
		// serial default executor; the reply arrives through mServerTaskCallback.
		ServerTask serverTask = new ServerTask(getActivity(), RequestCommand.LOTTERY_LIST_REQ);
		serverTask.setValue("email", Utils.getUserEmail(mActivity));
		serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
}
