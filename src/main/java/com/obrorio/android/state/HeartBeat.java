package com.obrorio.android.state;

import android.content.Context;
import android.os.Build;

import com.obrorio.android.internal.Foreground;
import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class handles initialization and a regular updates for heartbeat
 * timestamp.
 * @category Internal
 */
public class HeartBeat {

    /**
     * Interface to communicate with storage.
     */
    public static interface Storage {
        /**
         * Both timestamps are epoch milliseconds and null means unset. A null start timestamp is
         * the marker for "no session running".
         */
        Long getHeartbeatTimestamp();

        void setHeartbeatTimestamp(Long value);

        Long getHeartbeatStartTimestamp();

        void setHeartbeatStartTimestamp(Long value);
    }

    /**
     * Method to get ObrorioThread.
     */
    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * List of commands to be applied when config is set.
     */
    private ArrayList<Runnable> commandsToApply = new ArrayList<Runnable>();

    /**
     * Internal flag used to notify thread that HeartBeat is
     * shutting down.
     */
    private boolean shutdownFlag = false;

    /**
     * Logger for this class.
     */
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Access to config. This value will be filled when config is ready.
     */
    private StateExtendedParamsConfig config;

    /**
     * Variable used for handling foreground and background events.
     */
    private Foreground foreground;

    /**
     * Class used for storing timestamps.
     */
    private Storage storage;

    /**
     * Start timestamp as read from storage.
     */
    private Long startTimestampMsecs;

    /**
     * Heartbeat timestamp as read from storage.
     */
    private Long heartbeatTimestampMsecs;

    /**
     *
     * @param storage Storage to obtain/store timestamps.
     * @param context Context used to obtain info whether application
     * is in foreground or background.
     */
    public HeartBeat(Storage storage, Context context) {
        this.storage = storage;
        init(context);
    }

    /**
     * Initialized all resources needed by HeartBeat.
     */
    private void init(Context context) {
        // All fields here are read and written only on the ObrorioThread, and check() requires
        // the constructor to run there as well.
        getObrorioThread().check();

        logger.d("init");

        // Load timestamps from storage.
        startTimestampMsecs = storage.getHeartbeatStartTimestamp();
        heartbeatTimestampMsecs = storage.getHeartbeatTimestamp();

        // If both timestamps are set, a previous session was not closed,
        // so lets save its timestamps by doing session close.
        if (startTimestampMsecs != null && heartbeatTimestampMsecs != null) {
            // Both values present means the app stopped without closing its session. Its length is
            // measured up to the last heartbeat, so it is accurate to about one timer tick (1 s).
            closeSession();
        }

        // Start HeartBeat session.
        startSession();

        // Start SafeThread used as timer.
        new SafeThread(new Runnable() {
            // The timer thread only posts work. Timestamps are changed on the ObrorioThread,
            // never on this thread.
            public void run() {
                synchronized(HeartBeat.this) {
                    while (!shutdownFlag) {
                        try {
                            // One tick per second. A shutdown request is noticed only when the
                            // wait ends, so the timer stops within about 1 s.
                            HeartBeat.this.wait(1000L);
                        } catch (InterruptedException ex) {
                            // The timer is stopping.
                            break;
                        }

                        // The wait was finished, lets update timestamp.
                        getObrorioThread().post(new Runnable (){
                            public void run (){
                                // If no session is running this event is ignored.
                                if (startTimestampMsecs != null) {
                                    updateHeartbeatTimestamp();
                                }
                            }
                        });
                    }
                }
            }
        }).start();

        // Initialize application state listening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Foreground tracking needs API level 14. Below it a session is opened only in init
            // and is closed only by the next init.
            foreground = new Foreground(context);
            foreground.addListener(new Foreground.Listener() {
                public void onBecameForeground() {
                    getObrorioThread().post(new Runnable() {
                        public void run() {
                            // Repeated foreground events do not restart a running session.
                            if (startTimestampMsecs == null) {
                                startSession();
                            }
                        }
                    });
                }

                public void onBecameBackground() {
                    getObrorioThread().post(new Runnable() {
                        public void run() {
                            if (startTimestampMsecs != null) {
                                closeSession();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Starts new session.
     */
    private void startSession() {
        getObrorioThread().check();

        logger.d("start session");

        // The start and heartbeat timestamps are written together, so a stop right after this
        // still leaves a closable session of length near 0.
        updateStartTimestamp();
        updateHeartbeatTimestamp();

        // This is queued because config may still be null. The command runs once setConfig
        // supplies a config.
        commandsToApply.add(new Runnable() {
            public void run() {
                getObrorioThread().check();

                // If user_creation_time param was shipped with previous state,
                // it will not be overwritten.
                if (config.getUserCreationTime() == null) {
                    config.setUserCreationTime(new Date().getTime());
                }
            }
        });
    }

    /**
     * Ends session that was started previously.
     */
    private void closeSession() {
        getObrorioThread().check();

        logger.d("close session");

        // These are captured before unsetStartTimestamp clears the start. The length is in ms as
        // an int (max 2,147,483,647 ms, about 24.8 days), e.g. start 1000 and heartbeat 61000 give
        // 60000.
        final long sessionStart = startTimestampMsecs;
        final int sessionLength = (int)(heartbeatTimestampMsecs - startTimestampMsecs);

        commandsToApply.add(new Runnable() {
            public void run() {
                getObrorioThread().check();

                config.addVisitTimestamp(sessionStart);
                config.addVisitLength(sessionLength);
            }
        });

        // Only the start is cleared. The next init then sees one timestamp and does not record
        // this visit a second time.
        unsetStartTimestamp();

        applyCommandsIfConfigSet();
    }

    /**
     * Unsets start session timestamp.
     */
    private void unsetStartTimestamp() {
        getObrorioThread().check();

        startTimestampMsecs = null;
        storage.setHeartbeatStartTimestamp(null);
    }

    /**
     * Updates start timestamp with current time.
     */
    private void updateStartTimestamp() {
        getObrorioThread().check();

        startTimestampMsecs = new Date().getTime();
        storage.setHeartbeatStartTimestamp(startTimestampMsecs);
    }

    /**
     * Updates heartbeat timestamp with current time.
     */
    private void updateHeartbeatTimestamp() {
        getObrorioThread().check();

        heartbeatTimestampMsecs = new Date().getTime();
        storage.setHeartbeatTimestamp(heartbeatTimestampMsecs);
    }

    /**
     * Sets config and applies the commands waiting for it.
     */
    public void setConfig(StateExtendedParamsConfig config) {
        getObrorioThread().check();

        this.config = config;

        applyCommandsIfConfigSet();
    }

    /**
     * Disables periodical updates of timestamp.
     */
    public void shutdown() {
        // Only sets the flag. The timer loop exits after its current wait.
        shutdownFlag = true;
    }

    /**
     * Applies waiting commands if config is set.
     */
    private void applyCommandsIfConfigSet() {
        getObrorioThread().check();

        if (config != null) {
            logger.d("apply commands");
            logger.v("count", commandsToApply.size());
            // Commands run in the order they were queued, so a close queued before a start records
            // the earlier visit first.
            for(Runnable command : commandsToApply) {
                command.run();
            }
            commandsToApply.clear();
        }
    }
}
