/*
 * Runs the scratch-card lottery screen, in which a play is paid for by watching an ad. onCreate
 * reads the lottery extras, binds views, loads a Facebook banner, prepares the scratch cover and
 * calls showAd, which opens a video SDK activity or an AdMob interstitial. When the ad ends,
 * reqSdkEarnTokenAndReqScratchPlay checks the ticket count and sends an earn request and a play
 * request. A "00" play reply enables scratching and fills the numbers. Scratching past 75% reveals
 * the result and reports a win. Restart resets the card and calls showAd again. The play reply
 * sets mIsWin, mPlayId, mItemId and mScratchLimit, which the scratch callback and later requests
 * read.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.network.vo.response.LotteryPlayResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.SSIDGenerator;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.AdMobAdInterstitial;
import com.cylarel.goAdfun.view.CommonPopup;
import com.cylarel.goAdfun.view.WScratchView;

import java.util.ArrayList;
import java.util.Collections;

public class ScratchPlayActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Tags the SDK video activity started by callSdkActivity, so onActivityResult can pick out its
	 * result.
	 */
	private static final int SDK_REQUEST_CODE = 0x6001;

	private AdfunPreference mPreference;
	private ArrayList<String> mNumberList; // 0~9까지 총 10개 숫자들이 담길 리스트
	private ArrayList<String> mLuckyList; // 0~4까지 총 5개의 Lucky 숫자들의 Index값이 담길 리스트

	private AdView mAdView;

	private WScratchView mScratchView;
	private TextView mTextTitle;
	private TextView mTextTicket;
	private TextView mTextPrize;
	private TextView mTextWinNumber;
	private TextView mTextNumber1;
	private TextView mTextNumber2;
	private TextView mTextNumber3;
	private TextView mTextNumber4;
	private TextView mTextNumber5;
	private LinearLayout mBtnClose;
	private RelativeLayout mRlScratchPlayRestart;
	private RelativeLayout mRlResultContainer;
	private ImageView ivResultWin;
	private ImageView ivResultLose;
	private LinearLayout mLayoutBanner;

	/**
	 * Exactly "Y" selects the video SDK path and any other value the interstitial. Only exactly
	 * "N" releases the interstitial when the user exits.
	 */
	private String isVideoAd;

	/**
	 * Latest scratched percentage, as reported by the scratch view and reset to 0 on each new
	 * card. onDetach compares it to 75.
	 */
	private float mPercentage;
	private String mScratchId;
	private String mScratchToken;
	/**
	 * Ticket count, first from the intent and then replaced by the daily limit in each play reply.
	 * It is checked before every play.
	 */
	private String mScratchLimit;
	private String mPlayId;
	private String mItemId;
	private String mIsWin;
	private String mSdkName; // 긁기판이 보여지기 전 보여질 sdk 동영상

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scratch_play);

		mScratchId = getIntent().getStringExtra("lottery_id");
		mScratchToken = getIntent().getStringExtra("lottery_token");
		mScratchLimit = getIntent().getStringExtra("lottery_limit");
		mSdkName = getIntent().getStringExtra("sdk_name");
		isVideoAd = getIntent().getStringExtra("is_video_ad");

		mPreference = new AdfunPreference(getApplicationContext());

		mBtnClose = (LinearLayout) findViewById(R.id.common_sub_layout_back);
		mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
		mTextTicket = (TextView) findViewById(R.id.scratch_play_text_ticket);
		mTextPrize = (TextView) findViewById(R.id.scratch_play_text_prize);
		mTextWinNumber = (TextView) findViewById(R.id.scratch_play_text_win_num);
		mTextNumber1 = (TextView) findViewById(R.id.scratch_play_text_number_1);
		mTextNumber2 = (TextView) findViewById(R.id.scratch_play_text_number_2);
		mTextNumber3 = (TextView) findViewById(R.id.scratch_play_text_number_3);
		mTextNumber4 = (TextView) findViewById(R.id.scratch_play_text_number_4);
		mTextNumber5 = (TextView) findViewById(R.id.scratch_play_text_number_5);
		mScratchView = (WScratchView) findViewById(R.id.scratch_play_view_scratch);
		mRlScratchPlayRestart = (RelativeLayout) findViewById(R.id.rl_scratch_play_restart);
		mRlResultContainer = (RelativeLayout) findViewById(R.id.rl_result_container);
		ivResultWin = (ImageView) findViewById(R.id.iv_result_win);
		ivResultLose = (ImageView) findViewById(R.id.iv_result_lose);
		mLayoutBanner = (LinearLayout) findViewById(R.id.scratch_play_banner);

		mTextTitle.setText(R.string.scratch_play_title);
		mBtnClose.setOnClickListener(this);
		mRlScratchPlayRestart.setOnClickListener(this);

		mTextTicket.setText(mScratchLimit);
		setFbBanner();
		scratch(); // 이미지(긁기판) 시작 부분
		// The ad is shown first, because the play request that fills the card is sent only after
		// the ad finishes.
		showAd();
	}

	private void showAd() {
		if ("Y".equals(isVideoAd)) {
			callSdkActivity(mSdkName);
		} else {
			showAdMobInterstitial();
		}
	}

	private void setFbBanner() {
		mAdView = new AdView(getApplicationContext(), "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		mLayoutBanner.addView(mAdView);
		mAdView.loadAd();
	}

	private void scratch() {
		mScratchView.setScratchDrawable(getResources().getDrawable(R.drawable.scratch_cover));
		mScratchView.setRevealSize(20);
		mScratchView.setOnScratchCallback(new WScratchView.OnScratchCallback() {

			@Override
			public void onScratch(float percentage) {
				updatePercentage(percentage);
			}

			@Override
			public void onDetach(boolean fromUser) {
				// The check is strict: a card scratched to 80% is revealed, but one at exactly 75%
				// is not, and it stays scratchable for another stroke.
				if (mPercentage > 75f) {
					updatePercentage(100);

					mScratchView.setScratchAll(true); // 이미지 긁기 효과 끝냄

					// mIsWin comes from the last play reply and is compared without regard to
					// case. Only a win reports the result, using that reply's play and item ids.
					if (mIsWin.toLowerCase().equals("y")) {
						ivResultWin.setVisibility(View.VISIBLE);
						reqScratchResult();
					} else {
						ivResultLose.setVisibility(View.VISIBLE);
					}

					// Blocks further scratching until the next "00" play reply turns it back on.
					mScratchView.setScratchable(false);
					mRlResultContainer.setVisibility(View.VISIBLE);
					mRlScratchPlayRestart.setVisibility(View.VISIBLE);
				}
			}
		});
		mScratchView.setScratchAll(false);
		updatePercentage(0);
	}

	@Override
	public void onBackPressed() {
		finishPopup();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the video activity leads to the ticket check and play request. Any
		// other result, such as a cancel, closes the scratch screen.
		if (requestCode == SDK_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				reqSdkEarnTokenAndReqScratchPlay(); // 본 광고 끝나고 요청하는 부분
			} else {
				finish();
			}
		}
	}

	private void reqSdkEarnTokenAndReqScratchPlay() {
		// With a limit of "0" the popup closes the screen. With "3" both requests go out. The
		// check runs before anything is sent.
		if (Utils.getInt(mScratchLimit) < 1) { // 티켓수 남아있지 않을때
			limitPopup();
			return;
		}

		// The two requests run in parallel on the thread pool, so their replies can arrive in
		// either order. The earn reply has no case in the callback and is ignored.
		reqSdkEarnToken(mSdkName);
		reqScratchPlay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mScratchView != null) {
			mScratchView = null;
		}

		if (mNumberList != null) {
			mNumberList = null;
		}

		if (mLuckyList != null) {
			mLuckyList = null;
		}

		// Destroys the banner and takes it out of its container. This runs after super.onDestroy.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
			mLayoutBanner.removeAllViews();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_sub_layout_back:
			finishPopup();
			break;
		case R.id.rl_scratch_play_restart:
			// Hides the previous result and restores a fresh cover at 0%. showAd then repeats the
			// whole cycle, including another ticket check.
			mRlResultContainer.setVisibility(View.GONE);
			ivResultWin.setVisibility(View.GONE);
			ivResultLose.setVisibility(View.GONE);
			mRlScratchPlayRestart.setVisibility(View.GONE);
			mScratchView.resetView(); // 스크래치 이미지를 다시 셋팅한다.
			mScratchView.setScratchAll(false);
			updatePercentage(0);
			showAd();
			break;
		default:
			break;
		}
	}

	private void showAdMobInterstitial() {
		AdMobAdInterstitial.showInterstitial(new AdMobAdInterstitial.InterstitialListener() {

			@Override
			public void onAdLoaded() {
				LogUtil.e("ScratchActivity :: showAdMobInterstitial - onAdLoaded");
			}

			@Override
			public void onAdOpened() {
				LogUtil.e("ScratchActivity :: showAdMobInterstitial - onAdOpened");
			}

			@Override
			public void onAdClosed() {
				LogUtil.e("ScratchActivity :: showAdMobInterstitial - onAdClosed");
				reqSdkEarnTokenAndReqScratchPlay();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				LogUtil.e("ScratchActivity :: showAdMobInterstitial - onAdFailedToLoad " + errorCode);
				reqSdkEarnTokenAndReqScratchPlay();
			}

		});
	}

	private void updatePercentage(float percentage) {
		mPercentage = percentage;
	}

	/**
	 * Shuffles the digits 0 to 9 and shows the first five as the player's numbers. On a win, the
	 * winning number is taken from a random one of positions 0 to 4, so it matches a shown number.
	 * On a loss it is position 5, which never matches, because the digits are unique. For example,
	 * with [7,2,9,0,4,1,...] a loss shows 1, and a win with index "3" shows 0.
	 */
	private void numberRandom(String isWin) {
		mNumberList = new ArrayList<String>(10);
		for (int i = 0; i <= 9; i++) {
			mNumberList.add(String.valueOf(i));
		}
		// 0~9 데이터를 가지고 있는 리스트를 섞는다.
		Collections.shuffle(mNumberList);

		mTextNumber1.setText(mNumberList.get(0));
		mTextNumber2.setText(mNumberList.get(1));
		mTextNumber3.setText(mNumberList.get(2));
		mTextNumber4.setText(mNumberList.get(3));
		mTextNumber5.setText(mNumberList.get(4));

		if (isWin.toLowerCase().equals("y")) { // 이겼을 때
			mLuckyList = new ArrayList<String>(5);
			for (int i = 0; i <= 4; i++) {
				mLuckyList.add(String.valueOf(i));
			}
			// 0,1,2,3,4
			Collections.shuffle(mLuckyList);
			String luckyIndex = mLuckyList.get(0);
			// The index is kept as a String in mLuckyList, so it is parsed back before the lookup.
			mTextWinNumber.setText(mNumberList.get(Integer.parseInt(luckyIndex)));
		} else {
			mTextWinNumber.setText(mNumberList.get(5));
		}
	}

	private void callSdkActivity(String sdkName) {
		// Each known SDK name opens its ad activity in "sdk_mode_scratch" for a result, and
		// tapjoy_video also asks for the video ad type. An unknown name skips the ad and goes
		// straight to the ticket check and play request.
		if (sdkName.equals("adcolony")) {
			Intent intent = new Intent(getApplicationContext(), AdAdcolonyActivity.class);
			intent.putExtra("sdk_mode", "sdk_mode_scratch");
			startActivityForResult(intent, SDK_REQUEST_CODE);
		} else if (sdkName.equals("liverail")) {
			Intent intent = new Intent(getApplicationContext(), AdLiverailActivity.class);
			intent.putExtra("sdk_mode", "sdk_mode_scratch");
			startActivityForResult(intent, SDK_REQUEST_CODE);
		} else if (sdkName.equals("sponsorpay_video")) {
			Intent intent = new Intent(getApplicationContext(), AdFyberVideoActivity.class);
			intent.putExtra("sdk_mode", "sdk_mode_scratch");
			startActivityForResult(intent, SDK_REQUEST_CODE);
		} else if (sdkName.equals("tapjoy_video")) {
			Intent intent = new Intent(getApplicationContext(), AdTapJoyActivity.class);
			intent.putExtra("sdk_mode", "sdk_mode_scratch");
			intent.putExtra("ads_type", "ads_video");
			startActivityForResult(intent, SDK_REQUEST_CODE);
		} else if (sdkName.equals("vungle")) {
			Intent intent = new Intent(getApplicationContext(), AdVugleActivity.class);
			intent.putExtra("sdk_mode", "sdk_mode_scratch");
			startActivityForResult(intent, SDK_REQUEST_CODE);
		} else if (sdkName.equals("appnext")) {
			Intent intent = new Intent(getApplicationContext(), AdAppNextActivity.class);
			intent.putExtra("sdk_mode", "sdk_mode_scratch");
			startActivityForResult(intent, SDK_REQUEST_CODE);
		} else {
			reqSdkEarnTokenAndReqScratchPlay();
		}
	}

	private void finishPopup() {
		final CommonPopup popup = new CommonPopup(this);

		popup.setPopupTitle(getString(R.string.scratch_play_exit_title)).setCloseBtn()
				.setContent(getString(R.string.scratch_play_exit_content))
				.setBtn1Text(getString(R.string.scratch_play_exit_yes)).setBtn2Text(getString(R.string.scratch_play_exit_no))
				.setBtn1OnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The interstitial is released only for "N", and then before the popup
						// closes and the screen finishes.
						if ("N".equals(isVideoAd)) {
							AdMobAdInterstitial.nullify();
						}
						popup.dismiss();
						finish();
					}
				}).setBtn2OnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				}).show();
	}

	private void limitPopup() {
		final CommonPopup popup = new CommonPopup(this);
		// The popup is not cancelable, and its OK button always closes the scratch screen, so an
		// out-of-tickets user cannot keep playing.
		popup.setCancelable(false);
		popup.setPopupTitle(getString(R.string.scratch_play_oops)).setCloseBtn()
				.setContent(getString(R.string.scratch_play_no_ticket)).setBtn1Text(getString(R.string.scratch_play_ok))
				.setBtn1OnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
						finish();
					}
				}).show();
	}

	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

		@Override
		public void onProgress(Integer progress) {
		}

		@Override
		public void onError(int requestCode, String message) {
		}

		@Override
		public void onComplete(int requestCode, int position, BasicResponse resultObj) {
			switch (requestCode) {
			case RequestCommand.LOTTERY_PLAY_REQ:
				LotteryPlayResponse playResponse = (LotteryPlayResponse) resultObj;
				String resultCode = playResponse.getResult();
				// Only "00" enables scratching and fills the card. "01" leaves the board
				// unchanged, and so does a reply after the screen is destroyed.
				if (resultCode.equals("00") && mScratchView != null) {
					mScratchView.setScratchable(true);
					mPlayId = playResponse.getPlayId();
					mItemId = playResponse.getLotteryItemId();
					mIsWin = playResponse.getSuccessFlag();
					// The reply's daily limit replaces the ticket count, so the next round's check
					// in reqSdkEarnTokenAndReqScratchPlay uses the server's value.
					mScratchLimit = playResponse.getDailyLimit();
					mTextTicket.setText(mScratchLimit);
					setPointText(mScratchToken);
					mTextPrize.setText(playResponse.getProduct());
					// Fills the numbers only after mIsWin is set, because the win flag decides
					// which digit becomes the winning number.
					numberRandom(mIsWin);

				} else if (resultCode.equals("01")) {
				}
				break;
			case RequestCommand.LOTTERY_RESULT_REQ:
				// The result reply is only logged when it is "00". Other codes change nothing on
				// screen.
				CommonResponse resultResponse = (CommonResponse) resultObj;
				resultCode = resultResponse.getResult();
				if (resultCode.equals("00")) {
					LogUtil.d("lottery_result_ok");
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Its reply comes back through the LOTTERY_PLAY_REQ case, which arms the card.
	 */
	public void reqScratchPlay() {
		ServerTask task = new ServerTask(this, RequestCommand.LOTTERY_PLAY_REQ);
		task.setValue("email", Utils.getUserEmail(getApplicationContext()));
		task.setValue("lottery_id", mScratchId);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	/**
	 * Sends the play and item ids from the latest "00" play reply, so it belongs after that reply
	 * has been handled.
	 */
	public void reqScratchResult() {
		ServerTask task = new ServerTask(this, RequestCommand.LOTTERY_RESULT_REQ);
		task.setValue("email", Utils.getUserEmail(getApplicationContext()));
		task.setValue("lottery_id", mScratchId);
		task.setValue("play_id", mPlayId);
		task.setValue("lottery_item_id", mItemId);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	private void reqSdkEarnToken(String sdkName) {
		
		// The SSID is built from email, SDK name and timestamp. The timestamp is read once, so the
		// "timestamp" field matches the value in the SSID. The category sent is "nonincentive".
		ArrayList<String> ssidList = new ArrayList<String>();
		ssidList.add(Utils.getUserEmail(getApplicationContext()));
		ssidList.add(sdkName);
		ssidList.add(Utils.getTimeStamp("MM/dd/yy HH:mm:ss"));
		
		ServerTask task = new ServerTask(getApplicationContext(), RequestCommand.SDK_EARN_POINT_REQ);
		task.setValue("email", ssidList.get(0));
		task.setValue("sdk_id", sdkName);
		task.setValue("ad_category","nonincentive");
		task.setValue("timestamp", ssidList.get(ssidList.size() - 1));
		task.setValue("ssid", SSIDGenerator.getInstance().makeSSID(ssidList));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

}
