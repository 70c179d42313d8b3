/*
 * Hosts the RhythmOneVideoPlayer fragment declared in its layout. onCreate reads the "sdk_name"
 * and "max_ad_runtime" extras, finds the fragment and calls its shouldPlayAdfunVideo. Each onStart
 * then calls playAd, so playback starts again whenever the screen returns to the foreground. Back
 * presses are ignored.
 */
package com.cylarel.goAdfun.activity;

import android.os.Bundle;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.fragment.RhythmOneVideoPlayer;
import com.cylarel.goAdfun.util.LogUtil;

public class RhythmOneVideoPlayerActivity extends BaseActivity {
	private static final String TAG = RhythmOneVideoPlayerActivity.class.getSimpleName();
	
	private AdfunPreference mPreference;
	
	private String mSdkName;
	private int maxAdRuntime;
	private RhythmOneVideoPlayer mRhythmOneVideoPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreference = new AdfunPreference(getApplicationContext());

		setSdkName();

		setContentView(R.layout.layout_rhythmone_video_player);
		mRhythmOneVideoPlayer = (RhythmOneVideoPlayer) getFragmentManager().findFragmentById(
				R.id.fragment_rhythmone_video_player);

		shouldPlayAdfunVideo();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart always follows onCreate, so the fragment has already been looked up when playAd
		// is called.
		startVideo();
	}


	@Override
	public void onBackPressed() {
		return;
	}

	private void setSdkName() {
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				mSdkName = (String) getIntent().getExtras().get("sdk_name");
				// The extra must be a String of decimal digits. When the intent has no extras,
				// maxAdRuntime stays 0.
				maxAdRuntime = Integer.parseInt((String) getIntent().getExtras().get("max_ad_runtime"));
			}
		}
		LogUtil.e(TAG + " :: " + maxAdRuntime);
	}
	
	private void shouldPlayAdfunVideo() {
		mRhythmOneVideoPlayer.shouldPlayAdfunVideo();
	}

	private void startVideo() {
		mRhythmOneVideoPlayer.playAd();
	}

}
