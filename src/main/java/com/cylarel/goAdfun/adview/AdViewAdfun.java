/*
 * Plays one of two bundled raw video resources in a VideoView that is added, centred, to the
 * host's root layout, and reports how playback ended through the listener. init must run first: it
 * creates the view, registers this object as its prepared, completion and error listener, and
 * fills the URI list. showVideo then picks an entry at random and starts playback. onPause saves
 * the playback position and onResume seeks back to it, but only while the view is visible.
 * Completion and error both hide the view before notifying the listener, so later pause and resume
 * calls do nothing until showVideo runs again.
 */
package com.cylarel.goAdfun.adview;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class AdViewAdfun extends AdViewBase implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private static String TAG = AdViewAdfun.class.getSimpleName();
    private AdViewBase.IAdViewListener mIAdViewListener;
    private Context mContext;
    private VideoView mVideoView;
    private int mCurrentPosition;
    private ArrayList<Uri> mVideoUris = new ArrayList<Uri>();

    private static final String VIDEO_FILE_NAME = "adfunteaser.mp4";


    @Override
    public void init(Activity activity, FrameLayout rootLayout, IAdViewListener iAdViewListener)
    {
        sdkName = "adfun";
        // TAG is static, so reassigning it here changes the log prefix for every instance of this
        // class.
        TAG = activity.getLocalClassName() + " " + sdkName + " ";
        // The application context is kept only to read the package name when building resource
        // URIs.
        mContext = activity.getApplicationContext();
        mIAdViewListener = iAdViewListener;

        // The view is built with the root layout's context, matching the hierarchy it joins.
        mVideoView = new VideoView(rootLayout.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                .WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        mVideoView.setLayoutParams(layoutParams);
        rootLayout.addView(mVideoView);

        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);

        // Each init call appends two more entries, so the list holds exactly two only after a
        // single init.
        setVideoURI();
    }


    @Override
    public void destroy()
    {
        stopVideo();
    }


    private void setVideoURI()
    {
        Uri videoUri1 = Uri.parse("android.resource://" + mContext.getPackageName() + File.separator + R.raw.reflect);
        Uri videoUri2 = Uri.parse("android.resource://" + mContext.getPackageName() + File.separator + R.raw.reflect2);

        mVideoUris.add(videoUri1);
        mVideoUris.add(videoUri2);
    }


    @Override
    public void showVideo()
    {
        // The index must be a valid position in mVideoUris, which is 0 or 1 when the list holds
        // two entries.
        int randomIndex = Utils.generateRandomNumber(0, 2);
        // VideoView defers the start request until the new source is prepared.
        mVideoView.setVideoURI(mVideoUris.get(randomIndex));
        LogUtil.e(TAG + randomIndex);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.start();
    }

    @Override
    public void stopVideo()
    {
        mVideoView.stopPlayback();
    }

    @Override
    public void onResume()
    {
        if (mVideoView.getVisibility() == View.VISIBLE)
        {
            // mCurrentPosition stays 0 until the first onPause, so a resume before any pause
            // restarts from the beginning.
            mVideoView.seekTo(mCurrentPosition);
            mVideoView.start();
        }
    }

    @Override
    public void onPause()
    {
        if (mVideoView.getVisibility() == View.VISIBLE)
        {
            mVideoView.pause();
            // The position is read after pausing so it matches the frame where playback stopped.
            mCurrentPosition = mVideoView.getCurrentPosition();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        LogUtil.e(TAG + "onPrepared");
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        hideVideoViewFromRootLayout();
        if (mIAdViewListener != null)
        {
            mIAdViewListener.videoCompleted(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        hideVideoViewFromRootLayout();
        if (mIAdViewListener != null)
        {
            mIAdViewListener.errorOccurred();
        }
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called as well and the listener gets only errorOccurred.
        return true;
    }

    private void hideVideoViewFromRootLayout()
    {
        // GONE also drops the view from layout, and the visibility checks in onPause and onResume
        // then skip it.
        mVideoView.setVisibility(View.GONE);
    }
}
