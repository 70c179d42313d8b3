/*
 * Contract for fetching messages from a message store; the messages, or an error, reach the
 * listeners added to it.
 */
package com.obrorio.android.combus;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Downloads (and acknowledges) messages from a message store host.
 */
interface MsgstoreClient {
    interface EventListener {
        void onMsgstoreResponse(JSONObject[] msgs, long downloadedLastId);

        void onMsgstoreError();
    }

    /**
     * ack carries the ids to acknowledge along with this download; signalMessageId is boxed, so
     * callers may pass null.
     */
    void downloadMsgs(ArrayList<Long> ack, double initialDelaySecs, long lastId, Long signalMessageId);

    MsgstoreClient addEventListener(EventListener listener);

    void shutdown();
}
