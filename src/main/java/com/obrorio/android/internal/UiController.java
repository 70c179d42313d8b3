/*
 * Receives every activity lifecycle callback of the application but acts only on the creation and
 * destruction of activities whose class name starts with the SDK package. Each such event is
 * posted to the ObrorioThread, where a snapshot of the registered state listeners is notified in
 * the order they were added. The listener lists are guarded by this object's lock, but the walk
 * over the snapshot runs outside that lock.
 */
package com.obrorio.android.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Bridge between the SDK's own activities and the SDK: reports their creation and destruction to
 * the listeners, on the ObrorioThread. The app's activities are not reported.
 */
public class UiController implements Application.ActivityLifecycleCallbacks {
    /**
     * The trailing dot stops a class in a package that merely begins with the same letters, such
     * as com.obrorio.androidx, from matching.
     */
    private static final String SDK_PACKAGE = "com.obrorio.android.";

    public interface OnActivityStateChangeListener {
        void onActivityCreated(Class<? extends Activity> activityClass);

        void onActivityDestroyed(Activity activity);
    }

    public interface OnRewardReceivedListener {
        void onRewardReceived(JSONObject data);
    }

    /**
     * Both lists accept the same listener more than once, and a remove drops only one occurrence.
     */
    private final ArrayList<OnActivityStateChangeListener> stateListeners = new ArrayList<OnActivityStateChangeListener>();
    private final ArrayList<OnRewardReceivedListener> rewardListeners = new ArrayList<OnRewardReceivedListener>();

    /**
     * Registration happens here, so a UiController must be built before the activities it should
     * see are created. The application context must be an Application, or the cast fails.
     */
    public UiController(Context ctx) {
        ((Application) ctx.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public synchronized void addStateChangeListener(OnActivityStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public synchronized void removeStateChangeListener(OnActivityStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public synchronized void addRewardIssuedListener(OnRewardReceivedListener listener) {
        rewardListeners.add(listener);
    }

    /**
     * A copy is walked, because listeners remove themselves and new flows add listeners meanwhile.
     */
    private synchronized ArrayList<OnActivityStateChangeListener> copyStateListeners() {
        return new ArrayList<OnActivityStateChangeListener>(stateListeners);
    }

    private static boolean isSdkActivity(Activity activity) {
        return activity.getClass().getName().startsWith(SDK_PACKAGE);
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        if (!isSdkActivity(activity)) {
            return;
        }
        // The posted runnable holds the activity until the ObrorioThread runs it; on creation
        // listeners get only the class, and on destruction they get the instance.
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (OnActivityStateChangeListener listener : copyStateListeners()) {
                    listener.onActivityCreated(activity.getClass());
                }
            }
        });
    }

    @Override
    public void onActivityDestroyed(final Activity activity) {
        if (!isSdkActivity(activity)) {
            return;
        }
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (OnActivityStateChangeListener listener : copyStateListeners()) {
                    listener.onActivityDestroyed(activity);
                }
            }
        });
    }

    /**
     * The remaining lifecycle stages are ignored.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
