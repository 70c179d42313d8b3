/*
 * A translucent full-screen dialog that shows the load-progress layout. Because it is not
 * cancelable, the back key and outside touches cannot close it, so whoever shows it must dismiss
 * it.
 */
package com.cylarel.goAdfun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.cylarel.goAdfun.R;

public class LoadProgressIndicator extends Dialog {

	public LoadProgressIndicator(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.dialog_load_progress_indicator);	
		
		setCancelable(false);
	}	
}
