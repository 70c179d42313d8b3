/*
 * Shows a translucent keypad dialog that builds a bid amount in a text view and posts it to the
 * server. Digit, point and delete keys strip commas from the displayed text, edit it, and show it
 * again through Utils.formatString. Amounts are capped at the maximum bid, and the number of
 * decimal places is limited by the usePoint value. The bid key disables itself and sends the text
 * through a ServerTask. The shared callback turns the key back on; on a "00" result it also stores
 * the returned token, broadcasts UPDATE_USER_TOKEN and tells the listener, and otherwise it shows
 * an error popup.
 */
package com.cylarel.goAdfun.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.BidDetailActivity;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.TokenResponse;
import com.cylarel.goAdfun.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BidPadDialog extends Dialog {

	/**
	 * Called after a successful bid post, just before the dialog dismisses itself.
	 */
	public interface IBidPadViewListener {
		void onBidPostComplete();
	}

	public IBidPadViewListener iBidPadViewListener;
	private ImageView mBidPadCloseBtn;
	private TextView mPriceText;
	private String mBidId; // api 항목 id
	/**
	 * Checked against 0, 1 and 2 here; checkLength counts the point itself, so a value of 2 lets
	 * "12.3" grow to "12.34" but rejects a further digit, because ".34" is already longer than 2.
	 */
	private int mUsePoint = 0; // 소수점 몇자리까지 사용할건지, 포인트 사용여부..
	/**
	 * Its text length sets how many integer digits may be typed, and its float value from
	 * Utils.getFloat caps the entered amount.
	 */
	private String mMaxBid = ""; // 최대 경매가

	private LinearLayout mDeleteAllBtn, mDeleteBtn;
	private Button mPadNum00Btn, mPadNum01Btn, mPadNum02Btn, mPadNum03Btn,
			mPadNum04Btn, mPadNum05Btn, mPadNum06Btn, mPadNum07Btn,
			mPadNum08Btn, mPadNum09Btn, mPadPointBtn, mPadBidBtn;

	private Button bidMyBtn, bidDetailBiddingBtn, bidAllBtn;
	private BidDetailActivity bidDetailActivity;

	private AdfunPreference mPreference;

	private String textColordf = "#888888";
	private String textColor = "#ffffff";

	/**
	 * Only reachable through the public constructor, which stores the activity, bid id and limits
	 * before onCreate reads them.
	 */
	private BidPadDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public BidPadDialog(BidDetailActivity bidDetailActivity, String bidId,
			int usePoint, String maxBid, IBidPadViewListener iBidPadViewListener) {
		this(bidDetailActivity);
		this.bidDetailActivity = bidDetailActivity;
		this.mBidId = bidId;
		this.mUsePoint = usePoint;
		this.mMaxBid = maxBid;
		this.iBidPadViewListener = iBidPadViewListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_bid_pad);
		mPreference = new AdfunPreference(getContext());
		initLayout();
		registerListener();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clears the entry every time the dialog is attached, so reopening it starts empty and
		// shows the hint.
		deleteAllNumber();
	}

	public void initLayout() {
		mBidPadCloseBtn = (ImageView) findViewById(R.id.bid_pad_close_btn);
		mDeleteAllBtn = (LinearLayout) findViewById(R.id.pad_btn_deleteall);
		mPriceText = (TextView) findViewById(R.id.pad_price_text);
		mDeleteBtn = (LinearLayout) findViewById(R.id.pad_btn_delete);
		mPadNum00Btn = (Button) findViewById(R.id.pad_btn_00);
		mPadNum01Btn = (Button) findViewById(R.id.pad_btn_01);
		mPadNum02Btn = (Button) findViewById(R.id.pad_btn_02);
		mPadNum03Btn = (Button) findViewById(R.id.pad_btn_03);
		mPadNum04Btn = (Button) findViewById(R.id.pad_btn_04);
		mPadNum05Btn = (Button) findViewById(R.id.pad_btn_05);
		mPadNum06Btn = (Button) findViewById(R.id.pad_btn_06);
		mPadNum07Btn = (Button) findViewById(R.id.pad_btn_07);
		mPadNum08Btn = (Button) findViewById(R.id.pad_btn_08);
		mPadNum09Btn = (Button) findViewById(R.id.pad_btn_09);
		mPadPointBtn = (Button) findViewById(R.id.pad_btn_point);
		mPadBidBtn = (Button) findViewById(R.id.pad_btn_bid);

		bidMyBtn = (Button) findViewById(R.id.bid_my_btn);
		bidDetailBiddingBtn = (Button) findViewById(R.id.bid_detail_bidding_btn);
		bidAllBtn = (Button) findViewById(R.id.bid_all_btn);

		// 0 = 포인트 사용 안함, 0+ = 포인트 사용.
		if (mUsePoint == 0) {
			mPadPointBtn.setEnabled(false);
			mPadPointBtn.setBackgroundResource(R.drawable.bid_pad_blank_btn);
			// With no decimals allowed, the point key is disabled and greyed out, and the hint is
			// the plain maximum bid.
			mPriceText.setHint(mMaxBid);
			mPriceText.setHintTextColor(Color.GRAY);
		} else {
			// One or two zero decimals are appended to the hint; any other positive value enables
			// the point key but sets no hint.
			if (mUsePoint == 1) {
				mPriceText.setHint(mMaxBid + ".0");
				mPriceText.setHintTextColor(Color.GRAY);
			} else if (mUsePoint == 2) {
				mPriceText.setHint(mMaxBid + ".00");
				mPriceText.setHintTextColor(Color.GRAY);
			}
			mPadPointBtn.setEnabled(true);
			mPadPointBtn.setBackgroundResource(R.drawable.bid_pad_point_btn);
		}
	}

	public void registerListener() {
		mBidPadCloseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mDeleteAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteAllNumber();
			}
		});

		mDeleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteNumber();
			}
		});

		mPadNum00Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(0);
			}
		});

		mPadNum01Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(1);
			}
		});

		mPadNum02Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(2);
			}
		});

		mPadNum03Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(3);
			}
		});

		mPadNum04Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(4);
			}
		});

		mPadNum05Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(5);
			}
		});

		mPadNum06Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(6);
			}
		});

		mPadNum07Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(7);
			}
		});

		mPadNum08Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(8);
			}
		});

		mPadNum09Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber(9);
			}
		});

		mPadPointBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This check backs up the disabled state set in initLayout, so no point can be
				// entered when decimals are off.
				if (mUsePoint > 0) {
					addNumber(".");
				}
			}
		});

		mPadBidBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPriceText.getText().toString().isEmpty())
					Toast.makeText(getContext(), R.string.bid_text_input_price,
							Toast.LENGTH_SHORT).show();
				else {
					// Stays disabled until the callback's onError or onComplete turns it back on,
					// so repeated taps during a request send nothing.
					mPadBidBtn.setEnabled(false);
					reqBidPost();
				}
			}
		});

		// 다이얼로그를 닫고, 내 경매/전체 경매 버튼은 클릭을 액티비티에 넘긴다.
		bidMyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The same view is passed on, so the activity's onClick handles it by its id after
				// the dialog closes.
				bidDetailActivity.onClick(v);
			}
		});
		bidDetailBiddingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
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

	public void addNumber(int number) {
		String str = (mPriceText.getText().toString().replaceAll(",", ""));

		// Typing 0 on an empty entry does nothing, so an amount never starts with zero.
		if (number == 0 && str.length() < 1)
			return;

		// The length limit is checked on the text before the new digit is added.
		if (!checkLength())
			return;
		else {
			if (!str.contains(".")) {
				// 포인트 사용시, 최대 경매가. 입력된 값보다 크면 .을 임의로 넣은다.
				if (mUsePoint > 0) {
					// Inserts a point automatically once the integer part would exceed the
					// maximum. For example, with max "500" and text "60", typing 7 gives 607 >
					// 500, so the text becomes "60." and then "60.7".
					if (str.length() == mMaxBid.length()) {
						str += ".";
					} else if (str.length() == mMaxBid.length() - 1) {
						if (Utils.getFloat(str + number) > Utils.getFloat(mMaxBid))
							str += ".";
					}
				}
			}

			str += number;

			// 입력된 값이 최대 경매가보다 크면 최대경매가로 세팅
			if (Utils.getFloat(str) > Utils.getFloat(mMaxBid)) {
				mPriceText.setText(Utils.formatString(mMaxBid));
			} else {
				// 소수점 이하에 0을 입력한 경우 뒤에 0을 붙여 표시한다.
				if (str.contains(".") && number == 0) {
					if (mUsePoint == 1)
						mPriceText.setText(Utils.formatString(str) + ".0");
					else if (mUsePoint == 2) {
						// ".00" is tested before ".0" because "12.00" also contains ".0"; "12.50"
						// matches neither and gets a single "0" appended.
						if (str.contains(".00")) {
							mPriceText.setText(Utils.formatString(str) + ".00");
						} else if (str.contains(".0")) {
							mPriceText.setText(Utils.formatString(str) + ".0");
						} else if (Utils.formatString(str).contains(".")) {
							mPriceText.setText(Utils.formatString(str) + "0");
						}
					}
				} else
					mPriceText.setText(Utils.formatString(str));
			}
		}
	}

	/**
	 * A point is appended only to a non-empty entry that has no point yet; it is added to the
	 * displayed text as is, without reformatting.
	 */
	public void addNumber(String point) {
		String str = (mPriceText.getText().toString().replaceAll(",", ""));
		boolean canAddPoint = true;

		if (str.length() < 1) {
			canAddPoint = false;
		} else {
			if (str.contains("."))
				canAddPoint = false;
		}

		if (canAddPoint) {
			mPriceText.setText(mPriceText.getText().toString() + point);
		}
	}

	private boolean checkLength() {
		String str = (mPriceText.getText().toString().replaceAll(",", ""));

		if (mUsePoint > 0) {
			if (str.contains(".")) {
				if (str.substring(str.lastIndexOf(".")).length() > mUsePoint)
					return false;
			}
			// The point counts as one character, so with max "500" and usePoint 2 the limit is 5
			// characters before the next digit.
			if (str.length() > mMaxBid.length() + mUsePoint)
				return false;
		} else {
			if (str.length() > mMaxBid.length())
				return false;
		}
		return true;
	}

	/**
	 * A one-character entry is cleared outright; longer entries lose their last character and are
	 * reformatted.
	 */
	public void deleteNumber() {
		if (mPriceText.getText().toString().length() == 1) {
			deleteAllNumber();
		} else if (mPriceText.getText().toString().length() > 1) {
			String str = mPriceText.getText().toString().replace(",", "");
			str = str.substring(0, str.length() - 1);

			// 소수점 뒤가 0이면 .0을 다시 붙여 표시한다.
			if (str.contains(".")
					&& str.substring(str.lastIndexOf(".") + 1).equals("0")) {
				mPriceText.setText(Utils.formatString(str) + ".0");
			} else {
				mPriceText.setText(Utils.formatString(str));
			}
		}
	}

	public void deleteAllNumber() {
		mPriceText.setText("");
	}

	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

		@Override
		public void onProgress(Integer progress) {
		}

		// Only turns the bid key back on; the entered amount is kept.
		@Override
		public void onError(int req, String msg) {
			mPadBidBtn.setEnabled(true);
		}

		@Override
		public void onComplete(int req, int position, BasicResponse response) {
			// Only BID_POST_REQ is handled, and its response is cast to TokenResponse.
			switch (req) {
			case RequestCommand.BID_POST_REQ:
				final TokenResponse resp = (TokenResponse) response;
				mPadBidBtn.setEnabled(true);
				if (resp.getResult().equals("00")) {

					// The new token is saved first, so receivers of the UPDATE_USER_TOKEN local
					// broadcast can read it from preferences.
					mPreference.setPrefValue("PREF_KEY_USER_TOKEN",
							resp.getToken());

					LocalBroadcastManager.getInstance(getContext())
							.sendBroadcast(new Intent("UPDATE_USER_TOKEN"));
					if (iBidPadViewListener != null)
						iBidPadViewListener.onBidPostComplete();
					dismiss();
					mPriceText.setText("");
				} else {
					showErrorPopup(resp.getMessage());
					// On a failed result the entry is cleared, and the server's message is shown
					// in a popup.
					mPriceText.setText("");
				}
				break;
			}
		}
	};

	private void reqBidPost() {
		ServerTask serverTask = new ServerTask(getContext(), RequestCommand.BID_POST_REQ);
		serverTask.setValue("email",
				Utils.getUserEmail(getContext()));

		serverTask.setValue("bid_id", String.valueOf(mBidId));
		// The amount is sent exactly as displayed; commas are not stripped.
		serverTask.setValue("post_token", mPriceText
				.getText().toString());

		// Running on the thread pool executor lets this request run in parallel rather than
		// waiting on the default serial AsyncTask queue.
		serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				mServerTaskCallback);
	}

	/**
	 * Returns today's date as two-digit year, month and day separated by commas, formatted with
	 * the Korean locale.
	 */
	private String time() {
		SimpleDateFormat format = new SimpleDateFormat("yy,MM,dd",
				Locale.KOREA);
		Date date = new Date();
		return format.format(date);
	}

	/**
	 * Builds a single-button CommonPopup whose button only dismisses the popup.
	 */
	public void showErrorPopup(String errorMessage) {
		final CommonPopup popup = new CommonPopup(getContext());
		popup.setContent(errorMessage);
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
