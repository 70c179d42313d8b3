/*
 * Writes messages to Android's log under a tag built from a name, filtering them by one level that
 * every instance shares. Each message method goes through log, which drops anything below the
 * shared minimum and splits long text into numbered pieces before doLog passes it to Log.println.
 * A lazily built root logger hands out child loggers and keeps only weak references to them.
 * setRootConfig prunes those references before it installs the level read from a LoggerConfig.
 */
package com.obrorio.android.logger;

import android.util.Log;

import com.obrorio.android.configuration.DummyJson;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Named logger whose tag is always "Obrorio." plus the given name. The minimum priority is
 * static, so one level applies to every logger at once.
 */
public class Logger {

    // 5 = WARN
    private static volatile int minPriority = Log.WARN;
    private String tag;
    /**
     * Weak references let child loggers be garbage collected; entries whose logger is gone stay in
     * the list until cleanup removes them.
     */
    private LinkedList<WeakReference<Logger>> childLoggers = new LinkedList<WeakReference<Logger>>();

    private static Logger rootInstance;

    public static Logger getRootLogger() {
        if (rootInstance == null) {
            rootInstance = new Logger("root");
        }
        return rootInstance;
    }

    public static void setRootConfig(LoggerConfig config) {
        // Prunes dead child references first, then sets the static level, which takes effect on
        // every logger at once because they all read the same volatile field.
        getRootLogger().cleanup();
        minPriority = config.getLogLevel();
    }

    private Logger(String name) {
        setTag(name);
    }

    public void setTag(String name) {
        this.tag = "Obrorio." + name;
    }

    private synchronized void cleanup() {
        // Entries are removed through the iterator so the list can change while it is walked; this
        // method is synchronized like createChildLogger, which appends to the same list.
        Iterator<WeakReference<Logger>> iter = childLoggers.iterator();
        while (iter.hasNext()) {
            WeakReference<Logger> ref = iter.next();
            if (ref.get() == null) {
                iter.remove();
            }
        }
    }

    public void i(String message) {
        log(message, Log.INFO);
    }


    public void w(String message) {
        log(message, Log.WARN);
    }


    public void e(String message) {
        log(message, Log.ERROR);
    }

    public void d(String message) {
        log(message, Log.DEBUG);
    }

    public void v(String message) {
        log(message, Log.VERBOSE);
    }

    public void v(String key, Object value) {
        // Checked before the text is built, so byte decoding or JSON rendering costs nothing when
        // verbose output is off; each branch prefixes the key with three dots and calls the
        // one-argument v.
        if (minPriority <= Log.VERBOSE) {
            if (value == null) {
                v("..." + key + "=null");
            } else if (value instanceof byte[]) {
                // Bytes are decoded with the platform default charset.
                v("..." + key + "=" + new String((byte[]) value));
            } else if (value instanceof DummyJson) {
                v("..." + key + "=" + ((DummyJson) value).toDebugString());
            } else if ((value instanceof JSONObject) || (value instanceof JSONArray)) {
                v("..." + key + "=" + DummyJson.convertJSONObjectToDirtyString(value));
            } else {
                v("..." + key + "=" + value);
            }
        }
    }

    private void log(String message, int level) {
        if (minPriority <= level) {
            // Pieces hold at most 4000 characters each; a null message skips the split and doLog
            // prints it as "null".
            int chunkSize = 4000;
            if (message != null && message.length() > chunkSize) {
                // Example: a 9000-character message gives totalParts 2, so the loop runs for i =
                // 0, 1, 2 and logs "chunk 1 of 3" (0–4000), "chunk 2 of 3" (4000–8000) and "chunk
                // 3 of 3" with the last 1000 characters.
                int totalParts = message.length() / chunkSize;
                for (int i = 0; i <= totalParts; i++) {
                    int partNo = i + 1;

                    int chunkEnd = partNo * chunkSize;
                    // The last piece takes the rest of the string instead of an end index past its
                    // length.
                    if (chunkEnd >= message.length()) {
                        doLog("chunk " + partNo + " of " + (totalParts + 1) + ": " + message.substring(i * chunkSize), level);
                    } else {
                        doLog("chunk " + partNo + " of " + (totalParts + 1) + ": " + message.substring(i * chunkSize, chunkEnd), level);
                    }
                }
            } else {
                doLog(message, level);
            }
        }
    }

    private void doLog(String message, int level) {

        Log.println(level, tag, message == null ? "null" : message);

    }

    public synchronized Logger createChildLogger(String name) {
        // The child gets only its own name, not the parent's, so its tag is "Obrorio." plus that
        // name.
        Logger logger = new Logger(name);
        if (childLoggers != null) {
            childLoggers.add(new WeakReference<Logger>(logger));
        }
        return logger;
    }

    public synchronized Logger createChildLogger(Object object) {
        // Uses the simple name of the runtime class, so a subclass instance gets the subclass
        // name.
        return createChildLogger(object.getClass().getSimpleName());
    }

    public synchronized Logger createChildLogger(Class c) {
        return createChildLogger(c.getSimpleName());
    }

    public boolean isDebug() {
        // True for DEBUG and VERBOSE, the two Android priorities at or below DEBUG.
        return minPriority <= Log.DEBUG;
    }

    public int getLogLevel() {
        return minPriority;
    }

    public void e(Throwable t) {
        // Calls Log.e directly without checking minPriority, so throwables are always written with
        // their stack trace.
        Log.e(tag, t.getMessage(), t);
    }

}
