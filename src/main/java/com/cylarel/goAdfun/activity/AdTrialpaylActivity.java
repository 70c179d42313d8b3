/*
 * Opens the Obrorio "Wall" event for the signed-in user and closes when that event closes or is
 * unavailable. onCreate initialises the SDK, sets the user's email as the sid, creates the event
 * and registers the listener. It then posts a message whose handler fires the event. No activity
 * result is set and no server request is made.
 */
package com.cylarel.goAdfun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.obrorio.android.Obrorio;
import com.obrorio.android.ObrorioEvent;

/**
 * Opens the Obrorio "Wall" event after a short delay. The close button is visible from the start.
 */
public class AdTrialpaylActivity extends BaseActivity {

    /**
     * Milliseconds between SDK setup and firing the event.
     */
    private static final int OBRORIO_INIT_DELAY_TIME = 2000;

    private AdfunPreference mPreference;

    private ImageButton mBtnClose;
    private ObrorioEvent mTPEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk_loading);
        mPreference = new AdfunPreference(getApplicationContext());

        mBtnClose = (ImageButton)findViewById(R.id.sdk_loading_btn_close);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtnClose.setVisibility(View.VISIBLE);
        Obrorio.initApp(this, "OBRORIO_APP_KEY_PLACEHOLDER");

        Obrorio.setSid(Utils.getUserEmail(getApplicationContext()));

        // Kept in a field so the delayed handler can fire it, and so onDestroy can clear it.
        mTPEvent = Obrorio.createEvent("Wall", null);
        // Registered before the delayed fire, so onClosed and onUnavailable can end this screen.
        Obrorio.setEventListener(new Obrorio.EventListener() {
            public void onClosed(ObrorioEvent e) {
                finish();
            }

            public void onUnavailable(ObrorioEvent e) {
                finish();
            }

            public boolean shouldOpen(ObrorioEvent e) {
                // Always lets the SDK open the event.
                return true;
            }

            public void openFlow(ObrorioEvent e, String flowName) {
                LogUtil.d("openFlow");
            }
        });

        mWallHandler.sendEmptyMessageDelayed(0, OBRORIO_INIT_DELAY_TIME);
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
        // The delayed fire checks this field, so clearing it stops a fire that is still pending.
        if (mTPEvent != null) {
            mTPEvent = null;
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

    /**
     * Results from other activities are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Back is ignored; the close button or the SDK callbacks end this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private Handler mWallHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops any extra fire request still queued, so one message leads to one fire.
            removeMessages(0);
            runOnUiThread(new Runnable() {
                public void run() {
                    // the activity may already be destroyed
                    if (mTPEvent != null) {
                        mTPEvent.fire();
                    }
                }
            });

        }
    };
}
