/*
 * Opens the Fyber offer wall from the SDK loading screen and closes when the wall returns. Unlike
 * the video screens, the close button shows at once and back simply finishes. onCreate requests
 * the wall tagged with pub0 "wall" and closing on redirect; an available wall is launched with
 * request code 8194, whose return finishes this activity. Unavailability and request errors are
 * only logged, leaving the user to close the screen.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;

public class AdFyberWallActivity extends BaseActivity implements RequestCallback {

	private ImageButton mBtnClose;

	private AdfunPreference mPreference;

	private static final int ACTIVITY_ADFUN_WALL_REQUEST = 8194;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_sdk_loading);

		mPreference = new AdfunPreference(getApplicationContext());

		mBtnClose = (ImageButton) findViewById(R.id.sdk_loading_btn_close);
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtnClose.setVisibility(View.VISIBLE);

		OfferWallRequester requester = OfferWallRequester.create(this).addParameter("pub0", "wall");
		// closeOnRedirect(true) asks Fyber to close the wall when an offer redirects out of it.
		requester.closeOnRedirect(true).request(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPreference != null) {
			mPreference = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the wall's request code finishes this screen; other codes leave it open.
		switch (requestCode) {
		case ACTIVITY_ADFUN_WALL_REQUEST:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onAdAvailable(Intent intent) {
		LogUtil.e("AdFyberWallActivity onAdAvailable");
		// The wall's return arrives in onActivityResult under request code 8194.
		startActivityForResult(intent, ACTIVITY_ADFUN_WALL_REQUEST);
	}

	@Override
	public void onAdNotAvailable(AdFormat adFormat) {
		// Nothing else happens here, so the visible close button and back are the ways out.
		LogUtil.e("AdFyberWallActivity onAdNotAvailable");
	}

	@Override
	public void onRequestError(RequestError requestError) {
		LogUtil.e("AdFyberWallActivity onRequestError");
	}
}
