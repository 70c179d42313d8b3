/*
 * Lets the user key in a bid amount on an on-screen pad and post it to the server. The launching
 * intent supplies the bid id, the maximum bid as a digit string and the number of decimal places
 * allowed; onCreate reads these before initLayout and registerListener wire up the views. Every
 * key press goes through onClick to the addNumber or delete methods, which rebuild the price from
 * its comma-free text and cap it at the maximum. The bid key sends that text through reqBidPost,
 * and mServerTaskCallback stores the returned token and closes the screen on success.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.TokenResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BidPadActivity extends BaseActivity implements View.OnClickListener {
    private String mBidId;
    /**
     * Number of digits allowed after the decimal point; 0 disables the point key and the automatic
     * point insertion in addNumber.
     */
    private int mUsePoint = 0;
    /**
     * Maximum bid as read from the intent; its string length bounds how many integer digits may be
     * typed, so it must be non-null before any key is pressed.
     */
    private String mMaxBid = "";
    private String textColordf = "#888888";
    private String textColor = "#ffffff";

    private AdfunPreference mPreference;
    private ImageView mBidPadCloseBtn;
    private LinearLayout mDeleteAllBtn;
    private LinearLayout mDeleteBtn;
    private TextView mPriceText;
    private Button mPadNum01Btn;
    private Button mPadNum02Btn;
    private Button mPadNum03Btn;
    private Button mPadNum04Btn;
    private Button mPadNum05Btn;
    private Button mPadNum06Btn;
    private Button mPadNum07Btn;
    private Button mPadNum08Btn;
    private Button mPadNum09Btn;
    private Button mPadNum00Btn;
    private Button mPadPointBtn;
    private Button mPadBidBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_bid_pad);
        if (getIntent() != null) {
            mBidId = getIntent().getStringExtra("bid_id");
            // A missing extra yields 0, which leaves the pad in whole-number mode.
            mUsePoint = getIntent().getIntExtra("use_point", 0);
            mMaxBid = getIntent().getStringExtra("maxbid");
        } else {
            // finish() only schedules closing, so the layout setup below still runs.
            finish();
        }
        mPreference = new AdfunPreference(getApplicationContext());
        initLayout();
        registerListener();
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

        // The hint shows the maximum bid padded with as many zero decimals as mUsePoint allows,
        // e.g. "500" with mUsePoint 2 shows "500.00"; values above 2 enable the point key but set
        // no hint.
        if (mUsePoint == 0) {
            mPadPointBtn.setEnabled(false);
            mPadPointBtn.setBackgroundResource(R.drawable.bid_pad_blank_btn);
            mPriceText.setHint(mMaxBid);
            mPriceText.setHintTextColor(Color.GRAY);
        } else {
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
        mBidPadCloseBtn.setOnClickListener(this);
        mDeleteAllBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mPadNum00Btn.setOnClickListener(this);
        mPadNum01Btn.setOnClickListener(this);
        mPadNum02Btn.setOnClickListener(this);
        mPadNum03Btn.setOnClickListener(this);
        mPadNum04Btn.setOnClickListener(this);
        mPadNum05Btn.setOnClickListener(this);
        mPadNum06Btn.setOnClickListener(this);
        mPadNum07Btn.setOnClickListener(this);
        mPadNum08Btn.setOnClickListener(this);
        mPadNum09Btn.setOnClickListener(this);
        mPadPointBtn.setOnClickListener(this);
        mPadBidBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bid_pad_close_btn:
                finish();
                break;
            case R.id.pad_btn_deleteall:
                deleteAllNumber();
                break;
            case R.id.pad_btn_delete:
                deleteNumber();
                break;
            case R.id.pad_btn_point:
                // Guards the point key in addition to it being disabled in initLayout.
                if (mUsePoint > 0) {
                    addNumber(".");
                }
                break;
            case R.id.pad_btn_00:
                addNumber(0);
                break;
            case R.id.pad_btn_01:
                addNumber(1);
                break;
            case R.id.pad_btn_02:
                addNumber(2);
                break;
            case R.id.pad_btn_03:
                addNumber(3);
                break;
            case R.id.pad_btn_04:
                addNumber(4);
                break;
            case R.id.pad_btn_05:
                addNumber(5);
                break;
            case R.id.pad_btn_06:
                addNumber(6);
                break;
            case R.id.pad_btn_07:
                addNumber(7);
                break;
            case R.id.pad_btn_08:
                addNumber(8);
                break;
            case R.id.pad_btn_09:
                addNumber(9);
                break;
            case R.id.pad_btn_bid:
                if (mPriceText.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.bid_text_input_price, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stays disabled until the callback answers, so repeated taps cannot post the same
                // bid twice; both onError and onComplete turn it back on.
                mPadBidBtn.setEnabled(false);
                reqBidPost();
                break;
        }
    }

    /**
     * Appends one digit to the comma-free price, first inserting a decimal point automatically
     * once the integer part can grow no further, then clamps the result to mMaxBid. Example with
     * mMaxBid "500" and mUsePoint 1: from "50", typing 7 would give "507", which exceeds 500, so
     * the text becomes "50." plus 7, that is "50.7"; with mUsePoint 0 the same press gives "507"
     * and is replaced by the formatted maximum.
     */
    public void addNumber(int number) {
        LogUtil.d("addNumber");
        String curPrice = mPriceText.getText().toString().replaceAll(",", "");

        // A leading zero on an empty price is ignored.
        if (number == 0 && curPrice.length() < 1) {
            return;
        }

        // checkLength looks at the price before this digit is added.
        if (!checkLength()) {
            return;
        }

        if (!curPrice.contains(".") && mUsePoint > 0) {
            // An integer part as long as mMaxBid cannot take another digit, so the point goes in
            // first.
            if (curPrice.length() == mMaxBid.length()) {
                curPrice += ".";
            } else if (curPrice.length() == mMaxBid.length() - 1) {
                if (Utils.getFloat(curPrice+number) > Utils.getFloat(mMaxBid)) {
                    curPrice += ".";
                }
            }
        }

        curPrice += ""+number;

        // Any value over the maximum is replaced by the maximum itself rather than rejected.
        if (Utils.getFloat(curPrice) > Utils.getFloat(mMaxBid)) {
            mPriceText.setText(Utils.formatString(mMaxBid));
        }else if (curPrice.contains(".") && number == 0) {  //소수점 . 뒤에 숫자 0이 들어가는 거 대한 예외처리
            // The trailing zero is added back by hand after formatString; ".00" is tested before
            // ".0" because "12.00" also contains ".0". Example with mUsePoint 2: "12.0" gets ".0"
            // appended, "12.00" gets ".00", and "12.50", containing neither, gets "0" appended
            // when the formatted text keeps its point.
            if (mUsePoint == 1) {
                mPriceText.setText(Utils.formatString(curPrice) +  ".0");
            } else if (mUsePoint == 2) {
                if (curPrice.contains(".00")) {
                    mPriceText.setText(Utils.formatString(curPrice) + ".00");
                } else if (curPrice.contains(".0")) {
                    mPriceText.setText(Utils.formatString(curPrice) +  ".0");
                } else if(Utils.formatString(curPrice).contains(".")) {
                    mPriceText.setText(Utils.formatString(curPrice) +  "0");
                }
            }

        } else {
            mPriceText.setText(Utils.formatString(curPrice));
        }

    }

    /**
     * Adds the decimal point only when the price is non-empty and has none yet; it appends to the
     * displayed text as it stands, commas included.
     */
    public void addNumber(String number) {
        String curPrice = mPriceText.getText().toString().replaceAll(",", "");
        boolean isFirstDot = false;

        if (curPrice.length() < 1 || curPrice.contains(".")) {
            isFirstDot = false;
        } else {
            isFirstDot = true;
        }

        if (isFirstDot) {
            mPriceText.setText(mPriceText.getText().toString() + number);
        }
    }


    /**
     * Returns false when the current price can take no further digit. The fraction substring keeps
     * the dot, so with mUsePoint 2 the text "3.45" gives ".45" of length 3 and blocks, while "3.4"
     * passes. The total length limit counts the dot too, e.g. mMaxBid "500" with mUsePoint 1 lets
     * texts of up to four characters accept another digit.
     */
    private boolean checkLength() {

        boolean result = false;
        String curPrice = mPriceText.getText().toString().replaceAll(",", "");

        if(mUsePoint > 0) {
            if(curPrice.contains(".")) {
                String fraction = curPrice.substring(curPrice.lastIndexOf("."));
                if(fraction.length() > mUsePoint) {
                    result = false;
                    return result;
                }
            }
            if(curPrice.length() > mMaxBid.length() + mUsePoint) {
                result = false;
                return result;
            }
        } else {
            if(curPrice.length() > mMaxBid.length()) {
                result = false;
                return result;
            }
        }
        return true;
    }

    /**
     * Removes the last character, clearing everything when only one is left. When the remaining
     * fraction is exactly "0", ".0" is appended to the formatted text as addNumber does, e.g.
     * deleting from "12.05" leaves "12.0".
     */
    public void deleteNumber() {
        if (mPriceText.getText().toString().length() == 1) {
            deleteAllNumber();
        } else if (mPriceText.getText().toString().length() > 1) {
            String curPrice = mPriceText.getText().toString().replace(",","");

            String stringToSet = curPrice.substring(0, curPrice.length()-1);

            if (stringToSet.contains(".")) {
                String fraction = stringToSet.substring(stringToSet.lastIndexOf(".")+1);
                if (fraction.equals("0")) {
                    mPriceText.setText(Utils.formatString(stringToSet)+  ".0");
                } else {
                    mPriceText.setText(Utils.formatString(stringToSet));
                }
            } else {
                mPriceText.setText(Utils.formatString(stringToSet));
            }
        }
    }

    public void deleteAllNumber() {
        mPriceText.setText("");
    }

    /**
     * Posts the user's email, the bid id and the price exactly as displayed, commas included, as
     * the token amount.
     */
    private void reqBidPost() {
        ServerTask servertask = new ServerTask(BidPadActivity.this, RequestCommand.BID_POST_REQ);
        servertask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        servertask.setValue("bid_id", String.valueOf(mBidId));
        servertask.setValue("post_token", mPriceText.getText().toString());
        servertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    /**
     * Results for the request started in reqBidPost arrive here; msgTaskId tells which command
     * answered.
     */
    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer value) {
        }

        @Override
        public void onError(int msgTaskId, String message) {
            mPadBidBtn.setEnabled(true);
        }

        @Override
        public void onComplete(int msgTaskId, int position, BasicResponse response) {
            switch (msgTaskId) {
                case RequestCommand.BID_POST_REQ:
                    TokenResponse tokenResponse = (TokenResponse) response;
                    mPadBidBtn.setEnabled(true);

                    if (tokenResponse.getResult().equals("00")) {         //성공
                        // Receivers registered for "point_changed_action" get the new token value;
                        // it is also saved in the preferences and the screen closes with
                        // RESULT_OK.
                        Intent intent = new Intent("point_changed_action");
                        intent.putExtra("point_changed", tokenResponse.getToken()); //새로운 토큰값 던져줌
                        sendBroadcast(intent);

                        mPreference.setPrefValue("PREF_KEY_USER_TOKEN", tokenResponse.getToken());
                        setResult(RESULT_OK);
                        finish();
                        mPriceText.setText("");
                    }else {
                        showErrorPopup(tokenResponse.getMessage());       //에러메세지 출력
                        // On failure the pad stays open with the price cleared so a new amount can
                        // be entered.
                        mPriceText.setText("");
                    }
                    break;
            }
        }
    };

    /**
     * Today's date as two-digit year, month and day separated by commas, formatted with the Korean
     * locale.
     */
    private String time() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy,MM,dd", Locale.KOREA);
        return dateFormat.format(new Date());
    }
}
