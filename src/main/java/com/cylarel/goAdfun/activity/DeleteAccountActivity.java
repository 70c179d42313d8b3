/*
 * Lets a signed-in user withdraw their membership. The delete button opens a password popup. A
 * password of five or more characters is sent with the stored email as a MEMBER_OUT_REQ through
 * ServerTask, and mServerTaskCallback handles the reply. On a "00" result it logs out of Facebook
 * when the stored login type is "F", resets preferences through Utils.initPreference and starts
 * AdfunActivity; any other result shows the server's message. onDestroy cancels a running request
 * and drops the callback.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.CommonPopup;

public class DeleteAccountActivity extends BaseActivity implements OnClickListener{
	
	
	/**
	 * Set only by reqMemberOut and cancelled in onDestroy; a second request replaces the reference
	 * to the first.
	 */
	private ServerTask mServerTask;
	private LinearLayout mLayoutBack;
	private TextView mTextTitle;
	private Button mBtnDelete;
	/**
	 * Read in the success branch of the callback to get the login type, and nulled in onDestroy.
	 */
	private AdfunPreference mPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_account);
		mPreference = new AdfunPreference(getApplicationContext());
		
		mLayoutBack = (LinearLayout) findViewById(R.id.common_sub_layout_back);
		mTextTitle = (TextView) findViewById(R.id.common_sub_text_title);
		mBtnDelete = (Button) findViewById(R.id.delete_acc_btn_delete);
		
		mTextTitle.setText(R.string.delete_acc_title);
		
		mLayoutBack.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays bottom_down as the exit animation with no enter animation; closing through the
		// on-screen back layout calls finish() and does not apply this transition.
		overridePendingTransition(0, R.anim.bottom_down);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mPreference != null){
			mPreference = null;
		}
		if(mServerTask != null){
			// Interrupts a withdrawal request that is still running when the screen is destroyed.
			mServerTask.cancel(true);
			mServerTask = null;
		}
		if(mServerTaskCallback != null){
			mServerTaskCallback = null;
		}
	}
	
	/**
	 * 버튼 클릭 이벤트
	 * @param v 클릭한 뷰
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.common_sub_layout_back:
			finish();
			break;
		case R.id.delete_acc_btn_delete:
			showPopup();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 탈퇴 안내 팝업 출력
	 */
	public void showPopup(){
		
		final CommonPopup popup = new CommonPopup(this);
		popup.setPopupTitle(getString(R.string.delete_acc_pop_title));
		popup.setContent(getString(R.string.delete_acc_pop_content));
		popup.setEditsub(R.string.delete_acc_pop_password);
		
		popup.setBtn1Text(getString(R.string.delete_acc_pop_ok));
		popup.setBtn2Text(getString(R.string.delete_acc_pop_never_mind));
		
		popup.setBtn1OnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only the length is checked. A four-character entry keeps the popup open and
				// shows the password prompt string as a toast; five or more characters go to the
				// server and close the popup.
				if(popup.getsubEditText().length() < 5){
					
					showToast(getApplicationContext(), getString(R.string.delete_acc_pop_password));
					
				}else{

					reqMemberOut(popup.getsubEditText().toString());
					popup.dismiss();
				}
			}
		});
		popup.setBtn2OnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.show();
	}
	
	/**
	 * 회원 탈퇴 신청
	 */
	private void reqMemberOut(String passWd){
		
		// The callback passed below is the field created with the activity, so it is non-null here
		// unless onDestroy has already run.
		mServerTask = new ServerTask(this, RequestCommand.MEMBER_OUT_REQ);
		mServerTask.setValue("email",Utils.getUserEmail(getApplicationContext())); //이메일 주소
		mServerTask.setValue("passwd",passWd); //계정 비밀번호
		// Runs on the shared thread pool, so it is not queued behind other AsyncTasks on the
		// default serial executor.
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	
	/*Server 응답 처리*/
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback(){
		@Override
		public void onProgress(Integer progress) {
			return;
		}
		@Override
		public void onComplete(int requestCode, int position, BasicResponse result) {
			switch(requestCode){
			case RequestCommand.MEMBER_OUT_REQ: // 회원 탈퇴 요청
				CommonResponse rspData = (CommonResponse)result;
				// Only "00" counts as success; every other code shows the message the server sent
				// back.
				if(rspData.getResult().equals("00")){ // 성공 회원탈퇴전송 완료!
					
					// Defaults to "A" when no login type is saved, so only an explicit "F"
					// triggers the Facebook logout.
					String loginType = mPreference.getPrefValue("PREF_KEY_LOGIN_TYPE", "A");
					if(loginType.equals("F")){
						//로그인 정보를 초기화한다.
						LoginManager.getInstance().logOut();
					}
					Utils.initPreference(getApplicationContext());//DB초기화
					
					Intent intent = new Intent(DeleteAccountActivity.this, AdfunActivity.class);
					// If AdfunActivity is already in the task, CLEAR_TOP closes every activity
					// above it, this screen included.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{ // 실패
					showErrorPopup(rspData.getMessage());
				}
				break;
			}
		}
		@Override
		public void onError(int requestCode, String result) {
			// A failed request is only logged; the user sees nothing and can tap the delete button
			// again.
			LogUtil.d("onError");
		}
	};
}
