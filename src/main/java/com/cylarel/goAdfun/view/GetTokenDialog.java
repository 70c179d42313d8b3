/*
 * Shows a token value in a translucent full-screen dialog. The value is set in onCreate from the
 * string given to the constructor, and a tap on the token layout closes the dialog.
 */
package com.cylarel.goAdfun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;

public class GetTokenDialog extends Dialog{

	private TextView mTextToken;
	private LinearLayout mLayoutToken;
	private String mToken;
	
	public GetTokenDialog(Context context, String token) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		mToken = token;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_get_token);
		
		mTextToken = (TextView)findViewById(R.id.get_token_text_value);
		mLayoutToken = (LinearLayout)findViewById(R.id.get_token_layout);
		
		// A null or empty token shows "0" instead of leaving the field blank.
		if(mToken != null && !mToken.isEmpty()) {
			mTextToken.setText(mToken);
		} else {
			mTextToken.setText("0");
		}
		
		mLayoutToken.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}	
		});			
	}
}
