/*
 * Places file storage in the app's external files directory and adds a "partials" subdirectory for
 * temporary files, which clean() removes after the base class clears its own directories.
 */
package com.obrorio.android.services;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;

public class ExternalFileStorage extends FileStorage {

    private static final String DIR_TMP_PARTIALS = "partials";

    private final Context context;

    public ExternalFileStorage(Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    protected String getStorageDir() {
        // getExternalFilesDir returns null when external storage is unavailable, and then no
        // directory is reported.
        final File filesDir = context.getExternalFilesDir(null);
        if (filesDir != null) {
            return filesDir.getAbsolutePath();
        }
        return null;
    }

    @Override
    public void clean() {
        super.clean();
        deleteRecursive(new File(getStorageDir(), DIR_TMP_PARTIALS));
    }

    public File getPartialsTmpDir() {
        return initSubdir(DIR_TMP_PARTIALS);
    }

}
