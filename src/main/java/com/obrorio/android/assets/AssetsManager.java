package com.obrorio.android.assets;

import android.text.format.DateUtils;

import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Manages downloading and caching of assets
 */
public class AssetsManager implements Downloader.OnDownloaderResult {

    /**
     * Simple listeners interface for asset change notifications
     *
     */
    public interface OnAssetUpdatedListener {
        /**
         * Called when asset data changed
         *
         * @param assetId asset identifier
         */
        public void onUpdated(String assetId);
    }

    /**
     * Abstract storage interface for assets
     *
     */
    public interface Storage {
        public byte[] getAsset(String assetId);
        public File getAssetFile(String assetId);
        public void saveAsset(String assetId, InputStream stream);

        /**
         * Removes asset from storage
         */
        public void deleteAsset(String assetId);

        /**
         * @return true if asset exists
         */
        public boolean hasAsset(String assetId);

        /**
         * @return asset file last modified time
         */
        public long getAssetLastModifiedTime(String assetId);
    }

    private File tmpdir;
    private HashMap<String, LinkedList<OnAssetUpdatedListener>> listeners = new HashMap<String, LinkedList<OnAssetUpdatedListener>>();

    private Downloader downloader;
    private UrlManager urlManager;
    private Storage storage;
    private Map<String, AssetConfig> config;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    private DownloaderConfig alternativeDownloaderConfig;

    public AssetsManager(UrlManager urlManager, Storage storage) {
        // All state is used on the ObrorioThread; check() guards each entry point.
        getObrorioThread().check();
        this.urlManager = urlManager;
        this.storage = storage;
        if (urlManager == null || storage == null) {
            logger.e("no services were provided");
        } else {
            logger.d("created");
        }
        // config is still null here, so this only logs and starts the periodic cycle.
        gcBlock.run();
    }

    /**
     * Simple assets garbage collector, removes expired only
     */
    private Runnable gcBlock = new Runnable() {

        @Override
        public void run() {
            getObrorioThread().check();
            if (config != null && storage != null) {
                logger.d("Assets cleanup");
                for (Map.Entry<String, AssetConfig> configEntry : config.entrySet()) {
                    AssetConfig asset = configEntry.getValue();
                    String assetId = configEntry.getKey();
                    if (asset.getExpirationTtlSecs() != null && asset.getUpdatedOnTimestampSecs() != null) {
                        // asset can expire
                        int ttl = asset.getExpirationTtlSecs();
                        long updateTimestamp = asset.getUpdatedOnTimestampSecs();
                        long nowSecs = Utils.getUnixTimestampSecs();
                        logger.d("* Asset " + assetId + " expires " + DateUtils.getRelativeTimeSpanString((updateTimestamp + ttl) * 1000, nowSecs * 1000, 0));
                        // Deleted once updated_on + expiration_ttl <= now. Example: updated 1000,
                        // ttl 600 means the file is deleted from 1600 on. The config entry and its
                        // updated_on are kept.
                        if (updateTimestamp + ttl <= nowSecs) {
                            storage.deleteAsset(assetId);
                            logger.d("*** Delete expired asset " + assetId);
                        }
                    } else {
                        logger.d("* Asset " + assetId + " do not expire");
                    }
                }
            } else {
                logger.d("Skip assets cleanup");
            }
            rescheduleGc();
        }

    };

    private void rescheduleGc() {
        // Keeps a single pending gc run, repeated every 600000 ms (10 minutes).
        getObrorioThread().removeCallback(gcBlock);
        getObrorioThread().postDelayed(gcBlock, 1000 * 60 * 10);
    }
    /**
     * Use this method to allow for test threads substitution
     * @return thread for task execution
     */
    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * Object should have valid tmp directory for temporary files
     */
    public void setPartialsTmpDir(File tmpdir) {
        logger.d("setPartialsTmpDir " + tmpdir.getAbsolutePath());
        this.tmpdir = tmpdir;
    }

    /**
     * Sets new assets config, this is actually restarts downloading
     * @param config config to setup
     * @param alternativeDownloaderConfig downloader config, which is used for assets with default downloader config
     */
    public void setConfig(Map<String, AssetConfig> config, DownloaderConfig alternativeDownloaderConfig) {
        getObrorioThread().check();

        // Downloads restart only when the asset maps or the alternative downloader config differ.
        if (areConfigsEqual(this.config, config) && (
                (alternativeDownloaderConfig == null && this.alternativeDownloaderConfig == null) ||
                (alternativeDownloaderConfig != null && alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig)))) {
            logger.d("setConfig nothing to do");
            return;
        }
        logger.d("setConfig init");

        // Stops the current download before files are deleted and the config is replaced.
        release();

        // Must run before this.config is replaced. Files of assets missing from the new config are
        // deleted.
        if (this.config != null) {
            Set<String> oldKeys = this.config.keySet();
            Set<String> newKeys = config.keySet();
            for (String asset : oldKeys) {
                if (!newKeys.contains(asset)) {
                    logger.d("Delete asset - not on config anymore - " + asset);
                    storage.deleteAsset(asset);
                }
            }
        }

        // Runs while this.config still holds the old entries and their updated_on values. It also
        // restarts the 10-minute cycle.
        gcBlock.run();

        // Keep a separate copy; updated_on is written onto these entries after downloads.
        this.config = cloneConfig(config);

        if (alternativeDownloaderConfig != null) {
            this.alternativeDownloaderConfig = alternativeDownloaderConfig.cloneConfig();
        }

        if (config.size() == 0) {
            logger.d("setConfig Config is empty, skip");
            return;
        }

        // start downloading
        getObrorioThread().removeCallback(scheduleWorkerCallback);
        getObrorioThread().post(scheduleWorkerCallback);
    }

    private Runnable scheduleWorkerCallback = new Runnable() {
        public void run() {
            scheduleWorker();
        }
    };

    /**
     * Checks if two configs are equal
     */
    private boolean areConfigsEqual(Map<String, AssetConfig> configA, Map<String, AssetConfig> configB) {
        if (configA == null && configB != null) return false;
        if (configB == null && configA != null) return false;
        if (configA == null && configB == null) return true;
        if (configA.size() != configB.size()) return false;
        for (Map.Entry<String, AssetConfig> entry : configA.entrySet()) {
            AssetConfig assetB = configB.get(entry.getKey());
            if (assetB == null) return false;
            if (!assetB.equals(entry.getValue())) return false;
        }
        return true;
    }

    private Map<String, AssetConfig> cloneConfig(Map<String, AssetConfig> src) {
        HashMap<String, AssetConfig> result = new HashMap<String, AssetConfig>();
        for (Map.Entry<String, AssetConfig> entry : src.entrySet()) {
            result.put(entry.getKey(), entry.getValue().cloneConfig());
        }
        return result;
    }


    /**
     * Schedule the next download worker
     */
    private void scheduleWorker() {
        getObrorioThread().check();
        release();
        String nextAsset = null;
        Integer minimalExpirationTime = null;
        AssetConfig nextAssetConfig = null;
        logger.d("Find the next asset download");
        // traverse all assets and find the next one to download
        Set<String> keys = config.keySet();
        // synchronize current timestamp, to avoid precision inconsistency
        long nowSecs = Utils.getUnixTimestampSecs();
        for (String asset : keys) {
            AssetConfig assetConfig = config.get(asset);

            if (assetConfig.getUpdatedOnTimestampSecs() != null) {

                // An asset that was downloaded or tried but has no ttl is never fetched again by the
                // scheduler.
                if (assetConfig.getTtlSecs() == null) {
                    logger.d("* Asset " + asset + " does not have ttl, it wont expire, skipping.");
                    continue;
                } else {
                    // check is asset needs update
                    int secsSinceUpdate = (int) (nowSecs - assetConfig.getUpdatedOnTimestampSecs());
                    // how much time left in seconds until expiration
                    int timeLeft = assetConfig.getTtlSecs() - secsSinceUpdate;

                    logger.d("* Asset " + asset + " needs update " + DateUtils.getRelativeTimeSpanString((nowSecs + timeLeft) * 1000, nowSecs * 1000, 0));

                    // keep the asset that expires first
                    if (minimalExpirationTime == null || timeLeft < minimalExpirationTime) {
                        minimalExpirationTime = timeLeft;
                        nextAsset = asset;
                        nextAssetConfig = assetConfig;
                    }
                }

            } else {
                // never updated - definitively needs update
                logger.d("* Asset " + asset + " was never updated, must be downloaded now!");
                // A never-downloaded asset wins immediately with 0, and the loop stops, so later
                // assets are not examined.
                minimalExpirationTime = 0;
                nextAsset = asset;
                nextAssetConfig = assetConfig;
                break;
            }
        }
        if (minimalExpirationTime == null) {
            // sorry, nothing to update here
            logger.d("No assets to download.");
            return;
        } else {
            // prepare the next downloader
            DownloaderConfig downloaderConfig = this.config.get(nextAsset).getDownloaderConfig();

            // A default downloader config is replaced by the alternative one. The alternative
            // stays null if setConfig has never received one, and it keeps its old value when a
            // later call passes null.
            if (downloaderConfig.isDefault()) {
                downloaderConfig = alternativeDownloaderConfig;
                logger.d("Use alternative downloader config for asset " + nextAsset);
            }

            downloader = new Downloader(downloaderConfig);
            downloader.setPartialsTmpDir(tmpdir);
            downloader.subscribeOnResultListener(this);
            String url = urlManager.buildUrl(nextAssetConfig.getUrl());
            logger.d("Downloading " + nextAsset + " from url " + url + DateUtils.getRelativeTimeSpanString((nowSecs + minimalExpirationTime) * 1000, nowSecs * 1000, 0));
            // Only one asset downloads at a time. The next one is chosen only after a result
            // reaches onDownloaderResult.
            downloader.download(nextAsset, url, minimalExpirationTime);
        }
    }

    @Override
    public boolean onDownloaderResult(final String assetId, final InputStream stream) {
        if (stream == null) {
            // cannot download image (unpredictable errors)
            logger.v("data", null);
            // The failed asset is marked as tried, so it is retried once its ttl has passed and the
            // next asset is scheduled meanwhile.
            getObrorioThread().post(new Runnable() {
                public void run() {
                    if (config.get(assetId) != null) {
                        config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                    }
                    scheduleWorker();
                }
            });
        } else {
            // save image in background
            getObrorioThread().post(new Runnable() {
                public void run() {
                    try {
                        logger.d("on worker result - " + assetId);
                        storage.saveAsset(assetId, stream);
                        // updated_on is written only for assets still in the config. Other ids are
                        // saved but never rescheduled.
                        if (config.get(assetId) != null) {
                            // handling force downloads
                            config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                        }
                        notifyListeners(assetId);
                        scheduleWorker(); // schedule next expiring asset
                    } finally {
                        Utils.safeClose(stream);
                    }
                }
            });
        }
        return true;
    }

    /**
     * WARNING: Use this method ONLY if you know what you doing
     *
     * Force rewrite file in storage,
     * Normally file rewrite handled by asset manager, but some cases requires file rewrite without a real download from server
     */
    public void forceRewrite(final String assetId, final byte[] data) {
        getObrorioThread().post(new Runnable() {
            public void run() {
                logger.d("force asset rewrite - " + assetId);
                logger.v("data", data);
                storage.saveAsset(assetId, new ByteArrayInputStream(data));
                // The data is saved for any id, but listeners are notified only for configured
                // assets.
                if (config != null && config.get(assetId) != null) {
                    // handling force downloads
                    config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                    notifyListeners(assetId);
                }
            }
        });
    }

    /**
     * Force asset download
     */
    public void forceDownload(final String assetId) {
        getObrorioThread().post(new Runnable() {

            public void run() {
                logger.d("force download - " + assetId);
                AssetConfig config = AssetsManager.this.config != null ? AssetsManager.this.config.get(assetId) : null;
                if (config != null) {
                    // Replaces any scheduled download in progress. After its result, scheduleWorker
                    // resumes the normal order.
                    release();
                    downloader = new Downloader(null);
                    downloader.setPartialsTmpDir(tmpdir);
                    downloader.subscribeOnResultListener(AssetsManager.this);
                    String url = urlManager.buildUrl(config.getUrl());
                    downloader.download(assetId, url, 0.0);
                }
            }

        });
    }

    /**
     * Notify subscribers that some data updated
     */
    protected void notifyListeners(String assetId) {
        getObrorioThread().check();
        logger.d("notifyListeners " + assetId);
        LinkedList<OnAssetUpdatedListener> listenerList = listeners.get(assetId);
        if (listenerList != null) {
            for (OnAssetUpdatedListener listener : listenerList) {
                listener.onUpdated(assetId);
            }
        }
    }

    /**
     * Returns downloaded asset data
     *
     * @param assetId asset identifier, same as in config
     * @return asset binary data
     */
    public byte[] getDownloadedAsset(String assetId) {
        getObrorioThread().check();
        return storage.getAsset(assetId);
    }

    /**
     * Returns downloaded asset file path (or null, if not exists)
     */
    public File getDownloadedAssetFilePath(String assetId) {
        getObrorioThread().check();
        File result = storage.getAssetFile(assetId);
        // Returns null when the storage file is not on disk.
        if (result.exists()) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Checks if asset exist and can be used
     *
     * @param assetId asset identifier
     * @return true if asset is downloaded and ready
     */
    public boolean hasDownloadedAsset(String assetId) {
        getObrorioThread().check();
        return storage.hasAsset(assetId);
    }

    /**
     * @param assetId asset identifier to subscribe
     * @param listener listener to call when assets are updated
     */
    public void subscribeOnAssetUpdated(String assetId, OnAssetUpdatedListener listener) {
        getObrorioThread().check();
        logger.d("subscribeOnAssetUpdated " + assetId + " " + listener);
        LinkedList<OnAssetUpdatedListener> listenerList = listeners.get(assetId);
        if (listenerList == null) {
            listenerList = new LinkedList<AssetsManager.OnAssetUpdatedListener>();
            listeners.put(assetId, listenerList);
        }
        // The same listener added twice is called twice.
        listenerList.add(listener);
    }

    /**
     * Release all used resources
     */
    public void release() {
        // Called before every new download, so at most one downloader is held.
        getObrorioThread().check();
        if (downloader != null) {
            downloader.shutdown();
            downloader.unsubscribeOnResultListener(this);
            downloader = null;
        }
    }

    public Long getAssetUpdatedOnTimestampSecs(String assetId) {
        // No thread check here. Returns null for no config, an unknown id, or a never-downloaded
        // asset.
        if (config == null) return null;
        AssetConfig assetConfig = config.get(assetId);
        if (assetConfig == null) return null;

        return assetConfig.getUpdatedOnTimestampSecs();
    }

}
