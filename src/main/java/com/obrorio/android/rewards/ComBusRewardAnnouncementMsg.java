/*
 * Turns a "rewards_available" router message into an object holding a map from completion ID to
 * how that completion is queued. The constructor reads the "completion_ids" object, parsing each
 * key as a long and each value as a one-letter code. subscribe registers a router callback that
 * builds one of these objects per message and hands it to the caller's delegate.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.combus.ComBusMsg;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ComBusRewardAnnouncementMsg extends ComBusMsg {
    private static final String TYPE_REWARD_AVAILABLE = "rewards_available";

    private static final String KEY_COMPLETION_IDS = "completion_ids";
    private static final String KEY_ANNOUNCE = "announce";


    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    public ComBusRewardAnnouncementMsg(String type, JSONObject json) {
        super(type, json);
        // The logger and completionIds field initializers run before this body even though
        // completionIds is declared further down, so the map is ready here.
        try {
            JSONObject completionIds = json.getJSONObject(KEY_COMPLETION_IDS);
            Iterator<String> keys = completionIds.keys();
            while (keys.hasNext()) {
                String keyStr = keys.next();
                long key = Long.parseLong(keyStr);
                String value = completionIds.getString(keyStr);
                CompletionType completionType = CompletionType.resolve(value);
                // Unknown codes fall back to Enqueued. Example: {"17":"f","18":"x"} gives 17 →
                // ForceEnqueued, and 18 → Enqueued with an error logged.
                if (completionType == null) {
                    logger.e("unable to resolve " + value + " to CompletionType, use enqueue");
                    completionType = CompletionType.Enqueued;
                }
                this.completionIds.put(key, completionType);
            }
        } catch (JSONException e) {
            // A missing "completion_ids" object or a non-numeric key ends parsing; entries already
            // added stay, and which ones those are depends on the JSON object's key order.
            logger.e(e);
        } catch (NumberFormatException e) {
            logger.e(e);
        }
    }

    public static enum CompletionType {
        Enqueued("e"),
        ForceEnqueued("f"),
        ;

        String value;

        private CompletionType(String value) {
            this.value = value;
        }

        /**
         * Returns null when no code matches, including for a null value.
         */
        static CompletionType resolve(String value) {
            for (CompletionType completionType : values()) {
                if (completionType.value.equals(value)) {
                    return completionType;
                }
            }
            return null;
        }
    }

    private HashMap<Long, CompletionType> completionIds = new HashMap<Long, CompletionType>();

    public HashMap<Long, CompletionType> getCompletionIds() {
        // Returns a copy, so callers cannot change the message's own map.
        return new HashMap<Long, CompletionType>(completionIds);
    }

    public static interface Delegate {
        void gotMessage(ComBusRewardAnnouncementMsg msg);
    }

    public static void subscribe(Router router, final Delegate delegate) {
        router.registerForMessage(TYPE_REWARD_AVAILABLE, new Router.Delegate() {
            @Override
            public void gotMessage(String type, JSONObject json) {
                // A new message object is built for every delivery.
                delegate.gotMessage(new ComBusRewardAnnouncementMsg(type, json));
            }
        });
    }

}
