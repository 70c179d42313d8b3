package com.obrorio.android.internal;

import com.obrorio.android.logger.Logger;

/**
 * A thread that logs whatever its runnable throws instead of letting it reach the default handler.
 */
public class SafeThread extends Thread {
    public SafeThread(final Runnable runnable) {
        super(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Logger.getRootLogger().createChildLogger(SafeThread.class).e(t);
                }
            }
        });
    }
}
