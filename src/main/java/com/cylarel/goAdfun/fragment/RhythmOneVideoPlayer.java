/*
 * Plays a video ad through the IMA SDK inside the container view from the layout.
 * onActivityCreated creates the ads loader, so playAd, which builds and sends the request, must be
 * called only after that. When the SDK returns an AdsManager, this fragment registers as its
 * listener and calls init(). The LOADED event then starts playback, and the content pause and
 * resume events keep mIsAdDisplayed current for onPause and onResume. When all ads complete, the
 * manager is destroyed and the host activity finishes.
 */
package com.cylarel.goAdfun.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;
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

public class RhythmOneVideoPlayer extends Fragment implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener{

    private static final String TAG = "RhythmOneVideoPlayer";

    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdLoader;
    private AdsManager mAdManager;
    private ViewGroup mVideoPlayerWithAdPlayback;
    /**
     * True between CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED, that is, only while an ad
     * is on screen.
     */
    private boolean mIsAdDisplayed;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rhythmone_video_player, container, false);
        mVideoPlayerWithAdPlayback = (ViewGroup) view.findViewById(R.id.video_palyer_with_ad_playback);

        return view;
    }

    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createAdLoader();
        setVideoAdListener();
    }

    @Override
    public void onResume() {
        // Resumes only when an ad was showing, so coming back to the screen cannot start playback
        // that never began.
        if (mAdManager != null && mIsAdDisplayed) {
            mAdManager.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pause the AdsManager when the app goes to the background.
        if (mAdManager != null && mIsAdDisplayed) {
            mAdManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        LogUtil.e("onAdError: " + event.getError());
    }


    @Override
    public void onAdEvent(AdEvent event) {
        LogUtil.e("onAdEvent: " + event.getType());

        switch (event.getType()) {
            case LOADED:
                // LOADED follows the init() call in the loaded listener; start() begins playback.
                mAdManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                mIsAdDisplayed = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                mIsAdDisplayed = false;
                break;
            case ALL_ADS_COMPLETED:
                // The manager is destroyed and cleared before the host activity is closed.
                if (mAdManager != null) {
                    mAdManager.destroy();
                    mAdManager = null;
                }
                getActivity().finish();
                break;
            default:
                break;
        }
    };

    private void setVideoAdListener() {

    }

    public void playAd() {
        requestAds();
    }

    public void shouldPlayAdfunVideo() {

    }

    /**
     * Creates an AdsLoader to request ads in response to user actions.
     */
    private void createAdLoader() {
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdLoader = mSdkFactory.createAdsLoader(getActivity().getApplicationContext());

        mAdLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // Responds to event indicating ad loading is complete and the AdsManager is ready for
                // playback.
                mAdManager = adsManagerLoadedEvent.getAdsManager();
                mAdManager.addAdEventListener(RhythmOneVideoPlayer.this);
                mAdManager.addAdErrorListener(RhythmOneVideoPlayer.this);
                // init() leads to the LOADED event, which onAdEvent answers by starting playback.
                mAdManager.init();
            }
        });

        mAdLoader.addAdErrorListener(this);
    }

    /*
     * RhythmOne Request URL
     */
    private void requestAds() {
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        // Tells the SDK which view group to draw the ad into.
        adDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback);

        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl("http://tag.1rx.io/rmp/YOUR_PLACEMENT_ID/0/vast2?adtype=video&compMode=and&dim=101&vastfw=vpaid&z=1r" +
                "&devId=[INSERT_MACRO]&w=[INSERT_MACRO]&h=[INSERT_MACRO]&lat=[INSERT_MACRO]&lon=[INSERT_MACRO]" +
                "&appbundle=[INSERT_MACRO]&ip=[INSERT_MACRO]&appname=[INSERT_MACRO]&appstoreurl=[INSERT_MACRO]" +
                "&ua=[INSERT_MACRO]");

        request.setAdDisplayContainer(adDisplayContainer);
        // The provider always reports no content playback time, so the SDK receives no content
        // timeline.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        });

        // The response arrives later through the loaded listener or the error listener registered
        // in createAdLoader.
        mAdLoader.requestAds(request);
    }
}
