/*
 * Displays a token string handed over in the token_value extra and closes when its layout is
 * tapped.
 */
package com.cylarel.goAdfun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;

/**
 * Extends plain Activity rather than BaseActivity, so helpers such as showToast and showErrorPopup
 * are not available here.
 */
public class GetTokenActivity extends Activity{
	
	private LinearLayout mTokenLayout;
	private TextView mValueTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_token);
		mTokenLayout = (LinearLayout) findViewById(R.id.get_token_layout);
		mValueTextView = (TextView) findViewById(R.id.get_token_text_value);
		
		// Without the extra, the text view keeps whatever text the layout defines.
		if(getIntent().hasExtra("token_value")){ // token_value 키값이 있을 때만
			mValueTextView.setText(getIntent().getStringExtra("token_value"));
		}
		
		mTokenLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * These lifecycle overrides only call through to super.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
