/*
 * Shows the email id last saved in preferences and closes on either button, without any server
 * request.
 */
package com.cylarel.goAdfun.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;

public class FindEmailIdActivity extends BaseActivity implements OnClickListener{
	
	private ImageView mCloseBtn; //취소버튼
	private Button mOkBtn; //확인버튼
	private TextView mEmailIdTextView; //이메일 아이디 text View
	private AdfunPreference mPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreference = new AdfunPreference(this);
		setContentView(R.layout.fragment_find_email_id);
		
		mCloseBtn = (ImageView) findViewById(R.id.find_email_close_btn);
		mEmailIdTextView = (TextView) findViewById(R.id.find_email_list_text);
		mOkBtn = (Button) findViewById(R.id.find_email_ok_btn);
		
		// With an empty default, a missing key is treated like an empty saved id, and the
		// not-found text is shown instead.
		String emailId = mPreference.getPrefValue("PREF_KEY_SAVE_ID", "");
		
		//이메일 불러오기 
		if(emailId.isEmpty()){
			mEmailIdTextView.setText(getString(R.string.find_email_not_found));
		}else{
			mEmailIdTextView.setText(emailId);
		}
		
		mCloseBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
	}
	
	/**
	 * @brief 버튼 클릭 이벤트
	 * @param v 클릭한 버튼
	 */
	@Override
	public void onClick(View v) {
		// Close and confirm both just finish, since the screen has nothing to submit.
		switch (v.getId()) {
		case R.id.find_email_close_btn: //닫기 버튼
			finish();
			break;
		case R.id.find_email_ok_btn: //확정 버튼
			finish();
			break;
		}
	}
}
