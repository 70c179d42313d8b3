/*
 * Keeps downloaded assets and configuration scopes as files under a base directory that each
 * subclass supplies through getStorageDir(). Assets live in an "assets" subdirectory, one file per
 * id, with the id escaped into a file name. Configuration scopes live in "config" as one JSON file
 * per scope, named from the lowercased scope name, for example sdk_config.json for SDK_CONFIG.
 * Asset reads and writes log I/O errors and carry on, while configuration writes and reads pass
 * IOException and JSONException to the caller. clean() removes the video-meta, assets and config
 * trees together.
 */
package com.obrorio.android.services;

import android.util.Log;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.internal.Profiler;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileStorage implements AssetsManager.Storage, Configuration.Storage {

    private static final String DIR_VIDEO_META = "video-meta";

    private static final String DIR_ASSETS = "assets";

    private static final String DIR_CONFIG = "config";

    protected abstract String getStorageDir();

    /**
     * Each subdirectory is removed with its contents; a missing one ends without error, because
     * delete on a nonexistent path just returns false.
     */
    public void clean() {
        deleteRecursive(new File(getStorageDir(), DIR_VIDEO_META));
        deleteRecursive(new File(getStorageDir(), DIR_ASSETS));
        deleteRecursive(new File(getStorageDir(), DIR_CONFIG));
    }

    @Override
    public void saveAsset(String assetId, InputStream in) {
        // The profiler is ended in the outer finally, so the timing covers failed saves as well.
        final Profiler profiler = new Profiler(FileStorage.class, "saveAsset");
        try {
            profiler.start();
            final File asset = getAssetFile(assetId);
            FileOutputStream fileOutputStream = null;
            try {
                // If the file exists it is kept, and the stream then opens with append=false and
                // truncates it, so saving an asset again replaces its contents.
                asset.createNewFile();
                fileOutputStream = new FileOutputStream(asset, false);
                // Copies the stream in 4 KB chunks until read returns -1; the caller keeps
                // ownership of in, which is not closed here.
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // Errors are logged and not thrown; the partly written file is deleted.
                Logger.getRootLogger().createChildLogger(this).e(e);
                asset.delete();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Logger.getRootLogger().createChildLogger(this).e(e);
                    }
                }
            }
        } finally {
            profiler.end();
        }
    }

    /**
     * Works depth first: a file is deleted directly, and a directory has each child removed before
     * itself, because File.delete only removes empty directories. A null path does nothing, and a
     * missing one ends with delete returning false.
     */
    static void deleteRecursive(File fileOrDir) {
        if (fileOrDir != null) {
            if (fileOrDir.isFile()) {
                fileOrDir.delete();
            } else {
                final File[] children = fileOrDir.listFiles();
                if (children != null) {
                    for (File f : children) {
                        deleteRecursive(f);
                    }
                }
                fileOrDir.delete();
            }
        }
    }

    @Override
    public File getAssetFile(String assetId) {
        // This creates the assets directory as a side effect, so read-only calls like hasAsset and
        // getAsset create it too. Each asset id maps to one escaped file name.
        initSubdir(DIR_ASSETS);
        return new File(new File(getStorageDir(), DIR_ASSETS), Utils.escapeFileName(assetId));
    }

    @Override
    public byte[] getAsset(String assetId) {
        final File asset = getAssetFile(assetId);
        // A missing asset yields null, and so does a failed read, because bytes stays null when
        // the copy loop throws.
        if (!asset.exists()) {
            return null;
        }

        byte[] bytes = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            // The whole file is gathered in memory before it is returned.
            final byte[] buffer = new byte[4096];
            bos = new ByteArrayOutputStream();
            fis = new FileInputStream(asset);
            int read;
            while ((read = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            bytes = bos.toByteArray();
        } catch (IOException e) {
            Logger.getRootLogger().createChildLogger(this).e(e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return bytes;
    }

    @Override
    public void deleteAsset(String assetId) {
        getAssetFile(assetId).delete();
    }

    @Override
    public long getAssetLastModifiedTime(String assetId) {
        // -1 marks a missing asset, since lastModified itself would give 0 in that case.
        if (getAssetFile(assetId).exists()) {
            return getAssetFile(assetId).lastModified();
        }

        return -1;
    }

    @Override
    public boolean hasAsset(String assetId) {
        return getAssetFile(assetId).exists();
    }

    /**
     * mkdir creates only this last level, so the storage directory itself must already exist for
     * the subdirectory to appear.
     */
    File initSubdir(String name) {
        final File dir = new File(getStorageDir(), name);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private File getConfigDir() {
        return new File(getStorageDir(), DIR_CONFIG);

    }

    @Override
    public boolean hasConfigData() {
        boolean hasConfig = false;
        File configDir = getConfigDir();
        // Returns true as soon as any scope has its file, and false when the config directory is
        // absent.
        if (configDir.exists()) {
            for (Configuration.Scope scope : Configuration.Scope.values()) {
                File configFileForScope = new File(configDir, scope.toString().toLowerCase() + ".json");
                if (configFileForScope.exists()) {
                    hasConfig = true;
                    break;
                }
            }
        }

        return hasConfig;
    }

    @Override
    public void saveConfigScope(Configuration.Scope scope, JSONObject scopeJsonObject) throws IOException {
        File configDir = getConfigDir();

        if (!configDir.exists()) {
            configDir.mkdir();
        }

        // A null object is stored as an empty JSON object, "{}", so a later read returns an empty
        // object rather than null.
        if (scopeJsonObject == null) {
            // dummy
            scopeJsonObject = new JSONObject();
        }

        File configFile = new File(configDir, scope.toString().toLowerCase() + ".json");

        configFile.createNewFile();

        PrintWriter out = null;
        try {
            // Opening the PrintWriter truncates any earlier contents, so saving a scope again
            // replaces it.
            out = new PrintWriter(configFile);
            out.write(scopeJsonObject.toString());

            if (scope == Configuration.Scope.SDK_CONFIG) {
                Log.d("FileStorage", "saveConfigScope");
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                    // Ignore
                }
            }
        }
    }

    @Override
    public JSONObject readConfigScope(Configuration.Scope scope) throws IOException, JSONException {
        JSONObject jsonObject = null;
        File configDir = getConfigDir();
        // null means nothing was saved for this scope, because either the directory or the scope
        // file is absent.
        if (!configDir.exists()) {
            return null;
        }
        File configFile = new File(configDir, scope.toString().toLowerCase() + ".json");
        if (!configFile.exists()) {
            return null;
        }


        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(configFile));
            // The buffer is sized to the file length, and the loop keeps reading until it is full
            // or the stream ends, since one read may return fewer bytes. An empty file gives an
            // empty string, which the JSONObject constructor rejects with JSONException.
            final byte[] buffer = new byte[(int) configFile.length()];
            int offset = 0;
            int numRead;
            while (offset < buffer.length && (numRead = is.read(buffer, offset, buffer.length - offset)) >= 0) {
                offset += numRead;
            }
            String fullString = new String(buffer, "UTF-8");
            Log.d("filestorage", fullString);
            jsonObject = new JSONObject(fullString);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                    // ignore
                }
            }
        }

        return jsonObject;
    }
}
