// Stand-in for the Fyber SDK's RewardedVideoActivity: plays nothing and finishes at once with RESULT_OK, as after a video watched to its end.
package com.fyber.ads.videos;

import android.app.Activity;
import android.os.Bundle;

public class RewardedVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
