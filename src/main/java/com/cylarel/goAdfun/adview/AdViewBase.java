package com.cylarel.goAdfun.adview;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Common contract for each ad source: call init once, then showVideo. Results come back through
 * IAdViewListener.
 */
public abstract class AdViewBase
{
    /**
     * Initialize AdView SDK related objects
     * Activity Activity
     * FrameLayout RootLayout
     * Used for placing video container views
     * IAdViewListener
     * Callback interface to notify outer listeners
     */
    public abstract void init(Activity activity, FrameLayout rootLayout, IAdViewListener iAdViewListener);

    /**
     * Start displaying video
     */
    public abstract void showVideo();

    /**
     * Stop video
     */
    public abstract void stopVideo();

    /**
     * Releases what init set up.
     */
    public abstract void destroy();

    /**
     * Resume Video
     */
    public abstract void onResume();

    /**
     * Pause counterpart of onResume, called with the host lifecycle.
     */
    public abstract void onPause();

    /**
     * Set by each subclass in init, and null before that.
     */
    public String sdkName;

    public interface IAdViewListener
    {
        /**
         * @param complete Play Complete or Not
         */
        void videoCompleted(boolean complete);

        /**
         * Called when an ad starts playing
         */
        void isPlaying();

        /**
         * If faced with error while playing inner videos
         */
        void errorOccurred();

    }

}
