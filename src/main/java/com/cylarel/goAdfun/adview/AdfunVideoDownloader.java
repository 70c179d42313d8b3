/*
 * Downloads a teaser video over HTTP into the app's private files directory, using one shared
 * instance. The public downloadFileAndSaveIt stores the context, resets the success flag and
 * deletes any old file. When a connected network is reported, it starts an AsyncTask whose
 * background step runs the blocking download. The private overload streams the response body into
 * the file in 4 KB chunks, only on HTTP 200, and sets the flag once the file exists afterwards.
 * Callers poll isFileDownloadSuccess, because the task's result is not passed to any listener.
 */
package com.cylarel.goAdfun.adview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.cylarel.goAdfun.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AdfunVideoDownloader
{
    private static final String TAG = AdfunVideoDownloader.class.getSimpleName() + " ";
    /**
     * This is set on every download call, and checkNetworkConnection needs it, so a download call
     * must come before any direct network check.
     */
    private Context context;
    private static final String VIDEO_URL = "http://video-cdn.example//Video/teaser.mp4";

    public static final String VIDEO_FILE_NAME = "adfunteaser.mp4";
    private boolean mIsFileDownloadSuccess;

    /**
     * The private constructor means the only instance comes from getInstance.
     */
    private AdfunVideoDownloader()
    {

    }


    public static AdfunVideoDownloader getInstance()
    {
        // The holder class is loaded on the first call, and class initialisation guarantees a
        // single instance even when first calls happen at the same time.
        return SingletonHelper.INSTANCE;
    }

    public void downloadFileAndSaveIt(Context context)
    {
        this.context = context;
        // The flag is reset first, so anyone polling sees false while a download is in progress.
        mIsFileDownloadSuccess = false;
        String filePath = context.getFilesDir() + File.separator + VIDEO_FILE_NAME;
        File file = new File(filePath);
        // The old file is removed because the download opens the file in append mode; without this
        // step the new bytes would be added after the old contents.
        if (file.exists())
        {
            if (file.delete())
            {
                LogUtil.e(TAG + " delete file : " + filePath);
            }
            else
            {
                LogUtil.e(TAG + " ERROR : delete file : " + filePath);
            }
        }
        if (checkNetworkConnection())
        {
            new VideoDownloadTask().execute();
        }
        else
        {
            mIsFileDownloadSuccess = false;
        }
    }

    private boolean downloadFileAndSaveIt() throws MalformedURLException
    {
        URL url = new URL(VIDEO_URL);
        HttpURLConnection urlConnection = null;
        try
        {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 10 s to read and 15 s to connect. A timeout is raised
            // as an IOException and leaves the flag false.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            LogUtil.e(TAG + "downloadFileAndSaveIt " + VIDEO_URL + " responseCode " + responseCode);

            // Any other response code leaves the flag false and writes nothing.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                OutputStream output = context.openFileOutput(VIDEO_FILE_NAME, Context.MODE_APPEND);
                InputStream input = urlConnection.getInputStream();
                // available() counts only the bytes readable without blocking, not the total size
                // of the body.
                LogUtil.e(TAG + "downloadFileAndSaveIt " + input.available());

                byte data[] = new byte[4096];
                int count;
                // read returns -1 at the end of the stream. Each write copies just the bytes that
                // were read, so a final read of 1000 bytes into the 4096-byte buffer writes 1000.
                while ((count = input.read(data)) != -1)
                {
                    output.write(data, 0, count);
                }

                output.close();

                String filePath = context.getFilesDir() + File.separator + VIDEO_FILE_NAME;
                File file = new File(filePath);
                LogUtil.e(TAG + "downloadFileAndSaveIt " + VIDEO_URL + " file exist " + file.exists());
                // Success means only that the file exists afterwards; its size is not checked.
                if (file.exists())
                {
                    mIsFileDownloadSuccess = true;
                }
            }
        }
        catch (FileNotFoundException fnf)
        {
            LogUtil.e(TAG + "FileNotFoundException " + fnf.getMessage());
        }
        catch (IOException e)
        {
            LogUtil.e(TAG + "IOException " + e.getMessage());
        }
        finally
        {
            // The connection is released in both the success and the failure paths.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        LogUtil.e(TAG + "downloadFileAndSaveIt " + VIDEO_URL + " mIsFileDownloadSuccess " + mIsFileDownloadSuccess);
        return mIsFileDownloadSuccess;
    }

    public boolean checkNetworkConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected here.
        return (networkInfo != null && networkInfo.isConnected());
    }


    private static class SingletonHelper
    {
        private static final AdfunVideoDownloader INSTANCE = new AdfunVideoDownloader();
    }

    private class VideoDownloadTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // MalformedURLException can come only from the URL constructor. It is logged here
                // and the task returns false, though nothing reads that result.
                return AdfunVideoDownloader.this.downloadFileAndSaveIt();
            }
            catch (MalformedURLException e)
            {
                LogUtil.e(TAG + "doInBackground " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * False from the start of each download until it has finished with the file present.
     */
    public boolean isFileDownloadSuccess()
    {
        return mIsFileDownloadSuccess;
    }
}
