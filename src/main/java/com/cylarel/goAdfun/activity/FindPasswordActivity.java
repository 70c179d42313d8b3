/*
 * Requests a password reset for an entered email and then swaps to a result layout. The OK button
 * has two roles, chosen by which layout is visible. While the find layout shows, it sends
 * RESET_PASSWORD_REQ through ServerTask and stays disabled until onComplete or onError re-enables
 * it. Once the result layout shows, it closes the screen. An empty email stops at a popup without
 * contacting the server, and a reply other than "00" shows the server's message.
 */
package com.cylarel.goAdfun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.view.CommonPopup;

public class FindPasswordActivity extends BaseActivity implements OnClickListener{
	
	private ImageView mCloseBtn; //닫기버튼
	private Button mOkBtn; //확정버튼
	private EditText mEmailEditText; //이메일 입력 창
	private LinearLayout mFindLayout; //비밀번호 찾기 Layout
	private LinearLayout mResultLayout; //결과창 Layout
	private ServerTask mServerTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_find_password);
		
		mCloseBtn = (ImageView) findViewById(R.id.find_pw_close_btn);
		mEmailEditText = (EditText) findViewById(R.id.find_pw_email_edit);
		mFindLayout = (LinearLayout) findViewById(R.id.find_pw_find_layout);
		mResultLayout = (LinearLayout) findViewById(R.id.find_pw_result_layout);
		mOkBtn = (Button) findViewById(R.id.find_pw_ok_btn);
		
		mCloseBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts a reset request that is still running when the screen is destroyed.
		if(mServerTask != null){
			mServerTask.cancel(true);
			mServerTask = null;
		}
		if(mServerTaskCallback != null){
			mServerTaskCallback = null;
		}
	}
	
	/**
	 * @brief Button Click Event
	 * @param v 클릭한 버튼
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_pw_close_btn: //닫기버튼
			finish();
			break;
		case R.id.find_pw_ok_btn: //확정 버튼
			// Only emptiness is checked; any non-empty text, well-formed email or not, is sent to
			// the server.
			if(mEmailEditText.getText().length() == 0 ){
				//화면 입력값 제한
				final CommonPopup popup = new CommonPopup(this);
				popup.setContent(R.string.find_pw_email_empty);
				popup.setBtn1Text(R.string.find_pw_ok);
				popup.setBtn1OnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				});
				popup.show();
				return;
			}
			//찾기 버튼에 대한 예외처리.. 서버에서 비밀번호를 못찾았을경우?
			if(mFindLayout.getVisibility() == View.VISIBLE){ //확인버튼 클릭 -> 비밀번호 찾기 버튼
				reqFindPasswd(mEmailEditText.getText().toString());
				// Disabled to stop repeat requests while one is in flight; both the onComplete and
				// onError paths turn it back on.
				mOkBtn.setEnabled(false);
			}else{ //결과창에서 확인 버튼
				finish();
			}
			break;
		}
	}
	
	/**
	 * 서버에 아이디에 대한 비밀번호 요청
	 * @param email - 이메일 아이디
	 */
	public void reqFindPasswd(String email){
		mServerTask = new ServerTask(this, RequestCommand.RESET_PASSWORD_REQ);
		mServerTask.setValue("email", email);

		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	
	/*Server 수신 콜백 함수*/
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
		@Override
		public void onError(int requestCode, String result) {
			LogUtil.d("onError");
			mOkBtn.setEnabled(true);
		}
		@Override
		public void onProgress(Integer progress) {
			return;
		}
		// Holds the latest reply and is overwritten by each onComplete.
		private CommonResponse rspData;
		@Override
		public void onComplete(int requestCode, int position, BasicResponse result) {
			switch(requestCode){
			case RequestCommand.RESET_PASSWORD_REQ: //아이디에 대한 비밀번호 찾기요청
				rspData = (CommonResponse)result;
				mOkBtn.setEnabled(true);
				if(rspData.getResult().equals("00")){ //비밀번호 찾음
					// The layout switches only when the reply carries a message. A "00" reply with
					// a null message leaves the find layout up, so the next OK tap sends another
					// request.
					if(rspData.getMessage() != null && mFindLayout.getVisibility() == View.VISIBLE){
						mFindLayout.setVisibility(View.GONE);
						mResultLayout.setVisibility(View.VISIBLE);
					}
				}else{ //비밀번호 못찾음
					showErrorPopup(rspData.getMessage());
				}
				break;
			}
		}
	};
}
