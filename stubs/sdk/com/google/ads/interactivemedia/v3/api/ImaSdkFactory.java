// Stand-in for the Google IMA SDK's ImaSdkFactory: its loader answers each request on the main looper with an AdsManager that plays nothing (LOADED on init; on start CONTENT_PAUSE_REQUESTED, then, unless paused or destroyed, CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED), or with an error when adsAvailable (default true) is false.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImaSdkFactory {
    /**
     * Test switch with no counterpart in the real SDK: when false, every request gets an AdError
     * instead of an AdsManager.
     */
    public static boolean adsAvailable = true;

    private static final ImaSdkFactory instance = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return instance;
    }

    public AdsLoader createAdsLoader(Context context) {
        return new Loader();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer() {
            // The container is dropped here, while the real SDK draws its ad UI inside this
            // ViewGroup.
            @Override
            public void setAdContainer(ViewGroup container) {
            }
        };
    }

    public AdsRequest createAdsRequest() {
        return new Request();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Request implements AdsRequest {
        private String adTagUrl;

        @Override
        public void setAdTagUrl(String adTagUrl) {
            this.adTagUrl = adTagUrl;
        }

        @Override
        public void setAdDisplayContainer(AdDisplayContainer container) {
        }

        /**
         * The provider is ignored, while the real SDK polls it to time ads against content
         * playback.
         */
        @Override
        public void setContentProgressProvider(ContentProgressProvider provider) {
        }
    }

    private static final class Loader implements AdsLoader {
        private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();

        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
            loadedListeners.add(listener);
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        /**
         * The ad tag URL is never fetched: the answer is posted to the main looper with no network
         * call, unlike the real loader.
         */
        @Override
        public void requestAds(AdsRequest request) {
            final String adTagUrl = ((Request) request).adTagUrl;
            post(new Runnable() {
                @Override
                public void run() {
                    if (adsAvailable) {
                        final Manager manager = new Manager();
                        for (AdsLoadedListener listener : loadedListeners) {
                            listener.onAdsManagerLoaded(new AdsManagerLoadedEvent() {
                                @Override
                                public AdsManager getAdsManager() {
                                    return manager;
                                }
                            });
                        }
                    } else {
                        final AdError error = new AdError("no ad for " + adTagUrl);
                        for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                            listener.onAdError(new AdErrorEvent() {
                                @Override
                                public AdError getError() {
                                    return error;
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private static final class Manager implements AdsManager {
        private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
        private final String adId = UUID.randomUUID().toString();
        private boolean playing;
        private boolean paused;

        @Override
        public void addAdEventListener(AdEvent.AdEventListener listener) {
            eventListeners.add(listener);
        }

        /**
         * This manager never raises playback errors, so the listener is not kept, while the real
         * one reports them here.
         */
        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        }

        @Override
        public void init() {
            fire(AdEvent.AdEventType.LOADED);
        }

        @Override
        public void start() {
            playing = true;
            fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
            postCompletion();
        }

        @Override
        public void pause() {
            paused = true;
        }

        @Override
        public void resume() {
            paused = false;
            postCompletion();
        }

        @Override
        public void destroy() {
            playing = false;
            eventListeners.clear();
        }

        /**
         * Every field is null and the duration 0, while the real SDK gives the playing ad's
         * metadata.
         */
        @Override
        public Ad getCurrentAd() {
            return new Ad() {
                @Override
                public String getAdId() {
                    return adId;
                }

                @Override
                public String getAdSystem() {
                    return null;
                }

                @Override
                public String getAdvertiserName() {
                    return null;
                }

                @Override
                public String getContentType() {
                    return null;
                }

                @Override
                public String getTitle() {
                    return null;
                }

                @Override
                public String getDescription() {
                    return null;
                }

                @Override
                public double getDuration() {
                    return 0;
                }
            };
        }

        private void postCompletion() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (playing && !paused) {
                        playing = false;
                        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
                        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
                    }
                }
            });
        }

        private void fire(final AdEvent.AdEventType type) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
                        listener.onAdEvent(new AdEvent() {
                            @Override
                            public AdEvent.AdEventType getType() {
                                return type;
                            }
                        });
                    }
                }
            });
        }
    }
}
