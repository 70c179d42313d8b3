package com.obrorio.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/** Tracks whether the application is in the foreground.
 *  When an activity is resumed or paused, waits for Foreground.CHECK_DELAY milliseconds
 *  on the obrorio thread before notifying listeners, so that switching between
 *  activities does not report a transition.
 */
@SuppressLint("NewApi")
public class Foreground implements Application.ActivityLifecycleCallbacks {
	public interface Listener {
		public void onBecameForeground();

		public void onBecameBackground();
	}

	/**
	 * Starts as foreground, so a resume at startup reports nothing.
	 */
	private boolean foreground = true;
	private Runnable check;
	/** This is the amount of time to wait before reporting a transition */
	public static final long CHECK_DELAY = 500;

	private List<Listener> listeners = new ArrayList<Foreground.Listener>();
	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	public Foreground(Context context) {
		((Application) context.getApplicationContext())
				.registerActivityLifecycleCallbacks(this);
		logger.d("init");
	}

	/**
	 * Must run on the obrorio thread once it is alive, because listeners is not synchronized.
	 */
	public void addListener(Listener listener) {
		getObrorioThread().check();
		listeners.add(listener);
	}

	public void removeListener(Context context, Listener listener) {
		getObrorioThread().check();
		listeners.remove(listener);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	protected ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Lifecycle callbacks are handed to the obrorio thread, so check, foreground and
		// listeners are only touched there. addListener and removeListener enforce the same
		// thread.
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				// Cancelling the pending check means only the last pause or resume within
				// CHECK_DELAY counts. For example, pausing A and then resuming B 100 ms later
				// cancels the background report.
				if (check != null) {
					getObrorioThread().removeCallback(check);
				}

				getObrorioThread().postDelayed(
						check = new Runnable() {
							@Override
							public void run() {
								// Listeners fire only on a real change, so repeated pauses report
								// background once.
								if (foreground) {
									foreground = false;
									logger.d("app is in background");
									for (Listener l : listeners) {
										l.onBecameBackground();
									}
								}
							}
						}, CHECK_DELAY
				);
			}
		});
	}

	@Override
	public void onActivityResumed(Activity activity) {
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				if (check != null) {
					getObrorioThread().removeCallback(check);
				}

				getObrorioThread().postDelayed(
						check = new Runnable() {
							@Override
							public void run() {
								if (!foreground) {
									foreground = true;
									logger.d("app is in foreground");
									for (Listener l : listeners) {
										l.onBecameForeground();
									}
								}
							}
						}, CHECK_DELAY
				);
			}
		});
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}
}
