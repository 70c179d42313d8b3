/*
 * Requests and plays a video ad through the Google IMA SDK inside the host root layout. init reads
 * the stored advertising ID and public IP, builds the ad tag URL once, and creates an AdsLoader.
 * Each showVideo call builds a new display container and ads request. The loader's loaded callback
 * keeps the AdsManager, registers this object for its events and errors, and initialises it. The
 * LOADED event starts playback. CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED toggle
 * mIsAdDisplayed, which gates pause and resume, and ALL_ADS_COMPLETED reports completion. Errors
 * from both the loader and the manager arrive in onAdError.
 */
package com.cylarel.goAdfun.adview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AdViewRhythmOne extends AdViewBase implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener
{
    private static final String TAG = AdViewRhythmOne.class.getSimpleName();
    private Context mContext;

    private String mAdTagUrl;

    private AdsLoader mAdLoader;
    private AdsManager mAdManager;
    private ImaSdkFactory mSdkFactory;
    private ViewGroup mRootLayout;
    private AdViewBase.IAdViewListener mIAdViewListener;
    private AdfunPreference mAdfunPreference;
    /**
     * This is true from CONTENT_PAUSE_REQUESTED until CONTENT_RESUME_REQUESTED; pause and resume
     * act on the manager only while it is set.
     */
    private boolean mIsAdDisplayed;

    @Override
    public void init(Activity activity, FrameLayout rootLayout, IAdViewListener iAdViewListener)
    {
        sdkName = "combined_rhythmone";
        mContext = activity.getApplicationContext();
        mAdfunPreference = new AdfunPreference(mContext);
        // The URL is built once, so preference values that change later are only used after
        // another init. This call needs mContext and mAdfunPreference to be assigned first.
        mAdTagUrl = getAdTagUrl();
        mRootLayout = rootLayout;
        mIAdViewListener = iAdViewListener;

        // The loader is created from the application context and stays the same for every later
        // request.
        createAdLoader(mContext);
    }

    @Override
    public void showVideo()
    {
        requestAd();
    }

    @Override
    public void stopVideo()
    {
        // Stopping only pauses the manager, and only while an ad is displayed. The manager itself
        // is released only in destroy.
        onPause();
    }

    @Override
    public void onResume()
    {
        if (mAdManager != null && mIsAdDisplayed)
        {
            mAdManager.resume();
        }
    }

    @Override
    public void onPause()
    {
        if (mAdManager != null && mIsAdDisplayed)
        {
            mAdManager.pause();
        }
    }

    @Override
    public void destroy()
    {
        if (mContext != null)
        {
            mContext = null;
        }

        if (mIAdViewListener != null)
        {
            mIAdViewListener = null;
        }

        if (mRootLayout != null)
        {
            mRootLayout = null;
        }

        if (mAdLoader != null)
        {
            mAdLoader = null;
        }

        if (mAdManager != null)
        {
            // The manager is the only object that is released with a destroy call; the other
            // fields are only cleared.
            mAdManager.destroy();
            mAdManager = null;
        }
    }

    @Override
    public void onAdEvent(AdEvent event)
    {
        LogUtil.e("onAdEvent: " + event.getType());
        switch (event.getType()) {
            case LOADED:
                // Playback starts as soon as the ad is loaded, because the progress provider
                // offers no content for the ad to wait on.
                mAdManager.start();
                // The current ad is read right after start, only to log its details.
                Ad ad = mAdManager.getCurrentAd();
                LogUtil.e("##### AD INFO ##### AdId: "
                        + ad.getAdId() + " AdSystem: " + ad.getAdSystem() + " AdvertiserName: " + ad.getAdvertiserName()
                        + " ContentType: " + ad.getContentType() + " Title: " + ad.getTitle()
                        + " Description: " + ad.getDescription() + " Duration: " + ad.getDuration());
                break;
            case CONTENT_PAUSE_REQUESTED:
                // AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED is fired when the SDK wants
                // your application to pause the content.

                if (mIAdViewListener != null)
                {
                    // The listener hears isPlaying on this event, not on LOADED.
                    mIAdViewListener.isPlaying();
                }

                mIsAdDisplayed = true;

                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEvent.AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad
                // is complete and you should resume your content.

                mIsAdDisplayed = false;

                break;
            // Completion is reported only after every ad in the response has finished. Event types
            // with no case here are only logged.
            case ALL_ADS_COMPLETED:

                if (mIAdViewListener != null)
                {
                    mIAdViewListener.videoCompleted(true);
                }
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        LogUtil.e("onAdError: " + event.getError());
        // Loader errors and manager errors both lead to the same single errorOccurred call.
        if (mIAdViewListener != null)
        {
            mIAdViewListener.errorOccurred();
        }
    }

    private String getAdTagUrl()
    {
        // The preference is expected to hold a JSON form of AdvertisingIdClient.Info, which Gson
        // turns back into an object so the ID can be read.
        String advertiseIdInfo = mAdfunPreference.getPrefValue("PREF_KEY_ADVERTISE_ID", null);
        AdvertisingIdClient.Info info = new Gson().fromJson(advertiseIdInfo, AdvertisingIdClient.Info.class);
        String advertiseId = info.getId();

        Point point = Utils.getScreenSize(mContext);
        String screenWidth = String.valueOf(point.x);
        String screenHeight = String.valueOf(point.y);

        String ipAddress = mAdfunPreference.getPrefValue("PREF_KEY_PUBLIC_IP_ADDRESS", null);
        String userAgent = Utils.getUserAgent(mContext);

        // The format resource receives four arguments in this order: advertising ID, screen width,
        // screen height and IP address.
        StringBuilder adTagUrlStringBuilder = new StringBuilder(mContext.getResources().getString(R.string.ad_url_rhythmone_url, advertiseId,
                screenWidth, screenHeight, ipAddress));

        String qString;
        try
        {
            // Both appended values are URL-encoded as UTF-8. qString is appended only after both
            // encodes succeed, so on failure the whole query part is left out.
            qString = "appstoreurl=" + URLEncoder.encode("https://play.google.com/store/apps/details?id=com.cylarel.goAdfun", "utf-8");
            qString += "&ua=" + URLEncoder.encode(userAgent, "utf-8");
            adTagUrlStringBuilder.append(qString);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        String adTagUrl = adTagUrlStringBuilder.toString();
        LogUtil.e("makeAdTagUrl: AdTagUrl " + adTagUrl);

        return adTagUrl;
    }


    private void createAdLoader(Context context)
    {
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdLoader = mSdkFactory.createAdsLoader(context);
        // mAdManager is assigned only when this callback fires. Until then, pause and resume do
        // nothing because of their null checks.
        mAdLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                mAdManager = adsManagerLoadedEvent.getAdsManager();
                mAdManager.addAdEventListener(AdViewRhythmOne.this);
                mAdManager.addAdErrorListener(AdViewRhythmOne.this);
                // init makes the manager load the ad, and this class then receives the LOADED
                // event that starts playback.
                mAdManager.init();
            }
        });
        // Loader failures, such as a failed request, are sent to onAdError just like manager
        // errors.
        mAdLoader.addAdErrorListener(this);
    }


    private void requestAd()
    {
        // Specify the adContainer we want Ads to render in.
        AdDisplayContainer adContainer = mSdkFactory.createAdDisplayContainer();
        adContainer.setAdContainer(mRootLayout);

        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(mAdTagUrl);
        request.setAdDisplayContainer(adContainer);

        // The provider always reports not ready, so the SDK never receives a content playback
        // position.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        });

        // The AdsLoader makes the actual Ads request.
        // Once any ads are loaded, AdsLoadedEvent will be fired.
        mAdLoader.requestAds(request);
    }
}
