package com.obrorio.android.downloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A GET client whose download can be aborted from another thread.
 */
public interface HttpClient {

    /**
     * Thrown when {@link #abort()} ends a download. Not an IOException, so callers tell the two apart.
     */
    class DownloadAbortedException extends Exception {
        public DownloadAbortedException(String message) {
            super(message);
        }

        public DownloadAbortedException(Throwable cause) {
            super(cause);
        }
    }

    InputStream get(String url) throws DownloadAbortedException, IOException;

    void abort();

    void addRequestHeader(String key, String value);

    void removeRequestHeader(String key);

    void setHttpTimeout(long timeout);

    String getResponseHeader(String key);

    int getResponseCode();
}
