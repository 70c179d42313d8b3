/*
 * Lets the user look up another user by nickname and then send them part of their own token
 * balance. A successful search stores the receiver's email, nickname and the sender's balance, and
 * shows the gift layout. A send uses that stored email and the typed amount, after the amount is
 * checked against the balance. Both requests share one ServerTask field and one callback, which
 * picks its branch by trigger id. A search must succeed before a send, since the send reads the
 * receiver and the balance from the search reply.
 */
package com.cylarel.goAdfun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.NickSearchResponse;
import com.cylarel.goAdfun.network.vo.response.TokenResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

import java.util.regex.Pattern;

public class TokenGiftActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds whichever request was started last, search or send; each new request replaces it, so
	 * onDestroy cancels only the latest one.
	 */
	private ServerTask mServerTask;
	
	private AdfunPreference mPreference;
	
	private TextView mTextNickname,mTextTitle,mTextUsableToken;
	private EditText mEditNickname,mEditToken;
	private LinearLayout mBtnClose,mLayoutGift;
	private Button mBtnSearchNick, mBtnSendToken;
	
	/**
	 * mUserNick and mReceiverEmail are filled by a successful search and cleared by initLayout;
	 * mUsableToken keeps the sender's balance as the raw string that onClick parses for the amount
	 * check.
	 */
	private String mUserNick,mUsableToken,mReceiverEmail;
	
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
			
			// Both branches treat only the result "00" as success; any other result shows the
			// server's message in a popup.
			switch (triggerId) {
			case RequestCommand.NICK_SEARCH_REQ:
				NickSearchResponse nickSearchResponse = (NickSearchResponse) response;
				if(nickSearchResponse.getResult().equals("00")){
					// A "00" reply with a user count of "0" counts as no such nickname: a toast is
					// shown and the gift layout stays hidden.
					if(!nickSearchResponse.getUserCount().equals("0")){
						mReceiverEmail = nickSearchResponse.getNickEmail();
						mUserNick = nickSearchResponse.getNickname();
						mTextNickname.setText(nickSearchResponse.getNickname());
						mUsableToken = nickSearchResponse.getSenderToken();
						// The raw balance string is kept for the comparison in onClick, while the
						// text view shows the formatted form.
						mTextUsableToken.setText(Utils.formatString(nickSearchResponse.getSenderToken()));
						mLayoutGift.setVisibility(View.VISIBLE);
						mEditToken.requestFocus();
					}else{
						/*닉네임이 잘못되었습니다.*/
						showToast(getApplicationContext(), getString(R.string.token_gift_error_search));
					}
				}else{
					showErrorPopup(nickSearchResponse.getMessage());
				}
				break;
			case RequestCommand.TOKEN_SEND_REQ:
				TokenResponse tokenResponse = (TokenResponse) response;
				if(tokenResponse.getResult().equals("00")){
					/*성공.*/
					showErrorPopup(getString(R.string.token_gift_toast_send_token), false);
					// The balance returned after the transfer is saved under "PREF_KEY_USER_TOKEN"
					// before the form is reset.
					mPreference.setPrefValue("PREF_KEY_USER_TOKEN", tokenResponse.getToken());
					// This clears the receiver and both inputs, so another gift needs a new search;
					// the new balance is shown after it.
					initLayout();
					mTextUsableToken.setText(Utils.formatString(tokenResponse.getToken()));
				}else{
					showErrorPopup(tokenResponse.getMessage());
				}
				break;
			}
			
			
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_token_present);
		
		mPreference = new AdfunPreference(getApplicationContext());
		
		// initView looks up views, so it has to run after setContentView.
		initView();
	}
	
	public void initView(){
		mBtnClose = (LinearLayout)findViewById(R.id.common_sub_layout_back);
		mTextTitle = (TextView)findViewById(R.id.common_sub_text_title);
		mEditNickname = (EditText)findViewById(R.id.token_present_edit_nick);
		mEditToken = (EditText)findViewById(R.id.token_present_eidt_token);
		mTextNickname = (TextView)findViewById(R.id.token_present_receive_nick);
		mTextUsableToken = (TextView)findViewById(R.id.token_present_text_token);
		mLayoutGift = (LinearLayout)findViewById(R.id.token_present_search_result_layout);
		mBtnSearchNick = (Button)findViewById(R.id.token_present_btn_search);
		mBtnSendToken = (Button)findViewById(R.id.token_present_send_btn);
		
		// The gift section stays hidden until a search succeeds.
		mLayoutGift.setVisibility(View.GONE);
		 
		mBtnClose.setOnClickListener(TokenGiftActivity.this);
		mBtnSearchNick.setOnClickListener(TokenGiftActivity.this);
		mBtnSendToken.setOnClickListener(TokenGiftActivity.this);
		// The nickname field accepts only lowercase letters and digits (see mFilterAlphaNum).
		mEditNickname.setFilters(new InputFilter[] {mFilterAlphaNum});
		mTextTitle.setText(R.string.token_gift_title);
		
		initLayout();
	}
	
	/**
	 * Puts the screen back to its state before any search; the balance text reads "0" until the
	 * next search fills it.
	 */
	private void initLayout(){
		mUserNick = "";
		mReceiverEmail = "";
		mTextNickname.setText("");
		mTextUsableToken.setText("0");
		mEditNickname.setText("");
		mEditToken.setText("");
		mLayoutGift.setVisibility(View.GONE);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.bottom_down);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a request still running so its callback does not reach a destroyed screen.
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
		if (mServerTaskCallback != null) {
			mServerTaskCallback = null;
		}
		
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_sub_layout_back:
			finish();
			break;
		case R.id.token_present_btn_search:
			/*닉네임을 입력해주세요.*/
			if(mEditNickname.getText().toString().isEmpty()){
				showErrorPopup(getResources().getString(R.string.token_gift_error_nick), false);
				return;
			}else{
				reqSearchNick();
			}
			break;
		case R.id.token_present_send_btn:
			/*전송할 토큰을 입력해주세요.*/
			if(!mEditToken.getText().toString().matches(".*[0-9].*")){
				showErrorPopup(getResources().getString(R.string.token_gift_error_token), false);
				return;
			}
			/*전송할 토큰이 보유수량보다 많습니다.*/
			else if(Float.valueOf(mUsableToken)<Float.valueOf(mEditToken.getText().toString())){
				showErrorPopup(getResources().getString(R.string.token_gift_error_max_token), false);
				return;
			}else{
				reqSendToken();
			}

			break;
		}
	}
	
	private void reqSearchNick(){
		// The typed nickname is kept at once; a successful reply replaces it with the nickname the
		// server returns.
		mUserNick = mEditNickname.getText().toString();
		mServerTask = new ServerTask(TokenGiftActivity.this, RequestCommand.NICK_SEARCH_REQ);
		// Both requests identify the sender by the signed-in user's email from Utils.
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.setValue("nick_name", mEditNickname.getText().toString());
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	
	private void reqSendToken(){
		mServerTask = new ServerTask(TokenGiftActivity.this, RequestCommand.TOKEN_SEND_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		// The receiver is whatever the last successful search returned; after initLayout this is
		// "".
		mServerTask.setValue("rcv_email", mReceiverEmail);
		// The amount is sent as the typed text, not as the parsed number.
		mServerTask.setValue("token", mEditToken.getText().toString());
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	
	/* 영문, 숫자만 체크 */
	private InputFilter mFilterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern
					.compile("^[a-z0-9]+$");
			// The pattern is tested against the whole inserted text: typing "a" or "7" is kept,
			// while "A", "-" or a pasted "ab c" fails, and returning "" inserts nothing; returning
			// null keeps the input unchanged.
			if (!ps.matcher(source).matches()) {
				return "";
			}
			return null;
		}
	};
}
