package com.obrorio.android.video;

import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * @category Internal
 */
public class VideoAssetsManager {

    /**
     * Downloader strategy queue used for assets like font and video.
     */
    public static final String ASSETS_DOWNLOAD_STRATEGY_VIDEO = "video";

    private static final String FONT_AWESOME_ASSET_URL =
            "https://files.example/static3/css/fonts/font-awesome/fontawesome-webfont.ttf";

    /**
     * Once the queue reaches 10 entries, new video urls need an eviction first. The font asset is
     * added without this check.
     */
    private static final int STORAGE_CAPACITY = 10;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private AssetsManager assetsManager;
    /**
     * Starts non-null, so the first setConfig comparison and the lookups below have a config to
     * use.
     */
    private AssetsConfig config = new AssetsConfig(null);
    private Map<String, AssetConfig> downloadQueue = new HashMap<String, AssetConfig>();
    private DownloaderConfig alternativeDownloaderConfig;

    public VideoAssetsManager(UrlManager urlManager, AssetsManager.Storage storage, File partialsTmpDir) {
        getObrorioThread().check();

        this.assetsManager = new AssetsManager(urlManager, storage);
        this.assetsManager.setPartialsTmpDir(partialsTmpDir);
    }

    public void setConfig(AssetsConfig config, DownloaderConfig alternativeDownloaderConfig) {
        getObrorioThread().check();

        if (config == null) {
            logger.d("null config, skip");
            return;
        }

        // If AssetsConfig did not change we can skip setting it
        if (config.equals(this.config) && (alternativeDownloaderConfig == null || alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig))) {
            logger.d("config did not change, skip");
            return;
        }

        logger.d("new config");

        Map<String, AssetConfig> oldDownloadQueue = this.downloadQueue;

        // Save the new config
        this.config = config != null? config.cloneConfig(): null;

        this.alternativeDownloaderConfig = alternativeDownloaderConfig != null? alternativeDownloaderConfig.cloneConfig(): null;

        // Rebuild download queue:
        // 1. apply assets from new config to the downloadQueue
        this.downloadQueue = filterVideoAssets(this.config);

        // 2. copy video assets from the old download queue into the new config and download queue
        for (Map.Entry<String, AssetConfig> entry : oldDownloadQueue.entrySet()) {
            String key = entry.getKey();
            AssetConfig asset = entry.getValue();

            this.config.updateAsset(key, asset);
            // The queue entry is read back from config after the update, so queue and config hold
            // the same key set.
            this.downloadQueue.put(key, this.config.getAssetConfig(key));
        }

        // Pass filtered config to internal assets manager
        assetsManager.setConfig(this.downloadQueue, alternativeDownloaderConfig);
    }

    /**
     * Returns only video assets from AssetsConfig.
     */
    private static Map<String, AssetConfig> filterVideoAssets(AssetsConfig assetsConfig) {
        Map<String, AssetConfig> result = new HashMap<String, AssetConfig>();
        for (String key : assetsConfig.getKeys()) {
            AssetConfig assetConfig = assetsConfig.getAssetConfig(key);
            if (assetConfig.getQueueName().equals(ASSETS_DOWNLOAD_STRATEGY_VIDEO)) {
                result.put(key, assetConfig);
            }
        }
        return result;
    }

    /**
     * Returns the downloaded video file if the asset is valid, null otherwise.
     */
    public File getVideoFilePath(String url) {
        getObrorioThread().check();

        File file = null;

        // Unknown or invalidated assets return null even if a file exists on disk.
        AssetConfig asset = config.getAssetConfig(url);
        if (asset != null && asset.getIsValid()) {
            file = assetsManager.getDownloadedAssetFilePath(url);
        }

        return file;
    }

    /**
     * Downloads font awesome asset.
     */
    public void downloadFontAwesome() {
        getObrorioThread().check();

        // The font is downloaded only when no downloaded file is found.
        if (getFontAwesomeFile() != null) {
            logger.d("font awesome already downloaded, skip");
            return;
        }

        logger.d("downloadFontAwesome");

        // Push font awesome to the download queue.
        putUrlToDownloadQueue(FONT_AWESOME_ASSET_URL, null);

        assetsManager.setConfig(downloadQueue, alternativeDownloaderConfig);
    }

    /**
     * Checks if font awesome is available.
     */
    public File getFontAwesomeFile() {
        getObrorioThread().check();
        return assetsManager.getDownloadedAssetFilePath(FONT_AWESOME_ASSET_URL);
    }

    /**
     * Downloads video asset.
     * @param urls Map of urls and their ttl durations in seconds.
     */
    public void requestVideoDownloads (Map<String, Integer> urls) {
        getObrorioThread().check();

        logger.d("downloadVideo url " + urls);

        // Counts only urls already queued. The second loop uses it to stop early, e.g. 3 urls all
        // already queued means the loop body never runs.
        int processedUrlsCount = 0;

        for (Map.Entry<String, Integer> entry : urls.entrySet()) {
            String url = entry.getKey();
            Integer ttl = entry.getValue();

            // First pass: refresh urls already queued. This needs no capacity check because no
            // slot is taken.
            AssetConfig existingAssetConfig = downloadQueue.get(entry.getKey());

            // Only urls that are already in the download queue are updated here.
            if (existingAssetConfig != null) {
                processedUrlsCount ++;

                // Update TTL
                existingAssetConfig.setExpirationTtlSecs(ttl);

                // Make sure the asset has up to date updatedOnTimestamp
                File assetFilePath = assetsManager.getDownloadedAssetFilePath(url);
                if (assetFilePath != null) {
                    // Adjust updated on on existing valid asset UrlConfig
                    existingAssetConfig.setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                }
                else {
                    // Reset updated on timestamp so when download completes, the time will be
                    // updated.
                    existingAssetConfig.setUpdatedOnTimestampSecs(null);
                }
            }
        }

        Iterator<Map.Entry<String, Integer>> it = urls.entrySet().iterator();

        // Second pass: queue new urls. Entries already present are skipped, so a url is never
        // queued twice.
        while (processedUrlsCount < urls.size() && it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            String url = entry.getKey();

            // Url is already in the download queue, ignore it.
            if (downloadQueue.containsKey(url)) {
                continue;
            }

            Integer ttl = entry.getValue();

            // If queue contains more assets than we can handle, lets try evicting assets.
            if (downloadQueue.size() >= STORAGE_CAPACITY) {
                // If room was not freed successfully, abort processing the urls since there is
                // no place for new assets.
                if (freeRoom(urls.keySet()) == false) {
                    // The remaining urls stay unqueued, but the queue built so far is still handed
                    // to the assets manager below.
                    break;
                }
            }

            putUrlToDownloadQueue(url, ttl);
        }

        // Sent even when nothing changed, so ttl and timestamp updates from the first pass reach
        // the assets manager.
        assetsManager.setConfig(downloadQueue, alternativeDownloaderConfig);
    }

    private boolean freeRoom (Set<String> assetsThatAreBeingAdded) {
        Iterator<Map.Entry<String, AssetConfig>> it = downloadQueue.entrySet().iterator();

        // Eviction stops as soon as one slot is free, so at most the entries needed are removed.
        while (downloadQueue.size() >= STORAGE_CAPACITY && it.hasNext()) {
            Map.Entry<String, AssetConfig> entry = it.next();
            String key = entry.getKey();

            // It makes no sense to remove assets that will be added to the local storage.
            if (assetsThatAreBeingAdded.contains(key)) {
                continue;
            }

            AssetConfig asset = entry.getValue();

            // Assets without timestamp or ttl, or whose ttl has not passed yet, are kept.
            if (asset.getUpdatedOnTimestampSecs() == null || asset.getExpirationTtlSecs() == null ||
                    (asset.getUpdatedOnTimestampSecs() + asset.getExpirationTtlSecs()) >= Utils.getUnixTimestampSecs()) {
                continue;
            }

            // If we reached this point we can remove asset freeing one slot.
            config.remove(key);
            it.remove();
        }

        // True means at least one slot is free for the caller to fill.
        return downloadQueue.size() < STORAGE_CAPACITY;
    }

    private void putUrlToDownloadQueue(String url, Integer ttl) {
        UrlConfig urlConfig = new UrlConfig(null);
        urlConfig.setUrl(url);

        AssetConfig assetConfig = new AssetConfig(null);
        assetConfig.setIsValid(true);
        // A null ttl, as used for the font, means freeRoom never evicts this entry.
        assetConfig.setExpirationTtlSecs(ttl);
        assetConfig.updateUrl(urlConfig);
        assetConfig.setQueueName(ASSETS_DOWNLOAD_STRATEGY_VIDEO);

        this.config.updateAsset(url, assetConfig);
        this.downloadQueue.put(url, this.config.getAssetConfig(url));
    }

    /**
     * Marks video as invalid.
     */
    public void markVideoAsInvalid(String url) {
        getObrorioThread().check();

        AssetConfig asset = config.getAssetConfig(url);

        // Normally asset file should exist in config, we are testing this only for completeness.
        if (asset == null) {
            logger.e("cannot find asset for the video, should never happen - url " + url);
        }
        else {
            logger.d("set video is valid url " + url);
            // The entry stays in config and queue. Only getVideoFilePath starts returning null for
            // it.
            asset.setIsValid(false);
        }
    }

    public ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
}
