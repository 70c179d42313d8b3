/*
 * Builds a msgstore polling URL from the app key, session id, last seen id, an optional signal
 * message id and the acknowledged ids, then starts one Downloader with it per client instance. The
 * result callback reads the response body, parses it as a JSON array, separates the element
 * holding "last_id" from the message objects and passes both to every registered listener. A null
 * stream is reported to listeners as an error instead. Listeners must be added before the response
 * arrives, and shutdown clears them and stops the downloader only once a download has started.
 */
package com.obrorio.android.combus;

import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of msgstore API
 */
class MsgstoreHttpClient implements MsgstoreClient {
    private Logger logger = Logger.getRootLogger().createChildLogger("ComBus" + getClass().getSimpleName());
    private String host;
    private int port;
    private StateBasicConfig basicConfig;
    private DownloaderConfig downloaderConfig;

    private Downloader downloader;

    private ArrayList<MsgstoreClient.EventListener> listeners = new ArrayList<MsgstoreClient.EventListener>();

    public MsgstoreHttpClient(String host, int port, StateBasicConfig basicConfig, DownloaderConfig downloaderConfig) {
        this.host = host;
        this.port = port;

        this.basicConfig = basicConfig.cloneConfig();
        this.downloaderConfig = downloaderConfig.cloneConfig();
    }

    /**
     * The downloader field stays set after the first call, even after shutdown, so a second call
     * on the same instance always throws.
     */
    public synchronized void downloadMsgs(ArrayList<Long> ack, double initialDelaySecs, long last_id, Long signalMessageId) {
        if (downloader != null) {
            throw new RuntimeException("already downloading, please use a new client");
        }

        logger.d("downloadMsgs");

        // Compute ack string
        String ackStr = "";
        // Acknowledged ids are joined with '-', so [3, 7, 9] gives "&ack=3-7-9"; a null or empty
        // list leaves the parameter out entirely.
        if (ack != null && ack.size() > 0) {
            boolean first = true;
            ackStr = "&ack=";
            for (Long l : ack) {
                if (first) {
                    first = false;
                } else {
                    ackStr += "-";
                }

                ackStr += l;
            }
        }

        String signalMessageIdStr = "";
        if (signalMessageId != null) {
            signalMessageIdStr = "&signal_message_id=" + signalMessageId;
        }
        
        // Load messages
        String url = String.format("http://%s:%d/?app_id=%s&sid=%s&last_id=%d&ts=%d%s%s", 
                host, port, 
                // app_id
                basicConfig.getAppKey(), 
                // sid
                basicConfig.getSid(), 
                // last_id
                last_id,
                // ts
                new Date().getTime(),
                // signal message id
                signalMessageIdStr,
                // ack
                ackStr);
        // The ts parameter is the current epoch time in milliseconds, and the signal message id,
        // when present, is placed before the ack ids.
        logger.v("url", url);

        // The downloader is created through an overridable method and assigned before subscribing,
        // which also marks this instance as used.
        downloader = createDownloader(downloaderConfig);
        downloader.subscribeOnResultListener(new Downloader.OnDownloaderResult() {
            @Override
            public boolean onDownloaderResult(String downloadId, InputStream inputStream) {
                // A null stream is passed to listeners as onMsgstoreError and returns true,
                // without parsing anything.
                if (inputStream == null) {
                    onError();
                    return true;
                }

                // Reading and delivery hold this client's monitor, the same lock addEventListener
                // and shutdown take, so the listener list cannot change while onResult walks it;
                // onResult re-enters the lock it already holds.
                try {
                    // Exactly one request at one time
                    synchronized (MsgstoreHttpClient.this) {
                        // Read stream into string
                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        // Lines are joined without separators, which leaves valid JSON intact
                        // because raw newlines cannot occur inside JSON strings.
                        while ((line = r.readLine()) != null) {
                            sb.append(line);
                        }
                        r.close();
                        String jsonStr = sb.toString();

                        // Parse JSON
                        JSONArray jsonArray = new JSONArray(jsonStr);

                        // Split all objects and 'last_id'
                        ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
                        Long latestId = null;
                        // For [{"id":5},{"last_id":42}] one message is collected and latestId
                        // becomes 42; if several elements carry last_id, the last one wins.
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject.has("last_id")) {
                                // Extract latest id
                                latestId = jsonObject.getLong("last_id");
                            }
                            else {
                                // Extract other messages
                                jsonObjects.add(jsonObject);
                            }
                        }

                        // check that latest id was specified
                        if (latestId == null) {
                            // Without last_id nothing is delivered and no error event fires; the
                            // callback just returns false.
                            logger.e("last message id is not specified");
                            return false;
                        }

                        // Convert list of JSONObjects into array
                        JSONObject[] jsonObjectArray = new JSONObject[jsonObjects.size()];
                        jsonObjects.toArray(jsonObjectArray);

                        // Deliver msgs
                        onResult(jsonObjectArray, latestId);

                        // The finally block still closes the stream after this return.
                        return true;
                    }
                } catch (IOException e) {
                    // I/O and JSON failures are only logged; listeners receive neither a result
                    // nor an error, and false is returned.
                    logger.e(e);
                } catch (JSONException e) {
                    logger.e(e);
                } finally {
                    Utils.safeClose(inputStream);
                }
                return false;
            }
        });
        downloader.download("combus", url, initialDelaySecs);
    }

    protected Downloader createDownloader(DownloaderConfig downloaderConfig) {
        return new Downloader(downloaderConfig);
    }
    
    private synchronized void onResult(JSONObject[] msgs, long last_id) {
        for (MsgstoreClient.EventListener listener : listeners) {
            listener.onMsgstoreResponse(msgs, last_id);
        }
    }

    private synchronized void onError() {
        for (MsgstoreClient.EventListener listener : listeners) {
            listener.onMsgstoreError();
        }
    }

    public synchronized MsgstoreHttpClient addEventListener(MsgstoreClient.EventListener listener) {
        listeners.add(listener);
        return this;
    }

    public synchronized void shutdown() {
        // Calling shutdown before any download does nothing, so the registered listeners stay in
        // place.
        if(downloader != null){
            listeners.clear();
            downloader.shutdown();
        }
    }
}
