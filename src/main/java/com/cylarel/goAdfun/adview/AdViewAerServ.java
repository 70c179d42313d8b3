/*
 * Shows an interstitial through the AerServ SDK and maps the SDK's events onto the listener. init
 * initialises the SDK with the app ID and stores the activity and the listener. Each showVideo
 * call builds a new config that binds the placement, turns off preloading and attaches the event
 * listener, and then shows a new interstitial built from that config. An AD_FAILED event reports
 * an error, VC_REWARDED reports completion, and every other event is only logged. destroy drops
 * the activity, listener, interstitial and event listener, while stop, pause and resume do nothing
 * here.
 */
package com.cylarel.goAdfun.adview;

import android.app.Activity;
import android.widget.FrameLayout;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.aerserv.sdk.AerServSdk;
import com.cylarel.goAdfun.util.LogUtil;

import java.util.List;

public class AdViewAerServ extends AdViewBase
{
    private static final String TAG = AdViewAerServ.class.getSimpleName();
    private static final String AER_WALL_PLC = "YOUR_AERSERV_PLACEMENT_ID";
    private static final String APP_ID = "YOUR_AERSERV_APP_ID";

    private Activity mActivity;
    private AdViewBase.IAdViewListener mIAdViewListener;
    private AerServInterstitial mAerServInterstitial;

    private AerServEventListener mAerServEventListener = new AerServEventListener()
    {
        @Override
        public void onAerServEvent(final AerServEvent aerServEvent, final List<Object> list)
        {
            // SDK events are posted to the UI thread before they are handled, so listener
            // callbacks always run there. Events after destroy are dropped.
            if (mActivity == null)
            {
                return;
            }
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // desc stays null for VC_REWARDED, so that event is logged with a null
                    // description.
                    String desc = null;
                    switch (aerServEvent)
                    {
                        case AD_FAILED:
                            // With two or more arguments the first is read as the message string
                            // and the second as the integer code; otherwise only the first
                            // argument is used, so the list must hold at least one entry.
                            if (list.size() > 1)
                            {
                                Integer errorCode = (Integer) list.get(1);
                                String errorMsg = (String) list.get(0);

                                desc = "Ad failed with code=" + errorCode + ", reason=" + errorMsg;
                            }
                            else
                            {
                                desc = "Ad Failed with message: " + list.get(0).toString();
                            }
                            // This runs on the UI thread inside the posted Runnable, so the
                            // listener's errorOccurred is called there.
                            errorOccurred();
                            break;
                        // The reward event is the only event that reports completion to the
                        // listener.
                        case VC_REWARDED:
                            if (mIAdViewListener != null)
                            {
                                mIAdViewListener.videoCompleted(true);
                            }
                            break;
                        default:
                            desc = aerServEvent.toString() + " event fired with args: " + list.toString();
                            break;
                    }

                    LogUtil.e(TAG + " " + aerServEvent + " " + desc);
                }
            });
        }
    };

    @Override
    public void init(Activity activity, FrameLayout rootLayout, IAdViewListener iAdViewListener)
    {
        sdkName = "aerserv";
        mActivity = activity;
        mIAdViewListener = iAdViewListener;
        // The SDK is initialised once per init call, before any interstitial can be built.
        AerServSdk.init(activity, APP_ID);
    }


    @Override
    public void destroy()
    {
        mActivity = null;
        mIAdViewListener = null;
        mAerServInterstitial = null;
        mAerServEventListener = null;
    }

    @Override
    public void showVideo()
    {
        // Every call replaces the previous interstitial with a new one, so an ad is never reused
        // between shows.
        preloadInterstitial();
        if (mAerServInterstitial != null)
        {
            mAerServInterstitial.show();
        }
        else
        {
            errorOccurred();
        }
    }

    @Override
    public void stopVideo()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onPause()
    {

    }

    private void preloadInterstitial()
    {
        // mActivity must still be set, which means showVideo must come after init and before
        // destroy. The current value of mAerServEventListener is captured into the config when it
        // is built.
        AerServConfig config = new AerServConfig(mActivity, AER_WALL_PLC)
                .setPreload(false)
                .setEventListener(mAerServEventListener);

        mAerServInterstitial = new AerServInterstitial(config);
    }

    /**
     * The null check covers calls made after destroy has cleared the listener.
     */
    private void errorOccurred()
    {
        if (mIAdViewListener != null)
        {
            mIAdViewListener.errorOccurred();
        }
    }

}
