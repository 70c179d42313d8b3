/*
 * Runs posted Runnables one at a time on a single background worker, either immediately or after a
 * delay. post and postHead add to workQueue, postDelayed keeps delayedTasks sorted by due time,
 * and each wakes the worker with notify. The worker loop pulls work through takeTask under the
 * instance lock. stop sets shutdown so further posts are dropped and the worker exits.
 */
package com.obrorio.android.internal;

import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class ObrorioThread {
	protected static ObrorioThread instance;

	public static ObrorioThread getInstance() {
		if (instance == null) {
			instance = new ObrorioThread();
		}
		return instance;
	}

	/** Asserts that the current thread is the obrorio thread.
	 * If not, throws runtime exception.
	 */
	public void check() {
		// Passes when the worker was never started or has ended, so any thread may call this
		// before start or after stop.
		if ((thread != null) && thread.isAlive()) {
			if (thread != Thread.currentThread()) {
				throw new RuntimeException("Invalid thread");
			}
		}
	}

	protected class Task implements Runnable {
		private final Runnable runnable;
		private final long delayMsecs;
		private final long scheduledTsMsecs;
		private final StackTraceElement trace;

		Task(Runnable runnable, long delayMsecs) {
			this.runnable = runnable;
			this.delayMsecs = delayMsecs;
			this.scheduledTsMsecs = new Date().getTime();
			// Index 2 skips this constructor and the posting method that built it; the kept frame
			// appears only in taskString log output.
			this.trace = new Exception("trace").getStackTrace()[2];
		}

		public String taskString() {
			long now = new Date().getTime();
			return "task " + this + " " + (now - scheduledTsMsecs) + "ms ago, delay " + delayMsecs + ", by "
					+ trace;
		}

		@Override
		public void run() {
			logger.d("run " + taskString());
			if (runnable != null) {
				runnable.run();
			} else {
				logger.d("runnable is null?!");
			}
		}

		/**
		 * Absolute due time in epoch milliseconds; a task created at 1000 with delay 500 is due at
		 * 1500.
		 */
		long getExecutionTimeMsecs() {
			return scheduledTsMsecs + delayMsecs;
		}
	}

	/**
	 * Volatile so profile() can read the time the latest task was taken from another thread.
	 */
	private volatile long started;

	protected LinkedList<Task> workQueue = new LinkedList<Task>();
	protected ArrayList<Task> delayedTasks = new ArrayList<Task>();

	protected boolean shutdown = false;
	protected Task currentlyRunningTask;

	// thread referenced to be null while not started
	private Thread thread = null;
	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	public synchronized void startWorkerQueue() {
		shutdown = false;
	}

	public synchronized void start() {
		logger.d("Obrorio thread - start");
		if (thread != null) {
			throw new RuntimeException("already started");
		}
		startWorkerQueue();
		thread = new SafeThread(new Runnable() {
			@Override
			public void run() {
				while (!shutdown || (workQueue.size() > 0)) {
					try {
						synchronized (ObrorioThread.this) {
							currentlyRunningTask = takeTask();
						}
						started = new Date().getTime();
						if (currentlyRunningTask == null) {
							continue;
						}
						currentlyRunningTask.run();
						synchronized (ObrorioThread.this) {
							currentlyRunningTask = null;
						}
						// Once shutdown is set the loop ends after the task in hand, leaving any
						// remaining workQueue entries unrun.
						if (shutdown) {
							logger.v("exiting safe thread");
							break;
						}
						Thread.yield();
					} catch (InterruptedException e) {
						logger.e(e);
						break;
					}
				}
			}
		});
		thread.start();
	}

	public void stop() {
		if (shutdown) {
			return;
		}
		logger.d("stop");
		synchronized (this) {
			shutdown = true;
			// Pending delayed tasks are dropped, and notify wakes a worker blocked in takeTask so
			// it sees shutdown and returns null.
			delayedTasks.clear();
			notify();
		}
		try {
			logger.v("Pending tasks: " + workQueue.size());
			for (Task t : workQueue) {
				logger.v("task", t.toString());
			}
			logger.v("Stack trace of tpthread");
			for (StackTraceElement e : thread.getStackTrace()) {
				logger.v(e.toString());
			}

			// Waits at most 2000 ms for the worker to finish; thread is then cleared so start can
			// run again.
			thread.join(2000);
		} catch (InterruptedException e) {
			logger.e(e);
		}
		thread = null;
	}

	protected synchronized Task takeTask() throws InterruptedException {
		while (true) {
			Task task = null;
			long delta = -1;
			// workQueue always wins over delayedTasks; because delayedTasks is sorted by due time,
			// only its head needs checking.
			if (workQueue.size() > 0) {
				task = workQueue.removeFirst();
			} else if (shutdown) {
				return task;
			} else if (delayedTasks.size() > 0) {
				task = delayedTasks.get(0);
				delta = task.getExecutionTimeMsecs() - new Date().getTime();
				if (delta <= 0) {
					delayedTasks.remove(0);
				} else {
					task = null;
				}
			}
			if (task != null) {
				return task;
			}
			// A head due in 300 ms waits 300 ms, an empty list waits indefinitely; any notify from
			// posting ends the wait and the loop re-checks.
			if (delta > 0) {
				wait(delta);
			} else {
				wait();
			}
		}
	}

	/** This function will not have any synchronization, it runs from within the other thread!
	 */
	public void profile(String where) {
		long now = new Date().getTime();
		logger.v("profile: " + (now - started) + " msecs at " + where);
	}

	/** Remove a runnable from queue, if it has not started yet */
	public synchronized void removeCallback(Runnable runnable) {
		if (shutdown) {
			return;
		}
		for (Iterator<Task> iterator = workQueue.iterator(); iterator.hasNext();) {
			Task task = iterator.next();
			// Matches by identity, not equals; a task the worker has already taken is not
			// affected.
			if (task.runnable == runnable) {
				iterator.remove();
			}
		}
		for (Iterator<Task> iterator = delayedTasks.iterator(); iterator.hasNext();) {
			Task task = iterator.next();
			if (task.runnable == runnable) {
				iterator.remove();
			}
		}
	}

	public synchronized void postDelayed(Runnable r, long delayMsecs) {
		if (shutdown) {
			return;
		}
		if (delayMsecs <= 0) {
			post(r);
			return;
		}
		Task t = new Task(r, delayMsecs);
		boolean inserted = false;
		// Strict less-than inserts before the first later task, so tasks with equal due times keep
		// their posting order.
		for (int i = 0; i < delayedTasks.size(); i++) {
			if (t.getExecutionTimeMsecs() < delayedTasks.get(i).getExecutionTimeMsecs()) {
				delayedTasks.add(i, t);
				inserted = true;
				break;
			}
		}
		if (!inserted) {
			delayedTasks.add(t);
		}
		// wake the worker so it recomputes how long to wait
		notify();
	}

	public synchronized void post(Runnable r) {
		if (shutdown) {
			return;
		}
		workQueue.add(new Task(r, 0));
		notify();
	}

	public synchronized void postHead(Runnable r) {
		if (shutdown) {
			return;
		}
		workQueue.addFirst(new Task(r, 0));
		notify();
	}
}
